/*
 * Implements the binding charm projectile. On an entity hit on the server, it resolves model part
 * hitboxes to their parent, checks canBind against a living caster, and applies DINGSHEN for
 * BASE_TICKS scaled by the ChargeScale value in its persistent data. Any impact on the server also
 * bursts particles and removes the projectile. realmIndex puts players, NPCs and realm beasts on
 * one integer scale so their realms can be compared.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The binding charm of dingshen: a target of no higher realm than the caster is held in place
 * (DINGSHEN effect) for a time that grows with the charge.
 */
public class DingshenProjectileEntity extends SpellProjectileEntity {
    /**
     * Duration at charge 1. For example, ChargeScale 2.5 gives round(40 × 2.5) = 100 ticks.
     */
    private static final int BASE_TICKS = 40;

    public DingshenProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public DingshenProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.DINGSHEN_PROJECTILE.get(), level, owner);
    }

    /** Binding fails on a missing, already bound, or higher-realm target. */
    public static boolean canBind(LivingEntity caster, LivingEntity target) {
        // A target that already has DINGSHEN fails, so a second charm does not refresh its
        // duration.
        if (target == null || !target.m_6084_() || target.m_21023_(ModEffects.DINGSHEN.get())) return false;
        // Equal realms bind: a caster at index 3 binds targets at indexes 0 to 3.
        return realmIndex(target) <= realmIndex(caster);
    }

    /**
     * Players are ranked by their stored cultivation level and NPCs by their profile realm, both
     * through CultivationLevels. Beasts report an index directly, and every other entity counts as
     * 0.
     */
    static int realmIndex(Entity entity) {
        if (entity instanceof Player player) return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        if (entity instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        if (entity instanceof RealmBeast beast) return beast.beastRealm();
        return 0;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42587_;
    }

    @Override
    protected void trail() {
        this.m_9236_().m_7106_(ParticleTypes.f_123808_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Client copies apply nothing.
        if (this.m_9236_().f_46443_) return;
        Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
        if (!(target instanceof LivingEntity living)) return;
        // Without a living owner, the realm check is skipped and the bind is applied.
        LivingEntity caster = this.m_19749_() instanceof LivingEntity owner ? owner : null;
        if (caster != null && !canBind(caster, living)) return;
        // A missing ChargeScale key reads as 0 and is raised to the floor of 1.
        float charge = Math.max(1.0F, this.getPersistentData().m_128457_("ChargeScale"));
        living.m_7292_(new MobEffectInstance(ModEffects.DINGSHEN.get(), Math.round(BASE_TICKS * charge), 0));
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Any impact, on a block or an entity, ends here on the server: 16 particles burst at the
        // impact point and the projectile is removed.
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123808_, result.m_82450_().f_82479_, result.m_82450_().f_82480_,
                    result.m_82450_().f_82481_, 16, 0.3D, 0.3D, 0.3D, 0.05D);
            this.m_146870_();
        }
    }
}
