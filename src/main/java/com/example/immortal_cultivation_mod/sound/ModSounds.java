/*
 * Registers sound events in a deferred register under the mod id. The register helper builds each
 * SoundEvent from a ResourceLocation in that namespace, and FIREBALL_CAST is its only entry.
 */
package com.example.immortal_cultivation_mod.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "immortal_cultivation_mod");

    public static final RegistryObject<SoundEvent> FIREBALL_CAST = register("fireball_cast");

    private ModSounds() {}

    private static RegistryObject<SoundEvent> register(String name) {
        // The same name serves as both the registry path and the sound's location path, so the two
        // cannot drift apart.
        return SOUND_EVENTS.register(name,
                () -> SoundEvent.m_262824_(new ResourceLocation("immortal_cultivation_mod", name)));
    }
}
