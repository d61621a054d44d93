// Stand-in for JDA's Category: a guild's channel category.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public record Category(String getId) {
    public Category() {
        this(Guild.newId());
    }
}
