/*
 * A single-stack item that launches flying-needle projectiles and can be worn in the Curios
 * back_accessory slot, rendered through GeckoLib by XiujianItemRenderer. canFire allows a shot
 * when the item is the m_21205_ stack, or when that stack is empty and the item is worn, and a
 * FLYING_NEEDLE stack is in the inventory. fireNeedle takes that needle, spawns a
 * FlyingNeedleEntity carrying the needle's qi values, and drains and damages the needle unless
 * f_35937_ is set. It then plays a sound and sends a firing animation payload.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class XiujianItem extends Item implements GeoItem, ICurioItem {
    /**
     * isEquipped and canEquip share this identifier. If the two strings differed, a worn item
     * would never count as equipped.
     */
    private static final String BACK_ACCESSORY = "back_accessory";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public XiujianItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    public static boolean isEquipped(Player player) {
        // Resolves the Curios inventory and looks up the back_accessory handler, then scans each
        // of its slots for a XIUJIAN stack. A missing inventory or missing slot type falls through
        // to orElse(false).
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(handler -> handler.getStacksHandler(BACK_ACCESSORY).map(back -> {
                    for (int i = 0; i < back.getStacks().getSlots(); i++) {
                        if (back.getStacks().getStackInSlot(i).m_150930_(ModItems.XIUJIAN.get())) {
                            return true;
                        }
                    }
                    return false;
                }))
                .orElse(false);
    }

    public static boolean canFire(Player player) {
        // There are two routes: holding the item as m_21205_, or having an empty m_21205_ while
        // wearing it. Holding any other item while wearing it blocks firing, and both routes still
        // need a needle.
        return (isHeld(player) || (player.m_21205_().m_41619_() && isEquipped(player)))
                && findTopmostNeedleSlot(player) >= 0;
    }

    public static boolean isHeld(Player player) {
        return player.m_21205_().m_150930_(ModItems.XIUJIAN.get());
    }

    /** Fires an explosive needle unless the sword is held in the main hand. */
    public static boolean fireNeedle(ServerPlayer player) {
        // The explosive flag is the negation of isHeld. Firing while worn gives explosive needles,
        // and firing while held gives plain ones.
        return fireNeedle(player, !isHeld(player));
    }

    /** Fires a needle with the given explosive flag. */
    public static boolean fireNeedle(ServerPlayer player, boolean explosive) {
        if (!canFire(player)) return false;
        // The slot is searched again here because canFire returns only a boolean. The -1 check
        // covers an inventory that no longer holds a needle.
        int slot = findTopmostNeedleSlot(player);
        if (slot < 0) return false;
        ItemStack needle = player.m_150109_().f_35974_.get(slot);
        // The projectile gets a one-item copy from m_255036_(1). The qi values are read from the
        // inventory stack before that stack is drained below.
        ItemStack projectileStack = needle.m_255036_(1);
        double launchQi = QiInfusedWeapon.getQi(needle);
        float injectedQiDamage = QiInfusedWeapon.injectedQiDamage(needle);
        FlyingNeedleEntity projectile = new FlyingNeedleEntity(
                player.m_284548_(),
                player,
                projectileStack,
                injectedQiDamage,
                launchQi,
                explosive);
        projectile.m_37251_(
                player,
                player.m_146909_(),
                player.m_146908_(),
                0.0F,
                3.35F,
                0.0F);
        player.m_284548_().m_7967_(projectile);

        // Only when f_35937_ is false are the needle's injected qi and durability spent and the
        // inventory flagged with m_6596_. Otherwise the needle stack stays untouched.
        if (!player.m_150110_().f_35937_) {
            QiInfusedWeapon.consumeInjectedQiDamage(needle, injectedQiDamage);
            damageNeedle(needle);
            player.m_150109_().m_6596_();
        }

        player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20188_(),
                player.m_20189_(),
                SoundEvents.f_11847_,
                SoundSource.PLAYERS,
                0.8F,
                1.55F);
        // Sends -8 only when the item is held and m_5737_ is not RIGHT, and -7 in every other
        // case. The payload reaches the player and everyone tracking them.
        boolean corporealMainHand = isHeld(player) && player.m_5737_() != HumanoidArm.RIGHT;
        int firingAnimation = corporealMainHand ? -8 : -7;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), firingAnimation));
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        return true;
    }

    private static int findTopmostNeedleSlot(Player player) {
        // Indices 9 and up are searched first, then 0 to 8, so a needle outside the first nine
        // slots wins. Math.min guards inventories smaller than nine, and -1 means no needle was
        // found.
        int size = player.m_150109_().f_35974_.size();
        for (int i = 9; i < size; i++) {
            if (player.m_150109_().f_35974_.get(i).m_150930_(ModItems.FLYING_NEEDLE.get())) {
                return i;
            }
        }
        for (int i = 0; i < Math.min(9, size); i++) {
            if (player.m_150109_().f_35974_.get(i).m_150930_(ModItems.FLYING_NEEDLE.get())) {
                return i;
            }
        }
        return -1;
    }

    private static void damageNeedle(ItemStack needle) {
        // Each shot adds 10 damage. If that reaches m_41776_, one needle is removed with m_41774_
        // and the damage is not set. For example, with a limit of 50 and 40 damage, 50 >= 50, so
        // the count drops by one.
        int nextDamage = needle.m_41773_() + 10;
        if (nextDamage >= needle.m_41776_()) {
            needle.m_41774_(1);
            return;
        }
        needle.m_41721_(nextDamage);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return BACK_ACCESSORY.equals(slotContext.identifier());
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private XiujianItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on the first request and reused for every later call on
                // this extensions instance.
                if (renderer == null) {
                    renderer = new XiujianItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
