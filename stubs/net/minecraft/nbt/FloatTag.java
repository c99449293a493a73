// Stand-in for the host class net.minecraft.nbt.FloatTag: a float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Minecraft shares one tag for 0.0F and -0.0F.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public Number getAsNumber() { return value; }

    @Override
    public String getAsString() { return value + "f"; }
}
