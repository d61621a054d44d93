/*
 * Drives the plugin end to end on an in-memory server, Towny world and Discord guild: most tests
 * write config.yml through start, load the plugin, advance the scheduler tick by tick, then
 * inspect guild roles, channels, member roles, towns.yml and the messages players receive. Towny's
 * lists, the bot's guild list and DiscordSRV's readiness are static and outlive a test. So world
 * resets them before each test, and stop disables the plugin afterwards so its listeners and
 * scheduled runs cannot act in the next test. Helpers dispatch the sync command, fire DiscordSRV
 * events and reread towns.yml.
 */
package com.jaltevan.townychatdiscord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.Permission;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Category;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Guild;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TownyChatDiscordPluginTest {
    /**
     * The reply given when reconcile reports that nothing was attempted; it must match the
     * command's text exactly, because tests compare it with assertEquals.
     */
    static final String NOTHING = "Nothing was attempted; check guild-id and DiscordSRV (the log says which).";
    @TempDir
    Path folder;
    /**
     * plugins/TownyChatDiscord under the temporary folder, where the plugin reads config.yml and
     * towns.yml; it is set in world because JUnit injects folder only after the instance is
     * constructed.
     */
    Path dataFolder;
    Server server;
    JavaPlugin plugin;
    /**
     * The bot's live guild list, held by a single shared DiscordSRV instance, so world clears it
     * and re-adds this test's guild each time.
     */
    final List<Guild> guilds = DiscordSRV.getPlugin().getJda().getGuilds();
    final Guild guild = new Guild();
    /**
     * Alice lives in New York! in Towny, is online as a player, and is a guild member whose
     * Discord id (a random UUID string) world links to her resident UUID.
     */
    final Town town = new Town("New York!");
    final Resident alice = new Resident("Alice", UUID.randomUUID());
    final Player alicePlayer = new Player("Alice", alice.getUUID());
    final User aliceUser = new User(UUID.randomUUID().toString(), "Alice", false);
    final Member aliceMember = new Member(aliceUser);
    /**
     * Collects every record logged under this name, not only warnings, through the filter that
     * world installs.
     */
    final Logger logger = Logger.getLogger("TownyChatDiscord");
    final List<String> warnings = new ArrayList<>();

    @BeforeEach
    void world() {
        dataFolder = folder.resolve("plugins/TownyChatDiscord");
        server = new Server(folder.toFile());
        // TownyAPI keeps one shared instance, so towns and residents added by an earlier test
        // would otherwise still be there.
        TownyAPI.getInstance().getTowns().clear();
        TownyAPI.getInstance().getResidents().clear();
        live(town, alice);
        server.getOnlinePlayers().add(alicePlayer);
        guilds.clear();
        guilds.add(guild);
        link(aliceMember, alice);
        DiscordSRV.isReady = true;
        // The filter runs for each record; List.add returns true, so every record is still logged
        // after its message is captured.
        logger.setFilter(record -> warnings.add(record.getMessage()));
    }

    @AfterEach
    void stop() {
        // Stops the scheduled reconciliation and the DiscordSRV listeners so they cannot act
        // during the next test.
        server.disablePlugin(plugin);
    }

    static void live(Town home, Resident resident) {
        home.getResidents().add(resident);
        // The check keeps a town listed once when a second resident joins it, as live(town, bob)
        // does.
        if (!TownyAPI.getInstance().getTowns().contains(home)) {
            TownyAPI.getInstance().getTowns().add(home);
        }
        TownyAPI.getInstance().getResidents().add(resident);
    }

    /**
     * Puts the member in the guild and records the Discord id to Minecraft UUID link; a member
     * added without this, like the stranger below, stays unlinked.
     */
    void link(Member member, Resident resident) {
        guild.getMembers().add(member);
        DiscordSRV.getPlugin().getAccountLinkManager().link(member.getId(), resident.getUUID());
    }

    void start(String config) throws Exception {
        Files.createDirectories(dataFolder);
        // guild-id is quoted so YAML reads the numeric id as a string; each test's own keys follow
        // on new lines and end with a newline.
        Files.writeString(dataFolder.resolve("config.yml"), "guild-id: '" + guild.getId() + "'\n" + config);
        plugin = server.loadPlugin();
    }

    void tick(int ticks) {
        server.getScheduler().tick(ticks);
    }

    /**
     * Runs the command as console, then advances five ticks so the work it starts has time to
     * happen. The result is the console's latest message: the reconcile reply, or the usage line
     * when onCommand returns false. It throws if the console was never sent anything.
     */
    String command(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
        tick(5);
        var replies = server.getConsoleSender().getMessages();
        return replies.get(replies.size() - 1);
    }

    String sync() {
        return command("townychatdiscord sync");
    }

    /**
     * Reads towns.yml from disk on each call, so it sees what the plugin last saved; sections are
     * keyed by town UUID, and null means that town has no saved mapping yet.
     */
    ConfigurationSection mapping(Town mapped) {
        return YamlConfiguration.loadConfiguration(dataFolder.resolve("towns.yml").toFile())
                .getConfigurationSection("towns." + mapped.getUUID());
    }

    /**
     * True when a subscribed listener cancelled the event, which the plugin does for town chat
     * that it bridges itself.
     */
    boolean chatCancelled(String channel, String text) throws Exception {
        return DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent(channel, alicePlayer,
                Component.text(text))).isCancelled();
    }

    /**
     * Always posts into New York!'s mapped channel, so a sync must already have saved that
     * mapping; otherwise mapping(town) is null and this throws.
     */
    void fromDiscord(User author, Member member, Message message) throws Exception {
        DiscordSRV.api.callEvent(new DiscordGuildMessageReceivedEvent(author, member,
                guild.getTextChannelById(mapping(town).getString("channel-id")), message));
    }

    @Test
    void startCopiesDefaultsRegistersAndWarnsOfBlankGuildId() throws Exception {
        Files.createDirectories(dataFolder);
        // A prior mapping that must survive plugin start unchanged.
        Files.writeString(dataFolder.resolve("towns.yml"), "towns:\n  kept: {archived: true}\n");
        plugin = server.loadPlugin();
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("archive-days: 7"));
        assertTrue(Files.readString(dataFolder.resolve("towns.yml")).contains("kept"));
        assertTrue(warnings.contains("guild-id is not configured; synchronization is disabled."));
        // Town chat is still cancelled, so the bridge subscribes even though synchronization is
        // off.
        assertTrue(chatCancelled("town", "hi"));
        tick(100);
        assertEquals(NOTHING, sync());
        assertTrue(guild.getRoles().isEmpty());
    }

    @Test
    void reconciliationRunsAfterSixtyTicksThenEveryFlooredInterval() throws Exception {
        // Five seconds would be 100 ticks, yet the runs land on tick 60 and tick 260: the interval
        // actually used is 200 ticks.
        start("sync-interval-seconds: 5\n");
        tick(59);
        assertTrue(guild.getRoles().isEmpty());
        tick(1);
        assertEquals(1, guild.getRoles().size());
        live(new Town("Paris"), new Resident("Bob", UUID.randomUUID()));
        // A town added after the first run is only picked up by the next run; 60 + 199 = 259 is
        // one tick short of it.
        tick(199);
        assertEquals(1, guild.getRoles().size());
        tick(1);
        assertEquals(2, guild.getRoles().size());
    }

    @Test
    void withoutReconcileOnStartupTheFirstRunWaitsOneInterval() throws Exception {
        // Thirty seconds is 600 ticks, and no run happens at tick 60. Tick 599 still shows
        // nothing, and by tick 604 the town's role and channel exist.
        start("reconcile-on-startup: false\nsync-interval-seconds: 30\n");
        tick(599);
        assertTrue(guild.getRoles().isEmpty());
        tick(5);
        // The role name keeps the town's name as given; the channel name is lower-cased, with the
        // space turned into a hyphen and the '!' dropped.
        assertEquals("Town: New York!", guild.getRoles().get(0).getName());
        assertEquals("town-new-york", guild.getTextChannels().get(0).getName());
    }

    @Test
    void stopUnsubscribesTheBridgeAndCancelsReconciliation() throws Exception {
        start("");
        server.disablePlugin(plugin);
        // After disable the listener is gone, so nothing cancels town chat, and 100 ticks (past
        // the 60-tick first run) create no role.
        assertFalse(chatCancelled("town", "hi"));
        tick(100);
        assertTrue(guild.getRoles().isEmpty());
    }

    @Test
    void commandSyncsAndAnswersUsageAndCompletions() throws Exception {
        start("");
        assertEquals("Town reconciliation ran.", sync());
        assertEquals(1, guild.getTextChannels().size());
        // An unknown argument makes onCommand return false, so the last console line is
        // plugin.yml's usage.
        assertEquals("/townychatdiscord sync", command("townychatdiscord purge"));
        // Completion lower-cases the typed prefix, so 'S' offers sync; a trailing space starts a
        // second argument, for which nothing is offered.
        assertEquals(List.of("sync"), server.tabComplete(alicePlayer, "townychatdiscord S"));
        assertEquals(List.of(), server.tabComplete(alicePlayer, "townychatdiscord x"));
        assertEquals(List.of(), server.tabComplete(alicePlayer, "townychatdiscord sync "));
    }

    @Test
    void provisioningMakesAPrivateRoleAndChannelOnceAndFollowsRenames() throws Exception {
        var category = new Category();
        guild.getCategories().add(category);
        start("category-id: '" + category.getId() + "'\n");
        // While the guild refuses, the run creates nothing and saves no mapping.
        guild.setRefusing(true);
        sync();
        assertNull(mapping(town));
        guild.setRefusing(false);
        // The second run comes while the first one's creation is still pending.
        server.dispatchCommand(server.getConsoleSender(), "townychatdiscord sync");
        sync();
        // The overlapping runs still leave exactly one role and one channel, and the saved ids
        // point at them.
        assertEquals(1, guild.getRoles().size());
        assertEquals(1, guild.getTextChannels().size());
        var role = guild.getRoles().get(0);
        var channel = guild.getTextChannels().get(0);
        assertEquals(role.getId(), mapping(town).getString("role-id"));
        assertEquals(channel.getId(), mapping(town).getString("channel-id"));
        assertEquals(category, channel.getParentCategory());
        // The public role is denied viewing and writing in the channel, while the town's role may
        // view, write and read history, so only holders of the role see it.
        assertEquals(Map.of(Permission.VIEW_CHANNEL, false, Permission.MESSAGE_WRITE, false),
                channel.getPermissionOverride(guild.getPublicRole()));
        assertEquals(Map.of(Permission.VIEW_CHANNEL, true, Permission.MESSAGE_WRITE, true,
                Permission.MESSAGE_HISTORY, true), channel.getPermissionOverride(role));
        // A rename in Towny is applied on the next run to the same role and channel objects
        // instead of creating new ones.
        town.setName("Old Town");
        sync();
        assertEquals("Town: Old Town", role.getName());
        assertEquals("town-old-town", channel.getName());
    }

    @Test
    void anUnknownGuildOrCategoryIsWarnedOf() throws Exception {
        // Category id '1' matches no category in the guild.
        start("category-id: '1'\n");
        // With the guild gone from the bot's list, the command reports that nothing was attempted
        // and logs which guild is missing.
        guilds.clear();
        assertEquals(NOTHING, sync());
        assertTrue(warnings.contains("Discord guild " + guild.getId() + " is unavailable to DiscordSRV's bot."));
        guilds.add(guild);
        sync();
        // Once the guild is back, the unknown category only costs a warning: the channel is made
        // with no parent.
        assertNull(guild.getTextChannels().get(0).getParentCategory());
        assertTrue(warnings.contains("Configured Discord category 1 was not found; creating town channels at guild root."));
    }

    @Test
    void linkedMembersHoldOnlyTheirCurrentTownRole() throws Exception {
        var paris = new Town("Paris");
        var bob = new Resident("Bob", UUID.randomUUID());
        live(paris, bob);
        var bobMember = new Member(new User("bob", "Bob", false));
        link(bobMember, bob);
        var stranger = new Member(new User("stranger", "Stranger", false));
        // The stranger is in the guild but has no linked account.
        guild.getMembers().add(stranger);
        start("");
        sync();
        sync();
        var newYorkRole = guild.getRoleById(mapping(town).getString("role-id"));
        var parisRole = guild.getRoleById(mapping(paris).getString("role-id"));
        assertEquals(List.of(newYorkRole), aliceMember.getRoles());
        assertEquals(List.of(parisRole), bobMember.getRoles());
        // Gives the stranger a town role by hand, to check that an unlinked holder loses it.
        guild.addRoleToMember(stranger, parisRole).queue(null, null);
        town.getResidents().remove(alice);
        paris.getResidents().add(alice);
        // Alice has moved from New York! to Paris in Towny. The next run swaps her role and strips
        // Paris from the stranger, so each linked member ends up with only their current town's
        // role and everyone else with none.
        sync();
        assertEquals(List.of(parisRole), aliceMember.getRoles());
        assertEquals(List.of(), stranger.getRoles());
    }

    @Test
    void aDeletedTownIsArchivedOnlyWhenDiscordAccepts() throws Exception {
        live(new Town("Paris"), new Resident("Bob", UUID.randomUUID()));
        start("");
        sync();
        var channel = guild.getTextChannels().get(0);
        // Channels are created in town order, so index 0 is New York! and index 1 is Paris.
        var alreadyPrefixed = guild.getTextChannels().get(1);
        // Both towns are now gone from Towny.
        TownyAPI.getInstance().getTowns().clear();
        // Paris's channel is renamed by hand so that it already carries the archive prefix.
        alreadyPrefixed.getManager().setName("archived-paris").queue(null, null);
        // With archiving off, the run leaves both towns' roles and channels alone.
        plugin.getConfig().set("archive-deleted-towns", false);
        sync();
        plugin.getConfig().set("archive-deleted-towns", true);
        // A refused request must not mark the town archived; the mapping stays unarchived and the
        // following run tries again.
        guild.setRefusing(true);
        sync();
        assertEquals(2, guild.getRoles().size());
        assertFalse(mapping(town).getBoolean("archived", false));
        guild.setRefusing(false);
        // Once Discord accepts, New York!'s channel gets the 'archived-' prefix and Paris's is not
        // prefixed twice. Both roles are deleted, and the mapping records archived with a positive
        // archived-at.
        sync();
        assertEquals("archived-town-new-york", channel.getName());
        assertEquals("archived-paris", alreadyPrefixed.getName());
        assertTrue(guild.getRoles().isEmpty());
        assertTrue(mapping(town).getBoolean("archived", false));
        assertTrue(mapping(town).getLong("archived-at", 0) > 0);
    }

    @Test
    void archivesOlderThanArchiveDaysAreDeletedUnlessItIsZero() throws Exception {
        TownyAPI.getInstance().getTowns().clear();
        // A leftover channel of a town no longer in Towny.
        guild.createTextChannel("archived-town-gone", null).queue(null, null);
        Files.createDirectories(dataFolder);
        // Its mapping is already archived, with archived-at set to 1, long before the present.
        Files.writeString(dataFolder.resolve("towns.yml"), "towns:\n  gone: {channel-id: '"
                + guild.getTextChannels().get(0).getId() + "', archived: true, archived-at: 1}\n");
        // archive-days 0 keeps archives forever, so the channel survives this run.
        start("archive-days: 0\n");
        sync();
        assertEquals(1, guild.getTextChannels().size());
        // Changing the loaded config takes effect on the next run without a reload; at 7 days, the
        // old archive's channel and its towns.yml entry are both removed.
        plugin.getConfig().set("archive-days", 7);
        sync();
        assertTrue(guild.getTextChannels().isEmpty());
        assertFalse(Files.readString(dataFolder.resolve("towns.yml")).contains("gone"));
    }

    @Test
    void townChatGoesToTheTownChannelUnderThePlayersName() throws Exception {
        start("");
        sync();
        // Channel names match case-insensitively. 'Town' is bridged and cancelled so DiscordSRV
        // does not relay it too, while 'global' is left to DiscordSRV.
        assertTrue(chatCancelled("Town", "hello"));
        assertFalse(chatCancelled("global", "hi"));
        // The post lands one tick later in the town channel under the player's name; its third
        // argument is true, as for the webhook message that the drop test uses.
        tick(1);
        assertEquals(List.of(new Message("Alice", "hello", true)), guild.getTextChannels().get(0).getMessages());
    }

    @Test
    void discordMessagesReachResidentsAndSpiesOnceWithoutInjectedColours() throws Exception {
        var bob = new Resident("Bob", UUID.randomUUID());
        live(town, bob);
        // Bob is a resident and also a spy.
        var bobPlayer = new Player("Bob", bob.getUUID(), "towny.chat.spy");
        var spy = new Player("Sam", UUID.randomUUID(), "towny.chat.spy");
        server.getOnlinePlayers().addAll(List.of(bobPlayer, spy));
        // The format's &e becomes a colour code, while the Discord text's own § code is stripped
        // and its '&a' stays literal: '§chi &a' arrives as 'hi &a', giving '§eNew York! Alice: hi
        // &a'.
        start("town-chat-bridge: {discord-to-minecraft-format: '&e%town% %name%: %message%'}\n");
        sync();
        fromDiscord(aliceUser, aliceMember, new Message("Alice", "\u00a7chi &a", false));
        tick(1);
        var expected = List.of("\u00a7eNew York! Alice: hi &a");
        assertEquals(expected, alicePlayer.getMessages());
        // Bob gets the line once although he is both resident and spy; Sam gets it only as a spy.
        assertEquals(expected, bobPlayer.getMessages());
        assertEquals(expected, spy.getMessages());
    }

    @Test
    void discordMessagesFromBotsWebhooksStrangersAndOtherTownsAreDropped() throws Exception {
        var bob = new Resident("Bob", UUID.randomUUID());
        live(new Town("Paris"), bob);
        var bobUser = new User("bob", "Bob", false);
        link(new Member(bobUser), bob);
        start("");
        sync();
        var message = new Message("Alice", "hi", false);
        // Dropped in turn: a bot author, a webhook message, a user with no linked account, and
        // Bob, who is linked but lives in Paris rather than the channel's town; all four pass a
        // null member.
        fromDiscord(new User("bot", "Bot", true), null, message);
        fromDiscord(aliceUser, null, new Message("Alice", "hi", true));
        fromDiscord(new User("stranger", "Stranger", false), null, message);
        fromDiscord(bobUser, null, message);
        // With the bridge turned off at runtime, even Alice's valid message is dropped and town
        // chat is no longer cancelled.
        plugin.getConfig().set("town-chat-bridge.enabled", false);
        fromDiscord(aliceUser, aliceMember, message);
        assertFalse(chatCancelled("town", "hi"));
        tick(1);
        assertEquals(List.of(), alicePlayer.getMessages());
    }
}
