// Stand-in for JDA's requests (RestAction, the role, channel and permission actions, the managers
// and Task): carried out at once on the caller's thread, unless the guild refuses the bot.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.Permission;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public final class RestAction<T> {
    private final Guild guild;
    private final Function<RestAction<T>, T> action;
    String name;
    /** True grants a permission, false denies it. */
    final Map<Permission, Boolean> permissions = new EnumMap<>(Permission.class);

    RestAction(Guild guild, Function<RestAction<T>, T> action) {
        this.guild = guild;
        this.action = action;
    }

    public RestAction<T> setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The reason is ignored here; in JDA it is recorded in the guild's audit log.
     */
    public RestAction<T> reason(String reason) {
        return this;
    }

    public RestAction<T> grant(Permission... granted) {
        for (var permission : granted) {
            permissions.put(permission, true);
        }
        return this;
    }

    public RestAction<T> deny(Permission... denied) {
        for (var permission : denied) {
            permissions.put(permission, false);
        }
        return this;
    }

    public void queue(Consumer<? super T> success, Consumer<? super Throwable> failure) {
        T result;
        try {
            if (guild.refusing) {
                throw new IllegalStateException("Missing Permissions");
            }
            result = action.apply(this);
        } catch (RuntimeException error) {
            failure.accept(error);
            return;
        }
        if (success != null) {
            success.accept(result);
        }
    }

    public RestAction<T> onSuccess(Consumer<? super T> success) {
        if (!guild.refusing) {
            queue(success, null);
        }
        return this;
    }

    public RestAction<T> onError(Consumer<? super Throwable> failure) {
        if (guild.refusing) {
            queue(null, failure);
        }
        return this;
    }
}
