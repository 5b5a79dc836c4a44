// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob (not the real class).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int f_146733_;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob partner);

    public int m_146764_() {
        return f_146733_;
    }

    /**
     * Only stores the age. In Minecraft, crossing zero also syncs the baby flag and runs the
     * age-change hook.
     */
    public void m_146762_(int age) {
        this.f_146733_ = age;
    }

    @Override
    public boolean m_6162_() {
        return f_146733_ < 0;
    }

    public void m_6863_(boolean baby) {
        m_146762_(baby ? -24000 : 0);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_6084_()) {
            if (f_146733_ < 0) ++f_146733_;
            else if (f_146733_ > 0) --f_146733_;
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", f_146733_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_146733_ = tag.m_128451_("Age");
    }
}
