// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoBone (not the real class).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/** One bone of a baked model: pivot, rotation (radians), position offset, scale, visibility, children and cubes. */
public class GeoBone implements CoreGeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final Boolean mirror;
    private final Double inflate;
    private final Boolean dontRender;
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private float scaleX = 1;
    private float scaleY = 1;
    private float scaleZ = 1;
    private float positionX;
    private float positionY;
    private float positionZ;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private float rotX;
    private float rotY;
    private float rotZ;

    /**
     * This stub ignores the reset argument, while GeckoLib's GeoBone stores it and reports it
     * through getReset.
     */
    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
        this.mirror = mirror;
        this.inflate = inflate;
        this.dontRender = dontRender;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GeoBone getParent() {
        return parent;
    }

    @Override
    public List<GeoBone> getChildBones() {
        return children;
    }

    public List<GeoCube> getCubes() {
        return cubes;
    }

    public Boolean getMirror() {
        return mirror;
    }

    public Double getInflate() {
        return inflate;
    }

    public Boolean shouldNeverRender() {
        return dontRender;
    }

    @Override
    public float getRotX() {
        return rotX;
    }

    @Override
    public float getRotY() {
        return rotY;
    }

    @Override
    public float getRotZ() {
        return rotZ;
    }

    @Override
    public float getPosX() {
        return positionX;
    }

    @Override
    public float getPosY() {
        return positionY;
    }

    @Override
    public float getPosZ() {
        return positionZ;
    }

    @Override
    public float getScaleX() {
        return scaleX;
    }

    @Override
    public float getScaleY() {
        return scaleY;
    }

    @Override
    public float getScaleZ() {
        return scaleZ;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    /**
     * This stub's rotation, position and scale setters only store the value, while GeckoLib's
     * GeoBone setters also mark that rotation, position or scale as changed.
     */
    @Override
    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    @Override
    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    @Override
    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    @Override
    public void setPosX(float posX) {
        this.positionX = posX;
    }

    @Override
    public void setPosY(float posY) {
        this.positionY = posY;
    }

    @Override
    public void setPosZ(float posZ) {
        this.positionZ = posZ;
    }

    @Override
    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    @Override
    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    @Override
    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setPivotZ(float pivotZ) {
        this.pivotZ = pivotZ;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    /** Hides this bone and its children. */
    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    public void setChildrenHidden(boolean hideChildren) {
        this.childrenHidden = hideChildren;
    }

    public boolean isHidingChildren() {
        return childrenHidden;
    }

    @Override
    public BoneSnapshot getInitialSnapshot() {
        return initialSnapshot;
    }

    @Override
    public void saveInitialSnapshot() {
        if (initialSnapshot == null) {
            initialSnapshot = new BoneSnapshot(this);
        }
    }

    /** Puts rotation, offset and scale back to the saved rest pose. */
    public void resetToInitialSnapshot() {
        if (initialSnapshot == null) {
            return;
        }
        updateRotation(initialSnapshot.getRotX(), initialSnapshot.getRotY(), initialSnapshot.getRotZ());
        updatePosition(initialSnapshot.getOffsetX(), initialSnapshot.getOffsetY(), initialSnapshot.getOffsetZ());
        updateScale(initialSnapshot.getScaleX(), initialSnapshot.getScaleY(), initialSnapshot.getScaleZ());
    }

    @Override
    public String toString() {
        return "GeoBone{" + name + "}";
    }
}
