/*
 * GeckoLib-animated form of a spec-driven higher weapon. It registers itself as a synced
 * animatable and supplies a lazily built renderer. A single controller loops an idle clip and can
 * be triggered to play a one-shot attack clip, and both clip names come from the spec id.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class HigherWeaponGeoItem extends HigherWeaponItem implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public HigherWeaponGeoItem(HigherWeaponSpec spec, Item.Properties properties) {
        super(spec, properties);
        // Registering as a synced animatable lets GeckoLib's triggerable-animation mechanism fire
        // the "attack" clip on this item from the server.
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private HigherWeaponItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on first request and reused afterwards.
                if (renderer == null) renderer = new HigherWeaponItemRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Animation names are built from the weapon spec id: animation.<id>.idle / .attack.
        controllers.add(new AnimationController<>(this, "main", 3, state ->
            state.setAndContinue(RawAnimation.begin().thenLoop("animation." + spec.id + ".idle")))
            .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation." + spec.id + ".attack")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
