// Stand-in for GeckoLib 4's software.bernie.geckolib.network.GeckoLibNetwork (not the real class).
package software.bernie.geckolib.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * What GeckoLib's trigger packets do: an animation triggered on the server side of an entity or block
 * entity is also triggered on the client's copy of it (same JVM here, so it is handed over directly).
 */
public final class GeckoLibNetwork {
    private GeckoLibNetwork() {
    }

    public static void syncTriggeredAnimation(GeoAnimatable animatable, String controllerName, String animName) {
        GeoAnimatable copy = clientCopy(animatable);
        if (copy != null) {
            copy.getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
        }
    }

    public static void syncStopTriggeredAnimation(GeoAnimatable animatable, String controllerName) {
        GeoAnimatable copy = clientCopy(animatable);
        if (copy != null) {
            copy.getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName);
        }
    }

    /** The client level's object for a server-side entity / block entity, or null. */
    private static GeoAnimatable clientCopy(GeoAnimatable animatable) {
        Object copy = null;
        if (animatable instanceof Entity entity && entity.m_9236_() != null && !entity.m_9236_().f_46443_) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            copy = level == null ? null : level.m_6815_(entity.m_19879_());
        } else if (animatable instanceof BlockEntity blockEntity && blockEntity.m_58904_() != null
                && !blockEntity.m_58904_().f_46443_) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            copy = level == null ? null : level.m_7702_(blockEntity.m_58899_());
        }
        return copy instanceof GeoAnimatable geo && copy != animatable ? geo : null;
    }
}
