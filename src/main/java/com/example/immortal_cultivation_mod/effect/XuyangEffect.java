/*
 * Defines a harmful effect whose only behaviour is one modifier on f_22279_, keyed by a
 * resource-location id.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class XuyangEffect extends MobEffect {
    public XuyangEffect() {
        super(MobEffectCategory.HARMFUL, 0x8E5A2D);
        // MULTIPLY_TOTAL with -0.20 scales the final value by 0.8, so a total of 0.1 becomes 0.08.
        m_19472_(Attributes.f_22279_, AttributeBridge.id(new ResourceLocation(
                "immortal_cultivation_mod", "xuyang_speed")).toString(), -0.20D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
    }
}
