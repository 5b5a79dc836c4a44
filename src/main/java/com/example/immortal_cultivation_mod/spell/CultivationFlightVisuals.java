/*
 * Decides each server tick whether a living entity is flying in a way that should leave a visible
 * trail, and sends trail packets to the players who can see it. Player ticks and non-player entity
 * ticks both go into update. update keeps one Motion record per entity in a WeakHashMap, measures
 * how far the entity moved since the last tick, asks shouldEmit (which builds on eligible) and
 * smooths the speed. It then sends a Trail payload coloured by color when a trail starts, every
 * fourth tick while it lasts, and once with speed 0 when it stops.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.NpcSpellcasting;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CultivationFlightVisuals {

    /**
     * Compared with a flying player's own m_35942_ value rather than with distance travelled, so a
     * player whose configured flight speed is below 0.25 never leaves a trail.
     */
    public static final float MIN_TRAIL_FLYING_SPEED = 0.25F;
    // Threshold is the distance travelled per tick.
    public static final double MIN_TRAIL_TRAVEL_SPEED =
            0.135D / JindanCreativeFlight.defaultFlyingSpeed();
    /**
     * Keys are held weakly, so records of entities that are no longer referenced drop out without
     * an explicit remove.
     */
    private static final Map<LivingEntity, Motion> MOTION = new WeakHashMap<>();

    private CultivationFlightVisuals() {
    }

    /**
     * Only specific flight modes qualify. A rider qualifies only when its vehicle is a
     * FlyingSwordEntity whose m_20096_ is false, and no other rule is tried for riders. A
     * non-rider with m_20096_ true is always rejected.
     */
    public static boolean eligible(LivingEntity living) {
        if (!living.m_6084_() || living.m_20145_() || living.m_5833_())
            return false;
        if (living.m_20202_() != null)
            return living.m_20202_() instanceof FlyingSwordEntity sword && !sword.m_20096_();
        if (living.m_20096_())
            return false;
        // The NPC must be both a PathfinderMob and a CultivationNpc, have m_20068_ set, and report
        // creative flight through NpcSpellcasting.
        if (living instanceof PathfinderMob npc && living instanceof CultivationNpc
                && living.m_20068_() && NpcSpellcasting.hasCreativeFlight(npc))
            return true;
        // Either flight effect qualifies any entity type, including players who fail the ability
        // checks below.
        if (living.m_21023_(ModEffects.YUFENG_JUE.get()) || living.m_21023_(ModEffects.FROST_FLIGHT.get()))
            return true;
        // Players need m_7500_ false and both ability flags set. Any other entity needs m_20068_,
        // undead powers and at least rank "飞僵" as judged by UndeadControl.
        return living instanceof Player player
                ? !player.m_7500_() && player.m_150110_().f_35936_
                        && player.m_150110_().f_35935_
                : living.m_20068_() && UndeadControl.hasUndeadPowers(living)
                        && UndeadControl.isAtLeastRank(living, "飞僵");
    }

    /**
     * positionDelta is the distance moved since the previous tick. Values that are not finite, are
     * negative or exceed 10 are rejected before any speed rule applies.
     */
    public static boolean shouldEmit(LivingEntity living, double positionDelta) {
        if (!eligible(living) || !Double.isFinite(positionDelta) || positionDelta < 0D
                || positionDelta > 10D)
            return false;
        // Cultivation NPCs emit at any valid delta, even 0, so a hovering NPC keeps its trail.
        if (living instanceof CultivationNpc)
            return true;
        if (positionDelta < 0.05D)
            return false;
        // The 1.0e-6F slack lets a speed stored as exactly 0.25 pass despite float rounding.
        if (living instanceof Player player && player.m_150110_().f_35935_) {
            float calibratedFlightSpeed = player.m_150110_().m_35942_();
            return Float.isFinite(calibratedFlightSpeed)
                    && calibratedFlightSpeed + 1.0e-6F >= MIN_TRAIL_FLYING_SPEED;
        }
        return positionDelta + 1.0e-6D >= MIN_TRAIL_TRAVEL_SPEED;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        if (event.player instanceof ServerPlayer player)
            update(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tickMob(EntityTickEvent.Post event) {
        // Returns when the entity's level has f_46443_ set, so only the other side of the game
        // runs the update.
        if (event.getEntity().m_9236_().f_46443_)
            return;
        // Players are skipped here because tick already handles them, which prevents a double
        // update per tick.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player)) {
            update(living);
        }
    }

    private static void update(LivingEntity living) {
        boolean eligible = eligible(living);
        Motion motion = MOTION.get(living);
        // A record is created only for an eligible entity, so ineligible entities that never flew
        // cost nothing.
        if (motion == null) {
            if (!eligible)
                return;
            motion = new Motion();
            MOTION.put(living, motion);
        }
        // Never carry motion state from one dimension into another.
        ResourceLocation dimension = living.m_9236_().m_46472_().m_135782_();
        // A new record has a null dimension, so this branch also initialises it on the first tick.
        if (!dimension.equals(motion.dimension)) {
            motion.previous = null;
            motion.emitting = false;
            motion.speed = 0F;
            motion.dimension = dimension;
        }
        Vec3 position = living.m_20182_();
        // With no previous position the delta is 0. shouldEmit then fails for most entities
        // because of its 0.05 floor, but not for cultivation NPCs.
        double delta = motion.previous == null ? 0D : position.m_82554_(motion.previous);
        motion.previous = position;
        boolean emit = shouldEmit(living, delta);
        float sample = emit ? (float) delta : 0F;
        // This is an exponential moving average with weight 0.35. For example, speed 0 and an
        // emitted delta of 0.4 give 0.14, which the next line maps to 0.65 + 0.07 = 0.72.
        motion.speed += (sample - motion.speed) * 0.35F;
        // A payload goes out on the first emitting tick, then only when f_19797_ is a multiple of
        // 4, which limits network traffic.
        if (emit && (!motion.emitting || living.f_19797_ % 4 == 0)) {
            int color = color(living);
            // For example, a smoothed speed of 2.5 gives 1.9, which is clamped to 1.7.
            float speed = Mth.m_14036_(0.65F + motion.speed * 0.5F, 0.65F, 1.7F);
            send(living, color, speed);
        } else if (!emit && motion.emitting) {
            send(living, color(living), 0F);
        }
        motion.emitting = emit;
        // Removal comes after the stop payload, so an entity that loses eligibility mid-trail
        // still has its trail ended.
        if (!eligible)
            MOTION.remove(living);
    }

    /**
     * The frost effect wins over everything else. Players and cultivation NPCs use their spirit
     * roots and active method, while other undead get the "阴" colour. Any other entity falls
     * through with no roots and an empty method id.
     */
    public static int color(LivingEntity living) {
        if (living.m_21023_(ModEffects.FROST_FLIGHT.get()))
            return CultivationFlightTrail.color("冰");
        List<String> roots = List.of();
        String active = "";
        if (living instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            roots = data.spiritRoots();
            active = data.activeCultivationMethod();
        } else if (living instanceof PathfinderMob npc && living instanceof CultivationNpc profile) {
            roots = NpcProfile.spiritRootIds(npc, profile.npcArchetype());
            active = NpcProfile.methodId(npc, profile.npcArchetype());
        } else if (UndeadControl.hasUndeadPowers(living)) {
            return CultivationFlightTrail.color("阴");
        }
        // The first root that is not "无灵根" decides the element. If there is none, the element of
        // the active method is used when CultivationMethods knows that method.
        String element = roots.stream().filter(root -> !root.equals("无灵根"))
                .findFirst().orElse("");
        if (element.isBlank()) {
            CultivationMethods.MethodDef method = CultivationMethods.get(active);
            if (method != null)
                element = method.element();
        }
        return CultivationFlightTrail.color(element);
    }

    /**
     * The payload identifies the entity both by m_19879_ and by m_20148_, together with its
     * dimension id.
     */
    private static void send(LivingEntity living, int color, float speed) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(living,
                new CultivationFlightPayloads.Trail(living.m_9236_().m_46472_().m_135782_(),
                        living.m_19879_(), living.m_20148_(), color, speed));
    }

    /**
     * Per-entity tick state: the last position, the dimension it was measured in, whether a trail
     * is showing and the smoothed speed.
     */
    private static final class Motion {
        Vec3 previous;
        ResourceLocation dimension;
        boolean emitting;
        float speed;
    }
}
