// Stand-in for the host class net.minecraft.nbt.StringTag: a string value.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    public String getValue() { return value; }

    @Override
    public String getAsString() { return quote(value); }

    static String quote(String text) {
        // Always quotes with double quotes; the game switches to single quotes when a double quote
        // comes first.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(Object other) { return other instanceof StringTag tag && tag.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
