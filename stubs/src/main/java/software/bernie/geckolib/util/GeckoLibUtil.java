// Stand-in for GeckoLib 4's software.bernie.geckolib.util.GeckoLibUtil (not the real class).
package software.bernie.geckolib.util;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /** Items share one object for all stacks, so they get a per-id cache; everything else one manager. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // Only GeoItem counts as a singleton here, while GeckoLib treats anything that is neither
        // an entity nor a block entity as one.
        return createInstanceCache(animatable, animatable instanceof GeoItem);
    }

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable, boolean singletonObject) {
        return singletonObject ? new SingletonAnimatableInstanceCache(animatable)
                : new InstancedAnimatableInstanceCache(animatable);
    }

    /**
     * Runs the animatable's controllers for one client tick (entities, block entities: instance id 0
     * is fine, their cache holds one manager).
     */
    public static <T extends GeoAnimatable> AnimatableManager<T> tickAnimatable(T animatable, long instanceId,
                                                                               float limbSwing, float limbSwingAmount,
                                                                               boolean isMoving) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        manager.tickAnimations(animatable, limbSwing, limbSwingAmount, 0, isMoving);
        return manager;
    }

    /** Runs an item's controllers for one client tick of the given stack held or worn by {@code holder}. */
    public static <T extends GeoItem> AnimatableManager<T> tickItem(T item, ItemStack stack, Entity holder, boolean holderMoving) {
        AnimatableManager<T> manager = item.getAnimatableInstanceCache().getManagerForId(GeoItem.getId(stack));
        manager.setData(DataTickets.ITEMSTACK, stack);
        manager.setData(DataTickets.ENTITY, holder);
        manager.tickAnimations(item, 0, 0, 0, holderMoving);
        return manager;
    }
}
