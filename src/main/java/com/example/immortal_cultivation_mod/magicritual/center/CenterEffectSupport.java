/*
 * Keeps a per-level registry of active magic centers and answers the question of which centers act
 * on an entity or position, then uses those answers to scale spell qi costs, natural qi
 * regeneration, incoming damage and healing. Centers register themselves through track, which must
 * keep being called for as long as they are active, because every query treats an entry not
 * refreshed in the last two ticks as stale and removes it. Each query first filters by the stored
 * snapshot and then re-reads the live block entity before trusting it. beginSpellCast and
 * endSpellCast bracket a cast on the current thread so that cost and damage checks can see which
 * spell is running. Qi helpers give players and cultivation NPCs one interface for reading,
 * draining and restoring qi.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.RealmBeast;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.XuanyueSuifengJue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class CenterEffectSupport {
    /**
     * Persistent-data key holding the absolute game time until which natural qi regeneration stays
     * halved. suppressQiRegeneration writes it and hasThunderSuppression reads it.
     */
    private static final String THUNDER_SUPPRESSION_UNTIL = "MagicCenterThunderSuppressionUntil";
    /**
     * Written at every beginSpellCast together with LAST_SPELL_TIME. isRecentSpellElement uses the
     * pair to credit indirect damage to a spell cast up to 100 ticks earlier.
     */
    private static final String LAST_SPELL_ELEMENT = "MagicCenterLastSpellElement";
    private static final String LAST_SPELL_TIME = "MagicCenterLastSpellTime";
    /**
     * Keyed by level, then by the packed long form of the center's block position. Because the
     * outer map is a WeakHashMap, a level's entry can be dropped once nothing else references that
     * level.
     */
    private static final Map<ServerLevel, Map<Long, ActiveCenter>> ACTIVE_CENTERS = new WeakHashMap<>();
    /**
     * Describes the cast in progress on this thread. beginSpellCast and endSpellCast must be
     * paired; if they are not, later queries on the same thread still see the old cast.
     */
    private static final ThreadLocal<SpellCastContext> SPELL_CAST = new ThreadLocal<>();

    private CenterEffectSupport() {
    }

    /**
     * Adds or refreshes the center's snapshot while it is active and removes it when inactive. Its
     * lastSeen value is the current game time, so the caller must invoke this every tick to keep
     * the center visible to queries.
     */
    public static void track(MagicCenterBlockEntity center) {
        if (!(center.m_58904_() instanceof ServerLevel level)) {
            return;
        }
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.computeIfAbsent(level, ignored -> new HashMap<>());
        long key = center.m_58899_().m_121878_();
        if (center.isActive()) {
            centers.put(key, new ActiveCenter(center.m_58899_().m_7949_(), center.getCenterTypeId(), center.getRadius(), level.m_46467_()));
        } else {
            centers.remove(key);
        }
        // Every 200 ticks, drops centers that stopped calling track without reporting themselves
        // inactive. For example, at game time 1000 an entry last seen at 997 is removed (997 <
        // 998), and one seen at 998 is kept.
        if (level.m_46467_() % 200L == 0L) {
            centers.values().removeIf(entry -> entry.lastSeen() < level.m_46467_() - 2L);
        }
    }

    public static boolean isInside(LivingEntity entity, ResourceLocation type) {
        return findCenter(entity, type, center -> center.isAffectedByCircle(entity)) != null;
    }

    /**
     * Unlike isInside, this delegates the per-entity decision to CenterTargetPolicy rather than to
     * the center's own circle check. isInsideBeneficial does the same on the beneficial side.
     */
    public static boolean isInsideHarmful(LivingEntity entity, ResourceLocation type) {
        return findCenter(entity, type, center -> CenterTargetPolicy.receivesHarmfulEffect(center, entity)) != null;
    }

    public static boolean isInsideBeneficial(LivingEntity entity, ResourceLocation type) {
        return findCenter(entity, type, center -> CenterTargetPolicy.receivesBeneficialEffect(center, entity)) != null;
    }

    public static List<MagicCenterBlockEntity> centersContaining(Entity entity) {
        // A null type means centers of any type match.
        return centersContaining(entity, (ResourceLocation) null);
    }

    /**
     * Tests a hypothetical position rather than where the entity stands. It only considers harmful
     * center types and only counts a center whose policy would actually harm this entity.
     */
    public static boolean isDangerousPosition(LivingEntity entity, Vec3 position) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.get(level);
        if (centers == null || centers.isEmpty()) {
            return false;
        }
        Iterator<ActiveCenter> iterator = centers.values().iterator();
        while (iterator.hasNext()) {
            ActiveCenter entry = iterator.next();
            // Stale entries are pruned through the iterator so the map can be changed mid-scan
            // without a ConcurrentModificationException.
            if (entry.lastSeen() < level.m_46467_() - 2L) {
                iterator.remove();
                continue;
            }
            // The affected area is a column that starts at the center block's Y and has no upper
            // bound. Positions below that block never count.
            if (!isDangerousType(entry.type()) || position.f_82480_ < entry.pos().m_123342_()) {
                continue;
            }
            // Distance is measured from the middle of the block. For a center at x=10, z=10 with
            // radius 5, position (14.5, y, 10.5) gives dx=4 and dz=0, and 16 ≤ 25, so it is
            // inside.
            double dx = position.f_82479_ - (entry.pos().m_123341_() + 0.5D);
            double dz = position.f_82481_ - (entry.pos().m_123343_() + 0.5D);
            if (dx * dx + dz * dz > entry.radius() * entry.radius()) {
                continue;
            }
            if (level.m_7702_(entry.pos()) instanceof MagicCenterBlockEntity center
                && center.isActive()
                && CenterTargetPolicy.receivesHarmfulEffect(center, entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the other queries, a forcefield is a full sphere around the block's middle, so height
     * counts too. Entities the policy lets cross are never blocked.
     */
    public static boolean isForcefieldRouteBlocked(LivingEntity entity, Vec3 start, Vec3 end) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.get(level);
        if (centers == null || centers.isEmpty()) {
            return false;
        }
        Iterator<ActiveCenter> iterator = centers.values().iterator();
        while (iterator.hasNext()) {
            ActiveCenter entry = iterator.next();
            if (entry.lastSeen() < level.m_46467_() - 2L) {
                iterator.remove();
                continue;
            }
            if (!MagicCenterTypeRegistry.FORCEFIELD.equals(entry.type())) {
                continue;
            }
            BlockEntity blockEntity = level.m_7702_(entry.pos());
            if (!(blockEntity instanceof MagicCenterBlockEntity center) || !center.isActive() || CenterTargetPolicy.mayCrossForcefield(center, entity)) {
                continue;
            }
            Vec3 centerPoint = Vec3.m_82512_(entry.pos());
            double radiusSqr = (double) entry.radius() * entry.radius();
            // Squared distances are compared so that no square root is needed.
            boolean startInside = start.m_82557_(centerPoint) <= radiusSqr;
            boolean endInside = end.m_82557_(centerPoint) <= radiusSqr;
            // Blocked when the route crosses the boundary, or passes through the field from outside
            if (startInside != endInside || (!startInside && intersectsSphere(start, end, centerPoint, entry.radius()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The center's owner and excluded players are never hostile targets, even if the circle itself
     * would affect them.
     */
    public static boolean isHostileTarget(MagicCenterBlockEntity center, LivingEntity entity) {
        if (entity instanceof Player player && (center.isOwner(player) || center.isPlayerExcluded(player))) {
            return false;
        }
        return center.isAffectedByCircle(entity);
    }

    /**
     * An unknown spell id records an empty element. The persistent element and time let damage
     * that arrives later, after endSpellCast, still be credited to this cast.
     */
    public static void beginSpellCast(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        String element = spell == null ? "" : spell.element();
        SPELL_CAST.set(new SpellCastContext(player.m_20148_(), spellId, element));
        player.getPersistentData().m_128359_(LAST_SPELL_ELEMENT, element);
        player.getPersistentData().m_128356_(LAST_SPELL_TIME, player.m_9236_().m_46467_());
        // The FROZEN_QI effect is shortened by 40 ticks by removing it and re-adding it with the
        // same amplifier, shown and with its icon visible. For example, 100 ticks at amplifier 1
        // becomes 60 ticks, and an effect with 40 or fewer ticks left is simply removed.
        if (SpiritRoots.elementMatches(element, "\u706b") && isInside(player, MagicCenterTypeRegistry.FROST)) {
            MobEffectInstance frozenQi = player.m_21124_(ModEffects.FROZEN_QI.get());
            if (frozenQi != null) {
                int remaining = frozenQi.m_19557_() - 40;
                int amplifier = frozenQi.m_19564_();
                player.m_21195_(ModEffects.FROZEN_QI.get());
                if (remaining > 0) {
                    player.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(), remaining, amplifier, false, true, true));
                }
            }
        }
    }

    public static void endSpellCast() {
        SPELL_CAST.remove();
    }

    /**
     * Returns an empty string unless the current thread's cast belongs to this caster, so effects
     * applied to other entities do not inherit the caster's element.
     */
    public static String currentSpellElement(Entity caster) {
        SpellCastContext cast = SPELL_CAST.get();
        return cast != null && caster != null && cast.playerId().equals(caster.m_20148_()) ? cast.element() : "";
    }

    /**
     * Outside a matching cast, the cost is only clamped to zero or more, with no center or method
     * multipliers applied.
     */
    public static int adjustSpellQiCost(Player player, int cost) {
        SpellCastContext cast = SPELL_CAST.get();
        return cast != null && cast.playerId().equals(player.m_20148_())
            ? adjustSpellQiCost(player, cost, cast.spellId())
            : Math.max(0, cost);
    }

    /**
     * All applicable multipliers are multiplied together and the product is rounded up, with a
     * floor of 1 for positive costs. For example, cost 20 for a healing technique inside a
     * sanctuary (0.75) and a harmful frost center without a matching method element (1.20) gives
     * 20 × 0.9 = 18. A zero cost, or a caster who is not a server player, returns the clamped cost
     * unchanged.
     */
    public static int adjustSpellQiCost(Player player, int cost, String spellId) {
        int adjusted = Math.max(0, cost);
        if (adjusted == 0 || !(player instanceof ServerPlayer serverPlayer)) {
            return adjusted;
        }
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        String element = spell == null ? "" : spell.element();
        double multiplier = 1.0D;
        // Sanctuary and decay only change the cost of "regeneration" and the healing techniques.
        if ("regeneration".equals(spellId) || HealingTechniques.isTechnique(spellId)) {
            if (isInsideBeneficial(serverPlayer, MagicCenterTypeRegistry.SANCTUARY)) {
                multiplier *= 0.75D;
            }
            if (isInsideHarmful(serverPlayer, MagicCenterTypeRegistry.DECAY)) {
                multiplier *= 1.25D;
            }
        }
        if (SpiritRoots.elementMatches(element, "\u51b0") && isInsideHarmful(serverPlayer, MagicCenterTypeRegistry.SCORCHING)) {
            multiplier *= 1.15D;
        }
        if (isInsideHarmful(serverPlayer, MagicCenterTypeRegistry.FROST)) {
            // The frost surcharge is smaller when the active cultivation method carries the tested
            // element.
            multiplier *= hasMethodElement(serverPlayer, "\u51b0") ? 1.10D : 1.20D;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
        if (CultivationMethods.isXuanyueSuifengJue(data.activeCultivationMethod())
            && SpiritRoots.elementMatches(element, "\u571f")
            && XuanyueSuifengJue.isGroundConnected(serverPlayer)) {
            multiplier *= 0.90D;
        }
        if (CultivationMethods.isHanlanNingyuanJing(data.activeCultivationMethod()) && SpiritRoots.elementMatches(element, "\u51b0")) {
            multiplier *= HanlanTechniques.qiCostMultiplier(serverPlayer);
        }
        if (CultivationMethods.isChangqingJue(data.activeCultivationMethod()) && SpiritRoots.elementMatches(element, "\u6728")) {
            multiplier *= ChangqingJue.woodQiCostMultiplier(serverPlayer);
        }
        return Math.max(1, (int) Math.ceil(adjusted * multiplier));
    }

    /**
     * Each step uses integer arithmetic. For example, 10 becomes 12 in a sanctuary (10*125/100), 6
     * under frost and 3 under thunder suppression. Because of the floor of 1, an amount of 0
     * inside a sanctuary becomes 1 before the halving steps.
     */
    public static int adjustNaturalQiRegen(LivingEntity player, int amount) {
        int adjusted = Math.max(0, amount);
        if (isInsideBeneficial(player, MagicCenterTypeRegistry.SANCTUARY)) {
            adjusted = Math.max(1, adjusted * 125 / 100);
        }
        if (isInsideHarmful(player, MagicCenterTypeRegistry.FROST)) {
            adjusted /= 2;
        }
        if (hasThunderSuppression(player)) {
            adjusted /= 2;
        }
        return Math.max(0, adjusted);
    }

    /**
     * Only scorching centers change damage. The 15% bonus applies when the damage comes from a
     * matching spell element or carries the checked damage-type tag; all other damage passes
     * through unchanged.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (amount <= 0.0F || !isInsideHarmful(target, MagicCenterTypeRegistry.SCORCHING)) {
            return amount;
        }
        return isRecentSpellElement(source, "\u706b") || source.m_269533_(DamageTypeTags.f_268745_)
            ? amount * 1.15F
            : amount;
    }

    /**
     * The reductions stack. For example, healing of 8 inside both harmful centers, with no
     * matching method or affinity, gives 8 × 0.5 = 4 and then 4 × 0.5 = 2.
     */
    public static float adjustHealing(LivingEntity entity, float amount) {
        float adjusted = amount;
        if (isInsideHarmful(entity, MagicCenterTypeRegistry.SCORCHING)) {
            adjusted = amount * (hasMethodElement(entity, "\u706b") ? 0.75F : 0.5F);
        }
        if (isInsideHarmful(entity, MagicCenterTypeRegistry.DECAY)) {
            adjusted *= hasBloodOrCorpseAffinity(entity) ? 0.75F : 0.5F;
        }
        return Math.max(0.0F, adjusted);
    }

    /**
     * For players, this is the realm's base maximum plus their bonus, clamped at zero. Entities
     * that are neither players nor cultivation NPCs report 0.
     */
    public static int maxQi(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            return Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        }
        if (entity instanceof CultivationNpc npc) {
            return npc.npcMaxQi();
        }
        return 0;
    }

    public static int currentQi(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return ModAttachments.getData(player).qi();
        }
        if (entity instanceof CultivationNpc npc) {
            return npc.npcQi();
        }
        return 0;
    }

    /**
     * Returns how much qi was actually taken, capped by what the entity holds, so callers can
     * scale their effect by it. Requesting 50 from a player with 30 qi drains 30 and leaves 0.
     */
    public static int drainQi(LivingEntity entity, int amount) {
        int requested = Math.max(0, amount);
        if (requested == 0) {
            return 0;
        }
        if (entity instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int drained = Math.min(requested, data.qi());
            ModAttachments.setData(player, data.withQi(data.qi() - drained));
            return drained;
        }
        if (entity instanceof CultivationNpc npc) {
            int drained = Math.min(requested, npc.npcQi());
            NpcProfile.drainQi(npc.asNpcMob(), npc.npcArchetype(), drained);
            return drained;
        }
        return 0;
    }

    /**
     * Player qi is capped at maxQi. For an NPC the full amount is passed to NpcProfile.
     */
    public static void restoreQi(LivingEntity entity, int amount) {
        int restored = Math.max(0, amount);
        if (restored == 0) {
            return;
        }
        if (entity instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModAttachments.setData(player, data.withQi(Math.min(maxQi(player), data.qi() + restored)));
        } else if (entity instanceof CultivationNpc npc) {
            NpcProfile.restoreQi(npc.asNpcMob(), npc.npcArchetype(), restored);
        }
    }

    /**
     * The method's element field is a comma-separated list, and each piece is compared by exact
     * string equality with no trimming.
     */
    public static boolean hasMethodElement(LivingEntity entity, String element) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId(entity));
        if (method == null) {
            return false;
        }
        for (String methodElement : method.element().split(",")) {
            if (element.equals(methodElement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Affinity comes either from the active method or from the corpse-cultivator identity; NPCs
     * are checked through their own identity field.
     */
    public static boolean hasBloodOrCorpseAffinity(LivingEntity entity) {
        String methodId = methodId(entity);
        if (CultivationMethods.isBloodDemon(methodId) || CultivationMethods.isJiuyouLianshiJue(methodId)) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            return "corpse_cultivator".equals(IdentityItems.ensurePlayerIdentity(player));
        }
        return entity instanceof CultivationNpc npc && "corpse_cultivator".equals(npc.npcIdentity());
    }

    /**
     * Stores an absolute expiry time of at least one tick ahead. A later call overwrites it, even
     * with a shorter duration.
     */
    public static void suppressQiRegeneration(LivingEntity entity, int ticks) {
        entity.getPersistentData().m_128356_(THUNDER_SUPPRESSION_UNTIL, entity.m_9236_().m_46467_() + Math.max(1, ticks));
    }

    public static boolean hasThunderSuppression(LivingEntity entity) {
        // A missing key reads as 0, so entities that were never suppressed report false once game
        // time is past zero.
        return entity.getPersistentData().m_128454_(THUNDER_SUPPRESSION_UNTIL) > entity.m_9236_().m_46467_();
    }

    public static String realmName(LivingEntity entity) {
        if (entity instanceof RealmBeast beast) {
            return beast.beastCultivationLevel();
        }
        if (entity instanceof ServerPlayer player) {
            return ModAttachments.getData(player).cultivationLevel();
        }
        if (entity instanceof CultivationNpc npc) {
            return npc.npcRealm();
        }
        // Fallback realm name for entities that have no cultivation data.
        return "\u51e1\u4eba";
    }

    private static String methodId(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return ModAttachments.getData(player).activeCultivationMethod();
        }
        return entity instanceof CultivationNpc npc ? NpcProfile.methodId(npc.asNpcMob(), npc.npcArchetype()) : "";
    }

    /**
     * First checks the cast running on this thread. If the damage came directly from the player,
     * no further fallback is tried; otherwise, for indirect damage such as a projectile, it uses
     * the last recorded spell. For example, a cast at tick 500 counts for damage at tick 560 but
     * not at tick 601.
     */
    private static boolean isRecentSpellElement(DamageSource source, String element) {
        Entity attacker = source.m_7639_();
        if (!(attacker instanceof ServerPlayer player)) {
            return false;
        }
        SpellCastContext cast = SPELL_CAST.get();
        if (cast != null
            && cast.playerId().equals(player.m_20148_())
            && SpiritRoots.elementMatches(cast.element(), element)) {
            return true;
        }
        if (source.m_7640_() == attacker) {
            return false;
        }
        return SpiritRoots.elementMatches(player.getPersistentData().m_128461_(LAST_SPELL_ELEMENT), element)
            && player.m_9236_().m_46467_() - player.getPersistentData().m_128454_(LAST_SPELL_TIME) <= 100L;
    }

    /**
     * Returns the first center that passes the predicate, in the registry's unspecified HashMap
     * order.
     */
    private static MagicCenterBlockEntity findCenter(LivingEntity entity, ResourceLocation type, Predicate<MagicCenterBlockEntity> predicate) {
        for (MagicCenterBlockEntity center : centersContaining(entity, type)) {
            if (predicate.test(center)) {
                return center;
            }
        }
        return null;
    }

    /**
     * Prunes stale entries as it scans. The snapshot filters are type, the unbounded column above
     * the center block and horizontal radius, and a match is only returned if the live block
     * entity at that position is still an active center.
     */
    private static List<MagicCenterBlockEntity> centersContaining(Entity entity, ResourceLocation requiredType) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return List.of();
        }
        Map<Long, ActiveCenter> centers = ACTIVE_CENTERS.get(level);
        if (centers == null || centers.isEmpty()) {
            return List.of();
        }
        List<MagicCenterBlockEntity> matches = new ArrayList<>();
        Iterator<ActiveCenter> iterator = centers.values().iterator();
        while (iterator.hasNext()) {
            ActiveCenter entry = iterator.next();
            if (entry.lastSeen() < level.m_46467_() - 2L) {
                iterator.remove();
                continue;
            }
            double dx = entity.m_20185_() - (entry.pos().m_123341_() + 0.5D);
            double dz = entity.m_20189_() - (entry.pos().m_123343_() + 0.5D);
            if ((requiredType != null && !requiredType.equals(entry.type()))
                || entity.m_20186_() < entry.pos().m_123342_()
                || dx * dx + dz * dz > entry.radius() * entry.radius()) {
                continue;
            }
            BlockEntity blockEntity = level.m_7702_(entry.pos());
            if (blockEntity instanceof MagicCenterBlockEntity center && center.isActive()) {
                matches.add(center);
            }
        }
        return matches;
    }

    /**
     * Forcefields are excluded here because isForcefieldRouteBlocked handles them on their own.
     */
    private static boolean isDangerousType(ResourceLocation type) {
        return MagicCenterTypeRegistry.SCORCHING.equals(type)
            || MagicCenterTypeRegistry.FROST.equals(type)
            || MagicCenterTypeRegistry.DECAY.equals(type)
            || MagicCenterTypeRegistry.THUNDER.equals(type);
    }

    /**
     * Projects the center onto the segment and clamps the projection to the segment's ends, then
     * tests the closest point. For example, a segment from (-5,0,0) to (5,0,0) gives t=0.5 and the
     * closest point (0,0,0), which lies inside any sphere centered at the origin. A
     * near-zero-length segment is treated as a single point.
     */
    private static boolean intersectsSphere(Vec3 start, Vec3 end, Vec3 center, double radius) {
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        if (lengthSquared < 1.0E-7D) {
            return start.m_82557_(center) <= radius * radius;
        }
        double t = Math.max(0.0D, Math.min(1.0D, center.m_82546_(start).m_82526_(segment) / lengthSquared));
        Vec3 closest = start.m_82549_(segment.m_82490_(t));
        return closest.m_82557_(center) <= radius * radius;
    }

    /**
     * Snapshot taken at the last track call. lastSeen is the game time of that call and drives the
     * staleness checks.
     */
    private record ActiveCenter(BlockPos pos, ResourceLocation type, int radius, long lastSeen) {
    }

    private record SpellCastContext(UUID playerId, String spellId, String element) {
    }
}
