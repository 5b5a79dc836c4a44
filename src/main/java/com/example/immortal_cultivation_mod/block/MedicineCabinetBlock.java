/*
 * A multi-block cabinet controller. Placement first checks every footprint cell, then fills the
 * non-controller cells with part blocks that carry their column, row and size. A click on the
 * front face is turned into a drawer index and sent to the block entity at the controller. When
 * the controller becomes a different block, it drops the entity's contents and clears its parts.
 * partPos is the shared geometry: the controller sits at column width-1, row 0, and the other
 * columns step sideways from it.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class MedicineCabinetBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

	// True while the controller is removing its own part blocks
	private static final ThreadLocal<Boolean> CLEANING_PARTS = ThreadLocal.withInitial(() -> false);

	/**
	 * Each shape covers ten of the sixteen units along the facing axis, on the side its name
	 * gives.
	 */
	private static final VoxelShape NORTH_SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 10.0);
	private static final VoxelShape SOUTH_SHAPE = Block.m_49796_(0.0, 0.0, 6.0, 16.0, 16.0, 16.0);
	private static final VoxelShape WEST_SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 10.0, 16.0, 16.0);
	private static final VoxelShape EAST_SHAPE = Block.m_49796_(6.0, 0.0, 0.0, 16.0, 16.0, 16.0);

	/**
	 * Sets the footprint size and the drawer grid used by placement, clicks and removal.
	 */
	private final Variant variant;

	public MedicineCabinetBlock(Variant variant, BlockBehaviour.Properties properties) {
		super(properties);
		this.variant = variant;
		m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
	}

	public Variant variant() {
		return variant;
	}

	@Override
	public @Nullable BlockState m_5573_(BlockPlaceContext context) {
		Direction facing = context.m_8125_().m_122424_();
		BlockPos controllerPos = context.m_8083_();
		// Returning null refuses the placement when any footprint cell fails the check.
		if (!canPlaceFootprint(context.m_43725_(), controllerPos, facing, context.m_43723_()))
			return null;
		return m_49966_().m_61124_(FACING, facing);
	}

	/**
	 * Checks each footprint cell except the controller's own cell. A cell must be inside the
	 * level's height range, pass the world border check and hold a state that passes m_247087_.
	 * When a player is given, the player must also pass m_7966_ for that cell.
	 */
	private boolean canPlaceFootprint(Level level, BlockPos controllerPos, Direction facing, @Nullable Player player) {
		for (int row = 0; row < variant.blockHeight(); row++)
			for (int column = 0; column < variant.blockWidth(); column++) {
				BlockPos partPos = partPos(controllerPos, facing, variant, column, row);
				if (partPos.equals(controllerPos))
					continue;
				// The lower height bound is inclusive and the upper bound is exclusive.
				if (partPos.m_123342_() < level.m_141937_() || partPos.m_123342_() >= level.m_151558_()
						|| !level.m_6857_()
								.m_61937_(partPos)
						|| !level.m_8055_(partPos)
								.m_247087_()
						|| player != null && !level.m_7966_(player, partPos))
					return false;
			}
		return true;
	}

	@Override
	public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
			ItemStack stack) {
		super.m_6402_(level, pos, state, placer, stack);
		// Parts are only created on the server.
		if (level.f_46443_)
			return;

		Direction facing = state.m_61143_(FACING);
		boolean failed = false;
		// The !failed test and the inner break together stop both loops at the first part that
		// cannot be set.
		for (int row = 0; row < variant.blockHeight() && !failed; row++)
			for (int column = 0; column < variant.blockWidth(); column++) {
				BlockPos partPos = partPos(pos, facing, variant, column, row);
				if (partPos.equals(pos))
					continue;
				// SMALL places 2x1 cells, so one part. LARGE places 5x3 cells, so 14 parts.
				BlockState partState = ModBlocks.MEDICINE_CABINET_PART.get()
						.m_49966_()
						.m_61124_(MedicineCabinetPartBlock.FACING, facing)
						.m_61124_(MedicineCabinetPartBlock.COLUMN, column)
						.m_61124_(MedicineCabinetPartBlock.ROW, row)
						.m_61124_(MedicineCabinetPartBlock.LARGE, variant == Variant.LARGE);

				if (!level.m_7731_(partPos, partState, 3)) {
					failed = true;
					break;
				}
			}

		// If the controller is removed this way, m_6810_ clears any parts already placed.
		if (failed)
			level.m_46953_(pos, true, placer);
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
		builder.m_61104_(FACING);
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapeFor(state.m_61143_(FACING));
	}

	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return shapeFor(state.m_61143_(FACING));
	}

	/**
	 * Serves both shape methods. Any direction other than south, west or east gets NORTH_SHAPE.
	 */
	static VoxelShape shapeFor(Direction facing) {
		return switch (facing) {
		case SOUTH -> SOUTH_SHAPE;
		case WEST -> WEST_SHAPE;
		case EAST -> EAST_SHAPE;
		default -> NORTH_SHAPE;
		};
	}

	@Override
	public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new MedicineCabinetBlockEntity(pos, state);
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		// The controller is the cell at column width-1, row 0 in partPos terms, so its clicks map
		// with those indices.
		int column = variant.blockWidth() - 1;
		return interact(state, level, pos, pos, column, 0, variant, player, hitResult);
	}

	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hitResult) {
		int column = variant.blockWidth() - 1;
		InteractionResult result = interact(state, level, pos, pos, column, 0, variant, player, hitResult);
		// Any result for which m_19077_ holds becomes the side-dependent result. Everything else
		// is PASS, which lets m_6227_ fall through to useWithoutItem.
		return result.m_19077_() ? InteractionResult.m_19078_(level.f_46443_) : InteractionResult.PASS;
	}

	/**
	 * Takes the clicked cell and the controller separately, so a click on any footprint cell can
	 * be resolved. Only hits on the face equal to FACING count. On the server, clicking the drawer
	 * that is already active opens it, and clicking any other drawer pulls it. Both sides return
	 * the side-dependent result, even when no cabinet entity is found.
	 */
	static InteractionResult interact(BlockState clickedState, Level level, BlockPos clickedPos, BlockPos controllerPos,
			int blockColumn, int blockRow, Variant variant, Player player, BlockHitResult hitResult) {
		Direction facing = clickedState.m_61143_(FACING);
		if (hitResult.m_82434_() != facing)
			return InteractionResult.PASS;

		int drawer = drawerAtHit(clickedPos, blockColumn, blockRow, facing, variant, hitResult);
		if (drawer < 0)
			return InteractionResult.PASS;

		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
				&& level.m_7702_(controllerPos) instanceof MedicineCabinetBlockEntity cabinet)
			if (cabinet.activeDrawer() == drawer)
				cabinet.openDrawer(serverPlayer, drawer);
			else
				cabinet.pullDrawer(drawer);
		return InteractionResult.m_19078_(level.f_46443_);
	}

	private static int drawerAtHit(BlockPos clickedPos, int blockColumn, int blockRow, Direction facing, Variant variant,
			BlockHitResult hitResult) {
		// Offset of the hit inside the block, growing in the direction of increasing column index
		double fraction = switch (facing.m_122427_()) {
		case SOUTH -> hitResult.m_82450_().f_82481_ - clickedPos.m_123343_();
		case WEST -> clickedPos.m_123341_() + 1.0 - hitResult.m_82450_().f_82479_;
		case EAST -> hitResult.m_82450_().f_82479_ - clickedPos.m_123341_();
		case NORTH -> clickedPos.m_123343_() + 1.0 - hitResult.m_82450_().f_82481_;
		default -> 0.5;
		};
		// Clamping below 1 keeps the floor below from spilling into the next block column.
		fraction = Math.max(0.0, Math.min(0.999999, fraction));
		double cabinetX = blockColumn + fraction;
		// Example for LARGE (width 5, nine drawer columns): blockColumn 2 with fraction 0.5 gives
		// cabinetX 2.5. Then 2.5*9/5 = 4.5, which floors to 4, and the next line turns that into
		// drawer column 9-1-4 = 4. The min only guards the edge, since the clamp keeps the value
		// below 9.
		int footprintDrawerColumn = Math.min(variant.drawerColumns() - 1,
				(int) Math.floor(cabinetX * variant.drawerColumns() / variant.blockWidth()));
		// Drawer columns are numbered in the reverse direction to footprint columns.
		int drawerColumn = variant.drawerColumns() - 1 - footprintDrawerColumn;

		double fractionY = hitResult.m_82450_().f_82480_ - clickedPos.m_123342_();
		fractionY = Math.max(0.0, Math.min(0.999999, fractionY));
		// Example: blockRow 1 with fractionY 0.2 gives 1.2*3/3, which floors to row 1. With column
		// 4, the drawer is 1*9+4 = 13.
		int drawerRow = Math.min(variant.drawerRows() - 1,
				(int) Math.floor((blockRow + fractionY) * variant.drawerRows() / variant.blockHeight()));
		return drawerRow * variant.drawerColumns() + drawerColumn;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Only a change to a different block runs the cleanup, not a change of state within this
		// block.
		if (!state.m_60713_(newState.m_60734_())) {
			if (level.m_7702_(pos) instanceof MedicineCabinetBlockEntity cabinet) {
				Containers.m_19002_(level, pos, cabinet);
				level.m_46717_(pos, this);
			}
			removeParts(level, pos, state.m_61143_(FACING), variant);
		}
		super.m_6810_(state, level, pos, newState, movedByPiston);
	}

	/**
	 * Runs on the server only. It clears a cell only if that cell still holds a part block, so
	 * other blocks in the footprint are left alone.
	 */
	private static void removeParts(Level level, BlockPos controllerPos, Direction facing, Variant variant) {
		if (level.f_46443_)
			return;
		CLEANING_PARTS.set(true);
		try {
			for (int row = 0; row < variant.blockHeight(); row++)
				for (int column = 0; column < variant.blockWidth(); column++) {
					BlockPos partPos = partPos(controllerPos, facing, variant, column, row);
					if (!partPos.equals(controllerPos) && level.m_8055_(partPos)
							.m_60713_(ModBlocks.MEDICINE_CABINET_PART.get()))
						level.m_7471_(partPos, false);
				}
		} finally {
			CLEANING_PARTS.set(false);
		}
	}

	/**
	 * Reports the flag for the calling thread only.
	 */
	static boolean isCleaningParts() {
		return CLEANING_PARTS.get();
	}

	/**
	 * Offsets the controller by width-1-column steps along facing.m_122428_(), then up by row.
	 * Example for LARGE: column 0, row 2 gives four steps sideways and two up; column 4, row 0 is
	 * the controller itself.
	 */
	static BlockPos partPos(BlockPos controllerPos, Direction facing, Variant variant, int column, int row) {
		int distanceLeft = variant.blockWidth() - 1 - column;
		return controllerPos.m_5484_(facing.m_122428_(), distanceLeft)
				.m_6630_(row);
	}

	@Override
	public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
			BlockEntityType<T> type) {
		// Only the client gets a ticker, and only for the cabinet block entity type. The server
		// gets null.
		if (level.f_46443_ && type == ModBlockEntities.MEDICINE_CABINET.get())
			return (tickLevel, tickPos, tickState,
					blockEntity) -> MedicineCabinetBlockEntity.clientTick(tickLevel, tickPos, tickState,
							(MedicineCabinetBlockEntity) blockEntity);
		return null;
	}

	/**
	 * blockWidth and blockHeight give the footprint in blocks; drawerColumns and drawerRows give
	 * the drawer grid.
	 */
	public enum Variant {
		SMALL(2, 1, 3, 1, "medicine_cabinet_small"),
		LARGE(5, 3, 9, 3, "medicine_cabinet_large");

		private final int blockWidth;
		private final int blockHeight;
		private final int drawerColumns;
		private final int drawerRows;
		private final String modelName;

		Variant(int blockWidth, int blockHeight, int drawerColumns, int drawerRows, String modelName) {
			this.blockWidth = blockWidth;
			this.blockHeight = blockHeight;
			this.drawerColumns = drawerColumns;
			this.drawerRows = drawerRows;
			this.modelName = modelName;
		}

		public int blockWidth() {
			return blockWidth;
		}

		public int blockHeight() {
			return blockHeight;
		}

		public int drawerColumns() {
			return drawerColumns;
		}

		public int drawerRows() {
			return drawerRows;
		}

		public int drawerCount() {
			// SMALL has 3 drawers and LARGE has 27.
			return drawerColumns * drawerRows;
		}

		public int slotCount() {
			// Three slots per drawer: 9 for SMALL and 81 for LARGE.
			return drawerCount() * 3;
		}

		public String modelName() {
			return modelName;
		}
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		// Tries the held-item path first and uses the empty-hand path only when it returns PASS.
		InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
		if (result != InteractionResult.PASS)
			return result;
		return useWithoutItem(state, level, pos, player, hit);
	}
}
