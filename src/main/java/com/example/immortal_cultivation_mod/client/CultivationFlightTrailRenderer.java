/*
 * Draws glowing flight wakes behind entities on the client, from trail payloads the server sends.
 * accept creates or refreshes a Wake keyed by UUID. Each end-of-tick pass samples the entity's
 * anchor into the wake's CultivationFlightTrail and drops dead or faded wakes. captureBody records
 * a body anchor from the player model during the frame counted by beginFrame. render then draws
 * the nearest drawable wakes after particles. All state is static and is cleared by useLevel when
 * the client level changes. shouldHidePlayer uses the same drawable test and distance order as
 * render, so it agrees with which wakes are drawn.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.forgecompat.FlightTrailAnchor;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(
    modid = "immortal_cultivation_mod",
    value = Dist.CLIENT
)
public final class CultivationFlightTrailRenderer {
    /**
     * Caps how many wakes WAKES may hold; once full, new UUIDs are rejected in accept, but
     * existing wakes still update.
     */
    private static final int MAX_TRAILS = 64;
    /**
     * render draws at most this many of the nearest drawable wakes, and shouldHidePlayer uses the
     * same limit.
     */
    private static final int MAX_VISIBLE_TRAILS = 24;
    /**
     * Squared distance of 144 blocks (20736), compared against squared entity distance to the
     * camera.
     */
    private static final double DRAW_DISTANCE_SQUARED = 144.0 * 144.0;
    private static final Map<UUID, Wake> WAKES = new HashMap<>();
    /**
     * Level the current WAKES belong to; any change, including to null, empties the map.
     */
    private static ClientLevel world;
    /**
     * Reset at each render and summed from the quad counts FilamentVfx returns, for the
     * renderedQuads() getter.
     */
    private static int renderedQuads;
    /**
     * Bumped at the start of each render tick; bodyFrame is compared to it so a captured body
     * position is used only in the frame it was taken.
     */
    private static long renderFrame;

    private static final RenderType GLOW = FilamentVfx.TYPE;

    /**
     * Per-entity wake: the sampled path, reusable per-point buffers for draw, and the latest
     * payload values.
     */
    private static final class Wake {
        final UUID uuid;
        final CultivationFlightTrail path = new CultivationFlightTrail();
        /**
         * draw writes index i for every center point, so a path can hold at most 43 points for
         * these buffers.
         */
        final Vec3[] sides = new Vec3[43];
        final Vec3[] ups = new Vec3[43];
        final Vec3[] line = new Vec3[43];
        final double[] distances = new double[43];
        final double[] radii = new double[43];
        int entityId;
        int color;
        float strength;
        /**
         * Game time until which the wake counts as active; each payload pushes it 12 ticks ahead.
         */
        long until;
        boolean active;
        /**
         * Offset from the interpolated entity position to the captured body point, learned in
         * draw; null until the first capture, so anchor falls back to a height-based offset.
         */
        Vec3 bodyOffset;
        Vector3f bodyEye;
        /**
         * Starts at -1, which renderFrame (0 and rising) never equals, so no capture is used
         * before one is recorded.
         */
        long bodyFrame = -1L;

        Wake(UUID uuid) {
            this.uuid = uuid;
        }
    }

    private CultivationFlightTrailRenderer() {
    }

    /**
     * Every entry point calls this first, so WAKES never outlive the level their entity ids came
     * from; returns false when there is no level.
     */
    private static boolean useLevel(ClientLevel level) {
        if (world != level) {
            WAKES.clear();
            world = level;
        }

        return level != null;
    }

    /**
     * Applies one trail payload. Payloads for another dimension, or with a non-finite strength,
     * are dropped.
     */
    public static void accept(CultivationFlightPayloads.Trail payload) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!useLevel(level)
            || !level.m_46472_().m_135782_().equals(payload.dimension())
            || !Float.isFinite(payload.strength())) {
            return;
        }

        Wake wake = WAKES.get(payload.uuid());
        if (wake == null) {
            // A zero or negative strength only stops an existing wake, so for an unknown UUID it
            // creates nothing.
            if (payload.strength() <= 0.0F || WAKES.size() >= MAX_TRAILS) {
                return;
            }

            wake = new Wake(payload.uuid());
            WAKES.put(payload.uuid(), wake);
        }

        wake.entityId = payload.entityId();
        // Keeps only the low 24 RGB bits; draw splits them into r, g and b.
        wake.color = payload.color() & 0xFF_FF_FF;
        wake.active = payload.strength() > 0.0F;
        if (wake.active) {
            // Strength is bounded to 0.4..1.7. A stop payload leaves the last strength in place
            // for the fading tail.
            wake.strength = Mth.m_14036_(
                payload.strength(),
                0.4F,
                1.7F
            );
        }

        // Refreshed even on a stop payload; if no payload arrives within 12 ticks, tick marks the
        // wake inactive.
        wake.until = level.m_46467_() + 12L;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at END only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (!useLevel(mc.f_91073_) || mc.m_91104_()) {
            return;
        }

        long now = world.m_46467_();
        // Removes a wake when its entity id no longer resolves, resolves to an entity with a
        // different UUID, or fails either entity check. Otherwise, while active and unexpired, it
        // samples the anchor at partial tick 1.0, the current position. An inactive wake is kept
        // until its trail opacity reaches 0, so the tail can fade out.
        WAKES.entrySet().removeIf(entry -> {
            Wake wake = entry.getValue();
            Entity entity = world.m_6815_(wake.entityId);
            if (entity == null
                || !entity.m_20148_().equals(wake.uuid)
                || !entity.m_6084_()
                || entity.m_20145_()) {
                return true;
            }

            if (wake.active && now < wake.until) {
                wake.path.sample(anchor(entity, 1.0F, wake), now);
            } else {
                wake.active = false;
            }
            wake.path.prune(now);
            return !wake.active && wake.path.opacity(now) <= 0.0F;
        });
    }

    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            renderFrame++;
        }
    }

    /**
     * Skipped in the shadow pass so the shadow camera's matrices do not replace the capture. Only
     * active wakes record it, and draw uses it only in the same frame.
     */
    public static void captureBody(Player player, PoseStack pose) {
        if (ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        Wake wake = WAKES.get(player.m_20148_());
        if (wake != null && wake.active) {
            wake.bodyEye = FlightTrailAnchor.capture(
                RenderSystem.getModelViewMatrix(),
                pose.m_85850_().m_252922_()
            );
            wake.bodyFrame = renderFrame;
        }
    }

    /**
     * Interpolates each axis by partialTick between the entity's f_19790_–f_19792_ fields and its
     * current coordinates.
     */
    private static Vec3 renderedPosition(Entity entity, float partialTick) {
        return new Vec3(
            Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
            Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
            Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
        );
    }

    /**
     * Without a captured offset the anchor sits at 0.48 of entity height; for a height of 1.8 that
     * is 0.864 above the position.
     */
    private static Vec3 anchor(Entity entity, float partialTick, Wake wake) {
        Vec3 offset = wake.bodyOffset != null
            ? wake.bodyOffset
            : new Vec3(0.0, entity.m_20206_() * 0.48, 0.0);
        return renderedPosition(entity, partialTick).m_82549_(offset);
    }

    /**
     * pointCount, trailCount and tint return 0 for unknown UUIDs.
     */
    public static int pointCount(UUID uuid) {
        Wake wake = WAKES.get(uuid);
        return wake == null ? 0 : wake.path.size();
    }

    public static int trailCount() {
        return WAKES.size();
    }

    public static int renderedQuads() {
        return renderedQuads;
    }

    public static int tint(UUID uuid) {
        Wake wake = WAKES.get(uuid);
        return wake == null ? 0 : wake.color;
    }

    /**
     * True only if the player's own wake will be drawn this frame. The wake must be active,
     * unexpired and drawable, with fewer than MAX_VISIBLE_TRAILS other drawable wakes ahead of it
     * in compareDistance order. This matches render's sort and limit, so the player is never
     * hidden while their wake is culled.
     */
    public static boolean shouldHidePlayer(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (world == null
            || world != mc.f_91073_
            || player.m_9236_() != world
            || !player.m_6084_()
            || player.m_20145_()
            || player.m_5833_()) {
            return false;
        }

        Wake wake = WAKES.get(player.m_20148_());
        long now = world.m_46467_();
        if (wake == null
            || wake.entityId != player.m_19879_()
            || !wake.active
            || now >= wake.until) {
            return false;
        }

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        float partialTick = mc.m_91296_();
        double time = now + partialTick;
        if (!drawable(wake, camera, time, partialTick)) {
            return false;
        }

        int closer = 0;
        for (Wake other : WAKES.values()) {
            if (other == wake || !drawable(other, camera, time, partialTick)) {
                continue;
            }

            // Only wakes that sort ahead count, and reaching the limit means render's limit cuts
            // this wake.
            if (compareDistance(other, wake, camera) < 0 && ++closer >= MAX_VISIBLE_TRAILS) {
                return false;
            }
        }
        return true;
    }

    /**
     * The entity must resolve to the same UUID, pass both entity checks and be within 144 blocks.
     * Then either an NPC aura applies, or the path must meet the current anchor, have at least 2
     * points, have opacity above 0 and show a visible segment. The live head is passed only while
     * active.
     */
    private static boolean drawable(
        Wake wake,
        Vec3 camera,
        double time,
        float partialTick
    ) {
        Entity entity = world.m_6815_(wake.entityId);
        return entity != null
            && entity.m_20148_().equals(wake.uuid)
            && entity.m_6084_()
            && !entity.m_20145_()
            && entity.m_20238_(camera) < DRAW_DISTANCE_SQUARED
            && (npcAura(wake, entity)
                || (wake.path.connectedTo(anchor(entity, 1.0F, wake))
                    && wake.path.size() > 1
                    && wake.path.opacity(time) > 0.0F
                    && wake.path.hasVisibleSegment(
                        wake.active ? anchor(entity, partialTick, wake) : null
                    )));
    }

    /**
     * NPC wakes that are active and unexpired count as drawable even without a usable path, so
     * they still get a halo.
     */
    private static boolean npcAura(Wake wake, Entity entity) {
        return entity instanceof CultivationNpc
            && wake.active
            && world.m_46467_() < wake.until;
    }

    /**
     * Ties on distance fall back to UUID order, so render and shouldHidePlayer see one fixed
     * order. It calls m_6815_ without a null check, so it is only used on wakes that passed
     * drawable.
     */
    private static int compareDistance(Wake first, Wake second, Vec3 camera) {
        int distance = Double.compare(
            world.m_6815_(first.entityId).m_20238_(camera),
            world.m_6815_(second.entityId).m_20238_(camera)
        );
        return distance != 0 ? distance : first.uuid.compareTo(second.uuid);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        // Reset before the early returns, so the count reads 0 on frames that draw nothing.
        renderedQuads = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (!useLevel(mc.f_91073_) || WAKES.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        float partialTick = event.getPartialTick();
        double time = world.m_46467_() + partialTick;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vertices = buffers.m_6299_(GLOW);
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        List<Wake> nearby = WAKES.values().stream()
            .filter(wake -> drawable(wake, camera, time, partialTick))
            .sorted((first, second) -> compareDistance(first, second, camera))
            .limit(MAX_VISIBLE_TRAILS)
            .toList();

        for (Wake wake : nearby) {
            draw(wake, vertices, matrix, camera, partialTick, time, event);
        }
        // Ends the GLOW batch so all wakes' quads are drawn at this stage.
        buffers.m_109912_(GLOW);
    }

    private static void draw(
        Wake wake,
        VertexConsumer vertices,
        Matrix4f matrix,
        Vec3 camera,
        float partialTick,
        double time,
        RenderLevelStageEvent event
    ) {
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = world.m_6815_(wake.entityId);
        Vec3 liveHead = anchor(entity, partialTick, wake);
        // When the model was captured this frame, the eye-space point is turned into a world
        // position by adding it to the camera. The offset is kept so ticks sample the same body
        // point. Non-finite results are ignored.
        if (wake.active
            && wake.bodyFrame == renderFrame
            && wake.bodyEye != null) {
            Vector3f relative = FlightTrailAnchor.cameraRelative(
                wake.bodyEye,
                RenderSystem.getModelViewMatrix(),
                matrix
            );
            Vec3 captured = camera.m_82520_(
                relative.x,
                relative.y,
                relative.z
            );
            if (CultivationFlightTrail.finite(captured)) {
                liveHead = captured;
                wake.bodyOffset = captured.m_82546_(renderedPosition(entity, partialTick));
            }
        }

        // The live head is appended only while active; a stopped wake draws just its stored
        // points.
        List<Vec3> centers = wake.path.points(wake.active ? liveHead : null);
        // An NPC aura whose path does not reach the entity collapses to one point, so only halos
        // are drawn and the size check below returns.
        if (npcAura(wake, entity)
            && !wake.path.connectedTo(anchor(entity, 1.0F, wake))) {
            centers = List.of(anchor(entity, partialTick, wake));
        }
        float fade = wake.path.opacity(time);
        float r = (wake.color >> 16 & 255) / 255.0F;
        float g = (wake.color >> 8 & 255) / 255.0F;
        float b = (wake.color & 255) / 255.0F;
        // The aura's alpha is 1 with no trail, otherwise 1 - fade, so it grows as the trail fades;
        // for fade 0.3 it is 0.7.
        if (npcAura(wake, entity)
            && (centers.size() < 2 || fade < 1.0F)) {
            Vec3 right = new Vec3(
                new Vector3f(1.0F, 0.0F, 0.0F).rotate(event.getCamera().m_253121_())
            );
            Vec3 up = new Vec3(
                new Vector3f(0.0F, 1.0F, 0.0F).rotate(event.getCamera().m_253121_())
            );
            Vec3 head = anchor(entity, partialTick, wake);
            float alpha = centers.size() < 2 ? 1.0F : 1.0F - fade;
            // A ±3.5% size pulse; sin(time*0.38) repeats about every 16.5 ticks.
            double pulse = 1.0 + Math.sin(time * 0.38) * 0.035;
            halo(vertices, matrix, head, camera, right, up,
                1.35 * pulse, r, g, b, alpha * 0.20F);
            halo(vertices, matrix, head, camera, right, up,
                0.68 * pulse, r, g, b, alpha * 0.55F);
            halo(vertices, matrix, head, camera, right, up,
                0.24, 1.0F, 1.0F, 1.0F, alpha * 0.95F);
        }
        if (centers.size() < 2 || fade <= 0.0F) {
            return;
        }

        boolean firstPerson = entity == mc.m_91288_()
            && mc.f_91066_.m_92176_().m_90612_();
        ParticleStatus quality =
            mc.f_91066_.m_231929_().m_231551_();
        // 12, 24 or 36 strands by particle setting, then capped at 12 beyond 64 blocks (4096
        // squared) and at 24 beyond 32 blocks (1024).
        int strands = quality == ParticleStatus.MINIMAL
            ? 12
            : quality == ParticleStatus.DECREASED ? 24 : 36;
        if (entity.m_20238_(camera)
            > 4096.0) {
            strands = Math.min(strands, 12);
        } else if (entity.m_20238_(camera)
            > 1024.0) {
            strands = Math.min(strands, 24);
        }

        int n = centers.size();
        Vec3[] sides = wake.sides;
        Vec3[] ups = wake.ups;
        Vec3[] line = wake.line;
        double[] distances = wake.distances;
        double[] radii = wake.radii;
        distances[0] = 0.0;

        // Forward is the difference of the neighbours at i-1 and i+1, clamped at the ends to
        // one-sided differences. Each side vector gets the previous one so the frame stays
        // continuous, and distances build up as arc length from the head.
        for (int i = 0; i < n; i++) {
            Vec3 forward = centers.get(Math.max(0, i - 1))
                .m_82546_(centers.get(Math.min(n - 1, i + 1)))
                .m_82541_();
            sides[i] = CultivationFlightTrail.side(
                forward,
                i == 0 ? null : sides[i - 1]
            );
            ups[i] = sides[i].m_82537_(forward).m_82541_();
            if (i > 0) {
                distances[i] = distances[i - 1] + centers.get(i).m_82554_(centers.get(i - 1));
            }
        }

        // At least 0.1 so the u = distance / total ratios stay finite for a near-zero path.
        double total = Math.max(0.1, distances[n - 1]);
        for (int i = 0; i < n; i++) {
            double distance = distances[i];
            double u = distance / total;
            // The radius grows from 0.45 at the head to 1.15 at the tail, starts at 0 because of
            // the exp term, and gets a bump up to 0.30 that vanishes from distance 2.5 on. At
            // distance 1.25 with total 10: 0.5375 * 0.826 + 0.30 ≈ 0.744.
            radii[i] = (0.45 + u * 0.70)
                * (1.0 - Math.exp(
                    -distance * 1.4
                ));
            radii[i] += Math.sin(Math.min(1.0, distance / 2.5) * Math.PI) * 0.30;
        }

        // Core ribbons: a faint outer band 2.4× wide at 13% alpha and a whitened inner band at
        // 44%. Width narrows from 0.24+0.09*strength at the head to 18% of that at u0 = 1.
        for (int i = 0; i < n - 1; i++) {
            double u0 = distances[i] / total;
            double u1 = distances[i + 1] / total;
            Vec3 a = centers.get(i);
            Vec3 end = centers.get(i + 1);
            float alpha0 = fade * tailFade(u0);
            float alpha1 = fade * tailFade(u1);
            if (firstPerson) {
                // In first person, segments fade over the nearest few blocks: (distance - 2.8) /
                // 1.5 with bounds 0 and 1, so 3.55 blocks gives 0.5.
                alpha0 *= Mth.m_14036_((float) (a.m_82554_(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
                alpha1 *= Mth.m_14036_((float) (end.m_82554_(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
            }

            double width = (0.24 + wake.strength * 0.09) * (1.0 - u0 * 0.82);
            ribbon(vertices, matrix, a, end, camera, width * 2.40,
                r, g, b, alpha0 * 0.13F, alpha1 * 0.13F);
            ribbon(vertices, matrix, a, end, camera, width,
                0.30F + r * 0.70F, 0.30F + g * 0.70F, 0.30F + b * 0.70F,
                alpha0 * 0.44F, alpha1 * 0.44F);
        }

        for (int strand = 0; strand < strands; strand++) {
            double angle = strand * Math.PI * 2.0 / strands;
            // Each strand's length is a fixed fraction from 0.62 to 1.0. Strand 0 gets 0.62,
            // strand 1 gets 7/10 → 0.886, and strand 3 gets 21 % 11 = 10 → 1.0.
            double lengthFraction = 0.62 + 0.38 * ((strand * 7 % 11) / 10.0);
            for (int i = 0; i < n; i++) {
                double distance = distances[i];
                double u = distance / total;
                // Every third strand sits on an inner (0.48) or middle (0.76) shell, the rest on
                // the full radius.
                double radius = radii[i]
                    * (strand % 3 == 0 ? 0.48 : strand % 3 == 1 ? 0.76 : 1.0);
                // Each strand's angle wobbles by at most 0.12 rad and its radius by 0.035, both
                // moving with time.
                double swirl = angle
                    + Math.sin(
                        distance * 0.30
                            - time * 0.065
                            + strand
                    ) * 0.12;
                double flutter = Math.sin(distance * 0.90 + time * 0.12 + strand * 2.1) * 0.035;
                line[i] = centers.get(i)
                    .m_82549_(sides[i].m_82490_(Math.cos(swirl) * (radius + flutter)))
                    .m_82549_(ups[i].m_82490_(Math.sin(swirl) * (radius + flutter)));
            }

            for (int i = 0; i < n - 1; i++) {
                double u0 = distances[i] / total / lengthFraction;
                double u1 = distances[i + 1] / total / lengthFraction;
                // Scaled by lengthFraction, so u0 reaches 1 where the strand's own length ends.
                if (u0 >= 1.0) {
                    break;
                }

                Vec3 a = line[i];
                Vec3 end = line[i + 1];
                float alpha0 = fade * tailFade(u0);
                float alpha1 = fade * tailFade(u1);
                if (firstPerson) {
                    alpha0 *= Mth.m_14036_((float) (a.m_82554_(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
                    alpha1 *= Mth.m_14036_((float) (end.m_82554_(camera) - 2.8) / 1.5F, 0.0F, 1.0F);
                }

                // Strands with strand % 3 == 0 are about twice as thick. Each segment is drawn in
                // three layers: 9× at 14%, 3.3× at 42%, and a whitened core at full alpha.
                double width = (strand % 3 == 0 ? 0.045 : 0.023)
                    * (0.80 + wake.strength * 0.40)
                    * (1.0 - u0 * 0.78);
                ribbon(vertices, matrix, a, end, camera, width * 9.0,
                    r, g, b, alpha0 * 0.14F, alpha1 * 0.14F);
                ribbon(vertices, matrix, a, end, camera, width * 3.30,
                    r, g, b, alpha0 * 0.42F, alpha1 * 0.42F);
                ribbon(vertices, matrix, a, end, camera, width,
                    0.40F + r * 0.60F, 0.40F + g * 0.60F, 0.40F + b * 0.60F,
                    alpha0, alpha1);
            }
        }

        // Head halos face the camera using its rotated right and up vectors; they are skipped in
        // first person.
        if (!firstPerson) {
            Vec3 head = GameApi.getFirst(centers);
            Vector3f cameraRight = new Vector3f(1.0F, 0.0F, 0.0F)
                .rotate(event.getCamera().m_253121_());
            Vector3f cameraUp = new Vector3f(0.0F, 1.0F, 0.0F)
                .rotate(event.getCamera().m_253121_());
            Vec3 right = new Vec3(cameraRight);
            Vec3 up = new Vec3(cameraUp);
            double pulse = 1.0 + Math.sin(time * 0.38) * 0.035;
            halo(vertices, matrix, head, camera, right, up, 1.35 * pulse,
                r, g, b, fade * 0.20F);
            halo(vertices, matrix, head, camera, right, up, 0.68 * pulse,
                r, g, b, fade * 0.55F);
            halo(vertices, matrix, head, camera, right, up, 0.24,
                1.0F, 1.0F, 1.0F, fade * 0.95F);

            if (quality != ParticleStatus.MINIMAL) {
                // Motes sit on every third point from index 2. Their offsets depend only on the
                // index, so they stay fixed relative to the path frame between frames.
                for (int i = 2; i < n; i += 3) {
                    Vec3 mote = centers.get(i)
                        .m_82549_(sides[i].m_82490_(Math.sin(i * 2.3) * 0.9))
                        .m_82549_(ups[i].m_82490_(Math.cos(i * 1.7) * 0.7));
                    halo(vertices, matrix, mote, camera, right, up, 0.045,
                        0.80F + r * 0.20F, 0.80F + g * 0.20F, 0.80F + b * 0.20F,
                        fade * 0.65F);
                }
            }
        }
    }

    /**
     * (1-u)*5 with bounds 0 and 1 keeps full strength up to u = 0.8, reaches 0 at u = 1, and is
     * scaled by 1 - 0.28u. At u = 0.9: 0.5 * 0.748 ≈ 0.374.
     */
    private static float tailFade(double u) {
        return (float) (Mth.m_14008_((1.0 - u) * 5.0, 0.0, 1.0) * Math.max(0.0, 1.0 - u * 0.28));
    }

    private static void ribbon(
        VertexConsumer out,
        Matrix4f matrix,
        Vec3 a,
        Vec3 b,
        Vec3 camera,
        double width,
        float r,
        float g,
        float blue,
        float alphaA,
        float alphaB
    ) {
        // Adds the quad count FilamentVfx returns to renderedQuads; halo below does the same.
        renderedQuads += FilamentVfx.ribbon(out, matrix, a, b, camera, width, r, g, blue, alphaA, alphaB);
    }

    private static void halo(
        VertexConsumer out,
        Matrix4f matrix,
        Vec3 center,
        Vec3 camera,
        Vec3 right,
        Vec3 up,
        double size,
        float r,
        float g,
        float b,
        float alpha
    ) {
        renderedQuads += FilamentVfx.halo(out, matrix, center, camera, right, up, size, r, g, b, alpha);
    }
}
