// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoItem (not the real class).
package software.bernie.geckolib.animatable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * An item with GeckoLib animations. One item object serves every stack, so each stack carries its own
 * instance id (tag "GeckoLibID") and the singleton cache keeps one manager per id.
 */
public interface GeoItem extends GeoAnimatable {
    String ID_NBT_KEY = "GeckoLibID";

    /** The stack's instance id, or Long.MAX_VALUE when it has none yet. */
    static long getId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(ID_NBT_KEY)) {
            return Long.MAX_VALUE;
        }
        return tag.m_128454_(ID_NBT_KEY);
    }

    /** The stack's instance id, giving it the next free one first if it has none. */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(ID_NBT_KEY)) {
            return tag.m_128454_(ID_NBT_KEY);
        }
        if (tag == null) {
            tag = new CompoundTag();
            stack.m_41751_(tag);
        }
        long id = Registry.NEXT_ID.getAndIncrement();
        tag.m_128356_(ID_NBT_KEY, id);
        return id;
    }

    /** Marks an animatable whose triggered animations are sent to clients. */
    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        Registry.SYNCED.add(animatable);
    }

    static Set<GeoAnimatable> syncedAnimatables() {
        return Collections.unmodifiableSet(Registry.SYNCED);
    }

    default boolean isPerspectiveAware() {
        return false;
    }

    /** Starts a triggerable animation of the named controller for the stack with this instance id. */
    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnimation(Entity relatedEntity, long instanceId, String controllerName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).stopTriggeredAnimation(controllerName);
    }

    /** Shared state of the static helpers above. */
    final class Registry {
        static final AtomicLong NEXT_ID = new AtomicLong();
        static final Set<GeoAnimatable> SYNCED = Collections.synchronizedSet(new LinkedHashSet<>());

        private Registry() {
        }
    }
}
