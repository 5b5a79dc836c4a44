/*
 * Eases a look pitch toward a clamped target and splits it over neck_1, neck_2 and head in shares
 * of 0.25, 0.35 and 0.4.
 */
package com.example.immortal_cultivation_mod.physics;

import net.minecraft.util.Mth;

public final class DragonLookPose {
    public static float advance(float current, float desired) {
        current = Float.isFinite(current) ? current : 0.0F;
        desired = Float.isFinite(desired) ? Mth.m_14036_(desired, -40.0F, 50.0F) : 0.0F;
        float difference = desired - current;
        // Each call moves a quarter of the gap, at most 4: going from 0 toward 30 gives 4. A gap
        // under 0.02 snaps to the target.
        return Math.abs(difference) < 0.02F
                ? desired
                : current + Mth.m_14036_(difference * 0.25F, -4.0F, 4.0F);
    }

    public static float rotation(String bone, float pitch) {
        float length;
        length = switch (bone) {
            case "neck_1" -> 0.25F;
            case "neck_2" -> 0.35F;
            case "head" -> 0.4F;
            default -> 0.0F;
        };
        return -pitch * length;
    }

    private DragonLookPose() {
    }
}
