/*
 * Keeps per-NPC memories of enemies inside each NPC's cultivation profile, keyed by enemy UUID,
 * and turns them into `View` snapshots for combat decisions. `observe` samples a visible enemy at
 * most every 4 ticks and records healing, casting, shields, weapon swaps, dashes and dodge sides.
 * `attempted`, the projectile tagging in `launched` and the `damage` handler together score spell
 * hits, misses and resisted elements. Allies can pass realm and ranged estimates to each other
 * through `shareObserved`, and dragon-death witnessing is stored separately for `witnessedCore`.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.companion.XuanjinCombat;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatKnowledge {
    private static final String TAG = "CombatKnowledge";
    /**
     * Memory lifetime in game ticks; an entry whose LastSeen is more than 6000 ticks old is
     * dropped the next time any entry of that NPC is read.
     */
    private static final int TTL = 6_000;
    /**
     * Cap on remembered enemies per NPC; adding a thirteenth evicts the entry with the smallest
     * LastSeen.
     */
    private static final int MAX_ENEMIES = 12;

    public enum Confidence { UNKNOWN, SUSPECTED, OBSERVED, CONFIRMED }
    /**
     * dodgeSide is DodgeRight minus DodgeLeft, so a positive value means more sidesteps to the
     * right; lastPosition is null until a position has been sampled.
     */
    public record View(int observations,int realmDelta,float health,float qi,boolean opening,boolean ranged,boolean mobile,
            boolean healing,boolean frenzy,int dodgeSide,Vec3 lastPosition,long lastSeen) {
        /**
         * Thresholds by observation count: 0 gives UNKNOWN, 1–2 SUSPECTED, 3–6 OBSERVED, 7 or more
         * CONFIRMED.
         */
        public Confidence confidence() { return observations == 0 ? Confidence.UNKNOWN : observations < 3 ? Confidence.SUSPECTED : observations < 7 ? Confidence.OBSERVED : Confidence.CONFIRMED; }
    }

    private NpcCombatKnowledge() {}

    /**
     * Creates the memory compound on first use so later writes land in the stored profile rather
     * than in a detached tag.
     */
    private static CompoundTag memories(PathfinderMob npc) { var profile = NpcProfile.cultivationProfile(npc); if (!profile.m_128441_(TAG)) profile.m_128365_(TAG, new CompoundTag()); return profile.m_128469_(TAG); }
    /**
     * With create false and no stored memory, the compound read returns an empty tag that is not
     * attached, so callers see defaults and nothing is saved.
     */
    private static CompoundTag entry(PathfinderMob npc, LivingEntity enemy, boolean create) {
        var all = memories(npc); long now = npc.m_9236_().m_46467_();
        // Forget enemies not seen within TTL (or stamped in the future)
        for (String key : List.copyOf(all.m_128431_())) if (now - all.m_128469_(key).m_128454_("LastSeen") > TTL || all.m_128469_(key).m_128454_("LastSeen") > now) all.m_128473_(key);
        String key = enemy.m_20148_().toString();
        if (!all.m_128441_(key) && create) {
            // Eviction happens before the insert, so the count stays at most MAX_ENEMIES.
            if (all.m_128440_() >= MAX_ENEMIES) all.m_128431_().stream().min(Comparator.comparingLong(k -> all.m_128469_(k).m_128454_("LastSeen"))).ifPresent(all::m_128473_);
            // Health starts at full (1) and QiEstimate at -1, which marks the enemy's qi as not
            // yet estimated.
            var fresh = new CompoundTag(); fresh.m_128356_("FirstSeen", now); fresh.m_128356_("LastSeen", now); fresh.m_128350_("Health", 1F); fresh.m_128350_("QiEstimate", -1F); all.m_128365_(key, fresh);
        }
        var memory = all.m_128469_(key);
        // Older saves used light/dark instead of yang/yin
        for (String prefix : List.of("Element.", "Resisted.")) {
            migrateElementMemory(memory, prefix + "light", prefix + "yang");
            migrateElementMemory(memory, prefix + "dark", prefix + "yin");
        }
        return memory;
    }
    /**
     * Folds an old key into its new name; for example light 3 plus yang 2 becomes yang 5, capped
     * at 100, and light is removed.
     */
    private static void migrateElementMemory(CompoundTag memory, String oldKey, String newKey) {
        if (!memory.m_128441_(oldKey)) return;
        memory.m_128405_(newKey, Math.min(100, memory.m_128451_(oldKey) + memory.m_128451_(newKey)));
        memory.m_128473_(oldKey);
    }

    /**
     * Missing keys read as zero, so an unseen enemy yields zero observations, no flags, no
     * position and LastSeen 0.
     */
    public static View view(PathfinderMob npc, LivingEntity enemy) { var e = entry(npc, enemy, false); long now = npc.m_9236_().m_46467_(); return new View(e.m_128451_("Observations"), e.m_128451_("RealmDelta"), e.m_128441_("Health") ? e.m_128457_("Health") : 1F, e.m_128441_("QiEstimate") ? e.m_128457_("QiEstimate") : -1F, e.m_128454_("OpeningUntil") > now, e.m_128471_("Ranged"), e.m_128451_("MobilityUses") > 0, e.m_128451_("HealingUses") > 0, e.m_128454_("FrenzySeenUntil") > now, e.m_128451_("DodgeRight") - e.m_128451_("DodgeLeft"), e.m_128441_("X") ? new Vec3(e.m_128459_("X"), e.m_128459_("Y"), e.m_128459_("Z")) : null, e.m_128454_("LastSeen")); }
    /**
     * Each piece of evidence raises both the total Observations and its own counter, each capped
     * at 100.
     */
    private static void evidence(CompoundTag e, String kind) { e.m_128405_("Observations", Math.min(100, e.m_128451_("Observations") + 1)); e.m_128405_(kind, Math.min(100, e.m_128451_(kind) + 1)); }
    /**
     * True while an equipment change that put something in the enemy's hand is under 60 ticks old.
     */
    static boolean newThreat(PathfinderMob npc, LivingEntity enemy) { return entry(npc, enemy, false).m_128454_("NewThreatUntil") > npc.m_9236_().m_46467_(); }
    static void shareObserved(PathfinderMob recipient, LivingEntity enemy) {
        // Throttles sharing to once per 60 ticks per enemy; the stamp is written before any ally
        // is checked.
        var own = entry(recipient, enemy, true); long now = recipient.m_9236_().m_46467_(); if (own.m_128454_("ShareAfter") > now) return; own.m_128356_("ShareAfter", now+60);
        // Only living, visible cultivation NPCs within 12 blocks that count as combat allies are
        // consulted.
        for (var ally : recipient.m_9236_().m_6443_(PathfinderMob.class, recipient.m_20191_().m_82400_(12), a -> a != recipient && a instanceof CultivationNpc && a.m_6084_() && recipient.m_142582_(a) && NpcProfile.areCombatAllies(recipient, a))) {
            // Skips allies whose own sample of this enemy is missing or older than 40 ticks.
            var source = entry(ally, enemy, false); if (!source.m_128441_("SampleTick") || now - source.m_128454_("SampleTick") > 40L) continue;
            if (source.m_128471_("Ranged")) own.m_128379_("Ranged", true);
            // Only a report larger than the last one counts, and it is halved. For example, an
            // ally delta of 5 against an own value of 1 sets ReportedRealmDelta to 5 and
            // RealmDelta to max(1, 2) = 2.
            if (source.m_128451_("RealmDelta") > own.m_128451_("ReportedRealmDelta")) { own.m_128405_("ReportedRealmDelta", source.m_128451_("RealmDelta")); own.m_128405_("RealmDelta", Math.max(own.m_128451_("RealmDelta"), source.m_128451_("RealmDelta") / 2)); }
        }
    }

    /**
     * Returns the updated view. The casting, recovering and blocking flags are compared with the
     * previous sample so that only their rising or falling edges count as evidence.
     */
    public static View observe(PathfinderMob npc, LivingEntity enemy, boolean casting, boolean recovering, boolean blocking) {
        if (!npc.m_142582_(enemy)) return view(npc, enemy); var e = entry(npc, enemy, true); long now = npc.m_9236_().m_46467_();
        // Rate limit: samples under 4 ticks apart only return the current view.
        if (e.m_128441_("SampleTick") && now - e.m_128454_("SampleTick") < 4) return view(npc, enemy);
        long previous = e.m_128454_("LastSeen"); boolean hadPosition = e.m_128441_("X");
        // Health is rounded up to fifths and clamped to 0.05–1. For example, 7 of 20 HP gives
        // ceil(1.75) = 2, which is 0.4.
        float hp = Mth.m_14036_((float)Math.ceil(enemy.m_21223_() / Math.max(1F, enemy.m_21233_()) * 5F) / 5F, 0.05F, 1F);
        // A rise of more than 0.1 since the last sample counts as healing. Going from 0.4 to 0.6
        // qualifies and marks HealingBelowThird, since the old value was at most 0.4.
        if (e.m_128441_("SampleTick") && hp > e.m_128457_("Health") + 0.1F) { evidence(e, "HealingUses"); e.m_128379_("HealingBelowThird", e.m_128457_("Health") <= 0.4F); }
        // The first cast seeds qi at 0.85, and each later cast start lowers it by 0.08 down to
        // 0.08, so the sequence runs 0.85, 0.77, 0.69 and so on.
        if (casting && !e.m_128471_("WasCasting")) { evidence(e, "Casts"); float estimate = e.m_128457_("QiEstimate"); e.m_128350_("QiEstimate", estimate < 0 ? 0.85F : Math.max(0.08F, estimate - 0.08F)); e.m_128356_("CastStarted", now); }
        // Recovery while holding QI_GATHERING sets qi to 0.15; otherwise it is treated as healing.
        // Either way it opens a 40-tick window to strike.
        if (recovering && !e.m_128471_("WasRecovering")) { evidence(e, "Recoveries"); if (enemy.m_21023_(ModEffects.QI_GATHERING.get())) e.m_128350_("QiEstimate", 0.15F); else evidence(e, "HealingUses"); e.m_128356_("OpeningUntil", now + 40); }
        else if (enemy.m_21023_(ModEffects.QI_GATHERING.get())) e.m_128350_("QiEstimate", Math.min(0.8F, e.m_128457_("QiEstimate") + 0.02F));
        // A shield counts if the enemy blocks, has DielangShield left, or has a resource shield.
        boolean shield = blocking || DielangShield.remaining(enemy) > 0 || NpcCombatResources.shield(enemy) > 0;
        // A shield that has just dropped opens a 45-tick window.
        if (shield && !e.m_128471_("WasShielded")) evidence(e, "Defenses"); if (!shield && e.m_128471_("WasShielded")) { evidence(e, "BrokenDefenses"); e.m_128356_("OpeningUntil", now + 45); }
        String weapon = BuiltInRegistries.f_257033_.m_7981_(enemy.m_21205_().m_41720_()).toString();
        // Swapping to an empty hand opens a 60-tick window; swapping to any item flags a new
        // threat for 60 ticks instead.
        if (e.m_128441_("Weapon") && !e.m_128461_("Weapon").equals(weapon)) { evidence(e, "EquipmentChanges"); if (enemy.m_21205_().m_41619_()) e.m_128356_("OpeningUntil", now + 60); else e.m_128356_("NewThreatUntil", now + 60); }
        // Movement is judged only when the last sighting was at most 12 ticks ago, so the stored
        // position is recent enough to compare.
        if (hadPosition && now - previous <= 12) {
            var old = new Vec3(e.m_128459_("X"), e.m_128459_("Y"), e.m_128459_("Z")); var displacement = enemy.m_20182_().m_82546_(old);
            // A jump of more than 2.5 blocks (squared 6.25) counts as mobility. The window is half
            // the interval since the previous dash, clamped to 20–60 ticks; an 80-tick interval
            // gives 40.
            if (displacement.m_82556_() > 6.25D) { long last = e.m_128454_("MobilityAt"); if (last > 0L) e.m_128356_("MobilityInterval", now - last); evidence(e, "MobilityUses"); e.m_128356_("MobilityAt", now); e.m_128356_("OpeningUntil", now + Math.max(20, Math.min(60, e.m_128454_("MobilityInterval") / 2L))); }
            // Sign of the cross product tells which side of the line of sight the enemy sidestepped to
            if (displacement.m_165925_() > 0.08D) { var aim = old.m_82546_(npc.m_20182_()).m_82541_(); double side = aim.f_82479_*displacement.f_82481_ - aim.f_82481_*displacement.f_82479_; if (Math.abs(side) > 0.15D) e.m_128405_(side > 0 ? "DodgeRight" : "DodgeLeft", Math.min(20, e.m_128451_(side > 0 ? "DodgeRight" : "DodgeLeft") + 1)); }
        }
        // Only visible effects are read. Either of the two vanilla effects sets MovementEffect,
        // and the three mod control effects open a 20-tick window.
        for (MobEffectInstance effect : enemy.m_21220_()) if (effect.m_19572_()) { if (effect.m_19544_() == MobEffects.f_19596_ || effect.m_19544_() == MobEffects.f_19620_) e.m_128379_("MovementEffect", true); if (effect.m_19544_() == ModEffects.DINGSHEN.get() || effect.m_19544_() == ModEffects.FROZEN.get() || effect.m_19544_() == ModEffects.SPIRIT_SEAL.get()) e.m_128356_("OpeningUntil", now + 20); }
        if (enemy.getPersistentData().m_128454_("NpcVisibleFrenzyUntil") > now) e.m_128356_("FrenzySeenUntil", now + 60);
        // State is written after all comparisons, because every check above relies on the previous
        // sample's values.
        e.m_128359_("Weapon", weapon); e.m_128350_("Health", hp); e.m_128379_("WasCasting", casting); e.m_128379_("WasRecovering", recovering); e.m_128379_("WasShielded", shield); e.m_128347_("X", enemy.m_20185_()); e.m_128347_("Y", enemy.m_20186_()); e.m_128347_("Z", enemy.m_20189_()); e.m_128356_("LastSeen", now); e.m_128356_("SampleTick", now);
        // List type 10 is NBT compound entries.
        ListTag pending = e.m_128437_("Attempts", 10);
        // Expired attempts count as misses only if the enemy was kept in sight meanwhile
        for (int i = pending.size()-1; i >= 0; i--) { var attempt = pending.m_128728_(i); if (attempt.m_128454_("Until") <= now) { if (now - previous < 12L) { String key = "Miss." + attempt.m_128461_("Spell"); e.m_128405_(key, Math.min(6, e.m_128451_(key)+1)); } pending.remove(i); } }
        return view(npc, enemy);
    }
    /**
     * Registers a pending attempt that expires 80 ticks later. It is skipped if a hit with the
     * same spell was already recorded this tick, and the list keeps at most 8 entries, dropping
     * the oldest. The list is put back because a missing list is returned unattached.
     */
    public static void attempted(PathfinderMob npc, LivingEntity enemy, String spell) { if (enemy == null || !npc.m_142582_(enemy)) return; var e = entry(npc, enemy, true); ListTag attempts = e.m_128437_("Attempts", 10); if (e.m_128441_("Hit." + spell) && e.m_128454_("Hit." + spell) == npc.m_9236_().m_46467_()) return; if (attempts.size() >= 8) attempts.remove(0); var a = new CompoundTag(); a.m_128359_("Spell", spell); a.m_128356_("Until", npc.m_9236_().m_46467_()+80); attempts.add(a); e.m_128365_("Attempts", attempts); }
    /**
     * Misses weigh 18 and resisted elements weigh 12. For example, 2 misses and 1 resist give 48.
     */
    public static double failurePenalty(PathfinderMob npc, LivingEntity enemy, String spell, String element) { var e = entry(npc, enemy, false); return e.m_128451_("Miss." + spell) * 18 + e.m_128451_("Resisted." + normalizeElement(element)) * 12; }
    /**
     * Maps normalized element names to the English keys used in Element. and Resisted. entries;
     * unmatched names pass through unchanged.
     */
    private static String normalizeElement(String element) { return switch (SpiritRoots.normalizeElement(element)) {
        case "\u91d1" -> "metal"; case "\u6728" -> "wood"; case "\u6c34" -> "water";
        case "\u706b" -> "fire"; case "\u571f" -> "earth"; case "\u98ce" -> "wind";
        case "\u96f7" -> "lightning"; case "\u51b0" -> "ice"; case "\u9633" -> "yang";
        case "\u9634" -> "yin"; case "\u6bd2" -> "poison"; case "\u9b42" -> "soul";
        default -> element; };
    }

    @SubscribeEvent public static void launched(EntityJoinLevelEvent event) {
        // Copies the spell the owning NPC is releasing onto its projectile so the damage handler
        // can credit hits made by that projectile.
        if (event.getLevel().f_46443_) return; if (event.getEntity() instanceof Projectile projectile && projectile.m_19749_() instanceof PathfinderMob npc && npc instanceof CultivationNpc) { String spell = npc.getPersistentData().m_128461_("NpcReleasingSpell"); if (!spell.isBlank()) projectile.getPersistentData().m_128359_("NpcAttemptSpell", spell); }
    }

    /**
     * An art counts as revealed for 1200 ticks after `reveal` stamps it.
     */
    public static boolean wasRevealed(PathfinderMob npc, String spell) { var arts = NpcProfile.cultivationProfile(npc).m_128469_("RevealedCombatArts"); return arts.m_128441_(spell) && arts.m_128454_(spell) > npc.m_9236_().m_46467_()-1_200L; }
    public static void reveal(PathfinderMob npc, String spell) { var p=NpcProfile.cultivationProfile(npc); if(!p.m_128441_("RevealedCombatArts")) p.m_128365_("RevealedCombatArts", new CompoundTag()); p.m_128469_("RevealedCombatArts").m_128356_(spell, npc.m_9236_().m_46467_()); }

    /**
     * Updates memories for every qualifying NPC nearby, with each one recording what it saw of the
     * attacker or the victim.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        LivingEntity victim = event.getEntity(); String element = XuanjinCombat.element(event.getSource());
        // Observers are cultivation NPCs within 32 blocks of the victim, excluding the archetype
        // "fanren".
        for (var observer : level.m_6443_(PathfinderMob.class, victim.m_20191_().m_82400_(32), n -> n instanceof CultivationNpc && !"fanren".equals(((CultivationNpc)n).npcArchetype()))) {
            // An observer must see both sides. The memory is about the attacker, unless the
            // observer is the attacker itself, in which case it is about the victim.
            if (!observer.m_142582_(victim) || !observer.m_142582_(attacker)) continue; var e = entry(observer, observer == attacker ? victim : attacker, true);
            if (observer != attacker) { evidence(e, "Attacks"); e.m_128405_("Element."+element, Math.min(100, e.m_128451_("Element."+element)+1)); }
            // A direct entity other than the attacker, such as a projectile, marks the attacker as
            // ranged.
            if (observer != attacker && event.getSource().m_7640_() != attacker) e.m_128379_("Ranged", true);
            // When the observer is the victim, it rates the attacker by damage share of its max
            // health: over 0.35 gives 5, over 0.15 gives 3, over 0.07 gives 1. A 0.2 hit raises
            // RealmDelta to at least 3, and RecentDamage adds the hit to the decayed earlier
            // total.
            if (observer == victim) { float fraction = event.getNewDamage() / Math.max(1, observer.m_21233_()); int estimate = fraction > 0.35F ? 5 : fraction > 0.15F ? 3 : fraction > 0.07F ? 1 : 0; e.m_128405_("RealmDelta", Math.max(e.m_128451_("RealmDelta"), estimate)); e.m_128350_("RecentDamage", recentDamage(observer, attacker) + fraction); e.m_128356_("DamageAt", level.m_46467_()); }
            // The spell comes from the attacker's releasing tag for melee hits and from the
            // projectile's tag otherwise. A hit stamps Hit.<spell>, clears the first matching
            // pending attempt and lowers its miss count by one, never below zero.
            if (observer == attacker) { var target = entry(observer, victim, true); evidence(target, "Exchanges"); ListTag attempts = target.m_128437_("Attempts", 10); String spell = event.getSource().m_7640_() == attacker ? attacker.getPersistentData().m_128461_("NpcReleasingSpell") : event.getSource().m_7640_() == null ? "" : event.getSource().m_7640_().getPersistentData().m_128461_("NpcAttemptSpell"); if (!spell.isBlank()) { target.m_128356_("Hit."+spell, level.m_46467_()); for(int i=0;i<attempts.size();i++) if(attempts.m_128728_(i).m_128461_("Spell").equals(spell)) { attempts.remove(i); break; } target.m_128405_("Miss."+spell, Math.max(0, target.m_128451_("Miss."+spell)-1)); }
                // Damage that is mostly blocked or fully absorbed raises Resisted.<element>,
                // capped at 5; a clean hit lowers it, never below zero.
                if (event.getBlockedDamage() > event.getNewDamage() || event.getNewDamage() <= 0) target.m_128405_("Resisted."+element, Math.min(5, target.m_128451_("Resisted."+element)+1)); else target.m_128405_("Resisted."+element, Math.max(0, target.m_128451_("Resisted."+element)-1)); }
        }
    }
    /**
     * Decays linearly to zero over 60 ticks, so a stored 0.5 reads as 0.25 at age 30; a memory
     * with no DamageAt returns 0.
     */
    public static float recentDamage(PathfinderMob npc, LivingEntity enemy) { var e=entry(npc,enemy,false); long age=npc.m_9236_().m_46467_()-e.m_128454_("DamageAt"); return age<60?Math.min(1F,e.m_128457_("RecentDamage")) * (1F-age/60F):0F; }
    /**
     * Runs at the lowest priority. Only NPCs within 40 blocks that target the dragon and can see
     * it record its UUID and a 220-tick window to confirm the kill.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void witnessedDeath(LivingDeathEvent event) { if (!(event.getEntity() instanceof CrimsonSkyFlameFloodDragonEntity dragon) || !(dragon.m_9236_() instanceof ServerLevel level)) return; for (var npc : level.m_6443_(PathfinderMob.class, dragon.m_20191_().m_82400_(40), e -> e instanceof CultivationNpc && e.m_5448_() == dragon && e.m_142582_(dragon))) { var p=NpcProfile.cultivationProfile(npc); p.m_128362_("WitnessedDragonDeath", dragon.m_20148_()); p.m_128356_("ConfirmKillUntil", level.m_46467_()+220); } }
    /**
     * Requires all of the following: a recorded dragon, an open window, a core tied to that
     * dragon, and line of sight to the core.
     */
    static boolean witnessedCore(PathfinderMob npc, EscapedYuanyingCoreEntity core) { var p=NpcProfile.cultivationProfile(npc); return p.m_128403_("WitnessedDragonDeath") && p.m_128454_("ConfirmKillUntil")>npc.m_9236_().m_46467_() && p.m_128342_("WitnessedDragonDeath").equals(core.originalDragon()) && npc.m_142582_(core); }
}
