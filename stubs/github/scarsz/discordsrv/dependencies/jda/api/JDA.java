// Stand-in for DiscordSRV's relocated JDA: the bot's connection, here the in-memory guilds it is in.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Guild;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class JDA {
    private final List<Guild> guilds = new ArrayList<>();

    /**
     * Returns the mutable backing list; JDA returns an immutable one.
     */
    public List<Guild> getGuilds() {
        return guilds;
    }

    public Guild getGuildById(String id) {
        return guilds.stream().filter(guild -> guild.getId().equals(id)).findFirst().orElse(null);
    }

    public TextChannel getTextChannelById(String id) {
        return guilds.stream().map(guild -> guild.getTextChannelById(id)).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }
}
