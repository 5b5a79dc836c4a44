/*
 * A spell-carrying throwable projectile that holds a normalized spell id and a clamped charge
 * scale, and on impact hands off to whichever technique family owns the id. Server-side fields are
 * mirrored into synced data accessors so the public getters give clients the same values. Each
 * server tick, NPC ownership is checked, a forcefield may intercept the projectile, and every
 * technique family gets a per-tick hook. Gangting piercing ids can hit several targets, which are
 * tracked in piercedEntities. The "dari_zhen" id pins itself at the impact point and keeps ticking
 * instead of being removed. All of this state round-trips through m_7380_ and m_7378_.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.spell.ChangqingTechniques;
import com.example.immortal_cultivation_mod.spell.ElementalTechniques;
import com.example.immortal_cultivation_mod.spell.GangtingTechniques;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SolarTechniques;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SuiguiXingyun;
import com.example.immortal_cultivation_mod.spell.XuanyueTechniques;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellTriggerProjectileEntity extends ThrowableItemProjectile implements ForcefieldInterceptable {
    /**
     * These accessors get their defaults in m_8097_. The server writes each one whenever the
     * matching field changes, and the getters below read the synced copy.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_ID =
            SynchedEntityData.m_135353_(SpellTriggerProjectileEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE =
            SynchedEntityData.m_135353_(SpellTriggerProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVATED =
            SynchedEntityData.m_135353_(SpellTriggerProjectileEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_SOLAR_IMPACT_TICKS =
            SynchedEntityData.m_135353_(SpellTriggerProjectileEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_MOMENTUM_SNAPSHOT =
            SynchedEntityData.m_135353_(SpellTriggerProjectileEntity.class, EntityDataSerializers.f_135029_);

    private String spellId = "";
    private boolean activated;
    private float chargeScale = 1F;
    private int solarImpactTicks;
    /**
     * Stays at 50 unless a living caster is present when beginRiyunImpact runs, or a saved value
     * is loaded.
     */
    private float solarPowerSnapshot = 50F;
    private float momentumSnapshot;
    /**
     * Holds the entity ids of targets already pierced. m_5603_ uses it to refuse a second hit on
     * the same target, and m_6532_ uses its size as both the per-hit index and the count checked
     * against the pierce limit.
     */
    private final Set<Integer> piercedEntities = new HashSet<>();
    /**
     * Compared with a strict >, so the server ends the projectile on the first tick where f_19797_
     * is 601 or more.
     */
    private static final int MAX_LIFETIME_TICKS = 600;

    public SpellTriggerProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); m_20242_(true); }
    public SpellTriggerProjectileEntity(Level level, LivingEntity owner, String spellId) { this(level, owner, spellId, 1F); }
    /**
     * Writes both values into synced data straight away, so clients read the real spell id and
     * charge from spawn rather than the registered defaults.
     */
    public SpellTriggerProjectileEntity(Level level, LivingEntity owner, String spellId, float chargeScale) {
        super(ModEntities.SPELL_TRIGGER_PROJECTILE.get(), owner, level);
        this.spellId = ModSpells.normalizeId(spellId);
        this.chargeScale = SpellCharge.clamp(chargeScale);
        f_19804_.m_135381_(DATA_SPELL_ID, this.spellId);
        f_19804_.m_135381_(DATA_CHARGE_SCALE, this.chargeScale);
        m_20242_(true); NpcProfile.markNpcOwnedEffect(this, owner);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(DATA_SPELL_ID, ""); f_19804_.m_135372_(DATA_CHARGE_SCALE, 1F); f_19804_.m_135372_(DATA_ACTIVATED, false); f_19804_.m_135372_(DATA_SOLAR_IMPACT_TICKS, 0); f_19804_.m_135372_(DATA_MOMENTUM_SNAPSHOT, 0F); }
    @Override protected Item m_7881_() { return Items.f_41852_; }

    @Override
    public void m_8119_() {
        // The NPC ownership check runs before super.m_8119_. An orphaned projectile is therefore
        // removed before it moves or collides this tick.
        m_20242_(true); Entity owner = m_19749_();
        if (!m_9236_().f_46443_) { NpcProfile.markNpcOwnedEffect(this, owner); if (NpcProfile.isOrphanedNpcEffect(this, owner)) { m_146870_(); return; } }
        super.m_8119_();
        if (!m_9236_().f_46443_ && !m_213877_()) {
            // Once dari_zhen has activated, only the solar impact tick runs. The forcefield check,
            // the other family hooks and the lifetime limit are all skipped.
            if (activated && "dari_zhen".equals(spellId)) { solarImpactTicks++; f_19804_.m_135381_(DATA_SOLAR_IMPACT_TICKS, solarImpactTicks); SolarTechniques.tickRiyunImpact(this); return; }
            // finishLeixiao does nothing for non-piercing ids, so for those an intercept simply
            // stops this tick's processing.
            if (ForcefieldCenterBehavior.interceptProjectileImpact(this, m_20182_())) { finishLeixiao(); return; }
            SolarTechniques.tickTriggerProjectile(this);
            GangtingTechniques.tickTriggerProjectile(this);
            XuanyueTechniques.tickTriggerProjectile(this);
            HanlanTechniques.tickTriggerProjectile(this);
            ChangqingTechniques.tickTriggerProjectile(this);
            if (f_19797_ > MAX_LIFETIME_TICKS) { finishLeixiao(); m_146870_(); }
        }
    }

    /**
     * A target qualifies only if its resolved parent is a LivingEntity. Healing ids follow
     * HealingTechniques.canProjectileHit with a living caster, and all other ids follow the NPC
     * hit rule. Piercing ids also reject any parent already in piercedEntities. The superclass
     * check must pass as well.
     */
    @Override protected boolean m_5603_(Entity entity) { Entity parent = ModelBonePartEntity.resolveParent(entity); return parent instanceof LivingEntity living && (HealingTechniques.isTechnique(spellId) ? m_19749_() instanceof LivingEntity caster && HealingTechniques.canProjectileHit(caster, living) : NpcProfile.canNpcEffectHit(this, m_19749_(), parent)) && (!GangtingTechniques.isPiercingProjectile(spellId) || !piercedEntities.contains(parent.m_19879_())) && super.m_5603_(entity); }
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The activated flag blocks a second activation from a later hit. It is set before
        // dispatch, so re-entry during the same impact also returns here.
        if (m_9236_().f_46443_ || activated || m_213877_()) return;
        // A new living target is added and gets an index of size minus one. The first target is 0,
        // the second is 1. When the count reaches the momentum-based limit, the projectile
        // finishes and is removed. A repeated target makes add return false, so nothing happens. A
        // non-living entity hit returns here without removing the projectile.
        if (GangtingTechniques.isPiercingProjectile(spellId) && result instanceof EntityHitResult hit && m_19749_() instanceof LivingEntity caster && m_9236_() instanceof ServerLevel serverLevel) {
            Entity target = ModelBonePartEntity.resolveParent(hit.m_82443_());
            if (target instanceof LivingEntity living && piercedEntities.add(target.m_19879_())) { GangtingTechniques.hitPiercingProjectile(serverLevel, caster, this, living, piercedEntities.size() - 1); int limit = GangtingTechniques.maximumPiercedTargets(momentumSnapshot); if (piercedEntities.size() >= limit) { finishLeixiao(); m_146870_(); } }
            return;
        }
        // A piercing id reaches this point on a block hit, or when the server-level and
        // living-caster checks fail. Either way it ends without any further hit processing.
        if (GangtingTechniques.isPiercingProjectile(spellId)) { finishLeixiao(); m_146870_(); return; }
        activated = true;
        // beginRiyunImpact is reached without m_146870_ being called, so the dari_zhen projectile
        // stays in the world and ticks on through the branch above.
        if ("dari_zhen".equals(spellId)) { beginRiyunImpact(result.m_82450_()); return; }
        LivingEntity target = null;
        if (result instanceof EntityHitResult hit) { Entity hit2 = ModelBonePartEntity.resolveParent(hit.m_82443_()); if (hit2 instanceof LivingEntity living) target = living; }
        // The first family whose isTechnique matches wins, and ElementalTechniques takes every
        // remaining id. With no living caster or no ServerLevel, nothing activates but the
        // projectile is still removed below.
        if (m_9236_() instanceof ServerLevel serverLevel && m_19749_() instanceof LivingEntity caster) {
            if (SolarTechniques.isTechnique(spellId)) {
                SolarTechniques.activateTriggeredSpell(serverLevel, caster, spellId, result.m_82450_(), target, chargeScale);
            } else if (GangtingTechniques.isTechnique(spellId)) {
                GangtingTechniques.activateTriggeredSpell(serverLevel, caster, spellId, result.m_82450_(), target, chargeScale, momentumSnapshot);
            } else if (XuanyueTechniques.isTechnique(spellId)) {
                XuanyueTechniques.activateTriggeredSpell(serverLevel, caster, spellId, result.m_82450_(), target, chargeScale);
            } else if (HanlanTechniques.isTechnique(spellId)) {
                HanlanTechniques.activateTriggeredSpell(serverLevel, caster, spellId, result.m_82450_(), target, chargeScale);
            } else if (ChangqingTechniques.isTechnique(spellId)) {
                ChangqingTechniques.activateTriggeredSpell(serverLevel, caster, spellId, result.m_82450_(), target, chargeScale);
            } else if (HealingTechniques.isTechnique(spellId)) {
                HealingTechniques.activateTriggeredSpell(serverLevel, caster, spellId, target);
            } else if ("suigui_xingyun".equals(spellId)) {
                SuiguiXingyun.activateTriggeredSpell(serverLevel, caster, result.m_82450_(), chargeScale);
            } else {
                ElementalTechniques.activateTriggeredSpell(serverLevel, caster, spellId, result.m_82450_(), target, chargeScale);
            }
        }
        m_146870_();
    }

    /**
     * Runs only for piercing ids on the server. When the squared speed is under 1.0E-6 (a speed
     * below 0.001), +Z is used as the direction because normalizing a near-zero vector has no
     * usable direction.
     */
    private void finishLeixiao() {
        if (!GangtingTechniques.isPiercingProjectile(spellId) || !(m_9236_() instanceof ServerLevel serverLevel)) return;
        Vec3 velocity = m_20184_();
        Vec3 direction = velocity.m_82556_() < 1.0E-6D ? new Vec3(0, 0, 1) : velocity.m_82541_();
        GangtingTechniques.finishLeixiao(serverLevel, m_20182_(), direction, momentumSnapshot());
    }

    /**
     * Moves to the exact impact point, zeroes velocity and sets f_19794_ and f_19812_. The impact
     * counter restarts at 0, and the caster's solar power is captured once here for the rest of
     * the impact.
     */
    private void beginRiyunImpact(Vec3 impact) {
        activated = true;
        f_19804_.m_135381_(DATA_ACTIVATED, true);
        m_6034_(impact.f_82479_, impact.f_82480_, impact.f_82481_);
        m_20256_(Vec3.f_82478_);
        f_19794_ = true;
        f_19812_ = true;
        solarImpactTicks = 0;
        if (m_19749_() instanceof LivingEntity caster) solarPowerSnapshot = SolarTechniques.solarPowerFor(caster);
    }
    @Override public Entity forcefieldOwner() { return m_19749_(); }
    @Override public Vec3 forcefieldMovement() { return m_20184_(); }
    /**
     * Family selection follows the same isTechnique order as m_6532_. suigui_xingyun scales a base
     * of 800 through SpellCharge.damage.
     */
    @Override public float forcefieldBarrierDamage() { return SolarTechniques.isTechnique(spellId) ? SolarTechniques.triggerBarrierDamage(spellId, chargeScale) : GangtingTechniques.isTechnique(spellId) ? GangtingTechniques.triggerBarrierDamage(spellId, chargeScale) : XuanyueTechniques.isTechnique(spellId) ? XuanyueTechniques.triggerBarrierDamage(spellId, chargeScale) : HanlanTechniques.isTechnique(spellId) ? HanlanTechniques.triggerBarrierDamage(spellId, chargeScale) : ChangqingTechniques.isTechnique(spellId) ? ChangqingTechniques.triggerBarrierDamage(spellId, chargeScale) : "suigui_xingyun".equals(spellId) ? SpellCharge.damage(800F, chargeScale) : ElementalTechniques.triggerBarrierDamage(spellId, chargeScale); }
    /**
     * Falls back to the server field when the synced string is blank. The synced value starts out
     * as "" from m_8097_.
     */
    public String spellId() { String synced = f_19804_.m_135370_(DATA_SPELL_ID); return synced.isBlank() ? spellId : synced; }
    public float chargeScale() { return f_19804_.m_135370_(DATA_CHARGE_SCALE); }
    public boolean activated() { return f_19804_.m_135370_(DATA_ACTIVATED); }
    public int solarImpactTicks() { return f_19804_.m_135370_(DATA_SOLAR_IMPACT_TICKS); }
    public float solarPowerSnapshot() { return solarPowerSnapshot; }
    /**
     * Clamped to the range 0 to 100, so 130 becomes 100 and -5 becomes 0.
     */
    public void setMomentumSnapshot(float value) { momentumSnapshot = Math.max(0F, Math.min(100F, value)); f_19804_.m_135381_(DATA_MOMENTUM_SNAPSHOT, momentumSnapshot); }
    public float momentumSnapshot() { return f_19804_.m_135370_(DATA_MOMENTUM_SNAPSHOT); }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("SpellId", spellId); tag.m_128379_("Activated", activated); tag.m_128350_("ChargeScale", chargeScale); tag.m_128405_("SolarImpactTicks", solarImpactTicks); tag.m_128350_("SolarPowerSnapshot", solarPowerSnapshot); tag.m_128350_("FengleiMomentumSnapshot", momentumSnapshot); tag.m_128385_("PiercedEntities", piercedEntities.stream().mapToInt(Integer::intValue).toArray()); }
    /**
     * Missing keys fall back to a charge of 1, a solar snapshot of 50 and a momentum of 0. Loaded
     * snapshots are clamped to 0 to 100 and loaded impact ticks to at least 0. piercedEntities is
     * cleared before it is refilled. An activated dari_zhen projectile restores its synced flag,
     * zero velocity and f_19794_, so it stays pinned after a reload.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); spellId = ModSpells.normalizeId(tag.m_128461_("SpellId")); f_19804_.m_135381_(DATA_SPELL_ID, spellId); activated = tag.m_128471_("Activated"); chargeScale = tag.m_128441_("ChargeScale") ? SpellCharge.clamp(tag.m_128457_("ChargeScale")) : 1F; f_19804_.m_135381_(DATA_CHARGE_SCALE, chargeScale); solarImpactTicks = Math.max(0, tag.m_128451_("SolarImpactTicks")); f_19804_.m_135381_(DATA_SOLAR_IMPACT_TICKS, solarImpactTicks); solarPowerSnapshot = tag.m_128441_("SolarPowerSnapshot") ? Math.max(0F, Math.min(100F, tag.m_128457_("SolarPowerSnapshot"))) : 50F; momentumSnapshot = tag.m_128441_("FengleiMomentumSnapshot") ? Math.max(0F, Math.min(100F, tag.m_128457_("FengleiMomentumSnapshot"))) : 0F; f_19804_.m_135381_(DATA_MOMENTUM_SNAPSHOT, momentumSnapshot); piercedEntities.clear(); for (int id : tag.m_128465_("PiercedEntities")) piercedEntities.add(id); if (activated && "dari_zhen".equals(spellId)) { f_19804_.m_135381_(DATA_ACTIVATED, true); m_20256_(Vec3.f_82478_); f_19794_ = true; } }
}
