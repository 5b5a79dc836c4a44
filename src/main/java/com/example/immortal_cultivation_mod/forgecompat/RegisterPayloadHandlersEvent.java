/*
 * Mod-bus event whose registrar call returns a new PayloadRegistrar each time; all registrars
 * write into the same static table in PacketDistributor.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mod-bus event that hands out payload registrars. */
public final class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
