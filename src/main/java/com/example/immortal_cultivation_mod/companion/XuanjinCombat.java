/*
 * Applies combat rules for the companion beast and for players possessing it: dealing strikes,
 * running commanded skills, per-tick aura and vortex upkeep, and reshaping incoming damage. hit()
 * publishes its pierce value and attacker in thread-locals so that penetration() and incoming()
 * can tell its strikes apart from ordinary attacks. Skills, ticks and damage handlers all read and
 * write one CompoundTag obtained from state(). The vortex runs as a cycle: command "vortex" sets
 * VortexUntil, tick() tags enemy projectiles and later calls finishVortex(), incoming() meanwhile
 * stores damage in "Absorbed", and "swallow", "return" or "refine" spend it.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.entity.BeastMoveBlockBreaker;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinCombat {
    /**
     * Id of the speed modifier that the dread aura in tick() puts on targets. cleanup() removes it
     * once XuanjinDreadUntil has passed, and tick() removes it before re-adding so refreshes never
     * stack.
     */
    private static final ResourceLocation AURA = new ResourceLocation("immortal_cultivation_mod", "xuanjin_dread");
    /**
     * Id shared by the f_22284_ and movement-speed modifiers granted while the state is "Full".
     * tick() adds and removes them, and clearFullBonuses() strips them.
     */
    private static final ResourceLocation FULL = new ResourceLocation("immortal_cultivation_mod", "xuanjin_full");
    // Pierce value and attacker of the strike currently being dealt through hit()
    private static final ThreadLocal<Float> PIERCE = ThreadLocal.withInitial(() -> 0f);
    /**
     * Attacker of the hit() call running on this thread, or null outside one.
     */
    private static final ThreadLocal<LivingEntity> STRIKER = new ThreadLocal<>();

    private XuanjinCombat() {
    }

    /**
     * Gives the current hit()'s pierce when the source's causing entity is that call's striker. A
     * possessing player's f_268464_ damage gets at least 0.2, and everything else, including a
     * null source, gets 0.
     */
    public static float penetration(DamageSource source) {
        if (source == null) return 0f;
        // Identity comparison, so damage caused by any other entity during a nested hit() does not
        // inherit this pierce.
        if (source.m_7639_() != null && source.m_7639_() == STRIKER.get()) return PIERCE.get();
        if (source.m_7639_() instanceof ServerPlayer player && XuanjinCompanion.possessing(player)
                && source.m_276093_(DamageTypes.f_268464_)) {
            return Math.max(0.2f, PIERCE.get());
        }
        return 0f;
    }

    /**
     * Ranks an entity on a 1-6 style scale. Players and NPCs map their cultivation level through
     * CultivationLevels. The beast gets 5 at seal 6 or more, otherwise (realmStage + 2) / 3
     * floored at 1, so realmStage 7 gives 3. Anything else is ranked by max health, so 1500 gives
     * 3, 249 gives 1 and 300000 gives 6.
     */
    public static int realm(LivingEntity entity) {
        if (entity instanceof Player player) return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        if (entity instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        if (entity instanceof XuanjinZhengEntity beast) return beast.seal() >= 6 ? 5 : Math.max(1, (XuanjinRules.stage(beast.seal()).realmStage() + 2) / 3);
        float hp = entity.m_21233_();
        return hp >= 300_000 ? 6 : hp >= 50_000 ? 5 : hp >= 8000 ? 4 : hp >= 1500 ? 3 : hp >= 250 ? 2 : 1;
    }

    /**
     * Checks only the registry path, not the namespace, for the substrings, alongside the
     * GameApi.UNDEAD type tag.
     */
    public static boolean spirit(LivingEntity entity) {
        String id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135815_();
        return entity.m_6095_().m_204039_(GameApi.UNDEAD) || id.contains("ghost") || id.contains("soul") || id.contains("shihun");
    }

    /**
     * Rules apply in order. Self, dead, spectating and creative targets and armor stands are never
     * enemies. A free beast attacks anything else. A bound beast judges by its owner, and one with
     * a null owner has no enemies. The owner's allies, pets and other beasts are excluded. What
     * remains counts only if it last hurt the owner, was last hurt by the owner, is an Enemy, or
     * is a mob targeting the owner.
     */
    public static boolean enemy(LivingEntity actor, LivingEntity target) {
        if (target == actor || !target.m_6084_() || target.m_5833_() || target instanceof Player player && player.m_7500_()
                || target instanceof ArmorStand) return false;
        if (actor instanceof XuanjinZhengEntity beast && beast.isFree()) return true;
        LivingEntity owner = actor instanceof XuanjinZhengEntity beast ? beast.owner() : actor;
        if (owner == null || target == owner || owner.m_7307_(target) || target.m_7307_(owner)) return false;
        if (target instanceof OwnableEntity pet && owner.m_20148_().equals(pet.m_21805_())) return false;
        if (target instanceof XuanjinZhengEntity beast && owner.m_20148_().equals(beast.ownerId())) return false;
        return target == owner.m_21188_() || target == owner.m_21214_() || target instanceof Enemy
                || target instanceof Mob mob && mob.m_5448_() == owner;
    }

    /**
     * Any other entity gets a fresh empty tag, so writes made to it are discarded.
     */
    public static CompoundTag state(LivingEntity entity) {
        return entity instanceof XuanjinZhengEntity beast ? beast.companionState()
                : entity instanceof Player player ? XuanjinCompanion.state(player) : new CompoundTag();
    }

    /**
     * The box query is widened by radius and then trimmed to a true sphere by squared distance.
     * Results are sorted nearest first, so GameApi.getFirst picks the closest enemy.
     */
    public static List<LivingEntity> enemies(LivingEntity source, double radius) {
        return source.m_9236_().m_6443_(LivingEntity.class, source.m_20191_().m_82400_(radius),
                        target -> enemy(source, target) && source.m_20280_(target) <= radius * radius)
                .stream().sorted(Comparator.comparingDouble(source::m_20280_)).toList();
    }

    /**
     * The Full state raises every damage figure that uses this multiplier by 20%.
     */
    private static float power(CompoundTag state) {
        return state.m_128471_("Full") ? 1.2f : 1f;
    }

    /**
     * Returns whether the target was hurt, or false when a forcefield intercepts the path.
     * Previous thread-local values are saved so nested calls restore them. With pierce 0.4 or
     * more, the forcefield is offered the stage attack x3 x power instead of the actual amount.
     */
    public static boolean hit(LivingEntity actor, LivingEntity target, float amount, float pierce) {
        float oldPierce = PIERCE.get();
        LivingEntity oldStriker = STRIKER.get();
        PIERCE.set(pierce);
        STRIKER.set(actor);
        try {
            float blocked = pierce >= 0.4f ? XuanjinRules.stage(state(actor).m_128451_("Seal")).attack() * 3f * power(state(actor)) : amount;
            if (ForcefieldCenterBehavior.interceptAttackPath(actor, actor.m_20191_().m_82399_(), target.m_20191_().m_82399_(), blocked)) return false;
            // Clearing invulnerability ticks lets consecutive skill strikes land in the same tick
            // window.
            target.f_19802_ = 0;
            boolean hurt = target.m_6469_(actor instanceof Player player ? actor.m_269291_().m_269075_(player) : actor.m_269291_().m_269333_(actor), amount);
            if (hurt && actor instanceof XuanjinZhengEntity beast && actor.m_9236_() instanceof ServerLevel level) {
                CompoundTag state = beast.getPersistentData();
                // A beast whose destructive realm is at least 3 breaks terrain around the target
                // at most once every 10 game ticks. The radius is 3 for piercing strikes and 2
                // otherwise.
                if (BeastMoveBlockBreaker.destructiveRealm(beast) >= 3
                        && level.m_46467_() >= state.m_128454_("BeastTerrainImpactReady")) {
                    state.m_128356_("BeastTerrainImpactReady", level.m_46467_() + 10L);
                    BeastMoveBlockBreaker.breakSphere(level, beast, target.m_20182_(),
                            pierce >= 0.4f ? 3.0 : 2.0, 1.8D, 48, 12.0f);
                }
            }
            return hurt;
        } finally {
            // Runs even when the damage call throws. It removes STRIKER rather than setting null
            // so the thread-local holds no entity afterwards.
            PIERCE.set(oldPierce);
            if (oldStriker == null) STRIKER.remove(); else STRIKER.set(oldStriker);
        }
    }

    /**
     * Every third combo step is a bite with 1.5x damage and a shove, for example combo 3 bites
     * while 4 and 5 claw. From seal 3, stored "Charged" adds min(Energy, Charged) as flat damage,
     * and Charged is then zeroed even if energy covered less.
     */
    public static void basic(XuanjinZhengEntity beast, LivingEntity target) {
        CompoundTag state = beast.companionState();
        int combo = state.m_128451_("Combo") + 1;
        state.m_128405_("Combo", combo);
        float damage = XuanjinRules.stage(beast.seal()).attack() * (combo % 3 == 0 ? 1.5f : 1f) * power(state);
        if (beast.seal() >= 3 && state.m_128451_("Charged") > 0) {
            int spent = Math.min(state.m_128451_("Energy"), state.m_128451_("Charged"));
            damage += spent;
            XuanjinCompanion.spend(state, spent);
            state.m_128405_("Charged", 0);
        }
        beast.action(combo % 3 == 0 ? "bite" : combo % 3 == 1 ? "claw" : "claw_right", 20);
        XuanjinVisuals.emit(beast, combo % 3 == 0 ? XuanjinPayloads.EffectKind.BITE : XuanjinPayloads.EffectKind.CLAW, target.m_20191_().m_82399_(), 14);
        if (hit(beast, target, damage, 0.2f) && combo % 3 == 0) shove(beast, target, 3);
    }

    /**
     * Pushes along the horizontal direction with speed power x 0.45 plus 0.45 upward, so power 3
     * gives 1.35 sideways. When the two positions coincide the normalized vector is zero and only
     * the lift applies. Setting f_19864_ sends the velocity to clients.
     */
    private static void shove(LivingEntity actor, LivingEntity target, double power) {
        Vec3 direction = target.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        target.m_20256_(direction.m_82490_(power * 0.45).m_82520_(0, 0.45, 0));
        target.f_19864_ = true;
    }

    /**
     * Only the beast plays clips, so a possessing player's skills skip animation.
     */
    private static void animate(LivingEntity entity, String clip, int ticks) {
        if (entity instanceof XuanjinZhengEntity beast) beast.action(clip, ticks);
    }

    /**
     * Returns true when the skill ran. It returns false on cooldown, missing targets, lacking
     * energy, unmet conditions or an unknown key. The vortex follow-ups set no cooldown and are
     * gated by VortexReady instead.
     */
    public static boolean command(LivingEntity actor, CompoundTag state, String key, ServerPlayer owner) {
        long now = actor.m_9236_().m_46467_();
        if (!XuanjinCompanion.ready(state, key, now)) return false;
        int seal = state.m_128451_("Seal");
        switch (key) {
            case "claw" -> {
                // Only enemies within 12 blocks that the actor can see are eligible, and the
                // nearest one is struck.
                List<LivingEntity> targets = enemies(actor, 12).stream().filter(actor::m_142582_).toList();
                if (targets.isEmpty()) return false;
                // At seal 6 the cost is a flat 800. Otherwise it is a fifth of stage energy with a
                // floor of 20, so energy 500 costs 100.
                int cost = seal == 6 ? 800 : Math.max(20, XuanjinRules.stage(seal).energy() / 5);
                if (!XuanjinCompanion.spend(state, cost)) return false;
                LivingEntity target = GameApi.getFirst(targets);
                // Blocking, shielded, owned, or summon-like targets by registry path count as rare
                // and take triple rather than double stage attack.
                boolean rare = target.m_21254_() || (target instanceof ServerPlayer p && PlayerShieldManager.totalAmount(p) > 0)
                        || DielangShield.hasShield(target)
                        || target instanceof OwnableEntity || BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).m_135815_()
                        .matches(".*(formation|guardian|summon|clone|shadow).*");
                float damage = XuanjinRules.stage(seal).attack() * (rare ? 3 : 2) * power(state);
                // A blocking player's shield is disabled before the 0.4-pierce strike.
                if (target instanceof Player defender && defender.m_21254_()) defender.m_36384_(true);
                if (hit(actor, target, damage, 0.4f)) {
                    shove(actor, target, 3);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 3));
                }
                animate(actor, "claw", 20);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.CLAW, target.m_20191_().m_82399_(), 16);
                XuanjinCompanion.cooldown(state, key, now);
            }
            // Searches a box running 32 blocks along the look direction, widened by roarRadius,
            // then filters by the cone test using half the target's width. Realm 6 targets are
            // untouched. Below realm 5, mobs also drop their target and walk 8 blocks away at
            // speed 1.3. The skill succeeds and starts its cooldown even when nothing is hit.
            case "voice" -> {
                Vec3 start = actor.m_146892_();
                Vec3 direction = actor.m_20154_().m_82541_();
                AABB area = new AABB(start, start.m_82549_(direction.m_82490_(32))).m_82400_(XuanjinRules.roarRadius(32));
                for (LivingEntity target : actor.m_9236_().m_6443_(LivingEntity.class, area,
                        e -> enemy(actor, e) && XuanjinRules.inRoarCone(start, direction, e.m_20191_().m_82399_(), e.m_20205_() * 0.5))) {
                    if (realm(target) < 6) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                        if (target instanceof Mob mob && realm(target) < 5) {
                            mob.m_6710_(null);
                            Vec3 away = target.m_20182_().m_82546_(actor.m_20182_()).m_82541_().m_82490_(8);
                            mob.m_21573_().m_26519_(target.m_20185_() + away.f_82479_, target.m_20186_(), target.m_20189_() + away.f_82481_, 1.3);
                        }
                    }
                }
                animate(actor, "roar", 30);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.ROAR, 56);
                XuanjinCompanion.cooldown(state, key, now);
            }
            case "tails" -> {
                List<LivingEntity> targets = enemies(actor, 8);
                if (targets.isEmpty()) return false;
                // Five strikes are spread round-robin over up to five nearest enemies. With 2
                // targets the hits are [3, 2], giving 6000 and 4000 damage before the power
                // multiplier, all with zero pierce.
                int count = Math.min(5, targets.size());
                int[] hits = new int[count];
                for (int i = 0; i < 5; i++) hits[i % count]++;
                for (int i = 0; i < count; i++) hit(actor, targets.get(i), 2000f * hits[i] * power(state), 0);
                animate(actor, "tail_strike", 26);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.TAILS, GameApi.getFirst(targets).m_20191_().m_82399_(), 24);
                XuanjinCompanion.cooldown(state, key, now);
            }
            case "devour" -> {
                // Usable only below 90% health. It eats one XP orb within 10 blocks, or else
                // consumes the LooseEnergy flag set by kills and vortex absorption.
                if (actor.m_21223_() >= actor.m_21233_() * 0.9f) return false;
                List<ExperienceOrb> orbs = actor.m_9236_().m_6443_(ExperienceOrb.class, actor.m_20191_().m_82400_(10),
                        orb -> actor.m_20280_(orb) <= 100);
                if (orbs.isEmpty() && !state.m_128471_("LooseEnergy")) return false;
                if (!orbs.isEmpty()) GameApi.getFirst(orbs).m_146870_();
                state.m_128379_("LooseEnergy", false);
                // Heals a quarter of stage health, capped at 5000, and adds 1000 energy.
                actor.m_5634_(Math.min(5000, XuanjinRules.stage(seal).health() * 0.25f));
                XuanjinCompanion.energy(state, 1000);
                animate(actor, "devour", 32);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.DEVOUR, 30);
                XuanjinCompanion.cooldown(state, key, now);
            }
            case "vortex" -> {
                // Refused while a vortex is active or while earlier absorption is still unspent.
                // It costs 2500 energy and lasts 100 ticks, and VortexReady stays false until
                // tick() calls finishVortex().
                if (state.m_128454_("VortexUntil") > now || state.m_128457_("Absorbed") > 0 || !XuanjinCompanion.spend(state, 2500)) return false;
                state.m_128350_("Absorbed", 0);
                state.m_128356_("VortexUntil", now + 100);
                state.m_128379_("VortexReady", false);
                XuanjinCompanion.cooldown(state, key, now);
                animate(actor, "devour", 100);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.VORTEX, 100);
            }
            // Spends "Absorbed" once the vortex has ended and is ready. Swallow heals 40% of it
            // (max 16000), return deals 75% (max 30000) and refine gives 20% as qi (max 8000), so
            // 40000 stored hits every cap.
            case "swallow", "return", "refine" -> {
                if (state.m_128454_("VortexUntil") > now || !state.m_128471_("VortexReady")) return false;
                float absorbed = state.m_128457_("Absorbed");
                if (key.equals("swallow")) {
                    actor.m_5634_(Math.min(16_000, absorbed * 0.4f));
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.DEVOUR, 24);
                    animate(actor, "devour", 24);
                } else if (key.equals("return")) {
                    List<LivingEntity> targets = enemies(actor, 32);
                    // Returning false here leaves Absorbed and VortexReady untouched for a later
                    // try.
                    if (targets.isEmpty()) return false;
                    Vec3 center = GameApi.getFirst(targets).m_20182_();
                    // Strikes every enemy within 8 blocks of the nearest enemy, using the squared
                    // distance bound of 64.
                    for (LivingEntity target : actor.m_9236_().m_6443_(LivingEntity.class, GameApi.getFirst(targets).m_20191_().m_82400_(8),
                            entity -> enemy(actor, entity) && entity.m_20182_().m_82557_(center) <= 64)) {
                        hit(actor, target, Math.min(30_000, absorbed * 0.75f), 0);
                    }
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.RETURN, GameApi.getFirst(targets).m_20191_().m_82399_(), 24);
                    animate(actor, "roar", 30);
                } else {
                    // Refine needs the owning player, since the qi goes to that player's
                    // cultivation data, capped at level maxQi plus bonus.
                    if (owner == null) return false;
                    ModAttachments.CultivationData data = ModAttachments.getData(owner);
                    int cap = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
                    ModAttachments.setData(owner, data.withQi(Math.min(cap, data.qi() + Math.min(8000, (int) (absorbed * 0.2f)))));
                    ServerEvents.syncPlayerData(owner);
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.REFINE, 24);
                    animate(actor, "devour", 24);
                }
                state.m_128350_("Absorbed", 0);
                state.m_128379_("VortexReady", false);
            }
            case "dash" -> {
                // Only a possessing server player can dash, for 200 energy, launched at 1.8 speed
                // along the look vector.
                if (!(actor instanceof ServerPlayer player) || !XuanjinCompanion.possessing(player) || !XuanjinCompanion.spend(state, 200)) return false;
                Vec3 direction = player.m_20154_().m_82541_();
                player.m_20256_(direction.m_82490_(1.8));
                player.f_19864_ = true;
                CombatFeedbackEvents.dashStarted(player, direction, 0.7f, 18);
                XuanjinCompanion.cooldown(state, key, now);
                XuanjinVisuals.emit(player, XuanjinPayloads.EffectKind.DASH, player.m_146892_().m_82549_(direction.m_82490_(6)), 12);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Zeroing VortexUntil stops tick() from re-checking the timer. The ready flag then unlocks the
     * follow-up keys in command().
     */
    public static void finishVortex(CompoundTag state) {
        state.m_128356_("VortexUntil", 0L);
        state.m_128379_("VortexReady", true);
    }

    /**
     * Removes the Full modifiers from both attributes wherever present, ignoring entities lacking
     * either attribute.
     */
    public static void clearFullBonuses(LivingEntity entity) {
        for (Attribute attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) {
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance != null) AttributeBridge.removeModifier(instance, FULL);
        }
    }

    /**
     * The store is capped at 40000, and the amount actually stored is returned so the caller
     * subtracts only that. With 39000 stored, damage 5000 and fraction 0.5, only 1000 is stored
     * and returned.
     */
    public static float absorb(CompoundTag state, float damage, float fraction) {
        float free = Math.max(0, 40_000 - state.m_128457_("Absorbed"));
        float amount = Math.min(free, Math.max(0, damage * fraction));
        state.m_128350_("Absorbed", state.m_128457_("Absorbed") + amount);
        return amount;
    }

    /**
     * Expected to run on each game tick for an actor with its state, since the aura and particles
     * key off world time modulo 10 and 4.
     */
    public static void tick(LivingEntity actor, CompoundTag state) {
        long now = actor.m_9236_().m_46467_();
        int seal = state.m_128451_("Seal");
        boolean full = seal == 6 && XuanjinRules.fullEnergy(state.m_128471_("Full"), state.m_128451_("Energy"));
        state.m_128379_("Full", full);
        for (Attribute attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) {
            AttributeInstance instance = actor.m_21051_(attribute);
            if (instance == null) continue;
            // The modifier is added only when missing so the same id is never applied twice. Armor
            // gets +100 and speed gets x1.15 total.
            if (full && !AttributeBridge.hasModifier(instance, FULL)) {
                instance.m_22118_(AttributeBridge.modifier(FULL, attribute == Attributes.f_22284_ ? 100 : 0.15,
                        attribute == Attributes.f_22284_ ? AttributeModifier.Operation.ADDITION : AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            if (!full) AttributeBridge.removeModifier(instance, FULL);
        }
        // Every 10 ticks from seal 4, the aura skips realm 6 enemies and, below seal 6, enemies at
        // or above the actor's realm.
        if (seal >= 4 && now % 10 == 0) {
            for (LivingEntity target : enemies(actor, 16)) {
                if (realm(target) >= 6 || seal < 6 && realm(target) >= realm(actor)) continue;
                CompoundTag data = target.getPersistentData();
                float damage = XuanjinRules.auraDamage(realm(target), spirit(target));
                // Keeps the stronger of an unexpired dread and the new one. The 15-tick expiry
                // outlasts the 10-tick pulse, so dread never lapses while a target stays in range.
                data.m_128350_("XuanjinDread", Math.max(data.m_128454_("XuanjinDreadUntil") > now ? data.m_128457_("XuanjinDread") : 0, damage));
                data.m_128356_("XuanjinDreadUntil", now + 15);
                AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
                if (speed != null) {
                    // Removed and re-added because the slow depends on the target's current realm.
                    AttributeBridge.removeModifier(speed, AURA);
                    speed.m_22118_(AttributeBridge.modifier(AURA, -XuanjinRules.auraSpeed(realm(target)), AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
        if (state.m_128454_("VortexUntil") > 0) {
            if (state.m_128454_("VortexUntil") <= now) {
                finishVortex(state);
                if (actor instanceof XuanjinZhengEntity beast && beast.owner() != null) XuanjinCompanion.tell(beast.owner(), "vortex_ready");
            } else {
                // Tags enemy-cast, non-arrow projectiles within 10 blocks with this actor's UUID
                // and vortex end. incoming() then credits their damage to this vortex wherever
                // they land.
                for (Projectile projectile : actor.m_9236_().m_6443_(Projectile.class, actor.m_20191_().m_82400_(10), e -> actor.m_20280_(e) <= 100)) {
                    Entity source = projectile.m_19749_();
                    if (source instanceof LivingEntity caster && enemy(actor, caster) && !(projectile instanceof AbstractArrow)) {
                        projectile.getPersistentData().m_128362_("XuanjinVortex", actor.m_20148_());
                        projectile.getPersistentData().m_128356_("XuanjinVortexUntil", state.m_128454_("VortexUntil"));
                    }
                }
            }
        }
        if (state.m_128471_("VortexReady") && state.m_128457_("Absorbed") > 0 && now % 4 == 0
                && actor.m_9236_() instanceof ServerLevel level) {
            Vec3 center = actor.m_146892_().m_82549_(actor.m_20154_().m_82490_(1.5));
            // The ring radius grows from 0.25 to 0.9 as Absorbed approaches 40000, so 20000 gives
            // 0.575. Twelve points sit 30° apart and rotate 0.08 rad per tick.
            double radius = 0.25 + 0.65 * Math.min(1, state.m_128457_("Absorbed") / 40_000);
            for (int point = 0; point < 12; point++) {
                double angle = point * Math.PI / 6 + now * 0.08;
                level.m_8767_(ParticleTypes.f_123745_, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + Math.sin(angle) * radius, center.f_82481_, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Exact damage types and the fire tag are checked first. After that, keywords are searched in
     * the message id, the direct entity's type path, the caster's current spell element and any
     * element stored on the projectile. The first match wins, so text with both "shadow" and
     * "fire" yields "yin".
     */
    public static String element(DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268671_)) return "fall";
        if (source.m_276093_(DamageTypes.f_268450_)) return "lightning";
        if (source.m_269533_(DamageTypeTags.f_268745_)) return "fire";
        String text = source.m_19385_() + " " + (source.m_7640_() == null ? "" :
                BuiltInRegistries.f_256780_.m_7981_(source.m_7640_().m_6095_()).m_135815_());
        text += " " + CenterEffectSupport.currentSpellElement(source.m_7639_());
        if (source.m_7640_() instanceof Projectile projectile) text += " " + projectile.getPersistentData().m_128461_("XuanjinSpellElement");
        if (text.matches(".*(lightning|thunder|lei|雷).*")) return "lightning";
        if (text.matches(".*(poison|毒).*")) return "poison";
        if (text.matches(".*(soul|ghost|魂).*")) return "soul";
        if (text.matches(".*(frost|ice|bing|冰).*")) return "ice";
        if (text.matches(".*(water|shui|水).*")) return "water";
        if (text.matches(".*(\\byin\\b|dark|shadow|阴|暗).*")) return "yin";
        if (text.matches(".*(\\byang\\b|light_beam|阳|光).*")) return "yang";
        if (text.matches(".*(wood|木).*")) return "wood";
        if (text.matches(".*(wind|feng|风).*")) return "wind";
        if (text.matches(".*(earth|rock|土).*")) return "earth";
        if (text.matches(".*(metal|金).*")) return "metal";
        if (text.matches(".*(fire|flame|火).*")) return "fire";
        return "physical";
    }

    /**
     * Classifies damage for vortex absorption. Lightning goes first, then non-arrow projectiles,
     * then the area tag or types, and only "physical" is left out of the nearby-vortex search in
     * incoming().
     */
    private static String absorbKind(DamageSource source) {
        if (element(source).equals("lightning")) return "lightning";
        if (source.m_7640_() instanceof Projectile && !(source.m_7640_() instanceof AbstractArrow)) return "projectile";
        return source.m_269533_(DamageTypeTags.f_268415_) || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_) ? "aoe" : "physical";
    }

    /**
     * Adjustments apply in order: attacker dread, possession strike override, vortex absorption,
     * then the target's own resistances. High priority runs it ahead of normal-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) return;
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        long now = target.m_9236_().m_46467_();
        float amount = event.getAmount();
        if (source.m_7639_() instanceof LivingEntity attacker) {
            CompoundTag data = attacker.getPersistentData();
            // A dread of 0.3 makes the attacker deal 70% damage.
            if (data.m_128454_("XuanjinDreadUntil") > now) amount *= 1 - data.m_128457_("XuanjinDread");
            // Only a possessing player's plain attack made outside hit() counts here, since PIERCE
            // is 0 and STRIKER is not that player. Attacks within 36 ticks of the last are
            // cancelled. Otherwise damage is raised to at least 4500, or 6750 on every third
            // combo, so combo 6 while Full gives 8100.
            if (attacker instanceof ServerPlayer possessed && XuanjinCompanion.possessing(possessed)
                    && source.m_276093_(DamageTypes.f_268464_) && PIERCE.get() == 0 && STRIKER.get() != possessed) {
                CompoundTag state = state(possessed);
                if (state.m_128454_("PossessionAttackAt") > now) {
                    event.setCanceled(true);
                    return;
                }
                state.m_128356_("PossessionAttackAt", now + 36);
                int combo = state.m_128451_("Combo") + 1;
                state.m_128405_("Combo", combo);
                amount = Math.max(amount, (combo % 3 == 0 ? 6750f : 4500f) * power(state));
                if (combo % 3 == 0) shove(possessed, target, 3);
            }
        }
        LivingEntity vortexOwner = null;
        // A tagged projectile names its vortex owner by UUID, and this lookup works only while
        // that owner is loaded in this level.
        if (source.m_7640_() instanceof Projectile projectile
                && projectile.getPersistentData().m_128403_("XuanjinVortex")
                && projectile.getPersistentData().m_128454_("XuanjinVortexUntil") > now
                && serverLevel.m_8791_(projectile.getPersistentData().m_128342_("XuanjinVortex")) instanceof LivingEntity owner) {
            vortexOwner = owner;
        }
        // Failing a tag, the first active beast within 10 blocks of the target claims the damage,
        // then any possessing player with an active vortex in range. Sourceless damage qualifies
        // as well as damage from enemies.
        if (vortexOwner == null && !absorbKind(source).equals("physical")) {
            for (XuanjinZhengEntity beast : event.getEntity().m_9236_().m_6443_(XuanjinZhengEntity.class,
                    target.m_20191_().m_82400_(10), b -> b.m_20280_(target) <= 100
                            && b.companionState().m_128454_("VortexUntil") > now)) {
                if (source.m_7639_() == null || source.m_7639_() instanceof LivingEntity caster && enemy(beast, caster)) {
                    vortexOwner = beast;
                    break;
                }
            }
            if (vortexOwner == null) for (ServerPlayer player : serverLevel.m_6907_()) {
                if (XuanjinCompanion.possessing(player) && state(player).m_128454_("VortexUntil") > now
                        && player.m_20280_(target) <= 100 && (source.m_7639_() == null || source.m_7639_() instanceof LivingEntity caster && enemy(player, caster))) {
                    vortexOwner = player;
                    break;
                }
            }
        }
        // Rechecks that the owner is alive, still possessing if a player, and still within its
        // vortex window. A caster with no living entity counts as level 0 for absorbFraction.
        if (vortexOwner != null && vortexOwner.m_6084_() && (!(vortexOwner instanceof Player player) || XuanjinCompanion.possessing(player))
                && state(vortexOwner).m_128454_("VortexUntil") > now) {
            int level = source.m_7639_() instanceof LivingEntity caster ? realm(caster) : 0;
            float fraction = XuanjinRules.absorbFraction(absorbKind(source), level);
            amount -= absorb(state(vortexOwner), amount, fraction);
            state(vortexOwner).m_128379_("LooseEnergy", true);
        }
        // The beast, or a possessing player, scales damage by its element resistance, while
        // lightning below seal 3 is unresisted. From seal 3, the lightning share resisted becomes
        // energy and "Charged" up to 2000, and basic() later adds that to a strike.
        if (target instanceof XuanjinZhengEntity || target instanceof ServerPlayer player && XuanjinCompanion.possessing(player)) {
            CompoundTag state = state(target);
            String element = element(source);
            float resistance = XuanjinRules.resistance(element);
            if (element.equals("lightning") && state.m_128451_("Seal") < 3) resistance = 1f;
            float absorbed = amount * (1 - resistance);
            amount *= resistance;
            if (element.equals("lightning") && state.m_128451_("Seal") >= 3) {
                int energy = XuanjinRules.lightningEnergy(absorbed);
                XuanjinCompanion.energy(state, energy);
                state.m_128405_("Charged", Math.min(2000, state.m_128451_("Charged") + energy));
            }
            // In the Full state, damage that is non-physical by element or by absorb kind is cut
            // by a further 20%.
            if (state.m_128471_("Full") && (!element.equals("physical") || !absorbKind(source).equals("physical"))) {
                amount *= 0.8f;
            }
        }
        // Clamped so dread above 1 or large absorption never yields negative damage.
        event.setAmount(Math.max(0, amount));
    }

    /**
     * Stamps each new non-arrow projectile owned by a player with the caster's spell element for
     * element() to read. The check on the existing key keeps a projectile from being re-stamped
     * when it joins again. An element cast at most 1 tick earlier is used when none is current,
     * and an empty result is still stored.
     */
    @SubscribeEvent
    public static void launched(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof Projectile projectile)
                || projectile instanceof AbstractArrow
                || projectile.getPersistentData().m_128441_("XuanjinSpellElement")
                || !(projectile.m_19749_() instanceof Player owner)) return;
        String element = CenterEffectSupport.currentSpellElement(owner);
        if (element.isEmpty() && owner.m_9236_().m_46467_()
                - owner.getPersistentData().m_128454_("MagicCenterLastSpellTime") <= 1) {
            element = owner.getPersistentData().m_128461_("MagicCenterLastSpellElement");
        }
        projectile.getPersistentData().m_128359_("XuanjinSpellElement", element);
    }

    /**
     * Denies the f_19614_ effect to the beast and to possessing players.
     */
    @SubscribeEvent
    public static void effects(MobEffectEvent.Applicable event) {
        if ((event.getEntity() instanceof XuanjinZhengEntity || event.getEntity() instanceof Player player
                && XuanjinCompanion.possessing(player))
                && AttributeBridge.effectIs(event.getEffectInstance().m_19544_(), MobEffects.f_19614_)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Runs for every living entity on each server tick. It ends expired dread together with its
     * speed modifier, and strips Full modifiers from players who are not possessing.
     */
    @SubscribeEvent
    public static void cleanup(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.m_9236_().f_46443_) return;
        CompoundTag data = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();
        if (data.m_128441_("XuanjinDreadUntil") && data.m_128454_("XuanjinDreadUntil") <= now) {
            data.m_128473_("XuanjinDreadUntil");
            data.m_128473_("XuanjinDread");
            AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
            if (speed != null) AttributeBridge.removeModifier(speed, AURA);
        }
        if (entity instanceof Player player && !XuanjinCompanion.possessing(player)) clearFullBonuses(player);
    }

    /**
     * Lowest priority lets other listeners act first. Kills by the beast give max health / 10
     * energy clamped to 5..500, so a 20-health victim gives 5 and a 2000-health one gives 200.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void kill(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getSource().m_7639_() instanceof XuanjinZhengEntity beast)) return;
        CompoundTag state = beast.companionState();
        XuanjinCompanion.energy(state, Math.max(5, Math.min(500, (int) event.getEntity().m_21233_() / 10)));
        state.m_128379_("LooseEnergy", true);
        // Trust grows by 1, up to 100, only for a bound beast with an owner and an Enemy victim.
        if (!beast.isFree() && beast.owner() != null && event.getEntity() instanceof Enemy) {
            state.m_128405_("Trust", Math.min(100, state.m_128451_("Trust") + 1));
        }
    }
}
