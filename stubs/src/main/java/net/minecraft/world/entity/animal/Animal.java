// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Animal (not the real class).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean m_6898_(ItemStack stack) {
        // Always false; the real Animal accepts wheat.
        return false;
    }

    public boolean m_27593_() {
        return inLove > 0;
    }

    public void m_27601_(int ticks) {
        this.inLove = ticks;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (inLove > 0) --inLove;
    }
}
