// Stand-in for DiscordSRV's DiscordGuildMessageReceivedEvent: a message posted in a guild channel;
// the member is null for a webhook's message.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

public record DiscordGuildMessageReceivedEvent(User getAuthor, Member getMember, TextChannel getChannel,
                                               Message getMessage) {
}
