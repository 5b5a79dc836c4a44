/*
 * Renderer for entities that should have no visual. Its visibility check always returns false, and
 * its texture lookup returns the block atlas only to satisfy the inherited abstract method.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** For entities that only carry effects: never culled in, never drawn, no name tag. */
public class EmptyEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    public EmptyEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Inherited field cleared to 0 at construction for every entity type that uses this
        // renderer.
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // Returning false for every entity and camera position keeps these entities from being
        // drawn at all.
        return false;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return TextureAtlas.f_118259_;
    }
}
