/*
 * Keeps a short-lived orb that either trails beside its owner or sits at a fixed anchor, and keeps
 * a level-12 light block in the air space it occupies. spawn sets the synced owner and anchored
 * flag, a random lifetime and the start position. Each server tick then ages the orb, moves it,
 * checks the conditions that put it out, and moves the light block along. lightBlockPos is the
 * state shared by updateLightBlock, clearLightBlock and extinguish. Both extinguish and removal
 * clear the light block first, unless another orb still records the same spot.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Temporary spirit orb that follows its owner or stays at a fixed anchor, lighting the block it occupies.
 */
public final class SpiritualLightEntity extends Entity {
    /** Minimum orb lifetime: two real-world minutes. */
    public static final int MIN_LIFETIME = 2400;
    /** Maximum orb lifetime: three real-world minutes. */
    public static final int MAX_LIFETIME = 3600;
    /** Vanilla light level 12 out of 15. */
    public static final int LIGHT_LEVEL = 12;

    /**
     * Owner and anchored flag live in synced entity data, so both sides can read them; the default
     * values come from the data-definition override.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(SpiritualLightEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_ANCHORED =
            SynchedEntityData.m_135353_(SpiritualLightEntity.class, EntityDataSerializers.f_135035_);

    @Nullable private BlockPos anchorPos; // fixed placement used when anchored
    @Nullable private BlockPos lightBlockPos; // invisible light block it currently occupies
    /**
     * Counts server ticks only, because the tick method returns on the client before incrementing.
     */
    private int ageTicks;
    /**
     * Stays at MAX_LIFETIME until spawn rolls a random value or a saved value is loaded.
     */
    private int lifetimeTicks = MAX_LIFETIME;

    public SpiritualLightEntity(EntityType<? extends SpiritualLightEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        // The same two settings are applied again at the start of every tick.
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /** Spawns an orb near the player or at an anchor position. */
    public static void spawn(ServerLevel level, ServerPlayer owner, @Nullable BlockPos anchorPos) {
        // The entity type may return null here, in which case nothing is spawned and no sound
        // plays.
        SpiritualLightEntity light = ModEntities.SPIRITUAL_LIGHT.get().m_20615_(level);
        if (light == null) return;

        boolean anchored = anchorPos != null;
        light.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        light.f_19804_.m_135381_(DATA_ANCHORED, anchored);
        light.anchorPos = anchored ? anchorPos.m_7949_() : null;
        // Rolls a lifetime between MIN_LIFETIME and MAX_LIFETIME ticks, so orbs cast together go
        // out at different times.
        light.lifetimeTicks = Mth.m_216271_(level.f_46441_, MIN_LIFETIME, MAX_LIFETIME);

        // Anchored orbs start at the anchor position; following orbs start at the same shoulder
        // point the tick uses, so the first tick does not jump.
        Vec3 initial = anchored ? Vec3.m_82512_(anchorPos) : followTarget(owner, level.m_46467_());
        light.m_6034_(initial.f_82479_, initial.f_82480_, initial.f_82481_);
        level.m_7967_(light);
        // A puff of 10 particles and a sound at the start position mark the cast.
        level.m_8767_(ParticleTypes.f_123810_, initial.f_82479_, initial.f_82480_, initial.f_82481_, 10,
                0.12, 0.12, 0.12, 0.018);
        level.m_5594_(null, BlockPos.m_274446_(initial), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.42F, 1.65F);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_ANCHORED, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        // Everything below runs on the server only: aging, movement, extinguishing and light block
        // placement.
        if (m_9236_().f_46443_) return;

        ServerLevel serverLevel = (ServerLevel) m_9236_();
        ageTicks++;
        // Once age reaches the rolled lifetime the orb goes out; for example, a 2400-tick lifetime
        // ends on the 2400th server tick.
        if (ageTicks >= lifetimeTicks) {
            extinguish(serverLevel);
            return;
        }

        Player owner = owner();
        if (anchored()) {
            // An anchored orb whose anchor was lost, for example from saved data without
            // AnchorPos, goes out rather than stay anywhere.
            if (anchorPos == null) { extinguish(serverLevel); return; }
            Vec3 anchor = Vec3.m_82512_(anchorPos);
            this.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        } else {
            // A following orb goes out as soon as its owner cannot be resolved in this level,
            // fails m_6084_, or reports m_213877_.
            if (owner == null || !owner.m_6084_() || owner.m_213877_()) { extinguish(serverLevel); return; }
            Vec3 target = followTarget(owner, serverLevel.m_46467_());
            Vec3 current = m_20182_();
            // If the orb is more than 6 blocks from the target (squared distance above 36), it
            // snaps straight there; otherwise it moves 14% of the remaining gap each tick, which
            // gives a smooth trailing motion.
            Vec3 next = current.m_82557_(target) > 36.0
                    ? target : current.m_165921_(target, 0.14);
            this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        }

        // The orb goes out when its own block holds fluid matching the tag, or, for a following
        // orb only, when the owner reports m_20072_.
        if (serverLevel.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_) || (!anchored()
                && owner != null && owner.m_20072_())) {
            extinguish(serverLevel);
            return;
        }

        // Runs after the move, so the light block follows the position the orb has this tick.
        updateLightBlock(serverLevel);
        // Every 8 ticks one faint particle appears at a random angle on a ring of radius 0.18 to
        // 0.31 around the orb, with small random height.
        if (f_19797_ % 8 == 0) {
            double angle = f_19796_.m_188500_() * (float) (Math.PI * 2.0);
            double radius = 0.18 + f_19796_.m_188500_() * 0.13;
            serverLevel.m_8767_(ParticleTypes.f_123810_,
                    this.m_20185_() + Math.cos(angle) * radius,
                    this.m_20186_() + (f_19796_.m_188500_() - 0.5) * 0.22,
                    this.m_20189_() + Math.sin(angle) * radius,
                    1, 0.0, 0.0, 0.0, 0.002);
        }
    }

    /**
     * Moves the light block to the air spot found next to the orb. Nothing happens when no spot is
     * found or the spot is unchanged. If the spot already holds a light block, for example another
     * orb's, nothing is placed and lightBlockPos stays null, so the check repeats next tick.
     */
    private void updateLightBlock(ServerLevel level) {
        BlockPos desired = findAirPosition(level, m_20183_());
        if (desired == null || desired.equals(lightBlockPos)) return;

        clearLightBlock(level);
        // Only place the light block into air; never replace an existing block.
        if (level.m_8055_(desired).m_60795_()) {
            level.m_7731_(desired, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, LIGHT_LEVEL), 2);
            lightBlockPos = desired.m_7949_();
        }
    }

    @Nullable
    private static BlockPos findAirPosition(ServerLevel level, BlockPos origin) {
        // The orb's own block is used if it is air or already a light block. Otherwise the six
        // neighbours are tried in the order up, north, south, east, west, down, and the first
        // match wins. Null means the orb is fully enclosed.
        if (level.m_8055_(origin).m_60795_() || level.m_8055_(origin).m_60713_(Blocks.f_152480_)) return origin;
        Direction[] checkOrder = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN};
        for (Direction direction : checkOrder) {
            BlockPos candidate = origin.m_121945_(direction);
            if (level.m_8055_(candidate).m_60795_() || level.m_8055_(candidate).m_60713_(Blocks.f_152480_)) return candidate;
        }
        return null;
    }

    /**
     * Always leaves lightBlockPos null. The world block is removed only if it is still a light
     * block, so a block that was replaced in the meantime is left alone.
     */
    private void clearLightBlock(ServerLevel level) {
        if (lightBlockPos != null && level.m_8055_(lightBlockPos).m_60713_(Blocks.f_152480_)) {
            // Only remove the invisible block when no other orb is still using the position.
            AABB searchBox = new AABB(lightBlockPos).m_82400_(0.25);
            // Looks for other orbs within a quarter block of the light block that record the same
            // position and are not removed.
            boolean shared = !level.m_6443_(SpiritualLightEntity.class, searchBox,
                    light -> light != this && lightBlockPos.equals(light.lightBlockPos) && !light.m_213877_()).isEmpty();
            if (!shared) level.m_7471_(lightBlockPos, false);
            lightBlockPos = null;
            return;
        }
        lightBlockPos = null;
    }

    /**
     * Clears the light block before discarding, so no light is left behind. It then plays the
     * smoke and sound effects at the orb's last position.
     */
    private void extinguish(ServerLevel level) {
        clearLightBlock(level);
        level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 5,
                0.08, 0.08, 0.08, 0.008);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.35F, 1.55F);
        this.m_146870_();
    }

    private static Vec3 followTarget(Player owner, long gameTime) {
        // Builds a horizontal forward vector from the owner's yaw with the vertical part dropped,
        // and a sideways vector (-z, 0, x) perpendicular to it.
        Vec3 forward = Vec3.m_82498_(0.0F, owner.m_146908_());
        forward = new Vec3(forward.f_82479_, 0.0, forward.f_82481_).m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // Bob is a sine of game time, amplitude 0.075, phased by the owner's entity id times 5.
        // For an owner 1.8 tall the orb hovers about 1.476 blocks up, give or take 0.075.
        double bob = Mth.m_14031_((gameTime + owner.m_19879_() * 5L) * 0.09F) * 0.075;
        // Final point is 0.58 along the sideways vector and 0.16 behind the owner.
        return owner.m_20182_()
                .m_82549_(right.m_82490_(0.58))
                .m_82549_(forward.m_82490_(-0.16))
                .m_82520_(0.0, owner.m_20206_() * 0.82 + bob, 0.0);
    }

    /** Whether the orb stays at a fixed anchor instead of following its owner. */
    public boolean anchored() { return f_19804_.m_135370_(DATA_ANCHORED); }

    /** Synced owner UUID, if any. */
    public Optional<UUID> ownerUuid() { return f_19804_.m_135370_(DATA_OWNER_UUID); }

    /** Resolves the owning player in this level from the synced UUID. */
    @Nullable
    public Player owner() {
        // Returns null when no UUID is stored or no such player is present in this level.
        return ownerUuid().map(m_9236_()::m_46003_).orElse(null);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing tags fall back to no owner and not anchored.
        f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        f_19804_.m_135381_(DATA_ANCHORED, tag.m_128471_("Anchored"));
        anchorPos = tag.m_128441_("AnchorPos") ? BlockPos.m_122022_(tag.m_128454_("AnchorPos")) : null;
        // A missing or negative Age becomes 0. A missing or too-small Lifetime is raised to
        // MIN_LIFETIME, so a loaded orb still lasts at least 2400 ticks.
        ageTicks = Math.max(0, tag.m_128451_("Age"));
        lifetimeTicks = Math.max(MIN_LIFETIME, tag.m_128451_("Lifetime"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The owner and AnchorPos tags are written only when present, which matches the optional
        // reads on load.
        ownerUuid().ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        tag.m_128379_("Anchored", anchored());
        if (anchorPos != null) tag.m_128356_("AnchorPos", anchorPos.m_121878_());
        tag.m_128405_("Age", ageTicks);
        tag.m_128405_("Lifetime", lifetimeTicks);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Any removal on the server clears the light block too, not only the extinguish path.
        if (!m_9236_().f_46443_ && m_9236_() instanceof ServerLevel serverLevel) clearLightBlock(serverLevel);
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6097_() { return false; }
}
