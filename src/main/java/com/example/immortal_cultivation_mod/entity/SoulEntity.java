/*
 * A fixed, damage-refusing body left for a player or another living entity, holding its name, skin
 * or texture id, facing and a soul value in synced data. copyFrom handles players and copyFromNpc
 * anything else; both fill every synced field, take the value from the cultivation realm through
 * valueFor, and finish in initializePosition, which places the body just above the source, stores
 * its yaw and sets an expiry LIFETIME_TICKS ahead. One of the two copy methods, or loading, must
 * run before the first server tick, since an unset expiry of 0 is already reached. Each tick
 * re-applies the fixed state and facing, and the server discards the body once game time reaches
 * the expiry.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SoulEntity extends PathfinderMob {
    /**
     * 3600 ticks, which at 20 ticks per second is three minutes.
     */
    public static final int LIFETIME_TICKS = 3600;
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135041_
            );
    private static final EntityDataAccessor<String> OWNER_NAME =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135030_
            );
    private static final EntityDataAccessor<String> TEXTURE =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135030_
            );
    private static final EntityDataAccessor<String> SKIN_VALUE =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135030_
            );
    private static final EntityDataAccessor<String> SKIN_SIGNATURE =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135030_
            );
    private static final EntityDataAccessor<Float> SOUL_YAW =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135029_
            );
    /**
     * Defaults to 0.1, and soulValue and loading both keep it at 0.1 or more.
     */
    private static final EntityDataAccessor<Float> SOUL_VALUE =
            SynchedEntityData.m_135353_(
                    SoulEntity.class,
                    EntityDataSerializers.f_135029_
            );
    /**
     * Absolute game time at which the server discards the entity; it stays 0 until
     * initializePosition or loading sets it.
     */
    private long expiresAt;

    public SoulEntity(EntityType<? extends SoulEntity> entityType, Level level) {
        super(entityType, level);
        f_21364_ = 0;
        m_21557_(true);
        m_20242_(true);
        f_19794_ = true;
        m_20331_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public void copyFrom(ServerPlayer player) {
        f_19804_.m_135381_(OWNER_UUID, Optional.of(player.m_20148_()));
        f_19804_.m_135381_(OWNER_NAME, player.m_36316_().getName());
        // Players are drawn from profile skin data, so the texture id is cleared; copyFromNpc does
        // the reverse and clears the skin fields.
        f_19804_.m_135381_(TEXTURE, "");
        // Only the first "textures" property is copied; with none, value and signature are stored
        // as empty strings and getGameProfile adds no skin.
        Property skin = player.m_36316_().getProperties()
                .get("textures")
                .stream()
                .findFirst()
                .orElse(null);
        f_19804_.m_135381_(
                SKIN_VALUE,
                skin == null ? "" : skin.getValue()
        );
        // A null signature is stored as an empty string, which getGameProfile treats as an
        // unsigned property.
        f_19804_.m_135381_(
                SKIN_SIGNATURE,
                skin == null || skin.getSignature() == null ? "" : skin.getSignature()
        );
        f_19804_.m_135381_(SOUL_VALUE, (float) valueFor(player));
        initializePosition(player);
    }

    public void copyFromNpc(LivingEntity npc, ResourceLocation texture) {
        // Souls copied from non-players have no owner UUID, so getGameProfile falls back to
        // Util.f_137441_ as the id.
        f_19804_.m_135381_(OWNER_UUID, Optional.empty());
        f_19804_.m_135381_(OWNER_NAME, npc.m_7755_().getString());
        f_19804_.m_135381_(
                TEXTURE,
                texture == null ? "" : texture.toString()
        );
        f_19804_.m_135381_(SKIN_VALUE, "");
        f_19804_.m_135381_(SKIN_SIGNATURE, "");
        f_19804_.m_135381_(SOUL_VALUE, (float) valueFor(npc));
        initializePosition(npc);
    }

    // Soul value grows with the cultivation realm index.
    private static float valueForRealm(String realm) {
        // Index 0 gives 0.1, 1 gives 1, 2 gives 20, and every other index, negatives included,
        // gives 100.
        return switch (CultivationLevels.getRealmIndex(realm)) {
            case 0 -> 0.1f;
            case 1 -> 1.0f;
            case 2 -> 20.0f;
            default -> 100.0f;
        };
    }

    public static double valueFor(LivingEntity entity) {
        final String realm;
        // Players read the realm from their attachment data and CultivationNpc instances from
        // npcRealm; any other entity uses a fixed realm name, so its value depends on the index
        // getRealmIndex returns for that name.
        if (entity instanceof ServerPlayer player) {
            realm = ModAttachments.getData(player).cultivationLevel();
        } else if (entity instanceof PathfinderMob mob
                && mob instanceof CultivationNpc cultivationNpc) {
            realm = cultivationNpc.npcRealm();
        } else {
            realm = "凡人";
        }
        return valueForRealm(realm);
    }

    public double soulValue() {
        // The floor means a zero or negative synced value still counts as the lowest realm value,
        // 0.1.
        return Math.max(0.1, f_19804_.m_135370_(SOUL_VALUE));
    }

    private void initializePosition(LivingEntity entity) {
        f_19804_.m_135381_(SOUL_YAW, entity.m_146908_());
        // Placed 0.08 above the source's y with the source's yaw and zero pitch.
        m_7678_(
                entity.m_20185_(),
                entity.m_20186_() + 0.08,
                entity.m_20189_(),
                entity.m_146908_(),
                0.0f
        );
        // With game time at 12000 the expiry becomes 15600.
        expiresAt = m_9236_().m_46467_() + LIFETIME_TICKS;
        // Runs last because lockFacing reads SOUL_YAW, which was written at the top of this
        // method.
        lockFacing();
    }

    public Optional<UUID> ownerUuid() {
        return f_19804_.m_135370_(OWNER_UUID);
    }

    public String textureId() {
        return f_19804_.m_135370_(TEXTURE);
    }

    /**
     * Rebuilt from synced fields on every call; an empty skin value adds no textures property and
     * an empty signature gives an unsigned one.
     */
    public GameProfile getGameProfile() {
        GameProfile profile = new GameProfile(
                ownerUuid().orElse(Util.f_137441_),
                f_19804_.m_135370_(OWNER_NAME)
        );
        String value = f_19804_.m_135370_(SKIN_VALUE);
        if (!value.isBlank()) {
            String signature = f_19804_.m_135370_(SKIN_SIGNATURE);
            profile.getProperties()
                    .put(
                            "textures",
                            signature.isBlank()
                                    ? new Property("textures", value)
                                    : new Property("textures", value, signature)
                    );
        }
        return profile;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(OWNER_NAME, "");
        f_19804_.m_135372_(TEXTURE, "");
        f_19804_.m_135372_(SKIN_VALUE, "");
        f_19804_.m_135372_(SKIN_SIGNATURE, "");
        f_19804_.m_135372_(SOUL_YAW, 0.0f);
        // 0.1 matches the floor that soulValue and loading apply.
        f_19804_.m_135372_(SOUL_VALUE, 0.1f);
    }

    @Override
    public void m_8119_() {
        // Flags, zero motion and facing are re-applied every tick, so a change made between ticks
        // lasts only until the next one.
        super.m_8119_();
        m_21557_(true);
        m_20242_(true);
        f_19794_ = true;
        m_20256_(Vec3.f_82478_);
        lockFacing();
        // Only the server removes the entity, and the >= check removes it on the tick game time
        // first reaches expiresAt.
        if (!m_9236_().f_46443_ && m_9236_().m_46467_() >= expiresAt) {
            m_146870_();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Answers false whatever the distance, so in this class expiry in the tick is the only
        // place the entity removes itself.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ownerUuid().ifPresent(uuid -> tag.m_128362_("OwnerUuid", uuid));
        tag.m_128359_("OwnerName", f_19804_.m_135370_(OWNER_NAME));
        tag.m_128359_("Texture", textureId());
        tag.m_128359_("SkinValue", f_19804_.m_135370_(SKIN_VALUE));
        tag.m_128359_("SkinSignature", f_19804_.m_135370_(SKIN_SIGNATURE));
        tag.m_128350_("SoulYaw", f_19804_.m_135370_(SOUL_YAW));
        // Saved through soulValue, so the stored number is already at least 0.1.
        tag.m_128347_("SoulValue", soulValue());
        tag.m_128356_("ExpiresAt", expiresAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing OwnerUuid leaves the owner at its empty default, which is how souls of
        // non-players round-trip.
        if (tag.m_128403_("OwnerUuid")) {
            f_19804_.m_135381_(OWNER_UUID, Optional.of(tag.m_128342_("OwnerUuid")));
        }
        f_19804_.m_135381_(OWNER_NAME, tag.m_128461_("OwnerName"));
        f_19804_.m_135381_(TEXTURE, tag.m_128461_("Texture"));
        f_19804_.m_135381_(SKIN_VALUE, tag.m_128461_("SkinValue"));
        f_19804_.m_135381_(SKIN_SIGNATURE, tag.m_128461_("SkinSignature"));
        f_19804_.m_135381_(SOUL_YAW, tag.m_128457_("SoulYaw"));
        f_19804_.m_135381_(SOUL_VALUE, Math.max(0.1f, tag.m_128457_("SoulValue")));
        // Tags without ExpiresAt get a full LIFETIME_TICKS from the current game time rather than
        // 0, which would discard the entity on its first tick.
        expiresAt = tag.m_128441_("ExpiresAt")
                ? tag.m_128454_("ExpiresAt")
                : m_9236_().m_46467_() + LIFETIME_TICKS;
        // Re-applied after SoulYaw is read so the restored body faces its stored angle from its
        // first tick.
        m_21557_(true);
        m_20242_(true);
        f_19794_ = true;
        lockFacing();
    }

    // Keeps body, head and look rotation fixed at the stored yaw.
    private void lockFacing() {
        float yaw = f_19804_.m_135370_(SOUL_YAW);
        m_146922_(yaw);
        f_19859_ = yaw;
        f_20883_ = yaw;
        f_20884_ = yaw;
        m_5616_(yaw);
        f_20886_ = yaw;
        // Both pitch values are zeroed so the body always looks level.
        m_146926_(0.0f);
        f_19860_ = 0.0f;
    }
}
