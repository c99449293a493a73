// Stand-in for the host class net.neoforged.neoforge.attachment.AttachmentType: declares only what the mod uses.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

/** Data attached to an entity; its value is made from the default on first use. */
public class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

    public T createDefault() { return defaultValue.get(); }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        public AttachmentType<T> build() { return new AttachmentType<>(defaultValue); }
    }
}
