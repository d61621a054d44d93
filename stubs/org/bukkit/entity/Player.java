// Stand-in for the Bukkit API's Player: an online player, a command sender with a UUID.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public final class Player extends CommandSender {
    private final UUID uniqueId;

    public Player(String name, UUID uniqueId, String... permissions) {
        super(name, permissions);
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
