/*
 * Holds one weapon in a single-item slot beside the player's inventory and applies debug edits to
 * it: a tier step, restriction-layer changes or a durability repair. Access requires
 * ModItems.DEBUG_STAT_EDITOR to be held in either of the two hand stacks checked by authorized().
 * Closing the menu gives the weapon back once, and returned then makes m_6875_ reject the player
 * so further edits stop.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DebugWeaponEditorMenu extends AbstractContainerMenu {
    private final SimpleContainer weapon = new SimpleContainer(1);
    private boolean returned;

    public DebugWeaponEditorMenu(int id, Inventory inventory) {
        super(ModScreens.DEBUG_WEAPON_EDITOR.get(), id);
        // Menu slot 0 takes only items WeaponRestrictionSystem treats as weapons, at most one at a
        // time.
        this.m_38897_(new Slot(weapon, 0, 14, 61) {
            @Override public boolean m_5857_(ItemStack stack) { return WeaponRestrictionSystem.isWeapon(stack); }
            @Override public int m_6641_() { return 1; }
        });
        for (int y = 0; y < 3; y++) {
            // Menu slots 1 to 27 map to inventory indices 9 to 35 in three rows, and slots 28 to
            // 36 map to the hotbar indices 0 to 8.
            for (int x = 0; x < 9; x++) this.m_38897_(new Slot(inventory, x + y * 9 + 9, 79 + x * 18, 238 + y * 18));
        }
        for (int x = 0; x < 9; x++) this.m_38897_(new Slot(inventory, x, 79 + x * 18, 298));
    }

    public static boolean authorized(Player player) {
        return player.m_21205_().m_150930_(ModItems.DEBUG_STAT_EDITOR.get())
                || player.m_21206_().m_150930_(ModItems.DEBUG_STAT_EDITOR.get());
    }

    public ItemStack weapon() { return weapon.m_8020_(0); }

    public void edit(Player player, int operation, int type, int amount) {
        // The edit is dropped when the level's f_46443_ flag is set, when the player's f_36096_ is
        // not this menu, or when access has lapsed.
        if (player.m_9236_().f_46443_ || player.f_36096_ != this || !this.m_6875_(player)) return;
        ItemStack stack = weapon();
        if (!WeaponRestrictionSystem.isWeapon(stack) || WeaponTribulation.active(stack)) return;
        switch (operation) {
            case 0 -> WeaponRestrictionSystem.debugSetTier(stack,
                    WeaponRestrictionSystem.tier(stack) + GameApi.clamp(amount, -1, 1));
            case 1 -> {
                WeaponRestrictionSystem.RestrictionType[] types = WeaponRestrictionSystem.RestrictionType.values();
                // The type index comes straight from the caller, so it is checked against
                // RestrictionType.values() before use.
                if (type < 0 || type >= types.length) return;
                WeaponRestrictionSystem.debugAdjustLayers(stack, types[type], amount);
            }
            case 2 -> {
                if (!stack.m_41763_()) return;
                // Repair reduces damage by the amount clamped to 1..max damage and never goes
                // below 0; damage 50 with amount 200 and max 100 subtracts 100 and ends at 0.
                stack.m_41721_(Math.max(0, stack.m_41773_() - GameApi.clamp(amount, 1, stack.m_41776_())));
            }
            default -> { return; }
        }
        // Changes are marked and broadcast only after an operation that actually ran; rejected or
        // unknown operations return before this point.
        weapon.m_6596_();
        m_38946_();
    }

    @Override public boolean m_6875_(Player player) { return !returned && authorized(player); }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // The flag makes the weapon return happen only once, and only where f_46443_ is false.
        if (!returned && !player.m_9236_().f_46443_) {
            returned = true;
            this.m_150411_(player, weapon);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), original = stack.m_41777_();
        // Shift-clicking the weapon slot moves its item into the inventory slots, searching in
        // reverse order; from the inventory, only weapons move, and only into slot 0. A failed
        // move returns an empty stack, and a successful one returns a copy of the stack before the
        // move.
        if (index == 0) {
            if (!this.m_38903_(stack, 1, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!WeaponRestrictionSystem.isWeapon(stack) || !this.m_38903_(stack, 0, 1, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        slot.m_142406_(player, stack);
        return original;
    }
}
