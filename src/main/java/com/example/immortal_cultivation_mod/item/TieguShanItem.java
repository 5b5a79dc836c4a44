/*
 * Makes the tiegu shan fan a sword with two forms, toggled by using it while m_6144_ holds; the
 * open form is a boolean flag in custom data and adds 2.0 to the base attack damage modifier. Qi
 * is split between the active amount kept through QiInfusedWeapon and a reserve under this item's
 * own custom data key. setOpen writes the flag, rebuilds the damage modifier, then calls
 * rebalanceQi, which moves qi above the safe limit into the reserve and pulls it back when room
 * appears; storeInjectedQi and the inventory tick run the same rebalance. A GeckoLib controller
 * shows the form, and its open and close animations are triggered when a use toggles it.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TieguShanItem extends AttributeSwordItem implements GeoItem {
    /**
     * Present and true only in the open form; setOpen removes the key instead of storing false.
     */
    private static final String OPEN_TAG = "ImmortalCultivationTieguShanOpen";
    /**
     * Qi held back beyond the active limit, stored as a double and removed once it falls to 0.001
     * or below.
     */
    private static final String RESERVED_QI_TAG = "ImmortalCultivationTieguShanReservedQi";
    private static final float CLOSED_ATTACK_BONUS = 0.0F;
    /**
     * Added to the iron tier value in applyFormDamage; the constructor passes CLOSED_ATTACK_BONUS,
     * so a new fan with no OPEN_TAG starts with closed-form damage.
     */
    private static final float OPEN_ATTACK_BONUS = 2.0F;

    private static final RawAnimation OPEN_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.tiegu_shan.open");
    private static final RawAnimation CLOSE_ANIMATION = RawAnimation.begin().thenPlayAndHold("animation.tiegu_shan.close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TieguShanItem(Item.Properties properties) {
        super(Tiers.IRON, AttributeItemProperties.withAttributes(
                properties.m_41487_(1).m_41503_(Tiers.IRON.m_6609_()),
                AttributeItemProperties.sword(Tiers.IRON, CLOSED_ATTACK_BONUS, -2.4F)));
        // GeckoLib needs the item registered as synced for the triggerAnim call in m_7203_ to
        // reach the animation controller.
        GeoItem.registerSyncedAnimatable(this);
    }

    public static boolean isOpen(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof TieguShanItem
                && StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                        .copyTag().m_128471_(OPEN_TAG);
    }

    /**
     * Not simply the negation of isOpen: null and non-fan stacks give false from both methods.
     */
    public static boolean isClosed(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof TieguShanItem && !isOpen(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Without m_6144_ the stack is passed back unchanged and the form stays as it is.
        if (!player.m_6144_()) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // The new form is the opposite of the stored flag; only the branch below, taken when
        // level.f_46443_ is unset, writes it.
        boolean open = !isOpen(stack);
        if (!level.f_46443_) {
            setOpen(stack, open);
            if (player instanceof ServerPlayer serverPlayer) {
                WeaponUseAnimations.play(serverPlayer, WeaponUseAnimations.Type.FAN);
            }
            if (level instanceof ServerLevel serverLevel) {
                // The trigger names match the triggerableAnim names on the "form" controller, and
                // the animatable id comes from GeoItem.getOrAssignId, which needs a ServerLevel.
                triggerAnim(player, GeoItem.getOrAssignId(stack, serverLevel), "form", open ? "open" : "close");
            }
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.tiegu_shan."
                    + (open ? "opened" : "closed")), true);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Order matters: applyFormDamage runs after the flag is written, and rebalanceQi runs last
     * because openStorageLimit branches on isOpen and must see the new form.
     */
    public static void setOpen(ItemStack stack, boolean open) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (open) {
            tag.m_128379_(OPEN_TAG, true);
        } else {
            tag.m_128473_(OPEN_TAG);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        applyFormDamage(stack, open);
        rebalanceQi(stack);
    }

    /**
     * Negative stored values read as 0, and null or non-fan stacks hold no reserve.
     */
    public static double getReservedQi(ItemStack stack) {
        if (stack == null || !(stack.m_41720_() instanceof TieguShanItem)) {
            return 0.0;
        }
        return Math.max(0.0, StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().m_128459_(RESERVED_QI_TAG));
    }

    /**
     * Room left below the open-form limit after both pools are counted. Example: open limit 800,
     * active 500 and reserve 100 leave 200.
     */
    static double remainingQiStorage(ItemStack stack) {
        return Math.max(0.0, openStorageLimit(stack) - QiInfusedWeapon.getQi(stack) - getReservedQi(stack));
    }

    /**
     * Clamps the request to between 0 and the remaining room and returns what was taken; 0.001 or
     * less counts as nothing and writes nothing. Example: 300 asked with 200 room stores 200 into
     * the active pool, and rebalanceQi then moves anything above the safe limit into the reserve.
     */
    static double storeInjectedQi(ItemStack stack, double amount) {
        double stored = Math.min(Math.max(0.0, amount), remainingQiStorage(stack));
        if (stored <= 0.001) {
            return 0.0;
        }

        QiInfusedWeapon.setQi(stack, QiInfusedWeapon.getQi(stack) + stored);
        rebalanceQi(stack);
        return stored;
    }

    // Moves qi above the current form's safe limit into the reserve and back when room frees up
    private static void rebalanceQi(ItemStack stack) {
        double activeQi = QiInfusedWeapon.getQi(stack);
        double reservedQi = getReservedQi(stack);
        double safeLimit = QiInfusedWeapon.storageLimit(stack);
        double openLimit = openStorageLimit(stack);
        double originalActiveQi = activeQi;
        double originalReservedQi = reservedQi;

        // Example: safe limit 600, open limit 800, active 700 and reserve 0: the extra 100 moves
        // to the reserve, leaving 600 active and 100 reserved.
        if (activeQi > safeLimit + 0.001) {
            double excess = activeQi - safeLimit;
            activeQi = safeLimit;
            reservedQi += excess;
        }

        double availableRoom = safeLimit - activeQi;
        // Example: if opening raises the safe limit to 800, active 600 with reserve 100 has 200
        // room, so all 100 returns and the reserve empties.
        if (reservedQi > 0.001 && availableRoom > 0.001) {
            double restored = Math.min(reservedQi, availableRoom);
            activeQi += restored;
            reservedQi -= restored;
        }

        // Caps the reserve so both pools together stay within the open limit; reserve above that
        // cap is dropped.
        double reserveCapacity = Math.max(0.0, openLimit - activeQi);
        reservedQi = Math.min(reservedQi, reserveCapacity);
        // Writes only on a change above 0.001, so the per-tick call leaves stable stacks
        // untouched.
        if (Math.abs(activeQi - originalActiveQi) > 0.001) {
            QiInfusedWeapon.setQi(stack, activeQi);
        }
        if (Math.abs(reservedQi - originalReservedQi) > 0.001) {
            setReservedQi(stack, reservedQi);
        }
    }

    // Storage limit as if the fan were open, whichever form it is in now
    private static double openStorageLimit(ItemStack stack) {
        // In the closed form the open bonus, scaled by attackDamageAddCoefficient, is added before
        // the limit is taken. Example: closed base 6, coefficient 1 and multiplier 1 give (6 + 2)
        // × 100 = 800; damage under 1 counts as 1, so the limit is at least 100 times the
        // multiplier.
        double openDamage = QiInfusedWeapon.baseAttackDamage(stack);
        if (!isOpen(stack)) {
            openDamage += OPEN_ATTACK_BONUS * QiInfusedWeapon.attackDamageAddCoefficient(stack);
        }
        return Math.max(1.0, openDamage) * 100.0 * WeaponRestrictionSystem.qiStorageMultiplier(stack);
    }

    private static void setReservedQi(ItemStack stack, double reservedQi) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Same 0.001 threshold as rebalanceQi: a reserve this small is removed, not stored.
        if (reservedQi <= 0.001) {
            tag.m_128473_(RESERVED_QI_TAG);
        } else {
            tag.m_128347_(RESERVED_QI_TAG, reservedQi);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static void applyFormDamage(ItemStack stack, boolean open) {
        // Rebuilds the whole modifier list, copying each entry with its slot except the attack
        // damage entry identified by BASE_ATTACK_DAMAGE_ID, which gets the new value. If none
        // existed one is added for the main hand, so repeated toggles replace the value instead of
        // stacking it.
        double damageModifier = Tiers.IRON.m_6631_() + (open ? OPEN_ATTACK_BONUS : CLOSED_ATTACK_BONUS);
        ItemAttributeModifiers current = StackData.getOrDefault(stack,
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        boolean foundBaseDamage = false;
        for (ItemAttributeModifiers.Entry entry : current.modifiers()) {
            if (AttributeBridge.attributeIs(entry.attribute(), Attributes.f_22281_)
                    && AttributeBridge.resourceId(entry.modifier()).equals(AttributeBridge.BASE_ATTACK_DAMAGE_ID)) {
                builder.add(entry.attribute(), AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_DAMAGE_ID,
                        damageModifier, AttributeModifier.Operation.ADDITION), entry.slot());
                foundBaseDamage = true;
            } else {
                builder.add(entry.attribute(), entry.modifier(), entry.slot());
            }
        }

        if (!foundBaseDamage) {
            builder.add(Attributes.f_22281_, AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_DAMAGE_ID,
                    damageModifier, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND);
        }
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId,
            boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Rerun on every tick where level.f_46443_ is unset, so both pools follow any change in
        // the limits that QiInfusedWeapon and WeaponRestrictionSystem report.
        if (!level.f_46443_) {
            rebalanceQi(stack);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        double reservedQi = getReservedQi(stack);
        // The reserve line appears only above the 0.001 threshold and comes before the lines super
        // adds.
        if (reservedQi > 0.001) {
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.tiegu_shan.reserved_qi",
                    QiInfusedWeapon.format(reservedQi)).m_130940_(ChatFormatting.DARK_AQUA));
        }
        super.m_7373_(stack, context, tooltip, flag);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private TieguShanItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on first request and reused by this extension after that.
                if (renderer == null) {
                    renderer = new TieguShanItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // With a zero transition, the held open animation keeps playing while the fan is open and
        // the controller stops otherwise, so the close animation plays only when triggered by
        // name.
        controllers.add(new AnimationController<>(this, "form", 0, state -> {
            ItemStack stack = state.getData(DataTickets.ITEMSTACK);
            return isOpen(stack) ? state.setAndContinue(OPEN_ANIMATION) : PlayState.STOP;
        })
                .triggerableAnim("open", OPEN_ANIMATION)
                .triggerableAnim("close", CLOSE_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
