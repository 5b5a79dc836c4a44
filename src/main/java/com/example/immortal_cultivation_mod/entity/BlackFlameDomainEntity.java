/*
 * A spherical domain entity that, on the server, grows from a tiny seal to a base radius on a
 * fixed age schedule, then keeps growing toward a fuel-driven target as it eats dropped items,
 * projectiles, living things and blocks inside its sphere. Each call to m_8119_ reads the age
 * counter f_19797_ to pick the phase, then runs the held death sequences, the block corrosion
 * pipeline, loose-matter consumption and periodic damage. In that pipeline, frontier and interior
 * probes feed a deduplicated queue, and a budgeted pass wears the queued blocks down and erases
 * them. Fuel from each consumer goes through addFuelRadius, and fuel or any erased block refreshes
 * lastFuelTick; the domain removes itself once neither has happened for a radius-dependent window.
 * The radius reaches clients through DATA_RADIUS, block progress and death starts reach them
 * through payload packets, and held death targets are saved, resumed on load and released on
 * removal or player logout.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.BlackFlamePayloads;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Mod.EventBusSubscriber annotation registers the static logout handler below; all other state
 * is instance state driven from m_8119_.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class BlackFlameDomainEntity extends Entity {
    /**
     * Synced radius as a float; the server writes it only after a drift of 0.025 or more, and
     * clients ease their local radius toward it.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(BlackFlameDomainEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Damage per damageLiving pass, and also the health level at or below which a target enters
     * the held death sequence instead of being hit.
     */
    public static final float DAMAGE_PER_SECOND = 100.0F;
    private static final double START_RADIUS = 0.35D;
    private static final double BASE_RADIUS = 5.0D;
    private static final double MAX_RADIUS = 48.0D;
    private static final int SEAL_IGNITION_TICKS = 12;
    private static final int EXPANSION_TICKS = 50;
    /**
     * Age 62 ends expansion: corrosion, consumption and damage start at this age, and fuel growth
     * starts right after it.
     */
    private static final int ACTIVE_TICK = SEAL_IGNITION_TICKS + EXPANSION_TICKS;
    /**
     * Radius added per update while below the fuel target, so a 2-block gap closes over 25
     * updates.
     */
    private static final double FUEL_EXPANSION_PER_TICK = 0.08D;
    private static final int BASE_SCAN_PROBES_PER_TICK = 384;
    private static final int MAX_SCAN_PROBES_PER_TICK = 2048;
    private static final int BASE_CORROSION_WORK_PER_TICK = 48;
    private static final int MAX_CORROSION_WORK_PER_TICK = 256;
    private static final int BASE_BLOCK_DESTRUCTIONS_PER_TICK = 18;
    private static final int MAX_BLOCK_DESTRUCTIONS_PER_TICK = 72;
    /**
     * Probing stops adding keys once the queue holds this many; requeues through
     * enqueueKnownCorrosion do not check it.
     */
    private static final int CORROSION_QUEUE_LIMIT = 8192;
    /**
     * Passes an item must stay inside before it is eaten; consumeLooseMatter runs on even ages, so
     * that is 16 ages of exposure.
     */
    private static final int ITEM_CONSUMPTION_TICKS = 8;
    /**
     * Starvation window at or below BASE_RADIUS; DURATION_LOSS_PER_GROWTH_BLOCK shortens it per
     * block of extra radius, down to MIN_STARVATION_TICKS.
     */
    private static final int STARVATION_TICKS = 600;
    private static final int MIN_STARVATION_TICKS = 200;
    private static final double DURATION_LOSS_PER_GROWTH_BLOCK = 6.0D;
    /**
     * Number of processPendingDeaths passes a held target lasts; the same value is sent to clients
     * in the death-start payload.
     */
    private static final int DEATH_SEQUENCE_TICKS = 13;
    /**
     * Caps on block visuals sent and on particle events emitted per processCorrosionQueue pass.
     */
    private static final int MAX_BLOCK_VISUALS_PER_TICK = 12;
    private static final int MAX_CORROSION_PARTICLE_EVENTS_PER_TICK = 12;
    private static final int MAX_COLLAPSE_PARTICLE_EVENTS_PER_TICK = 12;

    @Nullable private UUID ownerUuid;
    /**
     * Working radius; on the server only m_7378_ can lower it, since updates only raise it.
     */
    private double radius = START_RADIUS;
    /**
     * Extra radius from fuel on top of the activation radius, capped at MAX_RADIUS - BASE_RADIUS
     * (43) so the sum tops out at MAX_RADIUS.
     */
    private double fuelRadius;
    /**
     * Running count of erased blocks; every 50th adds fuel, and the collapse effect reads it
     * before its increment.
     */
    private int destroyedBlocks;
    /**
     * Position of the interior sweep through the cube around the entity; it keeps climbing across
     * updates and saves and is reduced with floorMod against the current volume.
     */
    private long scanCursor;
    /**
     * Diameter the cursor was last reduced for; a change triggers re-reduction of scanCursor.
     */
    private int scanDiameter;
    /**
     * Age at which fuel was last gained or a block last erased; starvation is measured from it.
     */
    private int lastFuelTick;
    /**
     * Accumulated corrosion per packed block position; a block is erased once a pass brings it to
     * its resistance.
     */
    private final Map<Long, Float> corrosion = new HashMap<>();
    /**
     * Packed positions waiting for a corrosion pass; queuedCorrosion mirrors its contents, so a
     * position sits in the queue at most once.
     */
    private final ArrayDeque<Long> corrosionQueue = new ArrayDeque<>();
    private final Set<Long> queuedCorrosion = new HashSet<>();
    /**
     * UUIDs whose death already gave fuel, so damageLiving and processPendingDeaths cannot both
     * credit the same target.
     */
    private final Set<UUID> creditedDeaths = new HashSet<>();
    /**
     * Consumption passes counted per item entity; pruned every 20 ages to the items touched in
     * that pass.
     */
    private final Map<UUID, Integer> itemConsumption = new HashMap<>();
    /**
     * Last qi seen per entity, used to spot drains; cleared wholesale once it holds more than 512
     * entries.
     */
    private final Map<UUID, Integer> lastObservedQi = new HashMap<>();
    /**
     * Targets held in the death sequence with their saved flags; damage and aura scans skip them.
     */
    private final Map<UUID, PendingDeath> pendingDeaths = new HashMap<>();
    /**
     * Remaining pulse length; growthPulseDuration holds the full length, and elapsed time is their
     * difference.
     */
    private int growthPulseTicks;
    private int growthPulseDuration;
    private double growthPulseStrength;
    private Vec3 growthSource = Vec3.f_82478_;
    private boolean growthSourceValid;

    /**
     * Sets m_20242_, f_19794_ and f_19811_; m_8119_ sets the first two again on every call.
     */
    public BlackFlameDomainEntity(EntityType<? extends BlackFlameDomainEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * If the entity type yields null, nothing is spawned and no sound plays. lastFuelTick starts
     * at 0, so the starvation window counts from the first age.
     */
    public static void spawn(ServerLevel level, @Nullable LivingEntity owner, Vec3 impact) {
        BlackFlameDomainEntity domain = ModEntities.BLACK_FLAME_DOMAIN.get().m_20615_(level);
        if (domain == null) { return; }
        domain.ownerUuid = owner == null ? null : owner.m_20148_();
        domain.m_6034_(impact.f_82479_, impact.f_82480_, impact.f_82481_);
        domain.lastFuelTick = 0;
        level.m_7967_(domain);
        level.m_5594_(null, BlockPos.m_274446_(impact), GameApi.soundValue(SoundEvents.f_12377_), SoundSource.PLAYERS, 0.75F, 0.34F);
    }

    /**
     * The argument is compared with a squared cutoff, so callers pass a squared distance. The
     * cutoff follows the larger of local and synced radius: radius 5 gives 5·5+128 = 153, raised
     * to 160; radius 48 gives 368.
     */
    @Override
    public boolean m_6783_(double distance) {
        double visibleRadius = Math.max(radius, f_19804_.m_135370_(DATA_RADIUS));
        double renderDistance = Math.max(160.0D, Math.min(384.0D, visibleRadius * 5.0D + 128.0D));
        return distance < renderDistance * renderDistance;
    }

    /**
     * Registered at START_RADIUS so clients begin at the seal size.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(DATA_RADIUS, (float) START_RADIUS); }

    /**
     * When the level's f_46443_ flag is set, only the local radius eases toward DATA_RADIUS
     * (m_14139_ with 0.28) and the rest is skipped; everything after runs on the ServerLevel.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        f_19794_ = true;
        if (m_9236_().f_46443_) {
            radius = Mth.m_14139_(0.28D, radius, f_19804_.m_135370_(DATA_RADIUS));
            return;
        }
        ServerLevel level = (ServerLevel) m_9236_();
        double activationRadius = activationRadius();
        // Activation radius plus fuel, capped at MAX_RADIUS; activation 5 and fuel 2 give a target
        // of 7.
        double targetRadius = Math.min(MAX_RADIUS, activationRadius + fuelRadius);
        // Radius never falls below activation, so it follows the expansion curve until age 62 even
        // with no fuel.
        radius = Math.max(radius, activationRadius);
        // Fuel growth waits until after ACTIVE_TICK, so fuel gained earlier shows up gradually
        // afterwards.
        if (f_19797_ > ACTIVE_TICK && radius < targetRadius) {
            radius = Math.min(targetRadius, radius + FUEL_EXPANSION_PER_TICK);
        }
        float syncedRadius = f_19804_.m_135370_(DATA_RADIUS);
        // Drifts under 0.025 blocks are not written, which avoids a sync on every small step.
        if (Math.abs(syncedRadius - radius) >= 0.025D) {
            f_19804_.m_135381_(DATA_RADIUS, (float) radius);
        }
        // Before age 12 the seal gathers; at 12 the rupture burst plays once; from then the domain
        // shell plays, plus the expanding front up to age 62.
        if (f_19797_ < SEAL_IGNITION_TICKS) { emitSealIgnitionVfx(level); }
        else {
            if (f_19797_ == SEAL_IGNITION_TICKS) { emitRuptureVfx(level); }
            emitDomainVfx(level);
            if (f_19797_ <= ACTIVE_TICK) { emitExpansionFrontVfx(level); }
        }
        if (growthPulseTicks > 0) {
            emitGrowthVfx(level);
            growthPulseTicks--;
            // Strength and source reset when the pulse ends, so the next addFuelRadius starts a
            // fresh pulse.
            if (growthPulseTicks == 0) { growthPulseStrength = 0.0D; growthSourceValid = false; }
        }
        // Held deaths and corrosion run on every update from ACTIVE_TICK; consumption runs on even
        // ages, the aura every 6 and damage every 20.
        if (f_19797_ >= ACTIVE_TICK) {
            processPendingDeaths(level);
            corrodeTerrain(level);
            if ((f_19797_ & 1) == 0) { consumeLooseMatter(level); }
            if (f_19797_ % 6 == 0) { emitAffectedEntityVfx(level); }
            if (f_19797_ % 20 == 0) { damageLiving(level); }
        }
        int remainingDuration = starvationDurationTicks();
        // Both the window past ACTIVE_TICK and the same window since lastFuelTick must pass: at
        // radius 5 the window is 600, so with no fuel the ash burst and m_146870_ come at age 663,
        // and any fuel or erased block pushes that back.
        if (f_19797_ > ACTIVE_TICK + remainingDuration && f_19797_ - lastFuelTick > remainingDuration) {
            level.m_8767_(blackAsh(), m_20185_(), m_20186_(), m_20189_(), 45, radius * 0.35D, 0.45D, radius * 0.35D, 0.015D);
            m_146870_();
        }
    }

    /**
     * START_RADIUS up to age 12; then progress over EXPANSION_TICKS, bounded by m_14008_ to 0..1,
     * is eased by 3p²−2p³ before m_14139_ with START_RADIUS and BASE_RADIUS. Age 37 gives p 0.5
     * and eased 0.5; from age 62 on eased is 1.
     */
    private double activationRadius() {
        if (f_19797_ <= SEAL_IGNITION_TICKS) {
            return START_RADIUS;
        }
        double progress = Mth.m_14008_((f_19797_ - SEAL_IGNITION_TICKS) / (double) EXPANSION_TICKS, 0.0D, 1.0D);
        double eased = progress * progress * (3.0D - 2.0D * progress);
        return Mth.m_14139_(eased, START_RADIUS, BASE_RADIUS);
    }

    /**
     * Larger domains starve faster: radius 15 is 10 past BASE_RADIUS, a raw cost of 60.0 that
     * m_14165_ turns into ticks subtracted from 600; at MAX_RADIUS the raw cost is 258.
     */
    private int starvationDurationTicks() {
        double grownRadius = Math.max(0.0D, radius - BASE_RADIUS);
        int expansionCost = Mth.m_14165_(grownRadius * DURATION_LOSS_PER_GROWTH_BLOCK);
        return Math.max(MIN_STARVATION_TICKS, STARVATION_TICKS - expansionCost);
    }

    /**
     * Eats items and projectiles whose position lies within the sphere; the box query is narrowed
     * by a squared-distance filter.
     */
    private void consumeLooseMatter(ServerLevel level) {
        AABB bounds = m_20191_().m_82400_(radius);
        double radiusSquared = radius * radius;
        Set<UUID> touchedItems = new HashSet<>();
        int processedItems = 0;
        for (ItemEntity item : level.m_6443_(ItemEntity.class, bounds, candidate -> candidate.m_6084_() && candidate.m_20182_().m_82557_(m_20182_()) <= radiusSquared)) {
            // At most 24 items per pass; items past the cap are not touched, so the next prune
            // drops their progress.
            if (processedItems++ >= 24) { break; }
            UUID itemId = item.m_20148_();
            touchedItems.add(itemId);
            // Counts passes spent inside; the visual plays before the threshold check, so the
            // final pass still shows.
            int progress = itemConsumption.merge(itemId, 1, Integer::sum);
            emitItemConsumptionVfx(level, item, progress);
            if (progress < ITEM_CONSUMPTION_TICKS) { continue; }
            int count = item.m_32055_().m_41613_();
            String namespace = BuiltInRegistries.f_257033_.m_7981_(item.m_32055_().m_41720_()).m_135827_();
            // Fuel grows with the square root of the stack size, scaled by 1.75 for items in the
            // mod's namespace: 64 such items give 0.15·8·1.75 = 2.1, one vanilla item gives 0.15.
            double spiritualMultiplier = "immortal_cultivation_mod".equals(namespace) ? 1.75D : 1.0D;
            emitConsumedItemVfx(level, item.m_20182_());
            addFuelRadius(0.15D * Math.sqrt(Math.max(1, count)) * spiritualMultiplier, item.m_20182_());
            itemConsumption.remove(itemId);
            item.m_146870_();
        }
        // Runs on ages divisible by 20; an item that left and returns restarts from zero.
        if (f_19797_ % 20 == 0) { itemConsumption.keySet().retainAll(touchedItems); }
        int processedProjectiles = 0;
        for (Projectile projectile : level.m_6443_(Projectile.class, bounds, candidate -> candidate.m_6084_() && candidate.m_20182_().m_82557_(m_20182_()) <= radiusSquared)) {
            // At most 32 projectiles per pass, each removed for a flat 0.025 fuel.
            if (processedProjectiles++ >= 32) { break; }
            Vec3 source = projectile.m_20182_();
            level.m_8767_(blackCore(), source.f_82479_, source.f_82480_, source.f_82481_, 5, 0.12D, 0.12D, 0.12D, 0.01D);
            projectile.m_146870_();
            addFuelRadius(0.025D, source);
        }
    }

    /**
     * Range is tested from each target's mid-height point rather than its feet; held targets are
     * excluded so they are not hit again.
     */
    private void damageLiving(ServerLevel level) {
        AABB bounds = m_20191_().m_82400_(radius);
        double radiusSquared = radius * radius;
        LivingEntity owner = owner();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, candidate -> {
            return candidate.m_6084_()
                && !pendingDeaths.containsKey(candidate.m_20148_())
                && candidate.m_20182_().m_82520_(0.0D, candidate.m_20206_() * 0.5D, 0.0D).m_82557_(m_20182_()) <= radiusSquared;
        })) {
            // Targets for which m_20147_ is true are skipped; it is the same flag saved as
            // wasInvulnerable.
            if (target.m_20147_()) { continue; }
            corrodeEquipment(target);
            // Equipment wears and m_7311_(0) is applied on each pass, before the health check.
            target.m_7311_(0);
            // Targets at or below 100 health are held for the death sequence rather than taking
            // the hit.
            if (target.m_21223_() <= 100.0F) {
                beginPendingDeath(level, target);
                continue;
            }
            boolean aliveBefore = target.m_6084_();
            target.m_6469_(m_269291_().m_269104_(this, owner), DAMAGE_PER_SECOND);
            // Fuel is credited only when the target was alive before and is now dead or at zero
            // health; creditedDeaths blocks a second credit.
            if (!aliveBefore || target.m_6084_() && target.m_21223_() > 0.0F) { continue; }
            if (creditedDeaths.add(target.m_20148_())) {
                Vec3 source = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
                emitConsumedDeathVfx(level, target, source);
                addFuelRadius(killFuel(target), source);
            }
        }
    }

    /**
     * Saves m_20147_, m_20068_ and the mob's m_21525_ state, plus fuel and body center, before
     * overriding them, so processPendingDeaths can restore them. Health drops to at most 1 and the
     * target is frozen; clients tracking it, and the target itself, get the start packet.
     */
    private void beginPendingDeath(ServerLevel level, LivingEntity target) {
        UUID targetId = target.m_20148_();
        if (pendingDeaths.containsKey(targetId)) { return; }
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        PendingDeath death = new PendingDeath(target.m_20147_(), target.m_20068_(),
            target instanceof Mob mob && mob.m_21525_(), killFuel(target), center);
        pendingDeaths.put(targetId, death);
        target.m_21153_(Math.min(target.m_21223_(), 1.0F));
        target.m_20331_(true);
        target.m_20242_(true);
        target.m_20256_(Vec3.f_82478_);
        target.m_7311_(0);
        if (target instanceof Mob mob) { mob.m_21557_(true); }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new BlackFlamePayloads.ClientboundDeathStart(target.m_19879_(), DEATH_SEQUENCE_TICKS));
    }

    /**
     * Each pass advances ticks and reapplies the freeze in case it was changed meanwhile. After 13
     * passes the flags come back and the entry is removed before the kill; a target that was
     * flagged invulnerable at the start is released alive with no fuel.
     */
    private void processPendingDeaths(ServerLevel level) {
        Iterator<Map.Entry<UUID, PendingDeath>> iterator = pendingDeaths.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDeath> entry = iterator.next();
            Entity found = level.m_8791_(entry.getKey());
            // A target that cannot be found (logged out, or its chunk unloaded) keeps its entry, so
            // its sequence resumes when it returns. Targets that are gone are dropped without fuel
            // and without their flags being restored.
            if (found == null) { continue; }
            if (!(found instanceof LivingEntity target) || target.m_213877_()) {
                iterator.remove();
                continue;
            }
            PendingDeath death = entry.getValue();
            death.ticks++;
            target.m_20256_(Vec3.f_82478_);
            target.m_20242_(true);
            target.m_7311_(0);
            if (target instanceof Mob mob) { mob.m_21557_(true); }
            emitPendingDeathVfx(level, target, death);
            if (death.ticks < DEATH_SEQUENCE_TICKS) { continue; }
            target.m_20331_(death.wasInvulnerable);
            target.m_20242_(death.wasNoGravity);
            if (target instanceof Mob mob) { mob.m_21557_(death.wasNoAi); }
            iterator.remove();
            if (death.wasInvulnerable) { continue; }
            // Float.MAX_VALUE damage, then health is forced to 0 if the target survived it; fuel
            // uses the value and center stored at the start.
            target.m_6469_(m_269291_().m_269104_(this, owner()), Float.MAX_VALUE);
            if (target.m_6084_()) { target.m_21153_(0.0F); }
            if (creditedDeaths.add(target.m_20148_())) {
                emitConsumedDeathVfx(level, target, death.center);
                addFuelRadius(death.fuel, death.center);
            }
        }
    }

    /**
     * Stages by ticks: 1–4 ash over the body, 5–6 core at the feet, 7–9 sparks, then eight
     * fragments per pass pulled inward from a shrinking box.
     */
    private void emitPendingDeathVfx(ServerLevel level, LivingEntity target, PendingDeath death) {
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        if (death.ticks <= 4) {
            level.m_8767_(blackAsh(), center.f_82479_, center.f_82480_, center.f_82481_, 3,
                target.m_20205_() * 0.45D, target.m_20206_() * 0.42D, target.m_20205_() * 0.45D, 0.003D);
            return;
        }
        if (death.ticks <= 6) {
            level.m_8767_(blackCore(), center.f_82479_, target.m_20186_() + 0.04D, center.f_82481_, 5,
                target.m_20205_() * 0.38D, 0.025D, target.m_20205_() * 0.38D, 0.004D);
            return;
        }
        if (death.ticks <= 9) {
            level.m_8767_(blackSpark(), center.f_82479_, center.f_82480_, center.f_82481_, 5,
                target.m_20205_() * 0.28D, target.m_20206_() * 0.3D, target.m_20205_() * 0.28D, 0.012D);
            return;
        }
        // Ticks 10 gives 0.8 and ticks 13 gives 0.2, so the fragment box narrows toward the
        // center.
        double shrink = 1.0D - (death.ticks - 9) / 5.0D;
        for (int fragment = 0; fragment < 8; fragment++) {
            Vec3 start = center.m_82520_(
                (f_19796_.m_188500_() - 0.5D) * target.m_20205_() * shrink,
                (f_19796_.m_188500_() - 0.5D) * target.m_20206_() * shrink,
                (f_19796_.m_188500_() - 0.5D) * target.m_20205_() * shrink);
            Vec3 inward = center.m_82546_(start);
            movingParticle(level, fragment % 3 == 0 ? blackSpark() : blackCore(), start,
                inward.m_82556_() < 1.0E-5D ? Vec3.f_82478_ : inward.m_82541_().m_82490_(0.08D));
        }
    }

    /**
     * Each damageable slot loses 2% of m_41776_ through m_14165_, but at least 2: a raw 5.0 for
     * 250, while 60 gives a raw 1.2 and so the floor of 2.
     */
    private static void corrodeEquipment(LivingEntity target) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = target.m_6844_(slot);
            if (!stack.m_41763_()) { continue; }
            int durabilityBurn = Math.max(2, Mth.m_14165_(stack.m_41776_() * 0.02D));
            GameApi.hurtAndBreak(stack, durabilityBurn, target, slot);
        }
    }

    /**
     * Realm comes from cultivation data, NPC or beast fields, or fixed values for named types;
     * realm 1–3 gives 1, 2 or 4, realm 4 and up gives 7 plus 2 per step, anything else 0. Realm 5
     * with m_21233_ 20,000 and qi 50,000 gives 9+2+0.5 = 11.5. With no realm fuel, animals give
     * 0.5, Enemy 0.7, and others m_21233_/80 within 0.25..0.7 (20 gives a raw 0.25).
     */
    private double killFuel(LivingEntity target) {
        int realm = 0;
        int qi = 0;
        if (target instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            realm = CultivationLevels.getRealmIndex(data.cultivationLevel());
            qi = data.qi();
        } else if (target instanceof CultivationNpc npc) {
            realm = CultivationLevels.getRealmIndex(npc.npcRealm());
            qi = npc.npcQi();
        } else if (target instanceof RealmBeast beast) {
            realm = beast.beastRealm();
        } else if (target instanceof CrimsonSkyFlameFloodDragonEntity
                || target instanceof BloodApeDemonGeneralEntity
                || target instanceof EscapedYuanyingCoreEntity) {
            realm = 4;
        } else if (target instanceof CrimsonScaleFlameLizardEntity) {
            realm = 3;
        } else if (target instanceof KongmingBeetleEntity) {
            realm = 2;
        }
        double baseFuel = switch (realm) {
            case 1 -> 1.0D; case 2 -> 2.0D; case 3 -> 4.0D;
            default -> realm >= 4 ? 7.0D + (realm - 4) * 2.0D : 0.0D;
        };
        if (baseFuel > 0.0D) { return baseFuel + Math.min(2.0D, target.m_21233_() / 10_000.0D) + Math.min(1.0D, qi / 100_000.0D); }
        if (target instanceof Animal) { return 0.5D; }
        if (target instanceof Enemy) { return 0.7D; }
        return Mth.m_14008_(target.m_21233_() / 80.0D, 0.25D, 0.7D);
    }

    /**
     * Frontier probes run first and go to the queue front, then the interior sweep, then one
     * budgeted processing pass; up to 12 block visuals leave in one packet. A whole radius of 5
     * gives diameter 11 and volume 1331.
     */
    private void corrodeTerrain(ServerLevel level) {
        int wholeRadius = Math.max(1, Mth.m_14165_(radius));
        int diameter = wholeRadius * 2 + 1;
        int volume = diameter * diameter * diameter;
        if (scanDiameter != diameter) { scanDiameter = diameter; scanCursor = Math.floorMod(scanCursor, (long) volume); }
        int scanBudget = terrainScanBudget();
        // Raw value 12 + 0.92·radius, so radius 20 gives 30.4 before m_14165_ and the 16..56
        // bounds.
        int frontierAddLimit = Mth.m_14045_(12 + Mth.m_14165_(radius * 0.92D), 16, 56);
        // Random frontier probes get a tenth of the scan budget, at least 12; radius 5 gives 38.
        enqueueFrontierBlocks(level, Math.max(12, scanBudget / 10), frontierAddLimit);
        enqueueInteriorBlocks(level, wholeRadius, diameter, volume, scanBudget);
        List<BlackFlamePayloads.BlockVisual> visuals = new ArrayList<>(MAX_BLOCK_VISUALS_PER_TICK);
        processCorrosionQueue(level, visuals);
        if (!visuals.isEmpty()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(this,
                new BlackFlamePayloads.ClientboundBlockCorrosion(List.copyOf(visuals)));
        }
    }

    /**
     * Two sources: a rotating ring of columns at 96.5% of the radius, where the top block and two
     * below are queued if inside the sphere, then random probes in a shell up to min(1.1,
     * 0.2·radius) inside the edge. Both stop once added reaches addLimit, and probes also stop at
     * the queue cap.
     */
    private void enqueueFrontierBlocks(ServerLevel level, int probes, int addLimit) {
        int added = 0;
        // Columns are twice addLimit within 24..96; the phase turns 0.431 rad per age, so passes
        // hit different columns.
        int columns = Mth.m_14045_(addLimit * 2, 24, 96);
        double horizontalRadius = Math.max(0.5D, radius * 0.965D);
        double phase = f_19797_ * 0.431D;
        double radiusSquared = radius * radius;
        for (int column = 0; column < columns && added < addLimit; column++) {
            double angle = phase + column * 6.2831855F / columns;
            int x = Mth.m_14107_(m_20185_() + Math.cos(angle) * horizontalRadius);
            int z = Mth.m_14107_(m_20189_() + Math.sin(angle) * horizontalRadius);
            BlockPos columnProbe = new BlockPos(x, m_20183_().m_123342_(), z);
            // Unloaded columns are skipped before the heightmap is read.
            if (!level.m_46805_(columnProbe)) { continue; }
            // The heightmap gives the first free height, so minus one is the top block of the
            // column.
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            for (int depth = 0; depth < 3 && added < addLimit; depth++) {
                BlockPos block = new BlockPos(x, surfaceY - depth, z);
                double dx = block.m_123341_() + 0.5D - m_20185_();
                double dy = block.m_123342_() + 0.5D - m_20186_();
                double dz = block.m_123343_() + 0.5D - m_20189_();
                // Column blocks outside the sphere, such as hilltops far above a small domain, are
                // skipped.
                if (dx * dx + dy * dy + dz * dz > radiusSquared) { continue; }
                if (enqueueCorrosion(level, block, true)) { added++; }
            }
        }
        for (int probe = 0; probe < probes && added < addLimit && corrosionQueue.size() < CORROSION_QUEUE_LIMIT; probe++) {
            Vec3 direction = randomUnitVector();
            double depth = f_19796_.m_188500_() * Math.min(1.1D, radius * 0.2D);
            double distance = Math.max(0.0D, radius - depth);
            // Offsets are rounded to whole blocks; repeat positions are rejected in
            // enqueueCorrosion.
            BlockPos block = m_20183_().m_7918_(
                (int) Math.round(direction.f_82479_ * distance),
                (int) Math.round(direction.f_82480_ * distance),
                (int) Math.round(direction.f_82481_ * distance));
            if (enqueueCorrosion(level, block, true)) { added++; }
        }
    }

    /**
     * The cursor decodes into x fastest, then z, then y; with diameter 5, index 37 gives x 0, z 0,
     * y -1. Later updates resume where the last stopped, and cube corners outside the sphere still
     * use up a probe.
     */
    private void enqueueInteriorBlocks(ServerLevel level, int wholeRadius, int diameter, int volume, int probes) {
        double radiusSquared = radius * radius;
        for (int probe = 0; probe < probes && corrosionQueue.size() < CORROSION_QUEUE_LIMIT; probe++) {
            int index = (int) Math.floorMod(scanCursor++, (long) volume);
            int x = index % diameter - wholeRadius;
            int z = (index / diameter) % diameter - wholeRadius;
            int y = index / (diameter * diameter) - wholeRadius;
            if (x * x + y * y + z * z > radiusSquared) { continue; }
            enqueueCorrosion(level, m_20183_().m_7918_(x, y, z), false);
        }
    }

    /**
     * Rejects positions already queued, unloaded, or failing the m_6857_().m_61937_ check; a state
     * with m_60795_ true also drops stored corrosion. Returns true only when newly queued, which
     * is what counts toward addLimit.
     */
    private boolean enqueueCorrosion(ServerLevel level, BlockPos block, boolean priority) {
        long positionKey = block.m_121878_();
        if (queuedCorrosion.contains(positionKey) || !level.m_46805_(block) || !level.m_6857_().m_61937_(block)) { return false; }
        BlockState state = level.m_8055_(block);
        if (state.m_60795_()) { corrosion.remove(positionKey); return false; }
        queuedCorrosion.add(positionKey);
        if (priority) {
            float resistance = corrosionResistance(level, block, state);
            // Frontier blocks start with up to 4 corrosion: resistance 11 primes 4, needing 7 more
            // passes; resistance 3 primes 2 and is erased on its first pass; resistance 1 primes
            // 0.
            float primed = Math.min(4.0F, Math.max(0.0F, resistance - 1.0F));
            if (primed > corrosion.getOrDefault(positionKey, 0.0F)) { corrosion.put(positionKey, primed); }
        }
        // 优先探测的方块与含流体方块排在队首，其余内部方块排在队尾。
        if (priority || !state.m_60819_().m_76178_()) { GameApi.addFirst(corrosionQueue, positionKey); } else { corrosionQueue.addLast(positionKey); }
        return true;
    }

    /**
     * Work is bounded by the queue size at the start, so keys re-added at the back in this pass
     * are not reached again. Each key leaves queuedCorrosion as it is polled, so it can be
     * requeued.
     */
    private void processCorrosionQueue(ServerLevel level, List<BlackFlamePayloads.BlockVisual> visuals) {
        int availableAtStart = corrosionQueue.size();
        int work = Math.min(availableAtStart, corrosionWorkBudget());
        int destructionBudget = blockDestructionBudget();
        int destroyedThisTick = 0;
        int corrosionParticleEvents = 0;
        int collapseParticleEvents = 0;
        for (int index = 0; index < work; index++) {
            Long boxedKey = corrosionQueue.pollFirst();
            if (boxedKey == null) { break; }
            long positionKey = boxedKey;
            queuedCorrosion.remove(positionKey);
            BlockPos block = BlockPos.m_122022_(positionKey);
            if (!level.m_46805_(block) || !level.m_6857_().m_61937_(block)) { corrosion.remove(positionKey); continue; }
            BlockState state = level.m_8055_(block);
            if (state.m_60795_()) { corrosion.remove(positionKey); continue; }
            float next = corrosion.getOrDefault(positionKey, 0.0F) + 1.0F;
            float resistance = corrosionResistance(level, block, state);
            // Stored 2 with resistance 8 gives next 3 and progress 0.375; the block is stored and
            // requeued.
            float progress = Mth.m_14036_(next / resistance, 0.0F, 1.0F);
            if (visuals.size() < MAX_BLOCK_VISUALS_PER_TICK) { visuals.add(new BlackFlamePayloads.BlockVisual(positionKey, progress)); }
            // A block that reached its resistance after the destruction budget is spent is stored
            // at full resistance and erased in a later pass.
            if (next < resistance || destroyedThisTick >= destructionBudget) {
                corrosion.put(positionKey, Math.min(next, resistance));
                enqueueKnownCorrosion(positionKey);
                if (corrosionParticleEvents < MAX_CORROSION_PARTICLE_EVENTS_PER_TICK) {
                    emitBlockCorrosionVfx(level, block, state, progress);
                    corrosionParticleEvents++;
                }
                continue;
            }
            corrosion.remove(positionKey);
            Vec3 consumedAt = Vec3.m_82512_(block);
            boolean containsFluid = !level.m_6425_(block).m_76178_();
            boolean consumed = SpellDestruction.eraseNow(level, block, owner());
            // If eraseNow refuses, corrosion is set to full resistance so the next pass tries to
            // erase it straight away.
            if (!consumed) { corrosion.put(positionKey, resistance); enqueueKnownCorrosion(positionKey); continue; }
            if (collapseParticleEvents < MAX_COLLAPSE_PARTICLE_EVENTS_PER_TICK) {
                emitBlockCollapseVfx(level, block, state, containsFluid);
                collapseParticleEvents++;
            }
            destroyedThisTick++;
            destroyedBlocks++;
            // Set even when no fuel is added, so steady destruction alone keeps the domain alive.
            lastFuelTick = f_19797_;
            // Every 50th erased block gives 0.25 fuel, and each block in the mod's namespace adds
            // 0.02.
            if (destroyedBlocks % 50 == 0) { addFuelRadius(0.25D, consumedAt); }
            String namespace = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_();
            if ("immortal_cultivation_mod".equals(namespace)) { addFuelRadius(0.02D, consumedAt); }
        }
    }

    private void enqueueKnownCorrosion(long positionKey) {
        // Appends to the back only if the key is not already queued.
        if (queuedCorrosion.add(positionKey)) { corrosionQueue.addLast(positionKey); }
    }

    /**
     * Scale is radius/5, at least 1; radius 10 gives a raw 768, and 2048 is reached near radius
     * 26.7.
     */
    private int terrainScanBudget() {
        double scale = Math.max(1.0D, radius / BASE_RADIUS);
        return Mth.m_14045_(Mth.m_14165_(BASE_SCAN_PROBES_PER_TICK * scale), BASE_SCAN_PROBES_PER_TICK, MAX_SCAN_PROBES_PER_TICK);
    }

    private int corrosionWorkBudget() {
        double scale = Math.max(1.0D, radius / BASE_RADIUS);
        // Grows as scale to the 1.5th power: radius 10 gives 48·2·√2 ≈ 135.8 raw, and 256 is
        // reached near radius 15.3.
        return Mth.m_14045_(Mth.m_14165_(BASE_CORROSION_WORK_PER_TICK * scale * Math.sqrt(scale)),
            BASE_CORROSION_WORK_PER_TICK, MAX_CORROSION_WORK_PER_TICK);
    }

    /**
     * Radius 10 gives a raw 36; 72 is reached at radius 20.
     */
    private int blockDestructionBudget() {
        double scale = Math.max(1.0D, radius / BASE_RADIUS);
        return Mth.m_14045_(Mth.m_14165_(BASE_BLOCK_DESTRUCTIONS_PER_TICK * scale),
            BASE_BLOCK_DESTRUCTIONS_PER_TICK, MAX_BLOCK_DESTRUCTIONS_PER_TICK);
    }

    /**
     * Result is the passes a block needs. Fluid-holding blocks, two specific blocks and two tags
     * need one; negative hardness gives 24; tag f_13106_ gives 3; others 1+2.5·hardness within
     * 1..18, so hardness 1.5 gives 4.75, 3 gives 8.5, and above 6.8 the bound of 18 applies.
     */
    private static float corrosionResistance(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.m_6425_(pos).m_76178_()) { return 1.0F; }
        if (state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_) || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13041_)) {
            return 1.0F;
        }
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F) { return 24.0F; }
        if (state.m_204336_(BlockTags.f_13106_)) { return 3.0F; }
        return Mth.m_14036_(1.0F + hardness * 2.5F, 1.0F, 18.0F);
    }

    /**
     * 吞噬物将产生短暂的视觉膨胀，再由 tick 平滑追赶真实半径。燃料越大，生长波越醒目；
     * 微小修正不生成脉冲。
     */
    private void addFuelRadius(double amount, Vec3 source) {
        // Zero or negative amounts are ignored and do not refresh lastFuelTick.
        if (amount <= 0.0D) { return; }
        double previous = fuelRadius;
        fuelRadius = Math.min(MAX_RADIUS - BASE_RADIUS, fuelRadius + amount);
        // Gain is measured after the cap: fuel 42.98 plus 0.25 gains 0.02, refreshing lastFuelTick
        // but starting no pulse.
        double gained = fuelRadius - previous;
        lastFuelTick = f_19797_;
        if (gained < 0.05D) { return; }
        // A gain of 0.5 or more gives a 12-pass pulse, smaller gains give 6.
        int duration = gained >= 0.5D ? 12 : 6;
        boolean startingPulse = growthPulseTicks <= 0;
        // The trail source moves only when the new pulse lasts at least as long as what is left of
        // the current one.
        if (duration >= growthPulseTicks) {
            growthSource = source;
            growthSourceValid = true;
        }
        growthPulseTicks = Math.max(growthPulseTicks, duration);
        // A fresh pulse sets its full length; an overlapping one keeps the longest, so elapsed
        // counts from the longest pulse.
        growthPulseDuration = startingPulse ? growthPulseTicks : Math.max(growthPulseDuration, growthPulseTicks);
        // Gain 2.0 gives a raw 0.5, within the 0.18 and 1.0 bounds passed to m_14008_; strength
        // only rises while a pulse lasts.
        growthPulseStrength = Math.max(growthPulseStrength, Mth.m_14008_(gained / 4.0D, 0.18D, 1.0D));
    }

    /**
     * Points 8+age/2 on a shell 2.2+0.09·age, moving inward faster with age: age 0 gives 8 points
     * at 2.2, age 10 gives 13 at 3.1, with speed from 0.075 to 0.1.
     */
    private void emitSealIgnitionVfx(ServerLevel level) {
        Vec3 center = m_20182_();
        level.m_8767_(blackCore(), center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.025D, 0.025D, 0.025D, 0.002D);
        int points = 8 + f_19797_ / 2;
        double shell = 2.2D + f_19797_ * 0.09D;
        for (int point = 0; point < points; point++) {
            Vec3 direction = sphereDirection(point, points, f_19797_ * 0.11D);
            Vec3 start = center.m_82549_(direction.m_82490_(shell)).m_82520_(0.0D, Math.sin(point * 1.7D + f_19797_ * 0.2D) * 0.18D, 0.0D);
            Vec3 inward = center.m_82546_(start).m_82541_().m_82490_(0.075D + f_19797_ * 0.0025D);
            movingParticle(level, point % 3 == 0 ? violetEdge() : blackCore(), start, inward);
        }
        if (f_19797_ % 3 == 0) { level.m_8767_(blackAsh(), center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.12D, 0.12D, 0.12D, 0.005D); }
    }

    /**
     * Three shells of 16, 20 and 24 points at 0.65, 1.27 and 1.89 blocks, thrown outward at 0.12,
     * 0.145 and 0.17.
     */
    private void emitRuptureVfx(ServerLevel level) {
        Vec3 center = m_20182_();
        for (int shell = 0; shell < 3; shell++) {
            int points = 16 + shell * 4;
            double shellRadius = 0.65D + shell * 0.62D;
            for (int point = 0; point < points; point++) {
                Vec3 direction = sphereDirection(point, points, shell * 0.73D);
                Vec3 start = center.m_82549_(direction.m_82490_(shellRadius));
                ParticleOptions particle = paletteParticle(point + shell * 17);
                movingParticle(level, particle, start, direction.m_82490_(0.12D + shell * 0.025D));
            }
        }
        level.m_8767_(blackAsh(), center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.28D, 0.28D, 0.28D, 0.018D);
        level.m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12377_), SoundSource.PLAYERS, 1.65F, 0.27F);
    }

    /**
     * Every fourth age; 12+0.8·radius points within 12..28; slots 0, 4 and 5 of each nine are
     * skipped, and these gaps shift with age/2.
     */
    private void emitExpansionFrontVfx(ServerLevel level) {
        if (f_19797_ % 4 != 0) { return; }
        int points = Mth.m_14045_(12 + Mth.m_14165_(radius * 0.8D), 12, 28);
        double phase = f_19797_ * 0.19D;
        for (int point = 0; point < points; point++) {
            int fragment = Math.floorMod(point + f_19797_ / 2, 9);
            if (fragment == 0 || fragment == 4 || fragment == 5) { continue; }
            Vec3 direction = sphereDirection(point, points, phase);
            Vec3 front = m_20182_().m_82549_(direction.m_82490_(radius));
            movingParticle(level, paletteParticle(point + f_19797_), front, direction.m_82490_(0.08D));
        }
    }

    /**
     * The boundary shell plays every fourth age with 18+2.2·radius points within 24..128, its edge
     * wobbling ±0.17 and each point drifting along a tangent plus a random in or out push. The
     * inner swirl plays every sixth, between 0.18 and 0.84 of the radius; tendrils and ash play
     * every twelfth, a low sound every eighteenth.
     */
    private void emitDomainVfx(ServerLevel level) {
        double phase = f_19797_ * 0.11D;
        if (f_19797_ % 4 == 0) {
            int boundaryPoints = Mth.m_14045_(18 + Mth.m_14165_(radius * 2.2D), 24, 128);
            for (int point = 0; point < boundaryPoints; point++) {
                // Slots 0 and 7 of each thirteen are skipped, and these gaps rotate every three
                // ages.
                int fragment = Math.floorMod(point + f_19797_ / 3, 13);
                if (fragment == 0 || fragment == 7) { continue; }
                Vec3 direction = sphereDirection(point, boundaryPoints, phase);
                double brokenEdge = radius + Math.sin(point * 1.91D + phase) * 0.17D;
                Vec3 edge = m_20182_().m_82549_(direction.m_82490_(brokenEdge));
                Vec3 curl = new Vec3(-direction.f_82481_, direction.f_82480_ * 0.15D, direction.f_82479_).m_82490_(0.018D);
                movingParticle(level, paletteParticle(point + f_19797_ / 2), edge,
                    curl.m_82549_(direction.m_82490_(f_19796_.m_188499_() ? -0.018D : 0.026D)));
            }
        }
        if (f_19797_ % 6 == 0) {
            int inner = Mth.m_14045_(4 + Mth.m_14165_(radius * 0.42D), 6, 26);
            for (int point = 0; point < inner; point++) {
                Vec3 direction = randomUnitVector();
                double distance = radius * (0.18D + f_19796_.m_188500_() * 0.66D);
                Vec3 start = m_20182_().m_82549_(direction.m_82490_(distance));
                Vec3 tangent = new Vec3(-direction.f_82481_, direction.f_82480_ * 0.2D, direction.f_82479_).m_82490_(0.025D);
                Vec3 inward = m_20182_().m_82546_(start).m_82541_().m_82490_(0.018D);
                movingParticle(level, point % 3 == 0 ? violetEdge() : blackCore(), start, inward.m_82549_(tangent));
            }
            Vec3 distortion = m_20182_().m_82549_(randomUnitVector().m_82490_(radius * (0.35D + f_19796_.m_188500_() * 0.45D)));
            level.m_8767_(blackSpark(), distortion.f_82479_, distortion.f_82480_, distortion.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.012D);
        }
        if (f_19797_ % 12 == 0) { emitPredatoryTendrils(level); }
        if (f_19797_ % 12 == 0) {
            level.m_8767_(blackAsh(), m_20185_(), m_20186_(), m_20189_(),
                Mth.m_14045_(4 + Mth.m_14165_(radius * 0.42D), 5, 26), radius * 0.58D, radius * 0.28D, radius * 0.58D, 0.003D);
        }
        if (f_19797_ % 18 == 0) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_11936_, SoundSource.PLAYERS, 0.44F, 0.31F + f_19796_.m_188501_() * 0.08F);
        }
    }

    /**
     * Three tendrils from radius 20, else two. Segments sit at 0.25 to 0.87 of the radius, bowed
     * sideways by sin(πp)·0.075·radius: zero at the ends, about 0.065·radius at the middle two.
     * The first tendril uses edge particles throughout; the others use core for three segments.
     */
    private void emitPredatoryTendrils(ServerLevel level) {
        int tendrils = radius >= 20.0D ? 3 : 2;
        for (int tendril = 0; tendril < tendrils; tendril++) {
            Vec3 direction = randomUnitVector();
            Vec3 tangent = new Vec3(-direction.f_82481_, direction.f_82480_ * 0.30D, direction.f_82479_);
            for (int segment = 0; segment < 4; segment++) {
                double progress = segment / 3.0D;
                double distance = radius * (0.25D + progress * 0.62D);
                double curl = Math.sin(progress * Math.PI) * radius * 0.075D;
                Vec3 point = m_20182_().m_82549_(direction.m_82490_(distance)).m_82549_(tangent.m_82490_(curl));
                Vec3 lash = direction.m_82490_(segment == 4 ? 0.065D : -0.012D).m_82549_(tangent.m_82541_().m_82490_(0.018D));
                movingParticle(level, segment < 3 && tendril != 0 ? blackCore() : violetEdge(), point, lash);
            }
        }
    }

    /**
     * Elapsed 0 and 1 draw a shell pulled inward and moving in; later passes burst outward, with
     * the sound at elapsed 2. Base points are 28 at strength 0.5 or more, else 18, plus
     * 0.95·radius, up to 76.
     */
    private void emitGrowthVfx(ServerLevel level) {
        int elapsed = Math.max(0, growthPulseDuration - growthPulseTicks);
        boolean contraction = elapsed < 2;
        int basePoints = growthPulseStrength >= 0.5D ? 28 : 18;
        int points = Mth.m_14045_(basePoints + Mth.m_14165_(radius * 0.95D), basePoints, 76);
        for (int point = 0; point < points; point++) {
            int fragment = Math.floorMod(point + f_19797_, 8);
            if (fragment == 2 || fragment == 6) { continue; }
            Vec3 direction = sphereDirection(point, points, f_19797_ * 0.23D);
            // Strength 0.5 pulls the contracting shell in by 0.575, but never below 0.35.
            double shell = Math.max(0.35D, radius - (contraction ? 0.3D + growthPulseStrength * 0.55D : 0.0D));
            Vec3 edge = m_20182_().m_82549_(direction.m_82490_(shell));
            Vec3 velocity = direction.m_82490_(contraction ? -(0.07D + growthPulseStrength * 0.04D) : 0.08D + growthPulseStrength * 0.08D);
            movingParticle(level, paletteParticle(point + elapsed * 7), edge, velocity);
        }
        if (growthSourceValid) {
            Vec3 towardCenter = m_20182_().m_82546_(growthSource);
            if (towardCenter.m_82556_() > 0.01D) {
                Vec3 velocity = towardCenter.m_82541_().m_82490_(0.055D + growthPulseStrength * 0.05D);
                for (int trail = 1; trail <= 4; trail++) {
                    // Four trail points at fractions 0.2 to 0.8 between growthSource and the
                    // center via m_165921_, all moving toward the center.
                    Vec3 point = growthSource.m_165921_(m_20182_(), trail / 5.0D);
                    movingParticle(level, trail >= 3 ? violetEdge() : blackCore(), point, velocity);
                }
            }
        }
        if (elapsed == 2) {
            level.m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_12377_), SoundSource.PLAYERS,
                0.8F + (float) growthPulseStrength * 0.45F, 0.32F + (float) (1.0D - growthPulseStrength) * 0.12F);
        }
    }

    /**
     * At most 20 targets, each with three patches moving inward; a spark burst marks qi lower than
     * at the last observation, while a first observation only records the value.
     */
    private void emitAffectedEntityVfx(ServerLevel level) {
        AABB bounds = m_20191_().m_82400_(radius);
        double radiusSquared = radius * radius;
        int processed = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds, candidate ->
            candidate.m_6084_()
                && !pendingDeaths.containsKey(candidate.m_20148_())
                && candidate.m_20182_().m_82520_(0.0D, candidate.m_20206_() * 0.5D, 0.0D)
                    .m_82557_(m_20182_()) <= radiusSquared)) {
            if (processed++ >= 20) { break; }
            Vec3 bodyCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
            for (int patch = 0; patch < 3; patch++) {
                Vec3 direction = randomUnitVector();
                Vec3 start = bodyCenter.m_82520_(
                    direction.f_82479_ * Math.max(0.18D, target.m_20205_() * 0.46D),
                    direction.f_82480_ * Math.max(0.30D, target.m_20206_() * 0.44D),
                    direction.f_82481_ * Math.max(0.18D, target.m_20205_() * 0.46D));
                Vec3 inward = bodyCenter.m_82546_(start).m_82541_().m_82490_(0.038D);
                movingParticle(level, patch == 0 ? blackCore() : violetEdge(), start, inward);
            }
            int qi = observedQi(target);
            if (qi >= 0) {
                Integer previous = lastObservedQi.put(target.m_20148_(), qi);
                if (previous != null && qi < previous) {
                    level.m_8767_(blackSpark(), bodyCenter.f_82479_, bodyCenter.f_82480_, bodyCenter.f_82481_, 9,
                        target.m_20205_() * 0.45D, target.m_20206_() * 0.35D, target.m_20205_() * 0.45D, 0.025D);
                }
            }
        }
        if (lastObservedQi.size() > 512) { lastObservedQi.clear(); }
    }

    /**
     * -1 marks entities with no qi, so they are not recorded in lastObservedQi.
     */
    private static int observedQi(LivingEntity target) {
        if (target instanceof Player player) {
            return ModAttachments.getData(player).qi();
        }
        if (target instanceof CultivationNpc npc) {
            return npc.npcQi();
        }
        return -1;
    }

    private void emitItemConsumptionVfx(ServerLevel level, ItemEntity item, int progress) {
        Vec3 center = item.m_20182_().m_82520_(0.0D, 0.18D, 0.0D);
        if (progress % 2 == 0) {
            // Ring shrinks with progress: 2 gives about 0.31, 8 gives about 0.10, spinning 0.38
            // rad per age.
            double ring = 0.38D * (1.0D - progress / 11.0D);
            for (int point = 0; point < 4; point++) {
                double angle = point * Math.PI * 0.5D + f_19797_ * 0.38D;
                Vec3 start = center.m_82520_(Math.cos(angle) * ring, Math.sin(f_19797_ * 0.3D + point) * 0.05D, Math.sin(angle) * ring);
                movingParticle(level, point % 2 == 0 ? violetEdge() : blackCore(), start, center.m_82546_(start).m_82541_().m_82490_(0.035D));
            }
        }
        level.m_8767_(violetEdge(), center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.035D, 0.035D, 0.035D, 0.002D);
    }

    private void emitConsumedItemVfx(ServerLevel level, Vec3 source) {
        level.m_8767_(blackCore(), source.f_82479_, source.f_82480_ + 0.15D, source.f_82481_, 7, 0.16D, 0.16D, 0.16D, 0.015D);
        level.m_8767_(blackAsh(), source.f_82479_, source.f_82480_ + 0.15D, source.f_82481_, 5, 0.1D, 0.1D, 0.1D, 0.01D);
        Vec3 inward = m_20182_().m_82546_(source);
        // The inward particle is skipped when the item sits at the domain center.
        if (inward.m_82556_() > 0.01D) { movingParticle(level, violetEdge(), source, inward.m_82541_().m_82490_(0.12D)); }
    }

    /**
     * Thirty fragments from the target's body box at source, pulled toward the center at
     * 0.09–0.16; every fifth is a spark, other even ones edge, odd ones ash.
     */
    private void emitConsumedDeathVfx(ServerLevel level, LivingEntity target, Vec3 source) {
        Vec3 flameCenter = m_20182_();
        for (int fragment = 0; fragment < 30; fragment++) {
            Vec3 start = source.m_82520_((f_19796_.m_188500_() - 0.5D) * target.m_20205_(),
                (f_19796_.m_188500_() - 0.5D) * target.m_20206_() * 0.9D,
                (f_19796_.m_188500_() - 0.5D) * target.m_20205_());
            Vec3 pull = flameCenter.m_82546_(start);
            Vec3 velocity = pull.m_82556_() < 1.0E-5D
                ? Vec3.f_82478_
                : pull.m_82541_().m_82490_(0.09D + f_19796_.m_188500_() * 0.07D);
            ParticleOptions particle = fragment % 5 == 0 ? blackSpark() : fragment % 2 == 0 ? violetEdge() : blackAsh();
            movingParticle(level, particle, start, velocity);
        }
        level.m_5594_(null, BlockPos.m_274446_(source), GameApi.soundValue(SoundEvents.f_12377_), SoundSource.PLAYERS, 0.9F, 0.23F);
    }

    private void emitBlockCorrosionVfx(ServerLevel level, BlockPos block, BlockState state, float progress) {
        boolean fluid = !level.m_6425_(block).m_76178_();
        // Each event plays only by chance: 22% for fluid blocks, 16% from progress 0.55, 5.5%
        // below.
        float chance = fluid ? 0.22F : progress >= 0.55F ? 0.16F : 0.055F;
        if (f_19796_.m_188501_() >= chance) { return; }
        Vec3 center = Vec3.m_82512_(block);
        ParticleOptions stageParticle = progress < 0.30F ? blackAsh() : progress < 0.68F ? blackCore() : violetEdge();
        level.m_8767_(stageParticle, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.31D, 0.31D, 0.31D, 0.004D);
        // Only fluid blocks or progress of at least 0.72 add a particle drifting toward the
        // domain.
        if (progress < 0.72F && !fluid) { return; }
        Vec3 towardDomain = m_20182_().m_82546_(center);
        if (towardDomain.m_82556_() > 0.01D) {
            movingParticle(level, fluid ? violetEdge() : blackCore(), center.m_82549_(randomUnitVector().m_82490_(0.38D)), towardDomain.m_82541_().m_82490_(0.035D));
        }
    }

    private void emitBlockCollapseVfx(ServerLevel level, BlockPos block, BlockState state, boolean containedFluid) {
        Vec3 center = Vec3.m_82512_(block);
        level.m_8767_(blackCore(), center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.34D, 0.34D, 0.34D, 0.012D);
        // destroyedBlocks has not yet counted this block when checked here.
        if (destroyedBlocks % 3 == 0) { level.m_8767_(blackAsh(), center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.35D, 0.35D, 0.35D, 0.012D); }
        if (!containedFluid) { return; }
        ParticleOptions fluidEdge = state.m_60713_(Blocks.f_49991_) ? blackSpark() : violetEdge();
        level.m_8767_(fluidEdge, center.f_82479_, center.f_82480_, center.f_82481_, 5, 0.42D, 0.22D, 0.42D, 0.015D);
        level.m_8767_(blackAsh(), center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.28D, 0.18D, 0.28D, 0.008D);
    }

    /**
     * Seed mod 50: 14 slots core, 29 edge, 5 spark, 2 ash, so about 28%, 58%, 10% and 4%; floorMod
     * keeps negative seeds in range.
     */
    private ParticleOptions paletteParticle(int seed) {
        int palette = Math.floorMod(seed, 50);
        if (palette < 14) { return blackCore(); }
        if (palette < 43) { return violetEdge(); }
        if (palette < 48) { return blackSpark(); }
        return blackAsh();
    }

    private static SimpleParticleType blackCore() { return ModParticles.BLACK_FLAME_CORE.get(); }
    private static SimpleParticleType violetEdge() { return ModParticles.BLACK_FLAME_EDGE.get(); }
    private static SimpleParticleType blackAsh() { return ModParticles.BLACK_FLAME_ASH.get(); }
    private static SimpleParticleType blackSpark() { return ModParticles.BLACK_FLAME_SPARK.get(); }

    private Vec3 sphereDirection(int index, int count, double phase) {
        // Heights are evenly spaced from 1-1/count to -1+1/count: count 4 gives 0.75, 0.25, -0.25
        // and -0.75; Math.max(1, count) avoids division by zero.
        double y = 1.0D - 2.0D * (index + 0.5D) / Math.max(1, count);
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        // 黄金角
        double angle = index * 2.399963229728653D + phase;
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    private Vec3 randomUnitVector() {
        // Uniform height and uniform angle give directions spread evenly over the sphere surface.
        double y = f_19796_.m_188500_() * 2.0D - 1.0D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        double angle = f_19796_.m_188500_() * 6.2831854820251465D;
        return new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
    }

    private static void movingParticle(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 velocity) {
        // Count 0 with the velocity in the three offset slots and 1.0 as the last argument.
        level.m_8767_(particle, start.f_82479_, start.f_82480_, start.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
    }

    /**
     * Looked up by UUID on each call; null when no owner is set, the level is not a ServerLevel,
     * or the found entity is not living.
     */
    @Nullable private LivingEntity owner() {
        if (ownerUuid == null || !(m_9236_() instanceof ServerLevel level)) { return null; }
        Entity entity = level.m_8791_(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * partialTick is unused; the result is the local radius, at least START_RADIUS.
     */
    public float visualRadius(float partialTick) { return (float) Math.max(START_RADIUS, radius); }

    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) { ownerUuid = tag.m_128342_("Owner"); }
        // Saved values are bounded on load: radius to START..MAX, fuel to 0..43, lastFuelTick to
        // 0..age so the time since fuel cannot be negative.
        radius = Mth.m_14008_(tag.m_128459_("Radius"), START_RADIUS, MAX_RADIUS);
        fuelRadius = Mth.m_14008_(tag.m_128459_("FuelRadius"), 0.0D, MAX_RADIUS - BASE_RADIUS);
        destroyedBlocks = Math.max(0, tag.m_128451_("DestroyedBlocks"));
        scanCursor = Math.max(0L, tag.m_128454_("ScanCursor"));
        f_19797_ = Math.max(0, tag.m_128451_("Age"));
        lastFuelTick = Mth.m_14045_(tag.m_128451_("LastFuelTick"), 0, f_19797_);
        // Held targets resume their sequence, so their saved flags are restored when it ends.
        for (Tag entry : tag.m_128437_("PendingDeaths", 10)) {
            CompoundTag held = (CompoundTag) entry;
            PendingDeath death = new PendingDeath(held.m_128471_("WasInvulnerable"), held.m_128471_("WasNoGravity"),
                held.m_128471_("WasNoAi"), held.m_128459_("Fuel"),
                new Vec3(held.m_128459_("CenterX"), held.m_128459_("CenterY"), held.m_128459_("CenterZ")));
            death.ticks = held.m_128451_("Ticks");
            pendingDeaths.put(held.m_128342_("Target"), death);
        }
        // Written after loading so clients start at the loaded size.
        f_19804_.m_135381_(DATA_RADIUS, (float) radius);
    }

    /**
     * Writes the keys m_7378_ reads, including held targets, so their sequence and saved flags
     * survive a save.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        if (ownerUuid != null) { tag.m_128362_("Owner", ownerUuid); }
        tag.m_128347_("Radius", radius);
        tag.m_128347_("FuelRadius", fuelRadius);
        tag.m_128405_("DestroyedBlocks", destroyedBlocks);
        tag.m_128356_("ScanCursor", scanCursor);
        tag.m_128405_("Age", f_19797_);
        tag.m_128405_("LastFuelTick", lastFuelTick);
        ListTag held = new ListTag();
        pendingDeaths.forEach((target, death) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Target", target);
            entry.m_128379_("WasInvulnerable", death.wasInvulnerable);
            entry.m_128379_("WasNoGravity", death.wasNoGravity);
            entry.m_128379_("WasNoAi", death.wasNoAi);
            entry.m_128347_("Fuel", death.fuel);
            entry.m_128347_("CenterX", death.center.f_82479_);
            entry.m_128347_("CenterY", death.center.f_82480_);
            entry.m_128347_("CenterZ", death.center.f_82481_);
            entry.m_128405_("Ticks", death.ticks);
            held.add(entry);
        });
        tag.m_128365_("PendingDeaths", held);
    }

    @Override
    public void onRemovedFromWorld() {
        // Targets still held when the domain leaves the world get their original flags back.
        if (m_9236_() instanceof ServerLevel level) {
            for (Map.Entry<UUID, PendingDeath> entry : pendingDeaths.entrySet()) {
                if (level.m_8791_(entry.getKey()) instanceof LivingEntity target) {
                    PendingDeath death = entry.getValue();
                    target.m_20331_(death.wasInvulnerable);
                    target.m_20242_(death.wasNoGravity);
                    if (target instanceof Mob mob) { mob.m_21557_(death.wasNoAi); }
                }
            }
            // Entries whose target cannot be found are discarded too, without restoring anything.
            pendingDeaths.clear();
        }
        super.onRemovedFromWorld();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A held player gets its own flags back before it is saved; its entry stays, so the sequence
        // resumes if it returns while the domain lasts.
        Player player = event.getEntity();
        // Searches domains within MAX_RADIUS of the player; the AI flag is left alone because
        // Player is not a Mob.
        for (BlackFlameDomainEntity domain : player.m_9236_().m_45976_(BlackFlameDomainEntity.class, player.m_20191_().m_82400_(MAX_RADIUS))) {
            PendingDeath death = domain.pendingDeaths.get(player.m_20148_());
            if (death != null) { player.m_20331_(death.wasInvulnerable); player.m_20242_(death.wasNoGravity); }
        }
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }

    /**
     * Snapshot taken when a target is held; ticks is its only mutable field, counting
     * processPendingDeaths passes and saved as Ticks.
     */
    private static final class PendingDeath {
        private final boolean wasInvulnerable;
        private final boolean wasNoGravity;
        private final boolean wasNoAi;
        private final double fuel;
        private final Vec3 center;
        private int ticks;

        private PendingDeath(boolean wasInvulnerable, boolean wasNoGravity, boolean wasNoAi, double fuel, Vec3 center) {
            this.wasInvulnerable = wasInvulnerable;
            this.wasNoGravity = wasNoGravity;
            this.wasNoAi = wasNoAi;
            this.fuel = fuel;
            this.center = center;
        }
    }
}
