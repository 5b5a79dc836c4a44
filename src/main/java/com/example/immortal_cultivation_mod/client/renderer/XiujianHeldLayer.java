/*
 * A render layer on the player renderer checks the player's main-hand stack every frame. When that
 * stack is the xiujian item, the layer draws the sword on the player's main arm through
 * XiujianArmRenderHelper. The layer wraps the helper call in a push and pop because the helper
 * changes the pose stack in place; this keeps its arm transforms out of later layers.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.XiujianItemRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemStack;

/**
 * 第三人称渲染：玩家主手持修剑时，在主手臂上渲染修剑。
 */
public class XiujianHeldLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * One item renderer per layer instance, reused for every player and every frame this layer
     * draws.
     */
    private final XiujianItemRenderer renderer = new XiujianItemRenderer();

    public XiujianHeldLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = player.m_21205_();
        // Any other item, including an empty hand, returns before the pose stack is touched.
        if (!stack.m_150930_(ModItems.XIUJIAN.get())) {
            return;
        }
        poseStack.m_85836_();
        // The parent's model is passed as a HumanoidModel so the helper can reach the arm parts.
        // The arm side comes from the player, so the sword follows whichever arm the player uses
        // as the main hand.
        XiujianArmRenderHelper.render(renderer, stack, (HumanoidModel<?>) m_117386_(), player.m_5737_(), poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
