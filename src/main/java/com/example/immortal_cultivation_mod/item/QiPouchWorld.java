/*
 * Maps each pouch onto its own 30×30×5 plot in a dedicated dimension, so that blocks placed
 * through the pouch menu become real blocks and other items are stored as artifacts in the pouch's
 * custom data, keyed by plot-relative cell. Menu cells (row * MAX_SIDE + col) turn into world
 * positions through plotOrigin and cellPos, and then into plot-relative indices through
 * globalCell. QiPouchBackupData mirrors every occupied cell so that loadVolume can rebuild empty
 * cells while a recovery pass is active. openCell, isRemoteInteraction, blocksSessionPouchMove and
 * tickPlayer share REMOTE_SESSIONS: a session starts when a cell opens its own menu, and the pouch
 * menu reopens once the player is back in the inventory menu.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.forgecompat.BlockItemStateProperties;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class QiPouchWorld {
    /**
     * Full plot width in cells; the active square from sideForPurity is centered inside it.
     */
    public static final int MAX_SIDE = 30;
    public static final int HEIGHT = 5;
    /**
     * Number of menu cells per layer (900); menu cells and global cells use this same row stride
     * of MAX_SIDE.
     */
    public static final int LAYER_SLOTS = MAX_SIDE * MAX_SIDE;
    /**
     * Size of the flat volume list that loadVolume returns: 5 layers of 900 cells, or 4500
     * entries.
     */
    public static final int MAX_CELLS = LAYER_SLOTS * HEIGHT;

    /**
     * World Y of layer 0 of every plot; the floor is laid one and two blocks below it.
     */
    private static final int FLOOR_Y = 5;
    /**
     * Spacing between plot origins; 64 is a multiple of the 16-block chunk width, so every origin
     * starts a chunk.
     */
    private static final int PLOT_PITCH = 64;
    /**
     * Keeps 19 bits of a UUID half, giving a plot index in 0..524287 before centering.
     */
    private static final int PLOT_COORD_MASK = (1 << 19) - 1;
    /**
     * Subtracted after masking so plot indices range from -262144 to 262143 around the world
     * origin.
     */
    private static final int PLOT_COORD_CENTER = 1 << 18;
    /**
     * Boolean flag in the pouch's custom data marking that migrateLegacy has already run.
     */
    private static final String MIGRATED_TAG = "immortal_cultivation_mod:qi_pouch_real_world_v1";
    /**
     * Custom-data list of {Cell, Stack} entries; Cell is a globalCell index, not a menu index.
     */
    private static final String ARTIFACTS_TAG = "immortal_cultivation_mod:qi_pouch_artifacts";
    private static final String ARTIFACT_CELL_TAG = "Cell";
    private static final String ARTIFACT_STACK_TAG = "Stack";
    private static final String LEGACY_ITEMS_TAG = "Items";
    /**
     * Marks a display stack that stands for an f_50040_ block, so displayState can rebuild that
     * block instead of the stack's own item block.
     */
    private static final String DISPLAY_PISTON_HEAD_TAG = "immortal_cultivation_mod:qi_pouch_piston_head";

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("immortal_cultivation_mod", "qi_pouch"));
    /**
     * Open remote cell sessions keyed by player UUID; a concurrent map because it is read from
     * interaction hooks and from ticks.
     */
    private static final Map<UUID, RemoteSession> REMOTE_SESSIONS = new ConcurrentHashMap<>();

    private QiPouchWorld() {
    }

    /**
     * Maps purity to the active side length in steps of ten, with finer steps at the top; for
     * example, 85 gives 12, 0 is clamped to 1 and gives 2, and 150 is clamped to 100 and gives 30.
     */
    public static int sideForPurity(int purity) {
        purity = Math.max(1, Math.min(100, purity));
        if (purity <= 10) return 2;
        if (purity <= 20) return 3;
        if (purity <= 30) return 4;
        if (purity <= 40) return 5;
        if (purity <= 50) return 6;
        if (purity <= 60) return 7;
        if (purity <= 70) return 8;
        if (purity <= 80) return 10;
        if (purity <= 90) return 12;
        if (purity <= 95) return 15;
        if (purity <= 99) return 20;
        return 30;
    }

    public static int side(ItemStack pouch) {
        return sideForPurity(QiPouchStorage.purity(pouch));
    }

    /**
     * Lists every chest-block cell in the active square that exposes a Container, tagged with its
     * global cell, scanning layer by layer and then row by row; it returns an empty list when the
     * pouch has no identity or the dimension is not loaded.
     */
    public static List<ChestInventory> chestInventories(ItemStack pouch, ServerPlayer player) {
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        ServerLevel pouchLevel = level(player);
        if (pouchId == null || pouchLevel == null) {
            return List.of();
        }
        ensurePlotLoaded(pouchLevel, pouchId);

        // The scan covers only the active square, so chests left outside it after a side change
        // are not listed.
        int activeSide = side(pouch);
        List<ChestInventory> chests = new ArrayList<>();
        for (int layer = 0; layer < HEIGHT; layer++) {
            for (int row = 0; row < activeSide; row++) {
                for (int col = 0; col < activeSide; col++) {
                    // Menu cells always use the fixed stride MAX_SIDE, whatever the active side,
                    // so the menu keeps one index layout at every purity.
                    int menuCell = row * MAX_SIDE + col;
                    BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
                    if (pouchLevel.m_8055_(pos).m_60734_() instanceof ChestBlock
                            && pouchLevel.m_7702_(pos) instanceof Container container) {
                        chests.add(new ChestInventory(globalCell(pouchId, pos), container));
                    }
                }
            }
        }
        return chests;
    }

    /**
     * Builds the 4500-entry menu view by reading the real blocks, then artifacts, then backups for
     * each active cell, and refreshes QiPouchBackupData along the way; cells outside the active
     * square stay empty.
     */
    public static NonNullList<ItemStack> loadVolume(ItemStack pouch, ServerPlayer player) {
        // Filled with empty stacks up front so that callers get a full-size list even on the early
        // return.
        NonNullList<ItemStack> cells = NonNullList.m_122780_(MAX_CELLS, ItemStack.f_41583_);
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        ServerLevel pouchLevel = level(player);
        if (pouchId == null || pouchLevel == null) {
            return cells;
        }
        ensurePlotLoaded(pouchLevel, pouchId);
        // Runs after the plot is loaded so that legacy items can be placed as real blocks before
        // the scan reads them.
        migrateLegacy(pouch, player, pouchLevel, pouchId);

        int activeSide = side(pouch);
        QiPouchBackupData backupData = QiPouchBackupData.get(player.f_8924_);
        // Whether a recovery pass is active for this pouch; it decides below whether empty cells
        // are refilled from backup or have their backup cleared.
        boolean recoverEmptyCells = backupData.beginRecovery(pouchId);
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, GameApi.registryAccess(player));
        for (int layer = 0; layer < HEIGHT; layer++) {
            for (int row = 0; row < activeSide; row++) {
                for (int col = 0; col < activeSide; col++) {
                    int menuCell = row * MAX_SIDE + col;
                    // Volume index example: layer 2, menu cell 31 gives 2 * 900 + 31 = 1831.
                    int volumeIndex = layer * LAYER_SLOTS + menuCell;
                    BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
                    // Keyed by plot-relative position, so a block keeps the same backup and
                    // artifact key when the side grows and the menu offset shifts.
                    int globalCell = globalCell(pouchId, pos);
                    BlockState state = pouchLevel.m_8055_(pos);
                    if (!state.m_60795_()) {
                        // For an f_50110_ cell, the state carried by its PistonMovingBlockEntity
                        // is shown instead.
                        if (state.m_60713_(Blocks.f_50110_)
                                && pouchLevel.m_7702_(pos) instanceof PistonMovingBlockEntity moving) {
                            state = moving.m_60400_();
                        }
                        cells.set(volumeIndex, displayStateStack(state));
                        // The backup is taken from the real cell rather than from the
                        // moving-piston substitute, and snapshotCellStack resolves that case
                        // itself.
                        ItemStack backupSnapshot = snapshotCellStack(pouchLevel, pos);
                        if (!backupSnapshot.m_41619_()) {
                            backupData.put(pouchId, globalCell, backupSnapshot);
                        }
                        continue;
                    }

                    // Artifacts are looked up only for empty cells; a block in the same cell hides
                    // any artifact stored there.
                    ItemStack artifact = artifacts.get(globalCell);
                    if (artifact != null && !artifact.m_41619_()) {
                        // The menu shows a one-item copy, while the stored artifact is backed up
                        // as is.
                        cells.set(volumeIndex, artifact.m_255036_(1));
                        backupData.put(pouchId, globalCell, artifact);
                        continue;
                    }

                    // Only floor items are restored, and only through placeCell, so a restored
                    // cell goes through the same checks and block setup as a normal placement; if
                    // placement fails, the cell stays empty in the view.
                    if (recoverEmptyCells) {
                        ItemStack backup = backupData.get(pouchId, globalCell);
                        if (!backup.m_41619_() && QiPouchStorage.isFloorItem(backup)) {
                            ItemStack recovered = placeCell(pouch, player, layer, menuCell, backup);
                            if (!recovered.m_41619_()) {
                                cells.set(volumeIndex, recovered.m_255036_(1));
                            }
                        }
                    } else {
                        // 回收完成后，真实方块已经是唯一来源；空格的备份不能成为第二份物品。
                        backupData.remove(pouchId, globalCell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Uses the player's own horizontal direction as the placer direction.
     */
    public static ItemStack placeCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell, ItemStack source) {
        return placeCell(pouch, player, layer, menuCell, source, player.m_6350_());
    }

    /**
     * Puts one unit of source into an empty active cell: block items become a real block with
     * state, block-entity data and name applied, and other floor items become artifacts. It
     * returns the resulting one-item stack, or an empty stack when nothing was placed, and never
     * shrinks source, so callers such as migrateLegacy shrink it only when the result is
     * non-empty.
     */
    public static ItemStack placeCell(
            ItemStack pouch,
            ServerPlayer player,
            int layer,
            int menuCell,
            ItemStack source,
            Direction placerDirection) {
        UUID pouchId = QiPouchStorage.ensureIdentity(pouch, player);
        ServerLevel pouchLevel = level(player);
        int activeSide = side(pouch);
        // Rejects a missing identity or dimension, a menu cell outside the active square, a layer
        // outside 0..4, and any stack that is not a floor item.
        if (pouchId == null || pouchLevel == null || !validMenuCell(menuCell, activeSide)
                || layer < 0 || layer >= HEIGHT || !QiPouchStorage.isFloorItem(source)) {
            return ItemStack.f_41583_;
        }
        ensurePlotLoaded(pouchLevel, pouchId);
        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        // A cell counts as taken if it holds a block or an artifact, so one cell never holds both.
        if (!pouchLevel.m_8055_(pos).m_60795_()
                || hasArtifact(pouch, GameApi.registryAccess(player), globalCell(pouchId, pos))) {
            return ItemStack.f_41583_;
        }

        if (source.m_41720_() instanceof BlockItem blockItem) {
            Block block = blockItem.m_40614_();
            // Starts from the block's default state with any block-state properties carried on the
            // stack applied on top.
            BlockState placedState = StackData.getOrDefault(
                            source, DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                    .apply(block.m_49966_());
            BlockItemStateProperties explicitStateProperties = StackData.getOrDefault(
                    source, DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
            // A placer direction that is null or fails the axis check falls back to the player's
            // direction; facing is then derived from it with m_122424_.
            Direction horizontalDirection = placerDirection != null && placerDirection.m_122434_().m_122479_()
                    ? placerDirection
                    : player.m_6350_();
            Direction facing = horizontalDirection.m_122424_();
            // Facing is written to at most one of the two checked properties, and only when the
            // stack did not set that property explicitly, so stored orientations survive a round
            // trip.
            if (placedState.m_61138_(BlockStateProperties.f_61374_)
                    && explicitStateProperties.get(BlockStateProperties.f_61374_) == null) {
                placedState = placedState.m_61124_(BlockStateProperties.f_61374_, facing);
            } else if (placedState.m_61138_(BlockStateProperties.f_61372_)
                    && explicitStateProperties.get(BlockStateProperties.f_61372_) == null) {
                placedState = placedState.m_61124_(BlockStateProperties.f_61372_, facing);
            }
            // 箱子先按单格放置，再由 connectPlacedChest 按左右相邻的箱子合并。
            if (placedState.m_60734_() instanceof ChestBlock
                    && placedState.m_61138_(ChestBlock.f_51479_)) {
                placedState = placedState.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
            }
            // Flag 3 is passed; if the level refuses the state, nothing is placed and nothing is
            // backed up.
            if (!pouchLevel.m_7731_(pos, placedState, 3)) {
                return ItemStack.f_41583_;
            }
            // Re-read after setting, because the level may adjust the state; the joined state is
            // then replaced again below before setPlacedBy runs.
            placedState = connectPlacedChest(pouchLevel, pos, pouchLevel.m_8055_(pos));
            BlockEntity blockEntity = pouchLevel.m_7702_(pos);
            // Stored block-entity data is loaded first, then the stack's custom name is applied to
            // containers, and the block entity is marked changed so both are saved.
            if (blockEntity != null) {
                CustomData blockEntityData = StackData.getOrDefault(source, DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
                if (!blockEntityData.isEmpty()) {
                    blockEntityData.loadInto(blockEntity, GameApi.registryAccess(pouchLevel));
                }
                if (source.m_41788_() && blockEntity instanceof BaseContainerBlockEntity container) {
                    container.m_58638_(source.m_41786_());
                }
                blockEntity.m_6596_();
            }
            placedState = pouchLevel.m_8055_(pos);
            // The block's placement hook receives a one-item copy so that it cannot change the
            // caller's source stack.
            placedState.m_60734_().m_6402_(pouchLevel, pos, placedState, player, source.m_255036_(1));
            pouchLevel.m_46672_(pos, placedState.m_60734_());
            // The backup and return value come from the placed block rather than from source, so
            // they carry the final state and block-entity data.
            ItemStack placed = snapshotCellStack(pouchLevel, pos);
            if (!placed.m_41619_()) {
                QiPouchBackupData.get(player.f_8924_).put(pouchId, globalCell(pouchId, pos), placed);
            }
            return placed;
        }

        // Non-block floor items are stored as one-item artifacts; flying weapons are also linked
        // to the pouch and the player.
        ItemStack artifact = source.m_255036_(1);
        if (FlyingSwordEntity.isFlyingWeapon(artifact)) {
            QiPouchStorage.linkArtifact(pouch, artifact, player.m_20148_());
        }
        // Example with side 7, menu cell 31 and layer 0: offset 11, position origin+(12,0,12), so
        // the global cell is 12 * 30 + 12 = 372.
        int globalCell = globalCell(pouchId, pos);
        putArtifact(pouch, GameApi.registryAccess(player), globalCell, artifact);
        QiPouchBackupData.get(player.f_8924_).put(pouchId, globalCell, artifact);
        return artifact;
    }

    /**
     * Takes whatever occupies an active cell and returns it as an item: artifacts first, otherwise
     * the block with its block-entity data; the cell ends up empty and its backup is cleared. It
     * returns an empty stack for invalid arguments or an empty cell.
     */
    public static ItemStack removeCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel pouchLevel = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || pouchLevel == null || !validMenuCell(menuCell, activeSide) || layer < 0 || layer >= HEIGHT) {
            return ItemStack.f_41583_;
        }

        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        int globalCell = globalCell(pouchId, pos);
        // Artifacts are checked first, so a stored artifact is returned even if the block lookup
        // would also succeed.
        ItemStack artifact = removeArtifact(pouch, GameApi.registryAccess(player), globalCell);
        if (!artifact.m_41619_()) {
            QiPouchBackupData.get(player.f_8924_).remove(pouchId, globalCell);
            return artifact;
        }

        BlockState state = pouchLevel.m_8055_(pos);
        if (state.m_60795_()) {
            return ItemStack.f_41583_;
        }

        // Extension and door-half properties are left off this stack, so a removed extended piston
        // or upper door half comes back as a plain item.
        ItemStack removed = stateStack(state);
        BlockEntity blockEntity = pouchLevel.m_7702_(pos);
        if (blockEntity != null && !removed.m_41619_()) {
            // Block-entity data, contents included, is copied into the returned stack, and
            // containers are then cleared so that their items exist only in that stack when the
            // block is replaced.
            blockEntity.m_187476_(removed);
            if (blockEntity instanceof Container container) {
                container.m_6211_();
                blockEntity.m_6596_();
            }
        }
        // Replaced with flag 3, and neighbors are then notified with the old block so that
        // adjacent redstone and shapes react to the removal.
        pouchLevel.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        pouchLevel.m_46672_(pos, state.m_60734_());
        QiPouchBackupData.get(player.f_8924_).remove(pouchId, globalCell);
        return removed;
    }

    /**
     * Rotates the block in an active cell to the next value of its directional property and
     * returns whether it changed; empty cells, f_50040_ and f_50110_ blocks, and extended f_50039_
     * or f_50032_ blocks are refused.
     */
    public static boolean cycleDirection(ItemStack pouch, ServerPlayer player, int layer, int menuCell) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel pouchLevel = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || pouchLevel == null || !validMenuCell(menuCell, activeSide) || layer < 0 || layer >= HEIGHT) {
            return false;
        }
        ensurePlotLoaded(pouchLevel, pouchId);
        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        BlockState state = pouchLevel.m_8055_(pos);
        // Extended pistons are refused because rotating the base would separate it from its head.
        if (state.m_60795_()
                || state.m_60713_(Blocks.f_50040_)
                || state.m_60713_(Blocks.f_50110_)
                || ((state.m_60713_(Blocks.f_50039_) || state.m_60713_(Blocks.f_50032_))
                && state.m_61138_(BlockStateProperties.f_61432_)
                && state.m_61143_(BlockStateProperties.f_61432_))) {
            return false;
        }
        // A double chest is split first so that the rotated half does not keep pointing at a
        // partner that no longer lines up.
        state = detachDoubleChest(pouchLevel, pos, state);
        Property<?> facingProperty = directionalProperty(state);
        if (facingProperty == null) {
            return false;
        }
        BlockState rotated = cycleProperty(state, facingProperty);
        // If the property has a single value, cycling returns the same state and the call reports
        // no change.
        if (rotated == state || !pouchLevel.m_7731_(pos, rotated, 3)) {
            return false;
        }
        // The rotated chest may join a new neighbor that now faces the same way, and all six
        // neighbors are updated for redstone.
        connectPlacedChest(pouchLevel, pos, pouchLevel.m_8055_(pos));
        updateRedstoneAround(pouchLevel, pos);
        ItemStack snapshot = snapshotCellStack(pouchLevel, pos);
        if (!snapshot.m_41619_()) {
            QiPouchBackupData.get(player.f_8924_).put(pouchId, globalCell(pouchId, pos), snapshot);
        }
        return true;
    }

    /**
     * Opens the block's own interaction screen for a cell by simulating a main-hand use on its top
     * face; it returns true when a new menu opened or the use result passes m_19077_.
     */
    public static boolean openCell(ItemStack pouch, ServerPlayer player, int layer, int menuCell) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel pouchLevel = level(player);
        int activeSide = side(pouch);
        if (pouchId == null || pouchLevel == null || !validMenuCell(menuCell, activeSide) || layer < 0 || layer >= HEIGHT) {
            return false;
        }

        BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
        BlockState state = pouchLevel.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }

        AbstractContainerMenu beforeMenu = player.f_36096_;
        // The session must exist before the use call, because isRemoteInteraction and
        // blocksSessionPouchMove are consulted while the block opens its menu.
        REMOTE_SESSIONS.put(player.m_20148_(), new RemoteSession(pouchId, pos.m_7949_()));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        InteractionResult result = state.m_60664_(pouchLevel, player, InteractionHand.MAIN_HAND, hit);
        // A changed open menu means the block opened a screen; the session then stays until
        // tickPlayer ends it.
        if (player.f_36096_ != beforeMenu) {
            return true;
        }

        // No screen opened, so the session is dropped at once and the next tick does not reopen
        // the pouch menu.
        REMOTE_SESSIONS.remove(player.m_20148_());
        return result.m_19077_();
    }

    /**
     * Stores one unit of artifact in the first free active cell, scanning layer by layer and then
     * row by row, where free means no block and no artifact; it returns false when the pouch is
     * full or the inputs are invalid.
     */
    public static boolean insertArtifact(ItemStack pouch, ServerPlayer owner, ItemStack artifact) {
        UUID pouchId = QiPouchStorage.pouchId(pouch);
        ServerLevel pouchLevel = level(owner);
        if (pouchId == null || pouchLevel == null || artifact.m_41619_()) {
            return false;
        }

        int activeSide = side(pouch);
        ensurePlotLoaded(pouchLevel, pouchId);
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, GameApi.registryAccess(owner));
        // The artifact map is loaded once and saved only on success, so a full pouch leaves its
        // custom data untouched.
        for (int layer = 0; layer < HEIGHT; layer++) {
            for (int row = 0; row < activeSide; row++) {
                for (int column = 0; column < activeSide; column++) {
                    int menuCell = row * MAX_SIDE + column;
                    BlockPos pos = cellPos(pouchId, activeSide, menuCell, layer);
                    int globalCell = globalCell(pouchId, pos);
                    // Example with side 2 and an empty plot: the first cell checked is layer 0,
                    // menu cell 0, at origin+(14,0,14).
                    if (pouchLevel.m_8055_(pos).m_60795_() && !artifacts.containsKey(globalCell)) {
                        ItemStack stored = artifact.m_255036_(1);
                        QiPouchStorage.linkArtifact(pouch, stored, owner.m_20148_());
                        artifacts.put(globalCell, stored);
                        saveArtifacts(pouch, artifacts, GameApi.registryAccess(owner));
                        QiPouchBackupData.get(owner.f_8924_).put(pouchId, globalCell, stored);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 远程打开格子期间，玩家对其会话所属口袋地块范围内方块的交互视为格纳箱内部交互。
    // 会话只来自服务端记录，按玩家 UUID 查找。
    public static boolean isRemoteInteraction(Player player, Level level, BlockPos pos) {
        // Only positions in the pouch dimension can count; any other dimension is rejected before
        // the session lookup.
        if (player == null || level == null || pos == null || !DIMENSION.equals(level.m_46472_())) {
            return false;
        }
        RemoteSession session = REMOTE_SESSIONS.get(player.m_20148_());
        if (session == null) {
            return false;
        }
        // The check covers the whole 30×30×5 plot box, not just the active square, and the
        // session's stored position is not used.
        BlockPos origin = plotOrigin(session.pouchId());
        int dx = pos.m_123341_() - origin.m_123341_();
        int dy = pos.m_123342_() - origin.m_123342_();
        int dz = pos.m_123343_() - origin.m_123343_();
        return dx >= 0 && dx < MAX_SIDE && dz >= 0 && dz < MAX_SIDE && dy >= 0 && dy < HEIGHT;
    }

    /**
     * Returns true when a click in a non-pouch menu during a remote session would move this
     * session's own pouch, whether it is carried on the cursor, in the clicked slot, or on the
     * hotbar key of a swap.
     */
    public static boolean blocksSessionPouchMove(
            Player player,
            AbstractContainerMenu menu,
            int slotId,
            int button,
            ClickType clickType) {
        RemoteSession session = REMOTE_SESSIONS.get(player.m_20148_());
        if (session == null || menu instanceof QiPouchMenu) {
            return false;
        }
        // m_142621_ is the stack held on the menu's cursor; if it is the session's pouch, the move
        // is blocked regardless of slot.
        if (samePouch(menu.m_142621_(), session.pouchId())) {
            return true;
        }
        // Negative slot ids and ids past the menu's slot list are skipped, so outside-window
        // clicks don't index out of range.
        if (slotId >= 0 && slotId < menu.f_38839_.size()
                && samePouch(menu.m_38853_(slotId).m_7993_(), session.pouchId())) {
            return true;
        }
        // For SWAP clicks, button is an index into the player inventory and is bounds-checked
        // against its size.
        return clickType == ClickType.SWAP
                && button >= 0 && button < player.m_150109_().m_6643_()
                && samePouch(player.m_150109_().m_8020_(button), session.pouchId());
    }

    /**
     * Ends a remote session when the player is not alive or the pouch menu is open again; while
     * another menu stays open it waits, and once the player is back in the inventory menu it
     * reopens the pouch menu if the pouch is still in the inventory.
     */
    public static void tickPlayer(ServerPlayer player) {
        RemoteSession session = REMOTE_SESSIONS.get(player.m_20148_());
        if (session == null) {
            return;
        }
        if (!player.m_6084_()) {
            REMOTE_SESSIONS.remove(player.m_20148_());
            return;
        }
        // Reopening the pouch menu below leads here on the next tick, which is what finally clears
        // the session.
        if (player.f_36096_ instanceof QiPouchMenu) {
            REMOTE_SESSIONS.remove(player.m_20148_());
            return;
        }
        // f_36095_ is the player's inventory menu; any other open menu means the remote screen is
        // still in use.
        if (player.f_36096_ != player.f_36095_) {
            return;
        }

        // The pouch is found again by id, so the reopened menu uses the stack currently in the
        // inventory, not the one captured at openCell.
        ItemStack pouch = QiPouchStorage.findPouch(player, session.pouchId());
        if (pouch.m_41619_()) {
            REMOTE_SESSIONS.remove(player.m_20148_());
            return;
        }
        player.m_5893_(new SimpleMenuProvider(
                (id, inventory, opener) -> new QiPouchMenu(id, inventory, pouch),
                Component.m_237115_("container.immortal_cultivation_mod.qi_pouch")));
    }

    private static ServerLevel level(ServerPlayer player) {
        return player.f_8924_.m_129880_(DIMENSION);
    }

    private static boolean samePouch(ItemStack stack, UUID pouchId) {
        return !stack.m_41619_()
                && stack.m_150930_(ModItems.QI_POUCH.get())
                && pouchId.equals(QiPouchStorage.pouchId(stack));
    }

    /**
     * Checks that the menu cell is within 0..899 and that its row and column both fall inside the
     * active side; for example, cell 35 (row 1, column 5) is rejected for side 5.
     */
    private static boolean validMenuCell(int menuCell, int activeSide) {
        if (menuCell < 0 || menuCell >= LAYER_SLOTS) {
            return false;
        }
        int row = menuCell / MAX_SIDE;
        int column = menuCell % MAX_SIDE;
        return row < activeSide && column < activeSide;
    }

    /**
     * Derives a fixed plot origin from the pouch UUID, so each pouch always maps to the same plot.
     */
    private static BlockPos plotOrigin(UUID pouchId) {
        // The cast keeps the low 32 bits; masking then keeps 19 of them. For example, a masked
        // value of 262145 gives x = 1 and an origin X of 64.
        int x = ((int) pouchId.getMostSignificantBits() & PLOT_COORD_MASK) - PLOT_COORD_CENTER;
        int z = ((int) pouchId.getLeastSignificantBits() & PLOT_COORD_MASK) - PLOT_COORD_CENTER;
        // Range check: indices -262144..262143 times 64 give block coordinates from -16777216 to
        // 16777152.
        return new BlockPos(x * PLOT_PITCH, FLOOR_Y, z * PLOT_PITCH);
    }

    /**
     * Converts a menu cell to a world position; the active square is centered in the plot by
     * offset = (30 - side) / 2, which for side 7 is 11.
     */
    private static BlockPos cellPos(UUID pouchId, int activeSide, int menuCell, int layer) {
        int row = menuCell / MAX_SIDE;
        int column = menuCell % MAX_SIDE;
        int offset = (MAX_SIDE - activeSide) / 2;
        return plotOrigin(pouchId).m_7918_(offset + column, layer, offset + row);
    }

    /**
     * Inverse of the plot layout: y * 900 + z * 30 + x relative to the plot origin, so the value
     * does not depend on the active side.
     */
    private static int globalCell(UUID pouchId, BlockPos pos) {
        BlockPos origin = plotOrigin(pouchId);
        int x = pos.m_123341_() - origin.m_123341_();
        int y = pos.m_123342_() - origin.m_123342_();
        int z = pos.m_123343_() - origin.m_123343_();
        return y * LAYER_SLOTS + z * MAX_SIDE + x;
    }

    /**
     * Force-loads the chunks under the plot and lays a two-block floor beneath layer 0 when the
     * block under the origin is not f_50440_.
     */
    private static void ensurePlotLoaded(ServerLevel level, UUID pouchId) {
        BlockPos origin = plotOrigin(pouchId);
        ChunkPos first = new ChunkPos(origin);
        // Origins are chunk-aligned and the plot is 30 blocks wide, so this always covers a 2×2
        // block of chunks.
        ChunkPos last = new ChunkPos(origin.m_7918_(MAX_SIDE - 1, 0, MAX_SIDE - 1));
        for (int x = first.f_45578_; x <= last.f_45578_; x++) {
            for (int z = first.f_45579_; z <= last.f_45579_; z++) {
                level.m_8602_(x, z, true);
                level.m_6325_(x, z);
            }
        }
        // Only the block under the origin is tested, so the floor is laid once and a partly
        // damaged floor elsewhere is not repaired.
        if (!level.m_8055_(origin.m_7495_()).m_60713_(Blocks.f_50440_)) {
            for (int x = 0; x < MAX_SIDE; x++) {
                for (int z = 0; z < MAX_SIDE; z++) {
                    BlockPos floor = origin.m_7918_(x, -1, z);
                    // Flag 4 is passed for the floor writes.
                    level.m_7731_(floor.m_7495_(), Blocks.f_50069_.m_49966_(), 4);
                    level.m_7731_(floor, Blocks.f_50440_.m_49966_(), 4);
                }
            }
        }
    }

    /**
     * One-time move of the old 108-slot Items list into the plot: floor items are placed one unit
     * per free cell in scan order, and non-floor items and anything that doesn't fit go to the
     * owner.
     */
    private static void migrateLegacy(ItemStack pouch, ServerPlayer owner, ServerLevel level, UUID pouchId) {
        CompoundTag tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The flag is set even when no legacy list exists, so later loads return here immediately.
        if (tag.m_128471_(MIGRATED_TAG)) {
            return;
        }

        // Sized 9 + 27 + 72 = 108 to match the legacy slot layout that ContainerHelper reads by
        // slot index.
        NonNullList<ItemStack> legacy = NonNullList.m_122780_(9 + 27 + 72, ItemStack.f_41583_);
        if (tag.m_128441_(LEGACY_ITEMS_TAG)) {
            ContainerHelper.m_18980_(tag, legacy);
        }
        // The tag is saved before any placement, because placeCell stores artifacts by reading the
        // pouch's custom data; writing this tag afterwards would drop those artifacts.
        tag.m_128473_(LEGACY_ITEMS_TAG);
        tag.m_128379_(MIGRATED_TAG, true);
        // Removing Items and setting the flag together keeps a second call from placing the same
        // legacy items again.
        StackData.set(pouch, DataComponents.CUSTOM_DATA, CustomData.of(tag));

        int side = side(pouch);
        int offset = 0;
        for (ItemStack stack : legacy) {
            if (stack.m_41619_()) {
                continue;
            }
            if (!QiPouchStorage.isFloorItem(stack)) {
                QiPouchStorage.giveOrDrop(owner, stack);
                continue;
            }
            // A copy is shrunk as units are placed, so the legacy list is never modified.
            ItemStack remaining = stack.m_41777_();
            while (!remaining.m_41619_()) {
                boolean placed = false;
                // The offset is shared across all legacy stacks, so each stack continues from the
                // cell after the last one used.
                while (offset < side * side * HEIGHT) {
                    int layer = offset / (side * side);
                    // Post-incrementing means a cell that placeCell refuses, such as one holding
                    // an artifact, is skipped for good.
                    int indexInLayer = offset++ % (side * side);
                    int row = indexInLayer / side;
                    int col = indexInLayer % side;
                    int menuCell = row * MAX_SIDE + col;
                    BlockPos pos = cellPos(pouchId, side, menuCell, layer);
                    if (!level.m_8055_(pos).m_60795_()) {
                        continue;
                    }
                    // placeCell never shrinks its input, so one unit is taken off here only when
                    // the result is non-empty.
                    ItemStack result = placeCell(pouch, owner, layer, menuCell, remaining);
                    if (!result.m_41619_()) {
                        remaining.m_41774_(1);
                        placed = true;
                        break;
                    }
                }
                // When the scan runs out of cells, this stack stops here and its remainder is
                // handed back below.
                if (!placed) {
                    break;
                }
            }
            // Remainders go to giveOrDrop, so overflow is returned to the owner rather than lost.
            if (!remaining.m_41619_()) {
                QiPouchStorage.giveOrDrop(owner, remaining);
            }
        }
    }

    /**
     * Joins a single chest to a matching neighbor: the same block type, SINGLE type and the same
     * facing, with LEFT tried before RIGHT. It returns the state now at pos, which is unchanged
     * when no neighbor matched.
     */
    private static BlockState connectPlacedChest(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof ChestBlock)
                || !state.m_61138_(ChestBlock.f_51478_)
                || !state.m_61138_(ChestBlock.f_51479_)) {
            return state;
        }
        Direction facing = state.m_61143_(ChestBlock.f_51478_);
        // Only the first matching side is joined, so a chest between two singles pairs with the
        // one found for LEFT.
        for (ChestType type : new ChestType[]{ChestType.LEFT, ChestType.RIGHT}) {
            Direction side = type == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
            BlockPos sidePos = pos.m_121945_(side);
            BlockState sideState = level.m_8055_(sidePos);
            if (sideState.m_60713_(state.m_60734_())
                    && sideState.m_61138_(ChestBlock.f_51479_)
                    && sideState.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE
                    && sideState.m_61143_(ChestBlock.f_51478_) == facing) {
                // The partner gets the opposite type from m_61486_; both writes use flag 2, and
                // neighbor updates are sent explicitly afterwards.
                BlockState connected = state.m_61124_(ChestBlock.f_51479_, type);
                level.m_7731_(pos, connected, 2);
                level.m_7731_(sidePos, sideState.m_61124_(ChestBlock.f_51479_, type.m_61486_()), 2);
                level.m_46672_(pos, state.m_60734_());
                level.m_46672_(sidePos, sideState.m_60734_());
                return level.m_8055_(pos);
            }
        }
        return state;
    }

    /**
     * Splits a double chest: the partner is reset to SINGLE only if it holds the opposite half,
     * and this chest is always reset to SINGLE. It returns the re-read state.
     */
    private static BlockState detachDoubleChest(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof ChestBlock)
                || !state.m_61138_(ChestBlock.f_51478_)
                || !state.m_61138_(ChestBlock.f_51479_)
                || state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return state;
        }

        Direction facing = state.m_61143_(ChestBlock.f_51478_);
        ChestType type = state.m_61143_(ChestBlock.f_51479_);
        // The partner is looked for on the same side that connectPlacedChest uses for this type.
        Direction sideDirection = type == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
        BlockPos samePos = pos.m_121945_(sideDirection);
        BlockState sideState = level.m_8055_(samePos);
        if (sideState.m_60713_(state.m_60734_())
                && sideState.m_61138_(ChestBlock.f_51479_)
                && sideState.m_61143_(ChestBlock.f_51479_) == type.m_61486_()) {
            level.m_7731_(samePos, sideState.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE), 3);
        }

        BlockState single = state.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
        level.m_7731_(pos, single, 3);
        return level.m_8055_(pos);
    }

    /**
     * Picks the property to rotate, in priority order: the two facing properties used by
     * placeCell, then any property named "facing", then three further properties; it returns null
     * when none exists.
     */
    private static Property<?> directionalProperty(BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            return BlockStateProperties.f_61374_;
        }
        if (state.m_61138_(BlockStateProperties.f_61372_)) {
            return BlockStateProperties.f_61372_;
        }
        for (Property<?> property : state.m_61147_()) {
            if ("facing".equals(property.m_61708_())) {
                return property;
            }
        }
        if (state.m_61138_(BlockStateProperties.f_61390_)) {
            return BlockStateProperties.f_61390_;
        }
        if (state.m_61138_(BlockStateProperties.f_61365_)) {
            return BlockStateProperties.f_61365_;
        }
        if (state.m_61138_(BlockStateProperties.f_61364_)) {
            return BlockStateProperties.f_61364_;
        }
        return null;
    }

    /**
     * Generic helper that binds the wildcard property to a type so that m_61122_ can move it to
     * its next value.
     */
    private static <T extends Comparable<T>> BlockState cycleProperty(BlockState state, Property<T> property) {
        return state.m_61122_(property);
    }

    /**
     * Notifies the cell and all six neighbors, so blocks next to a rotated block re-evaluate
     * redstone and connections.
     */
    private static void updateRedstoneAround(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        level.m_46672_(pos, state.m_60734_());
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.m_121945_(direction);
            level.m_46672_(neighbor, level.m_8055_(neighbor).m_60734_());
        }
    }

    /**
     * Turns a block state into a one-item stack of its block item with its state properties
     * stored; it returns empty for an empty state or a block whose item is f_41852_.
     */
    private static ItemStack stateStack(BlockState state) {
        if (state.m_60795_() || state.m_60734_().m_5456_() == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(state.m_60734_().m_5456_());
        return applyStateProperties(stack, state, true);
    }

    /**
     * Stack for backups: a moving piston is represented by the state it carries, and block-entity
     * data is copied only when the cell is not a moving piston, because that block entity is the
     * moving one.
     */
    private static ItemStack snapshotCellStack(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        boolean movingPiston = state.m_60713_(Blocks.f_50110_);
        BlockState itemState = state;
        BlockEntity blockEntity = level.m_7702_(pos);
        if (movingPiston && blockEntity instanceof PistonMovingBlockEntity moving) {
            itemState = moving.m_60400_();
        }
        ItemStack stack = stateStack(itemState);
        if (!stack.m_41619_() && blockEntity != null && !movingPiston) {
            blockEntity.m_187476_(stack);
        }
        return stack;
    }

    /**
     * Stack used only for the menu view; unlike stateStack, it keeps every state property.
     */
    private static ItemStack displayStateStack(BlockState state) {
        if (!state.m_60713_(Blocks.f_50040_)) {
            // The display shows the cell as placed, extension and door half included.
            ItemStack stack = stateStack(state);
            return stack.m_41619_() ? stack : applyStateProperties(stack, state, false);
        }
        // An f_50040_ block is shown as an f_41869_ stack with the marker tag, since displayState
        // needs the tag to rebuild it.
        ItemStack stack = applyStateProperties(new ItemStack(Items.f_41869_), state, false);
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.m_128379_(DISPLAY_PISTON_HEAD_TAG, true);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Rebuilds the block state a display stack stands for; non-block and empty stacks give the
     * f_50016_ default state.
     */
    public static BlockState displayState(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem blockItem)) {
            return Blocks.f_50016_.m_49966_();
        }
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The marker tag takes priority over the stack's own block, so marked stacks rebuild
        // f_50040_ with the stored properties.
        Block block = tag.m_128471_(DISPLAY_PISTON_HEAD_TAG) ? Blocks.f_50040_ : blockItem.m_40614_();
        return StackData.getOrDefault(stack, DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY)
                .apply(block.m_49966_());
    }

    /**
     * Copies every state property into the stack's block-state data, skipping two properties when
     * item is true; the data is left unset when nothing was copied.
     */
    private static ItemStack applyStateProperties(ItemStack stack, BlockState state, boolean item) {
        BlockItemStateProperties properties = BlockItemStateProperties.EMPTY;
        for (Property<?> property : state.m_61147_()) {
            // Extension and door half describe the placed structure, so they are not carried on the item.
            if (item && (property == BlockStateProperties.f_61432_ || property == BlockStateProperties.f_61401_)) {
                continue;
            }
            properties = withStateProperty(properties, state, property);
        }
        // A state without properties leaves the stack without block-state data, so plain blocks
        // still stack with ordinary items.
        if (!properties.properties().isEmpty()) {
            StackData.set(stack, DataComponents.BLOCK_STATE, properties);
        }
        return stack;
    }

    /**
     * Generic helper so that the property's value type matches the property passed to with.
     */
    private static <T extends Comparable<T>> BlockItemStateProperties withStateProperty(
            BlockItemStateProperties properties,
            BlockState state,
            Property<T> property) {
        return properties.with(property, state.m_61143_(property));
    }

    /**
     * Reads the artifact list into a cell-to-stack map; entries with a Cell outside 0..4499, no
     * Stack, or a stack that parses as empty are skipped. A later entry with the same Cell
     * replaces an earlier one.
     */
    private static Map<Integer, ItemStack> loadArtifacts(ItemStack pouch, HolderLookup.Provider registries) {
        Map<Integer, ItemStack> artifacts = new HashMap<>();
        CompoundTag tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // 10 为复合标签类型
        ListTag list = tag.m_128437_(ARTIFACTS_TAG, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int cell = entry.m_128451_(ARTIFACT_CELL_TAG);
            if (cell < 0 || cell >= MAX_CELLS || !entry.m_128441_(ARTIFACT_STACK_TAG)) {
                continue;
            }
            // A stack that fails to parse becomes empty and is dropped instead of failing the
            // whole load.
            ItemStack stack = PersistenceCompat.parse(entry.m_128423_(ARTIFACT_STACK_TAG))
                    .orElse(ItemStack.f_41583_);
            if (!stack.m_41619_()) {
                artifacts.put(cell, stack);
            }
        }
        return artifacts;
    }

    /**
     * Writes the map back sorted by cell, so output order is fixed; empty stacks are skipped, and
     * the list tag is removed when nothing remains.
     */
    private static void saveArtifacts(
            ItemStack pouch,
            Map<Integer, ItemStack> artifacts,
            HolderLookup.Provider registries) {
        CompoundTag tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        artifacts.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            if (entry.getValue().m_41619_()) {
                return;
            }
            CompoundTag artifact = new CompoundTag();
            artifact.m_128405_(ARTIFACT_CELL_TAG, entry.getKey());
            artifact.m_128365_(ARTIFACT_STACK_TAG, entry.getValue().m_41739_(new CompoundTag()));
            list.add(artifact);
        });
        if (list.isEmpty()) {
            tag.m_128473_(ARTIFACTS_TAG);
        } else {
            tag.m_128365_(ARTIFACTS_TAG, list);
        }
        StackData.set(pouch, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Each artifact helper re-reads the full list from custom data, so it always sees writes from
     * earlier calls.
     */
    private static boolean hasArtifact(ItemStack pouch, HolderLookup.Provider registries, int cell) {
        return loadArtifacts(pouch, registries).containsKey(cell);
    }

    /**
     * Stores a one-item copy, replacing any artifact already in that cell.
     */
    private static void putArtifact(ItemStack pouch, HolderLookup.Provider registries, int cell, ItemStack stack) {
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, registries);
        artifacts.put(cell, stack.m_255036_(1));
        saveArtifacts(pouch, artifacts, registries);
    }

    /**
     * Returns empty without writing when the cell holds nothing; otherwise it saves the map
     * without that cell and returns the stored stack.
     */
    private static ItemStack removeArtifact(ItemStack pouch, HolderLookup.Provider registries, int cell) {
        Map<Integer, ItemStack> artifacts = loadArtifacts(pouch, registries);
        ItemStack removed = artifacts.remove(cell);
        if (removed == null || removed.m_41619_()) {
            return ItemStack.f_41583_;
        }
        saveArtifacts(pouch, artifacts, registries);
        return removed;
    }

    /**
     * A chest cell found by chestInventories: cell is the plot-relative globalCell index, and
     * container is the live block entity.
     */
    public record ChestInventory(int cell, Container container) {
    }

    /**
     * Pouch and cell recorded for a player's remote screen; isRemoteInteraction and
     * blocksSessionPouchMove use only the pouch id.
     */
    private record RemoteSession(UUID pouchId, BlockPos pos) {
    }
}
