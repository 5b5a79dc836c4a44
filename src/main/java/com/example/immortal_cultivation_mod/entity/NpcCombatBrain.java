/*
 * Runs a server-side combat loop for one PathfinderMob. tick() checks for interaction, disabling
 * effects, a queued pill or spell and the action lock, then picks a target, snapshots the fight
 * into a Context with observe, feeds NpcBattlePlan in updateBattle and lets chooseIntent run the
 * best-scoring intent whose action succeeds. Spells and pills are queued and released after a
 * windup by tickPendingCast and tickPendingPill, while weapon and external-qi strikes land at
 * once. issueMovement either paths on foot or sets a flight goal, and the separate public
 * tickFlightMotion flies toward that goal. actionLockUntil and nextDecisionTick pace decisions,
 * and cooldowns live in one persistent-data compound.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HeavyIronBracerItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.TieguShanItem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.YufengJue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One instance belongs to one mob and keeps all of its per-fight memory in fields. Only tick,
 * recordDamage, tickFlightMotion and clearFlightIntent are public, so every action starts from
 * those entry points.
 */
public final class NpcCombatBrain {
    /**
     * Decisions are spaced MIN_DECISION_DELAY ticks plus a random extra bounded by
     * RANDOM_DECISION_DELAY. ACTION_MEMORY caps recentActions, so recent() looks at the last six
     * remembered actions only.
     */
    private static final int MIN_DECISION_DELAY = 2, RANDOM_DECISION_DELAY = 3, ACTION_MEMORY = 6;
    private static final double TARGET_SEARCH_RANGE = 40.0, HOSTILE_MOB_AGGRO_RADIUS = 10.0;
    /**
     * The squared radius (100.0) lets isHostileCandidate compare against squared entity distance
     * without a square root.
     */
    private static final double HOSTILE_MOB_AGGRO_RADIUS_SQUARED = HOSTILE_MOB_AGGRO_RADIUS * HOSTILE_MOB_AGGRO_RADIUS;
    private static final double LOCAL_COMBAT_RADIUS = 12.0;
    /**
     * Below 20% health the mob may break a movement lock and the no-target branch tries to heal.
     * Below 15% qi the recover_qi intent switches on and tryCast refuses most costly spells.
     */
    private static final float SURVIVAL_HP_RATIO = 0.20F, LOW_QI_RATIO = 0.15F;
    /**
     * Thresholds used only while holding cover: heal below 60% health, gather qi below 45% qi.
     * searchLastSeen reuses the qi threshold.
     */
    private static final float COVER_HEAL_RATIO = 0.60F, COVER_QI_RATIO = 0.45F;

    /**
     * Categories recorded by remember. actionDuration maps each one to a lock length, and
     * isMovementAction treats MOVEMENT, REPOSITION and FEINT as interruptible by the threat check
     * and by low-health preemption.
     */
    private enum ActionKind { SURVIVAL, INTERRUPT, RECOVER_QI, MOVEMENT, DEFENSE, CONTROL, SPELL_ATTACK, WEAPON_LIGHT, WEAPON_HEAVY, WEAPON_FORM, EXTERNAL_QI, COVER_HOLD, REPOSITION, FEINT }
    /**
     * Attached to a PendingCast. NONE means the spell needs no destination, while ESCAPE and
     * APPROACH make tickPendingCast resolve a destination at release and cancel the cast when none
     * exists.
     */
    private enum MovementFollowup { NONE, ESCAPE, APPROACH }
    /**
     * Derived from the held stack by weaponStyle(). preferredDistance and weaponRange key off it,
     * and isMelee is false only for FAN.
     */
    private enum WeaponStyle {
        SWORD, SABER, SPEAR, FAN, STAFF, FIST, UNARMED, OTHER;

        private boolean isMelee() {
            return this != FAN;
        }
    }
    /**
     * Snapshot built once per decision by observe. Intents and actions read it instead of
     * re-querying the world, so values such as distance and escapeDestination can be a few ticks
     * stale by the time a queued cast releases.
     */
    private record Context(
            LivingEntity target, double distance, boolean lineOfSight, float selfHealthRatio, float selfQiRatio,
            float targetHealthRatio, int selfRealm, int targetRealm, WeaponStyle weaponStyle, double preferredDistance,
            boolean targetBlocking, boolean targetCasting, boolean targetFlying,
            boolean targetRetreating, boolean targetRecovering, boolean targetDangerousAction, int nearbyAllies,
            int nearbyEnemies, int closeEnemies, int clusteredEnemies, int alliesNearTarget, int negativeEffects,
            Vec3 escapeDestination, boolean canTargetReach, boolean targetRanged) {
    }

    /**
     * Name of the compound inside the mob's persistent data. It holds readyTick cooldowns and the
     * diagnostic fields written by diagnostic, so both must read and write the same compound.
     */
    private static final String COMBAT_STATE_TAG = "ImmortalCultivationNpcCombatState";
    private final PathfinderMob mob;
    /**
     * Long-lived fight plan: mode, phase, momentum, probing, frenzy and the qi budget consulted
     * through canSpend.
     */
    private final NpcBattlePlan battle = new NpcBattlePlan();
    /**
     * Tracks the strike cadence per target. follows, finisher and recovering drive combo and
     * reset-spacing choices, and it is reset whenever the target changes or a reaction fires.
     */
    private final NpcCombatRhythm rhythm = new NpcCombatRhythm();
    /**
     * Knowledge about the current target. It is set by observe and searchLastSeen and stays null
     * until one of them runs, which is why updateBattle must follow observe.
     */
    private NpcCombatKnowledge.View knowledge;

    /**
     * Escape-progress tracking. moveToSafety records the origin during SURVIVAL and updateBattle
     * judges it 24 ticks later; stuckUntil blocks the escape route for 80 ticks after a failed
     * attempt.
     */
    private Vec3 escapeProgressOrigin;
    private long escapeProgressTick, stuckUntil;
    private double escapeThreatDistance;
    /**
     * Feint memory: where the mob and the enemy stood when the feint began. feintUntil keeps the
     * counter_pursuit intent alive, and counterUntil opens the counterattack window.
     */
    private Vec3 feintOrigin, feintEnemyOrigin;
    private long feintUntil, counterUntil;
    /**
     * Damage per attacker UUID. Each hit adds its amount and pushes expiry 200 ticks ahead, and
     * tick() purges expired entries before choosing a target.
     */
    private final Map<UUID, RecentDamage> recentDamageByAttacker = new HashMap<>();
    /**
     * Last ACTION_MEMORY actions, deduplicated per tick by remember and read by recent().
     */
    private final Deque<ActionKind> recentActions = new ArrayDeque<>();
    /**
     * Last six released spell ids. spellScore penalises each repeat in proportion to battle
     * experience.
     */
    private final Deque<String> recentSpells = new ArrayDeque<>();
    /**
     * At most one of pendingCast and pendingPill is set, because tryCast and startHealingPill both
     * refuse while either exists.
     */
    private PendingCast pendingCast;
    private PendingPill pendingPill;
    /**
     * Earliest tick for the next between-decision threat check, so that check runs at most every 2
     * ticks.
     */
    private long nextThreatCheck;

    /**
     * Flight goal read by tickFlightMotion. flightIntentUntil bounds how long the goal is pursued,
     * and flightRequiresGround marks a qi-recovery flight that ends only on stable footing.
     */
    private Vec3 flightDestination;
    private long flightIntentUntil;
    private boolean flightRequiresGround;
    /**
     * Idle landing point found by tickIdleLanding, rechecked every 10 ticks through
     * nextLandingCheck.
     */
    private Vec3 idleLanding;
    private long nextLandingCheck;
    /**
     * Position captured when qi gathering starts. Moving away from it cancels the recovery.
     */
    private Vec3 recoveryAnchor;

    /**
     * A new decision needs now to reach both nextDecisionTick and actionLockUntil; many helpers
     * only ever push actionLockUntil later with Math.max.
     */
    private long nextDecisionTick, actionLockUntil;
    /**
     * comboStep wraps at 12, which is divisible by 2, 3 and 4, so the modulo patterns in
     * bestAttack and weaponAttack stay consistent across the wrap. strafeSign is ±1 and picks the
     * side for lateral steps.
     */
    private int comboStep, strafeSign = 1;
    private long strafeChangeTick;
    /**
     * Last non-blank id passed to remember. This can be a spell or an action id such as
     * healing_pill; spellScore subtracts 65 when a candidate equals it.
     */
    private String lastSpell = "";
    /**
     * trackedRetreatTarget resets isRetreating's position memory on target change. coverTarget and
     * coverHoldUntil describe the active cover plan.
     */
    private UUID trackedRetreatTarget, coverTarget;
    private long coverHoldUntil;
    private Vec3 lastTargetPosition;
    private ActionKind lastRememberedAction;
    /**
     * Starts at -1 so the first remember call always records, even at tick 0.
     */
    private long lastRememberTick = -1L;

    public NpcCombatBrain(PathfinderMob mob) {
        this.mob = mob;
    }

    /**
     * Server-side per-tick entry. Maintenance always runs first, then any queued pill or cast gets
     * the whole tick, then an optional threat reaction, then at most one full decision once the
     * pacing gates open.
     */
    public void tick() {
        // Nothing runs on the client side or once the m_6084_ check fails.
        if (mob.m_9236_().f_46443_ || !mob.m_6084_()) return;
        long now = mob.m_9236_().m_46467_();
        NpcCombatResources.tick(mob);
        HeavyIronBracerItem.syncNpcOffhandCompanion(mob);
        // While the first mob check holds or an interaction is ongoing, queued work is dropped,
        // the weapon guard is removed and the rhythm is reset, so nothing resumes half-done
        // afterwards.
        if (mob.m_21525_() || NpcProfile.isInteracting(mob)) {
            cancelPendingPill(now);
            cancelPendingCast(now);
            clearFlightIntent();
            mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
            rhythm.reset();
            return;
        }
        // A disabled mob loses the same state and also has its navigation stopped, so it does not
        // keep walking along an old path.
        if (NpcCombatReactions.disabled(mob)) {
            cancelPendingPill(now);
            cancelPendingCast(now);
            clearFlightIntent();
            mob.m_21573_().m_26573_();
            mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
            rhythm.reset();
            return;
        }
        // Runs before the pending checks so a qi-gathering mob stays pinned to its anchor even
        // while something is queued.
        tickRecoveryAnchor();
        // A queued pill or cast consumes the tick; decisions resume only after it is released or
        // cancelled.
        if (pendingPill != null) {
            tickPendingPill(now);
            return;
        }
        if (pendingCast != null) {
            tickPendingCast(now);
            return;
        }
        // Qi gathering ends on full qi or, through shouldCancelRecoveryImmediately, on lost
        // footing, being hurt or a close threat.
        if (mob.m_21023_(ModEffects.QI_GATHERING.get()) && (qiFullyRecovered() || shouldCancelRecoveryImmediately())) {
            cancelQiRecovery(now);
        }

        boolean survivalEmergency = healthRatio(mob) < SURVIVAL_HP_RATIO;
        // Preemption is allowed only below 20% health while the last action was a movement kind,
        // letting a fleeing or strafing mob drop its movement lock to act on survival.
        boolean canPreemptMovement = survivalEmergency && isMovementAction(lastRememberedAction);
        LivingEntity currentTarget = mob.m_5448_();
        // Between decisions, a mob that is moving re-checks for threats every 2 ticks once the
        // Reaction cooldown has passed. A threat is an incoming projectile, the target's f_20911_
        // flag or the target casting.
        if (isMovementAction(lastRememberedAction)
                && readyTick("Reaction") <= now && now >= nextThreatCheck
                && currentTarget != null && validTarget(currentTarget)) {
            nextThreatCheck = now + 2L;
            boolean threat = NpcCombatReactions.projectile(mob) != null || currentTarget.f_20911_ || isCasting(currentTarget);
            if (threat && reactToThreat(observe(currentTarget), now)) {
                diagnostic("react_to_threat");
                // A successful reaction keeps the next decision at least 2 ticks away so the dodge
                // or guard can take effect.
                nextDecisionTick = now + 2L;
                return;
            }
        }
        // Outside preemption, the action lock and the decision delay must both have passed before
        // a new decision starts.
        if ((now < actionLockUntil && !canPreemptMovement) || now < nextDecisionTick) return;
        // Preempting stops the current path and releases the lock at this tick, so the survival
        // decision below is not undone by a stale movement.
        if (canPreemptMovement && now < actionLockUntil) {
            mob.m_21573_().m_26573_();
            actionLockUntil = now;
        }
        // Schedules the next decision before doing anything else, so an early return still keeps
        // the pacing.
        nextDecisionTick = now + MIN_DECISION_DELAY + mob.m_217043_().m_188503_(RANDOM_DECISION_DELAY);
        // Expired attacker records are dropped here, which makes stale damage stop boosting
        // targetScore and isHostileCandidate.
        recentDamageByAttacker.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);

        // Re-equips the combat weapon on the mob's first counted tick or whenever its weapon stack
        // is empty.
        if (mob.f_19797_ == 1 || mob.m_21205_().m_41619_()) NpcProfile.equipCombatWeapon(mob);
        LivingEntity target = selectTarget();
        // With no target, battle, rhythm, guard, flight and cover state are all reset. The only
        // action is a heal attempt below 20% health.
        if (target == null) {
            battle.reset();
            rhythm.reset();
            mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
            mob.m_6710_(null);
            clearFlightIntent();
            clearCoverPlan();
            if (healthRatio(mob) < SURVIVAL_HP_RATIO) tryBestHealing(ActionKind.SURVIVAL);
            return;
        }
        // A changed target resets the rhythm so combo and finisher timing never carry over from
        // the previous enemy.
        if (mob.m_5448_() != target) {
            rhythm.reset();
            mob.m_6710_(target);
        }
        NpcCultivation.interrupt(mob, "combat");

        // Called each decision with the current target, realm and personality; NpcBattlePlan owns
        // what repeated calls mean.
        battle.begin(target.m_20148_(), now, realmIndex(mob), NpcProfile.personality(mob, archetype()));
        // Without line of sight there is no Context. searchLastSeen walks toward the remembered
        // position or gives up after 100 ticks unseen.
        if (!mob.m_142582_(target)) {
            searchLastSeen(target, now);
            return;
        }
        // observe refreshes knowledge before updateBattle dereferences it; swapping these two
        // calls could hit a null knowledge on the first decision.
        Context context = observe(target);
        updateBattle(context, now);
        // During qi gathering the only choice is to keep going or to break off and flee to safety.
        // No intent is scored.
        if (mob.m_21023_(ModEffects.QI_GATHERING.get())) {
            if (isThreatenedDuringRecovery(context)) {
                cancelQiRecovery(now);
                moveToSafety(context, true, true, ActionKind.SURVIVAL);
            }
            return;
        }
        chooseIntent(context, now);
    }

    private record Intent(String name, double utility, BooleanSupplier perform) {
    }

    /**
     * Frenzy skips scoring for deathFrenzy. Otherwise every intent gets a fixed utility, or -1
     * when its condition fails, plus random jitter. The list is sorted highest first and each
     * positive intent runs in turn until one reports success, so failed actions fall through to
     * cheaper fallbacks.
     */
    private void chooseIntent(Context c, long now) {
        if (battle.frenzy()) {
            feintUntil = 0L;
            clearCoverPlan();
            if (deathFrenzy(c)) diagnostic("last_stand");
            return;
        }
        List<Intent> choices = new ArrayList<>();
        boolean survival = battle.mode() == NpcBattlePlan.Mode.SURVIVAL;
        // Utility -1 disables an intent; it stays negative through the jitter step and the loop
        // skips it. Survival at 1000 outranks every other base value.
        choices.add(new Intent("survive", survival ? 1_000.0 : -1.0, () -> immediateSurvival(c)));
        choices.add(new Intent("react_to_threat", readyTick("Reaction") <= now ? 940.0 : -1.0, () -> reactToThreat(c, now)));
        choices.add(new Intent("interrupt", c.targetDangerousAction() ? 900.0 : -1.0, () -> interrupt(c)));
        choices.add(new Intent("avoid_desperation", knowledge.frenzy() ? 850.0 : -1.0, () -> tryCast(c.target(), "dielang_shield", ActionKind.DEFENSE)
                || moveToSafety(c, true, true, ActionKind.MOVEMENT) || rangedAttack(c)));
        choices.add(new Intent("dodge_preparation", c.targetDangerousAction() ? 800.0 : -1.0, () -> controlOrDefense(c) || moveToSafety(c, true, true, ActionKind.MOVEMENT)));
        choices.add(new Intent("recover_qi", c.selfQiRatio() < LOW_QI_RATIO ? 650.0 : -1.0, () -> useResource(c, NpcCombatResources.Purpose.QI) || lowQiBehavior(c)));
        choices.add(new Intent("cleanse", c.negativeEffects() > 0 ? 600.0 : -1.0, () -> useResource(c, NpcCombatResources.Purpose.CLEANSE) || tryCast(null, "cleanse", ActionKind.DEFENSE)));
        // Heal at 610 outranks cleanse at 600 before jitter, and both sit below recover_qi at 650.
        choices.add(new Intent("heal", c.selfHealthRatio() < 0.65F ? 610.0 : -1.0, () -> healingOpening() && tryBestHealing(ActionKind.DEFENSE)));
        choices.add(new Intent("protect_ally", battle.loyal() && threatensWoundedAlly(c.target()) ? 560.0 : -1.0, () -> interrupt(c) || bestAttack(c)));
        choices.add(new Intent("formation", NpcBattlefield.needsFormationResponse(mob, c.target()) ? 520.0 : -1.0, () -> formationResponse(c)));
        choices.add(new Intent("external_qi", !survival && readyTick("ExternalQi") <= now ? 490.0 : -1.0, () -> tryExternalQi(c, false)));
        choices.add(new Intent("counter_pursuit", feintUntil > now ? 480.0 : -1.0, () -> continueFeint(c, now)));
        choices.add(new Intent("counterattack", !survival && counterUntil > now ? 475.0 : -1.0, () -> weaponAttack(c, c.targetBlocking()) || tryExternalQi(c, true) || approachPredicted(c)));
        // Close the gap when beyond reach. A melee style with no usable ranged spell closes past
        // weaponRange + 0.75, e.g. sword 4.0. Otherwise it waits until past max(8, range + 2),
        // e.g. spear 4.75 + 2 = 6.75, which becomes 8.
        choices.add(new Intent("close_gap", !survival && c.distance() > (c.weaponStyle().isMelee() && !hasUsableRangedSpell(c) ? weaponRange(c.weaponStyle()) + 0.75 : Math.max(8.0, weaponRange(c.weaponStyle()) + 2.0)) ? 470.0 : -1.0,
                () -> approachPredicted(c) || tryMovementSpell(c, false, ActionKind.MOVEMENT)));
        choices.add(new Intent("combo_followup", !survival && rhythm.follows(c.target().m_20148_(), now) ? 460.0 : -1.0, () -> weaponAttack(c, c.targetBlocking()) || approachPredicted(c)));
        choices.add(new Intent("reset_spacing", !survival && rhythm.recovering(now) ? 455.0 : -1.0, () -> combatStep(c, false) || reposition(c, ActionKind.REPOSITION)));
        // Pressure is enabled by a pressure plan or by an open counterattack window; it is
        // disabled only when both are absent.
        choices.add(new Intent("pressure", !battle.pressure() && counterUntil <= now ? -1.0 : 430.0, () -> controlOrDefense(c) || bestAttack(c) || maintainDistance(c)));
        choices.add(new Intent("probe", battle.probing() ? 350.0 : -1.0, () -> probe(c)));
        // Distance utility grows with spacing error and is capped at +90. A target at 6.0 with
        // preferred 2.7 gives 220 + 3.3 × 12 = 259.6, and an error of 7.5 or more yields 310.
        choices.add(new Intent("distance", 220.0 + Math.min(90.0, Math.abs(c.distance() - c.preferredDistance()) * 12.0), () -> maintainDistance(c)));
        // Defense gains 60 when shieldUseful holds, 260 against 200.
        choices.add(new Intent("defense", 200 + (shieldUseful(c) ? 60 : 0), () -> controlOrDefense(c)));
        choices.add(new Intent("deceive", battle.cunning() && !battle.probing() && !survival && readyTick("Feint") <= now ? 250.0 : -1.0, () -> startFeint(c, now)));
        // The base attack of 310 becomes 355 when momentum is ADVANTAGE, which still stays below
        // pressure at 430.
        choices.add(new Intent("attack", 310 + (battle.momentum() == NpcBattlePlan.Momentum.ADVANTAGE ? 45 : 0), () -> bestAttack(c)));
        choices.add(new Intent("reposition", 20.0, () -> reposition(c, ActionKind.REPOSITION)));
        // Adds random jitter scaled by 6 to enabled intents, so equal or close bases do not always
        // resolve in the same order.
        choices.replaceAll(i -> new Intent(i.name(), i.utility() < 0 ? -1 : i.utility() + mob.m_217043_().m_188500_() * 6, i.perform()));
        choices.sort(Comparator.comparingDouble(Intent::utility).reversed());
        // Intents that return false fall through to the next one, so one decision may try several
        // actions and only the first success is recorded by diagnostic.
        for (Intent intent : choices) if (intent.utility() >= 0 && intent.perform().getAsBoolean()) {
            diagnostic(intent.name());
            return;
        }
        diagnostic("wait_for_opening");
    }

    /**
     * Picks a response to an incoming projectile, an aimed melee swing or casting: step aside,
     * raise the weapon guard, or step after a failed guard. Success resets the rhythm and opens a
     * counterattack window through counterUntil.
     */
    private boolean reactToThreat(Context context, long now) {
        Entity projectile = NpcCombatReactions.projectile(mob);
        // Horizontal unit vector from the target toward the mob. It is used to test whether the
        // target is facing the mob.
        Vec3 toward = mob.m_20182_().m_82546_(context.target().m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Counts as melee only within reach + 1, with f_20911_ set, and with the target's
        // horizontal facing having a dot product above 0.25 with that vector, i.e. within about 75
        // degrees.
        boolean melee = context.distance() <= weaponRange(context.weaponStyle()) + 1.0 && context.target().f_20911_
                && context.target().m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_().m_82526_(toward) > 0.25;
        if (projectile == null && !melee && !context.targetCasting()) return false;
        Vec3 threat = projectile == null ? context.target().m_20182_() : projectile.m_20182_();
        // Projectiles and casting always dodge first; a plain melee swing picks dodge or guard by
        // a random boolean.
        boolean dodgeFirst = projectile != null || context.targetCasting() || mob.m_217043_().m_188499_();
        if (dodgeFirst && combatStep(context, true, threat)) {
            setReadyTick("Reaction", now + 24 + mob.m_217043_().m_188503_(13));
            counterUntil = now + 32; rhythm.reset(); return true;
        }
        // The guard turns to face the threat. The yaw from atan2(-dx, dz) gives 0 degrees for a
        // threat straight along +z, and the head matches it.
        if (NpcCombatReactions.startGuard(mob)) {
            Vec3 delta = threat.m_82546_(mob.m_20182_());
            mob.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
            mob.m_5616_(mob.m_146908_());
            mob.m_21573_().m_26573_();
            clearFlightIntent();
            holdForAction();
            remember(ActionKind.DEFENSE, "weapon_guard");
            // The lock is stretched to NpcGuardRecoveryUntil, which is stored in persistent data
            // by the guard code, so no decision interrupts the guard's own recovery.
            actionLockUntil = Math.max(actionLockUntil, mob.getPersistentData().m_128454_("NpcGuardRecoveryUntil"));
            setReadyTick("Reaction", now + 32L);
            counterUntil = now + 36L; rhythm.reset(); return true;
        }
        // Reached when the coin chose guard first and the guard could not start; a step is the
        // fallback.
        if (!dodgeFirst && combatStep(context, true, threat)) {
            setReadyTick("Reaction", now + 28L);
            counterUntil = now + 32L; rhythm.reset(); return true;
        }
        return false;
    }

    private boolean combatStep(Context context, boolean evasive) {
        return combatStep(context, evasive, context.target().m_20182_());
    }

    /**
     * Tries one short step sideways, then to the other side, then straight away from the threat.
     * The first destination whose straight path passes six sampled safety checks is used, and
     * non-flying mobs also get a velocity push.
     */
    private boolean combatStep(Context context, boolean evasive, Vec3 threat) {
        // A mob failing the m_20096_ check can still step when it can fly.
        if (!mob.m_20096_() && !NpcSpellcasting.canFly(mob)) return false;
        Vec3 radial = mob.m_20182_().m_82546_(threat).m_82542_(1,0,1).m_82541_();
        // A threat directly above or below leaves no horizontal direction, so +x is used instead
        // of a zero vector.
        if (radial.m_82556_() < 0.01) radial = new Vec3(1,0,0);
        // Perpendicular of the radial direction in the x–z plane, flipped by strafeSign to choose
        // the side.
        Vec3 side = new Vec3(-radial.f_82481_, 0, radial.f_82479_).m_82490_(strafeSign);
        for (Vec3 direction : List.of(side, side.m_82548_(), radial)) {
            Vec3 destination = mob.m_20182_().m_82549_(direction.m_82490_(evasive ? 1.8 : 1.2));
            boolean safe = true;
            // Checks points at 1/6 through 6/6 of the way, so a hazard in the middle of the step
            // also rejects that direction.
            for (int sample = 1; sample <= 6; sample++) {
                Vec3 point = mob.m_20182_().m_165921_(destination, sample / 6.0);
                if (!isSafe(point) || !isClearTravelSpace(point) || CenterEffectSupport.isForcefieldRouteBlocked(mob, mob.m_20182_(), point)) {
                    safe = false; break;
                }
            }
            if (safe && issueMovement(destination, evasive ? 1.8 : 1.15, ActionKind.REPOSITION)) {
                if (!NpcSpellcasting.canFly(mob)) {
                    // Adds an immediate horizontal impulse (0.42 evasive, 0.20 otherwise) while
                    // keeping vertical speed, so the step lands before pathing catches up.
                    Vec3 impulse = direction.m_82490_(evasive ? 0.42 : 0.20);
                    mob.m_20334_(impulse.f_82479_, mob.m_20184_().f_82480_, impulse.f_82481_);
                    if (evasive) CombatFeedbackEvents.dashStarted(mob, direction, 0.25F, 7);
                    mob.f_19864_ = true;
                }
                mob.m_21391_(context.target(), 60.0F, 60.0F);
                // Flipping strafeSign alternates sides on consecutive steps, and the lock of 7 or
                // 5 ticks lets the step finish.
                strafeSign = -strafeSign; actionLockUntil = Math.max(actionLockUntil, mob.m_9236_().m_46467_() + (evasive ? 7 : 5));
                return true;
            }
        } return false;
    }

    /**
     * Writes the current plan state and the chosen intent into the shared combat compound so they
     * can be inspected; it does not affect decisions.
     */
    private void diagnostic(String intent) {
        var state = mob.getPersistentData().m_128469_(COMBAT_STATE_TAG);
        state.m_128359_("Mode", battle.mode().name()); state.m_128359_("Phase", battle.phase().name());
        state.m_128359_("Momentum", battle.momentum().name()); state.m_128359_("Intent", intent);
        state.m_128350_("SurvivalConfidence", battle.confidence()); state.m_128405_("FailedEscapes", battle.escapeFailures());
        state.m_128359_("EnemyKnowledge", knowledge == null ? "UNKNOWN" : knowledge.confidence().name());
        mob.getPersistentData().m_128365_(COMBAT_STATE_TAG, state);
    }

    /**
     * Shares what was seen, judges the last escape attempt and collects the available escape,
     * movement, healing and defense options, then passes them with the self and target ratios to
     * battle.update.
     */
    private void updateBattle(Context c, long now) {
        NpcCombatKnowledge.shareObserved(mob, c.target());
        if (NpcCombatKnowledge.newThreat(mob, c.target())) battle.reassess(now);
        // An escape is judged 24 or more ticks after it began. Progress means at least 1 block
        // moved and the target no more than 0.5 closer, e.g. starting 6.0 away, ending 5.7 passes
        // and 5.4 fails. A failure blocks routes for 80 ticks.
        if (escapeProgressOrigin != null && now - escapeProgressTick >= 24) {
            boolean progressed = mob.m_20182_().m_82557_(escapeProgressOrigin) >= 1.0
                    && c.distance() >= escapeThreatDistance - 0.5;
            if (progressed) { battle.escaped(now); stuckUntil = 0L; }
            else { battle.failedEscape(now); stuckUntil = now + 80L; }
            escapeProgressOrigin = null;
        }
        // Having no escape destination is itself reported as a failed escape on every decision,
        // and stuckUntil then masks the route flag.
        boolean route = c.escapeDestination() != null;
        if (!route) battle.failedEscape(now);
        route &= now >= stuckUntil;
        // A movement option exists when some learned movement spell is off cooldown, castable and
        // has a resolvable escape destination right now.
        boolean movement = NpcProfile.learnedSpellIds(mob, archetype()).stream().anyMatch(id -> {
            var p = NpcSpellcasting.profile(id);
            return p != null && p.role() == NpcSpellcasting.Role.MOVEMENT
                    && readyTick("Spell." + id) <= now
                    && NpcSpellcasting.canCast(mob, c.target(), id)
                    && resolveMovementDestination(MovementFollowup.ESCAPE, c.target(), id) != null;
        });
        // Healing spells count only below 80% health. Healing resources count at any health.
        boolean healing = healthRatio(mob) < 0.80F && NpcSpellcasting.healingSpellIds().stream().anyMatch(id ->
                readyTick("Spell." + id) <= now && NpcSpellcasting.canCast(mob, null, id));
        healing |= NpcCombatResources.available(mob, NpcCombatResources.Purpose.HEALTH, null);
        movement |= NpcCombatResources.available(mob, NpcCombatResources.Purpose.ESCAPE, c.escapeDestination());
        boolean defense = DielangShield.remaining(mob) > 0.0F || NpcCombatResources.shield(mob) > 0.0F
                || NpcCombatResources.available(mob, NpcCombatResources.Purpose.SHIELD, null);
        // nearbyEnemies is floored at 1 so the plan never sees an empty side. The danger flag is
        // raised only when no route exists and the current spot is dangerous.
        battle.update(new NpcBattlePlan.Situation(c.selfHealthRatio(), c.selfQiRatio(), c.negativeEffects(),
                c.nearbyAllies(), Math.max(1, c.nearbyEnemies()), c.targetRealm() - c.selfRealm(),
                knowledge.health(), knowledge.qi(), knowledge.opening(), route, movement, healing, defense,
                !route && CenterEffectSupport.isDangerousPosition(mob, mob.m_20182_()),
                NpcCombatKnowledge.recentDamage(mob, c.target()), NpcProfile.isSparring(mob)), now, knowledge.observations());
    }

    /**
     * Handles a target the mob cannot see. It either forgets the target, tends to itself in
     * survival, or walks toward the last known position.
     */
    private void searchLastSeen(LivingEntity target, long now) {
        knowledge = NpcCombatKnowledge.view(mob, target);
        // The target is forgotten when there is no remembered position or it was last seen more
        // than 100 ticks ago. The m_6703_ call and the damage record for that attacker are cleared
        // too.
        if (knowledge.lastPosition() == null || now - knowledge.lastSeen() > 100) {
            mob.m_6710_(null);
            mob.m_6703_(null);
            recentDamageByAttacker.remove(target.m_20148_());
            mob.m_21573_().m_26573_();
            clearFlightIntent();
            battle.reset(); return;
        }
        // Losing sight while in survival counts as an escape: the progress tracker is cleared and
        // the time is used to heal or gather qi.
        if (healthRatio(mob) < SURVIVAL_HP_RATIO || battle.mode() == NpcBattlePlan.Mode.SURVIVAL) {
            escapeProgressOrigin = null;
            stuckUntil = 0L;
            battle.escaped(now);
            if (tryBestHealing(ActionKind.SURVIVAL)) return;
            if (qiRatio() < COVER_QI_RATIO && !hasImmediateRecoveryThreat()) tryCast(null, "qi_gathering", ActionKind.RECOVER_QI);
            return;
        }
        // The squared distance is above 4, so the mob walks only when more than 2 blocks from the
        // last seen spot, at speed 0.90.
        if (mob.m_20182_().m_82557_(knowledge.lastPosition()) > 4) {
            issueMovement(knowledge.lastPosition(), 0.90, ActionKind.MOVEMENT);
        }
        diagnostic("search_last_seen");
    }

    /**
     * Low-commitment test of the enemy: an unforced weapon strike in reach, else external qi, else
     * only a cheap attack spell.
     */
    private boolean probe(Context c) {
        if (c.distance() <= weaponRange(c.weaponStyle())) return weaponAttack(c, false);
        if (tryExternalQi(c, false)) return true;
        // Cheap means costing at most 7% of max qi with a floor of 1, e.g. max qi 300 allows cost
        // 21.
        String cheap = selectSpell(c, id -> NpcSpellcasting.isAttackSpell(id)
                && NpcSpellcasting.qiCost(mob, id) <= Math.max(1, NpcProfile.maxQi(mob, archetype()) * 0.07), false);
        return !cheap.isBlank() && tryCast(c.target(), cheap, ActionKind.SPELL_ATTACK);
    }

    /**
     * With && binding tighter than ||, external qi is tried when no spell is selected or the cast
     * is refused.
     */
    private boolean rangedAttack(Context c) {
        String spell = selectSpell(c, NpcSpellcasting::isAttackSpell, false);
        return !spell.isBlank() && tryCast(c.target(), spell, ActionKind.SPELL_ATTACK)
                || tryExternalQi(c, false);
    }

    /**
     * Frenzy actions in order: burn essence, detonate an artifact within 5 blocks, then ordinary
     * attacks and approach moves.
     */
    private boolean deathFrenzy(Context c) {
        if (NpcCombatResources.burnEssence(mob)) {
            finishCastAction(ActionKind.SPELL_ATTACK, "blood_combustion");
            return true;
        }
        if (c.distance() <= 5.0 && NpcCombatResources.detonateArtifact(mob, c.target())) {
            finishCastAction(ActionKind.SPELL_ATTACK, "artifact_detonation");
            return true;
        }
        return bestAttack(c) || tryMovementSpell(c, false, ActionKind.MOVEMENT) || approachPredicted(c);
    }

    /**
     * A used qi resource is recorded as RECOVER_QI and every other purpose as SURVIVAL; both get
     * the 18-tick lock from finishCastAction.
     */
    private boolean useResource(Context c, NpcCombatResources.Purpose purpose) {
        if (!NpcCombatResources.use(mob, purpose, c.escapeDestination())) return false;
        finishCastAction(purpose == NpcCombatResources.Purpose.QI ? ActionKind.RECOVER_QI : ActionKind.SURVIVAL,
                "resource_" + purpose.name());
        return true;
    }

    /**
     * Starts a fake retreat only with at least 50% health and 35% qi, within 12 blocks and against
     * a target not known to be frenzied. Positions are saved before moving so continueFeint can
     * measure pursuit.
     */
    private boolean startFeint(Context c, long now) {
        if (c.selfHealthRatio() < 0.50F || c.selfQiRatio() < 0.35F || c.distance() > 12.0 || knowledge.frenzy()) return false;
        Vec3 before = mob.m_20182_(), enemy = c.target().m_20182_();
        if (!moveToSafety(c, true, true, ActionKind.FEINT)) return false;
        // The feint runs 60 ticks, and the Feint cooldown of 240 ticks gates the deceive intent.
        feintOrigin = before; feintEnemyOrigin = enemy; feintUntil = now + 60; setReadyTick("Feint", now + 240);
        return true;
    }

    /**
     * Springs the counter when the enemy has closed in on the feint origin; otherwise keeps
     * retreating while safe, or abandons the feint.
     */
    private boolean continueFeint(Context c, long now) {
        // Pursuit means the enemy is more than 1.5 blocks closer to the origin than when it
        // started, e.g. from 8.0 to 6.4: 6.4 + 1.5 = 7.9 < 8.0. That opens a 40-tick counter
        // window.
        if (c.target().m_20182_().m_82554_(feintOrigin) + 1.5 < feintEnemyOrigin.m_82554_(feintOrigin)) {
            feintUntil = 0L; counterUntil = now + 40L;
            return controlOrDefense(c) || bestAttack(c);
        }
        if (!c.targetDangerousAction() && c.selfHealthRatio() >= 0.40F) return moveToSafety(c, true, true, ActionKind.FEINT);
        feintUntil = 0L; return false;
    }

    /**
     * True when the target is a Mob whose own target is visible to this mob, is a combat ally and
     * is below 40% health.
     */
    private boolean threatensWoundedAlly(LivingEntity target) {
        return target instanceof Mob attacker && attacker.m_5448_() != null && mob.m_142582_(attacker.m_5448_())
                && NpcProfile.areCombatAllies(mob, attacker.m_5448_()) && healthRatio(attacker.m_5448_()) < 0.40F;
    }

    /**
     * Retreats to the formation refuge when in survival or below 60% health and more than 2 blocks
     * away; otherwise strikes the hostile core, shoots, or repositions.
     */
    private boolean formationResponse(Context c) {
        Vec3 refuge = NpcBattlefield.refuge(mob);
        if (refuge != null && (battle.mode() == NpcBattlePlan.Mode.SURVIVAL || c.selfHealthRatio() < 0.60F)
                && mob.m_20182_().m_82557_(refuge) > 4.0 && issueMovement(refuge, 1.15, ActionKind.MOVEMENT)) return true;
        // rememberFormationStrike returns true only to record the strike inside this boolean
        // chain.
        return NpcBattlefield.breakHostileCore(mob, c.target()) && rememberFormationStrike() || rangedAttack(c) || reposition(c, ActionKind.REPOSITION);
    }

    private boolean rememberFormationStrike() {
        remember(ActionKind.WEAPON_HEAVY, "formation_component");
        return true;
    }

    /**
     * Entry for incoming damage. Any positive damage triggers NpcCultivation.onHurt. Unless the
     * source is the mob itself or an ally, queued work and qi gathering are cancelled, even for
     * damage without an attacker.
     */
    public void recordDamage(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        NpcCultivation.onHurt(mob);
        LivingEntity sourceActor = source.m_7639_() instanceof LivingEntity living ? living : null;
        if (sourceActor == mob || sourceActor != null && NpcProfile.areCombatAllies(mob, sourceActor)) return;
        long now = mob.m_9236_().m_46467_();
        cancelPendingPill(now);
        cancelPendingCast(now);
        if (mob.m_21023_(ModEffects.QI_GATHERING.get())) cancelQiRecovery(now);
        if (sourceActor == null) return;
        // Accumulates per attacker and refreshes the window on every hit, e.g. 4 then 3 within 200
        // ticks gives 7, expiring 200 ticks after the second hit.
        recentDamageByAttacker.compute(sourceActor.m_20148_(), (ignored, previous) -> new RecentDamage(
                (previous == null ? 0.0F : previous.amount()) + amount, now + 200L));
    }

    /**
     * Gathers the current target, the m_21188_ entity and hostile entities within 40 blocks, then
     * keeps valid ones and returns the highest targetScore, or null.
     */
    private LivingEntity selectTarget() {
        // The LinkedHashSet removes duplicates. The first two candidates enter without the
        // hostility test but still pass through validTarget.
        Set<LivingEntity> candidates = new LinkedHashSet<>();
        addCandidate(candidates, mob.m_5448_());
        addCandidate(candidates, mob.m_21188_());
        AABB search = mob.m_20191_().m_82400_(TARGET_SEARCH_RANGE);
        for (LivingEntity nearby : mob.m_9236_().m_45976_(LivingEntity.class, search)) {
            if (isHostileCandidate(nearby)) candidates.add(nearby);
        }
        return candidates.stream().filter(this::validTarget).max(Comparator.comparingDouble(this::targetScore)).orElse(null);
    }

    private void addCandidate(Set<LivingEntity> candidates, LivingEntity candidate) {
        if (candidate != null) candidates.add(candidate);
    }

    /**
     * Ordered rules for treating an entity as an enemy. Out of sight, only the current target
     * qualifies, and only while seen within 100 ticks. In sight, any one rule is enough.
     */
    private boolean isHostileCandidate(LivingEntity candidate) {
        if (candidate == mob || !candidate.m_6084_() || NpcProfile.areCombatAllies(mob, candidate)) return false;
        if (!mob.m_142582_(candidate)) {
            return candidate == mob.m_5448_()
                    && NpcCombatKnowledge.view(mob, candidate).lastPosition() != null
                    && mob.m_9236_().m_46467_() - NpcCombatKnowledge.view(mob, candidate).lastSeen() < 100L;
        }
        if (candidate instanceof EscapedYuanyingCoreEntity core && NpcCombatKnowledge.witnessedCore(mob, core)) return true;
        // A Mob attacking a visible ally is hostile.
        if (candidate instanceof Mob attacker && attacker.m_5448_() != null
                && mob.m_142582_(attacker.m_5448_())
                && NpcProfile.areCombatAllies(mob, attacker.m_5448_())) return true;
        // Monsters implementing Enemy become hostile within 10 blocks.
        if (candidate instanceof Enemy && mob.m_20280_(candidate) <= HOSTILE_MOB_AGGRO_RADIUS_SQUARED) return true;
        if (!NpcProfile.isSparring(mob) && isHostileBeast(candidate) && mob.m_142582_(candidate)) return true;
        if (candidate == mob.m_5448_() || candidate == mob.m_21188_()
                || recentDamageByAttacker.containsKey(candidate.m_20148_())) return true;
        if (candidate instanceof Mob other && (other.m_5448_() == mob || other.m_21188_() == mob)) return true;
        LivingEntity current = mob.m_5448_();
        // Allies of the current target join the fight as enemies.
        if (current != null && current != candidate && NpcProfile.areCombatAllies(current, candidate)) return true;
        return candidate instanceof ServerPlayer player
                && NpcProfile.shouldAttackPlayer(mob, player);
    }

    /**
     * Fixed beast types that are attacked on sight when not sparring. XuanjinZheng counts only
     * when isFree().
     */
    private static boolean isHostileBeast(LivingEntity candidate) {
        return candidate instanceof CrimsonScaleFlameLizardEntity
                || candidate instanceof CrimsonSkyFlameFloodDragonEntity
                || candidate instanceof BloodApeDemonGeneralEntity
                || candidate instanceof XuanjinZhengEntity beast && beast.isFree();
    }

    /**
     * Rejects self, entities failing m_6084_, other levels, allies and anything beyond 40 blocks.
     * Players qualify only as a spar partner or when shouldAttackPlayer allows it.
     */
    private boolean validTarget(LivingEntity target) {
        return target != mob && target.m_6084_() && target.m_9236_() == mob.m_9236_()
                && !NpcProfile.areCombatAllies(mob, target)
                && mob.m_20280_(target) <= TARGET_SEARCH_RANGE * TARGET_SEARCH_RANGE
                && (!(target instanceof ServerPlayer player)
                || (NpcProfile.isSparPair(mob, player) || NpcProfile.shouldAttackPlayer(mob, player)));
    }

    /**
     * Higher scores are preferred. Example: an Enemy at 6 blocks, 4 recent damage, full known
     * health and equal realm scores 180 − 18 + 1000 + 20 = 1182, plus any bonuses for targeting
     * the mob or being reachable.
     */
    private double targetScore(LivingEntity target) {
        double distance = Math.sqrt(mob.m_20280_(target));
        double score = 180.0 - distance * 3.0;
        if (target instanceof Enemy && distance <= 10.0) score += 1_000.0;
        RecentDamage recentDamage = recentDamageByAttacker.get(target.m_20148_());
        score += (recentDamage == null ? 0.0F : recentDamage.amount()) * 5.0;
        NpcCombatKnowledge.View known = NpcCombatKnowledge.view(mob, target);
        // A wounded target (known health 0.4) adds (1 − 0.4) × 70 = 42.
        score += (1.0 - known.health()) * 70.0;
        score += known.realmDelta() * 10.0;
        if (mob.m_142582_(target) && (isCasting(target) || isRecovering(target))) score += 85.0;
        if (threatensWoundedAlly(target)) score += battle.loyal() ? 200.0 : 70.0;
        if (isRangedCombatant(target)) score += 30.0;
        if (target instanceof Mob other && other.m_5448_() == mob) score += 45.0;
        if (canTargetReachQuick(target)) score += 20.0;
        return score;
    }

    /**
     * Builds the per-decision snapshot and refreshes knowledge. It also computes an escape
     * destination every call, which is the costly part.
     */
    private Context observe(LivingEntity target) {
        double distance = Math.sqrt(mob.m_20280_(target));
        boolean lineOfSight = mob.m_142582_(target);
        WeaponStyle weaponStyle = weaponStyle(mob.m_21205_());
        int selfRealm = realmIndex(mob);
        knowledge = NpcCombatKnowledge.observe(mob, target, isCasting(target), isRecovering(target), isBlocking(target));
        int targetRealm = selfRealm + knowledge.realmDelta();
        double preferred = preferredDistance(weaponStyle);
        // Spacing adjustments stack. A frenzied target seen with experience above 0.2 pushes
        // preferred to at least 12. A stronger realm adds 1.5, e.g. sword 2.7 becomes 4.2. A
        // weaker realm subtracts 1 with a floor of 1.4, e.g. 1.7.
        if (knowledge.frenzy() && battle.experience() > 0.2F) preferred = Math.max(preferred, 12.0);
        if (knowledge.mobile() && weaponStyle == WeaponStyle.SPEAR) preferred += 0.5;
        if (targetRealm > selfRealm) preferred += 1.5;
        else if (targetRealm < selfRealm) preferred = Math.max(1.4, preferred - 1.0);

        // Visible living entities within the 12-block box. They are split into allies and enemies
        // below.
        List<LivingEntity> nearby = mob.m_9236_().m_6443_(
                LivingEntity.class,
                mob.m_20191_().m_82400_(LOCAL_COMBAT_RADIUS),
                candidate -> candidate != mob && candidate.m_6084_() && mob.m_142582_(candidate));
        int allies = 0;
        // Allies within 9 blocks of the target, counted without a sight check, are the ones area
        // spells might hit.
        int alliesNearTarget = mob.m_9236_().m_6443_(
                LivingEntity.class,
                target.m_20191_().m_82400_(9.0),
                candidate -> candidate != mob && candidate.m_6084_()
                        && NpcProfile.areCombatAllies(mob, candidate)).size();
        int enemies = 0;
        int closeEnemies = 0;
        for (LivingEntity living : nearby) {
            if (NpcProfile.areCombatAllies(mob, living)) {
                allies++;
                continue;
            }
            // The target counts as an enemy even when isHostileCandidate rejects it.
            if (!isHostileCandidate(living) && living != target) continue;
            enemies++;
            // 20.25 is 4.5 squared, so close enemies are within 4.5 blocks.
            if (living.m_20280_(mob) <= 20.25) closeEnemies++;
        }
        // The cluster within 5 blocks of the target includes the target itself, so a lone target
        // gives 1 and area spells need at least 2.
        int clusteredEnemies = mob.m_9236_().m_6443_(
                LivingEntity.class,
                target.m_20191_().m_82400_(5.0),
                candidate -> candidate.m_6084_()
                        && (candidate == target || isHostileCandidate(candidate))).size();

        Vec3 escape = findSafeDestination(target, true, true);
        boolean casting = isCasting(target), recovering = isRecovering(target);
        boolean heavyPreparing = target instanceof ServerPlayer player && CombatStateManager.isPreparingHeavyAttack(player);
        // A dangerous action is casting, recovering, or a player preparing a heavy attack. It
        // enables the interrupt and dodge intents.
        boolean targetDangerous = casting || recovering || heavyPreparing;
        return new Context(target, distance, lineOfSight, healthRatio(mob), qiRatio(), knowledge.health(),
                selfRealm, targetRealm, weaponStyle, preferred, isBlocking(target), casting,
                isFlying(target), isRetreating(target), recovering, targetDangerous, allies, enemies,
                closeEnemies, clusteredEnemies, alliesNearTarget, harmfulEffectCount(mob), escape,
                canTargetReach(target), isRangedCombatant(target));
    }

    /**
     * Survival steps in order: pendant below 20% health, cleanse, healing, qi, escape items,
     * shields, movement spells, retreat.
     */
    private boolean immediateSurvival(Context context) {
        if (context.selfHealthRatio() < SURVIVAL_HP_RATIO && NpcProfile.tryUseRoyalPendant(mob)) {
            remember(ActionKind.SURVIVAL, "");
            return true;
        }
        if (context.negativeEffects() > 0 && tryCast(null, "cleanse", ActionKind.SURVIVAL)) return true;
        if (tryBestHealing(ActionKind.SURVIVAL)) return true;
        if (context.selfQiRatio() < LOW_QI_RATIO && (useResource(context, NpcCombatResources.Purpose.QI)
                || context.distance() >= 16.0 && lowQiBehavior(context))) return true;
        if (context.selfHealthRatio() < 0.25F && useResource(context, NpcCombatResources.Purpose.ESCAPE)) {
            return true;
        }
        if (shieldUseful(context) && useResource(context, NpcCombatResources.Purpose.SHIELD)) return true;
        if (shieldUseful(context) && tryCast(context.target(), "dielang_shield", ActionKind.SURVIVAL)) return true;
        if (tryMovementSpell(context, true, ActionKind.SURVIVAL)) return true;
        if (moveToSafety(context, true, true, ActionKind.SURVIVAL)) return true;
        if (useResource(context, NpcCombatResources.Purpose.ESCAPE)) return true;
        // With an escape route still open and the target above 10% health, it gives up so lower
        // intents can act; otherwise it commits to a last strike.
        if (context.escapeDestination() != null && context.targetHealthRatio() > 0.10F) return false;
        return finishAttempt(context);
    }

    /**
     * Heals in order of strength: a pill below 80% health, shengxi_baofa below 45%,
     * xue_guiyuan_shu when bleeding or below 65%, then muling_shengxi or regeneration at any
     * health.
     */
    private boolean tryBestHealing(ActionKind action) {
        if (!healingOpening()) return false;
        float health = healthRatio(mob);
        if (health < 0.80F && healingOpening() && startHealingPill(action)) return true;
        if (health < 0.45F && tryCast(null, "shengxi_baofa", action)) return true;
        boolean bleeding = mob.m_21023_(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING.get());
        if ((bleeding || health < 0.65F) && tryCast(null, "xue_guiyuan_shu", action)) return true;
        return tryCast(null, "muling_shengxi", action) || tryCast(null, "regeneration", action);
    }

    /**
     * False while a projectile is incoming or any visible, uncontrolled, undistracted enemy within
     * 8 blocks could hit soon or is casting.
     */
    private boolean healingOpening() {
        if (NpcCombatReactions.projectile(mob) != null) return false;
        for (LivingEntity enemy : mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(8.0),
                living -> living != mob && validTarget(living) && isHostileCandidate(living))) {
            if (!mob.m_142582_(enemy) || isControlled(enemy) || isDistracted(enemy)) continue;
            // Reach is at least 3 and grows with the enemy's width. closing points from the enemy
            // to the mob, so approach is the enemy's speed toward the mob. With width 0.6 and 0.2
            // per tick, 3 + 2.4 = 5.4, and an enemy at 5 blocks blocks healing.
            double reach = Math.max(3.0, enemy.m_20205_() + 1.5);
            Vec3 closing = mob.m_20182_().m_82546_(enemy.m_20182_()).m_82541_();
            double approach = Math.max(0.0, enemy.m_20184_().m_82526_(closing));
            if (enemy.m_20270_(mob) <= reach + approach * 12.0 || isCasting(enemy)) return false;
        }
        return true;
    }

    /**
     * Queues a pill for 12 ticks and locks actions for 18. It is refused while anything is queued
     * or while f_20916_ is positive.
     */
    private boolean startHealingPill(ActionKind action) {
        if (pendingPill != null || pendingCast != null || mob.f_20916_ > 0) return false;
        ItemStack pill = NpcCombatResources.healingPill(mob);
        if (pill.m_41619_()) return false;
        long now = mob.m_9236_().m_46467_();
        LivingEntity enemy = mob.m_5448_();
        // Stores the target id so that switching or losing the target during the windup cancels
        // the pill.
        pendingPill = new PendingPill(pill,
                enemy == null ? null : enemy.m_20148_(), now + 12L);
        mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
        mob.m_21573_().m_26573_();
        clearFlightIntent();
        holdForAction();
        mob.m_21011_(InteractionHand.MAIN_HAND, true);
        remember(action, "healing_pill");
        actionLockUntil = Math.max(actionLockUntil, now + 18L);
        return true;
    }

    /**
     * Holds the mob still until the release tick. A target change, spirit seal or lost healing
     * opening cancels the pill first.
     */
    private void tickPendingPill(long now) {
        LivingEntity enemy = mob.m_5448_();
        UUID targetId = enemy == null ? null : enemy.m_20148_();
        if (!Objects.equals(pendingPill.targetId(), targetId)
                || mob.m_21023_(ModEffects.SPIRIT_SEAL.get()) || !healingOpening()) {
            cancelPendingPill(now);
            return;
        }
        mob.m_21573_().m_26573_();
        holdForAction();
        if (now < pendingPill.releaseTick()) return;
        ItemStack pill = pendingPill.stack();
        // Clears the pending pill before consuming it so a failure cannot leave a stale entry. A
        // failed use only sets a 2-tick lock.
        pendingPill = null;
        if (!NpcCombatResources.finishHealingPill(mob, pill)) actionLockUntil = now + 2L;
        nextDecisionTick = now + 2L;
    }

    /**
     * A cancelled pill delays decisions by 4 ticks.
     */
    private void cancelPendingPill(long now) {
        if (pendingPill == null) return;
        pendingPill = null;
        actionLockUntil = now + 4L;
        nextDecisionTick = now + 4L;
    }

    /**
     * Tries the quickest disruptions first: talisman, dingshen, interrupt-mode external qi, a
     * weapon strike in reach, then any fast attack spell.
     */
    private boolean interrupt(Context context) {
        if (tryAttackTalisman(context, ActionKind.INTERRUPT)) return true;
        Predicate<String> fastControl = spellId -> "dingshen".equals(spellId);
        String control = selectSpell(context, fastControl, true);
        if (!control.isBlank() && tryCast(context.target(), control, ActionKind.INTERRUPT)) return true;
        if (tryExternalQi(context, true)) return true;
        if (context.distance() <= weaponRange(context.weaponStyle())
                && context.lineOfSight() && weaponAttack(context, context.targetBlocking())) return true;
        String fastAttack = selectSpell(context, id -> {
            var profile = NpcSpellcasting.profile(id);
            return profile != null && profile.role() == NpcSpellcasting.Role.ATTACK && profile.fast();
        }, true);
        return !fastAttack.isBlank() && tryCast(context.target(), fastAttack, ActionKind.INTERRUPT);
    }

    /**
     * Gathers qi only when the enemy is 16 or more blocks away, unseen, controlled or distracted,
     * no close threat exists and the footing is stable. Otherwise a flier lands first, or the mob
     * retreats or repositions.
     */
    private boolean lowQiBehavior(Context context) {
        boolean recoveryOpening = context.distance() >= 16.0 || !context.lineOfSight()
                || isControlled(context.target()) || isDistracted(context.target());
        boolean safeToRecover = recoveryOpening && !hasImmediateRecoveryThreat();
        if (safeToRecover && hasStableRecoveryFooting()
                && tryCast(null, "qi_gathering", ActionKind.RECOVER_QI)) {
            mob.m_21573_().m_26573_();
            return true;
        }
        if (safeToRecover && NpcSpellcasting.canFly(mob) && !hasStableRecoveryFooting()) {
            Vec3 landing = findRecoveryLanding();
            // The RECOVER_QI action makes issueMovement mark this as a flight that must end on the
            // ground.
            if (landing != null && issueMovement(landing, 0.85, ActionKind.RECOVER_QI)) return true;
        }
        if (moveToSafety(context, true, true, ActionKind.RECOVER_QI)) return true;
        return reposition(context, ActionKind.RECOVER_QI);
    }

    /**
     * Spacing logic in priority order: an active cover plan, being outnumbered, a stronger ranged
     * foe, spear spacing, flying targets, too close, and too far. Returning false when no rule
     * moves the mob lets later intents act.
     */
    private boolean maintainDistance(Context context) {
        double preferred = context.preferredDistance();
        if (continueCoverPlan(context)) return true;
        // Retreats when at least 3 enemies are close and they exceed allies + 1, e.g. 3 close
        // against 1 ally: 3 > 2.
        if (context.closeEnemies() >= 3
                && context.closeEnemies() > context.nearbyAllies() + 1
                && moveToSafety(context, true, true, ActionKind.MOVEMENT)) return true;
        // Against a stronger ranged target in sight, it retreats only to a covered spot and starts
        // a cover hold.
        if (context.targetRealm() > context.selfRealm() && context.targetRanged()
                && context.lineOfSight()
                && moveToSafety(context, true, true, ActionKind.MOVEMENT, true)) return true;
        // A spear backs off without seeking cover right after a weapon strike to keep its longer
        // reach.
        if (context.weaponStyle() == WeaponStyle.SPEAR && lastActionWasWeaponAttack()
                && moveToSafety(context, true, false, ActionKind.MOVEMENT)) return true;
        if (context.targetFlying() && context.weaponStyle().isMelee()
                && context.distance() > weaponRange(context.weaponStyle())) {
            if (NpcSpellcasting.hasCreativeFlight(mob) && approachPredicted(context)) return true;
            if (tryMovementSpell(context, false, ActionKind.MOVEMENT)) return true;
            String ranged = selectSpell(context, id -> {
                var profile = NpcSpellcasting.profile(id);
                return profile != null && (profile.role() == NpcSpellcasting.Role.ATTACK
                        || profile.role() == NpcSpellcasting.Role.CONTROL);
            }, false);
            if (!ranged.isBlank() && tryCast(context.target(), ranged, ActionKind.SPELL_ATTACK)) return true;
            if (tryExternalQi(context, false)) return true;
            return reposition(context, ActionKind.MOVEMENT);
        }
        // Too close means under max(1.4, preferred − 1). A fan backs off only when it has a ranged
        // spell to use from distance.
        if (context.distance() < Math.max(1.4, preferred - 1.0)
                && (context.weaponStyle() != WeaponStyle.FAN || hasUsableRangedSpell(context))) {
            return moveToSafety(context, true, false, ActionKind.MOVEMENT);
        }
        double weaponReach = weaponRange(context.weaponStyle());
        boolean usableRangedSpell = hasUsableRangedSpell(context);
        if (context.targetRetreating() && context.distance() > weaponReach) {
            if (context.distance() > weaponReach + 2.0 && tryMovementSpell(context, false, ActionKind.MOVEMENT)) return true;
            if (tryExternalQi(context, false)) return true;
            if (!usableRangedSpell) return approachPredicted(context);
        }
        if (context.distance() > weaponReach + 0.25) {
            // Beyond reach with a usable ranged spell, it returns false so a spell-based intent
            // can act instead of closing in.
            if (usableRangedSpell) return false;
            if (tryExternalQi(context, false)) return true;
            if (context.distance() > weaponReach + 3.0 && tryMovementSpell(context, false, ActionKind.MOVEMENT)) return true;
            return approachPredicted(context);
        }
        return false;
    }

    /**
     * Casts dielang_shield when outnumbered, outranked or facing a blocking or casting target and
     * the shield has under 12 left. Control spells come when crowded, blocked, or when pressuring
     * an opening or a retreating target.
     */
    private boolean controlOrDefense(Context context) {
        boolean danger = context.nearbyEnemies() > context.nearbyAllies() + 1
                || context.targetRealm() > context.selfRealm()
                || context.targetBlocking() || context.targetCasting();
        if (danger && DielangShield.remaining(mob) < 12.0F
                && tryCast(context.target(), "dielang_shield", ActionKind.DEFENSE)) return true;
        // The last clause reads battle.pressure() && (opening || retreating), because && binds
        // tighter than ||.
        if (context.nearbyEnemies() >= 3 || context.targetBlocking()
                || battle.pressure() && (knowledge != null && knowledge.opening() || context.targetRetreating())) {
            String control = selectSpell(context, id -> {
                var profile = NpcSpellcasting.profile(id);
                // Area control is allowed only with at least 2 targets and no allies at risk.
                return profile != null && profile.role() == NpcSpellcasting.Role.CONTROL
                        && (!profile.area() || areaTargetCount(context, id) >= 2
                        && areaAlliesAtRisk(context, id) == 0);
            }, false);
            if (!control.isBlank() && tryCast(context.target(), control, ActionKind.CONTROL)) return true;
        }
        return false;
    }

    /**
     * A shield helps when outnumbered, outranked, facing blocking or casting, within preferred + 3
     * of a target that can reach, or in sight of a ranged target.
     */
    private boolean shieldUseful(Context context) {
        return context.nearbyEnemies() > context.nearbyAllies() + 1
                || context.targetRealm() > context.selfRealm()
                || context.targetBlocking() || context.targetCasting()
                || context.canTargetReach() && context.distance() <= context.preferredDistance() + 3.0
                || context.lineOfSight() && context.targetRanged();
    }

    /**
     * Picks the best attack. Identity ability and talisman come first when reveal holds. The
     * weapon is used unless repetition favours a spell. The soul banner is used in certain
     * situations. Then the spell, external qi, and the weapon as a last resort.
     */
    private boolean bestAttack(Context context) {
        // While probing in NORMAL mode the stronger tools stay hidden unless the target is doing
        // something dangerous.
        boolean reveal = !battle.probing() || battle.mode() != NpcBattlePlan.Mode.NORMAL
                || context.targetDangerousAction();
        if (reveal && NpcProfile.tryUseIdentityCombatAbility(mob)) {
            finishCastAction(ActionKind.SPELL_ATTACK, "identity_ability");
            return true;
        }
        if (reveal && tryAttackTalisman(context, ActionKind.SPELL_ATTACK)) return true;
        boolean weaponReady = context.lineOfSight()
                && context.distance() <= weaponRange(context.weaponStyle());
        String spell = selectSpell(context, id -> {
            var profile = NpcSpellcasting.profile(id);
            if (profile == null || profile.role() != NpcSpellcasting.Role.ATTACK) return false;
            // An area attack is rejected when fewer than 2 enemies are clustered and the target is
            // weak (below 45%) or lower in realm, and always when allies are at risk.
            if (profile.area() && areaTargetCount(context, id) < 2
                    && (context.targetHealthRatio() < 0.45F
                    || context.targetRealm() < context.selfRealm())) return false;
            return !profile.area() || areaAlliesAtRisk(context, id) == 0;
        }, false);
        // The weapon is used when neither light nor heavy strikes appear twice in recent memory,
        // when no spell was found, or on even combo steps, so repeated strikes alternate with
        // spells.
        if (!battle.frenzy() && weaponReady && (!recent(ActionKind.WEAPON_LIGHT)
                && !recent(ActionKind.WEAPON_HEAVY) || spell.isBlank() || comboStep % 2 == 0)
                && weaponAttack(context, context.targetBlocking())) return true;
        long now = mob.m_9236_().m_46467_();
        boolean bannerUseful = context.lineOfSight()
                && (context.targetDangerousAction() || context.targetFlying()
                || context.targetRetreating() || !weaponReady
                || context.targetRealm() >= context.selfRealm());
        // The banner fits dangerous, flying or retreating targets, targets out of reach, or equal
        // or stronger realms. Its cooldown is 80 ticks plus a random extra.
        if (reveal && bannerUseful && readyTick("SoulBanner") <= now
                && NpcProfile.tryUseSoulBanner(mob, context.target())) {
            setReadyTick("SoulBanner", now + 80 + mob.m_217043_().m_188503_(41));
            finishCastAction(ActionKind.SPELL_ATTACK, "soul_banner");
            return true;
        }
        if (!spell.isBlank() && tryCast(context.target(), spell, ActionKind.SPELL_ATTACK)) return true;
        if (tryExternalQi(context, false)) return true;
        return weaponReady && weaponAttack(context, context.targetBlocking());
    }

    /**
     * Throws an attack talisman at a visible target when the cooldown allows. Non-talisman
     * cultivators use one only outside NORMAL mode.
     */
    private boolean tryAttackTalisman(Context context, ActionKind action) {
        long now = mob.m_9236_().m_46467_();
        // The refusal reads !sight || (!talisman && NORMAL) || notReady.
        if (!context.lineOfSight() || !NpcProfile.isTalismanCultivator(mob)
                && battle.mode() == NpcBattlePlan.Mode.NORMAL
                || readyTick("AttackTalisman") > now) return false;
        mob.m_21391_(context.target(), 45.0F, 45.0F);
        if (!NpcProfile.tryUseAttackTalisman(mob, context.target(),
                battle.mode() != NpcBattlePlan.Mode.NORMAL)) return false;
        // The cooldown is 30 ticks plus a random extra. A 10-tick cast pose and the 18-tick
        // finishCastAction lock follow.
        setReadyTick("AttackTalisman",
                now + 30 + mob.m_217043_().m_188503_(21));
        beginCastPose(10);
        finishCastAction(action, "attack_talisman");
        return true;
    }

    /**
     * Last strike attempt from immediateSurvival: a forced heavy strike in reach, else external
     * qi, else a fast attack spell.
     */
    private boolean finishAttempt(Context context) {
        if (context.distance() <= weaponRange(context.weaponStyle()) && context.lineOfSight()) {
            return weaponAttack(context, true);
        }
        if (tryExternalQi(context, false)) return true;
        String spell = selectSpell(context, id -> {
            var profile = NpcSpellcasting.profile(id);
            return profile != null && profile.role() == NpcSpellcasting.Role.ATTACK && profile.fast();
        }, true);
        return !spell.isBlank() && tryCast(context.target(), spell, ActionKind.SPELL_ATTACK);
    }

    private record ScoredSpell(String id, double utility) {}

    /**
     * Filters learned spells by the caller's predicate, ally safety, cooldown, castability,
     * probing concealment and the qi budget. It scores the rest with jitter up to 8 from a random
     * term, keeps positive scores and returns the best id, or "" when none remain.
     */
    private String selectSpell(Context context, Predicate<String> filter, boolean preferFast) {
        long now = mob.m_9236_().m_46467_();
        List<String> learned = NpcProfile.learnedSpellIds(mob, archetype());
        return learned.stream().map(ModSpells::normalizeId).filter(filter).filter(id -> {
            var profile = NpcSpellcasting.profile(id);
            return profile == null || !profile.area() || areaAlliesAtRisk(context, id) == 0;
        }).filter(id -> readyTick("Spell." + id) <= now)
                .filter(id -> NpcSpellcasting.canCast(mob, context.target(), id))
                .filter(id -> !battle.probing()
                        || battle.mode() != NpcBattlePlan.Mode.NORMAL
                        || context.targetDangerousAction()
                        || NpcCombatKnowledge.wasRevealed(mob, id)
                        || NpcSpellcasting.qiCost(mob, id)
                        <= NpcProfile.maxQi(mob, archetype()) * 0.10)
                .filter(id -> battle.canSpend(NpcSpellcasting.qiCost(mob, id),
                        NpcProfile.qi(mob, archetype()), NpcProfile.maxQi(mob, archetype()),
                        context.targetDangerousAction()))
                .map(id -> new ScoredSpell(id, spellScore(context, id, preferFast)
                        + mob.m_217043_().m_188500_() * 8.0))
                .filter(scored -> scored.utility() > 0.0)
                .max(Comparator.comparingDouble(ScoredSpell::utility))
                .map(ScoredSpell::id).orElse("");
    }

    /**
     * Base 90 plus range and windup effects, fast, area, control and opening bonuses, minus
     * repetition, cost, reveal and failure penalties. Example: a single-target spell in range
     * costing 30 of 300 qi against an equal realm scores 90 − 0.1 × 55 = 84.5 before reveal and
     * failure penalties.
     */
    private double spellScore(Context context, String spellId, boolean preferFast) {
        var profile = NpcSpellcasting.profile(spellId);
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (profile == null || spell == null) return Double.NEGATIVE_INFINITY;
        double score = 90.0;
        score += tacticalSpellScore(context.target(), spellId, context.distance(),
                context.targetCasting() || context.target().f_20911_);
        if (profile.fast() && preferFast) score += 35.0;
        // An area spell loses 200 when allies are at risk, gains 35 with 2 or more targets, and
        // otherwise loses 45.
        if (profile.area()) score += areaAlliesAtRisk(context, spellId) > 0 ? -200.0
                : areaTargetCount(context, spellId) >= 2 ? 35.0 : -45.0;
        if (profile.role() == NpcSpellcasting.Role.CONTROL && context.targetBlocking()) score += 30.0;
        if (profile.role() == NpcSpellcasting.Role.CONTROL && context.targetCasting()) score += 45.0;
        if (spellId.equals(lastSpell)) score -= 65.0;
        // Each appearance in the last six spells costs 14 × experience, e.g. two repeats at
        // experience 0.5 cost 14.
        score -= (double) (recentSpells.stream().filter(spellId::equals).count() * 14L * battle.experience());
        int maxQi = Math.max(1, NpcProfile.maxQi(mob, archetype()));
        double costRatio = (double) NpcSpellcasting.qiCost(mob, spellId) / maxQi;
        // In frenzy, cost becomes a bonus at 180 per full qi pool. Otherwise it is a penalty of 95
        // or 55 per pool, depending on whether the target outranks the mob.
        score += battle.frenzy() ? costRatio * 180.0
                : -costRatio * (context.targetRealm() > context.selfRealm() ? 95 : 55);
        score -= battle.revealPenalty(costRatio, NpcCombatKnowledge.wasRevealed(mob, spellId),
                context.targetDangerousAction());
        score -= NpcCombatKnowledge.failurePenalty(mob, context.target(), spellId, spell.element())
                * (0.4 + battle.experience());
        if (knowledge != null && knowledge.opening()) score += profile.role() == NpcSpellcasting.Role.CONTROL ? 50.0 : 30.0;
        if (knowledge != null && Math.abs(knowledge.dodgeSide()) >= 3 && profile.area()) score += 35.0;
        // Below 35% qi, any spell costing over 5% of max qi loses 60.
        if (context.selfQiRatio() < 0.35F && costRatio > 0.05) score -= 60.0;
        if (context.targetHealthRatio() < 0.20F && profile.fast()) score += 20.0;
        return score;
    }

    /**
     * Scores a spell against the target by range, windup under threat and fire immunity.
     */
    static double tacticalSpellScore(LivingEntity target, String spellId,
                                     double distance, boolean threatened) {
        // Out of range costs 4 per block, capped at 60, e.g. maxRange 8 at distance 12 gives −16.
        // Under threat within 5 blocks each windup tick costs 4.
        var profile = NpcSpellcasting.profile(spellId);
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (profile == null || spell == null) return Double.NEGATIVE_INFINITY;
        double score = -Math.min(60.0, Math.max(0.0, distance - profile.maxRange()) * 4.0);
        if (threatened && distance < 5.0) score -= NpcSpellcasting.windupTicks(spellId) * 4.0;
        // Fire spells, under either element spelling, lose 120 against a target for which m_5825_
        // holds or that has the MobEffects.f_19607_ effect.
        if (("火".equals(spell.element()) || "fire".equals(spell.element()))
                && (target.m_5825_() || target.m_21023_(MobEffects.f_19607_))) score -= 120.0;
        return score;
    }

    private boolean tryCast(LivingEntity target, String spellId, ActionKind action) {
        return tryCast(target, spellId, action, MovementFollowup.NONE);
    }

    /**
     * Queues a spell with its windup; qi is not touched here. The actual cast and cooldown happen
     * in tickPendingCast. Refused while anything is pending, on cooldown, uncastable or over
     * budget.
     */
    private boolean tryCast(LivingEntity target, String spellId, ActionKind action,
                            MovementFollowup movementFollowup) {
        String normalized = ModSpells.normalizeId(spellId);
        long now = mob.m_9236_().m_46467_();
        if (pendingCast != null || pendingPill != null
                || readyTick("Spell." + normalized) > now
                || !NpcSpellcasting.canCast(mob, target, normalized)) return false;
        int cost = NpcSpellcasting.qiCost(mob, normalized);
        int maxQi = Math.max(1, NpcProfile.maxQi(mob, archetype()));
        // SURVIVAL, INTERRUPT and DEFENSE casts pass the emergency flag to the budget check.
        boolean emergency = action == ActionKind.SURVIVAL || action == ActionKind.INTERRUPT
                || action == ActionKind.DEFENSE;
        if (!battle.canSpend(cost, NpcProfile.qi(mob, archetype()), maxQi, emergency)) return false;
        // Outside frenzy and survival, below 15% qi, costs over 3% of max qi are refused except
        // healing and cleansing, e.g. max 200 refuses cost 7 (limit 6).
        if (!battle.frenzy() && action != ActionKind.SURVIVAL && qiRatio() < 0.15F && cost > maxQi * 0.03
                && !"regeneration".equals(normalized)
                && !HealingTechniques.isTechnique(normalized)
                && !"cleanse".equals(normalized)) return false;
        // The windup gets a small random extra. Under spirit seal it is divided by 0.75 and
        // rounded up, e.g. 9 becomes 12 ticks.
        int windup = NpcSpellcasting.windupTicks(normalized) + mob.m_217043_().m_188503_(3);
        if (mob.m_21023_(ModEffects.SPIRIT_SEAL.get())) {
            // Spirit seal slows the windup.
            windup = (int) Math.ceil(windup / 0.75);
        }
        long releaseTick = now + windup;
        pendingCast = new PendingCast(normalized, target == null ? null : target.m_20148_(),
                action, releaseTick, movementFollowup);
        mob.m_21573_().m_26573_();
        clearFlightIntent();
        if (target != null) mob.m_21391_(target, 55.0F, 55.0F);
        beginCastPose(windup + 1);
        remember(action, normalized);
        // The lock covers the windup plus 5 ticks, so no decision overlaps the release.
        actionLockUntil = Math.max(actionLockUntil, releaseTick + 5L);
        return true;
    }

    /**
     * Tries learned movement spells, cheapest first, with yufeng_jue first against a flying
     * target. A spell is queued only if a destination already resolves; it is resolved again at
     * release.
     */
    private boolean tryMovementSpell(Context context, boolean escaping, ActionKind action) {
        MovementFollowup followup = escaping ? MovementFollowup.ESCAPE : MovementFollowup.APPROACH;
        List<String> learned = new ArrayList<>(NpcProfile.learnedSpellIds(mob, archetype()));
        learned.sort((left, right) -> {
            if (context.targetFlying()) {
                if ("yufeng_jue".equals(left)) return -1;
                if ("yufeng_jue".equals(right)) return 1;
            }
            return Integer.compare(NpcSpellcasting.qiCost(mob, left), NpcSpellcasting.qiCost(mob, right));
        });
        for (String spellId : learned) {
            var profile = NpcSpellcasting.profile(spellId);
            if (profile == null || profile.role() != NpcSpellcasting.Role.MOVEMENT) continue;
            if (resolveMovementDestination(followup, context.target(), spellId) == null) continue;
            if (tryCast(context.target(), spellId, action, followup)) return true;
        }
        return false;
    }

    /**
     * Strikes a visible target in reach unless the rhythm is recovering. A fan whose open state is
     * wrong spends the action switching, and a heavy staff with a fuchen spins; otherwise it
     * punches, heavy-attacks or plainly attacks.
     */
    private boolean weaponAttack(Context context, boolean forceHeavy) {
        long now = mob.m_9236_().m_46467_();
        if (!context.lineOfSight() || context.distance() > weaponRange(context.weaponStyle())
                || rhythm.recovering(now)) return false;
        mob.m_21391_(context.target(), 55.0F, 55.0F);
        // Heavy comes from a rhythm finisher, frenzy, a forced heavy outside probing, a saber on
        // steps not divisible by 3, a staff against several enemies, or every fourth step.
        // Example: step 3 is heavy for any style, since 3 % 4 == 3.
        boolean heavy = rhythm.finisher(context.target().m_20148_(), now) || battle.frenzy()
                || !battle.probing() && forceHeavy
                || context.weaponStyle() == WeaponStyle.SABER && comboStep % 3 != 0
                || context.weaponStyle() == WeaponStyle.STAFF && context.nearbyEnemies() > 1
                || comboStep % 4 == 3;
        ItemStack weapon = mob.m_21205_();
        mob.m_21195_(ModEffects.NPC_WEAPON_GUARD.get());
        if (weapon.m_41720_() instanceof TieguShanItem) {
            boolean shouldOpen = !heavy;
            // When the fan's closed state equals shouldOpen it is in the wrong form. Heavy wants
            // it closed and light wants it open, and switching costs this turn with a 3-tick lock.
            if (TieguShanItem.isClosed(weapon) == shouldOpen) {
                TieguShanItem.setOpen(weapon, shouldOpen);
                mob.m_21011_(InteractionHand.MAIN_HAND, true);
                remember(ActionKind.WEAPON_FORM, shouldOpen ? "fan_open" : "fan_closed");
                actionLockUntil = Math.max(actionLockUntil, mob.m_9236_().m_46467_() + 3L);
                return true;
            }
        }
        // The spin needs a heavy staff strike with a fuchen and its own cooldown of 70 ticks plus
        // a random extra. It locks for the spin's full duration.
        if (heavy && context.weaponStyle() == WeaponStyle.STAFF
                && weapon.m_41720_() instanceof FuchenItem
                && readyTick("FuchenSpin") <= mob.m_9236_().m_46467_()
                && FuchenItem.startHeavyAttack(mob)) {
            mob.m_21573_().m_26573_();
            clearFlightIntent();
            mob.m_21011_(InteractionHand.MAIN_HAND, true);
            comboStep = (comboStep + 1) % 12;
            setReadyTick("FuchenSpin",
                    mob.m_9236_().m_46467_() + 70L + mob.m_217043_().m_188503_(31));
            actionLockUntil = Math.max(actionLockUntil, mob.m_9236_().m_46467_()
                    + FuchenItem.heavyAttackDurationTicks());
            remember(ActionKind.WEAPON_HEAVY, "fuchen_spin");
            return true;
        }
        boolean hit = HeavyIronBracerItem.isRealStack(weapon)
                ? HeavyIronBracerItem.punchNpc(mob, context.target(), heavy)
                : heavy
                ? CombatStateManager.performNpcHeavyAttack(mob, context.target())
                : mob.m_7327_(context.target());
        // Hit or miss is fed to the rhythm, which shapes follow-ups and finishers.
        rhythm.strike(context.target().m_20148_(), now, hit);
        if (!HeavyIronBracerItem.isRealStack(weapon)) {
            mob.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        comboStep = (comboStep + 1) % 12;
        // Staff hits also apply 0.8 knockback through m_147240_, built from the mob-to-target
        // offset.
        if (hit && context.weaponStyle() == WeaponStyle.STAFF) {
            Vec3 away = context.target().m_20182_().m_82546_(mob.m_20182_());
            context.target().m_147240_(0.8, -away.f_82479_, -away.f_82481_);
        }
        remember(heavy ? ActionKind.WEAPON_HEAVY : ActionKind.WEAPON_LIGHT, "");
        return true;
    }

    /**
     * Fires a qi slash extending weapon reach, gated by cooldown, a held weapon, sight, a realm
     * tier and qi. It needs a purpose such as interrupting, chasing, finishing, or a target just
     * past reach.
     */
    private boolean tryExternalQi(Context context, boolean interrupt) {
        long now = mob.m_9236_().m_46467_();
        if (now < readyTick("ExternalQi")
                || context.weaponStyle() == WeaponStyle.UNARMED
                || mob.m_21205_().m_41619_() || !context.lineOfSight()) return false;
        ExternalQiTier tier = externalQiTier();
        // A missing tier (realm below the listed ones) disables it, and outside frenzy so does qi
        // below 15%.
        if (tier == null || !battle.frenzy() && context.selfQiRatio() < 0.15F) return false;
        if (!interrupt && !battle.frenzy() && !battle.pressure()
                && NpcCombatKnowledge.failurePenalty(
                mob, context.target(), "external_qi", "") > 40.0) return false;
        ItemStack weapon = mob.m_21205_();
        double weaponRange = weaponRange(context.weaponStyle());
        double totalRange = weaponRange + tier.additionalRange();
        // Purpose parses as: interrupt, retreating, flying, target at or below 15%, (distance ≥ 2
        // with qi ≥ 35% and no combo follow-up), or a distance just beyond weapon reach but within
        // total range.
        boolean purposeful = interrupt || context.targetRetreating() || context.targetFlying()
                || context.targetHealthRatio() <= 0.15F
                || context.distance() >= 2.0 && context.selfQiRatio() >= 0.35F
                && !rhythm.follows(context.target().m_20148_(), now)
                || context.distance() > weaponRange - 0.25 && context.distance() <= totalRange;
        // Allowed up to total range + 0.75, e.g. a sword with tier range 4 gives 3.25 + 4 = 7.25,
        // usable to 8.0.
        if (!purposeful || context.distance() > totalRange + 0.75) return false;
        int maxQi = Math.max(1, NpcProfile.maxQi(mob, archetype()));
        // Cost is the ceiling of max qi × tier ratio with a floor of 1, e.g. 250 × 0.04 = 10.
        int cost = Math.max(1, (int) Math.ceil(maxQi * tier.costRatio()));
        if (!battle.canSpend(cost, NpcProfile.qi(mob, archetype()), maxQi, interrupt)) return false;
        // A closed fan is opened first and that uses this turn, before any qi is spent.
        if (weapon.m_41720_() instanceof TieguShanItem && TieguShanItem.isClosed(weapon)) {
            TieguShanItem.setOpen(weapon, true);
            mob.m_21011_(InteractionHand.MAIN_HAND, true);
            remember(ActionKind.WEAPON_FORM, "fan_open");
            actionLockUntil = Math.max(actionLockUntil, now + 3L);
            return true;
        }
        // Qi is spent before release and refunded below when the slash does not release.
        if (!NpcProfile.spendQi(mob, archetype(), cost)) return false;
        float damage = (float) Math.max(1.0, mob.m_21133_(Attributes.f_22281_));
        double radius = switch (context.weaponStyle()) {
            case SPEAR -> 0.60;
            case SABER, STAFF -> 1.25;
            case FAN -> 1.45;
            case FIST -> 1.80;
            default -> 0.95;
        };
        String element = NpcProfile.spiritRootIds(mob, archetype()).stream().findFirst().orElse("");
        boolean heavyCone = context.weaponStyle() == WeaponStyle.SABER
                || context.weaponStyle() == WeaponStyle.SPEAR
                || context.weaponStyle() == WeaponStyle.FAN
                || context.weaponStyle() == WeaponStyle.STAFF
                || context.weaponStyle() == WeaponStyle.FIST
                || context.targetBlocking();
        int slashStage = comboStep;
        // The NpcReleasingSpell marker is visible only during the release call; the finally block
        // removes it even if the call throws.
        mob.getPersistentData().m_128359_("NpcReleasingSpell", "external_qi");
        boolean released;
        try {
            released = WeaponQiSlashEntity.releaseNpc(
                    mob, context.target(), totalRange, damage, radius,
                    element, slashStage, heavyCone);
        } finally {
            mob.getPersistentData().m_128473_("NpcReleasingSpell");
        }
        if (!released) {
            NpcProfile.restoreQi(mob, archetype(), cost);
            return false;
        }
        comboStep = (comboStep + 1) % 12;
        // The cooldown is 16 ticks plus a random extra. The attempt is logged so failurePenalty
        // can learn from it.
        setReadyTick("ExternalQi", now + 16 + mob.m_217043_().m_188503_(9));
        NpcCombatKnowledge.attempted(mob, context.target(), "external_qi");
        mob.m_21011_(InteractionHand.MAIN_HAND, true);
        remember(ActionKind.EXTERNAL_QI, "");
        return true;
    }

    private boolean moveToSafety(Context context, boolean retreat, boolean seekCover, ActionKind action) {
        return moveToSafety(context, retreat, seekCover, action, false);
    }

    /**
     * Moves to a refuge point. The precomputed escape is reused only when retreating and, if cover
     * is sought, it actually has cover; otherwise a new one is searched. With beginCoverHold the
     * point must be covered, and success starts a cover plan.
     */
    private boolean moveToSafety(Context context, boolean retreat, boolean seekCover,
            ActionKind action, boolean beginCoverHold) {
        Vec3 destination = context.escapeDestination();
        if (!retreat || destination == null
                || seekCover && !hasCover(context.target(), destination)) {
            destination = findSafeDestination(context.target(), retreat, seekCover);
        }
        if (destination == null || beginCoverHold
                && !hasCover(context.target(), destination)) return false;
        // Speed is 1.40 with a movement effect and 1.05 otherwise, scaled by the chase multiplier.
        double speed = (NpcSpellcasting.hasMovementEffect(mob) ? 1.40 : 1.05)
                * NpcProfile.chaseSpeedMultiplier(mob);
        boolean issued = issueMovement(destination, speed, action);
        // In SURVIVAL the first issued escape starts progress tracking, which updateBattle judges
        // 24 ticks later.
        if (issued && battle.mode() == NpcBattlePlan.Mode.SURVIVAL && escapeProgressOrigin == null) {
            escapeProgressOrigin = mob.m_20182_();
            escapeProgressTick = mob.m_9236_().m_46467_();
            escapeThreatDistance = context.distance();
        }
        if (issued && beginCoverHold) {
            coverTarget = context.target().m_20148_();
            // The hold lasts 32 ticks plus a random extra.
            coverHoldUntil = mob.m_9236_().m_46467_() + 32L
                    + mob.m_217043_().m_188503_(35);
        }
        return issued;
    }

    /**
     * Keeps a cover plan against a stronger ranged target. The plan ends on target change, expiry,
     * or when the target is no longer stronger and ranged. While hidden it heals, gathers qi,
     * shields, or holds still.
     */
    private boolean continueCoverPlan(Context context) {
        long now = mob.m_9236_().m_46467_();
        if (coverTarget == null) return false;
        if (!coverTarget.equals(context.target().m_20148_()) || now >= coverHoldUntil
                || context.targetRealm() <= context.selfRealm() || !context.targetRanged()) {
            clearCoverPlan();
            return false;
        }
        // Still in sight: the plan continues while the navigation's m_26572_ check passes or a
        // flight goal exists; otherwise it is dropped.
        if (context.lineOfSight()) {
            if (mob.m_21573_().m_26572_() || flightDestination != null) {
                actionLockUntil = Math.max(actionLockUntil, now + 4L);
                return true;
            }
            clearCoverPlan();
            return false;
        }
        // Hidden but within 5 blocks, or while f_20916_ is positive, the spot is abandoned for a
        // new covered retreat.
        if (context.distance() <= 5.0 || mob.f_20916_ > 0) {
            clearCoverPlan();
            return moveToSafety(context, true, true, ActionKind.MOVEMENT, true);
        }
        if (context.selfHealthRatio() < COVER_HEAL_RATIO
                && tryBestHealing(ActionKind.DEFENSE)) return true;
        if (context.selfQiRatio() < COVER_QI_RATIO && hasStableRecoveryFooting()
                && !hasImmediateRecoveryThreat()
                && tryCast(null, "qi_gathering", ActionKind.RECOVER_QI)) return true;
        if (shieldUseful(context)
                && DielangShield.remaining(mob) < 12.0F
                && tryCast(context.target(), "dielang_shield", ActionKind.DEFENSE)) return true;
        // Nothing to use: stop, face the target and wait 6 ticks plus a random extra.
        mob.m_21573_().m_26573_();
        clearFlightIntent();
        holdForAction();
        mob.m_21391_(context.target(), 35.0F, 35.0F);
        remember(ActionKind.COVER_HOLD, "");
        actionLockUntil = Math.max(actionLockUntil, now + 6L
                + mob.m_217043_().m_188503_(7));
        return true;
    }

    private void clearCoverPlan() {
        coverTarget = null;
        coverHoldUntil = 0L;
    }

    /**
     * Moves toward the predicted intercept point. Flying mobs resolve it as yufeng_jue so the
     * flight path is checked. Speed is 1.60 or 1.30 times the chase multiplier.
     */
    private boolean approachPredicted(Context context) {
        Vec3 predicted = resolveMovementDestination(MovementFollowup.APPROACH, context.target(),
                NpcSpellcasting.canFly(mob) ? "yufeng_jue" : "");
        if (predicted == null) return false;
        double speed = (NpcSpellcasting.hasMovementEffect(mob) ? 1.60 : 1.30)
                * NpcProfile.chaseSpeedMultiplier(mob);
        return issueMovement(predicted, speed, ActionKind.MOVEMENT);
    }

    /**
     * Returns a reachable destination for an escape or approach, or null for NONE, no target, an
     * invalid target or an unreachable point.
     */
    private Vec3 resolveMovementDestination(MovementFollowup followup, LivingEntity target,
                                             String movementSpellId) {
        if (followup == MovementFollowup.NONE || target == null || !validTarget(target)) return null;
        Vec3 destination;
        if (followup == MovementFollowup.ESCAPE) {
            destination = findSafeDestination(target, true, false);
        } else {
            double distance = Math.sqrt(mob.m_20280_(target));
            // Lead the target's motion a little and stop at weapon reach on the mob's side of it.
            double lead = Math.min(1.5, distance * 0.04);
            // The lead is 4% of distance capped at 1.5 ticks of velocity, e.g. at 20 blocks the
            // target's velocity is projected 0.8 ticks ahead.
            Vec3 predicted = target.m_20182_().m_82549_(target.m_20184_().m_82490_(lead));
            Vec3 towardMob = mob.m_20182_().m_82546_(predicted).m_82542_(1.0, 0.0, 1.0);
            // When the mob stands on the predicted point, the reverse of its m_20154_ direction is
            // used.
            if (towardMob.m_82556_() < 0.01) {
                towardMob = mob.m_20154_().m_82548_().m_82542_(1.0, 0.0, 1.0);
            }
            // Stops weapon range − 0.45 from the target with a floor of 1.35: sword 2.8, spear
            // 4.3, unarmed 2.05.
            double stoppingRange = Math.max(1.35, weaponRange(weaponStyle(mob.m_21205_())) - 0.45);
            destination = predicted.m_82549_(towardMob.m_82541_().m_82490_(stoppingRange));
        }
        if (destination == null) return null;
        // Casting yufeng_jue grants flight, so its destination may be checked as a flight route
        // even before the mob can fly.
        boolean willFly = NpcSpellcasting.canFly(mob)
                || "yufeng_jue".equals(ModSpells.normalizeId(movementSpellId));
        if (willFly && canFlyTo(destination)) return destination;
        return isSafe(destination) && canWalkTo(destination) ? destination : null;
    }

    /**
     * Rejects unsafe or unreachable destinations. Fliers with a clear route get a flight goal;
     * others get a ground path. The action is remembered only when given, and tickPendingCast
     * passes null because the cast was already remembered.
     */
    private boolean issueMovement(Vec3 destination, double speed, ActionKind action) {
        if (destination == null || !isSafe(destination) || !canTravelTo(destination)) return false;
        boolean issued;
        if (NpcSpellcasting.canFly(mob) && canFlyTo(destination)) {
            mob.m_21573_().m_26573_();
            flightDestination = destination;
            flightRequiresGround = action == ActionKind.RECOVER_QI;
            double distance = Math.sqrt(mob.m_20182_().m_82557_(destination));
            // Flight intent lasts 3 × travel ticks, clamped to 30..120, e.g. 12 blocks at speed
            // 1.0 gives 36 ticks.
            long travelTicks = (long) Math.ceil(distance / Math.max(0.1, speed));
            flightIntentUntil = mob.m_9236_().m_46467_()
                    + Math.max(30L, Math.min(120L, travelTicks * 3L));
            issued = true;
        } else {
            // Walking clears any flight goal, and mobs with creative flight get m_20242_(false)
            // before pathing.
            clearFlightIntent();
            if (NpcSpellcasting.hasCreativeFlight(mob)) mob.m_20242_(false);
            issued = mob.m_21573_().m_26519_(
                    destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        }
        if (issued && action != null) remember(action, "");
        return issued;
    }

    /**
     * Separate per-tick flight driver taking a speed. It drops flight when the mob cannot fly, is
     * grounded outside a fight, lacks support or cannot pay upkeep. Otherwise it keeps gravity off
     * and flies toward flightDestination, or hovers, or lands idly.
     */
    public void tickFlightMotion(double speed) {
        if (mob.m_9236_().f_46443_ || !mob.m_6084_()) return;
        if (!NpcSpellcasting.canFly(mob)) {
            clearFlightIntent();
            mob.m_20242_(false);
            mob.m_21195_(ModEffects.YUFENG_JUE.get());
            idleLanding = null;
            return;
        }
        boolean fighting = mob.m_5448_() != null && mob.m_5448_().m_6084_();
        AABB bounds = mob.m_20191_();
        // A thin slab 0.04 below the bounding box, shrunk 0.001 on each side, detects blocks
        // directly underfoot.
        AABB belowFeet = new AABB(
                bounds.f_82288_ + 0.001, bounds.f_82289_ - 0.04, bounds.f_82290_ + 0.001,
                bounds.f_82291_ - 0.001, bounds.f_82289_, bounds.f_82293_ - 0.001);
        boolean touchingGround = mob.m_20096_() || mob.m_20184_().f_82480_ <= 0.0
                && mob.m_9236_().m_186434_(mob, belowFeet).iterator().hasNext();
        // On the ground, flight continues only while fighting with a destination; the m_20159_,
        // m_20072_ and m_20077_ checks also end it.
        if (mob.m_20159_() || mob.m_20072_() || mob.m_20077_()
                || touchingGround && (flightDestination == null || !fighting)) {
            clearFlightIntent();
            mob.m_20242_(false);
            idleLanding = null;
            return;
        }
        if (!NpcSpellcasting.hasCreativeFlight(mob) && !YufengJue.hasFlightSupport(mob)) {
            mob.m_21195_(ModEffects.YUFENG_JUE.get());
            clearFlightIntent();
            mob.m_20242_(false);
            return;
        }
        // Failing to pay upkeep removes the flight effect.
        if (!NpcFlight.payUpkeep(mob)) {
            clearFlightIntent();
            mob.m_20242_(false);
            mob.m_21195_(ModEffects.YUFENG_JUE.get());
            return;
        }
        mob.m_20242_(true);
        mob.m_183634_();
        long now = mob.m_9236_().m_46467_();
        // Out of combat an airborne mob drops its goal and descends to an idle landing spot, if
        // one is found.
        if (!fighting && !mob.m_20096_()) {
            clearFlightIntent();
            if (tickIdleLanding(now)) return;
        } else {
            idleLanding = null;
            nextLandingCheck = 0L;
        }

        // While queued, gathering or interacting, the mob brakes in place instead of flying.
        if (mob.m_21525_() || NpcProfile.isInteracting(mob)
                || mob.m_21023_(ModEffects.QI_GATHERING.get()) || pendingCast != null) {
            holdForAction();
            return;
        }

        // A recovery flight counts as reached once the NPC stands on stable footing; if time runs
        // out before that, flight is dropped.
        boolean reachedDestination = flightRequiresGround
                ? hasStableRecoveryFooting()
                : flightDestination != null
                && mob.m_20182_().m_82557_(flightDestination) <= 0.09
                && mob.m_20184_().m_82556_() <= 0.0081;
        // A recovery flight that has not reached footing by its deadline loses the flight effect
        // so the mob comes down.
        if (flightRequiresGround && now >= flightIntentUntil && !reachedDestination) {
            mob.m_21195_(ModEffects.YUFENG_JUE.get());
            mob.m_20242_(false);
            clearFlightIntent();
            return;
        }

        // Arrival for a normal flight is within 0.3 blocks (0.09 squared) and below 0.09 speed
        // (0.0081 squared). With no goal, expiry or arrival, the flight tick runs with a null
        // destination.
        if (flightDestination == null || now >= flightIntentUntil || reachedDestination) {
            clearFlightIntent();
            if (NpcSpellcasting.hasCreativeFlight(mob)) {
                NpcSpellcasting.tickCreativeFlight(mob, null);
            } else {
                NpcSpellcasting.tickYufengFlight(mob, null, speed);
            }
            return;
        }
        if (NpcSpellcasting.hasCreativeFlight(mob)) {
            NpcSpellcasting.tickCreativeFlight(mob, flightDestination);
            return;
        }
        NpcSpellcasting.tickYufengFlight(mob, flightDestination, speed);
    }

    /**
     * Finds a landing below when due and eases the mob down toward it. Returns false when no
     * landing is known so the caller keeps flying.
     */
    private boolean tickIdleLanding(long now) {
        // Recomputes every 10 ticks, or when the mob drifted away from the spot by more than the
        // 0.25 squared measure from m_165925_.
        if (now >= nextLandingCheck || idleLanding != null
                && mob.m_20182_().m_82546_(idleLanding).m_165925_() > 0.25) {
            nextLandingCheck = now + 10L;
            idleLanding = null;
            if (mob.m_9236_().m_46805_(mob.m_20183_())) {
                // Casts a ray straight down to the level's minimum height. The hit is accepted
                // only when its block is not dangerous, the m_76178_ fluid check passes, the box
                // fits there, and no danger or forcefield blocks it.
                net.minecraft.world.phys.BlockHitResult hit = mob.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                        mob.m_20182_().m_82520_(0.0, 0.01, 0.0),
                        new Vec3(mob.m_20185_(), mob.m_9236_().m_141937_(), mob.m_20189_()),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
                if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    net.minecraft.world.level.block.state.BlockState state =
                            mob.m_9236_().m_8055_(hit.m_82425_());
                    Vec3 landing = hit.m_82450_();
                    if (!isDangerous(state) && state.m_60819_().m_76178_()
                            && mob.m_9236_().m_45756_(mob, mob.m_20191_().m_82383_(
                            landing.m_82546_(mob.m_20182_()))) && !CenterEffectSupport.isDangerousPosition(mob, landing)
                            && !CenterEffectSupport.isForcefieldRouteBlocked(mob, mob.m_20182_(), landing)) {
                        idleLanding = landing;
                    }
                }
            }
        }
        if (idleLanding == null) return false;
        mob.m_21573_().m_26573_();
        Vec3 movement = mob.m_20184_();
        // Target descent is a quarter of the height gap, clamped to 0.035..0.12, e.g. 2 blocks
        // above gives 0.12.
        double descent = -Math.min(0.12, Math.max(0.035, (mob.m_20186_() - idleLanding.f_82480_) * 0.25));
        Vec3 horizontal = NpcFlight.approachVelocity(
                movement.m_82542_(1.0, 0.0, 1.0), Vec3.f_82478_, 0.18);
        // Vertical speed moves at most 0.025 per tick toward that target, and horizontal speed is
        // eased toward zero.
        double nextY = movement.f_82480_ + Mth.m_14008_(descent - movement.f_82480_, -0.025, 0.025);
        mob.m_20334_(horizontal.f_82479_, nextY, horizontal.f_82481_);
        return true;
    }

    /**
     * Public so other code can cancel a flight goal.
     */
    public void clearFlightIntent() {
        flightDestination = null;
        flightIntentUntil = 0L;
        flightRequiresGround = false;
    }

    /**
     * Fliers brake through NpcFlight; walkers keep 20% of their horizontal speed and keep their
     * vertical speed.
     */
    private void holdForAction() {
        Vec3 movement = mob.m_20184_();
        if (NpcSpellcasting.canFly(mob)) {
            NpcFlight.brake(mob);
        } else {
            mob.m_20334_(movement.f_82479_ * 0.20, movement.f_82480_, movement.f_82481_ * 0.20);
            mob.f_19864_ = true;
        }
    }

    /**
     * Strafes 3.5 blocks sideways, adding 2.5 outward when closer than preferred or 1.5 inward
     * when more than 2 beyond it. It falls back to moveToSafety, which retreats only when too
     * close.
     */
    private boolean reposition(Context context, ActionKind action) {
        long now = mob.m_9236_().m_46467_();
        // The strafe side may flip at random every 24 ticks plus a random extra, so long strafes
        // are not predictable.
        if (now >= strafeChangeTick) {
            if (mob.m_217043_().m_188499_()) strafeSign *= -1;
            strafeChangeTick = now + 24 + mob.m_217043_().m_188503_(38);
        }
        Vec3 radial = mob.m_20182_().m_82546_(context.target().m_20182_()).m_82542_(1, 0, 1);
        if (radial.m_82556_() < 0.01) radial = new Vec3(1, 0, 0);
        radial = radial.m_82541_();
        Vec3 tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_).m_82490_(strafeSign);
        double radialCorrection = context.distance() < context.preferredDistance() ? 2.5
                : context.distance() > context.preferredDistance() + 2.0 ? -1.5 : 0.0;
        Vec3 destination = mob.m_20182_().m_82549_(tangent.m_82490_(3.5)).m_82549_(radial.m_82490_(radialCorrection));
        if (isSafe(destination) && canTravelTo(destination)) return issueMovement(destination, 1.0, action);
        return moveToSafety(context, context.distance() < context.preferredDistance(), false, action);
    }

    /**
     * Scores eight candidate points and returns the best safe and reachable one, or null. Scores
     * favour distance from the target (or about 7 blocks when not retreating), battlefield
     * utility, few threats nearby, cover and level ground.
     */
    private Vec3 findSafeDestination(LivingEntity target, boolean retreat, boolean seekCover) {
        Vec3 away = mob.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() < 0.01) away = new Vec3(mob.m_217043_().m_188500_() - 0.5, 0,
                mob.m_217043_().m_188500_() - 0.5);
        away = away.m_82541_();
        List<LivingEntity> threats = mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(16.0),
                living -> living != mob && living.m_6084_()
                        && !NpcProfile.areCombatAllies(mob, living)
                        && (living == target || isHostileCandidate(living)));
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < 8; index++) {
            // Angles run from −π/2 (index 0) to +π/2 (index 7) around the away direction.
            // Distances cycle 6, 8, 10 blocks.
            double angle = (index - 3.5) * Math.PI / 7.0;
            Vec3 direction = rotateHorizontal(away, angle);
            // Non-retreat candidates point sideways, π/2 from away, with the fan narrowed to 35%.
            if (!retreat) direction = rotateHorizontal(away, Math.PI / 2.0 + angle * 0.35);
            double distance = 6.0 + (index % 3) * 2.0;
            Vec3 candidate = mob.m_20182_().m_82549_(direction.m_82490_(distance));
            if (!isSafe(candidate) || !canTravelTo(candidate)) continue;
            double targetDistance = candidate.m_82554_(target.m_20182_());
            double score = retreat ? targetDistance : -Math.abs(targetDistance - 7.0);
            score += NpcBattlefield.positionUtility(mob, candidate);
            if (retreat && !threats.isEmpty()) {
                double nearestThreat = threats.stream()
                        .mapToDouble(threat -> candidate.m_82554_(threat.m_20182_()))
                        .min().orElse(targetDistance);
                long crowdingThreats = threats.stream()
                        .filter(threat -> candidate.m_82557_(threat.m_20182_()) < 25.0).count();
                // The nearest threat adds 1.35 per block, and each threat within 5 blocks (25
                // squared) costs 30.
                score += nearestThreat * 1.35 - crowdingThreats * 30.0;
            }
            boolean cover = hasCover(target, candidate);
            if (cover) score += seekCover ? 18.0 : 4.0;
            if (seekCover && !cover) score -= 12.0;
            // Each block of height change costs 2, which favours level destinations.
            score -= Math.abs(candidate.f_82480_ - mob.m_20186_()) * 2.0;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Flight is preferred when possible; walking is the fallback.
     */
    private boolean canTravelTo(Vec3 destination) {
        return NpcSpellcasting.canFly(mob) && canFlyTo(destination) || canWalkTo(destination);
    }

    /**
     * Requires a computed path for which m_77403_ holds. The route may leave a dangerous area it
     * starts in but may never enter one, and forcefields are checked between consecutive nodes and
     * to the destination.
     */
    private boolean canWalkTo(Vec3 destination) {
        Path path = mob.m_21573_().m_7864_(BlockPos.m_274446_(destination), 0);
        if (path == null || !path.m_77403_()) return false;
        Vec3 previous = mob.m_20182_();
        boolean leavingExistingDanger = CenterEffectSupport.isDangerousPosition(mob, previous);
        for (int index = 0; index < path.m_77398_(); index++) {
            Vec3 node = path.m_77382_(mob, index);
            if (CenterEffectSupport.isForcefieldRouteBlocked(mob, previous, node)) return false;
            boolean nodeDangerous = CenterEffectSupport.isDangerousPosition(mob, node);
            if (!leavingExistingDanger && nodeDangerous) return false;
            if (leavingExistingDanger && !nodeDangerous) leavingExistingDanger = false;
            previous = node;
        }
        return !CenterEffectSupport.isForcefieldRouteBlocked(mob, previous, destination)
                && !CenterEffectSupport.isDangerousPosition(mob, destination);
    }

    /**
     * Samples the straight line about every 1.5 blocks, e.g. 7 blocks gives ceil(4.67) = 5 points.
     * Each point needs clear space, no forcefield crossing, danger rules as in canWalkTo, and
     * solid support within 20 blocks unless the mob has creative flight.
     */
    private boolean canFlyTo(Vec3 destination) {
        Vec3 delta = destination.m_82546_(mob.m_20182_());
        int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() / 1.5));
        Vec3 previous = mob.m_20182_();
        boolean leavingExistingDanger = CenterEffectSupport.isDangerousPosition(mob, previous);
        for (int sample = 1; sample <= samples; sample++) {
            Vec3 point = mob.m_20182_().m_82549_(delta.m_82490_((double) sample / samples));
            if (CenterEffectSupport.isForcefieldRouteBlocked(mob, previous, point)) return false;
            if (!isClearTravelSpace(point)) return false;
            if (!NpcSpellcasting.hasCreativeFlight(mob) && !hasSafeSupportBelow(point, 20)) return false;
            boolean pointDangerous = CenterEffectSupport.isDangerousPosition(mob, point);
            if (!leavingExistingDanger && pointDangerous) return false;
            if (leavingExistingDanger && !pointDangerous) leavingExistingDanger = false;
            previous = point;
        }
        return true;
    }

    /**
     * Both the feet and head cells must have empty collision, and the feet cell must not be
     * dangerous or contain the tagged fluid.
     */
    private boolean isClearTravelSpace(Vec3 position) {
        BlockPos feet = BlockPos.m_274446_(position);
        net.minecraft.world.level.block.state.BlockState feetState = mob.m_9236_().m_8055_(feet);
        net.minecraft.world.level.block.state.BlockState headState = mob.m_9236_().m_8055_(feet.m_7494_());
        return !isDangerous(feetState) && !feetState.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)
                && feetState.m_60812_(mob.m_9236_(), feet).m_83281_()
                && headState.m_60812_(mob.m_9236_(), feet.m_7494_()).m_83281_();
    }

    /**
     * The first solid block within maxDepth below decides: safe unless dangerous or tagged fluid.
     * Reaching the level floor or finding nothing solid is unsafe.
     */
    private boolean hasSafeSupportBelow(Vec3 position, int maxDepth) {
        BlockPos feet = BlockPos.m_274446_(position);
        for (int depth = 1; depth <= maxDepth; depth++) {
            BlockPos below = feet.m_6625_(depth);
            if (below.m_123342_() < mob.m_9236_().m_141937_()) return false;
            net.minecraft.world.level.block.state.BlockState state = mob.m_9236_().m_8055_(below);
            if (!state.m_60812_(mob.m_9236_(), below).m_83281_()) {
                return !isDangerous(state) && !state.m_60819_().m_205070_(
                        net.minecraft.tags.FluidTags.f_13132_);
            }
        }
        return false;
    }

    /**
     * Qi gathering needs this: the m_20096_ check, a solid non-dangerous block below with no
     * tagged fluid, and a position passing isSafe.
     */
    private boolean hasStableRecoveryFooting() {
        BlockPos feet = mob.m_20183_();
        BlockPos support = feet.m_7495_();
        net.minecraft.world.level.block.state.BlockState state = mob.m_9236_().m_8055_(support);
        return mob.m_20096_()
                && !state.m_60812_(mob.m_9236_(), support).m_83281_()
                && !state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)
                && !isDangerous(state)
                && isSafe(mob.m_20182_());
    }

    /**
     * Searches rings of radius 0, 2, 4 and 6 around the mob for the nearest safe standing spot on
     * solid ground within 20 blocks below.
     */
    private Vec3 findRecoveryLanding() {
        BlockPos origin = mob.m_20183_();
        Vec3 best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int radius = 0; radius <= 6; radius += 2) {
            // Stepping by the radius gives corners and edge midpoints; for radius 2 that is 8
            // columns once the centre is skipped.
            for (int x = -radius; x <= radius; x += Math.max(1, radius)) {
                for (int z = -radius; z <= radius; z += Math.max(1, radius)) {
                    if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    for (int depth = 1; depth <= 20; depth++) {
                        BlockPos support = origin.m_7918_(x, -depth, z);
                        net.minecraft.world.level.block.state.BlockState supportState =
                                mob.m_9236_().m_8055_(support);
                        if (supportState.m_60812_(mob.m_9236_(), support).m_83281_()) continue;
                        BlockPos feet = support.m_7494_();
                        Vec3 candidate = Vec3.m_82539_(feet);
                        if (!isDangerous(supportState) && !supportState.m_60819_().m_205070_(
                                net.minecraft.tags.FluidTags.f_13132_) && isSafe(candidate)) {
                            double score = mob.m_20182_().m_82557_(candidate);
                            if (score < bestScore) {
                                bestScore = score;
                                best = candidate;
                            }
                        }
                        // The first solid block in a column ends that column's search whether or
                        // not it was acceptable.
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Safe means no area danger, clear feet and head, and no tagged fluid or dangerous block in
     * the first three below. Solid ground at depth 1 or 2 passes, at depth 3 fails. With no
     * ground, only fliers with deeper support qualify.
     */
    private boolean isSafe(Vec3 position) {
        if (CenterEffectSupport.isDangerousPosition(mob, position)) return false;
        BlockPos feet = BlockPos.m_274446_(position);
        net.minecraft.world.level.block.state.BlockState feetState = mob.m_9236_().m_8055_(feet);
        if (isDangerous(feetState)
                || feetState.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)) return false;
        if (!feetState.m_60812_(mob.m_9236_(), feet).m_83281_()
                || !mob.m_9236_().m_8055_(feet.m_7494_()).m_60812_(mob.m_9236_(), feet.m_7494_()).m_83281_()) return false;
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos below = feet.m_6625_(depth);
            net.minecraft.world.level.block.state.BlockState state = mob.m_9236_().m_8055_(below);
            if (state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_) || isDangerous(state)) return false;
            if (!state.m_60812_(mob.m_9236_(), below).m_83281_()) return depth <= 2;
        }
        return NpcSpellcasting.hasCreativeFlight(mob)
                || NpcSpellcasting.canFly(mob) && hasSafeSupportBelow(position, 20);
    }

    /**
     * Fixed set of nine block types that every safety check treats as hazards.
     */
    private boolean isDangerous(net.minecraft.world.level.block.state.BlockState state) {
        return state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_152499_) || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_);
    }

    /**
     * Cover means a block collider interrupts the ray from the target's m_146892_ point to the
     * destination raised by the mob's m_20192_ value.
     */
    private boolean hasCover(LivingEntity target, Vec3 destination) {
        BlockHitResult hit = mob.m_9236_().m_45547_(new ClipContext(
                target.m_146892_(), destination.m_82520_(0, mob.m_20192_(), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Reuses selectSpell for any attack or control spell, so cooldown, budget and concealment
     * rules all apply.
     */
    private boolean hasUsableRangedSpell(Context context) {
        return !selectSpell(context, id -> {
            var profile = NpcSpellcasting.profile(id);
            return profile != null && (profile.role() == NpcSpellcasting.Role.ATTACK
                    || profile.role() == NpcSpellcasting.Role.CONTROL);
        }, false).isBlank();
    }

    private boolean isThreatenedDuringRecovery(Context context) {
        // Recovery is broken off when the NPC is hurt or a threat is close enough to matter.
        return mob.f_20916_ > 0 || hasImmediateRecoveryThreat();
    }

    /**
     * Casting includes the NPC cast pose, the m_6117_ check, and a player preparing a heavy attack
     * or a spell.
     */
    private boolean isCasting(LivingEntity entity) {
        if (entity instanceof CultivationNpc npc && npc.npcCastingTicks() > 0) return true;
        return entity.m_6117_()
                || entity instanceof ServerPlayer player
                && (CombatStateManager.isPreparingHeavyAttack(player)
                || CombatStateManager.isPreparingSpell(player));
    }

    /**
     * Recovering means having any of the listed restoration effects, which is treated as an
     * opening to interrupt.
     */
    private boolean isRecovering(LivingEntity entity) {
        return entity.m_21023_(ModEffects.QI_GATHERING.get())
                || entity.m_21023_(MobEffects.f_19605_)
                || entity.m_21023_(ModEffects.MULING_SHENGXI.get())
                || entity.m_21023_(ModEffects.XUE_GUIYUAN_RECOVERY.get());
    }

    private boolean isBlocking(LivingEntity entity) {
        return entity instanceof ServerPlayer player && CombatStateManager.isBlocking(player)
                || entity.m_21254_() || entity.m_21023_(ModEffects.NPC_WEAPON_GUARD.get());
    }

    /**
     * Flying means having the YUFENG_JUE effect, or failing the m_20096_ check while more than 1.5
     * blocks above the mob.
     */
    private boolean isFlying(LivingEntity entity) {
        return entity.m_21023_(ModEffects.YUFENG_JUE.get()) || !entity.m_20096_()
                && entity.m_20186_() > mob.m_20186_() + 1.5;
    }

    /**
     * Retreating means moving away within about 63 degrees (dot > 0.45), or having grown the
     * squared distance by over 0.5 since the last call. Memory resets when the entity changes.
     */
    private boolean isRetreating(LivingEntity entity) {
        if (!entity.m_20148_().equals(trackedRetreatTarget)) {
            trackedRetreatTarget = entity.m_20148_();
            lastTargetPosition = null;
        }
        Vec3 away = entity.m_20182_().m_82546_(mob.m_20182_()).m_82542_(1, 0, 1);
        Vec3 velocity = entity.m_20184_().m_82542_(1, 0, 1);
        // Horizontal speeds below 0.05 (0.0025 squared) return early without updating
        // lastTargetPosition, so the next comparison spans more than one call.
        if (away.m_82556_() < 0.01 || velocity.m_82556_() < 0.0025) return false;
        boolean retreating = away.m_82541_().m_82526_(velocity.m_82541_()) > 0.45;
        if (lastTargetPosition != null) {
            retreating |= entity.m_20182_().m_82557_(mob.m_20182_())
                    > lastTargetPosition.m_82557_(mob.m_20182_()) + 0.5;
        }
        lastTargetPosition = entity.m_20182_();
        return retreating;
    }

    /**
     * Controlled targets are ignored when judging healing and recovery openings.
     */
    private boolean isControlled(LivingEntity entity) {
        return entity.m_21023_(ModEffects.DAZE.get()) || entity.m_21023_(ModEffects.DINGSHEN.get())
                || entity.m_21023_(MobEffects.f_19597_) || entity.m_21023_(MobEffects.f_19613_);
    }

    /**
     * A Mob busy with another target is treated as distracted.
     */
    private boolean isDistracted(LivingEntity entity) {
        return entity instanceof Mob other && other.m_5448_() != null
                && other.m_5448_() != mob;
    }

    // Cheap sight and range checks come first; a path is only computed for pathfinding mobs.
    private boolean canTargetReach(LivingEntity target) {
        double distance = Math.sqrt(mob.m_20280_(target));
        // Within 3.25 blocks with mutual sight, or a ranged foe seeing the mob within 40, the
        // target can reach; otherwise pathing mobs need a path passing m_77403_, and anything else
        // needs sight within 4.5.
        if (distance <= 3.25 && target.m_142582_(mob)) return true;
        if (isRangedCombatant(target) && target.m_142582_(mob) && distance <= TARGET_SEARCH_RANGE) {
            return true;
        }
        if (target instanceof PathfinderMob pathfinder) {
            Path path = pathfinder.m_21573_().m_7864_(mob.m_20183_(), 0);
            return path != null && path.m_77403_();
        }
        return target.m_142582_(mob) && distance <= 4.5;
    }

    // Like canTargetReach, but never computes a path.
    private boolean canTargetReachQuick(LivingEntity target) {
        double distance = Math.sqrt(mob.m_20280_(target));
        if (isRangedCombatant(target) && target.m_142582_(mob)
                && distance <= TARGET_SEARCH_RANGE) {
            return true;
        }
        // Without pathing: sight within 5 blocks, or a Mob targeting this mob within 10.
        return target.m_142582_(mob) && distance <= 5.0
                || target instanceof Mob other && other.m_5448_() == mob && distance <= 10.0;
    }

    /**
     * Ranged means known ranged, a held item whose registry path contains bow, crossbow, trident
     * or fan, or casting.
     */
    private boolean isRangedCombatant(LivingEntity target) {
        ItemStack weapon = target.m_21205_();
        String path = weapon.m_41619_() ? "" : BuiltInRegistries.f_257033_.m_7981_(
                weapon.m_41720_()).m_135815_();
        return NpcCombatKnowledge.view(mob, target).ranged() || path.contains("bow")
                || path.contains("crossbow") || path.contains("trident")
                || path.contains("fan") || isCasting(target);
    }

    /**
     * Qi recovery is abandoned on unstable footing, when f_20916_ is positive, or with a close
     * threat.
     */
    private boolean shouldCancelRecoveryImmediately() {
        if (!hasStableRecoveryFooting()) return true;
        if (mob.f_20916_ > 0) return true;
        return hasImmediateRecoveryThreat();
    }

    /**
     * Any visible, uncontrolled, undistracted enemy within 15 blocks counts as a threat. Farther
     * ones up to the 24-block box count only when casting or able to reach quickly.
     */
    private boolean hasImmediateRecoveryThreat() {
        return mob.m_9236_().m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(24.0),
                        living -> living != mob && living.m_6084_()
                                && validTarget(living) && isHostileCandidate(living))
                .stream()
                .anyMatch(threat -> {
                    double distance = Math.sqrt(mob.m_20280_(threat));
                    if (distance < 15.0) {
                        return mob.m_142582_(threat) && !isControlled(threat) && !isDistracted(threat);
                    }
                    return mob.m_142582_(threat) && !isControlled(threat) && !isDistracted(threat)
                            && (isCasting(threat) || canTargetReachQuick(threat));
                });
    }

    /**
     * Counts active effects in the HARMFUL category, which enables the cleanse intent.
     */
    private int harmfulEffectCount(LivingEntity entity) {
        return (int) entity.m_21220_().stream()
                .filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL).count();
    }

    /**
     * Drives a queued spell. It cancels on lost healing opening, lost target, control effects,
     * broken recovery or lost castability, holds still until release, rechecks usefulness and
     * movement destination, then casts. Success sets cooldown and memory; a failed movement
     * follow-up rolls back.
     */
    private void tickPendingCast(long now) {
        PendingCast cast = pendingCast;
        if (cast == null) return;
        var profile = NpcSpellcasting.profile(cast.spellId());
        if (profile != null && profile.role() == NpcSpellcasting.Role.HEAL && !healingOpening()) {
            cancelPendingCast(now);
            return;
        }
        LivingEntity target = resolvePendingTarget(cast.targetId());
        // Spirit seal cancels only for a CultivationNpc whose cast ticks reached zero; for other
        // mobs it only lengthened the windup in tryCast.
        if (cast.targetId() != null && target == null
                || target != null && !validTarget(target)
                || mob.m_21023_(ModEffects.DAZE.get())
                || mob.m_21023_(ModEffects.DINGSHEN.get())
                || mob.m_21023_(ModEffects.FROZEN.get())
                || mob.m_21023_(ModEffects.FROZEN_QI.get())
                || mob.m_21023_(ModEffects.SPIRIT_SEAL.get()) && mob instanceof CultivationNpc npc
                && npc.npcCastingTicks() <= 0
                || "qi_gathering".equals(cast.spellId()) && shouldCancelRecoveryImmediately()
                || !NpcSpellcasting.canCast(mob, target, cast.spellId())) {
            cancelPendingCast(now);
            return;
        }
        mob.m_21573_().m_26573_();
        holdForAction();
        if (target != null) mob.m_21391_(target, 55.0F, 55.0F);
        if (now < cast.releaseTick()) return;
        // At release a target-based cast is re-judged against the current situation, since the
        // context it was chosen with is stale.
        if (target != null && !pendingCastStillUseful(cast, target)) {
            cancelPendingCast(now);
            return;
        }
        Vec3 movementDestination = resolveMovementDestination(cast.movementFollowup(), target, cast.spellId());
        if (cast.movementFollowup() != MovementFollowup.NONE && movementDestination == null) {
            cancelPendingCast(now);
            return;
        }

        // Pending state is cleared before casting so a re-entrant decision sees nothing queued.
        pendingCast = null;
        endCastPose();
        // The speed effect and the m_20068_ value are copied before the cast so
        // rollbackMovementCast can restore them.
        var previousSpeed = mob.m_21124_(MobEffects.f_19596_);
        var speedSnapshot = previousSpeed == null ? null : new MobEffectInstance(previousSpeed);
        boolean noGravitySnapshot = mob.m_20068_();
        mob.getPersistentData().m_128359_("NpcReleasingSpell", cast.spellId());
        boolean castSucceeded;
        try {
            castSucceeded = NpcSpellcasting.cast(mob, target, cast.spellId());
        } finally {
            mob.getPersistentData().m_128473_("NpcReleasingSpell");
        }
        // A failed cast sets no cooldown and retries after 2 ticks.
        if (!castSucceeded) {
            actionLockUntil = now + 2L;
            nextDecisionTick = now + 2L;
            return;
        }

        // Qi gathering starts here, so the anchor is set and the mob is frozen in place.
        if ("qi_gathering".equals(cast.spellId())) {
            recoveryAnchor = mob.m_20182_();
            mob.m_21573_().m_26573_();
            clearFlightIntent();
            mob.m_20256_(Vec3.f_82478_);
            mob.f_19864_ = true;
        } else if (movementDestination != null) {
            double speed = 1.40 * NpcProfile.chaseSpeedMultiplier(mob);
            // Travel to the destination resolved at release; undo the movement cast if no route can be issued.
            if (!issueMovement(movementDestination, speed, null)) {
                rollbackMovementCast(cast.spellId(), now, speedSnapshot, noGravitySnapshot);
                return;
            }
        }
        // The cooldown is at least 1 tick even when the spell defines none.
        setReadyTick("Spell." + cast.spellId(),
                now + Math.max(1, ModSpells.cooldownTicks(cast.spellId())));
        NpcCombatKnowledge.reveal(mob, cast.spellId());
        recentSpells.addLast(cast.spellId());
        while (recentSpells.size() > 6) GameApi.removeFirst(recentSpells);
        if (NpcSpellcasting.isAttackSpell(cast.spellId())) {
            NpcCombatKnowledge.attempted(mob, target, cast.spellId());
        }
        actionLockUntil = Math.max(actionLockUntil, now + 5L);
        nextDecisionTick = Math.max(nextDecisionTick, now + MIN_DECISION_DELAY);
    }

    /**
     * Re-checks a spell about to release. A shield still needs to be useful, an interrupt still
     * needs the target busy, and an area spell must spare allies and still be worth it.
     */
    private boolean pendingCastStillUseful(PendingCast cast, LivingEntity target) {
        if ("dielang_shield".equals(cast.spellId())) {
            Context current = observe(target);
            return DielangShield.remaining(mob) < 12.0F && shieldUseful(current);
        }
        if (cast.action() == ActionKind.INTERRUPT && !isCasting(target) && !isRecovering(target)
                && !(target instanceof ServerPlayer player && CombatStateManager.isPreparingHeavyAttack(player))) {
            return false;
        }
        var profile = NpcSpellcasting.profile(cast.spellId());
        if (profile != null && profile.area()) {
            Context current = observe(target);
            // Interrupt area casts only need ally safety; others also need 2 or more targets, or a
            // healthy (45% or more) equal-or-stronger target.
            return areaAlliesAtRisk(current, cast.spellId()) == 0
                    && (cast.action() == ActionKind.INTERRUPT
                    || areaTargetCount(current, cast.spellId()) >= 2
                    || current.targetHealthRatio() >= 0.45F
                    && current.targetRealm() >= current.selfRealm());
        }
        return true;
    }

    /**
     * liuguang_jianying is centred on the mob with radius 10 and counts enemies there; every other
     * area spell uses the cluster around the target.
     */
    private int areaTargetCount(Context context, String spellId) {
        return "liuguang_jianying".equals(ModSpells.normalizeId(spellId))
                ? combatantsAround(mob.m_20182_(), 10.0, false)
                : context.clusteredEnemies();
    }

    private int areaAlliesAtRisk(Context context, String spellId) {
        return "liuguang_jianying".equals(ModSpells.normalizeId(spellId))
                ? combatantsAround(mob.m_20182_(), 10.0, true)
                : context.alliesNearTarget();
    }

    /**
     * The box query is narrowed to a true sphere by squared distance. Enemies are judged by
     * isCombatEnemy, not isHostileCandidate.
     */
    private int combatantsAround(Vec3 center, double radius, boolean allies) {
        AABB bounds = new AABB(center, center).m_82400_(radius);
        double radiusSqr = radius * radius;
        return mob.m_9236_().m_6443_(LivingEntity.class, bounds,
                living -> living != mob && living.m_6084_()
                        && living.m_20182_().m_82557_(center) <= radiusSqr
                        && (allies ? NpcProfile.areCombatAllies(mob, living)
                        : NpcProfile.isCombatEnemy(mob, living))).size();
    }

    /**
     * Undoes a movement cast whose route vanished: removes the granted effect, restores the
     * previous speed effect or gravity flag, and refunds the spell's qi cost.
     */
    private void rollbackMovementCast(String spellId, long now,
                                      MobEffectInstance speedSnapshot,
                                      boolean noGravitySnapshot) {
        if ("wind_step".equals(spellId)) {
            mob.m_21195_(ModEffects.WIND_STEP.get());
            mob.m_21195_(MobEffects.f_19596_);
            if (speedSnapshot != null) mob.m_7292_(speedSnapshot);
        } else if ("yufeng_jue".equals(spellId)) {
            mob.m_21195_(ModEffects.YUFENG_JUE.get());
            clearFlightIntent();
            mob.m_20242_(noGravitySnapshot);
        }
        NpcProfile.restoreQi(mob, archetype(), NpcSpellcasting.qiCost(mob, spellId));
        actionLockUntil = now + 2L;
        nextDecisionTick = now + 2L;
    }

    /**
     * Looks the id up in the server level; returns null unless it is a living entity passing
     * m_6084_ in the mob's level.
     */
    private LivingEntity resolvePendingTarget(UUID targetId) {
        if (targetId == null) return null;
        return mob.m_9236_() instanceof ServerLevel serverLevel
                && serverLevel.m_8791_(targetId) instanceof LivingEntity target
                && target.m_6084_() && target.m_9236_() == mob.m_9236_() ? target : null;
    }

    /**
     * Releasing the lock now lets the next decision follow after MIN_DECISION_DELAY.
     */
    private void cancelPendingCast(long now) {
        if (pendingCast == null) return;
        pendingCast = null;
        endCastPose();
        actionLockUntil = now;
        nextDecisionTick = now + MIN_DECISION_DELAY;
    }


    // Holds the NPC still while Qi-gathering; any drift from the anchor ends the recovery.
    private void tickRecoveryAnchor() {
        // Without the gathering effect, the anchor is cleared.
        if (!mob.m_21023_(ModEffects.QI_GATHERING.get())) {
            recoveryAnchor = null;
            return;
        }
        if (recoveryAnchor == null) {
            recoveryAnchor = mob.m_20182_();
        } else if (mob.m_20238_(recoveryAnchor) > 0.01) {
            cancelQiRecovery(mob.m_9236_().m_46467_());
            return;
        }
        mob.m_21573_().m_26573_();
        clearFlightIntent();
        Vec3 movement = mob.m_20184_();
        // Horizontal motion is zeroed every tick; vertical motion is zeroed only for fliers so
        // walkers still settle under gravity.
        mob.m_20334_(0.0, NpcSpellcasting.canFly(mob) ? 0.0 : movement.f_82480_, 0.0);
        mob.f_19864_ = true;
    }

    /**
     * Decisions may resume in this same tick.
     */
    private void cancelQiRecovery(long now) {
        mob.m_21195_(ModEffects.QI_GATHERING.get());
        recoveryAnchor = null;
        mob.m_21573_().m_26573_();
        clearFlightIntent();
        actionLockUntil = now;
        nextDecisionTick = now;
    }

    private void beginCastPose(int ticks) {
        if (mob instanceof CultivationNpc npc) npc.beginNpcCast(ticks);
    }

    private void endCastPose() {
        if (mob instanceof CultivationNpc npc) npc.endNpcCast();
    }

    /**
     * For instant abilities: reveals the id to the enemy's knowledge and locks for 18 ticks.
     */
    private void finishCastAction(ActionKind action, String actionId) {
        NpcCombatKnowledge.reveal(mob, actionId);
        remember(action, actionId);
        actionLockUntil = Math.max(actionLockUntil, mob.m_9236_().m_46467_() + 18L);
    }

    /**
     * Cooldown keys share the compound written by diagnostic, e.g. Spell.<id>, Reaction,
     * ExternalQi.
     */
    private long readyTick(String key) {
        return mob.getPersistentData().m_128469_(COMBAT_STATE_TAG).m_128454_(key);
    }

    /**
     * Writes the compound back so the change is stored even when the compound was not yet
     * attached.
     */
    private void setReadyTick(String key, long readyTick) {
        CompoundTag state = mob.getPersistentData().m_128469_(COMBAT_STATE_TAG);
        state.m_128356_(key, readyTick);
        mob.getPersistentData().m_128365_(COMBAT_STATE_TAG, state);
    }

    /**
     * Records the action at most once per tick for the same kind, extends the lock by
     * actionDuration, and updates lastSpell for any non-blank id.
     */
    private void remember(ActionKind action, String spellId) {
        long now = mob.m_9236_().m_46467_();
        if (lastRememberTick != now || lastRememberedAction != action) {
            recentActions.addLast(action);
            while (recentActions.size() > ACTION_MEMORY) GameApi.removeFirst(recentActions);
            lastRememberedAction = action;
            lastRememberTick = now;
        }
        actionLockUntil = Math.max(actionLockUntil, now + actionDuration(action));
        if (!spellId.isBlank()) lastSpell = spellId;
    }

    private static boolean isMovementAction(ActionKind action) {
        return action == ActionKind.MOVEMENT || action == ActionKind.REPOSITION
                || action == ActionKind.FEINT;
    }

    private boolean lastActionWasWeaponAttack() {
        return lastRememberedAction == ActionKind.WEAPON_LIGHT
                || lastRememberedAction == ActionKind.WEAPON_HEAVY;
    }

    /**
     * Weapon heavy 18 ticks, light 10, spells and defenses 12, movement kinds 4, so movement
     * re-decides soonest.
     */
    private static int actionDuration(ActionKind action) {
        return switch (action) {
            case WEAPON_FORM -> 3;
            case REPOSITION, MOVEMENT, FEINT -> 4;
            case COVER_HOLD -> 6;
            case RECOVER_QI -> 8;
            case WEAPON_LIGHT -> 10;
            case WEAPON_HEAVY -> 18;
            case SPELL_ATTACK, INTERRUPT, CONTROL, DEFENSE, SURVIVAL, EXTERNAL_QI -> 12;
        };
    }

    /**
     * True when the action appears at least twice among the last six remembered.
     */
    private boolean recent(ActionKind action) {
        int count = 0;
        for (ActionKind remembered : recentActions) if (remembered == action) count++;
        return count >= 2;
    }

    /**
     * The divisor is floored at 1 so a zero max qi cannot divide by zero.
     */
    private float qiRatio() {
        return (float) NpcProfile.qi(mob, archetype()) / Math.max(1, NpcProfile.maxQi(mob, archetype()));
    }

    private boolean qiFullyRecovered() {
        return NpcProfile.qi(mob, archetype()) >= NpcProfile.maxQi(mob, archetype());
    }

    /**
     * Non-CultivationNpc mobs use the "fanren" archetype.
     */
    private String archetype() { return mob instanceof CultivationNpc npc ? npc.npcArchetype() : "fanren"; }

    private record ExternalQiTier(double additionalRange, double costRatio) { }

    private record RecentDamage(float amount, long expiresAt) { }

    private record PendingPill(ItemStack stack, UUID targetId, long releaseTick) { }

    private record PendingCast(String spellId, UUID targetId, ActionKind action, long releaseTick,
            MovementFollowup movementFollowup) { }

    /**
     * The realm sets extra slash range and cost ratio, e.g. the second listed realm gives +4
     * blocks at 4% of max qi. Unlisted realms get null, which disables external qi.
     */
    private ExternalQiTier externalQiTier() {
        String realm = CultivationLevels.getLevelDef(NpcProfile.realm(mob, archetype())).realm();
        return switch (realm) {
            case "筑基" -> new ExternalQiTier(2.0, 0.05);
            case "金丹" -> new ExternalQiTier(4.0, 0.04);
            case "元婴", "化神", "炼虚", "合体", "大乘", "渡劫" -> new ExternalQiTier(6.0, 0.03);
            default -> null;
        };
    }

    private static int realmIndex(LivingEntity entity) {
        return CultivationLevels.getRealmIndex(CenterEffectSupport.realmName(entity));
    }

    /**
     * A non-positive max health reads as 0 to avoid dividing by it.
     */
    private static float healthRatio(LivingEntity entity) {
        return entity.m_21233_() <= 0.0F ? 0.0F : entity.m_21223_() / entity.m_21233_();
    }

    /**
     * Order matters: item types first, then registry-path keywords, with saber words checked
     * before staff and sword, so a path exactly "dao" becomes SABER before isSwordOrDao is
     * consulted.
     */
    private static WeaponStyle weaponStyle(ItemStack stack) {
        if (stack.m_41619_()) return WeaponStyle.UNARMED;
        if (HeavyIronBracerItem.isRealStack(stack)) return WeaponStyle.FIST;
        if (QiInfusedWeapon.isSpear(stack)) return WeaponStyle.SPEAR;
        if (stack.m_41720_() instanceof TieguShanItem) return WeaponStyle.FAN;
        if (stack.m_41720_() instanceof FuchenItem) return WeaponStyle.STAFF;
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        if (path.equals("dao") || path.contains("saber") || path.contains("blade")) return WeaponStyle.SABER;
        if (path.contains("staff") || path.contains("rod") || path.contains("fuchen")) return WeaponStyle.STAFF;
        if (QiInfusedWeapon.isSwordOrDao(stack) || path.contains("sword") || path.contains("jian")) return WeaponStyle.SWORD;
        return WeaponStyle.OTHER;
    }

    /**
     * Melee preferences sit inside weaponRange (sword 2.7 against 3.25), while the fan prefers
     * 9.0, far beyond its 3.0 reach.
     */
    private static double preferredDistance(WeaponStyle style) {
        return switch (style) {
            case SPEAR -> 4.2;
            case SABER -> 2.4;
            case SWORD -> 2.7;
            case STAFF -> 3.5;
            case FAN -> 9.0;
            case FIST -> 2.2;
            case OTHER -> 3.0;
            case UNARMED -> 1.8;
        };
    }

    private static double weaponRange(WeaponStyle style) {
        return switch (style) {
            case SPEAR -> 4.75;
            case SABER, SWORD -> 3.25;
            case STAFF -> 3.9;
            case FAN -> 3.0;
            case FIST -> 2.8;
            case OTHER -> 3.0;
            case UNARMED -> 2.5;
        };
    }

    /**
     * Rotates in the x–z plane by angle radians and drops any vertical part.
     */
    private static Vec3 rotateHorizontal(Vec3 vector, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(vector.f_82479_ * cos - vector.f_82481_ * sin, 0,
                vector.f_82479_ * sin + vector.f_82481_ * cos);
    }
}
