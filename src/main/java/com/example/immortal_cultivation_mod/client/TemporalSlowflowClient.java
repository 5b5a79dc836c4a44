/*
 * Draws a client-side golden time-slowing field around each player who passes the SHIXU_CHILIU
 * effect check, along with afterimages for the enemies and projectiles caught inside it. The
 * END-phase client tick rebuilds DOMAINS and ACTIVE_CENTERS from the level's players. Unless the
 * m_91104_ check is true, it then records movement trails and spawns dust motes. During the
 * AFTER_PARTICLES stage, the level render pass turns that shared static state into geometry: a
 * sphere, ground rings and ghosts, all written into one buffer. The GUI pass and the public
 * helpers quantizePartialTick and shouldDelayParticle read the same state, so they follow whatever
 * the last tick recorded.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Non-instantiable holder of static state and Forge event handlers. The static maps are reset by
 * clear() whenever the client has no level or player.
 */
public final class TemporalSlowflowClient {
    private static final float RED = 1.0F;
    private static final float GREEN = 0.79F;
    private static final float BLUE = 0.34F;
    private static final float PALE_RED = 1.0F;
    private static final float PALE_GREEN = 0.93F;
    private static final float PALE_BLUE = 0.68F;
    /**
     * Squared domain radius (30 × 30 = 900), compared directly against squared distances so no
     * square root is needed.
     */
    private static final double RADIUS_SQUARED = 30.0D * 30.0D;
    /**
     * Render cull distance of 94 blocks: the 30-block domain radius plus a 64-block margin, so a
     * domain whose edge could still be in view is drawn.
     */
    private static final double VISIBLE_DISTANCE = 30.0D + 64.0D;
    /**
     * Ticks the field takes to grow from 14% to full size in fieldScale; several timings below are
     * offsets from this value.
     */
    private static final int CASTING_TICKS = 20;
    private static final int EXPANSION_TICKS = 18;
    /**
     * Cap on stored positions per trail deque; the newest sample sits at the front and the oldest
     * is dropped from the back.
     */
    private static final int MAX_TRAIL_SAMPLES = 7;
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * Single render type built once from the white texture; every quad in onRenderLevel shares it
     * and is flushed in one call at the end.
     */
    private static final RenderType DOMAIN_RENDER_TYPE = RenderType.m_234338_(WHITE_TEXTURE);
    private static final DustParticleOptions PALE_GOLD_DUST = new DustParticleOptions(new Vector3f(PALE_RED, PALE_GREEN, PALE_BLUE), 0.75F);
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(RED, GREEN, BLUE), 0.55F);
    /**
     * Per-caster start tick, keyed by the caster's UUID. An entry exists only while that player
     * has the effect, so re-casting restarts the growth animation.
     */
    private static final Map<UUID, DomainState> DOMAINS = new HashMap<>();
    /**
     * Caster positions from the latest sync, read by isInsideAnyDomain, which the particle-delay
     * hook uses every frame.
     */
    private static final List<Vec3> ACTIVE_CENTERS = new ArrayList<>();
    /**
     * Trails keyed by entity id; an entry survives up to 8 ticks after its entity was last found
     * in a domain.
     */
    private static final Map<Integer, LivingTrail> LIVING_TRAILS = new HashMap<>();
    private static final Map<Integer, ProjectileTrail> PROJECTILE_TRAILS = new HashMap<>();

    private TemporalSlowflowClient() {
    }

    /**
     * Hooks the tick, level-render and GUI handlers onto the Forge bus; registering twice would
     * run every effect twice.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(TemporalSlowflowClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(TemporalSlowflowClient::onRenderLevel);
        MinecraftForge.EVENT_BUS.addListener(TemporalSlowflowClient::onRenderGui);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is used, so the work runs once per tick after the game has updated.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or local player, all state is dropped so nothing carries into the next
        // world joined.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            clear();
            return;
        }
        // The sync runs even when m_91104_ is true, so the domain list stays current while trail
        // updates and particle spawns are held back.
        syncDomains(minecraft.f_91073_);
        if (minecraft.m_91104_()) {
            return;
        }
        updateDraggedEntities(minecraft.f_91073_);
        spawnAmbientTimeMotes(minecraft.f_91073_);
    }

    private static void clear() {
        DOMAINS.clear();
        ACTIVE_CENTERS.clear();
        LIVING_TRAILS.clear();
        PROJECTILE_TRAILS.clear();
    }

    /**
     * Rebuilds the active-caster set each tick. New casters get a DomainState stamped with the
     * current game time, existing ones keep their original start tick, and casters that lost the
     * effect are removed.
     */
    private static void syncDomains(ClientLevel level) {
        Set<UUID> active = new HashSet<>();
        // ACTIVE_CENTERS is rebuilt from scratch each sync, so it holds only positions from this
        // tick.
        ACTIVE_CENTERS.clear();
        long now = level.m_46467_();
        for (Player caster : level.m_6907_()) {
            if (!caster.m_21023_(ModEffects.SHIXU_CHILIU.get())) {
                continue;
            }
            active.add(caster.m_20148_());
            ACTIVE_CENTERS.add(caster.m_20182_());
            // computeIfAbsent keeps the first start tick, so age keeps counting from when the
            // effect first appeared rather than resetting every tick.
            DOMAINS.computeIfAbsent(caster.m_20148_(), ignored -> new DomainState(now));
        }
        DOMAINS.keySet().removeIf(id -> !active.contains(id));
    }

    /**
     * For each active caster, finds living entities and projectiles within 30 blocks that count as
     * hostile, records their positions into trails and spawns motes, then ages out stale trails.
     * An entity inside two overlapping domains is recorded twice in one tick; the trail's distance
     * check keeps a duplicate sample from being added.
     */
    private static void updateDraggedEntities(ClientLevel level) {
        long now = level.m_46467_();
        Set<Integer> currentLiving = new HashSet<>();
        Set<Integer> currentProjectiles = new HashSet<>();
        for (Player caster : activeCasters(level)) {
            // The query box comes from the caster's box with 30.0; the filters then apply the
            // exact spherical test against RADIUS_SQUARED.
            AABB bounds = caster.m_20191_().m_82400_(30.0D);
            for (LivingEntity living : level.m_6443_(
                    LivingEntity.class,
                    bounds,
                    entity -> entity.m_6084_() && entity.m_20280_(caster) <= RADIUS_SQUARED && isAffectedEnemy(caster, entity)
            )) {
                currentLiving.add(living.m_19879_());
                LIVING_TRAILS.computeIfAbsent(living.m_19879_(), ignored -> new LivingTrail()).record(living, now);
                // Body motes appear once every 9 ticks per entity, staggered by entity id. For
                // example, id 4 at tick 5 gives (5 + 4) mod 9 = 0, so it emits now, while id 5
                // waits one more tick.
                if (Math.floorMod((int) now + living.m_19879_(), 9) == 0) {
                    spawnBodyTimeMotes(level, living);
                }
            }
            for (Projectile projectile : level.m_6443_(
                    Projectile.class,
                    bounds,
                    entity -> !entity.m_213877_() && entity.m_20280_(caster) <= RADIUS_SQUARED && isAffectedProjectile(caster, entity)
            )) {
                currentProjectiles.add(projectile.m_19879_());
                ProjectileTrail trail = PROJECTILE_TRAILS.computeIfAbsent(projectile.m_19879_(), ignored -> new ProjectileTrail());
                // The ripple fires only on the tick a projectile enters. inside stays true while
                // it remains in range and is reset in the cleanup loop below once it leaves, so
                // re-entering ripples again.
                if (!trail.inside) {
                    spawnProjectileEntryRipple(level, projectile);
                }
                trail.record(projectile, now);
                trail.inside = true;
                spawnProjectileGhostTrail(level, projectile, trail);
            }
        }
        Iterator<Map.Entry<Integer, LivingTrail>> livingIterator = LIVING_TRAILS.entrySet().iterator();
        while (livingIterator.hasNext()) {
            Map.Entry<Integer, LivingTrail> entry = livingIterator.next();
            // A living trail is kept while the entity is still current, or for up to 8 ticks after
            // it leaves, so its afterimages can fade out instead of vanishing.
            if (!currentLiving.contains(entry.getKey()) && now - entry.getValue().lastSeen > 8L) {
                livingIterator.remove();
            }
        }
        Iterator<Map.Entry<Integer, ProjectileTrail>> projectileIterator = PROJECTILE_TRAILS.entrySet().iterator();
        while (projectileIterator.hasNext()) {
            Map.Entry<Integer, ProjectileTrail> entry = projectileIterator.next();
            ProjectileTrail trail = entry.getValue();
            // Leaving the domain clears inside at once, but the trail itself lives on for 8 ticks
            // past lastSeen.
            if (!currentProjectiles.contains(entry.getKey())) {
                trail.inside = false;
            }
            if (now - trail.lastSeen > 8L) {
                projectileIterator.remove();
            }
        }
    }

    /**
     * Casters are players that both have a DOMAINS entry and currently pass the effect check.
     * Between syncs, a player who lost the effect is therefore excluded even though their entry
     * has not been pruned yet.
     */
    private static List<Player> activeCasters(ClientLevel level) {
        List<Player> casters = new ArrayList<>();
        for (Player player : level.m_6907_()) {
            if (DOMAINS.containsKey(player.m_20148_()) && player.m_21023_(ModEffects.SHIXU_CHILIU.get())) {
                casters.add(player);
            }
        }
        return casters;
    }

    /**
     * Decides whether a living entity is slowed by this caster. The caster, anything passing the
     * m_7307_ check, the caster's own tamed animals and undead owned by the caster are all
     * excluded. Players count unless the m_5833_ check is true. Enemy types always count, and
     * other mobs count only when targeting the caster or linked to the caster through m_21188_ or
     * m_21214_.
     */
    private static boolean isAffectedEnemy(Player caster, LivingEntity living) {
        if (living == caster || caster.m_7307_(living)) {
            return false;
        }
        if (living instanceof TamableAnimal tamable && caster.m_20148_().equals(tamable.m_21805_())) {
            return false;
        }
        if (UndeadControl.isOwnedByPlayer(living, caster)) {
            return false;
        }
        if (living instanceof Player player) {
            return !player.m_5833_();
        }
        if (living instanceof Enemy) {
            return true;
        }
        if (living instanceof Mob mob && mob.m_5448_() == caster) {
            return true;
        }
        return living.m_21188_() == caster || caster.m_21214_() == living;
    }

    /**
     * A projectile is affected unless its owner is the caster or passes the caster's m_7307_
     * check. Ownerless or non-living-owned projectiles count. Projectiles owned by a living entity
     * count only if that owner would itself be an affected enemy.
     */
    private static boolean isAffectedProjectile(Player caster, Projectile projectile) {
        Entity owner = projectile.m_19749_();
        if (owner == caster || (owner != null && caster.m_7307_(owner))) {
            return false;
        }
        return !(owner instanceof LivingEntity livingOwner) || isAffectedEnemy(caster, livingOwner);
    }

    private static void spawnAmbientTimeMotes(ClientLevel level) {
        long now = level.m_46467_();
        RandomSource random = level.f_46441_;
        for (Player caster : activeCasters(level)) {
            DomainState state = DOMAINS.get(caster.m_20148_());
            if (state == null) {
                continue;
            }
            // Age is whole ticks since the domain started. It drives the mote count, the field
            // radius and the expansion ring window.
            float age = now - state.startTick;
            // Seven motes per tick while casting (age under 20), then 4 on even ticks and 2 on odd
            // ones, an average of 3 per tick.
            int count = age < CASTING_TICKS ? 7 : (now % 2L == 0L ? 4 : 2);
            // For example, age 10 gives progress 0.5, smoothStep 0.5, scale 0.14 + 0.43 = 0.57, so
            // motes fill a disc of radius about 17.1.
            float fieldScale = fieldScale(age);
            double radius = 30.0D * fieldScale;
            for (int index = 0; index < count; index++) {
                double angle = random.m_188500_() * 6.2831855F;
                // Taking the square root of a uniform random number spreads motes evenly over the
                // disc's area instead of crowding them near the caster.
                double distance = Math.sqrt(random.m_188500_()) * radius;
                double height = -0.25D + random.m_188500_() * 6.5D;
                double x = caster.m_20185_() + Math.cos(angle) * distance;
                double z = caster.m_20189_() + Math.sin(angle) * distance;
                // Velocity points along the outward angle. One index in five (rotating with the
                // tick) gets a negative speed and drifts inward; the rest drift slowly outward.
                double speed = Math.floorMod(index + (int) now, 5) == 0 ? -0.008D : 0.002D;
                level.m_7106_(
                        index % 3 == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                        x,
                        caster.m_20186_() + height,
                        z,
                        Math.cos(angle) * speed,
                        random.m_188500_() * 0.003D,
                        Math.sin(angle) * speed
                );
            }
            // The expansion band runs from age 16 to age 38. This matches the (age − 16) / 22
            // progress below, which goes from 0 to 1 across that window.
            if (age >= CASTING_TICKS - 4 && age <= CASTING_TICKS + EXPANSION_TICKS) {
                float expansion = Mth.m_14036_((age - CASTING_TICKS + 4.0F) / 22.0F, 0.0F, 1.0F);
                double expansionRadius = 30.0D * smoothStep(expansion);
                for (int mark = 0; mark < 12; mark++) {
                    // Twelve marks evenly spaced on the expanding ring, rotating by 0.035 radians
                    // per tick.
                    double angle = 6.2831855F * mark / 12.0D + now * 0.035D;
                    double x = caster.m_20185_() + Math.cos(angle) * expansionRadius;
                    double z = caster.m_20189_() + Math.sin(angle) * expansionRadius;
                    level.m_7106_(PALE_GOLD_DUST, x, caster.m_20186_() + 0.08D, z, 0.0D, 0.001D, 0.0D);
                }
            }
        }
    }

    /**
     * Places three motes around the entity on a circle of at least 0.35 radius, 120° apart, with
     * the first near the feet and the others at mid-height. The phase mixes entity id and time so
     * neighbouring entities are not in sync.
     */
    private static void spawnBodyTimeMotes(ClientLevel level, LivingEntity living) {
        double phase = living.m_19879_() * 1.618D + level.m_46467_() * 0.11D;
        double radius = Math.max(0.35D, living.m_20205_() * 0.72D);
        for (int mote = 0; mote < 3; mote++) {
            double angle = phase + mote * 6.2831855F / 3.0D;
            double height = living.m_20186_() + living.m_20206_() * (mote == 0 ? 0.12D : 0.52D);
            level.m_7106_(
                    mote == 0 ? PALE_GOLD_DUST : GOLD_DUST,
                    living.m_20185_() + Math.cos(angle) * radius,
                    height,
                    living.m_20189_() + Math.sin(angle) * radius,
                    0.0D,
                    0.001D,
                    0.0D
            );
        }
    }

    /**
     * Emits a ring of 16 motes with radius 0.55 perpendicular to the projectile's flight, each
     * drifting outward along its own offset.
     */
    private static void spawnProjectileEntryRipple(ClientLevel level, Projectile projectile) {
        Vec3 direction = projectile.m_20184_();
        // A projectile with near-zero velocity is treated as moving along +Z so the normalisation
        // below has a non-zero vector.
        if (direction.m_82556_() < 1.0E-5D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        direction = direction.m_82541_();
        // The first axis is the cross product with world up. For straight-up or straight-down
        // flight that product is near zero, so the X axis is used instead to get a valid
        // perpendicular.
        Vec3 axisA = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (axisA.m_82556_() < 1.0E-5D) {
            axisA = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        axisA = axisA.m_82541_();
        // The second axis is perpendicular to both the direction and the first axis, so the pair
        // spans the plane the ring lies in.
        Vec3 axisB = direction.m_82537_(axisA).m_82541_();
        Vec3 center = projectile.m_20182_();
        for (int mark = 0; mark < 16; mark++) {
            double angle = 6.2831855F * mark / 16.0D;
            Vec3 offset = axisA.m_82490_(Math.cos(angle) * 0.55D).m_82549_(axisB.m_82490_(Math.sin(angle) * 0.55D));
            Vec3 point = center.m_82549_(offset);
            level.m_7106_(
                    PALE_GOLD_DUST,
                    point.f_82479_,
                    point.f_82480_,
                    point.f_82481_,
                    offset.f_82479_ * 0.015D,
                    offset.f_82480_ * 0.015D,
                    offset.f_82481_ * 0.015D
            );
        }
    }

    private static void spawnProjectileGhostTrail(ClientLevel level, Projectile projectile, ProjectileTrail trail) {
        // Runs on every other tick per projectile, staggered by id, halving the particle load.
        if (Math.floorMod(projectile.f_19797_ + projectile.m_19879_(), 2) != 0) {
            return;
        }
        int index = 0;
        // Only the three newest samples get a mote. The first of them uses the paler dust, and all
        // of them sit at half the projectile's height.
        for (Vec3 sample : trail.samples) {
            if (++index > 3) {
                break;
            }
            level.m_7106_(
                    index == 1 ? PALE_GOLD_DUST : GOLD_DUST,
                    sample.f_82479_,
                    sample.f_82480_ + projectile.m_20206_() * 0.5D,
                    sample.f_82481_,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame after particles and skips the shadow pass, so shader packs do not
        // cast shadows from the translucent field.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || DOMAINS.isEmpty()) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        float partialTick = event.getPartialTick();
        // All geometry for every caster and afterimage goes into one consumer of
        // DOMAIN_RENDER_TYPE and is drawn by the single flush at the end of this method.
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer vertices = buffers.m_6299_(DOMAIN_RENDER_TYPE);
        for (Player caster : activeCasters(minecraft.f_91073_)) {
            // Casters more than 94 blocks from the local player are not drawn, though their trails
            // may still be.
            if (caster.m_20280_(minecraft.f_91074_) > VISIBLE_DISTANCE * VISIBLE_DISTANCE) {
                continue;
            }
            DomainState state = DOMAINS.get(caster.m_20148_());
            if (state == null) {
                continue;
            }
            Vec3 center = interpolatedPosition(caster, partialTick);
            // Adding partialTick makes age fractional, so growth and fades animate smoothly
            // between ticks.
            float age = minecraft.f_91073_.m_46467_() + partialTick - state.startTick;
            renderDomain(poseStack, vertices, center, cameraPosition, age);
        }
        renderLivingAfterimages(minecraft.f_91073_, poseStack, vertices, camera, cameraPosition, partialTick);
        renderProjectileAfterimages(minecraft.f_91073_, poseStack, vertices, camera, cameraPosition);
        buffers.m_109912_(DOMAIN_RENDER_TYPE);
    }

    /**
     * Draws one domain relative to the camera. The sphere group is centred 1.0 above the caster;
     * the ground group (rings, clock marks, echo rings, the gathering marks and the expansion
     * wave) sits 0.055 above. Each group has its own push/pop so their offsets do not mix.
     */
    private static void renderDomain(PoseStack poseStack, VertexConsumer vertices, Vec3 center, Vec3 cameraPosition, float age) {
        float scale = fieldScale(age);
        float radius = 30.0F * scale;
        float time = age;
        poseStack.m_85836_();
        poseStack.m_85837_(
                center.f_82479_ - cameraPosition.f_82479_,
                center.f_82480_ + 1.0D - cameraPosition.f_82480_,
                center.f_82481_ - cameraPosition.f_82481_
        );
        // The shell is invisible until age 7 and fully visible by age 21; at age 14 it is at half
        // strength.
        float shellFade = Mth.m_14036_((age - 7.0F) / 14.0F, 0.0F, 1.0F);
        // Shimmer changes only every 4 ticks because of the floor, and stays between 0.64 and 1.0
        // as the sine swings from −1 to 1.
        float shimmer = 0.82F + 0.18F * Mth.m_14031_(Mth.m_14143_(time / 4.0F) * 0.73F);
        renderSphereShell(poseStack, vertices, radius, PALE_RED, PALE_GREEN, PALE_BLUE, 0.032F * shellFade * shimmer);
        // A second shell slightly larger and fainter than the first, giving the edge a two-tone
        // rim.
        renderSphereShell(poseStack, vertices, radius * 1.012F, RED, GREEN, BLUE, 0.012F * shellFade * shimmer);
        renderTemporalMeridians(poseStack, vertices, radius, time, 0.115F * shellFade * shimmer);

        Matrix4f sphereMatrix = poseStack.m_85850_().m_252922_();
        for (int echo = 0; echo < 3; echo++) {
            // The correction value moves each ring's height. As it goes from 0 to 1, correctionY
            // sweeps from −radius to +radius, and each later echo trails by 5 ticks.
            float correction = Mth.m_14187_(Math.max(0.0F, time - echo * 5.0F) / 74.0F);
            float correctionY = -radius + correction * radius * 2.0F;
            // This is the sphere's horizontal cross-section at that height. For radius 30 and
            // correctionY 18, it is √(900 − 324) = 24.
            float correctionRadius = Mth.m_14116_(Math.max(0.0F, radius * radius - correctionY * correctionY));
            // Rings thinner than 0.3 near the poles are skipped.
            if (correctionRadius > 0.3F) {
                renderHorizontalRing(
                        vertices,
                        sphereMatrix,
                        correctionRadius,
                        correctionY,
                        0.060F - echo * 0.012F,
                        irregularAngle(time - echo * 3.0F, 7 + echo),
                        48,
                        echo == 0 ? RED : PALE_RED,
                        echo == 0 ? GREEN : PALE_GREEN,
                        echo == 0 ? BLUE : PALE_BLUE,
                        (0.110F - echo * 0.028F) * shellFade
                );
            }
        }
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_85837_(
                center.f_82479_ - cameraPosition.f_82479_,
                center.f_82480_ + 0.055D - cameraPosition.f_82480_,
                center.f_82481_ - cameraPosition.f_82481_
        );
        Matrix4f groundMatrix = poseStack.m_85850_().m_252922_();
        // The ground rings fade in linearly over the first 10 ticks; at age 5 they are at half
        // alpha.
        float groundAlpha = Mth.m_14036_(age / 10.0F, 0.0F, 1.0F);
        renderBrokenRing(vertices, groundMatrix, radius * 0.30F, 0.055F, irregularAngle(time, 0), 48, RED, GREEN, BLUE, 0.22F * groundAlpha, 0);
        renderBrokenRing(vertices, groundMatrix, radius * 0.55F, 0.060F, irregularAngle(time, 1), 56, PALE_RED, PALE_GREEN, PALE_BLUE, 0.17F * groundAlpha, 1);
        renderBrokenRing(vertices, groundMatrix, radius * 0.79F, 0.070F, irregularAngle(time, 2), 64, RED, GREEN, BLUE, 0.14F * groundAlpha, 2);
        renderBrokenRing(vertices, groundMatrix, radius, 0.095F, irregularAngle(time, 3), 72, PALE_RED, PALE_GREEN, PALE_BLUE, 0.30F * groundAlpha, 3);
        renderClockMarks(vertices, groundMatrix, radius, irregularAngle(time, 4), groundAlpha);

        // Three fainter copies of broken rings, each nudged sideways on a slowly turning circle
        // and raised a tiny amount. Their radii come out at 0.545, 0.66 and 0.775 of the domain
        // radius.
        for (int echo = 1; echo <= 3; echo++) {
            poseStack.m_85836_();
            float echoAngle = time * 0.013F + echo * 2.21F;
            float echoOffset = 0.045F + echo * 0.035F;
            poseStack.m_252880_(Mth.m_14089_(echoAngle) * echoOffset, echo * 0.0015F, Mth.m_14031_(echoAngle) * echoOffset);
            Matrix4f echoMatrix = poseStack.m_85850_().m_252922_();
            renderBrokenRing(vertices, echoMatrix, radius * (0.43F + echo * 0.115F), 0.045F, irregularAngle(time - echo * 4.0F, 10 + echo), 52 + echo * 4, PALE_RED, PALE_GREEN, PALE_BLUE, (0.085F - echo * 0.015F) * groundAlpha, 8 + echo);
            poseStack.m_85849_();
        }

        // The radial gathering marks show only until age 27. Their strength peaks at age 20, when
        // gathering is 1. At age 0 it is about 0.048, and at age 26 it is 1 − 6 / 21 ≈ 0.71.
        if (age < CASTING_TICKS + 7) {
            float gathering = 1.0F - Mth.m_14036_(Math.abs(age - CASTING_TICKS) / 21.0F, 0.0F, 1.0F);
            renderRadialMark(vertices, groundMatrix, radius * 0.08F, radius * 0.48F, irregularAngle(time, 18), 0.120F, PALE_RED, PALE_GREEN, PALE_BLUE, 0.36F * gathering);
            renderRadialMark(vertices, groundMatrix, radius * 0.10F, radius * 0.34F, irregularAngle(time, 19) + 118.0F, 0.075F, RED, GREEN, BLUE, 0.27F * gathering);
        }
        // This is the same progress formula the particle ring uses. For example, age 27 gives 0.5,
        // so the wave is at radius 15 and the first ring's alpha is 0.34.
        float expansion = (age - CASTING_TICKS + 4.0F) / 22.0F;
        if (expansion >= 0.0F && expansion <= 1.0F) {
            float eased = smoothStep(expansion);
            // The expansion wave uses the fixed 30 rather than the scaled radius, so it sweeps out
            // to the full domain edge while its width and alpha shrink.
            renderHorizontalRing(vertices, groundMatrix, 30.0F * eased, 0.025F, 0.20F + 0.18F * (1.0F - eased), 0.0F, 80, PALE_RED, PALE_GREEN, PALE_BLUE, 0.68F * (1.0F - eased));
            renderHorizontalRing(vertices, groundMatrix, 30.0F * eased * 0.965F, 0.040F, 0.07F, 0.0F, 72, RED, GREEN, BLUE, 0.24F * (1.0F - eased));
        }
        poseStack.m_85849_();
    }

    /**
     * For each trail recorded within the last 3 ticks whose entity is still present and living,
     * draws up to three ghost silhouettes at past positions, a pulsing ground ring at the current
     * position, and arc echoes while an attack is in progress.
     */
    private static void renderLivingAfterimages(
            ClientLevel level,
            PoseStack poseStack,
            VertexConsumer vertices,
            Camera camera,
            Vec3 cameraPosition,
            float partialTick
    ) {
        long now = level.m_46467_();
        for (Map.Entry<Integer, LivingTrail> entry : LIVING_TRAILS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            if (!(entity instanceof LivingEntity living) || entity.m_213877_() || now - entry.getValue().lastSeen > 3L) {
                continue;
            }
            // A copy of the deque allows indexed access. Index 0 is skipped because the newest
            // sample sits almost on the live entity, so ghosts use samples 1 to 3 with fading
            // alphas.
            List<LivingSample> samples = new ArrayList<>(entry.getValue().samples);
            int index = 1;
            for (int rendered = 0; index < samples.size() && rendered < 3; rendered++, index++) {
                LivingSample sample = samples.get(index);
                float alpha = switch (rendered) {
                    case 0 -> 0.075F;
                    case 1 -> 0.047F;
                    default -> 0.027F;
                };
                renderGhostSilhouette(poseStack, vertices, camera, sample.position.m_82546_(cameraPosition), living.m_20205_(), living.m_20206_(), sample.yaw, alpha);
            }
            Vec3 current = interpolatedPosition(living, partialTick);
            poseStack.m_85836_();
            poseStack.m_85837_(
                    current.f_82479_ - cameraPosition.f_82479_,
                    current.f_82480_ + 0.025D - cameraPosition.f_82480_,
                    current.f_82481_ - cameraPosition.f_82481_
            );
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            // Ring alpha pulses between 0.015 and 0.065, out of phase between entities because the
            // entity id is added to the time.
            float ringPulse = 0.040F + 0.025F * Mth.m_14031_((now + living.m_19879_()) * 0.31F);
            renderBrokenRing(vertices, matrix, Math.max(0.42F, living.m_20205_() * 0.75F), 0.035F, irregularAngle(now, living.m_19879_()), 24, RED, GREEN, BLUE, ringPulse, living.m_19879_());
            // Attack echoes are drawn only when the m_21324_ value exceeds 0.04.
            if (living.m_21324_(partialTick) > 0.04F) {
                float attack = living.m_21324_(partialTick);
                renderAttackEcho(vertices, matrix, living, attack);
            }
            poseStack.m_85849_();
        }
    }

    /**
     * For each projectile trail seen within the last 4 ticks, draws a ribbon through the samples
     * and three camera-facing dots on the newest samples. The dots grow (radius 0.11, 0.135, 0.16)
     * as they fade (alpha 0.16, 0.118, 0.076).
     */
    private static void renderProjectileAfterimages(
            ClientLevel level,
            PoseStack poseStack,
            VertexConsumer vertices,
            Camera camera,
            Vec3 cameraPosition
    ) {
        long now = level.m_46467_();
        for (Map.Entry<Integer, ProjectileTrail> entry : PROJECTILE_TRAILS.entrySet()) {
            Entity entity = level.m_6815_(entry.getKey());
            ProjectileTrail trail = entry.getValue();
            if (!(entity instanceof Projectile projectile) || entity.m_213877_() || now - trail.lastSeen > 4L) {
                continue;
            }
            List<Vec3> samples = new ArrayList<>(trail.samples);
            renderProjectileRibbon(poseStack, vertices, samples, cameraPosition, projectile.m_20206_());
            int index = 0;
            for (Vec3 sample : samples) {
                if (index >= 3) {
                    break;
                }
                float alpha = 0.160F - index * 0.042F;
                renderProjectileGhost(poseStack, vertices, camera, sample.m_82520_(0.0D, projectile.m_20206_() * 0.5D, 0.0D).m_82546_(cameraPosition), 0.110F + index * 0.025F, alpha);
                index++;
            }
        }
    }

    /**
     * Draws a ground arc spanning 64° around the negated yaw in world orientation. Then, after
     * applying the camera rotation, it draws four flat quads facing the viewer: a torso band from
     * 0.34 to 0.79 of the height, two lower pieces split by a 0.05 gap, and a narrower top piece
     * from 0.8 up to the full height.
     */
    private static void renderGhostSilhouette(PoseStack poseStack, VertexConsumer vertices, Camera camera, Vec3 position, float width, float height, float yaw, float alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        Matrix4f worldMatrix = poseStack.m_85850_().m_252922_();
        renderArc(vertices, worldMatrix, Math.max(0.34F, width * 0.54F), 0.025F, 0.030F, -yaw - 32.0F, -yaw + 32.0F, 10, PALE_RED, PALE_GREEN, PALE_BLUE, alpha * 1.45F);
        // From here on, quad geometry lies in a plane rotated by the camera's orientation, so the
        // silhouette faces the viewer from any angle.
        poseStack.m_252781_(camera.m_253121_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float bodyHalf = Math.max(0.12F, width * 0.34F);
        float legHalf = bodyHalf * 0.42F;
        float torsoBottom = height * 0.34F;
        float torsoTop = height * 0.79F;
        quad(vertices, matrix, -bodyHalf, torsoBottom, bodyHalf, torsoTop, PALE_RED, PALE_GREEN, PALE_BLUE, alpha);
        quad(vertices, matrix, -bodyHalf, height * 0.08F, -0.025F, torsoBottom, RED, GREEN, BLUE, alpha * 0.82F);
        quad(vertices, matrix, 0.025F, height * 0.08F, bodyHalf, torsoBottom, RED, GREEN, BLUE, alpha * 0.82F);
        quad(vertices, matrix, -legHalf, height * 0.80F, legHalf, height, PALE_RED, PALE_GREEN, PALE_BLUE, alpha * 0.90F);
        poseStack.m_85849_();
    }

    /**
     * Builds up to five quads between consecutive samples at half height. Each quad's width is
     * perpendicular to both the segment and the view ray to its midpoint, so the ribbon faces the
     * camera. Width grows and alpha drops toward older samples, and each quad's far end is at 45%
     * of its near alpha.
     */
    private static void renderProjectileRibbon(PoseStack poseStack, VertexConsumer vertices, List<Vec3> samples, Vec3 cameraPosition, float height) {
        if (samples.size() < 2) {
            return;
        }
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        int segmentCount = Math.min(5, samples.size() - 1);
        for (int index = 0; index < segmentCount; index++) {
            Vec3 startWorld = samples.get(index).m_82520_(0.0D, height * 0.5D, 0.0D);
            Vec3 endWorld = samples.get(index + 1).m_82520_(0.0D, height * 0.5D, 0.0D);
            Vec3 direction = endWorld.m_82546_(startWorld);
            // Samples closer than 0.001 apart produce no direction, so that segment is skipped.
            if (direction.m_82556_() < 1.0E-6D) {
                continue;
            }
            Vec3 midpoint = startWorld.m_82549_(endWorld).m_82490_(0.5D);
            Vec3 side = direction.m_82537_(cameraPosition.m_82546_(midpoint));
            // When the view ray lies along the segment, the world up axis gives the side vector
            // instead. If that is also degenerate (a vertical segment seen from straight above or
            // below), the segment is dropped.
            if (side.m_82556_() < 1.0E-6D) {
                side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            }
            if (side.m_82556_() < 1.0E-6D) {
                continue;
            }
            double ribbonWidth = 0.055D + index * 0.012D;
            side = side.m_82541_().m_82490_(ribbonWidth);
            Vec3 start = startWorld.m_82546_(cameraPosition);
            Vec3 end = endWorld.m_82546_(cameraPosition);
            float alpha = 0.150F - index * 0.021F;
            trailVertex(vertices, matrix, start.m_82549_(side), 0.0F, 0.0F, alpha);
            trailVertex(vertices, matrix, start.m_82546_(side), 1.0F, 0.0F, alpha);
            trailVertex(vertices, matrix, end.m_82546_(side), 1.0F, 1.0F, alpha * 0.45F);
            trailVertex(vertices, matrix, end.m_82549_(side), 0.0F, 1.0F, alpha * 0.45F);
        }
    }

    /**
     * Emits one ribbon vertex in the pale colour with fixed lighting and an upward normal;
     * positions are already relative to the camera.
     */
    private static void trailVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 position, float u, float v, float alpha) {
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                        .m_85950_(PALE_RED, PALE_GREEN, PALE_BLUE, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                0.0F,
                1.0F,
                0.0F
        ).m_5752_();
    }

    /**
     * Draws one square centred on the sample that always faces the camera, with side 2 × radius.
     */
    private static void renderProjectileGhost(PoseStack poseStack, VertexConsumer vertices, Camera camera, Vec3 position, float radius, float alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        quad(vertices, poseStack.m_85850_().m_252922_(), -radius, -radius, radius, radius, PALE_RED, PALE_GREEN, PALE_BLUE, alpha);
        poseStack.m_85849_();
    }

    /**
     * Draws three stacked arcs around the entity whose start angle advances by up to 95° as the
     * attack value goes from 0 to 1, each lagging by 0.12. For example, attack 0.5 gives echo 0 a
     * start of yaw − 22.5 and a 92° span.
     */
    private static void renderAttackEcho(VertexConsumer vertices, Matrix4f matrix, LivingEntity living, float attack) {
        float radius = Math.max(0.70F, living.m_20205_() * 0.95F);
        float yaw = -living.m_146908_() + 90.0F;
        for (int echo = 0; echo < 3; echo++) {
            float delayed = Mth.m_14036_(attack - echo * 0.12F, 0.0F, 1.0F);
            float start = yaw - 70.0F + delayed * 95.0F - echo * 8.0F;
            renderArc(vertices, matrix, radius + echo * 0.060F, living.m_20206_() * (0.50F + echo * 0.035F), 0.035F, start, start + 92.0F, 18, PALE_RED, PALE_GREEN, PALE_BLUE, 0.090F - echo * 0.020F);
        }
    }

    /**
     * When the local player is inside another caster's domain, tints the whole screen, draws a
     * 2-pixel band that jumps down by 17 rows per tick, and every 7th tick adds thin strips at the
     * left and right edges.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        if (!isLocalPlayerTimeDragged()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        long tick = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        graphics.m_280509_(0, 0, width, height, 0x071F1707);
        // The band row is tick × 17 wrapped to the screen height. For example, height 480 at tick
        // 30 gives 510 mod 480 = 30. The max with 1 avoids a modulo by zero on a zero-height
        // window.
        int heldBand = Math.floorMod((int) (tick * 17L), Math.max(1, height));
        graphics.m_280509_(0, heldBand, width, Math.min(height, heldBand + 2), 0x10F6D776);
        if (tick % 7L == 0L) {
            graphics.m_280509_(0, 0, 3, height, 0x12F6D776);
            graphics.m_280509_(width - 3, 0, width, height, 0x0CC49339);
        }
    }

    // Makes frame interpolation stutter for a player caught inside another caster's domain.
    public static float quantizePartialTick(float partialTick) {
        // Outside any other caster's domain, frames interpolate normally.
        if (!isLocalPlayerTimeDragged()) {
            return partialTick;
        }
        float clamped = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        Minecraft minecraft = Minecraft.m_91087_();
        long tick = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        // A 7-tick cycle holds the frame at the start of the tick on phases 2 and 6. On the other
        // phases it stays at 0 until partialTick passes the release point and then jumps to that
        // point. For example, tick 15 is phase 1, so 0.5 becomes 0.0 and 0.9 becomes 0.68.
        int phase = Math.floorMod((int) tick, 7);
        if (phase == 2 || phase == 6) {
            return 0.0F;
        }
        float releasePoint = switch (phase) {
            case 1 -> 0.68F;
            case 3, 5 -> 0.79F;
            case 0, 4 -> 0.90F;
            default -> 0.79F;
        };
        return clamped < releasePoint ? 0.0F : releasePoint;
    }

    // Particles inside a domain only update on some ticks, staggered per particle.
    public static boolean shouldDelayParticle(Particle particle) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Particles outside all domain spheres, or any particle when no domain exists, update
        // every tick.
        if (minecraft.f_91073_ == null || DOMAINS.isEmpty() || !isInsideAnyDomain(particle.getPos())) {
            return false;
        }
        // Each particle gets an update period of 2 to 5 ticks and a slot within it, both from its
        // identity hash. For example, hash 13 gives divisor 3 and phase (13 >>> 3 = 1) mod 3 = 1,
        // so it updates only on ticks where tick mod 3 is 1. floorMod keeps negative hashes in
        // range.
        int identity = System.identityHashCode(particle);
        int divisor = 2 + Math.floorMod(identity, 4);
        int phase = Math.floorMod(identity >>> 3, divisor);
        return Math.floorMod((int) minecraft.f_91073_.m_46467_(), divisor) != phase;
    }

    /**
     * True when some other player passing the effect check, and not passing the m_7307_ check
     * against the local player, is within 30 blocks of the local player. This reads the live
     * effect state instead of DOMAINS, so it works even between syncs.
     */
    public static boolean isLocalPlayerTimeDragged() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()) {
            return false;
        }
        Player localPlayer = minecraft.f_91074_;
        for (Player caster : minecraft.f_91073_.m_6907_()) {
            if (caster == localPlayer || !caster.m_21023_(ModEffects.SHIXU_CHILIU.get()) || caster.m_7307_(localPlayer)) {
                continue;
            }
            if (caster.m_20280_(localPlayer) <= RADIUS_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the centres captured at the last sync, so a caster who moves mid-tick is tested
     * at their tick-start position.
     */
    private static boolean isInsideAnyDomain(Vec3 position) {
        for (Vec3 center : ACTIVE_CENTERS) {
            if (center.m_82557_(position) <= RADIUS_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Interpolates between the entity's previous-tick coordinates and its current ones by
     * partialTick, so geometry follows the entity smoothly across frames.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_())
        );
    }

    /**
     * The domain radius multiplier starts at 0.14 (radius 4.2) and eases up to 1.0 by
     * CASTING_TICKS; any age past 20 stays at full size.
     */
    private static float fieldScale(float age) {
        float progress = Mth.m_14036_(age / CASTING_TICKS, 0.0F, 1.0F);
        return 0.14F + 0.86F * smoothStep(progress);
    }

    /**
     * Standard smoothstep on a clamped input. For example, 0.25 gives 0.0625 × 2.5 = 0.15625, and
     * 0.5 gives 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Returns a rotation in degrees that holds still for 3 to 8 ticks (depending on ring), then
     * jumps by a ring-specific amount. Whenever (step + ring) mod 9 is 0, it flips to a shorter
     * reverse jump. For example, ring 0 at time 10 gives hold 3, step 3 and 7.2°. Ring 1 at time
     * 10 gives hold 8, step floor(11.7 / 8) = 1 and 2.71°.
     */
    private static float irregularAngle(float time, int ring) {
        int hold = 3 + Math.floorMod(ring * 5, 6);
        int step = Mth.m_14143_((time + ring * 1.7F) / hold);
        float direction = Math.floorMod(step + ring, 9) == 0 ? -0.55F : 1.0F;
        return step * (2.4F + ring * 0.31F) * direction;
    }

    /**
     * Covers the sphere with 48 × 24 quads in latitude and longitude bands running from pole to
     * pole, in a single colour and alpha.
     */
    private static void renderSphereShell(PoseStack poseStack, VertexConsumer vertices, float radius, float red, float green, float blue, float alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        int longitudeSegments = 48;
        int latitudeSegments = 24;
        for (int latitudeIndex = 0; latitudeIndex < latitudeSegments; latitudeIndex++) {
            float latitude0 = (float) (-Math.PI / 2.0D + Math.PI * latitudeIndex / latitudeSegments);
            float latitude1 = (float) (-Math.PI / 2.0D + Math.PI * (latitudeIndex + 1) / latitudeSegments);
            float v0 = (float) latitudeIndex / latitudeSegments;
            float v1 = (float) (latitudeIndex + 1) / latitudeSegments;
            for (int longitudeIndex = 0; longitudeIndex < longitudeSegments; longitudeIndex++) {
                float longitude0 = 6.2831855F * longitudeIndex / longitudeSegments;
                float longitude1 = 6.2831855F * (longitudeIndex + 1) / longitudeSegments;
                float u0 = (float) longitudeIndex / longitudeSegments;
                float u1 = (float) (longitudeIndex + 1) / longitudeSegments;
                sphereVertex(vertices, matrix, radius, latitude0, longitude0, u0, v0, red, green, blue, alpha);
                sphereVertex(vertices, matrix, radius, latitude1, longitude0, u0, v1, red, green, blue, alpha);
                sphereVertex(vertices, matrix, radius, latitude1, longitude1, u1, v1, red, green, blue, alpha);
                sphereVertex(vertices, matrix, radius, latitude0, longitude1, u1, v0, red, green, blue, alpha);
            }
        }
    }

    /**
     * Draws 12 thin dashed meridian lines on the sphere. For each meridian and latitude band, a
     * dash is skipped when (5·lat + 7·meridian + heldStep) mod 13 is below 5, dropping about 5 of
     * every 13. Because heldStep changes every 4 ticks, the gaps shift in discrete jumps.
     */
    private static void renderTemporalMeridians(PoseStack poseStack, VertexConsumer vertices, float radius, float time, float alpha) {
        if (radius <= 0.01F || alpha <= 0.001F) {
            return;
        }
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        int meridians = 12;
        int latitudeSegments = 24;
        int heldStep = Mth.m_14143_(time / 4.0F);
        float rotation = irregularAngle(time, 21) * ((float) Math.PI / 180.0F);
        // The line's angular half-width targets 0.075 world units but is capped at 0.012 radians.
        // For example, radius 30 gives 0.0025, while radius 4.2 would give 0.0179 and is capped to
        // 0.012.
        float halfWidth = Math.min(0.012F, 0.075F / radius);
        for (int meridian = 0; meridian < meridians; meridian++) {
            float longitude = rotation + 6.2831855F * meridian / meridians;
            // Starting at 1 and stopping two bands short skips the bands at the poles, where
            // meridians converge; each dash covers 0.72 of its band.
            for (int latitude = 1; latitude < latitudeSegments - 1; latitude++) {
                if (Math.floorMod(latitude * 5 + meridian * 7 + heldStep, 13) < 5) {
                    continue;
                }
                float latitude0 = (float) (-Math.PI / 2.0D + Math.PI * latitude / latitudeSegments);
                float latitude1 = (float) (-Math.PI / 2.0D + Math.PI * (latitude + 0.72F) / latitudeSegments);
                float segmentAlpha = alpha * (0.48F + 0.34F * Mth.m_14031_(latitude * 1.73F + meridian * 0.91F));
                sphereVertex(vertices, matrix, radius, latitude0, longitude - halfWidth, 0.0F, 0.0F, PALE_RED, PALE_GREEN, PALE_BLUE, segmentAlpha);
                sphereVertex(vertices, matrix, radius, latitude1, longitude - halfWidth, 0.0F, 1.0F, PALE_RED, PALE_GREEN, PALE_BLUE, segmentAlpha);
                sphereVertex(vertices, matrix, radius, latitude1, longitude + halfWidth, 1.0F, 1.0F, RED, GREEN, BLUE, segmentAlpha * 0.72F);
                sphereVertex(vertices, matrix, radius, latitude0, longitude + halfWidth, 1.0F, 0.0F, RED, GREEN, BLUE, segmentAlpha * 0.72F);
            }
        }
    }

    /**
     * Converts latitude and longitude to a point on the sphere and uses the unit direction as the
     * normal, so radius must not be 0. The meridian renderer returns early for radius ≤ 0.01; the
     * shell renderer has no such check but gets at least 4.2 in practice.
     */
    private static void sphereVertex(VertexConsumer vertices, Matrix4f matrix, float radius, float latitude, float longitude, float u, float v, float red, float green, float blue, float alpha) {
        float horizontal = Mth.m_14089_(latitude);
        float x = radius * horizontal * Mth.m_14089_(longitude);
        float y = radius * Mth.m_14031_(latitude);
        float z = radius * horizontal * Mth.m_14031_(longitude);
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix, x, y, z)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                x / radius,
                y / radius,
                z / radius
        ).m_5752_();
    }

    /**
     * Draws a ring in short arcs, each covering 0.78 of its segment's angle. Segments where
     * (7·segment + 5·pattern) mod 17 is below 3 are left out. For pattern 0, segments 0, 5 and 10
     * fall in the gaps, so 3 of every 17 are missing.
     */
    private static void renderBrokenRing(VertexConsumer vertices, Matrix4f matrix, float radius, float width, float angleOffset, int segments, float red, float green, float blue, float alpha, int pattern) {
        for (int segment = 0; segment < segments; segment++) {
            if (Math.floorMod(segment * 7 + pattern * 5, 17) < 3) {
                continue;
            }
            float start = angleOffset + 360.0F * segment / segments;
            float end = angleOffset + 360.0F * (segment + 0.78F) / segments;
            renderArc(vertices, matrix, radius, 0.0F, width, start, end, 1, red, green, blue, alpha);
        }
    }

    /**
     * Twenty-four ticks 15° apart around the rim. Every 6th is long and bold (4 marks, 90° apart),
     * every other 3rd is medium, and the rest are short. Each extends from inside the rim to 0.10
     * beyond it.
     */
    private static void renderClockMarks(VertexConsumer vertices, Matrix4f matrix, float radius, float angleOffset, float alpha) {
        for (int mark = 0; mark < 24; mark++) {
            float angle = angleOffset + mark * 15.0F;
            float length = mark % 6 == 0 ? 0.95F : mark % 3 == 0 ? 0.62F : 0.36F;
            renderRadialMark(vertices, matrix, radius - length, radius + 0.10F, angle, mark % 6 == 0 ? 0.095F : 0.055F, PALE_RED, PALE_GREEN, PALE_BLUE, alpha * (mark % 6 == 0 ? 0.34F : 0.20F));
        }
    }

    private static void renderHorizontalRing(VertexConsumer vertices, Matrix4f matrix, float radius, float y, float width, float angleOffset, int segments, float red, float green, float blue, float alpha) {
        renderArc(vertices, matrix, radius, y, width, angleOffset, angleOffset + 360.0F, segments, red, green, blue, alpha);
    }

    /**
     * Builds a flat band at height y between radius ± width/2 from quads spanning equal slices of
     * the angle range in degrees. The inner edge is clamped at 0, so a band wider than twice the
     * radius becomes a filled sector.
     */
    private static void renderArc(VertexConsumer vertices, Matrix4f matrix, float radius, float y, float width, float startDegrees, float endDegrees, int segments, float red, float green, float blue, float alpha) {
        float inner = Math.max(0.0F, radius - width * 0.5F);
        float outer = radius + width * 0.5F;
        for (int segment = 0; segment < segments; segment++) {
            float progress0 = (float) segment / segments;
            float progress1 = (float) (segment + 1) / segments;
            float angle0 = Mth.m_14179_(progress0, startDegrees, endDegrees) * ((float) Math.PI / 180.0F);
            float angle1 = Mth.m_14179_(progress1, startDegrees, endDegrees) * ((float) Math.PI / 180.0F);
            ringVertex(vertices, matrix, inner, angle0, y, 0.0F, 0.0F, red, green, blue, alpha);
            ringVertex(vertices, matrix, outer, angle0, y, 0.0F, 1.0F, red, green, blue, alpha);
            ringVertex(vertices, matrix, outer, angle1, y, 1.0F, 1.0F, red, green, blue, alpha);
            ringVertex(vertices, matrix, inner, angle1, y, 1.0F, 0.0F, red, green, blue, alpha);
        }
    }

    /**
     * Draws a flat strip 0.002 above the local origin, running outward along the angle from inner
     * to outer. It is widened by a side vector at right angles in the XZ plane.
     */
    private static void renderRadialMark(VertexConsumer vertices, Matrix4f matrix, float inner, float outer, float angleDegrees, float width, float red, float green, float blue, float alpha) {
        float angle = angleDegrees * ((float) Math.PI / 180.0F);
        float sideX = -Mth.m_14031_(angle) * width * 0.5F;
        float sideZ = Mth.m_14089_(angle) * width * 0.5F;
        float innerX = Mth.m_14089_(angle) * inner;
        float innerZ = Mth.m_14031_(angle) * inner;
        float outerX = Mth.m_14089_(angle) * outer;
        float outerZ = Mth.m_14031_(angle) * outer;
        flatVertex(vertices, matrix, innerX + sideX, 0.002F, innerZ + sideZ, 0.0F, 0.0F, red, green, blue, alpha);
        flatVertex(vertices, matrix, outerX + sideX, 0.002F, outerZ + sideZ, 0.0F, 1.0F, red, green, blue, alpha);
        flatVertex(vertices, matrix, outerX - sideX, 0.002F, outerZ - sideZ, 1.0F, 1.0F, red, green, blue, alpha);
        flatVertex(vertices, matrix, innerX - sideX, 0.002F, innerZ - sideZ, 1.0F, 0.0F, red, green, blue, alpha);
    }

    private static void ringVertex(VertexConsumer vertices, Matrix4f matrix, float radius, float angle, float y, float u, float v, float red, float green, float blue, float alpha) {
        flatVertex(vertices, matrix, Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius, u, v, red, green, blue, alpha);
    }

    /**
     * Shared vertex writer for ground geometry: full lighting, the default overlay and an upward
     * normal.
     */
    private static void flatVertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, float u, float v, float red, float green, float blue, float alpha) {
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix, x, y, z)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                0.0F,
                1.0F,
                0.0F
        ).m_5752_();
    }

    /**
     * Rectangle in the local XY plane at z = 0; callers rotate to face the camera first so it
     * appears as a billboard.
     */
    private static void quad(VertexConsumer vertices, Matrix4f matrix, float minX, float minY, float maxX, float maxY, float red, float green, float blue, float alpha) {
        billboardVertex(vertices, matrix, minX, minY, 0.0F, 0.0F, red, green, blue, alpha);
        billboardVertex(vertices, matrix, maxX, minY, 1.0F, 0.0F, red, green, blue, alpha);
        billboardVertex(vertices, matrix, maxX, maxY, 1.0F, 1.0F, red, green, blue, alpha);
        billboardVertex(vertices, matrix, minX, maxY, 0.0F, 1.0F, red, green, blue, alpha);
    }

    private static void billboardVertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, float u, float v, float red, float green, float blue, float alpha) {
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix, x, y, 0.0F)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                0.0F,
                0.0F,
                1.0F
        ).m_5752_();
    }

    /**
     * Holds only the game time at which this caster's domain was first seen; every age calculation
     * subtracts it.
     */
    private static final class DomainState {
        private final long startTick;

        private DomainState(long startTick) {
            this.startTick = startTick;
        }
    }

    private static final class LivingTrail {
        private final ArrayDeque<LivingSample> samples = new ArrayDeque<>();
        private long lastSeen;

        /**
         * Adds a sample only when the entity has moved more than 0.05 blocks (0.0025 squared) or
         * its yaw, through Mth.m_14177_, differs by more than 2° from the newest sample. lastSeen
         * is refreshed every call, so a stationary entity keeps its trail without adding
         * duplicates.
         */
        private void record(LivingEntity living, long now) {
            LivingSample newest = samples.peekFirst();
            Vec3 position = living.m_20182_();
            boolean moved = newest == null || newest.position.m_82557_(position) > 0.0025D;
            boolean turned = newest == null || Math.abs(Mth.m_14177_(living.m_146908_() - newest.yaw)) > 2.0F;
            if (moved || turned) {
                GameApi.addFirst(samples, new LivingSample(position, living.m_146908_()));
            }
            while (samples.size() > MAX_TRAIL_SAMPLES) {
                GameApi.removeLast(samples);
            }
            lastSeen = now;
        }
    }

    private record LivingSample(Vec3 position, float yaw) {
    }

    private static final class ProjectileTrail {
        private final ArrayDeque<Vec3> samples = new ArrayDeque<>();
        private long lastSeen;
        private boolean inside;

        /**
         * Keeps up to seven positions, newest first. A new position is added only after moving
         * more than 0.05 blocks from the front sample. On the first call the deque is filled with
         * a synthetic trail instead.
         */
        private void record(Projectile projectile, long now) {
            Vec3 position = projectile.m_20182_();
            if (samples.isEmpty()) {
                // Seed a short backwards trail so a freshly seen projectile already has an afterimage.
                Vec3 travel = projectile.m_20184_();
                // Falls back first to the change from the previous-tick coordinates, then to the
                // m_20154_ vector scaled by 0.35, so a stopped projectile still gets a direction.
                if (travel.m_82556_() < 1.0E-5D) {
                    travel = position.m_82492_(projectile.f_19854_, projectile.f_19855_, projectile.f_19856_);
                }
                if (travel.m_82556_() < 1.0E-5D) {
                    travel = projectile.m_20154_().m_82490_(0.35D);
                }
                // The spacing between seeded points is the travel length clamped to 0.28–0.72. For
                // example, speed 1.5 gives 0.72, and the five seeded points span 2.88 blocks
                // behind the projectile, the first being the current position.
                Vec3 step = travel.m_82541_().m_82490_(Mth.m_14008_(travel.m_82553_(), 0.28D, 0.72D));
                for (int sample = 0; sample < MAX_TRAIL_SAMPLES - 2; sample++) {
                    samples.addLast(position.m_82546_(step.m_82490_(sample)));
                }
            } else if (samples.peekFirst().m_82557_(position) > 0.0025D) {
                GameApi.addFirst(samples, position);
            }
            while (samples.size() > MAX_TRAIL_SAMPLES) {
                GameApi.removeLast(samples);
            }
            lastSeen = now;
        }
    }
}
