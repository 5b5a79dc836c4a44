/*
 * Renders the drawing table block entity through GeoBlockAdapter with the model
 * TalismanDrawingTableModel. The block's FACING state sets a rotation about the vertical axis
 * around the block centre, followed by a one-block shift along −Z in the rotated frame. getFacing
 * always reports NORTH.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlock;
import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;
import com.example.immortal_cultivation_mod.client.model.TalismanDrawingTableModel;
import com.example.immortal_cultivation_mod.forgecompat.GeoBlockAdapter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class TalismanDrawingTableRenderer
        extends GeoBlockAdapter<TalismanDrawingTableBlockEntity> {
    public TalismanDrawingTableRenderer(BlockEntityRendererProvider.Context context) {
        super(new TalismanDrawingTableModel());
    }

    @Override
    public void m_6922_(TalismanDrawingTableBlockEntity animatable, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = animatable.m_58900_().m_61143_(TalismanDrawingTableBlock.FACING);
        poseStack.m_85836_();
        // Moving to the block centre first makes the rotation pivot there. The −Z shift after it
        // is applied in the rotated frame, so it follows the facing.
        poseStack.m_85837_(0.5D, 0.0D, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees(facing)));
        poseStack.m_85837_(0.0D, 0.0D, -1.0D);
        super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    @Override
    protected Direction getFacing(TalismanDrawingTableBlockEntity blockEntity) {
        return Direction.NORTH;
    }

    private static float rotationDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 270.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            // NORTH, and UP or DOWN if they ever occur, all map to no rotation.
            default -> 0.0f;
        };
    }

    public AABB getRenderBoundingBox(TalismanDrawingTableBlockEntity blockEntity) {
        // The box is built from the block position and grown by 0.25.
        return new AABB(blockEntity.m_58899_()).m_82400_(0.25D);
    }
}
