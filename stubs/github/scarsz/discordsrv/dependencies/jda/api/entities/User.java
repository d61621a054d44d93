// Stand-in for JDA's User: a Discord account, a person's or a bot's.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public record User(String getId, String getName, boolean isBot) {
}
