/*
 * Relays town chat both ways between Minecraft and a per-town Discord text channel. The DiscordSRV
 * callbacks only filter events and capture plain values, then schedule forwardMinecraftMessage or
 * forwardDiscordMessage on the Bukkit main thread, where Towny and player lookups run. Towns and
 * channels are matched through the towns configuration: channelForTown goes from a town UUID to a
 * channel, and townIdForChannel goes from a channel id back to a town UUID. Keys under
 * town-chat-bridge in the main config switch the bridge on or off, name the TownyChat channel, set
 * the incoming format and decide whether spies also receive messages.
 */
package com.jaltevan.townychatdiscord;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import github.scarsz.discordsrv.util.WebhookUtil;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

final class TownChatBridge {
    private final TownyChatDiscordPlugin plugin;

    TownChatBridge(TownyChatDiscordPlugin plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onTownyChatMessage(GameChatMessagePreProcessEvent event) {
        // Only messages in the configured TownyChat channel are taken, compared ignoring case,
        // with "town" as the default. Every other channel is left to DiscordSRV's normal handling.
        if (!enabled() || event.getChannel() == null
                || !event.getChannel().equalsIgnoreCase(townyChatChannelName())) {
            return;
        }
        // Cancelling stops DiscordSRV's usual relay for this message, so it reaches only the
        // town's own channel.
        event.setCancelled(true);
        // The UUID and plain text are captured here so the scheduled task needs neither the event
        // nor its component. A null component becomes an empty message.
        var playerId = event.getPlayer().getUniqueId();
        var message = event.getMessageComponent() == null
                ? "" : PlainTextComponentSerializer.plainText().serialize(event.getMessageComponent());
        Bukkit.getScheduler().runTask(plugin, () -> forwardMinecraftMessage(playerId, message));
    }

    @Subscribe
    public void onDiscordMessage(DiscordGuildMessageReceivedEvent event) {
        // Dropping bot and webhook messages also stops the webhook posts made by
        // forwardMinecraftMessage from being echoed back into the game.
        if (!enabled() || event.getAuthor().isBot() || event.getMessage().isWebhookMessage()) {
            return;
        }
        // Only channels mapped to a non-archived town are bridged, so messages in archived
        // channels go nowhere.
        var townId = townIdForChannel(event.getChannel().getId());
        if (townId == null) {
            return;
        }
        // Only Discord users linked to a Minecraft account through DiscordSRV are relayed;
        // unlinked authors are ignored.
        var minecraftId = DiscordSRV.getPlugin().getAccountLinkManager().getUuid(event.getAuthor().getId());
        if (minecraftId == null) {
            return;
        }

        // The guild display name is preferred, and the account name is used when no member object
        // is present.
        var name = event.getMember() == null
                ? event.getAuthor().getName() : event.getMember().getEffectiveName();
        var message = event.getMessage().getContentDisplay();
        Bukkit.getScheduler().runTask(plugin, () -> forwardDiscordMessage(townId, minecraftId, name, message));
    }

    /**
     * Does nothing if the player went offline after the event, has no town, or the town has no
     * usable channel.
     */
    private void forwardMinecraftMessage(UUID playerId, String message) {
        var player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }
        var town = TownyAPI.getInstance().getTown(player);
        if (town == null) {
            return;
        }
        var channel = channelForTown(town.getUUID().toString());
        if (channel != null) {
            // A webhook lets the post appear under the player's name rather than the bot's.
            WebhookUtil.deliverMessage(channel, player, message);
        }
    }

    private void forwardDiscordMessage(String townId,
                                       UUID minecraftId,
                                       String name,
                                       String message) {
        Town town;
        try {
            // Town keys are UUID strings, and a malformed key throws IllegalArgumentException,
            // which drops the message.
            town = TownyAPI.getInstance().getTown(UUID.fromString(townId));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (town == null) {
            return;
        }
        var sender = TownyAPI.getInstance().getResident(minecraftId);
        // The linked sender must currently live in this very town. A resident of another town, or
        // someone townless, cannot post into it from Discord.
        var senderTown = sender == null ? null : TownyAPI.getInstance().getResidentTownOrNull(sender);
        if (senderTown == null || !senderTown.getUUID().equals(town.getUUID())) {
            return;
        }

        var formatted = formatIncoming(name, town.getName(), message);
        // Only online residents receive the line, because Bukkit.getPlayer returns null for
        // offline ones.
        for (Resident resident : town.getResidents()) {
            var player = Bukkit.getPlayer(resident.getUUID());
            if (player != null) {
                player.sendMessage(formatted);
            }
        }
        // Spies are online players outside the town who hold towny.chat.spy, so a resident never
        // gets the line twice. This is on by default.
        if (plugin.getConfig().getBoolean("town-chat-bridge.include-towny-spies", true)) {
            for (var player : Bukkit.getOnlinePlayers()) {
                if (!town.hasResident(player.getName()) && player.hasPermission("towny.chat.spy")) {
                    player.sendMessage(formatted);
                }
            }
        }
    }

    private TextChannel channelForTown(String townId) {
        // A missing or blank channel-id gives null, and so does an id that JDA cannot resolve.
        var id = plugin.getTownsConfig().getString("towns." + townId + ".channel-id", "");
        return id.isBlank() ? null : DiscordSRV.getPlugin().getJda().getTextChannelById(id);
    }

    /**
     * Scans every town entry and returns the first non-archived one whose channel-id equals the
     * given id. Returns null when there is no match or no towns section.
     */
    private String townIdForChannel(String channelId) {
        var towns = plugin.getTownsConfig().getConfigurationSection("towns");
        if (towns == null) {
            return null;
        }
        for (var townId : towns.getKeys(false)) {
            if (!towns.getBoolean(townId + ".archived", false)
                    && channelId.equals(towns.getString(townId + ".channel-id"))) {
                return townId;
            }
        }
        return null;
    }

    /**
     * Colors are translated before the placeholders are filled, so & codes in the template become
     * colors while the inserted values stay plain. Example: with the default template, name
     * player1 and message hi, the result is gray "[Discord | player1]" followed by "hi" in white.
     */
    private String formatIncoming(String name, String town, String message) {
        var template = plugin.getConfig().getString(
                "town-chat-bridge.discord-to-minecraft-format",
                "&7[&bDiscord &7| &b%name%&7] &f%message%");
        var translatedTemplate = ChatColor.translateAlternateColorCodes('&', Objects.requireNonNullElse(
                template, "&7[&bDiscord &7| &b%name%&7] &f%message%"));
        return translatedTemplate
                .replace("%name%", safeMinecraftText(name))
                .replace("%town%", safeMinecraftText(town))
                .replace("%message%", safeMinecraftText(message));
    }

    /**
     * Stripping color codes keeps Discord text from adding colors or formatting to the relayed
     * line. A null value becomes empty.
     */
    private String safeMinecraftText(String text) {
        return ChatColor.stripColor(text == null ? "" : text);
    }

    private boolean enabled() {
        // Read from the config on every event, and true when the key is unset.
        return plugin.getConfig().getBoolean("town-chat-bridge.enabled", true);
    }

    private String townyChatChannelName() {
        return Objects.requireNonNullElse(
                plugin.getConfig().getString("town-chat-bridge.townychat-channel-name", "town"), "town");
    }
}
