// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.HumanoidMobRenderer (not the real class).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        this(context, model, shadowRadius, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Ignores the scales and adds only the held-item layer, not the real head and elytra layers.
     */
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius, float scaleX,
            float scaleY, float scaleZ) {
        super(context, model, shadowRadius);
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }
}
