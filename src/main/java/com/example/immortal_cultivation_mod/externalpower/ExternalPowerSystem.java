/*
 * Rescales damage that other mods (and, if enabled, vanilla sources) deal to targets that have a
 * cultivation realm. The detonate handler stores each explosion's center, radius, farthest sampled
 * block and call origin, keyed by the damage source object the explosion passes on. The damage
 * handler then identifies the responsible mod and builds trait flags and a per-target burst
 * history. It hands these to the analyzer for a power tier, which a manual override may replace.
 * It then multiplies the damage by a config factor for that tier minus the target's realm. All
 * three caches are static, shared by every handler, emptied on server stop and by level unloads,
 * and overrides are first loaded at server start.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.forgecompat.AttributeArmorCombat;
import com.example.immortal_cultivation_mod.forgecompat.DamageBridge;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.mixin.ExternalExplosionAccessor;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Evidence-driven damage taming for external mods: score the evidence of an
 * attack, map it to a power tier and compare it with the target's realm.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ExternalPowerSystem {
	static final Logger LOG = LogUtils.getLogger();
	private static final String OWN = "immortal_cultivation_mod";
	private static final ExternalAttackAnalyzer ANALYZER = new ExternalAttackAnalyzer();
	/**
	 * Weak keys let dead or unloaded targets fall out; each value maps an attacker/source
	 * combination to that combination's running hit history against the target.
	 */
	private static final WeakHashMap<LivingEntity, LinkedHashMap<ExternalAttackBurst.Key, ExternalAttackBurst>> BURSTS =
		new WeakHashMap<>();
	/**
	 * Filled at detonation and read back in the damage handler by looking up the very source the
	 * hit carries.
	 */
	private static final WeakHashMap<DamageSource, ExplosionEvidence> EXPLOSIONS = new WeakHashMap<>();
	private static final StackWalker CALLERS = StackWalker.getInstance();

	private record ExplosionEvidence(
		ResourceLocation dimension,
		long tick,
		Vec3 center,
		double radius,
		double blockRadius,
		boolean cultivation
	) {
	}

	private ExternalPowerSystem() {
	}

	@SubscribeEvent
	public static void started(ServerStartedEvent event) {
		ExternalPowerOverrides.reload(true);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		clear();
		ExternalPowerOverrides.clear();
	}

	@SubscribeEvent
	public static void unloaded(LevelEvent.Unload event) {
		if (!event.getLevel().m_5776_()) clear();
	}

	/**
	 * Resets every piece of shared state so no analyzer memory, burst or explosion evidence
	 * carries over into another world or server session.
	 */
	private static void clear() {
		ANALYZER.clear();
		BURSTS.clear();
		EXPLOSIONS.clear();
	}

	/** Records the explosion's shape and origin as evidence for the damage it causes afterwards. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void explosion(ExplosionEvent.Detonate event) {
		if (event.getLevel().f_46443_ || !ExternalPowerConfig.ENABLED.get()) return;
		Explosion explosion = event.getExplosion();
		DamageSource damage = ((ExternalExplosionAccessor) explosion).externalPower$damageSource();
		Vec3 center = explosion.getPosition();
		double blockRadius = 0.0;
		var blocks = event.getAffectedBlocks();
		// Samples at most about 256 blocks: 1000 affected blocks give stride (1000+255)/256 = 4,
		// so 250 are measured; 256 or fewer give stride 1.
		int stride = Math.max(1, (blocks.size() + 255) / 256);
		for (int i = 0; i < blocks.size(); i += stride) {
			// The largest distance from a sampled block's center to the explosion center is the
			// reach actually observed, reported separately from the nominal radius.
			blockRadius = Math.max(blockRadius, Vec3.m_82512_(blocks.get(i)).m_82554_(center));
		}
		// Caps the map at 256 entries by evicting whichever key the iterator yields first before
		// adding the new one.
		if (EXPLOSIONS.size() >= 256) EXPLOSIONS.remove(EXPLOSIONS.keySet().iterator().next());
		EXPLOSIONS.put(damage, new ExplosionEvidence(
			event.getLevel().m_46472_().m_135782_(), event.getLevel().m_46467_(), center,
			GameApi.explosionRadius(explosion), blockRadius, cultivationOriginOnStack()));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingDamageEvent event) {
		LivingEntity target = event.getEntity();
		// Damage that is non-positive or NaN is left alone.
		if (target.m_9236_().f_46443_ || !ExternalPowerConfig.ENABLED.get() || event.getAmount() <= 0.0F || Float.isNaN(event.getAmount())) return;
		int realm = ExternalPowerTargets.realm(target);
		// A negative realm marks targets whose damage this system does not adjust.
		if (realm < 0) return;
		ExternalPowerConfig.Settings config = ExternalPowerConfig.read();
		DamageSource source = event.getSource();
		ResourceLocation damageType = type(source);
		boolean contact = source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
			|| source.m_276093_(DamageTypes.f_268511_);
		boolean projectile = source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile;
		// Weapon lookup happens only for contact or projectile hits; for a contact hit with no
		// usable stack, the next line falls back to an item taken from a living attacker.
		ItemStack weapon = contact || projectile ? AttributeArmorCombat.weapon(source) : null;
		if ((weapon == null || weapon.m_41619_()) && contact && source.m_7639_() instanceof LivingEntity living) weapon = living.m_21205_();
		ResourceLocation weaponItem = weapon != null && !weapon.m_41619_() ? BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_()) : null;
		ResourceLocation attacker = entityId(source.m_7639_());
		ResourceLocation direct = entityId(source.m_7640_());
		String modId = resolveMod(damageType, attacker, direct, weaponItem, config.vanilla());
		// A null mod means the hit involves this mod's own ids or is vanilla with vanilla handling
		// disabled.
		if (modId == null) return;
		ExplosionEvidence exactExplosion = EXPLOSIONS.get(source);
		long gameTick = target.m_9236_().m_46467_();
		// Explosion evidence counts only in the same dimension and within two ticks: recorded at
		// tick 100, a hit at tick 102 keeps it, one at 103 or at 99 drops it.
		if (exactExplosion != null && (!exactExplosion.dimension().equals(target.m_9236_().m_46472_().m_135782_())
			|| gameTick - exactExplosion.tick() > 2L || gameTick < exactExplosion.tick())) exactExplosion = null;
		// Explosions that started in cultivation code, and vanilla-namespaced damage whose call
		// started there, are this mod's own attacks and keep their damage.
		if (exactExplosion != null && exactExplosion.cultivation()) return;
		if (damageType.m_135827_().equals("minecraft") && cultivationOriginOnStack()) return;

		String path = damageType.m_135815_();
		boolean explosion = source.m_269533_(DamageTypeTags.f_268415_) || exactExplosion != null;
		boolean magic = source.m_269533_(DamageTypeTags.f_268731_) || path.contains("magic")
			|| path.contains("spell") || path.contains("arcane") || path.contains("soul");
		boolean bypassInvulnerable = source.m_269533_(DamageTypeTags.f_268738_);
		// A path with "kill" but not "skill" matches ("instant_kill" yes, "skill_bolt" no), as do
		// "annihilat" and "disintegrat"; a source that bypasses invulnerability also counts when
		// its original damage is at least half of Float.MAX_VALUE.
		boolean specialKill = path.contains("kill") && !path.contains("skill") || path.contains("annihilat")
			|| path.contains("disintegrat") || bypassInvulnerable
			&& DamageBridge.originalDamage(event) >= Float.MAX_VALUE / 2.0F;
		ExternalAttackProfile.Traits traits = new ExternalAttackProfile.Traits(explosion, projectile,
			contact, magic, source.m_269533_(DamageTypeTags.f_268745_), source.m_269533_(DamageTypeTags.f_268725_),
			source.m_7639_() == null && source.m_7640_() == null,
			source.m_269533_(DamageTypeTags.f_268490_),
			source.m_269533_(DamageTypeTags.f_268437_) || source.m_269533_(DamageTypeTags.f_268630_),
			source.m_269533_(DamageTypeTags.f_268413_), bypassInvulnerable, specialKill);
		ExternalAttackProfile.Key key = new ExternalAttackProfile.Key(modId, damageType, attacker, direct, weaponItem,
			projectile ? direct : null);
		ExternalAttackBurst.Key burstKey = new ExternalAttackBurst.Key(key, uuid(source.m_7639_()), uuid(source.m_7640_()));
		// Caps tracked targets at 2048, evicting one only when this target is new, so an existing
		// history is never dropped to make room for itself.
		if (BURSTS.size() >= 2048 && !BURSTS.containsKey(target)) BURSTS.remove(BURSTS.keySet().iterator().next());
		LinkedHashMap<ExternalAttackBurst.Key, ExternalAttackBurst> history = BURSTS.computeIfAbsent(target, ignored -> new LinkedHashMap<>());
		// Prunes combinations idle for more than four burst windows: with a window of 20 ticks,
		// entries last seen over 80 ticks ago go.
		history.entrySet().removeIf(e -> gameTick - e.getValue().lastTick() > config.burstWindow() * 4L);
		// get returns null on the first hit of a combination; the original, pre-modification
		// damage feeds the burst, not the already adjusted amount.
		ExternalAttackBurst burst = ExternalAttackBurst.observe(history.get(burstKey), gameTick, DamageBridge.originalDamage(event), config.burstWindow());
		history.put(burstKey, burst);
		// LinkedHashMap keeps insertion order and re-putting a key does not move it, so this drops
		// the combination first inserted once more than 16 exist.
		if (history.size() > 16) history.remove(history.keySet().iterator().next());
		LivingEntity living = source.m_7639_() instanceof LivingEntity candidate ? candidate : null;
		double maxHealth = living == null ? 0.0 : living.m_21233_();
		// Attacker stats default to 0 for non-living attackers and for living ones whose attribute
		// lookup returns null.
		double attackDamage = living == null || living.m_21051_(Attributes.f_22281_) == null
			? 0.0 : living.m_21133_(Attributes.f_22281_);
		// Explosion radius, distance and block radius use -1 when no fresh evidence matched this
		// source.
		ExternalAttackProfile.Observation observation = new ExternalAttackProfile.Observation(
			key, traits, DamageBridge.originalDamage(event), event.getAmount(), maxHealth, attackDamage,
			exactExplosion == null ? -1.0 : exactExplosion.radius(),
			exactExplosion == null ? -1.0 : exactExplosion.center().m_82554_(target.m_20182_()),
			exactExplosion == null ? -1.0 : exactExplosion.blockRadius(),
			burst.hits(), burst.totalDamage(), burst.hitsPerSecond());
		ExternalAttackProfile.Estimate estimate = ANALYZER.analyze(observation, config);
		ExternalPowerOverrides.reload(false);
		ExternalPowerOverrides.Override manual = ExternalPowerOverrides.get(damageType);
		// A manual override for this damage type replaces the analyzer's tier.
		if (manual != null) estimate = applyOverride(estimate, manual);
		ExternalAttackProfile profile = ExternalAttackProfile.from(observation, estimate, manual != null);
		// The tier difference selects the factor: estimated tier 5 against realm 3 passes 2 to the
		// config's multiplier.
		double multiplier = config.multiplier(profile.estimatedPowerTier() - realm);
		float adjusted = adjustDamage(event.getAmount(), multiplier);
		event.setAmount(adjusted);
		if (config.debug()) {
			LOG.info(debug(profile, realm, multiplier, adjusted));
		}
	}

	/**
	 * Keeps both computed scores but takes the power tier from the override and sets confidence to
	 * 1.0. Without an explicit penetration tier it adds the rounded-up penetration score to the
	 * override tier: tier 4 with score 1.2 gives 4 + 2 = 6.
	 */
	static ExternalAttackProfile.Estimate applyOverride(
		ExternalAttackProfile.Estimate computed,
		ExternalPowerOverrides.Override override
	) {
		return new ExternalAttackProfile.Estimate(
			computed.damageScore(),
			computed.penetrationScore(),
			override.powerTier(),
			override.penetrationTier() == null ? override.powerTier() + (int) Math.ceil(computed.penetrationScore())
				: override.penetrationTier(),
			1.0);
	}

	/**
	 * A zero multiplier negates the damage completely; any other factor scales
	 * the damage value.
	 */
	public static float adjustDamage(float originalDamage, double multiplier) {
		return multiplier == 0.0 ? 0.0F : (float) (originalDamage * multiplier);
	}

	/**
	 * Any id in this mod's namespace vetoes adjustment. Otherwise the first non-vanilla namespace
	 * wins, in the order damage type, direct entity, weapon, attacker. For example, a minecraft
	 * damage type with an attacker from "othermod" yields "othermod". With no external id, vanilla
	 * handling decides.
	 */
	public static String resolveMod(
		ResourceLocation damageType,
		ResourceLocation attacker,
		ResourceLocation direct,
		ResourceLocation weapon,
		boolean vanillaEnabled
	) {
		if (owned(damageType) || owned(attacker) || owned(direct) || owned(weapon)) return null;
		if (external(damageType)) return damageType.m_135827_();
		if (external(direct)) return direct.m_135827_();
		if (external(weapon)) return weapon.m_135827_();
		if (external(attacker)) return attacker.m_135827_();
		return vanillaEnabled ? "minecraft" : null;
	}

	private static boolean owned(ResourceLocation location) {
		return location != null && location.m_135827_().equals(OWN);
	}

	private static boolean external(ResourceLocation location) {
		return location != null && !location.m_135827_().equals("minecraft") && !owned(location);
	}

	private static ResourceLocation entityId(Entity entity) {
		return entity == null ? null : BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
	}

	private static UUID uuid(Entity entity) {
		return entity == null ? null : entity.m_20148_();
	}

	/**
	 * A damage type with no registry key falls back to a location without a namespace, which
	 * ResourceLocation places under "minecraft", so such hits are treated as vanilla unless
	 * another id is external.
	 */
	private static ResourceLocation type(DamageSource source) {
		return source.m_269150_().m_203543_().map(ResourceKey::m_135782_)
			.orElse(new ResourceLocation("unregistered"));
	}

	/**
	 * Walks from the newest frame outward and ignores everything until one of the listed
	 * LivingEntity or Explosion methods is found. It then skips those methods, the game, loader,
	 * JDK, mixin and library namespaces, and this package. The first remaining frame is the real
	 * caller, and it reports true only if that caller is in this mod's package. No action frame,
	 * or no such caller, gives false.
	 */
	private static boolean cultivationOriginOnStack() {
		return CALLERS.walk(frames -> {
			boolean actionVisited = false;
			for (StackWalker.StackFrame frame : frames.toList()) {
				String owner = frame.getClassName();
				String method = frame.getMethodName();
				if (owner.equals("net.minecraft.world.entity.LivingEntity")
					&& (method.equals("m_6469_") || method.equals("m_6475_"))
					|| owner.equals("net.minecraft.world.level.Explosion") && method.equals("m_46061_")) {
					actionVisited = true;
					continue;
				}
				if (!actionVisited || method.equals("m_6469_") || method.equals("m_6475_")
					|| method.equals("m_6673_") || owner.startsWith("net.minecraft.")
					|| owner.startsWith("net.neoforged.") || owner.startsWith("java.")
					|| owner.startsWith("jdk.") || owner.startsWith("org.spongepowered.")
					|| owner.startsWith("com.mojang.") || owner.startsWith("com.example.immortal_cultivation_mod.externalpower.")) continue;
				return owner.startsWith("com.example.immortal_cultivation_mod.");
			}
			return false;
		});
	}

	/**
	 * Builds one multi-line log entry; the tier difference is recomputed from the profile and
	 * realm exactly as the damage handler does.
	 */
	static String debug(ExternalAttackProfile p, int realm, double multiplier, float adjusted) {
		return "=== EXTERNAL ATTACK ANALYSIS ===\n"
			+ "Mod: " + p.modId() + '\n'
			+ "Damage Source: " + p.damageType() + '\n'
			+ "Raw Damage: " + p.rawDamage() + '\n'
			+ "Final vanilla damage (before absorption): " + p.finalVanillaDamage() + '\n'
			+ "Explosion: " + p.explosion() + '\n'
			+ "Projectile: " + p.projectile() + '\n'
			+ "Melee: " + p.melee() + '\n'
			+ "Magic: " + p.magic() + '\n'
			+ "Fire: " + p.fire() + '\n'
			+ "Lightning: " + p.lightning() + '\n'
			+ "Environmental: " + p.environmental() + '\n'
			+ "Bypass Armor: " + p.bypassArmor() + '\n'
			+ "Bypass Effects: " + p.bypassEffects() + '\n'
			+ "Bypass Enchantments: " + p.bypassEnchantments() + '\n'
			+ "Bypass Invulnerability: " + p.bypassInvulnerability() + '\n'
			+ "Special kill evidence: " + p.specialKill() + '\n'
			+ "Attacker: " + p.attackerEntity() + '\n'
			+ "Direct entity: " + p.directEntity() + '\n'
			+ "Weapon: " + p.weaponItem() + '\n'
			+ "Attacker max health / attack damage: " + p.attackerMaxHealth() + " / " + p.attackerAttackDamage() + '\n'
			+ "Explosion radius / distance / observed block radius (-1 = unknown): " + p.explosionRadius()
			+ " / " + p.explosionDistance() + " / " + p.observedBlockRadius() + '\n'
			+ "Burst hits / damage / hits per second: " + p.burstHits() + " / " + p.burstDamage() + " / " + p.hitsPerSecond() + '\n'
			+ "Damage Score: " + p.damageScore() + '\n'
			+ "Penetration Score: " + p.penetrationScore() + '\n'
			+ "Estimated Power Tier: " + p.estimatedPowerTier() + '\n'
			+ "Penetration Tier: " + p.penetrationTier() + '\n'
			+ "Confidence: " + p.confidence() + '\n'
			+ "Manual override: " + p.manualOverride() + '\n'
			+ "Target Realm: " + ExternalPowerTargets.name(realm) + '\n'
			+ "Realm Tier: " + realm + '\n'
			+ "Tier Difference: " + (p.estimatedPowerTier() - realm) + '\n'
			+ "Damage Multiplier: x" + multiplier + '\n'
			+ "Original Damage: " + p.rawDamage() + '\n'
			+ "Adjusted Damage: " + adjusted + '\n'
			+ "================================";
	}
}
