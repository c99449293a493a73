// Stand-in for the host class net.minecraft.network.chat.MutableComponent: declares only what the mod uses.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final String text;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
