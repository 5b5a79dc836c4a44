/*
 * Defines the invisible, full-cube center block that owns a MagicCenterBlockEntity and controls
 * how players use and break it. Right-click, placement, breaking and removal each look up the
 * block entity at the position and hand off to it. Structure-trap and temporary centers refuse
 * both use and breaking. Sneaking on a teleport center starts channeling, and any other use opens
 * the center's menu. A break only goes through for a blank center the player may manage; any other
 * center has its transformation broken instead. The block state carries RADIUS, ranging from 3 to
 * 303 with a default of 5.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.forgecompat.NoTerrainParticles;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportCodeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.TeleportCenterBehavior;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.extensions.common.IClientBlockExtensions;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class MagicCenterBlock extends Block implements EntityBlock {
    /**
     * The upper bound of 303 matches the range FogEscapeBlockEntity uses when it searches for
     * loaded centers.
     */
    public static final IntegerProperty RADIUS = IntegerProperty.m_61631_("radius", 3, 303);
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 16.0);

    public MagicCenterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(RADIUS, 5));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{RADIUS});
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    // Shared right-click handling; m_6227_ delegates here.
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server side inspects the block entity; on the client, only the returned result
        // below is produced.
        if (!level.f_46443_) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof MagicCenterBlockEntity center) {
                // The lock checks come before the sneak and menu paths, so a trap or temporary
                // center can be neither channeled nor opened. A message is shown and the click is
                // still reported as SUCCESS.
                if (center.isStructureTrap()) {
                    player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.dead_ruin_guarded"), true);
                    return InteractionResult.SUCCESS;
                }
                if (center.isTemporary()) {
                    player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.temporary_locked"), true);
                    return InteractionResult.SUCCESS;
                }
                // Sneaking only changes behavior for centers whose type id equals TELEPORT. A
                // sneaking click on any other type falls through to opening the menu.
                if (player.m_6144_() && player instanceof ServerPlayer sp) {
                    if (MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())) {
                        TeleportCenterBehavior.beginChannel(center, sp);
                        return InteractionResult.SUCCESS;
                    }
                }
                // The client's menu is built from the center's full state; the permission flags in
                // it are this viewer's, taken from a menu made for them.
                ServerPlayer viewer = (ServerPlayer) player;
                NetworkHooks.openScreen(viewer, center, buffer -> center.writeClientSideData(
                        center.m_7208_(0, viewer.m_150109_(), viewer), buffer));
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.f_46443_ && placer instanceof Player player) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof MagicCenterBlockEntity center) {
                center.setOwnerUuid(player.m_20148_());
                if (player instanceof ServerPlayer serverPlayer) {
                    DaoGuidanceSystem.record(serverPlayer, "place_center");
                }
            }
        }
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof MagicCenterBlockEntity center) {
            if (center.isStructureTrap()) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.dead_ruin_guarded"), true);
                return false;
            }
            if (center.isTemporary()) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.zhenpan.temporary_locked"), true);
                return false;
            }
            if (level instanceof ServerLevel && !CenterTargetPolicy.canManageControllers(center, player)) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.not_authorized"), true);
                return false;
            }
            // A center that is not blank is never removed by this break. On the server its
            // transformation is broken instead, and the block stays.
            if (!center.isBlank()) {
                if (level instanceof ServerLevel serverLevel) {
                    center.breakTransformation(serverLevel);
                }
                return false;
            }
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block is replaced by a different block, not when the same block only
        // changes state, such as a RADIUS update. The block entity is looked up and handled before
        // super runs.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof MagicCenterBlockEntity center) {
                TeleportCodeRegistry.unregister(center);
                center.dropContents();
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MagicCenterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper yields MagicCenterBlockEntity.tick only when the requested type is
        // MAGIC_CENTER_BE, and null otherwise. No side check is made here, so the same ticker is
        // offered for client and server levels alike.
        return createTickerHelper(type, ModBlockEntities.MAGIC_CENTER_BE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> MagicCenterBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @SuppressWarnings("unchecked")
    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> type, BlockEntityType<E> expectedType, BlockEntityTicker<? super E> ticker) {
        // The double cast through BlockEntityTicker<?> is needed because Java will not convert a
        // ticker for E straight into one for A. The equality check is what makes the cast hold at
        // runtime.
        return expectedType == type ? (BlockEntityTicker<A>) (BlockEntityTicker<?>) ticker : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The hand is ignored, so both hands get the same handling.
        return useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    public void initializeClient(Consumer<IClientBlockExtensions> consumer) {
        consumer.accept(new NoTerrainParticles());
    }
}
