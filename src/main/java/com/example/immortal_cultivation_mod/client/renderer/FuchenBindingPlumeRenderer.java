/*
 * Draws the binding plume around the entity it holds, then a curved textured tether from the
 * owner's hand to that entity. The GeckoLib model is sized from the target's m_20205_ and m_20206_
 * values. The tether is a quadratic Bezier cut into straight pieces. Each piece is a six-faced box
 * turned to lie along its piece, with UVs taken in pixels from a 123-pixel texture sheet. Every
 * position is interpolated at the partial tick and expressed relative to the plume's own
 * interpolated position.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.FuchenBindingPlumeModel;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FuchenBindingPlumeRenderer extends GeoEntityRenderer<FuchenBindingPlumeEntity> {
    private static final ResourceLocation PLUME_TEXTURE = new ResourceLocation(
            "immortal_cultivation_mod", "textures/entity/fuchen_binding_plume.png");
    /**
     * Pixel UVs are divided by this on both axes; for example u 94 becomes about 0.764.
     */
    private static final float TEXTURE_SIZE = 123.0F;

    public FuchenBindingPlumeRenderer(EntityRendererProvider.Context context) {
        super(context, new FuchenBindingPlumeModel());
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(FuchenBindingPlumeEntity entity, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        Entity controlledEntity = entity.getTargetEntity();
        // Without a living target neither the model nor the tether is drawn, even if an owner
        // exists.
        if (!(controlledEntity instanceof LivingEntity living)) return;

        // Worked: a target m_20205_ value of 0.6 gives 0.6 / 0.81 ≈ 0.74, passed with the bounds
        // 0.70 and 2.25. The vertical factor uses 0.77 with the bounds 1.0 and 3.25.
        float horizontal = Mth.m_14036_(living.m_20205_() / 0.81F, 0.70F, 2.25F);
        float vertical = Mth.m_14036_(living.m_20206_() / 0.77F, 1.0F, 3.25F);
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, -0.22D, 0.0D);
        // The horizontal factor goes on both x and z, so the footprint stays square while the
        // height follows the vertical factor.
        poseStack.m_85841_(horizontal, vertical, horizontal);
        super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();

        // The tether is drawn after the plume's pose work is closed, and only when the owner is
        // living.
        Entity owner = entity.getOwnerEntity();
        if (owner instanceof LivingEntity ownerLiving) {
            renderPlumeTether(entity, ownerLiving, living, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    private static void renderPlumeTether(FuchenBindingPlumeEntity plume, LivingEntity owner,
            LivingEntity controlled, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        Vec3 plumePos = interpolatedPosition(plume, partialTick);
        Vec3 ownerPos = interpolatedPosition(owner, partialTick);
        Vec3 targetPos = interpolatedPosition(controlled, partialTick);
        float bodyYaw = Mth.m_14179_(partialTick, owner.f_20884_, owner.f_20883_);
        double yawRad = Math.toRadians(bodyYaw);
        // Yaw 0 gives forward (0,0,1) and yaw 90 gives (-1,0,0). The side vector (-z,0,x) turns
        // forward (0,0,1) into (-1,0,0).
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The hand offset is +0.28 along side when m_5737_ is RIGHT, and -0.28 otherwise.
        double hand = owner.m_5737_() == HumanoidArm.RIGHT ? 0.28D : -0.28D;
        // The source is raised by 1.10 times the owner's m_20206_ value, then moved 0.70 forward
        // and sideways by the hand offset. Subtracting plumePos makes it relative to the plume, as
        // the destination is.
        Vec3 source = ownerPos
                .m_82520_(0.0D, owner.m_20206_() * 1.10D, 0.0D)
                .m_82549_(forward.m_82490_(0.70D))
                .m_82549_(side.m_82490_(hand))
                .m_82546_(plumePos);
        Vec3 destination = targetPos
                .m_82520_(0.0D, controlled.m_20206_() * 0.58D, 0.0D)
                .m_82546_(plumePos);
        double distance = source.m_82554_(destination);
        // Worked: distance 1.0 gives 12.0 before the bounds 8 and 24 apply. Distance 0.5 gives 6,
        // below 8, and distance 3.0 gives 36, above 24.
        int segments = Mth.m_14045_(Mth.m_14165_(distance * 12.0D), 8, 24);
        // The control point sits at the 0.5 point between the ends, shifted 0.06 along side and
        // 0.08 down, so the tether sags and bows slightly.
        Vec3 control = source.m_165921_(destination, 0.5D)
                .m_82549_(side.m_82490_(0.06D))
                .m_82520_(0.0D, -0.08D, 0.0D);
        VertexConsumer consumer = bufferSource.m_6299_(
                RenderType.m_110458_(PLUME_TEXTURE));
        Vec3 previous = source;
        // The loop starts at 1 with previous set to source, so each piece begins where the last
        // one ended. The last progress is exactly 1.0, so the tether ends at destination.
        for (int index = 1; index <= segments; index++) {
            double progress = index / (double) segments;
            Vec3 point = quadraticBezier(source, control, destination, progress);
            // Half-width is 0.065 near the ends and peaks at 0.09 at progress 0.5, where sin is 1.
            float thickness = 0.065F + (float) Math.sin(progress * Math.PI) * 0.025F;
            renderPlumeSegment(poseStack, consumer, previous, point, thickness, packedLight);
            previous = point;
        }
    }

    /**
     * Uses (1-t)²·start + 2(1-t)t·control + t²·end. At t = 0.5 the weights are 0.25, 0.5 and 0.25.
     */
    private static Vec3 quadraticBezier(Vec3 start, Vec3 control, Vec3 end, double progress) {
        double remaining = 1.0D - progress;
        return start.m_82490_(remaining * remaining)
                .m_82549_(control.m_82490_(2.0D * remaining * progress))
                .m_82549_(end.m_82490_(progress * progress));
    }

    private static void renderPlumeSegment(PoseStack poseStack, VertexConsumer consumer,
            Vec3 start, Vec3 end, float halfWidth, int packedLight) {
        Vec3 delta = end.m_82546_(start);
        float length = (float) delta.m_82553_();
        // A near-zero piece is skipped, because normalizing a zero delta below would divide by
        // zero.
        if (length < 0.0001F) return;

        Vector3f direction = new Vector3f((float) delta.f_82479_, (float) delta.f_82480_,
                (float) delta.f_82481_).normalize();
        // Turns the box's +Y axis onto the piece direction, so the box, built along Y, lies along
        // the piece.
        Quaternionf rotation = new Quaternionf().rotationTo(
                new Vector3f(0.0F, 1.0F, 0.0F), direction);
        poseStack.m_85836_();
        Vec3 center = start.m_82549_(end).m_82490_(0.5D);
        poseStack.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
        poseStack.m_252781_(rotation);
        // Each box is 0.018 longer than its piece, so neighbouring boxes overlap at the joints.
        renderTexturedPlumeCuboid(poseStack, consumer, halfWidth,
                length + 0.018F, packedLight);
        poseStack.m_85849_();
    }

    /**
     * Builds a box centred on the origin, ±halfWidth on x and z and ±length/2 on y. The faces are
     * emitted in the order -z, +z, -x, +x, +y, -y. Each face has its own pixel UV rectangle on the
     * sheet and an outward normal.
     */
    private static void renderTexturedPlumeCuboid(PoseStack poseStack, VertexConsumer consumer,
            float halfWidth, float length, int packedLight) {
        float depth = length * 0.5F;
        PoseStack.Pose pose = poseStack.m_85850_();
        face(consumer, pose, -halfWidth, -depth, -halfWidth,
                halfWidth, -depth, -halfWidth, halfWidth, depth, -halfWidth,
                -halfWidth, depth, -halfWidth, 94.0F, 4.0F, 103.0F, 9.0F,
                0.0F, 0.0F, -1.0F, packedLight);
        face(consumer, pose, halfWidth, -depth, halfWidth,
                -halfWidth, -depth, halfWidth, -halfWidth, depth, halfWidth,
                halfWidth, depth, halfWidth, 107.0F, 4.0F, 116.0F, 9.0F,
                0.0F, 0.0F, 1.0F, packedLight);
        face(consumer, pose, -halfWidth, -depth, halfWidth,
                -halfWidth, -depth, -halfWidth, -halfWidth, depth, -halfWidth,
                -halfWidth, depth, halfWidth, 90.0F, 4.0F, 94.0F, 9.0F,
                -1.0F, 0.0F, 0.0F, packedLight);
        face(consumer, pose, halfWidth, -depth, -halfWidth,
                halfWidth, -depth, halfWidth, halfWidth, depth, halfWidth,
                halfWidth, depth, -halfWidth, 103.0F, 4.0F, 107.0F, 9.0F,
                1.0F, 0.0F, 0.0F, packedLight);
        face(consumer, pose, -halfWidth, depth, -halfWidth,
                halfWidth, depth, -halfWidth, halfWidth, depth, halfWidth,
                -halfWidth, depth, halfWidth, 94.0F, 0.0F, 103.0F, 4.0F,
                0.0F, 1.0F, 0.0F, packedLight);
        face(consumer, pose, -halfWidth, -depth, halfWidth,
                halfWidth, -depth, halfWidth, halfWidth, -depth, -halfWidth,
                -halfWidth, -depth, -halfWidth, 103.0F, 0.0F, 112.0F, 4.0F,
                0.0F, -1.0F, 0.0F, packedLight);
    }

    /**
     * Corners 1 to 4 receive (u1,v2), (u2,v2), (u2,v1) and (u1,v1). On the four side faces,
     * corners 3 and 4 are the +y end, so v1 maps to that end.
     */
    private static void face(VertexConsumer consumer, PoseStack.Pose pose,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float u1, float v1, float u2, float v2, float normalX, float normalY,
            float normalZ, int packedLight) {
        vertex(consumer, pose, x1, y1, z1, u1, v2, normalX, normalY, normalZ, packedLight);
        vertex(consumer, pose, x2, y2, z2, u2, v2, normalX, normalY, normalZ, packedLight);
        vertex(consumer, pose, x3, y3, z3, u2, v1, normalX, normalY, normalZ, packedLight);
        vertex(consumer, pose, x4, y4, z4, u1, v1, normalX, normalY, normalZ, packedLight);
    }

    /**
     * Each vertex is opaque white, with its UV divided by TEXTURE_SIZE and the constant
     * OverlayTexture.f_118083_. The normal is passed through VertexCompat together with the pose.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x,
            float y, float z, float u, float v, float normalX, float normalY,
            float normalZ, int packedLight) {
        VertexCompat.normal(
                VertexCompat.vertex(consumer, pose.m_252922_(), x, y, z)
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(u / TEXTURE_SIZE, v / TEXTURE_SIZE)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(packedLight),
                pose, normalX, normalY, normalZ).m_5752_();
    }

    /**
     * Each axis passes partialTick, an f_19854_/f_19855_/f_19856_ field and the matching
     * m_20185_/m_20186_/m_20189_ value to Mth.m_14139_.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
    }
}
