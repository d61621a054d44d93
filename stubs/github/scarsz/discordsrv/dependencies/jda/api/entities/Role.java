// Stand-in for JDA's Role: a guild role that can be renamed and deleted.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public final class Role {
    private final Guild guild;
    private final String id = Guild.newId();
    private String name;

    Role(Guild guild, String name) {
        this.guild = guild;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RestAction<String> getManager() {
        return new RestAction<>(guild, action -> name = action.name);
    }

    public RestAction<Boolean> delete() {
        return new RestAction<>(guild, action -> {
            guild.getMembers().forEach(member -> member.roles.remove(this));
            return guild.getRoles().remove(this);
        });
    }
}
