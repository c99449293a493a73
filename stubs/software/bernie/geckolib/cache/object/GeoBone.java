// Stand-in for the host class software.bernie.geckolib.cache.object.GeoBone: declares only what the mod uses.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.animation.state.BoneSnapshot;

/**
 * A bone of a baked model: pivot (pixels), rotation (radians), position offset (pixels) and scale,
 * its cubes and child bones. The live values are what animation writes and drawing reads; the
 * initial snapshot is the rest pose from the model file. Hiding a bone hides only its own cubes.
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private boolean trackingMatrices;
    private BoneSnapshot initialSnapshot;

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public void setPivot(float x, float y, float z) {
        pivotX = x;
        pivotY = y;
        pivotZ = z;
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    /**
     * Only stores the value here; GeckoLib's rotation, position and scale setters also mark that
     * part as changed for the animation processor.
     */
    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float value) { posX = value; }
    public void setPosY(float value) { posY = value; }
    public void setPosZ(float value) { posZ = value; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float value) { scaleX = value; }
    public void setScaleY(float value) { scaleY = value; }
    public void setScaleZ(float value) { scaleZ = value; }

    public boolean isHidden() { return hidden; }

    /**
     * Sets only this bone's flag here; GeckoLib's setHidden also hides all child bones.
     */
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean tracking) { trackingMatrices = tracking; }

    /** Takes the current pose as the rest pose. */
    public void saveInitialSnapshot() { initialSnapshot = new BoneSnapshot(this); }

    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    /** Puts rotation, position and scale back to the rest pose. */
    public void resetToInitialPose() {
        if (initialSnapshot == null) return;
        rotX = initialSnapshot.getRotX();
        rotY = initialSnapshot.getRotY();
        rotZ = initialSnapshot.getRotZ();
        posX = initialSnapshot.getOffsetX();
        posY = initialSnapshot.getOffsetY();
        posZ = initialSnapshot.getOffsetZ();
        scaleX = initialSnapshot.getScaleX();
        scaleY = initialSnapshot.getScaleY();
        scaleZ = initialSnapshot.getScaleZ();
    }
}
