// Stand-in for what JDA's Role and TextChannel share: an id, a name and a manager that renames.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

abstract class GuildEntity {
    final Guild guild;
    private final String id = Guild.newId();
    private String name;

    GuildEntity(Guild guild, String name) {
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
}
