/*
 * Implements the body left by a fallen player or NPC. spawnFrom copies the dead entity's position,
 * yaw and name, plus either the player's UUID or the NPC's skin texture and realm, and the synced
 * fields let clients render the body. While unraised, each server tick keeps its AI off and its
 * horizontal motion at zero, and removes it once its lifetime reaches DECAY_TICKS. raise gives it
 * a master; from then on it attacks what the master fights and walks back when idle, and it
 * returns to the unraised state once the master is gone.
 */
package com.example.immortal_cultivation_mod.entity;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The body a slain cultivator leaves behind. It lies still until an undead art raises it; a raised
 * corpse fights for its master until it is sealed or its master is gone. Unraised corpses decay
 * after ten minutes.
 */
public class CultivatorCorpseEntity extends PathfinderMob {
    /**
     * Synced fields: the raised and sealed flags, the yaw the body lies at, a skin texture id
     * (empty when there is none) and an optional player UUID that getGameProfile uses.
     */
    private static final EntityDataAccessor<Boolean> RAISED =
            SynchedEntityData.m_135353_(CultivatorCorpseEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SEALED =
            SynchedEntityData.m_135353_(CultivatorCorpseEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> CORPSE_YAW =
            SynchedEntityData.m_135353_(CultivatorCorpseEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<String> TEXTURE =
            SynchedEntityData.m_135353_(CultivatorCorpseEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> PROFILE_ID =
            SynchedEntityData.m_135353_(CultivatorCorpseEntity.class, EntityDataSerializers.f_135041_);
    /**
     * 12000 ticks is ten minutes at 20 ticks per second. It is compared with the entity's total
     * tick count, so an unraised corpse already older than this is removed on its next tick,
     * including one whose master was just lost.
     */
    static final int DECAY_TICKS = 12000;
    /**
     * Set only by raise or when loading from NBT; null means no master, and a raised corpse with
     * none falls back to unraised on its next tick.
     */
    private UUID masterId;
    /**
     * Filled only for NPC corpses and stays empty for players; it is saved to NBT but not synced
     * to clients.
     */
    private String realm = "";

    public CultivatorCorpseEntity(EntityType<? extends CultivatorCorpseEntity> type, Level level) {
        super(type, level);
        // Killing a corpse yields no experience.
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    /** Lays a corpse where a cultivator (player or NPC) fell, wearing its skin. */
    public static CultivatorCorpseEntity spawnFrom(ServerLevel level, LivingEntity dead) {
        CultivatorCorpseEntity corpse = new CultivatorCorpseEntity(ModEntities.CULTIVATOR_CORPSE.get(), level);
        // The pitch is reset to zero and the dead entity's yaw is used both as the rotation and as
        // the synced CORPSE_YAW.
        corpse.m_7678_(dead.m_20185_(), dead.m_20186_(), dead.m_20189_(), dead.m_146908_(), 0.0F);
        corpse.f_19804_.m_135381_(CORPSE_YAW, dead.m_146908_());
        // Players keep their UUID so getGameProfile can supply their skin. NPCs store a texture
        // string, only if their profile has one, together with their realm. Other entities get
        // neither.
        if (dead instanceof Player player) {
            corpse.f_19804_.m_135381_(PROFILE_ID, Optional.of(player.m_20148_()));
        } else if (dead instanceof CultivationNpc npc) {
            var texture = NpcProfile.skinTexture(dead, npc.npcArchetype());
            if (texture != null) corpse.f_19804_.m_135381_(TEXTURE, texture.toString());
            corpse.realm = npc.npcRealm();
        }
        // Carries over the dead entity's display name.
        corpse.m_6593_(dead.m_5446_());
        level.m_7967_(corpse);
        return corpse;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RAISED, false);
        this.f_19804_.m_135372_(SEALED, false);
        this.f_19804_.m_135372_(CORPSE_YAW, 0.0F);
        this.f_19804_.m_135372_(TEXTURE, "");
        this.f_19804_.m_135372_(PROFILE_ID, Optional.empty());
    }

    @Override
    protected void m_8099_() {
        // No target goal is added, so the melee goal only chases targets given through setTarget,
        // such as the one chosen in tick.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true));
    }

    public boolean isRaised() {
        return this.f_19804_.m_135370_(RAISED);
    }

    public boolean isSealed() {
        return this.f_19804_.m_135370_(SEALED);
    }

    public float getCorpseYaw() {
        return this.f_19804_.m_135370_(CORPSE_YAW);
    }

    public String getTextureId() {
        return this.f_19804_.m_135370_(TEXTURE);
    }

    public String corpseRealm() {
        return realm;
    }

    public GameProfile getGameProfile() {
        // Falls back to the corpse's own UUID when no player id is stored, as for NPC corpses; the
        // profile name is left empty.
        return new GameProfile(this.f_19804_.m_135370_(PROFILE_ID).orElse(this.m_20148_()), "");
    }

    public void raise(LivingEntity master) {
        // The master is kept only as a UUID and looked up again each tick. Raising again clears
        // any seal and restores full health.
        this.masterId = master.m_20148_();
        this.f_19804_.m_135381_(RAISED, true);
        this.f_19804_.m_135381_(SEALED, false);
        this.m_5634_(this.m_21233_());
    }

    public void setSealed(boolean sealed) {
        this.f_19804_.m_135381_(SEALED, sealed);
        // Sealing also drops the current target. Unsealing sets none, so tick chooses one again
        // from the master's fights.
        if (sealed) this.m_6710_(null);
    }

    @Override
    public boolean m_6785_(double distanceSqr) {
        // Never despawns because of distance from players; unraised bodies rely on DECAY_TICKS
        // instead.
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The logic below runs only on the server.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // AI is on only while the corpse is raised and unsealed, so the melee goal never runs for
        // a body that is lying down or sealed.
        this.m_21557_(!isRaised() || isSealed());
        if (!isRaised()) {
            // Keeps only the vertical component, so an unraised body can still fall but cannot
            // slide.
            this.m_20256_(this.m_20184_().m_82542_(0.0D, 1.0D, 0.0D));
            if (this.f_19797_ >= DECAY_TICKS) this.m_146870_();
            return;
        }
        Entity master = masterId == null ? null : level.m_8791_(masterId);
        // An unloaded, dead or non-living master returns the corpse to the unraised state with no
        // target. masterId is kept until a new raise overwrites it.
        if (!(master instanceof LivingEntity living) || !living.m_6084_()) {
            this.f_19804_.m_135381_(RAISED, false);
            this.m_6710_(null);
            return;
        }
        // A sealed corpse keeps its master but neither picks targets nor follows.
        if (isSealed()) return;
        // Prefers the living entity the master last hit and falls back to a living entity that
        // last hurt the master; otherwise there is no new target.
        LivingEntity wanted = living.m_21214_() instanceof LivingEntity hit && hit.m_6084_() ? hit
                : living.m_21188_() != null && living.m_21188_().m_6084_() ? living.m_21188_() : null;
        // The corpse never targets itself, e.g. when the master has just hit it, and an unchanged
        // target is not set again.
        if (wanted != null && wanted != this && this.m_5448_() != wanted) this.m_6710_(wanted);
        // Only when it has no target and is more than 8 blocks from the master (64 is the squared
        // distance) does it path to the master at speed 1.1.
        if (this.m_5448_() == null && this.m_20280_(master) > 64.0D) {
            this.m_21573_().m_26519_(master.m_20185_(), master.m_20186_(), master.m_20189_(), 1.1D);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Raised", isRaised());
        tag.m_128379_("Sealed", isSealed());
        tag.m_128350_("CorpseYaw", getCorpseYaw());
        tag.m_128359_("Texture", getTextureId());
        tag.m_128359_("CorpseRealm", realm);
        // Optional values are written only when present, and on load a missing key restores an
        // empty or null value.
        this.f_19804_.m_135370_(PROFILE_ID).ifPresent(id -> tag.m_128362_("ProfileId", id));
        if (masterId != null) tag.m_128362_("Master", masterId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys load as false, 0 or an empty string, which matches the defaults defined for
        // the synced data.
        this.f_19804_.m_135381_(RAISED, tag.m_128471_("Raised"));
        this.f_19804_.m_135381_(SEALED, tag.m_128471_("Sealed"));
        this.f_19804_.m_135381_(CORPSE_YAW, tag.m_128457_("CorpseYaw"));
        this.f_19804_.m_135381_(TEXTURE, tag.m_128461_("Texture"));
        realm = tag.m_128461_("CorpseRealm");
        this.f_19804_.m_135381_(PROFILE_ID, tag.m_128403_("ProfileId") ? Optional.of(tag.m_128342_("ProfileId")) : Optional.empty());
        masterId = tag.m_128403_("Master") ? tag.m_128342_("Master") : null;
    }
}
