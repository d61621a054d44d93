/*
 * Keeps a Discord guild in step with Towny. Each town gets a role and a private text channel,
 * linked members hold only their current town's role, and channels of deleted towns are archived
 * and later deleted. reconcile runs provision for every town, then syncResidents, archiveMissing
 * and cleanupArchives, in that order. Discord requests are queued through JDA, and the ids they
 * return are written to the towns configuration on the main thread by persist, persistArchived and
 * removeMapping. Three concurrent sets record towns with creation, archiving or deletion in
 * flight, so a later pass does not start the same work again.
 */
package com.jaltevan.townychatdiscord;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Town;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.Permission;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Category;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Guild;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class TownSynchronizer {
    private final TownyChatDiscordPlugin plugin;
    /**
     * Holds town UUIDs with a role or channel creation in flight. Each is added before the request
     * and removed on success, on failure, or when the town vanished.
     */
    private final Set<String> pendingCreations = ConcurrentHashMap.newKeySet();
    private final Set<String> pendingArchives = ConcurrentHashMap.newKeySet();
    private final Set<String> pendingDeletions = ConcurrentHashMap.newKeySet();
    /**
     * Blocks a nested reconcile call while one is running. It covers only the synchronous part,
     * not the queued Discord callbacks.
     */
    private boolean reconciling;

    TownSynchronizer(TownyChatDiscordPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false and does nothing when a run is already active, guild-id is blank, DiscordSRV
     * is not ready, or the guild is not found. Otherwise it returns true, even when a step threw
     * and the error was logged.
     */
    boolean reconcile() {
        if (reconciling) {
            return false;
        }
        var guildId = Objects.requireNonNullElse(plugin.getConfig().getString("guild-id", ""), "");
        if (guildId.isBlank() || !DiscordSRV.isReady) {
            return false;
        }
        var discordSrv = DiscordSRV.getPlugin();
        var jda = discordSrv == null ? null : discordSrv.getJda();
        if (jda == null) {
            return false;
        }
        var guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().warning("Discord guild " + guildId + " is unavailable to DiscordSRV's bot.");
            return false;
        }

        reconciling = true;
        try {
            var live = new HashSet<String>();
            // Every current town goes into live, so archiveMissing treats any stored id absent
            // from this set as a deleted town.
            var towns = TownyAPI.getInstance().getTowns();
            for (var town : towns) {
                var townId = town.getUUID().toString();
                live.add(townId);
                provision(guild, town);
            }
            // Roles created by provision above are stored only later, through queued callbacks, so
            // their members are handled on a following run.
            syncResidents(guild, towns);
            archiveMissing(guild, live);
            cleanupArchives(guild);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Towny reconciliation failed: " + exception.getMessage());
        } finally {
            reconciling = false;
        }
        return true;
    }

    /**
     * With no stored role, the role is created first and the channel is created in its callback,
     * and the town stays in pendingCreations across both requests. With a stored role, the role is
     * renamed if the town name changed, and then the channel is checked.
     */
    private void provision(Guild guild, Town town) {
        var townsConfig = plugin.getTownsConfig();
        var townId = town.getUUID().toString();
        var path = "towns." + townId;
        var roleName = roleName(town.getName());
        if (pendingCreations.contains(townId)) {
            return;
        }

        Role role = roleById(guild, townsConfig.getString(path + ".role-id", ""));
        if (role == null) {
            pendingCreations.add(townId);
            guild.createRole()
                    .setName(roleName)
                    .reason("Towny town provisioning")
                    .queue(created -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // This runs on the main thread. If the town was deleted while the request
                        // was pending, the new role is deleted instead of being stored.
                        if (TownyAPI.getInstance().getTown(town.getUUID()) == null) {
                            pendingCreations.remove(townId);
                            created.delete().reason("Town was deleted during provisioning")
                                    .queue(null, error -> logDiscordFailure(
                                            "town " + townId + " stale role cleanup", error));
                            return;
                        }
                        persist(path + ".role-id", created.getId());
                        // Passing true tells provisionChannel that the pendingCreations mark is
                        // already held, so it clears that mark itself rather than returning early.
                        provisionChannel(guild, town, path, created, townId, true);
                    }), error -> {
                        pendingCreations.remove(townId);
                        logDiscordFailure("town " + townId + " role creation", error);
                    });
            return;
        }
        if (!role.getName().equals(roleName)) {
            role.getManager().setName(roleName)
                    .queue(null, error -> logDiscordFailure("town " + townId + " role rename", error));
        }
        provisionChannel(guild, town, path, role, townId, false);
    }

    /**
     * If the stored channel exists, it is renamed when needed and its permission overrides are
     * applied again. Otherwise a new channel is created in the configured category.
     */
    private void provisionChannel(Guild guild,
                                  Town town,
                                  String path,
                                  Role role,
                                  String townId,
                                  boolean creationPending) {
        var channel = channelById(guild, plugin.getTownsConfig().getString(path + ".channel-id", ""));
        var desiredName = channelName(town.getName());
        if (channel != null) {
            if (!channel.getName().equals(desiredName)) {
                channel.getManager().setName(desiredName)
                        .queue(null, error -> logDiscordFailure("town " + townId + " channel rename", error));
            }
            applyPrivatePermissions(channel, guild, role);
            if (creationPending) {
                pendingCreations.remove(townId);
            }
            return;
        }
        // Set.add returning false means a creation for this town is already in flight, so nothing
        // new is started. On the role path the mark is already held.
        if (!creationPending && !pendingCreations.add(townId)) {
            return;
        }

        var category = category(guild);
        guild.createTextChannel(desiredName, category).queue(created -> {
            persist(path + ".channel-id", created.getId());
            applyPrivatePermissions(created, guild, role);
            pendingCreations.remove(townId);
        }, error -> {
            pendingCreations.remove(townId);
            logDiscordFailure("town " + townId + " channel creation", error);
        });
    }

    private void applyPrivatePermissions(TextChannel channel, Guild guild, Role role) {
        channel.upsertPermissionOverride(guild.getPublicRole())
                .deny(Permission.VIEW_CHANNEL, Permission.MESSAGE_WRITE)
                .queue(null, error -> logDiscordFailure(
                        "channel " + channel.getId() + " public permission update", error));
        channel.upsertPermissionOverride(role)
                .grant(Permission.VIEW_CHANNEL, Permission.MESSAGE_WRITE,
                        Permission.MESSAGE_HISTORY)
                .queue(null, error -> logDiscordFailure(
                        "channel " + channel.getId() + " town role permission update", error));
    }

    /**
     * Maps each stored town role by town UUID, and each linked Discord id to the UUID of its
     * resident's current town, or null if townless. Members holding any managed role are
     * reconciled first, then linked residents with a town but no managed role are fetched one at a
     * time.
     */
    private void syncResidents(Guild guild, Collection<Town> towns) {
        var townRoles = new HashMap<String, Role>();
        var expectedTownByDiscordId = new HashMap<String, String>();
        for (Town currentTown : towns) {
            var role = roleById(guild, plugin.getTownsConfig()
                    .getString("towns." + currentTown.getUUID() + ".role-id", ""));
            if (role != null) {
                townRoles.put(currentTown.getUUID().toString(), role);
            }
        }
        for (var resident : TownyAPI.getInstance().getResidents()) {
            var discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(resident.getUUID());
            if (discordId == null) {
                continue;
            }
            var currentTown = TownyAPI.getInstance().getResidentTownOrNull(resident);
            var expectedTownId = currentTown == null ? null : currentTown.getUUID().toString();
            expectedTownByDiscordId.put(discordId, expectedTownId);
        }
        // With no managed roles there is nothing to add or remove.
        if (townRoles.isEmpty()) {
            return;
        }

        // A member with no entry in the map, because they are unlinked, gets a null expected town,
        // so syncMemberRoles removes every town role they hold.
        guild.findMembersWithRoles(townRoles.values()).onSuccess(members -> {
            var seen = new HashSet<String>();
            for (var member : members) {
                seen.add(member.getId());
                syncMemberRoles(guild, member, expectedTownByDiscordId.get(member.getId()), townRoles);
            }
            // Linked residents of a town who do not hold any town role yet
            for (var entry : expectedTownByDiscordId.entrySet()) {
                // Null values are townless residents, who need no role. Any town role they held
                // was already handled in the loop above.
                if (entry.getValue() != null && !seen.contains(entry.getKey())) {
                    guild.retrieveMemberById(entry.getKey()).queue(
                            member -> syncMemberRoles(guild, member, entry.getValue(), townRoles),
                            error -> logDiscordFailure(
                                    "linked member " + entry.getKey() + " lookup", error));
                }
            }
        }).onError(error -> logDiscordFailure("managed role member lookup", error));
    }

    /**
     * A managed role is added when it belongs to the expected town and is missing, and removed
     * when it belongs to another town and is held. A null expectedTownId removes every held town
     * role. Example: expected town A, while the member holds town B's role, means A's role is
     * added and B's is removed.
     */
    private void syncMemberRoles(Guild guild,
                                 Member member,
                                 String expectedTownId,
                                 Map<String, Role> townRoles) {
        for (var entry : townRoles.entrySet()) {
            var hasRole = member.getRoles().contains(entry.getValue());
            if (entry.getKey().equals(expectedTownId) && !hasRole) {
                guild.addRoleToMember(member, entry.getValue())
                        .queue(null, error -> logDiscordFailure(
                                "member " + member.getId() + " role add", error));
            } else if (!entry.getKey().equals(expectedTownId) && hasRole) {
                guild.removeRoleFromMember(member, entry.getValue())
                        .queue(null, error -> logDiscordFailure(
                                "member " + member.getId() + " role removal", error));
            }
        }
    }

    private void archiveMissing(Guild guild, Set<String> live) {
        if (!plugin.getConfig().getBoolean("archive-deleted-towns", true)) {
            return;
        }
        var towns = plugin.getTownsConfig().getConfigurationSection("towns");
        if (towns == null) {
            return;
        }
        for (var townId : towns.getKeys(false)) {
            // pendingArchives.add is checked last, so only towns passing the earlier tests get
            // marked. A false result means an archive for that town is already running.
            if (live.contains(townId) || towns.getBoolean(townId + ".archived", false)
                    || !pendingArchives.add(townId)) {
                continue;
            }

            var path = "towns." + townId;
            var channel = channelById(guild, towns.getString(townId + ".channel-id", ""));
            var role = roleById(guild, towns.getString(townId + ".role-id", ""));
            // Channel rename and permission update, plus role deletion
            var operationCount = (channel == null ? 0 : 2) + (role == null ? 0 : 1);
            var pending = new AtomicInteger(operationCount);
            var failed = new AtomicBoolean();
            // The archived flag is written only once the last operation finishes with no failure.
            // After any failure it is never written, and the town, released from pendingArchives,
            // is tried again on the next run.
            Runnable completed = () -> {
                if (pending.decrementAndGet() == 0 && !failed.get()) {
                    persistArchived(path, townId);
                }
            };
            Consumer<Throwable> failure = error -> {
                failed.set(true);
                pendingArchives.remove(townId);
                logDiscordFailure("town " + townId + " archive", error);
            };
            if (channel != null) {
                channel.getManager().setName(archiveName(channel.getName()))
                        .queue(ignored -> completed.run(), failure);
                channel.upsertPermissionOverride(guild.getPublicRole())
                        .deny(Permission.VIEW_CHANNEL, Permission.MESSAGE_WRITE)
                        .queue(ignored -> completed.run(), failure);
            }
            if (role != null) {
                role.delete().reason("Towny town was deleted")
                        .queue(ignored -> completed.run(), failure);
            }
            // Nothing is left in Discord to change, so the entry is marked archived at once.
            if (operationCount == 0) {
                persistArchived(path, townId);
            }
        }
    }

    /**
     * Deletes archived channels older than archive-days, 7 by default, and removes their entries.
     * A value of zero or less disables this cleanup.
     */
    private void cleanupArchives(Guild guild) {
        var days = plugin.getConfig().getInt("archive-days", 7);
        if (days <= 0) {
            return;
        }
        var towns = plugin.getTownsConfig().getConfigurationSection("towns");
        if (towns == null) {
            return;
        }
        // Example: with 7 days the cutoff is now minus 604800 seconds. Entries archived at or
        // before it qualify, and entries with no positive archived-at are skipped.
        var cutoff = Instant.now().minusSeconds(days * 86_400L).toEpochMilli();
        for (var id : new HashSet<>(towns.getKeys(false))) {
            var path = "towns." + id;
            var archivedAt = towns.getLong(id + ".archived-at", 0L);
            if (!towns.getBoolean(id + ".archived", false) || archivedAt <= 0 || archivedAt > cutoff) {
                continue;
            }
            var channel = channelById(guild, towns.getString(id + ".channel-id", ""));
            // If the channel is already gone from the guild, the entry is removed directly.
            if (channel == null) {
                removeMapping(path, id);
            } else if (pendingDeletions.add(id)) {
                channel.delete().reason("Town archive retention expired").queue(ignored -> removeMapping(path, id),
                        error -> {
                            pendingDeletions.remove(id);
                            logDiscordFailure("town " + id + " archive deletion", error);
                        });
            }
        }
    }

    /**
     * Returns null when no category-id is set or the id is not found, and the channel is then
     * created at the guild root.
     */
    private Category category(Guild guild) {
        var id = Objects.requireNonNullElse(plugin.getConfig().getString("category-id", ""), "");
        if (id.isBlank()) {
            return null;
        }
        var category = guild.getCategoryById(id);
        if (category == null) {
            plugin.getLogger().warning("Configured Discord category " + id
                    + " was not found; creating town channels at guild root.");
        }
        return category;
    }

    private Role roleById(Guild guild, String id) {
        return id == null || id.isBlank() ? null : guild.getRoleById(id);
    }

    private TextChannel channelById(Guild guild, String id) {
        return id == null || id.isBlank() ? null : guild.getTextChannelById(id);
    }

    /**
     * Lowercases the name, turns each character other than a-z, 0-9, _ and - into -, collapses
     * runs of - and trims them from both ends. It falls back to "town" and caps the result at 100
     * characters. Example: the default prefix with New York gives town-new-york.
     */
    private String channelName(String townName) {
        var prefix = Objects.requireNonNullElse(plugin.getConfig().getString("channel-prefix", "town-"), "");
        var normalized = (prefix + townName).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "-")
                .replaceAll("-+", "-");
        normalized = normalized.replaceAll("^-+|-+$", "");
        if (normalized.isBlank()) {
            normalized = "town";
        }
        return normalized.substring(0, Math.min(100, normalized.length()));
    }

    /**
     * The prefix is lowercased and cleaned with the same character rule. A name that already
     * starts with it is kept, so archiving twice does not stack prefixes. Example: town-new-york
     * becomes archived-town-new-york, cut to 100 characters.
     */
    private String archiveName(String oldName) {
        var prefix = Objects.requireNonNullElse(plugin.getConfig().getString("archive-prefix", "archived-"), "archived-");
        var normalizedPrefix = prefix.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
        if (oldName.startsWith(normalizedPrefix)) {
            return oldName;
        }
        return (normalizedPrefix + oldName).substring(0, Math.min(100, normalizedPrefix.length() + oldName.length()));
    }

    /**
     * Unlike channel names, role names keep case and spaces. Only a blank result falls back to
     * "Town", and the length is capped at 100. Example: New York gives "Town: New York".
     */
    private String roleName(String townName) {
        var prefix = Objects.requireNonNullElse(plugin.getConfig().getString("role-prefix", "Town: "), "");
        var name = prefix + townName;
        if (name.isBlank()) {
            name = "Town";
        }
        return name.substring(0, Math.min(100, name.length()));
    }

    /**
     * The write is moved to the main thread because callers include JDA callbacks. Each write
     * saves the whole file.
     */
    private void persist(String path, Object value) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getTownsConfig().set(path, value);
            plugin.saveTownsConfig();
        });
    }

    private void persistArchived(String path, String townId) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getTownsConfig().set(path + ".archived", true);
            plugin.getTownsConfig().set(path + ".archived-at", Instant.now().toEpochMilli());
            plugin.saveTownsConfig();
            pendingArchives.remove(townId);
        });
    }

    /**
     * Setting the path to null removes the town's whole entry, and the id then leaves
     * pendingDeletions.
     */
    private void removeMapping(String path, String townId) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getTownsConfig().set(path, null);
            plugin.saveTownsConfig();
            pendingDeletions.remove(townId);
        });
    }

    private void logDiscordFailure(String operation, Throwable error) {
        plugin.getLogger().warning("Discord " + operation + " failed: " + error.getMessage());
    }

}
