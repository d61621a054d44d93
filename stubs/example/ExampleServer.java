// Example host: a stand-in server with a small Towny world and an in-memory Discord guild loads the
// plugin through plugin.yml, and each step prints what it produced.
package example;

import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Guild;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component;

import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ExampleServer {
    public static void main(String[] args) throws Exception {
        var folder = Files.createTempDirectory("server");
        var server = new Server(folder.toFile());
        var towny = TownyAPI.getInstance();
        var riverside = new Town("Riverside");
        var newYork = new Town("New York!");
        var alice = new Resident("Alice", UUID.randomUUID());
        var bob = new Resident("Bob", UUID.randomUUID());
        var carol = new Resident("Carol", UUID.randomUUID());
        riverside.getResidents().add(alice);
        riverside.getResidents().add(bob);
        newYork.getResidents().add(carol);
        towny.getTowns().add(riverside);
        towny.getTowns().add(newYork);
        towny.getResidents().add(alice);
        towny.getResidents().add(bob);
        towny.getResidents().add(carol);
        var alicePlayer = new Player("Alice", alice.getUUID());
        var spy = new Player("Sam", UUID.randomUUID(), "towny.chat.spy");
        server.getOnlinePlayers().add(alicePlayer);
        server.getOnlinePlayers().add(spy);

        var guild = new Guild();
        DiscordSRV.getPlugin().getJda().getGuilds().add(guild);
        var bobUser = new User("1", "bob", false);
        var bobMember = new Member(bobUser);
        guild.getMembers().add(bobMember);
        guild.getMembers().add(new Member(new User("2", "carol", false)));
        DiscordSRV.getPlugin().getAccountLinkManager().link("1", bob.getUUID());
        DiscordSRV.getPlugin().getAccountLinkManager().link("2", carol.getUUID());
        DiscordSRV.isReady = true;

        // The server owner puts the guild's id into the plugin's config.yml.
        var config = folder.resolve("plugins/TownyChatDiscord/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = ExampleServer.class.getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes())
                    .replace("guild-id: \"\"", "guild-id: \"" + guild.getId() + "\""));
        }

        var plugin = server.loadPlugin();
        server.getScheduler().tick(65);
        System.out.println("After the first reconciliation:");
        guild.getRoles().forEach(role -> System.out.println("  role " + role.getName()));
        guild.getTextChannels().forEach(channel -> System.out.println("  channel #" + channel.getName()));

        var channel = guild.getTextChannels().get(0);
        DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent("town", alicePlayer,
                Component.text("Hello from the game")));
        DiscordSRV.api.callEvent(new DiscordGuildMessageReceivedEvent(bobUser, bobMember, channel,
                new Message("bob", "Hello from &cDiscord", false)));
        server.getScheduler().tick(1);
        channel.getMessages().forEach(message -> System.out.println(
                "#" + channel.getName() + " <" + message.getAuthorName() + "> " + message.getContentDisplay()));
        System.out.println("Alice received " + alicePlayer.getMessages());
        System.out.println("Sam (spy) received " + spy.getMessages());

        server.dispatchCommand(server.getConsoleSender(), "townychatdiscord sync");
        server.getScheduler().tick(5);
        guild.getMembers().forEach(member -> member.getRoles().forEach(role ->
                System.out.println("Discord member " + member.getEffectiveName() + " holds " + role.getName())));

        server.disablePlugin(plugin);
        var chat = DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent("town", alicePlayer,
                Component.text("After the stop")));
        System.out.println("After the stop, town chat is left to DiscordSRV: " + !chat.isCancelled());
    }
}
