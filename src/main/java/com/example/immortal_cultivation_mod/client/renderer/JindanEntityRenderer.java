/*
 * Draws the golden core entity as the shared CORE item stack, turning steadily and lit with a
 * fixed light value instead of the world light passed in. The base renderer is called once the
 * pose is restored, so its own drawing is unaffected by the spin.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Draws the golden core as a slowly spinning gold nugget. */
public class JindanEntityRenderer extends EntityRenderer<JindanEntity> {
    /**
     * One stack is shared by every core entity and is only read while rendering.
     */
    private static final ItemStack CORE = new ItemStack(Items.f_42587_);

    public JindanEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(JindanEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // The angle grows 4 degrees per tick and is interpolated by partialTicks, so a full turn
        // takes 90 ticks. At tick count 10 with partialTicks 0.5 the angle is 42 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partialTicks) * 4.0F));
        // The constant light argument replaces packedLight, so the core looks the same in dark and
        // bright places.
        Minecraft.m_91087_().m_91291_().m_269128_(CORE, ItemDisplayContext.GROUND, 15728880,
                OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        // Popped before super so the rotation does not carry into what the base renderer draws.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(JindanEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
