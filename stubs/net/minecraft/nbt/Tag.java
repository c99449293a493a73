// Stand-in for the host class net.minecraft.nbt.Tag: declares only what the mod uses.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;
    /** Matches any numeric type in CompoundTag.contains. */
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** The SNBT form, as TagParser reads it back. */
    String getAsString();
}
