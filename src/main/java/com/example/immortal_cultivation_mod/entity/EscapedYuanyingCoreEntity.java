/*
 * A floating mob with no gravity, spawned from a dragon, that counts down and, if it is still
 * alive when the count runs out, spawns a new dragon at the recorded spot and removes itself. The
 * dragon-based constructor copies the dragon's realm, position, facing, UUID and a fifth of its
 * maximum health into the core. Each server tick then drifts the core, draws a particle sphere and
 * decrements the countdown. A player using an empty bottle or a spirit storage crystal on the core
 * ends the countdown early by turning it into a realm-tagged pill. The countdown, realm and
 * revival point survive saving through the NBT tags below.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Hovering Nascent Soul core left by a slain dragon; it revives the dragon unless captured in time. */
public final class EscapedYuanyingCoreEntity extends PathfinderMob {
    /**
     * Synced so the name prefix can be built on either side; it is registered with a default of 4
     * and clamped to 4..5 when read from a save.
     */
    private static final EntityDataAccessor<Integer> CORE_REALM =
            SynchedEntityData.m_135353_(EscapedYuanyingCoreEntity.class, EntityDataSerializers.f_135028_);
    public static final int ESCAPE_TICKS = 200;
    public static final float CORE_HEALTH = 3600f;

    /**
     * Server ticks left before revival; 200 ticks is ten seconds at the standard 20 ticks per
     * second.
     */
    private int revivalTicks = ESCAPE_TICKS;
    private java.util.UUID originalDragon;
    /**
     * Where the dragon stood when the core was made; the revived dragon is placed here with the
     * stored yaw.
     */
    private double revivalX, revivalY, revivalZ;
    private float revivalYaw;

    @Override protected void m_8097_() {
        super.m_8097_();
        // Registering here, in the synced-data setup, must happen before any get or set of
        // CORE_REALM.
        f_19804_.m_135372_(CORE_REALM, 4);
    }
    public int coreRealm() { return f_19804_.m_135370_(CORE_REALM); }
    @Override public Component m_7755_() {
        return BeastRealms.prefix(coreRealm(), super.m_7755_());
    }
    public UUID originalDragon() { return originalDragon; }

    public EscapedYuanyingCoreEntity(EntityType<? extends EscapedYuanyingCoreEntity> type, Level level) {
        super(type, level);
        // Every spawning path runs this constructor, so each core starts with no gravity and
        // persistence; an experience reward of zero means killing the core gives no experience.
        m_20242_(true);
        m_21530_();
        f_21364_ = 0;
    }

    public EscapedYuanyingCoreEntity(ServerLevel level, CrimsonSkyFlameFloodDragonEntity dragon) {
        this(ModEntities.ESCAPED_YUANYING_CORE.get(), level);
        // Starts at 70 percent of the dragon's height above its feet, e.g. a dragon 10 blocks tall
        // puts the core 7 blocks up.
        m_6034_(dragon.m_20185_(), dragon.m_20186_() + dragon.m_20206_() * 0.7D, dragon.m_20189_());
        f_19804_.m_135381_(CORE_REALM, dragon.beastRealm());
        // Replaces the 3600 default: a dragon with 1000 maximum health yields a core with 200, and
        // health is then filled to that maximum.
        m_21051_(Attributes.f_22276_).m_22100_(dragon.m_21233_() * 0.2D);
        m_21153_(m_21233_());
        originalDragon = dragon.m_20148_();
        revivalX = dragon.m_20185_(); revivalY = dragon.m_20186_(); revivalZ = dragon.m_20189_(); revivalYaw = dragon.m_146908_();
        // Small random sideways push with a slight upward lift.
        m_20334_((f_19796_.m_188500_() - 0.5D) * 0.22D, 0.16D,
                (f_19796_.m_188500_() - 0.5D) * 0.22D);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, CORE_HEALTH)
                // No armour, no walking speed, some knockback resistance.
                .m_22268_(Attributes.f_22284_, 0.0D).m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 0.25D);
    }

    /**
     * No AI goals; all movement comes from the manual drift in the tick method.
     */
    @Override protected void m_8099_() {}
    @Override public void m_8119_() {
        super.m_8119_();
        // Reapplied every tick so the core never starts falling.
        m_20242_(true);
        // Movement and the countdown run only on the server while the core is alive; clients just
        // follow the synced position.
        if (!m_9236_().f_46443_ && m_6084_()) {
            // Damped drift with a slow swirl; rises briefly at first, then bobs gently.
            Vec3 velocity = m_20184_();
            double phase = f_19797_ * 0.17D;
            // Velocity keeps 97 percent per tick before the swirl is added; for the first 35 ticks
            // the vertical term is a steady lift, after that a slow sine bob.
            velocity = velocity.m_82490_(0.97D).m_82520_(Math.cos(phase) * 0.006D,
                    f_19797_ < 35 ? 0.004D : Math.sin(phase * 0.5D) * 0.002D,
                    Math.sin(phase) * 0.006D);
            double max = 0.08D;
            // The check compares squared length with 0.08, so the real speed limit is sqrt(0.08),
            // about 0.28 blocks per tick; faster vectors keep their direction at that length.
            if (velocity.m_82556_() > max) velocity = velocity.m_82541_().m_82490_(Math.sqrt(max));
            m_20256_(velocity);
            m_6478_(MoverType.SELF, velocity);
            if (m_9236_() instanceof ServerLevel sl) {
                emitParticleSphere(sl);
                // Pre-decrement means a fresh core revives on its 200th server tick; reviving
                // discards the core, so it happens once.
                if (--revivalTicks <= 0) reviveDragon(sl);
            }
        }
    }

    private void emitParticleSphere(ServerLevel level) {
        double radius = 0.68D;
        double centerY = m_20186_() + m_20206_() * 0.5D;
        // The point count is fixed per tick, and time turns the spiral so the sphere appears to
        // rotate.
        int points = 18;
        double time = f_19797_ * 0.24D;
        for (int i = 0; i < points; i++) {
            // Golden-angle spiral spreads the points evenly over the sphere.
            double y = -1.0D + 2.0D * (i + 0.5D) / points;
            double angle = time + i * 2.399963229728653D;
            double r = Math.cos(Math.asin(y)) * radius;
            // Points 0, 6 and 12 use the first particle type, so 3 of the 18 stand out.
            level.m_8767_(i % 6 == 0 ? ParticleTypes.f_123756_ : ParticleTypes.f_123744_,
                    m_20185_() + Math.cos(angle) * r, centerY + y * radius,
                    m_20189_() + Math.sin(angle) * r, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
        level.m_8767_(ParticleTypes.f_123810_, m_20185_(), centerY, m_20189_(), 3, .18,.18,.18,.01);
    }

    private void reviveDragon(ServerLevel level) {
        var boss = ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().m_20615_(level);
        // If the dragon cannot be created the core is still discarded below, so nothing revives.
        if (boss != null) {
            boss.m_7678_(revivalX, revivalY, revivalZ, revivalYaw, 0.0f);
            // Uses the core's realm, so a realm loaded from NBT carries over to the new dragon.
            boss.setBeastRealm(coreRealm());
            // The revived dragon returns with a fifth of its maximum health.
            boss.m_21153_(boss.m_21233_() * 0.20F);
            boss.markRevivedFromCore();
            // Targets the nearest player within 48 blocks of the new dragon, or nothing if no
            // player is that close.
            boss.m_6710_(level.m_45930_(boss, 48.0D));
            // The dragon is fully set up before it is added, so it enters the world already
            // placed, wounded and targeting.
            level.m_7967_(boss);
            level.m_8767_(ParticleTypes.f_123812_, revivalX, revivalY + 1.0D, revivalZ,
                    2, 0,0,0,0);
            level.m_8767_(ParticleTypes.f_123744_, revivalX, revivalY + 1.0D, revivalZ,
                    120, 2,1.5,2,0.12);
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.HOSTILE, 3.0f, 0.6f);
        }
        m_146870_();
    }

    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        boolean emptyBottle = held.m_150930_(Items.f_42590_);
        boolean crystal = held.m_150930_(ModItems.SPIRIT_STORAGE_CRYSTAL.get());
        if (!emptyBottle && !crystal) return InteractionResult.PASS;
        // The client reports success without consuming anything; the server performs the capture.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // Either a bottle or a crystal captures the core; one is used up outside creative mode.
        if (!player.m_150110_().f_35937_) held.m_41774_(1);
        // The pill takes the core's realm, e.g. a realm-5 core gives a realm-5 pill.
        ItemStack pill = BeastRealmEvents.realmDrop(
                new ItemStack(com.example.immortal_cultivation_mod.item.ModItems.YUANYING_YAODAN.get()), coreRealm());
        // If the inventory cannot take the pill, it is dropped at the player instead.
        if (!player.m_36356_(pill)) player.m_36176_(pill, false);
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + m_20206_() * .5,
                    m_20189_(), 48,.65,.65,.65,.08);
            sl.m_5594_(null, m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS,
                    1f, .8f);
        }
        // Discarding the core also ends the countdown, so a captured core never revives the
        // dragon.
        m_146870_();
        return InteractionResult.SUCCESS;
    }
    /** Other entities cannot push the core. */
    @Override public boolean m_6094_() { return false; }
    /**
     * Empty on purpose: the core does not push entities it touches either.
     */
    @Override protected void m_7324_(Entity entity) {}
    /** Never despawns because of player distance. */
    @Override public boolean m_6785_(double distance) { return false; }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag); tag.m_128405_("RevivalTicks", revivalTicks);
        tag.m_128405_("BeastRealm", coreRealm());
        // Written only when known; a core not created from a dragon has no UUID.
        if (originalDragon != null) tag.m_128362_("OriginalDragon", originalDragon);
        tag.m_128347_("RevivalX", revivalX); tag.m_128347_("RevivalY", revivalY); tag.m_128347_("RevivalZ", revivalZ);
        tag.m_128350_("RevivalYaw", revivalYaw);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing tag gives realm 4, and any stored value is clamped into 4..5, so 7 loads as 5.
        f_19804_.m_135381_(CORE_REALM, tag.m_128441_("BeastRealm")
                ? GameApi.clamp((long) tag.m_128451_("BeastRealm"), 4, 5) : 4);
        // The floor of 1 keeps the countdown positive; a save without the tag reads 0 and so
        // revives on the next server tick.
        revivalTicks = Math.max(1, tag.m_128451_("RevivalTicks"));
        originalDragon = tag.m_128403_("OriginalDragon") ? tag.m_128342_("OriginalDragon") : null;
        revivalX = tag.m_128459_("RevivalX"); revivalY = tag.m_128459_("RevivalY");
        revivalZ = tag.m_128459_("RevivalZ"); revivalYaw = tag.m_128457_("RevivalYaw");
        // Set again after the base load, which reads its own no-gravity and persistence flags from
        // the tag.
        m_20242_(true); m_21530_();
    }
}
