/*
 * Registers a single ranged entity attribute, grudge, under the mod's namespace through a deferred
 * register that must itself be registered on the mod event bus.
 */
package com.example.immortal_cultivation_mod.attribute;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModAttributes {
    /**
     * The attribute starts at 0 and is clamped by RangedAttribute to the range 0 to 1,000,000.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "immortal_cultivation_mod");

    /** Resentment an undead gathers; the undead abilities read thresholds up to tens of thousands. */
    public static final RegistryObject<Attribute> GRUDGE = ATTRIBUTES.register("grudge",
            () -> new RangedAttribute("attribute.immortal_cultivation_mod.grudge", 0.0D, 0.0D, 1_000_000.0D).m_22084_(true));

    /**
     * Only holds static registrations, so it is never instantiated.
     */
    private ModAttributes() {}
}
