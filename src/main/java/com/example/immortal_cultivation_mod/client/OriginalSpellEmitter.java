/*
 * Simulates and draws one spell emitter on the client. tick moves the emitter's anchor and
 * rotation with its owner, ages and moves its motes, drops finished ones and spawns new ones up to
 * the particle cap. render then draws everything between the previous and current tick using the
 * partial tick. Beam definitions keep no motes and draw one strip from the anchor to a rotated,
 * scaled endpoint. Each Mote keeps a local position and velocity, optional collision physics and a
 * trail of world points. The emitter and its motes share one seeded random source, so results
 * depend on the order of calls.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

final class OriginalSpellEmitter {

    /**
     * A world-space trail point with the mote age at which it was recorded; that age is used to
     * expire the point after the trail lifetime.
     */
    private record TrailPoint(Vec3 position, int tick) {
    }

    private final SpellEmitterPresets.Definition definition;
    private final net.minecraft.util.RandomSource random;
    /**
     * True for every form except LEGACY; it enables the jump reset and the 24-point cap on trails
     * in Mote.tick.
     */
    private final boolean filamentStyle;
    private final PhotonSpellStyle.Form form;
    private final List<Mote> motes = new ArrayList<>();
    /**
     * The anchor and rotation are kept for both the previous and the current tick so render can
     * blend between them.
     */
    private Vec3 anchor = Vec3.f_82478_;
    private Vec3 previousAnchor = Vec3.f_82478_;
    private Quaternionf rotation = new Quaternionf();
    private Quaternionf previousRotation = new Quaternionf();
    /**
     * Ticks since the first tick; zero marks the first tick, where the previous values are snapped
     * to the current ones.
     */
    private int age;
    /**
     * Anchor travel not yet turned into distance-based spawns; the remainder carries over between
     * ticks.
     */
    private double distance;

    OriginalSpellEmitter(SpellEmitterPresets.Definition definition, long seed, String id) {
        this.definition = definition;
        this.random = net.minecraft.util.RandomSource.m_216335_(seed);
        this.form = PhotonSpellStyle.form(id);
        this.filamentStyle = this.form != PhotonSpellStyle.Form.LEGACY;
    }

    void tick(ClientLevel level, Vec3 position, Quaternionf orientation) {
        this.previousAnchor = this.anchor;
        this.previousRotation = this.rotation;
        // The offset is rotated by the owner orientation so the emitter keeps its place relative
        // to the owner as it turns, and the definition's own rotation is applied on top.
        this.anchor = position.m_82549_(SpellEmitterPresets.rotate(this.definition.offset(), orientation));
        this.rotation = new Quaternionf(orientation).mul(this.definition.rotation());
        // On the first tick there is no earlier anchor, so snapping avoids interpolating from the
        // initial value and keeps that jump out of distance.
        if (this.age == 0) {
            this.previousAnchor = this.anchor;
            this.previousRotation = this.rotation;
        } else {
            this.distance += this.anchor.m_82554_(this.previousAnchor);
        }
        // Beams keep no motes; only age advances, and render uses it as the beam's time.
        if (this.definition.beam()) {
            ++this.age;
            return;
        }
        this.motes.forEach(mote -> mote.tick(level));
        // A mote is removed only when it is past its lifetime and its trail has emptied, so trails
        // can outlive their particle.
        this.motes.removeIf(mote -> mote.age >= mote.lifetime && mote.trail.isEmpty());
        // Budget use counts one for each living mote, plus one for each mote whose particle or
        // trail still exists when trails are defined; for example, a living mote with a trail
        // counts 2, and a dead mote with a lingering trail counts 1.
        int live = 0;
        for (Mote mote : this.motes) {
            if (mote.age < mote.lifetime) live++;
            if (this.definition.trail != null && (mote.age < mote.lifetime || !mote.trail.isEmpty())) live++;
        }
        // Timed emission stops once age reaches duration unless the definition loops.
        int requested = this.definition.looping || this.age < this.definition.duration
                ? this.definition.emissionCount(this.age, this.random) : 0;
        // Example: interval 0.5 and an accumulated 1.3 give 2 extra motes and leave 0.3 for the
        // next tick.
        if (this.definition.distanceInterval > 0.0f) {
            int distanceCount = (int)(this.distance / this.definition.distanceInterval);
            this.distance -= distanceCount * this.definition.distanceInterval;
            requested += distanceCount;
        }
        // If live already exceeds maxParticles, the result is negative and the loop adds nothing.
        int spawn = Math.min(requested, this.definition.maxParticles - live);
        // Each new Mote captures the current anchor and rotation, which is why they are updated
        // above before spawning.
        for (int index = 0; index < spawn; ++index) this.motes.add(new Mote());
        ++this.age;
    }

    /**
     * The filament flag selects the styled pass or the plain quad pass; LEGACY and QI forms draw
     * nothing in the filament pass.
     */
    void render(VertexConsumer consumer, Matrix4f pose, Camera camera, float partial, boolean filament) {
        if (filament && (this.form == PhotonSpellStyle.Form.LEGACY
                || this.form == PhotonSpellStyle.Form.QI)) return;
        // Anchor and orientation are blended between the last two ticks by the partial tick.
        Vec3 anchorPosition = this.previousAnchor.m_165921_(this.anchor, partial);
        Quaternionf orientation = new Quaternionf(this.previousRotation).slerp(this.rotation, partial);
        if (this.definition.beam()) {
            Vec3 endpoint = SpellEmitterPresets.rotate(SpellEmitterPresets.multiply(new Vec3(
                    this.definition.end[0], this.definition.end[1], this.definition.end[2]),
                    this.definition.scale), orientation);
            // The beam colour gets a fixed 0 where motes pass a random float, so it is the same
            // every frame.
            Vector4f beamColor = SpellEmitterPresets.color(this.definition.color, 0.0f);
            if (filament) {
                PhotonSpellStyle.beam(consumer, pose, camera.m_90583_(), anchorPosition, endpoint, this.definition.width,
                        beamColor, this.age + partial);
            } else {
                // In the plain pass the endpoint is an offset added to the anchor, and U runs from
                // 0 to 1 along the beam.
                strip(consumer, pose, camera, anchorPosition, anchorPosition.m_82549_(endpoint),
                        this.definition.width, 0.0f, 1.0f, beamColor, beamColor, false);
            }
            return;
        }
        // Camera-facing axes used to build billboard quads.
        Vec3 right = SpellEmitterPresets.rotate(new Vec3(1.0, 0.0, 0.0), camera.m_253121_());
        Vec3 up = SpellEmitterPresets.rotate(new Vec3(0.0, 1.0, 0.0), camera.m_253121_());
        net.minecraft.client.ParticleStatus quality = Minecraft.m_91087_().f_91066_
                .m_231929_().m_231551_();
        // The filament budget follows the particle setting (64, 160 or 320), and the plain pass
        // always uses 64. For example, decreased quality more than 32 blocks away gives min(160,
        // 96) = 96.
        int maximum = filament
                ? switch (quality) {
            case MINIMAL -> 64;
            case DECREASED -> 160;
            default -> 320;
        }
                : 64;
        // Distant emitters draw fewer particles
        if (filament && anchorPosition.m_82557_(camera.m_90583_()) > 32.0 * 32.0) {
            maximum = Math.min(maximum, 96);
        }
        // Only the first maximum motes are visited, and their trails with them. The filament pass
        // walks from the end of the list, so the newest motes win, while the plain pass starts
        // from the oldest.
        for (int rendered = 0; rendered < Math.min(this.motes.size(), maximum); ++rendered) {
            int index = filament ? this.motes.size() - 1 - rendered : rendered;
            Mote mote = this.motes.get(index);
            // Dead motes skip their quad but still draw their trail below.
            if (mote.age < mote.lifetime) {
                Vec3 particlePosition = mote.world(mote.previous.m_165921_(mote.position, partial),
                        anchorPosition, orientation);
                if (filament) {
                    // The last vector is the particle's world motion since the previous tick,
                    // measured against the previous anchor and rotation so that emitter movement
                    // is included.
                    PhotonSpellStyle.particle(consumer, pose, particlePosition, camera.m_90583_(),
                            right, up, this.definition.size[0] * this.definition.scale[0],
                            this.definition.size[1] * this.definition.scale[1],
                            mote.color, mote.age + partial, mote.trailRandom,
                            (mote.age + partial) / mote.lifetime,
                            particlePosition.m_82546_(mote.world(mote.previous, this.previousAnchor,
                                    this.previousRotation)), this.form);
                } else {
                    Vec3 offsetX = right.m_82490_(this.definition.size[0] * this.definition.scale[0]);
                    Vec3 offsetY = up.m_82490_(this.definition.size[1] * this.definition.scale[1]);
                    // builtinCircle shifts the quad's U range from 0..1 to 2..3.
                    float toggle = this.definition.builtinCircle ? 2.0f : 0.0f;
                    // Corners are written relative to the camera.
                    Vec3 cameraPosition = particlePosition.m_82546_(camera.m_90583_());
                    // Corners go around in the order -x-y, +x-y, +x+y, -x+y, with V at 1 along the
                    // bottom edge.
                    vertex(consumer, pose, cameraPosition.m_82546_(offsetX).m_82546_(offsetY), toggle, 1.0f, mote.color);
                    vertex(consumer, pose, cameraPosition.m_82549_(offsetX).m_82546_(offsetY), toggle + 1.0f, 1.0f, mote.color);
                    vertex(consumer, pose, cameraPosition.m_82549_(offsetX).m_82549_(offsetY), toggle + 1.0f, 0.0f, mote.color);
                    vertex(consumer, pose, cameraPosition.m_82546_(offsetX).m_82549_(offsetY), toggle, 0.0f, mote.color);
                }
            }
            // The trail is drawn for every visited mote, whether or not its particle is still
            // alive.
            mote.renderTrail(consumer, pose, camera, partial, anchorPosition, orientation, filament);
        }
    }

    /**
     * One particle, with position and velocity kept in unscaled emitter-local units; world()
     * converts them to world space.
     */
    private final class Mote {
        /**
         * The birth pose is used when the definition is not local, so the particle stays where it
         * was emitted instead of following the emitter.
         */
        private final Vec3 birthAnchor = OriginalSpellEmitter.this.anchor;
        private final Quaternionf birthRotation = new Quaternionf(OriginalSpellEmitter.this.rotation);
        /**
         * Field initialisers run before the constructor body, so the colour, lifetime and trail
         * random values are drawn before the spawn sample.
         */
        private final Vector4f color = SpellEmitterPresets.color(
                OriginalSpellEmitter.this.definition.color, OriginalSpellEmitter.this.random.m_188501_());
        /**
         * Lifetime is at least one tick, so the age/lifetime ratios never divide by zero.
         */
        private final int lifetime = Math.max(1, (int)SpellEmitterPresets.range(
                OriginalSpellEmitter.this.definition.lifetime, OriginalSpellEmitter.this.random.m_188501_()));
        private final float trailRandom = OriginalSpellEmitter.this.random.m_188501_();
        private final ArrayDeque<TrailPoint> trail = new ArrayDeque<>();
        private Vec3 position;
        private Vec3 previous;
        private Vec3 velocity;
        private int age;
        private boolean collided;

        Mote() {
            SpellEmitterPresets.Spawn spawn = OriginalSpellEmitter.this.definition.spawn(OriginalSpellEmitter.this.random);
            this.position = spawn.position();
            this.previous = this.position;
            this.velocity = spawn.velocity();
            // The trail starts with the spawn point at age 0, so the first movement already forms
            // a segment.
            if (OriginalSpellEmitter.this.definition.trail != null) {
                this.trail.add(new TrailPoint(this.world(this.position, OriginalSpellEmitter.this.anchor,
                        OriginalSpellEmitter.this.rotation), 0));
            }
        }

        /**
         * Scales the local vector per axis, rotates it and adds the anchor. Non-local definitions
         * ignore the given anchor and orientation and use the birth pose instead.
         */
        Vec3 world(Vec3 local, Vec3 anchor, Quaternionf orientation) {
            return (OriginalSpellEmitter.this.definition.local ? anchor : this.birthAnchor)
                    .m_82549_(SpellEmitterPresets.rotate(SpellEmitterPresets.multiply(local,
                            OriginalSpellEmitter.this.definition.scale), OriginalSpellEmitter.this.definition.local
                            ? orientation : this.birthRotation));
        }

        void tick(ClientLevel level) {
            // previous is updated even after death; the position no longer changes then, so a dead
            // mote stops moving.
            this.previous = this.position;
            // Motion stops at the lifetime, but age keeps rising, and that drives trail expiry.
            if (this.age < this.lifetime) {
                if (OriginalSpellEmitter.this.definition.physics == null) {
                    this.position = this.position.m_82549_(this.velocity);
                } else {
                    this.moveWithPhysics(level);
                }
            }
            ++this.age;
            if (OriginalSpellEmitter.this.definition.trail == null) return;
            // Trail lifetime is a fraction of particle life: 0.5 × 40 gives 20, so points 20 or
            // more ticks old are dropped from the front.
            float trailLifetime = OriginalSpellEmitter.this.definition.trail.lifetime * this.lifetime;
            while (!this.trail.isEmpty() && this.age - GameApi.getFirst(this.trail).tick >= trailLifetime) {
                GameApi.removeFirst(this.trail);
            }
            // After death no new points are added; dieWithParticle clears the trail at once, and
            // otherwise the points expire through the loop above.
            if (this.age >= this.lifetime) {
                if (OriginalSpellEmitter.this.definition.trail.dieWithParticle) this.trail.clear();
                return;
            }
            Vec3 worldPosition = this.world(this.position, OriginalSpellEmitter.this.anchor,
                    OriginalSpellEmitter.this.rotation);
            double minimumDistance = OriginalSpellEmitter.this.definition.trail.minDistance;
            // Filament forms restart the trail when the new point is more than 10 blocks (squared
            // 100) from the last one, so a jump draws no long streak.
            if (OriginalSpellEmitter.this.filamentStyle && !this.trail.isEmpty()
                    && worldPosition.m_82557_(GameApi.getLast(this.trail).position) > 100.0) {
                this.trail.clear();
            }
            // A point is added only when it is at least minDistance from the last one, compared as
            // squared distances.
            if (this.trail.isEmpty() || worldPosition.m_82557_(GameApi.getLast(this.trail).position)
                    >= minimumDistance * minimumDistance) {
                this.trail.addLast(new TrailPoint(worldPosition, this.age));
            }
            // Filament trails keep at most 24 points, dropping the oldest first.
            if (OriginalSpellEmitter.this.filamentStyle) {
                while (this.trail.size() > 24) GameApi.removeFirst(this.trail);
            }
        }

        /**
         * Turns the local velocity into a world velocity and optionally clips it against the level
         * with a box of the particle's size. It applies the clipped move in local units, reacts to
         * a first collision, then applies gravity and friction.
         */
        private void moveWithPhysics(ClientLevel level) {
            SpellEmitterPresets.Physics physics = OriginalSpellEmitter.this.definition.physics;
            Quaternionf orientation = OriginalSpellEmitter.this.definition.local ? OriginalSpellEmitter.this.rotation
                    : this.birthRotation;
            Vec3 worldVelocity = SpellEmitterPresets.rotate(SpellEmitterPresets.multiply(this.velocity,
                    OriginalSpellEmitter.this.definition.scale), orientation);
            Vec3 movement = worldVelocity;
            Vec3 worldPosition = this.world(this.position, OriginalSpellEmitter.this.anchor,
                    OriginalSpellEmitter.this.rotation);
            // Collision is skipped for very large moves (squared length 10,000, that is 100 blocks
            // per tick).
            if (physics.collision && movement.m_82556_() < 10_000.0) {
                movement = Entity.m_198894_(null, movement,
                        new AABB(worldPosition, worldPosition).m_82377_(
                                OriginalSpellEmitter.this.definition.size[0] / 2.0,
                                OriginalSpellEmitter.this.definition.size[1] / 2.0,
                                OriginalSpellEmitter.this.definition.size[2] / 2.0),
                        level, List.of());
            }
            // The conjugate is used as the inverse rotation, to map world vectors back to local
            // ones.
            Quaternionf inverse = new Quaternionf(orientation).conjugate();
            // The collided world movement is mapped back to local units, dividing each axis by its
            // own scale.
            this.position = this.position.m_82549_(this.unscale(SpellEmitterPresets.rotate(movement, inverse)));
            // The first axis whose movement was shortened by collision
            int hitAxis = Math.abs(worldVelocity.f_82479_) / Math.abs(movement.f_82479_) > 1.001 ? 0
                    : Math.abs(worldVelocity.f_82480_) / Math.abs(movement.f_82480_) > 1.001 ? 1
                    : Math.abs(worldVelocity.f_82481_) / Math.abs(movement.f_82481_) > 1.001 ? 2 : -1;
            // physics.remove ends the particle by setting age to lifetime. Otherwise a successful
            // roll reverses and scales the hit axis and adds random spread to the others; collided
            // stays false, so later hits can bounce again. A failed roll sets collided, which
            // stops bounce checks and switches on collidedFriction.
            if (!this.collided && hitAxis >= 0) {
                if (physics.remove) {
                    this.age = this.lifetime;
                    return;
                }
                if (OriginalSpellEmitter.this.random.m_188501_() < physics.chance) {
                    worldVelocity = new Vec3(
                            hitAxis == 0 ? -worldVelocity.f_82479_ * physics.bounce : worldVelocity.f_82479_ + this.spread(physics.spread),
                            hitAxis == 1 ? -worldVelocity.f_82480_ * physics.bounce : worldVelocity.f_82480_ + this.spread(physics.spread),
                            hitAxis == 2 ? -worldVelocity.f_82481_ * physics.bounce : worldVelocity.f_82481_ + this.spread(physics.spread));
                } else {
                    this.collided = true;
                }
            }
            // Gravity takes 0.04 × gravity per tick off Y, and friction then scales the whole
            // velocity.
            worldVelocity = worldVelocity.m_82520_(0.0, -0.04 * physics.gravity, 0.0)
                    .m_82490_(physics.friction * (this.collided ? physics.collidedFriction : 1.0f));
            // The velocity is stored back as local, unscaled units, so world() scaling on the next
            // tick restores it.
            this.velocity = this.unscale(SpellEmitterPresets.rotate(worldVelocity, inverse));
        }

        /**
         * Divides each axis by its own scale; a zero scale component gives an infinite or NaN
         * result.
         */
        private Vec3 unscale(Vec3 value) {
            return new Vec3(value.f_82479_ / OriginalSpellEmitter.this.definition.scale[0],
                    value.f_82480_ / OriginalSpellEmitter.this.definition.scale[1],
                    value.f_82481_ / OriginalSpellEmitter.this.definition.scale[2]);
        }

        /**
         * A zero or negative amount returns without drawing a random value, so the shared random
         * sequence is not advanced.
         */
        private double spread(float amount) {
            if (amount <= 0.0f) return 0.0;
            return OriginalSpellEmitter.this.random.m_188583_() * amount;
        }

        /**
         * Draws the trail as a chain of strips, with U running from 0 at the oldest point to 1 at
         * the head.
         */
        private void renderTrail(VertexConsumer consumer, Matrix4f pose, Camera camera,
                float partial, Vec3 anchor, Quaternionf orientation, boolean filament) {
            if (this.trail.isEmpty()) return;
            ArrayList<TrailPoint> points = new ArrayList<>(this.trail);
            // A living mote adds its interpolated position, so the trail reaches the particle.
            if (this.age < this.lifetime) {
                points.add(new TrailPoint(this.world(this.previous.m_165921_(this.position, partial),
                        anchor, orientation), this.age));
            }
            if (points.size() < 2) return;
            // The total length normalises U, and near-zero lengths return early so the division
            // never uses zero.
            double length = 0.0;
            for (int i = 1; i < points.size(); ++i) {
                length += points.get(i - 1).position.m_82554_(points.get(i).position);
            }
            if (length < 0.000001) return;
            // Without a trail definition, the width is 0.65 × the larger of size x and y.
            // Otherwise it is the trail width, times the largest size component when
            // sizeAffectsWidth is set; for example, size 0.2, 0.4, 0.1 with width 0.5 gives 0.2.
            float width = OriginalSpellEmitter.this.definition.trail == null
                    ? Math.max(OriginalSpellEmitter.this.definition.size[0],
                    OriginalSpellEmitter.this.definition.size[1]) * 0.65f
                    : OriginalSpellEmitter.this.definition.trail.width
                    * (OriginalSpellEmitter.this.definition.trail.sizeAffectsWidth
                    ? Math.max(OriginalSpellEmitter.this.definition.size[0],
                    Math.max(OriginalSpellEmitter.this.definition.size[1], OriginalSpellEmitter.this.definition.size[2])) : 1.0f);
            // Life progress is clamped at 1, so the lifetime gradient holds its last value after
            // death.
            Vector4f trailAlpha = OriginalSpellEmitter.this.definition.trail == null ? new Vector4f(this.color)
                    : SpellEmitterPresets.gradient(OriginalSpellEmitter.this.definition.trail.lifetimeColor,
                    Math.min(1.0f, (this.age + partial) / this.lifetime), this.trailRandom);
            if (OriginalSpellEmitter.this.definition.trail != null && OriginalSpellEmitter.this.definition.trail.inheritColor) trailAlpha.mul(this.color);
            // The filament pass fades alpha over 8 ticks after death; 4 ticks past the lifetime
            // gives 1 - 4/8 = 0.5.
            if (filament) trailAlpha.w *= Math.max(0.0f, 1.0f - Math.max(0.0f, this.age + partial - this.lifetime) / 8.0f);
            double traveled = 0.0;
            for (int i = 1; i < points.size(); ++i) {
                Vec3 start = points.get(i - 1).position;
                Vec3 stop = points.get(i).position;
                // Each U is the distance travelled so far over the total; segments of length 1 and
                // 3 give 0→0.25 and 0.25→1.
                float startU = (float)(traveled / length);
                traveled += start.m_82554_(stop);
                float stopU = (float)(traveled / length);
                Vector4f startLife = OriginalSpellEmitter.this.definition.trail == null
                        ? trailAlpha : SpellEmitterPresets.gradient(OriginalSpellEmitter.this.definition.trail.color,
                        startU, this.trailRandom).mul(trailAlpha);
                Vector4f stopLife = OriginalSpellEmitter.this.definition.trail == null
                        ? trailAlpha : SpellEmitterPresets.gradient(OriginalSpellEmitter.this.definition.trail.color,
                        stopU, this.trailRandom).mul(trailAlpha);
                strip(consumer, pose, camera, start, stop, width, startU, stopU, startLife, stopLife, filament);
            }
        }
    }

    /**
     * The filament pass hands off to PhotonSpellStyle; the plain pass builds a camera-facing quad
     * itself.
     */
    private static void strip(VertexConsumer consumer, Matrix4f pose, Camera camera,
            Vec3 start, Vec3 end, float width, float startU, float endU,
            Vector4f startColor, Vector4f endColor, boolean filament) {
        if (filament) {
            PhotonSpellStyle.strip(consumer, pose, camera.m_90583_(), start, end,
                    width, startU, endU, startColor, endColor);
            return;
        }
        Vec3 direction = end.m_82546_(start);
        // Zero-length segments draw nothing.
        if (direction.m_82556_() < 1.0e-10) return;
        // The side vector is perpendicular to both the view ray and the segment, so the quad faces
        // the camera; when the segment points along the view, the camera's right axis is used
        // instead.
        Vec3 side = start.m_82546_(camera.m_90583_()).m_82537_(direction);
        if (side.m_82556_() < 1.0e-10) {
            side = SpellEmitterPresets.rotate(new Vec3(1.0, 0.0, 0.0), camera.m_253121_());
        }
        // The side is normalised and scaled by width on each side, so the quad is twice width
        // across.
        side = side.m_82541_().m_82490_(width);
        start = start.m_82546_(camera.m_90583_());
        end = end.m_82546_(camera.m_90583_());
        vertex(consumer, pose, start.m_82546_(side), startU, 0.0f, startColor);
        vertex(consumer, pose, start.m_82549_(side), startU, 1.0f, startColor);
        vertex(consumer, pose, end.m_82549_(side), endU, 1.0f, endColor);
        vertex(consumer, pose, end.m_82546_(side), endU, 0.0f, endColor);
    }

    /**
     * Every vertex written here has its alpha multiplied by 0.2.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 position, float u, float v, Vector4f color) {
        VertexCompat.vertex(consumer, pose, (float)position.f_82479_, (float)position.f_82480_, (float)position.f_82481_).m_7421_(u, v)
                .m_85950_(color.x, color.y, color.z, color.w * 0.2f).m_5752_();
    }
}
