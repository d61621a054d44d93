// Stand-in for the Bukkit API's Server: loads one plugin through plugin.yml, ticks, runs commands.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE", "*") {
        @Override
        public void sendMessage(String message) {
            super.sendMessage(message);
            System.out.println("[console] " + message);
        }
    };

    public Server(File folder) {
        this.folder = folder;
        // Each new Server replaces the static one, whereas Bukkit.setServer refuses a second
        // server.
        Bukkit.server = this;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (var in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        var declared = (Map<String, Map<String, String>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, entry) -> commands.put(name, new PluginCommand(entry)));
        var plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")), commands);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        var parts = commandLine.split(" ");
        // An unknown command throws NullPointerException here, where Bukkit's dispatchCommand
        // returns false.
        return commands.get(parts[0]).execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        var parts = commandLine.split(" ", -1);
        return commands.get(parts[0]).tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
