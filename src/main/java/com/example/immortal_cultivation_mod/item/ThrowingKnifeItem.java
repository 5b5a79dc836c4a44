/*
 * Turns the throwing knife into a bundle of up to six knives held as one item. The stack itself is
 * one knife, and up to five more are saved as item entries in a list inside its custom data. The
 * click, store and take paths read that list through getStoredKnives, change the returned copy and
 * write it back with setStoredKnives, so every change must end with that write. A throw pops the
 * last stored knife, or the bundle itself when the list is empty, into a ThrowingKnifeEntity.
 * normalizeLegacyStack folds any stack with a count above one into this form before those paths
 * and on each inventory tick.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributePlainItem;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ThrowingKnifeItem extends AttributePlainItem {
    /**
     * Total per item including the stack itself, so the stored list holds at most
     * MAX_KNIVES_PER_STACK - 1 = 5 entries; getStoredKnives and setStoredKnives both enforce that
     * cap.
     */
    public static final int MAX_KNIVES_PER_STACK = 6;

    /**
     * Custom data key for the list of extra knives; standaloneKnife strips it, so a knife inside
     * the list never carries a nested list of its own.
     */
    private static final String STACKED_KNIVES_TAG = "ImmortalCultivationStackedThrowingKnives";

    public ThrowingKnifeItem(Item.Properties properties) {
        super(AttributeItemProperties.withAttributes(
                properties.m_41487_(1),
                AttributeItemProperties.sword(Tiers.IRON, 1.0F, -2.2F)));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.f_46443_ is set, nothing is thrown and the stack comes back as is; the throw
        // only runs otherwise and only for a ServerPlayer.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (player instanceof ServerPlayer serverPlayer && throwFromHand(serverPlayer, hand, false)) {
            WeaponUseAnimations.play(serverPlayer, WeaponUseAnimations.Type.KNIFE);
            // Re-reads the hand because throwFromHand may have shrunk the held stack, down to
            // empty when its last knife left.
            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }
        // Reached when the hand holds no knife, the shared delay is running, or the player is not
        // a ServerPlayer.
        return InteractionResultHolder.m_19100_(stack);
    }

    /**
     * Heavy throw, always from the main hand, with the same checks as a normal use; returns
     * whether a knife actually left.
     */
    public static boolean throwHeavy(ServerPlayer player) {
        return throwFromHand(player, InteractionHand.MAIN_HAND, true);
    }

    private static boolean throwFromHand(ServerPlayer player, InteractionHand hand, boolean heavy) {
        ItemStack held = player.m_21120_(hand);
        // The delay is keyed on ModItems.THROWING_KNIFE rather than on this instance, so all knife
        // items share one delay.
        if (!(held.m_41720_() instanceof ThrowingKnifeItem) || player.m_36335_().m_41519_(ModItems.THROWING_KNIFE.get())) {
            return false;
        }

        // Creative players throw a copy and keep the whole bundle
        ItemStack thrownStack = player.m_150110_().f_35937_
                ? copyKnifeForThrow(held, GameApi.registryAccess(player))
                : takeKnife(held, GameApi.registryAccess(player));
        // Guards the case where neither the take nor the copy produced a knife.
        if (thrownStack.m_41619_()) {
            return false;
        }

        ThrowingKnifeEntity projectile = new ThrowingKnifeEntity(player.m_284548_(), player, thrownStack, heavy);
        // Heavy throws launch at 2.8 instead of 2.25, play the sound at pitch 0.82 instead of
        // 1.15, and set a delay of 10 instead of 4 below.
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, heavy ? 2.8F : 2.25F, 0.0F);
        player.m_284548_().m_7967_(projectile);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 0.85F, heavy ? 0.82F : 1.15F);
        // Only non-creative throws change the held stack, so only they call m_6596_ on the
        // inventory.
        if (!player.m_150110_().f_35937_) {
            player.m_150109_().m_6596_();
        }
        player.m_36335_().m_41524_(ModItems.THROWING_KNIFE.get(), heavy ? 10 : 4);
        return true;
    }

    @Override
    public boolean m_142305_(ItemStack knife, ItemStack carried, Slot slot, ClickAction action, Player player,
            SlotAccess carriedAccess) {
        // Only a secondary click that drops another carried knife onto this one merges; anything
        // else returns false.
        if (action != ClickAction.SECONDARY || !(carried.m_41720_() instanceof ThrowingKnifeItem)) {
            return false;
        }

        // Both stacks are normalized first, so knifeCount sees every legacy extra as a stored
        // knife and the full check below is accurate.
        normalizeLegacyStack(knife, GameApi.registryAccess(player));
        normalizeLegacyStack(carried, GameApi.registryAccess(player));
        // A full bundle still returns true, so the click is used up and nothing moves.
        if (knifeCount(knife) >= MAX_KNIVES_PER_STACK) {
            return true;
        }

        // Takes one knife from the carried stack: its last stored knife if it has any, otherwise
        // the carried stack itself shrinks by one. Example: a carried bundle of 3 gives up its
        // third knife and keeps 2.
        ItemStack stored = takeKnife(carried, GameApi.registryAccess(player));
        if (!stored.m_41619_()) {
            List<ItemStack> knives = getStoredKnives(knife, GameApi.registryAccess(player));
            knives.add(stored);
            setStoredKnives(knife, knives, GameApi.registryAccess(player));
            // The carried stack was changed in place and is handed back through carriedAccess, and
            // m_6654_ is called on the slot whose knife gained an entry.
            carriedAccess.m_142104_(carried);
            slot.m_6654_();
        }
        return true;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Rewrites any legacy stack while it sits in an inventory, so old multi-count stacks
        // convert without a click.
        normalizeLegacyStack(stack, GameApi.registryAccess(level));
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        int count = knifeCount(stack);
        // A single knife shows no count line; otherwise the line gets the count and the maximum,
        // e.g. 4 and 6.
        if (count > 1) {
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.throwing_knife_bundle", count,
                    MAX_KNIVES_PER_STACK));
        }
    }

    public static int knifeCount(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ThrowingKnifeItem)) {
            return 0;
        }
        CompoundTag root = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Uses the raw list size, without the filtering getStoredKnives applies, and counts a
        // non-empty stack as at least one. Example: count 1 with 3 stored gives min(6, 1 + 3) = 4;
        // a legacy count of 8 with none stored gives 6.
        int stored = root.m_128425_(STACKED_KNIVES_TAG, 9)
                ? root.m_128437_(STACKED_KNIVES_TAG, 10).size()
                : 0;
        return Math.min(MAX_KNIVES_PER_STACK, Math.max(1, stack.m_41613_()) + stored);
    }

    /**
     * Unlike the click path, this leaves the source knife untouched: a single-count copy is
     * appended and the caller must remove the original. Returns false for non-knives or a full
     * bundle.
     */
    public static boolean tryStoreKnife(ItemStack bundle, ItemStack knife, HolderLookup.Provider registries) {
        if (bundle.m_41619_() || !(bundle.m_41720_() instanceof ThrowingKnifeItem) || knife.m_41619_()
                || !(knife.m_41720_() instanceof ThrowingKnifeItem)) {
            return false;
        }

        normalizeLegacyStack(bundle, registries);
        if (knifeCount(bundle) >= MAX_KNIVES_PER_STACK) {
            return false;
        }

        List<ItemStack> stored = getStoredKnives(bundle, registries);
        stored.add(standaloneKnife(knife));
        setStoredKnives(bundle, stored, registries);
        return true;
    }

    /**
     * Stored knives leave last-in first-out; only when the list is empty does the bundle stack
     * give up its own knife. Input that is empty or not a knife yields ItemStack.f_41583_.
     */
    private static ItemStack takeKnife(ItemStack bundle, HolderLookup.Provider registries) {
        if (bundle.m_41619_() || !(bundle.m_41720_() instanceof ThrowingKnifeItem)) {
            return ItemStack.f_41583_;
        }

        normalizeLegacyStack(bundle, registries);
        List<ItemStack> stored = getStoredKnives(bundle, registries);
        if (!stored.isEmpty()) {
            ItemStack knife = stored.remove(stored.size() - 1);
            setStoredKnives(bundle, stored, registries);
            return standaloneKnife(knife);
        }

        // The copy is made before shrinking, so the returned knife is intact while the bundle's
        // count drops, to zero for its last knife.
        ItemStack knife = standaloneKnife(bundle);
        bundle.m_41774_(1);
        return knife;
    }

    /**
     * Returns the knife takeKnife would give next without changing the bundle, so the same knife
     * can be thrown again and again.
     */
    private static ItemStack copyKnifeForThrow(ItemStack bundle, HolderLookup.Provider registries) {
        List<ItemStack> stored = getStoredKnives(bundle, registries);
        return stored.isEmpty() ? standaloneKnife(bundle) : standaloneKnife(stored.get(stored.size() - 1));
    }

    // Converts an old stack with count > 1 into a single knife carrying the extras in its custom data
    private static void normalizeLegacyStack(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ThrowingKnifeItem) || stack.m_41613_() <= 1) {
            return;
        }

        // Example: count 4 with no list gives 3 extras and room for 5, so 3 copies are added and
        // the stack ends as 1 plus 3 stored. Count 10 with 2 stored gives min(9, 5) = 5 extras but
        // room for only 3, so the total ends at 6 and the rest are not kept.
        int legacyExtras = Math.min(stack.m_41613_() - 1, MAX_KNIVES_PER_STACK - 1);
        ItemStack template = standaloneKnife(stack);
        List<ItemStack> stored = getStoredKnives(stack, registries);
        int capacity = MAX_KNIVES_PER_STACK - 1 - stored.size();
        for (int index = 0; index < Math.min(legacyExtras, capacity); index++) {
            stored.add(template.m_41777_());
        }
        // Set to one before the list is written, so on return the stack is exactly one knife plus
        // its list.
        stack.m_41764_(1);
        setStoredKnives(stack, stored, registries);
    }

    /**
     * Returns a fresh list decoded from a copy of the custom data, so changes reach the stack only
     * through setStoredKnives. Entries that do not decode to a ThrowingKnifeItem are dropped, and
     * reading stops after 5 knives.
     */
    private static List<ItemStack> getStoredKnives(ItemStack bundle, HolderLookup.Provider registries) {
        CompoundTag root = StackData.getOrDefault(bundle, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = root.m_128437_(STACKED_KNIVES_TAG, 10);
        List<ItemStack> knives = new ArrayList<>(list.size());
        for (int index = 0; index < list.size() && knives.size() < MAX_KNIVES_PER_STACK - 1; index++) {
            // Each entry goes through standaloneKnife, so a saved knife with its own count or list
            // comes back as one plain knife.
            ItemStack knife = PersistenceCompat.parseOptional(list.m_128728_(index));
            if (knife.m_41720_() instanceof ThrowingKnifeItem) {
                knives.add(standaloneKnife(knife));
            }
        }
        return knives;
    }

    /**
     * Rebuilds the list from scratch, skipping empty and non-knife stacks and stopping after 5,
     * then replaces whatever was saved before.
     */
    private static void setStoredKnives(ItemStack bundle, List<ItemStack> knives, HolderLookup.Provider registries) {
        CompoundTag root = StackData.getOrDefault(bundle, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        for (ItemStack knife : knives) {
            if (list.size() >= MAX_KNIVES_PER_STACK - 1) {
                break;
            }
            if (!knife.m_41619_() && knife.m_41720_() instanceof ThrowingKnifeItem) {
                list.add(PersistenceCompat.saveOptional(standaloneKnife(knife)));
            }
        }

        // The key is removed when no knives remain, and the whole custom data is dropped when
        // nothing else is left, so an emptied bundle carries no leftover data.
        if (list.isEmpty()) {
            root.m_128473_(STACKED_KNIVES_TAG);
        } else {
            root.m_128365_(STACKED_KNIVES_TAG, list);
        }
        if (root.m_128456_()) {
            StackData.remove(bundle, DataComponents.CUSTOM_DATA);
        } else {
            StackData.set(bundle, DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
    }

    // Single-count copy of the stack without any nested stored knives
    private static ItemStack standaloneKnife(ItemStack stack) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack knife = stack.m_255036_(1);
        CompoundTag root = StackData.getOrDefault(knife, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.m_128473_(STACKED_KNIVES_TAG);
        // Same cleanup as setStoredKnives: a knife whose only custom data was the list ends up
        // with no custom data at all.
        if (root.m_128456_()) {
            StackData.remove(knife, DataComponents.CUSTOM_DATA);
        } else {
            StackData.set(knife, DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        return knife;
    }
}
