/*
 * Gives each subclass a spell id, the item it shows and a base damage, then deals one hit of spell
 * damage on the server when it touches an entity. On any impact, the server also spawns light
 * impact particles and removes the shot. On the client, each tick leaves one particle at the
 * shot's position.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A spell's straight shot that hits once, dealing that spell's damage. */
public abstract class StraightSpellProjectileEntity extends SpellProjectileEntity {
    /**
     * Looked up through ModSpells on every entity hit rather than once at construction.
     */
    private final String spellId;
    private final Item item;
    /**
     * Left non-final so a caster can change it after creation through setBaseDamage.
     */
    private float baseDamage;

    protected StraightSpellProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level,
            String spellId, Item item, float baseDamage) {
        super(type, level);
        this.spellId = spellId;
        this.item = item;
        this.baseDamage = baseDamage;
    }

    protected StraightSpellProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level,
            LivingEntity owner, String spellId, Item item, float baseDamage) {
        super(type, level, owner);
        this.spellId = spellId;
        this.item = item;
        this.baseDamage = baseDamage;
    }

    public void setBaseDamage(float damage) {
        // Negative input is clamped, so setBaseDamage(-3) stores 0.0, while positive values are
        // kept as given.
        this.baseDamage = Math.max(0.0F, damage);
    }

    @Override
    protected Item m_7881_() {
        // The item handed in by the subclass is what this shot shows.
        return item;
    }

    @Override
    protected void trail() {
        this.m_9236_().m_7106_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Damage is applied only on the server; on the client the hit does nothing here.
        if (this.m_9236_().f_46443_) return;
        // A hit on a model bone part is redirected to the entity that part belongs to, so damage
        // lands on the whole creature.
        Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
        // SpellDamageHelper turns the base damage into the final amount using the caster and the
        // spell found by id.
        float damage = SpellDamageHelper.damage(this.m_19749_(), baseDamage, ModSpells.get(spellId));
        target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The parent's impact handling runs first and dispatches to the entity-hit logic, before
        // the shot is removed below.
        super.m_6532_(result);
        // Particles and removal happen only on a server level, so the client copy is not removed
        // by this method.
        if (this.m_9236_() instanceof ServerLevel level) {
            SpellImpactParticles.light(level, result.m_82450_());
            this.m_146870_();
        }
    }
}
