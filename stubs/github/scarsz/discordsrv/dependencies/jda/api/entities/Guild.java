// Stand-in for JDA's Guild: an in-memory Discord server with its roles, channels and members.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public final class Guild {
    private static long lastId = 100_000;
    private final String id = newId();
    private final Role publicRole = new Role(this, "@everyone");
    private final List<Role> roles = new ArrayList<>();
    private final List<TextChannel> textChannels = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();
    private final List<Member> members = new ArrayList<>();
    boolean refusing;

    /**
     * Ids are sequential numbers from 100001, not Discord snowflakes.
     */
    static synchronized String newId() {
        return String.valueOf(++lastId);
    }

    private static <E> E find(List<E> list, Predicate<E> wanted) {
        return list.stream().filter(wanted).findFirst().orElse(null);
    }

    public String getId() {
        return id;
    }

    public Role getPublicRole() {
        return publicRole;
    }

    public Role getRoleById(String id) {
        return find(roles, role -> role.getId().equals(id));
    }

    public TextChannel getTextChannelById(String id) {
        return find(textChannels, channel -> channel.getId().equals(id));
    }

    public Category getCategoryById(String id) {
        return find(categories, category -> category.getId().equals(id));
    }

    public RestAction<Role> createRole() {
        return new RestAction<>(this, action -> {
            var role = new Role(this, action.name);
            roles.add(role);
            return role;
        });
    }

    public RestAction<TextChannel> createTextChannel(String name, Category parent) {
        return new RestAction<>(this, action -> {
            var channel = new TextChannel(this, name, parent);
            textChannels.add(channel);
            return channel;
        });
    }

    public RestAction<Boolean> addRoleToMember(Member member, Role role) {
        return new RestAction<>(this, action -> member.roles.add(role));
    }

    public RestAction<Boolean> removeRoleFromMember(Member member, Role role) {
        return new RestAction<>(this, action -> member.roles.remove(role));
    }

    /** Members holding any of the roles. */
    public RestAction<List<Member>> findMembersWithRoles(Collection<Role> wanted) {
        // Matches members holding any of the roles, unlike JDA, which requires all of them.
        return new RestAction<>(this, action -> members.stream()
                .filter(member -> member.roles.stream().anyMatch(wanted::contains)).toList());
    }

    public RestAction<Member> retrieveMemberById(String id) {
        return new RestAction<>(this, action -> Objects.requireNonNull(
                find(members, member -> member.getId().equals(id)), "Unknown Member"));
    }

    public List<Role> getRoles() {
        return roles;
    }

    public List<TextChannel> getTextChannels() {
        return textChannels;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<Member> getMembers() {
        return members;
    }

    /** While set, every request fails, as when the bot lacks a permission. */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }
}
