/*
 * Keeps a bounded, per-level set of flame impacts received from the network and draws their
 * client-side effects. accept() registers each impact id once and evicts the oldest entry when
 * full. tick() spends shared per-tick budgets on ray-sampling surfaces, collecting coating faces
 * and rechecking coatings for the prioritised impacts from visible(). render() draws the coatings,
 * dust shell, explosion shape, debris and scorch marks in coordinates relative to each impact
 * centre, and flash() tints the screen during an impact's first five ticks. All state is static,
 * and each entry point first calls use(), which clears it whenever the client level changes.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.CombatCameraVfx;
import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.FlameAftermathFaces;
import com.example.immortal_cultivation_mod.flame.FlameAftermathMesh;
import com.example.immortal_cultivation_mod.flame.FlameAftermathStyle;
import com.example.immortal_cultivation_mod.flame.FlameImpactShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-side rendering of flame impacts: explosion cloud, debris, scorch marks and aftermath coatings. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class FlameImpactRenderer {
    /**
     * Cap on stored impacts; accept() removes entries in insertion order until fewer than this
     * remain, then adds the new one.
     */
    private static final int MAX_ACTIVE = 12;
    /**
     * Number of impacts per tick or frame that visible() lets through for sampling and drawing.
     */
    private static final int MAX_VISIBLE = 6;
    /**
     * Number of probe rays sample() casts per impact; the single resample at age 24 resets the
     * counter, so an impact can cast up to twice this many.
     */
    private static final int SURFACE_SAMPLES = 28;

    /**
     * Insertion-ordered, so the first key is always the oldest impact, which eviction relies on.
     */
    private static final Map<UUID, Impact> IMPACTS = new LinkedHashMap<>();
    /**
     * Ids already accepted, with the game time they arrived. Entries outlive their impacts (640
     * against 600 ticks), so a late duplicate is still rejected. The map is capped at 128 entries,
     * removing the oldest first.
     */
    private static final Map<UUID, Long> SEEN = new LinkedHashMap<>();
    /**
     * Level that IMPACTS and SEEN belong to; null when no level is loaded.
     */
    private static ClientLevel world;

    private FlameImpactRenderer() {}

    /**
     * Clears both maps on any level change, including the switch to null at logout, so impacts
     * never carry over into another world.
     */
    private static void use(ClientLevel level) {
        if (world != level) {
            IMPACTS.clear();
            SEEN.clear();
            world = level;
        }
    }

    /**
     * Drops payloads when no level is loaded or when the current level's dimension id differs from
     * payload.dimension().
     */
    public static void accept(FlameImpactPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        use(minecraft.f_91073_);
        if (world == null) return;
        if (!world.m_46472_().m_135782_().equals(payload.dimension())) return;

        // Duplicate delivery of the same impact id must never restart the explosion.
        if (SEEN.containsKey(payload.impactId())) return;
        // This tick becomes the impact's start, and age() counts from it.
        long gameTime = world.m_46467_();
        SEEN.put(payload.impactId(), gameTime);
        while (SEEN.size() > 128) SEEN.remove(SEEN.keySet().iterator().next());
        // Evict the oldest impact instead of rejecting the newest detonation.
        while (IMPACTS.size() >= MAX_ACTIVE)
            IMPACTS.remove(IMPACTS.keySet().iterator().next());
        // The new impact is last in insertion order, so it is the last to be evicted.
        IMPACTS.put(payload.impactId(), new Impact(payload, gameTime));
        CombatCameraVfx
                .flameImpact(payload.center(), payload.radius(), payload.charge());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Passing null clears every impact, so nothing is drawn after leaving the server.
        use(null);
    }

    /**
     * Detail factor: 2 for the ALL particle setting and 1 otherwise. It selects sphere resolution
     * and the debris count.
     */
    private static int detail() {
        return Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.ALL ? 2 : 1;
    }

    /**
     * Returns a new list, so callers never change IMPACTS. Impacts younger than 30 ticks sort
     * before older ones, and the list is then cut to MAX_VISIBLE. Age is read without a partial
     * tick, so render() and tick() rank impacts the same way within a tick.
     */
    private static List<Impact> visible(Vec3 camera) {
        // The client only chooses which active impacts receive expensive cosmetic work.
        // Young impacts come first, then the nearest ones.
        List<Impact> candidates = new ArrayList<>(IMPACTS.values());
        // distance() is squared, so it is compared with the squared range. For radius 8, impacts
        // more than 136 blocks from the camera are dropped.
        candidates.removeIf(impact -> impact.distance(camera)
                > Math.pow(impact.data.radius() + 128.0F, 2.0D));
        candidates.sort(Comparator
                .<Impact>comparingInt(impact -> impact.age(0) < 30f ? 0 : 1)
                .thenComparingDouble(impact -> impact.distance(camera)));
        // Clearing the tail sublist trims the list in place.
        if (candidates.size() > MAX_VISIBLE) candidates.subList(MAX_VISIBLE, candidates.size()).clear();
        return candidates;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        use(minecraft.f_91073_);
        // While the game is paused nothing expires or samples, because ages come from the level's
        // game time.
        if (world == null || minecraft.m_91104_()) return;
        long now = world.m_46467_();

        // Impacts expire at 600 ticks, the same age at which render() stops drawing them.
        IMPACTS.values().removeIf(impact -> impact.age(0) >= 600f);
        SEEN.values().removeIf(started -> now - started > 640L);
        // Budgets are shared by all visible impacts in priority order, so young, near impacts use
        // them first. Each impact may take at most 6 of the 24 rays, so four impacts can
        // ray-sample in one tick.
        int rayBudget = 24;

        int coatingBudget = 4096;
        int coatingValidationBudget = 2048;
        for (Impact impact : visible(minecraft.f_91063_.m_109153_().m_90583_())) {
            float age = impact.age(0);
            // Ray sampling starts at age 6 and needs damaged terrain.
            if (impact.data.terrainDamaged() && age >= 6f && rayBudget > 0) {
                // Discard the early samples and resample once at age 24.
                if (age >= 24f && !impact.resampled) {
                    // The resampled flag makes the reset happen only once. Starting the probe
                    // count at zero lets all SURFACE_SAMPLES rays run again.
                    impact.surfaces.clear();
                    impact.probes = 0;
                    impact.resampled = true;
                }
                int spent = Math.min(6, rayBudget);
                // sample() reports the rays it actually charged, which can be fewer than granted
                // once probes reaches SURFACE_SAMPLES. The remainder stays available to later
                // impacts.
                rayBudget -= sample(impact, spent);
            }
            if (impact.data.terrainDamaged() && age >= 24f && coatingBudget > 0) {
                // Coating collection starts at age 24, the same tick as the resample.
                coatingBudget -= sampleCoatings(impact, Math.min(4096, coatingBudget));
            }
            // Validation runs for every visible impact. An impact without coatings returns 0 and
            // spends nothing.
            if (coatingValidationBudget > 0) {
                coatingValidationBudget -= validateCoatings(impact,
                        Math.min(2048, coatingValidationBudget));
            }
        }
    }

    /**
     * Pulls faces from the impact's face iterator until limit faces are consumed, the mesh reaches
     * 262,144 faces, or the iterator runs out. Each rejected face still counts toward limit and is
     * never offered again. The return value is the number of faces consumed.
     */
    private static int sampleCoatings(Impact impact, int limit) {
        int spent = 0;
        while (spent < limit && impact.coatingMesh.faceCount() < 262_144
                && impact.coatingFaces.hasNext()) {
            FlameAftermathFaces.Face face = impact.coatingFaces.next();
            BlockPos pos = face.pos();
            BlockPos support = face.exposedNeighbor();
            ++spent;
            // Faces whose position or exposed neighbour fail these level checks are skipped.
            if (world.m_151570_(pos) || !world.m_46805_(pos)
                    || !world.m_46805_(support)) continue;
            // The exposed neighbour must pass m_60795_, the test the debris code uses to skip air.
            if (!world.m_8055_(support).m_60795_()) continue;
            BlockState original = world.m_8055_(pos);
            // The block state must pass all four of these state tests; a negative value from
            // m_60800_ also excludes the face.
            if (original.m_155947_() || !original.m_60819_().m_76178_()
                    || original.m_60800_(world, pos) < 0f
                    || !original.m_60838_(world, pos)) continue;
            // The mesh groups the face into a tile key. The first face for a key creates its
            // CoatingTile, which is appended to coatings so validateCoatings() can index it by
            // position in that list.
            FlameAftermathMesh.Tile tileKey = impact.coatingMesh.add(face);
            CoatingTile tile = impact.coatingTiles.get(tileKey);
            if (tile == null) {
                tile = new CoatingTile(tileKey, impact);
                impact.coatingTiles.put(tileKey, tile);
                impact.coatings.add(tile);
            }
            // The tile key maps the position to one of 16 slots, and a later face at the same
            // position overwrites the slot. The original state is kept so validateCoatings() can
            // detect when the block changes.
            tile.cells[tileKey.index(pos)] =
                    new Coating(pos, support, original);
        }
        return spent;
    }

    /**
     * Treats coatings as a flat array of 16 cells per tile and walks it round-robin with a cursor
     * that persists across ticks. Empty cells use scan steps but are not counted as changes.
     * Example: 3 tiles give 48 cells, so cursor 50 checks tile 0, cell 2. With no coatings the
     * loop never runs, which avoids modulo by zero. Returns the number of occupied cells checked.
     */
    private static int validateCoatings(Impact impact, int limit) {
        int candidates = impact.coatings.size() * 16;
        int spent = 0;
        int changes = 0;
        while (spent < Math.min(candidates, limit * 16) && changes < limit) {
            int global = impact.coatingValidation++ % candidates;
            ++spent;
            CoatingTile tile = impact.coatings.get(global / 16);
            int local = global % 16;
            Coating coating = tile.cells[local];
            if (coating == null) continue;
            ++changes;
            // A coating is dropped when a level check fails, when the block at its position is no
            // longer the exact stored state (compared by reference), or when its neighbour no
            // longer passes the air test.
            if (!world.m_46805_(coating.pos) || !world.m_46805_(coating.exposedNeighbor)
                    || world.m_8055_(coating.pos) != coating.original
                    || !world.m_8055_(coating.exposedNeighbor).m_60795_()) {
                // The tile stays in the list; coatings() skips it once its mesh is empty.
                tile.cells[local] = null;
                tile.mesh.remove(local);
            }
        }
        return changes;
    }

    /**
     * Casts rays outward from 0.35 × radius to radius + 4 along a spiral of directions. Index 0
     * points straight down. Index 1 has vertical component -0.18 - 0.78 × 0.618034 ≈ -0.662 and
     * horizontal ring ≈ 0.749. Every probe counts toward limit even when it is skipped or misses.
     */
    private static int sample(Impact impact, int limit) {
        int spent = 0;
        Vec3 center = impact.data.center();
        float radius = impact.data.radius();
        while (impact.probes < SURFACE_SAMPLES && spent < limit) {
            int index = impact.probes++;
            ++spent;
            double azimuth = index * 2.399963D;
            // Keep most samples on the lower hemisphere.
            double vertical = index == 0 ? -1.0D
                    : -0.18D - 0.78D * ((index * 0.618034D) % 1.0D);
            // Horizontal length that makes the direction a unit vector for any vertical value.
            double ring = Math.sqrt(1.0D - vertical * vertical);
            Vec3 direction = new Vec3(Math.cos(azimuth) * ring, vertical,
                    Math.sin(azimuth) * ring);
            Vec3 start = center.m_82549_(direction.m_82490_(radius * 0.35D));
            Vec3 end = center.m_82549_(direction.m_82490_(radius + 4.0F));
            // Both ends of the ray must pass the level check before the ray is cast.
            if (!world.m_46805_(BlockPos.m_274446_(start))
                    || !world.m_46805_(BlockPos.m_274446_(end))) continue;
            // Only collision shapes are hit, and fluids are ignored, so rays pass through water
            // and lava.
            HitResult hit = world.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    Minecraft.m_91087_().f_91074_));
            if (!(hit instanceof BlockHitResult block)
                    || hit.m_6662_() != HitResult.Type.BLOCK) continue;
            BlockState state = world.m_8055_(block.m_82425_());
            // Hits on states that fail the m_155947_ test or have negative m_60800_ add no
            // surface.
            if (state.m_155947_() || state.m_60800_(world, block.m_82425_()) < 0f) continue;
            // The normal is taken from the hit face. The stored point is pushed 0.018 off that
            // face and made relative to the centre, matching the translated pose used in render().
            Vec3 normal = Vec3.m_82528_(block.m_82434_().m_122436_());
            impact.surfaces.add(new Surface(
                    block.m_82450_().m_82549_(normal.m_82490_(0.018D)).m_82546_(center),
                    normal));
        }
        return spent;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Skips other stages and the shadow pass, so nothing is drawn twice when a shader pack is
        // active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        use(minecraft.f_91073_);
        if (world == null || IMPACTS.isEmpty()) return;
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        // Every impact draws into this one energy buffer, which is flushed after the loop.
        VertexConsumer buffer = buffers.m_6299_(FlameRenderTypes.energy());

        for (Impact impact : visible(camera)) {
            // Culls with a cube of half-size 2 × radius + 8 around the centre.
            if (!event.getFrustum().m_113029_(
                    new AABB(impact.data.center(), impact.data.center())
                            .m_82400_(impact.data.radius() * 2.0F + 8.0F))) continue;
            float age = impact.age(partial);
            if (age < 0 || age >= 600) continue;
            pose.m_85836_();
            Vec3 offset = impact.data.center().m_82546_(camera);
            // After this translation, all geometry for the impact is expressed relative to its
            // centre, which is why coating offsets and surface points are stored that way.
            pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            coatings(impact, age, buffer, matrix, camera, event.getFrustum());

            cover(impact, age, buffer, matrix);
            // The explosion shape, debris and scorch lines go through the same wrapped sink built
            // from this matrix.
            ChargedFlameShape.Sink sink = sink(buffer, matrix);
            ChargedFlameShape.Sink bounded =
                    FlameImpactShape.withinRadius(sink, impact.data.radius());
            FlameImpactShape.emit(
                    impact.kind, age, impact.data.radius(), impact.data.seed(),
                    detail(), bounded);

            debris(impact, age, bounded);
            surfaces(impact, age, buffer, matrix, bounded);
            // The pose is popped before the heat-haze calls, which take world positions.
            pose.m_85849_();
            // Thermal distortion of the detonation's own air.
            if (age < 160f && impact.kind != FlameKind.NETHER)
                FlameHeatHaze.observeCharge(impact.kind, impact.data.center(),
                        0.8f * (1f - age / 160f), Math.min(24f, impact.data.radius() * 2f));
            // Residual surface glow: warm air only after the main shell has collapsed,
            // taken from every fourth of the first sixteen surfaces.
            if (age >= 30f && impact.kind != FlameKind.NETHER) {
                // Falls linearly from 0.30: at age 30 it is 0.285, and it reaches 0 at age 600.
                // Only surfaces 0, 4, 8 and 12 contribute.
                float residual = 0.30f * (1f - age / 600f);
                for (int i = 0; i < Math.min(16, impact.surfaces.size()); i += 4)
                    FlameHeatHaze.observeCharge(impact.kind,
                            impact.data.center().m_82549_(impact.surfaces.get(i).point), residual,
                            2f + impact.data.radius() * 0.08f);
            }
        }
        // Flushing once per frame draws all impacts with a single batch.
        buffers.m_109912_(FlameRenderTypes.energy());
    }

    /**
     * One coating patch in a plane, holding 16 cells indexed by the mesh tile. The offset places
     * the patch origin relative to the impact centre for the translated pose. The bounds span 1
     * block along the face axis and 4 along the others, padded by 0.003. The colour is fixed per
     * tile from kind, origin and seed.
     */
    private static final class CoatingTile {
        final FlameAftermathMesh.Tile mesh;
        final Coating[] cells = new Coating[16];
        final Vec3 offset;
        final AABB bounds;
        final int color;

        CoatingTile(FlameAftermathMesh.Tile mesh, Impact impact) {
            this.mesh = mesh;
            BlockPos origin = mesh.origin();
            this.offset = Vec3.m_82528_(origin).m_82546_(impact.data.center());
            Direction.Axis axis = mesh.direction().m_122434_();
            int span = 4;
            AABB cube = new AABB(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                    origin.m_123341_() + (axis == Direction.Axis.X ? 1 : span),
                    origin.m_123342_() + (axis == Direction.Axis.Y ? 1 : span),
                    origin.m_123343_() + (axis == Direction.Axis.Z ? 1 : span));
            this.bounds = cube.m_82400_(0.003D);
            this.color = FlameAftermathStyle.color(impact.kind, origin, impact.data.seed());
        }
    }

    /**
     * Stores the original state and exposed neighbour so validateCoatings() can detect later
     * changes.
     */
    private record Coating(BlockPos pos, BlockPos exposedNeighbor, BlockState original) {}

    /**
     * Adapts shape calls to vertex output. Any element with alpha at or below 0.002 emits nothing.
     */
    private static ChargedFlameShape.Sink sink(VertexConsumer buffer, Matrix4f matrix) {
        return new ChargedFlameShape.Sink() {
            @Override public void line(Vec3 start, Vec3 end, float radius, int color,
                                       float alpha) {
                if (alpha > 0.002f) FlameVfxRenderer.beam(buffer, matrix, start, end,
                        radius, color, alpha);
            }

            @Override public void core(Vec3 center, float radius, int color, float alpha) {
                if (alpha <= 0.002f) return;
                // A large globe at the origin gets a fine sphere; small brushes stay coarse.
                boolean globe = radius > 2.0f && center.m_82556_() < 0.001D;
                // A globe of radius above 2 at the origin gets 32 latitudes at full detail (20
                // otherwise) and 12 for the last argument; smaller spheres get 8 or 6 and 4.
                int latitudes = globe ? detail() == 2 ? 32 : 20 : radius > 0.3D ? 8 : 6;
                FlameVfxRenderer.sphere(buffer, matrix, center, radius, color, alpha,
                        latitudes, globe ? 12 : 4);
            }

            // Emits four vertices as a diamond: the faint back tip, one side, the front tip at 70%
            // alpha, and the other side. The side vector comes from a cross product with up,
            // falling back to the x axis when the direction is vertical.
            @Override public void leaf(Vec3 center, Vec3 direction, float length,
                                       int color, float alpha) {
                if (alpha <= 0.002f) return;
                Vec3 axis = direction.m_82556_() < 0.001D
                        ? new Vec3(0, 1, 0) : direction.m_82541_();
                Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
                if (side.m_82556_() < 0.001D) side = new Vec3(1, 0, 0);
                side = side.m_82541_().m_82490_(length * 0.38D);
                FlameVfxRenderer.vertex(buffer, matrix,
                        center.m_82546_(axis.m_82490_(length)), color, alpha * 0.20f);
                FlameVfxRenderer.vertex(buffer, matrix, center.m_82549_(side),
                        color, alpha);
                FlameVfxRenderer.vertex(buffer, matrix,
                        center.m_82549_(axis.m_82490_(length)), color, alpha * 0.70f);
                FlameVfxRenderer.vertex(buffer, matrix, center.m_82546_(side),
                        color, alpha);
            }
        };
    }

    /**
     * Draws each non-empty, in-frustum tile whose origin and the neighbour in its face direction
     * pass the level check, using opacity from the aftermath style at this age.
     */
    private static void coatings(Impact impact, float age, VertexConsumer buffer,
            Matrix4f matrix, Vec3 camera, Frustum frustum) {
        for (CoatingTile tile : impact.coatings) {
            if (tile.mesh.empty() || !frustum.m_113029_(tile.bounds)) continue;
            BlockPos origin = tile.mesh.origin();
            Direction direction = tile.mesh.direction();
            if (!world.m_46805_(origin) || !world.m_46805_(origin.m_121945_(direction))) continue;
            // Cull tiles whose face points away from the camera.
            double toward = switch (direction.m_122434_()) {
                case X -> (camera.f_82479_ - origin.m_123341_() - (direction.m_122429_() > 0 ? 1 : 0))
                        * direction.m_122429_();
                case Y -> (camera.f_82480_ - origin.m_123342_() - (direction.m_122430_() > 0 ? 1 : 0))
                        * direction.m_122430_();
                case Z -> (camera.f_82481_ - origin.m_123343_() - (direction.m_122431_() > 0 ? 1 : 0))
                        * direction.m_122431_();
            };
            if (toward <= 0D) continue;
            float opacity = FlameAftermathStyle.opacity(age, origin, impact.data.seed());
            if (opacity <= 0.002f) continue;
            Vec3 offset = tile.offset;
            Direction.Axis axis = direction.m_122434_();
            // Each quad sits 0.502 from the block centre along the normal, 0.002 outside the face.
            // Its position is inset 0.001 and its size is shrunk by 0.002 on each axis. Axis X
            // runs u along z and v along y; axis Y runs u along x and v along z; axis Z runs u
            // along x and v along y.
            for (FlameAftermathMesh.Quad quad : tile.mesh.quads()) {
                double x = offset.f_82479_
                        + (axis == Direction.Axis.X ? 0.5D + direction.m_122429_() * 0.502D
                        : quad.u() + 0.001D);
                double y = offset.f_82480_
                        + (axis == Direction.Axis.Y ? 0.5D + direction.m_122430_() * 0.502D
                        : quad.v() + 0.001D);
                double z = offset.f_82481_
                        + (axis == Direction.Axis.Z ? 0.5D + direction.m_122431_() * 0.502D
                        : (axis == Direction.Axis.X ? quad.u() : quad.v()) + 0.001D);
                double uDX = axis == Direction.Axis.X ? 0D : quad.width() - 0.002D;
                double uDZ = axis == Direction.Axis.X ? quad.width() - 0.002D : 0D;
                double vDY = axis == Direction.Axis.Y ? 0D : quad.height() - 0.002D;
                double vDZ = axis == Direction.Axis.Y ? quad.height() - 0.002D : 0D;
                // Corners in order: start, +v, +u+v, +u.
                coatingVertex(buffer, matrix, x, y, z, tile.color, opacity);
                coatingVertex(buffer, matrix, x, y + vDY, z + vDZ, tile.color, opacity);
                coatingVertex(buffer, matrix, x + uDX, y + vDY, z + uDZ + vDZ,
                        tile.color, opacity);
                coatingVertex(buffer, matrix, x + uDX, y, z + uDZ, tile.color, opacity);
            }
        }
    }

    /**
     * Unpacks 0xRRGGBB into channels and scales opacity to 0–255 with rounding, so 0.5 becomes
     * 128.
     */
    private static void coatingVertex(VertexConsumer buffer, Matrix4f matrix,
            double x, double y, double z, int color, float opacity) {
        VertexCompat.vertex(buffer, matrix, (float) x, (float) y, (float) z)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                        Math.round(opacity * 255f)).m_5752_();
    }

    private static void cover(Impact impact, float age, VertexConsumer buffer, Matrix4f matrix)

    {
        // Dust shell over damaged terrain that fades out between ages 8 and 30.
        if (age >= 30f || !impact.data.terrainDamaged()) return;
        // Smoothstep fade: full before age 8 and zero at 30. At age 19, t = 0.5, so fade = 0.5 and
        // alpha = 0.36.
        float fade = Mth.m_14036_((age - 8f) / 22f, 0f, 1f);
        fade = 1f - fade * fade * (3f - 2f * fade);
        // Nether impacts use a fixed dark shade; other kinds blend a base shade with 18% of the
        // kind colour.
        int depth = impact.kind == FlameKind.NETHER ? 0x150B22
                : ChargedFlameShape.mix(0x51443A, impact.kind.color(), 0.18f);
        for (int layer = 0; layer < 3; ++layer) {
            // Three nested shells, each 1.2% smaller than the last.
            float radius = impact.data.radius()
                    * (1f - layer * 0.012f);
            FlameVfxRenderer.sphere(buffer, matrix, Vec3.f_82478_, radius,
                    depth, fade * 0.72f, detail() == 2 ? 32 : 20, 12);
        }
    }

    private static void debris(Impact impact, float age, ChargedFlameShape.Sink sink) {
        if (age >= 55f || !impact.data.terrainDamaged()) return;
        // Fragments use the terrain block state from the payload; skip air and fluids.
        if (impact.debris.m_60795_() || !impact.debris.m_60819_().m_76178_()) return;
        // Opacity is 1 until age 41 and falls to 0 at 55.
        float opacity = Mth.m_14036_((55f - age) / 14f, 0f, 1f);
        // All 18 fragments are drawn at full detail and the first 8 otherwise.
        int count = detail() == 2 ? impact.fragments.size() : 8;
        for (int i = 0; i < count; ++i) {
            Fragment fragment = impact.fragments.get(i);
            // Ballistic path: velocity per tick times age, dropping by 0.023 × age² blocks.
            Vec3 position = fragment.velocity.m_82490_(age)
                    .m_82520_(0D, -0.023D * age * age, 0D);
            float groundY = -impact.data.radius() * 0.8f;
            // The ground defaults to 0.8 × radius below the centre. It is replaced by the height
            // of the last upward-facing surface within a horizontal distance of max(2, 0.15 ×
            // radius).
            for (Surface surface : impact.surfaces)
                if (surface.normal.f_82480_ > 0.5D && surface.point.m_82546_(position)
                        .m_82542_(1D, 0D, 1D).m_82556_() < Math.max(2D,
                        impact.data.radius() * 0.15D) * Math.max(2D,
                        impact.data.radius() * 0.15D))
                    groundY = (float) surface.point.f_82480_;
            // Fragments below ground level plus their size are lifted onto it with a small bounce
            // that fades with opacity.
            if (position.f_82480_ < groundY + fragment.size)
                position = new Vec3(position.f_82479_, groundY + fragment.size
                        + Math.abs(Mth.m_14031_(age * 0.8f + fragment.spin))
                        * 0.16D * opacity, position.f_82481_);
            // Starts at 45% kind colour and becomes plain grey by age 22.5.
            int color = ChargedFlameShape.mix(0x514A42, impact.kind.color(),
                    Math.max(0f, 0.45f - age / 50f));
            sink.core(position, fragment.size, color, opacity);
        }
    }

    /**
     * For each sampled surface, draws a dark elliptical scorch fan, a five-segment glowing crack,
     * and, on every fourth surface, a pulsing spike. The mark is full until age 160 and then fades
     * quadratically to 0 at 600. Glow falls linearly to 0 at 360. Size grows with radius: radius
     * 10 gives 0.73, capped at 2.4.
     */
    private static void surfaces(Impact impact, float age, VertexConsumer buffer,
            Matrix4f matrix, ChargedFlameShape.Sink sink) {
        if (age < 10f || !impact.data.terrainDamaged() || impact.surfaces.isEmpty()) return;
        float mark = 1f - Mth.m_14036_((age - 160f) / 440f, 0f, 1f);
        mark *= mark;
        float glow = Mth.m_14036_(1f - age / 360f, 0f, 1f);
        float size = Math.min(2.4f, 0.38f + impact.data.radius() * 0.035f);
        for (int index = 0; index < impact.surfaces.size(); ++index) {
            Surface surface = impact.surfaces.get(index);
            // u and v span the surface plane; a horizontal surface falls back to the x axis.
            Vec3 u = surface.normal.m_82537_(new Vec3(0, 1, 0));
            if (u.m_82556_() < 0.001D) u = new Vec3(1, 0, 0);
            u = u.m_82541_();
            Vec3 v = surface.normal.m_82537_(u).m_82541_();
            Vec3 center = surface.point;
            // Eight sectors of 45°, with a v extent of 0.65 × size. Each sector emits four
            // vertices, repeating the centre, to keep the four-vertex grouping the other emitters
            // here use.
            for (int sector = 0; sector < 8; ++sector) {
                double a0 = sector * Math.PI / 4D;
                double a1 = (sector + 1) * Math.PI / 4D;
                Vec3 p0 = center.m_82549_(u.m_82490_(Math.cos(a0) * size))
                        .m_82549_(v.m_82490_(Math.sin(a0) * size * 0.65D));
                Vec3 p1 = center.m_82549_(u.m_82490_(Math.cos(a1) * size))
                        .m_82549_(v.m_82490_(Math.sin(a1) * size * 0.65D));
                FlameVfxRenderer.vertex(buffer, matrix, center, 0x160F16, mark * 0.45f);
                FlameVfxRenderer.vertex(buffer, matrix, p0, 0x160F16, mark * 0.12f);
                FlameVfxRenderer.vertex(buffer, matrix, p1, 0x160F16, mark * 0.12f);
                FlameVfxRenderer.vertex(buffer, matrix, center, 0x160F16, mark * 0.45f);
            }
            Vec3 previous = center.m_82546_(u.m_82490_(size));
            int glowColor = ChargedFlameShape.mix(0x24162B, impact.kind.color(), glow);
            // The crack runs along u from -size to +size in steps of 0.4 × size, wobbling along v.
            // The surface index shifts the wobble, so neighbouring cracks differ.
            for (int segment = 1; segment <= 5; ++segment) {
                Vec3 next = center.m_82549_(u.m_82490_(size * (segment / 2.5D - 1D)))
                        .m_82549_(v.m_82490_(Math.sin(segment * 2.1D + index)
                                * size * 0.21D));
                sink.line(previous, next, 0.020f + size * 0.023f, glowColor,
                        mark * (0.25f + glow * 0.5f));
                previous = next;
            }
            // The spike length pulses between 1.0 and 1.7 times size along the normal.
            if (index % 4 == 0 && glow > 0.01f) {
                float pulse = 0.7f + 0.3f * Mth.m_14031_(age * 0.24f + index);
                Vec3 tip = center.m_82549_(surface.normal.m_82490_(size * (0.5D + pulse)));
                sink.line(center, tip, size * 0.12f, impact.kind.color(),
                        mark * glow * 0.48f);
                sink.core(tip, size * 0.08f,
                        ChargedFlameShape.coreColor(impact.kind, glow),
                        mark * glow * 0.60f);
            }
        }
    }

    /** Brief screen whiteout for nearby, recent detonations. */
    @SubscribeEvent
    public static void flash(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        use(minecraft.f_91073_);
        if (world == null || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;
        float partial = event.getPartialTick();
        // The value read here scales every flash; zero disables flashing.
        float ceiling = minecraft.f_91066_.m_231924_().m_231551_().floatValue();
        if (ceiling <= 0f) return;
        float strength = 0f;
        int color = 0xFFF3DD;
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
        for (Impact impact : IMPACTS.values()) {
            float age = impact.age(partial);
            if (age < 0f || age >= 5f) continue;
            float distance = (float) eye.m_82554_(impact.data.center());
            // Full inside the blast radius, falling to 0 at 32 blocks beyond it. Example: radius 6
            // at distance 22 gives 0.5, so age 1 yields 0.8 × 0.5 = 0.4 times the ceiling.
            float locality = Mth.m_14036_(1f - Math.max(0f, distance
                    - impact.data.radius()) / 32f, 0f, 1f);
            // Do not blind the player when looking away: keep a little backlash only.
            Vec3 toSource = impact.data.center().m_82546_(eye);
            // A negative dot product with the look vector means the source is behind the player.
            // This applies only outside the radius.
            if (distance > impact.data.radius() && toSource.m_82556_() > 0.001D
                    && toSource.m_82541_().m_82526_(minecraft.f_91074_.m_20154_()) < 0D)
                locality *= 0.1f;
            float candidate = (1f - age / 5f) * locality * ceiling;
            if (candidate > strength) {
                strength = candidate;
                // The strongest impact alone decides both strength and tint.
                color = ChargedFlameShape.mix(impact.kind.color(), 0xFFFFFF, 0.75f);
            }
        }
        if (strength <= 0.002f) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // Strength maps to at most alpha 90 out of 255, placed in the top byte of the ARGB fill.
        int alpha = (int) (strength * 90f);
        graphics.m_280509_(0, 0, graphics.m_280182_(), graphics.m_280206_(),
                (alpha << 24) | color);
    }

    /**
     * Per-impact state. It is built once from the payload and then filled in over later ticks by
     * sampling and coating collection.
     */
    private static final class Impact {
        final FlameImpactPayload data;
        final FlameKind kind;
        final BlockState debris;
        final long start;
        final List<Surface> surfaces = new ArrayList<>();
        final List<Fragment> fragments = new ArrayList<>();
        final FlameAftermathMesh coatingMesh = new FlameAftermathMesh();
        final Map<FlameAftermathMesh.Tile, CoatingTile> coatingTiles = new HashMap<>();
        final List<CoatingTile> coatings = new ArrayList<>();
        final FlameAftermathFaces coatingFaces;
        /**
         * Round-robin cursor for validateCoatings(); it persists across ticks.
         */
        int coatingValidation;
        /**
         * Rays cast so far, compared with SURFACE_SAMPLES.
         */
        int probes;
        boolean resampled;
        /**
         * Fragments come from a random source seeded with the payload seed, so the same seed
         * always gives the same 18 fragments. Horizontal speed grows with radius, and upward speed
         * is at least 0.22 per tick.
         */
        Impact(FlameImpactPayload data, long start) {
            this.data = data;
            this.kind = FlameKind.fromId(data.flame());
            this.debris = Block.m_49803_(data.terrainState());
            this.start = start;
            this.coatingFaces =
                    new FlameAftermathFaces(data.center(), data.radius(), data.seed());
            var random = RandomSource.m_216335_(data.seed());
            for (int n = 0; n < 18; ++n) {
                double azimuth = random.m_188500_() * Math.PI * 2D;
                double outward = (0.22D + data.radius() * 0.025D)
                        * (0.5D + random.m_188500_() * 0.6D);
                fragments.add(new Fragment(
                        new Vec3(Math.cos(azimuth) * outward,
                                0.22D + random.m_188500_() * (0.3D + data.radius() * 0.02D),
                                Math.sin(azimuth) * outward),
                        0.12f + random.m_188501_() * Math.min(0.5f, data.radius() * 0.016f),
                        random.m_188501_() * 6f));
            }
        }
        /**
         * Ticks since the impact arrived, plus the partial tick. It can be negative if level time
         * goes backwards, and render() and flash() skip such ages.
         */
        float age(float partial) { return world.m_46467_() - start + partial; }
        /**
         * Squared distance, which callers compare with squared ranges.
         */
        double distance(Vec3 camera) { return data.center().m_82557_(camera); }
    }

    /**
     * Point relative to the impact centre, lifted slightly off its face; normal is the hit face's
     * unit normal.
     */
    private record Surface(Vec3 point, Vec3 normal) {}
    /**
     * Velocity is in blocks per tick; spin is the phase offset of the ground bounce.
     */
    private record Fragment(Vec3 velocity, float size, float spin) {}
}
