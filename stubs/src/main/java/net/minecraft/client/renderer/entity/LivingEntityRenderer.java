// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.LivingEntityRenderer (not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sets up the model each frame as the real renderer does (attack time, riding, young, prepare and
 * setupAnim, rotations, layers); the vertex output goes nowhere.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        // Forge: listeners may skip drawing the entity; Post follows a drawn entity.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLivingEvent.Pre<T, M>(
                entity, this, partialTick, poseStack, buffers, packedLight))) {
            return;
        }
        poseStack.m_85836_();
        f_115290_.f_102608_ = m_115342_(entity, partialTick);
        f_115290_.f_102609_ = entity.m_20159_();
        // Body yaw, head yaw and pitch are used as they stand, without the real renderer's blend
        // from the previous tick by partialTick.
        float bodyRot = entity.f_20883_;
        float headRot = entity.f_20885_;
        float netHeadYaw = headRot - bodyRot;
        float pitch = entity.m_146909_();
        float ageInTicks = m_6930_(entity, partialTick);
        m_7523_(entity, poseStack, ageInTicks, bodyRot, partialTick);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poseStack, partialTick);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        // Walk speed and position stay zero, where the real renderer reads them from the entity's
        // walk animation, so limbs never swing here.
        float walkSpeed = 0.0F;
        float walkPosition = 0.0F;
        f_115290_.m_6839_(entity, walkPosition, walkSpeed, partialTick);
        f_115290_.m_6973_(entity, walkPosition, walkSpeed, ageInTicks, netHeadYaw, pitch);
        // Translucent and glowing are always false, so an invisible entity gets no render type and
        // is not drawn, where the real renderer draws it see-through for a player allowed to see
        // it.
        RenderType type = m_7225_(entity, !entity.m_20145_(), false, false);
        if (type != null) {
            f_115290_.m_7695_(poseStack, buffers.m_6299_(type), packedLight,
                    m_115338_(entity, m_6931_(entity, partialTick)), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(poseStack, buffers, packedLight, entity, walkPosition, walkSpeed, partialTick,
                        ageInTicks, netHeadYaw, pitch);
            }
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLivingEvent.Post<T, M>(
                entity, this, partialTick, poseStack, buffers, packedLight));
    }

    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        if (translucent) {
            return RenderType.m_110473_(texture);
        }
        return bodyVisible ? f_115290_.m_103119_(texture) : null;
    }

    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteOverlay),
                OverlayTexture.m_118096_(entity.f_20916_ > 0));
    }

    protected boolean m_5936_(T entity) {
        return false;
    }

    protected float m_6441_(T entity) {
        return 90.0F;
    }

    protected float m_6930_(T entity, float partialTick) {
        return entity.f_19797_ + partialTick;
    }

    protected float m_115342_(T entity, float partialTick) {
        return entity.m_21324_(partialTick);
    }

    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
    }

    protected float m_6931_(T entity, float partialTick) {
        return 0.0F;
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }

    @Override
    protected boolean m_6512_(T entity) {
        return super.m_6512_(entity) && !entity.m_20145_();
    }
}
