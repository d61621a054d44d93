// Stand-in for JDA's Message: its author's name, its text, and whether a webhook posted it.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public record Message(String getAuthorName, String getContentDisplay, boolean isWebhookMessage) {
}
