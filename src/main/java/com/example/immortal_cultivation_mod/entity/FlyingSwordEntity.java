/*
 * Implements a sword projectile driven by a synced state. CONTROLLED swords glide to a formation
 * slot behind their owner, SHOT swords fly straight and damage the first non-ally they sweep
 * through, STUCK swords wait in a block, and IDLE swords slow to a stop; the last three states
 * each lead back to CONTROLLED. The static helpers find a player's swords within SEARCH_RANGE to
 * store them in a case or release them from one. The server tick checks expiry and the owner
 * first; a missing, dead, distant or other-dimension owner sends the sword to the qi pouch or
 * drops it as an item. A rider overrides every state and steers it.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.FlyingSwordItem;
import com.example.immortal_cultivation_mod.item.ManifestedWeaponItem;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A flying weapon released from a sword case. Controlled swords hold a ring formation behind their
 * owner and strike at whatever the owner last attacked; a shot sword that hits a block sticks in
 * it for a while and then flies back into formation. Its owner can also stand on it and ride.
 */
public class FlyingSwordEntity extends Projectile implements ItemSupplier {
    /**
     * The sword's item stack, saved as a tag and synced so both sides can rebuild it.
     */
    private static final EntityDataAccessor<CompoundTag> ITEM =
            SynchedEntityData.m_135353_(FlyingSwordEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.m_135353_(FlyingSwordEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> FORMATION_ANGLE =
            SynchedEntityData.m_135353_(FlyingSwordEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STUCK_YAW =
            SynchedEntityData.m_135353_(FlyingSwordEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STUCK_PITCH =
            SynchedEntityData.m_135353_(FlyingSwordEntity.class, EntityDataSerializers.f_135029_);
    /**
     * State values kept in STATE and in NBT. Any value not matched in tick takes the default
     * branch, which behaves like IDLE.
     */
    static final int IDLE = 0;
    static final int CONTROLLED = 1;
    static final int SHOT = 2;
    static final int STUCK = 3;
    /**
     * Formation size; slots 0 to 8 split the ring into 40-degree steps.
     */
    public static final int MAX_CONTROLLED = 9;
    /**
     * Used both as the box half-size when searching for a player's swords and as the leash
     * distance beyond which a sword leaves its owner.
     */
    static final double SEARCH_RANGE = 64.0D;
    /**
     * A shot sword returns to formation after this many ticks of flight, and a stuck sword after
     * STUCK_TICKS.
     */
    static final int SHOT_TICKS = 40;
    static final int STUCK_TICKS = 100;
    static final float BASE_DAMAGE = 8.0F;

    /**
     * Compared by UUID in controlledBy, interaction and tick; when it is null, tick treats the
     * sword as ownerless.
     */
    private UUID ownerId;
    /**
     * Taken from the count of active swords at release time and never renumbered afterwards.
     */
    private int slot;
    /**
     * Ticks since the last setState call. Every call resets it, including one that sets the same
     * state.
     */
    private int stateTicks;

    public FlyingSwordEntity(EntityType<? extends FlyingSwordEntity> type, Level level) {
        super(type, level);
        // No gravity, so every movement comes from the tick code.
        m_20242_(true);
    }

    public FlyingSwordEntity(Level level, Player owner, ItemStack stack, int slot) {
        this(ModEntities.FLYING_SWORD.get(), level);
        this.ownerId = owner.m_20148_();
        this.m_5602_(owner);
        this.slot = slot;
        // Stores the stack as a saved tag, so later changes to the caller's stack do not reach the
        // sword.
        this.f_19804_.m_135381_(ITEM, stack.m_41739_(new CompoundTag()));
        setState(CONTROLLED);
        Vec3 spot = formationSpot(owner);
        this.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, owner.m_146908_(), 0.0F);
    }

    public static boolean isFlyingWeapon(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof FlyingSwordItem;
    }

    private static List<FlyingSwordEntity> controlledBy(ServerPlayer player) {
        // Matches every non-IDLE state, shot and stuck included. A ridden sword is IDLE, so it is
        // neither collected nor counted toward the nine.
        return player.m_9236_().m_6443_(FlyingSwordEntity.class, player.m_20191_().m_82400_(SEARCH_RANGE),
                sword -> player.m_20148_().equals(sword.ownerId) && sword.state() != IDLE);
    }

    /** Takes every sword the player controls out of the world and hands back their stacks. */
    public static List<ItemStack> collectControlledForCase(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        for (FlyingSwordEntity sword : controlledBy(player)) {
            // Passengers are ejected before removal so no rider stays mounted on a removed entity.
            stacks.add(sword.m_7846_().m_41777_());
            sword.m_20153_();
            sword.m_146870_();
        }
        return stacks;
    }

    /** Releases stored weapons from the front of the list while formation slots are free. */
    public static int releaseControlledFromCase(ServerPlayer player, List<ItemStack> stored) {
        int active = controlledBy(player).size();
        int released = 0;
        for (ItemStack stack : stored) {
            // For example, with 7 active and 5 stored, slots 7 and 8 are filled and 2 is returned.
            if (active + released >= MAX_CONTROLLED) break;
            FlyingSwordEntity sword = new FlyingSwordEntity(player.m_9236_(), player, stack, active + released);
            // Stops at the first spawn the level refuses, so the returned count always matches the
            // stacks at the front of the list that were released.
            if (!player.m_9236_().m_7967_(sword)) break;
            released++;
        }
        return released;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ITEM, new CompoundTag());
        this.f_19804_.m_135372_(STATE, IDLE);
        this.f_19804_.m_135372_(FORMATION_ANGLE, 0.0F);
        this.f_19804_.m_135372_(STUCK_YAW, 0.0F);
        this.f_19804_.m_135372_(STUCK_PITCH, 0.0F);
    }

    @Override
    public ItemStack m_7846_() {
        // Builds a new stack from the synced tag on every call.
        return ItemStack.m_41712_(this.f_19804_.m_135370_(ITEM));
    }

    public ItemStack pouchRecallStack() {
        return m_7846_().m_41777_();
    }

    public UUID getOwnerUuid() {
        return ownerId;
    }

    private int state() {
        return this.f_19804_.m_135370_(STATE);
    }

    private void setState(int state) {
        this.f_19804_.m_135381_(STATE, state);
        this.stateTicks = 0;
    }

    public boolean isControlled() {
        return state() == CONTROLLED;
    }

    public boolean isShot() {
        return state() == SHOT;
    }

    public boolean isStuck() {
        return state() == STUCK;
    }

    public float getFormationAngle() {
        return this.f_19804_.m_135370_(FORMATION_ANGLE);
    }

    public float getStuckYaw() {
        return this.f_19804_.m_135370_(STUCK_YAW);
    }

    public float getStuckPitch() {
        return this.f_19804_.m_135370_(STUCK_PITCH);
    }

    /** Slots sit on a ring 1.6 blocks across behind the owner's shoulders. */
    private Vec3 formationSpot(Player owner) {
        // Also writes FORMATION_ANGLE on each call. For slot 2 the angle is 80 degrees: sin 80° ≈
        // 0.985 lifts the spot about 0.79 above the base height of 1.4, and cos 80° ≈ 0.174 shifts
        // it about 0.14 sideways, all 0.9 behind the owner.
        float angle = slot * (360.0F / MAX_CONTROLLED);
        this.f_19804_.m_135381_(FORMATION_ANGLE, angle);
        // Pitch 0 keeps both axes horizontal, and the negative scale turns the facing direction
        // into the backward one.
        Vec3 back = Vec3.m_82498_(0.0F, owner.m_146908_()).m_82490_(-0.9D);
        Vec3 side = Vec3.m_82498_(0.0F, owner.m_146908_() + 90.0F);
        double rad = Math.toRadians(angle);
        return owner.m_20182_().m_82549_(back).m_82520_(0.0D, 1.4D + Math.sin(rad) * 0.8D, 0.0D)
                .m_82549_(side.m_82490_(Math.cos(rad) * 0.8D));
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Only the owner, and only while not already riding something, can mount the sword.
        if (!player.m_20148_().equals(ownerId) || player.m_20159_()) return InteractionResult.PASS;
        if (!this.m_9236_().f_46443_) {
            // Mounting sets IDLE, which keeps a ridden sword out of controlledBy.
            setState(IDLE);
            player.m_20329_(this);
        }
        // Reports success on the client and consume on the server.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public boolean m_6087_() {
        // Stays targetable for interaction until it is removed.
        return !this.m_213877_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only move the sword by its synced motion; all state logic runs on the server.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            Vec3 motion = this.m_20184_();
            this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
            return;
        }
        // Expiry is checked first, and when it reports true the tick ends here.
        if (ManifestedWeaponItem.expireFlyingSword(this)) return;
        Player owner = ownerId == null ? null : level.m_46003_(ownerId);
        // The leash compares squared distance, 4096 for 64 blocks.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != level || this.m_20280_(owner) > SEARCH_RANGE * SEARCH_RANGE) {
            // The pouch recall is tried first, and the stack is dropped as an item at the sword
            // only when that fails.
            if (!QiPouchStorage.tryRecallFlyingSword(this)) {
                level.m_7967_(new ItemEntity(level, this.m_20185_(), this.m_20186_(), this.m_20189_(), m_7846_().m_41777_()));
            }
            this.m_20153_();
            this.m_146870_();
            return;
        }
        // Incremented before the state logic, so the first tick spent in a state sees 1.
        stateTicks++;
        // A rider overrides the state switch, and the state stays IDLE because nothing calls
        // setState.
        if (this.m_146895_() instanceof Player rider) {
            ride(rider);
            return;
        }
        switch (state()) {
            case CONTROLLED -> holdFormation(owner);
            case SHOT -> fly(level, owner);
            case STUCK -> {
                this.m_20256_(Vec3.f_82478_);
                if (stateTicks >= STUCK_TICKS) setState(CONTROLLED);
            }
            default -> {
                // IDLE without a rider keeps its position while its motion shrinks to 80% each
                // tick; after more than 20 ticks it rejoins the formation, e.g. once its rider has
                // dismounted.
                this.m_20256_(this.m_20184_().m_82490_(0.8D));
                this.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
                if (stateTicks > 20) setState(CONTROLLED);
            }
        }
    }

    private void ride(Player rider) {
        Vec3 look = rider.m_20154_();
        // Forward input moves it 0.8 and backward input −0.3 along the full look vector, so
        // looking up climbs, times the weapon's flight multiplier; with no input it hovers.
        double speed = (rider.f_20902_ > 0.0F ? 0.8D : rider.f_20902_ < 0.0F ? -0.3D : 0.0D)
                * WeaponRestrictionSystem.flyingSpeedMultiplier(m_7846_());
        Vec3 motion = look.m_82490_(speed);
        this.m_20256_(motion);
        this.m_146922_(rider.m_146908_());
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
    }

    private void holdFormation(Player owner) {
        Vec3 spot = formationSpot(owner);
        Vec3 step = spot.m_82546_(this.m_20182_());
        // Closes 35% of the gap to the slot each tick: a gap of 2 blocks gives a move of 0.7 now
        // and 0.455 on the next tick.
        this.m_20256_(step.m_82490_(0.35D));
        this.m_146922_(owner.m_146908_());
        this.m_6034_(this.m_20185_() + step.f_82479_ * 0.35D, this.m_20186_() + step.f_82480_ * 0.35D,
                this.m_20189_() + step.f_82481_ * 0.35D);
        // A launch needs the owner's last hurt mob to be alive, within 24 blocks of the owner, and
        // hit fewer than 100 ticks ago. Every controlled sword checks this, so they launch
        // together.
        if (owner.m_21214_() instanceof LivingEntity target && target.m_6084_() && target.m_20280_(owner) < 24.0D * 24.0D
                && owner.f_19797_ - owner.m_21215_() < 100) {
            Vec3 aim = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D).m_82546_(this.m_20182_());
            // Does not launch when the sword already sits at the target's mid-height, where the
            // aim has no direction.
            if (aim.m_82556_() > 1.0E-4D) {
                // Flies at 1.6 blocks per tick toward the target's mid-height.
                this.m_20256_(aim.m_82541_().m_82490_(1.6D));
                setState(SHOT);
            }
        }
    }

    private void fly(ServerLevel level, Player owner) {
        Vec3 motion = this.m_20184_();
        Vec3 next = this.m_20182_().m_82549_(motion);
        // Yaw and pitch follow the motion so the sword points where it flies, and sticking keeps
        // that tilt in STUCK_YAW and STUCK_PITCH.
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180.0D / Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, motion.m_165924_()) * (180.0D / Math.PI)));
        // The box is stretched along this tick's motion and grown by 0.3, so a fast sword still
        // meets targets between its old and new positions.
        AABB sweep = this.m_20191_().m_82369_(motion).m_82400_(0.3D);
        float damage = BASE_DAMAGE;
        // Only the first matching entity takes damage, and the sword then returns to formation;
        // the owner's combat allies are skipped.
        for (LivingEntity hit : level.m_6443_(LivingEntity.class, sweep,
                living -> living != owner && living.m_6084_() && !NpcProfile.areCombatAllies(owner, living))) {
            hit.m_6469_(this.m_269291_().m_269104_(this, owner), damage);
            setState(CONTROLLED);
            return;
        }
        BlockPos blockAt = BlockPos.m_274446_(next);
        // Only the block holding the next position is checked, and any non-air block there, solid
        // or not, makes the sword stick.
        if (!level.m_8055_(blockAt).m_60795_()) {
            this.f_19804_.m_135381_(STUCK_YAW, this.m_146908_());
            this.f_19804_.m_135381_(STUCK_PITCH, this.m_146909_());
            this.m_20256_(Vec3.f_82478_);
            setState(STUCK);
            return;
        }
        this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        // Otherwise it returns after SHOT_TICKS, which is about 64 blocks of flight at 1.6 per
        // tick.
        if (stateTicks >= SHOT_TICKS) setState(CONTROLLED);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // stateTicks and FORMATION_ANGLE are not loaded: the counter starts again at 0 and the
        // angle is rewritten by the next formationSpot call.
        ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        slot = tag.m_128451_("Slot");
        this.f_19804_.m_135381_(ITEM, tag.m_128469_("Item").m_6426_());
        this.f_19804_.m_135381_(STATE, tag.m_128451_("State"));
        this.f_19804_.m_135381_(STUCK_YAW, tag.m_128457_("StuckYaw"));
        this.f_19804_.m_135381_(STUCK_PITCH, tag.m_128457_("StuckPitch"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Slot", slot);
        // The item is stored as a nested tag, and loading copies that tag into ITEM.
        tag.m_128365_("Item", m_7846_().m_41739_(new CompoundTag()));
        tag.m_128405_("State", state());
        tag.m_128350_("StuckYaw", getStuckYaw());
        tag.m_128350_("StuckPitch", getStuckPitch());
    }
}
