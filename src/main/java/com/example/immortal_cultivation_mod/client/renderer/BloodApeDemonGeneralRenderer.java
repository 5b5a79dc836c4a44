/*
 * GeckoLib renderer for the blood ape demon general. It draws the model at twice size and sets a
 * 1.90 shadow radius for the larger body.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.BloodApeDemonGeneralModel;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class BloodApeDemonGeneralRenderer extends GeoEntityRenderer<BloodApeDemonGeneralEntity> {
	public BloodApeDemonGeneralRenderer(EntityRendererProvider.Context context) {
		super(context, new BloodApeDemonGeneralModel());
		this.withScale(2.0F);
		this.f_114477_ = 1.90F;
	}
}
