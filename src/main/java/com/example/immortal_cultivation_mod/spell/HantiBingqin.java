/*
 * Resolves the frost cry's impact. applyCryImpact scales the radius and the damage by the clamped
 * charge, then hits and freezes each living, non-excluded entity inside that sphere. Finally it
 * spawns particles and the ice impact effect at the point. The return value counts only targets
 * whose damage call returned true, yet the freeze effects land on every target that passes the
 * filter.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 寒体冰噙's frost cry (霜天泣): where the cry lands, the cold bursts out, hurting and freezing. */
public final class HantiBingqin {
    public static final String CRY_SPELL = "shuangtian_qi";
    public static final double BASE_RADIUS = 3.0D;
    public static final float BASE_DAMAGE = 40.0F;
    public static final int FROZEN_TICKS = 60;

    private HantiBingqin() {}

    /** Damages and freezes the caster's enemies within 3 blocks (6 at full charge) of the impact. */
    public static int applyCryImpact(ServerPlayer caster, Vec3 at, float chargeScale) {
        ServerLevel level = caster.m_284548_();
        float charge = SpellCharge.clamp(chargeScale);
        // The radius grows linearly with the clamped charge.
        double radius = BASE_RADIUS * charge;
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(BASE_DAMAGE, charge), ModSpells.get(CRY_SPELL));
        // A full charge adds 40 ticks, so frozen runs 100 ticks instead of 60, and the slowness
        // runs 140 instead of 100.
        int frozen = FROZEN_TICKS + (SpellCharge.isFull(charge) ? 40 : 0);
        int hit = 0;
        // The box query inflated by the radius is narrowed by the squared-distance test, so only
        // entities inside the sphere are hit.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(radius),
                entity -> entity.m_6084_() && entity.m_20182_().m_82557_(at) <= radius * radius)) {
            // Skips the caster, entities matched by m_7307_, undead the caster owns, and players
            // for which m_7500_ or m_5833_ holds.
            if (target == caster || caster.m_7307_(target) || UndeadControl.isOwnedByPlayer(target, caster)
                    || target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
                continue;
            }
            if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage)) {
                hit++;
            }
            // Applied whether or not the damage above was accepted.
            target.m_7292_(new MobEffectInstance(ModEffects.FROZEN.get(), frozen, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, frozen + 40, 2, false, false, true));
            // Freeze ticks are capped at 300: an entity at 250 that gets 200 more ends at 300, not
            // 450.
            target.m_146917_(Math.min(target.m_146888_() + frozen * 2, 300));
        }
        // The particle count is 40 times the charge, truncated, and the horizontal spread grows
        // with the radius.
        level.m_8767_(ParticleTypes.f_175821_, at.f_82479_, at.f_82480_, at.f_82481_, (int) (40 * charge),
                radius * 0.4D, 0.4D, radius * 0.4D, 0.02D);
        NativeSpellEffects.iceImpact(level, at.f_82479_, at.f_82480_, at.f_82481_);
        // Returns only the number of targets that took damage, not every target that was frozen.
        return hit;
    }
}
