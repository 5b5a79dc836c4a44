/*
 * Builds glowing petal, flower, ring and vine shapes from flat coloured quads around a
 * petal-technique entity, choosing one of two effects by the entity's kind. The render method adds
 * the partial tick to the tick count to get a smooth age and hands it, with the entity's state, to
 * renderLuohua or renderBaihua. Those two pick a phase from that age and call shared shape
 * helpers, all of which funnel into glowVertex. Every helper emits vertices in groups of exactly
 * four, so the buffer's grouping stays aligned whatever mix of shapes a frame draws.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.PetalTechniqueEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class PetalTechniqueRenderer extends EntityRenderer<PetalTechniqueEntity> {
    /**
     * The only texture used, both in the render type and in m_5478_; every vertex samples its
     * centre (UV 0.5, 0.5), so the vertex colour alone sets the final colour.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * RGB rows with no alpha; some callers index with % 2 and so only ever use the first two rows,
     * others use % FLOWER_COLORS.length and cycle through all four.
     */
    private static final float[][] FLOWER_COLORS = {
            {1.0F, 0.52F, 0.72F},
            {1.0F, 0.93F, 0.94F},
            {0.92F, 0.22F, 0.34F},
            {0.78F, 0.60F, 1.0F}
    };

    public PetalTechniqueRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Sets the inherited f_114477_ field to zero for this effect; the fox renderer below sets
        // the same field from its scale instead.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(PetalTechniqueEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Adding the partial tick keeps the motion smooth between ticks; all phase thresholds
        // below compare against this fractional age.
        float age = entity.f_19797_ + partialTick;
        // The matching pose-stack call comes before super, so the base renderer sees the stack as
        // it was passed in.
        poseStack.m_85836_();
        if (entity.kind() == PetalTechniqueEntity.Kind.LUOHUA_CHANSHEN) {
            renderLuohua(entity, age, poseStack, buffer);
        } else {
            renderBaihua(entity, age, poseStack, buffer);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderLuohua(PetalTechniqueEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        // Three phases: a bloom for the first 8 ticks while not orbiting, then a trailing stream
        // while still not orbiting, then the three-layer orbit once the entity reports orbiting.
        if (!entity.orbiting() && age < 8.0F) {
            // Grows from 0.12 to 1 by age 7, e.g. age 3.5 gives 0.5; the floor keeps the first
            // frame from being invisible.
            float bloom = Mth.m_14036_(age / 7.0F, 0.12F, 1.0F);
            renderFlower(vertices, pose, 0.0F, 0.05F, 0.0F, 0.56F * bloom, age * 0.08F, 1.0F, 0.54F, 0.74F, 0.92F);
            // At full bloom the ring reaches radius 0.76 and fades to 0.68 × 0.65 ≈ 0.44 alpha.
            renderRing(vertices, pose, 0.18F + bloom * 0.58F, 0.022F, 0.42F, 1.0F, 0.56F, 0.68F * (1.0F - bloom * 0.35F));
            renderEnergyStem(vertices, pose, age, bloom);
            for (int petal = 0; petal < 8; petal++) {
                float angle = age * 0.12F + 6.2831855F * petal / 8.0F;
                // Radii step from 0.55 to 0.795 over the eight petals, so they sit in a slight
                // spiral rather than a circle.
                float radius = 0.55F + petal * 0.035F;
                petal(vertices, pose, Mth.m_14089_(angle) * radius, 0.04F + Mth.m_14031_(angle * 1.7F) * 0.24F, Mth.m_14031_(angle) * radius,
                        angle + 1.5707964F, 0.20F, 0.10F, 1.0F, 0.72F, 0.84F, 0.62F);
            }
        } else if (!entity.orbiting()) {
            float phase = age * 0.38F;
            for (int petalIndex = 0; petalIndex < 28; petalIndex++) {
                // t runs 0 to 1 along the trail; it pushes petals up to 2.25 back along -x, widens
                // their orbit from 0.16 to 0.78 and fades the last one to 0.78 × 0.62 ≈ 0.48
                // alpha.
                float t = petalIndex / 27.0F;
                float angle = phase + petalIndex * 1.73F;
                float radius = 0.16F + t * 0.62F;
                // Only the first two colour rows alternate along the trail.
                float[] color = FLOWER_COLORS[petalIndex % 2];
                petal(vertices, pose, -t * 2.25F + Mth.m_14089_(angle) * radius, Mth.m_14031_(angle * 1.31F) * radius,
                        Mth.m_14031_(angle) * radius, angle, 0.24F - t * 0.06F, 0.095F, color[0], color[1], color[2], 0.78F * (1.0F - t * 0.38F));
            }
            // Sits in the y–z plane near the first third of the trail.
            renderVerticalWindRing(vertices, pose, -0.68F, 0.72F, 0.42F, 1.0F, 0.58F, 0.52F);
        } else {
            int effectAge = entity.effectAge();
            // Ticks 28, 29 and 30 hold every petal at its base angle, turned to face the centre.
            boolean frozen = effectAge >= 28 && effectAge < 31;
            // Each later wave speeds the spin, e.g. lastWave 2 gives 1.52 times the base speed.
            float acceleration = 1.0F + entity.lastWave() * 0.26F;
            for (int layer = 0; layer < 3; layer++) {
                // The middle layer has 18 petals and the outer two 15; the middle also turns the
                // other way and has no tilt, while the outer layers tilt by ±0.55 rad.
                int petals = layer == 1 ? 18 : 15;
                float layerRadius = 0.82F + layer * 0.18F;
                float tilt = (layer - 1) * 0.55F;
                for (int index = 0; index < petals; index++) {
                    float base = 6.2831855F * index / petals;
                    float direction = layer == 1 ? -1.0F : 1.0F;
                    float angle = frozen ? base : base + effectAge * 0.22F * acceleration * direction;
                    float y = Mth.m_14031_(angle * (layer + 1)) * (0.38F + layer * 0.16F);
                    float[] color = FLOWER_COLORS[(index + layer) % 2];
                    petal(vertices, pose, Mth.m_14089_(angle) * layerRadius, y, Mth.m_14031_(angle) * layerRadius,
                            frozen ? angle + 3.1415927F : angle + 1.5707964F + tilt, 0.22F, 0.085F, color[0], color[1], color[2], frozen ? 0.96F : 0.78F);
                }
            }
            if (effectAge >= 28) {
                // Holds 0.44 while frozen, then jumps to 1 at tick 31 and fades linearly to 0 at
                // tick 36, e.g. tick 33 gives 0.6; past 36 the flower is still drawn with zero
                // alpha.
                float flash = effectAge < 31 ? 0.44F : Mth.m_14036_((36.0F - effectAge) / 5.0F, 0.0F, 1.0F);
                renderFlower(vertices, pose, 0.0F, -0.88F, 0.0F, 1.35F, -age * 0.05F, 1.0F, 0.58F, 0.78F, flash * 0.62F);
            }
        }
    }

    private static void renderBaihua(PetalTechniqueEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        float radius = entity.fieldRadius();
        // Reaches 1 at age 14 and drives flower growth and the early ring.
        float formation = Mth.m_14036_(age / 14.0F, 0.0F, 1.0F);
        // Full until age 100, then fades out over 40 ticks, e.g. age 120 gives 0.5 and age 140 or
        // later gives 0.
        float afterFade = age <= 100.0F ? 1.0F : 1.0F - Mth.m_14036_((age - 100.0F) / 40.0F, 0.0F, 1.0F);
        // Before age 24 the vines fade in with formation; after that only the late fade applies.
        renderVineFormation(vertices, pose, radius, age, (age < 24.0F ? formation : 1.0F) * afterFade);
        if (age < 24.0F) {
            for (int flower = 0; flower < 34; flower++) {
                // A 2.3999631 rad step (about 137.5°) spreads the 34 flowers so no two share a
                // spoke.
                float angle = flower * 2.3999631F;
                // (flower × 37) % 97 scatters the distances over 0 to 1, e.g. flower 3 gives 14/96
                // ≈ 0.146, so it sits at about 0.26 of the field radius.
                float distance = radius * 0.15F + radius * 0.78F * (((flower * 37) % 97) / 96.0F);
                // Later flowers start growing later; flower 33 starts only once formation reaches
                // about 0.44 and tops out at 1.45 − 33/52 ≈ 0.82, so it never reaches full size.
                float grow = Mth.m_14036_(formation * 1.45F - flower / 52.0F, 0.0F, 1.0F);
                float sway = Mth.m_14031_(age * 0.09F + flower) * 0.08F;
                float[] color = FLOWER_COLORS[flower % FLOWER_COLORS.length];
                renderFlower(vertices, pose, Mth.m_14089_(angle) * distance, 0.06F + sway, Mth.m_14031_(angle) * distance,
                        (0.24F + (flower % 4) * 0.035F) * grow, angle + sway, color[0], color[1], color[2], 0.88F * grow);
            }
            renderRing(vertices, pose, radius * (0.22F + formation * 0.78F), 0.045F, 0.35F, 1.0F, 0.48F, 0.42F * formation);
        } else {
            // Ages 96 to 103 freeze the storm and pull the petals inward before they scatter.
            boolean finalConvergence = age >= 96.0F && age <= 103.0F;
            // Reaches 1 at age 100 and holds until 103; at 1 the petals sit at 18% of their normal
            // radius.
            float convergence = finalConvergence ? Mth.m_14036_((age - 96.0F) / 4.0F, 0.0F, 1.0F) : 0.0F;
            // Stays at 1 through the convergence, then follows afterFade, which has already
            // dropped to 0.925 by age 103, so brightness steps down there.
            float stormFade = age <= 103.0F ? 1.0F : afterFade;
            // After convergence only 58 petals remain, which also changes every petal's base angle
            // and band, since both depend on the count.
            int petalCount = age <= 103.0F ? 108 : 58;
            for (int index = 0; index < petalCount; index++) {
                int layer = index % 3;
                // Multiplying by 3 wraps the indices three times round the circle, so layers
                // interleave rather than each filling one arc.
                float base = 6.2831855F * index / petalCount * 3.0F;
                float direction = layer == 1 ? -1.0F : 1.0F;
                float wavePulse = 1.0F + entity.lastWave() * 0.055F;
                // Layers spin at 0.075, 0.1 and 0.125 rad per tick, the middle one reversed, each
                // sped up by 5.5% per wave.
                float angle = finalConvergence ? base : base + age * (0.075F + layer * 0.025F) * direction * wavePulse;
                // (index × 43) % 101 scatters petals across 22% to 100% of the radius, e.g. index
                // 2 gives 0.22 + 0.86 × 0.78 ≈ 0.89.
                float radialBand = 0.22F + (((index * 43) % 101) / 100.0F) * 0.78F;
                float petalRadius = radius * radialBand * (1.0F - convergence * 0.82F);
                // Three height bands: near the ground, around 1.35 and around 3.2, each with its
                // own wobble.
                float y = switch (layer) {
                    case 0 -> 0.32F + Mth.m_14031_(angle * 2.0F) * 0.22F;
                    case 1 -> 1.35F + Mth.m_14031_(angle * 1.4F + index) * 0.75F;
                    default -> 3.2F + Mth.m_14031_(angle * 1.7F) * 1.5F;
                };
                if (age > 103.0F) {
                    // After the storm each petal gets a fixed lift of up to 4.68 from its index
                    // (index 1 gives 2.04) and then sinks 0.07 per tick.
                    y += ((index * 17) % 40) * 0.12F - (age - 103.0F) * 0.07F;
                }
                float[] color = FLOWER_COLORS[index % FLOWER_COLORS.length];
                petal(vertices, pose, Mth.m_14089_(angle) * petalRadius, y, Mth.m_14031_(angle) * petalRadius,
                        finalConvergence ? angle + 3.1415927F : angle + 1.5707964F,
                        layer == 2 ? 0.25F : 0.20F, layer == 2 ? 0.095F : 0.078F,
                        color[0], color[1], color[2], stormFade * (finalConvergence ? 0.96F : 0.72F));
            }
            renderRing(vertices, pose, radius * 0.98F, 0.055F, 0.38F, 1.0F, 0.52F, 0.58F * stormFade);
            renderRing(vertices, pose, radius * 0.56F, 0.035F, 1.0F, 0.48F, 0.72F, 0.42F * stormFade);
            if (finalConvergence) {
                // The centre flower grows from 0.72 to 0.98 of the field radius and brightens from
                // 0.22 to 0.68 alpha as convergence completes.
                renderFlower(vertices, pose, 0.0F, 0.1F, 0.0F, radius * (0.72F + convergence * 0.26F), -age * 0.018F,
                        1.0F, 0.70F, 0.86F, 0.22F + convergence * 0.46F);
            }
        }
    }

    private static void renderVineFormation(VertexConsumer vertices, Matrix4f pose, float radius, float age, float alpha) {
        // Skips all 72 vine quads once the late fade has made them invisible.
        if (alpha <= 0.001F) {
            return;
        }
        for (int branch = 0; branch < 18; branch++) {
            // A fixed sine jitter of up to ±0.16 rad breaks up the even spacing of the 18
            // branches.
            float angle = 6.2831855F * branch / 18.0F + Mth.m_14031_(branch * 1.7F) * 0.16F;
            float start = radius * 0.08F;
            // Branch length cycles through five steps, from 0.62 to 0.92 of the radius.
            float end = radius * (0.62F + (branch % 5) * 0.075F);
            float bend = Mth.m_14031_(branch * 2.31F + age * 0.015F) * 0.16F;
            // The inner segment ends at 58% of the branch and the outer starts at 54%, so the two
            // overlap slightly where the outer one turns by the slow bend.
            vineSegment(vertices, pose, angle, start, end * 0.58F, 0.035F, 0.22F, 0.96F, 0.40F, alpha * 0.65F);
            vineSegment(vertices, pose, angle + bend, end * 0.54F, end, 0.022F, 0.35F, 1.0F, 0.52F, alpha * 0.52F);
        }
    }

    private static void renderFlower(VertexConsumer vertices, Matrix4f pose, float x, float y, float z, float radius,
                                     float rotation, float red, float green, float blue, float alpha) {
        // Five petals sit 0.42 radius out from the centre, each 0.82 radius long, with a yellow
        // diamond core raised slightly above them.
        for (int petalIndex = 0; petalIndex < 5; petalIndex++) {
            float angle = rotation + 6.2831855F * petalIndex / 5.0F;
            petal(vertices, pose, x + Mth.m_14089_(angle) * radius * 0.42F, y, z + Mth.m_14031_(angle) * radius * 0.42F,
                    angle, radius * 0.82F, radius * 0.34F, red, green, blue, alpha);
        }
        diamond(vertices, pose, x, y + 0.012F, z, radius * 0.23F, radius * 0.23F, 1.0F, 0.82F, 0.26F, alpha);
    }

    private static void petal(VertexConsumer vertices, Matrix4f pose, float x, float y, float z, float angle,
                              float length, float halfWidth, float red, float green, float blue, float alpha) {
        // The petal points along (cos, sin) of the angle; (-sin, cos) gives the sideways
        // direction, so angle + π/2 lays a petal along its orbit and angle + π points it at the
        // centre.
        float radialX = Mth.m_14089_(angle);
        float radialZ = Mth.m_14031_(angle);
        float sideX = -radialZ;
        // The quad runs base, side, tip, other side, spanning 1.06 × length; the base is dimmed to
        // 52% alpha and the sides tilt ±0.16 × halfWidth in y.
        glowVertex(vertices, pose, x - radialX * length * 0.34F, y, z - radialZ * length * 0.34F, red, green, blue, alpha * 0.52F);
        glowVertex(vertices, pose, x + sideX * halfWidth, y + halfWidth * 0.16F, z + radialX * halfWidth, red, green, blue, alpha);
        // The tip is brightened toward white, with each channel capped at 1.
        glowVertex(vertices, pose, x + radialX * length * 0.72F, y, z + radialZ * length * 0.72F, 1.0F,
                Math.min(1.0F, green + 0.18F), Math.min(1.0F, blue + 0.14F), alpha);
        glowVertex(vertices, pose, x - sideX * halfWidth, y - halfWidth * 0.16F, z - radialX * halfWidth, red, green, blue, alpha);
    }

    private static void diamond(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                float radiusX, float radiusZ, float red, float green, float blue, float alpha) {
        // Vertices go round the centre in order -x, +z, +x, -z to form one quad.
        glowVertex(vertices, pose, x - radiusX, y, z, red, green, blue, alpha);
        glowVertex(vertices, pose, x, y, z + radiusZ, red, green, blue, alpha);
        glowVertex(vertices, pose, x + radiusX, y, z, red, green, blue, alpha);
        glowVertex(vertices, pose, x, y, z - radiusZ, red, green, blue, alpha);
    }

    private static void renderRing(VertexConsumer vertices, Matrix4f pose, float radius, float halfWidth,
                                   float red, float green, float blue, float alpha) {
        // A flat band 0.015 above the origin, made of 64 quads, each going inner edge, inner edge,
        // outer edge, outer edge.
        for (int segment = 0; segment < 64; segment++) {
            float a0 = 6.2831855F * segment / 64.0F;
            float a1 = 6.2831855F * (segment + 1) / 64.0F;
            glowVertex(vertices, pose, Mth.m_14089_(a0) * (radius - halfWidth), 0.015F, Mth.m_14031_(a0) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.m_14089_(a1) * (radius - halfWidth), 0.015F, Mth.m_14031_(a1) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.m_14089_(a1) * (radius + halfWidth), 0.015F, Mth.m_14031_(a1) * (radius + halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.m_14089_(a0) * (radius + halfWidth), 0.015F, Mth.m_14031_(a0) * (radius + halfWidth), red, green, blue, alpha);
        }
    }

    private static void renderVerticalWindRing(VertexConsumer vertices, Matrix4f pose, float x, float radius,
                                               float red, float green, float blue, float alpha) {
        // Same construction as renderRing but in the y–z plane at a fixed x, with 48 quads and a
        // fixed half width.
        for (int segment = 0; segment < 48; segment++) {
            float a0 = 6.2831855F * segment / 48.0F;
            float a1 = 6.2831855F * (segment + 1) / 48.0F;
            float halfWidth = 0.025F;
            glowVertex(vertices, pose, x, Mth.m_14089_(a0) * (radius - halfWidth), Mth.m_14031_(a0) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, x, Mth.m_14089_(a1) * (radius - halfWidth), Mth.m_14031_(a1) * (radius - halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, x, Mth.m_14089_(a1) * (radius + halfWidth), Mth.m_14031_(a1) * (radius + halfWidth), red, green, blue, alpha);
            glowVertex(vertices, pose, x, Mth.m_14089_(a0) * (radius + halfWidth), Mth.m_14031_(a0) * (radius + halfWidth), red, green, blue, alpha);
        }
    }

    private static void renderEnergyStem(VertexConsumer vertices, Matrix4f pose, float age, float bloom) {
        // Sixteen quads climb from y −0.72 to 0 while turning 0.42 rad each, making a helix that
        // spins with age and widens slightly with bloom.
        for (int segment = 0; segment < 16; segment++) {
            float y0 = -0.72F + segment * 0.045F;
            float y1 = -0.72F + (segment + 1) * 0.045F;
            float a0 = age * 0.12F + segment * 0.42F;
            float a1 = age * 0.12F + (segment + 1) * 0.42F;
            float r = 0.07F + bloom * 0.025F;
            float width = 0.018F;
            // The strip is widened only along x, and its +x edge is lighter and more transparent
            // than its −x edge.
            glowVertex(vertices, pose, Mth.m_14089_(a0) * r - width, y0, Mth.m_14031_(a0) * r, 0.34F, 1.0F, 0.48F, 0.62F);
            glowVertex(vertices, pose, Mth.m_14089_(a1) * r - width, y1, Mth.m_14031_(a1) * r, 0.34F, 1.0F, 0.48F, 0.62F);
            glowVertex(vertices, pose, Mth.m_14089_(a1) * r + width, y1, Mth.m_14031_(a1) * r, 0.52F, 1.0F, 0.62F, 0.42F);
            glowVertex(vertices, pose, Mth.m_14089_(a0) * r + width, y0, Mth.m_14031_(a0) * r, 0.52F, 1.0F, 0.62F, 0.42F);
        }
    }

    private static void vineSegment(VertexConsumer vertices, Matrix4f pose, float angle, float start, float end,
                                    float halfWidth, float red, float green, float blue, float alpha) {
        // A perpendicular of length halfWidth gives the strip a constant width along its length.
        float sideX = -Mth.m_14031_(angle) * halfWidth;
        float sideZ = Mth.m_14089_(angle) * halfWidth;
        float sx = Mth.m_14089_(angle) * start;
        float sz = Mth.m_14031_(angle) * start;
        float ex = Mth.m_14089_(angle) * end;
        float ez = Mth.m_14031_(angle) * end;
        glowVertex(vertices, pose, sx - sideX, 0.01F, sz - sideZ, red, green, blue, alpha);
        // The far end is drawn at 40% alpha, so each segment fades outward.
        glowVertex(vertices, pose, ex - sideX, 0.01F, ez - sideZ, red, green, blue, alpha * 0.40F);
        glowVertex(vertices, pose, ex + sideX, 0.01F, ez + sideZ, red, green, blue, alpha * 0.40F);
        glowVertex(vertices, pose, sx + sideX, 0.01F, sz + sideZ, red, green, blue, alpha);
    }

    private static void glowVertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                   float red, float green, float blue, float alpha) {
        // Every shape vertex gets the same upward normal and a fixed light value; the packedLight
        // argument that m_7392_ receives is not used for these shapes.
        VertexCompat.normal(VertexCompat.vertex(vertices, pose, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(PetalTechniqueEntity entity) {
        return WHITE_TEXTURE;
    }
}
