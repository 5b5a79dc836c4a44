/*
 * Curios accessories, each bound to one slot by its Kind, plus static helpers that the rest of the
 * mod calls with a ServerPlayer. The helpers check what is equipped, handle the living-corpse
 * state stored as a persistent-data boolean, and turn blood and blood-crystal items into either
 * blood or grudge. Blood goes to blood-demon cultivators through ModAttachments. Grudge goes to
 * living corpses through UndeadControl. After changing the stored data, most paths call
 * ServerEvents.syncPlayerData; autoFeedLivingCorpse and clearLivingCorpse do not.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class CultivationAccessoryItem extends Item implements ICurioItem {
    public static final String LIVING_CORPSE_TAG = "icmLivingCorpsePlayer";
    private static final int AUTO_FEED_INTERVAL = 20;
    /**
     * Value cap for one auto-feed run: 80 * 80 = 6400. tickPlayer only runs on ticks where
     * f_19797_ is a multiple of AUTO_FEED_INTERVAL.
     */
    private static final int AUTO_FEED_BLOOD_PER_SECOND = 80 * 80;
    /**
     * Nine blood items count as one compressed crystal worth BLOOD_CRYSTAL_GRUDGE, so a crystal's
     * 5 grudge costs 9 blood items.
     */
    private static final int BLOOD_ITEMS_PER_CRYSTAL = 9;
    public static final int BLOOD_CRYSTAL_GRUDGE = 5;
    /**
     * Holds a UUID only while healLivingCorpseFromUndeadAbility is running. blocksHealing lets a
     * living corpse heal only when its UUID is present here.
     */
    private static final Set<UUID> ALLOWED_LIVING_CORPSE_HEALING = new HashSet<>();

    private final Kind kind;

    public CultivationAccessoryItem(Item.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Equip is allowed only in the Curios slot whose identifier matches the Kind. For example,
        // SHIELD_BREAKER_RING fits only "ring".
        return kind.slot.equals(slotContext.identifier());
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (kind != Kind.WATER_AVOIDING_PEARL || !(slotContext.entity() instanceof ServerPlayer player)) {
            return;
        }
        // Every 20 ticks, and only while m_5842_ is true, the effect is renewed and the pearl
        // wears by one point.
        if (player.f_19797_ % 20 == 0 && player.m_5842_()) {
            // Keep Water Breathing alive for a short grace window that overlaps the next refresh.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 30, 0, true, false, true));
            int nextDamage = stack.m_41773_() + 1;
            // When the next damage value would reach m_41776_, one item is shrunk from the stack
            // instead of the damage being stored.
            if (nextDamage >= stack.m_41776_()) {
                stack.m_41774_(1);
            } else {
                stack.m_41721_(nextDamage);
            }
        }
    }

    public static boolean isEquipped(LivingEntity entity, Item item) {
        // Returns false when the entity has no Curios inventory, because resolve() yields an empty
        // Optional.
        return CuriosApi.getCuriosInventory(entity).resolve().map(inventory -> inventory.isEquipped(item)).orElse(false);
    }

    public static boolean hasShieldBreaker(LivingEntity entity) {
        return entity != null && isEquipped(entity, ModItems.SHIELD_BREAKER_RING.get());
    }

    /**
     * Returns 2 with the leaf equipped and 1 otherwise. Each call with the leaf also records a
     * "leaf_triggered" observation.
     */
    public static int proficiencyMultiplier(ServerPlayer player) {
        boolean triggered = isEquipped(player, ModItems.ENLIGHTENMENT_LEAF.get());
        if (triggered) {
            DaoGuidanceObservations.record(player, "leaf_triggered");
        }
        return triggered ? 2 : 1;
    }

    public static boolean isLivingCorpse(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(LIVING_CORPSE_TAG);
    }

    /**
     * 若佩戴灵魂锚珠，则消耗一颗并将玩家标记为活尸；已是活尸时直接返回 true。
     */
    public static boolean tryBecomeLivingCorpse(ServerPlayer player) {
        if (isLivingCorpse(player)) {
            return true;
        }
        Optional<SlotResult> pearl = CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inventory -> inventory.findFirstCurio(ModItems.SOUL_ANCHOR_PEARL.get()));
        if (pearl.isEmpty()) {
            return false;
        }
        // The pearl is used up before the tag is set, so it is spent only on a real transition.
        // Health is then clamped to the range from 1 to m_21233_: with a maximum of 20, a value of
        // 0 becomes 1 and 25 becomes 20.
        pearl.get().stack().m_41774_(1);
        player.getPersistentData().m_128379_(LIVING_CORPSE_TAG, true);
        UndeadControl.initializeLivingCorpsePlayer(player);
        player.m_21153_(Math.max(1.0f, Math.min(player.m_21233_(), player.m_21223_())));
        ServerEvents.syncPlayerData(player);
        return true;
    }

    public static boolean hasSoulAnchorPearl(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inventory -> inventory.findFirstCurio(ModItems.SOUL_ANCHOR_PEARL.get()))
                .isPresent();
    }

    /**
     * Clears the abilities first, then removes the tag, and does not sync player data itself.
     */
    public static void clearLivingCorpse(ServerPlayer player) {
        UndeadControl.clearLivingCorpsePlayerAbilities(player);
        player.getPersistentData().m_128473_(LIVING_CORPSE_TAG);
    }

    public static boolean blocksHealing(ServerPlayer player) {
        return isLivingCorpse(player) && !ALLOWED_LIVING_CORPSE_HEALING.contains(player.m_20148_());
    }

    public static void healLivingCorpseFromUndeadAbility(ServerPlayer player, float amount) {
        ALLOWED_LIVING_CORPSE_HEALING.add(player.m_20148_());
        // The finally block removes the UUID even if m_5634_ throws, so blocksHealing lets this
        // player heal only while this call runs.
        try {
            player.m_5634_(amount);
        } finally {
            ALLOWED_LIVING_CORPSE_HEALING.remove(player.m_20148_());
        }
    }

    public static boolean consumeBloodItem(ServerPlayer player, ItemStack stack, int grudgeOrBloodPerItem, boolean shiftAll) {
        if (stack.m_41619_() || grudgeOrBloodPerItem <= 0) {
            return false;
        }
        // A living corpse goes through UndeadControl first. If that refuses, a BLOOD stack falls
        // back to being eaten as compressed crystals.
        if (isLivingCorpse(player)) {
            if (UndeadControl.feedLivingCorpsePlayer(player, stack, grudgeOrBloodPerItem, shiftAll)) {
                return true;
            }
            return stack.m_150930_(ModItems.BLOOD.get()) && consumeCompressedHeldBlood(player, stack, shiftAll);
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isBloodDemon(data.activeCultivationMethod())) {
            return false;
        }
        int maxBlood = ServerEvents.getMaxBlood(player);
        if (data.blood() >= maxBlood) {
            return false;
        }
        int requested = shiftAll ? stack.m_41613_() : 1;
        int perItem = Math.max(1, grudgeOrBloodPerItem);
        // The number of items used is the smaller of the request and the ceiling of missing blood
        // over perItem. For example, with maxBlood 100, blood 95, perItem 2 and 10 items under
        // shiftAll, 3 items are taken and blood reaches exactly 100.
        int usable = Math.min(requested, Math.max(1, (maxBlood - data.blood() + perItem - 1) / perItem));
        int gained = Math.min(maxBlood - data.blood(), usable * perItem);
        ModAttachments.setData(player, data.withBlood(data.blood() + gained));
        // With the flag set, blood is still gained but no items are removed.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(usable);
        }
        ServerEvents.syncPlayerData(player);
        return true;
    }

    public static void tickPlayer(ServerPlayer player) {
        if (player.f_19797_ % AUTO_FEED_INTERVAL != 0 || !isEquipped(player, ModItems.BLOOD_FANG_PENDANT.get())) {
            return;
        }
        if (isLivingCorpse(player)) {
            autoFeedLivingCorpse(player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isBloodDemon(data.activeCultivationMethod())) {
            return;
        }
        // The budget is the free blood space, capped at 6400. Blood items (value 1) are spent
        // first, then crystals (value 5) cover whatever budget is left.
        int capacity = Math.max(0, ServerEvents.getMaxBlood(player) - data.blood());
        int budget = Math.min(AUTO_FEED_BLOOD_PER_SECOND, capacity);
        int gained = consumeInventoryBloodValue(player, ModItems.BLOOD.get(), 1, budget);
        gained += consumeInventoryBloodValue(player, ModItems.BLOOD_CRYSTAL.get(), BLOOD_CRYSTAL_GRUDGE, budget - gained);
        if (gained > 0) {
            ModAttachments.setData(player, data.withBlood(data.blood() + gained));
            DaoGuidanceObservations.record(player, "pendant_triggered");
            ServerEvents.syncPlayerData(player);
        }
    }

    private static void autoFeedLivingCorpse(ServerPlayer player) {
        long currentGrudge = UndeadControl.grudge(player);
        // At the limit the grudge add is refused, so nothing is eaten.
        if (currentGrudge >= UndeadControl.MAX_GRUDGE) {
            return;
        }
        // Plain blood is limited to what fits below 1000 grudge. For example, with grudge 400 it
        // may add at most 600.
        int bloodBudget = (int) Math.min(AUTO_FEED_BLOOD_PER_SECOND, Math.max(0, 1000 - currentGrudge));
        int gained = consumeInventoryBloodValue(player, ModItems.BLOOD.get(), 1, bloodBudget);
        // Compressed blood and crystals are measured against the full 6400 cap, not the 1000 line.
        int remaining = AUTO_FEED_BLOOD_PER_SECOND - gained;
        gained += consumeCompressedInventoryBlood(player, remaining);
        remaining = AUTO_FEED_BLOOD_PER_SECOND - gained;
        // Rounds the remainder down to whole crystals: 13 becomes 10, so two crystals are taken
        // rather than three.
        remaining -= remaining % BLOOD_CRYSTAL_GRUDGE;
        gained += consumeInventoryBloodValue(player, ModItems.BLOOD_CRYSTAL.get(), BLOOD_CRYSTAL_GRUDGE, remaining);
        if (gained > 0) {
            // The result of the grudge add is not checked, because the items have already been
            // taken by this point.
            UndeadControl.addLivingCorpseGrudge(player, gained);
            DaoGuidanceObservations.record(player, "pendant_triggered");
        }
    }

    private static boolean consumeCompressedHeldBlood(ServerPlayer player, ItemStack stack, boolean shiftAll) {
        int availableCrystals = stack.m_41613_() / BLOOD_ITEMS_PER_CRYSTAL;
        // A held stack of 20 blood holds 2 crystals' worth. Without shiftAll, only 1 is used.
        int crystalsToConsume = shiftAll ? availableCrystals : Math.min(1, availableCrystals);
        if (crystalsToConsume <= 0) {
            return false;
        }
        if (!UndeadControl.addLivingCorpseGrudge(player, (long) crystalsToConsume * BLOOD_CRYSTAL_GRUDGE)) {
            return false;
        }
        // Items are removed only after the grudge add succeeds, so a refused add leaves the stack
        // untouched.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(crystalsToConsume * BLOOD_ITEMS_PER_CRYSTAL);
        }
        return true;
    }

    private static int consumeCompressedInventoryBlood(ServerPlayer player, int valueLimit) {
        int maxCrystals = valueLimit / BLOOD_CRYSTAL_GRUDGE;
        if (maxCrystals <= 0) {
            return 0;
        }
        // The first pass only counts blood across all slots. The second pass removes exactly 9 per
        // crystal, spread over as many stacks as needed.
        int availableBlood = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(ModItems.BLOOD.get())) {
                availableBlood += stack.m_41613_();
            }
        }
        // With valueLimit 23 and 30 blood, maxCrystals is 4 but only 3 crystals are available.
        // That removes 27 blood and returns 15.
        int crystalsToConsume = Math.min(maxCrystals, availableBlood / BLOOD_ITEMS_PER_CRYSTAL);
        if (crystalsToConsume <= 0) {
            return 0;
        }
        int bloodToConsume = crystalsToConsume * BLOOD_ITEMS_PER_CRYSTAL;
        if (!player.m_150110_().f_35937_) {
            for (int slot = 0; slot < player.m_150109_().m_6643_() && bloodToConsume > 0; slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(ModItems.BLOOD.get())) {
                    int amount = Math.min(stack.m_41613_(), bloodToConsume);
                    stack.m_41774_(amount);
                    bloodToConsume -= amount;
                }
            }
        }
        return crystalsToConsume * BLOOD_CRYSTAL_GRUDGE;
    }

    private static int consumeInventoryBloodValue(ServerPlayer player, Item item, int valuePerItem, int valueLimit) {
        if (valueLimit <= 0 || valuePerItem <= 0) {
            return 0;
        }
        // The item count is the ceiling of valueLimit over valuePerItem, and the returned value is
        // capped at valueLimit. For example, a limit of 12 at 5 per item takes 3 items but returns
        // 12.
        int itemsNeeded = (valueLimit + valuePerItem - 1) / valuePerItem;
        int selected = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_150930_(item)) {
                continue;
            }
            int amount = Math.min(stack.m_41613_(), itemsNeeded - selected);
            if (amount <= 0) {
                break;
            }
            selected += amount;
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(amount);
            }
            if (selected >= itemsNeeded) {
                break;
            }
        }
        return Math.min(valueLimit, selected * valuePerItem);
    }

    /**
     * Maps each accessory to the Curios slot identifier that canEquip checks. Three kinds share
     * "charm".
     */
    public enum Kind {
        WATER_AVOIDING_PEARL("charm"),
        SOUL_ANCHOR_PEARL("charm"),
        SHIELD_BREAKER_RING("ring"),
        BLOOD_FANG_PENDANT("necklace"),
        ENLIGHTENMENT_LEAF("charm");

        private final String slot;

        Kind(String slot) {
            this.slot = slot;
        }
    }
}
