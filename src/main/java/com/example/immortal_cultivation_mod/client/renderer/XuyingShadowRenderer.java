/*
 * Renders the shadow entity as a translucent figure. It uses a humanoid model built from the
 * player model layer and the skin of the entity's owner. Before drawing, the model's per-frame
 * flags are set: three are cleared and one is copied from the entity. The global shader colour is
 * then dropped to alpha 0.22, the figure's batch is flushed, and the colour is restored. Both the
 * texture and the render type are resolved from the owner's UUID on each call.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.XuyingShadowEntity;
import com.example.immortal_cultivation_mod.forgecompat.PlayerSkin;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.Util;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * 虚影渲染器：以玩家模型层和主人皮肤渲染身影，着色器颜色以低 Alpha 覆盖，
 * 制造半透明幽灵效果。
 */
public class XuyingShadowRenderer extends HumanoidMobRenderer<XuyingShadowEntity, HumanoidModel<XuyingShadowEntity>> {
    /**
     * Alpha for the shader colour; 0.22 leaves the figure roughly a fifth opaque.
     */
    private static final float ALPHA = 0.22F;

    public XuyingShadowRenderer(EntityRendererProvider.Context context) {
        // Shadow radius 0, so the figure casts no shadow.
        super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171166_)), 0.0F);
    }

    @Override
    public void m_7392_(XuyingShadowEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The model instance is shared across every entity this renderer draws, so these flags are
        // set fresh each frame instead of keeping the last entity's values.
        this.f_115290_.f_102610_ = false;
        this.f_115290_.f_102608_ = 0.0F;
        this.f_115290_.f_102609_ = false;
        this.f_115290_.f_102817_ = entity.m_6047_();
        // Shader colour is global state; the low alpha must be set before super, this figure's
        // batch drawn while it holds, and then restored, or every later draw would also turn translucent.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, ALPHA);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // Flushing draws the figure's vertices while alpha 0.22 is still set. The flushed type
        // matches what m_7225_ returns for this entity.
        if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.m_109912_(this.m_7225_(entity, true, true, false));
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override
    protected RenderType m_7225_(XuyingShadowEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Ignores the visibility, translucency and glow flags and always uses one type keyed by
        // the skin texture, so the flush above targets the same batch.
        return RenderType.m_110473_(m_5478_(entity));
    }

    @Override
    public ResourceLocation m_5478_(XuyingShadowEntity entity) {
        // Without an owner, a fallback UUID from Util is used; the profile is built with an empty
        // name.
        GameProfile profile = new GameProfile(entity.ownerUuid().orElse(Util.f_137441_), "");
        return PlayerSkin.from(profile).texture();
    }

}
