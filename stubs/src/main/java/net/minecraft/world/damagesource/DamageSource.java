// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource (not the real class).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Vec3 position) {
        this(type, null, null, position);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null, null);
    }

    public boolean m_269014_() {
        return causingEntity != directEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    /** getFoodExhaustion */
    public float m_19377_() {
        return type.m_203334_().exhaustion();
    }

    /** sourcePositionRaw: the position the source was made with, or null. */
    public Vec3 m_269181_() {
        return damageSourcePosition;
    }

    /**
     * With an entity this uses key plus ".player". Minecraft uses the bare key there, or ".item"
     * for a named held item, and uses ".player" only for entity-less sources whose victim has a
     * kill credit.
     */
    public Component m_6157_(LivingEntity victim) {
        String key = "death.attack." + m_19385_();
        Entity killer = causingEntity != null ? causingEntity : directEntity;
        if (killer != null) {
            return Component.m_237110_(key + ".player", victim.m_5446_(), killer.m_5446_());
        }
        return Component.m_237110_(key, victim.m_5446_());
    }

    public boolean m_19390_() {
        return causingEntity instanceof Player player && player.m_150110_().f_35937_;
    }

    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        // Minecraft asks only the holder; this stub also checks the tag against the type's id.
        return type.m_203656_(tag) || type.m_203543_().map(key -> tag.containsId(key.m_135782_())).orElse(false);
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    public DamageType m_269415_() {
        return type.m_203334_();
    }

    public Holder<DamageType> m_269150_() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
