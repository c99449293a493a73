/*
 * Limits how fast a displayed rotation may turn toward a target by keeping one smoothed quaternion
 * that each sample call advances, using tick plus clamped partial tick as time. A first call, a
 * different level object, time going backwards or a gap over 5 ticks snaps straight to the target.
 */
package net.lanvirel.client;

import java.lang.ref.WeakReference;

import org.joml.Quaternionf;

/** Visual-only turn-rate limiter for a rotation. */
public final class AwcVisualTurn {

    private WeakReference<Object> world;
    private double time = Double.NaN;
    private final Quaternionf current = new Quaternionf();

    public Quaternionf sample(Object level, long tick, float partial, Quaternionf desired, float degreesPerSecond) {
        double now = tick + (Float.isFinite(partial) ? Math.max(0F, Math.min(1F, partial)) : 0F);
        double dt = now - time;
        boolean reset = world == null || world.get() != level || !Double.isFinite(time) || dt < 0D || dt > 5D;
        if (reset) {
            world = new WeakReference<>(level);
            current.set(desired).normalize();
        } else if (dt > 0D) {
            float cosHalf = Math.min(1F, Math.abs(current.dot(desired)));
            double angleRadians = 2D * Math.acos(cosHalf);
            // Ticks are divided by 20 to give seconds, so at 90 degrees per second and a dt of 2
            // ticks the step is 9 degrees. A missing or non-positive rate uses 180.
            double allowedRadians = Math.toRadians(Float.isFinite(degreesPerSecond) && degreesPerSecond > 0F
                    ? degreesPerSecond : 180D) * dt / 20D;
            if (angleRadians <= allowedRadians || angleRadians < 1.0E-6D) {
                current.set(desired).normalize();
            } else {
                current.slerp(desired, (float) (allowedRadians / angleRadians)).normalize();
            }
        }
        time = now;
        return new Quaternionf(current);
    }
}
