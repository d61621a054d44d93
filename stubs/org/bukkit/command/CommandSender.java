// Stand-in for the Bukkit API's CommandSender: has permissions and keeps what it was sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CommandSender {
    private final String name;
    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();

    /** The permission "*" grants every permission. */
    public CommandSender(String name, String... permissions) {
        this.name = name;
        this.permissions = Set.of(permissions);
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    public boolean hasPermission(String permission) {
        // Bukkit itself gives "*" no special meaning.
        return permissions.contains(permission) || permissions.contains("*");
    }

    public List<String> getMessages() {
        return messages;
    }
}
