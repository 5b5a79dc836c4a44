/*
 * Stores injected qi as a double in each weapon stack's custom data and turns it into extra strike
 * damage. Qi reaches a weapon through inject (one manual transfer) or tickAutoChannel (runs every
 * 5 ticks while the player's flag is on); both charge the player's qi pool from ModAttachments and
 * resync it. strike spends part of the stored qi whenever the bonus hit lands, while tickOverflow
 * wears down any damageable stack holding more than storageLimit. Per-player toggles are booleans
 * in the player's persistent data, and copyPersistentData carries them from one Player object to
 * another.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class QiInfusedWeapon {
    /**
     * Divisor from stored qi to bonus damage: 200 qi gives 10 bonus damage before ForgingSystem
     * adjusts it.
     */
    public static final double QI_PER_BONUS_DAMAGE = 20.0D;
    private static final int AUTO_CHANNEL_INTERVAL_TICKS = 5;
    /**
     * Key of the qi double inside the stack's custom data; the remaining keys are booleans in
     * player persistent data.
     */
    private static final String TAG_QI = "immortal_cultivation_mod.weapon_qi";
    private static final String AUTO_CHANNEL_TAG = "ImmortalCultivationAutoChannelWeaponQi";
    private static final String OUTWARD_QI_AUTO_FIT_TAG = "ImmortalCultivationOutwardQiAutoFit";
    private static final String OUTWARD_QI_TAG = "ImmortalCultivationOutwardQiRelease";
    private static final String OUTWARD_QI_BLOCK_BREAKING_TAG = "ImmortalCultivationOutwardQiBlockBreaking";

    private QiInfusedWeapon() {
    }

    /**
     * Moves 1% of the player's max qi, at least 1, into the main-hand weapon. The plain-weapon
     * path has no cap, so a stack can pass storageLimit and be worn down by tickOverflow.
     */
    public static void inject(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.qi_inject_need_weapon"), true);
            return;
        }
        if (!isWeapon(stack)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.qi_inject_need_damage"), true);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Max qi is the level's base plus bonus, floored at 1 so the 1% cost stays defined; with
        // max 1000 the cost is 10.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        int desiredCost = Math.max(1, maxQi / 100);
        if (data.qi() < desiredCost) {
            player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
            return;
        }

        double injected;
        // The fan keeps its own storage and reports how much it took; near zero means full, and
        // nothing is charged.
        if (stack.m_41720_() instanceof TieguShanItem) {
            injected = TieguShanItem.storeInjectedQi(stack, desiredCost);
            if (injected <= 0.001D) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.qi_storage_full"), true);
                return;
            }
        } else {
            double current = getQi(stack);
            setQi(stack, current + desiredCost);
            injected = desiredCost;
        }

        // Charges what was stored, rounded up and never more than the player holds: 3.2 stored
        // costs 4.
        int spentQi = Math.min(data.qi(), Math.max(1, (int) Math.ceil(injected)));
        ModAttachments.setData(player, data.withQi(data.qi() - spentQi));
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.qi_injected", format(injected)), true);
        ServerEvents.syncPlayerData(player);
        DaoGuidanceSystem.record(player, "manage_qi");
    }

    public static void setAutoChannel(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(AUTO_CHANNEL_TAG, enabled);
    }

    public static void setOutwardQiRelease(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(OUTWARD_QI_TAG, enabled);
    }

    public static boolean outwardQiReleaseEnabled(ServerPlayer player) {
        return player.getPersistentData().m_128471_(OUTWARD_QI_TAG);
    }

    public static void setOutwardQiBlockBreaking(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(OUTWARD_QI_BLOCK_BREAKING_TAG, enabled);
    }

    /**
     * Absent key reads as enabled, so block breaking is on until explicitly turned off; auto-fit
     * below follows the same default.
     */
    public static boolean outwardQiBlockBreakingEnabled(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        return !data.m_128441_(OUTWARD_QI_BLOCK_BREAKING_TAG) || data.m_128471_(OUTWARD_QI_BLOCK_BREAKING_TAG);
    }

    public static void setOutwardQiAutoFit(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(OUTWARD_QI_AUTO_FIT_TAG, enabled);
    }

    public static boolean outwardQiAutoFitEnabled(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        return !data.m_128441_(OUTWARD_QI_AUTO_FIT_TAG) || data.m_128471_(OUTWARD_QI_AUTO_FIT_TAG);
    }

    /**
     * Keys with a default of true are copied whenever present so a stored false survives; the
     * other two are written only when true, since absent already means off.
     */
    public static void copyPersistentData(Player original, Player copy) {
        if (original.getPersistentData().m_128441_(OUTWARD_QI_AUTO_FIT_TAG)) {
            copy.getPersistentData().m_128379_(OUTWARD_QI_AUTO_FIT_TAG, original.getPersistentData().m_128471_(OUTWARD_QI_AUTO_FIT_TAG));
        }
        if (original.getPersistentData().m_128471_(AUTO_CHANNEL_TAG)) {
            copy.getPersistentData().m_128379_(AUTO_CHANNEL_TAG, true);
        }
        if (original.getPersistentData().m_128471_(OUTWARD_QI_TAG)) {
            copy.getPersistentData().m_128379_(OUTWARD_QI_TAG, true);
        }
        if (original.getPersistentData().m_128441_(OUTWARD_QI_BLOCK_BREAKING_TAG)) {
            copy.getPersistentData().m_128379_(OUTWARD_QI_BLOCK_BREAKING_TAG, original.getPersistentData().m_128471_(OUTWARD_QI_BLOCK_BREAKING_TAG));
        }
    }

    /**
     * Same 1% cost as inject, but capped by the player's current qi and by free storage, and never
     * pushes a plain weapon past its limit. Diggers are excluded.
     */
    public static void tickAutoChannel(ServerPlayer player) {
        if (player.f_19797_ % AUTO_CHANNEL_INTERVAL_TICKS != 0) {
            return;
        }
        if (!player.getPersistentData().m_128471_(AUTO_CHANNEL_TAG)) {
            return;
        }

        ItemStack stack = player.m_21205_();
        if (!canAutoChannel(stack)) {
            return;
        }

        boolean fan = stack.m_41720_() instanceof TieguShanItem;
        double currentWeaponQi = getQi(stack);
        double limit = storageLimit(stack);
        // The fan asks its own item for free space; other weapons use limit minus stored qi.
        double storageSpace = fan ? TieguShanItem.remainingQiStorage(stack) : limit - currentWeaponQi;
        if (storageSpace <= 0.001D) {
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        int desiredCost = Math.max(1, maxQi / 100);
        int channelCost = Math.min(data.qi(), desiredCost);
        if (channelCost <= 0) {
            return;
        }

        // Example: cost 10 with 3.5 free stores 3.5 and charges ceil(3.5) = 4. The charge is fixed
        // here, before the fan reports what it actually took.
        double injected = Math.min(storageSpace, channelCost);
        int spentQi = Math.min(data.qi(), Math.max(1, (int) Math.ceil(injected)));
        if (fan) {
            injected = TieguShanItem.storeInjectedQi(stack, injected);
        } else {
            setQi(stack, Math.min(limit, currentWeaponQi + injected));
        }
        // An empty store leaves the player's qi and sync untouched.
        if (injected <= 0.001D) {
            return;
        }

        ModAttachments.setData(player, data.withQi(data.qi() - spentQi));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Deals stored qi as a separate hit on top of the normal attack, unless outward release is on
     * and the held item supports it, which skips this bonus.
     */
    public static void strike(ServerPlayer player, Entity target) {
        ItemStack stack = player.m_21205_();
        if (outwardQiReleaseEnabled(player) && supportsOutwardQi(stack)) {
            return;
        }
        float injectedDamage = injectedQiDamage(stack);
        if (injectedDamage <= 0.0F) {
            return;
        }
        // Qi is spent only when the hit registers: 10 bonus damage costs 10 × 20 × 0.10 = 20 qi, a
        // tenth of what it converts.
        if (target.m_6469_(player.m_269291_().m_269075_(player), injectedDamage)) {
            consumeInjectedQiDamage(stack, injectedDamage);
        }
    }

    /**
     * Runs once every 20 ticks, over the inventory's item and slot lists, then lets ForgingSystem
     * do its own inventory pass.
     */
    public static void tickOverflow(ServerPlayer player) {
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            tickOverflow(player, stack);
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            tickOverflow(player, stack);
        }
        ForgingSystem.tickForgedInventory(player);
    }

    /**
     * Only damageable stacks holding more qi than storageLimit are affected; each pass adds one
     * durability point per started 10 qi of excess.
     */
    private static void tickOverflow(ServerPlayer player, ItemStack stack) {
        double qi = getQi(stack);
        if (qi <= 0.0D || !stack.m_41763_()) {
            return;
        }

        double limit = storageLimit(stack);
        if (qi <= limit) {
            return;
        }

        // Example: limit 700 with 725 stored gives ceil(25 / 10) = 3 damage, and any excess at all
        // gives at least 1.
        int tickDamage = Math.max(1, (int) Math.ceil((qi - limit) / 10.0D));
        int nextDamage = stack.m_41773_() + tickDamage;
        // A stack that would reach max damage drops one broken copy through WeaponShardSystem,
        // loses one item, and the remaining items restart at zero damage.
        if (nextDamage >= stack.m_41776_()) {
            WeaponShardSystem.dropBroken(stack.m_255036_(1), player.m_284548_(), player);
            stack.m_41774_(1);
            stack.m_41721_(0);
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.qi_overflow_broke"), true);
        } else {
            stack.m_41721_(nextDamage);
        }
    }

    public static boolean hasQi(ItemStack stack) {
        return getQi(stack) > 0.0D;
    }

    /**
     * Computes main-hand attack damage from the stack's own modifiers only, starting from a base
     * of 1: ADDITION values add to that base, MULTIPLY_BASE values add to one multiplier, and
     * MULTIPLY_TOTAL values each multiply.
     */
    public static double baseAttackDamage(ItemStack stack) {
        double addition = 0.0D;
        double base = 0.0D;
        double total = 1.0D;
        boolean mainHand = false;
        for (ItemAttributeModifiers.Entry entry : StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            if (!AttributeBridge.attributeIs(entry.attribute(), Attributes.f_22281_)
                    || (entry.slot() != EquipmentSlotGroup.ANY && entry.slot() != EquipmentSlotGroup.MAINHAND)) {
                continue;
            }
            mainHand = true;
            switch (entry.modifier().m_22217_()) {
                case ADDITION -> addition += entry.modifier().m_22218_();
                case MULTIPLY_BASE -> base += entry.modifier().m_22218_();
                case MULTIPLY_TOTAL -> total *= 1.0D + entry.modifier().m_22218_();
            }
        }
        // ADDITION 6 plus MULTIPLY_BASE 0.5 gives 7 × 1.5 = 10.5.
        double value = (1.0D + addition) * (1.0D + base) * total;
        // Zero marks a stack with no applicable modifier, which is what isWeapon tests; otherwise
        // the result is at least 1.
        return mainHand ? Math.max(1.0D, value) : 0.0D;
    }

    /**
     * Only the multiplicative factor, leaving out ADDITION, and floored at 0.0001 so it stays
     * positive.
     */
    public static double attackDamageAddCoefficient(ItemStack stack) {
        double base = 0.0D;
        double total = 1.0D;
        for (ItemAttributeModifiers.Entry entry : StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            if (!AttributeBridge.attributeIs(entry.attribute(), Attributes.f_22281_)
                    || (entry.slot() != EquipmentSlotGroup.ANY && entry.slot() != EquipmentSlotGroup.MAINHAND)) {
                continue;
            }
            switch (entry.modifier().m_22217_()) {
                case MULTIPLY_BASE -> base += entry.modifier().m_22218_();
                case MULTIPLY_TOTAL -> total *= 1.0D + entry.modifier().m_22218_();
            }
        }
        return Math.max(0.0001D, (1.0D + base) * total);
    }

    public static boolean isWeapon(ItemStack stack) {
        return baseAttackDamage(stack) > 0.0D;
    }

    /**
     * Diggers count as weapons for injection but never auto-channel.
     */
    private static boolean canAutoChannel(ItemStack stack) {
        return isWeapon(stack) && !(stack.m_41720_() instanceof DiggerItem);
    }

    /**
     * Bracer stacks are kept out here and are classed by isFistWeapon instead.
     */
    public static boolean isSwordOrDao(ItemStack stack) {
        return !stack.m_41619_()
                && (stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof ThrowingKnifeItem)
                && !HeavyIronBracerItem.isRealStack(stack)
                && !HeavyIronBracerItem.isDebugStack(stack);
    }

    public static boolean isFistWeapon(ItemStack stack) {
        return HeavyIronBracerItem.isRealStack(stack);
    }

    public static boolean supportsOutwardQi(ItemStack stack) {
        return isSwordOrDao(stack) || isFistWeapon(stack);
    }

    public static boolean isSpear(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof JingtieSpearItem;
    }

    /**
     * Capacity is 100 qi per point of base damage times the restriction multiplier; 7 damage and
     * multiplier 1 gives 700.
     */
    public static double storageLimit(ItemStack stack) {
        return Math.max(1.0D, baseAttackDamage(stack)) * 100.0D * WeaponRestrictionSystem.qiStorageMultiplier(stack);
    }

    /**
     * A missing key reads as 0, and negative stored values are clamped to 0.
     */
    public static double getQi(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0.0D;
        }

        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.max(0.0D, tag.m_128459_(TAG_QI));
    }

    /**
     * Qi / 20 is handed to ForgingSystem, which decides the final bonus.
     */
    public static float injectedQiDamage(ItemStack stack) {
        double qi = getQi(stack);
        if (qi <= 0.0D) {
            return 0.0F;
        }

        return ForgingSystem.adjustInjectedQiDamage(stack, (float) (qi / QI_PER_BONUS_DAMAGE));
    }

    /**
     * Removes 10% of the qi that the given damage represents.
     */
    public static void consumeInjectedQiDamage(ItemStack stack, float injectedDamage) {
        consumeQi(stack, Math.max(0.0F, injectedDamage) * QI_PER_BONUS_DAMAGE * 0.10D);
    }

    public static void consumeQi(ItemStack stack, double amount) {
        if (amount <= 0.0D) {
            return;
        }
        setQi(stack, Math.max(0.0D, getQi(stack) - amount));
    }

    public static void appendStoredQiTooltips(ItemStack stack, List<Component> tooltipLines) {
        if (getQi(stack) > 0.0D) {
            tooltipLines.add(tooltip(stack));
        }
    }

    public static Component tooltip(ItemStack stack) {
        double qi = getQi(stack);
        double bonusDamage = injectedQiDamage(stack);
        return Component.m_237110_("tooltip.immortal_cultivation_mod.weapon_qi",
                        format(qi),
                        format(bonusDamage))
                .m_130940_(ChatFormatting.AQUA);
    }

    /**
     * Rewrites the whole custom data from a copy; amounts of 0.001 or less remove the key, so
     * hasQi and tooltips see an empty weapon.
     */
    static void setQi(ItemStack stack, double qi) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (qi <= 0.001D) {
            tag.m_128473_(TAG_QI);
        } else {
            tag.m_128347_(TAG_QI, qi);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Values within 0.001 of a whole number print as integers (3.0004 becomes "3"); others get two
     * decimals without trailing zeros (2.50 becomes "2.5").
     */
    static String format(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
