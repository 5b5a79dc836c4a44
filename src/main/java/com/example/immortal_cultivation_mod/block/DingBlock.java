/*
 * Defines a cauldron-style block in three variants (copper-iron, bronze and the Sanyang one), each
 * with a facing direction and a size scale from 1 to 5 held in block state. At class load, each
 * variant's north-facing hit shape is built from its own shape helpers, turned into east, south
 * and west copies, then expanded into a direction-by-scale table; shape lookups just index that
 * table. Clicks first try tryCycleScale; otherwise, on the server, they open or close the lid, or
 * open the menu, through the DingBlockEntity at the position. A missing or wrong entity is
 * replaced on demand, and only the server ticks that entity.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DingBlock extends GeoRockBlock {
    /**
     * SCALE values run from MIN_SCALE to MAX_SCALE, and shapeFor indexes tables by SCALE minus 1,
     * so every table row must be MAX_SCALE wide.
     */
    public static final int MIN_SCALE = 1;
    public static final int MAX_SCALE = 5;
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final IntegerProperty SCALE = GeoRockBlock.SCALE;

    /**
     * The north shape is the reference orientation; the other three directions are derived from it
     * by rotateHorizontal instead of being modelled separately.
     */
    private static final VoxelShape CU_TIE_NORTH_SHAPE = Shapes.m_83110_(
            DingCubeShapes.iron(),
            DingSealedFloorShapes.iron()).m_83296_();
    private static final VoxelShape CU_TIE_EAST_SHAPE = rotateHorizontal(CU_TIE_NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape CU_TIE_SOUTH_SHAPE = rotateHorizontal(CU_TIE_NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape CU_TIE_WEST_SHAPE = rotateHorizontal(CU_TIE_NORTH_SHAPE, Direction.WEST);

    private static final VoxelShape QINGTONG_YINHUO_DING_SHAPE = Shapes.m_83110_(
            DingCubeShapes.bronze(),
            DingSealedFloorShapes.bronze()).m_83296_();
    private static final VoxelShape QINGTONG_EAST_SHAPE = rotateHorizontal(QINGTONG_YINHUO_DING_SHAPE,
            Direction.EAST);
    private static final VoxelShape QINGTONG_SOUTH_SHAPE = rotateHorizontal(QINGTONG_YINHUO_DING_SHAPE,
            Direction.SOUTH);
    private static final VoxelShape QINGTONG_WEST_SHAPE = rotateHorizontal(QINGTONG_YINHUO_DING_SHAPE,
            Direction.WEST);

    /**
     * The copper-iron table keeps the per-scale treatment from createScaledVariants. The bronze
     * and Sanyang tables go through createDingDetailVariants, which further replaces scales 1 and
     * 2.
     */
    private static final VoxelShape[][] CU_TIE_SHAPES = createScaledVariants(
            CU_TIE_NORTH_SHAPE, CU_TIE_EAST_SHAPE, CU_TIE_SOUTH_SHAPE, CU_TIE_WEST_SHAPE);
    private static final VoxelShape[][] QINGTONG_SHAPES = createDingDetailVariants(
            QINGTONG_YINHUO_DING_SHAPE, QINGTONG_EAST_SHAPE, QINGTONG_SOUTH_SHAPE, QINGTONG_WEST_SHAPE);
    /**
     * The Sanyang table is built inline, and its east, south and west shapes are rotated in place
     * rather than kept in their own fields.
     */
    private static final VoxelShape SANYANG_NORTH_SHAPE = Shapes.m_83110_(
            SanyangDingShape.create(),
            DingSealedFloorShapes.sanyang()).m_83296_();
    private static final VoxelShape[][] SANYANG_SHAPES = createDingDetailVariants(
            SANYANG_NORTH_SHAPE,
            rotateHorizontal(SANYANG_NORTH_SHAPE, Direction.EAST),
            rotateHorizontal(SANYANG_NORTH_SHAPE, Direction.SOUTH),
            rotateHorizontal(SANYANG_NORTH_SHAPE, Direction.WEST));

    public DingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every fresh ding starts facing north at the smallest scale until placement or
        // tryCycleScale changes it.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(SCALE, MIN_SCALE));
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only the Sanyang variant emits steam, and only while its block entity reports fire
        // below, forging, or the finishing animation; any other block or missing entity returns
        // quietly.
        if (!state.m_60713_(ModBlocks.CHI_JIN_SANYANG_DING.get())
                || !(level.m_7702_(pos) instanceof DingBlockEntity ding)
                || !(ding.hasFireBelow() || ding.isForging() || ding.isFinishingAnimation())) {
            return;
        }

        // Offsets grow with the block's scale. At scale 2 the ring radius is 1.44 and the puffs
        // sit 3.6 blocks up, or 3.54 while the lid is open and no forging runs.
        double scale = state.m_61143_(SCALE);
        double baseAngle = random.m_188500_() * Math.PI * 2.0;
        double radius = 0.72 * scale;
        double baseY = (ding.isLidOpen() && !ding.isForging() ? 1.77 : 1.8) * scale;
        // The two puffs are half a turn apart, so they always appear on opposite sides of the rim
        // from one random base angle.
        for (int puff = 0; puff < 2; puff++) {
            double angle = baseAngle + puff * Math.PI;
            level.m_7106_(ModParticles.DING_GOLDEN_STEAM.get(),
                    pos.m_123341_() + 0.5 + Math.cos(angle) * radius, pos.m_123342_() + baseY,
                    pos.m_123343_() + 0.5 + Math.sin(angle) * radius, Math.cos(angle) * 0.002, 0.026 + random.m_188500_() * 0.012,
                    Math.sin(angle) * 0.002);
        }
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is derived from the placement context's direction rather than fixed, so the front
        // depends on how the player places it.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, SCALE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both shape overrides return the same precomputed table entry, so hit and collision
        // outlines always match.
        return shapeFor(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DingBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // A successful scale cycle consumes the click, so a resize never also opens the menu or
        // moves the lid.
        if (tryCycleScale(state, level, pos, player)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        openDingMenu(state, level, pos, player);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (tryCycleScale(state, level, pos, player)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        openDingMenu(state, level, pos, player);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Nothing happens unless level.f_46443_ is unset and the player is a ServerPlayer. For a
     * lidded ding, sneaking toggles the lid; when not sneaking, the menu opens only while the lid
     * is open. A ding without a lid opens straight away.
     */
    private void openDingMenu(BlockState state, Level level, BlockPos pos, Player player) {
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        DingBlockEntity ding = getOrRepairDingBlockEntity(level, pos, state);
        if (ding.hasLid()) {
            if (player.m_6144_()) {
                if (ding.isLidOpen()) {
                    ding.setLidOpen(false);
                    // Closing the lid also closes the player's current container, but only when
                    // that container is a DingMenu bound to this same block entity, so other open
                    // screens stay untouched.
                    if (serverPlayer.f_36096_ instanceof DingMenu menu && menu.usesForge(ding)) {
                        serverPlayer.m_6915_();
                    }
                    return;
                }
                ding.setLidOpen(true);
                return;
            }
            if (!ding.isLidOpen()) {
                return;
            }
        }

        serverPlayer.m_5893_(ding);
        // The guidance record is written only after the menu is actually opened, not on lid
        // toggles or ignored clicks.
        DaoGuidanceSystem.record(serverPlayer, "open_ding");
    }

    /**
     * If the position holds no DingBlockEntity, level.m_46747_ is called there, then a new entity
     * is built from the current state, registered with level.m_151523_, and m_6596_ is called on
     * it. This lets callers assume a non-null entity.
     */
    private DingBlockEntity getOrRepairDingBlockEntity(Level level, BlockPos pos, BlockState state) {
        if (level.m_7702_(pos) instanceof DingBlockEntity ding) {
            return ding;
        }

        level.m_46747_(pos);
        DingBlockEntity repaired = new DingBlockEntity(pos, state);
        level.m_151523_(repaired);
        repaired.m_6596_();
        return repaired;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // When level.f_46443_ is set, no ticker is returned. Otherwise the ticker checks the
        // entity type before forwarding to serverTick, so a mismatched entity is skipped instead
        // of cast.
        return level.f_46443_ ? null
                : (tickLevel, pos, tickState, blockEntity) -> {
                    if (blockEntity instanceof DingBlockEntity ding) {
                        DingBlockEntity.serverTick(tickLevel, pos, tickState, ding);
                    }
                };
    }

    /**
     * For example, a bronze ding facing SOUTH at scale 3 reads QINGTONG_SHAPES[2][2]. The Sanyang
     * check runs first, and any block that is neither Sanyang nor bronze falls back to the
     * copper-iron table.
     */
    private static VoxelShape shapeFor(BlockState state) {
        int directionIndex = directionIndex(state.m_61143_(FACING));
        int scaleIndex = state.m_61143_(SCALE) - 1;
        if (state.m_60713_(ModBlocks.CHI_JIN_SANYANG_DING.get())) {
            return SANYANG_SHAPES[directionIndex][scaleIndex];
        }
        VoxelShape[][] variants = state.m_60713_(ModBlocks.QINGTONG_YINHUO_DING.get())
                ? QINGTONG_SHAPES
                : CU_TIE_SHAPES;
        return variants[directionIndex][scaleIndex];
    }

    /**
     * Builds a 4 by MAX_SCALE table in north, east, south, west order, matching directionIndex.
     * Scale 1 uses the given shape as is, larger scales go through scaleShapeFromCenter, and
     * scales 1 and 2 are then passed through simplifyToModerateDetail.
     */
    private static VoxelShape[][] createScaledVariants(VoxelShape north, VoxelShape east, VoxelShape south,
            VoxelShape west) {
        VoxelShape[] directions = {north, east, south, west};
        VoxelShape[][] variants = new VoxelShape[directions.length][MAX_SCALE];
        for (int direction = 0; direction < directions.length; direction++) {
            for (int scale = 1; scale <= MAX_SCALE; scale++) {
                VoxelShape detailedShape = scale == 1 ? directions[direction]
                        : scaleShapeFromCenter(directions[direction], scale);
                variants[direction][scale - 1] = scale <= 2 ? simplifyToModerateDetail(detailedShape)
                        : detailedShape;
            }
        }
        return variants;
    }

    private static VoxelShape[][] createDingDetailVariants(VoxelShape north, VoxelShape east, VoxelShape south,
            VoxelShape west) {
        VoxelShape[][] variants = createScaledVariants(north, east, south, west);
        for (VoxelShape[] direction : variants) {
            // Scale 1 and 2 collapse to their bounding box.
            for (int scale = 1; scale <= 2; scale++) {
                direction[scale - 1] = Shapes.m_83064_(direction[scale - 1].m_83215_());
            }
        }
        return variants;
    }

    /**
     * NORTH and any non-horizontal direction map to 0, so an unexpected facing still yields a
     * valid row.
     */
    private static int directionIndex(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Maps each box of the north shape into the new facing within the unit cell, keeping Y
     * unchanged, and accumulates the results in rotated[0]; the one-element array lets the lambda
     * replace the running result. For example, an X span of 0.2 to 0.4 and a Z span of 0.1 to 0.3
     * become X 0.7 to 0.9 and Z 0.2 to 0.4 for EAST.
     */
    private static VoxelShape rotateHorizontal(VoxelShape source, Direction facing) {
        if (facing == Direction.NORTH) {
            return source;
        }
        VoxelShape[] rotated = {Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape box = switch (facing) {
                case EAST -> Shapes.m_83048_(1.0D - maxZ, minY, minX, 1.0D - minZ, maxY, maxX);
                case SOUTH -> Shapes.m_83048_(1.0D - maxX, minY, 1.0D - maxZ, 1.0D - minX, maxY, 1.0D - minZ);
                case WEST -> Shapes.m_83048_(minZ, minY, 1.0D - maxX, maxZ, maxY, 1.0D - minX);
                default -> Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
            };
            rotated[0] = Shapes.m_83110_(rotated[0], box);
        });
        return rotated[0].m_83296_();
    }

    private static VoxelShape modelBox(double originX, double originY, double originZ, double sizeX, double sizeY,
            double sizeZ, double inflate) {
        return Block.m_49796_(8.0D - originX - sizeX - inflate, originY - inflate, 8.0D + originZ - inflate,
                8.0D - originX + inflate, originY + sizeY + inflate, 8.0D + originZ + sizeZ + inflate);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Runs the item-aware path first and falls back to the empty-hand path only when the
        // result is PASS.
        InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (result != InteractionResult.PASS) return result;
        return useWithoutItem(state, level, pos, player, hit);
    }

}
