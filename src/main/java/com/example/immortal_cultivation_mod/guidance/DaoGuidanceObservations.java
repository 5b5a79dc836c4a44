/*
 * Turns what a server player carries, wears, opens and does into guidance progress by sending
 * guide_-prefixed action names to DaoGuidanceSystem. tick examines the inventory, Curios slots,
 * the open menu, cultivation data and nearby spirit flames on every call, and records actions and
 * discovers chapters from them. The two event handlers cover crafting a flame vessel and finishing
 * a pill. notice turns some already-prefixed actions into hints or accessory notices. observed
 * reports whether an action's stored count has reached an objective's target.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.example.immortal_cultivation_mod.hair.HairMenu;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DaoGuidanceObservations {
    private DaoGuidanceObservations() {
    }

    /**
     * Callers pass the short name, such as vessel_obtained, and the guide_ prefix added here makes
     * it match the chapter objective actions.
     */
    public static void record(ServerPlayer player, String action) {
        DaoGuidanceSystem.record(player, "guide_" + action);
    }

    /**
     * Unlike record, this method takes the full guide_ name. Twelve actions map to hint keys, and
     * guide_life_settled maps to life_finished. The three *_triggered accessory actions send an
     * accessory_triggered notice that carries the item's m_41466_ value. Any other action, for
     * example guide_coin_equipped, produces nothing.
     */
    public static void notice(ServerPlayer player, String action) {
        String hint = switch (action) {
            case "guide_flame_seen" -> "new_flame";
            case "guide_special_forge" -> "forge_recorded";
            case "guide_restriction_cycle" -> "cycle_complete";
            case "guide_weapon_trial_started" -> "trial_coming";
            case "guide_core_failed" -> "core_failed";
            case "guide_core_ready" -> "core_ready";
            case "guide_control_pressure" -> "thought_resisting";
            case "guide_thought_restored" -> "thought_restoring";
            case "guide_life_started" -> "life_started";
            case "guide_life_choice" -> "life_choice";
            case "guide_life_settled" -> "life_finished";
            case "guide_reforge_ready" -> "reforge_ready";
            default -> "";
        };
        if (!hint.isBlank()) {
            DaoGuidanceSystem.hint(player, hint);
        }
        Item accessory = switch (action) {
            case "guide_ring_triggered" -> ModItems.SHIELD_BREAKER_RING.get();
            case "guide_pendant_triggered" -> ModItems.BLOOD_FANG_PENDANT.get();
            case "guide_leaf_triggered" -> ModItems.ENLIGHTENMENT_LEAF.get();
            default -> null;
        };
        if (accessory != null) {
            DaoGuidanceSystem.notice(player, "accessory_triggered", accessory.m_41466_());
        }
    }

    /**
     * A read: key always gives false here. The count comes from the Observed compound in state,
     * and a missing entry reads as 0. For example, guide_life_event with target 3 passes at a
     * stored count of 3 but not at 2.
     */
    public static boolean observed(CompoundTag state, String action, int target) {
        return action.startsWith("guide_")
                && state.m_128469_("Observed").m_128451_(action) >= target;
    }

    /**
     * Every check reads the current state, so the same action is recorded again on each call for
     * as long as its condition holds.
     */
    public static void tick(ServerPlayer player) {
        // The copied list holds the same stack objects as the inventory, and the hand-identity
        // check below depends on that.
        var items = new ArrayList<ItemStack>(player.m_150109_().f_35974_);
        items.addAll(player.m_150109_().f_35976_);
        items.forEach(stack -> {
            if (stack.m_41619_()) {
                return;
            }
            if (stack.m_41720_() instanceof FlameVesselItem) {
                record(player, "vessel_obtained");
                if (FlameVesselItem.flame(stack) != null) {
                    record(player, "flame_seen");
                    DaoGuidanceSystem.discover(player, "giant_fireball");
                }
            }
            if (WeaponRestrictionSystem.isWeapon(stack)) {
                DaoGuidanceSystem.discover(player, "weapon_growth");
            }
            if (stack.m_41720_() instanceof AlchemyPillItem || stack.m_41720_() instanceof LegacyPillItem) {
                record(player, "pill_obtained");
            }
            if (WeaponShardSystem.populated(stack)) {
                record(player, "shard_obtained");
            }
            if (WeaponRestrictionSystem.isEquipment(stack)) {
                if (WeaponRestrictionSystem.tierProgress(stack) == 72) {
                    record(player, "restriction_cycle");
                }
                // This compares references, not items. The trial must be active on the very stack
                // returned by m_21205_ or m_21206_, so an identical stack elsewhere does not
                // count.
                if (WeaponTribulation.active(stack) && (stack == player.m_21205_() || stack == player.m_21206_())) {
                    record(player, "weapon_trial_held");
                }
            }
        });
        // Shards of one weapon count as complete when every distinct part is present once
        items.stream().filter(WeaponShardSystem::populated).findFirst().ifPresent(first -> {
            // Only the source of the first populated shard is checked on each call. Shards of
            // other weapons are ignored while they come later in the list.
            UUID source = WeaponShardSystem.data(first).m_128342_("source");
            var set = items.stream().filter(stack -> WeaponShardSystem.populated(stack)
                    && source.equals(WeaponShardSystem.data(stack).m_128342_("source"))).toList();
            CompoundTag data = WeaponShardSystem.data(first);
            // Example: parts is 3, and single shards with index 0, 1 and 2 share the same weapon
            // tag, so the set passes. A stack of 2 shards fails, and so does a set of index 0 with
            // two index 1 shards, because it has only 2 distinct indexes.
            if (set.size() == data.m_128451_("parts")
                    && set.stream().map(stack -> WeaponShardSystem.data(stack).m_128451_("index")).distinct().count() == set.size()
                    && set.stream().allMatch(stack -> stack.m_41613_() == 1 && WeaponShardSystem.data(stack).m_128451_("parts") == data.m_128451_("parts"))
                    && set.stream().allMatch(stack -> data.m_128423_("weapon").equals(WeaponShardSystem.data(stack).m_128423_("weapon")))) {
                record(player, "shards_complete");
                var reforge = new ArrayList<>(set);
                // The reforge candidate is the matching shards plus every recipe spirit-stone
                // stack, and WeaponShardSystem.canReforge decides if that is enough.
                reforge.addAll(items.stream().filter(ForgingSystem::isRecipeSpiritStone).toList());
                if (WeaponShardSystem.canReforge(reforge)) {
                    record(player, "reforge_ready");
                }
            }
        });
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inventory -> inventory.getCurios().values().forEach(slots -> {
            for (int i = 0; i < slots.getStacks().getSlots(); i++) {
                var stack = slots.getStacks().getStackInSlot(i);
                // Only the registry path is compared, so the namespace is ignored.
                String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
                String action = switch (id) {
                    case "fortune_guard_coin" -> "coin_equipped";
                    case "shield_breaker_ring" -> "ring_equipped";
                    case "blood_fang_pendant" -> "pendant_equipped";
                    case "enlightenment_leaf" -> "leaf_equipped";
                    default -> "";
                };
                // Any of the four items discovers accessories and records accessory_equipped, but
                // only the coin records its own action. The ring, pendant and leaf objectives wait
                // for *_triggered actions instead.
                if (!action.isBlank()) {
                    DaoGuidanceSystem.discover(player, "accessories");
                    record(player, "accessory_equipped");
                    if (action.equals("coin_equipped")) {
                        record(player, action);
                    }
                }
            }
        }));
        if (player.f_36096_ instanceof HairMenu) {
            record(player, "hair_opened");
        }
        var data = ModAttachments.getData(player);
        // While the level is exactly 半步金丹, core_failed is recorded on every call. core_ready also
        // needs progress at or above the level's total qi requirement and qi at or above max qi
        // plus the bonus. For example, a max qi of 1000 with a bonus of 200 means qi must reach
        // 1200.
        if (data.cultivationLevel().equals("半步金丹")) {
            record(player, "core_failed");
            if (data.cultivationProgress() >= CultivationLevels.getTotalQiNeeded(data.cultivationLevel())
                    && data.qi() >= CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus()) {
                record(player, "core_ready");
            }
        }
        // The entity search runs only when the tick counter is a multiple of 40. It covers the
        // player's box grown by 8 on each side, and any SpiritFlameEntity passing both the m_6084_
        // and m_142582_ checks records flame_seen.
        if (player.f_19797_ % 40 == 0 && !player.m_284548_()
                .m_6443_(SpiritFlameEntity.class, player.m_20191_().m_82400_(8.0),
                        flame -> flame.m_6084_() && player.m_142582_(flame))
                .isEmpty()) {
            record(player, "flame_seen");
        }
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        // Records the moment of crafting. tick records the same action afterwards, while the
        // vessel sits in the inventory.
        if (event.getEntity() instanceof ServerPlayer player && event.getCrafting().m_41720_() instanceof FlameVesselItem) {
            record(player, "vessel_obtained");
        }
    }

    @SubscribeEvent
    public static void consumed(LivingEntityUseItemEvent.Finish event) {
        // Only a server player finishing use of either pill type records pill_used. Merely holding
        // a pill is recorded by tick as pill_obtained.
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getItem().m_41720_() instanceof LegacyPillItem
                || event.getItem().m_41720_() instanceof AlchemyPillItem)) {
            record(player, "pill_used");
        }
    }
}
