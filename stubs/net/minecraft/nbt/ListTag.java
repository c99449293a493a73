// Stand-in for the host class net.minecraft.nbt.ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) copy.add(tag.copy());
        return copy;
    }

    public double getDouble(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag number ? number.getAsDouble() : 0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag number ? number.getAsFloat() : 0;
    }

    @Override
    public String getAsString() { return stream().map(Tag::getAsString).collect(Collectors.joining(",", "[", "]")); }

    @Override
    public String toString() { return getAsString(); }
}
