/*
 * Ingredient menu opened for an alchemy formula at a given block position. Nine ingredient slots
 * accept only registered alchemy plants, a tenth slot refuses all placement, and the player's
 * inventory follows. The menu stays valid only for its owner, and on the server only while the
 * block at the position still passes isFurnace and the player is within range. inputs() reads the
 * nine ingredient slots into per-plant counts. Closing the menu on the server hands all ten
 * container slots back to the player.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Furnace-backed ingredient container. Closing always returns every ingredient to the player. */
public final class AlchemyMenu extends AbstractContainerMenu {
    /**
     * Indices 0–8 hold ingredients and index 9 is the slot players cannot place into.
     */
    public final SimpleContainer ingredients = new SimpleContainer(10);
    public final String formulaId;
    private final BlockPos furnace;
    private final Player owner;

    public AlchemyMenu(int id, Inventory inventory, BlockPos furnacePos, String formulaId) {
        super((MenuType) AlchemyContent.MENU.get(), id);
        owner = inventory.f_35978_;
        // Stores an immutable copy of the position, so later changes to the caller's object cannot
        // move the checked block.
        furnace = furnacePos.m_7949_();
        this.formulaId = formulaId;
        AlchemyChemistry.formula(formulaId);
        for (int index = 0; index < 9; index++) {
            // Lays the nine slots out as a 3×3 grid with 18-pixel spacing; for example, index 4
            // lands at (46, 60).
            m_38897_(new Slot(ingredients, index, 28 + index % 3 * 18, 42 + index / 3 * 18) {
                @Override public boolean m_5857_(ItemStack stack) { return plantId(stack) != null; }
            });
        }
        m_38897_(new Slot(ingredients, 9, 132, 60) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
        });
        // Menu slot indices are 0–8 for ingredients, 9 for the locked slot, 10–36 for the main
        // inventory and 37–45 for the hotbar.
        addInventory(inventory, 8, 164);
    }

    private void addInventory(Inventory inventory, int startX, int startY) {
        // Adds inventory slots 9–35 in three rows, then hotbar slots 0–8 on a row 58 pixels below
        // the start.
        for (var row = 0; row < 3; row++) for (var column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column + row * 9 + 9, startX + column * 18, startY + row * 18));
        }
        for (var column = 0; column < 9; column++) m_38897_(new Slot(inventory, column, startX + column * 18, startY + 58));
    }

    /**
     * Returns the registry path only when the item is in the mod namespace and is listed in
     * AlchemyChemistry.PLANTS. Empty stacks and any other item give null.
     */
    public static String plantId(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return key.m_135827_().equals("immortal_cultivation_mod") && AlchemyChemistry.PLANTS.containsKey(key.m_135815_())
                ? key.m_135815_() : null;
    }

    public static boolean isFurnace(Level level, BlockPos position) {
        return level.m_8055_(position).m_60713_(Blocks.f_50094_);
    }

    @Override
    public boolean m_6875_(Player player) {
        // On the client only ownership is checked. The server also requires the block check to
        // pass and the squared distance to the block centre to be at most 64, i.e. within 8
        // blocks.
        return player == owner && (player.m_9236_().f_46443_
                || AlchemyMenu.isFurnace(player.m_9236_(), furnace) && player.m_20238_(furnace.m_252807_()) <= 64);
    }

    /**
     * A TreeMap keeps the counts sorted by plant id. Empty slots are skipped, but a single
     * non-plant stack turns the whole result into an empty map.
     */
    public Map<String, Integer> inputs() {
        Map<String, Integer> counts = new TreeMap<>();
        for (var index = 0; index < 9; index++) {
            ItemStack stack = ingredients.m_8020_(index);
            if (stack.m_41619_()) continue;
            String key = plantId(stack);
            if (key == null) return Map.of();
            counts.merge(key, stack.m_41613_(), Integer::sum);
        }
        return counts;
    }

    @Override
    public boolean m_6366_(Player player, int button) { return false; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indices, or a menu that is no longer valid, move nothing.
        if (index < 0 || index >= f_38839_.size() || !m_6875_(player)) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Stacks from indices below 10 go to the player inventory, filled from the hotbar end.
        // Inventory items go only into ingredient slots 0–8, and only if they are plants.
        if (index < 10) {
            if (!m_38903_(stack, 10, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (plantId(stack) == null || !m_38903_(stack, 0, 9, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is cleared; otherwise it is only marked changed.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        slot.m_142406_(player, stack);
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Runs on the server only. Every container slot, including index 9, is given back to the
        // player.
        if (!player.m_9236_().f_46443_) m_150411_(player, ingredients);
    }
}
