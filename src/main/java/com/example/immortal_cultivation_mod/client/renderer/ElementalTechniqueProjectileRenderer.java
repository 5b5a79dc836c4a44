/*
 * Draws an ElementalTechniqueProjectileEntity as its m_7846_ item model, wrapped in colored glow
 * quads. m_7392_ turns the pose to face the direction of travel and draws ribbons or orb glows
 * with renderAfterimage. It then spins, scales and draws the item. Ribbons and orbs are built from
 * ribbonFace quads whose last two vertices have zero alpha, so each quad fades toward one edge.
 * Whether SpellRibbonRenderer.spell returns non-null for the entity sets both the SpellGlowBuffers
 * support scope and a smaller model scale.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ElementalTechniqueProjectileRenderer
        extends EntityRenderer<ElementalTechniqueProjectileEntity> {

    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    public ElementalTechniqueProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(ElementalTechniqueProjectileEntity entity, float yaw,
                        float partialTick, PoseStack poseStack,
                        net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
        // The support scope is opened with a flag telling whether the entity has a spell. It is
        // closed when the block exits, including on an exception.
        try (SpellGlowBuffers.SupportScope support =
                SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            poseStack.m_85836_();

            Vec3 forward = entity.m_20184_();
            // While a WANREN_CHUANXIN projectile waits to launch, it points along its owner's
            // m_20154_ vector instead of its own motion. The null check keeps owner-less
            // projectiles on their own motion.
            if (entity.kind() == ElementalTechniqueProjectileEntity.Kind.WANREN_CHUANXIN
                    && entity.launchDelay() > 0
                    && entity.m_19749_() != null) {
                forward = entity.m_19749_().m_20154_();
            }
            // Near-zero vectors skip the rotation and leave the model unrotated, because angles
            // from tiny components would be unstable.
            if (forward.m_82556_() > 1.0e-5) {
                double horizontal = Math.sqrt(forward.f_82479_ * forward.f_82479_
                        + forward.f_82481_ * forward.f_82481_);
                // Both angles come from m_14136_ and are converted from radians to degrees by the
                // 180/PI factor. Pitch uses the horizontal length, so it does not depend on the
                // heading.
                float projectileYaw = (float) (Mth.m_14136_(-forward.f_82479_, forward.f_82481_) * (180.0 / Math.PI));
                float projectilePitch = (float) (Mth.m_14136_(forward.f_82480_, horizontal) * (180.0 / Math.PI));
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-projectileYaw));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-projectilePitch));
            }

            // Trails are drawn before the spin and the scale, so they stay lined up with travel
            // and are not shrunk with the model.
            renderAfterimage(entity, partialTick, poseStack, buffer);

            if (entity.kind() == ElementalTechniqueProjectileEntity.Kind.WANREN_CHUANXIN) {
                // The spin angle grows by 18 per tick and partialTick smooths it between ticks:
                // tick 10 with partialTick 0.5 gives 189.
                poseStack.m_252781_(Axis.f_252403_.m_252977_(
                        (entity.f_19797_ + partialTick) * 18.0F));
            }

            // This switch expression must cover every Kind. The result is then multiplied by the
            // spell factor below: BINGZHUI_YU gives 1.35 × 0.38 = 0.513 with a spell and 1.35 ×
            // 0.72 = 0.972 without one.
            float scale = switch (entity.kind()) {
                case JINFENG_ZHI -> 0.52F;
                case YANBAO_DAN -> 1.2F;
                case SHUIREN_LIANZHAN -> 1.25F;
                case BINGZHUI_YU -> 1.35F;
                case WANREN_CHUANXIN -> 1.35F;
            };
            scale *= SpellRibbonRenderer.spell(entity) != null ? 0.38F : 0.72F;
            poseStack.m_85841_(scale, scale, scale);
            Minecraft.m_91087_().m_91291_().m_269128_(entity.m_7846_(),
                    ItemDisplayContext.FIXED, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, poseStack, buffer,
                    entity.m_9236_(), entity.m_19879_());

            poseStack.m_85849_();
            super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    private static void renderAfterimage(ElementalTechniqueProjectileEntity entity, float partialTick,
                                         PoseStack poseStack,
                                         net.minecraft.client.renderer.MultiBufferSource buffer) {
        // A projectile that is not moving, or is still delayed, draws no ribbon. Only YANBAO_DAN
        // still shows a steady orb at a fixed radius of 0.34.
        if (entity.m_20184_().m_82556_() < 1.0e-5 || entity.launchDelay() > 0) {
            if (entity.kind() == ElementalTechniqueProjectileEntity.Kind.YANBAO_DAN) {
                renderOrbGlow(poseStack, buffer, 0.34F, 1.00F, 0.18F, 0.025F, 0.48F);
            }
            return;
        }
        // The pulse scales only the YANBAO_DAN orb radii, so the orb breathes over time while the
        // ribbons keep a fixed size.
        float pulse = 0.90F + 0.10F * Mth.m_14031_((entity.f_19797_ + partialTick) * 0.75F);
        // This is a plain switch statement, so a Kind that is not listed draws no trail. Most
        // kinds layer a longer, thinner or fainter ribbon with a shorter, wider one.
        switch (entity.kind()) {
            case JINFENG_ZHI -> {
                renderRibbon(poseStack, buffer, 1.05F, 0.012F, 1.00F, 0.86F, 0.28F, 0.92F);
                renderRibbon(poseStack, buffer, 0.62F, 0.025F, 1.00F, 0.98F, 0.78F, 0.42F);
            }
            case WANREN_CHUANXIN -> {
                renderRibbon(poseStack, buffer, 2.15F, 0.050F, 1.00F, 0.63F, 0.08F, 0.64F);
                renderRibbon(poseStack, buffer, 1.35F, 0.085F, 1.00F, 0.93F, 0.55F, 0.24F);
            }
            case YANBAO_DAN -> {
                renderRibbon(poseStack, buffer, 0.95F, 0.120F, 1.00F, 0.16F, 0.015F, 0.55F);
                renderOrbGlow(poseStack, buffer, 0.36F * pulse, 1.00F, 0.16F, 0.02F, 0.58F);
                renderOrbGlow(poseStack, buffer, 0.18F * pulse, 1.00F, 0.92F, 0.62F, 0.92F);
            }
            case SHUIREN_LIANZHAN -> {
                renderRibbon(poseStack, buffer, 1.10F, 0.055F, 0.10F, 0.62F, 1.00F, 0.48F);
                renderRibbon(poseStack, buffer, 0.66F, 0.085F, 0.78F, 0.96F, 1.00F, 0.36F);
            }
            case BINGZHUI_YU -> renderRibbon(poseStack, buffer, 0.88F, 0.050F, 0.56F, 0.90F, 1.00F, 0.48F);
        }
    }

    /**
     * Draws two crossed quads, one in the x-z plane and one in the y-z plane. Each runs from the
     * origin back to -length and narrows to 12% of the width at the tail: width 0.05 leaves a tail
     * half-width of 0.006. Both quads fade to zero alpha at the tail.
     */
    private static void renderRibbon(PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
                                     float length, float width, float r, float g, float b, float alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = SpellGlowBuffers.get(buffer);
        float taper = width * 0.12F;
        ribbonFace(consumer, matrix,
                -width, 0.0F, 0.0F,
                width, 0.0F, 0.0F,
                taper, 0.0F, -length,
                -taper, 0.0F, -length,
                r, g, b, alpha);
        ribbonFace(consumer, matrix,
                0.0F, -width, 0.0F,
                0.0F, width, 0.0F,
                0.0F, taper, -length,
                0.0F, -taper, -length,
                r, g, b, alpha);
    }

    /**
     * Draws three perpendicular squares centered on the origin, each 2 × radius across. The two
     * side squares get 82% of the alpha, so 0.58 becomes 0.4756. Each square still fades toward
     * the edge holding its third and fourth vertices.
     */
    private static void renderOrbGlow(PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
                                      float radius, float r, float g, float b, float alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = SpellGlowBuffers.get(buffer);
        ribbonFace(consumer, matrix,
                -radius, -radius, 0.0F,
                radius, -radius, 0.0F,
                radius, radius, 0.0F,
                -radius, radius, 0.0F,
                r, g, b, alpha);
        ribbonFace(consumer, matrix,
                -radius, 0.0F, -radius,
                radius, 0.0F, -radius,
                radius, 0.0F, radius,
                -radius, 0.0F, radius,
                r, g, b, alpha * 0.82F);
        ribbonFace(consumer, matrix,
                0.0F, -radius, -radius,
                0.0F, radius, -radius,
                0.0F, radius, radius,
                0.0F, -radius, radius,
                r, g, b, alpha * 0.82F);
    }

    private static void ribbonFace(VertexConsumer consumer, Matrix4f matrix,
                                   float x0, float y0, float z0,
                                   float x1, float y1, float z1,
                                   float x2, float y2, float z2,
                                   float x3, float y3, float z3,
                                   float r, float g, float b, float alpha) {
        // The UVs map the four corners to 0..1. Alpha is kept on the first two vertices and
        // dropped to zero on the last two, which produces the fade.
        glowVertex(consumer, matrix, x0, y0, z0, 0.0F, 0.0F, r, g, b, alpha);
        glowVertex(consumer, matrix, x1, y1, z1, 1.0F, 0.0F, r, g, b, alpha);
        glowVertex(consumer, matrix, x2, y2, z2, 1.0F, 1.0F, r, g, b, 0.0F);
        glowVertex(consumer, matrix, x3, y3, z3, 0.0F, 1.0F, r, g, b, 0.0F);
    }

    private static void glowVertex(VertexConsumer consumer, Matrix4f matrix,
                                   float x, float y, float z, float u, float v,
                                   float r, float g, float b, float alpha) {
        // Every vertex gets the same (0, 1, 0) normal, whatever way its face points.
        VertexCompat.normal(VertexCompat.vertex(consumer, matrix, x, y, z)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u, v)
                .m_86008_(net.minecraft.client.renderer.texture.OverlayTexture.f_118083_)
                .m_85969_(0xF000F0), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ElementalTechniqueProjectileEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
