package com.jaltevan.townychatdiscord;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /townychatdiscord sync: runs a reconciliation on demand and reports whether anything was
 * attempted, which the scheduled run does not.
 */
final class TownyChatDiscordCommand implements CommandExecutor, TabCompleter {
    private final TownSynchronizer synchronizer;

    TownyChatDiscordCommand(TownSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes the server answer with plugin.yml's usage.
        if (args.length != 1 || !args[0].equalsIgnoreCase("sync")) {
            return false;
        }
        sender.sendMessage(synchronizer.reconcile()
                ? "Town reconciliation ran."
                : "Nothing was attempted; check guild-id and DiscordSRV (the log says which).");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes, matched by prefix in any case: "S" offers sync, while
        // "sync " (a second, empty argument) offers nothing.
        return args.length == 1 && "sync".startsWith(args[0].toLowerCase(Locale.ROOT)) ? List.of("sync") : List.of();
    }
}
