/*
 * Runs a flying qi slash that players, whips and NPC practitioners release, and that moves
 * straight ahead on the server, damages enemies and may carve terrain. The static release methods
 * fill in heading, damage, radius, range, block budget and shape flags, then spawn the entity.
 * Each tick moves it one step and then takes one of three paths: straight blades split their block
 * budget across lateral sections that stop on their own, cones sweep a disc that grows or shrinks,
 * and whip lines end at their first block contact. The hit-entity and checked-block sets keep each
 * target and block from being handled twice by one slash. The forcefield methods report the
 * slash's extent and accept reflected motion, and the save methods store all state, re-splitting
 * section budgets when the section count changes.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ExternalQiSize;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WeaponQiSlashEntity extends Entity implements ForcefieldInterceptable {
    /**
     * Default step length in blocks per tick; also the divisor for NPC lead time.
     */
    private static final double SPEED = 1.4;
    /**
     * A slash is discarded after this many ticks even if it has range left.
     */
    private static final int MAX_LIFETIME_TICKS = 100;
    private static final float MAX_DAMAGE = 1_000_000_000F;
    private static final int MAX_BLOCK_BREAKS = 65_536;
    /**
     * UUIDs of entities already struck, so each target is hit at most once per slash.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Packed block positions already handled by any block-breaking pass, so later samples and
     * ticks skip them.
     */
    private final Set<Long> checkedBlocks = new HashSet<>();
    private UUID ownerUuid;
    /**
     * When set, only the entity with this UUID can be hit; narrow NPC slashes set it to their
     * target.
     */
    private UUID restrictedTargetUuid;
    /**
     * Unit heading; every setter passes it through safeDirection.
     */
    private Vec3 direction = new Vec3(0, 0, 1);
    /**
     * Step length per tick; a forcefield bounce can replace it.
     */
    private double speed = SPEED;
    private float damage = 1F;
    private double radius = 1.25;
    private double maxDistance = 8;
    /**
     * Sum of step lengths so far; once it reaches maxDistance the next tick discards the slash.
     */
    private double distanceTraveled;
    /**
     * Total blocks the slash may still break, shared by all sections and cone rings.
     */
    private int remainingBlocks;
    /**
     * Per-section block budgets for straight blades, built on the first blade tick and null until
     * then.
     */
    private int[] sectionBlocks;
    /**
     * Bit mask of blade sections still moving through terrain; a cleared section no longer breaks
     * blocks or hits targets.
     */
    private ExternalQiVfxShape.BladeMask activeSections = ExternalQiVfxShape.ALL_SECTIONS;
    /**
     * Counts section stops in the current tick so only the first four send impact visuals.
     */
    private int sectionImpactsThisTick;
    /**
     * Always 0, 1 or 2, choosing the rising, falling or level blade shape and its axis.
     */
    private int slashStage;
    private boolean blockBreaking = true;
    private boolean cone;
    /**
     * True for fist cones, which widen with distance; other cones narrow instead.
     */
    private boolean expandingCone;
    /**
     * Set only for a heavy player fist release, sending damage through the heavy-attack path.
     */
    private boolean heavyAttack;
    private boolean whip;
    private float whipQiDamage;
    /**
     * Becomes true once the whip item accepts a hit as registered, so later targets are passed
     * false.
     */
    private boolean whipHitRegistered;
    /**
     * Element spec used to choose particle colors; "any" when none is given.
     */
    private String element = "any";

    /**
     * Converts damage into a block budget of sixteen blocks per damage point,
     * capped at MAX_BLOCK_BREAKS.
     */
    public static int damageScaledBlockBudget(float damage) {
        // NaN and negative damage count as zero; for example damage 2.5 gives ceil(40) = 40
        // blocks, while damage 5000 gives 80000 and is capped to 65536.
        double safeDamage = Float.isNaN(damage) ? 0D : Math.max(0F, damage);
        return (int) Math.min(MAX_BLOCK_BREAKS, Math.ceil(safeDamage * 16D));
    }

    /**
     * Gravity and collision physics are switched off here and again every tick.
     */
    public WeaponQiSlashEntity(EntityType<? extends WeaponQiSlashEntity> type, Level level) { super(type, level); m_20242_(true); f_19794_ = true; }

    @Override
    public Entity forcefieldOwner() {
        // Only a server level can look the owner up by UUID; on the client or with no owner this
        // returns null.
        return ownerUuid == null || !(m_9236_() instanceof ServerLevel server) ? null : server.m_8791_(ownerUuid);
    }

    @Override
    public Vec3 forcefieldMovement() {
        // Next tick's step, clamped to the distance left; with speed 1.4, maxDistance 8 and 7.5
        // travelled it is 0.5 blocks long.
        return direction.m_82490_(Math.min(speed, Math.max(0, maxDistance - distanceTraveled)));
    }

    @Override
    public float forcefieldBarrierDamage() { return damage; }

    @Override
    public boolean forcefieldPassThrough() {
        return false;
    }

    @Override
    public void forcefieldBounce(Vec3 movement) {
        // The reflected movement becomes the new heading and speed.
        if (movement.m_82556_() > 1.0E-9) {
            direction = safeDirection(movement);
            speed = movement.m_82553_();
        }
        // Velocity is reset even when the heading is kept, and the two flags mark the motion as
        // changed for syncing.
        m_20256_(direction.m_82490_(speed));
        f_19864_ = true;
        f_19812_ = true;
    }

    @Override
    public double forcefieldSupport(Vec3 normal) {
        // Returns how far the shape reaches along the given normal: a forward half-length of speed
        // + 0.75, plus, for cones, the normal's component in the cross-section plane times the
        // current cone radius, or, for blades, box-like terms along the blade axis and thickness;
        // for a normal equal to the heading at default speed the result is 2.15.
        double forward = speed + 0.75D;
        SlashBasis basis = basis();
        if (cone) {
            Vec3 upward = direction.m_82537_(basis.right).m_82541_();
            double radial = Math.sqrt(Math.pow(normal.m_82526_(basis.right), 2) + Math.pow(normal.m_82526_(upward), 2));
            return Math.abs(normal.m_82526_(direction)) * forward + radial * currentConeRadius();
        }
        double thickness = ExternalQiVfxShape.halfThickness(radius);
        return Math.abs(normal.m_82526_(direction)) * forward
                + Math.abs(normal.m_82526_(basis.axis)) * ExternalQiVfxShape.bladeReach(radius)
                + Math.abs(normal.m_82526_(basis.perpendicular)) * thickness;
    }

    @Override
    public double forcefieldMaximumSupport() {
        // Radius of a sphere around all half-extents; for example a cone at speed 1.4 with radius
        // 3 gives sqrt(2.15² + 3²) ≈ 3.69.
        double alongPath = speed + 0.75D;
        double extentPlane = cone ? currentConeRadius() : ExternalQiVfxShape.bladeReach(radius);
        if (cone) return Math.sqrt(alongPath * alongPath + extentPlane * extentPlane);
        double thickness = ExternalQiVfxShape.halfThickness(radius);
        return Math.sqrt(alongPath * alongPath + extentPlane * extentPlane + thickness * thickness);
    }

    /**
     * Without an explicit terrain flag, only heavy releases may break terrain.
     */
    public static boolean release(ServerPlayer player, int stage, boolean heavyCone) { return release(player, stage, heavyCone, heavyCone); }

    public boolean allowsTerrainBreaking() { return blockBreaking; }

    /**
     * Fails without spawning if the player is out of combat, outward release is disabled, the held
     * item cannot release qi outward, or it holds no qi; injected qi is spent only after all these
     * checks and entity creation pass.
     */
    public static boolean release(ServerPlayer player, int stage, boolean heavyCone, boolean terrainBreaking) {
        ItemStack stack = player.m_21205_();
        boolean fists = QiInfusedWeapon.isFistWeapon(stack);
        if (!CombatStateManager.isInCombat(player) || !QiInfusedWeapon.outwardQiReleaseEnabled(player)
                || !QiInfusedWeapon.supportsOutwardQi(stack)) return false; double stored = QiInfusedWeapon.getQi(stack);
        if (stored <= 0) return false; WeaponQiSlashEntity slash = ModEntities.WEAPON_QI_SLASH.get().m_20615_(player.m_284548_());
        if (slash == null) return false; double storedQi = stored / 10D;
        // Damage is the item's base attack, at least 1, plus the injected qi damage, capped at
        // MAX_DAMAGE.
        float qiDamage = QiInfusedWeapon.injectedQiDamage(stack); double foundationDamage = Math.max(1D, QiInfusedWeapon.baseAttackDamage(stack));
        slash.ownerUuid = player.m_20148_(); slash.direction = safeDirection(player.m_20154_());
        slash.damage = (float) Math.min(MAX_DAMAGE, foundationDamage + qiDamage); slash.cone = fists || heavyCone; slash.expandingCone = fists;
        slash.heavyAttack = fists && heavyCone;
        if (fists) {
            // Range grows with the square root of a tenth of the stored qi; with 1000 stored qi
            // (10 after the root) a heavy fist reaches 16, a light fist 10, a weapon cone 18 and a
            // weapon blade 52, each below its cap.
            slash.maxDistance = heavyCone
                    ? Math.min(36D, 7D + Math.sqrt(storedQi) * 0.9D)
                    : Math.min(24D, 4D + Math.sqrt(storedQi) * 0.6D);
        } else {
            slash.maxDistance = slash.cone ? Math.min(128, 4 + Math.sqrt(storedQi) * 1.4) : Math.min(128, 40 + Math.sqrt(storedQi) * 1.2);
        }
        // The block budget scales with the slash's damage.
        slash.remainingBlocks = damageScaledBlockBudget(slash.damage); slash.slashStage = Math.floorMod(stage, 3); slash.blockBreaking = terrainBreaking && QiInfusedWeapon.outwardQiBlockBreakingEnabled(player);
        slash.radius = ExternalQiSize.radius(stack, ExternalQiSize.scale(player), slash.cone, heavyCone, false);
        // The radius may shrink to fit the space around the player; a shrunk slash then starts
        // centered with no side offset.
        double unfitRadius = slash.radius; slash.radius = ExternalQiSpaceFit.fit(player, slash.direction, slash.slashStage, slash.radius, slash.cone);
        boolean fittedToSpace = slash.radius < unfitRadius;
        Vec3 right = rightVector(slash.direction); Vec3 up = slash.direction.m_82537_(right).m_82541_();
        // Straight blades start offset by stage: up and to the right for 0, down and to the left
        // for 1, right only for 2.
        Vec3 sideOffset = slash.cone || fittedToSpace ? Vec3.f_82478_ : switch (slash.slashStage) { case 0 -> right.m_82490_(0.32).m_82549_(up.m_82490_(0.24)); case 1 -> right.m_82490_(-0.28).m_82549_(up.m_82490_(-0.2)); default -> right.m_82490_(0.34); };
        // Spawn point is 0.42 below eye height and 1.05 blocks ahead, plus the side offset.
        Vec3 origin = player.m_146892_().m_82520_(0.0D, -0.42D, 0.0D).m_82549_(slash.direction.m_82490_(1.05)).m_82549_(sideOffset);
        slash.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, player.m_146908_(), player.m_146909_()); slash.m_20256_(slash.direction.m_82490_(SPEED));
        QiInfusedWeapon.consumeInjectedQiDamage(stack, qiDamage);
        player.m_284548_().m_7967_(slash); DaoGuidanceSystem.record(player, "external_qi");
        return true;
    }

    /**
     * Performs no combat or qi checks; it relies on the caller, never breaks blocks, and routes
     * hits through the whip item.
     */
    public static boolean releaseWhip(ServerPlayer player, float damage, float qiDamage, double range) {
        WeaponQiSlashEntity slash = ModEntities.WEAPON_QI_SLASH.get().m_20615_(player.m_284548_());
        if (slash == null) return false;
        slash.ownerUuid = player.m_20148_();
        slash.direction = safeDirection(player.m_20154_());
        slash.damage = Math.max(1F, Math.min(MAX_DAMAGE, damage));
        slash.radius = ExternalQiSize.radius(player.m_21205_(), ExternalQiSize.scale(player), false, false, true);
        slash.maxDistance = Math.max(1D, range); slash.remainingBlocks = damageScaledBlockBudget(slash.damage);
        // The stage comes from the player's tick count, so successive whip lines cycle through the
        // three shapes.
        slash.slashStage = Math.floorMod(player.f_19797_, 3); slash.blockBreaking = false; slash.cone = false; slash.whip = true; slash.whipQiDamage = Math.max(0F, qiDamage);
        slash.radius = ExternalQiSpaceFit.fit(player, slash.direction, slash.slashStage, slash.radius, false);
        Vec3 origin = player.m_146892_().m_82520_(0, -0.35, 0).m_82549_(slash.direction.m_82490_(1.0));
        slash.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, player.m_146908_(), player.m_146909_());
        slash.m_20256_(slash.direction.m_82490_(SPEED));
        player.m_284548_().m_7967_(slash);
        return true;
    }

    /** Entry used by AI-controlled practitioners; aims ahead of the target's current motion. */
    public static boolean releaseNpc(PathfinderMob owner, LivingEntity target, double range, float damage, double npcRadius, String element, int slashStage, boolean wideCone) {
        // Gives up unless on a server, with a live target that counts as an enemy of the owner.
        if (!(owner.m_9236_() instanceof ServerLevel level) || target == null || !isEnemy(owner, target)) return false;
        WeaponQiSlashEntity slash = ModEntities.WEAPON_QI_SLASH.get().m_20615_(level); if (slash == null) return false;
        Vec3 aimOrigin = owner.m_146892_();
        Vec3 aimTarget = target.m_146892_();
        // Lead time is travel time at the base speed, capped at 12 ticks; a target 7 blocks away
        // gets 5 ticks, so one moving 0.2 blocks per tick is aimed 1 block ahead.
        double leadTicks = Math.min(12.0D, aimOrigin.m_82554_(aimTarget) / SPEED);
        aimTarget = aimTarget.m_82549_(target.m_20184_().m_82490_(leadTicks));
        slash.ownerUuid = owner.m_20148_(); slash.restrictedTargetUuid = wideCone ? null : target.m_20148_(); slash.direction = safeDirection(aimTarget.m_82546_(aimOrigin));
        slash.damage = Math.max(1F, Math.min(MAX_DAMAGE, damage));
        slash.radius = ExternalQiSize.radius(owner.m_21205_(), 1.0D, QiInfusedWeapon.isFistWeapon(owner.m_21205_()) || wideCone, wideCone, false);
        // Range is held to 1–128 and terrain breaking follows the mob-griefing game rule; radius
        // uses scale 1.0 instead of a player scale.
        slash.maxDistance = Math.max(1D, Math.min(128D, range)); slash.remainingBlocks = damageScaledBlockBudget(slash.damage); slash.slashStage = Math.floorMod(slashStage, 3); slash.blockBreaking = level.m_46469_().m_46207_(GameRules.f_46132_);
        boolean fists = QiInfusedWeapon.isFistWeapon(owner.m_21205_());
        slash.cone = fists || wideCone; slash.expandingCone = fists;
        slash.element = normalizeElement(element); Vec3 right = rightVector(slash.direction); Vec3 up = slash.direction.m_82537_(right).m_82541_();
        Vec3 side = slash.cone ? Vec3.f_82478_ : switch (slash.slashStage) { case 0 -> right.m_82490_(0.32).m_82549_(up.m_82490_(0.24)); case 1 -> right.m_82490_(-0.28).m_82549_(up.m_82490_(-0.2)); default -> right.m_82490_(0.34); };
        Vec3 origin = aimOrigin.m_82520_(0.0D, -0.42D, 0.0D).m_82549_(slash.direction.m_82490_(1.05)).m_82549_(side); slash.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, owner.m_146908_(), owner.m_146909_());
        slash.m_20256_(slash.direction.m_82490_(SPEED)); return level.m_7967_(slash);
    }

    /**
     * The slash keeps no synced data.
     */
    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        // Gravity and physics flags are reapplied after the base tick; everything after this runs
        // only on the server.
        super.m_8119_(); m_20242_(true); f_19794_ = true;
        if (!(m_9236_() instanceof ServerLevel server)) return; Entity actualOwner = ownerUuid == null ? null : server.m_8791_(ownerUuid);
        LivingEntity owner = actualOwner instanceof LivingEntity living ? living : null;
        // Discards when the owner is missing or dead, the lifetime is over or the range is spent.
        if (owner == null || !owner.m_6084_() || f_19797_ > MAX_LIFETIME_TICKS || distanceTraveled >= maxDistance) { m_146870_(); return; }
        // Straight blades handle movement and terrain through their own section logic.
        if (usesBladeSections()) {
            tickBladeSections(server, owner);
            return;
        }
        Vec3 step = direction.m_82490_(Math.min(speed, maxDistance - distanceTraveled));
        boolean impact = false;
        boolean liveWhipImpact = false;
        BlockHitResult liveHitResult = null;
        Vec3 displayEnd = m_20182_().m_82549_(step);
        // Ray against block collision shapes, ignoring fluids, from the current position to the
        // planned end.
        BlockHitResult hit = server.m_45547_(new ClipContext(m_20182_(), displayEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // A terrain-breaking non-whip slash ignores the hit and keeps going, leaving the blocks to
        // the break pass below.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            if (whip) {
                liveWhipImpact = true;
                liveHitResult = hit;
                displayEnd = hit.m_82450_();
                step = displayEnd.m_82546_(m_20182_());
            } else if (!blockBreaking) {
                impact = true;
                displayEnd = hit.m_82450_();
                step = displayEnd.m_82546_(m_20182_());
            }
        }
        // The step is stored as velocity, so later calls get the previous position as position
        // minus velocity for drawing and sweeping.
        m_146884_(displayEnd);
        m_20256_(step);
        distanceTraveled += step.m_82553_();
        SlashBasis basis = basis();
        if (cone) {
            renderCone(server, owner, basis);
            hitConeTargets(server, owner, basis);
            if (blockBreaking) breakConeBlocks(server, owner, basis);
        } else {
            renderSlash(server, owner, basis);
            hitTargets(server, owner, basis);
            if (blockBreaking) breakBlocks(server, owner, basis);
        }
        // Impact size grows with radius up to 1.4; radius 1.25 gives 0.525.
        if (impact || liveWhipImpact) {
            sendVisual(server, owner, HigherWeaponPayloads.Visual.QI_IMPACT, displayEnd, displayEnd.m_82549_(direction),
                    Math.min(1.4, 0.45 + radius * 0.06));
        }
        if (liveWhipImpact) {
            // Occasionally pop loose qi at the contact point before the whip line ends.
            if (f_19796_.m_188501_() < 0.05F && owner instanceof ServerPlayer whipOwner) {
                WhipItem.createQiContactPop(whipOwner, liveHitResult.m_82450_());
            }
            // The whip line ends at its first block contact after drawing and hitting targets
            // along the shortened step.
            m_146870_();
        } else if (impact) {
            // A slash that cannot break terrain ends at the first solid block.
            m_146870_();
        }
    }

    private void renderCone(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        sendVisual(level, owner, HigherWeaponPayloads.Visual.QI_CONE,
                m_20182_().m_82546_(m_20184_()), m_20182_(), currentConeRadius());
    }

    /**
     * Only straight weapon blades use sections; cones and whip lines do not.
     */
    private boolean usesBladeSections() {
        return !cone && !whip;
    }

    /**
     * Runs once; the block budget is split evenly with the remainder spread across sections, so 10
     * blocks over 4 sections gives 2, 3, 2, 3.
     */
    private void initBladeSections() {
        if (sectionBlocks != null) return;
        int count = ExternalQiVfxShape.sectionCount(radius);
        sectionBlocks = new int[count];
        // Sections beyond this radius's count are cleared from the mask.
        activeSections = activeSections.and(ExternalQiVfxShape.allSections(radius));
        for (int section = 0; section < count; section++) {
            sectionBlocks[section] = remainingBlocks / count
                    + ((section + 1) * (remainingBlocks % count) / count - section * (remainingBlocks % count) / count);
        }
    }

    /**
     * Sections are traced before targets are hit, so a section stopped this tick can no longer
     * strike anything beyond the blocking terrain.
     */
    private void tickBladeSections(ServerLevel level, LivingEntity owner) {
        initBladeSections();
        sectionImpactsThisTick = 0;
        Vec3 step = direction.m_82490_(Math.min(speed, maxDistance - distanceTraveled));
        // Unlike the other paths, there is no whole-slash block ray; each section stops on its
        // own.
        m_146884_(m_20182_().m_82549_(step));
        m_20256_(step); distanceTraveled += step.m_82553_(); SlashBasis basis = basis();
        traceBladeSections(level, owner, basis);
        if (activeSections.empty()) {
            // Every section has stopped; draw the final frame and remove the slash.
            renderSlash(level, owner, basis);
            m_146870_();
            return;
        }
        renderSlash(level, owner, basis);
        hitTargets(level, owner, basis);
    }

    /**
     * The section is always cleared and counted; the impact visual is sent only for the first four
     * stops in a tick.
     */
    private void stopSection(ServerLevel level, LivingEntity owner, int section, Vec3 position) {
        activeSections = activeSections.without(section);
        if (sectionImpactsThisTick++ < 4) {
            sendVisual(level, owner, HigherWeaponPayloads.Visual.QI_IMPACT, position,
                    position.m_82549_(direction), Math.min(1.4, 0.45 + radius * 0.06));
        }
    }

    /**
     * Samples the swept volume from last tick's position to the current one: ceil(step length × 2)
     * samples clamped to 1–8, so a 1.4-block step gives 3 and four positions, each walked along
     * every active section's stretch of the crescent and across its tapered thickness.
     */
    private void traceBladeSections(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        double reach = ExternalQiVfxShape.bladeReach(radius);
        int sectionCount = sectionBlocks.length;
        // Each section gets at least two lateral steps, about four samples per block of total
        // reach.
        int lateralSteps = Math.max(2, (int) Math.ceil((reach * 4D) / sectionCount));
        Vec3 previousStep = m_20184_();
        int sweptSamples = Math.max(1, Math.min(8, (int) Math.ceil(previousStep.m_82553_() * 2.0)));
        for (int sample = 0; sample <= sweptSamples; sample++) {
            Vec3 samplePosition = m_20182_().m_82546_(previousStep.m_82490_(1.0 - sample / (double) sweptSamples));
            // The loop condition rereads the mask, so once a section stops, its remaining steps in
            // this sample and all later samples are skipped.
            for (int section = 0; section < sectionCount; section++) for (int step = 0; step <= lateralSteps && activeSections.active(section); step++) {
                double axisPosition = Mth.m_14139_(step / (double) lateralSteps,
                        ExternalQiVfxShape.particleStart(radius, section), ExternalQiVfxShape.particleEnd(radius, section));
                double halfThickness = ExternalQiVfxShape.halfThickness(radius)
                        * ExternalQiVfxShape.bladeTaper(radius, axisPosition);
                int thicknessSteps = Math.max(1, (int) Math.ceil(halfThickness * 2.0));
                Vec3 center = ExternalQiVfxShape.crescent(samplePosition, direction, basis.axis, radius, axisPosition);
                for (int thicknessStep = 0; thicknessStep <= thicknessSteps; thicknessStep++) {
                    double offset = -1D + 2D * thicknessStep / thicknessSteps;
                    Vec3 point = center.m_82549_(basis.perpendicular.m_82490_(halfThickness * offset));
                    BlockPos pos = BlockPos.m_274446_(point);
                    // Unloaded chunks stop the section rather than loading them.
                    if (!level.m_46805_(pos)) { stopSection(level, owner, section, point); break; }
                    if (checkedBlocks.contains(pos.m_121878_())) continue;
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    // Without terrain breaking, only blocks with a collision shape stop a section.
                    if (!blockBreaking) {
                        if (state.m_60812_(level, pos).m_83281_()) continue;
                        stopSection(level, owner, section, point);
                        break;
                    }
                    // A section stops on spent budget, an unbreakable block, a player who may not
                    // edit there with the held item, a refusal by the destruction rules, or a
                    // failed break; the actual break runs last, only after every check passes.
                    if (sectionBlocks[section] <= 0
                            || state.m_60800_(level, pos) < 0 || owner instanceof ServerPlayer player
                            && !player.m_36204_(pos, Direction.UP, player.m_21205_())
                            || !SpellDestruction.canExternalQiBreakBlock(level, pos, owner)
                            || !SpellDestruction.breakExternalQiBlock(level, pos, false, owner)) {
                        stopSection(level, owner, section, point);
                        break;
                    }
                    // Both the shared and the section budget drop, and a section stops as soon as
                    // its own budget reaches zero.
                    checkedBlocks.add(pos.m_121878_());
                    remainingBlocks--;
                    if (--sectionBlocks[section] == 0) { stopSection(level, owner, section, point); break; }
                }
            }
        }
    }

    private void sendVisual(ServerLevel level, LivingEntity owner, HigherWeaponPayloads.Visual shape, Vec3 origin, Vec3 target, double size) {
        List<SimpleParticleType> particles = MethodQiParticleEffects.particlesForOwner(owner, element);
        // Color comes from the path of the first particle type's registry key, or a neutral key
        // when the owner has no particles.
        String key = particles.isEmpty() ? "method_qi_neutral" : BuiltInRegistries.f_257034_.m_7981_((ParticleType<?>) GameApi.getFirst(particles)).m_135815_();
        HigherWeaponPayloads.send(level, shape, origin, target, size, ExternalQiVfxShape.color(key),
                usesBladeSections() ? activeSections : ExternalQiVfxShape.ALL_SECTIONS,
                // Impact visuals are not bound to this entity's id.
                shape == HigherWeaponPayloads.Visual.QI_IMPACT ? -1 : m_19879_());
    }

    /**
     * Candidates come from a box reaching the cone radius plus two blocks; each is projected onto
     * forward, right and up, padded by 0.55 of its larger box side (0.99 for a 0.6 × 1.8 player),
     * and hit only within the forward slab, within the padded radius and with a clear line to its
     * center.
     */
    private void hitConeTargets(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        double coneRadius = currentConeRadius(); Vec3 up = direction.m_82537_(basis.right).m_82541_(); AABB bounds = new AABB(m_20182_(), m_20182_()).m_82400_(coneRadius + 2.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, candidate -> canHit(owner, candidate) && !hitEntities.contains(candidate.m_20148_()))) {
            Vec3 relative = target.m_20191_().m_82399_().m_82546_(m_20182_());
            double padding = Math.max(target.m_20205_(), target.m_20206_()) * 0.55;
            double forward = relative.m_82526_(direction), right = relative.m_82526_(basis.right), upward = relative.m_82526_(up);
            double radial = Math.sqrt(right * right + upward * upward);
            if (Math.abs(forward) <= speed + 0.75 + padding && radial <= coneRadius + padding && hasClearPath(level, target)) {
                hitEntities.add(target.m_20148_());
                strike(owner, target);
            }
        }
    }

    private void strike(LivingEntity owner, LivingEntity target) {
        // Only player owners can deliver whip hits; other owners deal nothing through a whip line.
        if (whip) {
            // Whip lines deliver their hit through the whip item instead of direct damage.
            if (owner instanceof ServerPlayer player) {
                // Only the first accepted hit of the line is passed as registering.
                boolean registerWhipHit = WhipItem.hitFromQiLine(player, target, damage, whipQiDamage, !whipHitRegistered);
                if (registerWhipHit) whipHitRegistered = true;
                if (f_19796_.m_188501_() < 0.05F) {
                    WhipItem.createQiContactPop(player, target.m_20191_().m_82399_());
                }
            }
        } else { target.f_19802_ = 0; hurtTarget(owner, target, damage); }
    }

    /**
     * Breaks blocks only in the disc at the current position, as rings at whole-number radii up to
     * the cone radius; radius 2.5 gives rings 0, 1, 2 and 2.5 with 1, 8, 13 and 16 points.
     */
    private void breakConeBlocks(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        double coneRadius = currentConeRadius(); Vec3 up = direction.m_82537_(basis.right).m_82541_(); int rings = Math.max(1, (int) Math.ceil(coneRadius));
        cones:
        for (int ring = 0; ring <= rings; ring++) {
            double radius = Math.min(coneRadius, ring); int points = ring == 0 ? 1 : Math.max(8, (int) Math.ceil(Math.PI * 2 * radius));
            for (int point = 0; point < points; point++) {
                double angle = Math.PI * 2 * point / points;
                BlockPos pos = BlockPos.m_274446_(m_20182_().m_82549_(basis.right.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius)));
                // Positions are marked before the air check, so air is never rechecked either.
                if (!level.m_46805_(pos) || !checkedBlocks.add(pos.m_121878_())) continue;
                BlockState state = level.m_8055_(pos); if (state.m_60795_()) continue;
                // An empty budget, an unbreakable block or a forbidden position discards the whole
                // slash at once.
                if (remainingBlocks <= 0 || state.m_60800_(level, pos) < 0 || owner instanceof ServerPlayer player && !player.m_36204_(pos, Direction.UP, player.m_21205_())) {
                    m_146870_(); break cones;
                }
                if (SpellDestruction.breakExternalQiBlock(level, pos, false, owner)) remainingBlocks--;
            }
        }
    }

    /**
     * The travelled fraction is clamped to 0–1; at half range with radius 4 an expanding cone is 4
     * × 0.59 = 2.36 wide and a shrinking one 2.0, never below 0.16.
     */
    private double currentConeRadius() {
        double life = maxDistance <= 0 ? 1D : Math.max(0D, Math.min(1D, distanceTraveled / maxDistance));
        return expandingCone
                ? Math.max(0.16D, radius * (0.18D + life * 0.82D))
                : Math.max(0.16D, radius * (1D - life));
    }

    private void renderSlash(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Stage picks the blade shape the client draws from the previous position to the current
        // one.
        HigherWeaponPayloads.Visual shape = switch (slashStage) {
            case 0 -> HigherWeaponPayloads.Visual.QI_RISING;
            case 1 -> HigherWeaponPayloads.Visual.QI_FALLING;
            default -> HigherWeaponPayloads.Visual.QI_LEVEL;
        };
        sendVisual(level, owner, shape, m_20182_().m_82546_(m_20184_()), m_20182_(), radius);
    }

    /**
     * Each candidate is projected onto the heading, blade axis and thickness direction; blades
     * need an overlapping active section and a clear line from that section, while whip lines need
     * a clear line from the slash center.
     */
    private void hitTargets(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        double bladeReach = ExternalQiVfxShape.bladeReach(radius);
        AABB bounds = new AABB(m_20182_(), m_20182_()).m_82400_(bladeReach + 2.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, candidate -> canHit(owner, candidate) && !hitEntities.contains(candidate.m_20148_()))) {
            Vec3 relative = target.m_20191_().m_82399_().m_82546_(m_20182_());
            double forward = relative.m_82526_(direction);
            double reach = projectedHalfSize(target, basis.axis);
            double horizontal = relative.m_82526_(basis.axis);
            double side = relative.m_82526_(basis.perpendicular);
            if (usesBladeSections() && !overlapsActiveSection(horizontal, reach, bladeReach)) continue;
            // Distance past the target's near edge along the axis, as a fraction of reach, sets
            // how thin the tapered blade is there.
            double t = Math.max(0D, Math.abs(horizontal) - reach) / bladeReach;
            double thickness = ExternalQiVfxShape.halfThickness(radius) * ExternalQiVfxShape.bladeTaper(radius, t);
            if (Math.abs(forward) <= speed + 0.75 + projectedHalfSize(target, direction)
                    && Math.abs(horizontal) <= bladeReach + reach
                    && Math.abs(side) <= thickness + projectedHalfSize(target, basis.perpendicular)
                    && (usesBladeSections() ? hasClearBladePath(level, target, basis, horizontal, bladeReach) : hasClearPath(level, target))) {
                hitEntities.add(target.m_20148_());
                strike(owner, target);
            }
        }
    }

    /**
     * Sweeps the same sampled path as the section tracer but over the whole blade from axis
     * position -1 to 1, sharing one budget.
     */
    private void breakBlocks(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        double bladeReach = ExternalQiVfxShape.bladeReach(radius);
        // At least eight lateral samples, capped at the resolution of the largest blade.
        int lateralSteps = Math.max(8, Math.min((int) (ExternalQiVfxShape.bladeReach(32.0) * 4D),
                (int) Math.ceil(bladeReach * 4D)));
        Vec3 previousStep = m_20184_();
        int sweptSamples = Math.max(1, Math.min(8, (int) Math.ceil(previousStep.m_82553_() * 2.0)));
        for (int sample = 0; sample <= sweptSamples; sample++) {
            Vec3 samplePosition = m_20182_().m_82546_(previousStep.m_82490_(1.0 - sample / (double) sweptSamples));
            for (int step = 0; step <= lateralSteps; step++) {
                double axisPosition = -1D + 2D * step / lateralSteps;
                double halfThickness = ExternalQiVfxShape.halfThickness(radius)
                        * ExternalQiVfxShape.bladeTaper(radius, axisPosition);
                int thicknessSteps = Math.max(1, (int) Math.ceil(halfThickness * 2.0));
                Vec3 center = ExternalQiVfxShape.crescent(samplePosition, direction, basis.axis, radius, axisPosition);
                for (int thickness = 0; thickness <= thicknessSteps; thickness++) {
                    double side = -1D + 2D * thickness / thicknessSteps;
                    BlockPos pos = BlockPos.m_274446_(center.m_82549_(basis.perpendicular.m_82490_(halfThickness * side)));
                    if (!level.m_46805_(pos) || checkedBlocks.contains(pos.m_121878_())) continue;
                    BlockState state = level.m_8055_(pos); if (state.m_60795_()) continue;
                    // The block is marked before the budget check, so a block that ends the slash
                    // is not retried.
                    checkedBlocks.add(pos.m_121878_());
                    if (remainingBlocks <= 0 || state.m_60800_(level, pos) < 0
                            || owner instanceof ServerPlayer player && !player.m_36204_(pos, Direction.UP, player.m_21205_())) {
                        // Any stopping block discards the whole slash and ends the pass.
                        m_146870_(); return;
                    }
                    if (SpellDestruction.breakExternalQiBlock(level, pos, false, owner)) remainingBlocks--;
                }
            }
        }
    }

    /**
     * Half the box's extent along the axis; a 0.6 × 1.8 × 0.6 box gives 0.9 on the vertical axis
     * and 0.3 along x.
     */
    private static double projectedHalfSize(LivingEntity target, Vec3 axis) {
        AABB box = target.m_20191_(); return 0.5 * (box.m_82362_() * Math.abs(axis.f_82479_) + box.m_82376_() * Math.abs(axis.f_82480_) + box.m_82385_() * Math.abs(axis.f_82481_));
    }

    /**
     * Interval test between the target's projected span and each active section's span, scaled
     * from fractions to blocks.
     */
    private boolean overlapsActiveSection(double projectedPosition, double targetReach, double bladeReach) {
        for (int section = 0; section < ExternalQiVfxShape.sectionCount(radius); section++) if (activeSections.active(section)) {
            double start = bladeReach * ExternalQiVfxShape.particleStart(radius, section);
            double end = bladeReach * ExternalQiVfxShape.particleEnd(radius, section);
            if (projectedPosition + targetReach >= start && projectedPosition - targetReach <= end) return true;
        }
        return false;
    }

    /**
     * For each active section the target overlaps, its axis position is clamped into that section
     * and a ray runs from that crescent point to the target center; any one clear ray is enough.
     */
    private boolean hasClearBladePath(ServerLevel level, LivingEntity target, SlashBasis basis, double positionAlongAxis, double bladeReach) {
        for (int section = 0; section < ExternalQiVfxShape.sectionCount(radius); section++) if (activeSections.active(section)) {
            double reach = projectedHalfSize(target, basis.axis);
            if (positionAlongAxis + reach < bladeReach * ExternalQiVfxShape.particleStart(radius, section)
                    || positionAlongAxis - reach > bladeReach * ExternalQiVfxShape.particleEnd(radius, section)) continue;
            double t = GameApi.clamp(positionAlongAxis / bladeReach,
                    ExternalQiVfxShape.particleStart(radius, section), ExternalQiVfxShape.particleEnd(radius, section));
            Vec3 origin = ExternalQiVfxShape.crescent(m_20182_(), direction, basis.axis, radius, t);
            if (level.m_45547_(new ClipContext(origin, target.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * Right is world-up crossed with the heading, the blade axis depends on the stage, and the
     * thickness direction is the heading crossed with that axis.
     */
    private SlashBasis basis() {
        Vec3 right = rightVector(direction); Vec3 axis = ExternalQiVfxShape.axis(direction, slashStage);
        return new SlashBasis(right, axis, direction.m_82537_(axis).m_82541_());
    }

    /**
     * A near-zero vector falls back to +Z.
     */
    private static Vec3 safeDirection(Vec3 raw) { return raw.m_82556_() < 1.0E-6 ? new Vec3(0,0,1) : raw.m_82541_(); }
    /**
     * Looking straight up or down leaves the cross product near zero, so +X is used; a heading of
     * +Z also gives +X.
     */
    private static Vec3 rightVector(Vec3 forward) { Vec3 right = new Vec3(0,1,0).m_82537_(forward); if (right.m_82556_() < 1.0E-6) right = new Vec3(1,0,0); return right.m_82541_(); }
    /**
     * Self and dead targets are excluded; NPC owners use their enemy rule, other owners treat
     * anyone not an ally as an enemy, and the owner must still be able to attack the target.
     */
    private static boolean isEnemy(LivingEntity owner, LivingEntity target) {
        if (target == owner || !target.m_6084_()) return false;
        boolean npcEnemy = owner instanceof CultivationNpc ? NpcProfile.isCombatEnemy(owner, target) : !NpcProfile.areCombatAllies(owner, target);
        return npcEnemy && owner.m_6779_(target);
    }
    private boolean canHit(LivingEntity owner, LivingEntity target) {
        return (restrictedTargetUuid == null || restrictedTargetUuid.equals(target.m_20148_())) && isEnemy(owner, target);
    }

    /**
     * Only block collision shapes count as blocking; fluids are ignored.
     */
    private boolean hasClearPath(ServerLevel level, LivingEntity target) {
        HitResult hit = level.m_45547_(new ClipContext(m_20182_(), target.m_20191_().m_82399_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS;
    }
    /**
     * Player owners cause a player-attack source with this slash as the direct entity and its
     * position as origin, heavy fist attacks go through the heavy path, and other owners use a
     * mob-projectile source; the impact visual is sent only when damage lands.
     */
    private void hurtTarget(LivingEntity owner, LivingEntity target, float amount) {
        boolean hurt;
        if (owner instanceof ServerPlayer player) {
            DamageSource source = new DamageSource(owner.m_269291_().m_269075_(player).m_269150_(), this, player, m_20182_());
            hurt = heavyAttack
                    ? CombatStateManager.hurtAsHeavy(owner, target, source, amount)
                    : target.m_6469_(source, amount);
        } else if (owner instanceof Mob mob) hurt = target.m_6469_(owner.m_269291_().m_269104_(this, mob), amount);
        else hurt = target.m_6469_(owner.m_269291_().m_269104_(this, owner), amount);
        if (hurt && m_9236_() instanceof ServerLevel server) {
            Vec3 impact = target.m_20191_().m_82399_();
            sendVisual(server, owner, HigherWeaponPayloads.Visual.QI_IMPACT, impact, impact.m_82549_(direction),
                    Math.min(1.4, 0.45 + radius * 0.06));
        }
    }

    /**
     * Null or blank specs become "any"; others are normalized by the spirit-root rules.
     */
    private static String normalizeElement(String raw) { return raw == null || raw.isBlank() ? "any" : SpiritRoots.normalizeElementSpec(raw); }

    /**
     * Values are clamped on load: speed at least 0.05, damage and range at least 1, radius
     * 0.05–32, and terrain breaking defaults to on when the key is absent.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) ownerUuid = tag.m_128342_("Owner");
        restrictedTargetUuid = tag.m_128403_("RestrictedTarget") ? tag.m_128342_("RestrictedTarget") : null;
        direction = safeDirection(new Vec3(tag.m_128459_("DirectionX"), tag.m_128459_("DirectionY"), tag.m_128459_("DirectionZ")));
        speed = tag.m_128441_("Speed") ? Math.max(0.05, tag.m_128459_("Speed")) : SPEED;
        damage = Math.max(1F, tag.m_128457_("Damage")); radius = GameApi.clamp(tag.m_128459_("Radius"), 0.05, 32); maxDistance = Math.max(1, tag.m_128459_("MaxDistance"));
        distanceTraveled = Math.max(0, tag.m_128459_("DistanceTraveled")); remainingBlocks = Math.max(0, tag.m_128451_("RemainingBlocks"));
        // Must run after radius is read, since the section count depends on it.
        restoreBladeSections(tag);
        slashStage = Math.floorMod(tag.m_128451_("SlashStage"), 3); blockBreaking = !tag.m_128441_("BlockBreaking") || tag.m_128471_("BlockBreaking");
        cone = tag.m_128471_("Cone"); expandingCone = tag.m_128471_("ExpandingCone"); heavyAttack = tag.m_128471_("HeavyAttack");
        whip = tag.m_128471_("Whip"); whipQiDamage = Math.max(0F, tag.m_128457_("WhipQiDamage"));
        whipHitRegistered = tag.m_128471_("WhipHitRegistered");
        element = normalizeElement(tag.m_128461_("Element"));
        m_20242_(true);
        f_19794_ = true;
    }

    /**
     * Bad section data (none or more than 128) resets to a null budget, so the next blade tick
     * re-splits remainingBlocks.
     */
    private void restoreBladeSections(CompoundTag tag) {
        int[] saved = tag.m_128465_("SectionBlocks");
        sectionBlocks = null;
        activeSections = ExternalQiVfxShape.ALL_SECTIONS;
        if (saved.length == 0 || saved.length > 128) return;
        ExternalQiVfxShape.BladeMask oldActive = new ExternalQiVfxShape.BladeMask(
                tag.m_128454_("ActiveSections"), tag.m_128454_("ActiveSectionsHigh"));
        int desired = ExternalQiVfxShape.sectionCount(radius);
        if (saved.length == desired) {
            sectionBlocks = saved;
            activeSections = oldActive.and(ExternalQiVfxShape.allSections(radius));
            return;
        }
        // Each saved section goes to index floor((old + 0.5) × desired / saved), so 4 into 2 maps
        // 0 and 1 to 0, 2 and 3 to 1; budgets add up, and a merged section stops if any source had
        // stopped.
        if (desired < saved.length) {
            // Merge saved sections into fewer ones, keeping their block budgets and stopped sections.
            sectionBlocks = new int[desired];
            activeSections = ExternalQiVfxShape.allSections(radius);
            for (int old = 0; old < saved.length; old++) {
                int target = Math.min(desired - 1, (int) ((old + 0.5) * desired / saved.length));
                sectionBlocks[target] += Math.max(0, saved[old]);
                if (!oldActive.active(old)) activeSections = activeSections.without(target);
            }
            return;
        }
        // Splitting gives each new section a parent by the same rounding, divides the parent's
        // budget among its children with the remainder going to the first ones, and copies the
        // parent's state; [5, 0] into four gives 3, 2, 0, 0.
        int[] childCount = new int[saved.length], childIndex = new int[saved.length];
        for (int section = 0; section < desired; section++) {
            childCount[Math.min(saved.length - 1, (int) ((section + 0.5) * saved.length / desired))]++;
        }
        sectionBlocks = new int[desired];
        activeSections = new ExternalQiVfxShape.BladeMask(0L, 0L);
        for (int section = 0; section < desired; section++) {
            int old = Math.min(saved.length - 1, (int) ((section + 0.5) * saved.length / desired));
            int total = Math.max(0, saved[old]);
            sectionBlocks[section] = total / childCount[old] + (childIndex[old]++ < total % childCount[old] ? 1 : 0);
            if (oldActive.active(old)) activeSections = activeSections.with(section);
        }
    }

    /**
     * Section data is written only once blade sections exist; the mask is stored as two longs.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid); if (restrictedTargetUuid != null) tag.m_128362_("RestrictedTarget", restrictedTargetUuid);
        tag.m_128347_("DirectionX", direction.f_82479_); tag.m_128347_("DirectionY", direction.f_82480_); tag.m_128347_("DirectionZ", direction.f_82481_);
        tag.m_128347_("Speed", speed); tag.m_128350_("Damage", damage); tag.m_128347_("Radius", radius); tag.m_128347_("MaxDistance", maxDistance);
        tag.m_128347_("DistanceTraveled", distanceTraveled); tag.m_128405_("RemainingBlocks", remainingBlocks); if (sectionBlocks != null) {
            tag.m_128385_("SectionBlocks", sectionBlocks); tag.m_128356_("ActiveSections", activeSections.low());
            tag.m_128356_("ActiveSectionsHigh", activeSections.high());
        }
        tag.m_128405_("SlashStage", slashStage); tag.m_128379_("BlockBreaking", blockBreaking);
        tag.m_128379_("Cone", cone); tag.m_128379_("ExpandingCone", expandingCone); tag.m_128379_("HeavyAttack", heavyAttack);
        tag.m_128379_("Whip", whip); tag.m_128350_("WhipQiDamage", whipQiDamage); tag.m_128379_("WhipHitRegistered", whipHitRegistered);
        tag.m_128359_("Element", element);
    }
    /**
     * Both overrides return false, so the slash is neither pickable nor attackable.
     */
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    /**
     * Right vector, blade length axis, and blade thickness direction of the current heading.
     */
    private record SlashBasis(Vec3 right, Vec3 axis, Vec3 perpendicular) {}
}
