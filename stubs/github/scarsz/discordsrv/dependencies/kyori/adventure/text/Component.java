// Stand-in for DiscordSRV's relocated copy of Adventure's Component: wraps Adventure's own.
package github.scarsz.discordsrv.dependencies.kyori.adventure.text;

public final class Component {
    private final net.kyori.adventure.text.Component adventure;

    private Component(net.kyori.adventure.text.Component adventure) {
        this.adventure = adventure;
    }

    public static Component text(String content) {
        return new Component(net.kyori.adventure.text.Component.text(content));
    }

    public net.kyori.adventure.text.Component adventure() {
        return adventure;
    }
}
