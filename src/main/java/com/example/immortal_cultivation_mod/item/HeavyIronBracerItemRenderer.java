/*
 * Draws both bracer items. Display contexts that use inventory sprites get a flat icon chosen by
 * item, and all other contexts get the GeckoLib model. The model is picked per stack at render
 * time, so one renderer instance serves real bracers, their mirrors and the fist bone.
 */
package com.example.immortal_cultivation_mod.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class HeavyIronBracerItemRenderer extends GeoItemRenderer<HeavyIronBracerItem> {
    private final HeavyIronBracerDebugItemModel debugModel = new HeavyIronBracerDebugItemModel();
    private final YaoyuanFistBoneItemModel yaoyuanFistBoneModel = new YaoyuanFistBoneItemModel();
    public HeavyIronBracerItemRenderer() {
        super(new HeavyIronBracerItemModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int overlay) {
        // 在使用立绘的显示场景中渲染静态图标, 其余场景走 GeckoLib 模型.
        if (WeaponInventorySprite.usesSprite(transformType)) {
            String prefix = stack.m_150930_(ModItems.YAOYUAN_FIST_BONE.get()) ? "yaoyuan_fist_bone" : "heavy_iron_bracer";
            WeaponInventorySprite.render(prefix, poseStack, bufferSource, packedLight, overlay);
            return;
        }
        super.m_108829_(stack, transformType, poseStack, bufferSource, packedLight, overlay);
    }
    @Override
    public GeoModel<HeavyIronBracerItem> getGeoModel() {
        // The fist-bone check comes first, so a fist-bone mirror uses the fist-bone model; only
        // bracer mirrors get debugModel.
        if (getCurrentItemStack().m_150930_(ModItems.YAOYUAN_FIST_BONE.get())) return yaoyuanFistBoneModel;
        return HeavyIronBracerItem.isDebugStack(getCurrentItemStack()) ? debugModel : super.getGeoModel();
    }
}
