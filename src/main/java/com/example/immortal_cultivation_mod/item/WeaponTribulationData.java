/*
 * Keeps every active weapon tribulation trial in per-save data, keyed by trial id, so trials
 * survive a server restart. The data is fetched or created through the server's level data storage
 * under the name "immortal_weapon_tribulations", using load for saved data and the no-argument
 * constructor otherwise. Saving writes each Trial to a compound tag inside a "trials" list.
 * Loading reads every tag back, clamping counters into fixed ranges and recomputing damage when
 * the stored value cannot be trusted.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class WeaponTribulationData extends SavedData {
    /**
     * Insertion order is kept, so trials are written back in the order they were added. The key is
     * always the trial's own id.
     */
    public final Map<UUID, Trial> trials = new LinkedHashMap<>();

    /**
     * Mutable state for one trial. Only id, owner, dimension and position are set at construction,
     * and the rest start at zero, false or null.
     */
    public static final class Trial {
        public UUID id;
        public UUID owner;
        public UUID entity;
        public ResourceLocation dimension;
        public Vec3 position;
        public int originalTier;
        public int age;
        public int hits;
        public int strikes;
        public int duration;
        public int missingTicks;
        public double power;
        public float damage;
        public boolean groundOnly;
        public boolean ownerDied;
        public Trial(UUID id, UUID owner, ResourceLocation dimension, Vec3 position) {
            this.id = id;
            this.owner = owner;
            this.dimension = dimension;
            this.position = position;
        }
        /**
         * The entity id is written only when present, because load checks for the key before
         * reading it.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            t.m_128362_("owner", owner);
            if (entity != null) t.m_128362_("entity", entity);
            t.m_128359_("dimension", dimension.toString());
            t.m_128347_("x", position.f_82479_); t.m_128347_("y", position.f_82480_); t.m_128347_("z", position.f_82481_);
            t.m_128405_("tier", originalTier);
            t.m_128405_("age", age);
            t.m_128405_("hits", hits);
            t.m_128405_("strikes", strikes);
            t.m_128405_("duration", duration);
            t.m_128347_("power", power);
            t.m_128350_("damage", damage);
            t.m_128379_("groundOnly", groundOnly);
            t.m_128379_("ownerDied", ownerDied);
            // Marks the damage field as stored explicitly, so load may use it instead of
            // recomputing it.
            t.m_128405_("damage_version", 2);
            return t;
        }
        /**
         * Trial reading: Strikes are clamped before hits because hits is capped by strikes. For
         * example, a saved strikes 20 and hits 18 become strikes 16 and hits 16. Duration is
         * forced into 200..2400, so a missing value reads as 0 and becomes 200.
         */
        static Trial load(CompoundTag t) {
            Trial trial = new Trial(t.m_128342_("id"), t.m_128342_("owner"), new ResourceLocation(t.m_128461_("dimension")), new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z")));
            if (t.m_128403_("entity")) trial.entity = t.m_128342_("entity");
            trial.originalTier = GameApi.clamp(t.m_128451_("tier"), 0, 6);
            trial.age = Math.max(0, t.m_128451_("age"));
            trial.strikes = GameApi.clamp(t.m_128451_("strikes"), 6, 16);
            trial.hits = GameApi.clamp(t.m_128451_("hits"), 0, trial.strikes);
            trial.duration = GameApi.clamp(t.m_128451_("duration"), 200, 2400);
            trial.power = t.m_128459_("power");
            float savedDamage = t.m_128457_("damage");
            // Stored damage is used only when the tag has version 2 or higher and the value is
            // finite and positive, and it is then clamped to 4..128000. Any other tag, such as one
            // with no "damage_version" key (which reads as 0), gets damage recomputed from power
            // and tier.
            trial.damage = t.m_128451_("damage_version") >= 2 && Float.isFinite(savedDamage) && savedDamage > 0F
                    ? GameApi.clamp(savedDamage, 4F, 128_000F)
                    : WeaponTribulation.strikeDamage(trial.power, trial.originalTier);
            trial.groundOnly = t.m_128471_("groundOnly");
            trial.ownerDied = t.m_128471_("ownerDied");
            return trial;
        }
    }

    public static WeaponTribulationData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(WeaponTribulationData::load, WeaponTribulationData::new, "immortal_weapon_tribulations");
    }

    public static WeaponTribulationData load(CompoundTag tag) {
        WeaponTribulationData data = new WeaponTribulationData();
        // Type 10 is NBT's compound tag, so list entries of other types are skipped. A later trial
        // with a duplicate id replaces the earlier one.
        for (Tag entry : tag.m_128437_("trials", 10)) {
            Trial trial = Trial.load((CompoundTag) entry);
            data.trials.put(trial.id, trial);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        trials.values().forEach(t -> list.add(t.save()));
        tag.m_128365_("trials", list);
        return tag;
    }
}
