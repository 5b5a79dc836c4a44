/*
 * Draws the skeleton block entity with its GeckoLib model at 0.9 scale. It supplies a render
 * bounding box made from the block's position and passed through m_82377_ with 1.5, 0.75 and 1.5.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DeadSkeletonBlockEntity;
import com.example.immortal_cultivation_mod.client.model.DeadSkeletonModel;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public final class DeadSkeletonBlockRenderer
        extends GeoBlockRenderer<DeadSkeletonBlockEntity> {

    private static final float MODEL_SCALE = 0.9F;

    public DeadSkeletonBlockRenderer(
            BlockEntityRendererProvider.Context context
    ) {
        super(new DeadSkeletonModel());

        withScale(MODEL_SCALE);
    }

    public AABB getRenderBoundingBox(DeadSkeletonBlockEntity blockEntity) {
        return new AABB(blockEntity.m_58899_())
                .m_82377_(1.5D, 0.75D, 1.5D);
    }
}
