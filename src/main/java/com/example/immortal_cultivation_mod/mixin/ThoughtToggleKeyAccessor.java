package com.example.immortal_cultivation_mod.mixin;

import java.util.function.BooleanSupplier;

import net.minecraft.client.ToggleKeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Cast a ToggleKeyMapping to this to read the supplier it consults for toggle behaviour.
 */
@Mixin(ToggleKeyMapping.class)
public interface ThoughtToggleKeyAccessor {
    /** Whether the key works as a toggle rather than while held. */
    @Accessor("needsToggle")
    BooleanSupplier immortalCultivation$needsToggle();
}
