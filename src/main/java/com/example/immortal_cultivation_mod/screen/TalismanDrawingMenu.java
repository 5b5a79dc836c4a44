/*
 * Builds the talisman drawing table's menu: four table slots at fixed points in a 480 by 344
 * layout, then the player's 27 main and 9 hotbar slots, plus four data values. The table
 * constructor reads those values from the table on each query and forwards drawing requests and
 * close events to it. The client constructor creates its own four-slot container and four-value
 * data with no table, so the forwarding methods do nothing there. Shift-click moves route items by
 * type between the table slots and the player sections.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanMaterialItem;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Container state for the in-world talisman drawing interface. */
public final class TalismanDrawingMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 480;
    public static final int IMAGE_HEIGHT = 344;
    public static final int FORMULA_X = 402;
    public static final int FORMULA_Y = 72;
    public static final int PAPER_X = 366;
    public static final int PAPER_Y = 104;
    public static final int INK_X = 438;
    public static final int INK_Y = 104;
    public static final int OUTPUT_X = 402;
    public static final int OUTPUT_Y = 140;
    public static final int PLAYER_INV_X = 159;
    public static final int PLAYER_INV_Y = 258;

    private final Container container;
    private final ContainerData data;
    private final TalismanDrawingTableBlockEntity table;

    /** Client-side menu backed by local placeholder containers. */
    public TalismanDrawingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(4), new SimpleContainerData(4), null);
    }

    /** Opens the menu for a specific workbench block entity. */
    public TalismanDrawingMenu(int containerId, Inventory inventory, TalismanDrawingTableBlockEntity table) {
        // The table serves as both the item container and the source of the four data values.
        this(containerId, inventory, table, new ContainerData() {
            /** Returns the current value of one synchronized field by index. */
            @Override
            public int m_6413_(int index) {
                return table.data(index);
            }

            /** Values are owned by the table; writes are ignored. */
            @Override
            public void m_8050_(int index, int value) {
            }

            /** Returns the total count of synchronized fields exposed by this menu. */
            @Override
            public int m_6499_() {
                return 4;
            }
        }, table);
    }

    private TalismanDrawingMenu(int containerId, Inventory inventory, Container container, ContainerData data, TalismanDrawingTableBlockEntity table) {
        super((MenuType) ModScreens.TALISMAN_DRAWING.get(), containerId);
        this.container = container;
        this.data = data;
        this.table = table;
        // Slots are added in this order, so menu index 0 is the formula (container slot 3), 1 is
        // paper, 2 is ink and 3 is the output; formulaId and m_7648_ depend on these indices.
        m_38897_(new Slot(container, 3, FORMULA_X, FORMULA_Y) {
            @Override public boolean m_5857_(ItemStack stack) {
                // Accepts only formula items whose recipe id resolves in TalismanRecipes, and
                // holds one at a time.
                return stack.m_41720_() instanceof TalismanFormulaItem && TalismanRecipes.byId(TalismanFormulaItem.recipeId(stack)) != null;
            }
            @Override public int m_6641_() { return 1; }
        });
        m_38897_(new Slot(container, 0, PAPER_X, PAPER_Y) {
            @Override public boolean m_5857_(ItemStack stack) { return TalismanMaterialItem.isPaper(stack); }
        });
        m_38897_(new Slot(container, 1, INK_X, INK_Y) {
            @Override public boolean m_5857_(ItemStack stack) { return TalismanMaterialItem.isInk(stack); }
        });
        m_38897_(new Slot(container, 2, OUTPUT_X, OUTPUT_Y) {
            // Rejects every insertion, so items can only be taken out of the output.
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public int m_6641_() { return 16; }
        });
        // Menu indices 4 to 30 are inventory slots 9 to 35, in three rows 18 pixels apart.
        for (int row = 0; row < 3; ++row) for (int column = 0; column < 9; ++column)
            m_38897_(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
        // Menu indices 31 to 39 are the hotbar, inventory slots 0 to 8, drawn 58 pixels below the
        // first main row.
        for (int column = 0; column < 9; ++column) m_38897_(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        m_38884_(data);
    }

    /** Reads the recipe id of the formula in the first menu slot. */
    public String formulaId() {
        // Menu slot 0 is the formula slot because of the order slots were added in the
        // constructor.
        return TalismanFormulaItem.recipeId(GameApi.getFirst(f_38839_).m_7993_());
    }
    /** Passes a drawing attempt to the table's server-side logic. */
    public void submit(Player player, String recipeId, List<Integer> trace, int qiControl, boolean instant) {
        // Acts only on the server side of a table-backed menu; otherwise the call is ignored.
        if (table != null && player instanceof ServerPlayer serverPlayer) table.draw(serverPlayer, recipeId, trace, qiControl, instant);
    }

    public void beginDrawing(ServerPlayer player, String recipeId) {
        if (table != null) table.beginDrawing(player, recipeId);
    }

    public void cancelDrawing(ServerPlayer player) {
        if (table != null) table.cancelDrawing(player);
    }

    public int resultNonce() { return data.m_6413_(0); }
    public int result() { return data.m_6413_(1); }
    public int accuracy() { return data.m_6413_(2); }
    public int quality() { return data.m_6413_(3); }

    /** Keeps the menu open while the container is still usable by the player. */
    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }
    /**
     * Closing the menu also cancels any drawing this player has in progress at the table.
     */
    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        if (table != null && player instanceof ServerPlayer serverPlayer) table.cancelDrawing(serverPlayer);
    }

    /** Moves table items to the player, and player items into the matching table slot or across inventory sections. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Example: shift-clicking ink from hotbar index 35 skips the formula and paper checks and
        // merges into menu index 2; an unrelated item moves between the main inventory (4 to 30)
        // and the hotbar (31 to 39).
        Slot slot = f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack source = slot.m_7993_();
        ItemStack original = source.m_41777_();
        if (index < 4) {
            // Items leaving a table slot go to the player range, with the true flag filling from
            // its end, so the hotbar is tried first.
            if (!m_38903_(source, 4, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (source.m_41720_() instanceof TalismanFormulaItem) {
            if (!m_38903_(source, 0, 1, false)) return ItemStack.f_41583_;
        } else if (TalismanMaterialItem.isPaper(source)) {
            if (!m_38903_(source, 1, 2, false)) return ItemStack.f_41583_;
        } else if (TalismanMaterialItem.isInk(source)) {
            if (!m_38903_(source, 2, 3, false)) return ItemStack.f_41583_;
        } else if (index < 31) {
            if (!m_38903_(source, 31, 40, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(source, 4, 31, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied slot is cleared, otherwise marked changed; an empty return means nothing
        // could move.
        if (source.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        return original;
    }
}
