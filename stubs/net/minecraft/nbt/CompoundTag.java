// Stand-in for the host class net.minecraft.nbt.CompoundTag: declares only what the mod uses.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of the type; 99 matches any number. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }

    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf((byte) (value ? 1 : 0))); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    /** Kept as its text form here. */
    public void putUUID(String key, UUID value) { putString(key, value.toString()); }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag number ? number : null; }

    // Missing or mistyped entries read as zero, false, "" or an empty compound.
    public boolean getBoolean(String key) { NumericTag n = number(key); return n != null && n.getAsByte() != 0; }
    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsDouble(); }

    public String getString(String key) { return tags.get(key) instanceof StringTag string ? string.getValue() : ""; }

    /**
     * Here hasUUID is true only when the key holds a string in the hyphenated 8-4-4-4-12 hex form,
     * matching how putUUID stores it as text. In Minecraft's CompoundTag, a UUID is stored as an
     * int array of four and hasUUID checks for that array, so a tag written by the real class
     * would not pass this test.
     */
    public boolean hasUUID(String key) { return getString(key).matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"); }
    public UUID getUUID(String key) { return UUID.fromString(getString(key)); }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag(); }

    @Override
    public String getAsString() {
        return tags.entrySet().stream().map(e -> key(e.getKey()) + ":" + e.getValue().getAsString())
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String key(String key) { return key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key); }

    @Override
    public boolean equals(Object other) { return other instanceof CompoundTag compound && compound.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
