// Stand-in for GeckoLib 4's software.bernie.geckolib.core.state.BoneSnapshot (not the real class).
package software.bernie.geckolib.core.state;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A copy of a bone's scale, offset and rotation at one moment. */
public class BoneSnapshot {
    private final CoreGeoBone bone;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    private final float rotX;
    private final float rotY;
    private final float rotZ;

    /**
     * Each value is fixed when the snapshot is taken; GeckoLib's BoneSnapshot also has methods
     * that update scale, offset and rotation and track animation progress.
     */
    public BoneSnapshot(CoreGeoBone bone) {
        this.bone = bone;
        this.scaleX = bone.getScaleX();
        this.scaleY = bone.getScaleY();
        this.scaleZ = bone.getScaleZ();
        this.offsetX = bone.getPosX();
        this.offsetY = bone.getPosY();
        this.offsetZ = bone.getPosZ();
        this.rotX = bone.getRotX();
        this.rotY = bone.getRotY();
        this.rotZ = bone.getRotZ();
    }

    public CoreGeoBone getBone() {
        return bone;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}
