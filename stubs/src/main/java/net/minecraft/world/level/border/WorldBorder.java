// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder (not the real class).
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private final List<BorderChangeListener> listeners = new ArrayList<>();
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > this.m_61955_() && pos.m_123341_() < this.m_61957_()
                && pos.m_123343_() + 1 > this.m_61956_() && pos.m_123343_() < this.m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > this.m_61955_() && box.f_82288_ < this.m_61957_()
                && box.f_82293_ > this.m_61956_() && box.f_82290_ < this.m_61958_();
    }

    public boolean m_156093_(double x, double z) {
        return x >= this.m_61955_() && x < this.m_61957_() && z >= this.m_61956_() && z < this.m_61958_();
    }

    /**
     * Not clamped here: Minecraft clamps each bound to plus or minus the border's absolute maximum
     * size, so a far-off center gives bounds past the world edge in this stub.
     */
    public double m_61955_() {
        return this.centerX - this.size / 2.0D;
    }

    public double m_61956_() {
        return this.centerZ - this.size / 2.0D;
    }

    public double m_61957_() {
        return this.centerX + this.size / 2.0D;
    }

    public double m_61958_() {
        return this.centerZ + this.size / 2.0D;
    }

    public double m_6347_() {
        return this.centerX;
    }

    public double m_6345_() {
        return this.centerZ;
    }

    public double m_61959_() {
        return this.size;
    }

    public void m_61949_(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
        for (BorderChangeListener listener : this.listeners) {
            listener.m_6315_(this, x, z);
        }
    }

    public void m_61917_(double size) {
        this.size = size;
        for (BorderChangeListener listener : this.listeners) {
            listener.m_6312_(this, size);
        }
    }

    public void m_61929_(BorderChangeListener listener) {
        this.listeners.add(listener);
    }

    public void m_156096_(BorderChangeListener listener) {
        this.listeners.remove(listener);
    }
}
