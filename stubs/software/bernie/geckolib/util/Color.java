// Stand-in for the host class software.bernie.geckolib.util.Color: declares only what the mod uses.
package software.bernie.geckolib.util;

/** An ARGB colour. */
public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int argbInt() { return argb; }
    public int getAlpha() { return argb >>> 24; }
    public int getRed() { return argb >> 16 & 0xFF; }
    public int getGreen() { return argb >> 8 & 0xFF; }
    public int getBlue() { return argb & 0xFF; }

    @Override
    public boolean equals(Object other) { return other instanceof Color color && color.argb == argb; }

    @Override
    public int hashCode() { return argb; }
}
