/*
 * Builds a sword-type weapon item whose attack damage, attack speed and reach come from a
 * HigherWeaponSpec, and gates its abilities behind cooldown, cultivation realm and qi cost.
 * Right-clicking in the main hand checks ready and hands the cast to HigherWeaponCombat, except
 * for the flame pattern dao, which starts a hold and casts on release with a charged flag once
 * held for 30 ticks. spend is the full cost path: ready, then qi or blood payment, then cooldown,
 * one point of durability and a data sync. Per-stack state lives in the stack's custom data, read
 * through data and written back through save.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

public class HigherWeaponItem extends AttributeSwordItem {
    public final HigherWeaponSpec spec;

    public HigherWeaponItem(HigherWeaponSpec spec, Item.Properties properties) {
        // The tier is fixed to iron; the attribute modifiers built from the spec carry the
        // weapon's real stats.
        super(Tiers.IRON, AttributeItemProperties.withAttributes(properties, attributes(spec)));
        this.spec = spec;
    }

    public static ResourceLocation id(String name) { return new ResourceLocation("immortal_cultivation_mod", name); }
    /**
     * Each modifier is the spec value minus the player's base value, so the total equals the spec:
     * damage 7 gives +6 over base 1, speed 1.6 gives -2.4 over base 4, and reach 4.5 gives +1.5
     * over base 3. All three apply only in the main hand.
     */
    public static ItemAttributeModifiers attributes(HigherWeaponSpec spec) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.f_22281_, AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_DAMAGE_ID, spec.damage - 1.0F, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.f_22283_, AttributeBridge.modifier(AttributeBridge.BASE_ATTACK_SPEED_ID, spec.speed - 4.0F, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND)
                .add(ForgeMod.ENTITY_REACH.get(), AttributeBridge.modifier(id("higher_weapon_reach"), spec.reach - 3.0, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /**
     * Reads the stack's custom data as a tag, falling back to the empty default when none is set;
     * changes reach the stack only when the tag is passed to save.
     */
    public static CompoundTag data(ItemStack stack) { return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); }
    public static void save(ItemStack stack, CompoundTag tag) { StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag)); }
    /**
     * Fails while this item is on cooldown or spellcasting is blocked; outside creative mode the
     * player's realm index must also reach spec.realm, otherwise an action-bar message names one
     * of two realms, picked by whether spec.realm is 3.
     */
    public boolean ready(ServerPlayer player) {
        if (player.m_36335_().m_41519_(this) || CombatStateManager.isSpellcastingBlocked(player)) return false;
        if (!player.m_7500_() && CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()) < spec.realm) {
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.higher_weapon.realm", CultivationLevels.realmDisplayName(spec.realm == 3 ? "金丹" : "筑基")), true);
            return false;
        }
        return true;
    }

    /**
     * Qi is taken only after ready passes, and the cooldown, durability loss and sync happen only
     * after payment succeeds, so a failed payment costs nothing but the message.
     */
    public boolean spend(ServerPlayer player, ItemStack stack, int qi, int cooldown) {
        if (!ready(player)) return false;
        if (!ServerEvents.spendQiOrBlood(player, ModAttachments.getData(player), qi)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }
        player.m_36335_().m_41524_(this, cooldown);
        GameApi.hurtAndBreak(stack, 1, player, EquipmentSlot.MAINHAND);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Off-hand use passes without acting.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(stack);
        // On the server only, the wind fan's stack migration runs before any use.
        if (!level.f_46443_ && WindFanQi.isFan(stack)) WindFanQi.migrateLegacyStack(stack);
        // The dao charges instead of casting: the server refuses the hold when not ready,
        // otherwise use begins and the result is consumed; the client starts the hold without the
        // check.
        if (spec == HigherWeaponSpec.FLAME_PATTERN_DAO) {
            if (player instanceof ServerPlayer serverPlayer && !ready(serverPlayer)) return InteractionResultHolder.m_19100_(stack);
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Other weapons cast at once, uncharged, and only on the server when ready; the returned
        // result depends on which side is running.
        if (player instanceof ServerPlayer serverPlayer && ready(serverPlayer)) HigherWeaponCombat.cast(serverPlayer, stack, this, false);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!level.f_46443_ && spec == HigherWeaponSpec.WIND_FEATHER_FAN) WindFanQi.migrateLegacyStack(stack);
    }

    /**
     * The seven star sword also glints once its pattern holds seven or more charges.
     */
    @Override public boolean m_5812_(ItemStack stack) { return super.m_5812_(stack) || spec == HigherWeaponSpec.SEVEN_STAR_SWORD && SevenStarPattern.charges(stack) >= 7; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    /**
     * A very long use duration keeps the hold going until the player releases.
     */
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        // Held ticks are 72000 minus the remaining ticks; 30 or more makes the flame cast charged,
        // e.g. releasing with 71975 left is 25 ticks and uncharged.
        if (spec == HigherWeaponSpec.FLAME_PATTERN_DAO && user instanceof ServerPlayer player) HigherWeaponCombat.cast(player, stack, this, m_8105_(stack) - remainingTicks >= 30);
    }
}
