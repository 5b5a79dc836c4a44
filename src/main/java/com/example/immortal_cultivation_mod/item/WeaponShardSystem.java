/*
 * Splits a broken weapon into shard items and rebuilds the weapon from a complete set. Each shard
 * carries a saved copy of the weapon plus a share of its restriction layers. split hands out the
 * retained layers in 72-layer slots per shard, and dropBroken spawns the shards at the holder.
 * canReforge and reforge check that every part of one source is present with enough spirit stones,
 * then add the layers back onto the restored weapon. validAdditives and inherit instead let up to
 * seven distinct shards pass their layers to another forged result.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class WeaponShardSystem {
    public static final String TAG = "immortal_cultivation_mod.weapon_shard",
            REFORGE = "weapon_shard_reforge";
    private WeaponShardSystem() {}

    /**
     * Non-shard items yield an empty tag, and so do shards without the key. Every check below
     * treats an empty tag as unpopulated.
     */
    public static CompoundTag data(ItemStack stack) {
        return stack.m_41720_() instanceof WeaponShardItem ? StackData.getOrDefault(stack,
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().m_128469_(TAG)
                : new CompoundTag();
    }

    public static boolean populated(ItemStack stack) {
        CompoundTag d = data(stack);
        long layers = 0;
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            int amount = d.m_128469_("layers").m_128451_(type.id());
            // A negative or above-72 count in any type rejects the shard before the total is
            // checked.
            if (amount < 0 || amount > 72) return false;
            layers += amount;
        }
        // A populated shard needs a source UUID, 1 to 7 parts, an index inside that range, a
        // capacity of exactly 72, at most 72 layers in total, and a saved weapon.
        return d.m_128403_("source") && d.m_128451_("parts") >= 1 && d.m_128451_("parts") <= 7
                && d.m_128451_("index") >= 0 && d.m_128451_("index") < d.m_128451_("parts")
                && d.m_128451_("layer_capacity") == 72 && layers <= 72 && d.m_128441_("weapon");
    }

    public static List<ItemStack> split(ItemStack weapon, HolderLookup.Provider registries) {
        int rank = WeaponRestrictionSystem.tier(weapon);
        // Weapons of tier zero or less produce no shards, so dropBroken drops nothing for them.
        if (!WeaponRestrictionSystem.isWeapon(weapon) || rank <= 0) return List.of();
        ItemStack original = weapon.m_255036_(1);
        CompoundTag clean = StackData.getOrDefault(original, DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        // The tribulation entry is removed before the weapon is saved, so it is not carried into
        // the reforged weapon.
        clean.m_128473_("immortal_cultivation_mod.weapon_tribulation");
        StackData.set(original, DataComponents.CUSTOM_DATA, CustomData.of(clean));
        CompoundTag retained = new CompoundTag();
        // Each tier gives 72 layers of room, filled by type in enum order until it runs out. With
        // rank 2 (144 layers) and merged counts of 100 and 60, the first type keeps 100 and the
        // second only 44.
        int totalCapacity = rank * 72;
        for (WeaponRestrictionSystem.RestrictionType type :
                WeaponRestrictionSystem.RestrictionType.values()) {
            int keep = Math.min(totalCapacity, WeaponRestrictionSystem.mergedCount(weapon, type));
            if (keep > 0) retained.m_128405_(type.id(), keep);
            totalCapacity -= keep;
        }
        WeaponRestrictionSystem.retainShardLayers(original, retained);
        // The weapon is saved once and copied into every shard, so all parts of one split carry
        // equal weapon tags, which canReforge compares.
        CompoundTag saved = original.m_41739_(new CompoundTag());
        UUID source = UUID.randomUUID(); ArrayList<ItemStack> result = new ArrayList<>();
        CompoundTag remaining = retained.m_6426_();
        // One shard is made per tier. In the example above, shard 0 takes 72 of the first type,
        // and shard 1 takes the other 28 plus 44 of the second, filling it to 72.
        for (int i = 0; i < rank; i++) {
            CompoundTag payload = new CompoundTag(); payload.m_128362_("source", source);
            payload.m_128405_("index", i); payload.m_128405_("parts", rank);
            payload.m_128405_("tier", rank); payload.m_128359_("name", weapon.m_41720_().m_5524_());
            payload.m_128359_("item", BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_()).toString());
            payload.m_128359_("display_name", weapon.m_41786_().getString());
            payload.m_128347_("attack", QiInfusedWeapon.baseAttackDamage(original));
            payload.m_128405_("max_durability", original.m_41776_());
            payload.m_128379_("custom_name", StackData.has(weapon, DataComponents.CUSTOM_NAME));
            payload.m_128365_("weapon", saved.m_6426_());
            CompoundTag layers = new CompoundTag();
            int capacity = 72;
            for (WeaponRestrictionSystem.RestrictionType type :
                    WeaponRestrictionSystem.RestrictionType.values()) {
                // Each type gets as much room as this shard has left, and that amount is deducted
                // from remaining for the next shard.
                int count = Math.min(capacity, Math.max(0, remaining.m_128451_(type.id())));
                if (count > 0) {
                    layers.m_128405_(type.id(), count);
                    remaining.m_128405_(type.id(), remaining.m_128451_(type.id()) - count);
                    capacity -= count;
                }
            }
            payload.m_128365_("layers", layers);
            payload.m_128405_("layer_capacity", 72);
            CompoundTag root = new CompoundTag(); root.m_128365_(TAG, payload);
            ItemStack shard = new ItemStack(ModItems.WEAPON_SHARD.get());
            StackData.set(shard, DataComponents.CUSTOM_DATA, CustomData.of(root));
            result.add(shard);
        }
        return result;

    }

    public static void dropBroken(ItemStack original, ServerLevel level, LivingEntity holder) {
        if (holder == null) return;

        // Each shard spawns half a block above the holder's position.
        for (ItemStack shard : split(original, GameApi.registryAccess(level))) {
            ItemEntity drop = new ItemEntity(level, holder.m_20185_(), holder.m_20186_() + .5,
                    holder.m_20189_(), shard);
            drop.m_32060_();
            level.m_7967_(drop);
        }
    }

    public static boolean canReforge(List<ItemStack> inputs) {
        CompoundTag first = null; HashSet<Integer> indexes = new HashSet<>(); int stones = 0;
        for (ItemStack stack : inputs) {
            if (stack.m_41619_()) continue;
            if (ForgingSystem.isRecipeSpiritStone(stack)) {
                stones += stack.m_41613_();
                continue;
            }
            // Any other non-empty item fails the whole check, as does a shard stack with more than
            // one item.
            if (!populated(stack) || stack.m_41613_() != 1) return false;
            CompoundTag d = data(stack);
            if (first == null) first = d;
            // Every shard must share the first shard's source, part count and saved weapon. A
            // repeated index also fails, so two copies of part 0 cannot stand in for part 1.
            if (!first.m_128342_("source").equals(d.m_128342_("source"))
                    || first.m_128451_("parts") != d.m_128451_("parts")
                    || !((Object) first.m_128423_("weapon")).equals(d.m_128423_("weapon"))
                    || !indexes.add(d.m_128451_("index"))) return false;

        }
        // Passing needs one shard per part and at least 128 stones in total, counted across all
        // stacks. Stones alone fail because first stays null.
        return first != null && indexes.size() == first.m_128451_("parts") && stones >= 128;
    }

    public static ItemStack reforge(List<ItemStack> inputs, HolderLookup.Provider registries) {
        if (!canReforge(inputs)) return ItemStack.f_41583_;
        // The weapon is read from the first shard; canReforge has already ensured every shard
        // carries the same saved tag.
        ItemStack shard = inputs.stream().filter(WeaponShardSystem::populated).findFirst().orElseThrow();
        ItemStack restored = PersistenceCompat.parse(data(shard)
                .m_128469_("weapon")).orElse(ItemStack.f_41583_);
        // A saved tag that fails to parse gives an empty stack, which is rejected here.
        if (!WeaponRestrictionSystem.isWeapon(restored)) return ItemStack.f_41583_;
        CompoundTag retained = new CompoundTag();
        // Adding up every shard's portion restores the total that split handed out; for example,
        // 72 + 28 of the first type gives 100 again.
        for (ItemStack input : inputs) {
            if (!populated(input)) continue;
            CompoundTag portion = data(input).m_128469_("layers");
            for (WeaponRestrictionSystem.RestrictionType type :
                    WeaponRestrictionSystem.RestrictionType.values()) {
                int amount = portion.m_128451_(type.id());
                if (amount > 0) retained.m_128405_(type.id(),
                        retained.m_128451_(type.id()) + amount);
            }
        }
        WeaponRestrictionSystem.retainShardLayers(restored, retained);
        // The rebuilt weapon is a single item with its damage reset to zero.
        restored.m_41764_(1); restored.m_41721_(0);

        return restored;
    }

    public static boolean validAdditives(List<ItemStack> inputs) {
        HashSet<String> seen = new HashSet<>(); int count = 0;
        for (ItemStack stack : inputs) {
            if (!(stack.m_41720_() instanceof WeaponShardItem)) continue;
            if (!populated(stack) || stack.m_41613_() != 1) return false;
            CompoundTag d = data(stack);
            // Duplicates are judged by source plus index. Shards from different weapons may be
            // mixed, but the same part may not appear twice.
            if (!seen.add(d.m_128342_("source") + ":" + d.m_128451_("index"))) return false;
            // More than seven shards fail the check; no shards at all passes.
            if (++count > 7) return false;

        }
        return true;
    }

    public static void inherit(ItemStack result, List<ItemStack> inputs) {
        // If the additives are invalid, the result is left untouched instead of inheriting from
        // some of them.
        if (result.m_41619_() || !validAdditives(inputs)) return;
        int pieces = 0; CompoundTag layers = new CompoundTag();
        for (ItemStack shard : inputs) {
            if (!populated(shard)) continue;
            pieces++;
            CompoundTag portion = data(shard).m_128469_("layers");
            for (WeaponRestrictionSystem.RestrictionType type :
                    WeaponRestrictionSystem.RestrictionType.values())
                layers.m_128405_(type.id(), layers.m_128451_(type.id()) + GameApi.clamp(
                        portion.m_128451_(type.id()), 0, 72));
        }
        if (pieces > 0) WeaponRestrictionSystem.inheritCompletedLayers(result, pieces, layers);
    }
}
