/*
 * Lets a block entity renderer reuse GeckoLib's GeoBlockRenderer by composition. m_6922_ forwards
 * to a private inner subclass, and that subclass sends its getFacing and renderRecursively
 * overrides back to the outer instance. By default the outer methods call the delegate's
 * defaultFacing and defaultRecursive, which run GeoBlockRenderer's own behaviour through super. A
 * subclass of GeoBlockAdapter can therefore override getFacing or renderRecursively and either
 * replace the base behaviour or call super to keep it.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Block entity renderer that forwards to a GeckoLib renderer held as a field.
 * The delegate routes its facing and recursive bone hooks back to this class
 * so subclasses can override them.
 */
public class GeoBlockAdapter<T extends BlockEntity & GeoAnimatable>
    implements BlockEntityRenderer<T>
{
    /**
     * Created once in the constructor and never replaced. Being an inner class instance, it holds
     * a reference back to this adapter.
     */
    private final Delegate delegate;

    public GeoBlockAdapter(GeoModel<T> model)
    {
        delegate = new Delegate(model);
    }

    /**
     * Non-static so that its overrides can reach GeoBlockAdapter.this.
     */
    private final class Delegate extends GeoBlockRenderer<T>
    {
        Delegate(GeoModel<T> model)
        {
            super(model);
        }

        @Override
        protected Direction getFacing(T animatable)
        {
            return GeoBlockAdapter.this.getFacing(animatable);
        }

        /**
         * Gives outer code a path to GeoBlockRenderer.getFacing, since super cannot be called on
         * another object. Calling the delegate's getFacing instead would route back to the outer
         * method and recurse without end.
         */
        Direction defaultFacing(T animatable)
        {
            return super.getFacing(animatable);
        }

        @Override
        public void renderRecursively(
            PoseStack poseStack,
            T animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTicks,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
        )
        {
            GeoBlockAdapter.this.renderRecursively(
                poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTicks, packedLight, packedOverlay,
                red, green, blue, alpha
            );
        }

        /**
         * Plays the same role for bone rendering. The outer default must reach the base
         * implementation through here, because the delegate's own renderRecursively override would
         * send the call straight back to the outer method.
         */
        void defaultRecursive(
            PoseStack poseStack,
            T animatable,
            GeoBone bone,
            RenderType renderType,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            boolean isReRender,
            float partialTicks,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
        )
        {
            super.renderRecursively(
                poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTicks, packedLight, packedOverlay,
                red, green, blue, alpha
            );
        }
    }

    /**
     * Override point for bone rendering routed through the delegate. An override that does not
     * call super skips the base drawing for that call.
     */
    public void renderRecursively(
        PoseStack matrixStack,
        T animatable,
        GeoBone bone,
        RenderType renderType,
        MultiBufferSource bufferSource,
        VertexConsumer buffer,
        boolean isReRendering,
        float partialTick,
        int packedLight,
        int packedOverlay,
        float red,
        float green,
        float blue,
        float alpha
    )
    {
        delegate.defaultRecursive(
            matrixStack, animatable, bone, renderType, bufferSource, buffer,
            isReRendering, partialTick, packedLight, packedOverlay,
            red, green, blue, alpha
        );
    }

    protected Direction getFacing(T animatable)
    {
        return delegate.defaultFacing(animatable);
    }

    /**
     * The adapter's only render entry point. Any getFacing or renderRecursively calls made during
     * the delegate's render come back to this instance.
     */
    public void m_6922_(
        T blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay
    )
    {
        delegate.m_6922_(
            blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay
        );
    }
}
