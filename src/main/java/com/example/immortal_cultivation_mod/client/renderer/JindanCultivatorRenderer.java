/*
 * Draws the Jindan NPC as a humanoid mob: the constructor fixes the body model and attaches two
 * layers built around this renderer, and m_5478_ picks a texture for each entity through
 * NpcProfile with the key "jindan".
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.JindanCultivatorModel;
import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** Renderer for the Jindan NPC. */
public class JindanCultivatorRenderer extends HumanoidMobRenderer<JindanCultivatorEntity, JindanCultivatorModel> {

    /**
     * The warning is silenced because the constructor hands this to both layer constructors before
     * it has finished.
     */
    @SuppressWarnings("this-escape")
    public JindanCultivatorRenderer(EntityRendererProvider.Context context) {
        super(context, new JindanCultivatorModel(context.m_174023_(ModelLayers.f_171166_)), 0.5F);

        // Two HumanoidModel instances, built from ModelLayers.f_171164_ and f_171165_, are kept
        // apart from the body model and passed with context.m_266367_() to the armor layer.
        this.m_115326_(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()
        ));
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(JindanCultivatorEntity entity) {
        return NpcProfile.skinTexture(entity, "jindan");
    }
}
