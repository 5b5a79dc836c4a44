// Stand-in for GeckoLib 4's software.bernie.geckolib.model.GeoModel (not the real class).
package software.bernie.geckolib.model;

import java.util.Optional;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/** Where an animatable's geometry, texture and animations are, plus per-frame bone tweaks. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    /** The geometry file, baked (empty when the file is not on the classpath); it becomes the active model. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // A missing geometry file gives an empty model here; GeckoLib throws.
        BakedGeoModel model = GeckoLibCache.getBakedModel(location);
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public Optional<GeoBone> getBone(String name) {
        CoreGeoBone bone = processor.getBone(name);
        return bone instanceof GeoBone geoBone ? Optional.of(geoBone) : Optional.empty();
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    public Animation getAnimation(T animatable, String name) {
        return GeckoLibCache.loadAnimations(getAnimationResource(animatable)).get(name);
    }

    /** Called each frame after the animations are applied, before rendering. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /** Loads the model and animation files for this animatable, then applies the per-frame tweaks. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // No controller is ticked here, unlike GeckoLib, which plays the animations before these
        // tweaks.
        getBakedModel(getModelResource(animatable));
        GeckoLibCache.loadAnimations(getAnimationResource(animatable));
        setCustomAnimations(animatable, instanceId, animationState);
    }
}
