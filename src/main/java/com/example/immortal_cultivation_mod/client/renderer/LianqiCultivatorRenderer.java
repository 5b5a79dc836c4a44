/*
 * Draws the Lianqi NPC in the same way as the Jindan renderer: the body model comes from
 * ModelLayers.f_171166_, armor and held-item layers are attached to this renderer, and
 * NpcProfile.skinTexture looks up each entity's texture with the key "lianqi".
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.LianqiCultivatorModel;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for {@link LianqiCultivatorEntity}.
 *
 * Uses the vanilla player model with the NPC's skin texture.
 */
public class LianqiCultivatorRenderer extends HumanoidMobRenderer<LianqiCultivatorEntity, LianqiCultivatorModel> {

    /**
     * Suppressed because this is passed to the layer constructors while the object is still being
     * built.
     */
    @SuppressWarnings("this-escape")
    public LianqiCultivatorRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius given to HumanoidMobRenderer.
        super(context, new LianqiCultivatorModel(context.m_174023_(ModelLayers.f_171166_)), 0.5F);

        // Equipment armor layers
        this.m_115326_(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()
        ));

        // Held-item layer
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(LianqiCultivatorEntity entity) {
        // Called for each entity, so the result can follow that entity's own data as
        // NpcProfile.skinTexture reads it.
        return NpcProfile.skinTexture(entity, "lianqi");
    }
}
