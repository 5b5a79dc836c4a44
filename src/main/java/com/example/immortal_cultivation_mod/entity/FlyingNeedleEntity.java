/*
 * A thrown needle projectile that carries a one-item weapon stack, a flat Qi damage bonus, a
 * launch Qi amount and an explosive flag. The server-side constructor sets the owner and places
 * the needle just ahead of and below the thrower's eyes. While it flies with positive launch Qi it
 * leaves a particle trail picked from its owner, and the server removes it after 200 ticks. Both
 * hit paths end in finishImpact, which either explodes with a radius scaled by launch Qi or gives
 * off a small particle puff, then removes the needle. The four fields are saved with the entity
 * and restored when it loads.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class FlyingNeedleEntity extends ThrowableItemProjectile {
    /**
     * Starts empty for entities built by the type constructor; loading swaps an empty stack for a
     * plain needle item, so a reloaded needle always has a stack to show and to compute damage
     * from.
     */
    private ItemStack weaponStack = ItemStack.f_41583_;
    private float injectedQiDamage;
    private double launchQi;
    private boolean explosive;

    public FlyingNeedleEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public FlyingNeedleEntity(ServerLevel level, ServerPlayer thrower, ItemStack stack, float injectedQiDamage, double launchQi, boolean explosive) {
        super(ModEntities.FLYING_NEEDLE.get(), thrower, level);
        this.m_5602_(thrower);
        this.weaponStack = stack.m_255036_(1);
        // The single-count stack also becomes the item the projectile displays.
        this.m_37446_(this.weaponStack);
        // Negative inputs are clamped to zero, so the later "> 0" checks can switch the trail and
        // the explosion off.
        this.injectedQiDamage = Math.max(0f, injectedQiDamage);
        this.launchQi = Math.max(0d, launchQi);
        this.explosive = explosive;
        // Launch point is the eye position plus 0.65 blocks along the normalized look vector,
        // lowered by 0.08 blocks.
        Vec3 launchPos = thrower.m_146892_().m_82549_(thrower.m_20154_().m_82541_().m_82490_(0.65)).m_82520_(0d, -0.08d, 0d);
        this.m_6034_(launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.FLYING_NEEDLE.get();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.launchQi > 0d) {
            this.emitQiTrail(serverLevel);
        }
        // Only the server removes the needle once its age passes 200 ticks.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > 200) {
            this.m_146870_();
        }
    }

    private void emitQiTrail(ServerLevel serverLevel) {
        // A needle owned by a server player uses that player's particle list, and any other needle
        // uses a single neutral particle.
        List<net.minecraft.core.particles.SimpleParticleType> particles = this.m_19749_() instanceof ServerPlayer owner
                ? MethodQiParticleEffects.particlesForPlayer(owner)
                : List.of(ModParticles.METHOD_QI_NEUTRAL.get());
        Vec3 velocity = this.m_20184_();
        // A velocity with squared length below 0.0001 is too short to normalize, so a fixed +Z
        // direction is used instead.
        Vec3 direction = velocity.m_82556_() < 0.0001d ? new Vec3(0d, 0d, 1d) : velocity.m_82541_();
        // Four particles are spaced 0.11 blocks apart trailing behind the needle, and (age + i)
        // mod list size cycles the list: with 3 types at age 10 the indices are 1, 2, 0, 1.
        for (int i = 0; i < 4; i++) {
            Vec3 pos = this.m_20182_().m_82546_(direction.m_82490_(i * 0.11d));
            var particle = particles.get((this.f_19797_ + i) % particles.size());
            serverLevel.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.012d, 0.012d, 0.012d, 0.004d);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        // The owner check and the damage both use the entity returned by
        // ModelBonePartEntity.resolveParent, not the raw hit entity.
        Entity hit = ModelBonePartEntity.resolveParent(result.m_82443_());
        // Hitting the thrower returns early, so the needle is not consumed.
        if (hit == this.m_19749_()) {
            return;
        }
        // A base damage of zero or less becomes 4 before the Qi bonus is added: base 0 with 3
        // injected Qi gives 7. Living targets then pass through the forging adjustment, and its
        // result feeds the restriction adjustment.
        float damage = (float) QiInfusedWeapon.baseAttackDamage(this.weaponStack);
        if (damage <= 0f) {
            damage = 4f;
        }
        damage += this.injectedQiDamage;
        if (hit instanceof LivingEntity living) {
            damage = ForgingSystem.adjustWeaponDamage(this.weaponStack, living, damage);
            damage = WeaponRestrictionSystem.adjustWeaponDamage(this.weaponStack, living, damage);
        }
        boolean hurt = hit.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
        // On-hit effects apply only when the hurt call reports that damage landed.
        if (hurt && hit instanceof LivingEntity living) {
            ForgingSystem.applyWeaponHitEffects(this.weaponStack, living);
            WeaponRestrictionSystem.applyWeaponHitEffects(this.weaponStack, living);
        }
        // Reached even when the damage was rejected, so every hit on anything other than the owner
        // consumes the needle.
        this.finishImpact(result.m_82450_());
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!this.m_9236_().f_46443_) {
            this.finishImpact(result.m_82450_());
        }
    }

    private void finishImpact(Vec3 pos) {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            this.m_146870_();
            return;
        }
        if (this.explosive && this.launchQi > 0d) {
            // Radius is 1.5 + sqrt(launchQi) / 8, clamped to 1.5..8. For example, launchQi 100
            // gives 1.5 + 10/8 = 2.75, and launchQi of 2704 or more reaches the cap of 8.
            float radius = Mth.m_14036_(1.5f + (float) Math.sqrt(this.launchQi) / 8.0f, 1.5f, 8.0f);
            serverLevel.m_8767_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0d, 0d, 0d, 0d);
            // With no owner the needle itself is the source, for both the break-settings wrapper
            // and the explosion.
            Entity source = this.m_19749_() == null ? this : this.m_19749_();
            com.example.immortal_cultivation_mod.config.BlockBreakingSettings.runWithSource(
                    com.example.immortal_cultivation_mod.config.BlockBreakingSettings.Category.WEAPONS,
                    source,
                    () -> SpellDestruction.explode(
                            serverLevel,
                            source,
                            pos.f_82479_,
                            pos.f_82480_,
                            pos.f_82481_,
                            radius,
                            false,
                            Level.ExplosionInteraction.BLOCK
                    )
            );
        } else {
            // Non-explosive needles, and explosive ones with zero launch Qi, only emit 8 spread
            // particles.
            serverLevel.m_8767_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.15d, 0.15d, 0.15d, 0.05d);
        }
        this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("InjectedQiDamage", this.injectedQiDamage);
        tag.m_128347_("LaunchQi", this.launchQi);
        tag.m_128379_("Explosive", this.explosive);
        // The stack is written only when it holds something, and loading treats a missing key the
        // same as an empty stack.
        if (!this.weaponStack.m_41619_()) {
            tag.m_128365_("NeedleStack", PersistenceCompat.saveOptional(this.weaponStack));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.injectedQiDamage = tag.m_128457_("InjectedQiDamage");
        this.launchQi = tag.m_128459_("LaunchQi");
        this.explosive = tag.m_128471_("Explosive");
        if (tag.m_128441_("NeedleStack")) {
            this.weaponStack = PersistenceCompat.parseOptional(tag.m_128469_("NeedleStack"));
        }
        if (this.weaponStack.m_41619_()) {
            this.weaponStack = new ItemStack(ModItems.FLYING_NEEDLE.get());
        }
        // Reapplied after loading so the displayed item matches the restored or fallback stack.
        this.m_37446_(this.weaponStack);
    }
}
