/*
 * Registers the ritual mob effects. Fog uses FogEffect. Inverted control has no behavior of its
 * own and only marks the player. Bleeding is an alias of the main register's object, not a second
 * registration.
 */
package com.example.immortal_cultivation_mod.magicritual.effect;

import com.example.immortal_cultivation_mod.magicritual.effect.custom.FogEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "immortal_cultivation_mod");

    /**
     * The int argument is the effect's color, used for its particles and display.
     */
    public static final RegistryObject<MobEffect> FOG = MOB_EFFECTS.register("fog",
            () -> new FogEffect(MobEffectCategory.HARMFUL, 0xB8C4C8));
    /** Turns a player's movement keys around; MagicRitualClient checks for it. */
    public static final RegistryObject<MobEffect> INVERTED_CONTROL = MOB_EFFECTS.register("inverted_control",
            () -> new PlainEffect(MobEffectCategory.HARMFUL, 0x6A3D9A));
    /** Bleeding is registered once, by the mod's main effect register. */
    public static final RegistryObject<MobEffect> BLEEDING = com.example.immortal_cultivation_mod.effect.ModEffects.BLEEDING;

    private ModEffects() {
    }

    /**
     * MobEffect's constructor is protected, so a subclass with no overrides is needed to create a
     * plain effect.
     */
    private static final class PlainEffect extends MobEffect {
        PlainEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
