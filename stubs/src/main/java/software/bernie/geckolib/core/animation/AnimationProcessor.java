// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationProcessor (not the real class).
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreBakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** Keeps the bones of the model currently in use, by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
    /**
     * This stub keeps only the bone registry, while GeckoLib's processor also ticks controllers
     * and applies their keyframes to these bones.
     */
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public void setActiveModel(CoreBakedGeoModel model) {
        bones.clear();
        for (CoreGeoBone bone : model.getBones()) {
            registerGeoBone(bone);
        }
    }

    public void registerGeoBone(CoreGeoBone bone) {
        bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) {
            registerGeoBone(child);
        }
    }

    public CoreGeoBone getBone(String boneName) {
        return bones.get(boneName);
    }

    public Collection<CoreGeoBone> getRegisteredBones() {
        return bones.values();
    }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
