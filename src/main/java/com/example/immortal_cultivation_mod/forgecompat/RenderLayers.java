/*
 * Reads the private renderers map of Forge's AddLayers event by reflection, exposing the map's
 * entity types as a read-only view and looking up the renderer for a single type.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Reflective access to the entity renderer map held by
 * {@code EntityRenderersEvent.AddLayers}.
 */
public final class RenderLayers {
    private static final java.lang.reflect.Field RENDERERS;

    static {
        try {
            // The field is resolved once, at class initialisation; if that fails,
            // ExceptionInInitializerError stops the class from loading, and later uses of the
            // class get NoClassDefFoundError.
            RENDERERS = EntityRenderersEvent.AddLayers.class.getDeclaredField("renderers");
            RENDERERS.setAccessible(true);
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private RenderLayers() {}

    @SuppressWarnings("unchecked")
    private static Map<EntityType<?>, EntityRenderer<?>> renderers(EntityRenderersEvent.AddLayers event) {
        try {
            // The unchecked cast returns the event's own map object, so the methods below work on
            // live data.
            return (Map<EntityType<?>, EntityRenderer<?>>) RENDERERS.get(event);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Unable to attach cultivation render layers", failure);
        }
    }

    public static Set<EntityType<?>> entityTypes(EntityRenderersEvent.AddLayers event) {
        // The view blocks changes made through it but still reflects the event's map.
        return Collections.unmodifiableSet(renderers(event).keySet());
    }

    public static EntityRenderer<?> renderer(EntityRenderersEvent.AddLayers event, EntityType<?> type) {
        // Returns null for a type the map does not contain.
        return renderers(event).get(type);
    }
}
