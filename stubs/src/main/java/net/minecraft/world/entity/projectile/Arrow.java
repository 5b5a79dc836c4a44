// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Arrow (not the real class).
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }

    public void m_36878_(ItemStack stack) {
        // The stack is ignored and effects are only cleared, unlike the library, which reads
        // potion effects from it.
        effects.clear();
    }

    public void m_36870_(MobEffectInstance effect) {
        effects.add(effect);
    }

    @Override
    protected void m_7761_(LivingEntity target) {
        super.m_7761_(target);
        for (MobEffectInstance effect : effects) target.m_147207_(new MobEffectInstance(effect), m_150173_());
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }
}
