/*
 * Draws a soul entity as a faint, translucent player-shaped figure in one of two player models.
 * The texture comes from the entity's own textureId or from its owner's skin. The override of
 * m_7392_ picks the slim or wide model for each entity and then delegates. m_5478_ supplies the
 * texture and m_7225_ wraps that texture in a render type. Skin lookup tries the owner UUID
 * through m_91403_, then the entity's GameProfile, then a fixed wide default.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.forgecompat.PlayerSkin;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SoulRenderer extends HumanoidMobRenderer<SoulEntity, PlayerModel<SoulEntity>> {
    private static final int SOUL_COLOR = 0x26FFFFFF;

    public SoulRenderer(EntityRendererProvider.Context context) {
        // The super constructor gets the slim-layout model. The slimModel field initializer runs
        // right after super returns and captures f_115290_ as the super constructor left it. Only
        // then is wideModel assigned here.
        super(context, new SoulPlayerModel(context.m_174023_(ModelLayers.f_171166_), true), 0.0f);
        this.wideModel = new SoulPlayerModel(context.m_174023_(ModelLayers.f_171162_), false);
    }

    @Override
    public void m_7392_(SoulEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // A blank textureId means the owner's skin is drawn, so the model follows that skin's SLIM
        // or WIDE flag. Any custom texture uses the slim model.
        if (entity.textureId().isBlank()) {
            PlayerSkin skin = resolvePlayerSkin(entity);
            this.f_115290_ = skin.model() == PlayerSkin.Model.SLIM ? this.slimModel : this.wideModel;
        } else {
            this.f_115290_ = this.slimModel;
        }

        // Both models live on this renderer and are shared by every soul it draws, so these fields
        // are reset on the chosen one before each delegated call.
        this.f_115290_.f_102610_ = false;
        this.f_115290_.f_102608_ = 0.0f;
        this.f_115290_.f_102609_ = false;
        this.f_115290_.f_102817_ = false;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected RenderType m_7225_(SoulEntity entity, boolean visible, boolean invisibleToCamera, boolean outline) {
        // The visibility and outline flags are ignored. The render type is built from whatever
        // texture m_5478_ resolves.
        return RenderType.m_110473_(m_5478_(entity));
    }

    @Override
    public ResourceLocation m_5478_(SoulEntity entity) {
        String customTexture = entity.textureId();
        // A custom id that parses to null, or to a location whose m_135815_ value is blank, falls
        // through to the owner's skin.
        if (!customTexture.isBlank()) {
            ResourceLocation location = ResourceLocation.m_135820_(customTexture);
            if (location != null && !location.m_135815_().isBlank()) {
                return location;
            }
        }
        return resolvePlayerSkin(entity).texture();
    }

    /**
     * Looks up the owner UUID through m_91403_ when both are present, then the entity's
     * GameProfile if it has a "textures" property. Each candidate is kept only if hasValidTexture
     * accepts it. A miss or any RuntimeException ends in STEVE_SKIN.
     */
    private static PlayerSkin resolvePlayerSkin(SoulEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            if (minecraft.m_91403_() != null && entity.ownerUuid().isPresent()) {
                PlayerInfo playerInfo = minecraft.m_91403_().m_104949_(entity.ownerUuid().get());
                if (playerInfo != null) {
                    PlayerSkin playerSkin = PlayerSkin.from(playerInfo);
                    if (hasValidTexture(playerSkin)) {
                        return playerSkin;
                    }
                }
            }

            GameProfile profile = entity.getGameProfile();
            if (profile.getProperties().containsKey("textures")) {
                PlayerSkin playerSkin = PlayerSkin.from(profile);
                if (hasValidTexture(playerSkin)) {
                    return playerSkin;
                }
            }
        } catch (RuntimeException ignored) {
            // Fall back to the default skin.
        }
        return STEVE_SKIN;
    }

    private static boolean hasValidTexture(PlayerSkin skin) {
        return skin != null && skin.texture() != null && !skin.texture().m_135815_().isBlank();
    }

    /**
     * Static, so it is built once at class initialization and shared by every call. It declares
     * the WIDE model, so a soul falling back here is drawn with wideModel.
     */
    private static final PlayerSkin STEVE_SKIN = new PlayerSkin(
            new ResourceLocation("textures/entity/steve.png"),
            (String) null,
            (ResourceLocation) null,
            (ResourceLocation) null,
            PlayerSkin.Model.WIDE,
            true
    );
    private final PlayerModel<SoulEntity> slimModel = this.f_115290_;
    private final PlayerModel<SoulEntity> wideModel;

    private static final class SoulPlayerModel extends PlayerModel<SoulEntity> {
        private SoulPlayerModel(ModelPart root, boolean slim) {
            super(root, slim);
        }

        /**
         * Whatever colour the caller passes, the model is drawn white at alpha 38/255, about
         * 0.149, so every soul has the same faint translucency.
         */
        @Override
        public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float forgeRed, float forgeGreen, float forgeBlue, float forgeAlpha) {
            RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
            super.m_7695_(poseStack, buffer, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 38.0f / 255.0f);
        }
    }
}
