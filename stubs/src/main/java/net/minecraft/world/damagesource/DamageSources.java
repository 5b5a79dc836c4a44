// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources (not the real class).
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder.Reference<DamageType>> FALLBACK = new ConcurrentHashMap<>();
    private final Registry<DamageType> damageTypes;

    /**
     * A null access or a missing registry is accepted here; Minecraft throws without the registry.
     */
    public DamageSources(RegistryAccess access) {
        Registry<DamageType> registry = null;
        if (access != null) {
            try {
                registry = access.<DamageType>m_6632_(Registries.f_268580_).orElse(null);
            } catch (RuntimeException ignored) {
                registry = null;
            }
        }
        this.damageTypes = registry;
    }

    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        if (damageTypes != null) {
            var found = damageTypes.m_203636_(key);
            if (found.isPresent()) return found.get();
        }
        // Unknown keys get a default or a made-up type (path as message id, exhaustion 0.1) rather
        // than Minecraft's exception.
        return FALLBACK.computeIfAbsent(key, k -> new Holder.Reference<>(k,
                DamageTypes.Defaults.all().getOrDefault(k, new DamageType(k.m_135782_().m_135815_(), 0.1F))));
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource m_269298_(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /**
     * These no-argument getters each build a new source per call, where Minecraft hands back one
     * cached instance per type.
     */
    public DamageSource m_269341_() {
        return m_269079_(DamageTypes.f_268402_);
    }

    public DamageSource m_269549_() {
        return m_269079_(DamageTypes.f_268631_);
    }

    public DamageSource m_269548_() {
        return m_269079_(DamageTypes.f_268450_);
    }

    public DamageSource m_269387_() {
        return m_269079_(DamageTypes.f_268468_);
    }

    public DamageSource m_269233_() {
        return m_269079_(DamageTypes.f_268546_);
    }

    public DamageSource m_269264_() {
        return m_269079_(DamageTypes.f_268402_);
    }

    /** genericKill */
    public DamageSource m_287172_() {
        return m_269079_(DamageTypes.f_286979_);
    }

    public DamageSource m_269063_() {
        return m_269079_(DamageTypes.f_268671_);
    }

    public DamageSource m_269318_() {
        return m_269079_(DamageTypes.f_268724_);
    }

    public DamageSource m_269425_() {
        return m_269079_(DamageTypes.f_268515_);
    }

    public DamageSource m_269251_() {
        return m_269079_(DamageTypes.f_268641_);
    }

    public DamageSource m_269109_() {
        return m_269079_(DamageTypes.f_268444_);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return m_268998_(DamageTypes.f_268566_, attacker);
    }

    public DamageSource m_269075_(Player attacker) {
        return m_268998_(DamageTypes.f_268464_, attacker);
    }

    public DamageSource m_269390_(Entity projectile, Entity thrower) {
        return m_269298_(DamageTypes.f_268684_, projectile, thrower);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return m_269298_(DamageTypes.f_268530_, direct, causing);
    }

    public DamageSource m_269418_(Entity arrow, Entity owner) {
        return m_269298_(DamageTypes.f_268511_, arrow, owner);
    }

    public DamageSource m_269093_(Entity direct, Entity causing) {
        // Always explosion; Minecraft picks player_explosion when both entities are non-null.
        return m_269298_(DamageTypes.f_268565_, direct, causing);
    }
}
