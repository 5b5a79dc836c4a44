/*
 * Tracks a player's deaths and, once ten fall within one window of game ticks, sets a permanent
 * reward flag, grants an advancement, and puts a hat in an extra Curios head-accessory slot.
 * recordDeath keeps the stored death times, and when the count reaches the threshold it hands off
 * to ensureReward. hasReward accepts either the stored flag or a completed advancement, and copies
 * the latter into the flag. ensureReward runs on each death and every 20 ticks from tick, so the
 * slot and hat are restored if they go missing. copyPersistentData carries the flag and death
 * times over to a replacement player object.
 */
package com.example.immortal_cultivation_mod.achievement;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class NoobAchievement {
    public static final String HEAD_SLOT = "head_accessory";
    private static final String REWARD_TAG = "ImmortalCultivationNoobAchievement";
    private static final String DEATH_TIMES_TAG = "ImmortalCultivationNoobDeathTimes";
    private static final long DEATH_WINDOW_TICKS = 24000L;
    private static final int REQUIRED_DEATHS = 10;
    private static final ResourceLocation ADVANCEMENT_ID =
            new ResourceLocation("immortal_cultivation_mod", "you_are_really_bad");
    private static final ResourceLocation EXTRA_HAT_SLOT_ID =
            new ResourceLocation("immortal_cultivation_mod", "noob_hat_slot");

    private NoobAchievement() {
    }

    public static boolean hasReward(Player player) {
        // The stored flag is checked first, so the advancement lookup runs only for players who
        // lack it.
        if (player.getPersistentData().m_128471_(REWARD_TAG)) {
            return true;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            Advancement advancement = serverPlayer.m_20194_().m_129889_().m_136041_(ADVANCEMENT_ID);
            if (advancement != null && serverPlayer.m_8960_().m_135996_(advancement).m_8193_()) {
                // Caching the completed advancement as the flag means later checks skip the
                // lookup, and copyPersistentData carries it over.
                player.getPersistentData().m_128379_(REWARD_TAG, true);
                return true;
            }
        }
        return false;
    }

    public static void recordDeath(ServerPlayer player) {
        // Players who already have the reward no longer build up death times; each death just
        // re-checks the slot and hat.
        if (hasReward(player)) {
            ensureReward(player);
            return;
        }

        // Keep only deaths within the last window, then append the current one.
        long now = player.m_20194_().m_129783_().m_46467_();
        long cutoff = now - DEATH_WINDOW_TICKS;
        long[] previous = player.getPersistentData().m_128467_(DEATH_TIMES_TAG);
        // With now = 50000 the cutoff is 26000, so a stored death at 25000 is dropped and one at
        // 30000 is kept. Times after now are dropped as well.
        long[] recent = java.util.Arrays.stream(previous)
                .filter(time -> time >= cutoff && time <= now)
                .toArray();
        long[] updated = java.util.Arrays.copyOf(recent, recent.length + 1);
        updated[updated.length - 1] = now;
        player.getPersistentData().m_128388_(DEATH_TIMES_TAG, updated);

        // The current death is already in updated, so the ninth earlier death in the window
        // triggers the reward.
        if (updated.length < REQUIRED_DEATHS) {
            return;
        }

        player.getPersistentData().m_128379_(REWARD_TAG, true);
        // The history is removed because hasReward now short-circuits recordDeath.
        player.getPersistentData().m_128473_(DEATH_TIMES_TAG);
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(ADVANCEMENT_ID);
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "died_ten_times");
        }
        ensureReward(player);
    }

    public static void copyPersistentData(Player original, Player replacement) {
        if (original.getPersistentData().m_128471_(REWARD_TAG)) {
            replacement.getPersistentData().m_128379_(REWARD_TAG, true);
        }
        if (original.getPersistentData().m_128441_(DEATH_TIMES_TAG)) {
            replacement.getPersistentData().m_128388_(DEATH_TIMES_TAG, original.getPersistentData().m_128467_(DEATH_TIMES_TAG));
        }
    }

    public static void tick(ServerPlayer player) {
        if (player.f_19797_ % 20 == 0) {
            ensureReward(player);
        }
    }

    public static void ensureReward(ServerPlayer player) {
        if (!hasReward(player)) {
            return;
        }

        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler -> {
            // The modifier is matched by its resource id, so a slot added on an earlier call is
            // recognised and not added twice.
            boolean hasExtraSlot = handler.getModifiers().get(HEAD_SLOT)
                    .stream()
                    .anyMatch(modifier -> EXTRA_HAT_SLOT_ID.equals(AttributeBridge.resourceId(modifier)));
            if (!hasExtraSlot) {
                handler.addPermanentSlotModifier(HEAD_SLOT,
                        UUID.nameUUIDFromBytes(EXTRA_HAT_SLOT_ID.toString().getBytes(StandardCharsets.UTF_8)),
                        EXTRA_HAT_SLOT_ID.toString(),
                        1.0D,
                        AttributeModifier.Operation.ADDITION);
                // Slots are processed right after the modifier is added, so the new slot should
                // exist when the stacks handler is read below.
                handler.processSlots();
            }

            handler.getStacksHandler(HEAD_SLOT).ifPresent(stacksHandler -> {
                IDynamicStackHandler stacks = stacksHandler.getStacks();
                // If any head slot already holds the hat, the method returns without placing a
                // second one.
                for (int slot = 0; slot < stacks.getSlots(); ++slot) {
                    if (stacks.getStackInSlot(slot).m_150930_(ModItems.NOOB_HAT.get())) {
                        return;
                    }
                }
                // The hat goes into the first empty slot. If none is free, nothing is equipped,
                // and the next tick call tries again.
                for (int slot = 0; slot < stacks.getSlots(); ++slot) {
                    if (stacks.getStackInSlot(slot).m_41619_()) {
                        handler.setEquippedCurio(HEAD_SLOT, slot, new ItemStack(ModItems.NOOB_HAT.get()));
                        return;
                    }
                }
            });
        });
    }
}
