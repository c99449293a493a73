// Stand-in for the host class net.minecraft.util.Mth: declares only what the mod uses.
package net.minecraft.util;

public class Mth {
    public static final float DEG_TO_RAD = (float) (java.lang.Math.PI / 180.0);

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    /** Lerps along the shorter way round the circle. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }

    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /** Wraps to [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float square(float value) { return value * value; }
}
