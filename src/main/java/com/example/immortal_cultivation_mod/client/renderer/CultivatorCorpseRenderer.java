/*
 * Renders a corpse entity with a humanoid-shaped model plus an armour layer and a seal helmet
 * layer. The texture comes from the entity's own texture id when it has one, otherwise from the
 * skin of its stored game profile. When the corpse is not raised, the rotation step replaces the
 * normal living-entity rotations with a fixed pose turned by the corpse's own yaw. When it is
 * raised, the default rotations apply.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CultivatorCorpseModel;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.forgecompat.PlayerSkin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

public class CultivatorCorpseRenderer
        extends LivingEntityRenderer<CultivatorCorpseEntity, CultivatorCorpseModel> {

    public CultivatorCorpseRenderer(EntityRendererProvider.Context context) {
        super(context, new CultivatorCorpseModel(
                context.m_174023_(ModelLayers.f_171166_)), 0.0F);

        // Armour layer built from two separate humanoid model layers plus context.m_266367_().
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));

        this.m_115326_(new ZhenshiSealHelmetLayer<>(this));
    }

    @Override
    public ResourceLocation m_5478_(CultivatorCorpseEntity entity) {
        // A non-blank texture id wins; a blank one falls back to the profile's skin texture.
        return !entity.getTextureId().isBlank()
                ? new ResourceLocation(entity.getTextureId())
                : PlayerSkin.from(entity.getGameProfile()).texture();
    }

    @Override
    protected float m_6930_(final CultivatorCorpseEntity livingBase, final float partialTicks) {
        // Always 0 for every corpse and partial tick.
        return 0.0F;
    }

    @Override
    protected void m_7523_(final CultivatorCorpseEntity entity,
                           final PoseStack poseStack,
                           final float ageInTicks,
                           final float rotationYaw,
                           final float partialTicks) {
        // Raised corpses use the base class rotations unchanged.
        if (entity.isRaised()) {
            super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTicks);
            return;
        }

        // Turns by 180 minus the stored corpse yaw (a yaw of 90 gives 90), then a quarter turn
        // about Axis.f_252529_, then shifts -0.5 along the y argument; this order means the shift
        // happens in the already turned frame.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getCorpseYaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        poseStack.m_85837_(0.0D, -0.5D, 0.0D);
    }
}
