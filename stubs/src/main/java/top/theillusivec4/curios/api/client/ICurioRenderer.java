// Stand-in for Curios' top.theillusivec4.curios.api.client.ICurioRenderer (not the real class).
package top.theillusivec4.curios.api.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** Draws an equipped curio on its wearer. */
public interface ICurioRenderer {
    <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack matrixStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource renderTypeBuffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch);

    /** Lowers the pose the way a crouching body is lowered. */
    static void translateIfSneaking(PoseStack poseStack, LivingEntity livingEntity) {
        if (livingEntity.m_6144_()) {
            poseStack.m_252880_(0.0F, 0.1875F, 0.0F);
        }
    }

    /** Would copy the wearer's body pose into the given models; posing for drawing does nothing here. */
    @SafeVarargs
    static void followBodyRotations(LivingEntity livingEntity, HumanoidModel<LivingEntity>... models) {
    }
}
