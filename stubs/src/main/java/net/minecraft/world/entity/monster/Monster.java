// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster (not the real class).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * No aiStep override; the real Monster updates swing time there and doubles idle-time aging in
 * bright light.
 */
public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    /** checkAnyLightMonsterSpawnRules: not on Peaceful, and the plain mob rules, in any light. */
    public static boolean m_219019_(EntityType<? extends Monster> type, net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.entity.MobSpawnType reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        return level.m_46791_() != net.minecraft.world.Difficulty.PEACEFUL && Mob.m_217057_(type, level, reason, pos, random);
    }

    public static AttributeSupplier.Builder m_33035_() {
        return Mob.m_21552_().m_22266_(Attributes.f_22281_);
    }
}
