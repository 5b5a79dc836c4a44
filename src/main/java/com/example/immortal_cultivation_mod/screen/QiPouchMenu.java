/*
 * Backs a pouch item whose contents are a five-layer floor volume of placed items plus a paged
 * view over chests stored inside it. The slot list has three ranges: 4,500 hidden floor-cell slots
 * whose menu index equals their volume cell, 180 visible chest slots, then 36 player-inventory
 * slots. Quick-move and button handling both branch on these ranges. Six synced view-data values
 * hold the side length, tab, chest page, page count, chest count and visible chest slots, and the
 * menu and both inner containers share them. On the server the inner containers write through to
 * QiPouchWorld or to the stored chests and read the results back into local mirrors; on the client
 * they only store what is set on them.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class QiPouchMenu extends AbstractContainerMenu implements QiPouchStorage.OpenPouchAccess {

    public static final int ROWS = 30;

    public static final int COLUMNS = 30;

    /**
     * Five layers of ROWS × COLUMNS cells: 5 × 30 × 30 = 4,500, so floor slots take menu indices 0
     * to 4,499.
     */
    public static final int SLOT_COUNT = 4_500;

    public static final int CHEST_COLUMNS = 18;

    public static final int CHEST_ROWS = 10;

    /**
     * 18 × 10 = 180 visible chest slots, at menu indices 4,500 to 4,679.
     */
    public static final int CHEST_SLOT_COUNT = CHEST_COLUMNS * CHEST_ROWS;

    public static final int CHEST_SLOT_START = SLOT_COUNT;

    /**
     * Equals 4,680; the 27 main-inventory slots start here, followed by the 9 hotbar slots, which
     * end at 4,715.
     */
    public static final int PLAYER_SLOT_START = CHEST_SLOT_START + CHEST_SLOT_COUNT;

    public static final int CHEST_X = 31;

    public static final int CHEST_Y = 82;

    public static final int PLAYER_X = 394;

    public static final int PLAYER_Y = 111;

    public static final int HOTBAR_Y = 177;

    // Button ids are split into ranges: interact, remove, place (cell + direction), cycle direction, tabs.
    public static final int INTERACT_BUTTON_BASE = 0;

    /**
     * Remove ids run from 5,000 to 9,499, one per cell.
     */
    public static final int REMOVE_BUTTON_BASE = 5_000;

    /**
     * Place ids run from 10,000 to 27,999, which is 4,500 cells times four directions.
     */
    public static final int PLACE_BUTTON_BASE = 10_000;

    public static final int PLACE_DIRECTION_COUNT = 4;
    /**
     * Cycle ids run from 30,000 to 34,499, one per cell.
     */
    public static final int CYCLE_DIRECTION_BUTTON_BASE = 30_000;

    public static final int BUILD_TAB_BUTTON = 40_000;
    public static final int CHEST_TAB_BUTTON = 40_001;
    public static final int CHEST_PREVIOUS_BUTTON = 40_002;
    public static final int CHEST_NEXT_BUTTON = 40_003;
    /**
     * These are indices into the six-entry view data, and both inner containers read the same
     * entries, so they must stay within the size given to SimpleContainerData.
     */
    private static final int DATA_SIDE = 0;
    private static final int DATA_TAB = 1;
    private static final int DATA_CHEST_PAGE = 2;
    private static final int DATA_CHEST_PAGES = 3;
    private static final int DATA_CHEST_COUNT = 4;
    private static final int DATA_CHEST_VISIBLE_SLOTS = 5;
    private static final int TAB_BUILD = 0;
    private static final int TAB_CHESTS = 1;
    // Floor slots are placed far off-screen; the screen draws the floor grid itself.
    private static final int HIDDEN_FLOOR_SLOT_X = -10_000;

    private static final int HIDDEN_FLOOR_SLOT_Y = -10_000;

    /**
     * The pouch being viewed. The inner containers and the inventory slots keep this same stack
     * reference, and sharing that reference is one of the two ways the open pouch is recognised.
     */
    private final ItemStack pouchStack;

    private final QiPouchContainer pouchContainer;
    private final PouchChestContainer chestContainer;
    private final ContainerData viewData;

    /**
     * Counts broadcasts, so the full-volume reload runs only on every second call and the chest
     * page rebuild only on every tenth.
     */
    private int refreshTicker;

    /**
     * Takes the pouch from findPouch. If no pouch is found, the menu runs over an empty stack,
     * which makes both inner containers skip their world reads and makes the validity check fail.
     */
    public QiPouchMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, findPouch(playerInventory.f_35978_));
    }

    public QiPouchMenu(int containerId, Inventory playerInventory, ItemStack pouchStack) {
        super(ModScreens.QI_POUCH.get(), containerId);

        this.pouchStack = pouchStack;
        this.viewData = new SimpleContainerData(6);
        this.viewData.m_8050_(DATA_SIDE, QiPouchWorld.side(pouchStack));
        // Seeding the tab from the pouch makes it reopen on the tab last chosen. The chest entries
        // stay zero until the chest container's first refresh fills them.
        this.viewData.m_8050_(DATA_TAB,
                QiPouchStorage.opensOnChestTab(pouchStack) ? TAB_CHESTS : TAB_BUILD);
        this.pouchContainer = new QiPouchContainer(pouchStack, playerInventory.f_35978_, viewData);
        this.chestContainer = new PouchChestContainer(pouchStack, playerInventory.f_35978_, viewData);

        // Floor slots are added in the same layer, row, column order that volumeCell uses, so a
        // floor slot's menu index equals its cell index; quick-move relies on this when it passes
        // the index to removeWorldItem.
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    int cell = volumeCell(layer, row, column);
                    m_38897_(new PouchSlot(this.pouchContainer, cell,
                            HIDDEN_FLOOR_SLOT_X - column * 18,
                            HIDDEN_FLOOR_SLOT_Y - (row + layer * ROWS) * 18));
                }
            }
        }

        // The chest grid is row-major: chest slot = column + row × 18, drawn in 18-pixel steps
        // from CHEST_X and CHEST_Y.
        for (int row = 0; row < CHEST_ROWS; row++) {
            for (int column = 0; column < CHEST_COLUMNS; column++) {
                int chestSlot = column + row * CHEST_COLUMNS;
                m_38897_(new PouchChestSlot(this.chestContainer, chestSlot,
                        CHEST_X + column * 18, CHEST_Y + row * 18));
            }
        }

        // Main-inventory container indices 9 to 35 are added before the hotbar indices 0 to 8, so
        // within the player range the hotbar comes last.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new PouchInventorySlot(playerInventory, column + row * 9 + 9,
                        PLAYER_X + column * 18, PLAYER_Y + row * 18, pouchStack));
            }
        }

        for (int column = 0; column < 9; column++) {
            this.m_38897_(new PouchInventorySlot(playerInventory, column, PLAYER_X + column * 18, HOTBAR_Y, pouchStack));
        }
        // Registers the view data so its six values are synchronised to the client along with the
        // slots.
        m_38884_(viewData);

        if (playerInventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            DaoGuidanceSystem.discover(serverPlayer, "storage_equipment");
            DaoGuidanceSystem.record(serverPlayer, "open_pouch");
        }
    }

    /**
     * Clamped to 2 to 30, so a zero or out-of-range value still gives a usable grid;
     * QiPouchContainer.side clamps the same way.
     */
    public int side() {
        return Math.max(2, Math.min(30, viewData.m_6413_(DATA_SIDE)));
    }

    public boolean isChestTab() {
        return viewData.m_6413_(DATA_TAB) == TAB_CHESTS;
    }

    public int chestPage() {
        return Math.max(0, viewData.m_6413_(DATA_CHEST_PAGE));
    }

    public int chestPages() {
        // Never below one, so a zero count still shows one page.
        return Math.max(1, viewData.m_6413_(DATA_CHEST_PAGES));
    }

    public int chestCount() {
        return Math.max(0, viewData.m_6413_(DATA_CHEST_COUNT));
    }

    public int chestVisibleSlotCount() {
        // Counts bindings across all pages, not only the current page.
        return Math.max(0, viewData.m_6413_(DATA_CHEST_VISIBLE_SLOTS));
    }

    public void setChestSearch(String query) {
        // The rebuild happens only on the server; the broadcast that follows sends the new page
        // contents out.
        chestContainer.setSearch(query);
        m_38946_();
    }

    /**
     * Example: layer 1, row 2, column 5 gives 900 + 60 + 5 = 965.
     */
    public static int volumeCell(int layer, int row, int column) {
        return layer * ROWS * COLUMNS + row * COLUMNS + column;
    }

    /**
     * Example: 965 / 900 = layer 1.
     */
    public static int layerOf(int volumeCell) {
        return volumeCell / (ROWS * COLUMNS);
    }

    /**
     * Example: 965 mod 900 = 65, which validCell splits into row 2, column 5.
     */
    public static int layerCellOf(int volumeCell) {
        return Math.floorMod(volumeCell, ROWS * COLUMNS);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Uses the floor container's check, which on the server also requires the player to still
        // carry a pouch with the same id.
        return pouchContainer.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        if (index < SLOT_COUNT) {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return ItemStack.f_41583_;
            }

            // Because the menu index equals the cell index in this range, the index is passed
            // straight to the world removal.
            ItemStack removed = pouchContainer.removeWorldItem(index);
            if (removed.m_41619_()) {
                return ItemStack.f_41583_;
            }

            // The copy is taken before the move shrinks removed, so result reports the full amount
            // that left the cell.
            ItemStack result = removed.m_41777_();
            // The final true fills from the last player slot backwards, which reaches the hotbar
            // first because it was added last.
            if (!m_38903_(removed, PLAYER_SLOT_START, this.f_38839_.size(), true)) {
                // If nothing fitted, the item goes back into the same cell. If the cell cannot
                // take it back, the player gets it or it is dropped, so the item is never lost.
                if (!pouchContainer.restoreWorldItem(index, result)) {
                    QiPouchStorage.giveOrDrop(serverPlayer, result);
                }
                return ItemStack.f_41583_;
            }

            // After a partial move the rest stays in removed; it goes to the player rather than
            // back into the cell.
            if (!removed.m_41619_()) {
                QiPouchStorage.giveOrDrop(serverPlayer, removed);
            }
            return result;
        }

        ItemStack source = slot.m_7993_();
        ItemStack result = source.m_41777_();

        if (index < PLAYER_SLOT_START) {
            // Chest slots can only be quick-moved while the chest tab shows them.
            if (!isChestTab() || !m_38903_(source, PLAYER_SLOT_START, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
            // A fully consumed stack is emptied through the slot, so the empty stack is written
            // through to the bound chest slot; otherwise the slot is only marked changed.
            if (source.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            return result;
        }

        if (isChestTab()) {
            // The final false fills the chest slots from the first position forward.
            if (!m_38903_(source, CHEST_SLOT_START, PLAYER_SLOT_START, false)) {
                return ItemStack.f_41583_;
            }
            if (source.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            return result;
        }

        // On the build tab only floor items are accepted. The source loses exactly one item, and
        // returning empty stops the shift-click from repeating, so each click places one item.
        if (!QiPouchStorage.isFloorItem(source) || !pouchContainer.placeFirstAvailable(source)) {
            return ItemStack.f_41583_;
        }
        source.m_41774_(1);
        if (source.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (id == BUILD_TAB_BUTTON) {
            viewData.m_8050_(DATA_TAB, TAB_BUILD);
            // Storing the tab on the stack makes the next opening start on the same tab.
            QiPouchStorage.setOpensOnChestTab(pouchStack, false);
            m_38946_();
            return true;
        }

        if (id == CHEST_TAB_BUTTON) {
            viewData.m_8050_(DATA_TAB, TAB_CHESTS);
            QiPouchStorage.setOpensOnChestTab(pouchStack, true);
            // The page is rebuilt before the broadcast so the newly shown tab has current
            // contents.
            chestContainer.refreshPage();
            m_38946_();
            return true;
        }

        // Outside the chest tab, both page ids fall through every range below and end up returning
        // false.
        if (id == CHEST_PREVIOUS_BUTTON && isChestTab()) {
            chestContainer.changePage(-1);
            m_38946_();
            return true;
        }

        if (id == CHEST_NEXT_BUTTON && isChestTab()) {
            chestContainer.changePage(1);
            m_38946_();
            return true;
        }

        // Place ids encode the cell and the placer direction: cell + direction * SLOT_COUNT.
        if (id >= PLACE_BUTTON_BASE && id < PLACE_BUTTON_BASE + SLOT_COUNT * PLACE_DIRECTION_COUNT) {
            // Example: id 24,405 gives data 14,405, cell 14,405 mod 4,500 = 905, and direction
            // index 14,405 / 4,500 = 3, which decodes to east.
            int placementData = id - PLACE_BUTTON_BASE;
            int cell = placementData % SLOT_COUNT;
            Direction placerDirection = decodePlacementDirection(placementData / SLOT_COUNT);
            boolean placed = placeCarriedInCell(cell, placerDirection);
            if (placed) DaoGuidanceSystem.record(serverPlayer, "pouch_place");
            return placed;
        }

        if (id >= REMOVE_BUTTON_BASE && id < REMOVE_BUTTON_BASE + SLOT_COUNT) {
            boolean removed = removeCell(serverPlayer, id - REMOVE_BUTTON_BASE);
            if (removed) DaoGuidanceSystem.record(serverPlayer, "pouch_remove");
            return removed;
        }

        if (id >= CYCLE_DIRECTION_BUTTON_BASE && id < CYCLE_DIRECTION_BUTTON_BASE + SLOT_COUNT) {
            int cell = id - CYCLE_DIRECTION_BUTTON_BASE;
            // Cells are passed to QiPouchWorld as a layer and a layer-local cell.
            boolean changed = QiPouchWorld.cycleDirection(pouchStack, serverPlayer, layerOf(cell), layerCellOf(cell));
            if (changed) {
                pouchContainer.refreshFromWorld();
                m_38946_();
            }
            return changed;
        }

        // The remaining ids are interact ids; the interact base is zero, so the id is the cell
        // itself.
        if (id < INTERACT_BUTTON_BASE || id >= SLOT_COUNT) {
            return false;
        }

        int cell = id - INTERACT_BUTTON_BASE;
        return QiPouchWorld.openCell(pouchStack, serverPlayer, layerOf(cell), layerCellOf(cell));
    }

    /**
     * Places one item from the cursor stack into a cell with the given facing. The cursor is
     * reduced only after QiPouchWorld reports a placed item, and an emptied cursor is replaced by
     * the empty stack.
     */
    private boolean placeCarriedInCell(int cell, Direction placerDirection) {
        ItemStack carried = m_142621_();
        if (carried.m_41619_() || !QiPouchStorage.isFloorItem(carried)) {
            return false;
        }

        ItemStack placed = pouchContainer.placeWorldItem(cell, carried, placerDirection);
        if (placed.m_41619_()) {
            return false;
        }
        carried.m_41774_(1);
        m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
        return true;
    }

    private static Direction decodePlacementDirection(int index) {
        // floorMod keeps the index in 0 to 3. The decoded order runs south, west, north, east, and
        // place ids that pass the range check always give 0 to 3.
        return switch (Math.floorMod(index, PLACE_DIRECTION_COUNT)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    private boolean removeCell(ServerPlayer player, int cell) {
        // The whole cell content goes to the player's inventory or is dropped. An empty or invalid
        // cell reports false, so the caller records no guidance event.
        ItemStack removed = pouchContainer.removeWorldItem(cell);
        if (removed.m_41619_()) {
            return false;
        }

        QiPouchStorage.giveOrDrop(player, removed);
        return true;
    }

    @Override
    public void m_38946_() {
        if (++refreshTicker % 2 == 0) {
            pouchContainer.refreshFromWorld();
        }
        if (refreshTicker % 10 == 0) {
            chestContainer.refreshPage();
        }
        super.m_38946_();
    }

    @Override
    public UUID pouchId() {
        return QiPouchStorage.pouchId(pouchStack);
    }

    @Override
    public boolean insertRecalled(ItemStack artifact, ServerPlayer owner) {
        boolean inserted = QiPouchWorld.insertArtifact(pouchStack, owner, artifact);
        if (inserted) pouchContainer.refreshFromWorld();
        return inserted;
    }

    public boolean isFloorSlot(Slot slot) {
        return slot != null && slot.f_40219_ >= 0 && slot.f_40219_ < SLOT_COUNT;
    }

    public boolean isActiveCell(int cell) {
        // True only for cells inside the current side length.
        return pouchContainer.validCell(cell);
    }

    /**
     * The search order is main hand, off hand, then the main inventory list from its first entry,
     * and the first pouch found wins, so a held pouch is chosen over one in the inventory.
     */
    private static ItemStack findPouch(Player player) {
        ItemStack main = player.m_21205_();
        if (main.m_150930_(ModItems.QI_POUCH.get())) {
            return main;
        }

        ItemStack offHand = player.m_21206_();
        if (offHand.m_150930_(ModItems.QI_POUCH.get())) {
            return offHand;
        }

        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.QI_POUCH.get())) {
                return stack;
            }
        }

        return ItemStack.f_41583_;
    }

    /**
     * A floor cell holds at most one item. An item can be placed only into an empty cell inside
     * the current side length, and only if QiPouchStorage counts it as a floor item.
     */
    private static final class PouchSlot extends Slot {

        private final QiPouchContainer pouch;

        PouchSlot(QiPouchContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
            pouch = container;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return pouch.validCell(f_40219_)
                    && m_7993_().m_41619_()
                    && QiPouchStorage.isFloorItem(stack);
        }

        @Override
        public int m_6641_() {
            return 1;
        }

        @Override
        public int m_5866_(ItemStack stack) {
            return 1;
        }
    }

    /**
     * A chest view slot is inactive on the build tab or when its page position has no binding, and
     * an inactive slot refuses both placing and taking.
     */
    private static final class PouchChestSlot extends Slot {
        private final PouchChestContainer chests;
        private final int chestSlot;

        PouchChestSlot(PouchChestContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
            chests = container;
            chestSlot = slot;
        }

        @Override
        public boolean m_6659_() {
            return chests.isSlotActive(chestSlot);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return m_6659_() && chests.m_7013_(chestSlot, stack);
        }

        @Override
        public boolean m_8010_(Player player) {
            return m_6659_() && super.m_8010_(player);
        }
    }

    /**
     * An inventory slot that refuses to give up or accept the pouch currently open, so the viewed
     * pouch cannot be moved while its menu is open.
     */
    private static final class PouchInventorySlot extends Slot {

        private final ItemStack openedPouch;

        PouchInventorySlot(Inventory inventory, int slot, int x, int y, ItemStack openedPouch) {
            super(inventory, slot, x, y);
            this.openedPouch = openedPouch;
        }

        @Override
        public boolean m_8010_(Player player) {
            return !isOpenedPouch(m_7993_()) && super.m_8010_(player);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return !isOpenedPouch(stack) && super.m_5857_(stack);
        }

        private boolean isOpenedPouch(ItemStack stack) {
            if (!stack.m_150930_(ModItems.QI_POUCH.get())) {
                return false;
            }
            UUID openedId = QiPouchStorage.pouchId(openedPouch);
            UUID candidateId = QiPouchStorage.pouchId(stack);
            // A pouch without an id is recognised only by being the same stack, because a null
            // openedId ends the id comparison.
            return openedPouch == stack
                    || openedId != null && openedId.equals(candidateId);
        }
    }

    // Paged view over the slots of the chests stored in the pouch, optionally filtered by a search query.
    private static final class PouchChestContainer extends SimpleContainer {
        /**
         * Ties one visible position to one slot of one stored chest.
         */
        private record ChestBinding(Container inventory, int slot) { }

        private final ItemStack pouch;
        private final Player player;
        private final ContainerData viewData;
        private List<QiPouchWorld.ChestInventory> chests = List.of();
        private List<ChestBinding> bindings = List.of();
        private String searchQuery = "";
        /**
         * Set while the mirror is written from the chests, so setItem stores locally and
         * setChanged does not mark every chest on the page.
         */
        private boolean loading;

        PouchChestContainer(ItemStack pouch, Player player, ContainerData viewData) {
            super(CHEST_SLOT_COUNT);
            this.pouch = pouch;
            this.player = player;
            this.viewData = viewData;
            refreshPage();
        }

        /**
         * Rebuilds the bindings from the pouch's chests, clamps the current page into range,
         * publishes the counts to the view data, and copies the page's chest stacks into the 180
         * local slots. Positions past the last binding are set empty.
         */
        void refreshPage() {
            if (!(player instanceof ServerPlayer serverPlayer) || pouch.m_41619_()) {
                return;
            }

            chests = QiPouchWorld.chestInventories(pouch, serverPlayer);
            bindings = buildBindings();
            // Ceiling division. Example: 8 chests of 27 slots give 216 bindings, (216 + 179) / 180
            // = 2 pages, and page 1 then fills positions 0 to 35.
            int pages = Math.max(1, (bindings.size() + CHEST_SLOT_COUNT - 1) / CHEST_SLOT_COUNT);
            int page = Math.max(0, Math.min(viewData.m_6413_(DATA_CHEST_PAGE), pages - 1));
            viewData.m_8050_(DATA_CHEST_PAGE, page);
            viewData.m_8050_(DATA_CHEST_PAGES, pages);
            viewData.m_8050_(DATA_CHEST_COUNT, chests.size());
            viewData.m_8050_(DATA_CHEST_VISIBLE_SLOTS, bindings.size());
            loading = true;
            for (int slot = 0; slot < CHEST_SLOT_COUNT; slot++) {
                ChestBinding binding = binding(slot);
                ItemStack next = binding == null
                        ? ItemStack.f_41583_
                        : binding.inventory().m_8020_(binding.slot());
                super.m_6836_(slot, next);
            }
            loading = false;
        }

        /**
         * Normalises the query by stripping it, cutting it to 64 characters and lowercasing it. An
         * unchanged query returns without work; a new one goes back to page 0 before rebuilding,
         * because the old page may no longer exist.
         */
        void setSearch(String query) {
            String next = query == null ? "" : query.strip();
            if (next.length() > 64) {
                next = next.substring(0, 64);
            }
            next = next.toLowerCase(Locale.ROOT);
            if (next.equals(searchQuery)) {
                return;
            }
            searchQuery = next;
            viewData.m_8050_(DATA_CHEST_PAGE, 0);
            refreshPage();
        }

        void changePage(int amount) {
            if (!(player instanceof ServerPlayer) || amount == 0) {
                return;
            }

            // Example: on page 0 of 2, amount 1 gives min(1, 1) = 1, while amount -1 clamps to 0
            // and returns early because nothing changed.
            int page = Math.max(0, Math.min(viewData.m_6413_(DATA_CHEST_PAGE) + amount,
                    Math.max(0, viewData.m_6413_(DATA_CHEST_PAGES) - 1)));
            if (page == viewData.m_6413_(DATA_CHEST_PAGE)) {
                return;
            }
            viewData.m_8050_(DATA_CHEST_PAGE, page);
            refreshPage();
        }

        /**
         * Reads the tab and page from view data, so it gives the same answer on client and server
         * once the data is synced. Example: on page 1 with 216 visible slots, position 35 is
         * active (absolute 215) and position 36 is not (absolute 216).
         */
        boolean isSlotActive(int slot) {
            if (viewData.m_6413_(DATA_TAB) != TAB_CHESTS || slot < 0 || slot >= CHEST_SLOT_COUNT) {
                return false;
            }
            int absoluteSlot = viewData.m_6413_(DATA_CHEST_PAGE) * CHEST_SLOT_COUNT + slot;
            return absoluteSlot < viewData.m_6413_(DATA_CHEST_VISIBLE_SLOTS);
        }

        @Override
        public boolean m_7013_(int index, ItemStack stack) {
            if (!isSlotActive(index) || isOpenedPouch(stack)) {
                return false;
            }
            if (!(player instanceof ServerPlayer)) {
                return true;
            }
            ChestBinding binding = binding(index);
            return binding != null && binding.inventory().m_7013_(binding.slot(), stack);
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            if (loading || !(player instanceof ServerPlayer)) {
                super.m_6836_(index, stack);
                return;
            }

            ChestBinding binding = binding(index);
            if (binding == null || isOpenedPouch(stack)) {
                return;
            }
            binding.inventory().m_6836_(binding.slot(), stack);
            binding.inventory().m_6596_();
            // Set around the mirror write because the base setItem can call setChanged, whose
            // override would otherwise mark every chest on the page.
            loading = true;
            super.m_6836_(index, binding.inventory().m_8020_(binding.slot()));
            loading = false;
        }

        @Override
        public ItemStack m_7407_(int index, int count) {
            if (!(player instanceof ServerPlayer)) {
                return super.m_7407_(index, count);
            }
            ChestBinding binding = binding(index);
            if (binding == null || count <= 0) {
                return ItemStack.f_41583_;
            }
            ItemStack removed = binding.inventory().m_7407_(binding.slot(), count);
            binding.inventory().m_6596_();
            syncSlot(index, binding);
            return removed;
        }

        @Override
        public ItemStack m_8016_(int index) {
            if (!(player instanceof ServerPlayer)) {
                return super.m_8016_(index);
            }
            ChestBinding binding = binding(index);
            if (binding == null) {
                return ItemStack.f_41583_;
            }
            ItemStack removed = binding.inventory().m_8016_(binding.slot());
            binding.inventory().m_6596_();
            syncSlot(index, binding);
            return removed;
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            if (loading || !(player instanceof ServerPlayer)) {
                return;
            }
            int first = viewData.m_6413_(DATA_CHEST_PAGE) * CHEST_SLOT_COUNT;
            int last = Math.min(first + CHEST_SLOT_COUNT, bindings.size());
            for (int index = first; index < last; index++) {
                bindings.get(index).inventory().m_6596_();
            }
        }

        /**
         * Copies the chest slot's current stack into the mirror with loading set, which avoids the
         * page-wide setChanged.
         */
        private void syncSlot(int index, ChestBinding binding) {
            loading = true;
            super.m_6836_(index, binding.inventory().m_8020_(binding.slot()));
            loading = false;
        }

        private ChestBinding binding(int visibleSlot) {
            // Returns null when the position is outside 0 to 179 or past the last binding.
            // Example: page 1, position 35 gives absolute 215, the last of 216 bindings.
            if (visibleSlot < 0 || visibleSlot >= CHEST_SLOT_COUNT) {
                return null;
            }
            int absoluteSlot = viewData.m_6413_(DATA_CHEST_PAGE) * CHEST_SLOT_COUNT + visibleSlot;
            return absoluteSlot >= 0 && absoluteSlot < bindings.size() ? bindings.get(absoluteSlot) : null;
        }

        private List<ChestBinding> buildBindings() {
            // Only the first 27 slots of each chest are listed, in chest order and then slot
            // order. With an empty query every such slot is listed, empty ones included; with a
            // query only non-empty matching stacks are listed.
            List<ChestBinding> next = new ArrayList<>();
            for (QiPouchWorld.ChestInventory chest : chests) {
                Container inventory = chest.container();
                int slots = Math.min(27, inventory.m_6643_());
                for (int slot = 0; slot < slots; slot++) {
                    ItemStack stack = inventory.m_8020_(slot);
                    if (searchQuery.isEmpty() || matchesSearch(stack)) {
                        next.add(new ChestBinding(inventory, slot));
                    }
                }
            }
            return List.copyOf(next);
        }

        private boolean matchesSearch(ItemStack stack) {
            // Each whitespace-separated term must occur somewhere in the lowercased display name,
            // the registry id, or the id with underscores turned into spaces. Example: "oak log"
            // matches id "minecraft:oak_log" because both "oak" and "log" occur in it.
            if (stack.m_41619_()) {
                return false;
            }
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString()
                    .toLowerCase(Locale.ROOT);
            String name = stack.m_41786_().getString().toLowerCase(Locale.ROOT);
            String haystack = name + " " + itemId + " " + itemId.replace('_', ' ');
            for (String term : searchQuery.split("\\s+")) {
                if (!term.isEmpty() && !haystack.contains(term)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The same same-stack-or-same-id test as PouchInventorySlot, against this container's
         * pouch.
         */
        private boolean isOpenedPouch(ItemStack stack) {
            if (!stack.m_150930_(ModItems.QI_POUCH.get())) {
                return false;
            }
            UUID openedId = QiPouchStorage.pouchId(pouch);
            UUID candidateId = QiPouchStorage.pouchId(stack);
            return pouch == stack || openedId != null && openedId.equals(candidateId);
        }

    }

    // Mirrors the pouch's floor volume; writes go through QiPouchWorld on the server.
    public static final class QiPouchContainer extends SimpleContainer {

        private final ItemStack pouch;
        private final Player player;
        private final ContainerData viewData;

        /**
         * Set while the mirror itself is written, so setItem and setChanged do not turn those
         * writes into world edits or reloads.
         */
        private boolean loading;

        /**
         * On the server the mirror is filled from the world at once; on the client it starts
         * empty.
         */
        QiPouchContainer(ItemStack pouch, Player player, ContainerData viewData) {
            super(SLOT_COUNT);
            this.pouch = pouch;
            this.player = player;
            this.viewData = viewData;
            refreshFromWorld();
        }

        int side() {
            return Math.max(2, Math.min(30, viewData.m_6413_(DATA_SIDE)));
        }

        /**
         * A cell counts only if its row and column both fall below the side length, so a side of
         * 10 uses a 10 × 10 corner of each 30 × 30 layer on all five layers. Example: cell 905 is
         * layer 1, row 0, column 5 and is valid at side 10; cell 915 has column 15 and is not.
         */
        boolean validCell(int index) {
            if (index < 0 || index >= SLOT_COUNT) {
                return false;
            }
            int layer = layerOf(index);
            int layerCell = layerCellOf(index);
            int row = layerCell / COLUMNS;
            int column = layerCell % COLUMNS;
            return layer >= 0
                    && layer < 5
                    && row < side()
                    && column < side();
        }

        void refreshFromWorld() {
            // Reloads all 4,500 cells from QiPouchWorld but rewrites only cells whose stack
            // differs. It is skipped on the client and for an empty pouch.
            if (!(player instanceof ServerPlayer serverPlayer) || pouch.m_41619_()) {
                return;
            }

            NonNullList<ItemStack> loaded = QiPouchWorld.loadVolume(pouch, serverPlayer);
            loading = true;
            for (int cell = 0; cell < SLOT_COUNT; cell++) {
                ItemStack next = loaded.get(cell);
                if (!ItemStack.m_41728_(m_8020_(cell), next)) {
                    super.m_6836_(cell, next);
                }
            }
            loading = false;
        }

        @Override
        public void m_6836_(int index, ItemStack stack) {
            if (loading) {
                super.m_6836_(index, stack);
                return;
            }

            if (!(player instanceof ServerPlayer)) {
                if (index >= 0 && index < SLOT_COUNT) {
                    loading = true;
                    super.m_6836_(index, stack);
                    loading = false;
                }
                return;
            }

            if (!validCell(index)) {
                return;
            }

            if (stack.m_41619_()) {
                removeWorldItem(index);
                return;
            }

            if (m_8020_(index).m_41619_() && QiPouchStorage.isFloorItem(stack)) {
                placeWorldItem(index, stack);
            }
        }

        ItemStack placeWorldItem(int index, ItemStack source) {
            // Uses the player's current facing as the placer direction.
            Direction direction = player.m_6350_();
            return placeWorldItem(index, source, direction);
        }

        /**
         * Returns the stack QiPouchWorld reports as placed, or empty when a precondition fails or
         * nothing was placed. Callers in this menu shrink the source themselves.
         */
        ItemStack placeWorldItem(int index, ItemStack source, Direction placerDirection) {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !validCell(index)
                    || source.m_41619_()
                    || !m_8020_(index).m_41619_()
                    || !QiPouchStorage.isFloorItem(source)) {
                return ItemStack.f_41583_;
            }

            ItemStack placed = QiPouchWorld.placeCell(
                    pouch,
                    serverPlayer,
                    layerOf(index),
                    layerCellOf(index),
                    source,
                    placerDirection);
            if (placed.m_41619_()) {
                return ItemStack.f_41583_;
            }

            // The mirror cell is set first, then the whole volume is reloaded, so any other cells
            // QiPouchWorld changed also show.
            loading = true;
            super.m_6836_(index, placed);
            loading = false;
            refreshFromWorld();
            return placed;
        }

        /**
         * Scans cells in index order, so layer 0 fills row by row before layer 1, and stops at the
         * first cell where placement succeeds. Each attempt uses the player's facing.
         */
        boolean placeFirstAvailable(ItemStack source) {
            if (!(player instanceof ServerPlayer)
                    || source.m_41619_()
                    || !QiPouchStorage.isFloorItem(source)) {
                return false;
            }

            for (int index = 0; index < SLOT_COUNT; index++) {
                if (validCell(index) && m_8020_(index).m_41619_() && !placeWorldItem(index, source).m_41619_()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ItemStack m_8016_(int index) {
            return removeWorldItem(index);
        }

        @Override
        public ItemStack m_7407_(int index, int count) {
            // Count matters only in being positive; the whole cell is removed, since a cell holds
            // one item.
            return count <= 0 ? ItemStack.f_41583_ : removeWorldItem(index);
        }

        ItemStack removeWorldItem(int index) {
            // Removal is attempted only when the mirror shows an item in a valid cell. The mirror
            // cell is cleared only if QiPouchWorld actually returned something.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !validCell(index)
                    || m_8020_(index).m_41619_()) {
                return ItemStack.f_41583_;
            }

            ItemStack removed = QiPouchWorld.removeCell(
                    pouch,
                    serverPlayer,
                    layerOf(index),
                    layerCellOf(index));
            if (!removed.m_41619_()) {
                loading = true;
                super.m_6836_(index, ItemStack.f_41583_);
                loading = false;
            }
            return removed;
        }

        boolean restoreWorldItem(int index, ItemStack stack) {
            // Puts a stack back into a cell after a failed quick-move. Unlike placeWorldItem, it
            // skips the empty-mirror and floor-item checks, passes no facing, and does not reload
            // the volume.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || stack.m_41619_()
                    || !validCell(index)) {
                return false;
            }

            ItemStack placed = QiPouchWorld.placeCell(
                    pouch,
                    serverPlayer,
                    layerOf(index),
                    layerCellOf(index),
                    stack);
            if (placed.m_41619_()) {
                return false;
            }

            loading = true;
            super.m_6836_(index, placed);
            loading = false;
            return true;
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            if (!loading && player instanceof ServerPlayer) {
                refreshFromWorld();
            }
        }

        @Override
        public boolean m_6542_(Player checkingPlayer) {
            return !pouch.m_41619_()
                    && pouch.m_150930_(ModItems.QI_POUCH.get())
                    && checkingPlayer.m_6084_()
                    && (!(checkingPlayer instanceof ServerPlayer serverPlayer)
                    || QiPouchStorage.playerHasPouch(serverPlayer, pouchId()));
        }

        UUID pouchId() {
            return QiPouchStorage.pouchId(pouch);
        }

    }

}
