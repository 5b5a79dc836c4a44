/*
 * Snapshots a weapon's attack power and injected qi when a skill starts. While a hit runs inside
 * withWeapon, the snapshot is visible on the current thread, so damage handlers can match the
 * source and find the weapon that started the skill.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponSkillAttack {
    private record Context(WeaponSkillAttack attack, ServerPlayer owner,
            DamageSource source) {}

    /**
     * withWeapon saves the previous value and restores it afterwards, so nested skill hits unwind
     * correctly.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    /**
     * weapon is a copy taken at capture, which later changes to the held stack do not alter.
     * Injected qi is consumed from original.
     */
    private final ItemStack original, weapon;
    private final float power, injectedQi;
    private boolean paid;
    private WeaponSkillAttack(ItemStack stack) {
        original = stack; weapon = stack.m_41777_();
        injectedQi = QiInfusedWeapon.injectedQiDamage(stack);
        power = (float) Math.max(0, QiInfusedWeapon.baseAttackDamage(stack)) + injectedQi;
    }

    public static WeaponSkillAttack capture(ItemStack stack) {
        return new WeaponSkillAttack(stack);
    }

    /**
     * Returns a percentage of the captured power. With power 12 and 50 percent it gives 6, and a
     * negative percent gives 0.
     */
    public float damage(float percent) { return power * Math.max(0, percent) / 100F; }

    public void consumeInjectedQi() {
        if (paid) return; paid = true;
        QiInfusedWeapon.consumeInjectedQiDamage(original, injectedQi);
    }

    public boolean withWeapon(ServerPlayer owner, DamageSource source, BooleanSupplier hit) {
        Context previous = ACTIVE.get();
        ACTIVE.set(new Context(this, owner, source));

        try {
            return hit.getAsBoolean();
        } finally {
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    public static boolean isCurrentSource(DamageSource source) {
        Context context = ACTIVE.get();
        return context != null && context.source == source;
    }

    public static ItemStack sourceWeapon(ServerPlayer player, DamageSource source) {
        Context context = ACTIVE.get();
        // Falls back to the main-hand item when no matching hit, player or source is active.
        return context != null && context.owner == player && context.source == source
                ? context.attack.weapon : player.m_21205_();
    }

}
