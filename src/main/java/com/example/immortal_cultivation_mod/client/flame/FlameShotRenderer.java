/*
 * Renders flame projectile entities, either as a single camera-facing textured quad or, for
 * charged shots, through ChargedFlameRenderer's projectile and trail. Shader-pack shadow passes
 * are skipped. Culling widens the bounding box far more for charged shots so their larger effects
 * are not clipped early.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class FlameShotRenderer extends EntityRenderer<FlameShotEntity> {
    public FlameShotRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Setting the shadow radius to zero means the dispatcher draws no ground shadow under the
        // shot.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(FlameShotEntity entity, float yaw, float partialTick,
            PoseStack poses, MultiBufferSource buffers, int packedLight) {
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        // The size pulses by up to 6% around 0.42; when the sine is 1 it reaches 0.4452.
        float size = 0.42F * (1.0F + Mth.m_14031_((entity.f_19797_ + partialTick) * 0.55F) * 0.06F);
        poses.m_85836_();
        // Raises the origin to half the entity's height so effects are centred on its hitbox.
        poses.m_252880_(0.0F, entity.m_20206_() * 0.5F, 0.0F);
        if (entity.charge() > 0.0F) {
            ChargedFlameRenderer.projectile(entity, partialTick, poses, buffers);
        } else {
            // Rotating by the dispatcher's camera orientation turns the quad toward the viewer.
            poses.m_252781_(f_114476_.m_253208_());
            FlameRenderTypes.billboard(buffers.m_6299_(FlameRenderTypes.entity(entity.kind())),
                    poses.m_85850_().m_252922_(), size, 1.0F);
        }
        poses.m_85849_();
        // The trail is drawn after the pop, so it receives the entity-origin pose without the
        // half-height lift.
        if (entity.charge() > 0.0F) {
            ChargedFlameRenderer.trail(entity, partialTick, poses, buffers);
        }
        super.m_7392_(entity, yaw, partialTick, poses, buffers, packedLight);
    }

    @Override
    public boolean m_5523_(FlameShotEntity entity, Frustum frustum, double x, double y, double z) {
        // Needs both the distance check and a frustum test on the box inflated by 6 blocks when
        // charged or 0.5 otherwise.
        return entity.m_6000_(x, y, z)
                && frustum.m_113029_(entity.m_20191_().m_82400_(entity.charge() > 0.0F ? 6.0D : 0.5D));
    }

    @Override
    public ResourceLocation m_5478_(FlameShotEntity entity) {
        return FlameRenderTypes.texture(entity.kind());
    }
}
