// Stand-in for the Bukkit API's ChatColor: Minecraft's section-sign colour and format codes.
package org.bukkit;

public final class ChatColor {
    public static String translateAlternateColorCodes(char code, String text) {
        // The code letter keeps its case here, while Bukkit lowercases it.
        return text.replaceAll("\\Q" + code + "\\E(?i)([0-9a-fk-orx])", "\u00a7$1");
    }

    public static String stripColor(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
