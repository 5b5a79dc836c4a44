/*
 * Keeps the launching weapon as a compound tag under one persistent-data key on a projectile. The
 * key is written either when an owner is captured or when an arrow is built, and it is read back
 * through a damage source.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stores the weapon a projectile was launched from in the projectile's
 * persistent data.
 */
public final class ProjectileWeapons {
    private static final String KEY = "CultivationLaunchWeapon";

    public static void capture(Projectile projectile, Entity owner) {
        // The first capture wins: an existing key is never overwritten, and an owner that is not a
        // LivingEntity records nothing.
        if (projectile.getPersistentData().m_128441_(KEY) || !(owner instanceof LivingEntity living)) {
            return;
        }
        var source = living.m_21211_();
        // When m_41619_ is true for the m_21211_ stack, the m_21205_ stack is stored instead.
        if (source.m_41619_()) {
            source = living.m_21205_();
        }
        projectile.getPersistentData().m_128365_(KEY,
                source.m_41777_().m_41739_(new CompoundTag()));
    }

    public static ItemStack weapon(DamageSource source) {
        var projectile = source.m_7640_();
        // A damage source whose m_7640_ is not a Projectile yields f_41583_ without reading any
        // tag.
        if (!(projectile instanceof Projectile)) {
            return ItemStack.f_41583_;
        }
        return ItemStack.m_41712_(projectile.getPersistentData().m_128469_(KEY));
    }

    public static Arrow arrow(Level level, LivingEntity shooter,
                              ItemStack ammunition, ItemStack source) {
        var arrow = new Arrow(level, shooter);
        arrow.m_36878_(ammunition);
        // Unlike capture, this writes the key unconditionally, with no fallback between the two
        // hand stacks.
        arrow.getPersistentData().m_128365_(KEY,
                source.m_41777_().m_41739_(new CompoundTag()));
        return arrow;
    }
}
