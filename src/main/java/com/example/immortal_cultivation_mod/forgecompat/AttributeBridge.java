/*
 * Maps resource-location identifiers onto the UUID keys that attribute modifiers use, and wraps
 * attribute-instance lookups, removals and tag checks behind overloads taking either form. Two
 * reserved locations map to fixed UUIDs; any other location gets a name-based UUID from its text,
 * so the same location always gives the same UUID. resourceId goes the other way, recovering a
 * location from a modifier's UUID or stored name. Every ResourceLocation overload routes through
 * id, so it finds modifiers built by modifier(ResourceLocation, ...).
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class AttributeBridge {
    /**
     * Reserved ids paired with the fixed UUIDs below; id and resourceId special-case them in both
     * directions.
     */
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = new ResourceLocation("minecraft", "base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = new ResourceLocation("minecraft", "base_attack_speed");
    public static final UUID BASE_ATTACK_DAMAGE_UUID = UUID.fromString("cb3f55d3-645c-4f38-a497-9c13a33db5cf");
    public static final UUID BASE_ATTACK_SPEED_UUID = UUID.fromString("fa233e1c-4180-4865-b01b-bcce9785aca3");

    private AttributeBridge() {
    }

    public static UUID id(ResourceLocation id) {
        if (BASE_ATTACK_DAMAGE_ID.equals(id)) {
            return BASE_ATTACK_DAMAGE_UUID;
        }
        if (BASE_ATTACK_SPEED_ID.equals(id)) {
            return BASE_ATTACK_SPEED_UUID;
        }
        // Version 3 name-based UUID over the UTF-8 text: "mymod:speed" yields the same UUID on
        // every call, so a modifier made from a location can later be found or removed with that
        // location.
        return UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static UUID id(UUID id) {
        return id;
    }

    public static UUID id(AttributeModifier modifier) {
        return modifier.m_22209_();
    }

    /**
     * Text that parses as a UUID is used directly; anything else is treated as a location, so
     * "mymod:bonus" goes through id(ResourceLocation).
     */
    public static UUID id(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException ex) {
            return id(new ResourceLocation(id));
        }
    }

    public static AttributeModifier modifier(ResourceLocation id, double value, AttributeModifier.Operation operation) {
        // The stored name is the location text, which resourceId later parses back into the same
        // location.
        return new AttributeModifier(id(id), id.toString(), value, operation);
    }

    public static AttributeModifier modifier(UUID id, double value, AttributeModifier.Operation operation) {
        return new AttributeModifier(id, id.toString(), value, operation);
    }

    public static AttributeModifier modifier(String name, double value, AttributeModifier.Operation operation) {
        // The given text is kept as the stored name while the UUID comes from id(String), so
        // either a UUID string or a location works as input.
        return new AttributeModifier(id(name), name, value, operation);
    }

    public static ResourceLocation resourceId(AttributeModifier modifier) {
        // Stacks saved earlier hold the base damage modifier under the attack-speed UUID; its
        // stored name still tells it apart.
        if (BASE_ATTACK_DAMAGE_UUID.equals(modifier.m_22209_())
                || BASE_ATTACK_DAMAGE_ID.toString().equals(modifier.m_22214_())) {
            return BASE_ATTACK_DAMAGE_ID;
        }
        // Checked after the damage case, so a modifier with this UUID but the damage name still
        // resolves to damage.
        if (BASE_ATTACK_SPEED_UUID.equals(modifier.m_22209_())) {
            return BASE_ATTACK_SPEED_ID;
        }
        // When parsing the stored name gives null, a location in the "forge" namespace is built
        // from the UUID text instead.
        ResourceLocation name = ResourceLocation.m_135820_(modifier.m_22214_());
        return name != null ? name : new ResourceLocation("forge", modifier.m_22209_().toString());
    }

    public static AttributeModifier getModifier(AttributeInstance v, ResourceLocation id) {
        return v.m_22111_(id(id));
    }

    public static AttributeModifier getModifier(AttributeInstance v, UUID id) {
        return v.m_22111_(id);
    }

    public static void removeModifier(AttributeInstance v, ResourceLocation id) {
        v.m_22120_(id(id));
    }

    public static void removeModifier(AttributeInstance v, UUID id) {
        v.m_22120_(id);
    }

    public static void removeModifier(AttributeInstance v, AttributeModifier modifier) {
        v.m_22130_(modifier);
    }

    public static boolean hasModifier(AttributeInstance v, ResourceLocation id) {
        return v.m_22111_(id(id)) != null;
    }

    public static boolean hasModifier(AttributeInstance v, UUID id) {
        return v.m_22111_(id) != null;
    }

    public static boolean hasModifier(AttributeInstance v, AttributeModifier modifier) {
        return v.m_22109_(modifier);
    }

    public static boolean removePermanentModifier(AttributeInstance v, ResourceLocation id) {
        return v.m_22127_(id(id));
    }

    public static boolean removePermanentModifier(AttributeInstance v, UUID id) {
        return v.m_22127_(id);
    }

    public static void addOrUpdateTransientModifier(AttributeInstance v, AttributeModifier modifier) {
        // Removing by UUID first means repeated calls with a changed amount leave a single
        // modifier under that UUID.
        v.m_22120_(modifier.m_22209_());
        v.m_22118_(modifier);
    }

    public static boolean effectIs(MobEffect effect, MobEffect expected) {
        return effect == expected;
    }

    public static boolean effectIs(MobEffect effect, TagKey<MobEffect> tag) {
        // Resolves the effect to its registry holder and tests tag membership; if no holder is
        // found the Optional is empty and the result is false.
        return BuiltInRegistries.f_256974_.m_203300_(BuiltInRegistries.f_256974_.m_7447_(effect))
                .map(holder -> holder.m_203656_(tag))
                .orElse(false);
    }

    public static boolean attributeIs(Attribute attribute, Attribute expected) {
        return attribute == expected;
    }

    public static boolean attributeIs(Attribute attribute, TagKey<Attribute> tag) {
        // Same lookup as the effect overload, against the attribute registry.
        return BuiltInRegistries.f_256951_.m_203300_(BuiltInRegistries.f_256951_.m_7447_(attribute))
                .map(holder -> holder.m_203656_(tag))
                .orElse(false);
    }

    public static void createEffectModifiers(MobEffect effect, int amplifier, BiConsumer<Attribute, AttributeModifier> consumer) {
        // Each of the effect's modifiers is rebuilt with the same UUID, name and operation but an
        // amount computed by the effect from amplifier and the original modifier, then passed to
        // consumer; the originals are not changed.
        effect.m_19485_().forEach((attribute, modifier) -> consumer.accept(attribute, new AttributeModifier(modifier.m_22209_(), modifier.m_22214_(), effect.m_7048_(amplifier, modifier), modifier.m_22217_())));
    }
}
