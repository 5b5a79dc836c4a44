/*
 * Makes walls connect to the carved and song wooden doors from the ultramarine namespace.
 * addVirtualDoorConnections adds a low side toward any horizontal neighbour whose block one step
 * up or down is such a door, and sets f_57949_ when it does. Placing, breaking or exploding a door
 * queues its position in a shared concurrent set, and the server's end-of-tick handler drains the
 * set and refreshes walls around each door. Separately, when a player's f_19797_ is a multiple of
 * 100, walls beside every tall door in a 33 by 17 by 33 box around that player are refreshed.
 * refreshWall writes a wall only when its recomputed state differs.
 */
package com.example.immortal_cultivation_mod.compat;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class UltramarineDoorWallCompat {
    private static final ResourceLocation CARVED_WOODEN_DOOR = new ResourceLocation("ultramarine", "carved_wooden_door");
    private static final ResourceLocation SONG_WOODEN_DOOR = new ResourceLocation("ultramarine", "song_wooden_door");
    private static final Direction[] HORIZONTAL_DIRECTIONS = {
        Direction.NORTH,
        Direction.EAST,
        Direction.SOUTH,
        Direction.WEST
    };
    /**
     * As a set of records, repeated events for the same door and dimension before the next drain
     * collapse into one refresh.
     */
    private static final Set<PendingRefresh> PENDING_REFRESHES = ConcurrentHashMap.newKeySet();

    private UltramarineDoorWallCompat() {
    }

    // Connects a wall to a tall door whose upper or lower part sits beside it
    public static BlockState addVirtualDoorConnections(BlockState wallState, LevelReader level, BlockPos wallPos) {
        // A state that is not a wall comes back unchanged.
        if (!(wallState.m_60734_() instanceof WallBlock)) {
            return wallState;
        }

        BlockState result = wallState;
        boolean hasVirtualConnection = false;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BlockPos neighborPos = wallPos.m_121945_(direction);
            if (isTallDoor(level.m_8055_(neighborPos.m_7494_()))
                || isTallDoor(level.m_8055_(neighborPos.m_7495_()))) {
                hasVirtualConnection = true;
                EnumProperty<WallSide> property = wallProperty(direction);
                // Only a NONE side is raised to LOW; a side that is already LOW or TALL is kept.
                if (result.m_61143_(property) == WallSide.NONE) {
                    result = result.m_61124_(property, WallSide.LOW);
                }
            }
        }

        // When no door was found, the same state instance comes back, and refreshWall relies on
        // that to skip writing.
        return hasVirtualConnection ? result.m_61124_(WallBlock.f_57949_, true) : result;
    }

    public static boolean isTallDoor(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return CARVED_WOODEN_DOOR.equals(id) || SONG_WOODEN_DOOR.equals(id);
    }

    /**
     * LOWEST priority and the cancel check mean only placements that survived other listeners
     * queue a refresh.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDoorPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled()
            && event.getLevel() instanceof ServerLevel level
            && isTallDoor(event.getPlacedBlock())) {
            queueRefresh(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDoorBroken(BlockEvent.BreakEvent event) {
        if (!event.isCanceled()
            && event.getLevel() instanceof ServerLevel level
            && isTallDoor(event.getState())) {
            queueRefresh(level, event.getPos());
        }
    }

    /**
     * Runs at default priority, and only positions still holding a tall door are queued.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (isTallDoor(level.m_8055_(pos))) {
                queueRefresh(level, pos);
            }
        }
    }

    @SubscribeEvent
    public static void processPendingRefreshes(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (PENDING_REFRESHES.isEmpty()) {
            return;
        }
        // Snapshotting before removing means entries added while this loop runs stay for the next
        // tick. Entries whose dimension is gone or whose position fails m_46749_ are dropped, not
        // requeued.
        List<PendingRefresh> pending = List.copyOf(PENDING_REFRESHES);
        PENDING_REFRESHES.removeAll(pending);
        for (PendingRefresh refresh : pending) {
            ServerLevel level = event.getServer().m_129880_(refresh.dimension());
            if (level == null || !level.m_46749_(refresh.doorPos())) {
                continue;
            }
            refreshWallsAroundDoor(level, refresh.doorPos());
        }
    }

    @SubscribeEvent
    public static void refreshNearbyExistingDoors(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 100 != 0) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Up to 17 layers of 33 by 33 blocks, 18,513 positions per scan.
        for (int y = center.m_123342_() - 8; y <= center.m_123342_() + 8; y++) {
            for (int x = center.m_123341_() - 16; x <= center.m_123341_() + 16; x++) {
                for (int z = center.m_123343_() - 16; z <= center.m_123343_() + 16; z++) {
                    cursor.m_122178_(x, y, z);
                    if (isTallDoor(level.m_8055_(cursor))) {
                        refreshWallsAroundDoor(level, cursor.m_7949_());
                    }
                }
            }
        }
    }

    private static void queueRefresh(ServerLevel level, BlockPos doorPos) {
        PENDING_REFRESHES.add(new PendingRefresh(level.m_46472_(), doorPos.m_7949_()));
    }

    /**
     * Checks the four sides at the door's height and one block above and below, so up to 12 wall
     * positions per door.
     */
    private static void refreshWallsAroundDoor(ServerLevel level, BlockPos doorPos) {
        for (int yOffset = -1; yOffset <= 1; yOffset++) {
            BlockPos visualSection = doorPos.m_7918_(0, yOffset, 0);
            for (Direction direction : HORIZONTAL_DIRECTIONS) {
                refreshWall(level, visualSection.m_121945_(direction));
            }
        }
    }

    private static void refreshWall(ServerLevel level, BlockPos wallPos) {
        BlockState original = level.m_8055_(wallPos);
        if (!(original.m_60734_() instanceof WallBlock)) {
            return;
        }

        BlockState refreshed = original;
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            BlockPos neighborPos = wallPos.m_121945_(direction);
            // Each horizontal neighbour's state is fed through m_60728_ in turn before door links
            // are added, so a side whose door is gone falls back to what the neighbour update
            // gives.
            refreshed = refreshed.m_60728_(
                direction,
                level.m_8055_(neighborPos),
                level,
                wallPos,
                neighborPos
            );
        }
        refreshed = addVirtualDoorConnections(refreshed, level, wallPos);
        // Comparing by reference works because an unchanged state is the same instance, so an
        // unchanged wall causes no block write.
        if (refreshed != original) {
            level.m_7731_(wallPos, refreshed, 3);
        }
    }

    /**
     * Maps a horizontal direction to its wall side property; callers pass only
     * HORIZONTAL_DIRECTIONS, and any other direction throws.
     */
    private static EnumProperty<WallSide> wallProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> WallBlock.f_57951_;
            case EAST -> WallBlock.f_57950_;
            case SOUTH -> WallBlock.f_57952_;
            case WEST -> WallBlock.f_57953_;
            default -> throw new IllegalArgumentException("Wall connection direction must be horizontal");
        };
    }

    private record PendingRefresh(ResourceKey<Level> dimension, BlockPos doorPos) {
    }
}
