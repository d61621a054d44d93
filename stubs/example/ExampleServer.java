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
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ExampleServer {
    public static void main(String[] args) throws Exception {
        var folder = Files.createTempDirectory("server");
        var server = new Server(folder.toFile());
        // Alice and Bob live in Riverside, Carol in New York!; Bob linked his Discord account.
        var riverside = new Town("Riverside");
        var newYork = new Town("New York!");
        var alice = new Resident("Alice", UUID.randomUUID());
        var bob = new Resident("Bob", UUID.randomUUID());
        var carol = new Resident("Carol", UUID.randomUUID());
        riverside.getResidents().addAll(List.of(alice, bob));
        newYork.getResidents().add(carol);
        TownyAPI.getInstance().getTowns().addAll(List.of(riverside, newYork));
        TownyAPI.getInstance().getResidents().addAll(List.of(alice, bob, carol));
        var alicePlayer = new Player("Alice", alice.getUUID());
        var spy = new Player("Sam", UUID.randomUUID(), "towny.chat.spy");
        server.getOnlinePlayers().addAll(List.of(alicePlayer, spy));

        var guild = new Guild();
        var bobUser = new User("1", "bob", false);
        var bobMember = new Member(bobUser);
        guild.getMembers().add(bobMember);
        DiscordSRV.getPlugin().getJda().getGuilds().add(guild);
        DiscordSRV.getPlugin().getAccountLinkManager().link("1", bob.getUUID());
        DiscordSRV.isReady = true;
        // The server owner sets guild-id in the plugin's config.yml.
        var config = folder.resolve("plugins/TownyChatDiscord/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = ExampleServer.class.getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes())
                    .replace("guild-id: \"\"", "guild-id: \"" + guild.getId() + "\""));
        }

        var plugin = server.loadPlugin();
        // Goes past the default first run at tick 60, so the roles and channels exist when they
        // are printed.
        server.getScheduler().tick(65);
        guild.getRoles().forEach(role -> System.out.println("Role: " + role.getName()));
        guild.getTextChannels().forEach(channel -> System.out.println("Channel: #" + channel.getName()));

        var channel = guild.getTextChannels().get(0);
        DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent("town", alicePlayer, Component.text("Hi all")));
        DiscordSRV.api.callEvent(new DiscordGuildMessageReceivedEvent(bobUser, bobMember, channel,
                new Message("bob", "Hi from &cDiscord", false)));
        // Both bridged messages are delivered on the next tick.
        server.getScheduler().tick(1);
        channel.getMessages().forEach(message -> System.out.println("#" + channel.getName() + " <"
                + message.getAuthorName() + "> " + message.getContentDisplay()));
        System.out.println("Alice received " + alicePlayer.getMessages() + "; Sam (spy) " + spy.getMessages());

        server.dispatchCommand(server.getConsoleSender(), "townychatdiscord sync");
        server.getScheduler().tick(5);
        System.out.println("bob holds " + bobMember.getRoles().get(0).getName());
        server.disablePlugin(plugin);
    }
}
