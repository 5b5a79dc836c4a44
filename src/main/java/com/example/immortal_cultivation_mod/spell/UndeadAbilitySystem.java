/*
 * Runs a set of corpse-art abilities for undead players and mobs, and keeps all per-entity state
 * as keyed values in each entity's persistent data tag. Players enter through castPlayerAbility
 * and mobs through tickUndead, whose chooseAbility picks an art by rank, health, distance and
 * cooldown. Both paths either act at once or call startCast; tickCast then holds the caster still
 * until the stored end tick and hands off to resolveCast. Resolved arts leave timed tags (domains,
 * buffs, pounce, cage, penalties) that tickOngoing and tickEntityState advance each tick, while
 * the damage, healing, qi-regen, knockback and drop hooks read the same tags to change their
 * results. Damage from abilities goes through abilityDamage, which flags the caster so
 * adjustOutgoingDamage passes it through unchanged.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.TemporaryTerrainEntity;
import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;

import org.joml.Vector3f;

/** Cooldown, cast-time, AI, movement and passive behaviour for all corpse-art abilities. */
public final class UndeadAbilitySystem {
    /**
     * Set on summoned zombies and shadow copies; suppressDrops returns true while this flag is
     * present.
     */
    public static final String TAG_NO_LOOT = "icmUndeadAbilityNoLoot";
    /**
     * Set on summoned zombies and shadow copies; chooseAbility will not pick SUMMON for an entity
     * that carries it, so summons cannot summon more.
     */
    public static final String TAG_NO_SUMMON = "icmUndeadAbilityNoSummon";

    /**
     * Every key in this class shares this prefix, including the derived keys TAG_PREFIX +
     * "cooldown." + id and TAG_PREFIX + "domain." + id + "." + suffix; for example, the breath
     * cooldown lives under TAG_PREFIX + "cooldown.shiqi_tuxi".
     */
    private static final String TAG_PREFIX = "icmUndeadAbility.";
    /**
     * A non-blank value is the id of the running cast; it blocks new player casts, and while it is
     * set adjustOutgoingDamage returns 0 for damage that is not from an ability.
     */
    private static final String TAG_CAST = TAG_PREFIX + "cast";
    private static final String TAG_CAST_END = TAG_PREFIX + "castEnd";
    private static final String TAG_CAST_TARGET = TAG_PREFIX + "castTarget";
    /**
     * The tick of the next life-drain pulse; startCast sets it 20 ticks ahead, so the first pulse
     * comes one second into the channel.
     */
    private static final String TAG_CAST_NEXT_PULSE = TAG_PREFIX + "castNextPulse";
    /**
     * Written on the first tick a mob has a valid target and removed when it has none;
     * chooseAbility subtracts it from now to get combatTicks.
     */
    private static final String TAG_COMBAT_START = TAG_PREFIX + "combatStart";
    /**
     * Hardened window end; while it lies in the future, incoming damage is cut to 40%, knockback
     * is cancelled and the entity is frozen.
     */
    private static final String TAG_JIANGSHEN_UNTIL = TAG_PREFIX + "jiangshenUntil";
    /**
     * Marks that the hardened visuals are running, so tickUndead plays the release effect only
     * once after the window ends.
     */
    private static final String TAG_JIANGSHEN_VFX_ACTIVE = TAG_PREFIX + "jiangshenVfxActive";
    /**
     * While this lies in the future, the next direct melee hit is boosted by half, and that hit
     * removes the key.
     */
    private static final String TAG_JIANGSHEN_COUNTER_UNTIL = TAG_PREFIX + "jiangshenCounterUntil";
    /**
     * End of the short window after a shadow escape in which all incoming damage becomes 0.
     */
    private static final String TAG_TRAVEL_INVULN_UNTIL = TAG_PREFIX + "travelInvulnUntil";
    /**
     * The pounce window end plus the target UUID and a hit flag; tickPounce steers until the flag
     * is set or the window ends.
     */
    private static final String TAG_POUNCE_UNTIL = TAG_PREFIX + "pounceUntil";
    private static final String TAG_POUNCE_HIT = TAG_PREFIX + "pounceHit";
    private static final String TAG_POUNCE_TARGET = TAG_PREFIX + "pounceTarget";
    /**
     * Bone-growth window end; the PAID flag makes the end-of-buff cleanup and health cost run only
     * once per activation.
     */
    private static final String TAG_BONE_GROWTH_UNTIL = TAG_PREFIX + "boneGrowthUntil";
    private static final String TAG_BONE_GROWTH_PAID = TAG_PREFIX + "boneGrowthPaid";
    /**
     * Remaining and starting shield points; the maximum is kept only so the player's shield
     * display can show a fraction.
     */
    private static final String TAG_BONE_GROWTH_SHIELD = TAG_PREFIX + "boneGrowthShield";
    private static final String TAG_BONE_GROWTH_SHIELD_MAX = TAG_PREFIX + "boneGrowthShieldMax";
    /**
     * Source key under which the bone-growth shield is mirrored into PlayerShieldManager.
     */
    private static final String BONE_GROWTH_SHIELD_SOURCE = "undead_bone_growth";
    private static final String TAG_FIRE_CLAWS_UNTIL = TAG_PREFIX + "fireClawsUntil";
    /**
     * Healing-over-time window, next pulse tick and amount per pulse, set by
     * consumeCorpsesInRadius.
     */
    private static final String TAG_HOT_UNTIL = TAG_PREFIX + "hotUntil";
    private static final String TAG_HOT_NEXT = TAG_PREFIX + "hotNext";
    private static final String TAG_HOT_AMOUNT = TAG_PREFIX + "hotAmount";
    /**
     * Absolute tick at which a summoned zombie turns to ash; 0 or absent means the entity is not a
     * timed summon.
     */
    private static final String TAG_SUMMON_EXPIRES = TAG_PREFIX + "summonExpires";
    private static final String TAG_COPY_EXPIRES = TAG_PREFIX + "copyExpires";
    /**
     * Marks a shadow copy; such entities are driven only by tickCopy, take no damage and vanish
     * when hit.
     */
    private static final String TAG_COPY = TAG_PREFIX + "copy";
    private static final String TAG_COPY_OWNER = TAG_PREFIX + "copyOwner";
    /**
     * Horizontal offset from the owner, kept so each copy holds its spawn position around the
     * owner.
     */
    private static final String TAG_COPY_OFFSET_X = TAG_PREFIX + "copyOffsetX";
    private static final String TAG_COPY_OFFSET_Z = TAG_PREFIX + "copyOffsetZ";
    /**
     * Outgoing melee multiplier granted by friendly domain pulses; it only counts while the paired
     * until tick lies in the future.
     */
    private static final String TAG_DOMAIN_DAMAGE_UNTIL = TAG_PREFIX + "domainDamageUntil";
    private static final String TAG_DOMAIN_DAMAGE_MULTIPLIER = TAG_PREFIX + "domainDamageMultiplier";
    /**
     * Immortal-bones window; 70% of each hit is prevented during it, and part of that is banked in
     * TAG_BONE_DELAYED_DAMAGE.
     */
    private static final String TAG_IMMORTAL_BONES_UNTIL = TAG_PREFIX + "immortalBonesUntil";
    private static final String TAG_IMMORTAL_BONES_VFX_ACTIVE = TAG_PREFIX + "immortalBonesVfxActive";
    private static final String TAG_BONE_DELAYED_DAMAGE = TAG_PREFIX + "boneDelayedDamage";
    /**
     * The banked damage is paid out between boneDelayedNext and boneDelayedUntil, one pulse every
     * 20 ticks.
     */
    private static final String TAG_BONE_DELAYED_UNTIL = TAG_PREFIX + "boneDelayedUntil";
    private static final String TAG_BONE_DELAYED_NEXT = TAG_PREFIX + "boneDelayedNext";
    /**
     * Fraction of incoming damage removed while bone unity lasts; adjustIncomingDamage clamps the
     * stored value to 0..0.75.
     */
    private static final String TAG_BONE_UNITY_UNTIL = TAG_PREFIX + "boneUnityUntil";
    private static final String TAG_BONE_UNITY_ARMOR = TAG_PREFIX + "boneUnityArmor";
    /**
     * Cage end tick and centre written on each prison victim; enforceBoneCage keeps the victim
     * near that centre.
     */
    private static final String TAG_CAGE_UNTIL = TAG_PREFIX + "cageUntil";
    private static final String TAG_CAGE_X = TAG_PREFIX + "cageX";
    private static final String TAG_CAGE_Y = TAG_PREFIX + "cageY";
    private static final String TAG_CAGE_Z = TAG_PREFIX + "cageZ";
    /**
     * Healing and qi-regen penalty fractions with their end ticks; markPenalty keeps the strongest
     * value and the latest end.
     */
    private static final String TAG_HEAL_PENALTY_UNTIL = TAG_PREFIX + "healPenaltyUntil";
    private static final String TAG_HEAL_PENALTY = TAG_PREFIX + "healPenalty";
    private static final String TAG_QI_PENALTY_UNTIL = TAG_PREFIX + "qiPenaltyUntil";
    private static final String TAG_QI_PENALTY = TAG_PREFIX + "qiPenalty";
    private static final String TAG_ELEMENT_DOMAIN_UNTIL = TAG_PREFIX + "elementDomainUntil";
    /**
     * Present only while abilityDamage's damage call runs, which lets adjustOutgoingDamage tell
     * ability damage from other hits.
     */
    private static final String TAG_ABILITY_DAMAGE = TAG_PREFIX + "dealingAbilityDamage";
    /**
     * Tick of the last hit judged dangerous; a life-drain channel aborts if such a hit came within
     * the last 10 ticks.
     */
    private static final String TAG_LAST_MAJOR_STAGGER = TAG_PREFIX + "lastMajorStagger";
    /**
     * Player-only flag meaning the corruption field is switched on; castPlayerAbility turns it off
     * on a second cast, and tickDomain ends the field once the flag is gone.
     */
    private static final String TAG_CORRUPT_FIELD_TOGGLE = TAG_PREFIX + "corruptFieldToggle";

    /**
     * Canonical ability ids; these exact strings are stored in TAG_CAST, used in cooldown and
     * domain keys, and compared against normalized input.
     */
    private static final String BREATH = "shiqi_tuxi";
    private static final String POUNCE = "shiying_pusha";
    private static final String ROAR = "shihou";
    private static final String CORRUPT_FIELD = "fudi_shiyu";
    private static final String DEVOUR_CORPSE = "tunshi_huisheng";
    private static final String SHADOW_ESCAPE = "yinshi_dun";
    private static final String BONE_GROWTH = "shigu_baosheng";
    private static final String FIRE_CLAWS = "shihuo_fuzhao";
    private static final String SUMMON = "zhaoshi";
    private static final String MASS_DEVOUR = "wanshi_guiqi";
    private static final String FUSHI_DOMAIN = "shiyu_tianmu";
    private static final String LIFE_DRAIN = "shesheng_duoxue";
    private static final String SHADOW_COPIES = "shiying_fenshen";
    private static final String EARTH_CORRUPTION = "dimai_shihua";
    private static final String IMMORTAL_BONES = "bumie_gushen";
    private static final String BONE_PRISON = "guyu_fengshen";
    private static final String BONE_RESHAPE = "shigu_zaishu";
    private static final String BONE_UNITY = "wangu_guiyi";
    private static final String HANBA_DOMAIN = "chidi_qianli";
    private static final String BLOOD_DROUGHT = "fenxue_hanqi";
    private static final String ELEMENT_DOMAIN = "tianhan_lingyu";
    private static final String BA_FIRE_BURST = "bahuo_linshi";

    /**
     * Accepted id set; tickCast drops any cast id not listed here, and accelerateCooldowns only
     * speeds up cooldowns named here, so the separate "jiangshen" cooldown is never shortened.
     */
    private static final List<String> ABILITY_IDS = List.of(
            BREATH, POUNCE, ROAR, CORRUPT_FIELD, DEVOUR_CORPSE, SHADOW_ESCAPE,
            BONE_GROWTH, FIRE_CLAWS, SUMMON, MASS_DEVOUR, FUSHI_DOMAIN, LIFE_DRAIN,
            SHADOW_COPIES, EARTH_CORRUPTION, IMMORTAL_BONES, BONE_PRISON,
            BONE_RESHAPE, BONE_UNITY, HANBA_DOMAIN, BLOOD_DROUGHT,
            ELEMENT_DOMAIN, BA_FIRE_BURST);

    /**
     * Dust colours (RGB in 0..1 plus size) for the particles this class spawns itself; other
     * visuals go through UndeadAbilityVfx.
     */
    private static final DustParticleOptions CORPSE_GREEN =
            new DustParticleOptions(new Vector3f(0.11F, 0.35F, 0.13F), 0.9F);
    private static final DustParticleOptions SICK_GREEN =
            new DustParticleOptions(new Vector3f(0.34F, 0.55F, 0.12F), 0.72F);
    private static final DustParticleOptions CORPSE_BLACK =
            new DustParticleOptions(new Vector3f(0.035F, 0.045F, 0.04F), 1.0F);
    private static final DustParticleOptions CORPSE_RED =
            new DustParticleOptions(new Vector3f(0.34F, 0.035F, 0.025F), 0.9F);
    private static final DustParticleOptions BONE_WHITE =
            new DustParticleOptions(new Vector3f(0.78F, 0.76F, 0.65F), 0.9F);
    private static final DustParticleOptions DROUGHT_RED =
            new DustParticleOptions(new Vector3f(0.72F, 0.12F, 0.025F), 1.1F);

    /**
     * Fixed modifier ids; updateModifier looks up its own modifier by id and replaces it, so
     * reapplying each tick never stacks copies.
     */
    private static final ResourceLocation BONE_GROWTH_REACH_MODIFIER = new ResourceLocation(
            "immortal_cultivation_mod", "bone_growth_reach");
    private static final ResourceLocation BONE_GROWTH_SPEED_MODIFIER = new ResourceLocation(
            "immortal_cultivation_mod", "bone_growth_speed");

    private UndeadAbilitySystem() {
    }

    /**
     * Returns the immutable shared list itself, in the order it is declared.
     */
    public static List<String> playerAbilityIds() {
        return ABILITY_IDS;
    }

    /**
     * Matches after normalizeAbilityId, so " mod:SHIHOU " counts as "shihou".
     */
    public static boolean isPlayerAbility(String rawId) {
        return ABILITY_IDS.contains(normalizeAbilityId(rawId));
    }

    /**
     * True only for the eight listed arts; unknown ids give false.
     */
    public static boolean requiresPlayerPreparation(String rawId) {
        return switch (normalizeAbilityId(rawId)) {
            case BREATH, POUNCE, ROAR, FIRE_CLAWS, SUMMON, LIFE_DRAIN, BONE_PRISON, BA_FIRE_BURST -> true;
            default -> false;
        };
    }

    /**
     * Unknown ids fail the list check before requiredGrudge is consulted; for known ids the grudge
     * must reach the tier, e.g. 12,499 allows CORRUPT_FIELD (2,500) but not SUMMON (12,500).
     */
    public static boolean canPlayerUseAbility(boolean livingCorpse, long grudge, String rawId) {
        String id = normalizeAbilityId(rawId);
        return livingCorpse && ABILITY_IDS.contains(id) && grudge >= requiredGrudge(id);
    }

    /**
     * A null player gives false; otherwise the undead flag and grudge come from UndeadControl.
     */
    public static boolean canPlayerUseAbility(Player player, String rawId) {
        return player != null && canPlayerUseAbility(
                UndeadControl.hasUndeadPowers(player),
                UndeadControl.grudge(player),
                rawId);
    }

    /**
     * Player cooldowns in ticks (20 per second on a normal server); the mob path in chooseAbility
     * passes the same numbers as literals, so a change here does not reach mobs. Unknown ids and
     * the toggled field get 0.
     */
    public static int playerAbilityCooldownTicks(String rawId) {
        return switch (normalizeAbilityId(rawId)) {
            case BREATH -> 160;
            case POUNCE -> 140;
            case ROAR -> 260;
            case CORRUPT_FIELD -> 0; // Toggle domain.
            case DEVOUR_CORPSE -> 500;
            case SHADOW_ESCAPE -> 240;
            case BONE_GROWTH -> 480;
            case FIRE_CLAWS -> 340;
            case SUMMON -> 700;
            case MASS_DEVOUR -> 800;
            case FUSHI_DOMAIN -> 900;
            case LIFE_DRAIN -> 400;
            case SHADOW_COPIES -> 600;
            case EARTH_CORRUPTION -> 1000;
            case IMMORTAL_BONES -> 800;
            case BONE_PRISON -> 560;
            case BONE_RESHAPE -> 1200;
            case BONE_UNITY -> 1400;
            case HANBA_DOMAIN -> 1800;
            case BLOOD_DROUGHT -> 480;
            case ELEMENT_DOMAIN -> 1200;
            case BA_FIRE_BURST -> 900;
            default -> 0;
        };
    }

    /**
     * Each tier is five times the one before: 100, 500, 2,500, 12,500, 62,500, 312,500, 1,562,500,
     * 7,812,500. Unknown ids need Long.MAX_VALUE, which no grudge can meet.
     */
    private static long requiredGrudge(String id) {
        return switch (id) {
            case BREATH -> 100L;
            case POUNCE, ROAR -> 500L;
            case CORRUPT_FIELD, DEVOUR_CORPSE -> 2500L;
            case SHADOW_ESCAPE, BONE_GROWTH, FIRE_CLAWS, SUMMON -> 12500L;
            case MASS_DEVOUR -> 62500L;
            case FUSHI_DOMAIN, LIFE_DRAIN, SHADOW_COPIES, EARTH_CORRUPTION -> 312500L;
            case IMMORTAL_BONES, BONE_PRISON, BONE_RESHAPE, BONE_UNITY -> 1562500L;
            case HANBA_DOMAIN, BLOOD_DROUGHT, ELEMENT_DOMAIN, BA_FIRE_BURST -> 7812500L;
            default -> Long.MAX_VALUE;
        };
    }

    /**
     * Null becomes an empty id, which matches no ability; otherwise the input is trimmed,
     * lower-cased with the root locale, and anything up to the first colon is removed, so "
     * Mod:ShiHou " becomes "shihou".
     */
    private static String normalizeAbilityId(String rawId) {
        if (rawId == null) {
            return "";
        }
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        int namespace = id.indexOf(':');
        return namespace >= 0 ? id.substring(namespace + 1) : id;
    }

    /**
     * Picks the enemy whose inflated hitbox the player's look ray enters first, testing every
     * entity the level hands back rather than a nearby box; it returns null when nothing
     * qualifies, which makes target-bound casts refuse.
     */
    private static LivingEntity findPlayerTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        LivingEntity closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (Entity entity : player.m_284548_().m_8583_()) {
            // Only living entities that pass these entity checks, validEnemy and the player's
            // check against the entity are ray-tested.
            if (!(entity instanceof LivingEntity living) || !entity.m_6087_() || entity.m_5833_()
                    || !validEnemy(player, living) || !player.m_142582_(living)) {
                continue;
            }
            // The box is inflated by the entity's own margin plus 0.25 so that small or fast
            // targets are easier to select.
            AABB hitbox = entity.m_20191_().m_82400_(entity.m_6143_() + 0.25);
            Vec3 toCenter = hitbox.m_82399_().m_82546_(eye);
            double alongRay = toCenter.m_82526_(look);
            // Targets whose centre lies behind the eye, or whose projected distance is already
            // beyond the best hit so far, are skipped before the clip test.
            if (alongRay <= 0.0 || alongRay * alongRay >= closestDistanceSqr) {
                continue;
            }
            // The ray is extended past the centre projection by width, height and one block, so
            // the segment is sure to leave the box and the clip can find the entry point.
            Vec3 rayEnd = eye.m_82549_(look.m_82490_(alongRay + entity.m_20205_() + entity.m_20206_() + 1.0));
            Optional<Vec3> intersection = hitbox.m_82371_(eye, rayEnd);
            if (intersection.isEmpty()) {
                continue;
            }
            // The squared distance to the entry point, not to the centre, decides which candidate
            // wins.
            double distanceSqr = eye.m_82557_(intersection.get());
            if (distanceSqr < closestDistanceSqr) {
                closestDistanceSqr = distanceSqr;
                closest = living;
            }
        }
        return closest;
    }

    /**
     * Unknown ids are refused after the lookup and never start a cast; known ids start with the
     * player cooldown table, and startCast charges the cooldown at cast start, so an interrupted
     * cast still pays it.
     */
    private static boolean beginPlayerCast(
            ServerPlayer player, String id, int castTicks, LivingEntity target, long now) {
        int cooldown = playerAbilityCooldownTicks(id);
        if (!ABILITY_IDS.contains(id)) {
            return false;
        }
        startCast(player, id, castTicks, target, now, cooldown);
        return true;
    }

    /**
     * Player ability entry point. Validates the ability id, grudge requirement, seal and cast state,
     * then starts the cast or triggers the instant ability.
     */
    public static boolean castPlayerAbility(ServerPlayer player, String rawId) {
        // Refused for disallowed ids, sealed or failing players, and while another cast runs; the
        // field toggle-off is checked before the cooldown so switching off always works.
        String id = normalizeAbilityId(rawId);
        if (!canPlayerUseAbility(player, id) || UndeadControl.isSealed(player)
                || !player.m_6084_()) {
            return false;
        }
        CompoundTag tag = player.getPersistentData();
        // One cast at a time: a pending cast id blocks all new casts, including instant ones.
        if (!tag.m_128461_(TAG_CAST).isBlank()) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // 用领域独立开关：再次施展同一领域时关闭它，其它领域仍可同时存在。
        if (CORRUPT_FIELD.equals(id) && tag.m_128471_(TAG_CORRUPT_FIELD_TOGGLE)) {
            stopDomain(player, CORRUPT_FIELD);
            tag.m_128473_(TAG_CORRUPT_FIELD_TOGGLE);
            return true;
        }
        // ready compares the stored cooldown tick with now; a missing key reads as 0, so an art
        // never used before is ready.
        if (!ready(player, id, now)) {
            return false;
        }
        // The target is found once for every case, even for arts that do not need one.
        LivingEntity target = findPlayerTarget(player);
        return switch (id) {
            case BREATH -> beginPlayerCast(player, id, 12, null, now);
            // Target-bound arts short-circuit on a null target, so beginPlayerCast is not reached
            // and no cooldown is spent on a failed attempt.
            case POUNCE -> target != null && beginPlayerCast(player, id, 7, target, now);
            case ROAR -> beginPlayerCast(player, id, 16, null, now);
            case CORRUPT_FIELD -> beginPlayerCast(player, id, 20, null, now);
            // The corpse check runs before the cast, so the cooldown is not spent when no usable
            // corpse lies within 8 blocks.
            case DEVOUR_CORPSE -> corpseCount(level, player.m_20182_(), 8.0) > 0
                    && beginPlayerCast(player, id, 30, null, now);
            // Instant art: castShadowEscape sets its own cooldown (240 ticks, or 20 when no spot
            // is found) and the call reports success either way.
            case SHADOW_ESCAPE -> {
                castShadowEscape(level, player, target, now);
                yield true;
            }
            case BONE_GROWTH -> beginPlayerCast(player, id, 20, null, now);
            // Instant art; activateFireClaws charges the 340-tick cooldown itself.
            case FIRE_CLAWS -> {
                activateFireClaws(level, player, now);
                yield true;
            }
            case SUMMON -> target != null && beginPlayerCast(player, id, 40, target, now);
            case MASS_DEVOUR -> corpseCount(level, player.m_20182_(), 16.0) > 0
                    && beginPlayerCast(player, id, 40, null, now);
            case FUSHI_DOMAIN -> beginPlayerCast(player, id, 40, null, now);
            case LIFE_DRAIN -> target != null && beginPlayerCast(player, id, 60, target, now);
            // Instant but target-bound; the null check comes first, so a missing target costs no
            // cooldown.
            case SHADOW_COPIES -> {
                if (target == null) {
                    yield false;
                }
                castShadowCopies(level, player, target, now);
                yield true;
            }
            case EARTH_CORRUPTION -> beginPlayerCast(player, id, 20, null, now);
            case IMMORTAL_BONES -> {
                activateImmortalBones(level, player, now);
                yield true;
            }
            case BONE_PRISON -> target != null && beginPlayerCast(player, id, 24, target, now);
            // Allowed only at or below half health; with 200 maximum, 100 health qualifies and 101
            // does not.
            case BONE_RESHAPE -> player.m_21223_() <= player.m_21233_() * 0.5f
                    && beginPlayerCast(player, id, 50, null, now);
            case BONE_UNITY -> corpseCount(level, player.m_20182_(), 24.0) > 0
                    && beginPlayerCast(player, id, 32, null, now);
            // The drought-domain switch is checked here and again in resolveCast, because it can
            // change during the 60-tick cast.
            case HANBA_DOMAIN -> UndeadControl.isDroughtDomainEnabled(player)
                    && beginPlayerCast(player, id, 60, null, now);
            case BLOOD_DROUGHT -> beginPlayerCast(player, id, 8, null, now);
            case ELEMENT_DOMAIN -> beginPlayerCast(player, id, 20, null, now);
            case BA_FIRE_BURST -> target != null && beginPlayerCast(player, id, 40, target, now);
            default -> false;
        };
    }

    /** Per-entity processing for the bone cage, delayed bone damage and corpse-poison particles. */
    public static void tickEntityState(LivingEntity entity) {
        // Runs for any living entity, victims as well as casters, so that cages, delayed bone
        // damage and poison visuals apply to anyone carrying the tags.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        CompoundTag tag = entity.getPersistentData();

        if (tag.m_128454_(TAG_CAGE_UNTIL) > now) {
            enforceBoneCage(level, entity, tag);
        }
        // Banked damage is paid once per 20 ticks, and the pulse is sized so the rest spreads
        // evenly over the seconds left: 80 banked with 160 ticks left gives 80 / 8 = 10, then 70 /
        // 7 = 10, and so on; when under 20 ticks remain the divisor floors at 1 and everything
        // left is paid at once.
        if (tag.m_128454_(TAG_BONE_DELAYED_UNTIL) > now
                && tag.m_128457_(TAG_BONE_DELAYED_DAMAGE) > 0.0f
                && now >= tag.m_128454_(TAG_BONE_DELAYED_NEXT)) {
            float remaining = tag.m_128457_(TAG_BONE_DELAYED_DAMAGE);
            long ticksLeft = Math.max(1L, tag.m_128454_(TAG_BONE_DELAYED_UNTIL) - now);
            float pulse = Math.min(remaining, remaining / Math.max(1.0f, ticksLeft / 20.0f));
            tag.m_128350_(TAG_BONE_DELAYED_DAMAGE, Math.max(0.0f, remaining - pulse));
            tag.m_128356_(TAG_BONE_DELAYED_NEXT, now + 20L);
            // The pulse uses a damage source taken from the entity's own damage sources, so no
            // attacker is credited.
            entity.m_6469_(entity.m_269291_().m_269425_(), pulse);
            level.m_8767_(BONE_WHITE, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.55,
                    entity.m_20189_(), 12, 0.3, 0.5, 0.3, 0.01);
        }
        // Poison visuals fire on every eighth value of the entity's f_19797_ counter.
        if (entity.m_21023_(ModEffects.SHIDU.get())
                && entity.f_19797_ % 8 == 0) {
            level.m_8767_(CORPSE_GREEN, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.65,
                    entity.m_20189_(), 2, 0.2, 0.25, 0.2, 0.005);
        }
    }

    /** Runs hostile-NPC AI and active cast state. */
    public static void tickUndead(LivingEntity entity) {
        // Sealed entities skip everything, including their running casts and timed buffs, until
        // the seal lifts.
        if (!(entity.m_9236_() instanceof ServerLevel level) || UndeadControl.isSealed(entity)) {
            return;
        }
        long now = level.m_46467_();
        CompoundTag tag = entity.getPersistentData();

        // Shadow copies are driven only by tickCopy and never reach casting or AI.
        if (tag.m_128471_(TAG_COPY)) {
            tickCopy(level, entity, now);
            return;
        }
        if (tag.m_128471_(TAG_JIANGSHEN_VFX_ACTIVE) && tag.m_128454_(TAG_JIANGSHEN_UNTIL) <= now) {
            tag.m_128473_(TAG_JIANGSHEN_VFX_ACTIVE);
            UndeadAbilityVfx.hardenedRelease(level, entity);
        }
        // Summons are removed once their expiry tick is reached; the check is skipped when the key
        // is 0 or absent.
        if (tag.m_128454_(TAG_SUMMON_EXPIRES) > 0L && now >= tag.m_128454_(TAG_SUMMON_EXPIRES)) {
            ashDisappear(level, entity);
            entity.m_146870_();
            return;
        }
        // Timed effects advance before the cast check, so domains, buffs and pounces keep running
        // while a new cast channels.
        tickOngoing(level, entity, now);
        // A running or just-resolved cast takes the whole tick; no AI decision is made then.
        if (tickCast(level, entity, now)) {
            return;
        }
        // While hardened, the entity is held still and makes no AI choice.
        if (tag.m_128454_(TAG_JIANGSHEN_UNTIL) > now) {
            freeze(entity);
            jiangshenParticles(level, entity);
            return;
        }
        if (entity instanceof Player) {
            return; // Players choose their own abilities explicitly.
        }
        if (!(entity instanceof Mob mob)) {
            return;
        }
        LivingEntity target = combatTarget(mob);
        if (target == null) {
            tag.m_128473_(TAG_COMBAT_START);
            return;
        }
        // Keeps the first recorded start while the mob stays in combat; a target gained at tick
        // 1,000 gives combatTicks 120 at tick 1,120.
        tag.m_128356_(TAG_COMBAT_START, tag.m_128441_(TAG_COMBAT_START)
                ? tag.m_128454_(TAG_COMBAT_START) : now);
        // Decisions happen on one tick in ten, offset by entity id so that nearby mobs do not all
        // decide on the same tick.
        if ((mob.f_19797_ + mob.m_19879_()) % 10 != 0) {
            return;
        }
        chooseAbility(level, mob, target, now);
    }

    /** Reduces damage taken by undead under their active defensive arts. */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        // The order is fixed: stagger bookkeeping and channel interruption first, then the
        // full-negation and hardened cases that return at once, and last the bone-growth and
        // bone-unity reductions, which can both apply to one hit.
        if (amount <= 0.0f || !UndeadControl.hasUndeadPowers(target)) {
            return amount;
        }
        long now = target.m_9236_().m_46467_();
        CompoundTag tag = target.getPersistentData();
        // A dangerous hit records the stagger tick and breaks the four channelled heals; other
        // casts go on.
        if (isDangerousIncoming(target, source, amount)) {
            tag.m_128356_(TAG_LAST_MAJOR_STAGGER, now);
            String cast = tag.m_128461_(TAG_CAST);
            if (DEVOUR_CORPSE.equals(cast) || MASS_DEVOUR.equals(cast)
                    || LIFE_DRAIN.equals(cast) || BONE_RESHAPE.equals(cast)) {
                clearCast(tag);
            }
        }
        // During the post-teleport window all damage is 0; a shadow copy also takes 0 but turns to
        // ash on any hit, so one hit removes it.
        if (tag.m_128454_(TAG_TRAVEL_INVULN_UNTIL) > now || tag.m_128471_(TAG_COPY)) {
            if (tag.m_128471_(TAG_COPY) && target.m_9236_() instanceof ServerLevel level) {
                ashDisappear(level, target);
                target.m_146870_();
            }
            return 0.0f;
        }
        // Immortal bones prevents 70% and banks 40% of the prevented part: a 100 hit deals 30 now
        // and adds 28 to the bank, which tickTimedBuffs schedules for payout when the window ends.
        if (tag.m_128454_(TAG_IMMORTAL_BONES_UNTIL) > now) {
            float prevented = amount * 0.70f;
            tag.m_128350_(TAG_BONE_DELAYED_DAMAGE,
                    tag.m_128457_(TAG_BONE_DELAYED_DAMAGE) + prevented * 0.40f);
            if (target.m_9236_() instanceof ServerLevel level) {
                UndeadAbilityVfx.immortalBoneImpact(level, target, source.m_7270_());
            }
            return amount - prevented;
        }
        if (tag.m_128454_(TAG_JIANGSHEN_UNTIL) > now) {
            if (target.m_9236_() instanceof ServerLevel level) {
                UndeadAbilityVfx.hardenedImpact(level, target, source.m_7270_());
            }
            return amount * 0.40f;
        }
        // Auto-hardening triggers on a dangerous hit for rank 白僵 or higher, with its own 280-tick
        // "jiangshen" cooldown: 24 ticks of 40% damage, a 64-tick counter window and a cancelled
        // cast, and the triggering hit is already reduced.
        if (UndeadControl.isAtLeastRank(target, "白僵")
                && ready(target, "jiangshen", now)
                && isDangerousIncoming(target, source, amount)) {
            setCooldown(target, "jiangshen", now, 280L);
            tag.m_128356_(TAG_JIANGSHEN_UNTIL, now + 24L);
            tag.m_128356_(TAG_JIANGSHEN_COUNTER_UNTIL, now + 64L);
            tag.m_128379_(TAG_JIANGSHEN_VFX_ACTIVE, true);
            clearCast(tag);
            if (target.m_9236_() instanceof ServerLevel level) jiangshenStartParticles(level, target);
            return amount * 0.40f;
        }
        // Bone growth first cuts 15%, then the shield absorbs what it can; e.g. 100 becomes 85, a
        // 30-point shield leaves 55, and bone-unity armor of 0.12 then leaves 48.4.
        if (tag.m_128454_(TAG_BONE_GROWTH_UNTIL) > now) {
            amount *= 0.85f;
            amount = absorbBoneGrowthShield(target, source, amount);
            if (target.m_9236_() instanceof ServerLevel level) {
                UndeadAbilityVfx.boneGrowthImpact(level, target);
            }
        }
        if (tag.m_128454_(TAG_BONE_UNITY_UNTIL) > now) {
            amount *= 1.0f - Mth.m_14036_(tag.m_128457_(TAG_BONE_UNITY_ARMOR), 0.0f, 0.75f);
        }
        return amount;
    }

    /** Absorbs damage with the temporary bone-growth shield and returns what passes through. */
    private static float absorbBoneGrowthShield(LivingEntity target, DamageSource source, float damage) {
        // The part that FateCombat reports as piercing bypasses the shield: damage 50, piercing 10
        // and shield 30 absorb 30 and pass 20, removing the shield; with shield 100 they absorb
        // 40, leave 60 and pass 10.
        if (damage <= 0.0f) {
            return damage;
        }
        CompoundTag tag = target.getPersistentData();
        float shield = Math.max(0.0f, tag.m_128457_(TAG_BONE_GROWTH_SHIELD));
        if (shield <= 0.0f) {
            return damage;
        }
        float absorbed = Math.min(damage - FateCombat.shieldPiercing(source, damage), shield);
        float remaining = shield - absorbed;
        if (remaining > 0.0f) {
            tag.m_128350_(TAG_BONE_GROWTH_SHIELD, remaining);
        } else {
            tag.m_128473_(TAG_BONE_GROWTH_SHIELD);
        }
        syncBoneGrowthShield(target);
        return damage - absorbed;
    }

    /** Mirrors the bone-growth shield into the player's shield manager. */
    private static void syncBoneGrowthShield(LivingEntity entity) {
        // Only server players have a shield display; the maximum never falls below the current
        // amount, and an empty shield clears the entry.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        float amount = Math.max(0.0f, tag.m_128457_(TAG_BONE_GROWTH_SHIELD));
        float max = Math.max(amount, tag.m_128457_(TAG_BONE_GROWTH_SHIELD_MAX));
        if (amount > 0.0f && max > 0.0f) {
            PlayerShieldManager.set(player, BONE_GROWTH_SHIELD_SOURCE, amount, max);
        } else {
            PlayerShieldManager.clear(player, BONE_GROWTH_SHIELD_SOURCE);
        }
    }

    /**
     * Boosts an undead attacker's direct melee hits; its other damage is cancelled while hardened
     * or casting, except damage dealt by its own abilities.
     */
    public static float adjustOutgoingDamage(
            LivingEntity attacker, LivingEntity target, DamageSource source, float amount) {
        // Checks run in this order: ability damage passes untouched, any other hit while hardened
        // or casting becomes 0, non-melee passes, and melee then stacks counter ×1.5, bone growth
        // ×1.25, the domain multiplier and +120 flat for fire claws; a 20 hit with all of them and
        // a 1.0 domain gives 20×1.5×1.25+120 = 157.5.
        if (amount <= 0.0f || !UndeadControl.hasUndeadPowers(attacker)) {
            return amount;
        }
        CompoundTag tag = attacker.getPersistentData();
        long now = attacker.m_9236_().m_46467_();
        if (tag.m_128471_(TAG_ABILITY_DAMAGE)) {
            return amount;
        }
        if (tag.m_128454_(TAG_JIANGSHEN_UNTIL) > now || !tag.m_128461_(TAG_CAST).isBlank()) {
            return 0.0f;
        }
        if (!isDirectMelee(source, attacker)) {
            return amount;
        }
        // The counter is spent on the first direct melee hit, which also applies DINGSHEN for 10
        // ticks.
        if (tag.m_128454_(TAG_JIANGSHEN_COUNTER_UNTIL) > now) {
            amount *= 1.50f;
            tag.m_128473_(TAG_JIANGSHEN_COUNTER_UNTIL);
            target.m_147207_(new MobEffectInstance(
                    ModEffects.DINGSHEN.get(),
                    10, 0, false, true, true), attacker);
        }
        if (tag.m_128454_(TAG_BONE_GROWTH_UNTIL) > now) {
            amount *= 1.25f;
            Vec3 away = target.m_20182_().m_82546_(attacker.m_20182_());
            // The push is skipped when the two positions nearly coincide, so a zero offset is
            // never normalized.
            if (away.m_165925_() > 0.0001) {
                Vec3 direction = away.m_82541_();
                target.m_5997_(direction.f_82479_ * 0.35, 0.08, direction.f_82481_ * 0.35);
                target.f_19864_ = true;
            }
        }
        if (tag.m_128454_(TAG_DOMAIN_DAMAGE_UNTIL) > now) {
            // A stored multiplier below 1 is raised to 1, so domains can only boost.
            amount *= Math.max(1.0f, tag.m_128457_(TAG_DOMAIN_DAMAGE_MULTIPLIER));
        }
        if (tag.m_128454_(TAG_FIRE_CLAWS_UNTIL) > now) {
            // Fire claws add a flat 120 after all multipliers and apply CORPSE_FIRE for 80 ticks.
            amount += 120.0f;
            target.m_147207_(new MobEffectInstance(
                    ModEffects.CORPSE_FIRE.get(),
                    80, 0, false, true, true), attacker);
            if (attacker.m_9236_() instanceof ServerLevel level) {
                UndeadAbilityVfx.fireClawHit(level, attacker, target);
            }
        }
        return amount;
    }

    public static boolean isDirectMelee(DamageSource source, LivingEntity attacker) {
        // Direct melee means the source's direct entity is the attacker itself and the damage type
        // is one of the two listed types.
        return source.m_7640_() == attacker
                && (source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268464_));
    }

    /**
     * True only when the causing entity is living, has undead powers, is at least rank 飞僵, and the
     * hit is its own direct melee.
     */
    public static boolean isUndeadQiMelee(DamageSource source) {
        if (!(source.m_7639_() instanceof LivingEntity attacker)) {
            return false;
        }
        return UndeadControl.hasUndeadPowers(attacker)
                && UndeadControl.isAtLeastRank(attacker, "飞僵")
                && isDirectMelee(source, attacker);
    }

    /**
     * Penalties do not stack: the lowest multiplier wins, so SHIDU plus CORPSE_FIRE gives 0.70,
     * and a tag penalty of 0.6 gives 0.4. Expired tag penalties are removed here when read, and
     * the result is clamped to 0..1.
     */
    public static float healingMultiplier(LivingEntity entity) {
        float multiplier = 1.0f;
        if (entity.m_21023_(ModEffects.SHIDU.get())) {
            multiplier = Math.min(multiplier, 0.85f);
        }
        if (entity.m_21023_(ModEffects.CORPSE_FIRE.get())) {
            multiplier = Math.min(multiplier, 0.70f);
        }
        if (entity.m_21023_(ModEffects.BA_FIRE.get())) {
            multiplier = Math.min(multiplier, 0.50f);
        }
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128454_(TAG_HEAL_PENALTY_UNTIL) > entity.m_9236_().m_46467_()) {
            multiplier = Math.min(multiplier, 1.0f - tag.m_128457_(TAG_HEAL_PENALTY));
        } else {
            tag.m_128473_(TAG_HEAL_PENALTY);
            tag.m_128473_(TAG_HEAL_PENALTY_UNTIL);
        }
        return Mth.m_14036_(multiplier, 0.0f, 1.0f);
    }

    /**
     * Unlike healing, these penalties multiply: 100 qi with SHIDU, stagnation and a 0.35 tag
     * penalty gives 100×0.9×0.7×0.65 = 40.95 before Mth converts it to an int; the result is never
     * negative, and expired tag penalties are removed here.
     */
    public static int adjustQiRegen(LivingEntity entity, int amount) {
        float multiplier = 1.0f;
        if (entity.m_21023_(ModEffects.SHIDU.get())) {
            multiplier *= 0.90f;
        }
        if (entity.m_21023_(
                ModEffects.MERIDIAN_CORPSE_STAGNATION.get())) {
            multiplier *= 0.70f;
        }
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128454_(TAG_QI_PENALTY_UNTIL) > entity.m_9236_().m_46467_()) {
            multiplier *= 1.0f - tag.m_128457_(TAG_QI_PENALTY);
        } else {
            tag.m_128473_(TAG_QI_PENALTY);
            tag.m_128473_(TAG_QI_PENALTY_UNTIL);
        }
        return Math.max(0, Mth.m_14143_(amount * multiplier));
    }

    /**
     * The factors multiply and are not clamped; all three together give 0.85×0.85×0.75 ≈ 0.54.
     */
    public static float spellChargeSpeedMultiplier(LivingEntity entity) {
        float multiplier = 1.0f;
        if (entity.m_21023_(ModEffects.JINGSHI.get())) {
            multiplier *= 0.85f;
        }
        if (entity.m_21023_(
                ModEffects.MERIDIAN_CORPSE_STAGNATION.get())) {
            multiplier *= 0.85f;
        }
        if (entity.m_21023_(ModEffects.CORPSE_MIGHT.get())) {
            multiplier *= 0.75f;
        }
        return multiplier;
    }

    /** Cancels knockback while hardened and halves it during a pounce. */
    public static void adjustKnockback(LivingEntity entity, LivingKnockBackEvent event) {
        long now = entity.m_9236_().m_46467_();
        // The hardened check comes first, so a pounce that overlaps a hardened window still has
        // its knockback removed entirely.
        if (entity.getPersistentData().m_128454_(TAG_JIANGSHEN_UNTIL) > now) {
            event.setStrength(0.0f);
        } else if (entity.getPersistentData().m_128454_(TAG_POUNCE_UNTIL) > now) {
            event.setStrength(event.getStrength() * 0.50f);
        }
    }

    /**
     * Summons and shadow copies drop nothing; both flags are checked because copies carry both.
     */
    public static boolean suppressDrops(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(TAG_NO_LOOT)
                || entity.getPersistentData().m_128471_(TAG_COPY);
    }

    /**
     * Tries rank blocks from highest to lowest; since isAtLeastRank also passes higher ranks, a
     * high-rank mob falls through to lower arts when its own are cooling down or unmet. The first
     * art that starts ends the decision.
     */
    private static void chooseAbility(ServerLevel level, Mob mob, LivingEntity target, long now) {
        double distance = mob.m_20270_(target);
        // Counts valid enemies within 10 blocks of the mob, which can include more than the
        // current target.
        int nearbyEnemies = enemies(level, mob, 10.0).size();
        long combatTicks = now - mob.getPersistentData().m_128454_(TAG_COMBAT_START);

        if (UndeadControl.isAtLeastRank(mob, "旱魃")) {
            // Blood drought fires within 12 blocks when hurt below 75%, or otherwise on a 35% roll
            // at each decision.
            if (distance <= 12.0 && ready(mob, BLOOD_DROUGHT, now)
                    && (mob.m_21223_() < mob.m_21233_() * 0.75f
                    || mob.m_217043_().m_188501_() < 0.35f)) {
                startCast(mob, BLOOD_DROUGHT, 8, target, now, 480L);
                return;
            }
            if (distance <= 30.0 && ready(mob, BA_FIRE_BURST, now)) {
                startCast(mob, BA_FIRE_BURST, 40, target, now, 900L);
                return;
            }
            // The drought domain needs its switch plus either two or more nearby enemies or at
            // least 100 ticks of combat.
            if (UndeadControl.isDroughtDomainEnabled(mob) && ready(mob, HANBA_DOMAIN, now)
                    && (nearbyEnemies >= 2 || combatTicks >= 100L)) {
                startCast(mob, HANBA_DOMAIN, 60, target, now, 1800L);
                return;
            }
            if (ready(mob, ELEMENT_DOMAIN, now) && distance <= 30.0) {
                startCast(mob, ELEMENT_DOMAIN, 20, target, now, 1200L);
                return;
            }
        }
        if (UndeadControl.isAtLeastRank(mob, "不化骨")) {
            // The bone arts are ordered by urgency: reshape at or below 50% health, unity at or
            // below 72% with corpses within 24, the prison within 18 blocks, then immortal bones
            // at or below 70%.
            if (mob.m_21223_() <= mob.m_21233_() * 0.50f && ready(mob, BONE_RESHAPE, now)) {
                startCast(mob, BONE_RESHAPE, 50, target, now, 1200L);
                return;
            }
            if (mob.m_21223_() <= mob.m_21233_() * 0.72f && ready(mob, BONE_UNITY, now)
                    && corpseCount(level, mob.m_20182_(), 24.0) > 0) {
                startCast(mob, BONE_UNITY, 32, target, now, 1400L);
                return;
            }
            if (distance <= 18.0 && ready(mob, BONE_PRISON, now)) {
                startCast(mob, BONE_PRISON, 24, target, now, 560L);
                return;
            }
            if (mob.m_21223_() <= mob.m_21233_() * 0.70f && ready(mob, IMMORTAL_BONES, now)) {
                activateImmortalBones(level, mob, now);
                return;
            }
        }
        if (UndeadControl.isAtLeastRank(mob, "伏尸")) {
            // Life drain only starts between 4 and 14 blocks, so it is not chosen at melee range.
            if (distance >= 4.0 && distance <= 14.0 && ready(mob, LIFE_DRAIN, now)) {
                startCast(mob, LIFE_DRAIN, 60, target, now, 400L);
                return;
            }
            if (ready(mob, FUSHI_DOMAIN, now) && (nearbyEnemies >= 2 || combatTicks >= 100L)) {
                startCast(mob, FUSHI_DOMAIN, 40, target, now, 900L);
                return;
            }
            if (ready(mob, EARTH_CORRUPTION, now) && combatTicks >= 140L) {
                startCast(mob, EARTH_CORRUPTION, 20, target, now, 1000L);
                return;
            }
            if (mob.m_21223_() <= mob.m_21233_() * 0.65f && ready(mob, SHADOW_COPIES, now)) {
                castShadowCopies(level, mob, target, now);
                return;
            }
        }
        // This block only opens at or below 60% health, and mass devour also needs a usable corpse
        // within 16 blocks.
        if (UndeadControl.isAtLeastRank(mob, "游尸")
                && mob.m_21223_() <= mob.m_21233_() * 0.60f) {
            if (ready(mob, MASS_DEVOUR, now) && corpseCount(level, mob.m_20182_(), 16.0) > 0) {
                startCast(mob, MASS_DEVOUR, 40, target, now, 800L);
                return;
            }
        }
        if (UndeadControl.isAtLeastRank(mob, "飞僵")) {
            // Summoned creatures carry TAG_NO_SUMMON, so they never summon in turn.
            if (mob.m_21223_() <= mob.m_21233_() * 0.60f && ready(mob, SUMMON, now)
                    && !mob.getPersistentData().m_128471_(TAG_NO_SUMMON)) {
                startCast(mob, SUMMON, 40, target, now, 700L);
                return;
            }
            if (distance <= 3.5 && ready(mob, FIRE_CLAWS, now)) {
                activateFireClaws(level, mob, now);
                return;
            }
            if (distance <= 5.0 && mob.m_21223_() <= mob.m_21233_() * 0.70f
                    && ready(mob, BONE_GROWTH, now)) {
                startCast(mob, BONE_GROWTH, 20, target, now, 480L);
                return;
            }
            // Shadow escape is used to close distance beyond 8 blocks or to get out when three or
            // more enemies are near.
            if ((distance > 8.0 || nearbyEnemies >= 3) && ready(mob, SHADOW_ESCAPE, now)) {
                castShadowEscape(level, mob, target, now);
                return;
            }
        }
        if (UndeadControl.isAtLeastRank(mob, "跳僵")) {
            if (mob.m_21223_() <= mob.m_21233_() * 0.50f && ready(mob, DEVOUR_CORPSE, now)
                    && corpseCount(level, mob.m_20182_(), 8.0) > 0) {
                startCast(mob, DEVOUR_CORPSE, 30, target, now, 500L);
                return;
            }
            // The field's cooldown is 0, so the domain end-tick check is what stops a mob from
            // recasting it while the 160-tick field lasts.
            if (combatTicks >= 120L && distance <= 6.0 && ready(mob, CORRUPT_FIELD, now)
                    && mob.getPersistentData().m_128454_(domainKey(CORRUPT_FIELD, "until")) <= now) {
                startCast(mob, CORRUPT_FIELD, 20, target, now, 0L);
                return;
            }
        }
        if (UndeadControl.isAtLeastRank(mob, "黑僵")) {
            // A player target who is preparing a spell makes the roar eligible even with only one
            // enemy near, since the roar interrupts that preparation.
            boolean charging = target instanceof ServerPlayer player
                    && CombatStateManager.isPreparingSpell(player);
            if (distance <= 6.0 && ready(mob, ROAR, now) && (nearbyEnemies >= 2 || charging)) {
                startCast(mob, ROAR, 16, target, now, 260L);
                return;
            }
            if (distance >= 5.0 && distance <= 9.0 && ready(mob, POUNCE, now)) {
                startCast(mob, POUNCE, 7, target, now, 140L);
                return;
            }
        }
        // Breath is the last fallback and needs 2 to 5 blocks and the mob's check on the target;
        // no return follows because nothing comes after it.
        if (UndeadControl.isAtLeastRank(mob, "白僵") && distance >= 2.0 && distance <= 5.0
                && mob.m_142582_(target) && ready(mob, BREATH, now)) {
            startCast(mob, BREATH, 12, target, now, 160L);
        }
    }

    /**
     * Each domain has a fixed pulse radius; tickDomain returns at once when that domain's end tick
     * is not in the future.
     */
    private static void tickOngoing(ServerLevel level, LivingEntity entity, long now) {
        CompoundTag tag = entity.getPersistentData();
        tickPounce(level, entity, now, tag);
        tickHealingOverTime(level, entity, now, tag);
        tickTimedBuffs(level, entity, now, tag);
        tickDomain(level, entity, CORRUPT_FIELD, 5.0, now);
        tickDomain(level, entity, FUSHI_DOMAIN, 18.0, now);
        tickDomain(level, entity, EARTH_CORRUPTION, 20.0, now);
        tickDomain(level, entity, HANBA_DOMAIN, 40.0, now);
        tickDomain(level, entity, BLOOD_DROUGHT, 12.0, now);
        tickDomain(level, entity, ELEMENT_DOMAIN, 30.0, now);
    }

    private static boolean tickCast(ServerLevel level, LivingEntity entity, long now) {
        CompoundTag tag = entity.getPersistentData();
        String cast = tag.m_128461_(TAG_CAST);
        if (cast.isBlank()) {
            return false;
        }
        // A stale or unknown cast id is dropped and ticking goes on as if no cast existed.
        if (!ABILITY_IDS.contains(cast)) {
            clearCast(tag);
            return false;
        }
        LivingEntity target = castTarget(level, tag);
        // Casts that need a living enemy are cancelled once the target is gone or no longer valid;
        // the cooldown charged at start is not refunded.
        if (requiresLivingTarget(cast) && !validEnemy(entity, target)) {
            clearCast(tag);
            return false;
        }
        if (LIFE_DRAIN.equals(cast)) {
            // && binds tighter than ||, so the stagger test reads (recorded and within the last 10
            // ticks); losing the target or the caster's check on it also ends the channel.
            if (target == null || !entity.m_142582_(target)
                    || tag.m_128454_(TAG_LAST_MAJOR_STAGGER) > 0L
                    && tag.m_128454_(TAG_LAST_MAJOR_STAGGER) + 10L >= now) {
                clearCast(tag);
                return false;
            }
            // A 60-tick drain pulses at +20, +40 and +60, because the pulse check runs before the
            // end check on the final tick; each landed pulse deals 350, restores 175 to the caster
            // and sets a 30% healing penalty on the target for 100 ticks.
            if (now >= tag.m_128454_(TAG_CAST_NEXT_PULSE)) {
                if (abilityDamage(entity, target, 350.0f)) {
                    entity.m_5634_(175.0f);
                    markPenalty(target, 0.30f, 0.0f, now + 100L);
                }
                drainStreamParticles(level, target, entity);
                tag.m_128356_(TAG_CAST_NEXT_PULSE, now + 20L);
            }
        }
        // Channel visuals every fourth tick use the same radius and nearest-first cap as the
        // resolve step: all corpses within 8, the nearest 8 within 16, or the nearest 12 within
        // 24.
        if ((DEVOUR_CORPSE.equals(cast) || MASS_DEVOUR.equals(cast)
                || BONE_UNITY.equals(cast)) && entity.f_19797_ % 4 == 0) {
            double radius = DEVOUR_CORPSE.equals(cast) ? 8.0
                    : BONE_UNITY.equals(cast) ? 24.0 : 16.0;
            List<CultivatorCorpseEntity> corpses = usableCorpses(level, entity.m_20182_(), radius);
            int maximum = DEVOUR_CORPSE.equals(cast) ? corpses.size()
                    : BONE_UNITY.equals(cast) ? 12 : 8;
            if (corpses.size() > maximum) {
                corpses = new ArrayList<>(corpses.subList(0, maximum));
            }
            UndeadAbilityVfx.corpseChannel(level, corpses, entity, BONE_UNITY.equals(cast));
        }
        // The caster is frozen each channel tick, and the telegraph gets the ticks left, which
        // reaches 0 on the resolving tick.
        freeze(entity);
        castTelegraph(level, entity, target, cast, tag.m_128454_(TAG_CAST_END) - now);
        if (now < tag.m_128454_(TAG_CAST_END)) {
            return true;
        }

        // The cast is cleared before resolving, so the caster no longer counts as casting while
        // the effect applies, and the tick still returns true so no AI choice follows.
        clearCast(tag);
        resolveCast(level, entity, target, cast, now);
        return true;
    }

    /**
     * Records id, end tick, first pulse tick and optional target UUID, and charges the full
     * cooldown at once; a null target removes any stale target key.
     */
    private static void startCast(
            LivingEntity caster, String id, int castTicks, LivingEntity target, long now, long cooldownTicks) {
        CompoundTag tag = caster.getPersistentData();
        tag.m_128359_(TAG_CAST, id);
        tag.m_128356_(TAG_CAST_END, now + castTicks);
        tag.m_128356_(TAG_CAST_NEXT_PULSE, now + 20L);
        if (target != null) {
            tag.m_128362_(TAG_CAST_TARGET, target.m_20148_());
        } else {
            tag.m_128473_(TAG_CAST_TARGET);
        }
        setCooldown(caster, id, now, cooldownTicks);
        if (caster instanceof Mob mob) {
            // Mobs also get the same halt that freeze applies, so they stop their current route at
            // the moment the cast begins.
            mob.m_21573_().m_26573_();
        }
    }

    private static void clearCast(CompoundTag tag) {
        tag.m_128473_(TAG_CAST);
        tag.m_128473_(TAG_CAST_END);
        tag.m_128473_(TAG_CAST_TARGET);
        tag.m_128473_(TAG_CAST_NEXT_PULSE);
    }

    /**
     * Resolves the stored UUID in this level only; a missing key, a missing entity or a non-living
     * one gives null.
     */
    private static LivingEntity castTarget(ServerLevel level, CompoundTag tag) {
        if (!tag.m_128403_(TAG_CAST_TARGET)) {
            return null;
        }
        return level.m_8791_(tag.m_128342_(TAG_CAST_TARGET)) instanceof LivingEntity living
                ? living : null;
    }

    /**
     * These four casts are cancelled by tickCast when their target stops being a valid enemy.
     */
    private static boolean requiresLivingTarget(String cast) {
        return POUNCE.equals(cast) || LIFE_DRAIN.equals(cast) || BONE_PRISON.equals(cast)
                || BA_FIRE_BURST.equals(cast);
    }

    private static void resolveCast(ServerLevel level, LivingEntity caster, LivingEntity target, String cast, long now) {
        switch (cast) {
            case BREATH -> castCorpseBreath(level, caster);
            case POUNCE -> beginPounce(level, caster, target, now);
            case ROAR -> castCorpseRoar(level, caster, 6.0, 45.0f, false, now);
            case CORRUPT_FIELD -> {
                abilityDamageArea(level, caster, caster.m_20182_(), 5.0, 60.0f, false);
                // 玩家用独立开关，再次施展才关闭；NPC 的领域定时结束。
                if (caster instanceof ServerPlayer) {
                    caster.getPersistentData().m_128379_(TAG_CORRUPT_FIELD_TOGGLE, true);
                    startDomain(caster, CORRUPT_FIELD, caster.m_20182_(), Long.MAX_VALUE);
                } else {
                    startDomain(caster, CORRUPT_FIELD, caster.m_20182_(), now + 160L);
                }
            }
            case DEVOUR_CORPSE -> consumeCorpsesInRadius(level, caster, now);
            case BONE_GROWTH -> activateBoneGrowth(level, caster, now);
            case SUMMON -> summonZombies(level, caster, target, now);
            case MASS_DEVOUR -> consumeManyCorpses(level, caster, 16.0, 8, 0.03f, now, false);
            // The domain casts first hit every valid enemy in the radius once, then start the
            // pulsing domain, and some also swap surface blocks for the same lifetime.
            case FUSHI_DOMAIN -> {
                abilityDamageArea(level, caster, caster.m_20182_(), 18.0, 1400.0f, false);
                startDomain(caster, FUSHI_DOMAIN, caster.m_20182_(), now + 240L);
                temporarilyCorruptTerrain(level, caster, caster.m_20182_(), 18, FUSHI_DOMAIN, 240);
            }
            case EARTH_CORRUPTION -> {
                startDomain(caster, EARTH_CORRUPTION, caster.m_20182_(), now + 300L);
                temporarilyCorruptTerrain(level, caster, caster.m_20182_(), 20, EARTH_CORRUPTION, 300);
            }
            case BONE_PRISON -> castBonePrison(level, caster, target, now);
            case BONE_RESHAPE -> castBoneReshape(level, caster);
            case BONE_UNITY -> consumeManyCorpses(level, caster, 24.0, 12, 0.04f, now, true);
            case HANBA_DOMAIN -> {
                // The drought switch is checked again at resolve, since it may have been turned
                // off during the 60-tick channel.
                if (UndeadControl.isDroughtDomainEnabled(caster)) {
                    abilityDamageArea(level, caster, caster.m_20182_(), 40.0, 10_000_000.0f, false);
                    startDomain(caster, HANBA_DOMAIN, caster.m_20182_(), now + 400L);
                }
            }
            case BLOOD_DROUGHT -> startDomain(caster, BLOOD_DROUGHT, caster.m_20182_(), now + 120L);
            case ELEMENT_DOMAIN -> startDomain(caster, ELEMENT_DOMAIN, caster.m_20182_(), now + 300L);
            case BA_FIRE_BURST -> castBaFire(level, caster, target, now);
            default -> {
            }
        }
    }

    private static void castTelegraph(ServerLevel level, LivingEntity caster, LivingEntity target,
            String cast, long ticksLeft) {
        UndeadAbilityVfx.castTelegraph(level, caster, target, cast, ticksLeft);
    }

    /**
     * The flag is set before the damage call and removed in finally, even if that call throws; the
     * return value is the damage call's own result, and invalid targets or non-positive amounts
     * return false without a call.
     */
    private static boolean abilityDamage(LivingEntity caster, LivingEntity target, float damage) {
        if (!validEnemy(caster, target) || damage <= 0.0f) {
            return false;
        }
        CompoundTag tag = caster.getPersistentData();
        tag.m_128379_(TAG_ABILITY_DAMAGE, true);
        try {
            return target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage);
        } finally {
            tag.m_128473_(TAG_ABILITY_DAMAGE);
        }
    }

    /**
     * Hits valid enemies within 5 blocks in a 70° cone from just below the eyes; only hits that
     * land apply SHIDU for 100 ticks.
     */
    private static void castCorpseBreath(ServerLevel level, LivingEntity caster) {
        Vec3 origin = caster.m_146892_().m_82520_(0, -0.18, 0);
        Vec3 forward = caster.m_20154_().m_82541_();
        for (LivingEntity target : coneTargets(level, caster, origin, forward, 5.0, 70.0)) {
            if (abilityDamage(caster, target, 18.0f)) {
                target.m_147207_(new MobEffectInstance(
                        ModEffects.SHIDU.get(),
                        100, 0, false, true, true), caster);
                UndeadAbilityVfx.corpseBreathHit(level, target, caster);
            }
        }
        UndeadAbilityVfx.corpseBreath(level, caster);
    }

    /**
     * Launches toward the target's eye height with horizontal speed 1.15 and at least 0.28 upward,
     * then tickPounce steers and resolves the hit; a null target does nothing after the cast was
     * paid for.
     */
    private static void beginPounce(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        if (target == null) return;
        Vec3 direction = target.m_146892_().m_82546_(caster.m_20182_()).m_82541_();
        caster.m_20334_(direction.f_82479_ * 1.15, Math.max(0.28, direction.f_82480_ * 0.55 + 0.22),
                direction.f_82481_ * 1.15);
        CombatFeedbackEvents.dashStarted(caster, direction, 0.50f, 16);
        caster.f_19864_ = true;
        CompoundTag tag = caster.getPersistentData();
        // Players pounce for a time scaled to the distance; mobs use a fixed window.
        long travelTicks = caster instanceof ServerPlayer
                ? Math.max(10L, Mth.m_14165_(caster.m_20270_(target) / 0.70) + 6L)
                : 10L;
        tag.m_128356_(TAG_POUNCE_UNTIL, now + travelTicks);
        tag.m_128362_(TAG_POUNCE_TARGET, target.m_20148_());
        // The hit flag starts false, so exactly one impact can happen during this pounce.
        tag.m_128379_(TAG_POUNCE_HIT, false);
        UndeadAbilityVfx.pounceStart(level, caster);
    }

    /**
     * Damages, pushes, interrupts spell preparation and applies a slow and a short daze to each
     * valid enemy in the radius; the king variant pushes harder and lasts longer.
     */
    private static void castCorpseRoar(
            ServerLevel level, LivingEntity caster, double radius, float damage, boolean king, long now) {
        for (LivingEntity target : enemies(level, caster, radius)) {
            if (!abilityDamage(caster, target, damage)) {
                continue;
            }
            Vec3 away = target.m_20182_().m_82546_(caster.m_20182_()).m_82541_();
            target.m_5997_(away.f_82479_ * (king ? 1.0 : 0.65), 0.22, away.f_82481_ * (king ? 1.0 : 0.65));
            target.f_19864_ = true;
            if (target instanceof ServerPlayer player) {
                CombatStateManager.interruptSpellPreparation(player);
            }
            target.m_147207_(new MobEffectInstance(king
                    ? ModEffects.CORPSE_MIGHT.get()
                    : ModEffects.JINGSHI.get(),
                    king ? 100 : 60, 0, false, true, true), caster);
            target.m_147207_(new MobEffectInstance(
                    ModEffects.DAZE.get(),
                    king ? 12 : 8, 0, false, false, true), caster);
        }
        // The plain roar also points undead mobs within 20 blocks at the caster's own mob target;
        // a player caster has no such target, so nothing is rallied.
        if (!king) {
            for (Mob ally : level.m_6443_(
                    Mob.class, caster.m_20191_().m_82400_(20.0),
                    mob -> mob != caster && UndeadControl.hasUndeadPowers(mob))) {
                LivingEntity casterTarget = caster instanceof Mob mob ? mob.m_5448_() : null;
                if (validEnemy(ally, casterTarget)) {
                    ally.m_6710_(casterTarget);
                }
            }
        }
        UndeadAbilityVfx.roar(level, caster, radius, king);
    }

    /**
     * Prefers a spot 2 blocks behind the target, opposite its facing, or 10 blocks ahead of the
     * caster with no target; if no candidate passes, findTeleportDestination returns the start and
     * only a 20-tick retry cooldown is set.
     */
    private static void castShadowEscape(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        Vec3 old = caster.m_20182_();
        Vec3 preferred = target == null
                ? caster.m_20182_().m_82549_(caster.m_20154_().m_82541_().m_82490_(10.0))
                : target.m_20182_().m_82546_(target.m_20154_().m_82490_(2.0));
        Vec3 destination = findTeleportDestination(level, caster, preferred, 10.0);
        if (destination.m_82557_(old) < 0.01) {
            setCooldown(caster, SHADOW_ESCAPE, now, 20L);
            return;
        }
        UndeadAbilityVfx.shadowTrail(level, old, destination);
        caster.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        CombatFeedbackEvents.spatialTravel(caster, old, destination, 0.65f);
        // After the move the caster gets 5 ticks in which adjustIncomingDamage returns 0.
        caster.getPersistentData().m_128356_(TAG_TRAVEL_INVULN_UNTIL, now + 5L);
        caster.m_21195_(MobEffects.f_19597_);
        setCooldown(caster, SHADOW_ESCAPE, now, 240L);
    }

    /**
     * Starts a 160-tick buff with +0.75 reach, a −10% total multiplier on a second attribute, and
     * a shield of 15% of maximum health (200 maximum gives 30); PAID is reset so the cleanup and
     * health cost will run when the buff ends.
     */
    private static void activateBoneGrowth(ServerLevel level, LivingEntity caster, long now) {
        CompoundTag tag = caster.getPersistentData();
        tag.m_128356_(TAG_BONE_GROWTH_UNTIL, now + 160L);
        tag.m_128379_(TAG_BONE_GROWTH_PAID, false);
        // Temporary shield worth 15% of maximum health, at least one point.
        float shield = Math.max(1.0F, caster.m_21233_() * 0.15F);
        tag.m_128350_(TAG_BONE_GROWTH_SHIELD, shield);
        tag.m_128350_(TAG_BONE_GROWTH_SHIELD_MAX, shield);
        syncBoneGrowthShield(caster);
        updateModifier(caster, ForgeMod.ENTITY_REACH.get(),
                BONE_GROWTH_REACH_MODIFIER, 0.75, AttributeModifier.Operation.ADDITION);
        updateModifier(caster, Attributes.f_22279_, BONE_GROWTH_SPEED_MODIFIER,
                -0.10, AttributeModifier.Operation.MULTIPLY_TOTAL);
        UndeadAbilityVfx.boneGrowth(level, caster);
    }

    /**
     * Sets a 200-tick melee bonus read by adjustOutgoingDamage, and the 340-tick cooldown is
     * charged here for both players and mobs.
     */
    private static void activateFireClaws(ServerLevel level, LivingEntity caster, long now) {
        caster.getPersistentData().m_128356_(TAG_FIRE_CLAWS_UNTIL, now + 200L);
        setCooldown(caster, FIRE_CLAWS, now, 340L);
        UndeadAbilityVfx.fireClaws(level, caster, true);
    }

    private static void summonZombies(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        // The stronger third level string is used only when grudge is at least 40,000 and a 30%
        // roll succeeds.
        boolean elite = UndeadControl.grudge(caster) >= 40000L && caster.m_217043_().m_188501_() < 0.30f;
        String[] levels = {"练气前期", "练气前期", elite ? "筑基后期" : "练气后期"};
        List<Zombie> summons = new ArrayList<>(levels.length);
        // Three zombies are spaced 120° apart on a 2.2-block circle; a failed creation is skipped,
        // so fewer than three may appear.
        for (int i = 0; i < levels.length; i++) {
            double angle = Math.PI * 2.0 * i / levels.length;
            Vec3 spawn = caster.m_20182_().m_82520_(Math.cos(angle) * 2.2, 0, Math.sin(angle) * 2.2);
            Zombie zombie = EntityType.f_20501_.m_20615_(level);
            if (zombie == null) {
                continue;
            }
            zombie.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, caster.m_146908_(), 0.0f);
            UndeadControl.initializeNpcSummon(zombie, caster, levels[i], target);
            zombie.getPersistentData().m_128379_(TAG_NO_LOOT, true);
            zombie.getPersistentData().m_128379_(TAG_NO_SUMMON, true);
            // Summons last 600 ticks, after which tickUndead turns them to ash; they drop nothing
            // and cannot summon.
            zombie.getPersistentData().m_128356_(TAG_SUMMON_EXPIRES, now + 600L);
            level.m_7967_(zombie);
            summons.add(zombie);
            UndeadAbilityVfx.summonSeal(level, spawn, i);
        }
        UndeadAbilityVfx.summonConnection(level, caster, summons);
    }

    /**
     * Consumes every usable corpse within 8 blocks, with no cap, then grants 15% of maximum health
     * at once plus 2% on each of 4 later pulses (+20 to +80 ticks, since the pulse at the +100 end
     * tick is skipped) and two 120-tick effects; nothing happens if the corpses are gone by the
     * time the cast resolves.
     */
    private static void consumeCorpsesInRadius(ServerLevel level, LivingEntity caster, long now) {
        List<CultivatorCorpseEntity> corpses = usableCorpses(level, caster.m_20182_(), 8.0);
        if (corpses.isEmpty()) {
            return;
        }
        corpseStreams(level, corpses, caster, false);
        for (CultivatorCorpseEntity corpse : corpses) {
            corpse.m_146870_();
        }
        caster.m_5634_(caster.m_21233_() * 0.15f);
        CompoundTag tag = caster.getPersistentData();
        tag.m_128356_(TAG_HOT_UNTIL, now + 100L);
        tag.m_128356_(TAG_HOT_NEXT, now + 20L);
        tag.m_128350_(TAG_HOT_AMOUNT, caster.m_21233_() * 0.02f);
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 0, false, false, true));
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 120, 0, false, false, true));
    }

    /**
     * Takes only the nearest corpses up to the cap and restores healFraction of maximum health per
     * corpse: 8 corpses at 0.03 give 24%. With boneUnity the armor becomes min(0.36, count × 0.03)
     * for 200 ticks, so 12 corpses give 0.36 and 5 give 0.15.
     */
    private static void consumeManyCorpses(ServerLevel level, LivingEntity caster, double radius, int maximum,
            float healFraction, long now, boolean boneUnity) {
        List<CultivatorCorpseEntity> corpses = usableCorpses(level, caster.m_20182_(), radius);
        if (corpses.size() > maximum) {
            corpses = new ArrayList<>(corpses.subList(0, maximum));
        }
        if (corpses.isEmpty()) {
            return;
        }
        corpseStreams(level, corpses, caster, boneUnity);
        int count = corpses.size();
        for (CultivatorCorpseEntity corpse : corpses) {
            corpse.m_146870_();
        }
        caster.m_5634_(caster.m_21233_() * healFraction * count);
        if (boneUnity) {
            CompoundTag tag = caster.getPersistentData();
            tag.m_128356_(TAG_BONE_UNITY_UNTIL, now + 200L);
            tag.m_128350_(TAG_BONE_UNITY_ARMOR, Math.min(0.36f, count * 0.03f));
        }
    }

    /**
     * The cooldown is set first, so it is spent even if no copy spawns. Three copies go 1.8 blocks
     * out at 120° steps with up to 0.35 rad of random turn, and every mob within 18 blocks that
     * targets the caster is handed a random copy.
     */
    private static void castShadowCopies(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        setCooldown(caster, SHADOW_COPIES, now, 600L);
        List<Zombie> copies = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            double angle = Math.PI * 2.0 * i / 3.0 + caster.m_217043_().m_188500_() * 0.35;
            double offsetX = Math.cos(angle) * 1.8;
            double offsetZ = Math.sin(angle) * 1.8;
            Vec3 spawn = caster.m_20182_().m_82520_(offsetX, 0, offsetZ);
            Zombie copy = EntityType.f_20501_.m_20615_(level);
            if (copy == null) {
                continue;
            }
            copy.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, caster.m_146908_(), caster.m_146909_());
            UndeadControl.initializeNpcSummon(copy, caster, UndeadControl.levelFor(caster), target);
            copy.getPersistentData().m_128379_(TAG_COPY, true);
            copy.getPersistentData().m_128379_(TAG_NO_LOOT, true);
            copy.getPersistentData().m_128379_(TAG_NO_SUMMON, true);
            // Copies live 160 ticks and keep their spawn offset, which tickCopy uses to pin them
            // around the owner.
            copy.getPersistentData().m_128356_(TAG_COPY_EXPIRES, now + 160L);
            copy.getPersistentData().m_128362_(TAG_COPY_OWNER, caster.m_20148_());
            copy.getPersistentData().m_128347_(TAG_COPY_OFFSET_X, offsetX);
            copy.getPersistentData().m_128347_(TAG_COPY_OFFSET_Z, offsetZ);
            copy.m_21153_(1.0f);
            copy.m_21557_(true);
            level.m_7967_(copy);
            copies.add(copy);
            UndeadAbilityVfx.shadowCopy(level, spawn, copy.m_20206_());
        }
        UndeadAbilityVfx.shadowCopy(level, caster.m_20182_(), caster.m_20206_());
        if (copies.isEmpty()) {
            return;
        }
        for (Mob enemy : level.m_6443_(Mob.class, caster.m_20191_().m_82400_(18.0),
                mob -> mob.m_5448_() == caster)) {
            enemy.m_6710_(copies.get(enemy.m_217043_().m_188503_(copies.size())));
        }
    }

    /**
     * Opens a 120-tick window and resets the bank to 0, so damage banked earlier but not yet
     * scheduled is dropped.
     */
    private static void activateImmortalBones(ServerLevel level, LivingEntity caster, long now) {
        CompoundTag tag = caster.getPersistentData();
        tag.m_128356_(TAG_IMMORTAL_BONES_UNTIL, now + 120L);
        tag.m_128379_(TAG_IMMORTAL_BONES_VFX_ACTIVE, true);
        tag.m_128350_(TAG_BONE_DELAYED_DAMAGE, 0.0f);
        setCooldown(caster, IMMORTAL_BONES, now, 800L);
        UndeadAbilityVfx.immortalBones(level, caster);
    }

    /**
     * Every valid enemy in a cube of ±5 around the target's position takes 500,000 and is caged
     * there for 60 ticks; the cage is set whether or not the damage lands.
     */
    private static void castBonePrison(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        if (target == null) return;
        Vec3 center = target.m_20182_();
        for (LivingEntity victim : level.m_6443_(
                LivingEntity.class, new AABB(center, center).m_82400_(5.0),
                living -> validEnemy(caster, living))) {
            abilityDamage(caster, victim, 500_000.0f);
            CompoundTag tag = victim.getPersistentData();
            tag.m_128356_(TAG_CAGE_UNTIL, now + 60L);
            tag.m_128347_(TAG_CAGE_X, center.f_82479_);
            tag.m_128347_(TAG_CAGE_Y, center.f_82480_);
            tag.m_128347_(TAG_CAGE_Z, center.f_82481_);
        }
        UndeadAbilityVfx.bonePrison(level, center);
    }

    /**
     * Restores 35% of maximum health and clears two effects.
     */
    private static void castBoneReshape(ServerLevel level, LivingEntity caster) {
        caster.m_5634_(caster.m_21233_() * 0.35f);
        caster.m_21195_(MobEffects.f_19597_);
        caster.m_21195_(MobEffects.f_19613_);
        UndeadAbilityVfx.boneReshape(level, caster);
    }

    /**
     * Valid enemies in a ±12 cube around the target take 4,500,000 within 4 blocks of its position
     * and 2,500,000 further out; landed hits apply BA_FIRE and a 50% healing penalty for 120
     * ticks.
     */
    private static void castBaFire(ServerLevel level, LivingEntity caster, LivingEntity target, long now) {
        if (target == null) return;
        Vec3 center = target.m_20182_();
        for (LivingEntity victim : level.m_6443_(
                LivingEntity.class, new AABB(center, center).m_82400_(12.0),
                living -> validEnemy(caster, living))) {
            double distance = victim.m_20182_().m_82554_(center);
            float damage = distance <= 4.0 ? 4_500_000.0f : 2_500_000.0f;
            if (abilityDamage(caster, victim, damage)) {
                victim.m_147207_(new MobEffectInstance(
                        ModEffects.BA_FIRE.get(),
                        120, 0, false, true, true), caster);
                markPenalty(victim, 0.50f, 0.0f, now + 120L);
            }
        }
        UndeadAbilityVfx.baFire(level, center, 12.0);
    }

    /**
     * The window still counts on its end tick, and the keys are removed on the first tick after
     * it; a hit or a lost target stops the steering but leaves the trail visuals running.
     */
    private static void tickPounce(ServerLevel level, LivingEntity caster, long now, CompoundTag tag) {
        long until = tag.m_128454_(TAG_POUNCE_UNTIL);
        if (until <= 0L) {
            return;
        }
        if (now > until) {
            tag.m_128473_(TAG_POUNCE_UNTIL);
            tag.m_128473_(TAG_POUNCE_TARGET);
            tag.m_128473_(TAG_POUNCE_HIT);
            return;
        }
        UndeadAbilityVfx.pounceTrail(level, caster);
        if (!tag.m_128403_(TAG_POUNCE_TARGET) || tag.m_128471_(TAG_POUNCE_HIT)
                || !(level.m_8791_(tag.m_128342_(TAG_POUNCE_TARGET)) instanceof LivingEntity target)
                || !validEnemy(caster, target)) {
            return;
        }
        Vec3 toward = target.m_146892_().m_82546_(caster.m_146892_());
        if (toward.m_82556_() > 0.01) {
            Vec3 direction = toward.m_82541_();
            Vec3 current = caster.m_20184_();
            // Steering keeps the larger of the current vertical speed and 45% of the aim, so an
            // upward arc is not cut short.
            caster.m_20334_(direction.f_82479_ * 1.15, Math.max(current.f_82480_, direction.f_82480_ * 0.45),
                    direction.f_82481_ * 1.15);
            caster.f_19864_ = true;
        }
        // Contact is an overlap of the caster's box grown by 0.55 or a distance within 1.55; the
        // hit flag is set before the damage, so a blocked hit still ends the pounce.
        if (caster.m_20191_().m_82400_(0.55).m_82381_(target.m_20191_())
                || caster.m_20270_(target) <= 1.55) {
            tag.m_128379_(TAG_POUNCE_HIT, true);
            if (abilityDamage(caster, target, 45.0f)) {
                Vec3 away = target.m_20182_().m_82546_(caster.m_20182_()).m_82541_();
                target.m_5997_(away.f_82479_ * 0.72, 0.28, away.f_82481_ * 0.72);
                target.m_147207_(new MobEffectInstance(
                        ModEffects.DAZE.get(),
                        8, 0, false, false, true), caster);
                target.f_19864_ = true;
            }
            UndeadAbilityVfx.pounceImpact(level, target.m_20182_());
        }
    }

    /**
     * Skips until the next pulse tick and stops once the end tick is reached, so pulses run only
     * strictly before the end.
     */
    private static void tickHealingOverTime(ServerLevel level, LivingEntity entity, long now, CompoundTag tag) {
        if (tag.m_128454_(TAG_HOT_UNTIL) <= now || now < tag.m_128454_(TAG_HOT_NEXT)) {
            return;
        }
        entity.m_5634_(tag.m_128457_(TAG_HOT_AMOUNT));
        tag.m_128356_(TAG_HOT_NEXT, now + 20L);
        UndeadAbilityVfx.healingPulse(level, entity);
    }

    /**
     * Reapplies the bone-growth modifiers each tick during the buff; updateModifier returns early
     * when the value already matches, so only the first call changes anything.
     */
    private static void tickTimedBuffs(ServerLevel level, LivingEntity entity, long now, CompoundTag tag) {
        long boneGrowthUntil = tag.m_128454_(TAG_BONE_GROWTH_UNTIL);
        if (boneGrowthUntil > now) {
            updateModifier(entity, ForgeMod.ENTITY_REACH.get(),
                    BONE_GROWTH_REACH_MODIFIER, 0.75, AttributeModifier.Operation.ADDITION);
            updateModifier(entity, Attributes.f_22279_, BONE_GROWTH_SPEED_MODIFIER,
                    -0.10, AttributeModifier.Operation.MULTIPLY_TOTAL);
            if (entity.f_19797_ % 4 == 0) {
                level.m_8767_(BONE_WHITE, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.55,
                        entity.m_20189_(), 5, 0.38, 0.55, 0.38, 0.01);
            }
        } else if (boneGrowthUntil > 0L && !tag.m_128471_(TAG_BONE_GROWTH_PAID)) {
            tag.m_128379_(TAG_BONE_GROWTH_PAID, true);
            tag.m_128473_(TAG_BONE_GROWTH_SHIELD);
            tag.m_128473_(TAG_BONE_GROWTH_SHIELD_MAX);
            syncBoneGrowthShield(entity);
            updateModifier(entity, ForgeMod.ENTITY_REACH.get(),
                    BONE_GROWTH_REACH_MODIFIER, 0.0, AttributeModifier.Operation.ADDITION);
            updateModifier(entity, Attributes.f_22279_, BONE_GROWTH_SPEED_MODIFIER,
                    0.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
            entity.m_21153_(Math.max(1.0f, entity.m_21223_() - entity.m_21233_() * 0.05f));
            UndeadAbilityVfx.boneGrowthEnd(level, entity);
        }
        // Players get the shield display resent once per 20 ticks of their f_19797_ counter during
        // the buff.
        if (boneGrowthUntil > now && entity instanceof ServerPlayer && entity.f_19797_ % 20 == 0) {
            syncBoneGrowthShield(entity);
        }
        if (tag.m_128454_(TAG_FIRE_CLAWS_UNTIL) > now && entity.f_19797_ % 3 == 0) {
            UndeadAbilityVfx.fireClaws(level, entity, false);
        }

        long immortalUntil = tag.m_128454_(TAG_IMMORTAL_BONES_UNTIL);
        if (immortalUntil > now && entity.f_19797_ % 4 == 0) {
            level.m_8767_(BONE_WHITE, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.52,
                    entity.m_20189_(), 8, 0.35, 0.65, 0.35, 0.005);
        } else if (immortalUntil > 0L && immortalUntil <= now) {
            if (tag.m_128471_(TAG_IMMORTAL_BONES_VFX_ACTIVE)) {
                tag.m_128473_(TAG_IMMORTAL_BONES_VFX_ACTIVE);
                UndeadAbilityVfx.immortalBonesEnd(level, entity);
            }
            // When immortal bones ends with a bank and no payout running, a 160-tick payout starts
            // with its first pulse 20 ticks later; a bank of 56 then pays 7 pulses of 8 through
            // tickEntityState.
            if (tag.m_128457_(TAG_BONE_DELAYED_DAMAGE) > 0.0f
                    && tag.m_128454_(TAG_BONE_DELAYED_UNTIL) <= now) {
                tag.m_128356_(TAG_BONE_DELAYED_UNTIL, now + 160L);
                tag.m_128356_(TAG_BONE_DELAYED_NEXT, now + 20L);
            }
            tag.m_128473_(TAG_IMMORTAL_BONES_UNTIL);
        }
    }

    /**
     * The next pulse tick is set to the current tick, so the first domain pulse comes on the next
     * tickDomain call.
     */
    private static void startDomain(LivingEntity caster, String id, Vec3 center, long until) {
        CompoundTag tag = caster.getPersistentData();
        tag.m_128356_(domainKey(id, "until"), until);
        tag.m_128347_(domainKey(id, "x"), center.f_82479_);
        tag.m_128347_(domainKey(id, "y"), center.f_82480_);
        tag.m_128347_(domainKey(id, "z"), center.f_82481_);
        tag.m_128356_(domainKey(id, "next"), caster.m_9236_().m_46467_());
    }

    private static void stopDomain(LivingEntity caster, String id) {
        CompoundTag tag = caster.getPersistentData();
        tag.m_128473_(domainKey(id, "until"));
        tag.m_128473_(domainKey(id, "x"));
        tag.m_128473_(domainKey(id, "y"));
        tag.m_128473_(domainKey(id, "z"));
        tag.m_128473_(domainKey(id, "next"));
    }

    /**
     * Builds keys such as "icmUndeadAbility.domain.fudi_shiyu.until".
     */
    private static String domainKey(String id, String suffix) {
        return TAG_PREFIX + "domain." + id + "." + suffix;
    }

    /**
     * Pulses once per 20 ticks while the end tick lies in the future; drawing happens on one tick
     * in five, offset by entity id.
     */
    private static void tickDomain(ServerLevel level, LivingEntity caster, String id, double radius, long now) {
        CompoundTag tag = caster.getPersistentData();
        long until = tag.m_128454_(domainKey(id, "until"));
        if (until <= now) {
            return;
        }
        // The drought domain ends as soon as it is no longer enabled for the caster.
        if (HANBA_DOMAIN.equals(id) && !UndeadControl.isDroughtDomainEnabled(caster)) {
            stopDomain(caster, id);
            return;
        }
        Vec3 center;
        // A player's corruption field follows the player and ends as soon as the toggle flag is
        // gone or the player can no longer use the art, for example after losing grudge or undead
        // powers.
        if (CORRUPT_FIELD.equals(id) && caster instanceof ServerPlayer player) {
            if (!tag.m_128471_(TAG_CORRUPT_FIELD_TOGGLE)
                    || !canPlayerUseAbility(player, CORRUPT_FIELD)) {
                tag.m_128473_(TAG_CORRUPT_FIELD_TOGGLE);
                stopDomain(caster, id);
                return;
            }
            center = caster.m_20182_();
            tag.m_128347_(domainKey(id, "x"), center.f_82479_);
            tag.m_128347_(domainKey(id, "y"), center.f_82480_);
            tag.m_128347_(domainKey(id, "z"), center.f_82481_);
        } else {
            center = new Vec3(tag.m_128459_(domainKey(id, "x")),
                    tag.m_128459_(domainKey(id, "y")), tag.m_128459_(domainKey(id, "z")));
        }
        if ((caster.f_19797_ + caster.m_19879_()) % 5 == 0) {
            domainParticles(level, id, center, radius, caster.m_217043_());
        }
        if (now < tag.m_128454_(domainKey(id, "next"))) {
            return;
        }
        tag.m_128356_(domainKey(id, "next"), now + 20L);
        if (HANBA_DOMAIN.equals(id)) UndeadControl.dryDroughtDomainPulse(
                level, center, (int) radius, now, caster);
        // Targets are boxed first and then filtered to the true sphere; the caster and every
        // undead get the friendly effect, valid enemies get the hostile one, and anyone else is
        // left alone.
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class, new AABB(center, center).m_82400_(radius),
                entity -> entity.m_6084_()
                        && entity.m_20182_().m_82557_(center) <= radius * radius)) {
            if (target == caster || UndeadControl.hasUndeadPowers(target)) {
                applyFriendlyDomain(id, target, now);
            } else if (validEnemy(caster, target)) {
                applyHostileDomain(level, id, caster, target, now);
            }
        }
    }

    /**
     * Does nothing unless block changes are enabled for this caster. For each column in the disc
     * it replaces the first natural surface block found from 3 above to 12 below the centre whose
     * upper neighbour passes the state check, and then hands the whole map to
     * TemporaryTerrainEntity for the given lifetime.
     */
    private static void temporarilyCorruptTerrain(ServerLevel level, LivingEntity caster, Vec3 center,
            int radius, String domain, int lifetimeTicks) {
        if (!BlockBreakingSettings.enabled(
                caster, BlockBreakingSettings.Category.UNDEAD_DOMAINS)) {
            return;
        }
        Map<BlockPos, BlockState> replacements = new LinkedHashMap<>();
        int centerX = Mth.m_14107_(center.f_82479_);
        int centerY = Mth.m_14107_(center.f_82480_);
        int centerZ = Mth.m_14107_(center.f_82481_);
        int radiusSquared = radius * radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSquared) {
                    continue;
                }
                int x = centerX + dx;
                int z = centerZ + dz;
                // Scan down the column and replace only the first natural surface block found.
                for (int y = centerY + 3; y >= centerY - 12; y--) {
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (!isNaturalDomainSurface(state) || !level.m_8055_(cursor.m_7494_()).m_247087_()) {
                        continue;
                    }
                    // floorMod keeps the variant in 0..6 even when the products overflow, and the
                    // same x,z always gives the same variant, so the pattern is stable between
                    // casts.
                    int variant = Math.floorMod((x * 73428767) ^ (z * 91293121), 7);
                    BlockState replacement;
                    // Of the seven variants, FUSHI uses 1, 2 and 4 for its three blocks and the
                    // other domain uses 2, 2 and 3.
                    if (FUSHI_DOMAIN.equals(domain)) {
                        replacement = variant == 0 ? Blocks.f_220855_.m_49966_()
                                : variant <= 2 ? Blocks.f_50135_.m_49966_()
                                : Blocks.f_50136_.m_49966_();
                    } else {
                        replacement = variant <= 1 ? Blocks.f_220855_.m_49966_()
                                : variant <= 3 ? Blocks.f_220864_.m_49966_()
                                : Blocks.f_152549_.m_49966_();
                    }
                    replacements.put(cursor.m_7949_(), replacement);
                    break;
                }
            }
        }
        // The replacement runs inside runWithSource, so it happens under the undead-domain
        // category with the caster as source.
        BlockBreakingSettings.runWithSource(
                BlockBreakingSettings.Category.UNDEAD_DOMAINS, caster,
                () -> TemporaryTerrainEntity.replaceAndRestore(level, replacements, lifetimeTicks));
    }

    private static boolean isNaturalDomainSurface(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_50127_);
    }

    /**
     * Applied once per pulse to the caster and every undead in range. Effects last 30 ticks
     * against 20-tick pulses, so they hold while the target stays inside. FUSHI and
     * EARTH_CORRUPTION both write the same multiplier, and the one applied last overwrites the
     * other.
     */
    private static void applyFriendlyDomain(String id, LivingEntity target, long now) {
        CompoundTag tag = target.getPersistentData();
        switch (id) {
            case CORRUPT_FIELD -> {
                target.m_5634_(20.0f);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 30, 0, false, false, false));
            }
            case FUSHI_DOMAIN -> {
                target.m_5634_(100.0f);
                tag.m_128356_(TAG_DOMAIN_DAMAGE_UNTIL, now + 30L);
                tag.m_128350_(TAG_DOMAIN_DAMAGE_MULTIPLIER, 1.20f);
                // Each FUSHI pulse brings every listed cooldown 3 ticks closer.
                accelerateCooldowns(target, 3L, now);
            }
            case EARTH_CORRUPTION -> {
                target.m_5634_(100.0f);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 0, false, false, false));
                tag.m_128356_(TAG_DOMAIN_DAMAGE_UNTIL, now + 30L);
                tag.m_128350_(TAG_DOMAIN_DAMAGE_MULTIPLIER, 1.25f);
            }
            default -> {
            }
        }
        if (target.m_9236_() instanceof ServerLevel level) {
            UndeadAbilityVfx.domainAllyPulse(level, target);
        }
    }

    /**
     * Penalties last 30 ticks against 20-tick pulses, so they stay on while the target is inside
     * and end about 10 ticks after it leaves. In the drought domain, fire-element targets take 70%
     * (350,000) and damp and frozen are removed.
     */
    private static void applyHostileDomain(
            ServerLevel level, String id, LivingEntity caster, LivingEntity target, long now) {
        switch (id) {
            case CORRUPT_FIELD -> {
                abilityDamage(caster, target, 12.0f);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, false, true), caster);
                markPenalty(target, 0.25f, 0.20f, now + 30L);
            }
            case FUSHI_DOMAIN -> {
                abilityDamage(caster, target, 120.0f);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, false, true), caster);
                target.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 35, 0, false, false, true), caster);
                markPenalty(target, 0.40f, 0.35f, now + 30L);
            }
            case EARTH_CORRUPTION -> {
                markPenalty(target, 0.30f, 0.25f, now + 30L);
                level.m_8767_(CORPSE_GREEN, target.m_20185_(), target.m_20186_() + 0.15,
                        target.m_20189_(), 7, 0.35, 0.08, 0.35, 0.01);
            }
            case HANBA_DOMAIN -> {
                float multiplier = usesMethodElement(target, "火") ? 0.70f : 1.0f;
                abilityDamage(caster, target, 500_000.0f * multiplier);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, false, true), caster);
                target.m_21195_(ModEffects.DAMP.get());
                target.m_21195_(ModEffects.FROZEN.get());
                markPenalty(target, 0.50f, 0.0f, now + 30L);
            }
            case BLOOD_DROUGHT -> {
                abilityDamage(caster, target, 500_000.0f);
                target.m_21195_(ModEffects.DAMP.get());
                // Blood drought removes 5% of current qi per pulse, while the element domain
                // removes 2% of maximum qi per pulse, but only from users of "水" or "冰".
                drainQi(target, 0.05f, false);
                markPenalty(target, 0.60f, 0.0f, now + 30L);
            }
            case ELEMENT_DOMAIN -> {
                target.getPersistentData().m_128356_(TAG_ELEMENT_DOMAIN_UNTIL, now + 30L);
                markPenalty(target, 0.30f, 0.0f, now + 30L);
                if (usesMethodElement(target, "水") || usesMethodElement(target, "冰")) {
                    drainQi(target, 0.02f, true);
                }
            }
            default -> {
            }
        }
        UndeadAbilityVfx.domainVictim(level, id, target);
    }

    private static void domainParticles(ServerLevel level, String id, Vec3 center, double radius,
            RandomSource random) {
        UndeadAbilityVfx.domain(level, id, center, radius);
    }

    /**
     * Brings each active cooldown closer by the given ticks, but never earlier than now: a
     * cooldown ending at now+50 moves to now+47.
     */
    private static void accelerateCooldowns(LivingEntity entity, long ticks, long now) {
        CompoundTag tag = entity.getPersistentData();
        for (String id : ABILITY_IDS) {
            String key = TAG_PREFIX + "cooldown." + id;
            long until = tag.m_128454_(key);
            if (until > now) {
                tag.m_128356_(key, Math.max(now, until - ticks));
            }
        }
    }

    /**
     * Keeps the stronger fraction and the later end; an expired value counts as 0. An active 0.40
     * ending at now+10 plus a new 0.30 ending at now+30 gives 0.40 ending at now+30.
     */
    private static void markPenalty(LivingEntity target, float healingPenalty, float qiPenalty, long until) {
        CompoundTag tag = target.getPersistentData();
        long now = target.m_9236_().m_46467_();
        if (healingPenalty > 0.0f) {
            float current = tag.m_128454_(TAG_HEAL_PENALTY_UNTIL) > now
                    ? tag.m_128457_(TAG_HEAL_PENALTY) : 0.0f;
            tag.m_128350_(TAG_HEAL_PENALTY, Math.max(current, healingPenalty));
            tag.m_128356_(TAG_HEAL_PENALTY_UNTIL, Math.max(tag.m_128454_(TAG_HEAL_PENALTY_UNTIL), until));
        }
        if (qiPenalty > 0.0f) {
            float current = tag.m_128454_(TAG_QI_PENALTY_UNTIL) > now
                    ? tag.m_128457_(TAG_QI_PENALTY) : 0.0f;
            tag.m_128350_(TAG_QI_PENALTY, Math.max(current, qiPenalty));
            tag.m_128356_(TAG_QI_PENALTY_UNTIL, Math.max(tag.m_128454_(TAG_QI_PENALTY_UNTIL), until));
        }
    }

    /**
     * Player basis is maximum qi (level definition plus bonus, never negative) or current qi; the
     * drain is the Mth-converted basis × fraction and qi never goes below 0. NPCs must be both
     * PathfinderMob and CultivationNpc, and other entities lose nothing.
     */
    private static void drainQi(LivingEntity target, float fraction, boolean maximum) {
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int maxQi = Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus());
            int basis = maximum ? maxQi : data.qi();
            int drain = Math.max(0, Mth.m_14143_(basis * fraction));
            ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - drain)));
        } else if (target instanceof PathfinderMob mob
                && target instanceof CultivationNpc npc) {
            String archetype = npc.npcArchetype();
            int basis = maximum ? NpcProfile.maxQi(mob, archetype) : NpcProfile.qi(mob, archetype);
            NpcProfile.drainQi(mob, archetype, Math.max(0, Mth.m_14143_(basis * fraction)));
        }
    }

    /**
     * The method's element field is a comma-separated list, matched exactly after trimming, so "火,
     * 土" matches "火"; an unknown method or a null element gives false.
     */
    private static boolean usesMethodElement(LivingEntity target, String element) {
        String methodId = "";
        if (target instanceof ServerPlayer player) {
            methodId = ModAttachments.getData(player).activeCultivationMethod();
        } else if (target instanceof PathfinderMob mob
                && target instanceof CultivationNpc npc) {
            methodId = NpcProfile.methodId(mob, npc.npcArchetype());
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null || method.element() == null) {
            return false;
        }
        for (String candidate : method.element().split(",")) {
            if (element.equals(candidate.trim())) {
                return true;
            }
        }
        return false;
    }

    private static int realmIndex(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (entity instanceof PathfinderMob mob
                && entity instanceof CultivationNpc npc) {
            return CultivationLevels.getRealmIndex(NpcProfile.realm(mob, npc.npcArchetype()));
        }
        return UndeadControl.hasUndeadPowers(entity)
                ? CultivationLevels.getRealmIndex(UndeadControl.levelFor(entity)) : 0;
    }

    /**
     * The box query is narrowed to a true sphere around the caster's position.
     */
    private static List<LivingEntity> enemies(ServerLevel level, LivingEntity caster, double radius) {
        return level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(radius),
                target -> validEnemy(caster, target)
                        && caster.m_20182_().m_82557_(target.m_20182_()) <= radius * radius);
    }

    /**
     * Keeps valid enemies that the caster's check passes, whose eyes are within range and inside
     * the half-angle; a 70° cone needs a dot of at least cos 35° ≈ 0.82. Targets closer than about
     * 0.03 blocks are excluded so a zero vector is never normalized.
     */
    private static List<LivingEntity> coneTargets(ServerLevel level, LivingEntity caster, Vec3 origin,
            Vec3 forward, double range, double angleDegrees) {
        double minimumDot = Math.cos(Math.toRadians(angleDegrees * 0.5));
        return level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(range), target -> {
            if (!validEnemy(caster, target) || !caster.m_142582_(target)) {
                return false;
            }
            Vec3 toTarget = target.m_146892_().m_82546_(origin);
            return toTarget.m_82556_() <= range * range
                    && toTarget.m_82556_() > 1.0E-3
                    && toTarget.m_82541_().m_82526_(forward) >= minimumDot;
        });
    }

    /**
     * Hits every entity in the sphere except the caster that passes the entity check; with
     * includeUndead false, only valid enemies are hit.
     */
    private static void abilityDamageArea(ServerLevel level, LivingEntity caster, Vec3 center, double radius,
            float damage, boolean includeUndead) {
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                living -> living.m_6084_() && living != caster
                        && living.m_20182_().m_82557_(center) <= radius * radius
                        && (includeUndead || validEnemy(caster, living)))) {
            abilityDamage(caster, target, damage);
        }
    }

    /**
     * Keeps corpses that pass the entity check, are not raised and lie inside the sphere, sorted
     * nearest first, so callers that cap the list consume the closest ones.
     */
    private static List<CultivatorCorpseEntity> usableCorpses(ServerLevel level, Vec3 center, double radius) {
        List<CultivatorCorpseEntity> corpses = level.m_6443_(
                CultivatorCorpseEntity.class, new AABB(center, center).m_82400_(radius),
                corpse -> corpse.m_6084_() && !corpse.isRaised()
                        && corpse.m_20182_().m_82557_(center) <= radius * radius);
        corpses.sort(Comparator.comparingDouble(corpse -> corpse.m_20182_().m_82557_(center)));
        return corpses;
    }

    private static int corpseCount(ServerLevel level, Vec3 center, double radius) {
        return usableCorpses(level, center, radius).size();
    }

    private static void corpseStreams(ServerLevel level, List<CultivatorCorpseEntity> corpses,
            LivingEntity caster, boolean boneUnity) {
        UndeadAbilityVfx.corpseStreams(level, corpses, caster, boneUnity);
    }

    private static void drainStreamParticles(ServerLevel level, LivingEntity source, LivingEntity destination) {
        UndeadAbilityVfx.drainStream(level, source, destination);
    }

    /**
     * Tries the preferred point, then 12 points at 30° steps whose radius cycles through 0.45,
     * 0.65 and 0.85 of range (4.5, 6.5 and 8.5 for range 10). Each point is tested at feet heights
     * +2 to −2, and the first one with clear feet and head, a floor below, an allowed path and a
     * free collision box wins; if none passes, the origin is returned.
     */
    private static Vec3 findTeleportDestination(ServerLevel level, LivingEntity caster, Vec3 preferred, double range) {
        Vec3 origin = caster.m_20182_();
        List<Vec3> candidates = new ArrayList<>();
        candidates.add(preferred);
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0 * i / 12.0;
            double distance = range * (0.45 + (i % 3) * 0.20);
            candidates.add(origin.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));
        }
        for (Vec3 candidate : candidates) {
            BlockPos ground = BlockPos.m_274446_(candidate);
            for (int y = 2; y >= -2; y--) {
                BlockPos feet = ground.m_7918_(0, y, 0);
                Vec3 destination = Vec3.m_82539_(feet);
                if (!level.m_8055_(feet).m_60795_()
                        || !level.m_8055_(feet.m_7494_()).m_60795_()
                        || level.m_8055_(feet.m_7495_()).m_60795_()
                        || !shadowPathAllowed(level, origin, destination)) {
                    continue;
                }
                AABB box = caster.m_20191_().m_82383_(destination.m_82546_(caster.m_20182_()));
                if (level.m_45756_(caster, box)) {
                    return destination;
                }
            }
        }
        return origin;
    }

    /**
     * 暗影穿越的路径约束：允许贴边小转弯，但拒绝经过两个及以上阻挡方块列。
     */
    private static boolean shadowPathAllowed(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        int steps = Math.max(1, Mth.m_14165_(delta.m_82553_() * 5.0));
        int solidColumns = 0;
        int lastSolidX = Integer.MIN_VALUE;
        int lastSolidZ = Integer.MIN_VALUE;
        // 从 1 开始，跳过起点本身。
        for (int i = 1; i < steps; i++) {
            Vec3 point = start.m_82549_(delta.m_82490_((double) i / steps));
            BlockPos feet = BlockPos.m_274561_(point.f_82479_, point.f_82480_ + 0.1, point.f_82481_);
            boolean blocked = !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
            if (!blocked || (feet.m_123341_() == lastSolidX && feet.m_123343_() == lastSolidZ)) {
                continue;
            }
            lastSolidX = feet.m_123341_();
            lastSolidZ = feet.m_123343_();
            if (++solidColumns > 1) {
                return false;
            }
        }
        return true;
    }

    private static void shadowTrail(ServerLevel level, Vec3 start, Vec3 end) {
        UndeadAbilityVfx.shadowTrail(level, start, end);
    }

    private static void sphereBurst(ServerLevel level, Vec3 center, double radius,
            ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / count;
            double circle = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = Math.PI * (3.0 - Math.sqrt(5.0)) * i;
            level.m_8767_(particle,
                    center.f_82479_ + Math.cos(angle) * circle * radius,
                    center.f_82480_ + y * radius,
                    center.f_82481_ + Math.sin(angle) * circle * radius,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * A victim more than 4.35 blocks out horizontally is moved back to 4.25 on the same bearing,
     * never below the cage centre's height, and every tick horizontal speed is cut to a quarter.
     */
    private static void enforceBoneCage(ServerLevel level, LivingEntity entity, CompoundTag tag) {
        Vec3 center = new Vec3(tag.m_128459_(TAG_CAGE_X), tag.m_128459_(TAG_CAGE_Y), tag.m_128459_(TAG_CAGE_Z));
        Vec3 offset = entity.m_20182_().m_82546_(center);
        double horizontal = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
        if (horizontal > 4.35) {
            Vec3 edge = new Vec3(offset.f_82479_, 0, offset.f_82481_).m_82541_().m_82490_(4.25);
            entity.m_6021_(center.f_82479_ + edge.f_82479_, Math.max(center.f_82480_, entity.m_20186_()),
                    center.f_82481_ + edge.f_82481_);
        }
        Vec3 movement = entity.m_20184_();
        entity.m_20334_(movement.f_82479_ * 0.25, movement.f_82480_, movement.f_82481_ * 0.25);
        if (entity.f_19797_ % 5 == 0) {
            ring(level, center.m_82520_(0, 0.15, 0), BONE_WHITE, 4.7, 18, 0.0);
        }
    }

    /**
     * A copy that has reached its expiry turns to ash; otherwise one attribute is set to 0 and the
     * mob flag set each tick. While the owner resolves and passes the entity check, the copy moves
     * to its stored offset (only if that box is free) and copies the owner's rotation, and its
     * velocity is zeroed.
     */
    private static void tickCopy(ServerLevel level, LivingEntity copy, long now) {
        if (now >= copy.getPersistentData().m_128454_(TAG_COPY_EXPIRES)) {
            ashDisappear(level, copy);
            copy.m_146870_();
            return;
        }
        AttributeInstance damage = copy.m_21051_(Attributes.f_22281_);
        if (damage != null) {
            damage.m_22100_(0.0);
        }
        if (copy instanceof Mob mob) {
            mob.m_21557_(true);
        }

        CompoundTag tag = copy.getPersistentData();
        if (tag.m_128403_(TAG_COPY_OWNER)
                && level.m_8791_(tag.m_128342_(TAG_COPY_OWNER)) instanceof LivingEntity livingOwner
                && livingOwner.m_6084_()) {
            Vec3 desired = livingOwner.m_20182_().m_82520_(
                    tag.m_128459_(TAG_COPY_OFFSET_X), 0.0, tag.m_128459_(TAG_COPY_OFFSET_Z));
            AABB moved = copy.m_20191_().m_82383_(desired.m_82546_(copy.m_20182_()));
            if (level.m_45756_(copy, moved)) {
                copy.m_6021_(desired.f_82479_, desired.f_82480_, desired.f_82481_);
            }
            copy.m_146922_(livingOwner.m_146908_());
            copy.m_146926_(livingOwner.m_146909_());
            copy.m_5618_(livingOwner.f_20883_);
            copy.m_5616_(livingOwner.f_20885_);
        }
        copy.m_20256_(Vec3.f_82478_);
        if (copy.f_19797_ % 4 == 0) {
            level.m_8767_(CORPSE_BLACK, copy.m_20185_(), copy.m_20186_() + copy.m_20206_() * 0.5,
                    copy.m_20189_(), 3, 0.25, 0.45, 0.25, 0.0);
        }
    }

    /**
     * Uses the mob's current target first and falls back to the second entity the mob holds when
     * the first is not a valid enemy.
     */
    private static LivingEntity combatTarget(Mob mob) {
        LivingEntity target = mob.m_5448_();
        if (validEnemy(mob, target)) {
            return target;
        }
        target = mob.m_21188_();
        return validEnemy(mob, target) ? target : null;
    }

    /**
     * Never an enemy: null, self, entities failing either check, and anything with undead powers,
     * so abilities never harm undead. With the "icmUndeadOwner" key, the caster spares its owner,
     * and two entities with the same owner spare each other.
     */
    private static boolean validEnemy(LivingEntity caster, LivingEntity target) {
        if (target == null || !target.m_6084_() || target == caster || caster.m_7307_(target)
                || UndeadControl.hasUndeadPowers(target)) {
            return false;
        }
        CompoundTag casterTag = caster.getPersistentData();
        if (casterTag.m_128403_("icmUndeadOwner")
                && casterTag.m_128342_("icmUndeadOwner").equals(target.m_20148_())) {
            return false;
        }
        CompoundTag targetTag = target.getPersistentData();
        return !casterTag.m_128403_("icmUndeadOwner") || !targetTag.m_128403_("icmUndeadOwner")
                || !casterTag.m_128342_("icmUndeadOwner").equals(targetTag.m_128342_("icmUndeadOwner"));
    }

    private static boolean ready(LivingEntity entity, String id, long now) {
        return entity.getPersistentData().m_128454_(TAG_PREFIX + "cooldown." + id) <= now;
    }

    private static void setCooldown(LivingEntity entity, String id, long now, long ticks) {
        entity.getPersistentData().m_128356_(TAG_PREFIX + "cooldown." + id, now + ticks);
    }

    /**
     * Does nothing without the attribute or when the stored amount already matches within 0.0001;
     * otherwise the old modifier is removed and a new one added unless the amount is near 0, which
     * leaves it removed. Only the amount is compared, not the operation.
     */
    private static void updateModifier(LivingEntity entity, Attribute attribute, ResourceLocation id,
            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = AttributeBridge.getModifier(instance, id);
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 0.0001) {
            return;
        }
        if (existing != null) {
            AttributeBridge.removeModifier(instance, id);
        }
        if (Math.abs(amount) > 0.0001) {
            instance.m_22118_(AttributeBridge.modifier(id, amount, operation));
        }
    }

    /**
     * Dangerous means at least the larger of 8 and 8% of maximum health, so 500 maximum gives 40,
     * or any hit whose direct source is a projectile.
     */
    private static boolean isDangerousIncoming(LivingEntity target, DamageSource source, float amount) {
        return amount >= Math.max(8.0f, target.m_21233_() * 0.08f)
                || source.m_7640_() instanceof Projectile;
    }

    /**
     * Horizontal motion is zeroed and only downward vertical motion is kept, so a frozen entity
     * still falls but cannot rise.
     */
    private static void freeze(LivingEntity entity) {
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        Vec3 movement = entity.m_20184_();
        entity.m_20334_(0, Math.min(movement.f_82480_, 0.0), 0);
        entity.f_19864_ = true;
    }

    private static void ashDisappear(ServerLevel level, LivingEntity entity) {
        level.m_8767_(ParticleTypes.f_123783_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5,
                entity.m_20189_(), 24, 0.35, 0.55, 0.35, 0.025);
        UndeadAbilityVfx.ashDisappear(level, entity);
    }

    private static void jiangshenStartParticles(ServerLevel level, LivingEntity entity) {
        UndeadAbilityVfx.hardenedShell(level, entity, true);
    }

    private static void jiangshenParticles(ServerLevel level, LivingEntity entity) {
        if (entity.f_19797_ % 4 == 0) {
            UndeadAbilityVfx.hardenedShell(level, entity, false);
        }
    }

    /**
     * Spawns count particles evenly spaced on a flat circle, each with only the given vertical
     * speed.
     */
    private static void ring(ServerLevel level, Vec3 center, ParticleOptions particle,
            double radius, int count, double ySpeed) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0, ySpeed, 0, 0);
        }
    }
}
