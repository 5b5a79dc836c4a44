// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoBlockEntity (not the real class).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.network.GeckoLibNetwork;

/** A block entity with GeckoLib animations; its cache is instanced (one manager per block entity). */
public interface GeoBlockEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
        GeckoLibNetwork.syncTriggeredAnimation(this, controllerName, animName);
    }

    default void stopTriggeredAnimation(String controllerName) {
        getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName);
        GeckoLibNetwork.syncStopTriggeredAnimation(this, controllerName);
    }
}
