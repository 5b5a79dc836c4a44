/*
 * Meters fuel for a magic center. Each active tick adds a per-minute cost to a stored remainder.
 * Every time the remainder reaches a multiple of 1200, that many energy units are charged, and
 * stones from the center's single fuel slot are burned when stored energy falls short. Forcefield
 * centers also gain barrier health for every stone burned. Stones are refilled into that slot from
 * neighbouring item handlers, and a separate table turns a radius into a base cost.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public final class CenterFuelController {
    public static final long ENERGY_PER_STONE = 1;
    /**
     * Divisor that turns a per-minute cost, added once per tick, into whole energy units; a cost
     * of 1200 per minute charges exactly one unit each tick.
     */
    private static final long TICKS_PER_MINUTE = 1200;

    private CenterFuelController() {
    }

    /**
     * Returns whether the center may run this tick. It is false when the center is disabled, when
     * hasFuel() is false, or when the fuel slot runs dry before the energy due is covered. For
     * example, a cost of 600 with remainder 0 stores 600 on the first tick and returns true; on
     * the second tick the total is 1200, so one energy is charged and the remainder returns to 0.
     */
    public static boolean consumeActiveTick(CenterContext context, int costPerMinute) {
        MagicCenterBlockEntity center = context.center();
        if (!center.isEnabled()) return false;
        if (center.hasInfiniteFuel()) {
            center.setFuelCostRemainder(0);
            return true;
        }
        int cost = Math.max(0, costPerMinute);
        if (cost == 0) {
            center.setFuelCostRemainder(0);
            return true;
        }
        // Checked before accumulating, so a center without fuel does not build up a cost
        // remainder.
        if (!center.hasFuel()) return false;

        long accumulatedCost = center.getFuelCostRemainder() + cost;
        long due = accumulatedCost / TICKS_PER_MINUTE;
        if (due == 0) {
            center.setFuelCostRemainder(accumulatedCost);
            return true;
        }

        // Burns one stone per pass until stored energy covers what is due. If the slot yields
        // nothing, the method returns false, leaving the remainder unchanged and keeping any
        // energy added by stones already burned this call.
        while (center.getEnergy() < due) {
            ItemStack consumed = center.getFuelSlot().extractItem(0, 1, false);
            if (consumed.m_41619_()) return false;
            center.addEnergy(fuelValue(consumed));
            // Barrier health is granted per burned stone only for the forcefield type; for
            // example, one high spirit stone adds 1000 health and 100 energy.
            if (MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                center.addBarrierHealth(barrierHealthFor(consumed));
            }
        }
        center.setEnergy(center.getEnergy() - due);
        // Keeps only the part below one unit: a total of 1500 charges 1 energy and stores 300 for
        // the next tick.
        center.setFuelCostRemainder(accumulatedCost % TICKS_PER_MINUTE);
        return true;
    }

    /**
     * Barrier health per stone tier, ten times per step: 10, 100 and 1000. Any other item gives 0.
     */
    public static int barrierHealthFor(ItemStack stack) {
        if (stack.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) return 1000;
        if (stack.m_150930_(ModItems.MEDIUM_SPIRIT_STONE.get())) return 100;
        if (stack.m_150930_(ModItems.SPIRIT_STONE.get())) return 10;
        return 0;
    }

    /**
     * Energy per stone tier, ten times per step: 1, 10 and 100. Any other item gives 0.
     */
    public static int fuelValue(ItemStack stack) {
        if (stack.m_150930_(ModItems.HIGH_SPIRIT_STONE.get())) return 100;
        if (stack.m_150930_(ModItems.MEDIUM_SPIRIT_STONE.get())) return 10;
        if (stack.m_150930_(ModItems.SPIRIT_STONE.get())) return 1;
        return 0;
    }

    /**
     * Checks all six neighbours and asks each for its item handler on the face that points back at
     * this center. A full fuel slot ends the method before and during the scan.
     */
    public static void pullFromAdjacentInventories(CenterContext context) {
        MagicCenterBlockEntity center = context.center();
        if (center.getFuelSlot().getStackInSlot(0).m_41613_() >= center.getFuelSlot().getSlotLimit(0)) {
            return;
        }
        for (Direction direction : Direction.values()) {
            BlockPos adjacentPos = context.pos().m_121945_(direction);
            BlockEntity adjacent = context.level().m_7702_(adjacentPos);
            if (adjacent == null) continue;
            IItemHandler handler = adjacent.getCapability(ForgeCapabilities.ITEM_HANDLER, direction.m_122424_()).orElse(null);
            if (handler == null) continue;

            for (int slot = 0; slot < handler.getSlots(); slot++) {
                // Only a simulated extraction of up to 64 items is used here, so slots holding
                // anything other than a spirit stone are never touched for real.
                ItemStack simulated = handler.extractItem(slot, 64, true);
                if (simulated.m_41619_() || !ModItems.isSpiritStone(simulated.m_41720_())) continue;
                // Only as many stones as the fuel slot would accept are taken out.
                int accepted = simulated.m_41613_() - center.getFuelSlot().insertItem(0, simulated, true).m_41613_();
                if (accepted <= 0) continue;
                ItemStack extracted = handler.extractItem(slot, accepted, false);
                ItemStack remainder = center.getFuelSlot().insertItem(0, extracted, false);
                // Whatever the fuel slot refuses after the real transfer is put back into the slot
                // it came from.
                if (!remainder.m_41619_()) handler.insertItem(slot, remainder, false);
                if (center.getFuelSlot().getStackInSlot(0).m_41613_() >= center.getFuelSlot().getSlotLimit(0)) {
                    return;
                }
            }
        }
    }

    /**
     * Normalizes the radius first. The listed odd radii from 3 to 13 double the cost with each
     * step of 2. Any other normalized radius follows a cubic curve anchored at 13 → 256; for
     * example, 15 gives round(256 × (15/13)³) = round(393.3) = 393.
     */
    public static int baseRadiusCost(int radius) {
        int normalizedRadius = MagicCenterBlockEntity.normalizeRadius(radius);
        return switch (normalizedRadius) {
            case 3 -> 8;
            case 5 -> 16;
            case 7 -> 32;
            case 9 -> 64;
            case 11 -> 128;
            case 13 -> 256;
            default -> (int) Math.round(256.0 * Math.pow(normalizedRadius / 13.0, 3.0));
        };
    }
}
