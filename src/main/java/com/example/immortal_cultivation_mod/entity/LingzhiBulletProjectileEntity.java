/*
 * Runs a thrown projectile for the "lingzhi_bullet" spell that re-marks its NPC owner on each
 * m_8119_ call and removes itself when NpcProfile reports it orphaned, then leaves two particle
 * trails behind it. On impact it sends a "yaoguang_shan" ribbon payload and wood particles, then
 * removes itself. Entity hits deal spell-scaled damage, and block hits bore a line of blocks whose
 * length follows a ChargeScale value from persistent data.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class LingzhiBulletProjectileEntity extends ThrowableItemProjectile {
    public LingzhiBulletProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public LingzhiBulletProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.LINGZHI_BULLET_PROJECTILE.get(), owner, level);
        NpcProfile.markNpcOwnedEffect(this, owner);
        m_20242_(true);
    }

    protected Item m_7881_() {
        return Items.f_42402_;
    }

    @Override
    public void m_8119_() {
        // m_20242_(true) is reapplied on every call, not only in the constructors.
        m_20242_(true);
        if (!m_9236_().f_46443_) {
            Entity owner = m_19749_();
            NpcProfile.markNpcOwnedEffect(this, owner);
            // Returning here skips super.m_8119_(), so a removed orphan takes no further step.
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                m_146870_();
                return;
            }
        }
        super.m_8119_();
        if (m_9236_().f_46443_) {
            // Velocity is negated and scaled (0.05 here, 0.02 below) so particles drift back along
            // the path; the second also jitters each axis by up to ±0.05.
            m_9236_().m_7106_(ParticleTypes.f_123797_, m_20185_(), m_20186_(), m_20189_(), -m_20184_().f_82479_ * 0.05D, -m_20184_().f_82480_ * 0.05D, -m_20184_().f_82481_ * 0.05D);
            m_9236_().m_7106_(ParticleTypes.f_123748_, m_20185_() + (f_19796_.m_188500_() - 0.5D) * 0.1D, m_20186_() + (f_19796_.m_188500_() - 0.5D) * 0.1D, m_20189_() + (f_19796_.m_188500_() - 0.5D) * 0.1D, -m_20184_().f_82479_ * 0.02D, -m_20184_().f_82480_ * 0.02D, -m_20184_().f_82481_ * 0.02D);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The parent handler runs first and dispatches to m_5790_ or m_8060_; removal follows, so
        // the projectile ends on its first hit.
        super.m_6532_(result);
        if (!m_9236_().f_46443_) {
            if (m_9236_() instanceof ServerLevel serverLevel) {
                SpellRibbonPayload.send(serverLevel, "yaoguang_shan", result.m_82450_(), m_20184_(), -1, 8, 0.14F);
                SpellImpactParticles.wood(serverLevel, result.m_82450_());
            }
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // NpcProfile is checked first and short-circuits the parent check.
        return NpcProfile.canNpcEffectHit(this, m_19749_(), target) && super.m_5603_(target);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // resolveParent maps a struck bone part to the entity that should take the damage.
        Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
        // The base of 5.0 is scaled by SpellDamageHelper using the owner and the spell definition.
        float damage = SpellDamageHelper.damage(m_19749_(), 5.0F, ModSpells.get("lingzhi_bullet"));
        target.m_6469_(m_269291_().m_269390_(this, m_19749_()), damage);
    }

    @Override
    protected void m_8060_(BlockHitResult blockHit) {
        if (m_9236_().f_46443_) {
            return;
        }
        // Bore inward from the struck face, deeper with a higher charge
        BlockPos blockPos = blockHit.m_82425_();
        // Scale clamps to 1..2, so depth runs 3 to 6; e.g. 1.5 gives round(4.5) = 5 blocks.
        int depth = Math.max(3, Math.round(3.0F * chargeScale()));
        for (int i = 0; i < depth; i++) {
            breakBlock(blockPos);
            // Steps opposite the struck face, one block deeper each pass.
            blockPos = blockPos.m_121945_(blockHit.m_82434_().m_122424_());
        }
    }

    private void breakBlock(BlockPos pos) {
        BlockState state = m_9236_().m_8055_(pos);
        // States where m_60795_ holds or m_60800_ is negative are skipped, yet the bore still
        // advances past them.
        if (state.m_60795_() || state.m_60800_(m_9236_(), pos) < 0.0F) {
            return;
        }
        SpellDestruction.breakBlock(m_9236_(), pos, true, m_19749_());
    }

    private float chargeScale() {
        // A missing ChargeScale key reads as 0, which the clamp lifts to 1.
        float raw = getPersistentData().m_128457_("ChargeScale");
        return Math.max(1.0F, Math.min(2.0F, raw));
    }
}
