package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** Guarded terrain writes for spell-triggered block alteration. */
public final class TerrainTransforms {
    private TerrainTransforms() {
    }

    /**
     * Replaces the block at {@code pos} if block breaking is enabled for the category, the actor may
     * break it, and (for player owners) protection and the Forge break event allow it.
     */
    public static boolean replace(ServerLevel level, BlockPos pos, BlockState replacement,
                                  LivingEntity actor, BlockBreakingSettings.Category category) {
        // This setting check runs before the source scope is entered. The lambda's result is
        // returned through withSource.
        if (!BlockBreakingSettings.enabled(actor, category)) return false;
        return BlockBreakingSettings.withSource(category, actor, () -> {
            if (actor == null || !SpellDestruction.canBreakBlock(level, pos, actor)) return false;
            BlockState current = level.m_8055_(pos);
            // If the block is already identical to the replacement, the method returns false with
            // no write or event.
            if (current == replacement) return false;
            ServerPlayer player = BlockBreakingSettings.playerOwner(actor);
            if (player != null) {
                // Only actors with a player owner go through the spawn-protection check and a
                // cancellable Forge break event. Other actors skip both.
                if (!level.m_7966_(player, pos)) return false;
                BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, current, player);
                if (MinecraftForge.EVENT_BUS.post(event)) return false;
            }
            // The block is read again because event handlers may have changed it. The write
            // happens only if the block is still the state that was checked.
            return level.m_8055_(pos) == current && level.m_46597_(pos, replacement);
        });
    }
}
