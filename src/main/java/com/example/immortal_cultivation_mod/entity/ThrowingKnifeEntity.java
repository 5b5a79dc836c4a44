/*
 * A thrown knife that carries one copy of a knife stack. It damages entities it hits and embeds
 * itself where it lands, staying there until a player interacts with it to reclaim the knife. A
 * heavy throw instead breaks blocks along its path, moving forward a little after each break, and
 * on the fifth break it explodes with a radius grown from the qi the knife held at launch. The
 * heavy flag, the stuck flag and the stuck orientation live in synched entity data so the client
 * can draw the embedded knife. The stored stack, the break count and the launch qi are server
 * fields kept in the save tag.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ThrowingKnifeItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrowingKnifeEntity extends ThrowableItemProjectile {
    /**
     * Successful block breaks allowed in one heavy throw; reaching this count triggers the
     * explosion instead of another pass-through.
     */
    private static final int BLOCKS_BEFORE_EXPLOSION = 5;
    /**
     * Synched so the client sees them; STUCK_YAW and STUCK_PITCH freeze the facing at impact so
     * rendering no longer follows velocity.
     */
    private static final EntityDataAccessor<Boolean> HEAVY =
            SynchedEntityData.m_135353_(ThrowingKnifeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> STUCK =
            SynchedEntityData.m_135353_(ThrowingKnifeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> STUCK_YAW =
            SynchedEntityData.m_135353_(ThrowingKnifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STUCK_PITCH =
            SynchedEntityData.m_135353_(ThrowingKnifeEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Once set through setStoredKnifeStack or loading, this holds a single knife; it is empty only
     * before then.
     */
    private ItemStack storedKnifeStack = ItemStack.f_41583_;
    private int blocksBroken;
    /**
     * Qi read at launch; the explosion radius uses this, not the stack's current qi, which hits
     * may consume.
     */
    private double launchQi;

    public ThrowingKnifeEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * No velocity is set here; the spawn point is 0.72 blocks along the thrower's normalised look
     * vector from the eye, dropped 0.12 blocks.
     */
    public ThrowingKnifeEntity(Level level, ServerPlayer thrower, ItemStack stack, boolean heavy) {
        super(ModEntities.THROWING_KNIFE.get(), thrower, level);
        m_5602_(thrower);
        setStoredKnifeStack(stack);
        this.f_19804_.m_135381_(HEAVY, heavy);
        // Read after setStoredKnifeStack so it comes from the single-copy stack.
        this.launchQi = QiInfusedWeapon.getQi(this.storedKnifeStack);
        Vec3 spawn = thrower.m_146892_()
                .m_82549_(thrower.m_20154_().m_82541_().m_82490_(0.72D))
                .m_82520_(0.0D, -0.12D, 0.0D);
        m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(HEAVY, false);
        this.f_19804_.m_135372_(STUCK, false);
        this.f_19804_.m_135372_(STUCK_YAW, 0.0F);
        this.f_19804_.m_135372_(STUCK_PITCH, 0.0F);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.THROWING_KNIFE.get();
    }

    public boolean isHeavyThrow() {
        return this.f_19804_.m_135370_(HEAVY);
    }

    public boolean isStuck() {
        return this.f_19804_.m_135370_(STUCK);
    }

    public float getStuckYaw() {
        return this.f_19804_.m_135370_(STUCK_YAW);
    }

    public float getStuckPitch() {
        return this.f_19804_.m_135370_(STUCK_PITCH);
    }

    public void setStoredKnifeStack(ItemStack stack) {
        // An empty input becomes a fresh default knife, otherwise a one-count copy; the result is
        // also pushed as the displayed item.
        this.storedKnifeStack = stack.m_41619_() ? new ItemStack(ModItems.THROWING_KNIFE.get()) : stack.m_255036_(1);
        m_37446_(this.storedKnifeStack);
    }

    @Override
    public Component m_7755_() {
        // A custom name wins; otherwise the knife shows the name of the stack a player would get
        // back.
        return m_8077_() ? super.m_7755_() : pickupStack().m_41786_();
    }

    @Override
    public void m_8119_() {
        // Before the inherited tick runs, gravity, collision physics and velocity are switched off
        // so the inherited movement cannot shift a stuck knife.
        if (isStuck()) {
            m_20242_(true);
            this.f_19794_ = true;
            m_20256_(Vec3.f_82478_);
        }
        super.m_8119_();
        // Returning here also skips rotation and trail updates, so the frozen facing saved by
        // stickAt stays in effect.
        if (isStuck()) {
            m_20256_(Vec3.f_82478_);
            return;
        }
        updateFlightRotation(m_20184_());
        if (m_9236_() instanceof ServerLevel serverLevel) {
            emitQiTrail(serverLevel);
        }
    }

    private void updateFlightRotation(Vec3 movement) {
        // Near-zero motion would give meaningless angles, so the previous facing is kept.
        if (movement.m_82556_() < 0.0001D) {
            return;
        }
        double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        // Yaw is atan2(-x, z) converted from radians to degrees; for movement (-1, 0, 0) this
        // gives atan2(1, 0) = 90°, and pitch is atan2(y, horizontal speed).
        m_146922_((float) (Mth.m_14136_(-movement.f_82479_, movement.f_82481_) * 57.29577951308232D));
        m_146926_((float) (Mth.m_14136_(movement.f_82480_, horizontal) * 57.29577951308232D));
        // Previous rotation is set equal to the new one so the knife does not visibly sweep
        // between old and new angles.
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }

    private void emitQiTrail(ServerLevel level) {
        // A player owner's own particle set is used; any other owner, or none, gets the neutral qi
        // particle.
        List<SimpleParticleType> particles = m_19749_() instanceof ServerPlayer player
                ? MethodQiParticleEffects.particlesForPlayer(player)
                : List.of(ModParticles.METHOD_QI_NEUTRAL.get());
        Vec3 movement = m_20184_();
        // A stationary knife trails along +Z so normalising a zero vector is avoided.
        Vec3 direction = movement.m_82556_() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : movement.m_82541_();
        // Seven points run from the knife back to 0.96 blocks behind it; the particle type cycles
        // by tick plus index, so with three types at tick 10 the first point uses type 1.
        for (int index = 0; index < 7; index++) {
            Vec3 point = m_20182_().m_82546_(direction.m_82490_(index * 0.16D));
            SimpleParticleType particle = particles.get((this.f_19797_ + index) % particles.size());
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.018D, 0.018D, 0.018D, 0.008D);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Runs only on the server, and a knife that is already stuck ignores further hits.
        if (m_9236_().f_46443_ || isStuck()) {
            return;
        }
        // Model parts resolve to their parent, so striking part of the thrower still counts as the
        // thrower and is skipped.
        Entity rawTarget = ModelBonePartEntity.resolveParent(hit.m_82443_());
        if (rawTarget == m_19749_()) {
            return;
        }
        float baseDamage = (float) QiInfusedWeapon.baseAttackDamage(this.storedKnifeStack);
        // A stack with no attack damage still hits for 4.
        if (baseDamage <= 0.0F) {
            baseDamage = 4.0F;
        }
        float injectedQiDamage = QiInfusedWeapon.injectedQiDamage(this.storedKnifeStack);
        // For example, base 6 plus injected 2 gives 8; for living targets the forging adjustment
        // and then the restriction adjustment are applied in that order.
        float damage = baseDamage + injectedQiDamage;
        if (rawTarget instanceof LivingEntity living) {
            damage = ForgingSystem.adjustWeaponDamage(this.storedKnifeStack, living, damage);
            damage = WeaponRestrictionSystem.adjustWeaponDamage(this.storedKnifeStack, living, damage);
        }
        boolean damaged = rawTarget.m_6469_(m_269291_().m_269390_(this, m_19749_()), damage);
        // Injected qi is spent only when damage actually lands, and the displayed stack is
        // refreshed to match.
        if (damaged && injectedQiDamage > 0.0F) {
            QiInfusedWeapon.consumeInjectedQiDamage(this.storedKnifeStack, injectedQiDamage);
            m_37446_(this.storedKnifeStack);
        }
        // Hit effects apply even if the damage call returned false.
        if (rawTarget instanceof LivingEntity living) {
            ForgingSystem.applyWeaponHitEffects(this.storedKnifeStack, living);
            WeaponRestrictionSystem.applyWeaponHitEffects(this.storedKnifeStack, living);
        }
        stickAt(hit.m_82450_(), m_20184_());
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        if (m_9236_().f_46443_ || isStuck()) {
            return;
        }
        // Light throws stick at the first block they touch.
        if (!isHeavyThrow()) {
            stickAt(hit.m_82450_(), m_20184_());
            return;
        }
        BlockPos blockPos = hit.m_82425_();
        BlockState state = m_9236_().m_8055_(blockPos);
        Entity owner = m_19749_();
        // A block can be broken if it is not air and its hardness is not negative; a player owner
        // must also pass the use check for that position, face and stack, while other owners skip
        // that check.
        boolean canBreak = !state.m_60795_()
                && state.m_60800_(m_9236_(), blockPos) >= 0.0F
                && (!(owner instanceof ServerPlayer player) || player.m_36204_(blockPos, hit.m_82434_(), this.storedKnifeStack));
        // The break runs under the WEAPONS category with the owner as source; if it reports no
        // break, the knife sticks instead.
        if (!canBreak || !BlockBreakingSettings.withSource(BlockBreakingSettings.Category.WEAPONS, owner,
                () -> SpellDestruction.breakNow(m_9236_(), blockPos, false, owner))) {
            stickAt(hit.m_82450_(), m_20184_());
            return;
        }
        // On the fifth counted break the knife explodes and embeds rather than carrying on.
        this.blocksBroken++;
        if (this.blocksBroken >= BLOCKS_BEFORE_EXPLOSION) {
            explodeAndStick(hit.m_82450_(), m_20184_());
            return;
        }
        // The knife is moved 0.18 blocks past the hit point along its travel direction so it
        // continues on to the next block; its velocity is left unchanged.
        Vec3 movement = m_20184_();
        if (movement.m_82556_() > 0.0001D) {
            m_146884_(hit.m_82450_().m_82549_(movement.m_82541_().m_82490_(0.18D)));
        }
    }

    private void explodeAndStick(Vec3 position, Vec3 movement) {
        // The knife sticks first, so it is frozen at the blast point whether or not the explosion
        // runs.
        stickAt(position, movement);
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The radius is 3 + √qi / 4, clamped to 3..18; 400 qi gives 3 + 20/4 = 8, and 3600 qi or
        // more hits the cap of 18.
        float radius = Mth.m_14036_(3.0F + (float) Math.sqrt(Math.max(0.0D, this.launchQi)) / 4.0F, 3.0F, 18.0F);
        serverLevel.m_8767_(ParticleTypes.f_123812_, position.f_82479_, position.f_82480_, position.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        // With no owner, the knife itself is credited with the explosion.
        Entity source = m_19749_() == null ? this : m_19749_();
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS, source,
                () -> SpellDestruction.explode(serverLevel, source, position.f_82479_, position.f_82480_,
                        position.f_82481_, radius, false, Level.ExplosionInteraction.BLOCK));
    }

    private void stickAt(Vec3 position, Vec3 movement) {
        // The facing is computed from the incoming movement before velocity is zeroed, then copied
        // into synched data.
        updateFlightRotation(movement);
        this.f_19804_.m_135381_(STUCK, true);
        this.f_19804_.m_135381_(STUCK_YAW, m_146908_());
        this.f_19804_.m_135381_(STUCK_PITCH, m_146909_());
        this.f_19794_ = true;
        m_20242_(true);
        m_20256_(Vec3.f_82478_);
        // The knife is snapped to the exact hit point so it renders embedded there.
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = pickupStack();
        ItemStack held = player.m_21120_(hand);
        // The knife is first offered to the held item; failing that it goes into the inventory,
        // and if the inventory is full it drops as an item entity at the knife's position.
        if (ThrowingKnifeItem.tryStoreKnife(held, stack, GameApi.registryAccess(player))) {
            player.m_150109_().m_6596_();
        } else if (!player.m_150109_().m_36054_(stack)) {
            m_9236_().m_7967_(new ItemEntity(
                    m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
        }
        // Reached on every server path, so exactly one knife returns to the world.
        m_146870_();
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6123_(Player player) {
        // Touching does nothing; the knife is only picked up through m_6096_.
    }

    /**
     * Always returns a one-count stack: the stored knife, else the displayed item, else a fresh
     * default knife.
     */
    private ItemStack pickupStack() {
        if (!this.storedKnifeStack.m_41619_()) {
            return this.storedKnifeStack.m_255036_(1);
        }
        ItemStack displayed = m_7846_();
        return displayed.m_41619_() ? new ItemStack(ModItems.THROWING_KNIFE.get()) : displayed.m_255036_(1);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Heavy", isHeavyThrow());
        tag.m_128379_("Stuck", isStuck());
        tag.m_128350_("StuckYaw", getStuckYaw());
        tag.m_128350_("StuckPitch", getStuckPitch());
        tag.m_128405_("BlocksBroken", this.blocksBroken);
        tag.m_128347_("LaunchQi", this.launchQi);
        // An empty stack is not written; loading then falls back to a default knife.
        if (!this.storedKnifeStack.m_41619_()) {
            tag.m_128365_("KnifeStack", PersistenceCompat.saveOptional(this.storedKnifeStack));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(HEAVY, tag.m_128471_("Heavy"));
        this.f_19804_.m_135381_(STUCK, tag.m_128471_("Stuck"));
        this.f_19804_.m_135381_(STUCK_YAW, tag.m_128457_("StuckYaw"));
        this.f_19804_.m_135381_(STUCK_PITCH, tag.m_128457_("StuckPitch"));
        this.blocksBroken = tag.m_128451_("BlocksBroken");
        this.launchQi = tag.m_128459_("LaunchQi");
        if (tag.m_128441_("KnifeStack")) {
            this.storedKnifeStack = PersistenceCompat.parseOptional(tag.m_128469_("KnifeStack"));
        }
        // This keeps the rule that the stored stack is never empty after loading.
        if (this.storedKnifeStack.m_41619_()) {
            this.storedKnifeStack = new ItemStack(ModItems.THROWING_KNIFE.get());
        }
        m_37446_(this.storedKnifeStack);
        // Stuck physics are reapplied at once so a loaded stuck knife does not fall before its
        // first tick.
        if (isStuck()) {
            this.f_19794_ = true;
            m_20242_(true);
            m_20256_(Vec3.f_82478_);
        }
    }
}
