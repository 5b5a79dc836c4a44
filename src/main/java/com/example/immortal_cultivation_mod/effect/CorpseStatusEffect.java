/*
 * A harmful effect that adds `MULTIPLY_TOTAL` attribute modifiers for movement and, optionally,
 * attack speed. A multiplier of zero adds no modifier for that attribute. Each modifier id is
 * built from `id` plus a suffix, so every effect instance and attribute gets its own id. For
 * example, a movement multiplier of -0.3 scales the final value by 0.7.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CorpseStatusEffect extends MobEffect {
    public CorpseStatusEffect(String id, int color, double movementMultiplier) {
        // Passing 0 for attack speed means this constructor never adds an attack-speed modifier.
        this(id, color, movementMultiplier, 0.0D);
    }

    public CorpseStatusEffect(String id, int color, double movementMultiplier, double attackSpeedMultiplier) {
        super(MobEffectCategory.HARMFUL, color);
        if (movementMultiplier != 0.0D) {
            this.m_19472_(Attributes.f_22279_, AttributeBridge.id(new ResourceLocation("immortal_cultivation_mod", id + "_movement")).toString(),
                    movementMultiplier, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
        if (attackSpeedMultiplier != 0.0D) {
            this.m_19472_(Attributes.f_22283_, AttributeBridge.id(new ResourceLocation("immortal_cultivation_mod", id + "_attack_speed")).toString(),
                    attackSpeedMultiplier, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }
}
