/*
 * Gives a Monster the same realm handling as RealmBeastAnimal. The realm is a synced integer with
 * -1 meaning unset and a base-realm fallback from BeastRealms. Every set is clamped per type and
 * reapplies attributes; a natural or random realm is chosen at spawn, and a BeastRealm tag entry
 * is restored on load. Setting the realm on a PhantomVeilFoxEntity also resets f_21364_ from its
 * realm tier.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class RealmBeastMonster extends Monster implements RealmBeast {
    private static final EntityDataAccessor<Integer> REALM =
            SynchedEntityData.m_135353_(RealmBeastMonster.class, EntityDataSerializers.f_135028_);

    protected RealmBeastMonster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(REALM, -1);
    }

    @Override
    public int beastRealm() {
        int value = this.f_19804_.m_135370_(REALM);
        // A value below 0 means no realm has been set yet, so the type's base realm is reported.
        return value < 0 ? BeastRealms.baseRealm(this.m_6095_()) : value;
    }

    @Override
    public void setBeastRealm(int realm) {
        this.f_19804_.m_135381_(REALM, BeastRealms.clamp(this.m_6095_(), realm));
        BeastRealms.applyAttributes(this);
        // Experience follows the fox's realm tier.
        if (this instanceof PhantomVeilFoxEntity fox) {
            this.f_21364_ = fox.realmTier().experienceReward();
        }
    }

    @Override
    public Component m_7755_() {
        return BeastRealms.prefix(beastRealm(), super.m_7755_());
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData group, CompoundTag tag) {
        group = super.m_6518_(level, difficulty, reason, group, tag);
        // Natural spawns take a realm from the position through naturalRealm; any other reason
        // uses randomRealm with the entity's m_217043_.
        setBeastRealm(BeastSpawnRules.isNatural(reason)
                ? BeastRealms.naturalRealm(this.m_6095_(), level, this.m_20183_())
                : BeastRealms.randomRealm(this.m_6095_(), this.m_217043_()));
        return group;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BeastRealm", beastRealm());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The parent data is restored first, and the saved realm is then clamped again on load.
        setBeastRealm(BeastRealms.savedRealm(this.m_6095_(), tag));
    }
}
