/*
 * Records where a player should be sent back to, and later returns them there. If the saved spot
 * lies inside a magic center's radius, the landing spot is moved outside that center.
 * setReturnLocation must run first to fill the return dimension, coordinates, rotation and
 * optional source center. teleportPlayerBack reads those fields, resolves the level and picks a
 * landing column through findOutsideMagicCircle, findOutsideCenter and safeSurfacePos. The same
 * fields are written to and read from the entity's compound tag, so the stored return point
 * survives saving and loading.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public class FogEscapeBlockEntity extends BlockEntity {
    private static final String TAG_RETURN_DIMENSION = "return_dimension";
    private static final String TAG_RETURN_X = "return_x";
    private static final String TAG_RETURN_Y = "return_y";
    private static final String TAG_RETURN_Z = "return_z";
    private static final String TAG_RETURN_YAW = "return_yaw";
    private static final String TAG_RETURN_PITCH = "return_pitch";
    private static final String TAG_SOURCE_CENTER = "source_center";
    private static final String TAG_SOURCE_RADIUS = "source_radius";

    /**
     * Defaults to the Level.f_46428_ key, which is also the fallback on load when the saved id
     * fails to parse.
     */
    private ResourceKey<Level> returnDimension = Level.f_46428_;
    private double returnX;
    private double returnY;
    private double returnZ;
    private float returnYaw;
    private float returnPitch;
    /**
     * True only when a source center with a positive radius was supplied. While false,
     * sourceCenter and sourceRadius hold BlockPos.f_121853_ and 0 and are neither used nor saved.
     */
    private boolean hasSourceCenter;
    private BlockPos sourceCenter = BlockPos.f_121853_;
    private int sourceRadius;

    public FogEscapeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FOG_ESCAPE_BE.get(), pos, state);
    }

    public void setReturnLocation(ServerPlayer player, @Nullable BlockPos sourceCenter, int sourceRadius) {
        this.returnDimension = player.m_9236_().m_46472_();
        this.returnX = player.m_20185_();
        this.returnY = player.m_20186_();
        this.returnZ = player.m_20189_();
        this.returnYaw = player.m_146908_();
        this.returnPitch = player.m_146909_();
        // A null center and a radius of 0 or less both discard the source, so the return path
        // falls back to searching loaded centers.
        this.hasSourceCenter = sourceCenter != null && sourceRadius > 0;
        this.sourceCenter = this.hasSourceCenter ? sourceCenter.m_7949_() : BlockPos.f_121853_;
        this.sourceRadius = this.hasSourceCenter ? sourceRadius : 0;
        this.m_6596_();
    }

    public void teleportPlayerBack(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        // When the stored dimension has no level on this server, m_129783_'s level is used
        // instead, and the stored coordinates are still applied there.
        ServerLevel returnLevel = server.m_129880_(this.returnDimension);
        if (returnLevel == null) returnLevel = server.m_129783_();

        BlockPos returnPos = findOutsideMagicCircle(returnLevel);

        player.m_21195_(ModEffects.FOG.get());
        // Adding 0.5 to x and z puts the player in the middle of the chosen block column. The
        // stored yaw and pitch are reused unchanged.
        player.m_8999_(returnLevel,
                returnPos.m_123341_() + 0.5,
                returnPos.m_123342_(),
                returnPos.m_123343_() + 0.5,
                this.returnYaw,
                this.returnPitch);
    }

    /**
     * With a stored source center, the player is pushed straight out of that circle. Otherwise the
     * nearest loaded center whose horizontal radius covers the saved point is used. If there is
     * none, the saved column itself is resolved to a surface spot.
     */
    private BlockPos findOutsideMagicCircle(ServerLevel level) {
        BlockPos originalPos = BlockPos.m_274561_(this.returnX, this.returnY, this.returnZ);

        if (this.hasSourceCenter) {
            return findOutsideCenter(level, this.sourceCenter, this.sourceRadius);
        }

        BlockPos nearestCenter = null;
        int nearestDistance = Integer.MAX_VALUE;
        int nearestRadius = 0;
        // Centers above the saved block's y, or above the level's top minus one, are skipped, as
        // are centers below the level's bottom.
        int highestCenterY = Math.min(originalPos.m_123342_(), level.m_151558_() - 1);

        // The 303 search range equals the maximum of MagicCenterBlock.RADIUS, so any center with a
        // large enough radius to cover the saved point is within reach.
        for (MagicCenterBlockEntity center : MagicCenterBlockEntity.getLoadedCentersNear(level, originalPos, 303)) {
            BlockPos centerPos = center.m_58899_();
            if (centerPos.m_123342_() > highestCenterY || centerPos.m_123342_() < level.m_141937_()) {
                continue;
            }
            int dx = centerPos.m_123341_() - originalPos.m_123341_();
            int dz = centerPos.m_123343_() - originalPos.m_123343_();
            int radius = center.getRadius();
            // This is the squared horizontal distance, and height is ignored. Example: dx 3 and dz
            // 4 give 25, which counts as inside a radius-5 center because 25 <= 25. On ties the
            // first center found is kept, since the nearest comparison is strict.
            int distance = dx * dx + dz * dz;
            if (distance <= radius * radius && distance < nearestDistance) {
                nearestCenter = centerPos;
                nearestDistance = distance;
                nearestRadius = radius;
            }
        }

        if (nearestCenter == null) {
            return safeSurfacePos(level, originalPos.m_123341_(), originalPos.m_123343_());
        }

        return findOutsideCenter(level, nearestCenter, nearestRadius);
    }

    /**
     * Projects outward from the middle of the center block, along the horizontal direction toward
     * the saved point, to radius + 2 blocks. Example: a center at x 0, z 0, a saved point at 10.5,
     * 0.5 and radius 5 give direction (10, 0) and length 10, so x = floor(0.5 + 7) = 7 and z =
     * floor(0.5) = 0.
     */
    private BlockPos findOutsideCenter(ServerLevel level, BlockPos center, int radius) {
        double dirX = this.returnX - (center.m_123341_() + 0.5);
        double dirZ = this.returnZ - (center.m_123343_() + 0.5);
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // A saved point exactly on the center's middle has no direction, so +X is used and the
        // division below never divides by zero.
        if (length < 0.001) {
            dirX = 1.0;
            dirZ = 0.0;
            length = 1.0;
        }

        int escapeDistance = radius + 2;
        int x = (int) Math.floor(center.m_123341_() + 0.5 + (dirX / length) * escapeDistance);
        int z = (int) Math.floor(center.m_123343_() + 0.5 + (dirZ / length) * escapeDistance);
        return safeSurfacePos(level, x, z);
    }

    /**
     * Starts at the MOTION_BLOCKING_NO_LEAVES heightmap value for the column and climbs one block
     * at a time until both y and y + 1 pass m_60795_. The lower of the two positions is returned.
     */
    private static BlockPos safeSurfacePos(ServerLevel level, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        while (!level.m_8055_(new BlockPos(x, y, z)).m_60795_() || !level.m_8055_(new BlockPos(x, y + 1, z)).m_60795_()) {
            y++;
        }
        return new BlockPos(x, y, z);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_(TAG_RETURN_DIMENSION, this.returnDimension.m_135782_().toString());
        tag.m_128347_(TAG_RETURN_X, this.returnX);
        tag.m_128347_(TAG_RETURN_Y, this.returnY);
        tag.m_128347_(TAG_RETURN_Z, this.returnZ);
        tag.m_128350_(TAG_RETURN_YAW, this.returnYaw);
        tag.m_128350_(TAG_RETURN_PITCH, this.returnPitch);
        // Source fields are written only when present. On load, a missing source_center key means
        // no source.
        if (this.hasSourceCenter) {
            tag.m_128356_(TAG_SOURCE_CENTER, this.sourceCenter.m_121878_());
            tag.m_128405_(TAG_SOURCE_RADIUS, this.sourceRadius);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_(TAG_RETURN_DIMENSION));
        if (dimensionId == null) {
            dimensionId = Level.f_46428_.m_135782_();
        }
        this.returnDimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        this.returnX = tag.m_128459_(TAG_RETURN_X);
        this.returnY = tag.m_128459_(TAG_RETURN_Y);
        this.returnZ = tag.m_128459_(TAG_RETURN_Z);
        this.returnYaw = tag.m_128457_(TAG_RETURN_YAW);
        this.returnPitch = tag.m_128457_(TAG_RETURN_PITCH);
        // Needs both the center key and a positive radius, the same rule setReturnLocation
        // applies.
        this.hasSourceCenter = tag.m_128441_(TAG_SOURCE_CENTER) && tag.m_128451_(TAG_SOURCE_RADIUS) > 0;
        this.sourceCenter = this.hasSourceCenter ? BlockPos.m_122022_(tag.m_128454_(TAG_SOURCE_CENTER)) : BlockPos.f_121853_;
        this.sourceRadius = this.hasSourceCenter ? tag.m_128451_(TAG_SOURCE_RADIUS) : 0;
    }
}
