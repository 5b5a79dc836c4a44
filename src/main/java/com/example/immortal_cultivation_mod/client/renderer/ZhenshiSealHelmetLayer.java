package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Draws the corpse-suppressing seal on the head of a sealed corpse or undead: the zhenshi seal
 * helmet model when that item exists, otherwise the zhenshi talisman pasted on the forehead.
 */
public class ZhenshiSealHelmetLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation SEAL_HELMET = new ResourceLocation("immortal_cultivation_mod", "zhenshi_seal_helmet");

    public ZhenshiSealHelmetLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /**
     * A corpse answers only from its own sealed state, whatever effects it has; every other entity
     * counts as sealed while it has SPIRIT_SEAL.
     */
    private static boolean isSealed(LivingEntity entity) {
        if (entity instanceof CultivatorCorpseEntity corpse) {
            return corpse.isSealed();
        }
        return entity.m_21023_(ModEffects.SPIRIT_SEAL.get());
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn when the first flag is set, when the entity isn't sealed, or when the
        // parent model isn't humanoid.
        if (entity.m_20145_() || !isSealed(entity) || !(m_117386_() instanceof HumanoidModel<?> model)) {
            return;
        }
        // Looked up by id on every frame, so the layer works whether or not the helmet item is
        // registered. A lookup that gives back the fallback constant means there is no helmet, and
        // the talisman is drawn instead.
        Item helmet = BuiltInRegistries.f_257033_.m_7745_(SEAL_HELMET);
        boolean hasHelmet = helmet != Items.f_41852_;
        ItemStack stack = new ItemStack(hasHelmet ? helmet : ModItems.ZHENSHI_TALISMAN.get());
        // Every path after this push reaches the pop at the end; an early return between them
        // would leave the pose stack unbalanced.
        poseStack.m_85836_();
        // Follows the head's pivot and rotation, so the seal turns and nods with it.
        model.f_102808_.m_104299_(poseStack);
        if (hasHelmet) {
            // Centred on the head and sized to the head's 8-pixel cube, facing forward.
            poseStack.m_85837_(0.0D, -0.25D, 0.0D);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            // Negating two axes is a half turn, not a mirror. Flipping only one of these signs
            // would draw the helmet mirrored.
            poseStack.m_85841_(0.625F, -0.625F, -0.625F);
            Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.HEAD, packedLight,
                    OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        } else {
            // A strip of paper hanging over the forehead, just in front of the face.
            poseStack.m_85837_(0.0D, -0.30D, -0.27D);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
            // A uniform scale shrinks the talisman without turning it.
            poseStack.m_85841_(0.42F, 0.42F, 0.42F);
            Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, packedLight,
                    OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        }
        poseStack.m_85849_();
    }
}
