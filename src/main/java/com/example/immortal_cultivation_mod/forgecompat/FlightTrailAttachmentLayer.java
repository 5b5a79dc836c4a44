/*
 * Player render layer that adds no geometry. On each call it applies the model part f_102810_ to
 * the pose stack it is handed through m_104299_, then gives that stack and the player to
 * CultivationFlightTrailRenderer.captureBody. All of this sits between a paired m_85836_ and
 * m_85849_.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.example.immortal_cultivation_mod.client.CultivationFlightTrailRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/**
 * Render-only hook that samples the player's body transform for the flight
 * trail; it draws nothing itself.
 */
public final class FlightTrailAttachmentLayer extends RenderLayer<
    AbstractClientPlayer,
    PlayerModel<AbstractClientPlayer>
>
{
    public FlightTrailAttachmentLayer(
        RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent
    )
    {
        super(parent);
    }

    @Override
    public void m_6494_(
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        AbstractClientPlayer player,
        float limbSwing,
        float limbSwingAmount,
        float partialTicks,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    )
    {
        // m_85836_ comes first and m_85849_ sits in the finally block, so the pair stays matched
        // even if m_104299_ or captureBody throws.
        poseStack.m_85836_();
        try
        {
            m_117386_().f_102810_.m_104299_(poseStack);
            // captureBody gets the stack after m_104299_ has been applied, so what it samples
            // includes that part's transform, not only the raw layer pose.
            CultivationFlightTrailRenderer.captureBody(player, poseStack);
        }
        finally
        {
            poseStack.m_85849_();
        }
    }
}
