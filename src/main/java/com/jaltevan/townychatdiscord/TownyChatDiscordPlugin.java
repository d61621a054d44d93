/*
 * Plugin entry point. It loads config.yml and towns.yml, creates the synchronizer and the chat
 * bridge that share this instance, registers the bridge with DiscordSRV and the command handler,
 * and starts a repeating main-thread timer for reconcile. The towns configuration held here is the
 * shared store of town role and channel ids that both other classes read and write.
 */
package com.jaltevan.townychatdiscord;

import github.scarsz.discordsrv.DiscordSRV;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TownyChatDiscordPlugin extends JavaPlugin {
    private TownSynchronizer synchronizer;
    private TownChatBridge townChatBridge;
    private FileConfiguration townsConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadTownsConfig();
        // This only warns: the synchronizer still starts, and reconcile returns false while
        // guild-id stays blank.
        if (getConfig().getString("guild-id", "").isBlank()) {
            getLogger().warning("guild-id is not configured; synchronization is disabled.");
        }
        synchronizer = new TownSynchronizer(this);
        townChatBridge = new TownChatBridge(this);
        DiscordSRV.api.subscribe(townChatBridge);
        // Startup fails here if the command is not declared in the plugin description.
        var command = Objects.requireNonNull(getCommand("townychatdiscord"));
        var commandHandler = new TownyChatDiscordCommand(synchronizer);
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);

        // Seconds become ticks at 20 per second, with a floor of 10 seconds. Example: 60 gives
        // 1200 ticks, and 5 is raised to 200.
        var interval = Math.max(10, getConfig().getLong("sync-interval-seconds", 60)) * 20L;
        // The first run comes after 60 ticks, or after one interval when reconcile-on-startup is off.
        var initialDelay = getConfig().getBoolean("reconcile-on-startup", true) ? 60L : interval;
        getServer().getScheduler().runTaskTimer(this, synchronizer::reconcile, initialDelay, interval);
    }

    @Override
    public void onDisable() {
        if (townChatBridge != null) {
            DiscordSRV.api.unsubscribe(townChatBridge);
        }
    }

    FileConfiguration getTownsConfig() {
        return townsConfig;
    }

    /**
     * A save failure is only logged. The values stay in memory and are written on the next
     * successful save.
     */
    void saveTownsConfig() {
        try {
            townsConfig.save(new File(getDataFolder(), "towns.yml"));
        } catch (IOException exception) {
            getLogger().warning("Could not save towns.yml: " + exception.getMessage());
        }
    }

    private void loadTownsConfig() {
        var file = new File(getDataFolder(), "towns.yml");
        if (!file.exists()) {
            // The bundled default is copied the first time, so there is always a file to load.
            saveResource("towns.yml", false);
        }
        townsConfig = YamlConfiguration.loadConfiguration(file);
    }

}
