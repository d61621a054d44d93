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
    @TempDir
    Path folder;
    Path dataFolder;
    Server server;
    JavaPlugin plugin;
    final Guild guild = new Guild();
    final Town town = new Town("New York!");
    final Resident alice = new Resident("Alice", UUID.randomUUID());
    final Player alicePlayer = new Player("Alice", alice.getUUID());
    final User aliceUser = new User(UUID.randomUUID().toString(), "Alice", false);
    final Member aliceMember = new Member(aliceUser);
    final Logger logger = Logger.getLogger("TownyChatDiscord");
    final List<String> warnings = new ArrayList<>();

    @BeforeEach
    void world() {
        dataFolder = folder.resolve("plugins/TownyChatDiscord");
        server = new Server(folder.toFile());
        TownyAPI.getInstance().getTowns().clear();
        TownyAPI.getInstance().getResidents().clear();
        live(town, alice);
        server.getOnlinePlayers().add(alicePlayer);
        DiscordSRV.getPlugin().getJda().getGuilds().clear();
        DiscordSRV.getPlugin().getJda().getGuilds().add(guild);
        link(aliceMember, alice);
        DiscordSRV.isReady = true;
        logger.setFilter(record -> warnings.add(record.getMessage()));
    }

    @AfterEach
    void stop() {
        server.disablePlugin(plugin);
    }

    static void live(Town home, Resident resident) {
        home.getResidents().add(resident);
        if (!TownyAPI.getInstance().getTowns().contains(home)) {
            TownyAPI.getInstance().getTowns().add(home);
        }
        TownyAPI.getInstance().getResidents().add(resident);
    }

    void link(Member member, Resident resident) {
        guild.getMembers().add(member);
        DiscordSRV.getPlugin().getAccountLinkManager().link(member.getId(), resident.getUUID());
    }

    void start(String config) throws Exception {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), "guild-id: '" + guild.getId() + "'\n" + config);
        plugin = server.loadPlugin();
    }

    String sync() {
        server.dispatchCommand(server.getConsoleSender(), "townychatdiscord sync");
        server.getScheduler().tick(5);
        var replies = server.getConsoleSender().getMessages();
        return replies.get(replies.size() - 1);
    }

    ConfigurationSection mapping(Town mapped) {
        return YamlConfiguration.loadConfiguration(dataFolder.resolve("towns.yml").toFile())
                .getConfigurationSection("towns." + mapped.getUUID());
    }

    @Test
    void startCopiesDefaultsRegistersAndWarnsOfBlankGuildId() throws Exception {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("towns.yml"), "towns:\n  kept: {archived: true}\n");
        plugin = server.loadPlugin();
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("archive-days: 7"));
        assertTrue(Files.readString(dataFolder.resolve("towns.yml")).contains("kept"));
        assertTrue(warnings.contains("guild-id is not configured; synchronization is disabled."));
        assertTrue(DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent("town", alicePlayer,
                Component.text("hi"))).isCancelled());
        server.getScheduler().tick(100);
        assertTrue(guild.getRoles().isEmpty());
        assertEquals("Nothing was attempted; check guild-id and DiscordSRV (the log says which).", sync());
    }

    @Test
    void reconciliationRunsAfterSixtyTicksThenEveryFlooredInterval() throws Exception {
        start("sync-interval-seconds: 5\n");
        server.getScheduler().tick(59);
        assertTrue(guild.getRoles().isEmpty());
        server.getScheduler().tick(1);
        assertEquals(1, guild.getRoles().size());
        live(new Town("Paris"), new Resident("Bob", UUID.randomUUID()));
        server.getScheduler().tick(199);
        assertEquals(1, guild.getRoles().size());
        server.getScheduler().tick(1);
        assertEquals(2, guild.getRoles().size());
    }

    @Test
    void withoutReconcileOnStartupTheFirstRunWaitsOneInterval() throws Exception {
        start("reconcile-on-startup: false\nsync-interval-seconds: 30\n");
        server.getScheduler().tick(599);
        assertTrue(guild.getRoles().isEmpty() && guild.getTextChannels().isEmpty());
        server.getScheduler().tick(5);
        assertEquals("Town: New York!", guild.getRoles().get(0).getName());
        assertEquals("town-new-york", guild.getTextChannels().get(0).getName());
    }

    @Test
    void stopUnsubscribesTheBridgeAndCancelsReconciliation() throws Exception {
        start("");
        server.disablePlugin(plugin);
        assertFalse(DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent("town", alicePlayer,
                Component.text("hi"))).isCancelled());
        server.getScheduler().tick(100);
        assertTrue(guild.getRoles().isEmpty());
    }

    @Test
    void commandSyncsAndAnswersUsageAndCompletions() throws Exception {
        start("");
        assertEquals("Town reconciliation ran.", sync());
        assertEquals(1, guild.getTextChannels().size());
        server.dispatchCommand(server.getConsoleSender(), "townychatdiscord purge");
        assertEquals("/townychatdiscord sync", sync().isEmpty() ? "" : server.getConsoleSender().getMessages()
                .get(server.getConsoleSender().getMessages().size() - 2));
        assertEquals(List.of("sync"), server.tabComplete(alicePlayer, "townychatdiscord S"));
        assertEquals(List.of(), server.tabComplete(alicePlayer, "townychatdiscord x"));
        assertEquals(List.of(), server.tabComplete(alicePlayer, "townychatdiscord sync "));
    }
}
