// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoEntity (not the real class).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.network.GeckoLibNetwork;

/** An entity with GeckoLib animations; its cache is instanced (one manager per entity object). */
public interface GeoEntity extends GeoAnimatable {
    /** Starts a triggerable animation of the named controller on this entity. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
        GeckoLibNetwork.syncTriggeredAnimation(this, controllerName, animName);
    }

    default void stopTriggeredAnimation(String controllerName) {
        getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName);
        GeckoLibNetwork.syncStopTriggeredAnimation(this, controllerName);
    }
}
