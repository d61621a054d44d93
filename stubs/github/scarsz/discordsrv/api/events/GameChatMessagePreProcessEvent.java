// Stand-in for DiscordSRV's GameChatMessagePreProcessEvent: a chat message about to go to Discord.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * No channel or message setters, unlike DiscordSRV's event.
 */
public final class GameChatMessagePreProcessEvent {
    private final String channel;
    private final Player player;
    private final Component messageComponent;
    private boolean cancelled;

    public GameChatMessagePreProcessEvent(String channel, Player player, Component messageComponent) {
        this.channel = channel;
        this.player = player;
        this.messageComponent = messageComponent;
    }

    public String getChannel() {
        return channel;
    }

    public Player getPlayer() {
        return player;
    }

    public Component getMessageComponent() {
        return messageComponent;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
