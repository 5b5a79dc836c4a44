// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ExperienceOrb (not the real class).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int age;
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public int m_20801_() {
        return value;
    }

    @Override
    public void m_6123_(Player player) {
        // All the value goes at once, unlike Minecraft: no pickup delay, mending repair or Forge
        // pickup event.
        if (m_9236_().f_46443_) return;
        player.m_6756_(value);
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.03D, 0.0D));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98D));
        if (++age >= 6000) m_146870_();
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        value = tag.m_128451_("Value");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128405_("Value", value);
    }
}
