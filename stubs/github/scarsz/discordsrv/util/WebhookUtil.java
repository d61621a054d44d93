// Stand-in for DiscordSRV's WebhookUtil: posts into a channel as a webhook under a player's name.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import org.bukkit.entity.Player;

public final class WebhookUtil {
    public static void deliverMessage(TextChannel channel, Player player, String message) {
        channel.getMessages().add(new Message(player.getName(), message, true));
    }
}
