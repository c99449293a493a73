// Stand-in for the host class net.minecraft.nbt.DoubleTag: a double value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Minecraft shares one tag for 0.0 and -0.0.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public String getAsString() { return value + "d"; }
}
