/*
 * Draws a worn curio item on a humanoid wearer's torso. Each item is placed in one of three
 * side-by-side lanes chosen from its slot index. The tribulation doll and the fortune guard coin
 * are drawn smaller and at a shallower depth than other items. Nothing is drawn when the slot is
 * not visible, when the wearer fails the m_20145_ check, or when the parent's model is not a
 * HumanoidModel.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.TribulationDollItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class FortuneCharmCurioRenderer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource bufferSource,
            int light, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        if (!slotContext.visible() || slotContext.entity().m_20145_()) return;
        // The pattern binding supplies the model whose f_102810_ part anchors the item, so other
        // model types are skipped.
        if (!(renderLayerParent.m_7200_() instanceof HumanoidModel<?> model)) return;

        LivingEntity entity = slotContext.entity();
        // floorMod keeps the lane in 0..2 even for a negative index. Index 4 gives lane 1 and
        // offset 0.0, index 5 gives 0.2, and index -1 gives lane 2.
        int lane = Math.floorMod(slotContext.index(), 3);
        double horizontal = lane == 0 ? -0.2D : lane == 2 ? 0.2D : 0.0D;
        double torsoY = 0.72D;
        double torsoZ = -0.26D;
        boolean tribulationDoll = stack.m_41720_() instanceof TribulationDollItem;
        boolean fortuneCoin = stack.m_150930_(ModItems.FORTUNE_GUARD_COIN.get());
        // Both special items share the shallower depth but keep their own scales below. The doll
        // uses 0.24, the coin 0.20, and anything else 0.30.
        if (tribulationDoll || fortuneCoin) torsoZ = -0.20D;
        float scale = tribulationDoll ? 0.24F : fortuneCoin ? 0.20F : 0.30F;

        poseStack.m_85836_();
        // Offsets and scale are applied after the f_102810_ part's transform, so the item moves
        // with that part.
        model.f_102810_.m_104299_(poseStack);
        poseStack.m_85837_(horizontal, torsoY, torsoZ);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        poseStack.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.NONE, light,
                OverlayTexture.f_118083_, poseStack, bufferSource, entity.m_9236_(),
                entity.m_19879_() + slotContext.index());
        poseStack.m_85849_();
    }
}
