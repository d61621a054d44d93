// Stand-in for JDA's Role: a guild role that can be renamed and deleted.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public final class Role extends GuildEntity {
    Role(Guild guild, String name) {
        super(guild, name);
    }

    public RestAction<Boolean> delete() {
        return new RestAction<>(guild, action -> {
            guild.getMembers().forEach(member -> member.roles.remove(this));
            return guild.getRoles().remove(this);
        });
    }
}
