/*
 * Stores each NPC's cultivation state as one compound in the entity's persistent data and works on
 * it through static helpers for generation, qi and thoughts, commands, combat sides, inventory and
 * the interaction screens. ensure rolls the compound once per archetype from a UUID-seeded random.
 * Every other helper reads or clamps fields of that same compound, so all state lives there and
 * not in fields. Per-player relations, bonds and quests sit in a nested Relations compound keyed
 * by player UUID and are created on first read. Screen button presses arrive in handleAction,
 * change the profile and answer with a fresh clientData tag. tickCultivation expires interaction
 * locks, ends spars and drives follow and stay orders.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.network.NpcScreenPayloads;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The NPC's cultivation profile, kept as one compound in the entity's persistent data: identity,
 * realm, qi, spirit roots, method, spells, inventory, relations with players and command state.
 */
public final class NpcProfile {
    /**
     * Key of the profile compound inside the entity's persistent data; save and load copy the
     * compound under this same key.
     */
    public static final String TAG = "CultivationProfile";
    /**
     * Profiles whose stored Version is below this are rolled again by ensure, so raising it
     * rerolls realm, qi, roots, method and spells for every NPC on next ensure. Name, identity and
     * personality survive because ensure only fills them when absent.
     */
    static final int VERSION = 1;
    /**
     * Fixed slot count: inventory always returns this many stacks, and writeInventory ignores list
     * positions at or beyond it.
     */
    static final int INVENTORY_SIZE = 27;
    /**
     * Persistent-data key holding the UUID of the NPC that spawned an effect entity; effectOwner
     * follows it and isOrphanedNpcEffect compares it against the live owner.
     */
    private static final String OWNER_TAG = "NpcEffectOwner";
    /**
     * Lifetime of a screen session in game-time ticks; openInteraction, HEARTBEAT and each handled
     * action push InteractingUntil this far past the current time.
     */
    private static final int INTERACTION_TIMEOUT = 200;
    /**
     * Maximum length of a spar in game-time ticks; tickSparring ends it once SparUntil is behind
     * the current time.
     */
    private static final int SPAR_TICKS = 2400;
    /**
     * Base element roots; rollRoots draws one to four distinct entries from a shuffled copy of
     * this list.
     */
    private static final List<String> ELEMENTS = List.of("金", "木", "水", "火", "土");
    /**
     * Rarer roots; with a one-in-ten chance one of these replaces the first rolled root, which is
     * the root methodFor reads.
     */
    private static final List<String> VARIANT_ELEMENTS = List.of("雷", "风", "冰", "阴", "阳");
    private static final List<String> PERSONALITIES = List.of("cautious", "calm", "kind", "proud", "aggressive", "cowardly");
    private static final List<String> MORTAL_IDENTITIES = List.of("villager", "farmer", "merchant", "hunter");
    /**
     * Identities for non-mortal archetypes; "wanted" and any identity containing "demonic" make
     * the NPC hostile in shouldAttackPlayer and split it from other NPCs in areCombatAllies.
     */
    private static final List<String> CULTIVATOR_IDENTITIES = List.of("wandering_cultivator", "sword_cultivator",
            "saber_cultivator", "body_cultivator", "artifact_cultivator", "talisman_cultivator", "demonic_cultivator",
            "corpse_cultivator", "wanted");
    /**
     * Pool every non-mortal NPC draws spells from; its members need 40 trust for a player to learn
     * them in learnFromNpc.
     */
    private static final List<String> BASIC_SPELLS = List.of("fireball", "ignite_flare", "wind_blade", "sliding_water",
            "smoke_art", "lingzhi_bullet", "dingshen", "regeneration", "qi_gathering", "yinlei_jue", "yufeng_jue", "cleanse");
    /**
     * Added to the pool for zhuji and jindan archetypes; learning one of these from an NPC needs
     * 60 trust.
     */
    private static final List<String> ZHUJI_SPELLS = List.of("dielang_shield", "jinmang_chuansha", "lingbeng", "wind_step",
            "zhenshan_palm", "light_beam_attack");
    /**
     * Added only for the jindan archetype; learning one of these needs 80 trust.
     */
    private static final List<String> JINDAN_SPELLS = List.of("wulei_zhengfa", "jinhuo_xinliao", "suigui_xingyun",
            "liuguang_jianying");
    /**
     * Surname pool; family() takes the NPC's own surname from the first character of its Name,
     * which ensure builds from one of these.
     */
    private static final String[] SURNAMES = {"李", "王", "张", "刘", "陈", "杨", "赵", "黄", "周", "吴", "韩", "林", "萧", "叶", "苏", "云"};
    private static final String[] GIVEN_NAMES = {"立", "明", "清", "远", "风", "云", "玄", "青", "若", "霜", "雪", "寒", "子墨",
            "长生", "无忌", "紫烟", "月华", "天行", "星河", "凌霄"};

    /**
     * Static helper holder; no instances are created.
     */
    private NpcProfile() {
    }

    // ---- storage ----

    public static CompoundTag cultivationProfile(Entity npc) {
        // Returns the live compound, created when absent, so callers can write into it and the
        // change is kept in the entity's persistent data.
        CompoundTag data = npc.getPersistentData();
        if (!data.m_128441_(TAG)) data.m_128365_(TAG, new CompoundTag());
        return data.m_128469_(TAG);
    }

    public static void save(Entity npc, CompoundTag tag) {
        // A copy is written so later edits to the live profile do not reach the saved tag.
        tag.m_128365_(TAG, cultivationProfile(npc).m_6426_());
    }

    public static void load(Entity npc, CompoundTag tag) {
        // Only replaces the profile when the saved tag has one; a tag without it leaves the
        // current persistent data as it is. The copy keeps the loaded tag and the entity's profile
        // separate.
        if (tag.m_128441_(TAG)) npc.getPersistentData().m_128365_(TAG, tag.m_128469_(TAG).m_6426_());
    }

    /**
     * Entities that are not CultivationNpc are treated as mortal, which blocks spells, sparring,
     * teaching and weapon equipping for them.
     */
    private static String archetypeOf(Entity npc) {
        return npc instanceof CultivationNpc cultivation ? cultivation.npcArchetype() : "fanren";
    }

    /** Rolls the profile once, seeded by the UUID, so the same NPC always gets the same identity. */
    public static void ensure(PathfinderMob npc, String archetype) {
        // The compound is fetched before the side check, so the empty profile exists even when
        // nothing is rolled.
        CompoundTag profile = cultivationProfile(npc);
        if (npc.m_9236_().f_46443_) return;
        // Rerolls when the profile is older than VERSION or was rolled for another archetype; a
        // fresh profile has Version 0 and an empty Archetype, so it always enters this branch.
        if (profile.m_128451_("Version") < VERSION || !archetype.equals(profile.m_128461_("Archetype"))) {
            // The seed mixes both UUID halves and then XORs in the archetype hash, since addition
            // binds tighter than XOR; the same NPC and archetype always give the same sequence,
            // and a changed archetype gives a different one.
            Random random = new Random(npc.m_20148_().getMostSignificantBits() * 31L + npc.m_20148_().getLeastSignificantBits()
                    ^ archetype.hashCode());
            boolean mortal = "fanren".equals(archetype);
            profile.m_128359_("Archetype", archetype);
            // Name is kept across rerolls once set, so an NPC changing archetype keeps its name.
            if (!profile.m_128441_("Name")) {
                profile.m_128359_("Name", SURNAMES[random.nextInt(SURNAMES.length)] + GIVEN_NAMES[random.nextInt(GIVEN_NAMES.length)]);
            }
            String skin = npc instanceof CultivationNpc cultivation ? cultivation.getNpcSkinId() : "";
            // The entity's current skin id is kept when the catalog knows it; only unknown or
            // empty ids get a random skin from the mortal or cultivator list.
            if (!NpcSkinCatalog.contains(skin)) {
                List<NpcSkinCatalog.Skin> skins = mortal ? NpcSkinCatalog.MORTAL_SKINS : NpcSkinCatalog.CULTIVATOR_SKINS;
                skin = skins.get(random.nextInt(skins.size())).texture();
            }
            profile.m_128359_("Skin", skin);
            // Gender follows the chosen skin's catalog entry, falling back to male for skins not
            // in the catalog.
            profile.m_128359_("Gender", genderOf(skin));
            profile.m_128359_("BodyType", "");
            if (!profile.m_128441_("Identity")) {
                List<String> identities = mortal ? MORTAL_IDENTITIES : CULTIVATOR_IDENTITIES;
                profile.m_128359_("Identity", identities.get(random.nextInt(identities.size())));
            }
            if (!profile.m_128441_("Personality"))
                profile.m_128359_("Personality", PERSONALITIES.get(random.nextInt(PERSONALITIES.size())));
            // Realm and every value derived from it below are rolled again on each reroll, unlike
            // name, identity and personality.
            String realm = initialRealm(archetype, random);
            profile.m_128359_("Realm", realm);
            CultivationLevels.LevelDef def = CultivationLevels.getLevelDef(realm);
            profile.m_128405_("MaxQi", def.maxQi());
            profile.m_128405_("Qi", def.maxQi());
            // Thought capacity grows by 40 per realm index: an index of 2 gives 20 + 80 = 100, and
            // the NPC starts full.
            int maxThoughts = 20 + CultivationLevels.getRealmIndex(realm) * 40;
            profile.m_128405_("MaxThoughts", maxThoughts);
            profile.m_128405_("Thoughts", maxThoughts);
            // Age is 16 plus a random value below the smaller of the level's maxAge and 60 + 60
            // per realm index, less 16. For index 1 and maxAge 200: min(200, 120) - 16 = 104, so
            // ages 16 to 119. If that bound would be below 1 it is raised to 1, giving exactly 16.
            profile.m_128405_("Age", 16 + random.nextInt(Math.max(1, Math.min(def.maxAge(), 60 + CultivationLevels.getRealmIndex(realm) * 60) - 16)));
            // Starts partway toward the next breakthrough, anywhere below 60% of the qi the realm
            // needs, so NPCs of the same realm are not all at zero progress.
            profile.m_128356_("CultivationProgress", (long) (CultivationLevels.getTotalQiNeeded(realm) * random.nextDouble() * 0.6D));
            // Mortals get no roots and therefore an empty Method, which makes
            // autonomousProgressPerSecond scale by 0.8 if they ever have a realm.
            List<String> roots = mortal ? List.of() : rollRoots(random);
            profile.m_128365_("SpiritRoots", strings(roots));
            profile.m_128359_("Method", mortal ? "" : methodFor(roots));
            profile.m_128365_("Spells", strings(rollSpells(archetype, roots, random)));
            // Reputation is uniform in -100 to 100 inclusive.
            profile.m_128405_("Reputation", random.nextInt(201) - 100);
            // Version is written last, after every rolled field, so a profile that reached this
            // point is complete.
            profile.m_128405_("Version", VERSION);
            // The rolled skin is pushed to the entity only when it differs, avoiding a needless
            // set.
            if (npc instanceof CultivationNpc cultivation && !skin.equals(cultivation.getNpcSkinId())) cultivation.setNpcSkinId(skin);
        }
        // Runs on every call, not just rerolls: an entity whose skin id was cleared gets the
        // profile's skin back when the catalog knows it.
        if (npc instanceof CultivationNpc cultivation && cultivation.getNpcSkinId().isEmpty()
                && NpcSkinCatalog.contains(profile.m_128461_("Skin"))) {
            cultivation.setNpcSkinId(profile.m_128461_("Skin"));
        }
        // Pill stock is handled on every call, after the profile is complete, so it can read the
        // rolled realm and identity.
        NpcPillStock.ensure(npc, profile, archetype);
    }

    /** A hotelkeeper is a mortal merchant wearing the hotelkeeper skin. */
    public static void ensureHotelkeeper(HotelNpcEntity npc) {
        // ensure runs first so the base profile exists; the fields below then override its rolled
        // identity, personality and skin.
        ensure(npc, npc.npcArchetype());
        CompoundTag profile = cultivationProfile(npc);
        // The Hotelkeeper flag makes the override one-shot, so later calls leave any changes made
        // afterwards alone.
        if (profile.m_128471_("Hotelkeeper")) return;
        profile.m_128379_("Hotelkeeper", true);
        profile.m_128359_("Identity", "hotelkeeper");
        profile.m_128359_("Personality", "kind");
        profile.m_128359_("Skin", "hotelkeeper");
        profile.m_128359_("Gender", genderOf("hotelkeeper"));
        npc.setNpcSkinId("hotelkeeper");
    }

    /**
     * Maps the three cultivator archetypes to their realm name; every other archetype, including
     * fanren, starts at the mortal realm.
     */
    private static String initialRealm(String archetype, Random random) {
        String realm = switch (archetype) {
            case "lianqi" -> "练气";
            case "zhuji" -> "筑基";
            case "jindan" -> "金丹";
            default -> null;
        };
        if (realm == null) return CultivationLevels.MORTAL;
        CultivationLevels.RealmDef def = CultivationLevels.getRealm(realm);
        List<String> levels = new ArrayList<>(def.levels());
        // Levels beginning with this prefix are dropped so an NPC never spawns at that in-between
        // level; the rest are equally likely.
        levels.removeIf(level -> level.startsWith("半步"));
        return levels.get(random.nextInt(levels.size()));
    }

    private static List<String> rollRoots(Random random) {
        List<String> pool = new ArrayList<>(ELEMENTS);
        java.util.Collections.shuffle(pool, random);
        // One to four roots; fewer roots are rarer and cultivate faster.
        int roll = random.nextInt(100);
        // Roll thresholds give 1 root 5%, 2 roots 20%, 3 roots 40% and 4 roots 35%; the roots are
        // the first count entries of the shuffled pool, so they are distinct.
        int count = roll < 5 ? 1 : roll < 25 ? 2 : roll < 65 ? 3 : 4;
        List<String> roots = new ArrayList<>(pool.subList(0, count));
        // The variant replaces the first root, so it also decides the method.
        if (random.nextInt(10) == 0) roots.set(0, VARIANT_ELEMENTS.get(random.nextInt(VARIANT_ELEMENTS.size())));
        return roots;
    }

    /**
     * Only the first root chooses the method; an empty list or any root without a case gets
     * changqing_jue.
     */
    private static String methodFor(List<String> roots) {
        String first = roots.isEmpty() ? "" : roots.get(0);
        return switch (first) {
            case "火" -> "fentian_life_renewal";
            case "阴" -> "jiuyou_lianshi_jue";
            case "风" -> "xuanyue_suifeng_jue";
            case "水", "冰" -> "hanlan_ningyuan_jing";
            case "金", "土", "阳" -> "dari_bati_jue";
            default -> "changqing_jue";
        };
    }

    /**
     * Spell count is 2 or 3, plus 2 for zhuji, plus 4 for jindan. Root spells are added first and
     * are kept even when they already exceed the count; the shuffled pool then fills up to the
     * count without duplicates.
     */
    private static List<String> rollSpells(String archetype, List<String> roots, Random random) {
        List<String> spells = new ArrayList<>();
        // Mortals get an empty list; any archetype other than the three cultivator ones still
        // draws from the basic pool alone.
        if ("fanren".equals(archetype)) return spells;
        List<String> pool = new ArrayList<>(BASIC_SPELLS);
        int count = 2 + random.nextInt(2);
        if ("zhuji".equals(archetype) || "jindan".equals(archetype)) {
            pool.addAll(ZHUJI_SPELLS);
            count += 2;
        }
        if ("jindan".equals(archetype)) {
            pool.addAll(JINDAN_SPELLS);
            count += 2;
        }
        // Roots grant a matching spell up front, so a fire-rooted NPC always knows fireball
        // regardless of the shuffle.
        if (roots.contains("火")) spells.add("fireball");
        if (roots.contains("雷")) spells.add("yinlei_jue");
        if (roots.contains("风")) spells.add("wind_blade");
        if (roots.contains("水")) spells.add("sliding_water");
        java.util.Collections.shuffle(pool, random);
        for (String spell : pool) {
            // The size check comes before adding, so the loop stops as soon as the count is
            // reached or surpassed by root spells.
            if (spells.size() >= count) break;
            if (!spells.contains(spell)) spells.add(spell);
        }
        return spells;
    }

    /**
     * Linear search over the catalog; unknown skins, including the empty string, fall back to
     * male.
     */
    private static String genderOf(String skin) {
        for (NpcSkinCatalog.Skin entry : NpcSkinCatalog.ALL_SKINS) {
            if (entry.texture().equals(skin)) return entry.gender();
        }
        return NpcSkinCatalog.MALE;
    }

    /**
     * Wraps each string in a string tag in list order; readStrings gives them back in the same
     * order.
     */
    private static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.m_129297_(value));
        return list;
    }

    private static List<String> readStrings(CompoundTag tag, String key) {
        // Requests the list with element type 8, NBT's string type, and copies each entry into a
        // mutable list the caller may edit and write back.
        ListTag list = tag.m_128437_(key, 8);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.m_128778_(i));
        return values;
    }

    // ---- identity ----

    public static String identity(Entity npc, String archetype) {
        // The archetype argument is not consulted; the stored identity may be empty for a profile
        // that ensure has not filled.
        return cultivationProfile(npc).m_128461_("Identity");
    }

    public static String personality(Entity npc, String archetype) {
        String personality = cultivationProfile(npc).m_128461_("Personality");
        // An empty personality reads as cautious, so greetings and chase speed have a value before
        // ensure has run.
        return personality.isEmpty() ? "cautious" : personality;
    }

    /**
     * Trims, lowercases, and turns spaces and hyphens into underscores before matching aliases:
     * "Rogue Cultivator" becomes rogue_cultivator and then wandering_cultivator. Names without an
     * alias pass through normalized; null gives an empty string.
     */
    public static String normalizeIdentity(String identity) {
        if (identity == null) return "";
        String normalized = identity.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_').replace('-', '_');
        return switch (normalized) {
            case "loose_cultivator", "rogue_cultivator", "sanxiu" -> "wandering_cultivator";
            case "sword" -> "sword_cultivator";
            case "saber" -> "saber_cultivator";
            default -> normalized;
        };
    }

    /** A wanted order for this NPC: its name, skin and realm, with a spirit-stone bounty tripling per realm. */
    public static ItemStack createWantedOrder(PathfinderMob npc) {
        // Uses the profile's realm and name and the entity's current skin id, so the order shows
        // the NPC as it is now.
        String archetype = archetypeOf(npc);
        String skin = npc instanceof CultivationNpc cultivation ? cultivation.getNpcSkinId() : "";
        String realm = realm(npc, archetype);
        // Bounty triples per realm index above 1: index 0 or 1 gives 10, index 2 gives 30, index 3
        // gives 90.
        int bounty = 10 * (int) Math.pow(3, Math.max(0, CultivationLevels.getRealmIndex(realm) - 1));
        return com.example.immortal_cultivation_mod.item.WantedOrderItem.create(cultivationProfile(npc).m_128461_("Name"),
                skin, realm, "immortal_cultivation_mod:spirit_stone", bounty);
    }

    public static boolean isTalismanCultivator(Entity npc) {
        // Compares the stored identity exactly, so aliases that normalizeIdentity would map are
        // not recognized here.
        return "talisman_cultivator".equals(identity(npc, archetypeOf(npc)));
    }

    /**
     * Tries the entity's own skin, then an archetype default (fanren_npc for mortals, otherwise
     * the archetype name with 1 appended, such as zhuji1), then zhuji1; the result is null only
     * when the catalog has none of these.
     */
    public static ResourceLocation skinTexture(Entity npc, String archetype) {
        String skin = npc instanceof CultivationNpc cultivation ? cultivation.getNpcSkinId() : "";
        ResourceLocation texture = NpcSkinCatalog.texture(skin);
        if (texture != null) return texture;
        ResourceLocation fallback = NpcSkinCatalog.texture("fanren".equals(archetype) ? "fanren_npc" : archetype + "1");
        return fallback != null ? fallback : NpcSkinCatalog.texture("zhuji1");
    }

    // ---- realm and resources ----

    public static String realm(Entity npc, String archetype) {
        // An empty stored realm reads as mortal, matching what ensure gives the fanren archetype.
        String realm = cultivationProfile(npc).m_128461_("Realm");
        return realm.isEmpty() ? CultivationLevels.MORTAL : realm;
    }

    public static int qi(Entity npc, String archetype) {
        // Negative stored values read as zero.
        return Math.max(0, cultivationProfile(npc).m_128451_("Qi"));
    }

    public static int maxQi(Entity npc, String archetype) {
        return Math.max(0, cultivationProfile(npc).m_128451_("MaxQi"));
    }

    /**
     * A non-positive cost always succeeds and changes nothing; otherwise qi is only taken when the
     * full amount is available, never partially.
     */
    public static boolean spendQi(Entity npc, String archetype, int amount) {
        if (amount <= 0) return true;
        CompoundTag profile = cultivationProfile(npc);
        int qi = profile.m_128451_("Qi");
        if (qi < amount) return false;
        profile.m_128405_("Qi", qi - amount);
        return true;
    }

    /**
     * The sum is done in long so a large amount cannot overflow past the cap; the result never
     * exceeds MaxQi. A stored qi above MaxQi is pulled down to it.
     */
    public static void restoreQi(Entity npc, String archetype, int amount) {
        if (amount <= 0) return;
        CompoundTag profile = cultivationProfile(npc);
        profile.m_128405_("Qi", (int) Math.min(profile.m_128451_("MaxQi"), (long) profile.m_128451_("Qi") + amount));
    }

    /**
     * Unlike spendQi, draining takes whatever is there and floors at zero.
     */
    public static void drainQi(Entity npc, String archetype, int amount) {
        if (amount <= 0) return;
        CompoundTag profile = cultivationProfile(npc);
        profile.m_128405_("Qi", Math.max(0, profile.m_128451_("Qi") - amount));
    }

    public static int thoughts(Entity npc, String archetype) {
        return Math.max(0, cultivationProfile(npc).m_128451_("Thoughts"));
    }

    public static int maxThoughts(Entity npc, String archetype) {
        return Math.max(0, cultivationProfile(npc).m_128451_("MaxThoughts"));
    }

    /**
     * Accepts positive or negative deltas and clamps to 0 through MaxThoughts, summing in long to
     * avoid int overflow: 90 thoughts of a 100 maximum plus 25 gives 100.
     */
    public static void adjustThoughts(Entity npc, String archetype, int delta) {
        CompoundTag profile = cultivationProfile(npc);
        int value = (int) Math.max(0, Math.min(profile.m_128451_("MaxThoughts"), (long) profile.m_128451_("Thoughts") + delta));
        profile.m_128405_("Thoughts", value);
    }

    public static long cultivationProgress(Entity npc, String archetype) {
        return Math.max(0L, cultivationProfile(npc).m_128454_("CultivationProgress"));
    }

    /**
     * Capped at the total qi the current realm needs, so progress can fill the bar but never carry
     * over into the next realm.
     */
    public static void restoreCultivationProgress(Entity npc, String archetype, long amount) {
        if (amount <= 0) return;
        CompoundTag profile = cultivationProfile(npc);
        long needed = CultivationLevels.getTotalQiNeeded(realm(npc, archetype));
        profile.m_128356_("CultivationProgress", Math.min(needed, cultivationProgress(npc, archetype) + amount));
    }

    /**
     * Returns an unmodifiable copy; changing roots means writing the SpiritRoots list in the
     * profile.
     */
    public static List<String> spiritRootIds(Entity npc, String archetype) {
        return List.copyOf(readStrings(cultivationProfile(npc), "SpiritRoots"));
    }

    public static String methodId(Entity npc, String archetype) {
        return cultivationProfile(npc).m_128461_("Method");
    }

    /**
     * Unmodifiable copy in stored order; learnFromNpc and clientData index the same stored order.
     */
    public static List<String> learnedSpellIds(Entity npc, String archetype) {
        return List.copyOf(readStrings(cultivationProfile(npc), "Spells"));
    }

    /**
     * A null id is known by no one.
     */
    public static boolean knowsSpell(Entity npc, String archetype, String spellId) {
        return spellId != null && learnedSpellIds(npc, archetype).contains(spellId);
    }

    /**
     * Reads, appends and writes the whole list back only when the spell is new, so a duplicate
     * call leaves the profile unchanged.
     */
    private static void learnSpell(Entity npc, String spellId) {
        CompoundTag profile = cultivationProfile(npc);
        List<String> spells = readStrings(profile, "Spells");
        if (!spells.contains(spellId)) {
            spells.add(spellId);
            profile.m_128365_("Spells", strings(spells));
        }
    }

    /**
     * Progress per second: 0.4 at 练气, rising by half of that per realm, scaled by spirit roots
     * (one root doubles it, four roots take 30% off) and by a matching method.
     */
    public static double autonomousProgressPerSecond(CompoundTag profile) {
        // Reads the stored compound directly, so callers can pass a profile without the entity.
        String realm = profile.m_128461_("Realm");
        if (CultivationLevels.isMortal(realm)) return 0.0D;
        // Roots of other counts, including zero, fall to the 0.5 default.
        int roots = profile.m_128437_("SpiritRoots", 8).size();
        double rootFactor = switch (roots) {
            case 1 -> 2.0D;
            case 2 -> 1.5D;
            case 3 -> 1.0D;
            case 4 -> 0.7D;
            default -> 0.5D;
        };
        // Realm index 1 gives 0.4, index 2 gives 0.6, index 3 gives 0.8. Example: index 2 with two
        // roots and a method gives 0.6 × 1.5 × 1.0 = 0.9 per second.
        double base = 0.4D * (1.0D + (CultivationLevels.getRealmIndex(realm) - 1) * 0.5D);
        double method = profile.m_128461_("Method").isEmpty() ? 0.8D : 1.0D;
        // Rounded to three decimals so the rate shows and compares as a stable value.
        return Math.round(base * rootFactor * method * 1000.0D) / 1000.0D;
    }

    /** Moves the NPC one level up when it is still at the realm the attempt started from. */
    public static boolean completeAutonomousBreakthrough(PathfinderMob npc, String realm) {
        CompoundTag profile = cultivationProfile(npc);
        String next = CultivationLevels.getNextStage(realm);
        // Refuses when there is no next stage or when the stored realm has already moved on, so a
        // second completion for the same attempt does nothing.
        if (next == null || !realm.equals(profile.m_128461_("Realm"))) return false;
        CultivationLevels.LevelDef before = CultivationLevels.getLevelDef(realm);
        CultivationLevels.LevelDef after = CultivationLevels.getLevelDef(next);
        profile.m_128359_("Realm", next);
        // Progress restarts at zero in the new level, and qi is kept but capped at the new MaxQi.
        profile.m_128356_("CultivationProgress", 0L);
        profile.m_128405_("MaxQi", after.maxQi());
        profile.m_128405_("Qi", Math.min(after.maxQi(), profile.m_128451_("Qi")));
        int maxThoughts = 20 + CultivationLevels.getRealmIndex(next) * 40;
        // MaxThoughts only grows; a value already above the new realm's formula is kept.
        profile.m_128405_("MaxThoughts", Math.max(maxThoughts, profile.m_128451_("MaxThoughts")));
        var health = npc.m_21051_(Attributes.f_22276_);
        if (health != null && before.maxHp() > 0) {
            // The health attribute is rescaled by the ratio of the two levels' maxHp: a value of
            // 30 going from maxHp 20 to 40 becomes 60. A before maxHp of zero skips this, avoiding
            // a division by zero.
            health.m_22100_(health.m_22115_() * after.maxHp() / (double) before.maxHp());
        }
        // Heal runs after the attribute change so it uses the new maximum.
        npc.m_5634_(npc.m_21233_());
        return true;
    }

    // ---- ticking ----

    public static void tickCultivation(PathfinderMob npc, String archetype) {
        if (npc.m_9236_().f_46443_) return;
        CompoundTag profile = cultivationProfile(npc);
        long now = npc.m_9236_().m_46467_();
        // A lock whose deadline has passed is cleared here, so a player who closed the screen
        // without END frees the NPC after INTERACTION_TIMEOUT.
        if (profile.m_128403_("InteractingPlayer") && profile.m_128454_("InteractingUntil") < now) {
            profile.m_128473_("InteractingPlayer");
        }
        // Sparring is checked before commands and before the interaction lock, so a finished spar
        // is cleared in the same tick.
        tickSparring(npc, profile, now);
        tickCommands(npc, profile);
        // While a player holds the screen, navigation is stopped every tick and the NPC turns
        // toward that player if they are loaded.
        if (profile.m_128403_("InteractingPlayer")) {
            npc.m_21573_().m_26573_();
            Player player = npc.m_9236_().m_46003_(profile.m_128342_("InteractingPlayer"));
            if (player != null) npc.m_21391_(player, 30.0F, 30.0F);
        }
        // Cultivation progress itself advances last, after the lock and commands for this tick are
        // settled.
        NpcCultivation.tick(npc);
    }

    private static void tickCommands(PathfinderMob npc, CompoundTag profile) {
        // Commands wait while the NPC has a target and run only when the tick counter is a
        // multiple of 10, so pathing is refreshed twice a second rather than every tick.
        if (npc.m_5448_() != null || npc.f_19797_ % 10 != 0) return;
        // Following takes priority over a stay order; TOGGLE_FOLLOW also clears StayHere when it
        // starts following.
        if (profile.m_128403_("FollowingPlayer")) {
            Player leader = npc.m_9236_().m_46003_(profile.m_128342_("FollowingPlayer"));
            // A missing or dead leader leaves the NPC where it is without dropping the follow
            // order, so it resumes when the leader returns.
            if (leader == null || !leader.m_6084_()) return;
            double distance = npc.m_20280_(leader);
            // Distances are squared: beyond 48 blocks the NPC teleports to the leader, beyond 3
            // blocks it paths at speed 1.1, and within 3 blocks it stops.
            if (distance > 48.0D * 48.0D) {
                npc.m_6021_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_());
            } else if (distance > 9.0D) {
                npc.m_21573_().m_26519_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_(), 1.1D);
            } else {
                npc.m_21573_().m_26573_();
            }
        } else if (profile.m_128471_("StayHere")) {
            double x = profile.m_128459_("StayX"), y = profile.m_128459_("StayY"), z = profile.m_128459_("StayZ");
            // 2.25 is 1.5 blocks squared; inside that radius the NPC is left alone so it does not
            // keep re-pathing around the stay point.
            if (npc.m_20275_(x, y, z) > 2.25D) npc.m_21573_().m_26519_(x, y, z, 1.0D);
        }
    }

    private static void tickSparring(PathfinderMob npc, CompoundTag profile, long now) {
        // Nothing happens unless a partner is stored.
        if (!profile.m_128403_("SparPartner")) return;
        Player partner = npc.m_9236_().m_46003_(profile.m_128342_("SparPartner"));
        // A spar ends when the partner is gone or dead, the timer ran out, they are more than 48
        // blocks apart, or either side is at or below 30% of maximum health.
        boolean over = partner == null || !partner.m_6084_() || profile.m_128454_("SparUntil") < now
                || npc.m_20280_(partner) > 48.0D * 48.0D
                || npc.m_21223_() <= npc.m_21233_() * 0.3F || partner.m_21223_() <= partner.m_21233_() * 0.3F;
        if (!over) return;
        // The spar is cleared before rewards, so the reward runs once per spar.
        endSpar(npc, profile);
        if (partner instanceof ServerPlayer player) {
            // Every ending grants +5 friendship and +2 trust, whether the spar ended by timeout,
            // distance or health.
            adjustRelation(profile, player.m_20148_(), "Friendship", 5);
            adjustRelation(profile, player.m_20148_(), "Trust", 2);
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "npc.immortal_cultivation_mod.spar.end", npc.m_5446_()), false);
        }
    }

    private static void endSpar(PathfinderMob npc, CompoundTag profile) {
        // The partner id is captured before removal so the target can be compared afterwards.
        UUID partner = profile.m_128403_("SparPartner") ? profile.m_128342_("SparPartner") : null;
        profile.m_128473_("SparPartner");
        profile.m_128473_("SparUntil");
        // The target is only cleared when it is the sparring partner, leaving a fight with someone
        // else intact.
        if (partner != null && npc.m_5448_() != null && partner.equals(npc.m_5448_().m_20148_())) npc.m_6710_(null);
    }

    // ---- interaction state ----

    public static boolean isInteracting(Entity npc) {
        // Only CultivationNpc entities can be locked; any other entity reads as free.
        if (!(npc instanceof CultivationNpc)) return false;
        CompoundTag profile = cultivationProfile(npc);
        // The deadline is inclusive: the NPC is still busy on the exact tick of InteractingUntil.
        return profile.m_128403_("InteractingPlayer")
                && profile.m_128454_("InteractingUntil") >= npc.m_9236_().m_46467_();
    }

    public static boolean isSparring(Entity npc) {
        if (!(npc instanceof CultivationNpc)) return false;
        CompoundTag profile = cultivationProfile(npc);
        return profile.m_128403_("SparPartner") && profile.m_128454_("SparUntil") >= npc.m_9236_().m_46467_();
    }

    /**
     * False for null entities or when the spar has expired, so an expired spar no longer counts
     * before tickSparring clears it.
     */
    public static boolean isSparPair(Entity npc, Entity other) {
        if (npc == null || other == null || !isSparring(npc)) return false;
        return cultivationProfile(npc).m_128342_("SparPartner").equals(other.m_20148_());
    }

    /** The NPC this player is sparring with, searched within 48 blocks. */
    public static PathfinderMob sparPartner(Player player) {
        // Searches a box grown by 48 blocks, matching the distance at which tickSparring ends a
        // spar; the first live match is returned, or null.
        AABB box = player.m_20191_().m_82400_(48.0D);
        return player.m_9236_().m_6443_(PathfinderMob.class, box,
                mob -> mob instanceof CultivationNpc && mob.m_6084_() && isSparPair(mob, player))
                .stream().findFirst().orElse(null);
    }

    // ---- relations ----

    private static CompoundTag relation(CompoundTag profile, UUID player) {
        // Creates both the Relations compound and the player's entry when missing, so any read
        // through here leaves an empty entry behind; missing stats then read as zero.
        if (!profile.m_128441_("Relations")) profile.m_128365_("Relations", new CompoundTag());
        CompoundTag relations = profile.m_128469_("Relations");
        String key = player.toString();
        if (!relations.m_128441_(key)) relations.m_128365_(key, new CompoundTag());
        return relations.m_128469_(key);
    }

    private static int relationValue(CompoundTag profile, UUID player, String stat) {
        return relation(profile, player).m_128451_(stat);
    }

    private static void adjustRelation(CompoundTag profile, UUID player, String stat, int delta) {
        CompoundTag relation = relation(profile, player);
        // Stats are clamped to -100 through 100: 98 friendship plus 5 is stored as 100.
        relation.m_128405_(stat, Math.max(-100, Math.min(100, relation.m_128451_(stat) + delta)));
    }

    /** Attacks a player it hates, one it is sparring with, or any player when it is a wanted or demonic cultivator. */
    public static boolean shouldAttackPlayer(Entity npc, Player player) {
        // Players for whom either of the two checks holds are never attacked, even when sparring
        // or hated.
        if (player == null || player.m_5833_() || player.m_7500_()) return false;
        // A sparring partner is always a valid target for the spar's length.
        if (isSparPair(npc, player)) return true;
        // Retaliation: the player who last hurt this NPC stays a target for 600 ticks after that
        // hit.
        if (npc instanceof LivingEntity living && living.m_21188_() == player
                && living.m_21213_() + 600 > living.f_19797_) return true;
        CompoundTag profile = cultivationProfile(npc);
        // Hatred of 50 or more is the threshold that also blocks talk, gifts, inventory and trade
        // in handleAction.
        if (relationValue(profile, player.m_20148_(), "Hatred") >= 50) return true;
        String identity = profile.m_128461_("Identity");
        // Wanted and demonic cultivators attack any player below 30 friendship, so befriending
        // them is the only way to be spared.
        return ("wanted".equals(identity) || identity.contains("demonic"))
                && relationValue(profile, player.m_20148_(), "Friendship") < 30;
    }

    public static boolean isNonCombatNpcDamage(DamageSource source, Entity npc) {
        Entity attacker = source.m_7639_();
        // Damage with no attacking entity, or dealt by the NPC to itself, counts as non-combat.
        return attacker == null || attacker == npc;
    }

    public static LivingEntity damageAttacker(DamageSource source) {
        Entity attacker = source.m_7639_();
        // Falls back to the direct entity when there is no attacker, then resolves projectile and
        // effect ownership; only a living end of that chain is returned.
        if (attacker == null) attacker = source.m_7640_();
        Entity owner = effectOwner(attacker);
        return owner instanceof LivingEntity living ? living : null;
    }

    // ---- combat sides ----

    private static Entity effectOwner(Entity entity) {
        // Follows projectile owners first, then the OWNER_TAG on effects, for at most four hops.
        // It stops at a self-reference or an unresolved link and returns the last entity reached,
        // which is the input itself when nothing is linked.
        Entity current = entity;
        for (int depth = 0; current != null && depth < 4; depth++) {
            Entity next = null;
            if (current instanceof Projectile projectile) next = projectile.m_19749_();
            // The tag lookup only runs in a ServerLevel, since the owner must be found by UUID
            // there; elsewhere only projectile ownership is followed.
            if (next == null && current.getPersistentData().m_128403_(OWNER_TAG) && current.m_9236_() instanceof ServerLevel level) {
                next = level.m_8791_(current.getPersistentData().m_128342_(OWNER_TAG));
            }
            if (next == null || next == current) break;
            current = next;
        }
        return current;
    }

    public static boolean areCombatAllies(Entity first, Entity second) {
        // Both sides are first mapped from body parts to their parent entity and then to the
        // entity behind any projectile or effect, so a fireball and its caster compare as the
        // caster.
        Entity a = effectOwner(ModelBonePartEntity.resolveParent(first));
        Entity b = effectOwner(ModelBonePartEntity.resolveParent(second));
        if (a == null || b == null) return false;
        if (a == b) return true;
        // Sparring partners and any pair where one targets the other are never allies, which lets
        // them hurt each other even when they would otherwise match below.
        if (isSparPair(a, b) || isSparPair(b, a)) return false;
        if (a instanceof Mob mobA && mobA.m_5448_() == b || b instanceof Mob mobB && mobB.m_5448_() == a) return false;
        if (a instanceof CultivationNpc && b instanceof CultivationNpc) {
            // Two NPCs are allies when both are hostile-identity or both are not: two demonic
            // cultivators side together, a demonic one and a villager do not.
            return hostileIdentity(a) == hostileIdentity(b);
        }
        // An NPC and a player are allies only while the NPC follows that player.
        if (a instanceof CultivationNpc && b instanceof Player player) return follows(a, player);
        if (b instanceof CultivationNpc && a instanceof Player player) return follows(b, player);
        // Any other pair defers to the entity's own alliance check.
        return a.m_7307_(b);
    }

    private static boolean hostileIdentity(Entity npc) {
        String identity = cultivationProfile(npc).m_128461_("Identity");
        return "wanted".equals(identity) || identity.contains("demonic");
    }

    /**
     * True only when this NPC's follow order names exactly this player.
     */
    private static boolean follows(Entity npc, Player player) {
        CompoundTag profile = cultivationProfile(npc);
        return profile.m_128403_("FollowingPlayer") && profile.m_128342_("FollowingPlayer").equals(player.m_20148_());
    }

    public static boolean isCombatEnemy(Entity caster, Entity candidate) {
        Entity target = ModelBonePartEntity.resolveParent(candidate);
        // The candidate is resolved to its parent first; dead, non-living or self targets are
        // never enemies.
        if (!(target instanceof LivingEntity living) || !living.m_6084_() || target == caster) return false;
        if (areCombatAllies(caster, target)) return false;
        Entity owner = effectOwner(caster);
        // Casters that do not resolve to an NPC, such as players, treat every living non-ally as
        // an enemy.
        if (!(owner instanceof CultivationNpc)) return true;
        // An NPC's enemies are its current target, anyone targeting it, players it should attack,
        // and monsters that implement Enemy; passive mobs are spared.
        if (owner instanceof Mob mob && mob.m_5448_() == target) return true;
        if (target instanceof Mob mob && mob.m_5448_() == owner) return true;
        if (target instanceof Player player) return shouldAttackPlayer(owner, player);
        return target instanceof Enemy;
    }

    public static void markNpcOwnedEffect(Entity effect, Entity owner) {
        // Only NPC-owned effects are tagged, which is why isOrphanedNpcEffect never flags effects
        // of players and other mobs.
        if (effect == null || !(owner instanceof CultivationNpc)) return;
        effect.getPersistentData().m_128362_(OWNER_TAG, owner.m_20148_());
    }

    /** An NPC effect whose owner is gone or dead is orphaned; effects of players and beasts never are. */
    public static boolean isOrphanedNpcEffect(Entity effect, Entity owner) {
        if (effect == null || !effect.getPersistentData().m_128403_(OWNER_TAG)) return false;
        // A tagged effect is orphaned when the owner is null, dead or removed, or when the given
        // owner's UUID is not the one on the tag.
        return owner == null || !owner.m_6084_() || owner.m_213877_()
                || !owner.m_20148_().equals(effect.getPersistentData().m_128342_(OWNER_TAG));
    }

    public static boolean canNpcEffectHit(Entity effect, Entity owner, Entity target) {
        if (target == null) return false;
        Entity resolved = ModelBonePartEntity.resolveParent(target);
        // A tagged effect whose owner could not be found hits nothing.
        if (owner == null && effect != null && effect.getPersistentData().m_128403_(OWNER_TAG)) return false;
        // Untagged effects and effects of non-NPC owners may hit any target.
        if (!(owner instanceof CultivationNpc)) return true;
        if (resolved == owner) return false;
        // Non-living targets are always hittable; living ones only when they are not the owner's
        // allies.
        if (!(resolved instanceof LivingEntity)) return true;
        return !areCombatAllies(owner, resolved);
    }

    public static double chaseSpeedMultiplier(Entity npc) {
        // Personality sets the base factor and each realm index above 1 adds 5%: an aggressive NPC
        // at index 3 chases at 1.2 × 1.10 = 1.32.
        return switch (personality(npc, archetypeOf(npc))) {
            case "aggressive" -> 1.2D;
            case "proud" -> 1.1D;
            case "cowardly" -> 0.85D;
            default -> 1.0D;
        } * (1.0D + Math.max(0, CultivationLevels.getRealmIndex(realm(npc, archetypeOf(npc))) - 1) * 0.05D);
    }

    // ---- inventory ----

    public static List<ItemStack> inventory(Entity npc) {
        // Entries are read as compounds (type 10), each carrying its own Slot key.
        ListTag list = cultivationProfile(npc).m_128437_("Inventory", 10);
        List<ItemStack> items = new ArrayList<>();
        // All slots start as the shared empty stack so the list always has INVENTORY_SIZE entries;
        // the handlers locate free slots by looking for this constant.
        for (int i = 0; i < INVENTORY_SIZE; i++) items.add(ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            // Entries whose Slot is outside 0 to 26 are ignored; if two entries share a slot, the
            // later one wins.
            if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, ItemStack.m_41712_(entry));
        }
        return items;
    }

    /**
     * Rewrites the whole Inventory list from the given stacks: empty and null stacks are skipped,
     * so a slot is emptied simply by leaving it out, and each kept stack's compound gets its index
     * as Slot.
     */
    public static void writeInventory(Entity npc, CompoundTag profile, List<ItemStack> items) {
        ListTag list = new ListTag();
        for (int i = 0; i < Math.min(INVENTORY_SIZE, items.size()); i++) {
            ItemStack stack = items.get(i);
            if (stack == null || stack.m_41619_()) continue;
            CompoundTag entry = stack.m_41739_(new CompoundTag());
            entry.m_128405_("Slot", i);
            list.add(entry);
        }
        profile.m_128365_("Inventory", list);
    }

    /** Takes the first sword from the inventory, or a plain iron sword for cultivators who own none. */
    public static void equipCombatWeapon(PathfinderMob npc) {
        // Only cultivator NPCs with an empty main hand are equipped, so an already held weapon is
        // never replaced.
        if (npc.m_9236_().f_46443_ || !npc.m_21205_().m_41619_() || "fanren".equals(archetypeOf(npc))) return;
        List<ItemStack> items = inventory(npc);
        for (int i = 0; i < items.size(); i++) {
            // The first sword in slot order is moved into the hand and its slot cleared and saved,
            // so the same sword cannot be in both places.
            if (items.get(i).m_41720_() instanceof SwordItem) {
                npc.m_21008_(InteractionHand.MAIN_HAND, items.get(i));
                items.set(i, ItemStack.f_41583_);
                writeInventory(npc, cultivationProfile(npc), items);
                return;
            }
        }
        // When the inventory holds no sword, the NPC gets a new plain sword that does not come
        // from its inventory.
        npc.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42411_));
    }

    private static int findSlot(List<ItemStack> items, java.util.function.Predicate<ItemStack> test) {
        // Returns the first non-empty slot that passes the test, or -1; empty stacks are skipped
        // before the test runs, so a test that accepts everything finds the first item.
        for (int i = 0; i < items.size(); i++) if (!items.get(i).m_41619_() && test.test(items.get(i))) return i;
        return -1;
    }

    private static void consumeOne(Entity npc, List<ItemStack> items, int slot) {
        // Shrinks the stack by one, normalizes it to the shared empty constant once used up, and
        // saves the list, so callers need not write it themselves.
        items.get(slot).m_41774_(1);
        if (items.get(slot).m_41619_()) items.set(slot, ItemStack.f_41583_);
        writeInventory(npc, cultivationProfile(npc), items);
    }

    // ---- combat helpers ----

    /** A pendant in the inventory heals a third of max health and regenerates the NPC, once every five minutes. */
    public static boolean tryUseRoyalPendant(PathfinderMob npc) {
        CompoundTag profile = cultivationProfile(npc);
        long now = npc.m_9236_().m_46467_();
        // PendantReadyAt is an absolute game time; a missing value reads as zero, so the first use
        // is always allowed.
        if (profile.m_128454_("PendantReadyAt") > now) return false;
        List<ItemStack> items = inventory(npc);
        // The pendant only has to be present; it is not consumed or moved.
        if (findSlot(items, stack -> stack.m_41720_() instanceof com.example.immortal_cultivation_mod.item.JadePendantItem) < 0) return false;
        // The cooldown is 6000 ticks, five minutes at the normal 20 ticks per second, and is set
        // before the healing applies.
        profile.m_128356_("PendantReadyAt", now + 6000L);
        npc.m_5634_(npc.m_21233_() / 3.0F);
        npc.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
        return true;
    }

    /** Identity arts: body cultivators harden, sword and saber cultivators gain strength, others a speed burst. */
    public static boolean tryUseIdentityCombatAbility(PathfinderMob npc) {
        CompoundTag profile = cultivationProfile(npc);
        long now = npc.m_9236_().m_46467_();
        // The cooldown is checked before qi is spent, so an NPC on cooldown keeps its 20 qi; when
        // off cooldown but short on qi, it returns false with qi untouched.
        if (profile.m_128454_("IdentityAbilityReadyAt") > now || !spendQi(npc, archetypeOf(npc), 20)) return false;
        // 600-tick cooldown; every branch grants its effect for 200 ticks at amplifier 1.
        profile.m_128356_("IdentityAbilityReadyAt", now + 600L);
        String identity = profile.m_128461_("Identity");
        if (identity.equals("body_cultivator")) npc.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
        else if (identity.equals("sword_cultivator") || identity.equals("saber_cultivator"))
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 1));
        else npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 1));
        return true;
    }

    public static boolean tryUseSoulBanner(PathfinderMob npc, LivingEntity target) {
        if (target == null) return false;
        List<ItemStack> items = inventory(npc);
        // A banner in the main hand is used directly; only when the hand holds none is the
        // inventory searched.
        ItemStack held = npc.m_21205_().m_41720_() instanceof ShihunfanItem ? npc.m_21205_() : ItemStack.f_41583_;
        int slot = held.m_41619_() ? findSlot(items, stack -> stack.m_41720_() instanceof ShihunfanItem) : -1;
        ItemStack banner = slot >= 0 ? items.get(slot) : held;
        // Fails when there is no banner at all or when the beam does not fire.
        if (banner.m_41619_() || !ShihunfanItem.fireNpcBeam(npc, target, banner)) return false;
        // Only an inventory banner is written back, so whatever the beam call changed on that
        // stack is saved; a held banner lives in the hand and needs no write.
        if (slot >= 0) writeInventory(npc, cultivationProfile(npc), items);
        return true;
    }

    /** Throws a fire talisman at the target; talisman cultivators pay qi when they carry none. */
    public static boolean tryUseAttackTalisman(PathfinderMob npc, LivingEntity target, boolean urgent) {
        if (target == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        List<ItemStack> items = inventory(npc);
        // Any talisman except utility talismans counts as an attack talisman.
        int slot = findSlot(items, stack -> stack.m_41720_() instanceof TalismanItem
                && !(stack.m_41720_() instanceof UtilityTalismanItem));
        // A carried talisman is consumed before the projectile is spawned. Without one, only
        // talisman cultivators can cast, paying 30 qi when urgent and 20 otherwise.
        if (slot >= 0) consumeOne(npc, items, slot);
        else if (!isTalismanCultivator(npc) || !spendQi(npc, archetypeOf(npc), urgent ? 30 : 20)) return false;
        FireballTalismanProjectileEntity projectile = new FireballTalismanProjectileEntity(level, npc);
        Vec3 from = npc.m_146892_();
        // Aims at the middle of the target's height rather than its feet.
        Vec3 to = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        // Spawns just below eye level so the projectile starts in front of the NPC's face.
        projectile.m_6034_(from.f_82479_, from.f_82480_ - 0.1D, from.f_82481_);
        projectile.configure(to, Vec3.f_82478_, 1.45D, 0, target);
        return level.m_7967_(projectile);
    }

    /** Uses up one charge of an equipped artifact (anything in the off hand) to block a hit. */
    public static boolean consumeEquippedArtifact(PathfinderMob npc) {
        ItemStack artifact = npc.m_21206_();
        if (artifact.m_41619_()) return false;
        // Items that track wear take one point per blocked hit and are removed from the off hand
        // when that reaches the maximum; other items lose one from the stack.
        if (artifact.m_41763_()) {
            artifact.m_41721_(artifact.m_41773_() + 1);
            if (artifact.m_41773_() >= artifact.m_41776_()) npc.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        } else {
            artifact.m_41774_(1);
        }
        return true;
    }

    // ---- screens ----

    public static boolean handleDebugEditorInteraction(PathfinderMob npc, Player player, InteractionHand hand) {
        // Returns true whenever the player holds the editor, even when not authorized, so the
        // click is taken and the normal screen does not open.
        if (!player.m_21120_(hand).m_150930_(ModItems.DEBUG_STAT_EDITOR.get())) return false;
        if (player instanceof ServerPlayer serverPlayer && DebugWeaponEditorMenu.authorized(serverPlayer)) {
            NpcScreenPayloads.sendDebug(serverPlayer, clientData(npc, serverPlayer, true, ""));
        }
        return true;
    }

    public static void openInteraction(PathfinderMob npc, ServerPlayer player) {
        // ensure runs first so a never-rolled NPC has a full profile before its data is sent.
        ensure(npc, archetypeOf(npc));
        CompoundTag profile = cultivationProfile(npc);
        // Another player's live session makes the NPC busy; the same player reopening simply
        // refreshes the lock.
        if (profile.m_128403_("InteractingPlayer") && isInteracting(npc)
                && !profile.m_128342_("InteractingPlayer").equals(player.m_20148_())) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_("npc.immortal_cultivation_mod.busy", npc.m_5446_()), true);
            return;
        }
        profile.m_128362_("InteractingPlayer", player.m_20148_());
        profile.m_128356_("InteractingUntil", npc.m_9236_().m_46467_() + INTERACTION_TIMEOUT);
        npc.m_21573_().m_26573_();
        // A zero adjustment only creates this player's relation entry, so the first screen shows
        // zeros instead of missing values.
        adjustRelation(profile, player.m_20148_(), "Friendship", 0);
        NpcScreenPayloads.send(player, clientData(npc, player, true, ""));
    }

    /** Runs one button press of the NPC screens; the client gets fresh data afterwards. */
    public static void handleAction(ServerPlayer player, int entityId, String action, int index) {
        Entity entity = player.m_9236_().m_6815_(entityId);
        // Ignores ids that are not a living CultivationNpc and players more than 16 blocks away,
        // compared squared as 256.
        if (!(entity instanceof PathfinderMob npc) || !(entity instanceof CultivationNpc) || !npc.m_6084_()
                || player.m_20280_(npc) > 16.0D * 16.0D) return;
        CompoundTag profile = cultivationProfile(npc);
        UUID id = player.m_20148_();
        long now = npc.m_9236_().m_46467_();
        String status = "";
        // The inventory list is read once here and shared by the gift, deposit, withdraw and trade
        // branches, which write it back themselves.
        List<ItemStack> items = inventory(npc);
        // Debug relation edits need authorization. The rest of the action names the stat in
        // capitals and is turned into the stored key, FRIENDSHIP becoming Friendship; index is the
        // delta to apply.
        if (action.startsWith("DEBUG_RELATION_")) {
            if (!DebugWeaponEditorMenu.authorized(player)) return;
            String stat = action.substring("DEBUG_RELATION_".length());
            String key = stat.charAt(0) + stat.substring(1).toLowerCase(java.util.Locale.ROOT);
            adjustRelation(profile, id, key, index);
            NpcScreenPayloads.sendDebug(player, clientData(npc, player, false, ""));
            return;
        }
        switch (action) {
            // END releases the lock only for the player holding it and sends nothing back, since
            // the screen is closing.
            case "END" -> {
                if (profile.m_128403_("InteractingPlayer") && profile.m_128342_("InteractingPlayer").equals(id))
                    profile.m_128473_("InteractingPlayer");
                return;
            }
            // HEARTBEAT only extends the session deadline; it changes no data, so no reply is
            // sent.
            case "HEARTBEAT" -> {
                profile.m_128356_("InteractingUntil", now + INTERACTION_TIMEOUT);
                return;
            }
            case "TOGGLE_FOLLOW" -> {
                if (follows(npc, player)) {
                    profile.m_128473_("FollowingPlayer");
                    status = "npc.status.not_following";
                } else if (relationValue(profile, id, "Trust") >= 20 || relationValue(profile, id, "Friendship") >= 40) {
                    profile.m_128362_("FollowingPlayer", id);
                    profile.m_128379_("StayHere", false);
                    status = "npc.status.following";
                } else {
                    status = "npc.status.refuse";
                }
            }
            case "STAY" -> {
                profile.m_128473_("FollowingPlayer");
                profile.m_128379_("StayHere", true);
                // The current position becomes the stay point that tickCommands walks back to.
                profile.m_128347_("StayX", npc.m_20185_());
                profile.m_128347_("StayY", npc.m_20186_());
                profile.m_128347_("StayZ", npc.m_20189_());
                status = "npc.status.staying";
            }
            case "TALK_GREET", "TALK_REALM", "TALK_WORLD" -> {
                // At 50 hatred or more the NPC refuses to talk, so no friendship is gained from
                // the daily greeting.
                if (relationValue(profile, id, "Hatred") >= 50) {
                    status = "npc.status.hatred_refusal";
                } else {
                    status = dialogue(npc, player, profile, action, now);
                    DaoGuidanceSystem.record(player, "talk_npc");
                }
            }
            case "INTERACT_GIFT" -> {
                ItemStack held = player.m_21205_();
                // Finds the first slot holding the shared empty constant, which inventory places
                // in every unfilled slot; -1 means the NPC's inventory is full.
                int empty = items.indexOf(ItemStack.f_41583_);
                if (held.m_41619_()) status = "npc.status.no_held_item";
                else if (empty < 0) status = "npc.status.inventory_full";
                else if (relationValue(profile, id, "Hatred") >= 50) status = "npc.status.gift_refused";
                else {
                    // Only one item is split off the held stack, so a gift costs a single item
                    // even when the player holds a full stack.
                    items.set(empty, held.m_41620_(1));
                    writeInventory(npc, profile, items);
                    adjustRelation(profile, id, "Friendship", 5);
                    adjustRelation(profile, id, "Affection", 2);
                    adjustRelation(profile, id, "Hatred", -5);
                    status = "npc.status.gift_accepted";
                }
            }
            case "INTERACT_PRAISE" -> {
                // Praise succeeds with chance 30 + friendship / 2 percent: 40 friendship gives
                // 50%, and at -60 or below it never succeeds.
                boolean pleased = npc.m_217043_().m_188503_(100) < 30 + relationValue(profile, id, "Friendship") / 2;
                adjustRelation(profile, id, "Friendship", pleased ? 3 : -1);
                if (pleased) adjustRelation(profile, id, "Affection", 1);
                status = pleased ? "npc.status.praise_accepted" : "npc.status.praise_rejected";
            }
            case "INTERACT_JOKE" -> {
                // Jokes succeed with chance 20 + friendship / 3 percent: 30 friendship gives 30%.
                boolean laughed = npc.m_217043_().m_188503_(100) < 20 + relationValue(profile, id, "Friendship") / 3;
                adjustRelation(profile, id, "Friendship", laughed ? 4 : -2);
                status = laughed ? "npc.status.joke_success" : "npc.status.joke_failed";
            }
            case "INTERACT_INSULT" -> {
                adjustRelation(profile, id, "Friendship", -10);
                adjustRelation(profile, id, "Trust", -5);
                adjustRelation(profile, id, "Hatred", 15);
                status = "npc.status.insulted";
            }
            case "INTERACT_THREATEN" -> {
                adjustRelation(profile, id, "Friendship", -5);
                adjustRelation(profile, id, "Trust", -10);
                // A negative gap means the player's stage is above the NPC's, so the NPC yields;
                // an equal or higher NPC resists.
                if (stageGap(npc, player) < 0) {
                    adjustRelation(profile, id, "Hatred", 10);
                    status = "npc.status.threat_yielded";
                } else {
                    // A threat from someone no stronger is answered by force.
                    adjustRelation(profile, id, "Hatred", 25);
                    npc.m_6710_(player);
                    status = "npc.status.threat_resisted";
                }
            }
            // Bonds need trust of 50 for a sect, 75 plus a senior NPC for a master, 75 plus a
            // junior NPC for a disciple, and 50 affection for a dao companion.
            case "INTERACT_INVITE_SECT" -> status = bond(profile, id, "Sect", "sect",
                    relationValue(profile, id, "Trust") >= 50);
            case "INTERACT_MASTER" -> status = bond(profile, id, "Master", "master",
                    relationValue(profile, id, "Trust") >= 75 && stageGap(npc, player) > 0);
            case "INTERACT_DISCIPLE" -> status = bond(profile, id, "Disciple", "disciple",
                    relationValue(profile, id, "Trust") >= 75 && stageGap(npc, player) < 0);
            case "INTERACT_DAO_COMPANION" -> status = bond(profile, id, "DaoCompanion", "dao_companion",
                    relationValue(profile, id, "Affection") >= 50);
            case "INTERACT_SPAR" -> {
                // Mortals and NPCs below 60% health refuse; 60% keeps them well above the 30% line
                // at which tickSparring ends a spar.
                if ("fanren".equals(archetypeOf(npc)) || npc.m_21223_() < npc.m_21233_() * 0.6F) {
                    status = "npc.status.spar_refused";
                } else {
                    // The screen session is dropped and the method returns without sending data,
                    // so the NPC is free to fight the player right away.
                    profile.m_128473_("InteractingPlayer");
                    profile.m_128362_("SparPartner", id);
                    profile.m_128356_("SparUntil", now + SPAR_TICKS);
                    npc.m_6710_(player);
                    return;
                }
            }
            case "INVENTORY_DEPOSIT" -> {
                ItemStack held = player.m_21205_();
                int empty = items.indexOf(ItemStack.f_41583_);
                // Checks run in this order, so a hated player sees the hatred refusal even with an
                // empty hand.
                if (relationValue(profile, id, "Hatred") >= 50) status = "npc.status.hatred_refusal";
                else if (!canManageInventory(profile, id)) status = "npc.status.inventory_not_enough_trust";
                else if (held.m_41619_()) status = "npc.status.no_held_item";
                else if (empty < 0) status = "npc.status.inventory_full";
                else {
                    // The whole held stack moves into the NPC's first free slot and the player's
                    // main hand is emptied.
                    items.set(empty, held.m_41777_());
                    player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                    writeInventory(npc, profile, items);
                    status = "npc.status.inventory_deposited";
                }
            }
            case "INVENTORY_WITHDRAW" -> {
                if (relationValue(profile, id, "Hatred") >= 50) status = "npc.status.hatred_refusal";
                else if (!canManageInventory(profile, id)) status = "npc.status.inventory_not_enough_trust";
                else if (index < 0 || index >= items.size() || items.get(index).m_41619_()) status = "npc.status.item_missing";
                else {
                    ItemStack taken = items.get(index);
                    items.set(index, ItemStack.f_41583_);
                    writeInventory(npc, profile, items);
                    // The withdrawn stack goes to the player's inventory, or is dropped at the
                    // player when it does not fit.
                    if (!player.m_150109_().m_36054_(taken)) player.m_36176_(taken, false);
                    status = "npc.status.inventory_withdrawn";
                }
            }
            case "TRADE_EXCHANGE" -> status = relationValue(profile, id, "Hatred") >= 50 ? "npc.status.hatred_refusal"
                    : trade(npc, player, profile, items, index);
            // Both quest actions share one handler that branches on the action name.
            case "QUEST_ACCEPT", "QUEST_COMPLETE" -> status = quest(npc, player, profile, action);
            case "LEARN_SPELL" -> status = learnFromNpc(npc, player, profile, index);
            case "LEARN_METHOD" -> status = learnMethodFromNpc(npc, player, profile);
            case "TEACH_NPC_SPELL", "TEACH_NPC_METHOD" -> status = teachNpc(npc, player, profile, action, index);
            // Unknown actions return without extending the session or sending a reply.
            default -> {
                return;
            }
        }
        // Every handled action extends the session and sends fresh data with its status key, so
        // the screen always reflects the change.
        profile.m_128356_("InteractingUntil", now + INTERACTION_TIMEOUT);
        NpcScreenPayloads.send(player, clientData(npc, player, false, status));
    }

    /** The NPC's answer on the talk page; the first talk of a day raises friendship by one. */
    private static String dialogue(PathfinderMob npc, ServerPlayer player, CompoundTag profile, String action, long now) {
        CompoundTag relation = relation(profile, player.m_20148_());
        // Days are game time divided by 24000: time 50000 is day 2. Only the first talk each day
        // adds a friendship point, and the stored day makes a second talk that day give nothing.
        if (!relation.m_128441_("LastTalkDay") || relation.m_128454_("LastTalkDay") != now / 24000L) {
            relation.m_128356_("LastTalkDay", now / 24000L);
            adjustRelation(profile, player.m_20148_(), "Friendship", 1);
        }
        String archetype = archetypeOf(npc);
        return switch (action) {
            case "TALK_REALM" -> {
                int gap = stageGap(npc, player);
                // Mortal NPCs always use the mortal line; otherwise the stage gap chooses senior,
                // junior or peer.
                yield "npc.dialogue.realm." + ("fanren".equals(archetype) ? "mortal" : gap > 0 ? "senior" : gap < 0 ? "junior" : "peer");
            }
            case "TALK_WORLD" -> "npc.dialogue.world." + identity(npc, archetype);
            default -> {
                int friendship = relationValue(profile, player.m_20148_(), "Friendship");
                // Friendship of 50 or more gives the friendly greeting and any negative value the
                // cold one; in between, the personality picks the line.
                yield "npc.dialogue.greet." + (friendship >= 50 ? "friend" : friendship < 0 ? "cold" : personality(npc, archetype));
            }
        };
    }

    /** The NPC's stage minus the player's: above zero the NPC is the senior. */
    private static int stageGap(Entity npc, ServerPlayer player) {
        // Compares stage indexes, so an NPC whose stage index is 5 against a player at 3 gives +2.
        return CultivationLevels.getStageIndex(realm(npc, archetypeOf(npc)))
                - CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel());
    }

    /** Sect, master, disciple and dao-companion bonds: kept as a flag of the relation once accepted. */
    private static String bond(CompoundTag profile, UUID player, String flag, String key, boolean accepts) {
        CompoundTag relation = relation(profile, player);
        // An existing bond reports already before acceptance is checked, so a bond is granted once
        // and trust is added once.
        if (relation.m_128471_(flag)) return "npc.status." + key + "_already";
        if (!accepts) return "npc.status." + key + "_refused";
        relation.m_128379_(flag, true);
        adjustRelation(profile, player, "Trust", 5);
        return "npc.status." + key + "_accepted";
    }

    private static boolean canManageInventory(CompoundTag profile, UUID player) {
        // 60 trust unlocks both deposit and withdraw; clientData sends the same check so the
        // screen matches.
        return relationValue(profile, player, "Trust") >= 60;
    }

    /**
     * Trust needed to learn a spell by tier; spells outside both higher lists, including ones a
     * player taught, need 40.
     */
    private static int spellTrustRequirement(String spell) {
        if (JINDAN_SPELLS.contains(spell)) return 80;
        if (ZHUJI_SPELLS.contains(spell)) return 60;
        return 40;
    }

    private static String learnFromNpc(PathfinderMob npc, ServerPlayer player, CompoundTag profile, int index) {
        List<String> spells = readStrings(profile, "Spells");
        // index points into the NPC's stored spell order, the same order clientData sends.
        if (index < 0 || index >= spells.size()) return "npc.status.spell_unavailable";
        String spell = spells.get(index);
        // Checks run as trust, already known, then realm, so the status names the first failed
        // condition.
        if (relationValue(profile, player.m_20148_(), "Trust") < spellTrustRequirement(spell)) return "npc.status.spell_not_enough_trust";
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(spell)) return "npc.status.spell_already_known";
        com.example.immortal_cultivation_mod.spell.ModSpells.SpellDef def = com.example.immortal_cultivation_mod.spell.ModSpells.get(spell);
        // Spells with no definition skip the realm check.
        if (def != null && !com.example.immortal_cultivation_mod.spell.ModSpells.meetsRequirement(data.cultivationLevel(), def)) {
            return "npc.status.realm_too_low";
        }
        // Works on a copy of the known spells and stores it through withKnownSpells, leaving the
        // NPC's list unchanged.
        List<String> known = new ArrayList<>(data.knownSpells());
        known.add(spell);
        ModAttachments.setData(player, data.withKnownSpells(known));
        return "npc.status.spell_learned";
    }

    private static String learnMethodFromNpc(PathfinderMob npc, ServerPlayer player, CompoundTag profile) {
        String method = profile.m_128461_("Method");
        if (method.isEmpty()) return "npc.status.no_method";
        // A method needs 70 trust, the value clientData reports as MethodLearningTrustRequired.
        if (relationValue(profile, player.m_20148_(), "Trust") < 70) return "npc.status.method_not_enough_trust";
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.methodProficiencies().containsKey(method)) return "npc.status.method_already_known";
        // A learned method starts at proficiency 0.
        ModAttachments.setData(player, data.withAddedMethodProficiency(method, 0));
        return "npc.status.method_learned";
    }

    private static String teachNpc(PathfinderMob npc, ServerPlayer player, CompoundTag profile, String action, int index) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (action.equals("TEACH_NPC_SPELL")) {
            // index points into the player's known spells, in the order clientData sends as
            // PlayerSpells.
            if (index < 0 || index >= data.knownSpells().size()) return "npc.status.player_no_spell";
            String spell = data.knownSpells().get(index);
            // Spells go to any NPC, mortal or not; only the method branch below refuses mortals.
            if (knowsSpell(npc, archetypeOf(npc), spell)) return "npc.status.npc_already_knows";
            learnSpell(npc, spell);
        } else {
            // Method indices follow the key order of the player's proficiency map, which
            // clientData also sends as PlayerMethods.
            List<String> methods = new ArrayList<>(data.methodProficiencies().keySet());
            if (index < 0 || index >= methods.size()) return "npc.status.player_no_method";
            if ("fanren".equals(archetypeOf(npc))) return "npc.status.npc_cannot_learn";
            // Teaching replaces the NPC's own method, which changes autonomousProgressPerSecond
            // only when the method was empty before.
            profile.m_128359_("Method", methods.get(index));
        }
        // A successful teaching gives +5 trust and +5 friendship, whichever branch ran.
        adjustRelation(profile, player.m_20148_(), "Trust", 5);
        adjustRelation(profile, player.m_20148_(), "Friendship", 5);
        return "npc.status.teaching_success";
    }

    /** Every non-empty inventory slot is offered for spirit stones: 1 per item plus 5 per realm. */
    private static List<CompoundTag> tradeOffers(Entity npc, List<ItemStack> items) {
        List<CompoundTag> offers = new ArrayList<>();
        // Price grows with realm index: index 2 gives 1 + 10 = 11 spirit stones per item.
        int realm = CultivationLevels.getRealmIndex(realm(npc, archetypeOf(npc)));
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_()) continue;
            CompoundTag offer = new CompoundTag();
            // OfferIndex counts only non-empty slots, so trade indexes point into offers, not raw
            // inventory slots; InventorySlot keeps the way back.
            offer.m_128405_("OfferIndex", offers.size());
            offer.m_128405_("InventorySlot", slot);
            offer.m_128359_("CurrencyItem", itemId(spiritStone()));
            offer.m_128405_("Price", 1 + realm * 5);
            offer.m_128359_("ResultItem", itemId(stack.m_41720_()));
            offer.m_128405_("ResultCount", 1);
            offer.m_128405_("AvailableCount", stack.m_41613_());
            offers.add(offer);
        }
        return offers;
    }

    private static String trade(PathfinderMob npc, ServerPlayer player, CompoundTag profile, List<ItemStack> items, int index) {
        // Offers are rebuilt from the same list, so an index sent from the client maps to the same
        // slot as long as the inventory has not changed.
        List<CompoundTag> offers = tradeOffers(npc, items);
        if (index < 0 || index >= offers.size()) return "npc.status.trade_unavailable";
        CompoundTag offer = offers.get(index);
        int price = offer.m_128451_("Price");
        Item currency = spiritStone();
        var inventory = player.m_150109_();
        int owned = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_150930_(currency)) owned += inventory.m_8020_(i).m_41613_();
        // Currency is counted across all player slots first, so nothing is taken when the total
        // falls short.
        if (owned < price) return "npc.status.trade_not_enough_currency";
        int remaining = price;
        // Payment is taken from stacks in slot order until the price is covered: a price of 11
        // with stacks of 8 and 5 takes all 8 and then 3.
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_150930_(currency)) continue;
            int take = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(take);
            remaining -= take;
        }
        int slot = offer.m_128451_("InventorySlot");
        // One item is split off the offered slot; the slot is reset to the shared empty constant
        // when used up.
        ItemStack sold = items.get(slot).m_41620_(1);
        if (items.get(slot).m_41619_()) items.set(slot, ItemStack.f_41583_);
        // The payment goes into the first empty slot, which can be the slot the sale just emptied;
        // when no slot is free it is not added.
        int empty = items.indexOf(ItemStack.f_41583_);
        if (empty >= 0) items.set(empty, new ItemStack(currency, price));
        writeInventory(npc, profile, items);
        // The sold item goes to the player's inventory, or is dropped at the player when full.
        if (!inventory.m_36054_(sold)) player.m_36176_(sold, false);
        adjustRelation(profile, player.m_20148_(), "Friendship", 1);
        DaoGuidanceSystem.record(player, "trade_npc");
        return "npc.status.trade_success";
    }

    /** One standing quest: bring eight spirit stones for trust and a reward pill from the stock. */
    private static String quest(PathfinderMob npc, ServerPlayer player, CompoundTag profile, String action) {
        CompoundTag quest = questTag(profile, player.m_20148_());
        if (action.equals("QUEST_ACCEPT")) {
            // Quest state is 0 before accepting, 1 while open and 2 once done; only state 0 can
            // accept, so each player completes the quest once per NPC.
            if (quest.m_128451_("State") != 0) return "npc.status.quest_unavailable";
            quest.m_128405_("State", 1);
            // The quest id comes from the NPC's identity at the time of acceptance.
            quest.m_128359_("Id", offeredQuest(profile));
            DaoGuidanceSystem.record(player, "accept_quest");
            return "npc.status.quest_accepted";
        }
        if (quest.m_128451_("State") != 1) return "npc.status.quest_unavailable";
        Item required = spiritStone();
        var inventory = player.m_150109_();
        int owned = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_150930_(required)) owned += inventory.m_8020_(i).m_41613_();
        // The eight stones are counted across all slots before any are taken, so an incomplete
        // turn-in removes nothing.
        if (owned < 8) return "npc.status.quest_incomplete";
        int remaining = 8;
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_150930_(required)) continue;
            int take = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(take);
            remaining -= take;
        }
        // State and relations are updated before the reward, so the quest completes even when the
        // NPC has nothing to give.
        quest.m_128405_("State", 2);
        adjustRelation(profile, player.m_20148_(), "Trust", 10);
        adjustRelation(profile, player.m_20148_(), "Friendship", 5);
        List<ItemStack> items = inventory(npc);
        // The reward is one item from the NPC's first non-empty slot, whatever it is; clientData
        // previews the same slot.
        int slot = findSlot(items, stack -> true);
        if (slot >= 0) {
            ItemStack reward = items.get(slot).m_41620_(1);
            if (items.get(slot).m_41619_()) items.set(slot, ItemStack.f_41583_);
            writeInventory(npc, profile, items);
            if (!inventory.m_36054_(reward)) player.m_36176_(reward, false);
        }
        return "npc.status.quest_complete";
    }

    /** The offering an NPC asks of its visitors is named after its identity (a hunter's, a sword cultivator's ...). */
    private static String offeredQuest(CompoundTag profile) {
        String identity = profile.m_128461_("Identity");
        // An empty identity falls back to villager, giving villager_offering.
        return (identity.isEmpty() ? "villager" : identity) + "_offering";
    }

    /** Parents and siblings, rolled once from the UUID: the father and siblings share the NPC's surname. */
    private static ListTag family(Entity npc, CompoundTag profile) {
        // Rolled once and then stored, so later calls return the same family.
        if (!profile.m_128441_("Family")) {
            // Uses a different seed mix than ensure, so the family draws are not tied to the
            // profile's own rolls.
            Random random = new Random(npc.m_20148_().getLeastSignificantBits() * 17L + npc.m_20148_().getMostSignificantBits());
            String name = profile.m_128461_("Name");
            // The father and siblings reuse the first character of the NPC's name; an unnamed NPC
            // gets a random surname.
            String surname = name.isEmpty() ? SURNAMES[random.nextInt(SURNAMES.length)] : name.substring(0, 1);
            List<String> family = new ArrayList<>();
            family.add("父亲·" + surname + GIVEN_NAMES[random.nextInt(GIVEN_NAMES.length)]);
            family.add("母亲·" + SURNAMES[random.nextInt(SURNAMES.length)] + GIVEN_NAMES[random.nextInt(GIVEN_NAMES.length)]);
            // Zero to two siblings.
            for (int i = random.nextInt(3); i > 0; i--) family.add("同辈·" + surname + GIVEN_NAMES[random.nextInt(GIVEN_NAMES.length)]);
            profile.m_128365_("Family", strings(family));
        }
        return profile.m_128437_("Family", 8);
    }

    private static CompoundTag questTag(CompoundTag profile, UUID player) {
        // Created on first access inside the player's relation, so a missing quest reads as state
        // 0.
        CompoundTag relation = relation(profile, player);
        if (!relation.m_128441_("Quest")) relation.m_128365_("Quest", new CompoundTag());
        return relation.m_128469_("Quest");
    }

    private static Item spiritStone() {
        return com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get();
    }

    private static String itemId(Item item) {
        // A missing registry id gives an empty string rather than null in the client tag.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return id == null ? "" : id.toString();
    }

    /** The tag NpcClientData.from reads on the client. */
    public static CompoundTag clientData(PathfinderMob npc, ServerPlayer player, boolean openMenu, String status) {
        // Gathers everything the screens show into a new tag; reading the relation stats and the
        // quest also creates this player's entries in the profile.
        String archetype = archetypeOf(npc);
        CompoundTag profile = cultivationProfile(npc);
        UUID id = player.m_20148_();
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("EntityId", npc.m_19879_());
        tag.m_128379_("OpenMenu", openMenu);
        tag.m_128359_("StatusKey", status);
        tag.m_128359_("Archetype", archetype);
        tag.m_128359_("Name", profile.m_128461_("Name"));
        tag.m_128359_("Identity", profile.m_128461_("Identity"));
        tag.m_128359_("Personality", personality(npc, archetype));
        tag.m_128359_("Realm", realm(npc, archetype));
        tag.m_128359_("BodyType", profile.m_128461_("BodyType"));
        tag.m_128359_("Gender", profile.m_128461_("Gender"));
        tag.m_128405_("Age", profile.m_128451_("Age"));
        tag.m_128405_("Reputation", profile.m_128451_("Reputation"));
        tag.m_128405_("Qi", qi(npc, archetype));
        tag.m_128405_("MaxQi", maxQi(npc, archetype));
        tag.m_128405_("Thoughts", thoughts(npc, archetype));
        tag.m_128405_("MaxThoughts", maxThoughts(npc, archetype));
        tag.m_128356_("CultivationProgress", cultivationProgress(npc, archetype));
        tag.m_128350_("Health", npc.m_21223_());
        tag.m_128350_("MaxHealth", npc.m_21233_());
        tag.m_128350_("Attack", (float) npc.m_21133_(Attributes.f_22281_));
        tag.m_128350_("Armor", (float) npc.m_21133_(Attributes.f_22284_));
        tag.m_128365_("SpiritRoots", strings(spiritRootIds(npc, archetype)));
        tag.m_128359_("Method", methodId(npc, archetype));
        tag.m_128365_("Spells", strings(learnedSpellIds(npc, archetype)));
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        tag.m_128365_("PlayerSpells", strings(data.knownSpells()));
        tag.m_128359_("PlayerMethod", data.activeCultivationMethod());
        tag.m_128365_("PlayerMethods", strings(new ArrayList<>(data.methodProficiencies().keySet())));
        tag.m_128405_("Friendship", relationValue(profile, id, "Friendship"));
        tag.m_128405_("Trust", relationValue(profile, id, "Trust"));
        tag.m_128405_("Affection", relationValue(profile, id, "Affection"));
        tag.m_128405_("Hatred", relationValue(profile, id, "Hatred"));
        int friendship = relationValue(profile, id, "Friendship");
        // Same formulas as the praise and joke rolls in handleAction, clamped to 0 through 100 for
        // display.
        tag.m_128405_("PraiseChance", Math.max(0, Math.min(100, 30 + friendship / 2)));
        tag.m_128405_("JokeChance", Math.max(0, Math.min(100, 20 + friendship / 3)));
        tag.m_128379_("CanManageInventory", canManageInventory(profile, id));
        tag.m_128379_("CanTeach", !"fanren".equals(archetype));
        CompoundTag requirements = new CompoundTag();
        // Each known spell carries its learning trust requirement so the client can grey out
        // spells it cannot teach yet.
        for (String spell : learnedSpellIds(npc, archetype)) requirements.m_128405_(spell, spellTrustRequirement(spell));
        tag.m_128365_("SpellLearningTrustRequirements", requirements);
        tag.m_128405_("MethodLearningTrustRequired", 70);
        // Following wins over staying, matching tickCommands.
        tag.m_128359_("CommandMode", follows(npc, player) ? "following" : profile.m_128471_("StayHere") ? "staying" : "free");
        CompoundTag quest = questTag(profile, id);
        // Before acceptance the quest the NPC would offer is shown, taken from its current
        // identity.
        tag.m_128359_("QuestId", quest.m_128441_("Id") ? quest.m_128461_("Id") : offeredQuest(profile));
        tag.m_128405_("QuestState", quest.m_128451_("State"));
        tag.m_128359_("QuestRequiredItem", itemId(spiritStone()));
        tag.m_128405_("QuestRequired", 8);
        int owned = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (player.m_150109_().m_8020_(i).m_150930_(spiritStone())) owned += player.m_150109_().m_8020_(i).m_41613_();
        // Progress counts spirit stones across the player's inventory and is capped at the 8
        // required.
        tag.m_128405_("QuestProgress", Math.min(8, owned));
        List<ItemStack> items = inventory(npc);
        // Uses the same first non-empty slot that quest() hands out as its reward.
        int rewardSlot = findSlot(items, stack -> true);
        tag.m_128359_("QuestRewardItem", rewardSlot < 0 ? "" : itemId(items.get(rewardSlot).m_41720_()));
        tag.m_128405_("QuestRewardCount", rewardSlot < 0 ? 0 : 1);
        tag.m_128379_("QuestRewardAvailable", rewardSlot >= 0);
        ListTag offers = new ListTag();
        offers.addAll(tradeOffers(npc, items));
        tag.m_128365_("TradeOffers", offers);
        // A copy of the family list, generating it here the first time the screen opens.
        tag.m_128365_("Family", family(npc, profile).m_6426_());
        ListTag inventory = new ListTag();
        // Only id, count and slot go to the client, not the full stack data.
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128359_("Item", itemId(items.get(slot).m_41720_()));
            entry.m_128405_("Count", items.get(slot).m_41613_());
            inventory.add(entry);
        }
        tag.m_128365_("Inventory", inventory);
        return tag;
    }
}
