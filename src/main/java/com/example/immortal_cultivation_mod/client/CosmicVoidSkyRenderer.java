/*
 * Draws a cosmic void sky each frame: a textured backdrop, a seeded field of glowing star
 * billboards with optional motion trails, and faint dashed line currents, followed by
 * CosmicVoidDynamicVfxRenderer. Both entry points wrap their drawing in beginSkyPass and
 * endSkyPass inside try/finally, so the render-state reset runs even if a draw throws. The
 * backdrop uses the custom sky shader from CosmicVoidSkyShaders when custom core shaders are
 * enabled and that shader has loaded, and otherwise a textured sphere. Time of day becomes an
 * orbit angle that rotates both the backdrop sampling and the stars. TimeFastForwardClientState's
 * trail length multiplier decides whether trails are drawn and how long they are.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.RenderBuffers;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CosmicVoidSkyRenderer {
    private static final float PI = 3.1415927F;

    private static final float TAU = 6.2831855F;

    /**
     * The fallback sphere has 18 latitude bands of 10 degrees and 36 longitude slices of 10
     * degrees, which makes 648 quads.
     */
    private static final int COMPATIBILITY_LATITUDE_SEGMENTS = 18;

    private static final int COMPATIBILITY_LONGITUDE_SEGMENTS = 36;

    private static final ResourceLocation SKYBOX_TEXTURE =
            new ResourceLocation("immortal_cultivation_mod", "textures/environment/cosmic_void_sky.png");

    private static final ResourceLocation STAR_GLOW =
            new ResourceLocation("immortal_cultivation_mod", "textures/environment/void_star_glow.png");

    /**
     * Built once when the class loads, from a fixed seed, so every frame and every run shows the
     * same star layout.
     */
    private static final List<Star> NEAR_STARS = createStars();

    private CosmicVoidSkyRenderer() {
    }

    /**
     * Skips the shader pack shadow pass entirely. ticks plus partialTick gives a continuous
     * animation time that does not step at tick boundaries.
     */
    public static void render(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera) {
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        float time = ticks + partialTick;
        Vec3 cameraPos = camera.m_90583_();

        beginSkyPass();
        try {
            float dayTime = TimeFastForwardClientState.interpolatedTimeOfDay(level.m_46468_(), partialTick);
            // Night is the half-open window from 13000 up to but not including 23000 in the
            // interpolated time of day.
            boolean earthNight = dayTime >= 13000.0F && dayTime < 23000.0F;
            // A full 24000-tick day maps to one turn, so for example dayTime 6000 gives 6000 /
            // 24000 * TAU, which is about 1.571 radians.
            float dayOrbitAngle = (dayTime / 24000.0F) * TAU;
            renderSkyboxWithTrails(modelViewMatrix, 1.0F, dayOrbitAngle);

            // Parallax shift for the star layer, taken from the sine of the camera position so it
            // stays within plus or minus 0.85 horizontally and 0.45 vertically however far the
            // camera travels.
            Matrix4f starMatrix = new Matrix4f(modelViewMatrix)
                    .translate((float) -Math.sin(cameraPos.f_82479_ * 0.003D) * 0.85F,
                            (float) -Math.sin(cameraPos.f_82480_ * 0.004D) * 0.45F,
                            (float) -Math.sin(cameraPos.f_82481_ * 0.003D) * 0.85F);
            renderNearStars(starMatrix, time, dayOrbitAngle, 1.0F);

            // The currents use larger amplitudes (1.75 and 0.95) and faster position frequencies
            // than the stars, so they shift more as the camera moves.
            Matrix4f currentMatrix = new Matrix4f(modelViewMatrix)
                    .translate((float) -Math.sin(cameraPos.f_82479_ * 0.009D) * 1.75F,
                            (float) -Math.sin(cameraPos.f_82480_ * 0.011D) * 0.95F,
                            (float) -Math.sin(cameraPos.f_82481_ * 0.009D) * 1.75F);
            renderVoidCurrents(currentMatrix, time, cameraPos);

            // Drawn last, after the backdrop, stars and currents, while the same sky pass state is
            // still active.
            CosmicVoidDynamicVfxRenderer.render(modelViewMatrix, time, cameraPos, 0.0F, 0.0F, earthNight, dayOrbitAngle);
        } finally {
            endSkyPass();
        }
    }

    /**
     * Draws only the backdrop and the stars, with no camera parallax and no currents. The caller
     * supplies time and orbit angle, and the stars get 72% of the given alpha. An alpha at or
     * below 0.001 draws nothing.
     */
    public static void renderPanorama(
            Matrix4f matrix,
            float alpha,
            float time,
            float dayOrbitAngle) {
        if (alpha <= 0.001F || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        beginSkyPass();
        try {
            renderSkyboxWithTrails(matrix, alpha, dayOrbitAngle);
            renderNearStars(matrix, time, dayOrbitAngle, alpha * 0.72F);
        } finally {
            endSkyPass();
        }
    }

    /**
     * With depth writes and depth testing off and culling disabled, sky geometry draws regardless
     * of scene depth and from either side, using standard alpha blending.
     */
    private static void beginSkyPass() {
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Resets the state to fixed defaults rather than restoring whatever the caller had. This
     * includes the line width set by renderVoidCurrents and the shader color.
     */
    private static void endSkyPass() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.lineWidth(1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void renderSkyboxWithTrails(Matrix4f matrix, float alpha, float dayOrbitAngle) {
        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        // The trail covers 0.16 radians of orbit per unit of multiplier, so a multiplier of 2
        // gives 0.32. Zero or a negative multiplier gives a span of 0, which turns trails off.
        float trailSpan = trailLength > 0.0F ? 0.16F * trailLength : 0.0F;
        renderSkybox(matrix, alpha, dayOrbitAngle, trailSpan);
    }

    private static void renderSkybox(Matrix4f matrix, float alpha, float sampleRotation, float trailSpan) {
        // Zeroing the translation column keeps only rotation, so the sky stays centred on the
        // camera.
        Matrix4f skyMatrix = new Matrix4f(matrix).m30(0.0F).m31(0.0F).m32(0.0F);
        // Falls back to the sphere when custom core shaders are off or the sky shader has not been
        // registered. The sphere ignores trailSpan.
        if (!ShaderPackCompatibility.useCustomCoreShaders() || CosmicVoidSkyShaders.skyShader() == null) {
            renderCompatibleSkySphere(skyMatrix, alpha, sampleRotation);
            return;
        }
        RenderSystem.setShader(CosmicVoidSkyShaders::skyShader);
        CosmicVoidTextureFiltering.bindSkybox(0, SKYBOX_TEXTURE);
        // Culling is on only while the cube is drawn and is switched off again after the upload,
        // so later draws in the pass match beginSkyPass.
        RenderSystem.enableCull();
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85819_);
        // Each face below lists four unit-cube corners, which are scaled by this radius. The faces
        // are +X, -X, +Y, -Y, +Z and -Z in that order.
        float radius = 16.0F;
        addSkyboxFace(buffer, skyMatrix, radius, alpha, sampleRotation, trailSpan,
                1.0F, 1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, 1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, sampleRotation, trailSpan,
                -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, -1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, sampleRotation, trailSpan,
                -1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, sampleRotation, trailSpan,
                -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, sampleRotation, trailSpan,
                -1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F);
        addSkyboxFace(buffer, skyMatrix, radius, alpha, sampleRotation, trailSpan,
                1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 1.0F, -1.0F, -1.0F);
        // Finishes the buffer and issues the single draw for all six faces.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.disableCull();
    }

    /**
     * Builds an equirectangular sphere: u runs 0 to 1 around the longitude and v runs from 1 at
     * the bottom pole to 0 at the top. For band 9, latitude0 is 0 (the equator) and v0 is 0.5.
     */
    private static void renderCompatibleSkySphere(Matrix4f matrix, float alpha, float sampleRotation) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bindSkybox(0, SKYBOX_TEXTURE);
        RenderSystem.disableCull();
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85819_);
        float radius = 16.0F;
        for (int latitude = 0; latitude < COMPATIBILITY_LATITUDE_SEGMENTS; latitude++) {
            float latitude0 = -1.5707964F + (PI * latitude) / COMPATIBILITY_LATITUDE_SEGMENTS;
            float latitude1 = -1.5707964F + (PI * (latitude + 1)) / COMPATIBILITY_LATITUDE_SEGMENTS;
            float v0 = 1.0F - (float) latitude / COMPATIBILITY_LATITUDE_SEGMENTS;
            float v1 = 1.0F - (float) (latitude + 1) / COMPATIBILITY_LATITUDE_SEGMENTS;
            for (int longitude = 0; longitude < COMPATIBILITY_LONGITUDE_SEGMENTS; longitude++) {
                float baseLongitude0 = -PI + (TAU * longitude) / COMPATIBILITY_LONGITUDE_SEGMENTS;
                float baseLongitude1 = -PI + (TAU * (longitude + 1)) / COMPATIBILITY_LONGITUDE_SEGMENTS;
                // Shifting the geometry angle while u stays fixed per slice rotates the mapped
                // texture by the orbit angle.
                float longitude0 = baseLongitude0 - sampleRotation;
                float longitude1 = baseLongitude1 - sampleRotation;
                float u0 = (float) longitude / COMPATIBILITY_LONGITUDE_SEGMENTS;
                float u1 = (float) (longitude + 1) / COMPATIBILITY_LONGITUDE_SEGMENTS;
                addPanoramaVertex(buffer, matrix, radius, latitude0, longitude0, u0, v0, alpha);
                addPanoramaVertex(buffer, matrix, radius, latitude0, longitude1, u1, v0, alpha);
                addPanoramaVertex(buffer, matrix, radius, latitude1, longitude1, u1, v1, alpha);
                addPanoramaVertex(buffer, matrix, radius, latitude1, longitude0, u0, v1, alpha);
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void addPanoramaVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            float latitude,
            float longitude,
            float u,
            float v,
            float alpha) {
        // Spherical to Cartesian with y up, so latitude 0 and longitude 0 give the point (radius,
        // 0, 0).
        float horizontal = (float) Math.cos(latitude);
        float x = horizontal * (float) Math.cos(longitude);
        float y = (float) Math.sin(latitude);
        float z = horizontal * (float) Math.sin(longitude);
        VertexCompat.vertex(buffer, matrix, x * radius, y * radius, z * radius)
                .m_7421_(u, v)
                .m_85950_(1.0F, 1.0F, 1.0F, alpha)
                .m_5752_();
    }

    private static void addSkyboxFace(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            float alpha,
            float sampleRotation,
            float trailSpan,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3) {
        addSkyboxVertex(buffer, matrix, radius, alpha, sampleRotation, trailSpan, x0, y0, z0);
        addSkyboxVertex(buffer, matrix, radius, alpha, sampleRotation, trailSpan, x1, y1, z1);
        addSkyboxVertex(buffer, matrix, radius, alpha, sampleRotation, trailSpan, x2, y2, z2);
        addSkyboxVertex(buffer, matrix, radius, alpha, sampleRotation, trailSpan, x3, y3, z3);
    }

    /**
     * The colour maps each cube corner from -1..1 to 0..1, so corner (1, -1, 1) becomes colour (1,
     * 0, 1) with alpha in the fourth channel.
     */
    private static void addSkyboxVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            float radius,
            float alpha,
            float sampleRotation,
            float trailSpan,
            float x,
            float y,
            float z) {
        // The sky shader takes rotation and trail span through the UV channel and the cube direction through color.
        VertexCompat.vertex(buffer, matrix, x * radius, y * radius, z * radius)
                .m_7421_(sampleRotation, trailSpan)
                .m_85950_(x * 0.5F + 0.5F, y * 0.5F + 0.5F, z * 0.5F + 0.5F, alpha)
                .m_5752_();
    }

    /**
     * Every star, with its trail and its three glow layers, goes into one QUADS buffer and is
     * drawn in one upload.
     */
    private static void renderNearStars(
            Matrix4f matrix,
            float time,
            float dayOrbitAngle,
            float layerAlpha) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);

        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS,
                DefaultVertexFormat.f_85819_);
        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        float trailSpan = trailLength > 0.0F ? 0.16F * trailLength : 0.0F;
        // Multipliers below 1 fade the trail, and anything at or above 1 gives full trail alpha.
        float trailAlpha = Math.min(1.0F, trailLength);
        for (Star star : NEAR_STARS) {
            // The twinkle pulse ranges from 0.56 to 1.0. Stars that do not move are squeezed to
            // the range 0.9736 to 1.0, so they barely flicker.
            float pulse = 0.78F + 0.22F * (float) Math.sin(time * star.twinkleSpeed + star.phase);
            if (!star.moving) {
                pulse = 0.94F + pulse * 0.06F;
            }
            float alpha = star.alpha * pulse * layerAlpha;
            float size = star.size * (0.96F + pulse * 0.04F);
            StarFrame current = starFrame(star, time, dayOrbitAngle);
            if (trailSpan > 0.0F) {
                // The trail runs from where the star was trailSpan radians earlier in its orbit to
                // where it is now, and its half-width is never below 0.10.
                StarFrame previous = starFrame(star, time, dayOrbitAngle - trailSpan);
                addTrailRibbon(buffer, matrix, previous.center, current.center,
                        Math.max(0.10F, size * 1.10F), star.red, star.green, star.blue, alpha * 0.90F * trailAlpha);
            }

            // Moving stars are drawn 25% larger and 38% brighter, with the brightness capped at 1.
            float movingScale = star.moving ? 1.25F : 1.0F;
            addGlowingStar(buffer, matrix, current.center, current.right, current.up, size * movingScale,
                    star.red, star.green, star.blue, Math.min(1.0F, alpha * (star.moving ? 1.38F : 1.0F)));
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static StarFrame starFrame(Star star, float time, float dayOrbitAngle) {
        // The seed direction is rotated about the vertical axis by the orbit angle, so the whole
        // field turns with the time of day.
        Vector3f direction = new Vector3f(star.x, star.y, star.z).normalize().rotateY(dayOrbitAngle);
        // Near the poles (|y| > 0.88) the reference axis switches to X, so the cross product never
        // uses a vector nearly parallel to direction and collapse toward zero length.
        Vector3f reference = Math.abs(direction.y) > 0.88F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f right = direction.cross(reference, new Vector3f()).normalize();
        Vector3f up = right.cross(direction, new Vector3f()).normalize();

        // Stars sit 69 to 87 units out, beyond the backdrop radius of 16. Because depth testing is
        // off, draw order rather than distance decides what is on top.
        Vector3f center = new Vector3f(direction).mul(star.distance);
        if (star.moving) {
            float orbit = time * star.driftSpeed + star.phase;
            // Moving stars wobble in their billboard plane: a sine of the orbit along right, and a
            // cosine at 0.83 times the rate and 0.58 times the radius along up, which traces a
            // slowly shifting loop.
            center.fma((float) Math.sin(orbit) * star.driftRadius, right)
                    .fma((float) Math.cos(orbit * 0.83F) * star.driftRadius * 0.58F, up);
        }
        return new StarFrame(center, right, up);
    }

    private static void addGlowingStar(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vector3f center,
            Vector3f right,
            Vector3f up,
            float size,
            float red,
            float green,
            float blue,
            float alpha) {
        // Three concentric quads drawn from outside in: a wide, faint, bluer halo, then a tinted
        // core, then a small near-white centre whose boosted alpha is capped at 1.
        addBillboard(buffer, matrix, center, right, up, size * 3.85F, red * 0.72F, green * 0.78F, Math.min(1.0F, blue * 1.06F), alpha * 0.36F);
        addBillboard(buffer, matrix, center, right, up, size * 1.98F, red, green, blue, alpha * 0.76F);
        addBillboard(buffer, matrix, center, right, up, size * 0.58F, 1.0F, 0.98F, 1.0F, Math.min(1.0F, alpha * 2.05F));
    }

    private static void addBillboard(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vector3f center,
            Vector3f right,
            Vector3f up,
            float size,
            float red,
            float green,
            float blue,
            float alpha) {
        // size is a half-extent, so each quad spans 2 * size along both right and up, centred on
        // the star.
        Vector3f lowerLeft = new Vector3f(center).sub(new Vector3f(right).mul(size)).sub(new Vector3f(up).mul(size));
        Vector3f lowerRight = new Vector3f(center).add(new Vector3f(right).mul(size)).sub(new Vector3f(up).mul(size));
        Vector3f upperRight = new Vector3f(center).add(new Vector3f(right).mul(size)).add(new Vector3f(up).mul(size));
        Vector3f upperLeft = new Vector3f(center).sub(new Vector3f(right).mul(size)).add(new Vector3f(up).mul(size));

        // The corners go lower-left, lower-right, upper-right, upper-left, with the full texture
        // mapped and v = 1 at the bottom edge.
        VertexCompat.vertex(buffer, matrix, lowerLeft.x, lowerLeft.y, lowerLeft.z)
                .m_7421_(0.0F, 1.0F)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
        VertexCompat.vertex(buffer, matrix, lowerRight.x, lowerRight.y, lowerRight.z)
                .m_7421_(1.0F, 1.0F)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
        VertexCompat.vertex(buffer, matrix, upperRight.x, upperRight.y, upperRight.z)
                .m_7421_(1.0F, 0.0F)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
        VertexCompat.vertex(buffer, matrix, upperLeft.x, upperLeft.y, upperLeft.z)
                .m_7421_(0.0F, 0.0F)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    private static void addTrailRibbon(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vector3f tail,
            Vector3f head,
            float halfWidth,
            float red,
            float green,
            float blue,
            float alpha) {
        CosmicTrailGeometry.addCurvedRibbon(buffer, matrix, tail, head, halfWidth, red, green, blue, alpha);
    }

    /**
     * Draws 8 currents, each made of 5 separate line segments. Each segment fades from a small
     * alpha at its start to 0 at its end, which gives short dashed, fading strokes.
     */
    private static void renderVoidCurrents(Matrix4f matrix, float time, Vec3 cameraPos) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        // This width stays in effect until endSkyPass resets it to 1.
        RenderSystem.lineWidth(1.4F);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.DEBUG_LINES,
                DefaultVertexFormat.f_85815_);

        for (int current = 0; current < 8; current++) {
            double seed = current * 19.731D;
            // (current % 6) repeats the distances, so currents 0 to 5 sit at 18, 22.2, 26.4, 30.6,
            // 34.8 and 39, and currents 6 and 7 reuse 18 and 22.2.
            float distance = 18.0F + (current % 6) * 4.2F;
            // Yaw drifts slowly with time at one of three rates and is nudged by at most 0.06
            // radians as camera x changes. Pitch swings within plus or minus 0.72 radians.
            float yaw = (float) (seed + time * (0.00042D + current % 3 * 0.00009D) + Math.sin(cameraPos.f_82479_ * 0.0008D) * 0.06D);
            float pitch = (float) (Math.sin(seed * 0.71D + time * 0.00031D) * 0.72D);
            Vector3f direction = direction(yaw, pitch);
            // The tangent is horizontal and perpendicular to direction, tilted upward by 0.15 or
            // 0.23 before normalising.
            Vector3f tangent = new Vector3f(-direction.z, 0.15F + (current % 2) * 0.08F, direction.x).normalize();
            Vector3f center = new Vector3f(direction).mul(distance);

            for (int segment = 0; segment < 5; segment++) {
                // Segment starts are -2.35, -1.41, -0.47, 0.47 and 1.41 along the tangent. Each
                // segment is 0.68 long, leaving 0.26 gaps between them.
                float start = (segment - 2.5F) * 0.94F;
                float end = start + 0.68F;
                float curve0 = (float) Math.sin(seed + segment * 0.8D + time * 0.008D) * 0.18F;
                float curve1 = (float) Math.sin(seed + (segment + 1) * 0.8D + time * 0.008D) * 0.18F;
                Vector3f a = new Vector3f(center).fma(start, tangent).fma(curve0, direction);
                Vector3f b = new Vector3f(center).fma(end, tangent).fma(curve1, direction);
                // Alpha ranges from 0.075 to 0.111 across current % 4.
                float alpha = 0.075F + (current % 4) * 0.012F;
                VertexCompat.vertex(buffer, matrix, a.x, a.y, a.z).m_85950_(0.45F, 0.58F, 0.82F, alpha).m_5752_();
                VertexCompat.vertex(buffer, matrix, b.x, b.y, b.z).m_85950_(0.62F, 0.48F, 0.88F, 0.0F).m_5752_();
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Same angle convention as addPanoramaVertex, giving a unit vector with y up.
     */
    private static Vector3f direction(float yaw, float pitch) {
        float cosPitch = (float) Math.cos(pitch);
        return new Vector3f(cosPitch * (float) Math.cos(yaw), (float) Math.sin(pitch), cosPitch * (float) Math.sin(yaw));
    }

    /**
     * The order of random calls defines every star. Moving stars also draw two extra floats for
     * drift radius and drift speed, so changing or reordering any call reshuffles the rest of the
     * field.
     */
    private static List<Star> createStars() {
        Random random = new Random(6219270168225995084L);
        List<Star> stars = new ArrayList<>();
        for (int index = 0; index < 1152; index++) {
            double yaw = random.nextDouble() * Math.PI * 2.0D;
            // A uniform y with a radius of sqrt(1 - y²) spreads the points evenly over the sphere,
            // excluding small polar caps beyond |y| 0.98.
            double y = random.nextDouble() * 1.96D - 0.98D;
            double horizontal = Math.sqrt(1.0D - y * y);
            float blueShift = random.nextFloat();
            float sizeRoll = random.nextFloat();
            // Roughly 1.5% of stars are large, 14.5% are medium and the rest are small.
            boolean large = sizeRoll > 0.985F;
            boolean medium = !large && sizeRoll > 0.84F;
            // Indices 0, 37, up to 1147 are moving stars, which is 32 of the 1152.
            boolean moving = index % 37 == 0;
            float size = large
                    ? 0.17F + random.nextFloat() * 0.19F
                    : medium
                    ? 0.06F + random.nextFloat() * 0.095F
                    : 0.014F + random.nextFloat() * 0.044F;
            float alpha = large
                    ? 0.42F + random.nextFloat() * 0.28F
                    : medium
                    ? 0.22F + random.nextFloat() * 0.25F
                    : 0.09F + random.nextFloat() * 0.20F;
            stars.add(new Star(
                    (float) (Math.cos(yaw) * horizontal),
                    (float) y,
                    (float) (Math.sin(yaw) * horizontal),
                    69.0F + random.nextFloat() * 18.0F,
                    size,
                    alpha,
                    0.78F + blueShift * 0.16F,
                    0.82F + blueShift * 0.12F,
                    0.90F + blueShift * 0.10F,
                    0.018F + random.nextFloat() * 0.022F,
                    random.nextFloat() * TAU,
                    moving,
                    moving ? 0.20F + random.nextFloat() * 0.42F : 0.0F,
                    moving ? 0.0012F + random.nextFloat() * 0.0014F : 0.0F));
        }
        // Returns an unmodifiable list, so the shared field cannot be changed after load.
        return List.copyOf(stars);
    }

    /**
     * x, y and z form a unit direction by construction. Drift radius and drift speed are 0 for
     * stars that do not move.
     */
    private record Star(
            float x,
            float y,
            float z,
            float distance,
            float size,
            float alpha,
            float red,
            float green,
            float blue,
            float twinkleSpeed,
            float phase,
            boolean moving,
            float driftRadius,
            float driftSpeed) {
    }

    /**
     * Star centre plus the unit axes used to orient its billboard and trail.
     */
    private record StarFrame(Vector3f center, Vector3f right, Vector3f up) {
    }
}
