/*
 * Renders the entity with its geo model and default GeoEntityRenderer behaviour, setting only a
 * shadow radius of 0.45.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.ShihunfanModel;
import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ShihunfanRenderer extends GeoEntityRenderer<ShihunfanEntity> {
	public ShihunfanRenderer(EntityRendererProvider.Context context) {
		super(context, new ShihunfanModel());
		this.f_114477_ = 0.45F;
	}
}
