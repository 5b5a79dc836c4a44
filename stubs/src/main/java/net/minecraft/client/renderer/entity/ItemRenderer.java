// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ItemRenderer (not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final Minecraft minecraft;
    private final TextureManager textureManager;
    private final ModelManager modelManager;

    public ItemRenderer(Minecraft minecraft, TextureManager textureManager, ModelManager modelManager) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.modelManager = modelManager;
    }

    public ModelManager m_115103_() {
        return modelManager;
    }

    /**
     * Ignores level, entity and seed and applies no item model overrides, unlike the real
     * renderer.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return modelManager.getModel(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /**
     * Only runs Forge's camera transform inside a push and pop and draws nothing; the real method
     * also places the model and renders its quads or a custom item renderer.
     */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay, BakedModel model) {
        if (!stack.m_41619_()) {
            poseStack.m_85836_();
            model = net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(poseStack, model, context, leftHand);
            poseStack.m_85849_();
        }
    }

    /**
     * Empty here, where the real method writes the model's quads to the consumer.
     */
    public void m_115189_(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack poseStack,
            VertexConsumer consumer) {
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        m_269491_(null, stack, context, false, poseStack, buffers, level, packedLight, packedOverlay, seed);
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, Level level, int packedLight, int packedOverlay,
            int seed) {
        if (!stack.m_41619_()) {
            m_115143_(stack, context, leftHand, poseStack, buffers, packedLight, packedOverlay,
                    m_174264_(stack, level, entity, seed));
        }
    }
}
