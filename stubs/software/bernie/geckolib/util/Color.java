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
}
