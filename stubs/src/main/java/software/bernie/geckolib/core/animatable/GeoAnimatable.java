// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animatable.GeoAnimatable (not the real class).
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** Animation clock in ticks for the given render object; the stand-in keeps its own count per manager. */
    default double getTick(Object object) {
        // Fixed 0 here; GeckoLib's getTick is abstract.
        return 0;
    }

    default boolean shouldPlayAnimsWhileGamePaused() {
        return false;
    }
}
