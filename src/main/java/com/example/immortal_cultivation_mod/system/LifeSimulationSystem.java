/*
 * Runs a text-driven simulated life for each player on the server and keeps all of its state as
 * NBT under one key of the player's outer-system data. Action handlers read a normalized copy of
 * that compound, change it through the private helpers and write it back with save, so a change
 * persists only if save runs afterwards. A life starts at birth, which spends one stored attempt,
 * then moves forward through yearly advances and spare-point activities. While a pending event
 * sits in CurrentEvent, no further years or activities can happen until chooseEvent resolves it.
 * When the life ends, finishLife scores it into insight and a set of inheritance rewards. Claiming
 * one reward applies it to the player's real cultivation data or inventory and frees the slot for
 * the next life.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-side life simulation; one attempt is granted per in-game day, up to three stored. */
public final class LifeSimulationSystem {
    /**
     * Every key below lives inside the ROOT compound. Only the keys that copyMeta carries over
     * survive a new birth: attempts, last day, insight, upgrades, endings and retained root
     * potential. Every other key is rebuilt from scratch in generateBirth.
     */
    private static final String ROOT = "LifeSimulation";
    private static final String ATTEMPTS = "Attempts";
    private static final String LAST_ATTEMPT_DAY = "LastAttemptDay";
    private static final String INSIGHT = "Insight";
    private static final String HISTORY = "History";
    private static final String RELATIONSHIPS = "Relationships";
    private static final String FLAGS = "Flags";
    private static final String UPGRADES = "Upgrades";
    private static final String CURRENT_EVENT = "CurrentEvent";
    private static final String REWARDS = "InheritanceRewards";
    private static final String ENDINGS = "EndingCollection";
    /**
     * Upper bound on stored attempts. setAttempts and ensureDay both clamp to it, so the stored
     * count stays within 0 to 3.
     */
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Number of in-game days per granted attempt. It is the divisor in ensureDay and the base of
     * the client countdown in writeClientState.
     */
    private static final int ATTEMPT_INTERVAL_DAYS = 1;
    /**
     * Cap on the stored log. addLog drops the oldest entries past this size, and the client copy
     * is cut further to 120.
     */
    private static final int MAX_HISTORY = 240;
    /**
     * Spare actions a life gets each simulated year. advanceOneYear resets the count, and each
     * accepted activity or relationship action spends one.
     */
    private static final int YEARLY_ACTIONS = 3;
    /**
     * Proficiency added by grantSpell when the player already knows the inherited spell, in place
     * of teaching it again.
     */
    private static final int INHERITED_SPELL_PROFICIENCY = 100;
    private static final String SIMULATION_INVENTORY = "Inventory";
    private static final String DISCOVERED_SPELLS = "DiscoveredSpells";
    private static final String LEARNED_METHODS = "LearnedMethods";
    private static final String ACTIVE_METHOD = "ActiveMethod";
    private static final String QUEST_PROGRESS = "QuestProgress";
    private static final String LAST_EXPLORE_QUEST = "LastExploreQuest";
    private static final String LAST_SECT_QUEST = "LastSectQuest";

    /**
     * Name pools are indexed through pick with the life's seeded random. Reordering or resizing
     * these arrays therefore changes which names a given seed produces.
     */
    private static final String[] SURNAMES = {"林", "沈", "顾", "陆", "苏", "江", "叶", "楚", "白", "萧", "韩", "秦", "宁", "谢", "温", "柳"};
    private static final String[] MALE_NAMES = {"云川", "清玄", "长风", "景行", "知远", "怀瑾", "星河", "明渊"};
    private static final String[] FEMALE_NAMES = {"清月", "若兰", "青璃", "灵犀", "疏影", "映雪", "云舒", "婉宁"};
    /**
     * These ids are matched as exact strings. The wealth switch and the Medical and Alchemy
     * starting values in generateBirth, and seedFamilyInventory, all depend on them, so renaming
     * one silently drops its special case.
     */
    private static final String[] BIRTHPLACES = {"greenstone_village", "cloudriver_town", "northwild_farm", "redleaf_city", "whitewater_hamlet", "mistmountain_pass"};
    private static final String[] FAMILIES = {"poor_herbalists", "tenant_farmers", "village_smiths", "small_merchants", "fallen_clan", "wandering_healers"};

    /**
     * Holds only static members and is never instantiated.
     */
    private LifeSimulationSystem() {
    }

    /**
     * Runs ensureDay first, so any daily grants that are due are applied and saved before the
     * count is read back.
     */
    public static int attempts(ServerPlayer player) {
        ensureDay(player);
        return read(player).m_128451_(ATTEMPTS);
    }

    /**
     * The requested amount is clamped to 0..MAX_ATTEMPTS, so 5 stores 3 and -2 stores 0. The
     * clamped value is returned so callers can report what was actually stored. The last-attempt
     * day is also stamped with today, which makes the next daily grant count from today.
     */
    public static int setAttempts(ServerPlayer player, int amount) {
        CompoundTag life = read(player);
        int clamped = Mth.m_14045_(amount, 0, MAX_ATTEMPTS);
        life.m_128405_(ATTEMPTS, clamped);
        life.m_128356_(LAST_ATTEMPT_DAY, currentDay(player));
        save(player, life);
        return clamped;
    }

    /**
     * Because attempts() applies pending daily grants first, the delta lands on the up-to-date
     * count. For example, 2 stored plus a delta of 5 is clamped back to 3.
     */
    public static int adjustAttempts(ServerPlayer player, int delta) {
        return setAttempts(player, attempts(player) + delta);
    }

    /**
     * Grants the daily attempts owed since the last recorded day and keeps the stored count within
     * range. It reads the raw outer data rather than calling read(), because it only needs the
     * attempt fields and does not need normalizeLifeState.
     */
    public static void ensureDay(ServerPlayer player) {
        CompoundTag outer = OuterSystemData.read(player);
        // Works on a copy of the ROOT compound, so nothing is written unless a change is found and
        // the save at the end runs.
        CompoundTag life = outer.m_128469_(ROOT).m_6426_();
        long day = currentDay(player);
        boolean changed = false;
        // First visit, with no day recorded: start the clock today and guarantee at least one
        // attempt, so a fresh player can begin a life straight away.
        if (!life.m_128441_(LAST_ATTEMPT_DAY)) {
            life.m_128356_(LAST_ATTEMPT_DAY, day);
            life.m_128405_(ATTEMPTS, Math.max(1, life.m_128451_(ATTEMPTS)));
            changed = true;
        } else {
            long previous = life.m_128454_(LAST_ATTEMPT_DAY);
            // The world clock went backwards, for example after the day time was set lower. Only
            // the reference day is pulled back and no attempts are granted, so the next grant is
            // counted from the new day.
            if (day < previous) {
                life.m_128356_(LAST_ATTEMPT_DAY, day);
                changed = true;
            } else if (day - previous >= ATTEMPT_INTERVAL_DAYS) {
                // With an interval of 1, a last day of 10 and today 13 give 3 grants. One stored
                // attempt then becomes min(3, 1 + 3) = 3.
                long grants = (day - previous) / ATTEMPT_INTERVAL_DAYS;
                // The inner min caps the grant count before the long is cast to int, so a very
                // long absence cannot overflow the cast or the addition.
                life.m_128405_(ATTEMPTS, Math.min(MAX_ATTEMPTS, life.m_128451_(ATTEMPTS) + (int) Math.min(MAX_ATTEMPTS, grants)));
                // Advances the reference day by whole intervals only. If the interval were longer
                // than one day, leftover partial days would still count toward the next grant.
                life.m_128356_(LAST_ATTEMPT_DAY, previous + grants * ATTEMPT_INTERVAL_DAYS);
                changed = true;
            }
        }
        // Values written elsewhere, or older saves, may lie outside 0..MAX_ATTEMPTS, so the count
        // is clamped here and the write is flagged.
        int attempts = Mth.m_14045_(life.m_128451_(ATTEMPTS), 0, MAX_ATTEMPTS);
        if (attempts != life.m_128451_(ATTEMPTS)) {
            life.m_128405_(ATTEMPTS, attempts);
            changed = true;
        }
        // Writes back only when something changed, so read-only calls such as attempts() do not
        // rewrite the player's data every time.
        if (changed) {
            outer.m_128365_(ROOT, life);
            OuterSystemData.save(player, outer);
        }
    }

    /**
     * Single dispatcher for client requests. It does nothing unless the life simulation is the
     * equipped outer system. The whole action, including the payload after a prefix, is trimmed
     * and lower-cased first. Choice ids, reward ids, upgrade ids and relationship verbs are
     * therefore only matched in lower case.
     */
    public static void handleAction(ServerPlayer player, String rawAction) {
        if (!isActiveSystem(player) || rawAction == null) {
            return;
        }
        String action = rawAction.trim().toLowerCase(Locale.ROOT);
        if (action.equals("start")) {
            startLife(player);
        } else if (action.equals("reroll")) {
            rerollBirth(player);
        } else if (action.equals("advance")) {
            advanceYears(player, 1);
        } else if (action.equals("advance_5")) {
            // Any request above one year becomes a five-year advance, which advanceYears only
            // allows with the continuous_memory upgrade.
            advanceYears(player, 5);
        } else if (action.equals("settle")) {
            settleLife(player);
        } else if (action.startsWith("choice:")) {
            chooseEvent(player, action.substring("choice:".length()));
        } else if (action.startsWith("activity:")) {
            performActivity(player, action.substring("activity:".length()));
        } else if (action.startsWith("relationship:")) {
            relationshipAction(player, action.substring("relationship:".length()));
        } else if (action.startsWith("inherit:")) {
            claimInheritance(player, action.substring("inherit:".length()));
        } else if (action.startsWith("upgrade:")) {
            buyUpgrade(player, action.substring("upgrade:".length()));
        } else if (action.startsWith("map:")) {
            // Map actions need a live, unfinished, active life. The world map reports whether it
            // changed the state, and the life is saved only in that case. It receives a random
            // seeded from the current life state, so the same state gives the same outcome.
            CompoundTag life = read(player);
            if (life.m_128471_("Active")
                    && life.m_128471_("Alive")
                    && !life.m_128471_("Finished")
                    && LifeSimulationWorldMap.handleAction(player, life,
                            action.substring("map:".length()), yearlyRandom(life))) {
                save(player, life);
            }
        }
    }

    /**
     * Builds what the client needs to show. It sends a trimmed copy of the life plus values the
     * client cannot derive itself: the required progress and the maximum HP, qi and age of the
     * simulated realm, and the countdown to the next attempt.
     */
    public static void writeClientState(ServerPlayer player, CompoundTag result) {
        ensureDay(player);
        CompoundTag life = read(player);
        CompoundTag client = life.m_6426_();
        // The copy is cut to the latest 120 log entries. The stored history keeps up to
        // MAX_HISTORY entries because trimHistory works on the copied list.
        trimHistory(client, 120);
        client.m_128356_("CultivationProgressRequired", cultivationRequired(life.m_128451_("Realm")));
        CultivationLevels.LevelDef simulatedLevel = cultivationLevel(life.m_128451_("Realm"));
        client.m_128405_("RealmMaxHp", simulatedLevel.maxHp());
        client.m_128405_("RealmMaxQi", simulatedLevel.maxQi());
        client.m_128405_("RealmMaxAge", simulatedLevel.maxAge());
        // Days until the next attempt, floored at 0. On the day of the last grant this is 1 - 0 =
        // 1, and from the next day on it is 0.
        client.m_128356_("DaysUntilAttempt", Math.max(0L, ATTEMPT_INTERVAL_DAYS - (currentDay(player) - life.m_128454_(LAST_ATTEMPT_DAY))));
        result.m_128365_(ROOT, client);
    }

    /**
     * Starts a new life by spending one attempt. ensureDay runs first so an attempt granted today
     * can be used.
     */
    private static void startLife(ServerPlayer player) {
        ensureDay(player);
        CompoundTag previous = read(player);
        // Active stays true after death until an inheritance reward is claimed. An ended life
        // whose reward is unclaimed therefore blocks a new start just like a running one.
        if (previous.m_128451_(ATTEMPTS) <= 0 || previous.m_128471_("Active")) {
            return;
        }
        // The reduced count is computed here and written after generateBirth, because copyMeta
        // copies the old, undecremented count into the new life.
        int attempts = previous.m_128451_(ATTEMPTS) - 1;
        // Mixes the player's random stream, the high bits of the player's UUID and the game time.
        // The resulting seed is stored in the life and feeds every later yearly roll.
        long seed = player.m_217043_().m_188505_() ^ player.m_20148_().getMostSignificantBits()
                ^ player.m_284548_().m_46467_();
        CompoundTag life = generateBirth(previous, seed);
        life.m_128405_(ATTEMPTS, attempts);
        save(player, life);
        DaoGuidanceObservations.record(player, "life_started");
    }

    /**
     * A one-time birth reroll for 30 insight. It is only allowed at age 0, on a live active life,
     * and if the life has not already been rerolled. It does not spend an attempt.
     */
    private static void rerollBirth(ServerPlayer player) {
        CompoundTag current = read(player);
        if (!current.m_128471_("Active") || !current.m_128471_("Alive")
                || current.m_128451_("Age") != 0 || current.m_128471_("BirthRerolled")
                || current.m_128451_(INSIGHT) < 30) {
            return;
        }
        int insight = current.m_128451_(INSIGHT) - 30;
        int attempts = current.m_128451_(ATTEMPTS);
        // XORs the old seed with a fixed constant and the current game time. A reroll made at a
        // different tick therefore gives a different birth than a reroll of the same seed would.
        long seed = current.m_128454_("Seed") ^ 0x6A09E667F3BCC909L ^ player.m_284548_().m_46467_();
        CompoundTag rerolled = generateBirth(current, seed);
        // Insight and attempts are written back after generateBirth because copyMeta copied the
        // pre-cost insight. BirthRerolled is set last because generateBirth resets it to false.
        rerolled.m_128405_(INSIGHT, insight);
        rerolled.m_128405_(ATTEMPTS, attempts);
        rerolled.m_128379_("BirthRerolled", true);
        save(player, rerolled);
    }

    /**
     * Lets the player end a living life on purpose. A stored Name string is required, and only
     * generateBirth writes one. The manual_settlement cause is never rescued by the fate_not_end
     * upgrade in finishLife.
     */
    private static void settleLife(ServerPlayer player) {
        CompoundTag life = read(player);
        if (!life.m_128425_("Name", 8) || !life.m_128471_("Active")
                || !life.m_128471_("Alive") || life.m_128471_("Finished")) {
            return;
        }
        finishLife(player, life, "manual_settlement");
        DaoGuidanceObservations.record(player, "life_settled");
        // After scoring, any journey in progress or pending arrival is removed from the world map,
        // so the ended life is not left in a travelling state.
        CompoundTag map = life.m_128469_("WorldMap");
        map.m_128473_("ActiveJourney");
        map.m_128473_("PendingArrival");
        life.m_128365_("WorldMap", map);
        save(player, life);
    }

    /**
     * Builds a fresh life on top of the carried-over meta fields. Every draw comes from one random
     * seeded with the given seed, so the order of the calls below decides which value each field
     * gets. Inserting or moving a draw changes every later field for the same seed. SimulationId
     * and the relationship Ids use UUID.randomUUID and so differ even for the same seed.
     */
    private static CompoundTag generateBirth(CompoundTag previous, long seed) {
        CompoundTag life = copyMeta(previous);
        RandomSource random = RandomSource.m_216335_(seed);
        String gender = random.m_188499_() ? "male" : "female";
        String surname = pick(random, SURNAMES);
        String givenName = pick(random, "male".equals(gender) ? MALE_NAMES : FEMALE_NAMES);

        // Each attribute averages two draws, which pulls results toward the middle of the range
        // rather than spreading them evenly.
        int health = attribute(random);
        int mentality = attribute(random);
        int comprehension = attribute(random);
        int charisma = attribute(random);
        int luck = attribute(random);
        String family = pick(random, FAMILIES);
        // Starting wealth depends on the family. Merchants and a fallen clan start richest,
        // herbalists and tenant farmers poorest, and every other family falls in a middle band.
        long wealth = switch (family) {
            case "small_merchants" -> random.m_216339_(280, 620);
            case "fallen_clan" -> random.m_216339_(120, 360);
            case "poor_herbalists", "tenant_farmers" -> random.m_216339_(8, 70);
            default -> random.m_216339_(50, 210);
        };
        // Upgrades are read from the meta copied into life, so those bought in earlier lives apply
        // here. previous_luck adds 10 comprehension capped at 100, and family_blessing raises
        // wealth to at least 300.
        if (hasUpgrade(life, "previous_luck")) {
            comprehension = Math.min(100, comprehension + 10);
        }
        if (hasUpgrade(life, "family_blessing")) {
            wealth = Math.max(wealth, 300L);
        }

        // Active, Alive and Finished together form the life's state machine. canAdvance and canAct
        // need all three as set here, and finishLife flips Alive and Finished.
        life.m_128379_("Active", true);
        life.m_128379_("Alive", true);
        life.m_128379_("Finished", false);
        life.m_128379_("RewardClaimed", false);
        life.m_128379_("BirthRerolled", false);
        life.m_128362_("SimulationId", UUID.randomUUID());
        life.m_128356_("Seed", seed);
        life.m_128359_("Name", surname + givenName);
        life.m_128359_("Gender", gender);
        life.m_128359_("Birthplace", pick(random, BIRTHPLACES));
        life.m_128359_("Family", family);
        life.m_128359_("Father", surname + pick(random, MALE_NAMES));
        life.m_128359_("Mother", pick(random, SURNAMES) + pick(random, FEMALE_NAMES));
        // About 58% of births get a sibling, who shares the family surname.
        life.m_128379_("HasSibling", random.m_188501_() < 0.58F);
        if (life.m_128471_("HasSibling")) {
            life.m_128359_("Sibling", surname + pick(random, random.m_188499_() ? MALE_NAMES : FEMALE_NAMES));
        }
        life.m_128405_("Age", 0);
        life.m_128405_("Health", health);
        life.m_128405_("Mentality", mentality);
        life.m_128405_("Comprehension", comprehension);
        life.m_128405_("Charisma", charisma);
        life.m_128405_("Luck", luck);
        life.m_128379_("LuckRevealed", false);
        life.m_128405_("Morality", 0);
        life.m_128405_("Reputation", 0);
        life.m_128356_("Wealth", wealth);
        life.m_128405_("Realm", 0);
        life.m_128405_("HighestRealm", 0);
        life.m_128356_("CultivationProgress", 0L);
        // Marks progress as exact units rather than the older basis-point form, so
        // normalizeLifeState does not convert it a second time.
        life.m_128379_("UsesExactProgress", true);
        life.m_128405_("CultivationStability", 50);
        life.m_128405_("Combat", 5);
        // Healer families start with extra medical skill and herbalist families with alchemy,
        // while everyone else gets the base values.
        life.m_128405_("Medical", family.equals("wandering_healers") ? 25 : 5);
        life.m_128405_("Alchemy", family.equals("poor_herbalists") ? 15 : 0);
        life.m_128359_(ACTIVE_METHOD, "");
        life.m_128365_(DISCOVERED_SPELLS, new ListTag());
        life.m_128365_(LEARNED_METHODS, new ListTag());
        life.m_128365_(SIMULATION_INVENTORY, new ListTag());
        seedFamilyInventory(life, family, random);
        // Potential from 0 to 100 that stays hidden until the root test at age 10. fate_retention
        // keeps at least the best potential an earlier life reached.
        int rootPotential = random.m_188503_(101);
        if (hasUpgrade(life, "fate_retention")) {
            rootPotential = Math.max(rootPotential, life.m_128451_("RetainedRootPotential"));
        }
        life.m_128405_("SpiritualRootPotential", rootPotential);
        life.m_128359_("SpiritualRoot", "untested");
        // Lifespan grows with health. For example, health 60 gives 52 + 30 plus a random bonus
        // drawn between 8 and 24.
        life.m_128405_("MaximumLifespan", 52 + health / 2 + random.m_216339_(8, 24));
        life.m_128405_("AnnualActionPoints", YEARLY_ACTIONS);
        life.m_128359_("Occupation", "child");
        life.m_128359_("Sect", "none");
        life.m_128365_(HISTORY, new ListTag());
        // This must run after Father, Mother, HasSibling and Sibling are written, because
        // initialRelationships reads those names back from the tag.
        life.m_128365_(RELATIONSHIPS, initialRelationships(life, random));
        life.m_128365_(FLAGS, new ListTag());
        life.m_128365_(QUEST_PROGRESS, new CompoundTag());
        life.m_128473_(CURRENT_EVENT);
        life.m_128473_(REWARDS);
        LifeSimulationWorldMap.initialize(life);
        addLog(life, "life.immortal_cultivation_mod.log.birth");
        return life;
    }

    /**
     * Copies only the fields that outlive a single life into a new compound. Lists are copied so
     * the new life does not share tag objects with the old one. Missing keys read back as 0 or as
     * empty lists.
     */
    private static CompoundTag copyMeta(CompoundTag source) {
        CompoundTag result = new CompoundTag();
        result.m_128405_(ATTEMPTS, source.m_128451_(ATTEMPTS));
        result.m_128356_(LAST_ATTEMPT_DAY, source.m_128454_(LAST_ATTEMPT_DAY));
        result.m_128405_(INSIGHT, source.m_128451_(INSIGHT));
        result.m_128365_(UPGRADES, source.m_128437_(UPGRADES, 8).m_6426_());
        result.m_128365_(ENDINGS, source.m_128437_(ENDINGS, 8).m_6426_());
        result.m_128405_("RetainedRootPotential", source.m_128451_("RetainedRootPotential"));
        return result;
    }

    /**
     * Parents get random ages and high starting affinity. A sibling, if any, starts at age 0 as a
     * child. The random is the birth random, so the order of these draws is part of the seeded
     * birth sequence.
     */
    private static ListTag initialRelationships(CompoundTag life, RandomSource random) {
        ListTag list = new ListTag();
        list.add(person(life.m_128461_("Father"), "father", random.m_216339_(22, 39),
                random.m_216339_(70, 96), "steady", "family_trade"));
        list.add(person(life.m_128461_("Mother"), "mother", random.m_216339_(20, 37),
                random.m_216339_(78, 100), "kind", "family_trade"));
        if (life.m_128471_("HasSibling")) {
            list.add(person(life.m_128461_("Sibling"), "sibling", 0, random.m_216339_(58, 90),
                    random.m_188499_() ? "cheerful" : "proud", "child"));
        }
        return list;
    }

    /**
     * Builds one relationship entry with a random Id. Health is 65 plus the name's hash folded
     * into 0..30 with floorMod, which stays non-negative even for negative hashes, so health falls
     * between 65 and 95.
     */
    private static CompoundTag person(String name, String relation, int age, int affinity, String personality,
            String occupation) {
        CompoundTag person = new CompoundTag();
        person.m_128362_("Id", UUID.randomUUID());
        person.m_128359_("Name", name);
        person.m_128359_("Relation", relation);
        person.m_128405_("Age", age);
        person.m_128405_("Health", 65 + Math.floorMod(name.hashCode(), 31));
        person.m_128405_("Affinity", affinity);
        person.m_128359_("Personality", personality);
        person.m_128359_("Occupation", occupation);
        person.m_128405_("Realm", 0);
        person.m_128379_("Alive", true);
        return person;
    }

    /**
     * Advances one or five years and saves once at the end. Any request above one becomes five,
     * and five needs the continuous_memory upgrade.
     */
    private static void advanceYears(ServerPlayer player, int requestedYears) {
        CompoundTag life = read(player);
        if (!canAdvance(life)) {
            return;
        }
        int years = requestedYears <= 1 ? 1 : 5;
        if (years > 1 && !hasUpgrade(life, "continuous_memory")) {
            return;
        }
        // Stops early when a year returns true, which happens on a death, a pending choice, a
        // journey step or an important relationship change. It also stops as soon as canAdvance
        // fails, so the player sees whatever interrupted the run.
        for (int i = 0; i < years && canAdvance(life); i++) {
            if (advanceOneYear(player, life)) {
                break;
            }
        }
        save(player, life);
    }

    /**
     * Simulates one year and returns true when the player should be stopped. The ambient steps run
     * in a fixed order because they share one random and each one reads the values the previous
     * step wrote. Then a single outcome is chosen, in priority order: journey step, death,
     * despair, root test, breakthrough, then a random event or a quiet year.
     */
    private static boolean advanceOneYear(ServerPlayer player, CompoundTag life) {
        int age = life.m_128451_("Age") + 1;
        life.m_128405_("Age", age);
        life.m_128405_("AnnualActionPoints", YEARLY_ACTIONS);
        // Drawn after Age and AnnualActionPoints are updated, because both feed the seed. A given
        // year therefore gets the same random no matter how many spare actions were used before
        // it.
        RandomSource random = yearlyRandom(life);
        LifeSimulationWorldMap.advanceYear(life, random);
        applyIncomeAndExpenses(life, random);
        boolean importantRelationshipChange = updateRelationships(life, random);
        applyAging(life, random);
        applyPassiveCultivation(life, random);
        // A journey in progress takes over the year. The death, root-test and event checks below
        // are skipped for that year.
        if (LifeSimulationWorldMap.hasActiveJourney(life)) {
            LifeSimulationWorldMap.progressJourney(life);
            return true;
        }
        // Death comes from zero health or from living past the lifespan. For example, a maximum of
        // 70 means dying in the year the age reaches 71.
        if (life.m_128451_("Health") <= 0 || age > life.m_128451_("MaximumLifespan")) {
            finishLife(player, life, "natural_death");
            return true;
        }
        // A life with no mentality left has a 20% chance each year of ending from despair.
        if (life.m_128451_("Mentality") <= 0 && random.m_188501_() < 0.20F) {
            finishLife(player, life, "broken_heart");
            return true;
        }
        // The root test fires in the first year at age 10 or older and blocks further years until
        // it is chosen. resolveRootTest sets the flag, so it never fires twice.
        if (!hasFlag(life, "root_tested") && age >= 10) {
            setRootTestEvent(life);
            return true;
        }
        if (isReadyForBreakthrough(life)) {
            setBreakthroughEvent(life);
            return true;
        }
        // About half of all years try a data-driven event. If no definition qualifies, or the roll
        // fails, the year is logged as quiet.
        if (random.m_188501_() < 0.52F) {
            LifeSimulationEvents.Definition event = LifeSimulationEvents.select(player.f_8924_.m_177941_(),
                    life, random);
            if (event != null) {
                boolean requiresChoice = applyEvent(life, event);
                if (requiresChoice) {
                    return true;
                }
            } else {
                addLog(life, "life.immortal_cultivation_mod.log.quiet_year");
            }
        } else {
            addLog(life, "life.immortal_cultivation_mod.log.quiet_year");
        }
        // In a year with no other stop, a death or birth among relationships still stops a
        // multi-year advance.
        return importantRelationshipChange;
    }

    /**
     * Income is set by occupation. Without a listed occupation it is 25 from age 16 and nothing
     * before. Upkeep of 20 to 39 starts at 16. A 30-year-old merchant nets 130 - (20..39) =
     * 91..110 a year, and wealth never drops below 0.
     */
    private static void applyIncomeAndExpenses(CompoundTag life, RandomSource random) {
        String occupation = life.m_128461_("Occupation");
        long income = switch (occupation) {
            case "merchant" -> 130L;
            case "smith" -> 95L;
            case "herbalist" -> 70L;
            case "physician" -> 110L;
            case "sect_elder" -> 280L;
            case "sect_disciple" -> 55L;
            default -> life.m_128451_("Age") >= 16 ? 25L : 0L;
        };
        long expenses = life.m_128451_("Age") >= 16 ? 20L + random.m_188503_(20) : 0L;
        life.m_128356_("Wealth", Math.max(0L, life.m_128454_("Wealth") + income - expenses));
    }

    /**
     * Ages every living relation by one year, with a 22% yearly chance of losing one affinity. It
     * may also add a child. It returns true when a relation died or a child was born.
     */
    private static boolean updateRelationships(CompoundTag life, RandomSource random) {
        ListTag relationships = life.m_128437_(RELATIONSHIPS, 10);
        boolean important = false;
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.m_128728_(i);
            if (!person.m_128471_("Alive")) {
                continue;
            }
            person.m_128405_("Age", person.m_128451_("Age") + 1);
            person.m_128405_("Affinity", Mth.m_14045_(person.m_128451_("Affinity") - (random.m_188501_() < 0.22F ? 1 : 0), -100, 100));
            // Cultivator relations live longer. Past age 68, or 120 for a relation with a realm,
            // each year carries an 8% chance of death, and each death costs the life 16 mentality.
            int deathAge = person.m_128451_("Realm") > 0 ? 120 : 68;
            if (person.m_128451_("Age") > deathAge && random.m_188501_() < 0.08F) {
                person.m_128379_("Alive", false);
                life.m_128405_("Mentality", clampAttribute(life.m_128451_("Mentality") - 16));
                addLog(life, "life.immortal_cultivation_mod.log.relationship_death");
                important = true;
            }
        }
        // Children need an adult life, a living dao companion and fewer than three child entries,
        // with dead children still counted, plus an 8% roll each year.
        if (life.m_128451_("Age") >= 18 && hasLivingRelation(relationships, "dao_companion")
                && countRelations(relationships, "child") < 3 && random.m_188501_() < 0.08F) {
            // The child takes the first character of the life's name as its surname, which matches
            // generateBirth storing surname and given name joined together.
            String surname = life.m_128461_("Name").isEmpty() ? pick(random, SURNAMES)
                    : life.m_128461_("Name").substring(0, 1);
            boolean male = random.m_188499_();
            relationships.add(person(surname + pick(random, male ? MALE_NAMES : FEMALE_NAMES),
                    "child", 0, 78, random.m_188499_() ? "cheerful" : "steady", "child"));
            addLog(life, "life.immortal_cultivation_mod.log.child_birth");
            important = true;
        }
        life.m_128365_(RELATIONSHIPS, relationships);
        return important;
    }

    /**
     * Past 70% of the lifespan, health drops each year. For example, with a lifespan of 80 this
     * starts at age 57. Before that there is a 24% chance of gaining one health.
     */
    private static void applyAging(CompoundTag life, RandomSource random) {
        int age = life.m_128451_("Age");
        int maximum = Math.max(1, life.m_128451_("MaximumLifespan"));
        if (age > maximum * 0.70F) {
            life.m_128405_("Health", clampAttribute(life.m_128451_("Health") - random.m_216339_(1, 5)));
        } else if (random.m_188501_() < 0.24F) {
            life.m_128405_("Health", clampAttribute(life.m_128451_("Health") + 1));
        }
        // A child with no other occupation becomes a laborer at 16, which is the occupation that
        // the work activity can promote into a trade.
        if (age >= 16 && "child".equals(life.m_128461_("Occupation"))) {
            life.m_128359_("Occupation", "laborer");
        }
    }

    /**
     * Only lives that have passed the root test cultivate passively. The gain is in basis points
     * of the current realm requirement.
     */
    private static void applyPassiveCultivation(CompoundTag life, RandomSource random) {
        if (life.m_128451_("Realm") > 0) {
            // For example, comprehension 50 gives 190 to 269 basis points, and a sect disciple
            // gets 310 to 389. That is roughly 3% to 4% of the realm requirement each year.
            int basisPoints = 90 + life.m_128451_("Comprehension") * 2 + random.m_188503_(80);
            if ("sect_disciple".equals(life.m_128461_("Occupation"))) {
                basisPoints += 120;
            }
            addCultivationBasisPoints(life, basisPoints);
        }
    }

    /**
     * Applies the event's immediate effects, then keeps only the choices whose conditions the life
     * now meets. It returns true when it stored a pending event that needs the player's choice.
     */
    private static boolean applyEvent(CompoundTag life, LifeSimulationEvents.Definition event) {
        for (String effect : event.effects()) {
            applyEffect(life, effect);
        }
        List<LifeSimulationEvents.Choice> available = event.choices().stream()
                .filter(option -> option.available(life)).toList();
        // When no choice qualifies, the event acts as a plain log entry and the year goes on
        // without pausing.
        if (available.isEmpty()) {
            addLog(life, event.textKey());
            return false;
        }
        // Copies each choice's id, text, result key and effect strings into the life. chooseEvent
        // resolves them from this stored copy rather than from the event definition.
        CompoundTag current = new CompoundTag();
        current.m_128359_("Id", event.id().toString());
        current.m_128359_("TextKey", event.textKey());
        ListTag choices = new ListTag();
        for (LifeSimulationEvents.Choice definition : available) {
            CompoundTag choice = new CompoundTag();
            choice.m_128359_("Id", definition.id());
            choice.m_128359_("TextKey", definition.textKey());
            choice.m_128359_("ResultKey", definition.resultKey());
            choice.m_128365_("Effects", stringList(definition.effects()));
            // With danger_sense, each choice carries a 0 to 3 danger hint computed from its
            // health-loss effects.
            if (hasUpgrade(life, "danger_sense")) {
                choice.m_128405_("Danger", estimateDanger(definition.effects()));
            }
            choices.add(choice);
        }
        current.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, current);
        return true;
    }

    /**
     * Builds the fixed age-10 choice. Its effects use the root_test: prefix, which chooseEvent
     * sends to resolveRootTest instead of applyEffect.
     */
    private static void setRootTestEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "root_test");
        event.m_128359_("TextKey", "life.immortal_cultivation_mod.event.root_test");
        ListTag choices = new ListTag();
        choices.add(choice("join_sect", "life.immortal_cultivation_mod.choice.join_sect",
                "life.immortal_cultivation_mod.result.join_sect", List.of("root_test:join_sect")));
        choices.add(choice("stay_home", "life.immortal_cultivation_mod.choice.stay_home",
                "life.immortal_cultivation_mod.result.stay_home", List.of("root_test:stay_home")));
        choices.add(choice("seek_master", "life.immortal_cultivation_mod.choice.seek_master",
                "life.immortal_cultivation_mod.result.seek_master", List.of("root_test:seek_master")));
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);
    }

    /**
     * Builds the fixed breakthrough choice. The breakthrough: prefix is routed by chooseEvent to
     * resolveBreakthrough.
     */
    private static void setBreakthroughEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "breakthrough");
        event.m_128359_("TextKey", "life.immortal_cultivation_mod.event.breakthrough");
        ListTag choices = new ListTag();
        choices.add(choice("attempt", "life.immortal_cultivation_mod.choice.breakthrough_attempt",
                "life.immortal_cultivation_mod.result.breakthrough_attempt", List.of("breakthrough:attempt")));
        choices.add(choice("prepare", "life.immortal_cultivation_mod.choice.breakthrough_prepare",
                "life.immortal_cultivation_mod.result.breakthrough_prepare", List.of("breakthrough:prepare")));
        choices.add(choice("seek_help", "life.immortal_cultivation_mod.choice.breakthrough_help",
                "life.immortal_cultivation_mod.result.breakthrough_help", List.of("breakthrough:help")));
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);
    }

    private static void setSectMissionEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "sect_mission_board");
        event.m_128359_("TextKey", "life.immortal_cultivation_mod.event.sect_mission_board");
        ListTag choices = new ListTag();
        choices.add(choice("patrol", "life.immortal_cultivation_mod.choice.mission_patrol",
                "life.immortal_cultivation_mod.result.mission_patrol_accept", List.of("mission:patrol")));
        choices.add(choice("escort", "life.immortal_cultivation_mod.choice.mission_escort",
                "life.immortal_cultivation_mod.result.mission_escort_accept", List.of("mission:escort")));
        choices.add(choice("hunt", "life.immortal_cultivation_mod.choice.mission_hunt",
                "life.immortal_cultivation_mod.result.mission_hunt_accept", List.of("mission:hunt")));
        choices.add(choice("records", "life.immortal_cultivation_mod.choice.mission_records",
                "life.immortal_cultivation_mod.result.mission_records",
                List.of("reputation+2", "wealth+60", "comprehension+1")));
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);
    }

    /**
     * Replaces the pending event with the follow-up choices for a mission route. An unknown route
     * returns before writing anything, so no event stays pending because chooseEvent has already
     * removed the old one.
     */
    private static void resolveSectMission(CompoundTag life, String route) {
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "sect_mission_" + route);
        event.m_128359_("TextKey", "life.immortal_cultivation_mod.event.sect_mission_" + route);
        ListTag choices = new ListTag();

        switch (route) {
            case "patrol" -> {
                choices.add(choice("follow_tracks",
                        "life.immortal_cultivation_mod.choice.mission_follow_tracks",
                        "life.immortal_cultivation_mod.result.mission_follow_tracks",
                        List.of("health-5", "combat+8", "reputation+7", "wealth+150",
                                "item:immortal_cultivation_mod:spirit_stone:8")));
                choices.add(choice("guard_village",
                        "life.immortal_cultivation_mod.choice.mission_guard_village",
                        "life.immortal_cultivation_mod.result.mission_guard_village",
                        List.of("morality+6", "reputation+5", "wealth+90", "friend:village_friend")));
                choices.add(choice("report_tracks",
                        "life.immortal_cultivation_mod.choice.mission_report_tracks",
                        "life.immortal_cultivation_mod.result.mission_report_tracks",
                        List.of("reputation+3", "comprehension+2", "wealth+70")));
            }
            case "escort" -> {
                choices.add(choice("mountain_pass",
                        "life.immortal_cultivation_mod.choice.mission_mountain_pass",
                        "life.immortal_cultivation_mod.result.mission_mountain_pass",
                        List.of("health-8", "combat+6", "wealth+220", "reputation+6",
                                "item:immortal_cultivation_mod:medium_spirit_stone:2")));
                choices.add(choice("river_road",
                        "life.immortal_cultivation_mod.choice.mission_river_road",
                        "life.immortal_cultivation_mod.result.mission_river_road",
                        List.of("mentality-2", "wealth+150", "reputation+4",
                                "item:immortal_cultivation_mod:spirit_stone:10")));
                choices.add(choice("negotiate",
                        "life.immortal_cultivation_mod.choice.mission_negotiate",
                        "life.immortal_cultivation_mod.result.mission_negotiate",
                        List.of("charisma+4", "reputation+7", "wealth+180")));
            }
            case "hunt" -> {
                choices.add(choice("direct_hunt",
                        "life.immortal_cultivation_mod.choice.mission_direct_hunt",
                        "life.immortal_cultivation_mod.result.mission_direct_hunt",
                        List.of("health-12", "combat+12", "cultivation+500", "wealth+260",
                                "item:immortal_cultivation_mod:low_qi_recovery_pill:2")));
                choices.add(choice("set_trap",
                        "life.immortal_cultivation_mod.choice.mission_set_trap",
                        "life.immortal_cultivation_mod.result.mission_set_trap",
                        List.of("comprehension+4", "combat+6", "reputation+8", "wealth+230")));
                choices.add(choice("request_support",
                        "life.immortal_cultivation_mod.choice.mission_request_support",
                        "life.immortal_cultivation_mod.result.mission_request_support",
                        List.of("reputation+4", "wealth+120", "friend:sect_companion")));
            }
            default -> {
                return;
            }
        }
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);
    }

    private static void setExplorationEvent(CompoundTag life) {
        CompoundTag event = new CompoundTag();
        event.m_128359_("Id", "yearly_exploration");
        event.m_128359_("TextKey", "life.immortal_cultivation_mod.event.exploration_crossroads");
        ListTag choices = new ListTag();
        choices.add(choice("herb_valley",
                "life.immortal_cultivation_mod.choice.explore_herb_valley",
                "life.immortal_cultivation_mod.result.explore_herb_valley",
                List.of("health+2", "alchemy+3", "wealth+55", "item:immortal_cultivation_mod:bigu_pill:2")));
        choices.add(choice("sealed_cave",
                "life.immortal_cultivation_mod.choice.explore_sealed_cave",
                "life.immortal_cultivation_mod.result.explore_sealed_cave",
                List.of("health-9", "cultivation+600", "combat+5", "item:immortal_cultivation_mod:spirit_stone:14")));
        choices.add(choice("traveling_caravan",
                "life.immortal_cultivation_mod.choice.explore_caravan",
                "life.immortal_cultivation_mod.result.explore_caravan",
                List.of("charisma+3", "wealth+120", "friend:caravan_friend")));
        choices.add(choice("return_home",
                "life.immortal_cultivation_mod.choice.explore_return",
                "life.immortal_cultivation_mod.result.explore_return",
                List.of("mentality+3", "luck+1")));
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);
    }

    /**
     * Builds a stored choice in the same shape that applyEvent and openQuestNode produce, so
     * chooseEvent treats all of them alike.
     */
    private static CompoundTag choice(String id, String textKey, String resultKey, List<String> effects) {
        CompoundTag choice = new CompoundTag();
        choice.m_128359_("Id", id);
        choice.m_128359_("TextKey", textKey);
        choice.m_128359_("ResultKey", resultKey);
        choice.m_128365_("Effects", stringList(effects));
        return choice;
    }

    /**
     * Resolves the player's answer to the pending event. It does nothing without a live, active
     * life and a pending event, or when the id matches none of the stored choices.
     */
    private static void chooseEvent(ServerPlayer player, String choiceId) {
        CompoundTag life = read(player);
        if (!life.m_128471_("Active") || !life.m_128471_("Alive")
                || !life.m_128425_(CURRENT_EVENT, 10)) {
            return;
        }
        // Quest fields are read from a copy before the pending event is removed. The event has to
        // be removed before the effects run so that resolveSectMission, resolveBreakthrough or
        // openQuestNode can store a new one without it being wiped afterwards.
        CompoundTag event = life.m_128469_(CURRENT_EVENT).m_6426_();
        ListTag choices = event.m_128437_("Choices", 10);
        CompoundTag selected = null;
        for (int i = 0; i < choices.size(); i++) {
            CompoundTag candidate = choices.m_128728_(i);
            if (candidate.m_128461_("Id").equals(choiceId)) {
                selected = candidate;
                break;
            }
        }
        if (selected == null) {
            return;
        }
        String questId = event.m_128461_("QuestId");
        String questNode = event.m_128461_("QuestNode");
        String nextNode = selected.m_128461_("NextNode");
        life.m_128473_(CURRENT_EVENT);
        DaoGuidanceObservations.record(player, "life_choice");
        DaoGuidanceObservations.record(player, "life_event");
        // Effects run in stored order. The three special prefixes go to their resolvers and
        // everything else goes through applyEffect, so a later effect sees the values earlier ones
        // wrote.
        for (String effect : readStrings(selected.m_128437_("Effects", 8))) {
            if (effect.startsWith("breakthrough:")) {
                resolveBreakthrough(player, life, effect.substring("breakthrough:".length()));
            } else if (effect.startsWith("root_test:")) {
                resolveRootTest(life, effect.substring("root_test:".length()));
            } else if (effect.startsWith("mission:")) {
                resolveSectMission(life, effect.substring("mission:".length()));
            } else {
                applyEffect(life, effect);
            }
        }
        // A life that died during the effects gets no result entry, which keeps its death as the
        // last logged line.
        if (life.m_128471_("Alive")) {
            addLog(life, selected.m_128461_("ResultKey"));
        }
        // For quest nodes, the path is recorded even when the choice ends the quest. The next node
        // opens only if the life survived and the quest definition can still be found.
        if (!questId.isBlank()) {
            recordQuestChoice(life, questId, questNode, selected.m_128461_("Id"), nextNode);
            if (life.m_128471_("Alive") && !nextNode.isBlank()) {
                LifeSimulationQuests.Definition quest = LifeSimulationQuests.find(
                        player.f_8924_.m_177941_(), questId);
                if (quest != null) {
                    openQuestNode(life, quest, nextNode);
                }
            }
        }
        // Catches deaths from ordinary health effects. finishLife returns at once if a
        // breakthrough death already ended the life, and it may revive the life through
        // fate_not_end.
        if (life.m_128451_("Health") <= 0) {
            finishLife(player, life, "event_death");
        }
        save(player, life);
    }

    /**
     * Turns the hidden potential into a root grade and a first realm. Potential under 15 grants
     * nothing, but the flag still stops the test from recurring.
     */
    private static void resolveRootTest(CompoundTag life, String route) {
        int potential = life.m_128451_("SpiritualRootPotential");
        // For example, potential 60 is below 72 but at least 52, so the root is dual.
        String root = potential >= 90 ? "heavenly" : potential >= 72 ? "single"
                : potential >= 52 ? "dual" : potential >= 30 ? "triple"
                : potential >= 15 ? "pseudo" : "none";
        life.m_128359_("SpiritualRoot", root);
        life.m_128379_("LuckRevealed", true);
        setFlag(life, "root_tested");
        if (potential >= 15) {
            life.m_128405_("Realm", 1);
            life.m_128405_("HighestRealm", Math.max(1, life.m_128451_("HighestRealm")));
            life.m_128405_("MaximumLifespan", Math.max(life.m_128451_("MaximumLifespan"),
                    cultivationLevel(1).maxAge()));
            // Starting progress is (250 + potential x 8) basis points of realm 1's requirement.
            // For potential 60 that is 730 basis points, or 7.3%.
            life.m_128356_("CultivationProgress", cultivationRequired(1) * (250L + potential * 8L) / 10_000L);
            learnMethod(life, "basic_breathing");
            discoverCoreSpells(life, 1);
            // Joining the sect makes the life a sect disciple, which adds sect-disciple income and
            // a bonus to passive cultivation. Seeking a master gives a 5% progress boost and a
            // second method. Staying home gets only the shared benefits above.
            if ("join_sect".equals(route)) {
                life.m_128359_("Sect", "azure_cloud_sect");
                life.m_128359_("Occupation", "sect_disciple");
                life.m_128405_("Reputation", life.m_128451_("Reputation") + 5);
                addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", 12);
            } else if ("seek_master".equals(route)) {
                life.m_128359_("Occupation", "wandering_cultivator");
                addCultivationBasisPoints(life, 500);
                learnMethod(life, "clear_heart");
            }
        }
    }

    /**
     * Handles the three breakthrough routes. Preparing or seeking help sets progress just below
     * the requirement, which clears readiness and adds stability. Only the attempt route rolls for
     * success.
     */
    private static void resolveBreakthrough(ServerPlayer player, CompoundTag life, String route) {
        if ("prepare".equals(route)) {
            life.m_128356_("CultivationProgress", cultivationRequired(life.m_128451_("Realm")) * 92L / 100L);
            life.m_128405_("CultivationStability", Mth.m_14045_(life.m_128451_("CultivationStability") + 10, 0, 100));
            return;
        }
        // Help costs 150 wealth and adds 18 stability only if the life can pay. Either way
        // progress is set to 95%, so the breakthrough event comes back once passive or active
        // cultivation fills the rest.
        if ("help".equals(route)) {
            if (life.m_128454_("Wealth") >= 150L) {
                life.m_128356_("Wealth", life.m_128454_("Wealth") - 150L);
                life.m_128405_("CultivationStability", Mth.m_14045_(life.m_128451_("CultivationStability") + 18, 0, 100));
            }
            life.m_128356_("CultivationProgress", cultivationRequired(life.m_128451_("Realm")) * 95L / 100L);
            return;
        }

        // The roll is seeded from the life state, so re-sending the same answer against the same
        // state gives the same outcome.
        RandomSource random = yearlyRandom(life);
        // For example, comprehension 60, health 70, luck 50 and stability 48 give 0.18 + 0.21 +
        // 0.105 + 0.05 + 0.072 = 0.617. The result is clamped to between 12% and 92%.
        float chance = 0.18F + life.m_128451_("Comprehension") * 0.0035F + life.m_128451_("Health") * 0.0015F
                + life.m_128451_("Luck") * 0.0010F + life.m_128451_("CultivationStability") * 0.0015F;
        chance = Mth.m_14036_(chance, 0.12F, 0.92F);
        if (random.m_188501_() <= chance) {
            // Success raises the realm by one, capped at index 27. It resets progress, sets
            // stability to 48 and never lowers the lifespan, because the new realm's maximum age
            // is only applied if it is higher.
            int realm = Math.min(27, life.m_128451_("Realm") + 1);
            life.m_128405_("Realm", realm);
            life.m_128405_("HighestRealm", Math.max(realm, life.m_128451_("HighestRealm")));
            life.m_128356_("CultivationProgress", 0L);
            life.m_128405_("CultivationStability", 48);
            life.m_128405_("MaximumLifespan", Math.max(life.m_128451_("MaximumLifespan"), cultivationLevel(realm).maxAge()));
            discoverCoreSpells(life, realm);
            discoverSpell(life, random);
            ensureMethodForRealm(life, random);
            grantBreakthroughSupplies(life, realm);
            addLog(life, "life.immortal_cultivation_mod.log.breakthrough_success");
        } else {
            // Failure costs health and 8 mentality, drops progress to 62% of the requirement and
            // cuts stability by 16, but not below 5.
            int damage = random.m_216339_(12, 34);
            life.m_128405_("Health", clampAttribute(life.m_128451_("Health") - damage));
            life.m_128405_("Mentality", clampAttribute(life.m_128451_("Mentality") - 8));
            life.m_128356_("CultivationProgress", cultivationRequired(life.m_128451_("Realm")) * 62L / 100L);
            life.m_128405_("CultivationStability", Math.max(5, life.m_128451_("CultivationStability") - 16));
            addLog(life, "life.immortal_cultivation_mod.log.breakthrough_failure");
            if (life.m_128451_("Health") <= 0) {
                finishLife(player, life, "breakthrough_death");
            }
        }
    }

    /**
     * Grants one random spell the realm allows, skipping innate spells and those already known.
     * Spells with a required stage of 0 are also excluded. If nothing qualifies, nothing is
     * learned.
     */
    private static void discoverSpell(CompoundTag life, RandomSource random) {
        int realm = life.m_128451_("Realm");
        ListTag known = life.m_128437_(DISCOVERED_SPELLS, 8);
        List<ModSpells.SpellDef> eligible = ModSpells.all().stream()
                .filter(spellDef -> {
                    int required = CultivationLevels.getStageIndex(spellDef.requiredLevel());
                    return required > 0 && required <= realm
                            && !ModSpells.innateSpellIds().contains(spellDef.id())
                            && !contains(known, spellDef.id());
                })
                .toList();
        if (!eligible.isEmpty()) {
            String spell = eligible.get(random.m_188503_(eligible.size())).id();
            learnSpell(life, spell);
        }
    }

    /**
     * Grants the listed foundation spells whose required stage the realm has reached, and adds
     * regeneration once the realm reaches the index of the named stage. learnSpell ignores
     * duplicates, so repeated calls are harmless.
     */
    private static void discoverCoreSpells(CompoundTag life, int realm) {
        String[] foundation = {"qi_gathering", "wind_step", "fireball"};
        for (String spellId : foundation) {
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            if (spell != null && CultivationLevels.getStageIndex(spell.requiredLevel()) <= realm) {
                learnSpell(life, spellId);
            }
        }
        if (realm >= CultivationLevels.getStageIndex("练气中期")) {
            learnSpell(life, "regeneration");
        }
    }

    /**
     * Adds a spell id to the life's discovered list only if ModSpells knows it and it is not
     * already listed.
     */
    private static void learnSpell(CompoundTag life, String spellId) {
        if (spellId == null || spellId.isBlank() || ModSpells.get(spellId) == null) {
            return;
        }
        ListTag known = life.m_128437_(DISCOVERED_SPELLS, 8);
        if (!contains(known, spellId)) {
            known.add(StringTag.m_129297_(spellId));
            life.m_128365_(DISCOVERED_SPELLS, known);
        }
    }

    /**
     * Records a method the registry knows. It becomes the active method when there is no valid
     * active method, or when its limit stage is strictly higher, so a newly learned weaker method
     * never replaces a stronger one.
     */
    private static void learnMethod(CompoundTag life, String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) {
            return;
        }
        ListTag known = life.m_128437_(LEARNED_METHODS, 8);
        if (!contains(known, methodId)) {
            known.add(StringTag.m_129297_(methodId));
            life.m_128365_(LEARNED_METHODS, known);
        }
        String active = life.m_128461_(ACTIVE_METHOD);
        CultivationMethods.MethodDef activeMethod = CultivationMethods.get(active);
        if (activeMethod == null || CultivationLevels.getStageIndex(activeMethod.limitLevel())
                < CultivationLevels.getStageIndex(method.limitLevel())) {
            life.m_128359_(ACTIVE_METHOD, methodId);
        }
    }

    /**
     * Looks for a new method only when the active one's limit stage is below the current realm. It
     * first prefers methods suited to the simulated realm, then falls back to any method whose
     * limit reaches the realm. If neither exists, the old method stays.
     */
    private static void ensureMethodForRealm(CompoundTag life, RandomSource random) {
        int realm = life.m_128451_("Realm");
        CultivationMethods.MethodDef current = CultivationMethods.get(life.m_128461_(ACTIVE_METHOD));
        if (current == null || CultivationLevels.getStageIndex(current.limitLevel()) < realm) {
            List<CultivationMethods.MethodDef> candidates = CultivationMethods.allMethods().stream()
                    .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= realm)
                    .filter(method -> methodForSimulatedRealm(method, realm))
                    .toList();
            if (candidates.isEmpty()) {
                candidates = CultivationMethods.allMethods().stream()
                        .filter(method -> CultivationLevels.getStageIndex(method.limitLevel()) >= realm)
                        .toList();
            }
            if (!candidates.isEmpty()) {
                learnMethod(life, candidates.get(random.m_188503_(candidates.size())).id());
            }
        }
    }

    /**
     * Up to realm 6 only the two starter methods count. From 7 to 12 a method counts if its limit
     * lies in 9..15. Above 12 a method counts only if it reaches the realm.
     */
    private static boolean methodForSimulatedRealm(CultivationMethods.MethodDef method, int realm) {
        int limit = CultivationLevels.getStageIndex(method.limitLevel());
        if (realm <= 6) {
            return "basic_breathing".equals(method.id()) || "clear_heart".equals(method.id());
        }
        return realm > 12 ? limit >= realm : (limit >= 9 && limit <= 15);
    }

    /**
     * Rewards a breakthrough with stones and pills scaled by major realm, grouping three minor
     * realms into one major. For example, realm 7 gives (6 / 3) + 1 = 3, which earns 3 medium
     * stones and 2 middle pills.
     */
    private static void grantBreakthroughSupplies(CompoundTag life, int realm) {
        int major = Math.max(1, (realm - 1) / 3 + 1);
        if (major >= 5) {
            addSimulationItem(life, "immortal_cultivation_mod:high_spirit_stone", 2);
        } else if (major >= 2) {
            addSimulationItem(life, "immortal_cultivation_mod:medium_spirit_stone", 3);
        } else {
            addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", 8);
        }
        String pill = major >= 4 ? "immortal_cultivation_mod:high_qi_recovery_pill"
                : major >= 2 ? "immortal_cultivation_mod:middle_qi_recovery_pill"
                : "immortal_cultivation_mod:low_qi_recovery_pill";
        addSimulationItem(life, pill, 2);
    }

    /**
     * Spends one yearly action point on an activity. Unknown or disallowed activities set valid to
     * false and return without spending a point or saving.
     */
    private static void performActivity(ServerPlayer player, String activity) {
        CompoundTag life = read(player);
        if (!canAct(life)) {
            return;
        }
        // The seed includes the remaining action points and the log size, and both change after
        // each accepted activity. Successive activities in the same year therefore roll
        // differently.
        RandomSource random = yearlyRandom(life);
        boolean valid = true;
        switch (activity) {
            case "study" -> {
                addAttribute(life, "Comprehension", random.m_216339_(2, 6));
                addAttribute(life, "Mentality", -1);
            }
            case "exercise" -> {
                addAttribute(life, "Health", random.m_216339_(2, 6));
                life.m_128405_("Combat", life.m_128451_("Combat") + random.m_216339_(2, 5));
            }
            case "work" -> {
                // Work needs age 12. From 16, a laborer who works is promoted to a random trade,
                // which raises yearly income in applyIncomeAndExpenses.
                if (life.m_128451_("Age") < 12) {
                    valid = false;
                    break;
                }
                life.m_128356_("Wealth", life.m_128454_("Wealth") + random.m_216339_(45, 141));
                if (life.m_128451_("Age") >= 16 && "laborer".equals(life.m_128461_("Occupation"))) {
                    String[] jobs = {"herbalist", "merchant", "physician", "smith"};
                    life.m_128359_("Occupation", pick(random, jobs));
                }
            }
            case "socialize" -> {
                addAttribute(life, "Charisma", random.m_216339_(2, 5));
                addAttribute(life, "Mentality", 3);
                improveAllRelationships(life, 2);
                maybeAddFriend(life, random);
            }
            case "rest" -> {
                addAttribute(life, "Health", 6);
                addAttribute(life, "Mentality", 6);
            }
            case "family" -> {
                addAttribute(life, "Mentality", 5);
                improveAllRelationships(life, 3);
            }
            case "cultivate" -> {
                if (life.m_128451_("Realm") <= 0) {
                    valid = false;
                    break;
                }
                // For example, comprehension 50 gives 1050 to 1349 basis points, or about 10.5% to
                // 13.5% of the realm requirement, in exchange for mentality.
                int gain = 650 + life.m_128451_("Comprehension") * 8 + random.m_188503_(300);
                addCultivationBasisPoints(life, gain);
                addAttribute(life, "Mentality", -2);
                life.m_128405_("CultivationStability", Mth.m_14045_(life.m_128451_("CultivationStability") + 2, 0, 100));
            }
            case "practice" -> {
                if (life.m_128451_("Realm") <= 0) {
                    valid = false;
                    break;
                }
                life.m_128405_("Combat", life.m_128451_("Combat") + random.m_216339_(4, 10));
                addAttribute(life, "Health", -2);
            }
            // Exploration and sect missions count as valid only if a quest node was actually
            // opened. Otherwise no point is spent.
            case "explore" -> {
                valid = setRandomQuestEvent(player, life, random,
                        LifeSimulationQuests.Pool.EXPLORE);
            }
            case "sect_mission" -> {
                if ("none".equals(life.m_128461_("Sect"))) {
                    valid = false;
                    break;
                }
                valid = setRandomQuestEvent(player, life, random,
                        LifeSimulationQuests.Pool.SECT);
            }
            // Seclusion gives a larger fixed gain, 1100 plus 10 per comprehension point, but costs
            // mentality and 3 affinity with every living relation.
            case "seclusion" -> {
                if (life.m_128451_("Realm") <= 0) {
                    valid = false;
                    break;
                }
                addCultivationBasisPoints(life, 1_100 + life.m_128451_("Comprehension") * 10);
                addAttribute(life, "Mentality", -5);
                improveAllRelationships(life, -3);
            }
            default -> valid = false;
        }
        if (valid) {
            life.m_128405_("AnnualActionPoints", life.m_128451_("AnnualActionPoints") - 1);
            addLog(life, "life.immortal_cultivation_mod.activity." + activity);
            if (life.m_128451_("Health") <= 0) {
                finishLife(player, life, "activity_death");
            } else if (!life.m_128425_(CURRENT_EVENT, 10) && isReadyForBreakthrough(life)) {
                setBreakthroughEvent(life);
            }
            save(player, life);
        }
    }

    /**
     * Picks a quest from the pool and opens its start node. The last quest id chosen from the same
     * pool is passed to the selector and replaced on success. It returns false when no quest or no
     * openable start node is available.
     */
    private static boolean setRandomQuestEvent(
            ServerPlayer player, CompoundTag life, RandomSource random,
            LifeSimulationQuests.Pool pool) {
        String previousKey = pool == LifeSimulationQuests.Pool.EXPLORE
                ? LAST_EXPLORE_QUEST : LAST_SECT_QUEST;
        LifeSimulationQuests.Definition quest = LifeSimulationQuests.select(
                player.f_8924_.m_177941_(), pool, life, random,
                life.m_128461_(previousKey));
        if (quest == null) {
            return false;
        }
        if (!openQuestNode(life, quest, quest.startNode())) {
            return false;
        }
        // The pending event was just stored by openQuestNode, so getting it here returns that same
        // tag and the flag lands on the stored event.
        life.m_128469_(CURRENT_EVENT).m_128379_("RandomlyAssignedQuest", true);
        life.m_128359_(previousKey, quest.id().toString());
        return true;
    }

    /**
     * Shared by activities, chooseEvent and package callers. It stores a quest node as the pending
     * event and marks the quest as started at that node. It returns false without touching the
     * life when the node is unknown or none of its choices pass their conditions.
     */
    static boolean openQuestNode(
            CompoundTag life, LifeSimulationQuests.Definition quest, String nodeId) {
        LifeSimulationQuests.Node node = quest.node(nodeId);
        if (node == null) {
            return false;
        }
        List<LifeSimulationQuests.Choice> available = node.choices().stream()
                .filter(option -> option.available(life)).toList();
        if (available.isEmpty()) {
            return false;
        }
        CompoundTag event = new CompoundTag();
        // The event id joins quest id and node id with a colon. QuestId and QuestNode are also
        // stored separately, because chooseEvent reads those rather than parsing this id.
        event.m_128359_("Id", quest.id() + ":" + node.id());
        event.m_128359_("TextKey", node.textKey());
        event.m_128379_("QuestGraph", true);
        event.m_128359_("QuestId", quest.id().toString());
        event.m_128359_("QuestNode", node.id());
        event.m_128359_("QuestPool", quest.pool().name().toLowerCase(Locale.ROOT));
        ListTag choices = new ListTag();
        for (LifeSimulationQuests.Choice definition : available) {
            CompoundTag choice = new CompoundTag();
            choice.m_128359_("Id", definition.id());
            choice.m_128359_("TextKey", definition.textKey());
            choice.m_128359_("ResultKey", definition.resultKey());
            choice.m_128359_("NextNode", definition.nextNode());
            choice.m_128365_("Effects", stringList(definition.effects()));
            if (hasUpgrade(life, "danger_sense")) {
                choice.m_128405_("Danger", estimateDanger(definition.effects()));
            }
            choices.add(choice);
        }
        event.m_128365_("Choices", choices);
        life.m_128365_(CURRENT_EVENT, event);

        // Progress is kept per quest id. Reopening a quest keeps its earlier Path and Completed
        // flag and only updates Started and CurrentNode.
        CompoundTag progress = life.m_128469_(QUEST_PROGRESS);
        CompoundTag questState = progress.m_128469_(quest.id().toString());
        questState.m_128379_("Started", true);
        questState.m_128359_("CurrentNode", node.id());
        progress.m_128365_(quest.id().toString(), questState);
        life.m_128365_(QUEST_PROGRESS, progress);

        addLog(life, node.textKey());
        return true;
    }

    /**
     * Appends the chosen node:choice pair to the quest's path. A blank next node marks the quest
     * completed and drops CurrentNode. Otherwise CurrentNode points to the next node.
     */
    private static void recordQuestChoice(
            CompoundTag life, String questId, String nodeId, String choiceId,
            String nextNode) {
        CompoundTag progress = life.m_128469_(QUEST_PROGRESS);
        CompoundTag questState = progress.m_128469_(questId);
        ListTag path = questState.m_128437_("Path", 8);
        path.add(StringTag.m_129297_(nodeId + ":" + choiceId));
        questState.m_128365_("Path", path);
        if (nextNode.isBlank()) {
            questState.m_128379_("Completed", true);
            questState.m_128473_("CurrentNode");
        } else {
            questState.m_128359_("CurrentNode", nextNode);
        }
        progress.m_128365_(questId, questState);
        life.m_128365_(QUEST_PROGRESS, progress);
    }

    /**
     * Payload is index:verb, for example 2:gift. The index addresses the stored relationships
     * list, and only living relations can be acted on. Bad numbers, out-of-range indexes and
     * unknown verbs all return without spending an action point.
     */
    private static void relationshipAction(ServerPlayer player, String payload) {
        String[] parts = payload.split(":", 2);
        if (parts.length != 2) {
            return;
        }
        int index;
        try {
            index = Integer.parseInt(parts[0]);
        } catch (NumberFormatException ignored) {
            return;
        }
        CompoundTag life = read(player);
        if (!canAct(life)) {
            return;
        }
        ListTag relationships = life.m_128437_(RELATIONSHIPS, 10);
        if (index < 0 || index >= relationships.size()) {
            return;
        }
        CompoundTag person = relationships.m_128728_(index);
        if (!person.m_128471_("Alive")) {
            return;
        }
        switch (parts[1]) {
            case "talk" -> person.m_128405_("Affinity", Mth.m_14045_(person.m_128451_("Affinity") + 4, -100, 100));
            // A gift costs 50 wealth. Without 50 wealth the action is refused before anything
            // changes.
            case "gift" -> {
                if (life.m_128454_("Wealth") < 50L) {
                    return;
                }
                life.m_128356_("Wealth", life.m_128454_("Wealth") - 50L);
                person.m_128405_("Affinity", Mth.m_14045_(person.m_128451_("Affinity") + 9, -100, 100));
            }
            case "help" -> {
                person.m_128405_("Affinity", Mth.m_14045_(person.m_128451_("Affinity") + 7, -100, 100));
                life.m_128405_("Morality", Mth.m_14045_(life.m_128451_("Morality") + 3, -100, 100));
            }
            default -> {
                return;
            }
        }
        relationships.set(index, person);
        life.m_128365_(RELATIONSHIPS, relationships);
        // A relationship action spends one yearly point, just like an activity.
        life.m_128405_("AnnualActionPoints", life.m_128451_("AnnualActionPoints") - 1);
        addLog(life, "life.immortal_cultivation_mod.log.relationship_action");
        save(player, life);
    }

    /**
     * Ends a life: marks it dead and finished, scores it, credits insight and builds the reward
     * list. A second call on a finished life does nothing, so several death checks in one step are
     * harmless.
     */
    private static void finishLife(ServerPlayer player, CompoundTag life, String cause) {
        if (life.m_128471_("Finished")) {
            return;
        }
        boolean manualSettlement = "manual_settlement".equals(cause);
        // fate_not_end rescues the life once per life, because its used flag sits in FLAGS and
        // generateBirth clears FLAGS. It never applies to manual settlement or natural death. For
        // example, a despair death at 0 mentality revives with mentality max(1, -15) = 1 and at
        // least 12 health.
        if (!manualSettlement && !"natural_death".equals(cause)
                && hasUpgrade(life, "fate_not_end") && !hasFlag(life, "fate_not_end_used")) {
            life.m_128379_("Alive", true);
            life.m_128405_("Health", Math.max(12, life.m_128451_("Health")));
            life.m_128405_("Mentality", Math.max(1, life.m_128451_("Mentality") - 15));
            life.m_128473_(CURRENT_EVENT);
            setFlag(life, "fate_not_end_used");
            addLog(life, "life.immortal_cultivation_mod.log.fate_saved");
            return;
        }
        life.m_128379_("Alive", false);
        life.m_128379_("Finished", true);
        life.m_128359_("DeathCause", cause);
        String ending = ending(life, cause);
        life.m_128359_("Ending", ending);
        // For example, age 60, highest realm 3, wealth 1000, reputation 20 and morality 10 give
        // 1200 + 3300 + 200 + 360 + 100 = 5160. Negative reputation and morality add nothing.
        long score = Math.max(0L, life.m_128451_("Age") * 20L + life.m_128451_("HighestRealm") * 1_100L
                + life.m_128454_("Wealth") / 5L + Math.max(0, life.m_128451_("Reputation")) * 18L
                + Math.max(0, life.m_128451_("Morality")) * 10L);
        life.m_128356_("Score", score);
        // For example, a score of 5160 gives 5160 / 650 = 7, plus 8, for 15 insight. Every ended
        // life earns at least 8, and no life earns more than 160.
        int insight = Mth.m_14045_((int) (score / 650L) + 8, 8, 160);
        life.m_128405_("InsightEarned", insight);
        life.m_128405_(INSIGHT, life.m_128451_(INSIGHT) + insight);
        ListTag endings = life.m_128437_(ENDINGS, 8);
        if (!contains(endings, ending)) {
            endings.add(StringTag.m_129297_(ending));
            life.m_128365_(ENDINGS, endings);
        }
        // Keeps the best root potential any life reached, so fate_retention can raise later births
        // to at least that value.
        life.m_128405_("RetainedRootPotential", Math.max(life.m_128451_("RetainedRootPotential"),
                life.m_128451_("SpiritualRootPotential")));
        life.m_128365_(REWARDS, generateInheritanceRewards(player, life));
        life.m_128473_(CURRENT_EVENT);
        addLog(life, manualSettlement
                ? "life.immortal_cultivation_mod.log.manual_settlement"
                : "life.immortal_cultivation_mod.log.death");
    }

    /**
     * Builds the offered rewards from a random seeded by the life seed and score. The same ended
     * life therefore always offers the same percent and spell.
     */
    private static ListTag generateInheritanceRewards(ServerPlayer player, CompoundTag life) {
        RandomSource random = RandomSource.m_216335_(life.m_128454_("Seed") ^ life.m_128454_("Score")
                ^ 0xA54FF53A5F1D36F1L);
        ListTag rewards = new ListTag();

        CompoundTag progress = new CompoundTag();
        progress.m_128359_("Id", "progress");
        progress.m_128405_("Percent", random.m_216339_(2, 9));
        rewards.add(progress);

        CompoundTag spell = new CompoundTag();
        spell.m_128359_("Id", "spell");
        String spellId = eligibleRewardSpell(player, life, random);
        spell.m_128359_("Spell", spellId);
        // When no spell is eligible, the spell slot is offered as a larger material bundle under
        // the materials_bonus id instead.
        if (spellId.isBlank()) {
            spell.m_128359_("Id", "materials_bonus");
            spell.m_128405_("Bundle", 2);
        }
        rewards.add(spell);

        CompoundTag materials = new CompoundTag();
        materials.m_128359_("Id", "materials");
        materials.m_128405_("Bundle", 1);
        rewards.add(materials);

        if (hasUpgrade(life, "inheritance_expansion")) {
            CompoundTag blessing = new CompoundTag();
            blessing.m_128359_("Id", "blessing");
            blessing.m_128359_("Blessing", "fortune");
            rewards.add(blessing);
        }
        return rewards;
    }

    /**
     * Eligibility uses the player's real cultivation stage, not the simulated realm. Spells the
     * life discovered come first. If none fit, any non-innate spell with a required stage from 1
     * to the real stage qualifies, and an empty string means no spell.
     */
    private static String eligibleRewardSpell(ServerPlayer player, CompoundTag life, RandomSource random) {
        int realStage = CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
        List<String> discovered = readStrings(life.m_128437_(DISCOVERED_SPELLS, 8));
        List<String> eligible = discovered.stream().filter(id -> {
            ModSpells.SpellDef spell = ModSpells.get(id);
            return spell != null && CultivationLevels.getStageIndex(spell.requiredLevel()) <= realStage;
        }).toList();
        if (eligible.isEmpty()) {
            eligible = ModSpells.all().stream()
                    .filter(spell -> !ModSpells.innateSpellIds().contains(spell.id()))
                    .filter(spell -> {
                        int required = CultivationLevels.getStageIndex(spell.requiredLevel());
                        return required > 0 && required <= realStage;
                    })
                    .map(ModSpells.SpellDef::id)
                    .toList();
        }
        return eligible.isEmpty() ? "" : eligible.get(random.m_188503_(eligible.size()));
    }

    /**
     * Only one reward can be claimed per ended life. Claiming clears Active, which is what lets
     * startLife begin the next life.
     */
    private static void claimInheritance(ServerPlayer player, String rewardId) {
        CompoundTag life = read(player);
        if (!life.m_128471_("Finished") || life.m_128471_("RewardClaimed")) {
            return;
        }
        ListTag rewards = life.m_128437_(REWARDS, 10);
        CompoundTag selected = null;
        for (int i = 0; i < rewards.size(); i++) {
            CompoundTag reward = rewards.m_128728_(i);
            if (reward.m_128461_("Id").equals(rewardId)) {
                selected = reward;
                break;
            }
        }
        if (selected == null) {
            return;
        }
        // Reward ids must match an entry in the stored list. An unknown id returns before the
        // claim is recorded.
        switch (rewardId) {
            case "progress" -> grantProgress(player, selected.m_128451_("Percent"));
            case "spell" -> grantSpell(player, selected.m_128461_("Spell"));
            case "materials", "materials_bonus" -> grantMaterials(player, selected.m_128451_("Bundle"));
            case "blessing" -> grantBlessing(player);
            default -> {
                return;
            }
        }
        life.m_128379_("RewardClaimed", true);
        DaoGuidanceObservations.record(player, "life_finished");
        life.m_128379_("Active", false);
        save(player, life);
    }

    /**
     * Adds a percentage of the real current stage's qi requirement to real progress, with the
     * percent held to 2..8 and the total capped at the requirement. For example, a requirement of
     * 10000 at 5% gives 500.
     */
    private static void grantProgress(ServerPlayer player, int percent) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        long required = Math.max(1L, CultivationLevels.getTotalQiNeeded(data.cultivationLevel()));
        long gain = Math.max(1L, required * Mth.m_14045_(percent, 2, 8) / 100L);
        long updatedProgress = Math.min(required, data.cultivationProgress() + gain);
        // When real progress is already at the cap, the reward turns into one material bundle so
        // the claim is never empty.
        if (updatedProgress <= data.cultivationProgress()) {
            grantMaterials(player, 1);
            return;
        }
        ModAttachments.setData(player, data.withCultivationProgress(updatedProgress));
        ServerEvents.syncPlayerData(player);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.life.inheritance.progress",
                updatedProgress - data.cultivationProgress()), false);
    }

    /**
     * An unknown spell id, including the empty one, becomes a two-bundle material reward. A spell
     * the player already knows gains proficiency instead. The message reports the actual
     * difference read back from the updated data.
     */
    private static void grantSpell(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null) {
            grantMaterials(player, 2);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(spellId)) {
            int previous = data.spellProficiency(spellId);
            ModAttachments.CultivationData updated = data.withAddedSpellProficiency(
                    spellId, INHERITED_SPELL_PROFICIENCY);
            ModAttachments.setData(player, updated);
            ServerEvents.syncPlayerData(player);
            player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.life.inheritance.proficiency",
                    spell.name(),
                    updated.spellProficiency(spellId) - previous), false);
            return;
        }
        // The known list is copied into a mutable list, extended and then stored as an immutable
        // copy in the new data.
        ArrayList<String> known = new ArrayList<>(data.knownSpells());
        known.add(spellId);
        ModAttachments.setData(player, data.withKnownSpells(List.copyOf(known)));
        ServerEvents.syncPlayerData(player);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.life.inheritance.spell",
                spell.name()), false);
    }

    /**
     * Stone tier and count follow the player's real realm. For example, bundle 2 at realm 0 gives
     * 12 + 12 = 24 spirit stones, and bundle 1 at realm 5 gives 4 high spirit stones.
     */
    private static void grantMaterials(ServerPlayer player, int bundle) {
        int realm = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        Item item;
        int count;
        if (realm >= 5) {
            item = ModItems.HIGH_SPIRIT_STONE.get();
            count = 2 + bundle * 2;
        } else if (realm >= 2) {
            item = ModItems.MEDIUM_SPIRIT_STONE.get();
            count = 4 + bundle * 3;
        } else {
            item = ModItems.SPIRIT_STONE.get();
            count = 12 + bundle * 6;
        }
        ItemStack stack = new ItemStack(item, count);
        // The message uses the saved name and count, because adding the stack to the inventory can
        // shrink it. Whatever does not fit is dropped at the player.
        Component itemName = stack.m_41786_().m_6881_();
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.life.inheritance.materials", itemName, count), false);
    }

    /**
     * Stores an expiry one in-game day, 24000 ticks, past the current game time in the player's
     * persistent data, and shows the message on the action bar.
     */
    private static void grantBlessing(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128356_("LifeSimulationBlessingUntil", player.m_284548_().m_46467_() + 24_000L);
        player.m_5661_(Component.m_237115_(
                "message.immortal_cultivation_mod.life.blessing"), true);
    }

    /**
     * Spends insight on a permanent upgrade. Unknown ids cost -1 and are refused, as are upgrades
     * already owned or ones the player cannot afford. Upgrades carry over to later lives through
     * copyMeta.
     */
    private static void buyUpgrade(ServerPlayer player, String id) {
        int cost = switch (id) {
            case "danger_sense" -> 40;
            case "previous_luck" -> 60;
            case "family_blessing" -> 50;
            case "continuous_memory" -> 80;
            case "inheritance_expansion" -> 100;
            case "fate_not_end" -> 120;
            case "fate_retention" -> 140;
            default -> -1;
        };
        CompoundTag life = read(player);
        if (cost < 0 || life.m_128451_(INSIGHT) < cost || hasUpgrade(life, id)) {
            return;
        }
        life.m_128405_(INSIGHT, life.m_128451_(INSIGHT) - cost);
        ListTag upgrades = life.m_128437_(UPGRADES, 8);
        upgrades.add(StringTag.m_129297_(id));
        life.m_128365_(UPGRADES, upgrades);
        save(player, life);
    }

    /**
     * Evaluates one condition string used by event and quest choices. A blank condition is always
     * true, and an unrecognised form is false. Because the condition is lower-cased, flag,
     * occupation and sect values only match stored values written in lower case.
     */
    static boolean matchesCondition(CompoundTag life, String rawCondition) {
        if (rawCondition == null || rawCondition.isBlank()) {
            return true;
        }
        String condition = rawCondition.trim().toLowerCase(Locale.ROOT);
        if (condition.equals("alive")) {
            return life.m_128471_("Alive");
        }
        if (condition.equals("spiritual_root")) {
            return life.m_128451_("Realm") > 0;
        }
        if (condition.startsWith("flag:")) {
            return hasFlag(life, condition.substring("flag:".length()));
        }
        if (condition.startsWith("!flag:")) {
            return !hasFlag(life, condition.substring("!flag:".length()));
        }
        if (condition.startsWith("occupation:")) {
            return life.m_128461_("Occupation").equals(condition.substring("occupation:".length()));
        }
        if (condition.startsWith("sect:")) {
            return life.m_128461_("Sect").equals(condition.substring("sect:".length()));
        }
        String operator = null;
        // Two-character operators are tried before their one-character prefixes. In age>=16, the
        // >= is found first, so the remainder never becomes the unparseable =16.
        for (String candidate : new String[]{">=", "<=", ">", "<", "="}) {
            int at = condition.indexOf(candidate);
            // Requiring a position above 0 means an operator with no field in front of it is
            // skipped. A value that does not parse makes the condition false.
            if (at > 0) {
                operator = candidate;
                String field = condition.substring(0, at);
                int expected;
                try {
                    expected = Integer.parseInt(condition.substring(at + candidate.length()));
                } catch (NumberFormatException ignored) {
                    return false;
                }
                // Unlisted fields, wealth among them, read as 0 in comparisons.
                int actual = numericField(life, field);
                return switch (operator) {
                    case ">=" -> actual >= expected;
                    case "<=" -> actual <= expected;
                    case ">" -> actual > expected;
                    case "<" -> actual < expected;
                    default -> actual == expected;
                };
            }
        }
        return false;
    }

    private static int numericField(CompoundTag life, String field) {
        return switch (field) {
            case "age" -> life.m_128451_("Age");
            case "health" -> life.m_128451_("Health");
            case "mentality" -> life.m_128451_("Mentality");
            case "comprehension" -> life.m_128451_("Comprehension");
            case "charisma" -> life.m_128451_("Charisma");
            case "luck" -> life.m_128451_("Luck");
            case "morality" -> life.m_128451_("Morality");
            case "reputation" -> life.m_128451_("Reputation");
            case "realm" -> life.m_128451_("Realm");
            case "medical" -> life.m_128451_("Medical");
            case "combat" -> life.m_128451_("Combat");
            default -> 0;
        };
    }

    /**
     * Applies one effect string to the life. The world map gets the first chance to claim it, then
     * the named prefixes are checked, then signed numeric fields. Strings matching none of these
     * are ignored.
     */
    static void applyEffect(CompoundTag life, String rawEffect) {
        if (rawEffect == null || rawEffect.isBlank()) {
            return;
        }
        String effect = rawEffect.trim();
        if (LifeSimulationWorldMap.applyEventEffect(life, effect)) {
            return;
        }
        if (effect.startsWith("set_flag:")) {
            setFlag(life, effect.substring("set_flag:".length()));
            return;
        }
        if (effect.startsWith("reveal_luck")) {
            life.m_128379_("LuckRevealed", true);
            return;
        }
        if (effect.startsWith("occupation:")) {
            life.m_128359_("Occupation", effect.substring("occupation:".length()));
            return;
        }
        if (effect.startsWith("sect:")) {
            life.m_128359_("Sect", effect.substring("sect:".length()));
            return;
        }
        if (effect.startsWith("friend:")) {
            addGeneratedRelationship(life, effect.substring("friend:".length()));
            return;
        }
        if (effect.startsWith("spell:")) {
            learnSpell(life, effect.substring("spell:".length()));
            return;
        }
        if (effect.startsWith("method:")) {
            learnMethod(life, effect.substring("method:".length()));
            return;
        }
        if (effect.startsWith("item:")) {
            String payload = effect.substring("item:".length());
            // Splits at the last colon so that namespaced ids work. For example,
            // item:immortal_cultivation_mod:spirit_stone:8 adds 8 of
            // immortal_cultivation_mod:spirit_stone. A bad count is skipped.
            int separator = payload.lastIndexOf(':');
            if (separator > 0) {
                try {
                    addSimulationItem(life, payload.substring(0, separator),
                            Integer.parseInt(payload.substring(separator + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
            return;
        }
        String[] fields = {"health", "mentality", "comprehension", "charisma", "luck", "morality",
                "reputation", "wealth", "cultivation", "medical", "alchemy", "combat", "lifespan"};
        for (String field : fields) {
            // The rest after the field name is parsed as a signed integer. For example, health-5
            // applies -5 and wealth+60 applies +60. A text such as health+x is ignored.
            if (effect.toLowerCase(Locale.ROOT).startsWith(field)) {
                String deltaText = effect.substring(field.length());
                int delta;
                try {
                    delta = Integer.parseInt(deltaText);
                } catch (NumberFormatException ignored) {
                    return;
                }
                applyNumericEffect(life, field, delta);
                return;
            }
        }
    }

    /**
     * Sums only health- effects. For example, health-12 gives 12, which maps to danger 2. Totals
     * of 15 or more give 3 and any smaller loss gives 1.
     */
    private static int estimateDanger(List<String> effects) {
        int healthLoss = 0;
        for (String effect : effects) {
            if (effect.startsWith("health-")) {
                try {
                    healthLoss += Integer.parseInt(effect.substring("health-".length()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (healthLoss >= 15) {
            return 3;
        }
        if (healthLoss >= 7) {
            return 2;
        }
        return healthLoss > 0 ? 1 : 0;
    }

    /**
     * Each field keeps its own range. Attributes go through addAttribute, morality stays within
     * -100..100, skills, reputation and wealth stay at or above 0, and cultivation goes through
     * basis points.
     */
    private static void applyNumericEffect(CompoundTag life, String field, int delta) {
        switch (field) {
            case "health" -> addAttribute(life, "Health", delta);
            case "mentality" -> addAttribute(life, "Mentality", delta);
            case "comprehension" -> addAttribute(life, "Comprehension", delta);
            case "charisma" -> addAttribute(life, "Charisma", delta);
            case "luck" -> addAttribute(life, "Luck", delta);
            case "morality" -> life.m_128405_("Morality", Mth.m_14045_(life.m_128451_("Morality") + delta, -100, 100));
            case "reputation" -> life.m_128405_("Reputation", Math.max(0, life.m_128451_("Reputation") + delta));
            case "wealth" -> life.m_128356_("Wealth", Math.max(0L, life.m_128454_("Wealth") + delta));
            case "cultivation" -> addCultivationBasisPoints(life, delta);
            case "medical" -> life.m_128405_("Medical", Math.max(0, life.m_128451_("Medical") + delta));
            case "alchemy" -> life.m_128405_("Alchemy", Math.max(0, life.m_128451_("Alchemy") + delta));
            case "combat" -> life.m_128405_("Combat", Math.max(0, life.m_128451_("Combat") + delta));
            // Lifespan never drops below age + 1, so a negative lifespan effect alone cannot end
            // the life this year.
            case "lifespan" -> life.m_128405_("MaximumLifespan", Math.max(life.m_128451_("Age") + 1,
                    life.m_128451_("MaximumLifespan") + delta));
            default -> {
            }
        }
    }

    /**
     * Socialising has a 28% chance of adding a friend close to the life's age, starting at 45
     * affinity.
     */
    private static void maybeAddFriend(CompoundTag life, RandomSource random) {
        if (random.m_188501_() >= 0.28F) {
            return;
        }
        String gender = random.m_188499_() ? "male" : "female";
        String name = pick(random, SURNAMES) + pick(random, "male".equals(gender) ? MALE_NAMES : FEMALE_NAMES);
        ListTag relationships = life.m_128437_(RELATIONSHIPS, 10);
        relationships.add(person(name, "friend", life.m_128451_("Age") + random.m_216339_(-2, 3), 45,
                random.m_188499_() ? "cheerful" : "steady", "traveler"));
        life.m_128365_(RELATIONSHIPS, relationships);
    }

    /**
     * Friends granted by effects use the life-derived random. They are named from the male pool,
     * are at least 8 years old and start at 38 affinity.
     */
    private static void addGeneratedRelationship(CompoundTag life, String relation) {
        RandomSource random = yearlyRandom(life);
        String name = pick(random, SURNAMES) + pick(random, MALE_NAMES);
        ListTag relationships = life.m_128437_(RELATIONSHIPS, 10);
        relationships.add(person(name, relation, Math.max(8, life.m_128451_("Age") + random.m_216339_(-4, 8)),
                38, "mysterious", "cultivator"));
        life.m_128365_(RELATIONSHIPS, relationships);
    }

    /**
     * Changes affinity for living relations only, clamped to -100..100. A negative amount lowers
     * it, as seclusion does.
     */
    private static void improveAllRelationships(CompoundTag life, int amount) {
        ListTag relationships = life.m_128437_(RELATIONSHIPS, 10);
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.m_128728_(i);
            if (person.m_128471_("Alive")) {
                person.m_128405_("Affinity", Mth.m_14045_(person.m_128451_("Affinity") + amount, -100, 100));
            }
        }
        life.m_128365_(RELATIONSHIPS, relationships);
    }

    private static boolean hasLivingRelation(ListTag relationships, String relation) {
        for (int i = 0; i < relationships.size(); i++) {
            CompoundTag person = relationships.m_128728_(i);
            if (person.m_128471_("Alive") && relation.equals(person.m_128461_("Relation"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts entries with the given relation whether alive or dead, which is what the child limit
     * in updateRelationships uses.
     */
    private static int countRelations(ListTag relationships, String relation) {
        int count = 0;
        for (int i = 0; i < relationships.size(); i++) {
            if (relation.equals(relationships.m_128728_(i).m_128461_("Relation"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks one ending in fixed priority. A breakthrough death wins over everything, then a
     * demonic path, high realm, fame, wealth and old age. For example, a realm-10 life with 9000
     * wealth is a renowned cultivator, not a merchant lord.
     */
    private static String ending(CompoundTag life, String cause) {
        if ("breakthrough_death".equals(cause)) {
            return "failed_breakthrough";
        }
        if (life.m_128451_("Morality") <= -70) {
            return "demonic_lord";
        }
        if (life.m_128451_("HighestRealm") >= 10) {
            return "renowned_cultivator";
        }
        if (life.m_128451_("Reputation") >= 80) {
            return "world_famous";
        }
        if (life.m_128454_("Wealth") >= 8_000L) {
            return "merchant_lord";
        }
        if (life.m_128451_("Age") >= life.m_128451_("MaximumLifespan") - 2) {
            return "peaceful_old_age";
        }
        return life.m_128451_("HighestRealm") > 0 ? "wandering_cultivator" : "ordinary_life";
    }

    /**
     * Clamps the index into the level list, so out-of-range realms fall back to the first or last
     * level instead of failing.
     */
    private static CultivationLevels.LevelDef cultivationLevel(int realmIndex) {
        List<String> levels = CultivationLevels.allLevels();
        int safeIndex = Mth.m_14045_(realmIndex, 0, levels.size() - 1);
        return CultivationLevels.getLevelDef(levels.get(safeIndex));
    }

    /**
     * The floor of 1 keeps every later percentage of the requirement and every progress cap above
     * zero.
     */
    private static long cultivationRequired(int realmIndex) {
        return Math.max(1L, cultivationLevel(realmIndex).qiNeeded());
    }

    /**
     * The final level can never be ready, and progress has to have reached the full requirement.
     * addCultivationBasisPoints caps progress at exactly that requirement.
     */
    private static boolean isReadyForBreakthrough(CompoundTag life) {
        int realm = life.m_128451_("Realm");
        return realm > 0 && realm < CultivationLevels.allLevels().size() - 1
                && life.m_128454_("CultivationProgress") >= cultivationRequired(realm);
    }

    // basisPoints are ten-thousandths of the current realm's required progress.
    private static void addCultivationBasisPoints(CompoundTag life, int basisPoints) {
        if (life.m_128451_("Realm") <= 0 || basisPoints == 0) {
            return;
        }
        long required = cultivationRequired(life.m_128451_("Realm"));
        // For example, a requirement of 20000 with 500 basis points gives 1000. Any non-zero input
        // moves progress by at least 1, and the result stays within 0..required.
        long magnitude = Math.max(1L, required * Math.abs((long) basisPoints) / 10_000L);
        long delta = basisPoints < 0 ? -magnitude : magnitude;
        life.m_128356_("CultivationProgress", Math.max(0L, Math.min(required,
                life.m_128454_("CultivationProgress") + delta)));
    }

    /**
     * Every family starts with some bread plus trade goods tied to its background. Draws come from
     * the birth random, so this call's position within generateBirth affects the later draws.
     */
    private static void seedFamilyInventory(CompoundTag life, String family, RandomSource random) {
        addSimulationItem(life, "minecraft:bread", 2 + random.m_188503_(4));
        switch (family) {
            case "poor_herbalists" -> {
                addSimulationItem(life, "minecraft:wheat", 8 + random.m_188503_(9));
                addSimulationItem(life, "immortal_cultivation_mod:bigu_pill", 2);
            }
            case "tenant_farmers" -> {
                addSimulationItem(life, "minecraft:wheat", 16 + random.m_188503_(17));
                addSimulationItem(life, "immortal_cultivation_mod:nuomi_seed", 4);
            }
            case "village_smiths" -> {
                addSimulationItem(life, "minecraft:iron_ingot", 4 + random.m_188503_(5));
                addSimulationItem(life, "minecraft:copper_ingot", 6 + random.m_188503_(7));
            }
            case "small_merchants" -> addSimulationItem(life, "immortal_cultivation_mod:copper_coin", 24);
            case "fallen_clan" -> {
                addSimulationItem(life, "immortal_cultivation_mod:spirit_stone", 3);
                addSimulationItem(life, "immortal_cultivation_mod:low_qi_recovery_pill", 1);
            }
            case "wandering_healers" -> {
                addSimulationItem(life, "minecraft:honey_bottle", 3);
                addSimulationItem(life, "immortal_cultivation_mod:low_qi_recovery_pill", 2);
            }
            default -> {
            }
        }
    }

    /**
     * Merges into an existing entry with the same id, capping the merged count at 999999, or
     * appends a new entry. Blank ids and non-positive amounts are ignored.
     */
    static void addSimulationItem(CompoundTag life, String itemId, int amount) {
        if (itemId == null || itemId.isBlank() || amount <= 0) {
            return;
        }
        ListTag inventory = life.m_128437_(SIMULATION_INVENTORY, 10);
        for (int i = 0; i < inventory.size(); i++) {
            CompoundTag entry = inventory.m_128728_(i);
            if (itemId.equals(entry.m_128461_("Id"))) {
                entry.m_128405_("Count", Math.min(999_999, entry.m_128451_("Count") + amount));
                inventory.set(i, entry);
                life.m_128365_(SIMULATION_INVENTORY, inventory);
                return;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Id", itemId);
        entry.m_128405_("Count", amount);
        inventory.add(entry);
        life.m_128365_(SIMULATION_INVENTORY, inventory);
    }

    /**
     * Brings older or partial saves up to the current layout on every read, so the code that
     * follows can assume the lists, the active method and the quest progress exist.
     */
    private static void normalizeLifeState(CompoundTag life) {
        if (!life.m_128425_(SIMULATION_INVENTORY, 9)) {
            life.m_128365_(SIMULATION_INVENTORY, new ListTag());
        }
        if (!life.m_128425_(DISCOVERED_SPELLS, 9)) {
            life.m_128365_(DISCOVERED_SPELLS, new ListTag());
        }
        if (!life.m_128425_(LEARNED_METHODS, 9)) {
            life.m_128365_(LEARNED_METHODS, new ListTag());
        }
        if (!life.m_128425_(ACTIVE_METHOD, 8)) {
            life.m_128359_(ACTIVE_METHOD, "");
        }
        if (!life.m_128425_(QUEST_PROGRESS, 10)) {
            life.m_128365_(QUEST_PROGRESS, new CompoundTag());
        }
        // Older active lives stored progress as basis points. For example, 5000 with a requirement
        // of 20000 becomes 10000. The flag then stops the conversion from running again.
        if (life.m_128471_("Active") && !life.m_128471_("UsesExactProgress")) {
            long legacy = Math.max(0L, life.m_128454_("CultivationProgress"));
            long required = cultivationRequired(life.m_128451_("Realm"));
            life.m_128356_("CultivationProgress", Math.min(required, required * legacy / 10_000L));
            life.m_128379_("UsesExactProgress", true);
        }
        // A cultivating life with no active method gets the starter method and its core spells.
        if (life.m_128451_("Realm") > 0 && life.m_128461_(ACTIVE_METHOD).isBlank()) {
            learnMethod(life, "basic_breathing");
            discoverCoreSpells(life, life.m_128451_("Realm"));
        }
        if (life.m_128471_("Active")) {
            LifeSimulationWorldMap.normalize(life);
        }
    }

    /**
     * Years can only pass for a live, active, unfinished life with no pending choice and no
     * world-map block.
     */
    private static boolean canAdvance(CompoundTag life) {
        return life.m_128471_("Active") && life.m_128471_("Alive") && !life.m_128471_("Finished")
                && !life.m_128425_(CURRENT_EVENT, 10)
                && !LifeSimulationWorldMap.blocksYearAdvance(life);
    }

    /**
     * Actions need everything that advancing a year needs, plus no world-map block on activities
     * and at least one spare point.
     */
    private static boolean canAct(CompoundTag life) {
        return canAdvance(life) && !LifeSimulationWorldMap.blocksActivities(life)
                && life.m_128451_("AnnualActionPoints") > 0;
    }

    private static boolean isActiveSystem(ServerPlayer player) {
        return OuterSystemData.equipped(player).isPresent()
                && OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION;
    }

    /**
     * Returns a normalized copy. Changes made to it persist only through save.
     */
    private static CompoundTag read(ServerPlayer player) {
        CompoundTag life = OuterSystemData.read(player).m_128469_(ROOT).m_6426_();
        normalizeLifeState(life);
        return life;
    }

    /**
     * Re-reads the outer data before writing, so other keys that systems store there are kept.
     */
    private static void save(ServerPlayer player, CompoundTag life) {
        CompoundTag outer = OuterSystemData.read(player);
        outer.m_128365_(ROOT, life);
        OuterSystemData.save(player, outer);
    }

    /**
     * Uses the overworld's time of day, divided into 24000-tick days, so changing the time of day
     * moves the day count. ensureDay handles it going backwards.
     */
    private static long currentDay(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46468_() / 24_000L;
    }

    /**
     * Mixes the life seed with age, log size and spare points. Any logged step or spent point
     * changes the seed, while identical states reproduce the same random.
     */
    private static RandomSource yearlyRandom(CompoundTag life) {
        long seed = life.m_128454_("Seed") ^ ((long) life.m_128451_("Age") << 32)
                ^ life.m_128437_("History", 10).size() * -7_046_029_254_386_353_131L
                ^ life.m_128451_("AnnualActionPoints") * -4_417_276_706_812_531_889L;
        return RandomSource.m_216335_(seed);
    }

    private static int attribute(RandomSource random) {
        return Mth.m_14045_((random.m_216339_(31, 91) + random.m_216339_(31, 91)) / 2, 1, 100);
    }

    private static int clampAttribute(int value) {
        return Mth.m_14045_(value, 0, 100);
    }

    /**
     * Health and mentality may reach 0, which the death checks use. Other attributes stay between
     * 1 and 100. For example, comprehension 3 with -5 ends at 1.
     */
    private static void addAttribute(CompoundTag life, String key, int amount) {
        int minimum = "Health".equals(key) || "Mentality".equals(key) ? 0 : 1;
        life.m_128405_(key, clampAttribute(life.m_128451_(key) + amount));
        life.m_128405_(key, Mth.m_14045_(life.m_128451_(key), minimum, 100));
    }

    /**
     * Each entry records the age at the time of logging. Once the log passes MAX_HISTORY, the
     * oldest entries are removed first.
     */
    static void addLog(CompoundTag life, String translationKey) {
        ListTag history = life.m_128437_(HISTORY, 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("Age", life.m_128451_("Age"));
        entry.m_128359_("Key", translationKey);
        history.add(entry);
        while (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        life.m_128365_(HISTORY, history);
    }

    /**
     * Trims a copied list, so the history stored in the life is left untouched.
     */
    private static void trimHistory(CompoundTag life, int maximum) {
        ListTag history = life.m_128437_(HISTORY, 10).m_6426_();
        while (history.size() > maximum) {
            history.remove(0);
        }
        life.m_128365_(HISTORY, history);
    }

    /**
     * Adds a flag at most once. Flags are reset at every birth.
     */
    private static void setFlag(CompoundTag life, String flag) {
        ListTag flags = life.m_128437_(FLAGS, 8);
        if (!contains(flags, flag)) {
            flags.add(StringTag.m_129297_(flag));
            life.m_128365_(FLAGS, flags);
        }
    }

    private static boolean hasFlag(CompoundTag life, String flag) {
        return contains(life.m_128437_(FLAGS, 8), flag);
    }

    private static boolean hasUpgrade(CompoundTag life, String upgrade) {
        return contains(life.m_128437_(UPGRADES, 8), upgrade);
    }

    /**
     * Compares string entries of a list. Entries that are not strings read as empty strings and so
     * match only an empty value.
     */
    private static boolean contains(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.m_128778_(i))) {
                return true;
            }
        }
        return false;
    }

    private static ListTag stringList(List<String> values) {
        ListTag result = new ListTag();
        for (String value : values) {
            result.add(StringTag.m_129297_(value));
        }
        return result;
    }

    private static List<String> readStrings(ListTag values) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            result.add(values.m_128778_(i));
        }
        return result;
    }

    /**
     * Picks a uniformly random element. Every array passed here is non-empty.
     */
    private static <T> T pick(RandomSource random, T[] values) {
        return values[random.m_188503_(values.length)];
    }
}
