/*
 * Opens a short-lived rift entity in front of a player who has reached the required cultivation
 * stage, and moves that player into the cosmic void dimension, or back out of it, when they walk
 * into the rift. openFor checks the stage, removes the player's older rifts, then spawns and faces
 * the new one; tick then keeps it alive until its lifetime ends, its owner is gone, or the owner
 * touches it. Entering saves the player's current place as a return point and picks a per-player
 * landing anchor. Both live in the player's persistent data, so they outlast any single rift. The
 * anchor is reused while still safe, otherwise found by a ring search around scaled coordinates,
 * or built as a small platform. The owner UUID is both synced and saved with the entity.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.world.CosmicVoidGravity;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CosmicVoidPortalEntity extends Entity {
    /**
     * Server tick discards the rift once its age reaches this, so it exists for 200 ticks at most.
     */
    public static final int LIFETIME_TICKS = 200;
    /**
     * Travel only fires once the rift's age reaches this, so a freshly spawned rift cannot carry
     * its owner during its first ticks.
     */
    private static final int ACTIVATION_DELAY_TICKS = 8;
    /**
     * Ring search probes radii 0, 8, 16, ... 64, which is nine rings, with probes 8 blocks apart.
     */
    private static final int SEARCH_RADIUS = 64;
    private static final int SEARCH_STEP = 8;
    /**
     * Preferred feet height of a built platform, clamped to the level's build range before use.
     */
    private static final int FALLBACK_PLATFORM_Y = 80;
    // Horizontal coordinates are compressed by this factor when entering the cosmic void.
    private static final double COSMIC_COORDINATE_SCALE = 0.2D;
    /**
     * Used only to spread crossing particles over the rift's full height.
     */
    private static final double PORTAL_HEIGHT = 4.5D;
    private static final DustParticleOptions RIFT_DUST = new DustParticleOptions(
            new Vector3f(0.58F, 0.20F, 1.0F),
            1.15F
    );

    /**
     * Keys in the player's persistent data, so the return point survives after the rift that wrote
     * it is gone.
     */
    private static final String RETURN_DIMENSION_TAG = "ImmortalCultivationCosmicVoidReturnDimension";
    private static final String RETURN_X_TAG = "ImmortalCultivationCosmicVoidReturnX";
    private static final String RETURN_Y_TAG = "ImmortalCultivationCosmicVoidReturnY";
    private static final String RETURN_Z_TAG = "ImmortalCultivationCosmicVoidReturnZ";
    private static final String RETURN_YAW_TAG = "ImmortalCultivationCosmicVoidReturnYaw";
    private static final String RETURN_PITCH_TAG = "ImmortalCultivationCosmicVoidReturnPitch";
    /**
     * Once all three anchor keys exist, later entries try this block position first.
     */
    private static final String ANCHOR_X_TAG = "ImmortalCultivationCosmicVoidAnchorX";
    private static final String ANCHOR_Y_TAG = "ImmortalCultivationCosmicVoidAnchorY";
    private static final String ANCHOR_Z_TAG = "ImmortalCultivationCosmicVoidAnchorZ";

    /**
     * Empty until openFor sets it; a rift with no owner is discarded on its first server tick.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(CosmicVoidPortalEntity.class, EntityDataSerializers.f_135041_);

    public CosmicVoidPortalEntity(EntityType<? extends CosmicVoidPortalEntity> type, Level level) {
        super(type, level);
        // Gravity and physics flags are set here and again every tick.
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Shows an overlay message and returns without spawning when the stage is too low or the
     * entity cannot be created.
     */
    public static void openFor(ServerPlayer player) {
        int stage = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        int huashen = CultivationLevels.getStageIndex("化神前期");
        // Compares stage indexes, so any stage at or after the named early stage passes.
        if (stage < huashen) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.cosmic_void_portal.requires_huashen"), true);
            return;
        }

        // Discards every loaded rift owned by this player in any loaded level before spawning, so
        // the new rift is the only one they own.
        for (ServerLevel candidateLevel : player.f_8924_.m_129785_()) {
            for (Entity candidate : candidateLevel.m_8583_()) {
                if (candidate instanceof CosmicVoidPortalEntity portal && portal.isOwnedBy(player)) {
                    portal.m_146870_();
                }
            }
        }

        ServerLevel level = player.m_284548_();
        CosmicVoidPortalEntity portal = ModEntities.COSMIC_VOID_PORTAL.get().m_20615_(level);
        if (portal == null) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.cosmic_void_portal.unavailable"), true);
            return;
        }

        // Flattens the look vector to the horizontal plane. When looking straight up or down its
        // length is near zero, so the direction comes from yaw instead: yaw 0 gives (0, 0, 1), yaw
        // 90 gives (-1, 0, 0).
        Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() < 0.00001D) {
            float radians = player.m_146908_() * ((float) Math.PI / 180F);
            look = new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        } else {
            look = look.m_82541_();
        }

        // The rift stands 3.35 blocks ahead at the player's foot height and takes the player's
        // yaw, so its plane crosses their line of travel.
        Vec3 spawn = player.m_20182_().m_82549_(look.m_82490_(3.35D));
        // The owner is set before the entity joins the level, so its first tick already finds an
        // owner.
        portal.f_19804_.m_135381_(DATA_OWNER, Optional.of(player.m_20148_()));
        portal.m_6034_(spawn.f_82479_, player.m_20186_(), spawn.f_82481_);
        portal.m_146922_(player.m_146908_());
        level.m_7967_(portal);
        level.m_5594_(null, portal.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.15F, 1.18F);
        portal.emitOpeningVfx(level);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.cosmic_void_portal.opened"), true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
    }

    /**
     * Only the server side runs the lifetime, owner and contact checks; clients return after the
     * base tick.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (this.f_19797_ >= LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        this.emitAmbientVfx(level);
        ServerPlayer player = this.owner(level);
        // The owner lookup covers the whole server, so an owner in another dimension still keeps
        // the rift alive; an offline or dead owner removes it.
        if (player == null || !player.m_6084_()) {
            this.m_146870_();
            return;
        }
        // Contact means the owner's box meets the rift's box widened by 0.28 on each horizontal
        // side. The rift is discarded after travel even when travel bailed out with a message.
        if (this.f_19797_ >= ACTIVATION_DELAY_TICKS
                && player.m_20191_().m_82381_(this.m_20191_().m_82377_(0.28D, 0.0D, 0.28D))) {
            this.travel(player);
            this.m_146870_();
        }
    }

    private void travel(ServerPlayer player) {
        ServerLevel sourceLevel = player.m_284548_();
        // Direction depends only on where the player stands now: inside the void means going home,
        // anywhere else means entering.
        boolean returningHome = sourceLevel.m_46472_().equals(CosmicVoidGravity.DIMENSION);
        ServerLevel targetLevel;
        Vec3 destination;
        float yaw;
        float pitch;
        if (returningHome) {
            ReturnPoint returnPoint = readReturnPoint(player);
            targetLevel = returnPoint.level();
            destination = returnPoint.position();
            yaw = returnPoint.yaw();
            pitch = returnPoint.pitch();
        } else {
            // If the void level is not loaded, the player is told and nothing moves.
            targetLevel = player.f_8924_.m_129880_(CosmicVoidGravity.DIMENSION);
            if (targetLevel == null) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.cosmic_void_portal.unavailable"), true);
                return;
            }
            // The anchor is chosen before the return point is saved, and both use the player's
            // current position in the source dimension.
            BlockPos anchor = getOrCreateCosmicAnchor(player, targetLevel);
            storeReturnPoint(player);
            // Centres the player on the anchor block: anchor (200, 64, -3) gives (200.5, 64.0,
            // -2.5).
            destination = Vec3.m_82539_(anchor);
            yaw = player.m_146908_();
            pitch = player.m_146909_();
        }

        sourceLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.80F, 0.72F);
        emitCrossingVfx(sourceLevel);
        // After the teleport, velocity and fall distance are reset and the player is marked so the
        // zeroed motion reaches the client.
        player.m_264318_(targetLevel, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                Set.of(), yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        targetLevel.m_5594_(null, BlockPos.m_274446_(destination), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.90F, 1.18F);
        targetLevel.m_8767_(ParticleTypes.f_123760_, destination.f_82479_, destination.f_82480_ + 0.9D, destination.f_82481_,
                72, 0.68D, 1.25D, 0.68D, 0.075D);
        targetLevel.m_8767_(RIFT_DUST, destination.f_82479_, destination.f_82480_ + 1.0D, destination.f_82481_,
                28, 0.62D, 1.15D, 0.62D, 0.018D);
        // The two message keys differ only in the final segment chosen by direction.
        player.m_5661_(Component.m_237115_(
                "message.immortal_cultivation_mod" + (returningHome
                        ? ".cosmic_void_portal.returned"
                        : ".cosmic_void_portal.entered")),
                true);
    }

    /**
     * Sends 72 particles spread about ±1.075 along the rift's width, 0.06 to 4.44 high and ±0.16
     * deep. Then 32 more go along its two edges, 0.72 to 1.06 from the centre line, where every
     * third particle is of the second type and the rest are rift dust.
     */
    private void emitOpeningVfx(ServerLevel level) {
        Vec3 right = riftRight();
        Vec3 normal = riftNormal();
        for (int i = 0; i < 72; i++) {
            double lateral = (this.f_19796_.m_188500_() - 0.5D) * 2.15D;
            double y = 0.06D + this.f_19796_.m_188500_() * 4.38D;
            double depth = (this.f_19796_.m_188500_() - 0.5D) * 0.32D;
            Vec3 point = riftPoint(right, normal, lateral, y, depth);
            level.m_8767_(ParticleTypes.f_123789_, point.f_82479_, point.f_82480_, point.f_82481_, 1,
                    right.f_82479_ * (this.f_19796_.m_188500_() - 0.5D) * 0.20D,
                    (this.f_19796_.m_188500_() - 0.35D) * 0.12D,
                    right.f_82481_ * (this.f_19796_.m_188500_() - 0.5D) * 0.20D, 0.045D);
        }
        for (int i = 0; i < 32; i++) {
            double side = this.f_19796_.m_188499_() ? -1.0D : 1.0D;
            double now = side * (0.72D + this.f_19796_.m_188500_() * 0.34D);
            double y = 0.08D + this.f_19796_.m_188500_() * 4.34D;
            Vec3 point = riftPoint(right, normal, now, y,
                    (this.f_19796_.m_188500_() - 0.5D) * 0.20D);
            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123810_ : RIFT_DUST,
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.025D, 0.0D, 0.01D);
        }
    }

    /**
     * Runs only on even ticks. Three strands sit 120 degrees apart and advance 0.17 radians per
     * tick. Their height swings 2.25 ± 1.95, so 0.30 to 4.20 above the base.
     */
    private void emitAmbientVfx(ServerLevel level) {
        if (this.f_19797_ % 2 != 0) {
            return;
        }
        Vec3 right = riftRight();
        Vec3 normal = riftNormal();
        double phase = this.f_19797_ * 0.17D;
        for (int strand = 0; strand < 3; strand++) {
            double angle = phase + strand * ((float) Math.PI * 2F / 3.0D);
            double x = Math.sin(angle) * (0.78D + strand * 0.08D);
            double y = 2.25D + Math.cos(angle * 0.73D + strand) * 1.95D;
            double depth = Math.sin(angle * 1.31D) * 0.10D;
            Vec3 point = riftPoint(right, normal, x, y, depth);
            level.m_8767_(ParticleTypes.f_123789_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, normal.f_82479_ * 0.025D, 0.018D, normal.f_82481_ * 0.025D, 0.012D);
            // Because odd ticks returned early, this fires on every sixth tick; sparkles come
            // every tenth and the hum every fortieth, starting at age 0.
            if (this.f_19797_ % 6 == 0) {
                level.m_8767_(RIFT_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        if (this.f_19797_ % 10 == 0) {
            for (int i = 0; i < 4; i++) {
                double x = (this.f_19796_.m_188500_() - 0.5D) * 1.75D;
                double y = 0.12D + this.f_19796_.m_188500_() * 4.26D;
                Vec3 point = riftPoint(right, normal, x, y, (this.f_19796_.m_188500_() - 0.5D) * 0.16D);
                level.m_8767_(ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.0D, 0.018D, 0.0D, 0.005D);
            }
        }
        if (this.f_19797_ % 40 == 0) {
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12286_, SoundSource.PLAYERS,
                    0.34F, 0.78F + this.f_19796_.m_188501_() * 0.12F);
        }
    }

    /**
     * Sends 88 particles over the full rift height. Indexes divisible by four use rift dust, so 22
     * of them are dust. Their sideways motion runs along the normal, pushing them out of the rift
     * plane.
     */
    private void emitCrossingVfx(ServerLevel level) {
        Vec3 right = riftRight();
        Vec3 normal = riftNormal();
        for (int i = 0; i < 88; i++) {
            double x = (this.f_19796_.m_188500_() - 0.5D) * 2.15D;
            double y = this.f_19796_.m_188500_() * PORTAL_HEIGHT;
            double depth = (this.f_19796_.m_188500_() - 0.5D) * 0.46D;
            Vec3 point = riftPoint(right, normal, x, y, depth);
            level.m_8767_(i % 4 == 0 ? RIFT_DUST : ParticleTypes.f_123789_,
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, normal.f_82479_ * (this.f_19796_.m_188500_() - 0.5D) * 0.28D,
                    (this.f_19796_.m_188500_() - 0.35D) * 0.15D,
                    normal.f_82481_ * (this.f_19796_.m_188500_() - 0.5D) * 0.28D, 0.055D);
        }
    }

    /**
     * Unit vector along the rift's width: (cos yaw, 0, sin yaw). It is perpendicular to
     * riftNormal, so yaw 0 gives right (1, 0, 0) and normal (0, 0, 1).
     */
    private Vec3 riftRight() {
        float yaw = this.m_146908_() * ((float) Math.PI / 180F);
        return new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw));
    }

    /**
     * Same formula as openFor's yaw fallback, so the normal points the way the opener faced.
     */
    private Vec3 riftNormal() {
        float yaw = this.m_146908_() * ((float) Math.PI / 180F);
        return new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
    }

    /**
     * Maps rift-local coordinates to world space. x moves along the width, y is added to the
     * entity's Y, and depth moves along the normal.
     */
    private Vec3 riftPoint(Vec3 right, Vec3 normal, double x, double y, double depth) {
        return new Vec3(this.m_20185_(), this.m_20186_() + y, this.m_20189_())
                .m_82549_(right.m_82490_(x))
                .m_82549_(normal.m_82490_(depth));
    }

    /**
     * Overwrites every return entry on each entry into the void, so only the most recent departure
     * is remembered.
     */
    private static void storeReturnPoint(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128359_(RETURN_DIMENSION_TAG, player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X_TAG, player.m_20185_());
        data.m_128347_(RETURN_Y_TAG, player.m_20186_());
        data.m_128347_(RETURN_Z_TAG, player.m_20189_());
        data.m_128350_(RETURN_YAW_TAG, player.m_146908_());
        data.m_128350_(RETURN_PITCH_TAG, player.m_146909_());
    }

    /**
     * Defaults to the overworld. The saved dimension is used only if it parses, is loaded, and is
     * not the void itself. Each coordinate and angle falls back on its own: missing X lands at the
     * chosen level's spawn X + 0.5, missing yaw keeps the current yaw.
     */
    private static ReturnPoint readReturnPoint(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        ServerLevel sourceLevel = player.f_8924_.m_129783_();
        if (data.m_128441_(RETURN_DIMENSION_TAG)) {
            ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIMENSION_TAG));
            if (id != null) {
                ServerLevel saved = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                if (saved != null && !saved.m_46472_().equals(CosmicVoidGravity.DIMENSION)) {
                    sourceLevel = saved;
                }
            }
        }
        BlockPos spawn = sourceLevel.m_220360_();
        double x = data.m_128441_(RETURN_X_TAG) ? data.m_128459_(RETURN_X_TAG) : spawn.m_123341_() + 0.5D;
        double y = data.m_128441_(RETURN_Y_TAG) ? data.m_128459_(RETURN_Y_TAG) : spawn.m_123342_();
        double z = data.m_128441_(RETURN_Z_TAG) ? data.m_128459_(RETURN_Z_TAG) : spawn.m_123343_() + 0.5D;
        float yaw = data.m_128441_(RETURN_YAW_TAG) ? data.m_128457_(RETURN_YAW_TAG) : player.m_146908_();
        float pitch = data.m_128441_(RETURN_PITCH_TAG) ? data.m_128457_(RETURN_PITCH_TAG) : player.m_146909_();
        return new ReturnPoint(sourceLevel, new Vec3(x, y, z), yaw, pitch);
    }

    /**
     * The saved anchor wins only if it is still safe. Otherwise a fresh spot is searched near the
     * player's scaled position, or a platform is built there, and the result replaces the stored
     * anchor.
     */
    private static BlockPos getOrCreateCosmicAnchor(ServerPlayer player, ServerLevel level) {
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(ANCHOR_X_TAG) && data.m_128441_(ANCHOR_Y_TAG) && data.m_128441_(ANCHOR_Z_TAG)) {
            BlockPos saved = new BlockPos(
                    data.m_128451_(ANCHOR_X_TAG),
                    data.m_128451_(ANCHOR_Y_TAG),
                    data.m_128451_(ANCHOR_Z_TAG)
            );
            // Shifting by 4 turns block coordinates into chunk coordinates; loading the chunk
            // first makes the following block reads see real terrain.
            level.m_6325_(saved.m_123341_() >> 4, saved.m_123343_() >> 4);
            if (isSafe(level, saved)) {
                return saved;
            }
        }

        // Scales by 0.2, clamps, then floors: x 1000.7 becomes 200.14 then 200, and x -12.5
        // becomes -2.5 then -3.
        int centerX = Mth.m_14107_(Mth.m_14008_(player.m_20185_() * COSMIC_COORDINATE_SCALE, -29_999_000, 29_999_000));
        int centerZ = Mth.m_14107_(Mth.m_14008_(player.m_20189_() * COSMIC_COORDINATE_SCALE, -29_999_000, 29_999_000));
        BlockPos anchor = findSafeSurface(level, centerX, centerZ);
        if (anchor == null) {
            anchor = buildFallbackPlatform(level, centerX, centerZ);
        }
        data.m_128405_(ANCHOR_X_TAG, anchor.m_123341_());
        data.m_128405_(ANCHOR_Y_TAG, anchor.m_123342_());
        data.m_128405_(ANCHOR_Z_TAG, anchor.m_123343_());
        return anchor;
    }

    // Probes grid points on square rings growing outward from the center until a safe surface is found.
    @Nullable
    private static BlockPos findSafeSurface(ServerLevel level, int centerX, int centerZ) {
        // Radius 0 probes only the centre. Each later ring keeps only grid points on its border,
        // so radius 8 probes the eight points of {-8, 0, 8}² other than (0, 0). All nine rings
        // cover 17 × 17 = 289 points.
        for (int radius = 0; radius <= SEARCH_RADIUS; radius += SEARCH_STEP) {
            int from = radius == 0 ? 0 : -radius;
            int to = radius == 0 ? 0 : radius;
            for (int dx = from; dx <= to; dx += SEARCH_STEP) {
                for (int dz = from; dz <= to; dz += SEARCH_STEP) {
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    level.m_6325_(x >> 4, z >> 4);
                    // The heightmap height is the first Y above blocking terrain, ignoring leaves,
                    // and is tried as the feet position.
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos feet = new BlockPos(x, y, z);
                    if (isSafe(level, feet)) {
                        return feet;
                    }
                }
            }
        }
        return null;
    }

    private static BlockPos buildFallbackPlatform(ServerLevel level, int centerX, int centerZ) {
        // The feet height is kept between the level's minimum + 3 and maximum − 4. A 5×5 floor of
        // void stone is laid under the feet, then a 3×3 column three blocks high above it is
        // broken without drops.
        int feetY = Mth.m_14045_(FALLBACK_PLATFORM_Y, level.m_141937_() + 3, level.m_151558_() - 4);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                cursor.m_122178_(centerX + dx, feetY - 1, centerZ + dz);
                level.m_46597_(cursor, ModBlocks.VOID_STONE.get().m_49966_());
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 0; y <= 2; y++) {
                    cursor.m_122178_(centerX + dx, feetY + y, centerZ + dz);
                    level.m_46961_(cursor, false);
                }
            }
        }
        return new BlockPos(centerX, feetY, centerZ);
    }

    /**
     * Rejects spots outside the world border, at or below minimum height + 1, or at or above
     * maximum height − 2. Otherwise it needs a floor with a sturdy top face, no fluid in floor,
     * body or head, and empty collision shapes at body and head.
     */
    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        if (!level.m_6857_().m_61937_(feet)
                || feet.m_123342_() <= level.m_141937_() + 1
                || feet.m_123342_() >= level.m_151558_() - 2) {
            return false;
        }
        BlockPos floorPos = feet.m_7495_();
        BlockState floor = level.m_8055_(floorPos);
        BlockState body = level.m_8055_(feet);
        BlockState head = level.m_8055_(feet.m_7494_());
        return floor.m_60783_(level, floorPos, Direction.UP)
                && floor.m_60819_().m_76178_()
                && body.m_60819_().m_76178_()
                && head.m_60819_().m_76178_()
                && body.m_60812_(level, feet).m_83281_()
                && head.m_60812_(level, feet.m_7494_()).m_83281_();
    }

    /**
     * An unowned rift belongs to nobody, so this is false.
     */
    private boolean isOwnedBy(ServerPlayer player) {
        return this.f_19804_.m_135370_(DATA_OWNER)
                .map(player.m_20148_()::equals)
                .orElse(false);
    }

    @Nullable
    private ServerPlayer owner(ServerLevel level) {
        return this.f_19804_.m_135370_(DATA_OWNER)
                .map(level.m_7654_().m_6846_()::m_11259_)
                .orElse(null);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Only a stored UUID under "Owner" sets the owner; saving writes that key only when an
        // owner exists, so an unowned rift reloads unowned.
        if (tag.m_128403_("Owner")) {
            this.f_19804_.m_135381_(DATA_OWNER, Optional.of(tag.m_128342_("Owner")));
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        this.f_19804_.m_135370_(DATA_OWNER).ifPresent(owner -> tag.m_128362_("Owner", owner));
    }

    /**
     * Destination level, position and facing returned by readReturnPoint for the trip home.
     */
    private record ReturnPoint(ServerLevel level, Vec3 position, float yaw, float pitch) {
    }
}
