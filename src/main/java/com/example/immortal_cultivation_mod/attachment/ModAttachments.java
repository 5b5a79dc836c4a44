/*
 * Keeps one CultivationData per player entity in a static cache, loads it from the entity's
 * persistent data the first time it is asked for, and writes it back only when flushForSave finds
 * it marked dirty. Cache entries are grouped by UUID and matched by object identity, so the old
 * and the new entity of a clone each keep their own entry. setData changes only the cache, so a
 * change reaches the tag only when flushForSave runs afterwards, and invalidateLoadedData drops an
 * entry so the next read takes the tag again. CultivationData is an immutable record whose
 * constructor normalizes every instance; it has copy-with methods, NBT save and load, and a Codec
 * that goes through that NBT form.
 */
package com.example.immortal_cultivation_mod.attachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's cultivation data. It is cached per player entity and kept in the player's
 * persistent data under {@link #TAG_KEY}, so it is saved and loaded with the entity and carried
 * over to the new entity on death and dimension change.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ModAttachments {
    /**
     * Key of the compound inside the persistent data. slot reads it on a cache miss and
     * flushForSave writes it, so renaming it makes players saved under the old key load as
     * DEFAULT.
     */
    public static final String TAG_KEY = "immortal_cultivation_mod:cultivation";

    /**
     * Cached data per player entity. Entities may compare equal by id (a respawned player keeps
     * its id), so the cache matches the entity object itself, grouped by UUID.
     */
    private static final Map<UUID, List<Slot>> CACHE = new HashMap<>();

    /**
     * One cache entry. The owner is held weakly so entries of discarded entities can be pruned,
     * data is the current value, and dirty is raised by setData and cleared by flushForSave.
     */
    private static final class Slot {
        final WeakReference<Player> owner;
        CultivationData data;
        boolean dirty;

        Slot(Player owner, CultivationData data) {
            this.owner = new WeakReference<>(owner);
            this.data = data;
        }
    }

    private ModAttachments() {}

    /**
     * Finds the entry whose owner is this exact entity object, pruning cleared references on the
     * way. On a miss with create set, it builds an entry from the persistent tag (or DEFAULT when
     * the key is absent) and appends it; with create unset, it returns null without touching the
     * tag. It runs under the class lock, because getData, setData and flushForSave, its only
     * callers, are all synchronized.
     */
    private static Slot slot(Player player, boolean create) {
        List<Slot> slots = CACHE.get(player.m_20148_());
        if (slots != null) {
            // Pruning on every lookup for the UUID keeps a list from filling with entries of
            // entities that were garbage collected.
            slots.removeIf(slot -> slot.owner.get() == null);
            for (Slot slot : slots) {
                // Identity is used rather than equals because the entity being replaced and its
                // clone share a UUID yet must keep separate data during a clone.
                if (slot.owner.get() == player) {
                    return slot;
                }
            }
        }
        if (!create) {
            return null;
        }
        CompoundTag root = player.getPersistentData();
        // A fresh entry starts with dirty false, so a player who is only read never causes a write
        // in flushForSave.
        Slot slot = new Slot(player, root.m_128441_(TAG_KEY) ? CultivationData.load(root.m_128469_(TAG_KEY)) : CultivationData.DEFAULT);
        // Sized for two, the original and its clone; the list still grows if more entities share
        // the UUID.
        CACHE.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>(2)).add(slot);
        return slot;
    }

    /**
     * Returns the cached value, creating the entry from the tag on first access. The result is
     * immutable, so a caller changes it by passing a with-copy to setData.
     */
    public static synchronized CultivationData getData(Player player) {
        return slot(player, true).data;
    }

    public static synchronized void setData(Player player, CultivationData data) {
        Slot slot = slot(player, true);
        // Null is stored as DEFAULT, so getData never returns null.
        slot.data = data == null ? CultivationData.DEFAULT : data;
        // Only the cache changes here; the persistent tag keeps its old content until flushForSave
        // runs for this same entity object.
        slot.dirty = true;
    }

    /** Writes the cached data into the player's persistent data before the entity is saved. */
    public static synchronized void flushForSave(Player player) {
        // create is false, so flushing a player that was never read neither loads nor writes
        // anything.
        Slot slot = slot(player, false);
        if (slot != null && slot.dirty) {
            // Writes the compound from save() under TAG_KEY, then clears dirty so repeated flushes
            // without a new setData write nothing.
            player.getPersistentData().m_128365_(TAG_KEY, slot.data.save());
            slot.dirty = false;
        }
    }

    /** Drops the cache after the entity was loaded, so the next read takes the loaded tag. */
    public static synchronized void invalidateLoadedData(Player player) {
        // Removes the entry of this entity along with any cleared ones. A change made with setData
        // but not yet flushed is dropped with it, so flush first when both are needed.
        List<Slot> slots = CACHE.get(player.m_20148_());
        if (slots != null) {
            slots.removeIf(slot -> slot.owner.get() == null || slot.owner.get() == player);
            // An emptied list is removed so the map holds no UUID without entries.
            if (slots.isEmpty()) {
                CACHE.remove(player.m_20148_());
            }
        }
    }

    /**
     * Runs on Forge's player clone event, registered through the class's EventBusSubscriber
     * annotation. getData, setData and flushForSave each take the class lock separately, not as
     * one block.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Persistent data lives on the entity being replaced, so the data is carried over here; a
        // player who died no longer meditates.
        CultivationData data = getData(event.getOriginal());
        // For example, a player who died while meditating reaches the new entity with isMeditating
        // false and every other field unchanged; a clone that is not a death copies the data as
        // is.
        setData(event.getEntity(), event.isWasDeath() ? data.withMeditating(false) : data);
        // Flushing at once puts the copied data into the new entity's persistent data without
        // waiting for another flushForSave call, since setData just marked its entry dirty.
        flushForSave(event.getEntity());
    }

    /**
     * Immutable value holding all cultivation stats. Every instance, including DEFAULT and each
     * loaded or with-copied one, passes through the compact constructor, so its clamps and copies
     * hold for all of them.
     */
    public record CultivationData(
            String cultivationLevel,
            long cultivationProgress,
            int qi,
            int maxQiBonus,
            int thoughts,
            int maxThoughts,
            String activeCultivationMethod,
            List<String> knownSpells,
            Map<String, Integer> methodProficiencies,
            Map<String, Integer> spellProficiencies,
            int luck,
            List<String> spiritRoots,
            String spiritRootGrade,
            String bodyType,
            int blood,
            int mentalAttack,
            float physicalAttack,
            int magicAttack,
            int maxHpBonus,
            int skillPoints,
            int agePenalty,
            boolean isMeditating,
            Map<String, Float> methodResources) {

        /**
         * Starting values for a new player, and the fallback that load uses for the five keys it
         * checks before reading.
         */
        public static final CultivationData DEFAULT = new CultivationData(CultivationLevels.MORTAL, 0L, 0, 0,
                100, 100, "", List.of(), Map.of(), Map.of(), 50, List.of(), "", BodyTypes.DEFAULT, 0, 0, 0.0F, 0,
                0, 0, 0, false, Map.of());

        /**
         * Codec built on the NBT form from save and load, so the codec and the tag storage share
         * one layout.
         */
        public static final Codec<CultivationData> CODEC = new Codec<>() {
            @Override
            public <T> DataResult<T> encode(CultivationData input, DynamicOps<T> ops, T prefix) {
                // prefix is ignored; the result is only the compound from save() converted into
                // the target ops.
                return DataResult.success(NbtOps.f_128958_.convertTo(ops, input.save()));
            }

            @Override
            public <T> DataResult<Pair<CultivationData, T>> decode(DynamicOps<T> ops, T input) {
                // Any input is first converted to an NBT tag. Only a compound is accepted, and its
                // missing keys fall back as in load.
                Tag tag = ops.convertTo(NbtOps.f_128958_, input);
                if (tag instanceof CompoundTag compound) {
                    // The whole input is consumed, so the remainder is ops.empty().
                    return DataResult.success(Pair.of(load(compound), ops.empty()));
                }
                // An input that is not a compound yields an error result naming the converted tag
                // rather than throwing.
                return DataResult.error(() -> "Cultivation data is not a map: " + tag);
            }

            @Override
            public String toString() {
                return "CultivationData";
            }
        };

        /**
         * Blank or null strings take their defaults, several counters are clamped at zero, luck is
         * held to 0..100, and collections become unmodifiable copies. maxQiBonus, mentalAttack,
         * physicalAttack, magicAttack, maxHpBonus and isMeditating pass through as given, so the
         * first five may be negative.
         */
        public CultivationData {
            // A blank level such as "  " becomes CultivationLevels.MORTAL, the same as null.
            cultivationLevel = cultivationLevel == null || cultivationLevel.isBlank() ? CultivationLevels.MORTAL : cultivationLevel;
            cultivationProgress = Math.max(0L, cultivationProgress);
            qi = Math.max(0, qi);
            thoughts = Math.max(0, thoughts);
            // maxThoughts is not compared with thoughts, so thoughts 150 with maxThoughts 100 is
            // kept as is.
            maxThoughts = Math.max(0, maxThoughts);
            activeCultivationMethod = activeCultivationMethod == null ? "" : activeCultivationMethod;
            // List.copyOf throws on a null element, so a list holding null cannot be stored.
            knownSpells = knownSpells == null ? List.of() : List.copyOf(knownSpells);
            methodProficiencies = methodProficiencies == null ? Map.of() : copy(methodProficiencies);
            spellProficiencies = spellProficiencies == null ? Map.of() : copy(spellProficiencies);
            // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
            luck = Math.max(0, Math.min(100, luck));
            spiritRoots = spiritRoots == null ? List.of() : List.copyOf(spiritRoots);
            spiritRootGrade = spiritRootGrade == null ? "" : spiritRootGrade;
            bodyType = bodyType == null || bodyType.isBlank() ? BodyTypes.DEFAULT : bodyType;
            blood = Math.max(0, blood);
            skillPoints = Math.max(0, skillPoints);
            agePenalty = Math.max(0, agePenalty);
            methodResources = methodResources == null ? Map.of() : copy(methodResources);
        }

        /**
         * Copies into a LinkedHashMap to keep the caller's iteration order and wraps it
         * unmodifiable, so later changes to the caller's map do not reach the record.
         */
        private static <V> Map<String, V> copy(Map<String, V> map) {
            return java.util.Collections.unmodifiableMap(new LinkedHashMap<>(map));
        }

        /**
         * Ids that are not in the map read as 0; spellProficiency and methodResource follow the
         * same rule with their own maps.
         */
        public int methodProficiency(String methodId) {
            return methodProficiencies.getOrDefault(methodId, 0);
        }

        public int spellProficiency(String spellId) {
            return spellProficiencies.getOrDefault(spellId, 0);
        }

        public float methodResource(String key) {
            return methodResources.getOrDefault(key, 0.0F);
        }

        /**
         * Each with method rebuilds the record with one field replaced, so the constructor checks
         * apply again; for example, withLuck(250) yields luck 100 and withQi(-3) yields qi 0.
         */
        public CultivationData withCultivationLevel(String value) {
            return new CultivationData(value, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withCultivationProgress(long value) {
            return new CultivationData(cultivationLevel, value, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withQi(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, value, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withMaxQiBonus(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, value, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withThoughts(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, value, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withMaxThoughts(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, value,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withActiveCultivationMethod(String value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    value, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withKnownSpells(List<String> value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, value, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withMethodProficiencies(Map<String, Integer> value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, value, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withSpellProficiencies(Map<String, Integer> value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, value, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withLuck(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, value, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withSpiritRoots(List<String> value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, value,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withSpiritRootGrade(String value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    value, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withBodyType(String value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, value, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withBlood(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, value, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withMentalAttack(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, value, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withPhysicalAttack(float value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, value, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withMagicAttack(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, value, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withMaxHpBonus(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, value, skillPoints,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withSkillPoints(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, value,
                    agePenalty, isMeditating, methodResources);
        }

        public CultivationData withAgePenalty(int value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    value, isMeditating, methodResources);
        }

        /**
         * onClone uses this to clear meditation after a death.
         */
        public CultivationData withMeditating(boolean value) {
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, value, methodResources);
        }

        /**
         * Copies the resources, adds or overwrites the one key, and lets the constructor copy
         * again into an unmodifiable map. For example, {a=1.0} with ("a", 2.5) gives {a=2.5}, and
         * with ("b", 0.5) gives {a=1.0, b=0.5}.
         */
        public CultivationData withMethodResource(String key, float value) {
            Map<String, Float> resources = new LinkedHashMap<>(methodResources);
            resources.put(key, value);
            return new CultivationData(cultivationLevel, cultivationProgress, qi, maxQiBonus, thoughts, maxThoughts,
                    activeCultivationMethod, knownSpells, methodProficiencies, spellProficiencies, luck, spiritRoots,
                    spiritRootGrade, bodyType, blood, mentalAttack, physicalAttack, magicAttack, maxHpBonus, skillPoints,
                    agePenalty, isMeditating, resources);
        }

        public CultivationData withAddedMethodProficiency(String methodId, int amount) {
            Map<String, Integer> map = new LinkedHashMap<>(methodProficiencies);
            // A missing id counts from 0 and the sum is floored at 0: proficiency 5 with amount -8
            // stores 0, and amount 3 on an unknown id stores 3.
            map.put(methodId, Math.max(0, map.getOrDefault(methodId, 0) + amount));
            return withMethodProficiencies(map);
        }

        public CultivationData withAddedSpellProficiency(String spellId, int amount) {
            Map<String, Integer> map = new LinkedHashMap<>(spellProficiencies);
            // Same counting and floor as for methods, applied to the spell map.
            map.put(spellId, Math.max(0, map.getOrDefault(spellId, 0) + amount));
            return withSpellProficiencies(map);
        }

        /**
         * Not floored, because the constructor leaves physicalAttack as given: 2.0 plus -3.0
         * stores -1.0.
         */
        public CultivationData withAddedPhysicalAttack(float amount) {
            return withPhysicalAttack(physicalAttack + amount);
        }

        /**
         * Likewise unclamped: maxHpBonus 4 plus -10 stores -6.
         */
        public CultivationData withAddedMaxHpBonus(int amount) {
            return withMaxHpBonus(maxHpBonus + amount);
        }

        /**
         * Goes through withSkillPoints, so the constructor floors the total at 0: 3 plus -5 stores
         * 0.
         */
        public CultivationData withAddedSkillPoints(int amount) {
            return withSkillPoints(skillPoints + amount);
        }

        /**
         * Writes every field under a fixed key that load reads back by the same name. Renaming a
         * key here without changing load makes that field load as its fallback.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("CultivationLevel", cultivationLevel);
            tag.m_128356_("CultivationProgress", cultivationProgress);
            tag.m_128405_("Qi", qi);
            tag.m_128405_("MaxQiBonus", maxQiBonus);
            tag.m_128405_("Thoughts", thoughts);
            tag.m_128405_("MaxThoughts", maxThoughts);
            tag.m_128359_("ActiveCultivationMethod", activeCultivationMethod);
            // Lists become list tags of strings and the proficiency maps become nested compounds,
            // through the private helpers below.
            tag.m_128365_("KnownSpells", strings(knownSpells));
            tag.m_128365_("MethodProficiencies", ints(methodProficiencies));
            tag.m_128365_("SpellProficiencies", ints(spellProficiencies));
            tag.m_128405_("Luck", luck);
            tag.m_128365_("SpiritRoots", strings(spiritRoots));
            tag.m_128359_("SpiritRootGrade", spiritRootGrade);
            tag.m_128359_("BodyType", bodyType);
            tag.m_128405_("Blood", blood);
            tag.m_128405_("MentalAttack", mentalAttack);
            tag.m_128350_("PhysicalAttack", physicalAttack);
            tag.m_128405_("MagicAttack", magicAttack);
            tag.m_128405_("MaxHpBonus", maxHpBonus);
            tag.m_128405_("SkillPoints", skillPoints);
            tag.m_128405_("AgePenalty", agePenalty);
            tag.m_128379_("Meditating", isMeditating);
            CompoundTag resources = new CompoundTag();
            // Resources go into their own nested compound, with one float entry per key.
            methodResources.forEach(resources::m_128350_);
            tag.m_128365_("MethodResources", resources);
            return tag;
        }

        /** Reads saved data; missing keys keep their defaults, so older saves still load. */
        public static CultivationData load(CompoundTag tag) {
            // The five fields whose DEFAULT value is not zero or empty (level, thoughts,
            // maxThoughts, luck and body type) are read only when their key is present. The rest
            // are read directly and take whatever the tag yields for an absent key.
            CultivationData d = DEFAULT;
            // Resources are read first into a map in the order the compound's keys are given, then
            // handed to the constructor, which copies them.
            CompoundTag resources = tag.m_128469_("MethodResources");
            Map<String, Float> resourceMap = new LinkedHashMap<>();
            for (String key : resources.m_128431_()) {
                resourceMap.put(key, resources.m_128457_(key));
            }
            // Values from the tag go through the compact constructor, so a saved luck of 300 loads
            // as 100 and a negative Qi loads as 0.
            return new CultivationData(
                    tag.m_128441_("CultivationLevel") ? tag.m_128461_("CultivationLevel") : d.cultivationLevel,
                    tag.m_128454_("CultivationProgress"),
                    tag.m_128451_("Qi"),
                    tag.m_128451_("MaxQiBonus"),
                    tag.m_128441_("Thoughts") ? tag.m_128451_("Thoughts") : d.thoughts,
                    tag.m_128441_("MaxThoughts") ? tag.m_128451_("MaxThoughts") : d.maxThoughts,
                    tag.m_128461_("ActiveCultivationMethod"),
                    strings(tag.m_128437_("KnownSpells", 8)),
                    ints(tag.m_128469_("MethodProficiencies")),
                    ints(tag.m_128469_("SpellProficiencies")),
                    tag.m_128441_("Luck") ? tag.m_128451_("Luck") : d.luck,
                    strings(tag.m_128437_("SpiritRoots", 8)),
                    tag.m_128461_("SpiritRootGrade"),
                    tag.m_128441_("BodyType") ? tag.m_128461_("BodyType") : d.bodyType,
                    tag.m_128451_("Blood"),
                    tag.m_128451_("MentalAttack"),
                    tag.m_128457_("PhysicalAttack"),
                    tag.m_128451_("MagicAttack"),
                    tag.m_128451_("MaxHpBonus"),
                    tag.m_128451_("SkillPoints"),
                    tag.m_128451_("AgePenalty"),
                    tag.m_128471_("Meditating"),
                    resourceMap);
        }

        /**
         * One string tag per element, in list order.
         */
        private static ListTag strings(List<String> values) {
            ListTag list = new ListTag();
            values.forEach(value -> list.add(StringTag.m_129297_(value)));
            return list;
        }

        /**
         * Reads entries by index, keeping their order. The returned list is mutable, but the
         * constructor copies it.
         */
        private static List<String> strings(ListTag list) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                values.add(list.m_128778_(i));
            }
            return values;
        }

        /**
         * One int entry per map key, written in the map's iteration order.
         */
        private static CompoundTag ints(Map<String, Integer> values) {
            CompoundTag tag = new CompoundTag();
            values.forEach(tag::m_128405_);
            return tag;
        }

        /**
         * Reads every key of the compound as an int into an insertion-ordered map, which the
         * constructor then copies.
         */
        private static Map<String, Integer> ints(CompoundTag tag) {
            Map<String, Integer> values = new LinkedHashMap<>();
            for (String key : tag.m_128431_()) {
                values.put(key, tag.m_128451_(key));
            }
            return values;
        }
    }
}
