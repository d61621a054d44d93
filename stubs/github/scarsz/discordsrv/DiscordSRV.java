// Stand-in for the DiscordSRV plugin: its API, its bot's JDA and its account links, held in memory.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

public final class DiscordSRV {
    public static final ApiManager api = new ApiManager();
    public static boolean isReady;
    private static final DiscordSRV PLUGIN = new DiscordSRV();
    private final JDA jda = new JDA();
    private final AccountLinkManager accountLinkManager = new AccountLinkManager();

    public static DiscordSRV getPlugin() {
        return PLUGIN;
    }

    public JDA getJda() {
        return jda;
    }

    public AccountLinkManager getAccountLinkManager() {
        return accountLinkManager;
    }
}
