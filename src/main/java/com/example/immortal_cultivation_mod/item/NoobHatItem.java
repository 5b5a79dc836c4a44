/*
 * Defines a Curios hat with a GeckoLib item renderer and a single animation controller. On each
 * evaluation the controller loops either the run or the idle animation, depending on the wearer's
 * horizontal motion. Equipping is gated by slot, entity type and reward. Once worn, the hat cannot
 * be removed through Curios and is kept on death.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.achievement.NoobAchievement;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Шапка Noob — Curios-предмет для слота head_accessory; надеть её можно
 * только получив награду {@link NoobAchievement}.
 *
 * <p>Анимация idle/run переключается контроллером "movement" по тому,
 * движется ли носитель (DataTickets.ENTITY).
 */
public class NoobHatItem extends Item implements GeoItem, ICurioItem {

    /**
     * The looped animation names must exist in the animation file that NoobHatItemModel points to.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.noob_hat.idle");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.noob_hat.run");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public NoobHatItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private NoobHatItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on first use and then kept, so every custom-render request
                // shares one instance.
                if (renderer == null) {
                    renderer = new NoobHatItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches between idle and run with no blend. Because the
        // predicate runs on each evaluation, the choice follows the wearer's movement
        // continuously.
        controllers.add(new AnimationController<>(this, "movement", 0,
                state -> state.setAndContinue(isWearerMoving(state) ? RUN : IDLE)));
    }

    /** Носитель движется? Предмет не видит энтити напрямую — берём из DataTickets.ENTITY рендера. */
    private static boolean isWearerMoving(AnimationState<NoobHatItem> state) {
        // When rendering happens without an entity attached (for example, an item drawn on its
        // own), the data is not a LivingEntity and the hat falls back to idle.
        Object data = state.getData(DataTickets.ENTITY);
        if (data instanceof LivingEntity wearer) {
            // Only the X and Z differences between m_20185_/m_20189_ and the f_19790_/f_19792_
            // fields count, so purely vertical motion stays idle.
            double dx = wearer.m_20185_() - wearer.f_19790_;
            double dz = wearer.m_20189_() - wearer.f_19792_;
            // The squared horizontal distance is compared with 1.0E-5. For example, dx = 0.003 and
            // dz = 0 gives 9.0E-6, which counts as still; dx = 0.004 gives 1.6E-5, which counts as
            // moving.
            return dx * dx + dz * dz > 1.0E-5D;
        }
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- Curios --------------------------------------------------------------

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // All three conditions must hold. Any wearer that is not a Player can never equip the hat,
        // whatever slot is used.
        return "head_accessory".equals(slotContext.identifier())
                && slotContext.entity() instanceof Player player
                && NoobAchievement.hasReward(player);
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        // Returning false for every context means Curios never lets the hat be taken off once it
        // is equipped.
        return false;
    }

    @Override
    public ICurio.DropRule getDropRule(SlotContext slotContext, DamageSource damageSource,
                                       int lootingLevel, boolean recentlyHit, ItemStack stack) {
        return ICurio.DropRule.ALWAYS_KEEP;
    }
}
