/*
 * Picks per-beast GeckoLib files from the entity's kind id and, after the base animation pass,
 * adjusts bones for two kinds. For the iron scale scorpion, three armor plate bones are shown or
 * hidden from hasArmorSection. For the stone devouring tortoise, each of the four shell sections
 * is flattened, and its plates are pushed, tilted and shrunk in step with that section's damage
 * and break recoil. Other kinds get only the base animation. Bone values are recomputed from each
 * bone's initial snapshot, so nothing builds up from one frame to the next.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.BestiaryBeastKind;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

/** Shared GeckoLib model for the bestiary beasts. */
public final class CultivationBestiaryBeastModel
    extends GeoModel<CultivationBestiaryBeastEntity> {

  private static final float DEGREES_TO_RADIANS = 0.017453292F;

  /**
   * The index order front, right, rear, left is the section number passed to shellDamageProgress
   * and shellBreakRecoil, and it must match the rows of TORTOISE_SHELL_PLATES and the outward
   * directions chosen in applyPlateFracture.
   */
  private static final String[] TORTOISE_SHELL_ROOTS = {
    "shell_front", "shell_right", "shell_rear", "shell_left",
  };
  /**
   * A name's position in its row becomes plateIndex, which staggers the crack threshold and the
   * offsets, so reordering names changes which plate breaks first.
   */
  private static final String[][] TORTOISE_SHELL_PLATES = {
    {
      "shell_front_plate_keel", "shell_front_plate_lip_l", "shell_front_plate_lip_r",
      "shell_front_plate_mid", "shell_front_plate_inner_l", "shell_front_plate_inner_r",
      "shell_front_plate_crown", "shell_front_plate_crown_lock",
    },
    {
      "shell_right_plate_front_crown", "shell_right_plate_front_skirt",
      "shell_right_plate_mid_crown", "shell_right_plate_mid_skirt",
      "shell_right_plate_rear_crown", "shell_right_plate_rear_skirt",
      "shell_right_plate_rear_lock",
    },
    {
      "shell_rear_plate_crown_lock", "shell_rear_plate_crown", "shell_rear_plate_inner_l",
      "shell_rear_plate_inner_r", "shell_rear_plate_mid", "shell_rear_plate_lip_l",
      "shell_rear_plate_lip_r", "shell_rear_plate_keel",
    },
    {
      "shell_left_plate_front_crown", "shell_left_plate_front_skirt",
      "shell_left_plate_mid_crown", "shell_left_plate_mid_skirt",
      "shell_left_plate_rear_crown", "shell_left_plate_rear_skirt",
      "shell_left_plate_rear_lock",
    },
  };

  @Override
  public ResourceLocation getModelResource(CultivationBestiaryBeastEntity animatable) {
    // The kind id names the asset base, so one class serves every kind as long as each kind has
    // matching geo, texture and animation files.
    return id("geo/entity/" + animatable.kind().id() + ".geo.json");
  }

  @Override
  public ResourceLocation getTextureResource(CultivationBestiaryBeastEntity animatable) {
    return id("textures/entity/" + animatable.kind().id() + ".png");
  }

  @Override
  public ResourceLocation getAnimationResource(CultivationBestiaryBeastEntity animatable) {
    return id("animations/entity/" + animatable.kind().id() + ".animation.json");
  }

  @Override
  public void setCustomAnimations(
      CultivationBestiaryBeastEntity animatable,
      long instanceId,
      AnimationState<CultivationBestiaryBeastEntity> animationState) {
    super.setCustomAnimations(animatable, instanceId, animationState);
    // Scorpion armor sections 0, 1 and 2 map to the front, left and right plate bones, and a bone
    // that is not in the geometry is skipped because getBone returns an Optional.
    if (animatable.kind() == BestiaryBeastKind.IRON_SCALE_SCORPION) {
      setVisible("plate_front", animatable.hasArmorSection(0));
      setVisible("plate_left", animatable.hasArmorSection(1));
      setVisible("plate_right", animatable.hasArmorSection(2));
      return;
    }
    if (animatable.kind() != BestiaryBeastKind.STONE_DEVOURING_TORTOISE) {
      return;
    }
    applyTortoiseShellFracture(
        animatable, animationState.getPartialTick());
  }

  private void applyTortoiseShellFracture(
      CultivationBestiaryBeastEntity tortoise, float partialTick) {
    for (int section = 0; section < TORTOISE_SHELL_ROOTS.length; section++) {
      float damage = tortoise.shellDamageProgress(section);
      // Crush stays at zero until damage passes 0.72 and reaches 1 at damage 1. For example,
      // damage 0.86 gives the ratio 0.5, and smoothStep of 0.5 is 0.5.
      float crush = smoothStep(
          Mth.m_14036_((damage - 0.72F) / 0.28F, 0.0F, 1.0F));
      getBone(TORTOISE_SHELL_ROOTS[section]).ifPresent(bone -> {
        // The shell section itself always stays visible; heavy damage only
        // flattens it, while the plates below carry the fracture motion.
        bone.setHidden(false);
        bone.setChildrenHidden(false);
        BoneSnapshot initial = bone.getInitialSnapshot();
        // Without an initial snapshot the section scales from 1. At full crush it keeps 92% of its
        // width and depth but only 64% of its height.
        float baseX = initial == null ? 1.0F : initial.getScaleX();
        float baseY = initial == null ? 1.0F : initial.getScaleY();
        float baseZ = initial == null ? 1.0F : initial.getScaleZ();
        bone.updateScale(
            baseX * (1.0F - crush * 0.08F),
            baseY * (1.0F - crush * 0.36F),
            baseZ * (1.0F - crush * 0.08F));
      });

      // Recoil enters the offsets and rotations directly, so it can move a plate even before that
      // plate's damage threshold is reached.
      float recoil = tortoise.shellBreakRecoil(section, partialTick);
      String[] plates = TORTOISE_SHELL_PLATES[section];
      for (int plateIndex = 0; plateIndex < plates.length; plateIndex++) {
        applyPlateFracture(
            plates[plateIndex], section, plateIndex, damage, recoil);
      }
    }
  }

  private void applyPlateFracture(
      String name,
      int section,
      int plateIndex,
      float damage,
      float recoil) {
    getBone(name).ifPresent(bone -> {
      BoneSnapshot initial = bone.getInitialSnapshot();
      // A plate without an initial snapshot is left as it is, because every offset, rotation and
      // scale below is relative to that snapshot.
      if (initial == null) {
        return;
      }
      // Plate 0 starts cracking at damage 0.05, plate 3 at 0.305, plate 4 at 0.085 and plate 7 at
      // 0.34, so each row of four cracks in turn.
      float threshold =
          0.05F + (plateIndex % 4) * 0.085F + (plateIndex / 4) * 0.035F;
      // Damage above the threshold is rescaled to the remaining range. For plate 3, damage 0.6525
      // gives (0.6525 - 0.305) / 0.695 = 0.5, and the propagation is 0.5.
      float propagation = smoothStep(
          Mth.m_14036_(
              (damage - threshold) / (1.0F - threshold), 0.0F, 1.0F));
      // Neighbouring plates get opposite signs, and adding the section number shifts the pattern
      // between sections, so fragments fan out alternately to either side.
      float lateralSide =
          ((plateIndex + section) & 1) == 0 ? 1.0F : -1.0F;
      // Front plates move toward negative Z, rear plates toward positive Z, right plates toward
      // negative X and left plates toward positive X, and the tangent runs along the other
      // horizontal axis.
      float outwardX =
          section == 1 ? -1.0F : section == 3 ? 1.0F : 0.0F;
      float outwardZ =
          section == 0 ? -1.0F : section == 2 ? 1.0F : 0.0F;
      float tangentX = outwardZ == 0.0F ? 0.0F : lateralSide;
      float tangentZ = outwardX == 0.0F ? 0.0F : lateralSide;
      float spread = 0.28F + (plateIndex % 3) * 0.11F;
      float recoilDistance =
          recoil * (0.16F + (plateIndex % 3) * 0.035F);
      // For example, section 0, plate 0 with propagation 1 and recoil 0 gives a lateral sign of +1
      // and offsets of X 0.18, Y -0.28 and Z -0.28 from the initial position.
      float fracturedX = outwardX * (spread * propagation + recoilDistance)
          + tangentX * propagation
              * (0.18F + plateIndex * 0.025F);
      float fracturedY =
          -propagation * (0.28F + (plateIndex % 3) * 0.16F)
              + Math.abs(recoil) * 0.10F;
      float fracturedZ = outwardZ * (spread * propagation + recoilDistance)
          + tangentZ * propagation
              * (0.18F + plateIndex * 0.025F);

      float tiltFront =
          outwardZ * (7.0F + (plateIndex % 4) * 2.0F)
              + lateralSide * 3.0F;
      float tiltSide = outwardX * -10.0F
          + lateralSide * (5.0F + (plateIndex % 4) * 1.8F);
      float twist =
          lateralSide * (2.0F + (plateIndex % 3) * 1.5F);
      float pitchDegrees =
          propagation * tiltFront + recoil * lateralSide * 5.0F;
      float yawDegrees = propagation * twist;
      float rollDegrees =
          propagation * tiltSide + recoil * lateralSide * 7.0F;

      bone.updatePosition(
          initial.getOffsetX() + fracturedX,
          initial.getOffsetY() + fracturedY,
          initial.getOffsetZ() + fracturedZ);
      bone.updateRotation(
          initial.getRotX() + pitchDegrees * DEGREES_TO_RADIANS,
          initial.getRotY() + yawDegrees * DEGREES_TO_RADIANS,
          initial.getRotZ() + rollDegrees * DEGREES_TO_RADIANS);

      // Height shrinks 1.8 times as fast as width, so plate 0 at full propagation keeps 0.93 of
      // its X and Z scale and 0.874 of its Y scale.
      float chip = propagation * (0.07F + (plateIndex % 3) * 0.025F);
      bone.updateScale(
          initial.getScaleX() * (1.0F - chip),
          initial.getScaleY() * (1.0F - chip * 1.8F),
          initial.getScaleZ() * (1.0F - chip));
    });
  }

  /**
   * Computes the cubic ease 3v² − 2v³, which maps 0 to 0, 0.25 to 0.15625, 0.5 to 0.5 and 1 to 1,
   * with zero slope at both ends so motion starts and settles gently.
   */
  private static float smoothStep(float value) {
    return value * value * (3.0F - 2.0F * value);
  }

  private void setVisible(String name, boolean visible) {
    getBone(name).ifPresent(bone -> bone.setHidden(!visible));
  }

  private static ResourceLocation id(String path) {
    return new ResourceLocation("immortal_cultivation_mod", path);
  }
}
