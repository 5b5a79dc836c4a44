/*
 * Resolves one rope point against fixed boxes grown by the point's radius. A move entering a box
 * from outside stops just short of the entry point. A point still inside is pushed through its
 * nearest face. The boxes are visited once each, in list order.
 */
package com.example.immortal_cultivation_mod.physics;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pushes rope points out of entity boxes inflated by the point radius. */
public final class WhipContacts implements WhipRope.Contact {
    private final List<AABB> boxes;

    public WhipContacts(List<AABB> boxes) {
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list have no
        // effect.
        this.boxes = List.copyOf(boxes);
    }

    @Override
    public Vec3 project(Vec3 previous, Vec3 desired, double radius) {
        Vec3 current = desired;
        for (AABB rawBox : boxes) {
            AABB box = rawBox.m_82400_(radius);
            Optional<Vec3> entry = box.m_82371_(previous, current);
            if (!box.m_82390_(previous) && entry.isPresent()) {
                Vec3 requested = current.m_82546_(previous);
                double length = requested.m_82553_();
                if (length > 1.0e-9) {
                    // The point backs off 1e-4 along the motion so it sits just outside the face.
                    current = entry.get().m_82546_(requested.m_82490_(1.0e-4 / length));
                }
            }
            if (!box.m_82390_(current)) {
                continue;
            }
            // Depth past each face, in the order min and max of x, y, then z. The smallest wins,
            // ties go to the earlier face, and the point lands 1e-4 beyond it.
            double[] exits = {
                    current.f_82479_ - box.f_82288_,
                    box.f_82291_ - current.f_82479_,
                    current.f_82480_ - box.f_82289_,
                    box.f_82292_ - current.f_82480_,
                    current.f_82481_ - box.f_82290_,
                    box.f_82293_ - current.f_82481_
            };
            int exit = 0;
            for (int i = 1; i < exits.length; i++) {
                if (exits[i] < exits[exit]) {
                    exit = i;
                }
            }
            current = switch (exit) {
                case 0 -> new Vec3(box.f_82288_ - 1.0e-4, current.f_82480_, current.f_82481_);
                case 1 -> new Vec3(box.f_82291_ + 1.0e-4, current.f_82480_, current.f_82481_);
                case 2 -> new Vec3(current.f_82479_, box.f_82289_ - 1.0e-4, current.f_82481_);
                case 3 -> new Vec3(current.f_82479_, box.f_82292_ + 1.0e-4, current.f_82481_);
                case 4 -> new Vec3(current.f_82479_, current.f_82480_, box.f_82290_ - 1.0e-4);
                default -> new Vec3(current.f_82479_, current.f_82480_, box.f_82293_ + 1.0e-4);
            };
        }
        return current;
    }
}
