/*
 * Renders the Zhuji cultivator as a humanoid mob, using a model built from the player model layer
 * and a shadow radius of 0.5. It adds two layers: one draws worn armour with separate inner and
 * outer humanoid models, and the other draws held items. The skin texture is looked up per entity
 * from NpcProfile with the key "zhuji".
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ZhujiCultivatorModel;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.ZhujiCultivatorEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

/** 筑基修士渲染器：带盔甲层与手持物品层，皮肤由 NpcProfile 决定。 */
public class ZhujiCultivatorRenderer extends HumanoidMobRenderer<ZhujiCultivatorEntity, ZhujiCultivatorModel> {
    public ZhujiCultivatorRenderer(EntityRendererProvider.Context context) {
        super(context, new ZhujiCultivatorModel(context.m_174023_(ModelLayers.f_171166_)), 0.5F);
        // The inner and outer armour models come from two separate model layers, and the context
        // also supplies a further argument the armour layer takes.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        // Added after the armour layer, so held items are registered second in the layer list.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(ZhujiCultivatorEntity entity) {
        // The skin is resolved on every call from the entity together with the fixed "zhuji" key.
        return NpcProfile.skinTexture(entity, "zhuji");
    }
}
