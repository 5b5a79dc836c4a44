/*
 * Builds and samples keyframed bone animations. A Curve is a flat array of time/value pairs read
 * by linear interpolation. A Motion bundles nine curves (rotation, position and scale on each
 * axis), an Entry ties a Motion to a bone name, and clip() gathers entries into an immutable Clip
 * with a duration and a loop flag. A caller normalizes a time through the Clip, then samples each
 * curve of a bone's Motion. Bones the clip does not list get zero rotation and position with a
 * scale of one.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

final class BoneHitboxAnimation {
    /**
     * Each of these has a single keyframe at time 0, so sampling returns the same value at any
     * time.
     */
    static final Curve ZERO = curve(0.0F, 0.0F);
    static final Curve ONE = curve(0.0F, 1.0F);
    private static final Motion IDENTITY = new Motion(
            ZERO, ZERO, ZERO,
            ZERO, ZERO, ZERO,
            ONE, ONE, ONE
    );

    private BoneHitboxAnimation() {
    }

    static Curve curve(float... keyframes) {
        return new Curve(keyframes);
    }

    /**
     * These shortcuts fill the unused channels with ZERO for rotation or position and ONE for
     * scale, so untouched channels stay neutral.
     */
    static Entry rotation(String bone, Curve x, Curve y, Curve z) {
        return motion(bone, x, y, z, ZERO, ZERO, ZERO, ONE, ONE, ONE);
    }

    static Entry positionAndRotation(
            String bone,
            Curve rx,
            Curve ry,
            Curve rz,
            Curve px,
            Curve py,
            Curve pz
    ) {
        return motion(bone, rx, ry, rz, px, py, pz, ONE, ONE, ONE);
    }

    static Entry scaleAndRotation(
            String bone,
            Curve rx,
            Curve ry,
            Curve rz,
            Curve sx,
            Curve sy,
            Curve sz
    ) {
        return motion(bone, rx, ry, rz, ZERO, ZERO, ZERO, sx, sy, sz);
    }

    static Entry motion(
            String bone,
            Curve rx,
            Curve ry,
            Curve rz,
            Curve px,
            Curve py,
            Curve pz,
            Curve sx,
            Curve sy,
            Curve sz
    ) {
        return new Entry(
                bone,
                new Motion(rx, ry, rz, px, py, pz, sx, sy, sz)
        );
    }

    /**
     * If two entries name the same bone, the later one wins. Map.copyOf leaves the clip's map
     * unmodifiable.
     */
    static Clip clip(float duration, boolean loop, Entry... entries) {
        Map<String, Motion> motions = new HashMap<>();
        for (Entry entry : entries) {
            motions.put(entry.bone(), entry.motion());
        }
        return new Clip(duration, loop, Map.copyOf(motions));
    }

    /**
     * Keyframes are laid out as t0, v0, t1, v1 and so on. sample scans them in order and expects
     * the times to ascend.
     */
    record Curve(float[] keyframes) {
        Curve {
            // Rejects an empty array and any odd length, so at least one full pair is present.
            if (keyframes.length < 2 || (keyframes.length & 1) != 0) {
                throw new IllegalArgumentException(
                        "Bone curve needs time/value pairs");
            }
        }

        /**
         * Before the first time the first value is returned, and after the last time the last
         * value. In between, the two neighbouring values are blended: keyframes 0, 0, 10, 90
         * sampled at time 5 give progress 0.5 and a value of 45.
         */
        float sample(float time) {
            if (time <= keyframes[0]) {
                return keyframes[1];
            }
            for (int i = 2; i < keyframes.length; i += 2) {
                float endTime = keyframes[i];
                if (time <= endTime) {
                    float startTime = keyframes[i - 2];
                    float progress = endTime == startTime
                            ? 1.0F
                            : (time - startTime) / (endTime - startTime);
                    return Mth.m_14179_(
                            progress,
                            keyframes[i - 1],
                            keyframes[i + 1]
                    );
                }
            }
            return keyframes[keyframes.length - 1];
        }
    }

    record Motion(
            Curve rotationX,
            Curve rotationY,
            Curve rotationZ,
            Curve positionX,
            Curve positionY,
            Curve positionZ,
            Curve scaleX,
            Curve scaleY,
            Curve scaleZ
    ) {
    }

    record Entry(String bone, Motion motion) {
    }

    static final class Clip {
        private final float duration;
        private final boolean loop;
        private final Map<String, Motion> motions;

        private Clip(
                float duration,
                boolean loop,
                Map<String, Motion> motions
        ) {
            this.duration = duration;
            this.loop = loop;
            this.motions = motions;
        }

        float normalizedTime(float time) {
            if (!loop) {
                // A non-looping clip clamps the time to the range 0 to duration, so it holds the
                // first or last pose.
                return Mth.m_14036_(time, 0.0F, duration);
            }
            // Java's % keeps the sign of the time, so negative results are shifted up by one
            // duration: with a duration of 2, time -0.5 becomes 1.5 and time 5 becomes 1.
            float wrapped = time % duration;
            return wrapped < 0.0F ? wrapped + duration : wrapped;
        }

        Motion motion(String bone) {
            // Bones missing from the clip get IDENTITY rather than null.
            return motions.getOrDefault(bone, IDENTITY);
        }
    }
}
