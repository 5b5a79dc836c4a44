/*
 * Runs a family of spell area effects as one entity whose Kind (twelve values) chooses both the
 * server behaviour and the client particles. The factory create sets kind, owner, optional target,
 * charge scale and a flat direction, and those values live in synced data so both sides can read
 * them. On the server each tick dispatches to one tick method per kind, which finds foes through
 * enemies or radialEnemies, hurts them through damage or permitsContinuousEffect, and may break
 * terrain through SpellDestruction; on the client the same age drives tickClientVfx. The effect
 * ends once its age plus lifePenalty reaches duration().
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;
import com.example.immortal_cultivation_mod.spell.GangtingTechniques;
import com.example.immortal_cultivation_mod.spell.GangtingXiaokongLu;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The three ForcefieldInterceptable overrides report owner, movement per tick and barrier damage;
 * the movement values mirror the steps tickWave and tickFireTornado really take, so changing one
 * side means changing the other.
 */
public final class ElementalTechniqueAreaEntity extends Entity implements ForcefieldInterceptable {
    /**
     * Synced values carry the kind (as its enum ordinal), the two horizontal direction parts, the
     * owner UUID, the charge scale and the momentum snapshot to clients, where model and particle
     * code read them; m_8097_ registers their defaults. Because the kind travels as an ordinal,
     * reordering Kind changes what existing entities show.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.m_135353_(ElementalTechniqueAreaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X = SynchedEntityData.m_135353_(ElementalTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z = SynchedEntityData.m_135353_(ElementalTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.m_135353_(ElementalTechniqueAreaEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE = SynchedEntityData.m_135353_(ElementalTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MOMENTUM_SNAPSHOT = SynchedEntityData.m_135353_(ElementalTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Used only by CANGLANG_CHONG: UUIDs of targets that took the wave's one damage hit, later
     * walked by finishWave for the final push. m_7380_ does not write it.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Used only by HANYU_FENGDI: for each target, how many ticks in a row it has been held in the
     * domain, compared against the freeze threshold.
     */
    private final Map<UUID, Integer> insideTicks = new HashMap<>();
    /**
     * Used only by TIANFENG_ZHUI: the Y each airborne target had when slammed down, so the landing
     * damage can be scaled by the height fallen.
     */
    private final Map<UUID, Double> forcedFallStart = new HashMap<>();
    /**
     * Set only in create and m_7378_, and read through resolveOwner, which needs a ServerLevel;
     * client code takes the owner from DATA_OWNER instead.
     */
    private UUID ownerId;
    /**
     * Preferred target for DIYAN_QIANG and the followed target for WULEI_HONGDING; DIYAN_QIANG
     * overwrites it with whatever its strike actually hit.
     */
    private UUID targetId;
    /**
     * Extra age added in the expiry check; raised by weakenFromNearbyFire and by
     * damageFireSensitiveAreas, and saved with the entity.
     */
    private int lifePenalty;
    /**
     * Running total of blocks the CHIYAN_LONGJUAN tornado has broken, checked against its lifetime
     * cap before each terrain pulse.
     */
    private int terrainBlocksDestroyed;
    /**
     * One-shot latch shared by the kinds with a single main strike (thorns, earth spear, mountain
     * seal, light pillar, wind drop) so the strike can't repeat on later ticks or after a reload.
     */
    private boolean primaryTriggered;
    /**
     * Set when DIYAN_QIANG launches its target; armed until the landing hit is resolved.
     */
    private boolean targetLifted;

    /**
     * The three flags set here are also reapplied at the start of every m_8119_ call, so they
     * still hold if something clears them between ticks.
     */
    public ElementalTechniqueAreaEntity(EntityType<? extends ElementalTechniqueAreaEntity> type, Level level) { super(type, level); m_20242_(true); f_19794_ = true; f_19811_ = true; }

    /**
     * Same as the full factory with a charge scale of 1.0F.
     */
    public static ElementalTechniqueAreaEntity create(ServerLevel level, LivingEntity owner, Kind kind, Vec3 position, Vec3 direction, LivingEntity target) {
        return create(level, owner, kind, position, direction, target, 1.0F);
    }

    /**
     * Builds the entity but does not add it to the level; the caller must do that. Returns null
     * when the type's factory m_20615_ yields null. owner must be non-null because its UUID is
     * read at once, while a null target simply leaves targetId unset.
     */
    public static ElementalTechniqueAreaEntity create(ServerLevel level, LivingEntity owner, Kind kind, Vec3 position, Vec3 direction, LivingEntity target, float chargeScale) {
        ElementalTechniqueAreaEntity effect = ModEntities.ELEMENTAL_TECHNIQUE_AREA.get().m_20615_(level);
        if (effect == null) return null;
        // The owner UUID goes both into ownerId, which the server uses to resolve the owner, and
        // into DATA_OWNER, which clients use to leave the owner out of visual targeting.
        effect.setKind(kind); effect.ownerId = owner.m_20148_(); effect.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_())); effect.targetId = target == null ? null : target.m_20148_();
        effect.setChargeScale(chargeScale);
        effect.setDirection(direction);
        // Direction is set first so the yaw can come from the normalised direction(): atan2(-x, z)
        // in degrees, e.g. facing (1, 0, 0) gives atan2(-1, 0) = -90 degrees; pitch stays 0.
        effect.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, (float) Math.toDegrees(Math.atan2(-effect.direction().f_82479_, effect.direction().f_82481_)), 0.0F);
        // The same NpcProfile mark is reapplied on every server tick just before the orphan check.
        NpcProfile.markNpcOwnedEffect(effect, owner); return effect;
    }

    /**
     * Defaults give a JINGJI_TUSHENG effect facing +Z with no owner, charge 1 and momentum 0, so
     * an entity never passed through create still reads valid values.
     */
    @Override protected void m_8097_() {
        f_19804_.m_135372_(DATA_KIND, Kind.JINGJI_TUSHENG.ordinal()); f_19804_.m_135372_(DATA_DIRECTION_X, 0.0F); f_19804_.m_135372_(DATA_DIRECTION_Z, 1.0F);
        f_19804_.m_135372_(DATA_OWNER, Optional.empty()); f_19804_.m_135372_(DATA_CHARGE_SCALE, 1.0F); f_19804_.m_135372_(DATA_MOMENTUM_SNAPSHOT, 0.0F);
    }

    /**
     * Kind.byId turns any synced ordinal into a constant, even one out of range.
     */
    public Kind kind() { return Kind.byId(f_19804_.m_135370_(DATA_KIND)); }
    /**
     * A null kind falls back to JINGJI_TUSHENG, matching the synced default.
     */
    public void setKind(Kind kind) { f_19804_.m_135381_(DATA_KIND, (kind == null ? Kind.JINGJI_TUSHENG : kind).ordinal()); }
    /**
     * Charge is clamped by SpellCharge.clamp both on write and on read, so a value from the
     * network or NBT is normalised either way; fullyCharged tests that clamped value with
     * SpellCharge.isFull and many radii and forces switch on it.
     */
    public void setChargeScale(float chargeScale) { f_19804_.m_135381_(DATA_CHARGE_SCALE, SpellCharge.clamp(chargeScale)); }
    public float chargeScale() { return SpellCharge.clamp(f_19804_.m_135370_(DATA_CHARGE_SCALE)); }
    public boolean fullyCharged() { return SpellCharge.isFull(chargeScale()); }
    /**
     * Kept within 0 to 100 on write and read; JIUXIAO_FENGLEI_YU treats exactly 100 as its
     * stronger mode and uses 25 and 75 as force steps.
     */
    public void setMomentumSnapshot(float momentum) { f_19804_.m_135381_(DATA_MOMENTUM_SNAPSHOT, Mth.m_14036_(momentum, 0.0F, 100.0F)); }
    public float momentumSnapshot() { return Mth.m_14036_(f_19804_.m_135370_(DATA_MOMENTUM_SNAPSHOT), 0.0F, 100.0F); }
    /**
     * Rebuilds a unit vector from the two synced floats; a near-zero vector (squared length under
     * 0.000001) falls back to +Z, so callers never get a zero direction to normalise or divide by.
     */
    public Vec3 direction() { Vec3 direction = new Vec3(f_19804_.m_135370_(DATA_DIRECTION_X), 0.0D, f_19804_.m_135370_(DATA_DIRECTION_Z)); return direction.m_82556_() < 0.000001D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_(); }

    /**
     * Drops any vertical part before normalising, so (3, 5, 4) is stored as (0.6, 0, 0.8); a null
     * or purely vertical input stores +Z.
     */
    public void setDirection(Vec3 direction) { Vec3 horizontal = direction == null ? Vec3.f_82478_ : new Vec3(direction.f_82479_, 0.0D, direction.f_82481_); if (horizontal.m_82556_() < 0.000001D) horizontal = new Vec3(0.0D, 0.0D, 1.0D); horizontal = horizontal.m_82541_(); f_19804_.m_135381_(DATA_DIRECTION_X, (float) horizontal.f_82479_); f_19804_.m_135381_(DATA_DIRECTION_Z, (float) horizontal.f_82481_); }

    /**
     * Only JINGJI_TUSHENG, DIYAN_QIANG and CANGLANG_CHONG have a model item; every other kind gets
     * ItemStack.f_41583_.
     */
    public ItemStack modelStack() { Item resolved = switch (kind()) { case JINGJI_TUSHENG -> ModItems.SPELL_MODEL_THORNS.get(); case DIYAN_QIANG -> ModItems.SPELL_MODEL_EARTH_SPEAR.get(); case CANGLANG_CHONG -> ModItems.SPELL_MODEL_WAVE.get(); default -> null; }; return resolved == null ? ItemStack.f_41583_ : resolved.m_7968_(); }
    /**
     * Pairs with modelStack; kinds without a model keep 1.0F.
     */
    public float modelScale() { return switch (kind()) { case JINGJI_TUSHENG -> 2.5F; case DIYAN_QIANG -> 2.4F; case CANGLANG_CHONG -> 5.0F; default -> 1.0F; }; }
    /**
     * Growth ramps with age: JINGJI_TUSHENG and DIYAN_QIANG start at age 2 and reach 1 at age 7
     * (age 4.5 gives 0.5), CANGLANG_CHONG reaches 1 at age 4. JINGJI_TUSHENG and WANTENG_JIAOSHA
     * then shrink over their last 8 ticks of duration(), e.g. 4 ticks left halves growth, and the
     * 0.02 floor keeps the size above zero.
     */
    public float modelGrowth(float partialTick) { float age = f_19797_ + partialTick; float growth = switch (kind()) { case JINGJI_TUSHENG -> clamp01((age - 2.0F) / 5.0F); case DIYAN_QIANG -> clamp01((age - 2.0F) / 5.0F); case CANGLANG_CHONG -> clamp01(age / 4.0F); default -> 1.0F; }; int remaining = duration() - f_19797_; if ((kind() == Kind.JINGJI_TUSHENG || kind() == Kind.WANTENG_JIAOSHA) && remaining < 8) growth *= clamp01(remaining / 8.0F); return Math.max(0.02F, growth); }
    /**
     * Returns the base duration(); it ignores lifePenalty, so a fire-shortened effect ends before
     * this value.
     */
    public int visualDuration() { return duration(); }

    /**
     * Lifts the model out of the ground: JINGJI_TUSHENG climbs from -0.9 and reaches 0 at age 5
     * (0.9 / 0.18), DIYAN_QIANG climbs from -1.8 and reaches 0 near age 4.7 (1.8 / 0.38); other
     * kinds sit at 0.
     */
    public double modelYOffset(float partialTick) { float age = f_19797_ + partialTick; return switch (kind()) { case JINGJI_TUSHENG -> -0.9D + Math.min(0.9D, age * 0.18D); case DIYAN_QIANG -> -1.8D + Math.min(1.8D, age * 0.38D); default -> 0.0D; }; }

    /**
     * Goes through resolveOwner, so on a client this yields null.
     */
    @Override public net.minecraft.world.entity.Entity forcefieldOwner() { return resolveOwner(); }
    /**
     * Matches the per-tick steps of the server code: CANGLANG_CHONG moves 0.7 (0.9 charged) along
     * direction() and CHIYAN_LONGJUAN 0.08 (0.12); every other kind reports zero. The tornado
     * itself only starts moving at age 8.
     */
    @Override public Vec3 forcefieldMovement() { return switch (kind()) { case CANGLANG_CHONG -> direction().m_82490_(fullyCharged() ? 0.9D : 0.7D); case CHIYAN_LONGJUAN -> direction().m_82490_(fullyCharged() ? 0.12D : 0.08D); default -> Vec3.f_82478_; }; }
    /**
     * A base per kind scaled by SpellCharge.damage with the current charge; e.g. SHANBENG_YIN
     * starts from 900, while kinds not listed use 180.
     */
    @Override public float forcefieldBarrierDamage() {
        float base = switch(kind()) {case SHANBENG_YIN -> 900.0F; case TIANGUANG_GUANSHA -> 950.0F; case TIANFENG_ZHUI -> 600.0F; case JIUXIAO_FENGLEI_YU -> 650.0F; default -> 180.0F;};
        return SpellCharge.damage(base, chargeScale());
    }

    /**
     * On the server it calls m_146870_ and returns when the level is not a ServerLevel, the owner
     * does not resolve or fails m_6084_, or NpcProfile reports the effect orphaned, so no kind
     * logic ever runs without a live owner.
     */
    @Override public void m_8119_() {
        super.m_8119_(); m_20242_(true); f_19794_ = true;
        // The client branch returns before any owner lookup, because resolveOwner only works on a
        // ServerLevel.
        if (m_9236_().f_46443_) { tickClientVfx(); return; }
        LivingEntity owner = resolveOwner();
        if (!(m_9236_() instanceof ServerLevel level) || owner == null || !owner.m_6084_()) { m_146870_(); return; }
        NpcProfile.markNpcOwnedEffect(this, owner);
        if (NpcProfile.isOrphanedNpcEffect(this, owner)) { m_146870_(); return; }

        // Each kind's tick runs inside BlockBreakingSettings.runWithSource with the TECHNIQUES
        // category and the owner. The expiry check that follows runs after the kind's tick, so a
        // kind still acts on its last tick: JIUXIAO_FENGLEI_YU, with nothing added to its
        // lifePenalty, reaches finishFengleiDomain at age 160, the tick its duration of 160 ends
        // it. At expiry CHIYAN_LONGJUAN throws its targets and CANGLANG_CHONG gives its final push
        // before emitEndingVfx.
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, owner, () -> {
            switch (kind()) {
                case JINGJI_TUSHENG -> tickThorns(level, owner);                case DIYAN_QIANG -> tickEarthSpear(level, owner);                case CANGLANG_CHONG -> tickWave(level, owner);
                case CHIYAN_LONGJUAN -> tickFireTornado(level, owner);                case SHANBENG_YIN -> tickMountainSeal(level, owner);                case TIANGUANG_GUANSHA -> tickLightPillar(level, owner);
                case TIANFENG_ZHUI -> tickWindDrop(level, owner);                case JIUXIAO_FENGLEI_YU -> tickFengleiDomain(level, owner);                case WANTENG_JIAOSHA -> tickVines(level, owner);
                case WULEI_HONGDING -> tickFiveLightning(level, owner);                case BINGZHUI_YU -> tickIceRain(level, owner);                case HANYU_FENGDI -> tickIcePrison(level, owner);
            }
        });
        // lifePenalty lets nearby fire cut the effect short
        if (f_19797_ + lifePenalty >= duration()) { if (kind() == Kind.CHIYAN_LONGJUAN) throwTornadoTargets(level, owner); else if (kind() == Kind.CANGLANG_CHONG) finishWave(level); emitEndingVfx(level); m_146870_(); }
    }

    /**
     * Mirrors the server switch; each client method keys its timing off the same age and charge
     * values the server tick uses, so a timing change on one side needs the same change on the
     * other.
     */
    private void tickClientVfx() { switch (kind()) { case JINGJI_TUSHENG -> clientThornVfx(); case DIYAN_QIANG -> clientEarthSpearVfx(); case CANGLANG_CHONG -> clientWaveVfx(); case CHIYAN_LONGJUAN -> clientTornadoVfx(); case SHANBENG_YIN -> clientMountainVfx(); case TIANGUANG_GUANSHA -> clientLightPillarVfx(); case TIANFENG_ZHUI -> clientWindDropVfx(); case JIUXIAO_FENGLEI_YU -> clientFengleiDomainVfx(); case WANTENG_JIAOSHA -> clientVineVfx(); case WULEI_HONGDING -> clientLightningVfx(); case BINGZHUI_YU -> clientIceRainVfx(); case HANYU_FENGDI -> clientFrozenDomainVfx(); } }

    /**
     * For the first six ticks particles drift inward and down, age 6 (the age tickThorns strikes)
     * bursts 22 outward, and after that every third tick marks living entities near the center; a
     * full charge widens the scatter by 1.2.
     */
    private void clientThornVfx() {
        double radiusScale = fullyCharged() ? 1.2D : 1.0D;
        if (f_19797_ <= 6) for (int i = 0; i < 5; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = (0.4D + f_19796_.m_188500_() * 1.8D) * radiusScale;
            clientParticle(ModParticles.METHOD_QI_WOOD.get(), m_20182_().m_82520_(Math.cos(a) * r, 0.16D, Math.sin(a) * r), new Vec3(-Math.cos(a) * 0.025D, -0.07D, -Math.sin(a) * 0.025D));
        }
        if (f_19797_ == 6) for (int i = 0; i < 22; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D; Vec3 radial = new Vec3(Math.cos(a), 0.0D, Math.sin(a)); clientParticle(i % 3 == 0 ? ParticleTypes.f_123797_ : ModParticles.METHOD_QI_WOOD.get(), m_20182_().m_82520_(0.0D, 0.25D, 0.0D), radial.m_82490_(0.10D + f_19796_.m_188500_() * 0.09D).m_82520_(0.0D, 0.10D + f_19796_.m_188500_() * 0.15D, 0.0D)); }
        if (f_19797_ > 6 && f_19797_ % 3 == 0) forEachVisualTarget(fullyCharged() ? 3.1D : 2.6D, 3.2D, target -> { double a = f_19796_.m_188500_() * Math.PI * 2.0D; clientParticle(ModParticles.METHOD_QI_WOOD.get(), target.m_20182_().m_82520_(Math.cos(a) * 0.34D, 0.08D + f_19796_.m_188500_() * 0.28D, Math.sin(a) * 0.34D), new Vec3(0.0D, 0.015D, 0.0D)); });
    }

    /**
     * Before age 10, the age tickVines starts pulling, particles stream toward the center from 1.5
     * to 5 blocks out; afterwards they swirl inside the 4.8-block disk and, every third tick, a
     * line links each nearby living entity to the center.
     */
    private void clientVineVfx() {
        double domainScale = fullyCharged() ? 1.2D : 1.0D;
        if (f_19797_ < 10) {
            for (int i = 0; i < 6; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = (1.5D + f_19796_.m_188500_() * 3.5D) * domainScale; Vec3 start = m_20182_().m_82520_(Math.cos(a) * r, 0.14D, Math.sin(a) * r); clientParticle(i % 3 == 0 ? ParticleTypes.f_123749_ : ModParticles.METHOD_QI_WOOD.get(), start, m_20182_().m_82520_(0.0D, 0.08D, 0.0D).m_82546_(start).m_82541_().m_82490_(0.065D)); }
        } else {
            // Taking the square root of the random radius spreads points evenly over the disk's
            // area instead of bunching them at the center.
            for (int i = 0; i < 9; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = Math.sqrt(f_19796_.m_188500_()) * 4.8D * domainScale; Vec3 point = m_20182_().m_82520_(Math.cos(a) * r, f_19796_.m_188500_() * 2.3D, Math.sin(a) * r); Vec3 tangent = new Vec3(-Math.sin(a), 0.07D, Math.cos(a)).m_82490_(0.045D); clientParticle(i % 4 == 0 ? ParticleTypes.f_123749_ : ModParticles.METHOD_QI_WOOD.get(), point, tangent); }
            if (f_19797_ % 3 == 0) forEachVisualTarget(fullyCharged() ? 6.0D : 5.0D, 4.5D, target -> clientLine(target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.45D, 0.0D), m_20182_().m_82520_(0.0D, 0.35D, 0.0D), ModParticles.METHOD_QI_WOOD.get(), 0.55D));
        }
    }

    /**
     * build rises from 0 to 1 over the first 8 ticks, the age tickFireTornado starts acting, and
     * scales both the number of spiral layers and their radius; at age 4 build is 0.5, giving
     * ceil(5) = 5 layers, and never fewer than 2.
     */
    private void clientTornadoVfx() {
        double sizeScale = fullyCharged() ? 1.25D : 1.0D;
        double build = Math.min(1.0D, f_19797_ / 8.0D);
        int layers = Math.max(2, (int) Math.ceil(10.0D * build));
        for (int layer = 0; layer < layers; layer++) {
            double y = layer * 0.82D * sizeScale;
            // Each layer sits 0.82 higher and widens by 0.82 × 0.27 = 0.2214, so at full build
            // layer 9 spins at 0.75 + 9 × 0.2214 ≈ 2.74 blocks (× 1.25 charged), a funnel widening
            // upward.
            double radius = (0.75D + layer * 0.82D * 0.27D) * build * sizeScale;
            // Higher layers turn slightly faster (0.42 plus 0.012 per layer radians per tick) and
            // start offset, so the layers drift out of step.
            double angle = f_19797_ * (0.42D + layer * 0.012D) + layer * 0.82D + f_19796_.m_188500_() * 0.22D;
            for (int arm = 0; arm < 4; arm++) {
                double a = angle + arm * Math.PI * 0.5D;
                Vec3 point = m_20182_().m_82520_(Math.cos(a) * radius, y, Math.sin(a) * radius);
                Vec3 tangent = new Vec3(-Math.sin(a), 0.10D, Math.cos(a)).m_82490_(0.13D);
                clientParticle((layer + arm) % 4 == 0 ? ParticleTypes.f_123744_ : ModParticles.METHOD_QI_FIRE.get(), point, tangent);
            }
        }
        // Seven inflowing streams start 3.8 to 6 blocks out and aim at a point 1.8 above the
        // center with a sideways swirl added.
        for (int stream = 0; stream < 7; stream++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0D; double radius = (3.8D + f_19796_.m_188500_() * 2.2D) * sizeScale; double height = (0.15D + f_19796_.m_188500_() * 3.2D) * sizeScale;
            Vec3 point = m_20182_().m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
            Vec3 inward = m_20182_().m_82520_(0.0D, 1.8D, 0.0D).m_82546_(point).m_82541_(); Vec3 tangent = new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle));
            clientParticle(stream % 3 == 0 ? ParticleTypes.f_123783_ : ModParticles.METHOD_QI_FIRE.get(), point, inward.m_82490_(0.13D).m_82549_(tangent.m_82490_(0.055D)));
        }
        for (int core = 0; core < 3; core++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0D; double radius = 0.15D + f_19796_.m_188500_() * 0.65D;
            Vec3 point = m_20182_().m_82520_(Math.cos(angle) * radius, (0.3D + f_19796_.m_188500_() * 6.5D) * sizeScale, Math.sin(angle) * radius);
            clientParticle(core == 0 ? ParticleTypes.f_175834_ : ModParticles.METHOD_QI_FIRE.get(), point, new Vec3(-Math.sin(angle) * 0.075D, 0.08D, Math.cos(angle) * 0.075D));
        }
        // Target lines use the server pull radius (6, or 7.5 charged) with a height of 9 or 10.
        if (f_19797_ % 3 == 0) forEachVisualTarget(fullyCharged() ? 7.5D : 6.0D, fullyCharged() ? 10.0D : 9.0D, target ->
                clientLine(target.m_20191_().m_82399_(), m_20182_().m_82520_(0.0D, 2.4D, 0.0D), ModParticles.METHOD_QI_FIRE.get(), 0.58D));
        if (f_19797_ % 12 == 0) clientShockwave(ModParticles.METHOD_QI_FIRE.get(), 1.4D, 24, 0.18D);
        if (f_19797_ % 2 == 0) {
            double angle = f_19796_.m_188500_() * Math.PI * 2.0D;
            double radius = 1.5D + f_19796_.m_188500_() * 2.4D;
            clientParticle(f_19796_.m_188499_() ? ParticleTypes.f_123762_ : ParticleTypes.f_123756_,
                    m_20182_().m_82520_(Math.cos(angle) * radius, 4.0D + f_19796_.m_188500_() * 4.2D, Math.sin(angle) * radius),
                    new Vec3(-Math.sin(angle) * 0.04D, 0.08D, Math.cos(angle) * 0.04D));
        }
        // After the build-up a trail particle is left behind the center, opposite the travel
        // direction.
        if (f_19797_ > 8) {
            Vec3 tail = m_20182_().m_82546_(direction().m_82490_(0.55D));
            clientParticle(ParticleTypes.f_123744_, tail, new Vec3(-direction().f_82479_ * 0.025D, 0.025D, -direction().f_82481_ * 0.025D));
        }
    }

    /**
     * Before age 6 dust gathers around the center; at age 6, when tickEarthSpear strikes, 18
     * particles burst outward and up.
     */
    private void clientEarthSpearVfx() {
        if (f_19797_ < 6) for (int i = 0; i < 4; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D, r = 0.25D + f_19796_.m_188500_() * 1.1D; clientParticle(i % 2 == 0 ? ParticleTypes.f_123759_ : ModParticles.METHOD_QI_EARTH.get(), m_20182_().m_82520_(Math.cos(a) * r, 0.08D, Math.sin(a) * r), new Vec3(0.0D, 0.025D, 0.0D)); }
        else if (f_19797_ == 6) for (int i = 0; i < 18; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0; Vec3 radial = new Vec3(Math.cos(a), 0.0D, Math.sin(a)); clientParticle(ModParticles.METHOD_QI_EARTH.get(), m_20182_().m_82520_(0.0D, 0.15D, 0.0D), radial.m_82490_(0.10D).m_82520_(0.0D, 0.18D + f_19796_.m_188500_() * 0.18D, 0.0D)); }
    }

    /**
     * impactTick must match tickMountainSeal (30, or 40 charged); radiusScale 1.333… is the ratio
     * of the server radii, 8 / 6.
     */
    private void clientMountainVfx() {
        int impactTick = fullyCharged() ? 40 : 30;
        double radiusScale = fullyCharged() ? 1.3333333333333333D : 1.0D;
        if (f_19797_ < impactTick) {
            for (int i = 0; i < 5; i++) {
                double a = f_19796_.m_188500_() * Math.PI * 2.0D;
                double r = Math.sqrt(f_19796_.m_188500_()) * 5.8D * radiusScale;
                Vec3 point = m_20182_().m_82520_(Math.cos(a) * r, 0.15D + f_19796_.m_188500_() * 2.8D, Math.sin(a) * r);
                clientParticle(i % 2 == 0 ? ParticleTypes.f_123759_ : ModParticles.METHOD_QI_EARTH.get(), point, new Vec3(0.0D, 0.025D + f_19796_.m_188500_() * 0.025D, 0.0D));
            }
            // In the last six ticks before impact particles fall from 7 blocks up; on the impact
            // age itself two shockwaves spread out.
            if (f_19797_ >= impactTick - 6) for (int i = 0; i < 6; i++) {
                double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = f_19796_.m_188500_() * 4.0D * radiusScale;
                clientParticle(ParticleTypes.f_123759_, m_20182_().m_82520_(Math.cos(a) * r, 7.0D, Math.sin(a) * r), new Vec3(0.0D, -0.35D, 0.0D));
            }
        } else if (f_19797_ == impactTick) {
            clientShockwave(ModParticles.METHOD_QI_EARTH.get(), 0.6D, 36, 0.28D);
            clientShockwave(ParticleTypes.f_123759_, 0.9D, 40, 0.34D);
        }
    }

    /**
     * Thirteen columns span the wave (lateral -6 to 6) spaced 0.55 apart, so the front covers ±3.3
     * blocks, or ±4.24 with the 1.2857 width scale, which is the ratio 4.5 / 3.5 of the server hit
     * widths. Even columns add a crest near 4.5 high, lower toward the edges, and even ticks add
     * spray at both edges and a trail behind.
     */
    private void clientWaveVfx() { Vec3 side = new Vec3(-direction().f_82481_, 0.0D, direction().f_82479_); double widthScale = fullyCharged() ? 1.2857142857142858D : 1.0D; for (int lateral = -6; lateral <= 6; lateral++) { double edge = Math.abs(lateral) / 6.0D; Vec3 point = m_20182_().m_82549_(side.m_82490_(lateral * 0.55D * widthScale)).m_82549_(direction().m_82490_(0.10D + f_19796_.m_188500_() * 0.30D)).m_82520_(0.0D, 0.45D + f_19796_.m_188500_() * (3.8D - edge * 0.65D), 0.0D); clientParticle(lateral % 3 == 0 ? ParticleTypes.f_123769_ : ModParticles.METHOD_QI_WATER.get(), point, direction().m_82490_(0.11D).m_82549_(side.m_82490_(lateral * 0.003D)).m_82520_(0.0D, 0.055D, 0.0D)); if ((lateral & 1) == 0) { double crest = 4.55D - edge * 0.45D + f_19796_.m_188500_() * 0.35D; clientParticle(lateral % 4 == 0 ? ParticleTypes.f_123796_ : ParticleTypes.f_123769_, m_20182_().m_82549_(side.m_82490_(lateral * 0.55D * widthScale)).m_82549_(direction().m_82490_(0.42D)).m_82520_(0.0D, crest, 0.0D), direction().m_82490_(0.14D).m_82549_(side.m_82490_(lateral * 0.006D)).m_82520_(0.0D, 0.025D, 0.0D)); } } if ((f_19797_ & 1) == 0) { for (int edge = -1; edge <= 1; edge += 2) clientParticle(ParticleTypes.f_123769_, m_20182_().m_82549_(side.m_82490_(edge * 3.55D * widthScale)).m_82520_(0.0D, 0.65D, 0.0D), direction().m_82490_(0.12D).m_82549_(side.m_82490_(edge * 0.16D)).m_82520_(0.0D, 0.10D, 0.0D)); clientParticle(ParticleTypes.f_123804_, m_20182_().m_82546_(direction().m_82490_(1.25D)).m_82520_(0.0D, 0.14D, 0.0D), new Vec3(0.0D, -0.01D, 0.0D)); } }

    /**
     * A turning ring marks the area every tick; until age 16 a vertical line and sparks on even
     * ticks show the build-up. The 8.3-block line with spacing 0.62 places 14 particles through
     * clientLine.
     */
    private void clientLightningVfx() {
        clientRing(m_20182_().m_82520_(0.0D, 0.08D, 0.0D), ModParticles.METHOD_QI_THUNDER.get(), fullyCharged() ? 2.85D : 1.85D, 18, f_19797_ * 0.18D);
        if (f_19797_ < 16) { clientLine(m_20182_().m_82520_(0.0D, 0.2D, 0.0D), m_20182_().m_82520_(0.0D, 8.5D, 0.0D), ModParticles.METHOD_QI_THUNDER.get(), 0.62D); if ((f_19797_ & 1) == 0) clientParticle(ParticleTypes.f_123755_, m_20182_().m_82520_((f_19796_.m_188500_() - 0.5D) * 2.8D, 7.0D + f_19796_.m_188500_() * 2.0D, (f_19796_.m_188500_() - 0.5D) * 2.8D), new Vec3(0.0D, 0.015D, 0.0D)); }
        // The strike ages 16, 27, 38, 49, 60 repeat the table in tickFiveLightning, so both must
        // change together; the loop breaks after a match since an age matches at most one entry.
        for (int strike : new int[] {16, 27, 38, 49, 60}) if (f_19797_ == strike) { for (int i = 0; i < 34; i++) { double y = f_19796_.m_188500_() * 11.0D; double wobble = (f_19796_.m_188500_() - 0.5D) * (0.18D + y * 0.025D); clientParticle(i % 3 == 0 ? ParticleTypes.f_175830_ : ModParticles.METHOD_QI_THUNDER.get(), m_20182_().m_82520_(wobble, y, (f_19796_.m_188500_() - 0.5D) * 0.35D), Vec3.f_82478_); } clientShockwave(ParticleTypes.f_175830_, 0.35D, 26, 0.2D); break; }
    }

    /**
     * Uses the same 4 or 5 block disk as tickIceRain's spike spawns, with particles 5.5 to 7.3 up
     * every tick.
     */
    private void clientIceRainVfx() {
        for (int i = 0; i < 5; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0D;
            double r = Math.sqrt(f_19796_.m_188500_()) * (fullyCharged() ? 5.0D : 4.0D);
            Vec3 point = m_20182_().m_82520_(Math.cos(a) * r, 5.5D + f_19796_.m_188500_() * 1.8D, Math.sin(a) * r);
            clientParticle(i % 3 == 0 ? ParticleTypes.f_175821_ : ModParticles.METHOD_QI_ICE.get(), point, new Vec3(0.0D, -0.025D, 0.0D));
        }
    }

    /**
     * domainRadius equals tickIcePrison's radius; the 0.1 inset keeps the ground particles just
     * inside the edge.
     */
    private void clientFrozenDomainVfx() {
        double domainRadius = fullyCharged() ? 9.0D : 7.0D;
        for (int i = 0; i < 7; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0D;
            double r = Math.sqrt(f_19796_.m_188500_()) * (domainRadius - 0.1D);
            Vec3 point = m_20182_().m_82520_(Math.cos(a) * r, 0.08D + f_19796_.m_188500_() * 0.35D, Math.sin(a) * r);
            clientParticle(i % 3 == 0 ? ParticleTypes.f_175821_ : ModParticles.METHOD_QI_ICE.get(), point, new Vec3(0.0D, 0.008D, 0.0D));
        }
        if (f_19797_ % 3 == 0) forEachVisualTarget(domainRadius, 4.0D, target -> clientParticle(ParticleTypes.f_175821_, target.m_20182_().m_82520_((f_19796_.m_188500_() - 0.5D) * target.m_20205_(), f_19796_.m_188500_() * target.m_20206_() * 0.7D, (f_19796_.m_188500_() - 0.5D) * target.m_20205_()), new Vec3(0.0D, -0.015D, 0.0D)));
    }

    /**
     * warningTicks equals tickLightPillar's impact age (20, or 30 charged); before it particles
     * rise near the center, from then on 14 per tick fall through a 24-block column of radius 1.7
     * or 2.7.
     */
    private void clientLightPillarVfx() { int warningTicks = fullyCharged() ? 30 : 20; if (f_19797_ < warningTicks) for (int i = 0; i < 5; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = (0.2D + f_19796_.m_188500_() * 1.8D) * (fullyCharged() ? 1.5D : 1.0D); clientParticle(ModParticles.METHOD_QI_YANG.get(), m_20182_().m_82520_(Math.cos(a) * r, f_19796_.m_188500_() * 2.2D, Math.sin(a) * r), new Vec3(-Math.cos(a) * 0.015D, 0.055D, -Math.sin(a) * 0.015D)); } else for (int i = 0; i < 14; i++) { double y = f_19796_.m_188500_() * 24.0D; double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = f_19796_.m_188500_() * (fullyCharged() ? 2.7D : 1.7D); clientParticle(i % 4 == 0 ? ParticleTypes.f_123810_ : ModParticles.METHOD_QI_YANG.get(), m_20182_().m_82520_(Math.cos(a) * r, y, Math.sin(a) * r), new Vec3(0.0D, -0.32D, 0.0D)); } }

    /**
     * Before age 20 particles spiral up from a 4.8-block disk (× 1.4 charged, the ratio 7 / 5 of
     * the server radii); at age 20, the server's impact age, 34 particles drop from 8 to 11 up
     * with two shockwaves, and dust lingers on even ticks until age 42.
     */
    private void clientWindDropVfx() {
        double radiusScale = fullyCharged() ? 1.4D : 1.0D;
        if (f_19797_ < 20) for (int i = 0; i < 6; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = Math.sqrt(f_19796_.m_188500_()) * 4.8D * radiusScale; Vec3 start = m_20182_().m_82520_(Math.cos(a) * r, 0.1D, Math.sin(a) * r); clientParticle(i % 2 == 0 ? ParticleTypes.f_123796_ : ModParticles.METHOD_QI_WIND.get(), start, new Vec3(-Math.sin(a) * 0.035D, 0.10D + f_19796_.m_188500_() * 0.08D, Math.cos(a) * 0.035D)); }
        else if (f_19797_ == 20) { for (int i = 0; i < 34; i++) { double a = f_19796_.m_188500_() * Math.PI * 2.0D; double r = Math.sqrt(f_19796_.m_188500_()) * 4.8D * radiusScale; clientParticle(i % 3 == 0 ? ParticleTypes.f_123796_ : ModParticles.METHOD_QI_WIND.get(),
                m_20182_().m_82520_(Math.cos(a) * r, 8.0D + f_19796_.m_188500_() * 3.0D, Math.sin(a) * r),
                new Vec3(0.0D, -0.62D, 0.0D)); }
        clientShockwave(ModParticles.METHOD_QI_WIND.get(), 0.5D, 36, 0.34D);
        clientShockwave(ParticleTypes.f_123796_, 0.8D, 32, 0.28D); } else if (f_19797_ < 42 && f_19797_ % 2 == 0) clientParticle(ParticleTypes.f_123796_, m_20182_().m_82520_((f_19796_.m_188500_() - 0.5D) * 7.0D * radiusScale, 0.15D, (f_19796_.m_188500_() - 0.5D) * 7.0D * radiusScale), new Vec3(0.0D, 0.015D, 0.0D)); }

    /**
     * Radius and strike interval follow momentumSnapshot just as tickFengleiDomain does (12 and 10
     * at 100, else 10 and 20). The bolt lines draw their positions from f_19796_ on the client, so
     * nothing ties them to the spot strikeFenglei hits on the server.
     */
    private void clientFengleiDomainVfx() {
        double radius = momentumSnapshot() >= 100.0F ? 12.0D : 10.0D;
        double phase = f_19797_ * 0.18D;
        if (f_19797_ % 2 == 0) {
            clientRing(m_20182_().m_82520_(0.0D, 0.10D, 0.0D), ModParticles.METHOD_QI_WIND.get(), radius, 38, phase);
            clientRing(m_20182_().m_82520_(0.0D, 0.13D, 0.0D), ModParticles.METHOD_QI_THUNDER.get(), radius * 0.58D, 24, -phase * 1.35D);
        }
        for (int stream = 0; stream < 8; stream++) {
            double a = phase * (1.0D + stream * 0.025D) + Math.PI * 2.0D * stream / 8.0D;
            double r = radius * (0.22D + (stream % 4) * 0.19D);
            // Stream heights cycle between 0.25 and 7.75 through the modulo 7.5, each stream
            // offset by 1.37.
            double y = 0.25D + ((stream * 1.37D + f_19797_ * 0.12D) % 7.5D);
            Vec3 point = m_20182_().m_82520_(Math.cos(a) * r, y, Math.sin(a) * r);
            Vec3 inward = m_20182_().m_82520_(0.0D, 2.1D, 0.0D).m_82546_(point).m_82541_().m_82490_(0.07D);
            Vec3 tangent = new Vec3(-Math.sin(a), 0.04D, Math.cos(a)).m_82490_(0.07D);
            clientParticle(stream % 3 == 0 ? ModParticles.METHOD_QI_THUNDER.get() : ModParticles.METHOD_QI_WIND.get(), point, inward.m_82549_(tangent));
        }
        for (int cloud = 0; cloud < 3; cloud++) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0D;
            double r = Math.sqrt(f_19796_.m_188500_()) * radius;
            clientParticle(cloud == 0 ? ParticleTypes.f_175830_ : ParticleTypes.f_123796_,
                    m_20182_().m_82520_(Math.cos(a) * r, 7.0D + f_19796_.m_188500_() * 3.0D, Math.sin(a) * r),
                    new Vec3(-Math.sin(a) * 0.025D, -0.015D, Math.cos(a) * 0.025D));
        }
        int strikeInterval = momentumSnapshot() >= 100.0F ? 10 : 20;
        if (f_19797_ % strikeInterval == 0) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0D;
            double r = Math.sqrt(f_19796_.m_188500_()) * radius * 0.82D;
            Vec3 ground = m_20182_().m_82520_(Math.cos(a) * r, 0.15D, Math.sin(a) * r);
            Vec3 top = ground.m_82520_(0.0D, 11.0D, 0.0D);
            clientLine(top, ground, ParticleTypes.f_175830_, 0.34D);
            clientLine(top.m_82520_(0.18D, 0.0D, -0.12D), ground, ModParticles.METHOD_QI_THUNDER.get(), 0.48D);
        }
        // The closing shockwaves fall on age 160, the tick finishFengleiDomain runs on the server.
        if (f_19797_ == 160) {
            clientShockwave(ModParticles.METHOD_QI_WIND.get(), 0.7D, 52, 0.44D);
            clientShockwave(ModParticles.METHOD_QI_THUNDER.get(), 1.0D, 44, 0.36D);
        }
    }

    /**
     * Every client particle goes through m_7106_ on the entity's own level.
     */
    private void clientParticle(ParticleOptions particle, Vec3 point, Vec3 velocity) { m_9236_().m_7106_(particle, point.f_82479_, point.f_82480_, point.f_82481_, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_); }
    private void clientLine(Vec3 start, Vec3 end, ParticleOptions particle, double spacing) { Vec3 delta = end.m_82546_(start); double length = delta.m_82553_(); if (length < 0.00001D) return; Vec3 direction = delta.m_82541_(); for (double distance = 0.0D; distance <= length; distance += spacing) clientParticle(particle, start.m_82549_(direction.m_82490_(distance)), Vec3.f_82478_); }
    /**
     * Spreads count particles evenly round a circle starting at phase radians; callers advance
     * phase with age so the ring turns.
     */
    private void clientRing(Vec3 center, ParticleOptions particle, double radius, int count, double phase) { for (int i = 0; i < count; i++) { double angle = phase + Math.PI * 2.0D * i / count; clientParticle(particle, center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius), Vec3.f_82478_); } }
    /**
     * Particles start on a circle of startRadius, 0.12 above the entity, moving straight outward
     * at speed.
     */
    private void clientShockwave(ParticleOptions particle, double startRadius, int count, double speed) { for (int i = 0; i < count; i++) { double angle = Math.PI * 2.0D * i / count; Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)); clientParticle(particle, m_20182_().m_82549_(radial.m_82490_(startRadius)).m_82520_(0.0D, 0.12D, 0.0D), radial.m_82490_(speed)); } }
    /**
     * Client-side target finder: it reads the owner from DATA_OWNER because ownerId is only set in
     * create and m_7378_. It takes every living entity passing m_6084_ other than that owner
     * inside a cylinder (box, then horizontal distance), with no enemy test.
     */
    private void forEachVisualTarget(double radius, double height, Consumer<LivingEntity> action) { UUID owner = f_19804_.m_135370_(DATA_OWNER).orElse(null); AABB bounds = new AABB(m_20182_(), m_20182_()).m_82377_(radius, height, radius); for (LivingEntity living : m_9236_().m_6443_(LivingEntity.class, bounds, entry -> entry.m_6084_() && !entry.m_20148_().equals(owner) && horizontalDistance(entry.m_20182_(), m_20182_()) <= radius)) action.accept(living); }

    /**
     * Strikes once at age 6, latched by primaryTriggered. Enemies in a box of radius 2.5 (3
     * charged) and half-height 3.2, except those more than 3 blocks above the center, take 40 base
     * damage; only a hit that lands applies the slow and the upward push.
     */
    private void tickThorns(ServerLevel level, LivingEntity owner) {
        if (primaryTriggered || f_19797_ < 6) return; primaryTriggered = true;
        double radius = fullyCharged() ? 3.0D : 2.5D;
        for (LivingEntity target : enemies(level, owner, new AABB(m_20182_(), m_20182_()).m_82377_(radius, 3.2D, radius))) {
            if (target.m_20186_() > m_20186_() + 3.0D) continue;
            if (damage(owner, target, 40.0F, "jingji_tusheng")) { target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), fullyCharged() ? 60 : 40, fullyCharged() ? 29 : 19, false, true, true)); target.m_5997_(0.0D, fullyCharged() ? 0.62D : 0.42D, 0.0D); }
        }
        SpellImpactParticles.wood(level, m_20182_());
    }

    /**
     * ensureWantengVines runs on age 1 and every 20 ticks. From age 10, each enemy in the cylinder
     * that permitsContinuousEffect admits gets an 8-tick slow, renewed each tick, and a pull
     * toward the center; on every 20th tick that admission is also the 90-damage pulse.
     */
    private void tickVines(ServerLevel level, LivingEntity owner) {
        if (f_19797_ == 1 || f_19797_ % 20 == 0) ensureWantengVines(level);
        if (f_19797_ < 10) return;
        double radius = fullyCharged() ? 6.0D : 5.0D;
        for (LivingEntity target : radialEnemies(level, owner, radius, 4.5D)) {
            if (permitsContinuousEffect(owner, target, 90.0F, "wanteng_jiaosha")) {
                target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), 8, fullyCharged() ? 69 : 59, false, false, true));
                Vec3 pull = m_20182_().m_82546_(target.m_20182_());
                // No pull inside about 0.45 blocks (squared distance 0.2); the vertical part of
                // the pull is never allowed below -0.02.
                if (pull.m_82556_() > 0.2D) {
                    Vec3 force = pull.m_82541_().m_82490_(fullyCharged() ? 0.14D : 0.10D);
                    target.m_5997_(force.f_82479_, Math.max(-0.02D, force.f_82480_), force.f_82481_);
                }
                if (f_19797_ % 20 == 0) level.m_8767_(ModParticles.METHOD_QI_WOOD.get(), target.m_20185_(), target.m_20186_() + 0.35D, target.m_20189_(), 8, 0.22D, 0.30D, 0.22D, 0.045D);
            }
        }
        // Nearby fire shortens this effect through lifePenalty; the same radius is scanned.
        weakenFromNearbyFire(level, radius);
    }

    /**
     * Each vine's vineIndex indexes a six-slot array, so it must be 0 to 5. Vines owned by this
     * entity in the 8/7/8 box are tallied; a second vine in a filled slot is removed, and each
     * empty slot gets a new vine from WantengVineEntity.create, leaving one vine per index.
     */
    private void ensureWantengVines(ServerLevel level) {
        boolean[] present = new boolean[6];
        for (WantengVineEntity vine : level.m_6443_(WantengVineEntity.class, m_20191_().m_82377_(8.0D, 7.0D, 8.0D), entry -> entry.belongsTo(m_20148_()))) {
            int index = vine.vineIndex();
            if (present[index]) vine.m_146870_();
            else present[index] = true;
        }
        for (int index = 0; index < present.length; index++) if (!present[index]) { WantengVineEntity vine = WantengVineEntity.create(level, this, index); if (vine != null) level.m_7967_(vine); }
    }

    /**
     * Does nothing before age 8, then each tick moves along direction(), pulls enemies within the
     * pull radius, drags loose items, orbs and projectiles, adds fire pressure on nearby vine and
     * ice domains, and breaks terrain every fourth tick.
     */
    private void tickFireTornado(ServerLevel level, LivingEntity owner) {
        if (f_19797_ < 8) return;
        double coreRadius = fullyCharged() ? 5.0D : 4.0D;
        double pullRadius = fullyCharged() ? 7.5D : 6.0D;
        double height = fullyCharged() ? 10.0D : 8.0D;
        m_146884_(m_20182_().m_82549_(direction().m_82490_(fullyCharged() ? 0.12D : 0.08D)));

        for (LivingEntity target : radialEnemies(level, owner, pullRadius, height)) {
            double distance = horizontalDistance(target.m_20182_(), m_20182_());
            boolean insideDamageCore = distance <= coreRadius;
            // The ternary picks the check: inside the core a refused pulse or blocked path skips
            // the target, while outer targets are skipped only when the path from 2.5 above the
            // center is intercepted with barrier damage 1.0, and they take no damage.
            if (insideDamageCore ? !permitsContinuousEffect(owner, target, 180.0F, "chiyan_longjuan") : ForcefieldCenterBehavior.interceptAttackPath(owner, m_20182_().m_82520_(0.0D, 2.5D, 0.0D), target.m_20191_().m_82399_(), 1.0F)) continue;
            pullLivingIntoTornado(target, distance, pullRadius);
            // Ignition and fire particles fall on the same 20-tick ages as the core's 180-damage
            // pulse.
            if (insideDamageCore && f_19797_ % 20 == 0) {
                GameApi.igniteForSeconds(target, 2.0F);
                level.m_8767_(ModParticles.METHOD_QI_FIRE.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.50D, target.m_20189_(), 12, 0.30D, 0.45D, 0.30D, 0.08D);
            }
        }
        pullLooseTornadoEntities(level, owner);
        // (age - 8) % 4 == 0 fires at ages 8, 12, 16 and so on, so the first terrain pulse comes
        // as soon as the tornado is active.
        if ((f_19797_ - 8) % 4 == 0) destroyTornadoTerrain(level, owner, height);
        if (f_19797_ % 4 == 0) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0D;
            double radial = 1.0D + f_19796_.m_188500_() * 2.8D;
            level.m_8767_(ModParticles.METHOD_QI_FIRE.get(), m_20185_() + Math.cos(a) * radial, m_20186_() + 0.3D + f_19796_.m_188500_() * 6.8D, m_20189_() + Math.sin(a) * radial, 3, 0.08D, 0.18D, 0.08D, 0.035D);
        }
        // Radius is core + 0.5 and lifetimeDamage 4, so a vine or ice domain next to the tornado
        // loses 4 extra ticks of life for every tick it stays there.
        damageFireSensitiveAreas(level, m_20182_(), coreRadius + 0.5D, 4);
    }

    /**
     * Adds an inward pull, a sideways swirl and a lift in one velocity change. closeness is 1 at
     * the center and 0 at the pull edge: at 3 of 6 blocks it is 0.5, giving inward 0.18 + 0.08 =
     * 0.26 and swirl 0.055 + 0.0275 = 0.0825, each × 1.35 when charged.
     */
    private void pullLivingIntoTornado(LivingEntity target, double horizontalDistance, double pullRadius) {
        Vec3 radial = m_20182_().m_82546_(target.m_20182_());
        radial = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_);
        // A target straight above the center has no horizontal offset to normalise, so the travel
        // direction stands in for the inward vector.
        if (radial.m_82556_() < 0.0001D) radial = direction(); else radial = radial.m_82541_();
        double closeness = 1.0D - Math.min(1.0D, horizontalDistance / pullRadius);
        double strengthScale = fullyCharged() ? 1.35D : 1.0D;
        double inwardStrength = (0.18D + closeness * 0.16D) * strengthScale;
        Vec3 tangent = new Vec3(-radial.f_82481_, 0.0D, radial.f_82479_).m_82490_((0.055D + closeness * 0.055D) * strengthScale);
        double targetHeight = m_20186_() + 2.6D;
        // Steers the target's box center toward 2.6 above the tornado base, clamped to -0.035 …
        // 0.075; a center 1.0 above the base is 1.6 low and gets +0.04.
        double verticalCorrection = Mth.m_14008_((targetHeight - target.m_20191_().m_82399_().f_82480_) * 0.025D, -0.035D, 0.075D);
        // Grounded targets get the larger base lift (0.10 against 0.045), plus up to 0.055 more
        // near the axis.
        double lift = (target.m_20096_() ? 0.10D : 0.045D) + closeness * 0.055D;
        target.m_5997_(radial.f_82479_ * inwardStrength + tangent.f_82479_, lift + verticalCorrection, radial.f_82481_ * inwardStrength + tangent.f_82481_);
        target.f_19864_ = true;
    }

    /**
     * Touches only ItemEntity, ExperienceOrb and Projectile entities other than the owner; their
     * velocity is cut to 82% and then inward, swirl and a clamped vertical pull toward 2.2 above
     * the center are added.
     */
    private void pullLooseTornadoEntities(ServerLevel level, LivingEntity owner) {
        double pullRadius = fullyCharged() ? 7.5D : 6.0D;
        double height = fullyCharged() ? 10.0D : 9.0D;
        AABB bounds = m_20191_().m_82377_(pullRadius, height, pullRadius);
        for (Entity target : level.m_6249_(this, bounds, entry -> entry != owner && (entry instanceof ItemEntity || entry instanceof ExperienceOrb || entry instanceof Projectile))) {
            Vec3 radial = m_20182_().m_82520_(0.0D, 2.2D, 0.0D).m_82546_(target.m_20191_().m_82399_());
            Vec3 horizontal = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_);
            double distance = horizontal.m_82553_();
            // Entities beyond pullRadius horizontally are skipped, and so are those on the axis,
            // since inward divides by the distance.
            if (distance > pullRadius || distance < 0.0001D) continue;
            Vec3 inward = horizontal.m_82490_(1.0D / distance);
            Vec3 tangent = new Vec3(-inward.f_82481_, 0.0D, inward.f_82479_);
            double closeness = 1.0D - distance / pullRadius;
            double strengthScale = fullyCharged() ? 1.35D : 1.0D;
            Vec3 suction = inward.m_82490_((0.12D + closeness * 0.10D) * strengthScale)
                    .m_82549_(tangent.m_82490_((0.04D + closeness * 0.035D) * strengthScale))
                    .m_82520_(0.0D, Mth.m_14008_(radial.f_82480_ * 0.018D, -0.03D, 0.08D), 0.0D);
            target.m_20256_(target.m_20184_().m_82490_(0.82D).m_82549_(suction));
            target.f_19812_ = true;
        }
    }

    /**
     * Runs once at expiry: enemies within 4.5 (5.5 charged) whose path from 2.5 above the center
     * is not intercepted are flung outward at 1.25 (1.65) horizontally and 0.55 (0.75) up; a
     * target almost on the axis is thrown along the travel direction.
     */
    private void throwTornadoTargets(ServerLevel level, LivingEntity owner) {
        double radius = fullyCharged() ? 5.5D : 4.5D;
        for (LivingEntity target : radialEnemies(level, owner, radius, fullyCharged() ? 10.0D : 8.0D)) {
            if (ForcefieldCenterBehavior.interceptAttackPath(owner, m_20182_().m_82520_(0.0D, 2.5D, 0.0D), target.m_20191_().m_82399_(), 1.0F)) continue;
            Vec3 away = target.m_20182_().m_82546_(m_20182_());
            away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
            if (away.m_82556_() < 0.01D) away = direction();
            away = away.m_82541_(); double force = fullyCharged() ? 1.65D : 1.25D;
            target.m_5997_(away.f_82479_ * force, fullyCharged() ? 0.75D : 0.55D, away.f_82481_ * force);
        }
    }

    /**
     * Strikes once at age 6. The target resolved from targetId counts if within 2.5 blocks
     * (squared distance 6.25); otherwise the first enemy in a 1.5-block cylinder is used. A 55 hit
     * that lands launches the target upward, makes it the new targetId and sets targetLifted for
     * the landing check.
     */
    private void tickEarthSpear(ServerLevel level, LivingEntity owner) {
        if (!primaryTriggered && f_19797_ >= 6) {
            primaryTriggered = true;
            LivingEntity preferred = resolveTarget();
            LivingEntity target = preferred != null && preferred.m_20280_(this) <= 6.25D ? preferred : radialEnemies(level, owner, 1.5D, 3.0D).stream().findFirst().orElse(null);
            if (target != null) {
                if (damage(owner, target, 55.0F, "diyan_qiang")) { target.m_20334_(target.m_20184_().f_82479_, fullyCharged() ? 1.05D : 0.82D, target.m_20184_().f_82481_); target.f_19864_ = true; targetId = target.m_20148_(); targetLifted = true; }
            }
            SpellImpactParticles.earth(level, m_20182_());
        }
        // Re-resolved every tick so the landing check follows whatever targetId now names.
        LivingEntity target = resolveTarget();
        // After age 7, once the lifted target is back on the ground, it takes 20 (40 charged) base
        // damage a single time; targetLifted is cleared whether or not that hit lands.
        if (targetLifted && target != null && f_19797_ > 7 && target.m_20096_()) {
            if (damage(owner, target, fullyCharged() ? 40.0F : 20.0F, "diyan_qiang")) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, level.m_8055_(target.m_20183_().m_7495_())), target.m_20185_(), target.m_20186_(), target.m_20189_(), 18, 0.35, 0.18, 0.35, 0.12);
                SpellImpactParticles.shockRing(level, target.m_20182_().m_82520_(0.0, 0.08, 0.0), ParticleTypes.f_123759_, 0.8D, 20, 0.10D);
            }
            targetLifted = false;
        }
    }

    /**
     * Keeps one ShanbengSealEntity alive through ensureShanbengSeal (age 1 and every 10 ticks).
     * Before impactTick it only plays a sound every 6 ticks whose pitch rises with age; at
     * impactTick a one-shot blast hits every enemy in the cylinder, breaks a crater and emits
     * particles and sound.
     */
    private void tickMountainSeal(ServerLevel level, LivingEntity owner) {
        if (f_19797_ == 1 || f_19797_ % 10 == 0) ensureShanbengSeal(level);
        int impactTick = fullyCharged() ? 40 : 30;
        if (f_19797_ < impactTick) { if (f_19797_ % 6 == 0) level.m_5594_(null, m_20183_(), SoundEvents.f_12447_, SoundSource.PLAYERS, 0.7F, 0.55F + f_19797_ * 0.012F); return; }
        if (primaryTriggered) return; primaryTriggered = true;
        double radius = fullyCharged() ? 8.0D : 6.0D;
        for (LivingEntity target : radialEnemies(level, owner, radius, 10.0D)) {
            double distance = horizontalDistance(target.m_20182_(), m_20182_());
            // Damage falls off linearly from 900 at the center to a floor of 30% (270) at the
            // edge: with radius 6 a target 3 blocks out gets 900 × 0.65 = 585, and grounded
            // targets are multiplied by 1.5 (1.75 charged), giving 877.5, before charge and spell
            // scaling in damage().
            float base = (float) (900.0D * Math.max(0.30D, 1.0D - 0.70D * distance / radius));
            if (target.m_20096_()) base *= fullyCharged() ? 1.75F : 1.50F;
            if (damage(owner, target, base, "shanbeng_yin")) {
                // A hit keeps 20% of horizontal speed and forces vertical speed to at most -1.2
                // (-1.8 charged), slamming the target down.
                target.m_20334_(target.m_20184_().f_82479_ * 0.20D, Math.min(fullyCharged() ? -1.8D : -1.2D, target.m_20184_().f_82480_), target.m_20184_().f_82481_ * 0.20D);
                target.f_19864_ = true;
            }
        }
        destroyMountainBlocks(level, owner);
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 0.5D, m_20189_(), 2, 1.0D, 0.5D, 1.0D, 0.0D);
        SpellImpactParticles.earth(level, m_20182_());
        SpellImpactParticles.shockRing(level, m_20182_().m_82520_(0.0, 0.12, 0.0), ModParticles.METHOD_QI_EARTH.get(), 1.1D, 40, 0.30D);
        level.m_5594_(null, m_20183_(), GameApi.soundValue(SoundEvents.f_11913_), SoundSource.PLAYERS, 1.5F, 0.55F);
    }

    /**
     * Keeps exactly one seal owned by this entity in the 10/14/10 box: seals after the first found
     * are removed, and a new one is created when none is found.
     */
    private void ensureShanbengSeal(ServerLevel level) {
        boolean found = false;
        for (ShanbengSealEntity seal : level.m_6443_(ShanbengSealEntity.class, m_20191_().m_82377_(10.0D, 14.0D, 10.0D), entry -> entry.belongsTo(m_20148_()))) {
            if (found) seal.m_146870_(); else found = true;
        }
        if (!found) { ShanbengSealEntity seal = ShanbengSealEntity.create(level, this); if (seal != null) level.m_7967_(seal); }
    }

    /**
     * Crater of radius 8 (10.5 charged), 7 (10) deep and 11 (14) high, hardness limit 55 (85),
     * edge chance 0.76 (0.86) and budget 1600 (3200); the rupture burst scales with the number of
     * blocks actually broken.
     */
    private void destroyMountainBlocks(ServerLevel level, LivingEntity owner) {
        int destroyed = destroyCraterTerrain(level, owner, m_20182_(), fullyCharged() ? 10.5D : 8.0D, fullyCharged() ? 10 : 7, fullyCharged() ? 14 : 11,
                fullyCharged() ? 85.0F : 55.0F, fullyCharged() ? 0.86D : 0.76D, fullyCharged() ? 3200 : 1600);
        emitTerrainRupture(level, m_20182_(), destroyed, ModParticles.METHOD_QI_EARTH.get(), Blocks.f_152550_.m_49966_());
    }

    /**
     * Breaks a ragged column under the moving tornado until a lifetime cap of 2000 (3600 charged)
     * is used up, and stops early when terrain damage is not allowed.
     */
    private void destroyTornadoTerrain(ServerLevel level, LivingEntity owner, double tornadoHeight) {
        int totalCap = fullyCharged() ? 3600 : 2000;
        int remaining = totalCap - terrainBlocksDestroyed;
        if (remaining <= 0 || !terrainDamageAllowed(level, owner)) return;
        m_20183_();
        int height = Mth.m_14165_(tornadoHeight);
        int horizontal = fullyCharged() ? 6 : 5;
        // Each pulse may break the smaller of what the cap has left and 220 (360); with 1900
        // already counted, this pulse is limited to 100.
        int pulseBudget = Math.min(remaining, fullyCharged() ? 360 : 220);
        Vec3 origin = m_20182_();
        boolean charged = fullyCharged();
        AABB bounds = new AABB(origin.f_82479_ - horizontal, origin.f_82480_ - 1.0D, origin.f_82481_ - horizontal, origin.f_82479_ + horizontal, origin.f_82480_ + height, origin.f_82481_ + horizontal);
        // The last callback receives a count and takes pulseBudget minus that count off
        // terrainBlocksDestroyed.
        int destroyed = SpellDestruction.area(level, owner, bounds, origin, pulseBudget, charged ? 68.0F : 44.0F, pos -> {
            // Column radius grows with height: 2.8 at the base to 4.2 at full tornado height (3.5
            // to 5.3 charged), and edge varies between 0.68 and 1.04 with x, y and z so the rim is
            // uneven.
            double heightProgress = Mth.m_14008_((pos.m_123342_() + 0.5D - origin.f_82480_) / Math.max(1.0D, tornadoHeight), 0.0D, 1.0D);
            double radius = (charged ? 3.5D : 2.8D) + heightProgress * (charged ? 1.8D : 1.4D);
            double x = pos.m_123341_() + 0.5D - origin.f_82479_;
            double z = pos.m_123343_() + 0.5D - origin.f_82481_;
            double edge = 0.86D + 0.10D * Math.sin(x * 1.9D + pos.m_123342_() * 0.4D) + 0.08D * Math.cos(z * 2.3D);
            return x * x + z * z < radius * radius * edge * edge;
        }, null, broken -> terrainBlocksDestroyed -= pulseBudget - broken);
        // The count returned is added to the lifetime total that limits later pulses.
        terrainBlocksDestroyed += destroyed;
        // Debris count is min(70, 12 + destroyed / 3), so 90 broken blocks give 42.
        if (destroyed > 0) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50730_.m_49966_()),
                m_20185_(), m_20186_() + Math.min(3.0D, tornadoHeight * 0.35D), m_20189_(), Math.min(70, 12 + destroyed / 3),
                fullyCharged() ? 2.4D : 1.8D, fullyCharged() ? 3.8D : 2.8D, fullyCharged() ? 2.4D : 1.8D, 0.30D);
    }

    /**
     * Returns 0 without touching blocks when terrain damage is not allowed or the budget is not
     * positive. One seed is drawn per call so SpellDestruction.fractured sees a single shape for
     * the whole pass; blocks below the center are measured against depth and those above against
     * height, each at least 1.
     */
    private int destroyCraterTerrain(ServerLevel level, LivingEntity owner, Vec3 center, double horizontalRadius, int depth, int height, float maximumHardness, double edgeChance, int budget) {
        if (!terrainDamageAllowed(level, owner) || budget <= 0) return 0;
        long seed = level.f_46441_.m_188505_();
        AABB bounds = new AABB(center.f_82479_ - horizontalRadius, center.f_82480_ - depth, center.f_82481_ - horizontalRadius, center.f_82479_ + horizontalRadius, center.f_82480_ + height, center.f_82481_ + horizontalRadius);
        return SpellDestruction.area(level, owner, bounds, center, budget, maximumHardness,
                pos -> SpellDestruction.fractured(pos, center, horizontalRadius, pos.m_123342_() + 0.5D < center.f_82480_ ? Math.max(1, depth) : Math.max(1, height), seed), null);
    }

    /**
     * A cylinder of radius 3.25 (4.5 charged), reaching 18 (26) below and 48 (72) above, with
     * budget 1800 (3600) and hardness limit 60 (95); edge varies from 0.70 to 1.06 so the rim is
     * ragged.
     */
    private int destroyLightColumnTerrain(ServerLevel level, LivingEntity owner, Vec3 center) {
        if (!terrainDamageAllowed(level, owner)) return 0;
        double radius = fullyCharged() ? 4.5D : 3.25D;
        int depth = fullyCharged() ? 26 : 18,height=fullyCharged()?72:48;
        AABB bounds = new AABB(center.f_82479_ - radius, center.f_82480_ - depth, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + height, center.f_82481_ + radius);
        return SpellDestruction.area(level, owner, bounds, center, fullyCharged()?3600:1800, fullyCharged()?95.0F:60.0F, pos -> {
            double x = pos.m_123341_() + 0.5D - center.f_82479_; double z = pos.m_123343_() + 0.5D - center.f_82481_; double edge = 0.88D + 0.10D * Math.sin(x * 1.7D + pos.m_123342_() * 0.3D) + 0.08D * Math.sin(z * 2.1D);
            return x * x + z * z < radius * radius * edge * edge;
        }, null);
    }

    /**
     * Needs the TECHNIQUES block-breaking setting enabled for the owner; beyond that, player
     * owners ignore the game rule f_46132_, while any other owner needs it on.
     */
    private boolean terrainDamageAllowed(ServerLevel level, LivingEntity owner) {
        return BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.TECHNIQUES)
                && (owner instanceof Player || level.m_46469_().m_46207_(GameRules.f_46132_));
    }

    /**
     * Nothing is emitted when no block broke. Counts grow with destroyed and are capped: 400
     * blocks give 110 debris particles (30 + 80), 51 qi particles (18 + 33) and 1 of the last
     * kind, which reaches its cap of 4 at 1500 blocks.
     */
    private void emitTerrainRupture(ServerLevel level, Vec3 center, int destroyed, ParticleOptions qiParticle, BlockState debrisState) {
        if (destroyed <= 0) return;
        int debris = Math.min(220, 30 + destroyed / 5);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, debrisState), center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_, debris, 3.8D, 2.8D, 3.8D, 0.48D);
        level.m_8767_(qiParticle, center.f_82479_, center.f_82480_ + 0.35D, center.f_82481_, Math.min(100, 18 + destroyed / 12), 3.4D, 1.0D, 3.4D, 0.26D);
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, Math.min(4, 1 + destroyed / 500), 1.0D, 0.5D, 1.0D, 0.0D);
    }

    /**
     * Advances the wave 0.7 (0.9 charged) blocks along direction() each tick, so over its 20-tick
     * duration it travels 14 (18) blocks. Targets count when within 1.35 ahead of or behind the
     * front and within 3.5 (4.5) to either side.
     */
    private void tickWave(ServerLevel level, LivingEntity owner) {
        Vec3 direction = direction(); m_146884_(m_20182_().m_82549_(direction.m_82490_(fullyCharged() ? 0.9D : 0.7D))); Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        AABB search = new AABB(m_20182_(), m_20182_()).m_82377_(fullyCharged()?5.0D:4.0D,2.4D,fullyCharged()?5.0D:4.0D);
        for (LivingEntity target : enemies(level, owner, search)) {
            Vec3 offset = target.m_20182_().m_82546_(m_20182_()); double forward = offset.m_82526_(direction); double lateral = Math.abs(offset.m_82526_(side));
            if (Math.abs(forward) > 1.35D || lateral > (fullyCharged()?4.5D:3.5D)) continue;
            // hitEntities.add is true only the first time, so each target takes the 180 hit once;
            // if that hit fails the UUID is removed so the next tick tries again. Targets already
            // in the set skip damage but still get the damp, the m_20095_ call and the carry below
            // on every tick.
            if (hitEntities.add(target.m_20148_()) && !damage(owner, target, 180.0F, "canglang_chong")) { hitEntities.remove(target.m_20148_()); continue; }
            HanlanNingyuanJing.applyDampFromWater(owner, target, 180); target.m_20095_(); double carry = fullyCharged() ? 0.95D : 0.72D; target.m_20334_(direction.f_82479_ * carry, fullyCharged() ? 0.18D : 0.12D, direction.f_82481_ * carry); target.f_19864_ = true;
        }
        // Fire blocks in the search box are broken only when terrainDamageAllowed passes.
        extinguishFireBlocks(level, search);
    }

    /**
     * At expiry every target from hitEntities that is still present and alive gets a final push of
     * 1.35 (1.75) along the direction and 0.38 (0.50) up.
     */
    private void finishWave(ServerLevel level) {
        Vec3 direction = direction();
        for (UUID uuid : hitEntities) if (level.m_8791_(uuid) instanceof LivingEntity target && target.m_6084_()) { double impulse = fullyCharged() ? 1.75D : 1.35D; target.m_20334_(direction.f_82479_ * impulse, fullyCharged() ? 0.50D : 0.38D, direction.f_82481_ * impulse); target.f_19864_ = true; }
        SpellImpactParticles.water(level, m_20182_());
    }

    /**
     * The effect follows its target every tick and ends at once if the target is gone or dead. On
     * ages 16, 27, 38, 49 and 60 it calls strikeLightning with index 0 to 4; duration 64 leaves
     * room for all five.
     */
    private void tickFiveLightning(ServerLevel level, LivingEntity owner) {
        LivingEntity target = resolveTarget(); if (target == null || !target.m_6084_()) { m_146870_(); return; } m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        for (int index = 0; index < new int[]{16,27,38,49,60}.length; index++) if (f_19797_ == new int[]{16,27,38,49,60}[index]) { strikeLightning(level, owner, target, index); return; }
    }

    /**
     * The bolt lands slightly off the marked target, index × 0.055 blocks away at angle index ×
     * 2.17, so index 0 hits dead center and index 4 lands 0.22 away; damage is still centered on
     * the target.
     */
    private void strikeLightning(ServerLevel level, LivingEntity owner, LivingEntity marked, int index) {
        Vec3 center = marked.m_20182_(); Vec3 visualCenter = center.m_82520_(Math.cos(index * 2.17D) * index * 0.055D, 0.0D, Math.sin(index * 2.17D) * index * 0.055D);
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level); if (bolt != null) { bolt.m_6027_(visualCenter.f_82479_, visualCenter.f_82480_, visualCenter.f_82481_); bolt.m_20874_(true); level.m_7967_(bolt); }
        for (LivingEntity target : radialEnemiesAt(level, owner, center, fullyCharged() ? 3.0D : 2.0D, 5.0D)) {
            float amount = 240.0F;
            // Only the marked target gets the growing bonus: on the fifth strike (index 4) 240 ×
            // 1.4 = 336, or × 1.6 = 384 charged, before charge scaling and SpellDamageHelper.
            if (target == marked) amount *= 1.0F + index * (fullyCharged() ? 0.15F : 0.10F);
            amount = SpellDamageHelper.damage(owner, SpellCharge.damage(amount, chargeScale()), ModSpells.get("wulei_hongding"));
            // Unlike damage(), this keeps the final amount, which goes to
            // GangtingXiaokongLu.maybeChainLightning only when the hit lands.
            if (target.m_6469_(m_269291_().m_269104_(this, owner), amount)) GangtingXiaokongLu.maybeChainLightning(owner, target, amount);
        }
        level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 32, 0.9, 1.2, 0.9, 0.2);
        SpellImpactParticles.lightning(level, center.m_82520_(0.0, 0.15, 0.0));
        // The fifth strike (index 4) breaks a much larger crater with budget 300 (550) and gets
        // rupture particles and four branch lines; earlier strikes make small pits with budget 70
        // (120).
        int destroyed = destroyCraterTerrain(level, owner, center,
                index == 4 ? (fullyCharged() ? 5.5 : 4.0) : (fullyCharged() ? 3.0 : 2.2),
                index == 4 ? (fullyCharged() ? 4 : 3) : (fullyCharged() ? 2 : 1),
                index == 4 ? (fullyCharged() ? 6 : 4) : (fullyCharged() ? 3 : 2),
                index == 4 ? (fullyCharged() ? 65.0F : 40.0F) : (fullyCharged() ? 30.0F : 18.0F),
                index == 4 ? (fullyCharged() ? 0.90D : 0.80D) : (fullyCharged() ? 0.80D : 0.70D),
                index == 4 ? (fullyCharged() ? 550 : 300) : (fullyCharged() ? 120 : 70));
        if (index == 4) emitTerrainRupture(level, center, destroyed, ModParticles.METHOD_QI_THUNDER.get(), Blocks.f_152550_.m_49966_());
        if (index == 4) {
            for (int branch = 0; branch < 4; branch++) {
                double a = Math.PI * 2.0 * branch / 4.0 + 0.45;
                Vec3 start = center.m_82520_(Math.cos(a) * 3.2,10.0 + (branch&1),Math.sin(a) * 3.2);
                ElementalSpellVfx.line(level,start,center.m_82520_(0,0.8,0),branch%2==0?ParticleTypes.f_175830_:ModParticles.METHOD_QI_THUNDER.get(),0.24);
            }
            level.m_8767_(ParticleTypes.f_123747_,center.f_82479_,center.f_82480_+0.8,center.f_82481_,3,0.28,0.50,0.28,0);
            SpellImpactParticles.shockRing(level,center.m_82520_(0,0.12,0),ModParticles.METHOD_QI_THUNDER.get(),0.55,36,0.30);
        }
    }

    /**
     * Spawns one falling spike on ages 4, 8, … 32, eight in all, at an even random point in a
     * 4-block (5 charged) disk 8 blocks up, moving straight down at 2.1 per tick and carrying this
     * charge scale.
     */
    private void tickIceRain(ServerLevel level, LivingEntity owner) {
        if (f_19797_ < 4 || f_19797_ > 32 || f_19797_ % 4 != 0) return;
        double angle = f_19796_.m_188500_() * Math.PI * 2.0D; double radius = Math.sqrt(f_19796_.m_188500_()) * (fullyCharged() ? 5.0D : 4.0D); Vec3 spawn = m_20182_().m_82520_(Math.cos(angle) * radius, 8.0D, Math.sin(angle) * radius);
        ElementalTechniqueProjectileEntity spike = new ElementalTechniqueProjectileEntity(level, owner, ElementalTechniqueProjectileEntity.Kind.BINGZHUI_YU);
        spike.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_); spike.m_20334_(0.0D, -2.1D, 0.0D); spike.setChargeScale(chargeScale()); level.m_7967_(spike);
    }

    /**
     * Each admitted target's insideTicks count goes up by one and it gets an 8-tick slow, stronger
     * when the owner has the HanlanNingyuanJing method and the target is damp or standing in
     * water.
     */
    private void tickIcePrison(ServerLevel level, LivingEntity owner) {
        Set<UUID> present = new HashSet<>(); double radius = fullyCharged() ? 9.0D : 7.0D;
        for (LivingEntity target : radialEnemies(level, owner, radius, 4.0D)) {
            if (!permitsContinuousEffect(owner, target, 100.0F, "hanyu_fengdi")) continue;
            present.add(target.m_20148_()); int time = insideTicks.merge(target.m_20148_(), 1, Integer::sum);
            boolean dampSynergy = HanlanNingyuanJing.hasMethod(owner) && (HanlanNingyuanJing.isDamp(target) || HanlanNingyuanJing.isStandingInWater(target));
            target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(), 8, dampSynergy ? 59 : (fullyCharged()?49:34), false, false, true));
            // Freezes after 80 ticks held (60 charged), 50 with the damp synergy, or 30 when
            // standing in water; freezing resets the count to 0, and a target already under FROZEN
            // is not refrozen but keeps counting.
            int freezeThreshold = dampSynergy ? (HanlanNingyuanJing.isStandingInWater(target) ? 30 : 50) : (fullyCharged() ? 60 : 80);
            if (time >= freezeThreshold && !target.m_21023_(ModEffects.FROZEN.get())) {
                target.m_7292_(new MobEffectInstance(ModEffects.FROZEN.get(), fullyCharged() ? 30 : 20, 0, false, true, true)); insideTicks.put(target.m_20148_(), 0);
                level.m_8767_(ModParticles.METHOD_QI_ICE.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 34, target.m_20205_() * 0.65D, target.m_20206_() * 0.55D, target.m_20205_() * 0.65D, 0.045D);
                level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 22, target.m_20205_() * 0.55D, target.m_20206_() * 0.50D, target.m_20205_() * 0.55D, 0.055D);
            }
        }
        // Drops every target not admitted this tick, so leaving the domain or being refused resets
        // its count.
        insideTicks.keySet().removeIf(uuid -> !present.contains(uuid));
        weakenFromNearbyFire(level, radius);
    }

    /**
     * One-shot at impact age 20 (30 charged). The beam box spans from level.m_141937_() to
     * level.m_151558_() and the horizontal check of 2 (3) turns it into a column. Targets isDark
     * accepts take 950 × 1.25 = 1187.5 (× 1.5 = 1425 charged) base, and only their landed hits add
     * the extra particles.
     */
    private void tickLightPillar(ServerLevel level, LivingEntity owner) {
        int impactTick = fullyCharged() ? 30 : 20;
        if (f_19797_ < impactTick || primaryTriggered) return;
        primaryTriggered = true;
        double radius = fullyCharged() ? 3.0D : 2.0D;
        AABB beam = new AABB(m_20185_() - radius, level.m_141937_(), m_20189_() - radius, m_20185_() + radius, level.m_151558_(), m_20189_() + radius);
        for (LivingEntity target : enemies(level, owner, beam)) {
            if (horizontalDistance(target.m_20182_(), m_20182_()) > radius) continue;
            float amount = isDark(target) ? 950.0F * (fullyCharged()?1.5F:1.25F) : 950.0F;
            if (damage(owner, target, amount, "tianguang_guansha") && isDark(target)) {
                level.m_8767_(ParticleTypes.f_123755_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 22, target.m_20205_() * 0.55D, target.m_20206_() * 0.45D, target.m_20205_() * 0.55D, 0.05D);
                level.m_8767_(ModParticles.METHOD_QI_YANG.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 20, target.m_20205_() * 0.5D, target.m_20206_() * 0.42D, target.m_20205_() * 0.5D, 0.08D);
            }
        }
        int destroyed = destroyLightColumnTerrain(level, owner, m_20182_());
        emitTerrainRupture(level, m_20182_(), destroyed, ModParticles.METHOD_QI_YANG.get(), Blocks.f_50333_.m_49966_());
        level.m_5594_(null, m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.3F, 1.55F);
    }

    /**
     * At age 20 a one-shot blast deals 600 to enemies within 5 (7) blocks and 12 high. Targets off
     * the ground or more than 1.5 above the center are hurled down and their Y goes into
     * forcedFallStart; grounded ones get DAZE through m_147207_ with the owner, and only if it
     * applies is their velocity zeroed.
     */
    private void tickWindDrop(ServerLevel level, LivingEntity owner) {
        if (f_19797_ < 20) return;
        if (!primaryTriggered) {
            primaryTriggered = true; double radius = fullyCharged() ? 7.0D : 5.0D;
            for (LivingEntity target : radialEnemies(level, owner, radius, 12.0D)) {
                boolean airborne = !target.m_20096_() || target.m_20186_() > m_20186_() + 1.5D;
                if (damage(owner, target, 600.0F, "tianfeng_zhui")) {
                    if (airborne) { forcedFallStart.put(target.m_20148_(), target.m_20186_()); target.m_20334_(target.m_20184_().f_82479_ * 0.15D, fullyCharged()?-3.2D:-2.4D, target.m_20184_().f_82481_ * 0.15D); }
                    else { boolean controlled = target.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), fullyCharged()?24:12, 0, false, true, true), owner); if (controlled) target.m_20256_(Vec3.f_82478_); }
                    target.f_19864_ = true;
                }
            }
            int destroyed = destroyCraterTerrain(level, owner, m_20182_(), fullyCharged()?9.5:7.0, fullyCharged()?9:6, fullyCharged()?14:10, fullyCharged()?90.0F:60.0F, fullyCharged()?0.88D:0.78D, fullyCharged()?3200:1600);
            emitTerrainRupture(level, m_20182_(), destroyed, ModParticles.METHOD_QI_WIND.get(), Blocks.f_50069_.m_49966_());
        }
        // Each tick resolves recorded targets: dead or missing ones are dropped, airborne ones
        // stay, and landed ones take 30 per block fallen, capped at 300 (600 charged), e.g. an
        // 8-block drop gives 240, then are removed.
        forcedFallStart.entrySet().removeIf(entry -> {
            Entity entity = level.m_8791_(entry.getKey());
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) return true;
            if (!target.m_20096_()) return false;
            float impact = (float) Math.min(fullyCharged()?600.0D:300.0D, Math.max(0.0D, entry.getValue() - target.m_20186_()) * 30.0D);
            if (impact > 0.0F) { damage(owner, target, impact, "tianfeng_zhui"); SpellImpactParticles.wind(level, target.m_20182_()); }
            return true;
        });
    }

    /**
     * Each tick enemies within 10 (12 at full momentum) whose forcefield route from 1 above the
     * center is clear are dragged inward and around, pushed down if airborne, and slowed briefly.
     * Projectiles from foes are slowed and swirled, lightning falls every 20 (10) ticks before age
     * 160, and age 160 runs finishFengleiDomain.
     */
    private void tickFengleiDomain(ServerLevel level, LivingEntity owner) {
        boolean harmony = momentumSnapshot() >= 100.0F;
        double radius = harmony ? 12.0D : 10.0D;
        // Momentum tiers: 100 gives 1.35, at least 75 gives 1.22, at least 25 gives 1.10,
        // otherwise 1.0; a snapshot of 80 uses 1.22.
        double windForceScale = momentumSnapshot() >= 100.0F ? 1.35D
                : momentumSnapshot() >= 75.0F ? 1.22D
                : momentumSnapshot() >= 25.0F ? 1.10D : 1.0D;
        Vec3 center = m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        for (LivingEntity target : radialEnemies(level,owner,radius,8.0D)) {
            if (CenterEffectSupport.isForcefieldRouteBlocked(owner, center, target.m_20191_().m_82399_())) continue;
            // Distance is floored at 0.35 so the division that normalises inward stays bounded
            // near the center. At 5 of 10 blocks closeness is 0.5, giving force (0.055 + 0.0325) ×
            // scale = 0.0875 × scale.
            Vec3 inward=m_20182_().m_82546_(target.m_20182_()); inward=new Vec3(inward.f_82479_,0,inward.f_82481_); double distance=Math.max(0.35D,inward.m_82553_()); inward=inward.m_82490_(1/distance); Vec3 tangent=new Vec3(-inward.f_82481_,0,inward.f_82479_); double closeness=1-Math.min(1,distance/radius);
            double force=(0.055+closeness*0.065)*windForceScale; Vec3 current=target.m_20184_(); double downward=target.m_20096_()?0:(harmony?-0.095:-0.06);
            // Velocity is cut to 92% before the pulls are added, so repeated ticks don't build
            // speed without limit.
            target.m_20256_(current.m_82490_(0.92).m_82549_(inward.m_82490_(force)).m_82549_(tangent.m_82490_(0.018)).m_82520_(0,downward,0)); target.f_19864_=true;
            target.m_7292_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(),8,harmony?24:14,false,false,true));
        }
        AABB projectileBounds=new AABB(m_20182_(),m_20182_()).m_82377_(radius,9.0D,radius);
        for(Projectile projectile:level.m_6443_(Projectile.class,projectileBounds,Entity::m_6084_)){
            Entity projectileOwner=projectile.m_19749_();
            // Skips projectiles shot by the owner or by a living shooter NpcProfile does not count
            // as the owner's foe; a projectile without a living shooter is still swirled.
            if(projectileOwner == owner || (projectileOwner instanceof LivingEntity living && !NpcProfile.isCombatEnemy(owner, living))) continue;
            if(CenterEffectSupport.isForcefieldRouteBlocked(owner,center,projectile.m_20191_().m_82399_()))continue;
            // A projectile on the axis is skipped, as its inward vector cannot be normalised.
            Vec3 radial=m_20182_().m_82546_(projectile.m_20182_());radial=new Vec3(radial.f_82479_,0,radial.f_82481_);if(radial.m_82556_()<1.0E-5D)continue;
            radial=radial.m_82541_();Vec3 swirl=new Vec3(-radial.f_82481_,0,radial.f_82479_).m_82490_((harmony?0.085D:0.055D)*windForceScale);
            projectile.m_20256_(projectile.m_20184_().m_82490_(harmony?0.9D:0.94D).m_82549_(radial.m_82490_(0.025D)).m_82549_(swirl).m_82520_(0,-0.018D,0));
            projectile.f_19812_=true;
        }
        int strikeInterval = harmony ? 10 : 20;
        if (f_19797_ % strikeInterval == 0 && f_19797_ < 160) strikeFenglei(level, owner, radius, harmony);
        // At full momentum an extra thunderGust fires at age 20 with damage argument 80.
        if (harmony && f_19797_ == 20) GangtingTechniques.thunderGust(level,owner,m_20182_().m_82520_(0.0D,0.2D,0.0D),radius,0.52D,80.0F);
        if (f_19797_ == 160) finishFengleiDomain(level,owner,radius,harmony);
    }

    private void strikeFenglei(ServerLevel level,LivingEntity owner,double radius,boolean harmony){
        // Picks a random enemy in range as the strike point or, with none, a random spot up to
        // ±0.75 × radius from the center on each axis.
        List<LivingEntity> targets=new ArrayList<>(radialEnemies(level,owner,radius,10.0D));LivingEntity marked=targets.isEmpty()?null:targets.get(f_19796_.m_188503_(targets.size()));
        Vec3 strike=marked==null?m_20182_().m_82520_((f_19796_.m_188500_()-.5)*radius*1.5,0,(f_19796_.m_188500_()-.5)*radius*1.5):marked.m_20182_();
        LightningBolt bolt=EntityType.f_20465_.m_20615_(level);if(bolt!=null){bolt.m_6027_(strike.f_82479_,strike.f_82480_,strike.f_82481_);bolt.m_20874_(true);level.m_7967_(bolt);}
        ElementalSpellVfx.line(level,strike.m_82520_(0,13,0),strike.m_82520_(0,0.25D,0),ModParticles.METHOD_QI_THUNDER.get(),0.32D);ElementalSpellVfx.line(level,strike.m_82520_(0.35D,11.5D,-0.2D),strike.m_82520_(0,0.25D,0),ParticleTypes.f_175830_,0.26D);
        // Every foe within 1.8 (2.4) of the strike whose path from 1 above the center is not
        // intercepted, with the charge-scaled 260 as barrier damage, takes
        // GangtingTechniques.damageWithSnapshot damage; a hit slows it and bumps grounded targets
        // up 0.18 and airborne ones down 0.25.
        for(LivingEntity target:radialEnemiesAt(level,owner,strike,harmony?2.4D:1.8D,5.5D)){
            float barrierDamage = SpellCharge.damage(260.0F, chargeScale());
            if(ForcefieldCenterBehavior.interceptAttackPath(owner,m_20182_().m_82520_(0,1.0D,0),target.m_20191_().m_82399_(),barrierDamage)) continue;
            float amount=GangtingTechniques.damageWithSnapshot(owner,260.0F,"jiuxiao_fenglei_yu",chargeScale(),momentumSnapshot());
            if(target.m_6469_(m_269291_().m_269104_(this, owner),amount)){target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,24,1,false,true,true));target.m_5997_(0.0D,target.m_20096_()?0.18D:-0.25D,0.0D);}
        }
        level.m_8767_(ModParticles.METHOD_QI_WIND.get(),strike.f_82479_,strike.f_82480_+0.22D,strike.f_82481_,22,0.9D,0.18D,0.9D,0.16D);level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(),strike.f_82479_,strike.f_82480_+0.55D,strike.f_82481_,28,0.7D,0.75D,0.7D,0.20D);level.m_5594_(null,BlockPos.m_274446_(strike),SoundEvents.f_12089_,SoundSource.PLAYERS,0.85F,harmony?1.30F:1.12F);
    }

    /**
     * Only full momentum adds the central bolt, 700-base damage to foes within 4 blocks and a
     * thunderGust over 1.25 × radius (15 blocks at radius 12); the shock rings, particles and
     * sound play in both modes.
     */
    private void finishFengleiDomain(ServerLevel level,LivingEntity owner,double radius,boolean harmony){
        double finalRadius=harmony?radius*1.25D:radius;
        Vec3 center=m_20182_().m_82520_(0,0.25D,0);
        if(harmony){
            LightningBolt bolt=EntityType.f_20465_.m_20615_(level);if(bolt!=null){bolt.m_6027_(m_20182_().f_82479_,m_20182_().f_82480_,m_20182_().f_82481_);bolt.m_20874_(true);level.m_7967_(bolt);}
            ElementalSpellVfx.line(level,center.m_82520_(0,16,0),center,ModParticles.METHOD_QI_THUNDER.get(),0.26D);
            ElementalSpellVfx.line(level,center.m_82520_(-0.35D,14,0.25D),center,ParticleTypes.f_175830_,0.22D);
            for(LivingEntity target:radialEnemies(level,owner,4.0D,8.0D)){
                float barrierDamage = SpellCharge.damage(700.0F, chargeScale());
                if(ForcefieldCenterBehavior.interceptAttackPath(owner,center,target.m_20191_().m_82399_(),barrierDamage)) continue;
                float amount=GangtingTechniques.damageWithSnapshot(owner,700.0F,"jiuxiao_fenglei_yu",chargeScale(),momentumSnapshot());
                target.m_6469_(m_269291_().m_269104_(this, owner),amount);
            }
            GangtingTechniques.thunderGust(level,owner,center,finalRadius,1.05D,0.0F);
        }
        SpellImpactParticles.shockRing(level,center,ModParticles.METHOD_QI_WIND.get(),1.0D,64,0.46D);
        SpellImpactParticles.shockRing(level,center,ModParticles.METHOD_QI_THUNDER.get(),1.4D,52,0.38D);
        level.m_8767_(ParticleTypes.f_123747_,center.f_82479_,center.f_82480_+1.0D,center.f_82481_,harmony?5:2,1.0,1.2,1.0,0);
        level.m_5594_(null,m_20183_(),GameApi.soundValue(SoundEvents.f_12521_),SoundSource.PLAYERS,1.5F,0.72F);
    }

    /**
     * Every 5 ticks, if any living entity passing Entity::m_6060_ is in the box, or any block
     * tagged BlockTags.f_13076_ lies in a grid up to 7 blocks each side and 1 below to 2 above,
     * lifePenalty rises by 12. Radius 9 is capped at 7, so at most 15 × 4 × 15 = 900 blocks are
     * checked; five such hits cut 60 ticks off.
     */
    private void weakenFromNearbyFire(ServerLevel level, double radius) { if (f_19797_ % 5 != 0) return; AABB bounds = new AABB(m_20182_(), m_20182_()).m_82377_(radius, 3.0D, radius); boolean burningEntity = !level.m_6443_(LivingEntity.class, bounds, Entity::m_6060_).isEmpty(); boolean fireBlock = false; BlockPos center = m_20183_(); int horizontal = Math.min(7, (int) Math.ceil(radius)); for (BlockPos cursor : BlockPos.m_121940_(center.m_7918_(-horizontal, -1, -horizontal), center.m_7918_(horizontal, 2, horizontal))) if (level.m_8055_(cursor).m_204336_(BlockTags.f_13076_)) { fireBlock = true; break; } if (burningEntity || fireBlock) lifePenalty += 12; }

    /**
     * Ending burst per kind; kinds not listed end with no burst.
     */
    private void emitEndingVfx(ServerLevel level) {
        switch (kind()) {
            case JINGJI_TUSHENG -> { level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49999_.m_49966_()), m_20185_(), m_20186_() + 0.35D, m_20189_(), 18, 0.75D, 0.35D, 0.75D, 0.06D); level.m_8767_(ModParticles.METHOD_QI_WOOD.get(), m_20185_(), m_20186_() + 0.35D, m_20189_(), 12, 0.65D, 0.28D, 0.65D, 0.035D); }
            case DIYAN_QIANG -> level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152537_.m_49966_()), m_20185_(), m_20186_() + 0.70D, m_20189_(), 22, 0.45D, 0.75D, 0.45D, 0.08D);
            case CHIYAN_LONGJUAN -> SpellImpactParticles.fireExplosion(level,m_20182_(),4.0D);
            case TIANGUANG_GUANSHA -> { SpellImpactParticles.shockRing(level,m_20182_().m_82520_(0.0,0.1,0.0),ModParticles.METHOD_QI_YANG.get(),0.80D,32,0.23D); level.m_8767_(ParticleTypes.f_123810_,m_20185_(),m_20186_()+0.2D,m_20189_(),24,1.5,0.25,1.5,0.05); }
            case TIANFENG_ZHUI -> SpellImpactParticles.shockRing(level,m_20182_().m_82520_(0.0,0.1,0.0),ModParticles.METHOD_QI_WIND.get(),1.0D,34,0.20D);
            case JIUXIAO_FENGLEI_YU -> { level.m_8767_(ModParticles.METHOD_QI_WIND.get(),m_20185_(),m_20186_()+0.5D,m_20189_(),42,4.0,1.2,4.0,0.18D); level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(),m_20185_(),m_20186_()+0.8D,m_20189_(),36,3.2,1.5,3.2,0.20D); }
            case WANTENG_JIAOSHA -> { SpellImpactParticles.shockRing(level,m_20182_().m_82520_(0.0,0.15,0.0),ModParticles.METHOD_QI_WOOD.get(),1.0D,36,0.22D); level.m_8767_(ParticleTypes.f_123749_,m_20185_(),m_20186_()+0.8D,m_20189_(),30,3.4,0.8,3.4,0.04); }
            case HANYU_FENGDI -> { SpellImpactParticles.shockRing(level,m_20182_().m_82520_(0.0,0.10,0.0),ModParticles.METHOD_QI_ICE.get(),1.0D,42,0.26D); level.m_8767_(ParticleTypes.f_175821_,m_20185_(),m_20186_()+0.18D,m_20189_(),45,4.8,0.22,4.8,0.07); }
            default -> { }
        }
    }

    /**
     * Forwards to MethodTechniqueAreaEntity's version, then every WANTENG_JIAOSHA or HANYU_FENGDI
     * effect in the box around center gains lifetimeDamage of lifePenalty, at least 1, with a
     * burst of particles.
     */
    public static void damageFireSensitiveAreas(ServerLevel level, Vec3 center, double radius, int lifetimeDamage) { MethodTechniqueAreaEntity.damageFireSensitiveAreas(level, center, radius, lifetimeDamage); AABB bounds = new AABB(center, center).m_82400_(radius); for (ElementalTechniqueAreaEntity effect : level.m_6443_(ElementalTechniqueAreaEntity.class, bounds, entry -> entry.kind() == Kind.WANTENG_JIAOSHA || entry.kind() == Kind.HANYU_FENGDI)) { effect.lifePenalty += Math.max(1, lifetimeDamage); level.m_8767_(ParticleTypes.f_123762_, effect.m_20185_(), effect.m_20186_() + 0.4D, effect.m_20189_(), 16, 0.7, 0.35, 0.7, 0.06D); } }

    /**
     * Breaks every block tagged BlockTags.f_13076_ in the box through SpellDestruction.breakBlock
     * with the owner, only when the owner resolves and terrainDamageAllowed passes.
     */
    private void extinguishFireBlocks(ServerLevel level, AABB bounds) { LivingEntity owner = resolveOwner(); if (owner == null || !terrainDamageAllowed(level, owner)) return; BlockPos min = BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_); BlockPos max = BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_); for (BlockPos cursor : BlockPos.m_121940_(min, max)) if (level.m_8055_(cursor).m_204336_(BlockTags.f_13076_)) SpellDestruction.breakBlock(level, cursor, false, owner); }

    private void ringParticles(ServerLevel level, net.minecraft.core.particles.ParticleOptions particle, double radius, int count, double speed) {
        ringParticlesAt(level, m_20182_(), particle, radius, count, speed);
    }

    /**
     * Emits only on even ages, and the start angle turns 0.13 radians per tick so the ring
     * rotates.
     */
    private void ringParticlesAt(ServerLevel level, Vec3 center, net.minecraft.core.particles.ParticleOptions particle, double radius, int count, double speed) {
        if (f_19797_ % 2 != 0) return; double phase = f_19797_ * 0.13D;
        for (int i = 0; i < count; i++) { double angle = phase + Math.PI * 2.0D * i / count; level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.12D, center.f_82481_ + Math.sin(angle) * radius, 1, 0.02D, 0.03D, 0.02D, speed); }
    }

    /**
     * Same as radialEnemiesAt centered on this entity.
     */
    private List<LivingEntity> radialEnemies(ServerLevel level, LivingEntity owner, double radius, double height) { return radialEnemiesAt(level, owner, m_20182_(), radius, height); }

    /**
     * Box query first, then a horizontal distance check, giving a cylinder of the given radius and
     * half-height.
     */
    private List<LivingEntity> radialEnemiesAt(ServerLevel level, LivingEntity owner, Vec3 center, double radius, double height) {
        AABB bounds = new AABB(center, center).m_82377_(radius, height, radius);
        return enemies(level, owner, bounds).stream().filter(target -> horizontalDistance(target.m_20182_(), center) <= radius).toList();
    }

    /**
     * Every living entity in bounds except the owner that NpcProfile.isCombatEnemy accepts.
     */
    private List<LivingEntity> enemies(ServerLevel level, LivingEntity owner, AABB bounds) { return level.m_6443_(LivingEntity.class, bounds, target -> target != owner && NpcProfile.isCombatEnemy(owner, target)); }

    /**
     * Base damage is scaled by SpellCharge.damage with the charge, then by SpellDamageHelper with
     * the spell looked up by spellId, and applied through m_6469_ with a source built from this
     * effect and the owner; callers use the returned boolean to gate slows, pushes and particles.
     */
    private boolean damage(LivingEntity owner, LivingEntity target, float base, String spellId) {
        return target.m_6469_(m_269291_().m_269104_(this, owner), SpellDamageHelper.damage(owner, SpellCharge.damage(base, chargeScale()), ModSpells.get(spellId)));
    }

    /**
     * On every 20th age it deals pulseDamage and returns whether that hit landed, so a target the
     * pulse cannot hurt misses that tick's effects; on other ages it returns true unless
     * ForcefieldCenterBehavior intercepts the path from 0.5 above the center with barrier damage
     * 1.0.
     */
    private boolean permitsContinuousEffect(LivingEntity owner, LivingEntity target, float pulseDamage, String spellId) {
        if (f_19797_ % 20 == 0) return damage(owner, target, pulseDamage, spellId);
        return !ForcefieldCenterBehavior.interceptAttackPath(owner, m_20182_().m_82520_(0.0D,0.5D,0.0D), target.m_20191_().m_82399_(), 1.0F);
    }

    /**
     * Both resolvers return null on a client or when the UUID does not name a living entity in
     * this level.
     */
    private LivingEntity resolveOwner() { return ownerId != null && m_9236_() instanceof ServerLevel level && level.m_8791_(ownerId) instanceof LivingEntity owner ? owner : null; }
    private LivingEntity resolveTarget() { return targetId != null && m_9236_() instanceof ServerLevel level && level.m_8791_(targetId) instanceof LivingEntity target ? target : null; }
    /**
     * True for entity types with tag GameApi.UNDEAD, players whose spirit roots contain "阴", and
     * PathfinderMob CultivationNpc entities whose NpcProfile spirit roots contain it; false for
     * everything else.
     */
    private boolean isDark(LivingEntity target) { if (target.m_6095_().m_204039_(GameApi.UNDEAD)) return true; if (target instanceof Player player) return ModAttachments.getData(player).spiritRoots().contains("阴"); if (target instanceof PathfinderMob mob && target instanceof CultivationNpc npc) return NpcProfile.spiritRootIds(mob, npc.npcArchetype()).contains("阴"); return false; }

    /**
     * The switch has no default, so a new Kind constant must get a case here or this won't
     * compile. These are base lifetimes; m_8119_ ends the effect early by adding lifePenalty to
     * the age.
     */
    private int duration() { return switch (kind()) { case JINGJI_TUSHENG -> 24; case DIYAN_QIANG -> 60; case CANGLANG_CHONG -> 20; case CHIYAN_LONGJUAN, WANTENG_JIAOSHA -> 100; case SHANBENG_YIN -> fullyCharged() ? 54 : 44; case TIANGUANG_GUANSHA -> fullyCharged() ? 38 : 28; case TIANFENG_ZHUI -> 100; case JIUXIAO_FENGLEI_YU -> 160; case WULEI_HONGDING -> 64; case BINGZHUI_YU -> 45; case HANYU_FENGDI -> 120; }; }
    /**
     * Ignores Y, which is what makes the area checks cylinders rather than spheres.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) { double x = first.f_82479_ - second.f_82479_, z = first.f_82481_ - second.f_82481_; return Math.sqrt(x * x + z * z); }
    private static float clamp01(float value) { return Math.max(0.0F, Math.min(1.0F, value)); }

    /**
     * Loads through the setters, so direction is renormalised and charge and momentum clamped;
     * missing ChargeScale means 1, missing momentum 0, and negative LifePenalty or
     * TerrainBlocksDestroyed read as 0. The owner is also copied into DATA_OWNER for client
     * targeting. hitEntities, insideTicks and forcedFallStart are not restored.
     */
    @Override protected void m_7378_(CompoundTag tag) { setKind(Kind.byId(tag.m_128451_("TechniqueKind"))); if (tag.m_128403_("Owner")) { ownerId = tag.m_128342_("Owner"); f_19804_.m_135381_(DATA_OWNER, Optional.of(ownerId)); } if (tag.m_128403_("Target")) targetId = tag.m_128342_("Target"); setDirection(new Vec3(tag.m_128459_("DirectionX"), 0.0D, tag.m_128459_("DirectionZ"))); setChargeScale(tag.m_128441_("ChargeScale") ? tag.m_128457_("ChargeScale") : 1.0F); setMomentumSnapshot(tag.m_128441_("FengleiMomentumSnapshot") ? tag.m_128457_("FengleiMomentumSnapshot") : 0.0F); lifePenalty = Math.max(0, tag.m_128451_("LifePenalty")); terrainBlocksDestroyed = Math.max(0, tag.m_128451_("TerrainBlocksDestroyed")); primaryTriggered = tag.m_128471_("PrimaryTriggered"); targetLifted = tag.m_128471_("TargetLifted"); }
    /**
     * Writes the same keys m_7378_ reads, with the kind stored as its ordinal.
     */
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("TechniqueKind", kind().ordinal()); if (ownerId != null) tag.m_128362_("Owner", ownerId); if (targetId != null) tag.m_128362_("Target", targetId); Vec3 direction = direction(); tag.m_128347_("DirectionX", direction.f_82479_); tag.m_128347_("DirectionZ", direction.f_82481_); tag.m_128350_("ChargeScale", chargeScale()); tag.m_128350_("FengleiMomentumSnapshot", momentumSnapshot()); tag.m_128405_("LifePenalty", lifePenalty); tag.m_128405_("TerrainBlocksDestroyed", terrainBlocksDestroyed); tag.m_128379_("PrimaryTriggered", primaryTriggered); tag.m_128379_("TargetLifted", targetLifted); }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }

    /**
     * Ordinals of these constants are saved and synced, so reordering or inserting constants
     * changes which kind existing data maps to.
     */
    public enum Kind {JINGJI_TUSHENG, WANTENG_JIAOSHA, CHIYAN_LONGJUAN,
        DIYAN_QIANG, SHANBENG_YIN, CANGLANG_CHONG, WULEI_HONGDING, BINGZHUI_YU, HANYU_FENGDI, TIANGUANG_GUANSHA, TIANFENG_ZHUI, JIUXIAO_FENGLEI_YU;
        // out-of-range ids wrap around instead of failing
        static Kind byId(int id) { Kind[] values = values(); return values[Math.floorMod(id, values.length)]; }
    }
}
