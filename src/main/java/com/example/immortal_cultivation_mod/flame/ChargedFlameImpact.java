/*
 * Resolves a charged flame shot's impact on the server. explode builds an impact for the hit and
 * runs a level explosion with the impact as its damage calculator. Only if that explosion queried
 * a block does it then record a guidance observation, send an impact payload and destroy terrain.
 * The calculator limits damage to parent entities within the blast radius, or to the directly hit
 * entity, and gives knockback only to entities whose damage went through. The static damage
 * handler fills that set, and ignites each victim, while the shot's activeImpact points at this
 * impact.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the mod's event bus so the static onAcceptedBlastDamage handler runs; instances
 * themselves are only used as an explosion calculator.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ChargedFlameImpact extends ExplosionDamageCalculator {
	private final FlameShotEntity shot;
	private final ServerPlayer owner;
	private final ServerLevel level;
	private final Vec3 center;
	private final Entity directTarget;
	/**
	 * UUIDs of entities whose blast damage was accepted during this impact; a set, so repeated
	 * damage events for one entity count once.
	 */
	private final Set<UUID> damaged = new HashSet<>();
	/**
	 * Stays false unless the explosion calls m_6617_; explode reads it afterwards to decide
	 * whether the follow-up effects run.
	 */
	private boolean started;

	private ChargedFlameImpact(FlameShotEntity shot, ServerPlayer owner, ServerLevel level, HitResult hit) {
		this.shot = shot;
		this.owner = owner;
		this.level = level;
		// For a block hit the point is moved 0.05 along a vector taken from the hit block result,
		// so the centre is not left exactly on the hit point; other hits use the hit point
		// unchanged.
		this.center = hit instanceof BlockHitResult block ? hit.m_82450_().m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.05D)) : hit.m_82450_();
		// Part entities are resolved to their parent, so the directly hit entity matches what
		// shouldDamageEntity accepts.
		this.directTarget = hit instanceof EntityHitResult entity ? ModelBonePartEntity.resolveParent(entity.m_82443_()) : null;
	}

	static void explode(FlameShotEntity shot, HitResult hit) {
		// Returns with no effect unless the shot is in a ServerLevel, its m_19749_ result is a
		// ServerPlayer, that owner passes the m_6084_ and m_5833_ checks, and the owner is in the
		// same level.
		if (!(shot.m_9236_() instanceof ServerLevel level) || !(shot.m_19749_() instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != level) return;
		ChargedFlameImpact impact = new ChargedFlameImpact(shot, owner, level, hit);
		// Publishing the impact on the shot is what lets onAcceptedBlastDamage find it while the
		// explosion deals damage.
		shot.activeImpact = impact;
		try {
			DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_268684_), shot, owner);
			// Explosion power is half of blastRadius, with ExplosionInteraction.NONE; the impact
			// supplies which entities are hit, how hard, and with what knockback.
			level.m_254951_(shot, source, impact, impact.center, shot.blastRadius() * 0.5f, false, Level.ExplosionInteraction.NONE);
			if (impact.started) {
				DaoGuidanceObservations.record(owner, "giant_impact");
				FlameImpactPayload.prepare(shot, hit, impact.center).ifPresent(payload -> FlameImpactPayload.send(level, payload));
				FlameTerrainDestruction.destroy(level, owner, shot, impact.center, shot.destructionRadius());
			}
		} finally {
			// Cleared in finally so damage events after this call, or after an exception, are no
			// longer attributed to this impact.
			shot.activeImpact = null;
		}
	}

	/**
	 * Scale is all or nothing: the direct target always gets 1, anyone else gets 1 only inside
	 * blastRadius. With blastRadius 4 the limit is 16, so an entity at distance 3 (9) scores 1 and
	 * one at 5 (25) scores 0.
	 */
	private float damageScale(Entity target) {
		if (target == directTarget) return 1f;
		double radius = shot.blastRadius();
		return target.m_20238_(center) <= radius * radius ? 1f : 0f;
	}

	@Override
	public boolean shouldDamageEntity(Explosion explosion, Entity target) {
		// Only the parent entity itself qualifies, so a hit part does not add a second damage
		// instance for its owner.
		return ModelBonePartEntity.resolveParent(target) == target && shot.canDamageTarget(target) && !target.m_5825_() && damageScale(target) > 0f;
	}

	@Override
	public float getEntityDamageAmount(Explosion explosion, Entity target) {
		// Since damageScale is 0 or 1, an entity takes either the full shotDamage times
		// powerMultiplier or nothing.
		return shot.kind().shotDamage() * shot.powerMultiplier() * damageScale(target);
	}

	@Override
	public float getKnockbackMultiplier(Entity target) {
		// Knockback applies only to entities that onAcceptedBlastDamage recorded for this impact,
		// so one whose damage ended at zero or was not recorded gets none.
		return damaged.contains(target.m_20148_()) ? 0.8f : 0f;
	}

	// Blocks never break from the blast itself; being queried only marks that the explosion ran.
	@Override
	public Optional<Float> m_6617_(Explosion explosion, BlockGetter blocks, BlockPos pos, BlockState state, FluidState fluid) {
		started = true;
		return Optional.of(Float.MAX_VALUE);
	}

	@SubscribeEvent
	public static void onAcceptedBlastDamage(LivingDamageEvent.Post event) {
		// Ignores zero damage, other damage types, sources whose m_7640_ entity is not a
		// FlameShotEntity, and shots with no impact in progress.
		if (event.getNewDamage() <= 0f || !event.getSource().m_276093_(DamageTypes.f_268684_) || !(event.getSource().m_7640_() instanceof FlameShotEntity shot) || shot.activeImpact == null) return;
		shot.activeImpact.damaged.add(event.getEntity().m_20148_());
		SpiritFlameBurnEffect.ignite(event.getEntity(), shot.kind());
	}
}
