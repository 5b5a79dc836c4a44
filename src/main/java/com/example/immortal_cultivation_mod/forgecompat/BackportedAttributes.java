/*
 * Registers a set of ranged attributes, adds each one to every entity type listed by the
 * attribute-modification event that lacks it, and feeds two of them into gameplay through events.
 * Scale multiplies an entity's dimensions and eye height during size events, and a per-tick check
 * calls m_6210_ whenever an entity's scale differs from the last value seen. step and
 * explosionMultiplier are helpers that read step height and explosion knockback resistance,
 * falling back to the caller's or a neutral value when the attribute is unavailable. register must
 * get the mod event bus for the deferred register and attribute hook; resize and tick go on the
 * global Forge bus.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BackportedAttributes {
    private static final DeferredRegister<Attribute> REGISTRY = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "immortal_cultivation_mod");
    /**
     * Arguments are name, default, minimum and maximum, so scale defaults to 1 and is clamped to
     * 0.0625..16; these fields must stay below REGISTRY because static initializers run in order
     * and attribute() uses it.
     */
    public static final RegistryObject<Attribute> SCALE = attribute("scale", 1.0, 0.0625, 16.0);
    public static final RegistryObject<Attribute> STEP_HEIGHT = attribute("step_height", 0.6, 0.0, 10.0);
    public static final RegistryObject<Attribute> SAFE_FALL_DISTANCE = attribute("safe_fall_distance", 3.0, 0.0, 1024.0);
    public static final RegistryObject<Attribute> FALL_DAMAGE_MULTIPLIER = attribute("fall_damage_multiplier", 1.0, 0.0, 100.0);
    public static final RegistryObject<Attribute> OXYGEN_BONUS = attribute("oxygen_bonus", 0.0, 0.0, 1024.0);
    public static final RegistryObject<Attribute> BURNING_TIME = attribute("burning_time", 1.0, 0.0, 1024.0);
    public static final RegistryObject<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = attribute("explosion_knockback_resistance", 0.0, 0.0, 1.0);
    public static final RegistryObject<Attribute> WATER_MOVEMENT_EFFICIENCY = attribute("water_movement_efficiency", 0.0, 0.0, 1.0);
    public static final RegistryObject<Attribute> MOVEMENT_EFFICIENCY = attribute("movement_efficiency", 0.0, 0.0, 1.0);
    /**
     * Types that already had step height before addAttributes ran; step uses this to choose
     * absolute over offset handling.
     */
    private static final Set<EntityType<?>> EXPLICIT_STEP = new HashSet<>();
    /**
     * Last scale seen per entity, held weakly so removed entities aren't kept alive.
     */
    private static final Map<LivingEntity, Float> LAST_SCALE = Collections.synchronizedMap(new WeakHashMap<>());

    private BackportedAttributes() {
    }

    private static RegistryObject<Attribute> attribute(String name, double base, double min, double max) {
        return REGISTRY.register("backport." + name, () -> new RangedAttribute("attribute.name.generic." + name, base, min, max).m_22084_(true));
    }

    public static double value(LivingEntity entity, RegistryObject<Attribute> key, double fallback) {
        // Gives the fallback when the entry isn't bound yet, the entity has no attribute map, or
        // the entity lacks this attribute.
        if (!key.isPresent() || entity.m_21204_() == null) return fallback;
        AttributeInstance instance = entity.m_21051_(key.get());
        return instance == null ? fallback : instance.m_22135_();
    }

    public static float scale(Entity entity) {
        return entity instanceof LivingEntity living ? (float) value(living, SCALE, 1.0) : 1.0f;
    }

    public static float step(LivingEntity entity, float original) {
        if (!STEP_HEIGHT.isPresent() || entity.m_21204_() == null) return original;
        AttributeInstance instance = entity.m_21051_(STEP_HEIGHT.get());
        if (instance == null) return original;
        // Types that set their own step height, or a changed base, use the attribute value directly;
        // otherwise only the offset from the default 0.6 is added to the original step.
        if (EXPLICIT_STEP.contains(entity.m_6095_()) || Math.abs(instance.m_22115_() - 0.6) > 1.0E-6) {
            return (float) instance.m_22135_();
        }
        // With original 1.0 and value 1.1 this gives 1.0 + 1.1 - 0.6 = 1.5; results below 0 clamp
        // to 0.
        return (float) Math.max(0.0, original + instance.m_22135_() - 0.6);
    }

    public static double explosionMultiplier(Entity entity) {
        // Resistance 0.25 gives 0.75; the attribute's 0..1 range keeps the multiplier there, and
        // non-living entities get 1.
        return entity instanceof LivingEntity living ? 1.0 - value(living, EXPLOSION_KNOCKBACK_RESISTANCE, 0.0) : 1.0;
    }

    public static void register(IEventBus modBus) {
        REGISTRY.register(modBus);
        modBus.addListener(BackportedAttributes::addAttributes);
        MinecraftForge.EVENT_BUS.addListener(BackportedAttributes::resize);
        MinecraftForge.EVENT_BUS.addListener(BackportedAttributes::tick);
    }

    private static void addAttributes(EntityAttributeModificationEvent event) {
        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            // Checked before the inner loop adds the attribute, so only types that already had
            // step height are recorded.
            if (event.has(type, STEP_HEIGHT.get())) {
                EXPLICIT_STEP.add(type);
            }
            for (RegistryObject<Attribute> key : REGISTRY.getEntries()) {
                // Attributes a type already has are skipped, so existing defaults are not
                // replaced.
                if (!event.has(type, key.get())) {
                    event.add(type, key.get());
                }
            }
        }
    }

    private static void resize(EntityEvent.Size event) {
        float scale = scale(event.getEntity());
        // Exact comparison: only precisely 1.0 skips, while 1.0001 still resizes.
        if (scale == 1.0f) {
            return;
        }
        EntityDimensions dimensions = event.getNewSize();
        // Width and height scale and the third field carries over; 0.6 by 1.8 at scale 2 becomes
        // 1.2 by 3.6.
        event.setNewSize(new EntityDimensions(dimensions.f_20377_ * scale, dimensions.f_20378_ * scale, dimensions.f_20379_), false);
        event.setNewEyeHeight(event.getNewEyeHeight() * scale);
    }

    private static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        float current = scale(entity);
        // put returns the prior value, so one call both records the new scale and reads the old
        // one.
        Float previous = LAST_SCALE.put(entity, current);
        // A first sighting triggers only for a non-default scale; afterwards any change does, e.g.
        // 1 to 2 or 2 back to 1.
        if (previous == null && current != 1.0f || previous != null && Float.compare(previous, current) != 0) {
            entity.m_6210_();
        }
    }
}
