// Stand-in for JDA's Member: a user in the guild, with the roles they hold.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.util.ArrayList;
import java.util.List;

public final class Member {
    private final User user;
    final List<Role> roles = new ArrayList<>();

    public Member(User user) {
        this.user = user;
    }

    public String getId() {
        return user.getId();
    }

    public String getEffectiveName() {
        return user.getName();
    }

    /**
     * Mutable; JDA's is immutable.
     */
    public List<Role> getRoles() {
        return roles;
    }
}
