/*
 * A block item that carries a GeckoLib animation cache and supplies GeoRockBlockItemRenderer as
 * its custom item renderer. It derives a model name from its block's registry id. The animation
 * controller and the renderer both compare that name against fixed strings to choose an idle loop
 * or a special GUI layout.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GeoRockBlockItem extends BlockItem implements GeoItem {
    /**
     * The bronze and copper-iron cauldron loops use the same animation name, "idle". Each name
     * resolves in whichever animation file the item model supplies.
     */
    private static final RawAnimation QINGTONG_DING_IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation CU_TIE_DING_IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation RESTRICTION_TABLE_IDLE = RawAnimation.begin().thenLoop("animation.restriction_table.idle");
    /**
     * One instance cache per item object, returned by getAnimatableInstanceCache for GeckoLib's
     * lookups.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public GeoRockBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Looks up the registry id of this.m_40614_() and returns the string m_135815_ gives for it.
     * The controller and the renderer match this string against literal names, so renaming a
     * block's id changes its animation and GUI handling.
     */
    public String modelName() {
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(this.m_40614_());
        return blockId.m_135815_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private GeoRockBlockItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first getCustomRenderer call and reused after that,
                // so it is created only when a client asks for it.
                if (this.renderer == null) {
                    this.renderer = new GeoRockBlockItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller's transition time is 0 ticks. Its predicate runs on each animation tick
        // and picks a loop by model name. For example, "cu_tie_xiaoding" continues
        // CU_TIE_DING_IDLE, and any name not listed returns STOP, so no animation plays.
        controllers.add(new AnimationController<>(this, "qingtong_ding_item", 0, state -> {
            String modelName = this.modelName();
            return "qingtong_yinhuo_ding".equals(modelName) || "chi_jin_sanyang_ding".equals(modelName)
                    ? state.setAndContinue(QINGTONG_DING_IDLE)
                    : "cu_tie_xiaoding".equals(modelName)
                    ? state.setAndContinue(CU_TIE_DING_IDLE)
                    : "restriction_table".equals(modelName) ? state.setAndContinue(RESTRICTION_TABLE_IDLE) : PlayState.STOP;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
