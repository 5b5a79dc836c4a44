package com.example.immortal_cultivation_mod.magicritual.effect.custom;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.FogEscapeBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Fog of a fog center. A player caught in it also gets one hidden escape block somewhere inside
 * the circle; breaking that block takes the player back out of the circle and lifts the fog.
 */
public class FogEffect extends MobEffect {
    /**
     * Key in the player's persistent data that holds the escape block's position.
     */
    private static final String ESCAPE_TAG = "immortal_cultivation_mod.fog_escape";
    /**
     * Sixty ticks, three seconds; the fog lasts that long after the last application.
     */
    private static final int DURATION = 60;

    public FogEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    public static void applyFromCenter(ServerPlayer player, BlockPos center, int radius) {
        // Ambient, without particles, with its icon shown.
        player.m_7292_(new MobEffectInstance(ModEffects.FOG.get(), DURATION, 0, true, false, true));
        ServerLevel level = player.m_284548_();
        CompoundTag data = player.getPersistentData();
        // Reuses an escape block still standing, so repeated calls do not scatter new ones. A
        // stale position falls through and a new block is placed.
        if (data.m_128441_(ESCAPE_TAG)) {
            BlockPos existing = BlockPos.m_122022_(data.m_128454_(ESCAPE_TAG));
            if (level.m_8055_(existing).m_60713_(ModBlocks.FOG_ESCAPE_BLOCK.get())) {
                return;
            }
        }
        BlockPos escape = findEscapeSpot(level, center, radius, player.m_217043_());
        // No spot found: the player stays fogged without an escape, and the next call tries again.
        if (escape == null) {
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(escape, ModBlocks.FOG_ESCAPE_BLOCK.get().m_49966_(), 3);
        // The tag is written only once the entity exists, so a failed placement is retried on the
        // next call.
        if (level.m_7702_(escape) instanceof FogEscapeBlockEntity escapeEntity) {
            escapeEntity.setReturnLocation(player, center, radius);
            // Stored as a packed long and read back by the check above.
            data.m_128356_(ESCAPE_TAG, escape.m_121878_());
        }
    }

    /** An air block standing on a solid one, at a random spot of the circle's disc, near the center's height. */
    private static BlockPos findEscapeSpot(ServerLevel level, BlockPos center, int radius, RandomSource random) {
        // One block inside the edge and at least 1. Example: radius 5 gives reach 4.
        int reach = Math.max(1, radius - 1);
        for (int attempt = 0; attempt < 16; attempt++) {
            // Offsets from -reach to reach; reach 4 gives -4 to 4.
            int dx = random.m_188503_(reach * 2 + 1) - reach;
            int dz = random.m_188503_(reach * 2 + 1) - reach;
            // Corners outside the disc and the center column are skipped, but the try still counts
            // toward the 16.
            if (dx * dx + dz * dz > reach * reach || (dx == 0 && dz == 0)) {
                continue;
            }
            // Scans upward from three below, so the lowest fitting height wins.
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos candidate = center.m_7918_(dx, dy, dz);
                if (level.m_8055_(candidate).m_60795_() && !level.m_8055_(candidate.m_7495_()).m_60795_()) {
                    return candidate;
                }
            }
        }
        // Null once all 16 tries fail.
        return null;
    }
}
