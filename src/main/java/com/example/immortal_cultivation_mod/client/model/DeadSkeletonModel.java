/*
 * Gives GeckoLib the geometry, texture and animation locations for DeadSkeletonBlockEntity, all
 * under the block folders, built once as constants so every call and every block entity gets the
 * same instances.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.block.DeadSkeletonBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for the dead skeleton block. */
public final class DeadSkeletonModel extends GeoModel<DeadSkeletonBlockEntity> {

  /**
   * The three constants are created when the class loads, so a wrong path affects every dead
   * skeleton block at once.
   */
  private static final ResourceLocation MODEL =
      new ResourceLocation("immortal_cultivation_mod", "geo/block/dead_skeleton.geo.json");
  private static final ResourceLocation TEXTURE =
      new ResourceLocation(
          "immortal_cultivation_mod", "textures/block/dead_skeleton.png");
  private static final ResourceLocation ANIMATION =
      new ResourceLocation(
          "immortal_cultivation_mod", "animations/block/dead_skeleton.animation.json");

  @Override
  public ResourceLocation getModelResource(DeadSkeletonBlockEntity animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(DeadSkeletonBlockEntity animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(DeadSkeletonBlockEntity animatable) {
    return ANIMATION;
  }
}
