/*
 * Lets combat NPCs react to formation centers near them. The code gathers the active centers
 * within 24 blocks that the NPC can see, and caches that list per NPC for the current game time.
 * It sorts each center into a refuge (a sanctuary whose beneficial effect reaches the NPC) or a
 * hostile one (an offensive type whose harmful effect reaches it). The public-facing methods use
 * that list to pick a retreat point, decide whether to respond, score positions and strike circle
 * blocks of hostile formations. Later calls in the same tick reuse the first snapshot, so changes
 * within that tick go unseen.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class NpcBattlefield {
    private NpcBattlefield() {}

    /**
     * Holds the game time at which the list was built, together with the filtered centers.
     */
    private record Snapshot(long at, List<MagicCenterBlockEntity> centers) {}
    // Visible centers per NPC, reused within the same game tick.
    private static final Map<PathfinderMob, Snapshot> CACHE = new WeakHashMap<>();

    /**
     * Casts a ray that ignores fluids from the NPC's eyes to the block centre. The block counts as
     * visible if nothing is hit or the first hit is that block, so a block never hides itself.
     */
    static boolean visible(PathfinderMob npc, BlockPos pos) {
        BlockHitResult hit = npc.m_9236_().m_45547_(new ClipContext(
                npc.m_146892_(), Vec3.m_82512_(pos), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(pos);
    }

    private static List<MagicCenterBlockEntity> visibleCenters(PathfinderMob npc) {
        long now = npc.m_9236_().m_46467_();
        Snapshot cached = CACHE.get(npc);
        if (cached != null && cached.at() == now) return cached.centers();
        // Keeps active centers whose block Y is less than 12 from the NPC's Y. For example, a
        // center at 80 with the NPC at 69.5 passes, since the difference is 10.5.
        List<MagicCenterBlockEntity> centers = MagicCenterBlockEntity
                .getLoadedCentersNear(npc.m_9236_(), npc.m_20183_(), 24).stream()
                .filter(c -> c.isActive()
                        && Math.abs(c.m_58899_().m_123342_() - npc.m_20186_()) < 12.0
                        && visible(npc, c.m_58899_()))
                .toList();
        CACHE.put(npc, new Snapshot(now, centers));
        return centers;
    }

    private static boolean refuge(PathfinderMob npc, MagicCenterBlockEntity center) {
        return center.getCenterTypeId().equals(MagicCenterTypeRegistry.SANCTUARY)
                && CenterTargetPolicy.receivesBeneficialEffect(center, npc);
    }

    private static boolean hostile(PathfinderMob npc, MagicCenterBlockEntity center) {
        ResourceLocation type = center.getCenterTypeId();
        return CenterTargetPolicy.receivesHarmfulEffect(center, npc) && (
                type.equals(MagicCenterTypeRegistry.SCORCHING) || type.equals(MagicCenterTypeRegistry.FROST)
                || type.equals(MagicCenterTypeRegistry.DECAY) || type.equals(MagicCenterTypeRegistry.THUNDER)
                || type.equals(MagicCenterTypeRegistry.INVERTED));
    }

    /**
     * Picks the nearest refuge by squared block distance and returns the point just above it, or
     * null when there is none.
     */
    static Vec3 refuge(PathfinderMob npc) {
        return visibleCenters(npc).stream().filter(c -> refuge(npc, c))
                .min(Comparator.comparingDouble(c -> c.m_58899_().m_123331_(npc.m_20183_())))
                .map(c -> Vec3.m_82539_(c.m_58899_().m_7494_())).orElse(null);
    }

    static boolean needsFormationResponse(PathfinderMob npc, LivingEntity target) {
        for (MagicCenterBlockEntity c : visibleCenters(npc)) {
            // A refuge triggers a response only below 60% health, for example at 11 of 20.
            if (refuge(npc, c) && npc.m_21223_() < npc.m_21233_() * 0.6F) return true;
            // A hostile center triggers a response when the target stands within the radius plus 3
            // of it.
            if (hostile(npc, c) && Vec3.m_82512_(c.m_58899_()).m_82554_(target.m_20182_()) < c.getRadius() + 3) return true;
        }
        return false;
    }

    static double positionUtility(PathfinderMob npc, Vec3 point) {
        double value = 0.0;
        for (MagicCenterBlockEntity c : visibleCenters(npc)) {
            double distance = Vec3.m_82512_(c.m_58899_()).m_82554_(point);
            // Only centers within the radius plus 2 of the point count. A refuge adds 26, a
            // hostile center subtracts 100, and any other visible center subtracts 20.
            if (distance > c.getRadius() + 2) continue;
            value += refuge(npc, c) ? 26.0 : hostile(npc, c) ? -100.0 : -20.0;
        }
        // Stay near allies, but avoid crowding them.
        for (PathfinderMob ally : npc.m_9236_().m_6443_(PathfinderMob.class,
                npc.m_20191_().m_82400_(16.0), e -> e != npc && e.m_6084_()
                        && npc.m_142582_(e) && NpcProfile.areCombatAllies(npc, e))) {
            double distance = point.m_82554_(ally.m_20182_());
            // For example, an ally 1.5 away gives -18, one 6 away gives +5, and one 12 away gives
            // nothing.
            value += distance < 2.0 ? -18.0 : distance < 9.0 ? 5.0 : 0.0;
        }
        return value;
    }

    static boolean breakHostileCore(PathfinderMob npc, LivingEntity target) {
        // Refuses for sparring NPCs, outside a server level, or when the checked game rule is off.
        if (NpcProfile.isSparring(npc) || !(npc.m_9236_() instanceof ServerLevel level)
                || !level.m_46469_().m_46207_(GameRules.f_46132_)) return false;
        for (MagicCenterBlockEntity c : visibleCenters(npc)) {
            if (!hostile(npc, c)) continue;
            // Scans a 7x3x7 box around the NPC. It must hold a circle block inside the center's
            // radius plus 2 (squared), within 3.5 of the eyes, and in sight.
            for (BlockPos pos : BlockPos.m_121940_(npc.m_20183_().m_7918_(-3, -1, -3), npc.m_20183_().m_7918_(3, 1, 3))) {
                if (!(level.m_8055_(pos).m_60734_() instanceof MagicCircleBlock)
                        || pos.m_123331_(c.m_58899_()) > (c.getRadius() + 2) * (c.getRadius() + 2)
                        || Vec3.m_82512_(pos).m_82554_(npc.m_146892_()) > 3.5 || !visible(npc, pos)) continue;

                // Consecutive strikes on the same block within 80 ticks add up; the third one breaks it.
                CompoundTag p = NpcProfile.cultivationProfile(npc);
                long now = level.m_46467_(), key = pos.m_121878_();
                // Strikes at ticks 100, 150 and 220 on one block count 1, 2 and 3. A gap of 80 or
                // more, or a different block, restarts the count at 1.
                int strikes = p.m_128454_("FormationStrikePos") == key && now - p.m_128454_("FormationStrikeAt") < 80L
                        ? p.m_128451_("FormationStrikes") + 1 : 1;
                p.m_128356_("FormationStrikePos", key);
                p.m_128356_("FormationStrikeAt", now);
                p.m_128405_("FormationStrikes", strikes);
                npc.m_21011_(InteractionHand.MAIN_HAND, true);
                level.m_46796_(2001, pos, Block.m_49956_(level.m_8055_(pos)));
                if (strikes >= 3) {
                    // Clearing the count means a later strike here starts again from 1.
                    p.m_128405_("FormationStrikes", 0);
                    BeastMoveBlockBreaker.breakBox(level, npc, new AABB(pos), npc.m_146892_(), 1, 8.0F);
                }
                // Only one block is struck per call, even if more qualify.
                return true;
            }
        }
        return false;
    }
}
