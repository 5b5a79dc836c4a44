/*
 * Draws the animated sky for the cosmic void scene, and separately a sun and moon pass for an
 * overworld sky, from static scene data built once with fixed-seed Random instances. render builds
 * one parallax matrix per depth layer from the camera position and turn lag, then draws the layers
 * back to front: nebula sheets, distant planets, Earth, star clusters, debris, drifting motes, a
 * periodic comet and a rarer silhouette. Most passes follow the same sequence: choose a shader,
 * bind a texture, open a buffer, append vertices, then upload through drawIfNotEmpty. Additive
 * blending is switched on only around bloom and trail passes and reset to the default afterwards.
 * When a custom core shader is available the renderer emits textured quads; otherwise it falls
 * back to a vanilla shader and, for planet bodies, a triangulated disc.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.RenderBuffers;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CosmicVoidDynamicVfxRenderer {
    private static final float TAU = (float)(Math.PI * 2.0);
    /**
     * The fallback planet body is a disc of 8 concentric rings by 32 angular segments: a
     * 32-triangle fan for the innermost ring plus two triangles per cell for the other 7 rings,
     * which gives 480 triangles or 1440 vertices per body.
     */
    private static final int COMPATIBILITY_SPHERE_RINGS = 8;
    private static final int COMPATIBILITY_SPHERE_SEGMENTS = 32;
    /**
     * Generic glow sprite used as the fallback nebula texture, the bloom fallback texture, and the
     * texture for cluster stars, debris glows, motes and the silhouette glow.
     */
    private static final ResourceLocation STAR_GLOW = new ResourceLocation(
        "immortal_cultivation_mod",
        "textures/environment/void_star_glow.png"
    );
    private static final ResourceLocation COMET_TEXTURE = new ResourceLocation(
        "immortal_cultivation_mod",
        "textures/environment/cosmic_void_comet.png"
    );
    private static final ResourceLocation EARTH_SURFACE = new ResourceLocation(
        "immortal_cultivation_mod",
        "textures/environment/earth_surface.png"
    );
    private static final ResourceLocation EARTH_SURFACE_NIGHT = new ResourceLocation(
        "immortal_cultivation_mod",
        "textures/environment/earth_surface_night.png"
    );
    /**
     * Static fields initialise in textual order, so these texture constants must stay above
     * DISTANT_PLANETS. createDistantPlanets reads them, and they would still be null if they were
     * declared later.
     */
    private static final ResourceLocation MERCURY = environmentTexture("mercury");
    private static final ResourceLocation VENUS = environmentTexture("venus");
    private static final ResourceLocation MOON = environmentTexture("moon");
    private static final ResourceLocation MARS = environmentTexture("mars");
    private static final ResourceLocation JUPITER = environmentTexture("jupiter");
    private static final ResourceLocation SATURN = environmentTexture("saturn");
    private static final ResourceLocation SATURN_RING = environmentTexture("saturn_ring");
    private static final ResourceLocation URANUS = environmentTexture("uranus");
    private static final ResourceLocation URANUS_RING = environmentTexture("uranus_ring");
    private static final ResourceLocation NEPTUNE = environmentTexture("neptune");
    private static final ResourceLocation SUN = environmentTexture("sun");
    /**
     * direction(4.722, 0) works out to roughly (0.0096, 0, -1.0), so Earth starts almost exactly
     * along -Z before dayOrbitAngle turns it about Y.
     */
    private static final Vector3f PLANET_DIRECTION = direction(4.722F, 0.0F);
    /**
     * Earth and every distant planet share this distance, so they all sit on the same spherical
     * shell and differ only in direction and size.
     */
    private static final float PLANET_DISTANCE = 220.0F;
    private static final float PLANET_HALF_SIZE = 3.55F;
    /**
     * Depends on TAU and direction() only, so it can safely initialise before the planet lists.
     */
    private static final List<NebulaSheet> NEBULA_SHEETS = createNebulaSheets();
    /**
     * Caches each sheet's normalised direction and basis once, because nebula sheets are never
     * turned by dayOrbitAngle. This field reads NEBULA_SHEETS and must therefore stay declared
     * after it.
     */
    private static final List<NebulaFrame> NEBULA_FRAMES = NEBULA_SHEETS.stream().map(sheet -> {
        Vector3f direction = new Vector3f(sheet.x, sheet.y, sheet.z).normalize();
        return new NebulaFrame(sheet, direction, basis(direction));
    }).toList();
    /**
     * Built after the texture constants because createDistantPlanets and planetBloomColor compare
     * against them.
     */
    private static final List<DistantPlanet> DISTANT_PLANETS = createDistantPlanets();
    private static final List<DistantRelic> DISTANT_RELICS = createDistantRelics();
    private static final List<PlanetAsteroid> PLANET_ASTEROIDS = createPlanetAsteroids();
    private static final List<StarCluster> STAR_CLUSTERS = createStarClusters();
    private static final List<DebrisShard> DEBRIS = createDebris();
    private static final List<CurrentMote> CURRENT_MOTES = createCurrentMotes();

    private CosmicVoidDynamicVfxRenderer() {
    }

    /**
     * Draws every cosmic void layer for one frame. time drives all animation and dayOrbitAngle
     * turns Earth, the distant planets, clusters, debris and motes about Y. The nebula, comet and
     * silhouette ignore dayOrbitAngle. earthNight picks which Earth texture is bound.
     */
    public static void render(
        Matrix4f modelViewMatrix,
        float time,
        Vec3 cameraPos,
        float turnLagYaw,
        float turnLagPitch,
        boolean earthNight,
        float dayOrbitAngle
    ) {
        // Returns before any shader, texture or buffer is touched whenever isRenderingShadowPass
        // reports true.
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        // The far layer uses the smallest factors, so camera movement and turn lag barely shift
        // the nebula. With a turnLagYaw of 10 degrees, this layer rotates only 0.35 degrees.
        Matrix4f farMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.12F, 0.035F, turnLagYaw, turnLagPitch);
        renderNebulaSheets(farMatrix, time);

        // The distant planets get even smaller factors than the nebula, so they move least of all
        // the layers.
        Matrix4f distantPlanetMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.055F, 0.018F, turnLagYaw, turnLagPitch);
        renderDistantPlanets(distantPlanetMatrix, time, dayOrbitAngle);

        // The planet layer matrix is reused for the rare silhouette at the end of this method.
        Matrix4f planetMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.28F, 0.08F, turnLagYaw, turnLagPitch);
        renderPlanetSystem(planetMatrix, time, earthNight, dayOrbitAngle);

        Matrix4f clusterMatrix = layerMatrix(modelViewMatrix, cameraPos, 0.82F, 0.30F, turnLagYaw, turnLagPitch);
        renderStarClusters(clusterMatrix, time, dayOrbitAngle);

        Matrix4f debrisMatrix = layerMatrix(modelViewMatrix, cameraPos, 2.10F, 0.68F, turnLagYaw, turnLagPitch);
        renderDebris(debrisMatrix, time, dayOrbitAngle);

        // The near layer gets the strongest parallax: a turnLagYaw of 10 degrees rotates it 8.6
        // degrees. The motes and the comet share this matrix.
        Matrix4f nearMatrix = layerMatrix(modelViewMatrix, cameraPos, 2.65F, 0.86F, turnLagYaw, turnLagPitch);
        renderCurrentMotes(nearMatrix, time, dayOrbitAngle);
        renderComet(nearMatrix, time);
        // The silhouette is drawn last, after the near layers, even though it is positioned with
        // the planet layer matrix.
        renderRareSilhouette(planetMatrix, time);
    }

    /**
     * Builds a per-layer copy of the model-view matrix with a small camera-dependent offset and a
     * scaled turn-lag rotation. Larger translation and turnFactor values make a layer move more,
     * which creates the parallax between layers.
     */
    private static Matrix4f layerMatrix(
        Matrix4f modelViewMatrix,
        Vec3 cameraPos,
        float translation,
        float turnFactor,
        float turnLagYaw,
        float turnLagPitch
    ) {
        // Each offset is a sine of one camera coordinate, so it stays within plus or minus
        // translation (times 0.46 on the middle axis) and wraps smoothly instead of growing. For
        // example, cameraPos.f_82479_ = 100 gives sin(0.47) ≈ 0.453, which moves the near layer by
        // about -1.20 and the far layer by about -0.054.
        return new Matrix4f(modelViewMatrix)
            .translate(
                (float)-Math.sin(cameraPos.f_82479_ * 0.0047) * translation,
                (float)-Math.sin(cameraPos.f_82480_ * 0.0059) * translation * 0.46F,
                (float)-Math.sin(cameraPos.f_82481_ * 0.0047) * translation
            )
            .rotateY((float)Math.toRadians(turnLagYaw * turnFactor))
            .rotateX((float)Math.toRadians(turnLagPitch * turnFactor));
    }

    /**
     * Draws every nebula sheet as one rotating, drifting rectangle in a single QUADS buffer.
     */
    private static void renderNebulaSheets(Matrix4f matrix, float time) {
        // The custom nebula shader path binds no texture here. Only the fallback binds STAR_GLOW
        // to slot 0.
        if (ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.nebulaShader() != null) {
            RenderSystem.setShader(CosmicVoidSkyShaders::nebulaShader);
        } else {
            RenderSystem.setShader(GameRenderer::m_172820_);
            CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        }

        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (NebulaFrame frame : NEBULA_FRAMES) {
            NebulaSheet sheet = frame.sheet;
            Vector3f direction = frame.direction;
            Basis base = frame.basis;
            // Spins the sheet within its own plane. The rate is rotationSpeed, which
            // createNebulaSheets keeps within ±0.000009 radians per time unit.
            float rotation = sheet.phase + time * sheet.rotationSpeed;
            // Rotates the cached basis about the view direction: right becomes right·cos + up·sin
            // and up becomes up·cos − right·sin. The pair stays perpendicular and unit length.
            Vector3f right = new Vector3f(base.right).mul((float)Math.cos(rotation)).fma((float)Math.sin(rotation), base.up);
            Vector3f up = new Vector3f(base.up).mul((float)Math.cos(rotation)).fma(-(float)Math.sin(rotation), base.right);

            // Pushes the sheet out to its distance, then adds a Lissajous-style wobble: full
            // driftRadius along right, and 0.31 of it along up at 0.63 times the frequency, so the
            // two axes never move in lockstep.
            Vector3f center = new Vector3f(direction)
                .mul(sheet.distance)
                .fma(
                    (float)Math.sin(time * sheet.driftSpeed + sheet.phase) * sheet.driftRadius,
                    right
                )
                .fma(
                    (float)Math.cos(time * sheet.driftSpeed * 0.63F + sheet.phase) * sheet.driftRadius * 0.31F,
                    up
                );
            // The sheet's own colour and alpha go straight into the vertex colour, and the half
            // width and half height give it its stretched shape.
            addBillboardRect(
                buffer,
                matrix,
                center,
                right,
                up,
                sheet.halfWidth,
                sheet.halfHeight,
                sheet.red,
                sheet.green,
                sheet.blue,
                sheet.alpha
            );
        }
        // The whole sheet batch uploads in one draw.
        drawIfNotEmpty(buffer);
    }

    /**
     * Draws Earth along PLANET_DIRECTION turned by dayOrbitAngle, at the shared PLANET_DISTANCE.
     */
    private static void renderPlanetSystem(Matrix4f matrix, float time, boolean earthNight, float dayOrbitAngle) {
        Vector3f direction = new Vector3f(PLANET_DIRECTION).normalize().rotateY(dayOrbitAngle);
        Basis skyBasis = basis(direction);
        Vector3f center = earthCenter(time, direction, skyBasis);
        // The order matters because nothing is depth-sorted: the trail goes first, the bloom over
        // it, and the surface last so it sits on top of its own glow.
        renderEarthTrail(matrix, time, dayOrbitAngle);
        // A spread of 1.72 instead of the default 2.2 keeps Earth's halo tighter: 3.55 × 1.72 ≈
        // 6.1 half size.
        renderPlanetBloom(matrix, center, skyBasis, PLANET_HALF_SIZE, 0.18F, 0.48F, 1.0F, 0.42F, 1.72F);
        // dayOrbitAngle doubles as the surface rotation, so Earth's texture turns as it moves
        // around the sky.
        renderPlanetSurface(matrix, center, skyBasis, PLANET_HALF_SIZE, earthNight, dayOrbitAngle, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Draws a ribbon from where Earth was a little earlier in its orbit to where it is now. The
     * ribbon's length scales with the fast-forward trail multiplier.
     */
    private static void renderEarthTrail(Matrix4f matrix, float time, float dayOrbitAngle) {
        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        // A multiplier of 0.001 or less disables the trail entirely, and the method returns before
        // any blend state is changed.
        if (trailLength <= 0.001F) {
            return;
        }
        // The trail covers 0.18 radians of orbit per unit of multiplier. A multiplier of 1 gives
        // about 10.3 degrees, 0.5 gives 0.09 radians, and 2 gives 0.36 radians.
        float trailSpan = 0.18F * trailLength;
        Vector3f currentDirection = new Vector3f(PLANET_DIRECTION).normalize().rotateY(dayOrbitAngle);
        Vector3f previousDirection = new Vector3f(PLANET_DIRECTION).normalize().rotateY(dayOrbitAngle - trailSpan);
        // Both ends go through earthCenter with a basis recomputed for their own direction, so the
        // tail follows the same wobble as the disc.
        Vector3f current = earthCenter(time, currentDirection, basis(currentDirection));
        Vector3f previous = earthCenter(time, previousDirection, basis(previousDirection));
        selectBloomShader();
        // SRC_ALPHA, ONE blending adds the trail's light on top of what is already drawn, and
        // defaultBlendFunc restores normal blending once the ribbon is uploaded.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Half width is 3.55 × 0.44 ≈ 1.56. Alpha peaks at 0.42 once the multiplier reaches 1, and
        // with a multiplier of 0.5 it drops to 0.21.
        addTrailRibbon(
            buffer,
            matrix,
            previous,
            current,
            PLANET_HALF_SIZE * 0.44F,
            0.18F,
            0.48F,
            1.0F,
            0.42F * Math.min(1.0F, trailLength)
        );
        drawIfNotEmpty(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Places Earth at PLANET_DISTANCE along direction with a very slow wobble of at most 0.84
     * along right and 0.36 along up. The trail calls this too, which keeps the trail's head on the
     * disc.
     */
    private static Vector3f earthCenter(float time, Vector3f direction, Basis skyBasis) {
        return new Vector3f(direction)
            .mul(PLANET_DISTANCE)
            .fma((float)Math.sin(time * 0.000021F) * 0.84F, skyBasis.right)
            .fma((float)Math.cos(time * 0.000017F) * 0.36F, skyBasis.up);
    }

    /**
     * Draws every planet's trail, then every bloom, and only then the bodies and rings, so all
     * glows sit underneath all planet discs.
     */
    private static void renderDistantPlanets(Matrix4f matrix, float time, float dayOrbitAngle) {
        renderDistantPlanetTrails(matrix, time, dayOrbitAngle);
        renderDistantPlanetBlooms(matrix, time, dayOrbitAngle);
        for (DistantPlanet planet : DISTANT_PLANETS) {
            Vector3f direction = planetDirection(planet, dayOrbitAngle);
            Basis base = basis(direction);
            // planet.rotation rolls the view-plane basis, which tilts both the drift path and the
            // textured disc.
            Basis rotated = rotateBasis(base, planet.rotation);
            // Uses the same formula as distantPlanetCenter and the bloom pass. Keep these in step,
            // or the body drifts away from its glow and trail.
            Vector3f center = new Vector3f(direction)
                .mul(planet.distance)
                .fma((float)Math.sin(time * planet.driftSpeed + planet.phase) * planet.driftRadius, rotated.right)
                .fma(
                    (float)Math.cos(time * planet.driftSpeed * 0.71F + planet.phase) * planet.driftRadius * 0.38F,
                    rotated.up
                );
            // The ring gets a further roll of ringRotation on top of the planet's own. Drawing the
            // rear half, then the body, then the front half makes the ring look as if it passes
            // behind and in front of the planet without depth sorting.
            Basis ringBasis = rotateBasis(rotated, planet.ringRotation);
            if (planet.ringTexture != null) {
                renderPlanetRing(matrix, center, ringBasis, planet, true);
            }
            renderCelestialSurface(matrix, center, rotated, planet);
            if (planet.ringTexture != null) {
                renderPlanetRing(matrix, center, ringBasis, planet, false);
            }
        }
    }

    /**
     * Unpacks a DistantPlanet's texture and shader parameters into the general celestial surface
     * overload.
     */
    private static void renderCelestialSurface(Matrix4f matrix, Vector3f center, Basis basis, DistantPlanet planet) {
        renderCelestialSurface(
            matrix,
            center,
            basis,
            planet.texture,
            planet.halfSize,
            planet.texturePhase,
            planet.rotationSpeed,
            planet.edgeGlow,
            planet.emissive
        );
    }

    /**
     * Draws one textured celestial body. With the custom celestial shader it emits a single quad;
     * otherwise it emits the triangulated compatibility disc. The buffer mode is picked to match:
     * four vertices per quad or three per triangle.
     */
    private static void renderCelestialSurface(
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        ResourceLocation texture,
        float halfSize,
        float texturePhase,
        float rotationSpeed,
        float edgeGlow,
        float emissive
    ) {
        boolean customShader = ShaderPackCompatibility.useCustomCoreShaders()
            && CosmicVoidSkyShaders.celestialShader() != null;
        if (customShader) {
            RenderSystem.setShader(CosmicVoidSkyShaders::celestialShader);
        } else {
            RenderSystem.setShader(GameRenderer::m_172820_);
        }
        // The texture is bound on both paths. The fallback disc needs it because its vertices
        // carry per-vertex texture coordinates.
        CosmicVoidTextureFiltering.bind(0, texture);
        BufferBuilder buffer = RenderBuffers.begin(
            Tesselator.m_85913_(),
            customShader ? VertexFormat.Mode.QUADS : VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.f_85819_
        );
        if (customShader) {
            // On the custom-shader path, the four vertex colour channels carry texturePhase,
            // rotationSpeed, edgeGlow and emissive instead of a tint.
            addBillboardRect(
                buffer,
                matrix,
                center,
                basis.right,
                basis.up,
                halfSize,
                halfSize,
                texturePhase,
                rotationSpeed,
                edgeGlow,
                emissive
            );
        } else {
            // The fallback disc is always tinted opaque white, so the shader parameters have no
            // effect on this path.
            addCompatibleSphere(buffer, matrix, center, basis, halfSize, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        drawIfNotEmpty(buffer);
    }

    /**
     * Draws the overworld sun and moon on a rotating celestial sphere, together with optional
     * fast-forward trails. It returns early when weatherAlpha is 0.001 or less or when
     * isRenderingShadowPass reports true.
     */
    public static void renderOverworldCelestials(Matrix4f modelViewMatrix, float timeOfDay, float weatherAlpha) {
        if (weatherAlpha <= 0.001F || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        // The sun's height is cos(angle) and the moon's is its negative, so at any moment at most
        // one of them is above the horizon band.
        float celestialAngle = overworldCelestialAngle(timeOfDay);
        float sunVisibility = horizonVisibility((float)Math.cos(celestialAngle));
        float moonVisibility = horizonVisibility((float)-Math.cos(celestialAngle));
        float sunAlpha = weatherAlpha * sunVisibility;
        float moonAlpha = weatherAlpha * moonVisibility;
        // Depth writes, depth testing and culling are all switched off so the sprites draw
        // regardless of terrain depth and from either side. Blending is switched on with the
        // default function.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The finally block restores fixed values: blending default and disabled, shader colour
        // white, depth mask and depth test on, culling on. An exception part-way through the
        // drawing cannot leave depth testing switched off.
        try {
            // Turns the sky -90 degrees about Y and then by celestialAngle about X.
            // overworldOrbitPoint repeats exactly this rotation on the CPU for the trails.
            Matrix4f celestialMatrix = new Matrix4f(modelViewMatrix)
                .rotateY((float)Math.toRadians(-90.0))
                .rotateX(celestialAngle);
            // Takes X and Z as the quad axes, so the sprite lies flat in the rotated frame and
            // faces along ±Y, towards the viewer at the origin.
            Basis plane = new Basis(new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f(0.0F, 0.0F, 1.0F));
            // Sun and moon sit 100 units out on opposite sides of the same axis, so they always
            // stay half a turn apart.
            Vector3f sunCenter = new Vector3f(0.0F, 100.0F, 0.0F);
            Vector3f moonCenter = new Vector3f(0.0F, -100.0F, 0.0F);
            // Trails are drawn before either body, using the plain model-view matrix, because
            // their ends are already rotated into world orientation.
            renderOverworldCelestialTrails(
                modelViewMatrix,
                celestialAngle,
                sunAlpha,
                moonAlpha,
                sunCenter,
                moonCenter,
                plane
            );
            // The sun's bloom uses the default spread of 2.2, giving a 35.2 half size around the
            // 16-unit disc. The moon's halo is 44, at 0.68 times the moon's alpha.
            if (sunAlpha > 0.001F) {
                renderPlanetBloom(celestialMatrix, sunCenter, plane, 16.0F, 1.0F, 0.56F, 0.14F, sunAlpha);
                // The shader colour alpha fades the textured disc together with its bloom. The
                // finally block resets it to white.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, sunAlpha);
                renderCelestialSurface(celestialMatrix, sunCenter, plane, SUN, 16.0F, 0.91F, 0.93F, 1.0F, 1.0F);
            }
            if (moonAlpha > 0.001F) {
                renderPlanetBloom(celestialMatrix, moonCenter, plane, 20.0F, 0.56F, 0.70F, 1.0F, 0.68F * moonAlpha);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, moonAlpha);
                renderCelestialSurface(celestialMatrix, moonCenter, plane, MOON, 20.0F, 0.57F, 0.62F, 0.16F, 0.02F);
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Draws the sun and moon trails in one additive QUADS buffer, each from its position trailSpan
     * radians earlier in the orbit to its current position.
     */
    private static void renderOverworldCelestialTrails(
        Matrix4f modelViewMatrix,
        float celestialAngle,
        float sunAlpha,
        float moonAlpha,
        Vector3f sunCenter,
        Vector3f moonCenter,
        Basis plane
    ) {
        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        if (trailLength <= 0.001F) {
            return;
        }
        selectBloomShader();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float trailSpan = 0.18F * trailLength;
        float trailAlpha = Math.min(1.0F, trailLength);
        // Rotating the unrotated centres through overworldOrbitPoint at two angles gives
        // world-space ends that match where celestialMatrix puts the bodies.
        Vector3f currentSun = overworldOrbitPoint(sunCenter, celestialAngle);
        Vector3f previousSun = overworldOrbitPoint(sunCenter, celestialAngle - trailSpan);
        Vector3f currentMoon = overworldOrbitPoint(moonCenter, celestialAngle);
        Vector3f previousMoon = overworldOrbitPoint(moonCenter, celestialAngle - trailSpan);
        // The sun ribbon has a half width of 7 and alpha sunAlpha × 0.56. The moon ribbon below is
        // 5.5 wide at moonAlpha × 0.50. Both are scaled by the trail multiplier, capped at 1.
        addTrailRibbon(
            buffer,
            modelViewMatrix,
            previousSun,
            currentSun,
            7.0F,
            1.0F,
            0.56F,
            0.14F,
            sunAlpha * 0.56F * trailAlpha
        );
        addTrailRibbon(
            buffer,
            modelViewMatrix,
            previousMoon,
            currentMoon,
            5.5F,
            0.56F,
            0.70F,
            1.0F,
            moonAlpha * 0.50F * trailAlpha
        );
        drawIfNotEmpty(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Maps a day fraction to a sky angle in radians. The value is first shifted by a quarter and
     * wrapped into [0, 1), then blended two parts linear to one part cosine-eased. At timeOfDay
     * 0.25 the angle is 0 (sun straight up). At 0.75 the shift is 0.5 and the eased term is 0.5,
     * so the angle is (1 + 0.5) / 3 × TAU = π (moon up). At 0.5 the angle is about 1.354 radians.
     */
    private static float overworldCelestialAngle(float timeOfDay) {
        float shiftedTime = timeOfDay - 0.25F;
        shiftedTime -= (float)Math.floor(shiftedTime);
        float smoothedTime = 0.5F - (float)Math.cos(shiftedTime * Math.PI) * 0.5F;
        return ((shiftedTime * 2.0F + smoothedTime) / 3.0F) * TAU;
    }

    /**
     * A smoothstep ramp over heights 0 to 0.16. Anything at or below 0 is invisible, 0.08 gives
     * 0.5, and 0.16 or more is fully visible.
     */
    private static float horizonVisibility(float height) {
        float value = Math.max(0.0F, Math.min(1.0F, height / 0.16F));
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Draws every distant planet's orbit trail in one additive QUADS buffer. Each ribbon runs from
     * the planet's centre trailSpan radians earlier in dayOrbitAngle to its current centre.
     */
    private static void renderDistantPlanetTrails(Matrix4f matrix, float time, float dayOrbitAngle) {
        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        if (trailLength <= 0.001F) {
            return;
        }
        selectBloomShader();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float trailSpan = 0.18F * trailLength;
        float trailAlpha = Math.min(1.0F, trailLength);
        for (DistantPlanet planet : DISTANT_PLANETS) {
            Vector3f currentDirection = planetDirection(planet, dayOrbitAngle);
            Vector3f previousDirection = planetDirection(planet, dayOrbitAngle - trailSpan);
            // Each end gets its own rolled basis, so the drift offsets match what
            // distantPlanetCenter produces for the body at that angle.
            Basis currentBasis = rotateBasis(basis(currentDirection), planet.rotation);
            Basis previousBasis = rotateBasis(basis(previousDirection), planet.rotation);
            Vector3f current = distantPlanetCenter(planet, time, currentDirection, currentBasis);
            Vector3f previous = distantPlanetCenter(planet, time, previousDirection, previousBasis);
            Vector3f color = planetBloomColor(planet.texture);
            // Half width is halfSize × 0.52 with a floor of 0.70; Jupiter's 7.82 gives about 4.07.
            // Alpha is 0.48 plus 0.24 × emissive, so the sun's trail reaches 0.72 and the others
            // sit near 0.49, before the trail multiplier.
            addTrailRibbon(
                buffer,
                matrix,
                previous,
                current,
                Math.max(0.70F, planet.halfSize * 0.52F),
                color.x,
                color.y,
                color.z,
                (0.48F + planet.emissive * 0.24F) * trailAlpha
            );
        }
        drawIfNotEmpty(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Draws a bloom sprite behind every distant planet in one additive QUADS buffer. This pass
     * runs after the trails and before any bodies.
     */
    private static void renderDistantPlanetBlooms(Matrix4f matrix, float time, float dayOrbitAngle) {
        selectBloomShader();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (DistantPlanet planet : DISTANT_PLANETS) {
            Vector3f direction = planetDirection(planet, dayOrbitAngle);
            Basis rotated = rotateBasis(basis(direction), planet.rotation);
            Vector3f center = new Vector3f(direction)
                .mul(planet.distance)
                .fma((float)Math.sin(time * planet.driftSpeed + planet.phase) * planet.driftRadius, rotated.right)
                .fma(
                    (float)Math.cos(time * planet.driftSpeed * 0.71F + planet.phase) * planet.driftRadius * 0.38F,
                    rotated.up
                );
            // Strength rises with edge glow and emissive. For the sun, 0.38 + 0.22 + 0.40 = 1.00.
            // For Mercury, 0.38 + 0.16 × 0.22 + 0.02 × 0.40 ≈ 0.42.
            addPlanetBloom(
                buffer,
                matrix,
                center,
                rotated,
                planet.halfSize,
                planet.texture,
                0.38F + planet.edgeGlow * 0.22F + planet.emissive * 0.40F
            );
        }
        drawIfNotEmpty(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Normalises the planet's stored direction, then turns it by the current day orbit angle about
     * Y.
     */
    private static Vector3f planetDirection(DistantPlanet planet, float dayOrbitAngle) {
        return new Vector3f(planet.x, planet.y, planet.z).normalize().rotateY(dayOrbitAngle);
    }

    /**
     * Combines the planet's distance with its drift: sin of the phase along right at full
     * driftRadius, and cos at 0.71 times the frequency along up at 0.38 of the radius.
     */
    private static Vector3f distantPlanetCenter(DistantPlanet planet, float time, Vector3f direction, Basis basis) {
        return new Vector3f(direction)
            .mul(planet.distance)
            .fma((float)Math.sin(time * planet.driftSpeed + planet.phase) * planet.driftRadius, basis.right)
            .fma((float)Math.cos(time * planet.driftSpeed * 0.71F + planet.phase) * planet.driftRadius * 0.38F, basis.up);
    }

    /**
     * Performs on the CPU the same rotation celestialMatrix applies. The point is rotated about X
     * by angle, then rotateY(-90°) maps (x, y, z) to (-z, y, x). For example, the sun centre (0,
     * 100, 0) at angle 0 stays at (0, 100, 0).
     */
    private static Vector3f overworldOrbitPoint(Vector3f point, float angle) {
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        float rotatedY = point.y * cos - point.z * sin;
        float rotatedZ = point.y * sin + point.z * cos;
        return new Vector3f(-rotatedZ, rotatedY, point.x);
    }

    /**
     * The overload without a spread argument uses a spread of 2.2.
     */
    private static void renderPlanetBloom(
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float halfSize,
        float red,
        float green,
        float blue,
        float strength
    ) {
        renderPlanetBloom(matrix, center, basis, halfSize, red, green, blue, strength, 2.2F);
    }

    /**
     * Draws one additive bloom sprite in its own buffer and restores default blending afterwards.
     * Callers that batch several blooms use addPlanetBloom instead.
     */
    private static void renderPlanetBloom(
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float halfSize,
        float red,
        float green,
        float blue,
        float strength,
        float spread
    ) {
        selectBloomShader();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // The sprite's half size is halfSize × spread. For Earth, 3.55 × 1.72 ≈ 6.1.
        addBillboard(buffer, matrix, center, basis.right, basis.up, halfSize * spread, red, green, blue, strength);
        drawIfNotEmpty(buffer);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Appends a bloom sprite to a shared buffer, coloured by planetBloomColor and sized 2.2 times
     * the body's half size. The caller owns the shader, blending and upload.
     */
    private static void addPlanetBloom(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float halfSize,
        ResourceLocation texture,
        float strength
    ) {
        Vector3f color = planetBloomColor(texture);
        addBillboard(buffer, matrix, center, basis.right, basis.up, halfSize * 2.2F, color.x, color.y, color.z, strength);
    }

    /**
     * Maps a body texture to its halo colour by equals comparison against the texture constants.
     * Any other texture, rings included, falls back to a pale blue-grey.
     */
    private static Vector3f planetBloomColor(ResourceLocation texture) {
        if (texture.equals(SUN)) return new Vector3f(1.00F, 0.56F, 0.14F);
        if (texture.equals(MERCURY)) return new Vector3f(0.72F, 0.70F, 0.68F);
        if (texture.equals(VENUS)) return new Vector3f(1.00F, 0.72F, 0.38F);
        if (texture.equals(MOON)) return new Vector3f(0.62F, 0.72F, 1.00F);
        if (texture.equals(MARS)) return new Vector3f(1.00F, 0.30F, 0.13F);
        if (texture.equals(JUPITER)) return new Vector3f(0.95F, 0.73F, 0.52F);
        if (texture.equals(SATURN)) return new Vector3f(1.00F, 0.82F, 0.52F);
        if (texture.equals(URANUS)) return new Vector3f(0.34F, 0.88F, 1.00F);
        if (texture.equals(NEPTUNE)) return new Vector3f(0.24F, 0.43F, 1.00F);
        return new Vector3f(0.64F, 0.72F, 0.86F);
    }

    /**
     * Draws one half of a planet ring as 96 textured quads around an ellipse. rearHalf picks which
     * half, so callers draw the rear before the body and the front after.
     */
    private static void renderPlanetRing(
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        DistantPlanet planet,
        boolean rearHalf
    ) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, planet.ringTexture);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int segments = 96;
        float innerRadius = planet.halfSize * planet.ringInnerScale;
        float outerRadius = planet.halfSize * planet.ringOuterScale;
        for (int segment = 0; segment < segments; segment++) {
            // Classifying by each segment's midpoint rather than an endpoint puts every segment
            // wholly in one half. With 96 segments, 48 fall on each side.
            float angle0 = TAU * segment / segments;
            float angle1 = TAU * (segment + 1) / segments;
            float middle = (angle0 + angle1) * 0.5F;
            // Segments with a positive sine belong to the half drawn behind the planet.
            boolean inRear = (float)Math.sin(middle) > 0.0F;
            if (inRear != rearHalf) {
                continue;
            }
            // The inner and outer edges share one angle pair, so each quad is a slice of the
            // annulus. Saturn's radii are 7.27 × 1.13 ≈ 8.2 and 7.27 × 2.36 ≈ 17.2, with the up
            // axis squashed to 0.30.
            Vector3f inner0 = ringPoint(center, basis, angle0, innerRadius, planet.ringFlatten);
            Vector3f outer0 = ringPoint(center, basis, angle0, outerRadius, planet.ringFlatten);
            Vector3f outer1 = ringPoint(center, basis, angle1, outerRadius, planet.ringFlatten);
            Vector3f inner1 = ringPoint(center, basis, angle1, innerRadius, planet.ringFlatten);
            // u runs once from 0 to 1 around the whole ring, and v is 0 on the inner edge and 1 on
            // the outer edge.
            float u0 = segment / (float)segments;
            float u1 = (segment + 1) / (float)segments;
            ringVertex(buffer, matrix, inner0, u0, 0.0F, planet.ringAlpha);
            ringVertex(buffer, matrix, outer0, u0, 1.0F, planet.ringAlpha);
            ringVertex(buffer, matrix, outer1, u1, 1.0F, planet.ringAlpha);
            ringVertex(buffer, matrix, inner1, u1, 0.0F, planet.ringAlpha);
        }
        drawIfNotEmpty(buffer);
    }

    /**
     * Returns the point at angle on an ellipse: radius along right and radius × flatten along up.
     * At angle π/2 with flatten 0.30, it lies 0.3 × radius above the centre.
     */
    private static Vector3f ringPoint(Vector3f center, Basis basis, float angle, float radius, float flatten) {
        return new Vector3f(center)
            .fma((float)Math.cos(angle) * radius, basis.right)
            .fma((float)Math.sin(angle) * radius * flatten, basis.up);
    }

    /**
     * Emits one white ring vertex, passing u and v through m_7421_ and carrying only the ring's
     * alpha in the colour.
     */
    private static void ringVertex(BufferBuilder buffer, Matrix4f matrix, Vector3f point, float u, float v, float alpha) {
        VertexCompat.vertex(buffer, matrix, point.x, point.y, point.z)
            .m_7421_(u, v)
            .m_85950_(1.0F, 1.0F, 1.0F, alpha)
            .m_5752_();
    }

    /**
     * Draws Earth's disc. The custom planet shader receives surfaceRotation as a uniform and a
     * single quad; the fallback draws the compatibility disc. Only the custom-shader path forwards
     * surfaceRotation.
     */
    private static void renderPlanetSurface(
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float halfSize,
        boolean night,
        float surfaceRotation,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        boolean customShader = ShaderPackCompatibility.useCustomCoreShaders()
            && CosmicVoidSkyShaders.planetShader() != null;
        if (customShader) {
            RenderSystem.setShader(CosmicVoidSkyShaders::planetShader);
            // The uniform is set on the shader instance fetched here. The lookup happens every
            // frame, and the named uniform must exist in the planet shader.
            CosmicVoidSkyShaders.planetShader()
                .m_173356_("SurfaceRotation")
                .m_5985_(surfaceRotation);
        } else {
            RenderSystem.setShader(GameRenderer::m_172820_);
        }
        // earthNight swaps between the day and night Earth textures. Nothing here blends between
        // them.
        CosmicVoidTextureFiltering.bind(0, night ? EARTH_SURFACE_NIGHT : EARTH_SURFACE);
        BufferBuilder buffer = RenderBuffers.begin(
            Tesselator.m_85913_(),
            customShader ? VertexFormat.Mode.QUADS : VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.f_85819_
        );
        if (customShader) {
            addBillboardRect(buffer, matrix, center, basis.right, basis.up, halfSize, halfSize, red, green, blue, alpha);
        } else {
            addCompatibleSphere(buffer, matrix, center, basis, halfSize, red, green, blue, alpha);
        }
        drawIfNotEmpty(buffer);
    }

    private static void renderPlanetAsteroids(
        Matrix4f matrix,
        float time,
        Vector3f planetCenter,
        Vector3f direction,
        Basis beltBasis,
        boolean rearHalf
    ) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (PlanetAsteroid asteroid : PLANET_ASTEROIDS) {
            float angle = asteroid.angle + time * asteroid.orbitSpeed;
            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            float depth = sin * asteroid.radius * 0.47F + asteroid.depthOffset;
            boolean behindPlanet = depth > 0.0F;
            if (behindPlanet != rearHalf) {
                continue;
            }
            Vector3f center = new Vector3f(planetCenter)
                .fma(cos * asteroid.radius, beltBasis.right)
                .fma(sin * asteroid.radius * 0.19F + asteroid.height, beltBasis.up)
                .fma(depth, direction);
            float perspective = PLANET_DISTANCE / Math.max(54.0F, PLANET_DISTANCE + depth);
            float size = asteroid.size * perspective;
            Matrix4f rockMatrix = new Matrix4f(matrix)
                .translate(center.x, center.y, center.z)
                .rotateY(time * asteroid.spinY + asteroid.phase)
                .rotateX(time * asteroid.spinX + asteroid.phase * 0.47F)
                .rotateZ(time * asteroid.spinZ + asteroid.phase * 0.79F);
            float light = 0.64F + Math.max(0.0F, cos) * 0.36F;
            addRock(
                buffer,
                rockMatrix,
                size,
                asteroid.red * light,
                asteroid.green * light,
                asteroid.blue * light,
                asteroid.alpha
            );
        }
        drawIfNotEmpty(buffer);
    }

    private static void renderDistantRelics(Matrix4f matrix, float time) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        BufferBuilder glowBuffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (DistantRelic relic : DISTANT_RELICS) {
            Vector3f direction = new Vector3f(relic.x, relic.y, relic.z).normalize();
            Basis basis = basis(direction);
            Vector3f center = relicCenter(relic, direction, basis, time);
            float pulse = 0.92F + (float)Math.sin(time * 0.0011F + relic.phase) * 0.08F;
            addBillboard(
                glowBuffer,
                matrix,
                center,
                basis.right,
                basis.up,
                relic.size * 1.72F,
                relic.red,
                relic.green,
                relic.blue,
                relic.alpha * 0.16F * pulse
            );
            addBillboard(
                glowBuffer,
                matrix,
                center,
                basis.right,
                basis.up,
                relic.size * 1.08F,
                relic.red,
                relic.green,
                relic.blue,
                relic.alpha * 0.10F * pulse
            );
        }
        drawIfNotEmpty(glowBuffer);

        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder solidBuffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (DistantRelic relic : DISTANT_RELICS) {
            Vector3f direction = new Vector3f(relic.x, relic.y, relic.z).normalize();
            Basis base = basis(direction);
            float rotation = relic.phase + time * relic.rotationSpeed;
            Basis rotated = rotateBasis(base, rotation);
            Vector3f center = relicCenter(relic, direction, base, time);
            addRelicBody(solidBuffer, matrix, center, rotated, relic);
            int orbitCount = 3 + relic.kind;
            for (int shard = 0; shard < orbitCount; shard++) {
                float angle = TAU * shard / orbitCount + relic.phase + time * (0.00012F + relic.kind * 0.000012F);
                float radius = relic.size * (1.18F + (shard % 3) * 0.13F);
                Vector3f shardCenter = new Vector3f(center)
                    .fma((float)Math.cos(angle) * radius, rotated.right)
                    .fma((float)Math.sin(angle) * radius * 0.43F, rotated.up)
                    .fma((float)Math.sin(angle * 1.7F) * relic.size * 0.08F, direction);
                Matrix4f shardMatrix = new Matrix4f(matrix)
                    .translate(shardCenter.x, shardCenter.y, shardCenter.z)
                    .rotateY(angle + time * 0.00070F)
                    .rotateX(angle * 0.63F - time * 0.00043F)
                    .rotateZ(angle * 0.37F);
                addShard(
                    solidBuffer,
                    shardMatrix,
                    relic.size * (0.035F + (shard % 4) * 0.011F),
                    relic.red * 0.72F,
                    relic.green * 0.72F,
                    relic.blue * 0.78F,
                    relic.alpha * 0.72F
                );
            }
        }
        drawIfNotEmpty(solidBuffer);

        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.lineWidth(1.5F);
        BufferBuilder lineBuffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (DistantRelic relic : DISTANT_RELICS) {
            Vector3f direction = new Vector3f(relic.x, relic.y, relic.z).normalize();
            Basis base = basis(direction);
            float rotation = relic.phase + time * relic.rotationSpeed;
            Basis rotated = rotateBasis(base, rotation);
            Vector3f center = relicCenter(relic, direction, base, time);
            addRelicLines(lineBuffer, matrix, center, rotated, relic);
        }
        drawIfNotEmpty(lineBuffer);
    }

    private static Vector3f relicCenter(DistantRelic relic, Vector3f direction, Basis basis, float time) {
        return new Vector3f(direction)
            .mul(relic.distance)
            .fma((float)Math.sin(time * relic.driftSpeed + relic.phase) * relic.driftRadius, basis.right)
            .fma((float)Math.cos(time * relic.driftSpeed * 0.71F + relic.phase) * relic.driftRadius * 0.42F, basis.up);
    }

    private static void addRelicBody(BufferBuilder buffer, Matrix4f matrix, Vector3f center, Basis basis, DistantRelic relic) {
        float size = relic.size;
        float red = relic.red * 0.30F;
        float green = relic.green * 0.30F;
        float blue = relic.blue * 0.38F;
        float alpha = relic.alpha * 0.88F;
        if (relic.kind == 0) {
            for (int segment = 0; segment < 28; segment++) {
                if (segment == 3 || segment == 4 || segment == 17 || segment == 23) {
                    continue;
                }
                float a0 = TAU * segment / 28.0F;
                float a1 = TAU * (segment + 1) / 28.0F;
                triangle(
                    buffer,
                    matrix,
                    center,
                    planePoint(center, basis, (float)Math.cos(a0) * size, (float)Math.sin(a0) * size),
                    planePoint(center, basis, (float)Math.cos(a1) * size, (float)Math.sin(a1) * size),
                    red,
                    green,
                    blue,
                    alpha
                );
            }
        } else if (relic.kind == 2) {
            addPlaneQuad(buffer, matrix, center, basis, -size * 0.88F, -size * 0.92F, -size * 0.63F, size * 0.82F, red, green, blue, alpha);
            addPlaneQuad(buffer, matrix, center, basis, size * 0.63F, -size * 0.92F, size * 0.88F, size * 0.82F, red, green, blue, alpha);
            addPlaneQuad(buffer, matrix, center, basis, -size * 0.82F, size * 0.58F, size * 0.82F, size * 0.82F, red, green, blue, alpha);
        } else if (relic.kind == 3) {
            Vector3f a = planePoint(center, basis, -size, -size * 0.12F);
            Vector3f b = planePoint(center, basis, -size * 0.16F, size * 0.52F);
            Vector3f c = planePoint(center, basis, size, size * 0.08F);
            Vector3f d = planePoint(center, basis, size * 0.28F, -size * 0.46F);
            triangle(buffer, matrix, a, b, d, red, green, blue, alpha);
            triangle(buffer, matrix, b, c, d, red, green, blue, alpha);
        } else {
            float inner = size * (relic.kind == 1 ? 0.72F : 0.61F);
            for (int segment = 0; segment < 32; segment++) {
                if ((segment + relic.kind) % 9 == 0) {
                    continue;
                }
                float a0 = TAU * segment / 32.0F;
                float a1 = TAU * (segment + 1) / 32.0F;
                Vector3f outer0 = planePoint(center, basis, (float)Math.cos(a0) * size, (float)Math.sin(a0) * size);
                Vector3f outer1 = planePoint(center, basis, (float)Math.cos(a1) * size, (float)Math.sin(a1) * size);
                Vector3f inner0 = planePoint(center, basis, (float)Math.cos(a0) * inner, (float)Math.sin(a0) * inner);
                Vector3f inner1 = planePoint(center, basis, (float)Math.cos(a1) * inner, (float)Math.sin(a1) * inner);
                triangle(buffer, matrix, outer0, outer1, inner1, red, green, blue, alpha);
                triangle(buffer, matrix, outer0, inner1, inner0, red, green, blue, alpha);
            }
        }
    }

    private static void addRelicLines(BufferBuilder buffer, Matrix4f matrix, Vector3f center, Basis basis, DistantRelic relic) {
        float size = relic.size;
        float red = Math.min(1.0F, relic.red * 1.16F);
        float green = Math.min(1.0F, relic.green * 1.16F);
        float blue = Math.min(1.0F, relic.blue * 1.22F);
        float alpha = relic.alpha * 0.46F;
        addBrokenEllipse(
            buffer,
            matrix,
            center,
            basis,
            size,
            size * (relic.kind == 3 ? 0.46F : 1.0F),
            0.0F,
            red,
            green,
            blue,
            alpha,
            48,
            11 - Math.min(4, relic.kind)
        );
        if (relic.kind == 1 || relic.kind == 4) {
            addBrokenEllipse(
                buffer,
                matrix,
                center,
                basis,
                size * 0.69F,
                size * (relic.kind == 1 ? 0.32F : 0.69F),
                relic.phase,
                red,
                green,
                blue,
                alpha * 0.74F,
                40,
                8
            );
            for (int spoke = 0; spoke < 6; spoke++) {
                float angle = TAU * spoke / 6.0F;
                line(
                    buffer,
                    matrix,
                    planePoint(center, basis, (float)Math.cos(angle) * size * 0.22F, (float)Math.sin(angle) * size * 0.22F),
                    planePoint(center, basis, (float)Math.cos(angle) * size * 0.62F, (float)Math.sin(angle) * size * 0.62F),
                    red,
                    green,
                    blue,
                    alpha * 0.65F
                );
            }
        } else if (relic.kind == 2) {
            line(buffer, matrix, planePoint(center, basis, -size * 0.74F, -size * 0.90F), planePoint(center, basis, -size * 0.74F, size * 0.70F), red, green, blue, alpha);
            line(buffer, matrix, planePoint(center, basis, size * 0.74F, -size * 0.90F), planePoint(center, basis, size * 0.74F, size * 0.70F), red, green, blue, alpha);
            line(buffer, matrix, planePoint(center, basis, -size * 0.74F, size * 0.70F), planePoint(center, basis, size * 0.74F, size * 0.70F), red, green, blue, alpha);
        }
    }

    /**
     * Shows one comet crossing every 1800 time units, for 150 units at a time. Each appearance
     * takes a new direction and roll from pseudoRandom keyed on the event index.
     */
    private static void renderComet(Matrix4f matrix, float time) {
        float period = 1_800.0F;
        float duration = 150.0F;
        float shifted = time + 413.0F;
        // The 413 offset sets where in the cycle time 0 falls. At time 0, local is 413, so the
        // comet is hidden. At time 1400, shifted is 1813 and local is 13, so the comet is visible
        // in event 1.
        float local = positiveModulo(shifted, period);
        if (local > duration) {
            return;
        }
        // Every time in one window floors to the same index, so the comet's path stays fixed for
        // the whole crossing and changes only between crossings.
        int eventIndex = (int)Math.floor(shifted / period);
        float seed = pseudoRandom(eventIndex * 17.31F + 4.9F);
        // Pitch is kept within ±0.38 radians and the roll within ±0.28, so the comet crosses near
        // the horizon band.
        Vector3f direction = direction(seed * TAU, -0.38F + pseudoRandom(eventIndex * 5.77F + 3.2F) * 0.76F);
        Basis basis = rotateBasis(basis(direction), -0.28F + pseudoRandom(eventIndex * 11.43F + 1.8F) * 0.56F);
        // Fades in over the first 13% of the crossing and out over the last 20%. At time 1400,
        // progress is about 0.087 and fade about 0.74.
        float progress = local / duration;
        float fade = smoothStep(0.0F, 0.13F, progress) * (1.0F - smoothStep(0.80F, 1.0F, progress));
        // Slides 39 units either side of the centre along right at distance 88, bowing up to 3.2
        // units along up at mid-crossing.
        float along = -39.0F + progress * 78.0F;
        float curve = (float)Math.sin(progress * Math.PI) * 3.2F;
        Vector3f center = new Vector3f(direction)
            .mul(88.0F)
            .fma(along, basis.right)
            .fma(curve, basis.up);

        if (ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.cometShader() != null) {
            RenderSystem.setShader(CosmicVoidSkyShaders::cometShader);
        } else {
            RenderSystem.setShader(GameRenderer::m_172820_);
        }
        CosmicVoidTextureFiltering.bind(0, COMET_TEXTURE);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // A 10 by 3.1 half-size rectangle aligned with the travel direction. The fade rides in the
        // vertex alpha.
        addBillboardRect(buffer, matrix, center, basis.right, basis.up, 10.0F, 3.1F, 1.0F, 1.0F, 1.0F, fade);
        drawIfNotEmpty(buffer);
    }

    /**
     * Shows a dark arrow-shaped silhouette crossing once every 12000 time units, for 300 units.
     * The first crossing starts at time 7570, when shifted first reaches 12000.
     */
    private static void renderRareSilhouette(Matrix4f matrix, float time) {
        float period = 12_000.0F;
        float duration = 300.0F;
        float shifted = time + 4_430.0F;
        float local = positiveModulo(shifted, period);
        if (local > duration) {
            return;
        }
        int eventIndex = (int)Math.floor(shifted / period);
        Vector3f direction = direction(pseudoRandom(eventIndex * 17.3F + 1.9F) * TAU, -0.30F + pseudoRandom(eventIndex * 9.7F + 3.4F) * 0.60F);
        Basis basis = basis(direction);
        float progress = local / duration;
        // Fades in over the first 17% of the crossing and out over the last 28%. It moves 26 units
        // either side of the centre at distance 205 with a 2.8 unit arc.
        float fade = smoothStep(0.0F, 0.17F, progress) * (1.0F - smoothStep(0.72F, 1.0F, progress));
        Vector3f center = new Vector3f(direction)
            .mul(205.0F)
            .fma(-26.0F + progress * 52.0F, basis.right)
            .fma((float)Math.sin(progress * Math.PI) * 2.8F, basis.up);

        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        BufferBuilder glow = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // A faint violet halo drawn first, at 0.12 of the fade, so the dark body reads against it.
        addBillboardRect(glow, matrix, center, basis.right, basis.up, 18.0F, 7.2F, 0.16F, 0.08F, 0.29F, fade * 0.12F);
        drawIfNotEmpty(glow);

        // The body is four nearly black, untextured triangles fanned around the core point: two
        // front wings from the nose, two rear wings to the tail.
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder body = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        Vector3f nose = planePoint(center, basis, 15.0F, 0.0F);
        Vector3f upperWing = planePoint(center, basis, -4.0F, 6.2F);
        Vector3f lowerWing = planePoint(center, basis, -4.0F, -6.2F);
        Vector3f tail = planePoint(center, basis, -17.0F, 0.0F);
        Vector3f core = planePoint(center, basis, 1.2F, 0.0F);
        triangle(body, matrix, nose, upperWing, core, 0.003F, 0.002F, 0.009F, fade * 0.88F);
        triangle(body, matrix, nose, core, lowerWing, 0.003F, 0.002F, 0.009F, fade * 0.88F);
        triangle(body, matrix, upperWing, tail, core, 0.002F, 0.001F, 0.006F, fade * 0.82F);
        triangle(body, matrix, core, tail, lowerWing, 0.002F, 0.001F, 0.006F, fade * 0.82F);
        drawIfNotEmpty(body);
    }

    /**
     * Draws every visible star cluster in one QUADS buffer with the glow texture, including each
     * star's trail ribbon when trails are on.
     */
    private static void renderStarClusters(Matrix4f matrix, float time, float dayOrbitAngle) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float trailLength = TimeFastForwardClientState.trailLengthMultiplier();
        // trailSpan stays at 0 when the multiplier is not positive, and that is what suppresses
        // both the previous frame and the ribbons below.
        float trailSpan = trailLength > 0.0F ? 0.16F * trailLength : 0.0F;
        float trailAlpha = Math.min(1.0F, trailLength);
        for (StarCluster cluster : STAR_CLUSTERS) {
            // A slow sine remapped into [0, 1] and eased between 0.18 and 0.72. A wave of 0.45
            // gives a visibility of 0.5. Clusters below 0.02 are skipped entirely.
            float visibilityWave = ((float)Math.sin(time * cluster.fadeSpeed + cluster.phase) + 1.0F) * 0.5F;
            float visibility = smoothStep(0.18F, 0.72F, visibilityWave);
            if (visibility < 0.02F) {
                continue;
            }
            StarClusterFrame current = starClusterFrame(cluster, time, dayOrbitAngle);
            // The previous frame is computed only when trails are drawn, which saves a second
            // direction, basis and drift calculation per cluster.
            StarClusterFrame previous = trailSpan > 0.0F
                ? starClusterFrame(cluster, time, dayOrbitAngle - trailSpan)
                : null;
            for (ClusterStar star : cluster.stars) {
                Vector3f starCenter = clusterStarCenter(current, star);
                // Twinkle stays between 0.72 and 1.0, so a star dims but never vanishes while its
                // cluster is visible.
                float twinkle = 0.72F + 0.28F * (float)Math.sin(time * star.twinkleSpeed + star.phase);
                if (previous != null) {
                    Vector3f previousCenter = clusterStarCenter(previous, star);
                    // The trail's half width never drops below 0.090, which keeps the smallest
                    // stars' ribbons visible. Its alpha follows the star's brightness times 0.88.
                    addTrailRibbon(
                        buffer,
                        matrix,
                        previousCenter,
                        starCenter,
                        Math.max(0.090F, star.size * 1.15F),
                        0.74F,
                        0.84F,
                        1.0F,
                        cluster.alpha * visibility * twinkle * 0.88F * trailAlpha
                    );
                }
                addGlowingStar(
                    buffer,
                    matrix,
                    starCenter,
                    current.basis.right,
                    current.basis.up,
                    star.size * (0.95F + twinkle * 0.05F),
                    0.74F,
                    0.84F,
                    1.0F,
                    cluster.alpha * visibility * twinkle
                );
            }
        }
        drawIfNotEmpty(buffer);
    }

    /**
     * Computes a cluster's centre and basis for a given orbit angle. Stars are offset within this
     * basis, so the whole cluster moves and turns as one.
     */
    private static StarClusterFrame starClusterFrame(StarCluster cluster, float time, float dayOrbitAngle) {
        Vector3f direction = new Vector3f(cluster.x, cluster.y, cluster.z).normalize().rotateY(dayOrbitAngle);
        Basis clusterBasis = basis(direction);
        float drift = time * cluster.driftSpeed + cluster.phase;
        Vector3f center = new Vector3f(direction)
            .mul(cluster.distance)
            .fma((float)Math.sin(drift) * cluster.driftRadius, clusterBasis.right)
            .fma((float)Math.cos(drift * 0.73F) * cluster.driftRadius * 0.42F, clusterBasis.up);
        return new StarClusterFrame(center, clusterBasis);
    }

    /**
     * Offsets a star within its cluster's plane using the frame's right and up axes.
     */
    private static Vector3f clusterStarCenter(StarClusterFrame frame, ClusterStar star) {
        return new Vector3f(frame.center)
            .fma(star.offsetX, frame.basis.right)
            .fma(star.offsetY, frame.basis.up);
    }

    /**
     * Draws the debris in two passes over the same list: additive-looking glow sprites first, then
     * the solid spinning shards on top. Both passes must compute the same centre for each shard.
     */
    private static void renderDebris(Matrix4f matrix, float time, float dayOrbitAngle) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        BufferBuilder glowBuffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (DebrisShard shard : DEBRIS) {
            Vector3f direction = new Vector3f(shard.x, shard.y, shard.z).normalize().rotateY(dayOrbitAngle);
            Basis basis = basis(direction);
            float drift = time * shard.driftSpeed + shard.phase;
            Vector3f center = new Vector3f(direction)
                .mul(shard.distance)
                .fma((float)Math.sin(drift) * shard.driftRadius, basis.right)
                .fma((float)Math.cos(drift * 0.67F) * shard.driftRadius * 0.55F, basis.up);
            // Each shard gets a wide dim halo (2.65 × size at 0.24 alpha) and a tighter, brighter
            // one (1.28 × size at 0.34 alpha, colour × 1.45 capped at 1). A size of 0.5 gives half
            // sizes of 1.325 and 0.64.
            addBillboard(
                glowBuffer,
                matrix,
                center,
                basis.right,
                basis.up,
                shard.size * 2.65F,
                shard.red,
                shard.green,
                shard.blue,
                shard.alpha * 0.24F
            );
            addBillboard(
                glowBuffer,
                matrix,
                center,
                basis.right,
                basis.up,
                shard.size * 1.28F,
                Math.min(1.0F, shard.red * 1.45F),
                Math.min(1.0F, shard.green * 1.45F),
                Math.min(1.0F, shard.blue * 1.45F),
                shard.alpha * 0.34F
            );
        }
        drawIfNotEmpty(glowBuffer);

        // The solid pass switches to an untextured shader and a TRIANGLES buffer in the other
        // vertex format. addShard emits six vertices, which is exactly two triangles per shard.
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (DebrisShard shard : DEBRIS) {
            Vector3f direction = new Vector3f(shard.x, shard.y, shard.z).normalize().rotateY(dayOrbitAngle);
            Basis basis = basis(direction);
            float drift = time * shard.driftSpeed + shard.phase;
            Vector3f center = new Vector3f(direction)
                .mul(shard.distance)
                .fma((float)Math.sin(drift) * shard.driftRadius, basis.right)
                .fma((float)Math.cos(drift * 0.67F) * shard.driftRadius * 0.55F, basis.up);
            // Each shard spins about all three axes at its own rates, offset by multiples of its
            // phase, so no two shards tumble in sync.
            Matrix4f shardMatrix = new Matrix4f(matrix)
                .translate(center.x, center.y, center.z)
                .rotateY(time * shard.spinY + shard.phase)
                .rotateX(time * shard.spinX + shard.phase * 0.43F)
                .rotateZ(time * shard.spinZ + shard.phase * 0.71F);
            addShard(buffer, shardMatrix, shard.size, shard.red, shard.green, shard.blue, shard.alpha);
        }
        drawIfNotEmpty(buffer);
    }

    /**
     * Draws the fast drifting motes, each as a bright head followed by two fading ghosts, in one
     * QUADS buffer.
     */
    private static void renderCurrentMotes(Matrix4f matrix, float time, float dayOrbitAngle) {
        RenderSystem.setShader(GameRenderer::m_172820_);
        CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        BufferBuilder buffer = RenderBuffers.begin(Tesselator.m_85913_(), VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (CurrentMote mote : CURRENT_MOTES) {
            Vector3f direction = new Vector3f(mote.x, mote.y, mote.z).normalize().rotateY(dayOrbitAngle);
            Basis basis = basis(direction);
            // progress repeats from 0 to 1. Because createCurrentMotes sets speed to worldSpeed /
            // length, every mote moves along at its worldSpeed, whatever its length.
            float progress = positiveModulo(time * mote.speed + mote.phase, 1.0F);
            // Runs from −length/2 to +length/2 across one cycle, bowing by up to mote.curve at the
            // midpoint.
            float along = (progress - 0.5F) * mote.length;
            float curve = (float)Math.sin(progress * Math.PI) * mote.curve;
            Vector3f base = new Vector3f(direction)
                .mul(mote.distance)
                .fma(along, basis.right)
                .fma(curve, basis.up);
            // Zero at both ends of the cycle, which hides the jump when progress wraps from 1 back
            // to 0.
            float endpointFade = smoothStep(0.0F, 0.18F, progress) * (1.0F - smoothStep(0.78F, 1.0F, progress));
            // Each ghost sits 0.14 further back along −right and slightly bends the opposite way
            // from the curve, following the mote's path.
            for (int trail = 0; trail < 3; trail++) {
                float back = trail * 0.14F;
                Vector3f point = new Vector3f(base)
                    .fma(-back, basis.right)
                    .fma(-(float)Math.sin(progress * Math.PI) * back * 0.18F, basis.up);
                // The alpha factors are 1, 0.71 and 0.42. The head is drawn as a glowing star at
                // ×1.45, and the ghosts as plain sprites at ×1.28 with half sizes of 0.95 and 0.78
                // times the mote size.
                float trailAlpha = mote.alpha * endpointFade * (1.0F - trail * 0.29F);
                if (trail == 0) {
                    addGlowingStar(
                        buffer,
                        matrix,
                        point,
                        basis.right,
                        basis.up,
                        mote.size * 1.22F,
                        0.48F,
                        0.66F,
                        0.90F,
                        trailAlpha * 1.45F
                    );
                } else {
                    addBillboard(
                        buffer,
                        matrix,
                        point,
                        basis.right,
                        basis.up,
                        mote.size * (1.12F - trail * 0.17F),
                        0.48F,
                        0.66F,
                        0.90F,
                        trailAlpha * 1.28F
                    );
                }
            }
        }
        drawIfNotEmpty(buffer);
    }

    /**
     * Rolls a basis within its own plane by rotation radians, giving right·cos + up·sin and up·cos
     * − right·sin. Both axes stay unit length and perpendicular, and rotation 0 returns copies of
     * the input axes.
     */
    private static Basis rotateBasis(Basis basis, float rotation) {
        float cos = (float)Math.cos(rotation);
        float sin = (float)Math.sin(rotation);
        return new Basis(
            new Vector3f(basis.right).mul(cos).fma(sin, basis.up),
            new Vector3f(basis.up).mul(cos).fma(-sin, basis.right)
        );
    }

    /**
     * Appends three flat-coloured vertices. The caller's buffer must be in TRIANGLES mode for
     * these to form one face.
     */
    private static void triangle(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f first,
        Vector3f second,
        Vector3f third,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        VertexCompat.vertex(buffer, matrix, first.x, first.y, first.z)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, second.x, second.y, second.z)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, third.x, third.y, third.z)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
    }

    private static void addPlaneQuad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float minRight,
        float minUp,
        float maxRight,
        float maxUp,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        Vector3f lowerLeft = planePoint(center, basis, minRight, minUp);
        Vector3f lowerRight = planePoint(center, basis, maxRight, minUp);
        Vector3f upperRight = planePoint(center, basis, maxRight, maxUp);
        Vector3f upperLeft = planePoint(center, basis, minRight, maxUp);
        triangle(buffer, matrix, lowerLeft, lowerRight, upperRight, red, green, blue, alpha);
        triangle(buffer, matrix, lowerLeft, upperRight, upperLeft, red, green, blue, alpha);
    }

    private static void addBrokenEllipse(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float horizontalRadius,
        float verticalRadius,
        float rotation,
        float red,
        float green,
        float blue,
        float alpha,
        int segments,
        int gapEvery
    ) {
        float cos = (float)Math.cos(rotation);
        float sin = (float)Math.sin(rotation);
        Vector3f right = new Vector3f(basis.right).mul(cos).fma(sin, basis.up);
        Vector3f up = new Vector3f(basis.up).mul(cos).fma(-sin, basis.right);
        Basis rotated = new Basis(right, up);
        for (int segment = 0; segment < segments; segment++) {
            if ((segment + 2) % gapEvery == 0) {
                continue;
            }
            float a0 = TAU * segment / segments;
            float a1 = TAU * (segment + 1) / segments;
            line(
                buffer,
                matrix,
                planePoint(center, rotated, (float)Math.cos(a0) * horizontalRadius, (float)Math.sin(a0) * verticalRadius),
                planePoint(center, rotated, (float)Math.cos(a1) * horizontalRadius, (float)Math.sin(a1) * verticalRadius),
                red,
                green,
                blue,
                alpha
            );
        }
    }

    /**
     * Emits two triangles in the matrix's local space: a long sliver from about −0.74 to +0.86
     * along X, and a shorter one tilted out of the plane. Each vertex gets a different shade
     * factor, which fakes lighting without normals.
     */
    private static void addShard(
        BufferBuilder buffer,
        Matrix4f matrix,
        float size,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        VertexCompat.vertex(buffer, matrix, -size * 0.74F, -size * 0.22F, 0.0F)
            .m_85950_(red * 0.66F, green * 0.66F, blue * 0.72F, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, size * 0.86F, 0.0F, 0.0F)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, -size * 0.31F, size * 0.30F, size * 0.18F)
            .m_85950_(red * 0.82F, green * 0.82F, blue, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, -size * 0.54F, 0.0F, -size * 0.13F)
            .m_85950_(red * 0.58F, green * 0.58F, blue * 0.68F, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, size * 0.70F, size * 0.13F, 0.0F)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, -size * 0.17F, -size * 0.34F, size * 0.19F)
            .m_85950_(red * 0.76F, green * 0.76F, blue * 0.94F, alpha)
            .m_5752_();
    }

    private static void addRock(
        BufferBuilder buffer,
        Matrix4f matrix,
        float size,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        Vector3f top = new Vector3f(0.08F, 0.73F, -0.05F).mul(size);
        Vector3f bottom = new Vector3f(-0.10F, -0.62F, 0.08F).mul(size);
        Vector3f left = new Vector3f(-0.91F, -0.05F, 0.02F).mul(size);
        Vector3f right = new Vector3f(0.79F, 0.09F, -0.04F).mul(size);
        Vector3f front = new Vector3f(0.02F, 0.04F, 0.68F).mul(size);
        Vector3f back = new Vector3f(-0.04F, -0.07F, -0.57F).mul(size);
        rockFace(buffer, matrix, top, front, right, red * 1.16F, green * 1.18F, blue * 1.24F, alpha);
        rockFace(buffer, matrix, top, left, front, red * 0.98F, green * 1.00F, blue * 1.08F, alpha);
        rockFace(buffer, matrix, top, back, left, red * 0.73F, green * 0.75F, blue * 0.84F, alpha);
        rockFace(buffer, matrix, top, right, back, red * 0.83F, green * 0.85F, blue * 0.92F, alpha);
        rockFace(buffer, matrix, bottom, right, front, red * 0.70F, green * 0.72F, blue * 0.79F, alpha);
        rockFace(buffer, matrix, bottom, front, left, red * 0.62F, green * 0.64F, blue * 0.72F, alpha);
        rockFace(buffer, matrix, bottom, left, back, red * 0.42F, green * 0.44F, blue * 0.52F, alpha);
        rockFace(buffer, matrix, bottom, back, right, red * 0.50F, green * 0.52F, blue * 0.60F, alpha);
    }

    private static void rockFace(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f first,
        Vector3f second,
        Vector3f third,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        triangle(buffer, matrix, first, second, third, Math.min(1.0F, red), Math.min(1.0F, green), Math.min(1.0F, blue), alpha);
    }

    /**
     * A square billboard: addBillboardRect with equal half width and half height.
     */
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
        float alpha
    ) {
        addBillboardRect(buffer, matrix, center, right, up, size, size, red, green, blue, alpha);
    }

    /**
     * Selects the bloom shader when custom core shaders are allowed and one exists. Otherwise it
     * falls back to the vanilla shader with STAR_GLOW bound to slot 0. The custom path binds no
     * texture.
     */
    private static void selectBloomShader() {
        if (ShaderPackCompatibility.useCustomCoreShaders() && CosmicVoidSkyShaders.bloomShader() != null) {
            RenderSystem.setShader(CosmicVoidSkyShaders::bloomShader);
        } else {
            RenderSystem.setShader(GameRenderer::m_172820_);
            CosmicVoidTextureFiltering.bind(0, STAR_GLOW);
        }
    }

    /**
     * Triangulates a flat disc whose vertices carry hemisphere texture coordinates, so an
     * equirectangular texture reads as a lit sphere without any depth. The buffer must be in
     * TRIANGLES mode.
     */
    private static void addCompatibleSphere(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float halfSize,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        for (int ring = 1; ring <= COMPATIBILITY_SPHERE_RINGS; ring++) {
            // Ring radii are fractions of the disc from 0 to 1. Ring 3, for example, spans 0.25 to
            // 0.375.
            float innerRadius = (ring - 1) / (float)COMPATIBILITY_SPHERE_RINGS;
            float outerRadius = ring / (float)COMPATIBILITY_SPHERE_RINGS;
            for (int segment = 0; segment < COMPATIBILITY_SPHERE_SEGMENTS; segment++) {
                float angle0 = TAU * segment / COMPATIBILITY_SPHERE_SEGMENTS;
                float angle1 = TAU * (segment + 1) / COMPATIBILITY_SPHERE_SEGMENTS;
                // The innermost ring is a fan of triangles meeting at the centre, since its inner
                // edge collapses to a single point.
                if (ring == 1) {
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, 0.0F, 0.0F, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle0, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle1, red, green, blue, alpha);
                } else {
                    // Every other ring cell is split into two triangles along its inner-angle0 to
                    // outer-angle1 diagonal.
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, innerRadius, angle0, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle0, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle1, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, innerRadius, angle0, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, outerRadius, angle1, red, green, blue, alpha);
                    addCompatibleSphereVertex(buffer, matrix, center, basis, halfSize, innerRadius, angle1, red, green, blue, alpha);
                }
            }
        }
    }

    /**
     * Places one disc vertex and derives its texture coordinate from the matching point on a unit
     * hemisphere facing the viewer.
     */
    private static void addCompatibleSphereVertex(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f center,
        Basis basis,
        float halfSize,
        float radius,
        float angle,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        float normalX = radius * (float)Math.cos(angle);
        float normalY = radius * (float)Math.sin(angle);
        // The hemisphere's depth component: 1 at the centre and 0 at the rim. It is clamped so
        // rounding at a radius of 1 cannot take a square root of a negative number.
        float normalZ = (float)Math.sqrt(Math.max(0.0F, 1.0F - radius * radius));
        // The drawn disc is slightly smaller than halfSize, at 94%.
        float bodyRadius = halfSize * 0.94F;
        Vector3f point = new Vector3f(center)
            .fma(normalX * bodyRadius, basis.right)
            .fma(normalY * bodyRadius, basis.up);
        // u comes from the angle in the X–Z plane and v from the latitude. The centre (normal 0,
        // 0, 1) gives u = 0.75, v = 0.5. The rim at angle 0 gives u = 0.5, and at angle π gives u
        // = 1.0. The top rim gives v = 0. The visible face therefore shows the half of the texture
        // between u 0.5 and 1.
        float u = 0.5F + (float)Math.atan2(normalZ, normalX) / TAU;
        float v = 0.5F - (float)Math.asin(normalY) / (float)Math.PI;
        VertexCompat.vertex(buffer, matrix, point.x, point.y, point.z)
            .m_7421_(u, v)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
    }

    /**
     * Appends a rectangle centred on center, spanning ±halfWidth along right and ±halfHeight along
     * up. Callers may pass shader parameters rather than a real colour in red, green, blue and
     * alpha.
     */
    private static void addBillboardRect(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f center,
        Vector3f right,
        Vector3f up,
        float halfWidth,
        float halfHeight,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        Vector3f lowerLeft = new Vector3f(center).fma(-halfWidth, right).fma(-halfHeight, up);
        Vector3f lowerRight = new Vector3f(center).fma(halfWidth, right).fma(-halfHeight, up);
        Vector3f upperRight = new Vector3f(center).fma(halfWidth, right).fma(halfHeight, up);
        Vector3f upperLeft = new Vector3f(center).fma(-halfWidth, right).fma(halfHeight, up);
        // Corners are emitted lower-left, lower-right, upper-right, upper-left, with v = 1 on the
        // lower edge and v = 0 on the upper edge. A QUADS buffer reads each group of four as one
        // face.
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

    /**
     * Appends a curved ribbon from tail to head through CosmicTrailGeometry, into whatever buffer
     * and mode the caller opened.
     */
    private static void addTrailRibbon(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f tail,
        Vector3f head,
        float halfWidth,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        CosmicTrailGeometry.addCurvedRibbon(buffer, matrix, tail, head, halfWidth, red, green, blue, alpha);
    }

    /**
     * Stacks three concentric sprites: a tinted halo at 3.8 × size and 0.43 alpha, a body at 1.96
     * × size and 0.82 alpha, and a near-white core at 0.56 × size with alpha × 2.2 capped at 1. An
     * alpha of 0.5 gives 0.215, 0.41 and 1.0.
     */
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
        float alpha
    ) {
        addBillboard(buffer, matrix, center, right, up, size * 3.8F, red * 0.68F, green * 0.75F, blue, alpha * 0.43F);
        addBillboard(buffer, matrix, center, right, up, size * 1.96F, red, green, blue, alpha * 0.82F);
        addBillboard(buffer, matrix, center, right, up, size * 0.56F, 1.0F, 0.99F, 1.0F, Math.min(1.0F, alpha * 2.2F));
    }

    private static void line(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vector3f start,
        Vector3f end,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        VertexCompat.vertex(buffer, matrix, start.x, start.y, start.z)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
        VertexCompat.vertex(buffer, matrix, end.x, end.y, end.z)
            .m_85950_(red, green, blue, alpha)
            .m_5752_();
    }

    /**
     * Finishes the buffer and uploads the mesh only when m_231168_ returns non-null. A pass that
     * appended nothing therefore issues no draw.
     */
    private static void drawIfNotEmpty(BufferBuilder buffer) {
        BufferBuilder.RenderedBuffer mesh = buffer.m_231168_();
        if (mesh != null) {
            BufferUploader.m_231202_(mesh);
        }
    }

    /**
     * Returns center + right × basis.right + up × basis.up, a point on the plane spanned by the
     * basis.
     */
    private static Vector3f planePoint(Vector3f center, Basis basis, float right, float up) {
        return new Vector3f(center).fma(right, basis.right).fma(up, basis.up);
    }

    /**
     * Builds two unit axes perpendicular to direction, used to lay sprites and offsets in the
     * plane facing the viewer. For direction (0, 1, 0), this gives right (0, 0, −1) and up (1, 0,
     * 0).
     */
    private static Basis basis(Vector3f direction) {
        // Switches the reference to +X when the direction is within about 28 degrees of vertical,
        // because a cross product with a nearly parallel +Y would collapse towards zero and
        // normalise badly.
        Vector3f reference = Math.abs(direction.y) > 0.88F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f right = direction.cross(reference, new Vector3f()).normalize();
        Vector3f up = right.cross(direction, new Vector3f()).normalize();
        return new Basis(right, up);
    }

    /**
     * The standard Hermite ease: clamps to [0, 1] between the two edges, then applies 3x² − 2x³. A
     * value halfway between the edges returns 0.5.
     */
    private static float smoothStep(float edge0, float edge1, float value) {
        float x = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Java's % keeps the dividend's sign, so negative results are shifted up into [0, modulus).
     * For example, −250 with a modulus of 1800 gives 1550.
     */
    private static float positiveModulo(float value, float modulus) {
        float result = value % modulus;
        return result < 0.0F ? result + modulus : result;
    }

    /**
     * A sine hash that returns the fractional part, in [0, 1). The same seed always gives the same
     * result, which keeps each comet or silhouette event repeatable.
     */
    private static float pseudoRandom(float seed) {
        double value = Math.sin(seed * 12.9898 + 78.233) * 43758.5453;
        return (float)(value - Math.floor(value));
    }

    /**
     * Builds four nebula sheets, each with a fixed colour from the table and random placement,
     * size, alpha and motion.
     */
    private static List<NebulaSheet> createNebulaSheets() {
        // The fixed seed reproduces the same nebula layout on every run.
        Random random = new Random(5639987042470413644L);
        List<NebulaSheet> sheets = new ArrayList<>();
        float[][] colors = {
            {0.17F, 0.22F, 0.38F},
            {0.25F, 0.14F, 0.34F},
            {0.12F, 0.27F, 0.32F},
            {0.28F, 0.22F, 0.30F}
        };
        for (int index = 0; index < 4; index++) {
            // Base yaws of 0.42, 1.89, 3.36 and 4.83 radians, plus up to 0.24 of jitter, spread
            // the sheets around the sky. Pitch stays within ±0.52.
            Vector3f direction = direction(0.42F + index * 1.47F + random.nextFloat() * 0.24F, -0.52F + random.nextFloat() * 1.04F);
            // Java evaluates arguments left to right, so the order of the nextFloat calls here
            // decides which random value feeds each field. Reordering or inserting a call changes
            // the whole layout.
            sheets.add(new NebulaSheet(
                direction.x,
                direction.y,
                direction.z,
                126.0F + random.nextFloat() * 54.0F,
                42.0F + random.nextFloat() * 24.0F,
                17.0F + random.nextFloat() * 15.0F,
                0.018F + random.nextFloat() * 0.036F,
                (random.nextFloat() - 0.5F) * 0.000018F,
                0.000018F + random.nextFloat() * 0.000027F,
                1.8F + random.nextFloat() * 2.4F,
                colors[index][0],
                colors[index][1],
                colors[index][2],
                random.nextFloat() * TAU
            ));
        }
        return List.copyOf(sheets);
    }

    /**
     * Lists the nine distant bodies at fixed yaws and pitches on the shared PLANET_DISTANCE shell.
     * Only Saturn and Uranus use ringedPlanet.
     */
    private static List<DistantPlanet> createDistantPlanets() {
        return List.of(
            distantPlanet(MERCURY, 5.207F, 0.100F, PLANET_DISTANCE, 2.04F, -0.12F, 0.11F, 0.72F, 0.16F, 0.02F),
            distantPlanet(VENUS, 4.920F, -0.050F, PLANET_DISTANCE, 2.94F, 0.16F, 0.34F, 0.22F, 0.34F, 0.03F),
            distantPlanet(MOON, 4.665F, 0.045F, PLANET_DISTANCE, 1.78F, -0.24F, 0.57F, 0.62F, 0.16F, 0.01F),
            distantPlanet(MARS, 4.414F, 0.030F, PLANET_DISTANCE, 2.33F, 0.09F, 0.72F, 0.67F, 0.22F, 0.02F),
            distantPlanet(JUPITER, 3.223F, -0.020F, PLANET_DISTANCE, 7.82F, -0.08F, 0.28F, 0.88F, 0.30F, 0.03F),
            ringedPlanet(SATURN, SATURN_RING, 2.522F, 0.040F, PLANET_DISTANCE, 7.27F, 0.13F, 0.44F, 0.75F, 0.24F, 0.03F, 1.13F, 2.36F, 0.30F, -0.19F, 0.92F),
            ringedPlanet(URANUS, URANUS_RING, 1.661F, -0.010F, PLANET_DISTANCE, 5.21F, -0.31F, 0.83F, 0.40F, 0.40F, 0.03F, 1.24F, 2.06F, 0.22F, 0.72F, 0.82F),
            distantPlanet(NEPTUNE, 1.090F, 0.030F, PLANET_DISTANCE, 5.15F, 0.21F, 0.66F, 0.56F, 0.48F, 0.03F),
            distantPlanet(SUN, 5.920F, -0.040F, PLANET_DISTANCE, 19.61F, -0.06F, 0.91F, 0.93F, 1.0F, 1.0F)
        );
    }

    /**
     * Builds a ringless body. Its ring texture is null and its ring fields are 0, and
     * renderDistantPlanets checks the null texture to skip rings.
     */
    private static DistantPlanet distantPlanet(
        ResourceLocation texture,
        float yaw,
        float pitch,
        float distance,
        float halfSize,
        float rotation,
        float texturePhase,
        float rotationSpeed,
        float edgeGlow,
        float emissive
    ) {
        Vector3f direction = direction(yaw, pitch);
        // texturePhase also seeds the drift. Mercury's 0.11 gives a driftSpeed of about
        // 0.00000422, a driftRadius of about 0.31 and a phase of about 0.69 radians.
        return new DistantPlanet(
            direction.x,
            direction.y,
            direction.z,
            distance,
            halfSize,
            rotation,
            0.000004F + texturePhase * 0.000002F,
            0.28F + texturePhase * 0.25F,
            texturePhase * TAU,
            texture,
            null,
            texturePhase,
            rotationSpeed,
            edgeGlow,
            emissive,
            0.0F,
            0.0F,
            0.0F,
            0.0F,
            0.0F
        );
    }

    /**
     * Builds a body with a ring, deriving drift from texturePhase exactly as distantPlanet does,
     * then adding the ring texture, radii, flatten, roll and alpha.
     */
    private static DistantPlanet ringedPlanet(
        ResourceLocation texture,
        ResourceLocation ringTexture,
        float yaw,
        float pitch,
        float distance,
        float halfSize,
        float rotation,
        float texturePhase,
        float rotationSpeed,
        float edgeGlow,
        float emissive,
        float ringInnerScale,
        float ringOuterScale,
        float ringFlatten,
        float ringRotation,
        float ringAlpha
    ) {
        Vector3f direction = direction(yaw, pitch);
        return new DistantPlanet(
            direction.x,
            direction.y,
            direction.z,
            distance,
            halfSize,
            rotation,
            0.000004F + texturePhase * 0.000002F,
            0.28F + texturePhase * 0.25F,
            texturePhase * TAU,
            texture,
            ringTexture,
            texturePhase,
            rotationSpeed,
            edgeGlow,
            emissive,
            ringInnerScale,
            ringOuterScale,
            ringFlatten,
            ringRotation,
            ringAlpha
        );
    }

    private static List<DistantRelic> createDistantRelics() {
        Random random = new Random(5928228362049179465L);
        List<DistantRelic> relics = new ArrayList<>();
        float[][] colors = {
            {0.56F, 0.61F, 0.78F},
            {0.43F, 0.25F, 0.70F},
            {0.54F, 0.45F, 0.30F},
            {0.30F, 0.25F, 0.45F},
            {0.69F, 0.52F, 0.25F}
        };
        for (int kind = 0; kind < 5; kind++) {
            Vector3f direction = direction(0.78F + kind * 1.13F + random.nextFloat() * 0.30F, -0.58F + random.nextFloat() * 1.16F);
            relics.add(new DistantRelic(
                direction.x,
                direction.y,
                direction.z,
                148.0F + random.nextFloat() * 96.0F,
                6.20F + random.nextFloat() * 7.40F,
                0.46F + random.nextFloat() * 0.22F,
                (random.nextFloat() - 0.5F) * 0.000034F,
                0.000018F + random.nextFloat() * 0.000032F,
                0.55F + random.nextFloat() * 1.25F,
                colors[kind][0],
                colors[kind][1],
                colors[kind][2],
                random.nextFloat() * TAU,
                kind
            ));
        }
        return List.copyOf(relics);
    }

    private static List<PlanetAsteroid> createPlanetAsteroids() {
        Random random = new Random(4707198692242704708L);
        List<PlanetAsteroid> asteroids = new ArrayList<>();
        for (int index = 0; index < 104; index++) {
            float radius = 36.0F + random.nextFloat() * 25.0F;
            float size = 0.22F + (float)Math.pow(random.nextFloat(), 2.15) * 2.55F;
            if (index % 31 == 0) {
                size += 2.70F + random.nextFloat() * 2.20F;
            }
            float warmth = random.nextFloat();
            asteroids.add(new PlanetAsteroid(
                random.nextFloat() * TAU,
                radius,
                (random.nextFloat() - 0.5F) * (2.20F + radius * 0.035F),
                (random.nextFloat() - 0.5F) * 2.60F,
                size,
                0.000040F + random.nextFloat() * 0.000050F,
                (random.nextFloat() - 0.5F) * 0.0017F,
                (random.nextFloat() - 0.5F) * 0.0019F,
                (random.nextFloat() - 0.5F) * 0.0015F,
                0.18F + warmth * 0.10F,
                0.19F + warmth * 0.08F,
                0.23F + warmth * 0.07F,
                0.72F + random.nextFloat() * 0.25F,
                random.nextFloat() * TAU
            ));
        }
        return List.copyOf(asteroids);
    }

    /**
     * Builds nine clusters of 10 to 18 stars each. nextInt(9) adds 0 to 8 stars per cluster, for
     * 90 to 162 stars in all.
     */
    private static List<StarCluster> createStarClusters() {
        Random random = new Random(6004496024763913555L);
        List<StarCluster> clusters = new ArrayList<>();
        for (int clusterIndex = 0; clusterIndex < 9; clusterIndex++) {
            float yaw = random.nextFloat() * TAU;
            float pitch = -0.70F + random.nextFloat() * 1.40F;
            Vector3f direction = direction(yaw, pitch);
            List<ClusterStar> stars = new ArrayList<>();
            int count = 10 + random.nextInt(9);
            for (int starIndex = 0; starIndex < count; starIndex++) {
                float angle = random.nextFloat() * TAU;
                // Taking the square root of a uniform value spreads stars evenly over the disc's
                // area instead of bunching them at the centre. The y offset below is then squashed
                // to 38–80%, flattening each cluster into an ellipse.
                float radius = (float)Math.sqrt(random.nextFloat()) * (1.30F + random.nextFloat() * 1.30F);
                stars.add(new ClusterStar(
                    (float)Math.cos(angle) * radius,
                    (float)Math.sin(angle) * radius * (0.38F + random.nextFloat() * 0.42F),
                    0.04F + random.nextFloat() * 0.16F,
                    0.009F + random.nextFloat() * 0.018F,
                    random.nextFloat() * TAU
                ));
            }
            clusters.add(new StarCluster(
                direction.x,
                direction.y,
                direction.z,
                55.0F + random.nextFloat() * 14.0F,
                0.26F + random.nextFloat() * 0.20F,
                0.0012F + random.nextFloat() * 0.0012F,
                0.0010F + random.nextFloat() * 0.0008F,
                0.42F + random.nextFloat() * 0.62F,
                random.nextFloat() * TAU,
                List.copyOf(stars)
            ));
        }
        return List.copyOf(clusters);
    }

    /**
     * Builds 14 debris shards between 22 and 54 units away, which puts them in the closest layers.
     */
    private static List<DebrisShard> createDebris() {
        Random random = new Random(6219270167973937746L);
        List<DebrisShard> shards = new ArrayList<>();
        for (int index = 0; index < 14; index++) {
            float yaw = random.nextFloat() * TAU;
            float pitch = -0.82F + random.nextFloat() * 1.52F;
            Vector3f direction = direction(yaw, pitch);
            // Indices 0, 6 and 12 make three pale shards that are larger, lighter and grey-blue.
            // The rest are small and dark violet.
            boolean pale = index % 6 == 0;
            shards.add(new DebrisShard(
                direction.x,
                direction.y,
                direction.z,
                22.0F + random.nextFloat() * 32.0F,
                0.22F + random.nextFloat() * (pale ? 0.88F : 0.60F),
                0.21F + random.nextFloat() * 0.43F,
                0.00035F + random.nextFloat() * 0.00075F,
                0.0008F + random.nextFloat() * 0.0018F,
                (random.nextFloat() - 0.5F) * 0.0020F,
                (random.nextFloat() - 0.5F) * 0.0017F,
                pale ? 0.48F : 0.16F,
                pale ? 0.47F : 0.10F,
                pale ? 0.58F : 0.25F,
                pale ? 0.40F : 0.34F,
                random.nextFloat() * TAU
            ));
        }
        return List.copyOf(shards);
    }

    /**
     * Builds 120 motes in 12 patches of 10. Each mote is jittered by up to ±0.095 in yaw and ±0.07
     * in pitch around its patch, so the motes flow in streams.
     */
    private static List<CurrentMote> createCurrentMotes() {
        Random random = new Random(4851874686865134675L);
        List<CurrentMote> motes = new ArrayList<>();
        for (int patch = 0; patch < 12; patch++) {
            float patchYaw = random.nextFloat() * TAU;
            float patchPitch = -0.78F + random.nextFloat() * 1.46F;
            for (int index = 0; index < 10; index++) {
                Vector3f direction = direction(
                    patchYaw + (random.nextFloat() - 0.5F) * 0.19F,
                    patchPitch + (random.nextFloat() - 0.5F) * 0.14F
                );
                float length = 25.0F + random.nextFloat() * 80.0F;
                // Dividing by length makes the cycle rate per length. For example, a length of 50
                // and a worldSpeed of 0.02 give a speed of 0.0004, so one cycle takes 2500 time
                // units while moving 0.02 units per time unit.
                float worldSpeed = 0.005F + random.nextFloat() * 0.025F;
                motes.add(new CurrentMote(
                    direction.x,
                    direction.y,
                    direction.z,
                    40.0F + random.nextFloat() * 210.0F,
                    length,
                    (random.nextFloat() - 0.5F) * 24.0F,
                    worldSpeed / length,
                    0.05F + random.nextFloat() * 0.25F,
                    0.15F + random.nextFloat() * 0.50F,
                    random.nextFloat()
                ));
            }
        }
        return List.copyOf(motes);
    }

    /**
     * Converts yaw and pitch in radians to a unit vector with y = sin(pitch), with yaw turning
     * from +X towards +Z. direction(0, 0) is (1, 0, 0) and direction(π/2, 0) is (0, 0, 1).
     */
    private static Vector3f direction(float yaw, float pitch) {
        float cosPitch = (float)Math.cos(pitch);
        return new Vector3f(
            cosPitch * (float)Math.cos(yaw),
            (float)Math.sin(pitch),
            cosPitch * (float)Math.sin(yaw)
        );
    }

    /**
     * Resolves a name to textures/environment/<name>.png under this mod's namespace.
     */
    private static ResourceLocation environmentTexture(String name) {
        return new ResourceLocation(
            "immortal_cultivation_mod",
            "textures/environment/" + name + ".png"
        );
    }

    /**
     * Two perpendicular unit axes spanning the plane that faces back along a view direction, as
     * produced by basis or rotateBasis.
     */
    private record Basis(Vector3f right, Vector3f up) {
    }

    /**
     * A nebula sheet paired with its precomputed normalised direction and basis.
     */
    private record NebulaFrame(NebulaSheet sheet, Vector3f direction, Basis basis) {
    }

    /**
     * Parameters for one nebula sheet. x, y and z form an unnormalised direction, rotationSpeed
     * spins it in its plane, and driftSpeed and driftRadius drive its wobble.
     */
    private record NebulaSheet(
        float x,
        float y,
        float z,
        float distance,
        float halfWidth,
        float halfHeight,
        float alpha,
        float rotationSpeed,
        float driftSpeed,
        float driftRadius,
        float red,
        float green,
        float blue,
        float phase
    ) {
    }

    /**
     * Parameters for one debris shard. Drift moves its centre, and spinX, spinY and spinZ are
     * per-axis tumble rates applied after it is placed.
     */
    private record DebrisShard(
        float x,
        float y,
        float z,
        float distance,
        float size,
        float driftRadius,
        float driftSpeed,
        float spinX,
        float spinY,
        float spinZ,
        float red,
        float green,
        float blue,
        float alpha,
        float phase
    ) {
    }

    /**
     * Parameters for one mote. speed is in cycles per time unit and phase is a starting progress
     * in [0, 1).
     */
    private record CurrentMote(
        float x,
        float y,
        float z,
        float distance,
        float length,
        float curve,
        float speed,
        float size,
        float alpha,
        float phase
    ) {
    }

    /**
     * Parameters for one distant body. ringTexture is null when the body has no ring, and in that
     * case the ring scales, flatten, roll and alpha are unused.
     */
    private record DistantPlanet(
        float x,
        float y,
        float z,
        float distance,
        float halfSize,
        float rotation,
        float driftSpeed,
        float driftRadius,
        float phase,
        ResourceLocation texture,
        ResourceLocation ringTexture,
        float texturePhase,
        float rotationSpeed,
        float edgeGlow,
        float emissive,
        float ringInnerScale,
        float ringOuterScale,
        float ringFlatten,
        float ringRotation,
        float ringAlpha
    ) {
    }

    private record DistantRelic(
        float x,
        float y,
        float z,
        float distance,
        float size,
        float alpha,
        float rotationSpeed,
        float driftSpeed,
        float driftRadius,
        float red,
        float green,
        float blue,
        float phase,
        int kind
    ) {
    }

    private record PlanetAsteroid(
        float angle,
        float radius,
        float height,
        float depthOffset,
        float size,
        float orbitSpeed,
        float spinX,
        float spinY,
        float spinZ,
        float red,
        float green,
        float blue,
        float alpha,
        float phase
    ) {
    }

    /**
     * A cluster's centre and basis at one orbit angle, so the current and previous trail positions
     * can share the same star offsets.
     */
    private record StarClusterFrame(Vector3f center, Basis basis) {
    }

    /**
     * A cluster's direction, distance, drift and fade parameters, plus its fixed list of stars.
     */
    private record StarCluster(
        float x,
        float y,
        float z,
        float distance,
        float alpha,
        float fadeSpeed,
        float driftSpeed,
        float driftRadius,
        float phase,
        List<ClusterStar> stars
    ) {
    }

    /**
     * One star's offset within its cluster plane, along with its size, twinkle rate and phase.
     */
    private record ClusterStar(float offsetX, float offsetY, float size, float twinkleSpeed, float phase) {
    }
}
