// Stand-in for JDA's Permission: the channel permissions that the plugin sets.
package github.scarsz.discordsrv.dependencies.jda.api;

public enum Permission {
    VIEW_CHANNEL, MESSAGE_WRITE, MESSAGE_HISTORY
}
