/*
 * Keeps each player's shield spells as server-side state in static maps keyed by entity UUID, so
 * the state is shared across every level and lasts only as long as the running process. Each cast
 * method pays through pay, stores a ShieldState or DomainState, and mirrors the capacity into
 * PlayerShieldManager under a per-spell source string. It then emits cast particles and syncs
 * player data. Damage passes through absorbDomain and absorbPersonal, which drain these states and
 * return what is left; tick handles expiry, upkeep costs and looping visuals. interceptProjectile
 * lets mirror, wind and domain shields act on projectiles before they land, and clear drops every
 * shield of one player at once.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CrimsonDragonScaleProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.DefensePiercingProjectile;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FlyingNeedleEntity;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.JinmangChuanshaProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.StarfallProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ThrowingKnifeEntity;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Server-side shield and defensive techniques: personal shields that absorb damage,
 * mirror reflection and wind deflection of projectiles, and a protective domain
 * shared with allies inside it.
 */
public final class CultivationShieldSpells {
    private CultivationShieldSpells() {}

    /**
     * These source strings are the PlayerShieldManager keys for each personal shield. The wind one
     * is also compared against the normalized spell id in handlesOwnCooldown and passed to the
     * external cooldown call, so it has to equal that spell id.
     */
    private static final String EARTH_SOURCE = "xuanyan_huti";
    private static final String WIND_SOURCE = "liufeng_xiejin";
    private static final String BLOOD_SOURCE = "xuesha_hushen";
    private static final String MIRROR_SOURCE = "jingling_fanzhao";

    /**
     * Id of the movement-speed modifier held while the earth shield is up. applyEarthSlow looks
     * the modifier up by this id, so a player never carries two copies.
     */
    private static final ResourceLocation EARTH_SLOW =
            new ResourceLocation("immortal_cultivation_mod", "xuanyan_huti_slow");

    /**
     * Durations are ticks of level game time added to the cast tick: earth lasts 500 and mirror
     * 400. Wind, blood and domain states are created with Long.MAX_VALUE and so end only by
     * breaking, toggling, death, failed upkeep or clear.
     */
    private static final int EARTH_COST = 120;
    private static final int EARTH_DURATION = 500;
    private static final float EARTH_CAPACITY = 100f;
    /**
     * Wind costs 180 to raise and then 15 on every twentieth tick of the player's own tick
     * counter, charged in tick.
     */
    private static final int WIND_ACTIVATION_COST = 180;
    private static final int WIND_SUSTAIN_COST = 15;
    private static final float WIND_CAPACITY = 120f;
    private static final int BLOOD_COST = 550;
    private static final int MIRROR_COST = 1200;
    /**
     * Charged per projectile the mirror catches, on top of the 1200 cast cost. A caster who cannot
     * pay lets that projectile through.
     */
    private static final int MIRROR_REFLECTION_COST = 200;
    private static final int MIRROR_DURATION = 400;
    private static final float MIRROR_CAPACITY = 1000f;

    /**
     * Keys written into a projectile's persistent data: the compounded damage scale read by
     * reflectedDamage, the last reflecting player and tick read by recentlyReflectedBy, and a
     * throttle tick for failure visuals. NPC_OWNED_AT_LAUNCH is only ever removed here, when a
     * reflected projectile changes owner.
     */
    private static final String MIRROR_DAMAGE_SCALE = "ImmortalCultivationMirrorDamageScale";
    private static final String MIRROR_LAST_REFLECTOR = "ImmortalCultivationMirrorLastReflector";
    private static final String MIRROR_LAST_REFLECT_TICK = "ImmortalCultivationMirrorLastReflectTick";
    private static final String NPC_OWNED_AT_LAUNCH = "ImmortalCultivationNpcOwnedAtLaunch";
    private static final String MIRROR_FAILED_VFX_UNTIL = "ImmortalCultivationMirrorFailedVfxUntil";

    /**
     * Dust options are an RGB colour in 0..1 plus a size, shared by the cast, loop, hit and break
     * visuals of each spell.
     */
    private static final DustParticleOptions EARTH_GOLD = new DustParticleOptions(new Vector3f(0.82f, 0.52f, 0.10f), 1.05f);
    private static final DustParticleOptions WIND_PALE = new DustParticleOptions(new Vector3f(0.48f, 0.95f, 0.68f), 0.78f);
    private static final DustParticleOptions BLOOD_DARK = new DustParticleOptions(new Vector3f(0.22f, 0.008f, 0.018f), 1.15f);
    private static final DustParticleOptions BLOOD_BRIGHT = new DustParticleOptions(new Vector3f(0.92f, 0.025f, 0.045f), 0.92f);
    private static final DustParticleOptions MIRROR_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.30f), 0.82f);
    private static final DustParticleOptions MIRROR_WHITE = new DustParticleOptions(new Vector3f(0.92f, 0.97f, 1.0f), 0.68f);
    private static final DustParticleOptions DOMAIN_BLUE = new DustParticleOptions(new Vector3f(0.45f, 0.82f, 1.0f), 0.92f);
    private static final DustParticleOptions DOMAIN_WHITE = new DustParticleOptions(new Vector3f(0.88f, 0.97f, 1.0f), 0.72f);

    /**
     * One map per personal shield. A player can hold several at once, and absorbPersonal drains
     * them in a fixed order.
     */
    private static final Map<UUID, ShieldState> EARTH = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldState> WIND = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldState> BLOOD = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldState> MIRROR = new ConcurrentHashMap<>();
    /**
     * Active domains by caster UUID. A domain protects every allied entity inside its radius, not
     * only its caster.
     */
    private static final Map<UUID, DomainState> DOMAINS = new ConcurrentHashMap<>();
    /**
     * Projectiles held still for a short suspension before the mirror sends them back, keyed by
     * projectile UUID.
     */
    private static final Map<UUID, PendingReflection> PENDING_REFLECTIONS = new ConcurrentHashMap<>();
    /**
     * Ring visuals left for 20 ticks after a domain shatters, keyed by caster UUID and drawn from
     * tick.
     */
    private static final Map<UUID, DomainAfterimage> DOMAIN_AFTERIMAGES = new ConcurrentHashMap<>();

    /**
     * Recasting replaces any existing earth state with a fresh full one and a new expiry, and it
     * costs 120 even then. The slow modifier is applied at once instead of waiting for the next
     * tick.
     */
    public static boolean castXuanyanHuti(ServerPlayer player) {
        if (!pay(player, EARTH_COST)) return false;
        long expiresAt = player.m_284548_().m_46467_() + EARTH_DURATION;
        // The last argument seeds visualCenter at the body center, so the orbiting plates start
        // where the player stands.
        ShieldState state = new ShieldState(
                EARTH_CAPACITY, EARTH_CAPACITY, expiresAt, player.m_284548_().m_46467_(), shieldCenter(player));
        EARTH.put(player.m_20148_(), state);
        applyEarthSlow(player, true);
        PlayerShieldManager.set(player, EARTH_SOURCE, EARTH_CAPACITY, EARTH_CAPACITY);
        emitEarthCast(player.m_284548_(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Works as a toggle. If wind is already up, the cast ends it with cooldown and break visuals
     * and costs nothing. Otherwise it pays 180 and starts a shield with no expiry, which tick
     * keeps charging upkeep for.
     */
    public static boolean castLiufengXiejin(ServerPlayer player) {
        if (WIND.containsKey(player.m_20148_())) {
            stopWind(player, true, true);
            return true;
        }
        if (!pay(player, WIND_ACTIVATION_COST)) return false;
        WIND.put(player.m_20148_(), new ShieldState(WIND_CAPACITY, WIND_CAPACITY, Long.MAX_VALUE,
                player.m_284548_().m_46467_(), shieldCenter(player)));
        PlayerShieldManager.set(player, WIND_SOURCE, WIND_CAPACITY, WIND_CAPACITY);
        emitWindCast(player.m_284548_(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * The capacity is picked from the health ratio before any cost is paid, so a cast at lower
     * health yields a bigger shield. Example: 6 of 20 health gives 0.30, which falls in the
     * below-0.40 band and yields 650. At exactly 0.70 the 575 band still applies because that test
     * is inclusive.
     */
    public static boolean castXueshaHushen(ServerPlayer player) {
        // Dividing by at least 1 keeps the ratio finite even if max health reads as zero.
        float health = player.m_21223_() / Math.max(1f, player.m_21233_());
        float capacity;
        if (health < 0.20f) {
            capacity = 750f;
        } else if (health < 0.40f) {
            capacity = 650f;
        } else if (health <= 0.70f) {
            capacity = 575f;
        } else {
            capacity = 500f;
        }
        // Paid only after the capacity is chosen. A failed payment returns before any health is
        // taken.
        if (!pay(player, BLOOD_COST)) return false;
        // Takes 5% of current health as part of the cast, floored at 0.01 so the cast itself
        // cannot kill: 10 health becomes 9.5.
        player.m_21153_(Math.max(0.01f, player.m_21223_() * 0.95f));
        // A recast overwrites any existing blood shield, including a damaged one, with a full one
        // at the newly chosen capacity.
        BLOOD.put(player.m_20148_(), new ShieldState(capacity, capacity, Long.MAX_VALUE,
                player.m_284548_().m_46467_(), shieldCenter(player)));
        PlayerShieldManager.set(player, BLOOD_SOURCE, capacity, capacity);
        emitBloodCast(player.m_284548_(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Each cast pays and replaces any existing mirror with a full 1000-point shield expiring 400
     * ticks later. Catching projectiles is handled separately in interceptProjectile.
     */
    public static boolean castJinglingFanzhao(ServerPlayer player) {
        if (!pay(player, MIRROR_COST)) return false;
        long expiresAt = player.m_284548_().m_46467_() + MIRROR_DURATION;
        MIRROR.put(player.m_20148_(), new ShieldState(MIRROR_CAPACITY, MIRROR_CAPACITY, expiresAt,
                player.m_284548_().m_46467_(), shieldCenter(player)));
        PlayerShieldManager.set(player, MIRROR_SOURCE, MIRROR_CAPACITY, MIRROR_CAPACITY);
        emitMirrorCast(player.m_284548_(), player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Toggle like the wind shield: a second cast ends the domain and starts its cooldown, but
     * skips the collapse burst because shattering is false. Cost, upkeep, capacity and radius come
     * from domainStats at cast time and stay fixed for the life of the state.
     */
    public static boolean castYuangangHujie(ServerPlayer player) {
        if (DOMAINS.containsKey(player.m_20148_())) {
            stopDomain(player, true, false);
            return true;
        }
        DomainStats stats = domainStats(player);
        if (!pay(player, stats.activationCost())) return false;
        DomainState state = new DomainState(stats.capacity(), stats.capacity(), stats.radius(), stats.sustainCost(),
                player.m_284548_().m_46467_());
        DOMAINS.put(player.m_20148_(), state);
        // Viewers are synced at once so allies already inside see the shield before the first
        // periodic sync.
        syncDomainViewers(player, state);
        emitDomainCast(player.m_284548_(), player, state);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * True only for the two toggled spells. For these, this class starts the cooldown itself from
     * stopWind and stopDomain when the shield ends, not when it is cast.
     */
    public static boolean handlesOwnCooldown(String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        return WIND_SOURCE.equals(normalized) || "yuangang_hujie".equals(normalized);
    }

    /**
     * Each side of the OR pairs one spell id with its own map, so asking about one spell never
     * reports the other as active.
     */
    public static boolean isSustainedShieldActive(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        return WIND_SOURCE.equals(normalized) && WIND.containsKey(player.m_20148_())
                || "yuangang_hujie".equals(normalized) && DOMAINS.containsKey(player.m_20148_());
    }

    /**
     * Tied to the caster's own domain only; allies standing inside it are not affected.
     */
    public static boolean blocksNaturalQiRegen(Player player) {
        return DOMAINS.containsKey(player.m_20148_());
    }

    /**
     * Scales damage by the factor that reflectProjectile stores on the direct entity. Each
     * reflection multiplies that factor by 0.80, so a projectile reflected twice deals 0.64 of its
     * normal damage. Sources without a direct entity, or without the tag, pass unchanged, and the
     * clamp keeps any stored value within 0..1.
     */
    public static float reflectedDamage(DamageSource source, float amount) {
        Entity direct = source.m_7640_();
        if (direct == null || !direct.getPersistentData().m_128441_(MIRROR_DAMAGE_SCALE)) {
            return amount;
        }
        float scale = Mth.m_14036_(direct.getPersistentData().m_128457_(MIRROR_DAMAGE_SCALE), 0.0f, 1.0f);
        return amount * scale;
    }

    /**
     * Lets one domain absorb a hit on a protected target. The caster must be found in the target's
     * level and be alive, the target's mid-height must lie within the radius, the target must be a
     * combat ally, and the attacker must not be one. The first matching entry in the map's
     * iteration order handles the hit, and the return value is the damage still to apply.
     */
    public static float absorbDomain(LivingEntity target, DamageSource source, float amount) {
        // Non-positive damage and calls outside a server level pass straight through.
        if (amount <= 0.0f || !(target.m_9236_() instanceof ServerLevel level)) return amount;
        for (Map.Entry<UUID, DomainState> entry : DOMAINS.entrySet()) {
            // serverPlayer searches only the target's level, so a caster in another dimension is
            // skipped here.
            ServerPlayer caster = serverPlayer(level, entry.getKey());
            DomainState state = entry.getValue();
            if (caster == null || !caster.m_6084_() || !insideDomain(caster, target, state)
                    || !isProtectedAlly(caster, target) || isFriendlySource(caster, source)) {
                continue;
            }
            float multiplier = shieldBreakingMultiplier(source);
            // The shield-piercing part is removed first, then the rest is scaled by the breaking
            // multiplier. Example: 100 damage, no piercing, a heavy attack at 1.5 and 90 points
            // left. Demand is 150, absorbed is 90 and blocked is 60, so 40 passes through and the
            // domain breaks.
            float demand = (amount - FateCombat.shieldPiercing(source, amount)) * multiplier;
            float absorbed = Math.min(state.remaining, demand);
            // Dividing by the multiplier turns shield points back into damage points; a higher
            // multiplier drains more shield per point of damage blocked.
            float blocked = absorbed / multiplier;
            state.remaining -= absorbed;
            Vec3 impact = domainImpactPoint(caster, target, source, state.radius);
            state.recordHit(impact, level.m_46467_());
            syncDomainViewers(caster, state);
            emitDomainImpact(level, caster, impact, state);
            // The collapse, with cooldown and burst, runs inside this damage call, so its
            // knockback lands during the same hit.
            if (state.remaining <= 0.0f) {
                stopDomain(caster, true, true);
            }
            return Math.max(0.0f, amount - blocked);
        }
        return amount;
    }

    /**
     * Drains the four personal shields in a fixed order, each seeing only what the previous one
     * let through: earth, wind, blood, then mirror. A step returns its input unchanged when that
     * shield is absent or the amount has already reached zero.
     */
    public static float absorbPersonal(ServerPlayer player, DamageSource source, float amount) {
        float remaining = absorbEarth(player, source, amount);
        remaining = absorbWind(player, source, remaining);
        remaining = absorbBlood(player, source, remaining);
        return absorbMirror(player, source, remaining);
    }

    /**
     * Earth takes precedence when both shields are up; the two reductions do not stack.
     */
    public static float knockbackMultiplier(ServerPlayer player) {
        if (EARTH.containsKey(player.m_20148_())) return 0.70f;
        if (WIND.containsKey(player.m_20148_())) return 0.80f;
        return 1.0f;
    }

    /**
     * Per-player update. Expiry compares against level game time, while visuals, upkeep and syncs
     * are keyed to the player's own tick counter, so different players pay upkeep on different
     * game ticks.
     */
    public static void tick(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        // The afterimage is handled first and on its own, because it outlives the domain state
        // that produced it.
        tickDomainAfterimage(player, now);
        ShieldState earth = EARTH.get(player.m_20148_());
        if (earth != null) {
            // Earth ends quietly on death or timeout. Shatter visuals and feedback are reserved
            // for breaking through damage.
            if (!player.m_6084_() || now >= earth.expiresAt) {
                clearEarth(player, false);
            } else {
                // Reapplied every tick. applyEarthSlow does nothing when the modifier is already
                // present, so this only restores it if something else removed it.
                applyEarthSlow(player, true);
                if (player.f_19797_ % 3 == 0) {
                    emitEarthShield(player.m_284548_(), player, earth, now);
                }
            }
        } else {
            // Runs for every player without an earth entry, so the speed modifier cannot outlive
            // the shield state.
            applyEarthSlow(player, false);
        }

        ShieldState wind = WIND.get(player.m_20148_());
        if (wind != null) {
            if (!player.m_6084_()) {
                // Death ends the wind without cooldown or visuals.
                stopWind(player, false, false);
            } else if (player.f_19797_ % 20 == 0
                    && !ServerEvents.spendSustainedQiOrBlood(player, ModAttachments.getData(player), WIND_SUSTAIN_COST)) {
                // A failed 15-point upkeep ends the shield as if broken, with cooldown. Because of
                // the short-circuit, the charge is only attempted on every twentieth tick.
                stopWind(player, true, true);
            } else {
                // Particles every other tick; the sync every 20 ticks refreshes the client after
                // the upkeep charge.
                if (player.f_19797_ % 2 == 0) {
                    emitWindShield(player.m_284548_(), player, wind, now);
                }
                if (player.f_19797_ % 20 == 0) {
                    ServerEvents.syncPlayerData(player);
                }
            }
        }

        ShieldState blood = BLOOD.get(player.m_20148_());
        if (blood != null) {
            if (!player.m_6084_()) {
                // Blood has no timeout or upkeep, so only death, breaking or clear remove it, and
                // death does so without the burst.
                BLOOD.remove(player.m_20148_());
                PlayerShieldManager.clear(player, BLOOD_SOURCE);
            } else if (player.f_19797_ % 3 == 0) {
                emitBloodShield(player.m_284548_(), player, blood, now);
            }
        }

        ShieldState mirror = MIRROR.get(player.m_20148_());
        if (mirror != null) {
            // Like earth, the mirror expires quietly once its 400 ticks pass.
            if (!player.m_6084_() || now >= mirror.expiresAt) {
                clearMirror(player, false);
            } else if (player.f_19797_ % 3 == 0) {
                emitMirrorShield(player.m_284548_(), player, mirror, now);
            }
        }

        DomainState domain = DOMAINS.get(player.m_20148_());
        if (domain != null) {
            if (!player.m_6084_()) {
                // The domain ends quietly with its caster's death: no cooldown, no collapse.
                stopDomain(player, false, false);
            } else if (player.f_19797_ % 20 == 0
                    && !ServerEvents.spendSustainedQiOrBlood(player, ModAttachments.getData(player), domain.sustainCost)) {
                // A failed upkeep of sustainCost collapses the domain with cooldown and the full
                // shatter burst.
                stopDomain(player, true, true);
            } else {
                if (player.f_19797_ % 4 == 0) {
                    emitDomainShield(player.m_284548_(), player, domain, now);
                }
                // Every 10 ticks the set of allies shown the domain shield is recomputed, so
                // allies who enter or leave see it appear or vanish within that interval.
                if (player.f_19797_ % 10 == 0) {
                    syncDomainViewers(player, domain);
                }
                if (player.f_19797_ % 20 == 0) {
                    ServerEvents.syncPlayerData(player);
                }
            }
        }
    }

    /**
     * Checks, in order: a pending mirror suspension on this projectile, a new mirror catch, wind
     * deflection, then domain slowing. A mirror or wind action ends the call, but domain slowing
     * does not, so several domains can slow the same projectile. Meteor entities are exempt from
     * all of this.
     */
    public static void interceptProjectile(Projectile projectile) {
        if (!(projectile.m_9236_() instanceof ServerLevel level) || !projectile.m_6084_()) return;
        if (projectile instanceof TianyunFenchengMeteorEntity) return;

        Vec3 velocity = projectile.m_20184_();
        long now = level.m_46467_();
        // Every 64 game ticks, suspensions more than 20 ticks past their release are purged. This
        // removes entries for projectiles that vanished before release.
        if ((now & 63L) == 0L) {
            PENDING_REFLECTIONS.entrySet()
                    .removeIf(entry -> entry.getValue().releaseAt + 20L < now);
        }

        PendingReflection pending = PENDING_REFLECTIONS.get(projectile.m_20148_());
        if (pending != null) {
            // During the suspension the projectile is pinned at zero velocity on every call, and
            // it shows the suspension ring while its reflector can be found.
            if (now < pending.releaseAt) {
                projectile.m_20256_(Vec3.f_82478_);
                projectile.f_19864_ = true;
                ServerPlayer reflector = serverPlayer(level, pending.reflectorId);
                if (reflector != null) {
                    emitMirrorSuspension(level, reflector, projectile.m_20182_());
                }
                return;
            }
            // The entry is removed before anything else on release, so one catch leads to at most
            // one reflection.
            PENDING_REFLECTIONS.remove(projectile.m_20148_());
            ServerPlayer reflector = serverPlayer(level, pending.reflectorId);
            if (reflector != null && reflector.m_6084_()) {
                projectile.m_20256_(pending.incomingVelocity);
                // reflectProjectile replaces the restored velocity with one aimed at the original
                // owner, or straight back, at the incoming speed.
                reflectProjectile(projectile, reflector, now, pending.incomingVelocity);
                emitMirrorReflectionSuccess(level, reflector, projectile.m_20182_(), pending.originalOwnerId);
                return;
            }
            // If the reflector is gone or dead, the projectile simply resumes its original flight.
            projectile.m_20256_(pending.incomingVelocity);
            return;
        }

        // Stationary projectiles are ignored by all three shields below.
        if (velocity.m_82556_() < 1.0e-6) return;
        // Each active mirror is tried in turn. A failed payment moves on to the next caster, so
        // another mirror in range can still catch the same projectile.
        for (UUID casterId : MIRROR.keySet()) {
            ServerPlayer caster = serverPlayer(level, casterId);
            // Read again per key so an entry removed during the loop shows up as null and is
            // skipped.
            ShieldState state = MIRROR.get(casterId);
            // Only enemy, non-physical projectiles whose next step enters the 1.75 sphere are
            // caught. Projectiles this caster reflected within the last 10 ticks are skipped, so a
            // projectile just sent back is not caught again by its reflector.
            if (caster == null || state == null || now >= state.expiresAt
                    || !isEnemyProjectile(caster, projectile)
                    || !isReflectableSpellProjectile(projectile)
                    || !willEnterSphere(projectile.m_20182_(), velocity, shieldCenter(caster), 1.75)
                    || recentlyReflectedBy(projectile, caster, now)) {
                continue;
            }

            // The catch point lies on a 1.25 sphere around the caster's body center, on the side
            // facing the projectile.
            Vec3 impact = sphereImpact(caster, projectile.m_20182_(), 1.25);
            if (!ServerEvents.spendSpellQiOrBlood(caster, ModAttachments.getData(caster), MIRROR_REFLECTION_COST)) {
                // An absent tag reads as 0, so the first failure always shows. Later failures on
                // the same projectile show at most once every 8 ticks.
                if (projectile.getPersistentData().m_128454_(MIRROR_FAILED_VFX_UNTIL) < now) {
                    projectile.getPersistentData().m_128356_(MIRROR_FAILED_VFX_UNTIL, now + 8L);
                    emitMirrorReflectionFailure(level, caster, impact);
                }
                continue;
            }
            // Only a paid catch marks the shield as hit. Reflections do not reduce the mirror's
            // capacity.
            state.recordHit(impact, now);
            Entity oldOwner = projectile.m_19749_();
            // Release is two ticks later. The pre-catch velocity and original owner are saved
            // because the projectile is stopped now, and the reflection and its trail still need
            // them.
            PENDING_REFLECTIONS.put(projectile.m_20148_(), new PendingReflection(
                    caster.m_20148_(), now + 2L, velocity, oldOwner == null ? null : oldOwner.m_20148_()));
            projectile.m_20256_(Vec3.f_82478_);
            projectile.f_19864_ = true;
            // The sync follows the reflection charge so the caster's client reflects what was
            // spent.
            ServerEvents.syncPlayerData(caster);
            emitMirrorReflectionStart(level, caster, impact);
            return;
        }

        // Wind uses a larger 1.90 sphere than the mirror and acts on any enemy projectile,
        // physical ones included. It runs after all mirrors, so a mirror catch takes precedence.
        for (UUID casterId : WIND.keySet()) {
            ServerPlayer caster = serverPlayer(level, casterId);
            if (caster == null || !isEnemyProjectile(caster, projectile)
                    || !willEnterSphere(projectile.m_20182_(), velocity, shieldCenter(caster), 1.90)) {
                continue;
            }
            // Physical projectiles are deflected with chance 0.80 and the listed strong spell
            // projectiles never; everything else has 0.40.
            float chance = isPhysicalProjectile(projectile) ? 0.80f : isStrongProjectile(projectile) ? 0.0f : 0.40f;
            // The key is per caster, so one wind shield's 8-tick lockout does not stop another
            // player's wind from acting on the same projectile.
            String key = "ImmortalCultivationWindDeflect_" + caster.m_20148_();
            // The roll repeats on every call while the projectile qualifies, because the lockout
            // is only written after a success.
            if (chance > 0.0f && projectile.getPersistentData().m_128454_(key) < now
                    && level.f_46441_.m_188501_() < chance) {
                // Captured before deflecting so the visual can draw the bend from the old path to
                // the new one.
                Vec3 before = projectile.m_20184_();
                Vec3 impact = sphereImpact(caster, projectile.m_20182_(), 1.25);
                deflectProjectile(projectile, caster);
                projectile.getPersistentData().m_128356_(key, now + 8L);
                emitWindDeflection(level, caster, impact, before, projectile.m_20184_());
                return;
            }
        }

        // Every domain whose sphere, centred one block above the caster's feet, the projectile is
        // heading into slows it, each domain at most once per 20 ticks.
        for (Map.Entry<UUID, DomainState> entry : DOMAINS.entrySet()) {
            ServerPlayer caster = serverPlayer(level, entry.getKey());
            DomainState state = entry.getValue();
            if (caster == null || !isEnemyProjectile(caster, projectile)
                    || !willEnterSphere(projectile.m_20182_(), projectile.m_20184_(), domainCenter(caster),
                    state.radius)) {
                continue;
            }
            String key = "ImmortalCultivationYuangangSlow_" + caster.m_20148_();
            if (projectile.getPersistentData().m_128454_(key) < now) {
                // Strong projectiles keep 75% of their speed and others 50%. Each domain has its
                // own key, so two overlapping domains cut a normal projectile to 25%.
                projectile.m_20256_(projectile.m_20184_().m_82490_(isStrongProjectile(projectile) ? 0.75 : 0.5));
                projectile.f_19864_ = true;
                projectile.getPersistentData().m_128356_(key, now + 20L);
                emitDomainProjectileSlow(level, caster, state, projectile);
            }
        }
    }

    /**
     * Removes every shield of the player without starting cooldowns and without break feedback or
     * visuals. The earth path also lifts the slow modifier.
     */
    public static void clear(ServerPlayer player) {
        clearEarth(player, false);
        WIND.remove(player.m_20148_());
        BLOOD.remove(player.m_20148_());
        MIRROR.remove(player.m_20148_());
        PlayerShieldManager.clear(player, WIND_SOURCE);
        PlayerShieldManager.clear(player, BLOOD_SOURCE);
        PlayerShieldManager.clear(player, MIRROR_SOURCE);
        stopDomain(player, false, false);
    }

    /**
     * On failure the player gets the not-enough-qi message and nothing else changes; every caller
     * returns false before creating any state.
     */
    private static boolean pay(ServerPlayer player, int cost) {
        if (!ServerEvents.spendSpellQiOrBlood(player, ModAttachments.getData(player), cost)) {
            player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"));
            return false;
        }
        return true;
    }

    /**
     * Earth is the only personal shield drained through shieldBreakingMultiplier, so heavy attacks
     * and armor-breaking weapons wear it down faster; the other three use only the projectile
     * multiplier. A fully pierced hit still records the impact and plays visuals.
     */
    private static float absorbEarth(ServerPlayer player, DamageSource source, float amount) {
        ShieldState shield = EARTH.get(player.m_20148_());
        if (shield == null || amount <= 0.0f) return amount;
        float shieldMultiplier = CultivationShieldSpells.shieldBreakingMultiplier(source);
        float demand = (amount - FateCombat.shieldPiercing(source, amount)) * shieldMultiplier;
        float absorbed = Math.min(shield.remaining, demand);
        float previousRemaining = shield.remaining;
        shield.remaining -= absorbed;
        // Holds the damage blocked, in damage points, which is subtracted from amount on return.
        float remainingDamage = absorbed / shieldMultiplier;
        Vec3 impact = impactPoint(player, source, 1.15);
        shield.recordHit(impact, player.m_284548_().m_46467_());
        // Plate counts before and after the hit choose the visual. Example: 70 points is three
        // plates, and a 40-point hit leaves 30, one plate, so two plates break. When the last
        // plate goes, the ordinary hit visual plays and clearEarth adds the final break.
        int previousPlates = plateCount(previousRemaining);
        int currentPlates = plateCount(shield.remaining);
        if (player.m_9236_() instanceof ServerLevel level) {
            if (currentPlates < previousPlates && currentPlates > 0) {
                emitEarthPlateBreak(level, player, impact, previousPlates - currentPlates, shield.remaining / shield.max);
            } else {
                emitEarthHit(level, player, impact, shield.remaining / shield.max);
            }
        }
        // Reaching zero shatters the shield; otherwise the shown value is refreshed.
        if (shield.remaining <= 0.0f) {
            clearEarth(player, true);
        } else {
            PlayerShieldManager.set(player, EARTH_SOURCE, shield.remaining, shield.max);
        }
        return Math.max(0.0f, amount - remainingDamage);
    }

    /**
     * On break, blood also reports feedback with the amount absorbed by this last hit rather than
     * a fixed value, and fires bloodBurst against nearby enemies.
     */
    private static float absorbBlood(ServerPlayer player, DamageSource source, float amount) {
        ShieldState shield = BLOOD.get(player.m_20148_());
        if (shield == null || amount <= 0.0f) return amount;
        float multiplier = CultivationShieldSpells.directShieldMultiplier(source);
        float absorbed = Math.min((amount - FateCombat.shieldPiercing(source, amount)) * multiplier, shield.remaining);
        shield.remaining -= absorbed;
        Vec3 impact = impactPoint(player, source, 1.15);
        shield.recordHit(impact, player.m_284548_().m_46467_());
        emitBloodHit(player.m_284548_(), player, impact, shield.remaining / shield.max);
        if (shield.remaining <= 0.0f) {
            BLOOD.remove(player.m_20148_());
            CombatFeedbackEvents.shieldBreak(player, source, absorbed);
            PlayerShieldManager.clear(player, BLOOD_SOURCE);
            bloodBurst(player);
        } else {
            PlayerShieldManager.set(player, BLOOD_SOURCE, shield.remaining, shield.max);
        }
        // The returned damage subtracts absorbed divided by the multiplier, so with a multiplier
        // of 2 a shield with 10 left stops only 5 damage.
        return Math.max(0.0f, amount - absorbed / multiplier);
    }

    /**
     * Breaking through damage ends the wind with cooldown and shatter visuals, the same as failed
     * upkeep. The hit visual differs when the direct entity is a projectile.
     */
    private static float absorbWind(ServerPlayer player, DamageSource source, float amount) {
        ShieldState shield = WIND.get(player.m_20148_());
        if (shield == null || amount <= 0.0f) return amount;
        float multiplier = CultivationShieldSpells.directShieldMultiplier(source);
        float absorbed = Math.min((amount - FateCombat.shieldPiercing(source, amount)) * multiplier, shield.remaining);
        shield.remaining -= absorbed;
        Vec3 impact = impactPoint(player, source, 1.25);
        shield.recordHit(impact, player.m_284548_().m_46467_());
        emitWindHit(player.m_284548_(), player, impact, source.m_7640_() instanceof Projectile, shield.remaining / shield.max);
        if (shield.remaining <= 0.0f) {
            stopWind(player, true, true);
        } else {
            PlayerShieldManager.set(player, WIND_SOURCE, shield.remaining, shield.max);
        }
        return Math.max(0.0f, amount - absorbed / multiplier);
    }

    /**
     * Last in absorbPersonal, so it sees only the damage the other three let through.
     */
    private static float absorbMirror(ServerPlayer player, DamageSource source, float amount) {
        ShieldState shield = MIRROR.get(player.m_20148_());
        if (shield == null || amount <= 0.0f) return amount;
        float multiplier = CultivationShieldSpells.directShieldMultiplier(source);
        float absorbed = Math.min((amount - FateCombat.shieldPiercing(source, amount)) * multiplier, shield.remaining);
        shield.remaining -= absorbed;
        Vec3 impact = impactPoint(player, source, 1.25);
        shield.recordHit(impact, player.m_284548_().m_46467_());
        emitMirrorHit(player.m_284548_(), player, impact, shield.remaining / shield.max);
        if (shield.remaining <= 0.0f) {
            clearMirror(player, true);
        } else {
            PlayerShieldManager.set(player, MIRROR_SOURCE, shield.remaining, shield.max);
        }
        return Math.max(0.0f, amount - absorbed / multiplier);
    }

    private static float absorbSimple(ServerPlayer player, Map<UUID, ShieldState> pool, String source,
                                      DamageSource damageSource, float amount, Runnable onBreak,
                                      ParticleOptions particle) {
        ShieldState shield = pool.get(player.m_20148_());
        if (shield == null || amount <= 0f) return amount;
        float multiplier = CultivationShieldSpells.directShieldMultiplier(damageSource);
        float absorbed = Math.min(amount * multiplier, shield.remaining);
        shield.remaining -= absorbed;
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(particle, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    10, 0.75, 0.75, 0.75, 0.025);
        }
        if (shield.remaining <= 0f) {
            onBreak.run();
        } else {
            PlayerShieldManager.set(player, source, shield.remaining, shield.max);
        }
        return Math.max(0f, amount - absorbed / multiplier);
    }

    /**
     * Takes the largest of three values: 1.5 for a heavy attack (else 1), the direct projectile
     * multiplier, and 1.25 when the living attacker's main-hand item has an armor-breaking
     * restriction. Example: a normal swing with such a weapon and a projectile multiplier of 1
     * gives 1.25.
     */
    private static float shieldBreakingMultiplier(DamageSource source) {
        float multiplier = CombatStateManager.isHeavyAttack(source) ? 1.5f : 1.0f;
        multiplier = Math.max(multiplier, CultivationShieldSpells.directShieldMultiplier(source));
        if (source.m_7639_() instanceof LivingEntity attacker
                && WeaponRestrictionSystem.count(attacker.m_21205_(),
                WeaponRestrictionSystem.RestrictionType.ARMOR_BREAKING) > 0) {
            multiplier = Math.max(multiplier, 1.25f);
        }
        return multiplier;
    }

    /**
     * All projectile-specific multipliers used here come from DefensePiercingProjectile for the
     * given source.
     */
    private static float directShieldMultiplier(DamageSource source) {
        return DefensePiercingProjectile.shieldMultiplier(source);
    }

    /**
     * The modifier and display are cleared even when no state existed. Feedback and the final
     * break visual need both shattering and an actual removed state.
     */
    private static void clearEarth(ServerPlayer player, boolean shattering) {
        ShieldState removed = EARTH.remove(player.m_20148_());
        applyEarthSlow(player, false);
        PlayerShieldManager.clear(player, EARTH_SOURCE);
        if (shattering && removed != null) {
            CombatFeedbackEvents.shieldBreak(player, null, 40f);
            emitEarthFinalBreak(player.m_284548_(), player);
        }
    }

    /**
     * Same pattern as clearEarth, without a movement modifier.
     */
    private static void clearMirror(ServerPlayer player, boolean shattering) {
        ShieldState removed = MIRROR.remove(player.m_20148_());
        PlayerShieldManager.clear(player, MIRROR_SOURCE);
        if (shattering && removed != null) {
            CombatFeedbackEvents.shieldBreak(player, null, 40f);
            emitMirrorBreak(player.m_284548_(), player);
        }
    }

    /**
     * Returns before any side effect when wind is not active, so a repeated stop cannot start a
     * second cooldown.
     */
    private static void stopWind(ServerPlayer player, boolean startCooldown, boolean shattering) {
        if (WIND.remove(player.m_20148_()) == null) return;
        PlayerShieldManager.clear(player, WIND_SOURCE);
        if (shattering) {
            CombatFeedbackEvents.shieldBreak(player, null, 40f);
            emitWindBreak(player.m_284548_(), player);
        }
        if (startCooldown) {
            ModPayloads.ModPayloadsHandler.startExternalSpellCooldown(player, WIND_SOURCE);
        }
    }

    /**
     * Does nothing without a domain. Otherwise it resends the ribbon with a zero direction and a 0
     * where the active sends pass 10, and clears every viewer's display. Shattering adds feedback
     * worth 200, a 20-tick afterimage in the caster's current dimension, and collapseDomain's
     * burst.
     */
    private static void stopDomain(ServerPlayer caster, boolean startCooldown, boolean shattering) {
        DomainState state = DOMAINS.remove(caster.m_20148_());
        if (state == null) return;
        SpellRibbonPayload.send(caster.m_284548_(), "yuangang_hujie", caster.m_20182_(), Vec3.f_82478_,
                caster.m_19879_(), 0, 1.0f);
        clearDomainViewers(caster, state);
        if (shattering) {
            CombatFeedbackEvents.shieldBreak(caster, null, 200f);
            DOMAIN_AFTERIMAGES.put(caster.m_20148_(), new DomainAfterimage(domainCenter(caster), state.radius,
                    caster.m_284548_().m_46467_() + 20L, caster.m_284548_().m_46472_()));
            collapseDomain(caster, state);
        }
        if (startCooldown) {
            ModPayloads.ModPayloadsHandler.startExternalSpellCooldown(caster, "yuangang_hujie");
        }
    }

    /**
     * Fires when the blood shield breaks. Besides particles, every living, non-allied entity
     * within 4 blocks of the caster's box is pushed away horizontally at 1.10 with 0.25 upward,
     * takes 120 damage from a source built from the caster, and has its casting interrupted.
     */
    private static void bloodBurst(ServerPlayer caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = shieldCenter(caster);
        emitSphere(level, BLOOD_DARK, center, 0.42, 28, caster.f_19797_ * 0.12);
        emitBloodSphere(level, caster, 82, 2.15);
        for (int ring = 0; ring < 4; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? BLOOD_DARK : BLOOD_BRIGHT,
                    caster.m_20182_().m_82520_(0, 0.12 + ring * 0.05, 0), 1.10 + ring * 0.72,
                    24 + ring * 4, ring * 0.37);
        }
        level.m_8767_(ModParticles.METHOD_QI_BLOOD.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                110, 2.2, 0.75, 2.2, 0.22);
        level.m_8767_(BLOOD_DARK, center.f_82479_, center.f_82480_, center.f_82481_, 72, 1.8, 0.62, 1.8, 0.18);
        level.m_8767_(ParticleTypes.f_123798_, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(),
                24, 1.5, 0.8, 1.5, 0.18);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(4.0),
                entity -> entity != caster && entity.m_6084_() && !NpcProfile.areCombatAllies(caster, entity))) {
            Vec3 knockback = living.m_20182_().m_82546_(caster.m_20182_());
            // An entity straight above or below the caster has no horizontal offset to normalize,
            // so it is damaged but not pushed.
            if (knockback.m_165925_() > 1.0e-6) {
                knockback = new Vec3(knockback.f_82479_, 0.0, knockback.f_82481_).m_82541_().m_82490_(1.10);
                living.m_5997_(knockback.f_82479_, 0.25, knockback.f_82481_);
                living.f_19864_ = true;
            }
            living.m_6469_(caster.m_269291_().m_269104_(caster, caster), 120f);
            interrupt(living);
        }
    }

    /**
     * The burst reaches 2 blocks past the radius. Damage is 2.5% of capacity with a floor of 20,
     * so capacities of 2000, 3500 and 6000 deal 50, 87.5 and 150.
     */
    private static void collapseDomain(ServerPlayer caster, DomainState state) {
        ServerLevel level = caster.m_284548_();
        double reach = state.radius + 2.0;
        Vec3 center = domainCenter(caster);
        emitDomainSphere(level, caster, state, 120);
        emitSphere(level, DOMAIN_WHITE, center, state.radius * 0.92, 84, caster.f_19797_ * 0.045);
        for (int ring = 0; ring < 5; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? DOMAIN_WHITE : DOMAIN_BLUE,
                    caster.m_20182_().m_82520_(0, 0.1, 0), state.radius * (0.35 + ring * 0.22), 34 + ring * 7,
                    ring * 0.28);
        }
        level.m_8767_(ModParticles.METHOD_QI_NEUTRAL.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                420, state.radius * 0.82, state.radius * 0.62, state.radius * 0.82, 0.32);
        level.m_8767_(DOMAIN_WHITE, center.f_82479_, center.f_82480_, center.f_82481_, 180, state.radius * 0.72,
                state.radius * 0.54, state.radius * 0.72, 0.26);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 120,
                state.radius * 0.7, state.radius * 0.52, state.radius * 0.7, 0.22);
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123812_, caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_(),
                1, 0, 0, 0, 0);
        float minorDamage = Math.max(20f, state.max * 0.025f);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(reach),
                entity -> entity != caster && entity.m_6084_() && !isProtectedAlly(caster, entity))) {
            // The box query is square; this distance test to the domain center trims it to a
            // sphere of radius plus 2.
            if (living.m_20238_(domainCenter(caster)) > reach * reach) continue;
            Vec3 knockback = living.m_20182_().m_82546_(caster.m_20182_());
            if (knockback.m_165925_() > 1.0e-6) {
                knockback = new Vec3(knockback.f_82479_, 0.0, knockback.f_82481_).m_82541_().m_82490_(1.6);
                living.m_5997_(knockback.f_82479_, 0.35, knockback.f_82481_);
                living.f_19864_ = true;
            }
            living.m_6469_(caster.m_269291_().m_269104_(caster, caster), minorDamage);
            interrupt(living);
        }
    }

    /**
     * Cancels spell preparation for players and ends an NPC's current cast; other entities are
     * only hit.
     */
    private static void interrupt(LivingEntity living) {
        if (living instanceof ServerPlayer enemy) {
            CombatStateManager.cancelSpellPreparation(enemy);
        }
        if (living instanceof CultivationNpc enemyNpc) {
            enemyNpc.endNpcCast();
        }
    }

    /**
     * Idempotent toggle of a 5% multiply-total slow, found by id through AttributeBridge. A player
     * without the movement attribute is left alone.
     */
    private static void applyEarthSlow(ServerPlayer player, boolean active) {
        AttributeInstance movement = player.m_21051_(Attributes.f_22279_);
        if (movement == null) return;
        AttributeModifier existing = AttributeBridge.getModifier(movement, EARTH_SLOW);
        if (active && existing == null) {
            movement.m_22118_(AttributeBridge.modifier(EARTH_SLOW, -0.05,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!active && existing != null) {
            AttributeBridge.removeModifier(movement, EARTH_SLOW);
        }
    }

    /**
     * Tier fields are activation cost, upkeep per 20 ticks, capacity and radius in blocks. Any
     * stage other than the first two gets the largest tier.
     */
    private static DomainStats domainStats(ServerPlayer player) {
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(ModAttachments.getData(player)
                .cultivationLevel());
        // Early stage, middle stage, then every later stage.
        if ("\u524d\u671f".equals(level.stage())) {
            return new DomainStats(3000, 180, 2000f, 6.0);
        }
        if ("\u4e2d\u671f".equals(level.stage())) {
            return new DomainStats(5000, 300, 3500f, 7.0);
        }
        return new DomainStats(7500, 500, 6000f, 8.0);
    }

    /**
     * Requires the same level object, and compares squared distances from the target's mid-height
     * to the domain center.
     */
    private static boolean insideDomain(ServerPlayer caster, LivingEntity target, DomainState state) {
        return caster.m_9236_() == target.m_9236_()
                && target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82557_(domainCenter(caster))
                <= state.radius * state.radius;
    }

    private static boolean isProtectedAlly(LivingEntity caster, LivingEntity target) {
        return NpcProfile.areCombatAllies(caster, target);
    }

    /**
     * A hit whose resolved attacker is an ally of the caster passes the domain untouched. An
     * attacker that cannot be resolved counts as hostile.
     */
    private static boolean isFriendlySource(ServerPlayer caster, DamageSource source) {
        LivingEntity attacker = NpcProfile.damageAttacker(source);
        return attacker != null && isProtectedAlly(caster, attacker);
    }

    /**
     * These projectiles are never mirrored but get the best odds against wind.
     */
    private static boolean isPhysicalProjectile(Projectile projectile) {
        return projectile instanceof AbstractArrow
                || projectile instanceof ThrowingKnifeEntity
                || projectile instanceof FlyingNeedleEntity
                || projectile instanceof FlyingSwordEntity
                || projectile instanceof CrimsonDragonScaleProjectileEntity;
    }

    /**
     * Never deflected by wind and slowed only to 75% by a domain; the mirror still reflects them.
     */
    private static boolean isStrongProjectile(Projectile projectile) {
        return projectile instanceof FireballProjectileEntity
                || projectile instanceof FireballTalismanProjectileEntity
                || projectile instanceof LightBeamProjectileEntity
                || projectile instanceof LightningProjectileEntity
                || projectile instanceof StarfallProjectileEntity
                || projectile instanceof JinmangChuanshaProjectileEntity;
    }

    /**
     * A projectile with no owner counts as an enemy, and so does one owned by a non-living entity.
     */
    private static boolean isEnemyProjectile(ServerPlayer caster, Projectile projectile) {
        Entity owner = projectile.m_19749_();
        return owner != caster && !(owner instanceof LivingEntity living
                && NpcProfile.areCombatAllies(caster, living));
    }

    private static boolean isReflectableSpellProjectile(Projectile projectile) {
        // Physical projectiles are left to the wind deflection; the mirror only
        // reflects spell projectiles.
        return !isPhysicalProjectile(projectile);
    }

    /**
     * All three must hold: a stored reflector UUID, that it equals this caster, and fewer than 10
     * ticks since the stored tick.
     */
    private static boolean recentlyReflectedBy(Projectile projectile, ServerPlayer caster, long now) {
        return projectile.getPersistentData().m_128403_(MIRROR_LAST_REFLECTOR)
                && projectile.getPersistentData().m_128342_(MIRROR_LAST_REFLECTOR).equals(caster.m_20148_())
                && now - projectile.getPersistentData().m_128454_(MIRROR_LAST_REFLECT_TICK) < 10L;
    }

    /**
     * Aims at the center of the original owner's box when that owner exists and is alive, and
     * straight back otherwise. Speed keeps the incoming magnitude with a floor of 0.2. The
     * projectile is moved 2 blocks out from the shield center along the new direction, outside the
     * 1.75 catch sphere, and ownership passes to the caster.
     */
    private static void reflectProjectile(Projectile projectile, ServerPlayer caster, long now, Vec3 incomingVelocity) {
        Entity oldOwner = projectile.m_19749_();
        double speed = Math.max(0.2, incomingVelocity.m_82553_());
        Vec3 direction = oldOwner == null || !oldOwner.m_6084_()
                ? incomingVelocity.m_82541_().m_82490_(-1.0)
                : oldOwner.m_20191_().m_82399_().m_82546_(shieldCenter(caster)).m_82541_();
        Vec3 origin = shieldCenter(caster).m_82549_(direction.m_82490_(2.0));
        projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        projectile.m_5602_(caster);
        projectile.getPersistentData().m_128473_(NPC_OWNED_AT_LAUNCH);
        projectile.m_20256_(direction.m_82490_(speed));
        projectile.f_19864_ = true;
        // Multiplies onto any earlier scale, so repeated reflections compound: 1.0, 0.80, 0.64.
        float previousScale = projectile.getPersistentData().m_128441_(MIRROR_DAMAGE_SCALE)
                ? projectile.getPersistentData().m_128457_(MIRROR_DAMAGE_SCALE)
                : 1.0f;
        projectile.getPersistentData().m_128350_(MIRROR_DAMAGE_SCALE, previousScale * 0.80f);
        // recentlyReflectedBy reads these two values to stop this caster from catching the
        // projectile again right away.
        projectile.getPersistentData().m_128362_(MIRROR_LAST_REFLECTOR, caster.m_20148_());
        projectile.getPersistentData().m_128356_(MIRROR_LAST_REFLECT_TICK, now);
    }

    /**
     * Pushes the projectile off the wind sphere. The outward direction from body center is blended
     * equally with a horizontal tangent tilted 0.15 upward, on a random side, giving a path
     * roughly 45 degrees off the radial. It is placed 2.1 from center, just outside the 1.90
     * detection sphere, and keeps 90% of its speed with a floor of 0.15.
     */
    private static void deflectProjectile(Projectile projectile, ServerPlayer caster) {
        Vec3 center = shieldCenter(caster);
        Vec3 away = projectile.m_20182_().m_82546_(center);
        // A projectile exactly at the center has no outward direction, so its reversed velocity is
        // used instead.
        if (away.m_82556_() < 1.0e-6) away = projectile.m_20184_().m_82490_(-1.0);
        away = away.m_82541_();
        Vec3 tangent = new Vec3(-away.f_82481_, 0.15, away.f_82479_).m_82541_();
        if (caster.m_217043_().m_188499_()) tangent = tangent.m_82490_(-1.0);
        double speed = Math.max(0.15, projectile.m_20184_().m_82553_());
        Vec3 deflected = away.m_82490_(0.70).m_82549_(tangent.m_82490_(0.70)).m_82541_();
        Vec3 position = center.m_82549_(deflected.m_82490_(2.1));
        projectile.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        projectile.m_20256_(deflected.m_82490_(speed * 0.90));
        projectile.f_19864_ = true;
    }

    /**
     * Tests only the coming step: the point closest to the center on the segment from position to
     * position plus velocity is compared with the radius, and a projectile already inside also
     * counts. Moving away or standing still gives false. Example with radius 1.75 at the origin:
     * from z=-3 moving 1 per step, the closest point is z=-2 (squared distance 4 > 3.06), so
     * false; one step later it reaches z=-1 and returns true.
     */
    private static boolean willEnterSphere(Vec3 position, Vec3 velocity, Vec3 center, double radius) {
        double speedSqr = velocity.m_82556_();
        if (speedSqr < 1.0e-8 || velocity.m_82526_(center.m_82546_(position)) <= 0.0) return false;
        double ratio = Mth.m_14008_(center.m_82546_(position).m_82526_(velocity) / speedSqr, 0.0, 1.0);
        Vec3 closest = position.m_82549_(velocity.m_82490_(ratio));
        return closest.m_82557_(center) <= radius * radius || position.m_82557_(center) <= radius * radius;
    }

    /**
     * Personal shield spheres sit at 52% of the entity's height; domains use a fixed one block
     * above the feet instead.
     */
    private static Vec3 shieldCenter(LivingEntity living) {
        return living.m_20182_().m_82520_(0, living.m_20206_() * 0.52, 0);
    }

    private static Vec3 domainCenter(LivingEntity living) {
        return living.m_20182_().m_82520_(0, 1.0, 0);
    }

    /**
     * Thresholds are absolute points sized for the 100-point earth capacity: above 66 is three
     * plates, above 33 two, above 0 one.
     */
    private static int plateCount(float remaining) {
        if (remaining <= 0f) return 0;
        if (remaining <= 33f) return 1;
        if (remaining <= 66f) return 2;
        return 3;
    }

    /**
     * Reads the plate count from outside the class, giving 0 when the player has no earth shield.
     */
    public static int xuanyanPlateCount(UUID playerId) {
        ShieldState state = EARTH.get(playerId);
        return state == null ? 0 : plateCount(state.remaining);
    }

    /**
     * The source point is the damage source position, else the direct entity's box center, else a
     * point one look-vector behind the body center. sphereImpact then projects it onto the shield
     * sphere of the given radius.
     */
    private static Vec3 impactPoint(LivingEntity living, DamageSource source, double radius) {
        Vec3 point = source.m_7270_();
        if (point == null && source.m_7640_() != null) {
            point = source.m_7640_().m_20191_().m_82399_();
        }
        if (point == null) {
            point = shieldCenter(living).m_82546_(living.m_20154_());
        }
        return sphereImpact(living, point, radius);
    }

    /**
     * Same fallback chain, projected onto the domain sphere around the caster. The protected
     * target's box center is the last fallback, and the target's look direction is used when the
     * point coincides with the center.
     */
    private static Vec3 domainImpactPoint(ServerPlayer caster, LivingEntity protectedTarget, DamageSource source,
                                          double radius) {
        Vec3 center = domainCenter(caster);
        Vec3 point = source.m_7270_();
        if (point == null && source.m_7640_() != null) {
            point = source.m_7640_().m_20191_().m_82399_();
        }
        if (point == null) {
            point = protectedTarget.m_20191_().m_82399_();
        }
        Vec3 direction = point.m_82546_(center);
        if (direction.m_82556_() < 1.0e-6) direction = protectedTarget.m_20154_();
        return center.m_82549_(direction.m_82541_().m_82490_(radius));
    }

    /**
     * Gives the point on the sphere around the body center in the direction of source; when source
     * is the center itself, the look vector supplies the direction.
     */
    private static Vec3 sphereImpact(LivingEntity living, Vec3 source, double radius) {
        Vec3 center = shieldCenter(living);
        Vec3 direction = source.m_82546_(center);
        if (direction.m_82556_() < 1.0e-6) direction = living.m_20154_();
        return center.m_82549_(direction.m_82541_().m_82490_(radius));
    }

    private static void emitEarthCast(ServerLevel level, ServerPlayer player) {
        Vec3 base = player.m_20182_().m_82520_(0, 0.08, 0);
        for (int ring = 0; ring < 3; ring++) {
            emitHorizontalRing(level, ring == 1 ? EARTH_GOLD : ModParticles.METHOD_QI_EARTH.get(),
                    base, 0.65 + ring * 0.42, 14 + ring * 4, ring * 0.45);
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                player.m_20185_(), player.m_20186_() + 0.15, player.m_20189_(), 24, 1.15, 0.08, 1.15, 0.22);
        // Three spirals 120 degrees apart, each climbing 0.15 and narrowing 0.025 per point over
        // 13 points, with every third point gold.
        for (int stream = 0; stream < 3; stream++) {
            for (int point = 0; point < 13; point++) {
                double angle = stream * Math.PI * 2.0 / 3.0 + point * 0.58;
                double radius = 0.95 - point * 0.025;
                Vec3 at = player.m_20182_().m_82520_(Math.cos(angle) * radius, 0.12 + point * 0.15, Math.sin(angle) * radius);
                point(level, point % 3 == 0 ? EARTH_GOLD : ModParticles.METHOD_QI_EARTH.get(), at);
            }
        }
    }

    /**
     * visualCenter chases the body center by 32% per draw and snaps to it when more than 4 blocks
     * away (squared 16), so a teleport does not leave the plates trailing. One remaining plate
     * spins at 0.115 rad per tick; more plates spin at 0.045.
     */
    private static void emitEarthShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 actualCenter = shieldCenter(player);
        state.visualCenter = state.visualCenter.m_82557_(actualCenter) > 16.0
                ? actualCenter
                : state.visualCenter.m_165921_(actualCenter, 0.32);
        int plates = plateCount(state.remaining);
        double spin = (now - state.startedAt) * (plates == 1 ? 0.115 : 0.045);
        boolean recentImpact = now - state.lastHitAt <= 12L;
        for (int plate = 0; plate < plates; plate++) {
            double a = spin + plate * Math.PI * 2.0 / Math.max(1, plates);
            Vec3 normal = new Vec3(Math.cos(a), 0, Math.sin(a));
            // For 12 ticks after a hit, the first plate turns to face the horizontal direction of
            // the impact.
            if (recentImpact && plate == 0) {
                Vec3 rawImpactNormal = state.lastHit.m_82546_(state.visualCenter);
                Vec3 impactNormal = new Vec3(rawImpactNormal.f_82479_, 0, rawImpactNormal.f_82481_);
                if (impactNormal.m_82556_() > 1.0e-5) normal = impactNormal.m_82541_();
            }
            Vec3 tangent = new Vec3(-normal.f_82481_, 0, normal.f_82479_);
            // Each plate tilts by (plate - 1) * 0.22, so plate 1 stands upright and plates 0 and 2
            // lean in opposite directions.
            double vertical = plates == 1 ? 0.0 : (plate - 1) * 0.22;
            Vec3 up = new Vec3(normal.f_82479_ * vertical, 1.0, normal.f_82481_ * vertical).m_82541_();
            Vec3 plateCenter = state.visualCenter.m_82549_(normal.m_82490_(1.16))
                    .m_82520_(0, plate == 1 ? 0.12 : (plate == 2 ? -0.08 : 0.0), 0);
            for (int x = -3; x <= 3; x++) {
                for (int y = -3; y <= 3; y++) {
                    // Keeps cells with |x|+|y| at most 5 on the 7x7 grid, and only one
                    // checkerboard colour that flips with the tick counter, halving the particles
                    // and making the plate shimmer.
                    if (Math.abs(x) + Math.abs(y) > 5 || ((x + y + player.f_19797_) & 1) != 0) continue;
                    Vec3 shell = plateCenter.m_82549_(tangent.m_82490_(x * 0.14)).m_82549_(up.m_82490_(y * 0.18));
                    point(level, ModParticles.METHOD_QI_EARTH.get(), shell);
                    if ((x == 0 || y == 0) && (x + y + plate) % 3 == 0) {
                        point(level, EARTH_GOLD, shell.m_82549_(normal.m_82490_(0.018)));
                    }
                }
            }
            // Cracks grow as the shield drains: 2 at two thirds or more, 4 from 0.34 up to that, 8
            // below 0.34.
            int crackCount = state.ratio() < 0.34f ? 8 : state.ratio() < 0.67f ? 4 : 2;
            for (int crack = 0; crack < crackCount; crack++) {
                double offset = (crack - crackCount * 0.5) * 0.095;
                Vec3 crackPoint = plateCenter.m_82549_(tangent.m_82490_(offset))
                        .m_82549_(up.m_82490_(Math.sin(crack * 1.7) * 0.34));
                point(level, EARTH_GOLD, crackPoint);
            }
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50069_.m_49966_()),
                    plateCenter.f_82479_, plateCenter.f_82480_ - 0.45, plateCenter.f_82481_,
                    plates == 1 ? 4 : 2, 0.36, 0.05, 0.36, 0.015);
        }
    }

    /**
     * Hit flash on the shield surface; more stone debris appears once less than 35% of capacity is
     * left.
     */
    private static void emitEarthHit(ServerLevel level, ServerPlayer player, Vec3 hit, float ratio) {
        Vec3 normal = hit.m_82546_(shieldCenter(player));
        emitOrientedRing(level, EARTH_GOLD, hit, normal, 0.34, 12);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                hit.f_82479_, hit.f_82480_, hit.f_82481_, ratio < 0.35f ? 13 : 7, 0.22, 0.25, 0.22, 0.12);
        level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), hit.f_82479_, hit.f_82480_, hit.f_82481_,
                8, 0.20, 0.20, 0.20, 0.06);
    }

    private static void emitEarthPlateBreak(ServerLevel level, ServerPlayer player, Vec3 hit,
                                            int brokenPlates, float ratio) {
        emitEarthHit(level, player, hit, ratio);
        emitEarthShatter(level, hit, 24 * Math.max(1, brokenPlates));
        emitOrientedRing(level, ModParticles.METHOD_QI_EARTH.get(), hit,
                hit.m_82546_(shieldCenter(player)), 0.68, 18);
    }

    /**
     * Final shatter at the body center, used only when the earth shield breaks through damage.
     */
    private static void emitEarthFinalBreak(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        emitEarthShatter(level, center, 62);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50069_.m_49966_()),
                center.f_82479_, center.f_82480_, center.f_82481_, 36, 1.25, 0.85, 1.25, 0.12);
        level.m_8767_(EARTH_GOLD, center.f_82479_, center.f_82480_, center.f_82481_, 42, 1.10, 0.80, 1.10, 0.08);
    }

    private static void emitWindCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        level.m_8767_(ModParticles.METHOD_QI_WIND.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                34, 1.0, 0.9, 1.0, 0.10);
        for (int ring = 0; ring < 5; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? WIND_PALE : ModParticles.METHOD_QI_WIND.get(),
                    center.m_82520_(0, (ring - 2) * 0.27, 0), 0.75 + ring * 0.09, 17, ring * 0.70);
        }
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                5, 0.55, 0.65, 0.55, 0.05);
    }

    /**
     * Below 25% capacity the shell thins to 7 points and is skipped on game ticks divisible by 4,
     * and the streams drop to 3 with some skipped, so a weak shield flickers.
     */
    private static void emitWindShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 center = shieldCenter(player);
        float ratio = state.ratio();
        int density = ratio < 0.25f ? 7 : 12;
        if (ratio < 0.25f && (now & 3L) == 0L) density = 0;
        if (density > 0) emitSphere(level, WIND_PALE, center, 1.28, density, now * 0.075);
        int streams = ratio < 0.25f ? 3 : 5;
        for (int stream = 0; stream < streams; stream++) {
            if (ratio < 0.25f && (now / 2L + stream) % 4L == 0L) continue;
            for (int point = 0; point < 5; point++) {
                // Each stream orbits at a slightly different angular speed, so the streams drift
                // against each other.
                double angle = now * (0.16 + stream * 0.008) + stream * Math.PI * 2.0 / streams + point * 0.28;
                double y = center.f_82480_ - 0.68 + ((point + stream * 2) % 6) * 0.27;
                double radius = 1.02 + 0.10 * Math.sin(now * 0.08 + stream);
                Vec3 at = new Vec3(center.f_82479_ + Math.cos(angle) * radius, y,
                        center.f_82481_ + Math.sin(angle) * radius);
                point(level, point == 2 ? WIND_PALE : ModParticles.METHOD_QI_WIND.get(), at);
            }
        }
        if (now % 6L == 0L) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50050_.m_49966_()),
                    center.f_82479_, center.f_82480_, center.f_82481_, 2, 1.05, 0.65, 1.05, 0.08);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50493_.m_49966_()),
                    center.f_82479_, center.f_82480_, center.f_82481_, 2, 1.15, 0.45, 1.15, 0.09);
        }
    }

    private static void emitWindHit(ServerLevel level, ServerPlayer player, Vec3 hit,
                                    boolean projectile, float ratio) {
        Vec3 normal = hit.m_82546_(shieldCenter(player));
        // Projectile hits get a tighter ring with more points, melee hits a wider one.
        emitOrientedRing(level, WIND_PALE, hit, normal, projectile ? 0.48 : 0.64, projectile ? 15 : 10);
        emitCrescent(level, ModParticles.METHOD_QI_WIND.get(), hit, normal, 0.72, 12);
        level.m_8767_(projectile ? ParticleTypes.f_123796_ : ParticleTypes.f_123759_,
                hit.f_82479_, hit.f_82480_, hit.f_82481_, projectile ? 4 : 9, 0.24, 0.22, 0.24, 0.08);
        if (ratio < 0.25f) {
            level.m_8767_(WIND_PALE, hit.f_82479_, hit.f_82480_, hit.f_82481_, 12, 0.48, 0.42, 0.48, 0.10);
        }
    }

    private static void emitWindDeflection(ServerLevel level, ServerPlayer player, Vec3 impactPoint,
                                           Vec3 incoming, Vec3 outgoing) {
        // Zero vectors fall back to the look direction and its reverse, so the curve is always
        // defined.
        Vec3 inDirection = incoming.m_82556_() < 1.0e-6 ? player.m_20154_() : incoming.m_82541_();
        Vec3 outDirection = outgoing.m_82556_() < 1.0e-6 ? inDirection.m_82490_(-1.0) : outgoing.m_82541_();
        Vec3 start = impactPoint.m_82546_(inDirection.m_82490_(1.35));
        Vec3 end = impactPoint.m_82549_(outDirection.m_82490_(1.55));
        Vec3 control = impactPoint.m_82549_(new Vec3(-inDirection.f_82481_, 0.18, inDirection.f_82479_)
                .m_82541_().m_82490_(0.48));
        emitBezier(level, ModParticles.METHOD_QI_WIND.get(), start, control, end, 13);
        emitBezier(level, WIND_PALE, start, impactPoint, end, 9);
        emitOrientedRing(level, WIND_PALE, impactPoint, incoming, 0.42, 13);
        level.m_8767_(ParticleTypes.f_123796_, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_,
                3, 0.18, 0.18, 0.18, 0.03);
    }

    private static void emitWindBreak(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        for (int ring = 0; ring < 4; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? WIND_PALE : ModParticles.METHOD_QI_WIND.get(),
                    center.m_82520_(0, (ring - 1.5) * 0.33, 0), 1.25 + ring * 0.32, 22, ring * 0.50);
        }
        emitWindBurst(level, player, 54);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50493_.m_49966_()),
                center.f_82479_, center.f_82480_, center.f_82481_, 28, 1.8, 0.35, 1.8, 0.18);
    }

    private static void emitBloodCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        level.m_8767_(BLOOD_DARK, center.f_82479_, center.f_82480_, center.f_82481_, 36, 0.45, 0.85, 0.45, 0.05);
        level.m_8767_(ModParticles.METHOD_QI_BLOOD.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                46, 0.68, 0.90, 0.68, 0.07);
        Vec3 chest = player.m_20182_().m_82520_(0, player.m_20206_() * 0.64, 0);
        emitLine(level, BLOOD_BRIGHT, chest.m_82520_(-0.28, 0, 0), chest.m_82520_(0.28, 0, 0), 0.08);
        emitLine(level, BLOOD_BRIGHT, chest.m_82520_(0, -0.42, 0), chest.m_82520_(0, 0.45, 0), 0.09);
        emitBloodSphere(level, player, 28, 1.10);
    }

    /**
     * Density and vein count follow current health, not shield capacity. Below 35% capacity a leak
     * appears at the last hit point, and below 20% health a pulsing shell shows on 3 of every 12
     * game ticks.
     */
    private static void emitBloodShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 center = shieldCenter(player);
        float health = player.m_21223_() / Math.max(1f, player.m_21233_());
        float shieldRatio = state.ratio();
        int density = health < 0.20f ? 25 : health < 0.40f ? 20 : 15;
        emitSphere(level, health < 0.40f ? BLOOD_DARK : ModParticles.METHOD_QI_BLOOD.get(),
                center, 1.07, density, now * 0.09);
        int veins = health < 0.40f ? 4 : 2;
        for (int vein = 0; vein < veins; vein++) {
            double angle = now * (0.04 + vein * 0.008) + vein * 2.10;
            Vec3 a = center.m_82520_(Math.cos(angle) * 1.02, -0.65 + vein * 0.34, Math.sin(angle) * 1.02);
            Vec3 b = center.m_82520_(Math.cos(angle + 0.65) * 1.02, 0.52 - vein * 0.12,
                    Math.sin(angle + 0.65) * 1.02);
            emitLine(level, vein % 2 == 0 ? BLOOD_BRIGHT : BLOOD_DARK, a, b, 0.24);
        }
        if (shieldRatio < 0.35f) {
            // lastHitAt still at Long.MIN_VALUE means the shield was never hit, so a fixed point
            // on the +x side is used.
            Vec3 leak = state.lastHitAt == Long.MIN_VALUE ? center.m_82520_(1.05, 0, 0) : state.lastHit;
            level.m_8767_(BLOOD_BRIGHT, leak.f_82479_, leak.f_82480_, leak.f_82481_, 5, 0.22, 0.30, 0.22, 0.08);
        }
        if (health < 0.20f && now % 12L < 3L) {
            emitSphere(level, BLOOD_BRIGHT, center, 1.22, 22, now * 0.12);
            level.m_8767_(ModParticles.METHOD_QI_BLOOD.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                    10, 0.75, 0.65, 0.75, 0.08);
        }
    }

    private static void emitBloodHit(ServerLevel level, ServerPlayer player, Vec3 hit, float ratio) {
        Vec3 normal = hit.m_82546_(shieldCenter(player));
        emitOrientedRing(level, BLOOD_BRIGHT, hit, normal, 0.46, 15);
        level.m_8767_(ModParticles.METHOD_QI_BLOOD.get(), hit.f_82479_, hit.f_82480_, hit.f_82481_,
                16, 0.42, 0.34, 0.42, 0.12);
        level.m_8767_(BLOOD_DARK, hit.f_82479_, hit.f_82480_, hit.f_82481_, ratio < 0.35f ? 18 : 9,
                0.35, 0.30, 0.35, 0.08);
    }

    private static void emitMirrorCast(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        Vec3 previous = null;
        // Twelve points on a ring that bobs up and down twice per turn, joined by gold lines into
        // a closed-looking band.
        for (int fragment = 0; fragment < 12; fragment++) {
            double angle = fragment * Math.PI * 2.0 / 12.0;
            Vec3 point = center.m_82520_(Math.cos(angle) * 1.28, Math.sin(angle * 2.0) * 0.58, Math.sin(angle) * 1.28);
            level.m_8767_(fragment % 2 == 0 ? MIRROR_WHITE : ModParticles.METHOD_QI_YANG.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_, 3, 0.08, 0.08, 0.08, 0.025);
            if (previous != null) emitLine(level, MIRROR_GOLD, previous, point, 0.20);
            previous = point;
        }
        emitSphere(level, MIRROR_WHITE, center, 1.24, 34, player.f_19797_ * 0.04);
    }

    private static void emitMirrorShield(ServerLevel level, ServerPlayer player, ShieldState state, long now) {
        Vec3 center = shieldCenter(player);
        float ratio = state.ratio();
        int fragments = ratio < 0.25f ? 8 : 13;
        if (ratio >= 0.25f || now % 6L != 0L) {
            emitSphere(level, MIRROR_WHITE, center, 1.25, fragments, now * 0.035);
        }
        for (int fragment = 0; fragment < 5; fragment++) {
            double angle = now * 0.035 + fragment * Math.PI * 2.0 / 5.0;
            Vec3 point = center.m_82520_(Math.cos(angle) * 1.42, Math.sin(angle * 1.7 + fragment) * 0.66,
                    Math.sin(angle) * 1.42);
            point(level, fragment % 2 == 0 ? MIRROR_GOLD : ModParticles.METHOD_QI_YANG.get(), point);
        }
        // Cracks grow with lost capacity, (1 - ratio) * 9 truncated and capped at 7: half capacity
        // gives 4 cracks, 10% gives 8 capped to 7.
        int damageCracks = Math.min(7, Math.max(0, (int) ((1f - ratio) * 9f)));
        // Cracks radiate from the last hit, or from a fixed point on the +x side when the mirror
        // was never hit.
        Vec3 activeCrack = state.lastHitAt == Long.MIN_VALUE ? center.m_82520_(1.24, 0, 0) : state.lastHit;
        Vec3 outward = activeCrack.m_82546_(center);
        Vec3[] basis = planeBasis(outward);
        for (int crack = 0; crack < damageCracks; crack++) {
            double angle = crack * 2.399 + now * 0.006;
            Vec3 end = activeCrack.m_82549_(basis[0].m_82490_(Math.cos(angle) * (0.22 + crack * 0.025)))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle) * (0.22 + crack * 0.025)));
            emitLine(level, crack % 2 == 0 ? MIRROR_WHITE : MIRROR_GOLD, activeCrack, end, 0.10);
        }
        if (ratio < 0.25f && (now & 3L) == 0L) {
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                    7, 1.15, 0.8, 1.15, 0.03);
        }
    }

    private static void emitMirrorHit(ServerLevel level, ServerPlayer player, Vec3 hit, float ratio) {
        Vec3 normal = hit.m_82546_(shieldCenter(player));
        emitOrientedRing(level, MIRROR_WHITE, hit, normal, 0.48, 16);
        emitOrientedRing(level, MIRROR_GOLD, hit, normal, 0.25, 10);
        Vec3[] basis = planeBasis(normal);
        // Four cracks normally and seven below 35% capacity, all spaced by a seventh of a turn.
        for (int crack = 0; crack < (ratio < 0.35f ? 7 : 4); crack++) {
            double angle = crack * Math.PI * 2.0 / 7.0;
            Vec3 end = hit.m_82549_(basis[0].m_82490_(Math.cos(angle) * 0.52))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle) * 0.52));
            emitLine(level, MIRROR_WHITE, hit, end, 0.11);
        }
    }

    /**
     * Marks the catch with the reflection symbol on the side facing the projectile.
     */
    private static void emitMirrorReflectionStart(ServerLevel level, ServerPlayer caster, Vec3 projectilePosition) {
        Vec3 normal = projectilePosition.m_82546_(shieldCenter(caster));
        emitReflectionSymbol(level, projectilePosition, normal, false);
        level.m_8767_(ParticleTypes.f_123747_, projectilePosition.f_82479_, projectilePosition.f_82480_,
                projectilePosition.f_82481_, 1, 0, 0, 0, 0);
    }

    private static void emitMirrorSuspension(ServerLevel level, ServerPlayer caster, Vec3 projectilePosition) {
        emitOrientedRing(level, MIRROR_WHITE, projectilePosition,
                projectilePosition.m_82546_(shieldCenter(caster)), 0.24, 8);
    }

    /**
     * Adds a trail from the released projectile to its original owner when that owner can still be
     * found in the level.
     */
    private static void emitMirrorReflectionSuccess(ServerLevel level, ServerPlayer caster, Vec3 projectilePosition,
                                                    UUID originalOwnerId) {
        level.m_8767_(ParticleTypes.f_123747_, projectilePosition.f_82479_, projectilePosition.f_82480_,
                projectilePosition.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ModParticles.METHOD_QI_YANG.get(), projectilePosition.f_82479_, projectilePosition.f_82480_,
                projectilePosition.f_82481_, 34, 0.55, 0.55, 0.55, 0.13);
        level.m_8767_(MIRROR_GOLD, projectilePosition.f_82479_, projectilePosition.f_82480_,
                projectilePosition.f_82481_, 20, 0.42, 0.42, 0.42, 0.10);
        if (originalOwnerId != null) {
            Entity owner = level.m_8791_(originalOwnerId);
            if (owner != null) {
                emitLine(level, MIRROR_WHITE, projectilePosition, owner.m_20191_().m_82399_(), 0.42);
            }
        }
    }

    private static void emitMirrorReflectionFailure(ServerLevel level, ServerPlayer caster, Vec3 projectilePosition) {
        Vec3 normal = projectilePosition.m_82546_(shieldCenter(caster));
        emitReflectionSymbol(level, projectilePosition, normal, true);
        level.m_8767_(MIRROR_WHITE, projectilePosition.f_82479_, projectilePosition.f_82480_,
                projectilePosition.f_82481_, 24, 0.45, 0.45, 0.45, 0.11);
    }

    private static void emitMirrorBreak(ServerLevel level, ServerPlayer player) {
        Vec3 center = shieldCenter(player);
        emitSphere(level, MIRROR_WHITE, center, 1.25, 54, player.f_19797_ * 0.04);
        level.m_8767_(ModParticles.METHOD_QI_YANG.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                180, 1.45, 1.15, 1.45, 0.18);
        level.m_8767_(MIRROR_GOLD, center.f_82479_, center.f_82480_, center.f_82481_, 96, 1.25, 1.0, 1.25, 0.14);
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        for (int ring = 0; ring < 3; ring++) {
            emitHorizontalRing(level, MIRROR_WHITE, center, 0.80 + ring * 0.55, 22, ring * 0.35);
        }
    }

    /**
     * The failed version uses white, fewer ring points, and skips the even rays, leaving 3 of 6.
     */
    private static void emitReflectionSymbol(ServerLevel level, Vec3 center, Vec3 normal, boolean failed) {
        emitOrientedRing(level, failed ? MIRROR_WHITE : MIRROR_GOLD, center, normal, 0.52, failed ? 11 : 18);
        emitOrientedRing(level, MIRROR_WHITE, center, normal, 0.27, 12);
        Vec3[] basis = planeBasis(normal);
        for (int ray = 0; ray < 6; ray++) {
            if (failed && ray % 2 == 0) continue;
            double angle = ray * Math.PI / 3.0;
            Vec3 end = center.m_82549_(basis[0].m_82490_(Math.cos(angle) * 0.65))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle) * 0.65));
            emitLine(level, failed ? MIRROR_WHITE : MIRROR_GOLD, center, end, 0.14);
        }
    }

    /**
     * The ribbon carries the radius as its float argument. The floor rings sit at quarter steps of
     * the radius, and three nested shells at thirds.
     */
    private static void emitDomainCast(ServerLevel level, ServerPlayer caster, DomainState state) {
        Vec3 center = domainCenter(caster);
        SpellRibbonPayload.send(level, "yuangang_hujie", center, new Vec3(0, 0, 1), caster.m_19879_(), 10,
                (float) state.radius);
        level.m_8767_(ModParticles.METHOD_QI_NEUTRAL.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                72, 0.8, 1.25, 0.8, 0.16);
        level.m_8767_(DOMAIN_WHITE, center.f_82479_, center.f_82480_ + 1.6, center.f_82481_, 38, 0.18, 1.8, 0.18, 0.08);
        for (int ring = 1; ring <= 4; ring++) {
            emitHorizontalRing(level, ring % 2 == 0 ? DOMAIN_BLUE : DOMAIN_WHITE,
                    caster.m_20182_().m_82520_(0, 0.08, 0), state.radius * ring / 4.0, 18 + ring * 5, ring * 0.42);
        }
        for (int shell = 1; shell <= 3; shell++) {
            emitSphere(level, shell == 3 ? DOMAIN_WHITE : ModParticles.METHOD_QI_NEUTRAL.get(),
                    center, state.radius * shell / 3.0, 20 + shell * 7, shell * 0.55);
        }
    }

    /**
     * The ribbon is resent on every draw.
     */
    private static void emitDomainShield(ServerLevel level, ServerPlayer caster, DomainState state, long now) {
        Vec3 center = domainCenter(caster);
        SpellRibbonPayload.send(level, "yuangang_hujie", center, new Vec3(0, 0, 1), caster.m_19879_(), 10,
                (float) state.radius);
        float ratio = state.ratio();
        emitDomainSphere(level, caster, state, ratio < 0.15f ? 38 : 24);
        emitHorizontalRing(level, ratio < 0.15f ? DOMAIN_WHITE : DOMAIN_BLUE,
                caster.m_20182_().m_82520_(0, 0.07, 0), state.radius, 32, now * 0.025);
        // The latitude ring sweeps between plus and minus 62% of the radius, and its own radius
        // follows the sphere so it stays on the surface: radius 6 at latitude 3 gives about 5.20.
        double latitude = Math.sin(now * 0.035) * state.radius * 0.62;
        double latitudeRadius = Math.sqrt(Math.max(0.0, state.radius * state.radius - latitude * latitude));
        emitHorizontalRing(level, DOMAIN_BLUE, center.m_82520_(0, latitude, 0), latitudeRadius, 22, -now * 0.03);
        level.m_8767_(ModParticles.METHOD_QI_NEUTRAL.get(), center.f_82479_, caster.m_20186_() + 0.2, center.f_82481_,
                8, state.radius * 0.62, 0.08, state.radius * 0.62, 0.04);
        // No cracks above 0.7 of capacity; 2 above 0.4, 5 above 0.15, and 9 below that.
        int cracks = ratio > 0.7f ? 0 : ratio > 0.4f ? 2 : ratio > 0.15f ? 5 : 9;
        Vec3 activeCrack = state.lastHitAt == Long.MIN_VALUE ? center.m_82520_(state.radius, 0, 0) : state.lastHit;
        Vec3 outward = activeCrack.m_82546_(center);
        Vec3[] basis = planeBasis(outward);
        for (int crack = 0; crack < cracks; crack++) {
            double angle = crack * 2.399 + now * 0.003;
            Vec3 start = activeCrack.m_82549_(basis[0].m_82490_(Math.cos(angle) * crack * 0.09))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle) * crack * 0.09));
            Vec3 end = start.m_82549_(basis[0].m_82490_(Math.cos(angle + 0.7) * (0.35 + crack * 0.05)))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle + 0.7) * (0.35 + crack * 0.05)));
            emitLine(level, ratio < 0.15f ? DOMAIN_WHITE : DOMAIN_BLUE, start, end, 0.18);
        }
        if (ratio < 0.4f) {
            level.m_8767_(DOMAIN_BLUE, activeCrack.f_82479_, activeCrack.f_82480_, activeCrack.f_82481_,
                    ratio < 0.15f ? 18 : 7, 0.65, 0.65, 0.65, 0.09);
        }
        // Below 15% capacity the shell pulses on 4 of every 8 game ticks.
        if (ratio < 0.15f && now % 8L < 4L) {
            emitSphere(level, DOMAIN_WHITE, center, state.radius + 0.1 * Math.sin(now), 28, now * 0.08);
            level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 13,
                    state.radius * 0.75, state.radius * 0.55, state.radius * 0.75, 0.08);
        }
    }

    private static void emitDomainProjectileSlow(ServerLevel level, ServerPlayer caster, DomainState state,
                                                 Projectile projectile) {
        // sphereImpact centres this on the caster's body center, using the domain radius. The ring
        // normal follows the projectile's velocity, falling back to the outward direction when it
        // is stopped.
        Vec3 impact = sphereImpact(caster, projectile.m_20182_(), state.radius);
        Vec3 normal = projectile.m_20184_().m_82556_() < 1.0e-6 ? impact.m_82546_(domainCenter(caster))
                : projectile.m_20184_();
        emitOrientedRing(level, DOMAIN_BLUE, impact, normal, 0.72, 18);
        emitOrientedRing(level, DOMAIN_WHITE, projectile.m_20182_(), normal, 0.3, 11);
        Vec3 direction = normal.m_82541_();
        // Three streaks trail behind the projectile against its direction of travel.
        for (int stream = 0; stream < 3; stream++) {
            Vec3 start = projectile.m_20182_().m_82546_(direction.m_82490_(0.35 + stream * 0.2));
            Vec3 end = projectile.m_20182_().m_82546_(direction.m_82490_(1.15 + stream * 0.25));
            emitLine(level, stream == 1 ? DOMAIN_WHITE : DOMAIN_BLUE, start, end, 0.16);
        }
    }

    private static void emitDomainImpact(ServerLevel level, ServerPlayer caster, Vec3 hit, DomainState state) {
        float ratio = state.ratio();
        Vec3 normal = hit.m_82546_(domainCenter(caster));
        // Below 40% capacity the ring grows and more cracks appear; below 15% it turns white.
        emitOrientedRing(level, ratio < 0.15f ? DOMAIN_WHITE : DOMAIN_BLUE, hit, normal, ratio < 0.4f ? 1.25 : 0.85,
                ratio < 0.4f ? 24 : 17);
        level.m_8767_(ratio < 0.15f ? ParticleTypes.f_123810_ : ModParticles.METHOD_QI_NEUTRAL.get(),
                hit.f_82479_, hit.f_82480_, hit.f_82481_, ratio < 0.15f ? 26 : 12, 0.55, 0.65, 0.55, 0.08);
        if (ratio < 0.7f) {
            Vec3[] basis = planeBasis(normal);
            for (int crack = 0; crack < (ratio < 0.4f ? 7 : 3); crack++) {
                double angle = crack * 2.1;
                Vec3 end = hit.m_82549_(basis[0].m_82490_(Math.cos(angle) * 0.95))
                        .m_82549_(basis[1].m_82490_(Math.sin(angle) * 0.95));
                emitLine(level, DOMAIN_WHITE, hit, end, 0.17);
            }
        }
    }

    /**
     * Draws on even game ticks until expiry, and drops the afterimage early if the caster changes
     * dimension. fade runs from 1 at the break down to 0.05 on the last tick; the ring shrinks by
     * up to 4% and turns blue once fade is 0.45 or less. The ground sits 0.92 below the stored
     * center, 0.08 above the caster's feet at the time of the collapse.
     */
    private static void tickDomainAfterimage(ServerPlayer caster, long now) {
        DomainAfterimage afterimage = DOMAIN_AFTERIMAGES.get(caster.m_20148_());
        if (afterimage == null) return;
        if (now >= afterimage.expiresAt || !caster.m_284548_().m_46472_().equals(afterimage.dimension)) {
            DOMAIN_AFTERIMAGES.remove(caster.m_20148_());
            return;
        }
        if ((now & 1L) == 0L) {
            float fade = (afterimage.expiresAt - now) / 20.0f;
            Vec3 ground = afterimage.center.m_82520_(0, -0.92, 0);
            emitHorizontalRing(caster.m_284548_(), fade > 0.45f ? DOMAIN_WHITE : DOMAIN_BLUE,
                    ground, afterimage.radius * (0.96 + fade * 0.04), 34, now * 0.018);
            for (int spoke = 0; spoke < 8; spoke++) {
                double angle = spoke * Math.PI / 4.0 + now * 0.004;
                Vec3 end = afterimage.center.m_82520_(Math.cos(angle) * afterimage.radius, -0.92,
                        Math.sin(angle) * afterimage.radius);
                emitLine(caster.m_284548_(), DOMAIN_BLUE, ground, end, 0.65);
            }
        }
    }

    private static void emitBloodSphere(ServerLevel level, ServerPlayer player, int count, double radius) {
        emitSphere(level, ModParticles.METHOD_QI_BLOOD.get(), shieldCenter(player), radius, count,
                player.f_19797_ * 0.055);
    }

    private static void emitDomainSphere(ServerLevel level, ServerPlayer caster, DomainState state, int count) {
        emitSphere(level, ModParticles.METHOD_QI_NEUTRAL.get(), domainCenter(caster), state.radius, count,
                caster.f_19797_ * 0.018);
    }

    /**
     * Places count points as a Fibonacci sphere. Heights step evenly from near the top to near the
     * bottom, and each point turns by the golden angle, which spreads points evenly; phase rotates
     * the whole pattern. A count of 0 draws nothing.
     */
    private static void emitSphere(ServerLevel level, ParticleOptions particle,
                                   Vec3 center, double radius, int count, double phase) {
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < count; i++) {
            double y = 1.0 - (2.0 * (i + 0.5) / count);
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = i * golden + phase;
            point(level, particle, new Vec3(center.f_82479_ + Math.cos(angle) * ring * radius,
                    center.f_82480_ + y * radius, center.f_82481_ + Math.sin(angle) * ring * radius));
        }
    }

    /**
     * Points are evenly spaced around a horizontal circle, starting at phase.
     */
    private static void emitHorizontalRing(ServerLevel level, ParticleOptions particle,
                                           Vec3 center, double radius, int count, double phase) {
        for (int i = 0; i < count; i++) {
            double angle = phase + i * Math.PI * 2.0 / count;
            point(level, particle, center.m_82520_(Math.cos(angle) * radius, 0,
                    Math.sin(angle) * radius));
        }
    }

    /**
     * The ring lies in the plane perpendicular to normal, built from planeBasis.
     */
    private static void emitOrientedRing(ServerLevel level, ParticleOptions particle,
                                         Vec3 center, Vec3 normal, double radius, int count) {
        Vec3[] basis = planeBasis(normal);
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2.0 / count;
            point(level, particle, center.m_82549_(basis[0].m_82490_(Math.cos(angle) * radius))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle) * radius)));
        }
    }

    /**
     * Spans from -0.72π to +0.72π, about 259 degrees, with both ends drawn. max(1, count - 1)
     * avoids division by zero when count is 1.
     */
    private static void emitCrescent(ServerLevel level, ParticleOptions particle,
                                     Vec3 center, Vec3 normal, double radius, int count) {
        Vec3[] basis = planeBasis(normal);
        for (int i = 0; i < count; i++) {
            double angle = -Math.PI * 0.72 + i * Math.PI * 1.44 / Math.max(1, count - 1);
            point(level, particle, center.m_82549_(basis[0].m_82490_(Math.cos(angle) * radius))
                    .m_82549_(basis[1].m_82490_(Math.sin(angle) * radius)));
        }
    }

    /**
     * Returns two unit vectors perpendicular to the normal and to each other. The helper axis is
     * world up unless the normal is within about 32 degrees of vertical (|y| at least 0.85), where
     * x is used so the cross product stays well away from zero. A near-zero normal falls back to
     * z.
     */
    private static Vec3[] planeBasis(Vec3 normal) {
        Vec3 n = normal.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : normal.m_82541_();
        Vec3 helper = Math.abs(n.f_82480_) < 0.85 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 first = n.m_82537_(helper).m_82541_();
        Vec3 second = n.m_82537_(first).m_82541_();
        return new Vec3[]{first, second};
    }

    /**
     * Segment count is length over step, with step floored at 0.04 and the count clamped to 2..80,
     * and both endpoints are drawn. Example: length 1.0 at step 0.25 gives 4 segments and 5
     * particles; a 20-block line at 0.1 is capped at 80.
     */
    private static void emitLine(ServerLevel level, ParticleOptions particle,
                                 Vec3 start, Vec3 end, double step) {
        double length = start.m_82554_(end);
        int count = Math.max(2, Math.min(80, Mth.m_14165_(length / Math.max(0.04, step))));
        for (int i = 0; i <= count; i++) {
            point(level, particle, start.m_165921_(end, i / (double) count));
        }
    }

    /**
     * Quadratic Bézier with count + 1 points including both ends; the control point pulls the
     * curve toward it without lying on it.
     */
    private static void emitBezier(ServerLevel level, ParticleOptions particle,
                                   Vec3 start, Vec3 control, Vec3 end, int count) {
        for (int i = 0; i <= count; i++) {
            double t = i / (double) count;
            double inverse = 1.0 - t;
            Vec3 point = start.m_82490_(inverse * inverse).m_82549_(control.m_82490_(2.0 * inverse * t))
                    .m_82549_(end.m_82490_(t * t));
            point(level, particle, point);
        }
    }

    /**
     * Single particle with a tiny spread and zero speed; every shape above is built from these.
     */
    private static void point(ServerLevel level, ParticleOptions particle, Vec3 pos) {
        level.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.008, 0.008, 0.008, 0.0);
    }

    /**
     * Stone debris plus earth qi, the latter at half the count with a floor of 6.
     */
    private static void emitEarthShatter(ServerLevel level, Vec3 center, int count) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                center.f_82479_, center.f_82480_, center.f_82481_, count, 0.80, 0.80, 0.80, 0.16);
        level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                Math.max(6, count / 2), 0.80, 0.80, 0.80, 0.06);
    }

    private static void emitWindBurst(ServerLevel level, LivingEntity living, int count) {
        level.m_8767_(ModParticles.METHOD_QI_WIND.get(), living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5,
                living.m_20189_(), count, 0.9, 0.8, 0.9, 0.10);
        level.m_8767_(ParticleTypes.f_123796_, living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.5,
                living.m_20189_(), Math.max(2, count / 8), 0.5, 0.5, 0.5, 0.05);
    }

    /**
     * Rebuilds the viewer set from the players in the caster's level. Each ally inside the radius
     * is shown the domain's remaining and max under a source unique to this caster, and anyone who
     * has left has it cleared. Sources differ per caster, so overlapping domains from different
     * casters are shown separately.
     */
    private static void syncDomainViewers(ServerPlayer caster, DomainState state) {
        Set<UUID> current = new HashSet<>();
        for (ServerPlayer player : caster.m_284548_().m_6907_()) {
            if (insideDomain(caster, player, state) && isProtectedAlly(caster, player)) {
                current.add(player.m_20148_());
                PlayerShieldManager.set(player, domainSource(caster), state.remaining, state.max);
            }
        }
        // Iterates a copy of the old set, because the set is cleared and refilled right after.
        for (UUID oldViewer : new HashSet<>(state.viewers)) {
            if (current.contains(oldViewer)) continue;
            ServerPlayer player = serverPlayer(caster.m_284548_(), oldViewer);
            if (player != null) {
                PlayerShieldManager.clear(player, domainSource(caster));
            }
        }
        state.viewers.clear();
        state.viewers.addAll(current);
    }

    /**
     * Clears the display for every recorded viewer found in the caster's level, then empties the
     * set.
     */
    private static void clearDomainViewers(ServerPlayer caster, DomainState state) {
        for (UUID viewer : state.viewers) {
            ServerPlayer player = serverPlayer(caster.m_284548_(), viewer);
            if (player != null) {
                PlayerShieldManager.clear(player, domainSource(caster));
            }
        }
        state.viewers.clear();
    }

    private static String domainSource(ServerPlayer caster) {
        return "yuangang_hujie:" + caster.m_20148_();
    }

    /**
     * Searches only the given level, and returns null for an unknown UUID or a player that is not
     * a ServerPlayer.
     */
    private static ServerPlayer serverPlayer(ServerLevel level, UUID playerId) {
        return level.m_46003_(playerId) instanceof ServerPlayer player ? player : null;
    }

    /**
     * Center, radius and dimension are captured at collapse, so the afterimage stays where the
     * domain was even if the caster moves.
     */
    private record DomainAfterimage(Vec3 center, double radius, long expiresAt, ResourceKey<Level> dimension) {
    }

    /**
     * Live state of one domain. remaining is drained by absorbDomain, and max, radius and upkeep
     * are fixed at cast. lastHit and lastHitAt steer crack visuals, with Long.MIN_VALUE meaning
     * never hit. viewers holds the players currently shown this domain's shield.
     */
    private static final class DomainState {
        private float remaining;
        private final float max;
        private final double radius;
        private final int sustainCost;
        private final long startedAt;
        private Vec3 lastHit = Vec3.f_82478_;
        private long lastHitAt = Long.MIN_VALUE;
        private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

        private DomainState(float remaining, float max, double radius, int sustainCost, long startedAt) {
            this.remaining = remaining;
            this.max = max;
            this.radius = radius;
            this.sustainCost = sustainCost;
            this.startedAt = startedAt;
        }

        private void recordHit(Vec3 hit, long gameTime) {
            this.lastHit = hit;
            this.lastHitAt = gameTime;
        }

        /**
         * Returns 0 when max is not positive, and otherwise remaining over max clamped to 0..1.
         */
        private float ratio() {
            return max <= 0f ? 0f : Mth.m_14036_(remaining / max, 0f, 1f);
        }
    }

    /**
     * One tier of domain numbers, chosen once per cast by domainStats.
     */
    private record DomainStats(int activationCost, int sustainCost, float capacity, double radius) {
    }

    /**
     * Live state of one personal shield. expiresAt is Long.MAX_VALUE for shields with no timeout,
     * and visualCenter is changed only by the earth plate visuals.
     */
    private static final class ShieldState {
        private float remaining;
        private final float max;
        private final long expiresAt;
        private final long startedAt;
        private Vec3 visualCenter;
        private Vec3 lastHit = Vec3.f_82478_;
        private long lastHitAt = Long.MIN_VALUE;

        private ShieldState(float remaining, float max, long expiresAt, long startedAt, Vec3 visualCenter) {
            this.remaining = remaining;
            this.max = max;
            this.expiresAt = expiresAt;
            this.startedAt = startedAt;
            this.visualCenter = visualCenter;
        }

        private void recordHit(Vec3 hit, long gameTime) {
            this.lastHit = hit;
            this.lastHitAt = gameTime;
        }

        private float ratio() {
            return max <= 0f ? 0f : Mth.m_14036_(remaining / max, 0f, 1f);
        }
    }

    /**
     * One suspended projectile: who caught it, the game tick it is released on, its velocity
     * before the catch, and its original owner's UUID, or null, for the success trail.
     */
    private record PendingReflection(UUID reflectorId, long releaseAt, Vec3 incomingVelocity,
                                     UUID originalOwnerId) {
    }
}
