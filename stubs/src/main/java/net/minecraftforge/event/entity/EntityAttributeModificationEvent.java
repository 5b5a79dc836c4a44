// Stand-in for Forge 47's net.minecraftforge.event.entity.EntityAttributeModificationEvent (not the real class).
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Mod-bus event for adding attributes to entity types that already have a supplier. Works on the
 * given map of suppliers directly: each addition replaces the type's supplier with one that also
 * holds the attribute.
 */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers;
    private final List<EntityType<? extends LivingEntity>> types;

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers) {
        this.suppliers = suppliers;
        this.types = List.copyOf(suppliers.keySet());
    }

    private AttributeSupplier supplier(EntityType<? extends LivingEntity> entityType) {
        AttributeSupplier supplier = suppliers.get(entityType);
        // A type with no supplier throws here; Forge's event starts an empty builder for it
        // instead.
        if (supplier == null) {
            throw new IllegalArgumentException("No attribute supplier for " + entityType);
        }
        return supplier;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        suppliers.put(entityType, new AttributeSupplier.Builder(supplier(entityType)).m_22268_(attribute, value).m_22265_());
    }

    /** Adds the attribute with its default value. */
    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        suppliers.put(entityType, new AttributeSupplier.Builder(supplier(entityType)).m_22266_(attribute).m_22265_());
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        AttributeSupplier supplier = suppliers.get(entityType);
        return supplier != null && supplier.m_22246_(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return new ArrayList<>(types);
    }
}
