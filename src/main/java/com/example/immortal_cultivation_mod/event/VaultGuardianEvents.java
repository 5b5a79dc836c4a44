/*
 * Connects server events to SmallSectProtection and wakes vault guardians when players disturb
 * blocks. Guardians that already carry a sect key are re-registered when they join a level, and
 * each server player checks the sect around them every 20 ticks. Placed blocks are recorded, and
 * break attempts, clicks on treasure-like blocks and explosions are checked against the sect lock.
 * A break attempt that is not blocked still wakes any living guardian in range.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class VaultGuardianEvents {
    /**
     * Used for the first and third extents of the box in awakenNearby; the second extent is a
     * fixed 10.0.
     */
    private static final double WAKE_RADIUS = 24.0;

    private VaultGuardianEvents() {
    }

    /**
     * LOWEST priority plus the isCanceled check means only joins that no other handler canceled
     * are registered. Keyless guardians are skipped here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGuardianLoaded(EntityJoinLevelEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof VaultGuardianEntity guardian
                && !guardian.getSmallSectInstanceKey().isEmpty()) {
            SmallSectProtection.registerGuardian(level, guardian);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Runs when f_19797_ is a multiple of 20 (0, 20, 40 and so on), so the sect lookup happens
        // once per 20 ticks rather than every tick.
        if (event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
            SmallSectProtection.ensureGuardianNear(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiPlace) {
            multiPlace.getReplacedBlockSnapshots().forEach(
                    snapshot -> SmallSectProtection.recordPlacedBlock(level, snapshot.getPos()));
        } else {
            SmallSectProtection.recordPlacedBlock(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only containers and blocks with treasure-like ids wake guardians on right-click.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || !isProtectedTreasure(level, event.getPos(), level.m_8055_(event.getPos()))) {
            return;
        }

        // Wakes the sect's linked guardians when the sect is locked, then every living guardian
        // near the block.
        SmallSectProtection.awakenForInteraction(level, event.getPos(), player);
        awakenNearby(level, event.getPos(), player);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A protected block cancels the event and returns early; preventBreaking has already woken
        // the linked guardians, so awakenNearby runs only for unprotected blocks.
        if (SmallSectProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
            return;
        }
        awakenNearby(level, event.getPos(), player);
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        // Same check as on left-click, applied to the actual break.
        if (SmallSectProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
            return;
        }
        awakenNearby(level, event.getPos(), player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Locked positions are removed from the blast list. Each isLocked call can spawn a
            // missing guardian as a side effect.
            event.getAffectedBlocks().removeIf(pos -> SmallSectProtection.isLocked(level, pos));
        }
    }

    /**
     * Activates every guardian with m_6084_ true in the box around center, whether or not it
     * belongs to a sect, and returns how many were activated.
     */
    public static int awakenNearby(ServerLevel level, BlockPos center, ServerPlayer intruder) {
        AABB area = new AABB(center).m_82377_(WAKE_RADIUS, 10.0, WAKE_RADIUS);
        int awakened = 0;
        for (VaultGuardianEntity guardian : level.m_6443_(VaultGuardianEntity.class, area, LivingEntity::m_6084_)) {
            guardian.activateAgainst(intruder);
            awakened++;
        }
        return awakened;
    }

    /**
     * A block entity that is a Container always counts. Otherwise the block's registry path is
     * matched by substring, so a path like "jade_pedestal" counts through "pedestal". A block with
     * no registry id never counts.
     */
    private static boolean isProtectedTreasure(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.m_7702_(pos) instanceof Container) {
            return true;
        }

        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null) {
            return false;
        }

        String path = id.m_135815_();
        return path.contains("chest") || path.contains("cabinet") || path.contains("vault")
                || path.contains("treasure") || path.contains("relic") || path.contains("pedestal")
                || path.contains("seal") || path.contains("stele") || path.contains("ding");
    }
}
