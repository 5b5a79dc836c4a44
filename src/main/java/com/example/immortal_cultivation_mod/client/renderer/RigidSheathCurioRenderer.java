/*
 * Draws a rigid sheath worn in a Curios slot as a chest armour model on humanoid wearers. One of
 * four prebuilt armour renderers is chosen by sheath kind and by whether the stack holds a stored
 * weapon. The chosen renderer then follows the wearer's sneaking and body rotations before
 * drawing. The renderers are reused across calls, so prepForRender runs before every draw to bind
 * them to the current entity and stack.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.item.RigidSheathArmorRenderer;
import com.example.immortal_cultivation_mod.item.RigidSheathItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class RigidSheathCurioRenderer implements ICurioRenderer {
    /**
     * One renderer per kind and loaded state, built once, so render only has to choose.
     */
    private final RigidSheathArmorRenderer swordEmpty = new RigidSheathArmorRenderer(RigidSheathItem.Kind.SWORD, false);
    private final RigidSheathArmorRenderer swordLoaded = new RigidSheathArmorRenderer(RigidSheathItem.Kind.SWORD, true);
    private final RigidSheathArmorRenderer daoEmpty = new RigidSheathArmorRenderer(RigidSheathItem.Kind.DAO, false);
    private final RigidSheathArmorRenderer daoLoaded = new RigidSheathArmorRenderer(RigidSheathItem.Kind.DAO, true);

    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer, int packedLight,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Other items, or parents whose model is not humanoid, draw nothing, because the armour
        // renderer is prepared against a HumanoidModel.
        if (!(stack.m_41720_() instanceof RigidSheathItem sheath) || !(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }
        // Loaded means the stored weapon, read with the wearer's registry access, is a non-empty
        // stack.
        boolean loaded = !RigidSheathItem.getStoredWeapon(stack, GameApi.registryAccess(slotContext.entity())).m_41619_();
        // Any kind other than DAO uses the sword renderers.
        RigidSheathArmorRenderer renderer = sheath.kind() == RigidSheathItem.Kind.DAO
                ? (loaded ? daoLoaded : daoEmpty)
                : (loaded ? swordLoaded : swordEmpty);
        poseStack.m_85836_();
        // The sneak offset and body rotations are applied inside the push and pop, so they do not
        // carry over to later layers.
        ICurioRenderer.translateIfSneaking(poseStack, slotContext.entity());
        ICurioRenderer.followBodyRotations(slotContext.entity(), renderer);
        renderer.prepForRender(slotContext.entity(), stack, EquipmentSlot.CHEST, humanoidModel);
        // The colour -1 has every bit set, giving an untinted draw.
        RenderColors.renderModel(renderer, poseStack, (VertexConsumer) null, packedLight, OverlayTexture.f_118083_, -1);
        poseStack.m_85849_();
    }
}
