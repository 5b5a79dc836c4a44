/*
 * Places an entity in the world that holds one SHIHUNFAN item stack and a running soul amount.
 * create copies a single item from the player's stack and seeds the synced amount from it. Every
 * 10 ticks the server adds living SoulEntity instances within 15 blocks to the amount, up to the
 * item's capacity, and every 4 ticks it emits particles that thicken as the amount fills. The
 * synced float is the live value; it is written into the stored stack when souls are absorbed,
 * when saving, and when the owner right-clicks to take the item back, which removes the entity.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ShihunfanEntity extends Entity implements GeoEntity {
    /**
     * Used to inflate the bounding box, so the search region is a box reaching 15 blocks past each
     * face, not a sphere.
     */
    private static final double ABSORB_RADIUS = 15.0D;
    private static final RawAnimation SUCK_ANIMATION = RawAnimation.begin().thenPlay("animation.shihunfan.suck");
    private static final DustParticleOptions DARK_DUST = new DustParticleOptions(new Vector3f(0.14F, 0.01F, 0.20F), 1.15F);
    private static final DustParticleOptions GHOST_CYAN = new DustParticleOptions(new Vector3f(0.11F, 0.43F, 0.47F), 0.95F);
    private static final DustParticleOptions GHOST_GREEN = new DustParticleOptions(new Vector3f(0.40F, 0.68F, 0.47F), 0.85F);

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.m_135353_(
            ShihunfanEntity.class,
            EntityDataSerializers.f_135041_
    );
    /**
     * Running soul total, held as a float for syncing and converted to and from double at each
     * use, so large totals can lose precision.
     */
    private static final EntityDataAccessor<Float> SOUL_AMOUNT = SynchedEntityData.m_135353_(
            ShihunfanEntity.class,
            EntityDataSerializers.f_135029_
    );

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Kept as a SHIHUNFAN stack by ensureStoredStack and by load; an empty stack or one of another
     * item is replaced with a fresh one.
     */
    private ItemStack storedStack = ItemStack.f_41583_;

    public ShihunfanEntity(EntityType<? extends ShihunfanEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public static ShihunfanEntity create(Level level, ServerPlayer owner, Vec3 pos, ItemStack stack) {
        ShihunfanEntity entity = ModEntities.SHIHUNFAN.get().m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.f_19804_.m_135381_(OWNER_UUID, Optional.of(owner.m_20148_()));
        // Only one item is copied from a matching stack. Any other stack gets a fresh SHIHUNFAN
        // item, so the seeded amount is whatever getSoulAmount reports for that item.
        entity.storedStack = stack.m_150930_(ModItems.SHIHUNFAN.get()) ? stack.m_255036_(1) : new ItemStack(ModItems.SHIHUNFAN.get());
        entity.f_19804_.m_135381_(SOUL_AMOUNT, (float) ShihunfanItem.getSoulAmount(entity.storedStack));
        // The entity takes the owner's yaw at placement.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, owner.m_146908_(), 0.0F);
        return entity;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(SOUL_AMOUNT, 0.0F);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing Owner tag leaves the owner empty, which lets any player pick the entity up.
        if (tag.m_128403_("Owner")) {
            f_19804_.m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("Owner")));
        }
        this.storedStack = tag.m_128441_("StoredItem")
                ? PersistenceCompat.parseOptional(tag.m_128469_("StoredItem"))
                : new ItemStack(ModItems.SHIHUNFAN.get());
        if (!this.storedStack.m_150930_(ModItems.SHIHUNFAN.get())) {
            this.storedStack = new ItemStack(ModItems.SHIHUNFAN.get());
        }
        // The separate SoulAmount tag overrides the amount inside the stored item and is clamped
        // to the range 0 to capacity. For example, -5 becomes 0, and 250 with a capacity of 200
        // becomes 200.
        double amount = Math.min(ShihunfanItem.maxSoulCapacity(this.storedStack), Math.max(0.0D, tag.m_128459_("SoulAmount")));
        // Written back so the stored item agrees with the clamped value.
        ShihunfanItem.setSoulAmount(this.storedStack, amount);
        f_19804_.m_135381_(SOUL_AMOUNT, (float) amount);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        f_19804_.m_135370_(OWNER_UUID).ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        ItemStack saved = ensureStoredStack();
        // The item is updated to the live amount before it is serialized, so both saved copies
        // match.
        ShihunfanItem.setSoulAmount(saved, f_19804_.m_135370_(SOUL_AMOUNT));
        tag.m_128365_("StoredItem", PersistenceCompat.saveOptional(saved));
        tag.m_128347_("SoulAmount", f_19804_.m_135370_(SOUL_AMOUNT));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20256_(Vec3.f_82478_);

        // Absorption and particles run only on the server.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (this.f_19797_ % 4 == 0) {
            // Particle density grows with the square root of the fill ratio.
            float density = (float) Math.min(1.0D, Math.sqrt(f_19804_.m_135370_(SOUL_AMOUNT) / Math.max(1.0D, ShihunfanItem.maxSoulCapacity(ensureStoredStack()))));
            // Capacity is floored at 1 so the ratio never divides by zero. Example: 25 of 100
            // gives a ratio of 0.25 and density 0.5, so 10 dark dust, 5 of the second kind and 5
            // cyan particles; 0.5 is not above 0.5, so cyan is chosen.
            serverLevel.m_8767_(DARK_DUST,
                    this.m_20185_(), this.m_20186_() + 1.25D, this.m_20189_(),
                    4 + Math.round(density * 12.0F), 0.50D, 0.80D, 0.50D, 0.020D);
            serverLevel.m_8767_(ParticleTypes.f_123771_,
                    this.m_20185_(), this.m_20186_() + 1.25D, this.m_20189_(),
                    2 + Math.round(density * 5.0F), 0.40D, 0.70D, 0.40D, 0.012D);
            serverLevel.m_8767_((density > 0.5F ? GHOST_GREEN : GHOST_CYAN),
                    this.m_20185_(), this.m_20186_() + 1.25D, this.m_20189_(),
                    2 + Math.round(density * 6.0F), 0.42D, 0.72D, 0.42D, 0.015D);
            // These two extra kinds start once density passes 0.15, which means a fill ratio above
            // 0.0225.
            if (density > 0.15F) {
                serverLevel.m_8767_(ParticleTypes.f_123746_,
                        this.m_20185_(), this.m_20186_() + 1.25D, this.m_20189_(),
                        1 + Math.round(density * 5.0F), 0.45D, 0.75D, 0.45D, 0.018D);
                serverLevel.m_8767_(ParticleTypes.f_123783_,
                        this.m_20185_(), this.m_20186_() + 1.25D, this.m_20189_(),
                        2 + Math.round(density * 7.0F), 0.55D, 0.85D, 0.55D, 0.020D);
            }
        }

        // A remainder of 1 puts absorption on odd ticks only, so it never shares a tick with the
        // particle burst above.
        if (this.f_19797_ % 10 == 1) {
            absorbNearbySouls(serverLevel);
        }
    }

    private void absorbNearbySouls(ServerLevel level) {
        List<SoulEntity> souls = level.m_6443_(
                SoulEntity.class,
                this.m_20191_().m_82400_(ABSORB_RADIUS),
                Entity::m_6084_
        );
        if (souls.isEmpty()) {
            return;
        }

        double total = f_19804_.m_135370_(SOUL_AMOUNT);
        double capacity = ShihunfanItem.maxSoulCapacity(ensureStoredStack());
        // When the entity is full, nearby souls are left alive and the suck animation is not
        // triggered.
        if (total >= capacity) {
            return;
        }

        this.triggerAnim("main", "suck");
        // Souls are taken in list order, and each absorbed soul is discarded even if only part of
        // its value fit. Example: 90 of 100 plus a soul worth 15 gives 100, then the loop stops
        // and the remaining souls stay.
        for (SoulEntity soul : souls) {
            if (total >= capacity) {
                break;
            }
            total = Math.min(capacity, total + soul.soulValue());
            renderSoulTrail(level, soul.m_20182_().m_82520_(0.0D, 0.90D, 0.0D));
            soul.m_146870_();
        }

        // Both the synced value and the stored item are updated, so saving or picking up sees the
        // new total.
        f_19804_.m_135381_(SOUL_AMOUNT, (float) total);
        ShihunfanItem.setSoulAmount(storedStack, total);
    }

    /**
     * Draws a particle line from the soul to 1.35 blocks above this entity, one point every 0.45
     * blocks; a 3-block line gets points at 0, 0.45, up to 2.7, which makes seven points.
     */
    private void renderSoulTrail(ServerLevel level, Vec3 start) {
        Vec3 end = this.m_20182_().m_82520_(0.0D, 1.35D, 0.0D);
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        // Guards the division that normalizes the direction.
        if (length < 0.0001D) {
            return;
        }
        Vec3 direction = delta.m_82490_(1.0D / length);
        for (double distance = 0.0D; distance <= length; distance += 0.45D) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            level.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.03D, 0.03D, 0.03D, 0.010D);
            level.m_8767_(DARK_DUST, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Clients report success without acting; the server does the pickup.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        Optional<UUID> owner = f_19804_.m_135370_(OWNER_UUID);
        // A different player gets CONSUME and nothing changes.
        if (owner.isPresent() && !owner.get().equals(player.m_20148_())) {
            return InteractionResult.CONSUME;
        }
        // A one-item copy carrying the live amount is handed out. If the inventory cannot take it,
        // it is dropped at the player, and the entity is removed either way.
        ItemStack stack = ensureStoredStack().m_255036_(1);
        ShihunfanItem.setSoulAmount(stack, f_19804_.m_135370_(SOUL_AMOUNT));
        if (!serverPlayer.m_150109_().m_36054_(stack)) {
            serverPlayer.m_36176_(stack, false);
        }
        this.m_146870_();
        return InteractionResult.SUCCESS;
    }

    /**
     * Resets storedStack to a SHIHUNFAN item whenever it holds anything else, so every caller gets
     * a stack with a valid capacity.
     */
    private ItemStack ensureStoredStack() {
        if (!storedStack.m_150930_(ModItems.SHIHUNFAN.get())) {
            storedStack = new ItemStack(ModItems.SHIHUNFAN.get());
        }
        return storedStack;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle state returns STOP, so the model stays still until absorbNearbySouls triggers
        // suck; 4 is the transition length.
        controllers.add(new AnimationController<>(this, "main", 4, state -> PlayState.STOP)
                .triggerableAnim("suck", SUCK_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
