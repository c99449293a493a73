// Stand-in for the host class net.minecraft.network.chat.Component: declares only what the mod uses.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
