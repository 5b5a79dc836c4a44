/*
 * Draws the sword-technique projectile as flat-coloured quads rather than a model, switching
 * between two shapes by the projectile's kind and by whether it has launched yet. The render
 * override opens a glow-buffer support scope, then orients the pose along the velocity, or the
 * planned direction when nearly still, and applies the entity's roll. It then hands the pose to
 * one shape builder. Every builder funnels into quad, quadFade and vertex, which write four
 * vertices per call into the consumer from SpellGlowBuffers.get. Waiting projectiles get larger
 * halos and rings; launched ones get fading trails behind them.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client renderer for the sword technique projectile. Models are built with the
 * tip toward +Z and trails extending toward -Z; the pose is rotated to follow
 * the projectile's direction of travel.
 */
public final class SwordTechniqueProjectileRenderer extends EntityRenderer<SwordTechniqueProjectileEntity> {

    /**
     * Returned as the texture, but every vertex samples UV (0.5, 0.5), so the visible colour comes
     * from the vertex colours.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");

    public SwordTechniqueProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SwordTechniqueProjectileEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Support is requested only when SpellRibbonRenderer finds a spell for this entity;
        // try-with-resources closes the scope even if a shape builder throws.
        try (SpellGlowBuffers.SupportScope ignored = SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            // Tick count plus partial tick keeps the animation smooth between ticks, e.g. tick 20
            // at partialTick 0.5 gives age 20.5.
            float age = entity.f_19797_ + partialTick;
            Vec3 direction = entity.m_20184_();
            // A squared length under 0.000001 means speed under 0.001, too small to point along,
            // so the planned direction is used instead.
            if (direction.m_82556_() < 0.000_001) {
                direction = entity.plannedDirection();
            }

            // Everything pushed here is popped before super runs, so the inherited rendering sees
            // the unrotated pose.
            poseStack.m_85836_();
            orientToDirection(poseStack, direction);
            // Applied after orientToDirection, so the roll turns the shape inside the frame
            // already aligned to travel.
            poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.roll()));
            // Only POKONG_JIANHEN draws the scar; every other kind falls through to the pursuit
            // sword.
            if (entity.kind() == SwordTechniqueProjectileEntity.Kind.POKONG_JIANHEN) {
                renderSpaceScar(entity, age, poseStack, buffer);
            } else {
                renderPursuitSword(entity, age, poseStack, buffer);
            }
            poseStack.m_85849_();
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    private static void orientToDirection(PoseStack poseStack, Vec3 direction) {
        // A zero-length planned direction also ends here, leaving the pose unrotated rather than
        // feeding atan2 two zeros.
        if (direction.m_82556_() < 0.000_001) return;
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Converts radians to degrees; atan2(-x, z) gives the horizontal heading, so a direction
        // of (0, 0, 1) yields yaw 0 and no Y rotation.
        float yaw = (float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 57.2957763671875);
        // Pitch comes from height against horizontal length: direction (0, 1, 1) gives horizontal
        // 1 and atan2(1, 1), i.e. 45 degrees.
        float pitch = (float) (Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875);
        // Yaw goes first so the pitch tilts within the heading frame; for (1, 0, 0) yaw is -90 and
        // the +90 turn swings the +Z tip onto +X.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    private static void renderSpaceScar(SwordTechniqueProjectileEntity entity, float age, PoseStack poseStack,
                                        MultiBufferSource buffer) {
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        boolean waiting = !entity.launched();
        // The pulse swings between 0.58 and 0.94 and drives both brightness and, while waiting,
        // the ring radius.
        float pulse = 0.76F + Mth.m_14031_(age * 1.9F) * 0.18F;

        // Before launch, a long thin blade centred at z -0.48 is drawn, plus a ring of radius 0.36
        // + pulse × 0.08, i.e. about 0.41 to 0.44.
        if (waiting) {
            bladePlane(vertices, pose, 0.0F, 0.0F, -0.48F,
                0.035F, 1.18F, 1.0F, 0.98F, 0.88F, pulse);
            bladePlaneVertical(vertices, pose, 0.0F, 0.0F, -0.48F,
                0.022F, 1.18F, 0.72F, 0.82F, 1.0F, pulse * 0.42F);
            ring(vertices, pose, 0.36F + pulse * 0.08F, 0.018F, 1.0F, 0.74F, 0.16F, 0.50F);
        } else {
            // After launch the blade shortens to half length 0.72 and moves forward to z 0.18, and
            // two fading trails extend behind it.
            bladePlane(vertices, pose, 0.0F, 0.0F, 0.18F,
                0.025F, 0.72F, 1.0F, 1.0F, 0.96F, 0.98F);
            bladePlaneVertical(vertices, pose, 0.0F, 0.0F, 0.18F,
                0.018F, 0.72F, 0.72F, 0.86F, 1.0F, 0.74F);
            taperedRibbon(vertices, pose, 2.35F, 0.035F, 1.0F, 0.90F, 0.52F, 0.78F);
            taperedRibbonVertical(vertices, pose, 1.70F, 0.052F, 0.64F, 0.78F, 1.0F, 0.30F);
        }
    }

    private static void renderPursuitSword(SwordTechniqueProjectileEntity entity, float age, PoseStack poseStack,
                                           MultiBufferSource buffer) {
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        boolean waiting = !entity.launched();
        // The swordIndex × 2.1 phase offset keeps swords from pulsing in step; the pulse stays
        // between 0.78 and 0.98.
        float pulse = 0.88F + Mth.m_14031_(age * 0.72F + entity.swordIndex() * 2.1F) * 0.10F;
        float scale = entity.marked() ? 1.12F : 1.0F;
        renderSword(vertices, pose, scale, pulse);
        renderSwordAura(vertices, pose, age, entity.swordIndex(), waiting, entity.marked());
        // Trails are drawn only after launch, brighter when the sword is marked (alpha 0.68
        // instead of 0.46).
        if (!waiting) {
            taperedRibbon(vertices, pose, 2.10F, 0.075F, 0.88F, 0.94F, 1.0F, entity.marked() ? 0.68F : 0.46F);
            taperedRibbonVertical(vertices, pose, 1.55F, 0.048F, 1.0F, 0.70F, 0.14F, entity.marked() ? 0.46F : 0.28F);
        }
    }

    private static void renderSword(VertexConsumer vertices, Matrix4f pose, float scale, float pulse) {
        // All lengths scale together; a marked sword (scale 1.12) reaches its tip at 0.92 × 1.12 ≈
        // 1.03.
        float tip = 0.92F * scale;
        float shoulder = 0.58F * scale;
        float base = -0.42F * scale;
        float blade = 0.105F * scale;
        // The first two quads lie in the y = 0 plane and the next two in the x = 0 plane, each
        // pair listing its corners in opposite rotational order, giving a cross-shaped blade from
        // base to tip.
        quad(vertices, pose, -blade, 0.0F, base, blade, 0.0F, base, blade * 0.45F, 0.0F, shoulder, 0.0F, 0.0F, tip,
            0.92F, 0.96F, 1.0F, 0.96F * pulse);
        quad(vertices, pose, blade, 0.0F, base, 0.0F, 0.0F, tip, -blade * 0.45F, 0.0F, shoulder, -blade, 0.0F, base,
            0.58F, 0.76F, 1.0F, 0.76F);
        quad(vertices, pose, 0.0F, -blade, base, 0.0F, blade, base, 0.0F, blade * 0.45F, shoulder, 0.0F, 0.0F, tip,
            1.0F, 0.98F, 0.82F, 0.88F);
        quad(vertices, pose, 0.0F, blade, base, 0.0F, 0.0F, tip, 0.0F, -blade * 0.45F, shoulder, 0.0F, -blade, base,
            0.70F, 0.84F, 1.0F, 0.72F);

        // Two cross pieces and a small ring sit behind the blade base at z -0.44, -0.62 and -0.82;
        // the ring's width 0.018 is not scaled.
        boxCross(vertices, pose, -0.44F * scale, 0.24F * scale, 0.036F * scale, 1.0F, 0.72F, 0.12F, 0.96F);
        boxCross(vertices, pose, -0.62F * scale, 0.035F * scale, 0.17F * scale, 0.18F, 0.22F, 0.30F, 0.94F);
        ringAtZ(vertices, pose, -0.82F * scale, 0.09F * scale, 0.018F, 1.0F, 0.82F, 0.30F, 0.82F);
    }

    private static void renderSwordAura(VertexConsumer vertices, Matrix4f pose, float age, int index,
                                        boolean waiting, boolean marked) {
        // Higher sword indices orbit faster: index 0 turns 0.12 radians per tick, index 2 turns
        // 0.156.
        float rotation = age * (0.12F + index * 0.018F);
        float radius = waiting ? 0.46F : 0.28F;
        // Six motes sit a sixth of a turn apart and step forward 0.17 each along Z, from z -0.20
        // to 0.65.
        for (int mote = 0; mote < 6; mote++) {
            float angle = rotation + (6.2831855F * mote / 6.0F);
            float x = Mth.m_14089_(angle) * radius;
            float y = Mth.m_14031_(angle) * radius;
            float z = -0.20F + mote * 0.17F;
            float size = marked ? 0.048F : 0.032F;
            // Each mote is a square facing along Z with half-size 0.032, or 0.048 when marked.
            quad(vertices, pose, x - size, y - size, z, x + size, y - size, z,
                x + size, y + size, z, x - size, y + size, z, 1.0F, 0.78F, 0.20F, waiting ? 0.70F : 0.42F);
        }
        if (waiting) ringAtZ(vertices, pose, -0.18F, 0.54F, 0.018F, 0.88F, 0.94F, 1.0F, 0.36F);
    }

    private static void boxCross(VertexConsumer vertices, Matrix4f pose, float z, float halfLength,
                                 float halfWidth, float red, float green, float blue, float alpha) {
        quad(vertices, pose, -halfLength, -halfWidth, z, halfLength, -halfWidth, z,
            halfLength, halfWidth, z, -halfLength, halfWidth, z, red, green, blue, alpha);
        // The second bar is the first turned a quarter turn in the same Z plane, drawn at 78% of
        // the alpha.
        quad(vertices, pose, -halfWidth, -halfLength, z, halfWidth, -halfLength, z,
            halfWidth, halfLength, z, -halfWidth, halfLength, z, red, green, blue, alpha * 0.78F);
    }

    private static void bladePlane(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                   float halfWidth, float halfLength, float red, float green, float blue, float alpha) {
        // The far end at z + halfLength is only 20% as wide, e.g. half width 0.035 narrows to
        // 0.007.
        quad(vertices, pose, x - halfWidth, y, z - halfLength, x + halfWidth, y, z - halfLength,
            x + halfWidth * 0.20F, y, z + halfLength, x - halfWidth * 0.20F, y, z + halfLength,
            red, green, blue, alpha);
    }

    private static void bladePlaneVertical(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                           float halfWidth, float halfLength, float red, float green, float blue, float alpha) {
        quad(vertices, pose, x, y - halfWidth, z - halfLength, x, y + halfWidth, z - halfLength,
            x, y + halfWidth * 0.20F, z + halfLength, x, y - halfWidth * 0.20F, z + halfLength,
            red, green, blue, alpha);
    }

    private static void taperedRibbon(VertexConsumer vertices, Matrix4f pose, float length, float halfWidth,
                                      float red, float green, float blue, float alpha) {
        // The ribbon starts at z -0.18 and runs back to -length, narrowing to 10% width, e.g.
        // 0.035 to 0.0035 at z -2.35.
        quadFade(vertices, pose, -halfWidth, 0.0F, -0.18F, halfWidth, 0.0F, -0.18F,
            halfWidth * 0.10F, 0.0F, -length, -halfWidth * 0.10F, 0.0F, -length,
            red, green, blue, alpha);
    }

    private static void taperedRibbonVertical(VertexConsumer vertices, Matrix4f pose, float length, float halfWidth,
                                              float red, float green, float blue, float alpha) {
        quadFade(vertices, pose, 0.0F, -halfWidth, -0.18F, 0.0F, halfWidth, -0.18F,
            0.0F, halfWidth * 0.10F, -length, 0.0F, -halfWidth * 0.10F, -length,
            red, green, blue, alpha);
    }

    private static void ring(VertexConsumer vertices, Matrix4f pose, float radius, float width,
                             float red, float green, float blue, float alpha) {
        ringAtZ(vertices, pose, 0.0F, radius, width, red, green, blue, alpha);
    }

    private static void ringAtZ(VertexConsumer vertices, Matrix4f pose, float z, float radius, float width,
                                float red, float green, float blue, float alpha) {
        // Thirty-two segments each span a 32nd of a turn; width is a half-thickness, so radius
        // 0.54 and width 0.018 fill 0.522 to 0.558.
        for (int segment = 0; segment < 32; segment++) {
            float a0 = 6.2831855F * segment / 32.0F;
            float a1 = 6.2831855F * (segment + 1) / 32.0F;
            quad(vertices, pose,
                Mth.m_14089_(a0) * (radius - width), Mth.m_14031_(a0) * (radius - width), z,
                Mth.m_14089_(a1) * (radius - width), Mth.m_14031_(a1) * (radius - width), z,
                Mth.m_14089_(a1) * (radius + width), Mth.m_14031_(a1) * (radius + width), z,
                Mth.m_14089_(a0) * (radius + width), Mth.m_14031_(a0) * (radius + width), z,
                red, green, blue, alpha);
        }
    }

    private static void quad(VertexConsumer vertices, Matrix4f pose,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float red, float green, float blue, float alpha) {
        // There is no index buffer, so the corner order passed in alone fixes the shape and facing
        // of each quad.
        vertex(vertices, pose, x0, y0, z0, red, green, blue, alpha);
        vertex(vertices, pose, x1, y1, z1, red, green, blue, alpha);
        vertex(vertices, pose, x2, y2, z2, red, green, blue, alpha);
        vertex(vertices, pose, x3, y3, z3, red, green, blue, alpha);
    }

    private static void quadFade(VertexConsumer vertices, Matrix4f pose,
                                 float x0, float y0, float z0, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float x3, float y3, float z3,
                                 float red, float green, float blue, float alpha) {
        vertex(vertices, pose, x0, y0, z0, red, green, blue, alpha);
        vertex(vertices, pose, x1, y1, z1, red, green, blue, alpha);
        // The last two corners get alpha 0, so colour fades out across the quad toward that edge.
        vertex(vertices, pose, x2, y2, z2, red, green, blue, 0.0F);
        vertex(vertices, pose, x3, y3, z3, red, green, blue, 0.0F);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose,
                               float x, float y, float z, float red, float green, float blue, float alpha) {
        // Every vertex shares the same UV, overlay, packed light value and an upward normal (0, 1,
        // 0), so only position and colour vary.
        com.example.immortal_cultivation_mod.forgecompat.VertexCompat.normal(VertexCompat.vertex(vertices, pose, x, y, z).m_85950_(red, green, blue, alpha).m_7421_(0.5F, 0.5F)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880), 0.0F, 1.0F, 0.0F).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(SwordTechniqueProjectileEntity entity) {
        return WHITE_TEXTURE;
    }
}
