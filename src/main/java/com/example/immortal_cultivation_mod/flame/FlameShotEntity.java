/*
 * Flies a thrown flame shot whose kind and charge sit in synced entity data, so both sides read
 * the same values for size, speed, particles and damage. While it flies, a charged shot keeps its
 * direction but has its speed reset from ChargedFlameShape each tick. The server removes the shot
 * once its age passes 80 or its owning ServerPlayer fails the owner checks that canDamageTarget
 * and placeFire also apply. The first non-miss impact is handled once: a charged shot goes to
 * ChargedFlameImpact.explode, while an uncharged one goes through the normal hit dispatch to the
 * entity and block handlers below. Kind, age and charge are saved to NBT and read back from it.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/** 灵火飞射实体。命中生物造成伤害并施燃，命中地面按灵火种类决定是否遗留灵火。
 *  灵火种类与蓄力值同步到客户端。 */
public final class FlameShotEntity extends ThrowableItemProjectile {
    /**
     * The kind travels as its string id, and kind() maps it back through FlameKind.fromId, so the
     * id is what clients and saved tags hold.
     */
    private static final EntityDataAccessor<String> KIND =
            SynchedEntityData.m_135353_(FlameShotEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Charge stays in 0..1 through setCharge, and 0 marks an uncharged shot, which takes separate
     * flight, particle and impact paths.
     */
    private static final EntityDataAccessor<Float> CHARGE =
            SynchedEntityData.m_135353_(FlameShotEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Set on the first counted impact so that any later hit result is ignored.
     */
    private boolean impacted;
    ChargedFlameImpact activeImpact;

    public FlameShotEntity(EntityType<? extends FlameShotEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public FlameKind kind() {
        return FlameKind.fromId(f_19804_.m_135370_(KIND));
    }

    public void setKind(FlameKind kind) {
        f_19804_.m_135381_(KIND, kind.id());
    }

    public float charge() {
        return f_19804_.m_135370_(CHARGE);
    }

    public void setCharge(float value) {
        // A non-finite input such as NaN becomes 0, and other values are clamped, e.g. 1.7 becomes
        // 1 and -0.2 becomes 0.
        f_19804_.m_135381_(CHARGE, Float.isFinite(value) ? GameApi.clamp(value, 0F, 1F) : 0F);
    }

    public float powerMultiplier() {
        // Runs from 1 at charge 0 to 3 at charge 1 (charge 0.5 gives 2), and scales hitbox size,
        // damage and impact particle spread.
        return 1F + 2F * charge();
    }

    public float blastRadius() {
        return destructionRadius();
    }

    public float destructionRadius() {
        // An uncharged shot destroys nothing, while any charge gives at least 1, e.g. a kind
        // radius of 6 gives max(1, 0.6) = 1 at charge 0.1 and 3 at charge 0.5.
        return charge() > 0F ? Math.max(1F, kind().destructionRadius() * charge()) : 0F;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return super.m_6972_(pose).m_20388_(powerMultiplier());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The charge can change after spawn, so m_6210_ is called to let the size from m_6972_
        // follow it on both sides.
        if (CHARGE.equals(key)) {
            m_6210_();
        }
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42593_;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults apply until setKind and setCharge are called, so an unconfigured shot is an
        // uncharged CRIMSON shot.
        f_19804_.m_135372_(KIND, FlameKind.CRIMSON.id());
        f_19804_.m_135372_(CHARGE, 0F);
    }

    @Override
    public void m_8119_() {
        // Only a moving charged shot is re-scaled, and the squared-length check keeps a near-zero
        // vector from being normalized.
        if (charge() > 0F && m_20184_().m_82556_() > 1.0e-6) {
            m_20256_(m_20184_().m_82541_().m_82490_(ChargedFlameShape.flightSpeed(charge(), f_19797_)));
            if (!m_9236_().f_46443_) {
                f_19812_ = true;
            }
        }
        super.m_8119_();
        // Lifetime and owner checks run after the parent tick, and they run on the server only, so
        // a client never removes the shot by itself.
        if (!m_9236_().f_46443_ && (f_19797_ > 80
                || !(m_19749_() instanceof ServerPlayer owner) || !owner.m_6084_()
                || owner.m_5833_() || owner.m_9236_() != m_9236_())) {
            m_146870_();
        }
        // Trail particles come only from uncharged shots and only on even ages, which is one burst
        // every other tick.
        if (m_9236_().f_46443_ && charge() == 0F && f_19797_ % 2 == 0) {
            m_9236_().m_7106_(FlameParticles.type(kind()), m_20185_(), m_20186_(), m_20189_(), 0, 0.015, 0);
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return canDamageTarget(target) && super.m_5603_(target);
    }

    /**
     * Maps a bone part to its parent and then rejects it when the owner is invalid, the parent is
     * not a living entity or is the owner, the two are allies by m_7307_ or NpcProfile, a player
     * fails the server and player checks, or an owned entity's owner UUID equals the shooter's.
     */
    boolean canDamageTarget(Entity target) {
        Entity actual = ModelBonePartEntity.resolveParent(target);
        return !(!(m_19749_() instanceof ServerPlayer owner) || !owner.m_6084_()
                || owner.m_5833_() || owner.m_9236_() != m_9236_()
                || !(actual instanceof LivingEntity living) || living == owner
                || !living.m_6084_() || living.m_20147_() || living.m_5833_()
                || owner.m_7307_(living) || NpcProfile.areCombatAllies(owner, living) || !owner.m_6779_(living)
                || (living instanceof Player player
                        && (!owner.f_8924_.m_129799_() || player.m_7500_() || !owner.m_7099_(player)))
                || (living instanceof OwnableEntity owned && owner.m_20148_().equals(owned.m_21805_())));
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (!(m_9236_() instanceof ServerLevel level) || !(m_19749_() instanceof ServerPlayer owner)) {
            return;
        }
        Entity actual = ModelBonePartEntity.resolveParent(hit.m_82443_());
        // The check runs on the raw hit entity so that m_5603_ resolves the parent again, and a
        // parent for which m_5825_ is true takes no damage.
        if (!m_5603_(hit.m_82443_()) || actual.m_5825_()) {
            return;
        }
        // Damage is shotDamage times powerMultiplier, e.g. 4 at charge 0.5 gives 8. Ignition
        // follows only when the damage call reports success, and the cast holds because m_5603_
        // passes only LivingEntity parents.
        boolean damaged = actual.m_6469_(new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268684_),
                this, owner), kind().shotDamage() * powerMultiplier());
        if (damaged) {
            SpiritFlameBurnEffect.ignite((LivingEntity) actual, kind());
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // Fire goes into the cell next to the struck face, not into the struck block.
        placeFire(hit.m_82425_().m_121945_(hit.m_82434_()), hit.m_82434_());
    }

    /** 在落点放置灵火：玩家状态、范围、权限、空气和地面支撑均在服务端复检。 */
    public boolean placeFire(BlockPos pos, Direction face) {
        // Each failed check returns false before the level is changed, and the air and empty-fluid
        // tests keep existing blocks and fluids from being overwritten.
        if (!(m_9236_() instanceof ServerLevel level) || !(m_19749_() instanceof ServerPlayer owner)
                || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != level
                || !BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.FLAME_VESSELS)
                || !owner.m_150110_().f_35938_
                || !kind().special() || !level.m_46805_(pos) || !level.m_46739_(pos) || !level.m_6857_().m_61937_(pos)
                || !level.m_7966_(owner, pos) || !owner.m_36204_(pos, face, new ItemStack(ModItems.FLAME_VESSEL.get()))
                || !level.m_8055_(pos).m_60795_() || !level.m_6425_(pos).m_76178_()) {
            return false;
        }
        // The kind's default block state must also pass m_60710_ at the target before anything is
        // set.
        BlockState fire = kind().block().m_49966_();
        if (!fire.m_60710_(level, pos)) {
            return false;
        }
        // The snapshot is taken before placement so that a cancelled Forge place event can restore
        // the prior block.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, fire, 2)) {
            return false;
        }
        if (ForgeEventFactory.onBlockPlace(owner, snapshot, face)) {
            snapshot.restore(true, false);
            return false;
        }
        // Neighbours are updated only after the place event has been allowed to stand.
        level.m_46672_(pos, fire.m_60734_());
        return true;
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // The flag is set before dispatch, so any re-entry during explode or the parent handler
        // returns at once.
        if (impacted || m_213877_() || hit.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        impacted = true;
        if (charge() > 0F) {
            ChargedFlameImpact.explode(this, hit);
        } else {
            super.m_6532_(hit);
        }
        if (m_9236_() instanceof ServerLevel level) {
            // A charged block hit skips this burst. Count is 8 plus charge times 16 (16 at charge
            // 0.5, 24 at charge 1), and spread is 0.15 times powerMultiplier.
            if (charge() == 0F || hit.m_6662_() != HitResult.Type.BLOCK) {
                level.m_8767_(FlameParticles.type(kind()),
                        hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_,
                        8 + (int) (charge() * 16F), 0.15 * powerMultiplier(),
                        0.15 * powerMultiplier(), 0.15 * powerMultiplier(), 0.02);
            }
            // On the server every counted impact removes the shot, whatever its charge.
            m_146870_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("FlameKind", kind().id());
        tag.m_128405_("FlameAge", f_19797_);
        tag.m_128350_("FlameCharge", charge());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setKind(FlameKind.fromId(tag.m_128461_("FlameKind")));
        // A negative saved age becomes 0, and the restored age keeps counting toward the 80-tick
        // limit.
        f_19797_ = Math.max(0, tag.m_128451_("FlameAge"));
        // The saved charge passes through setCharge, so out-of-range or non-finite values are
        // clamped again.
        setCharge(tag.m_128457_("FlameCharge"));
    }
}
