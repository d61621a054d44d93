// Stand-in for JDA's TextChannel: a guild channel with its permission overrides and messages.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.Permission;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextChannel extends GuildEntity {
    private final Category parentCategory;
    private final Map<Role, Map<Permission, Boolean>> overrides = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();

    TextChannel(Guild guild, String name, Category parentCategory) {
        super(guild, name);
        this.parentCategory = parentCategory;
    }

    public RestAction<Void> upsertPermissionOverride(Role role) {
        return new RestAction<>(guild, action -> {
            overrides.computeIfAbsent(role, key -> new EnumMap<>(Permission.class)).putAll(action.permissions);
            return null;
        });
    }

    public RestAction<Boolean> delete() {
        return new RestAction<>(guild, action -> guild.getTextChannels().remove(this));
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    /** True for each granted permission, false for each denied one. */
    public Map<Permission, Boolean> getPermissionOverride(Role role) {
        // An empty map stands for no override; JDA returns null there and a PermissionOverride
        // object otherwise.
        return overrides.getOrDefault(role, Map.of());
    }

    public List<Message> getMessages() {
        return messages;
    }
}
