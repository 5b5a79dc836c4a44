/*
 * Keeps each player's outer-system state as a compound under ROOT_TAG in the player's persistent
 * data, and manages the Curios "system" slot that holds the SYSTEM item. read hands out a copy and
 * save stores a copy, so callers edit a detached tag and must call save to keep changes; copy
 * carries the state to a replacement player. ensureSlot and removeSlot add or remove one permanent
 * slot modifier whose UUID is derived from a fixed resource location, so repeated calls neither
 * stack nor miss it. type prefers the equipped item's type over the stored TYPE string.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class OuterSystemData {
    public static final String ROOT_TAG = "ImmortalCultivationOuterSystem";
    public static final String EVER_BOUND = "EverBound";
    public static final String PICKUP_BOUND = "PickupBound";
    public static final String DESTROYED = "Destroyed";
    public static final String TYPE = "Type";
    public static final String PREVIOUS_TYPE = "PreviousType";
    public static final String DEBUG_TYPE = "DebugType";
    public static final String BOOT_SHOWN = "BootShown";
    public static final String QUEST = "Quest";

    private static final ResourceLocation SYSTEM_SLOT_MODIFIER = new ResourceLocation("immortal_cultivation_mod", "outer_system_slot");

    private OuterSystemData() {
    }

    /**
     * Edits to the returned tag are lost unless passed back to save.
     */
    public static CompoundTag read(Player player) {
        return player.getPersistentData().m_128441_(ROOT_TAG)
                ? player.getPersistentData().m_128469_(ROOT_TAG).m_6426_()
                : new CompoundTag();
    }

    public static void save(Player player, CompoundTag state) {
        // Storing a copy keeps later edits to the caller's tag out of the saved data.
        player.getPersistentData().m_128365_(ROOT_TAG, state.m_6426_());
    }

    /**
     * If the original has no state, the replacement keeps whatever it already had.
     */
    public static void copy(Player original, Player replacement) {
        if (original.getPersistentData().m_128441_(ROOT_TAG)) {
            replacement.getPersistentData().m_128365_(ROOT_TAG, original.getPersistentData().m_128469_(ROOT_TAG).m_6426_());
        }
    }

    /**
     * Empty when the player has no Curios inventory, no "system" slot type, or no SYSTEM item in
     * any of its slots.
     */
    public static Optional<ItemStack> equipped(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.getStacksHandler("system"))
                .flatMap(handler -> {
                    IDynamicStackHandler stacks = handler.getStacks();
                    for (int slot = 0; slot < stacks.getSlots(); slot++) {
                        ItemStack stack = stacks.getStackInSlot(slot);
                        if (stack.m_150930_(ModItems.SYSTEM.get())) {
                            return Optional.of(stack);
                        }
                    }
                    return Optional.empty();
                });
    }

    public static void ensureSlot(Player player) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler -> {
            boolean present = handler.getModifiers().get("system").stream()
                    .anyMatch(modifier -> SYSTEM_SLOT_MODIFIER.equals(AttributeBridge.resourceId(modifier)));
            if (!present) {
                // nameUUIDFromBytes on the same string yields the same UUID on every call, which
                // is what removeSlot relies on to remove this modifier.
                handler.addPermanentSlotModifier("system",
                        UUID.nameUUIDFromBytes(SYSTEM_SLOT_MODIFIER.toString().getBytes(StandardCharsets.UTF_8)),
                        SYSTEM_SLOT_MODIFIER.toString(), 1.0D, AttributeModifier.Operation.ADDITION);
                handler.processSlots();
            }
        });
    }

    public static boolean equip(Player player, ItemStack stack) {
        // A one-element array lets the lambda report success back to this method.
        boolean[] equipped = {false};
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler -> handler.getStacksHandler("system").ifPresent(stacksHandler -> {
            // Only slot 0 is used, and only when it is empty; otherwise nothing is equipped and
            // false is returned.
            if (stacksHandler.getStacks().getSlots() <= 0 || !stacksHandler.getStacks().getStackInSlot(0).m_41619_()) {
                return;
            }
            // A single-item copy is equipped; this method does not shrink the passed stack.
            handler.setEquippedCurio("system", 0, stack.m_255036_(1));
            equipped[0] = true;
        }));
        return equipped[0];
    }

    public static void removeEquipped(Player player) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler -> handler.getStacksHandler("system").ifPresent(stacksHandler -> {
            // Every slot holding a SYSTEM item is cleared, not just the first.
            for (int slot = 0; slot < stacksHandler.getStacks().getSlots(); slot++) {
                if (stacksHandler.getStacks().getStackInSlot(slot).m_150930_(ModItems.SYSTEM.get())) {
                    handler.setEquippedCurio("system", slot, ItemStack.f_41583_);
                }
            }
        }));
    }

    public static void removeSlot(Player player) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler -> {
            boolean present = handler.getModifiers().get("system").stream()
                    .anyMatch(modifier -> SYSTEM_SLOT_MODIFIER.equals(AttributeBridge.resourceId(modifier)));
            if (present) {
                handler.removeSlotModifier("system", UUID.nameUUIDFromBytes(SYSTEM_SLOT_MODIFIER.toString().getBytes(StandardCharsets.UTF_8)));
                handler.processSlots();
            }
        });
    }

    public static OuterSystemType type(Player player) {
        Optional<ItemStack> equipped = equipped(player);
        if (equipped.isPresent()) {
            return OuterSystemItem.getType(equipped.get());
        }
        // With no stored TYPE the empty string reaches byId and resolves to KILL_GROWTH.
        return OuterSystemType.byId(read(player).m_128461_(TYPE));
    }
}
