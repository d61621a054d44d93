// Stand-in for DiscordSRV's AccountLinkManager: which Discord account is linked to which player.
package github.scarsz.discordsrv.objects.managers;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountLinkManager {
    private final Map<String, UUID> links = new ConcurrentHashMap<>();

    public void link(String discordId, UUID uuid) {
        links.put(discordId, uuid);
    }

    public UUID getUuid(String discordId) {
        return links.get(discordId);
    }

    public String getDiscordId(UUID uuid) {
        return links.keySet().stream().filter(id -> Objects.equals(links.get(id), uuid)).findFirst().orElse(null);
    }
}
