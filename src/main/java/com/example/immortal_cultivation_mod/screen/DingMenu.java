/*
 * Builds the ding's forging menu in two forms. On the client it sits over an empty container and
 * plain data slots; on the server it sits over the ding block entity, whose values are read live.
 * Slot 0 takes one recipe slip, the next slots take materials in rows of seven, and the last 36
 * slots are the player's inventory and hotbar. While the synced forging flag is set, placing,
 * taking and shift-moving are all blocked, and button 0 asks the ding to start forging. Guidance
 * records are written from slot-change callbacks, and only on the server.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The ding's menu: the jade slip slot, 31 material slots and the player inventory. Temperature,
 * progress, forging flag, target temperature and fire are synced through five data slots.
 */
public class DingMenu extends AbstractContainerMenu {
    public static final int BUTTON_FORGE = 0;
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 216;
    public static final int SLIP_X = 8;
    public static final int SLIP_Y = 40;
    public static final int MATERIAL_X = 44;
    public static final int MATERIAL_Y = 18;
    public static final int MATERIAL_COLUMNS = 7;
    public static final int PLAYER_INV_X = 8;
    public static final int PLAYER_INV_Y = 134;
    public static final int DING_SLOTS = DingBlockEntity.SLOT_COUNT;

    private final Container container;
    private final ContainerData data;
    private final DingBlockEntity ding;

    public DingMenu(int containerId, Inventory inventory) {
        // Used on the client. Contents and the five values arrive from the server through menu
        // syncing, and ding stays null, so the forge button does nothing on this side.
        this(containerId, inventory, new SimpleContainer(DING_SLOTS), new SimpleContainerData(DingBlockEntity.DATA_COUNT), null);
    }

    public DingMenu(int containerId, Inventory inventory, DingBlockEntity ding) {
        // Reads each value from the ding when asked. Writes are dropped because the ding owns
        // these numbers.
        this(containerId, inventory, ding, new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return ding.data(index);
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DingBlockEntity.DATA_COUNT;
            }
        }, ding);
    }

    private DingMenu(int containerId, Inventory inventory, Container container, ContainerData data, DingBlockEntity ding) {
        super(ModScreens.DING.get(), containerId);
        // Both checks throw if the container or the data hold fewer entries than the menu lays
        // out.
        m_38869_(container, DING_SLOTS);
        m_38886_(data, DingBlockEntity.DATA_COUNT);
        this.container = container;
        this.data = data;
        this.ding = ding;
        // Paired with m_5785_ in m_6877_, which closes the container again when the menu is
        // removed.
        container.m_5856_(inventory.f_35978_);
        m_38897_(new Slot(container, DingBlockEntity.SLIP_SLOT, SLIP_X, SLIP_Y) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                // Only an item that ForgingSystem.recipe recognises fits, and only while not
                // forging. The slot holds one item at a time.
                return !forging() && ForgingSystem.recipe(stack) != null;
            }

            @Override
            public int m_6641_() {
                return 1;
            }

            @Override
            public boolean m_8010_(Player player) {
                return !forging();
            }

            @Override
            public void m_6654_() {
                super.m_6654_();
                // m_6657_ requires an item in the slot, so clearing the slot records nothing. The
                // ServerPlayer check keeps guidance off the client copy.
                if (inventory.f_35978_ instanceof ServerPlayer player && m_6657_()) {
                    DaoGuidanceSystem.record(player, "forge_mold");
                    DaoGuidanceSystem.record(player, "read_recipe_slip");
                }
            }
        });
        for (int slot = 1; slot < DING_SLOTS; slot++) {
            // Material slots count from 0 for layout. Slot 9 gives index 8, which is column 1 and
            // row 1, so it sits at x 62, y 36.
            int index = slot - 1;
            m_38897_(new Slot(container, slot, MATERIAL_X + index % MATERIAL_COLUMNS * 18,
                    MATERIAL_Y + index / MATERIAL_COLUMNS * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return !forging();
                }

                @Override
                public boolean m_8010_(Player player) {
                    return !forging();
                }

                @Override
                public void m_6654_() {
                    super.m_6654_();
                    // Guidance is recorded only for forge or purity materials. Other items can
                    // still be placed here.
                    if (inventory.f_35978_ instanceof ServerPlayer player && m_6657_()
                            && (ForgingSystem.isForgeMaterial(m_7993_()) || ForgingSystem.isPurityMaterial(m_7993_()))) {
                        DaoGuidanceSystem.record(player, "forge_material");
                    }
                }
            });
        }
        // Inventory indexes 9 to 35 in three rows of nine, 18 pixels apart. Then come hotbar
        // indexes 0 to 8, placed 58 pixels below the first row.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, PLAYER_INV_X + column * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, PLAYER_INV_X + column * 18, PLAYER_INV_Y + 58));
        }
        // Registers the five values for syncing to the client. On the server, each one is read
        // from the ding through the wrapper above.
        m_38884_(data);
    }

    /** True when this menu works the given ding. */
    public boolean usesForge(DingBlockEntity forge) {
        return ding != null && ding == forge;
    }

    public boolean forging() {
        // Index 2 is the forging flag. The others are 0 temperature, 1 progress, 3 target
        // temperature and 4 fire.
        return data.m_6413_(2) != 0;
    }

    public int temperature() {
        return data.m_6413_(0);
    }

    public int progress() {
        return data.m_6413_(1);
    }

    public int targetTemperature() {
        return data.m_6413_(3);
    }

    public boolean hasFire() {
        return data.m_6413_(4) != 0;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the server copy can start forging. The client copy, which has no ding, and any
        // other button id return false.
        if (id == BUTTON_FORGE && ding != null && player instanceof ServerPlayer serverPlayer) {
            return ding.startForging(serverPlayer);
        }
        return false;
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        // Shift-clicking does nothing during a forge, matching the per-slot locks.
        if (slot == null || !slot.m_6657_() || forging()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack result = stack.m_41777_();
        // From a ding slot, items go to the player's slots, filled from the end so the hotbar is
        // tried first. From the player's side, a recipe item goes to the slip slot if it is empty.
        // Anything else, including a recipe item when the slip slot is taken, goes to the material
        // slots.
        if (index < DING_SLOTS) {
            if (!m_38903_(stack, DING_SLOTS, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else if (ForgingSystem.recipe(stack) != null && !f_38839_.get(0).m_6657_()) {
            if (!m_38903_(stack, 0, 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 1, DING_SLOTS, false)) {
            return ItemStack.f_41583_;
        }
        // The returned copy shows the stack as it was before the move. A stack that moved fully
        // leaves its slot emptied.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return result;
    }
}
