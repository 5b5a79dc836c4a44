/*
 * Draws a medicine cabinet block entity through GeoBlockAdapter and applies the turn for its
 * FACING property itself. getFacing reports NORTH so the base adds no turn of its own, and
 * getRenderBoundingBox widens the render box over the blocks the cabinet variant spans.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.MedicineCabinetBlock;
import com.example.immortal_cultivation_mod.block.MedicineCabinetBlockEntity;
import com.example.immortal_cultivation_mod.client.model.MedicineCabinetModel;
import com.example.immortal_cultivation_mod.forgecompat.GeoBlockAdapter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class MedicineCabinetRenderer extends GeoBlockAdapter<MedicineCabinetBlockEntity> {
    public MedicineCabinetRenderer(BlockEntityRendererProvider.Context context) {
        super(new MedicineCabinetModel());
    }

    @Override
    public void m_6922_(MedicineCabinetBlockEntity animatable, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = animatable.m_58900_().m_61143_(MedicineCabinetBlock.FACING);
        poseStack.m_85836_();
        // The half-block offset comes first so that the turn pivots on the block centre; the later
        // (0, 0, -1) step happens in the turned frame, so it shifts along whichever way the
        // cabinet faces.
        poseStack.m_85837_(0.5, 0.0, 0.5);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees(facing)));
        poseStack.m_85837_(0.0, 0.0, -1.0);
        super.m_6922_(animatable, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    // Rotation is applied manually in m_6922_, so the base renderer always sees NORTH.
    @Override protected Direction getFacing(MedicineCabinetBlockEntity blockEntity) { return Direction.NORTH; }

    /**
     * NORTH and every other value, including UP and DOWN, give 0; for example, WEST gives 90, a
     * quarter turn about Axis.f_252436_.
     */
    private static float rotationDegrees(Direction facing) {
        return switch (facing) {
            case EAST -> 270f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        };
    }

    public AABB getRenderBoundingBox(MedicineCabinetBlockEntity blockEntity) {
        MedicineCabinetBlock.Variant variant = blockEntity.variant();
        BlockPos controller = blockEntity.m_58899_();
        Direction facing = blockEntity.m_58900_().m_61143_(MedicineCabinetBlock.FACING);
        // The far corner lies blockWidth-1 steps along facing.m_122428_() and is then moved by
        // blockHeight-1 through m_6630_; a 1x1 variant leaves it on the controller.
        BlockPos farCorner = controller.m_5484_(facing.m_122428_(), variant.blockWidth() - 1).m_6630_(variant.blockHeight() - 1);
        // Min and max cover a side direction that runs toward lower coordinates: with the
        // controller at x 10 and the corner at x 9, the box spans x 9 to 11 after the +1.0.
        return new AABB(
                Math.min(controller.m_123341_(), farCorner.m_123341_()),
                controller.m_123342_(),
                Math.min(controller.m_123343_(), farCorner.m_123343_()),
                Math.max(controller.m_123341_(), farCorner.m_123341_()) + 1.0,
                farCorner.m_123342_() + 1.0,
                Math.max(controller.m_123343_(), farCorner.m_123343_()) + 1.0
        ).m_82400_(0.75);
    }
}
