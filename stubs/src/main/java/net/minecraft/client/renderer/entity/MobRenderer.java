// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.MobRenderer (not the real class).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    protected boolean m_6512_(T entity) {
        // Drops the real rule that shows an always-visible name without aiming at the mob.
        return super.m_6512_(entity) && entity == f_114476_.f_114359_;
    }
}
