/*
 * Implements a projectile that bestiary beasts throw, in one of three kinds, each with its own
 * item, gravity setting, trail particles, on-hit effect and impact burst. Kind and damage sit in
 * synced entity data, so the client-side trail code and the server-side hit code read the same
 * values. configure must run after construction to set owner, kind, damage, item and gravity, and
 * the save/load pair restores the same fields. On an entity hit the server checks the forcefield
 * path before dealing damage and applying the kind's effect, then runs the shared impact and
 * removes the projectile.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class CultivationBeastProjectileEntity extends ThrowableItemProjectile {
    /**
     * The kind is kept as its enum ordinal, both here and in saved data, so reordering the Kind
     * constants changes what existing values mean.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.m_135353_(
            CultivationBeastProjectileEntity.class,
            EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DAMAGE = SynchedEntityData.m_135353_(
            CultivationBeastProjectileEntity.class,
            EntityDataSerializers.f_135029_);

    public CultivationBeastProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Negative damage is stored as 0. Gravity is turned off for both feather kinds and stays on
     * only for STONE_PELLET, so pellets arc and feathers fly straight.
     */
    public void configure(LivingEntity owner, Kind kind, float damage) {
        m_5602_(owner);
        f_19804_.m_135381_(DATA_KIND, kind.ordinal());
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0f, damage));
        m_37446_(new ItemStack(itemForKind(kind)));
        m_20242_(kind != Kind.STONE_PELLET);
    }

    public Kind projectileKind() {
        // When the synced data holder is null this falls back to WIND_FEATHER. Out-of-range
        // ordinals are clamped rather than thrown on: 7 gives index 2 (FIRE_FEATHER) and -1 gives
        // index 0 (WIND_FEATHER).
        if (f_19804_ == null) {
            return Kind.WIND_FEATHER;
        }
        int ordinal = f_19804_.m_135370_(DATA_KIND);
        return Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, ordinal))];
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // These defaults match WIND_FEATHER (ordinal 0) with zero damage until configure or
        // loading overwrites them.
        f_19804_.m_135372_(DATA_KIND, 0);
        f_19804_.m_135372_(DATA_DAMAGE, 0f);
    }

    @Override
    protected Item m_7881_() {
        return itemForKind(Kind.WIND_FEATHER);
    }

    private static Item itemForKind(Kind kind) {
        // This switch expression must cover every kind, so a new Kind constant needs a case here
        // before it compiles. It also needs cases in the tick, hit and impact switches.
        return switch (kind) {
            case WIND_FEATHER -> ModItems.WIND_FEATHER.get();
            case STONE_PELLET -> ModItems.MINERAL_MARROW.get();
            case FIRE_FEATHER -> ModItems.EMBER_FEATHER.get();
        };
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client draws one trail particle per tick, moving against the flight direction at
        // 0.03, 0.02 or 0.04 of the velocity depending on kind. Fire adds a second particle that
        // does not move. The server removes the projectile once its tick count passes 100.
        if (m_9236_().f_46443_) {
            var delta = m_20184_();
            switch (projectileKind()) {
                case WIND_FEATHER -> m_9236_().m_7106_(
                        (ParticleOptions) ModParticles.METHOD_QI_WIND.get(),
                        m_20185_(),
                        m_20186_(),
                        m_20189_(),
                        -delta.f_82479_ * 0.03,
                        -delta.f_82480_ * 0.03,
                        -delta.f_82481_ * 0.03);
                case STONE_PELLET -> m_9236_().m_7106_(
                        new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
                        m_20185_(),
                        m_20186_(),
                        m_20189_(),
                        -delta.f_82479_ * 0.02,
                        -delta.f_82480_ * 0.02,
                        -delta.f_82481_ * 0.02);
                case FIRE_FEATHER -> {
                    m_9236_().m_7106_(
                            ParticleTypes.f_123744_,
                            m_20185_(),
                            m_20186_(),
                            m_20189_(),
                            -delta.f_82479_ * 0.04,
                            -delta.f_82480_ * 0.04,
                            -delta.f_82481_ * 0.04);
                    m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
                }
            }
        } else if (f_19797_ > 100) {
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Hits are judged against the resolved parent entity. This way the thrower and every
        // bestiary beast, including their bone parts, are skipped before the superclass check
        // runs.
        var resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != m_19749_() && !(resolved instanceof CultivationBestiaryBeastEntity) && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Damage, effects and removal happen only on the server. A client copy simply returns
        // here.
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.m_82443_());
        float damage = f_19804_.m_135370_(DATA_DAMAGE);
        // The checks short-circuit in order: a null target, then the forcefield check, then the
        // damage call. The kind effect applies only when the damage call returns true, but impact
        // and removal still run when it does not.
        if (target != null && canDamage(target, damage) && target.m_6469_(m_269291_().m_269104_(
                this,
                m_19749_()), damage)) {
            switch (projectileKind()) {
                case WIND_FEATHER -> {
                    // The push uses the unit velocity scaled to 0.28 horizontally, with a fixed
                    // 0.08 upward. For example, velocity (3,0,4) gives unit (0.6,0,0.8) and a push
                    // of (0.168, 0.08, 0.224).
                    var knockback = m_20184_().m_82541_().m_82490_(0.28D);
                    target.m_5997_(knockback.f_82479_, 0.08D, knockback.f_82481_);
                }
                case STONE_PELLET -> {
                    // The pellet pushes harder than the wind feather: 0.42 of the unit direction,
                    // with 0.15 upward.
                    var knockback = m_20184_().m_82541_().m_82490_(0.42D);
                    target.m_5997_(knockback.f_82479_, 0.15D, knockback.f_82481_);
                }
                case FIRE_FEATHER -> GameApi.igniteForSeconds(target, 3.0F);
            }
        }
        impact(server, result.m_82450_());
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Impact effects need the server level, but removal happens on both sides.
        if (m_9236_() instanceof ServerLevel server) {
            impact(server, result.m_82450_());
        }
        m_146870_();
    }

    private boolean canDamage(LivingEntity target, float damage) {
        // An ownerless projectile uses itself as the source and its own position as the origin.
        // Otherwise the path starts at the owner's bounding-box centre. The path ends at the
        // target's box centre, and damage is allowed only when interceptAttackPath returns false.
        var owner = m_19749_();
        var source = owner == null ? (Entity) this : owner;
        var origin = owner == null ? m_20182_() : owner.m_20191_().m_82399_();
        return !ForcefieldCenterBehavior.interceptAttackPath(
                source,
                origin,
                target.m_20191_().m_82399_(),
                damage);
    }

    private void impact(ServerLevel server, Vec3 point) {
        switch (projectileKind()) {
            case WIND_FEATHER -> {
                server.m_8767_(ModParticles.METHOD_QI_WIND.get(), point.f_82479_, point.f_82480_,
                        point.f_82481_, 10, 0.25D, 0.25D, 0.25D, 0.08D);
                // Sounds play at the projectile's block position, while particles use the exact
                // hit point.
                server.m_5594_(null, m_20183_(), SoundEvents.f_12230_, SoundSource.HOSTILE, 0.7F, 1.35F);
            }
            case STONE_PELLET -> {
                server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
                        point.f_82479_, point.f_82480_, point.f_82481_, 12, 0.24D, 0.24D, 0.24D, 0.08D);
                server.m_5594_(null, m_20183_(), SoundEvents.f_144108_, SoundSource.HOSTILE, 0.8F, 0.9F);
            }
            case FIRE_FEATHER -> {
                // Blocks break only when the owner is a bestiary beast. Other owners still get the
                // particles, the fire patch and the sound.
                if (m_19749_() instanceof CultivationBestiaryBeastEntity owl) {
                    BeastMoveBlockBreaker.breakSphere(server, owl, point, 1.3D, 1.1D, 16, 8.0F);
                }
                server.m_8767_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_, point.f_82481_, 16, 0.35D, 0.18D,
                        0.35D, 0.06D);
                // The fire patch is placed 0.05 above the hit point and carries the thrower as its
                // owner. If entity creation returns null, the patch is skipped.
                var patch = (CultivationBeastFirePatchEntity) ((EntityType<?>) ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get())
                        .m_20615_(server);
                if (patch != null) {
                    patch.m_6034_(point.f_82479_, point.f_82480_ + 0.05D, point.f_82481_);
                    patch.configure(m_19749_(), 20.0F, 60, 1.35D);
                    server.m_7967_(patch);
                }
                server.m_5594_(null, m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.8F, 1.1F);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BestiaryProjectileKind", projectileKind().ordinal());
        tag.m_128350_("BestiaryProjectileDamage", f_19804_.m_135370_(DATA_DAMAGE));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loading clamps the kind and floors the damage as configure does. It then rebuilds the
        // item and gravity from the loaded kind, so a reloaded pellet still falls.
        f_19804_.m_135381_(
                DATA_KIND,
                Math.max(0, Math.min(Kind.values().length - 1, tag.m_128451_("BestiaryProjectileKind"))));
        f_19804_.m_135381_(DATA_DAMAGE, Math.max(0f, tag.m_128457_("BestiaryProjectileDamage")));
        m_37446_(new ItemStack(itemForKind(projectileKind())));
        m_20242_(projectileKind() != Kind.STONE_PELLET);
    }

    public enum Kind {
        WIND_FEATHER,
        STONE_PELLET,
        FIRE_FEATHER
    }
}
