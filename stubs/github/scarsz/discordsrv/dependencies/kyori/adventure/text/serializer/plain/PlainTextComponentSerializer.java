// Stand-in for DiscordSRV's relocated PlainTextComponentSerializer: hands on to Adventure's own.
package github.scarsz.discordsrv.dependencies.kyori.adventure.text.serializer.plain;

import github.scarsz.discordsrv.dependencies.kyori.adventure.text.Component;

public final class PlainTextComponentSerializer {
    private static final PlainTextComponentSerializer INSTANCE = new PlainTextComponentSerializer();

    public static PlainTextComponentSerializer plainText() {
        return INSTANCE;
    }

    public String serialize(Component component) {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(component.adventure());
    }
}
