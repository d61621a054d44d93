// Stand-in for the Bukkit API's PluginCommand: a plugin.yml command with its executor and completer.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public final class PluginCommand extends Command {
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    /** Takes the command's entry in plugin.yml. */
    public PluginCommand(Map<String, String> description) {
        permission = description.get("permission");
        usage = description.getOrDefault("usage", "");
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        if (!executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(usage.replace("<command>", label));
            return false;
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer set this gives an empty list, where Bukkit asks a TabCompleter
        // executor, then offers player names.
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
