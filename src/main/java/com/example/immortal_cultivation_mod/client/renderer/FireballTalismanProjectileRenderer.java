/*
 * Draws a talisman projectile in one of two modes chosen by impacted(). In flight it draws a
 * glowing tail made of tapered quads, then the thrown-item sprite scaled by a pulse. After impact
 * it draws a timed burst whose shape depends on attackType(). All geometry goes into one buffer
 * over the white texture, built by ribbon, beam, flatRing and sphere, which all end in vertex.
 * Colours come from the entity's trail colour, plus a "hot" variant mixed toward 1.0 for bright
 * cores, and impact animations run on impactAge plus the partial tick, measured against
 * impactVfxTicks.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FireballTalismanProjectileRenderer extends ThrownItemRenderer<FireballTalismanProjectileEntity> {
    /**
     * Every vertex samples this texture at UV 0.5, 0.5, so colour and alpha come only from the
     * per-vertex values passed in.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    public FireballTalismanProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(FireballTalismanProjectileEntity entity, float yRot, float tickDelta, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Once impacted, only the burst is drawn; the item sprite and the flight trail are
        // skipped.
        if (entity.impacted()) {
            renderImpact(entity, tickDelta, poseStack, buffer);
            return;
        }

        renderFlightTrail(entity, poseStack, buffer);
        // The pulse follows the tick count plus tickDelta, so the scale changes smoothly between
        // frames around a base of 1.28, with 0.08 setting how far it swings.
        float pulse = 1.28F + Mth.m_14031_((entity.f_19797_ + tickDelta) * 0.72F) * 0.08F;
        // The scaling stays between this call and the matching one after rendering, so the trail
        // drawn above and later renderers keep the unscaled pose.
        poseStack.m_85836_();
        poseStack.m_85841_(pulse, pulse, pulse);
        // Passes the same packed light value that every trail vertex uses instead of packedLight,
        // so the sprite's brightness does not depend on the light at its position.
        super.m_7392_(entity, yRot, tickDelta, poseStack, buffer, 0xF000F0);
        poseStack.m_85849_();
    }

    private static void renderFlightTrail(FireballTalismanProjectileEntity entity, PoseStack poseStack, MultiBufferSource buffer) {
        Vec3 velocity = entity.m_20184_();
        // A nearly stationary projectile gets no trail, which also keeps the normalize below away
        // from a near-zero velocity.
        if (velocity.m_82556_() < 0.0025D) {
            return;
        }
        Vec3 direction = velocity.m_82541_();
        // side and up form a frame across the direction of travel; when travel is close to the
        // world Y axis the first side vector comes out too short, so the X axis is used instead.
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.001D) {
            side = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.m_82541_();
        Vec3 up = direction.m_82537_(side).m_82541_();
        // Tail length grows with speed but is capped: speed 1.0 gives 3.8 + 0.9 = 4.7, while speed
        // 3.0 would add 2.7, is limited to 2.2 and gives 6.0.
        double length = 3.8D + Math.min(2.2D, velocity.m_82553_() * 0.9D);
        // The tail points opposite to travel, running backwards from the projectile's origin.
        Vec3 tail = direction.m_82490_(-length);

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float r = entity.trailRed();
        float g = entity.trailGreen();
        float b = entity.trailBlue();
        // Hot colours are the trail colour mixed toward 1.0 with the 0.72 weight, used for the
        // bright inner core.
        float hotR = Mth.m_14179_(0.72F, r, 1.0F);
        float hotG = Mth.m_14179_(0.72F, g, 1.0F);
        float hotB = Mth.m_14179_(0.72F, b, 1.0F);
        // Spirit-seal shots draw four thin parallel streaks instead of the wide glow and return
        // early.
        if (entity.attackType() == FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL) {
            Vec3 shortTail = tail.m_82490_(0.78D);
            for (int i = 0; i < 4; i++) {
                // The index bits pick the four corners: i = 0 and 1 sit at -0.20 along side and i
                // = 2 and 3 at +0.20, while even i sits at -0.20 along up and odd i at +0.20,
                // giving a square of streaks around the path.
                double sideSign = i < 2 ? -0.20D : 0.20D;
                double upSign = (i & 1) == 0 ? -0.20D : 0.20D;
                Vec3 offset = side.m_82490_(sideSign).m_82549_(up.m_82490_(upSign));
                ribbon(vc, pose, offset, shortTail.m_82549_(offset), side, 0.026F, r, g, b, 0.82F);
            }
            return;
        }
        // Each layer is two crossed ribbons, one spread along side and one along up, so the tail
        // shows from any viewing angle; the outer pair is wide and faint, and the inner pair at
        // 82% length is narrow and brighter.
        ribbon(vc, pose, Vec3.f_82478_, tail, side, 0.31F, r, g, b, 0.54F);
        ribbon(vc, pose, Vec3.f_82478_, tail, up, 0.31F, r, g, b, 0.42F);
        ribbon(vc, pose, Vec3.f_82478_, tail.m_82490_(0.82D), side, 0.105F, hotR, hotG, hotB, 0.96F);
        ribbon(vc, pose, Vec3.f_82478_, tail.m_82490_(0.82D), up, 0.105F, hotR, hotG, hotB, 0.78F);
    }

    private static void renderImpact(FireballTalismanProjectileEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        // age includes the partial tick so the burst animates smoothly between ticks.
        float age = entity.impactAge() + partialTick;
        if (entity.attackType() == FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL) {
            renderSpiritSealImpact(entity, age, poseStack, buffer);
            return;
        }
        if (entity.attackType() == FireballTalismanProjectileEntity.AttackType.BLAST_WIND) {
            renderBlastWindImpact(entity, age, poseStack, buffer);
            return;
        }

        // progress runs from 0 at impact toward 1 at impactVfxTicks; expansion reaches its full
        // value once progress passes 1/1.45, about 0.69, and then holds while fade keeps falling.
        float progress = Mth.m_14036_(age / entity.impactVfxTicks(), 0.0F, 1.0F);
        float expansion = Mth.m_14031_(Mth.m_14036_(progress * 1.45F, 0.0F, 1.0F) * (float) (Math.PI / 2.0D));
        float fade = Mth.m_14036_(1.0F - progress, 0.0F, 1.0F);
        // flash drops faster than fade and reaches 0 at progress 1/2.25, about 0.44.
        float flash = Mth.m_14036_(1.0F - progress * 2.25F, 0.0F, 1.0F);

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float r = entity.trailRed();
        float g = entity.trailGreen();
        float b = entity.trailBlue();
        float hotR = Mth.m_14179_(0.78F, r, 1.0F);
        float hotG = Mth.m_14179_(0.78F, g, 1.0F);
        float hotB = Mth.m_14179_(0.78F, b, 1.0F);

        sphere(vc, pose, 0.35F + expansion * 2.15F, r, g, b, 0.24F * fade);
        sphere(vc, pose, 0.22F + expansion * 1.20F, Mth.m_14179_(0.4F, r, 1.0F), Mth.m_14179_(0.4F, g, 1.0F), Mth.m_14179_(0.4F, b, 1.0F), 0.46F * fade);
        // The core's alpha follows flash early on and then falls back to a third of fade, so it
        // dims quickly but does not vanish before the outer layers.
        sphere(vc, pose, 0.16F + expansion * 0.68F, hotR, hotG, hotB, 0.86F * Math.max(flash, fade * 0.34F));

        // The ring spreads far beyond the spheres: at full expansion its radius is 0.35 + 5.4 =
        // 5.75, against 2.5 for the largest sphere.
        float ringRadius = 0.35F + expansion * 5.4F;
        flatRing(vc, pose, ringRadius, 0.095F + fade * 0.08F, r, g, b, 0.68F * fade);
        flatRing(vc, pose, ringRadius * 0.62F, 0.055F, hotR, hotG, hotB, 0.45F * fade);

        // Each burst has 22 rays whose directions and lengths depend on the entity id, so bursts
        // differ between projectiles but stay the same from frame to frame.
        for (int i = 0; i < 22; i++) {
            Vec3 direction = burstDirection(entity.m_19879_(), i);
            // shimmer takes one of eight steps from 0 to 1; for entity id 1 and i = 0, 31 & 7 = 7
            // gives 1.0, making that ray (2.8 + 4.2) times expansion long.
            float shimmer = ((entity.m_19879_() * 31 + i * 17) & 7) / 7.0F;
            double length = (2.8D + shimmer * 4.2D) * expansion;
            Vec3 start = direction.m_82490_(0.18D + expansion * 0.28D);
            Vec3 end = direction.m_82490_(length);
            beam(vc, pose, start, end, 0.105F + shimmer * 0.055F, r, g, b, 0.52F * fade);
            // Even-indexed rays get a thin bright core that ends at 88% of the outer beam's
            // length.
            if ((i & 1) == 0) {
                beam(vc, pose, start, end.m_82490_(0.88D), 0.035F, hotR, hotG, hotB, 0.92F * fade);
            }
        }
    }

    private static void renderSpiritSealImpact(FireballTalismanProjectileEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        float progress = Mth.m_14036_(age / entity.impactVfxTicks(), 0.0F, 1.0F);
        float fade = 1.0F - progress;
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float r = entity.trailRed();
        float g = entity.trailGreen();
        float b = entity.trailBlue();
        sphere(vc, pose, 0.12F + progress * 0.24F, r, g, b, 0.55F * fade);
        flatRing(vc, pose, 0.40F + progress * 0.52F, 0.035F, r, g, b, 0.65F * fade);
        // A fixed cross of four beams starting just above the origin; unlike the sphere and ring,
        // it does not grow with progress and only fades.
        Vec3 center = new Vec3(0.0D, 0.02D, 0.0D);
        beam(vc, pose, center, new Vec3(-0.72D, 0.18D, 0.0D), 0.025F, r, g, b, 0.70F * fade);
        beam(vc, pose, center, new Vec3(0.72D, 0.18D, 0.0D), 0.025F, r, g, b, 0.70F * fade);
        beam(vc, pose, center, new Vec3(0.0D, 0.90D, 0.0D), 0.025F, r, g, b, 0.70F * fade);
        beam(vc, pose, center, new Vec3(0.0D, -0.62D, 0.0D), 0.025F, r, g, b, 0.70F * fade);
    }

    private static void renderBlastWindImpact(FireballTalismanProjectileEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float r = entity.trailRed();
        float g = entity.trailGreen();
        float b = entity.trailBlue();
        // Blast wind runs three phases by age in ticks: a small pulsing sphere up to 7, a shell
        // that tightens from 7 to 15, and an outward release after that.
        if (age < 7.0F) {
            float pulse = 0.14F + Mth.m_14031_(age * 1.4F) * 0.025F;
            sphere(vc, pose, pulse, r, g, b, 0.22F);
        } else if (age < 15.0F) {
            // compression is 0 at age 7 and 1 at age 15, with age 11 giving 0.5; the radius goes
            // from 4.20 toward 0.20 while alpha rises, so the shell brightens as it shrinks.
            float compression = Mth.m_14036_((age - 7.0F) / 8.0F, 0.0F, 1.0F);
            float radius = Mth.m_14179_(compression, 4.20F, 0.20F);
            sphere(vc, pose, radius, r, g, b, 0.055F + compression * 0.16F);
            flatRing(vc, pose, radius, 0.055F, r, g, b, 0.32F + compression * 0.34F);
            // This inner ring uses a fixed pale colour instead of the trail colour, as the release
            // ring below does too.
            flatRing(vc, pose, radius * 0.72F, 0.035F, 0.82F, 1.0F, 1.0F, 0.28F + compression * 0.25F);
        } else {
            // The Math.max keeps the divisor at 1 or more, so impactVfxTicks of 16 or less never
            // gives a zero or negative divisor; with impactVfxTicks 25, age 20 gives release 0.5.
            float release = Mth.m_14036_((age - 15.0F) / Math.max(1.0F, entity.impactVfxTicks() - 15.0F), 0.0F, 1.0F);
            float expansion = Mth.m_14031_(release * (float) (Math.PI / 2.0D));
            float fade = 1.0F - release;
            sphere(vc, pose, 0.15F + expansion * 4.10F, r, g, b, 0.16F * fade);
            flatRing(vc, pose, 0.30F + expansion * 5.10F, 0.13F, r, g, b, 0.76F * fade);
            flatRing(vc, pose, 0.20F + expansion * 3.70F, 0.055F, 0.84F, 1.0F, 1.0F, 0.60F * fade);
        }
    }

    /**
     * Returns a unit direction for a ray index; successive indices step by the golden angle (about
     * 137.5 degrees), so rays spread evenly around the vertical, and the entity id turns the whole
     * pattern.
     */
    private static Vec3 burstDirection(int entityId, int index) {
        double golden = 2.399963229728653;
        double angle = index * golden + entityId * 0.173D;
        // Every fifth index points steeply up at 0.82, and the others rise from 0.175 to 0.52
        // (index 3 gives 0.06 + 0.345 = 0.405); where index plus id is a multiple of 7, the ray
        // dips slightly below horizontal.
        double yJitter = ((index % 5) == 0 ? 0.82D : 0.06D + (index % 5) * 0.115D);
        if (((index + entityId) % 7) == 0) {
            yJitter = -0.12D;
        }
        // The horizontal part is scaled so that the vector already has length 1 before the final
        // normalize.
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - yJitter * yJitter));
        return new Vec3(Math.cos(angle) * horizontal, yJitter, Math.sin(angle) * horizontal).m_82541_();
    }

    /**
     * Emits one quad from start to end that is offset by width on each side at start and by 8% of
     * that at end, with alpha falling to 0 at the end; width 0.31 narrows to about 0.025.
     */
    private static void ribbon(VertexConsumer vc, Matrix4f pose, Vec3 start, Vec3 end, Vec3 side, float width, float r, float g, float b, float a) {
        Vec3 startOffset = side.m_82490_(width);
        Vec3 endOffset = side.m_82490_(width * 0.08F);
        vertex(vc, pose, start.m_82546_(startOffset), r, g, b, a);
        vertex(vc, pose, start.m_82549_(startOffset), r, g, b, a);
        vertex(vc, pose, end.m_82549_(endOffset), r, g, b, 0.0F);
        vertex(vc, pose, end.m_82546_(endOffset), r, g, b, 0.0F);
    }

    /**
     * Builds a frame around the start-to-end axis as the trail does, with the same X-axis
     * fallback, and draws two ribbons at right angles, the second at 82% alpha.
     */
    private static void beam(VertexConsumer vc, Matrix4f pose, Vec3 start, Vec3 end, float width, float r, float g, float b, float a) {
        Vec3 direction = end.m_82546_(start).m_82541_();
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.001D) {
            side = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.m_82541_();
        Vec3 up = direction.m_82537_(side).m_82541_();
        ribbon(vc, pose, start, end, side, width, r, g, b, a);
        ribbon(vc, pose, start, end, up, width, r, g, b, a * 0.82F);
    }

    /**
     * Builds a flat annulus in the XZ plane from 48 quads of 7.5 degrees each; the inner edge
     * carries alpha a and the outer edge a quarter of it, so the ring softens outward.
     */
    private static void flatRing(VertexConsumer vc, Matrix4f pose, float radius, float width, float r, float g, float b, float a) {
        // The zero floor means a width larger than the radius fills in to the centre rather than
        // crossing to the far side.
        float inner = Math.max(0.0F, radius - width);
        float outer = radius + width;
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;
            vertex(vc, pose, new Vec3(Mth.m_14089_(a0) * inner, 0.0D, Mth.m_14031_(a0) * inner), r, g, b, a);
            vertex(vc, pose, new Vec3(Mth.m_14089_(a1) * inner, 0.0D, Mth.m_14031_(a1) * inner), r, g, b, a);
            vertex(vc, pose, new Vec3(Mth.m_14089_(a1) * outer, 0.0D, Mth.m_14031_(a1) * outer), r, g, b, a * 0.25F);
            vertex(vc, pose, new Vec3(Mth.m_14089_(a0) * outer, 0.0D, Mth.m_14031_(a0) * outer), r, g, b, a * 0.25F);
        }
    }

    /**
     * Builds a sphere from 16 longitude by 8 latitude bands, 128 quads in all, with latitude
     * running from -pi/2 to pi/2 and one colour and alpha for every vertex.
     */
    private static void sphere(VertexConsumer vc, Matrix4f pose, float radius, float r, float g, float b, float a) {
        int lon = 16;
        int lat = 8;
        for (int y = 0; y < lat; y++) {
            float lat0 = -1.5707964F + 3.1415927F * y / lat;
            float lat1 = -1.5707964F + 3.1415927F * (y + 1) / lat;
            for (int x = 0; x < lon; x++) {
                float lon0 = 6.2831855F * x / lon;
                float lon1 = 6.2831855F * (x + 1) / lon;
                sphereVertex(vc, pose, radius, lat0, lon0, r, g, b, a);
                sphereVertex(vc, pose, radius, lat1, lon0, r, g, b, a);
                sphereVertex(vc, pose, radius, lat1, lon1, r, g, b, a);
                sphereVertex(vc, pose, radius, lat0, lon1, r, g, b, a);
            }
        }
    }

    private static void sphereVertex(VertexConsumer vc, Matrix4f pose, float radius, float lat, float lon, float r, float g, float b, float a) {
        float cl = Mth.m_14089_(lat);
        // Converts latitude and longitude to a point, with Y as the pole axis.
        Vec3 point = new Vec3(cl * Mth.m_14089_(lon) * radius, Mth.m_14031_(lat) * radius, cl * Mth.m_14031_(lon) * radius);
        vertex(vc, pose, point, r, g, b, a);
    }

    /**
     * Every vertex gets UV at the texture's centre, the no-overlay value, the same packed light
     * used for the sprite, and an upward normal whatever the surface faces.
     */
    private static void vertex(VertexConsumer vc, Matrix4f pose, Vec3 point, float r, float g, float b, float a) {
        VertexCompat.normal(VertexCompat.vertex(vc, pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, b, a)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0), 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
