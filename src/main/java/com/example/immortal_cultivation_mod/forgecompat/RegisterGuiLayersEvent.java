/*
 * Wraps Forge's overlay registration event and turns each layer into an overlay whose callback
 * renders that layer with the graphics object and a DeltaTracker built from the partial tick.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Registers GUI layers as overlays on the wrapped Forge event. */
public final class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final RegisterGuiOverlaysEvent delegate;

    public RegisterGuiLayersEvent(RegisterGuiOverlaysEvent delegate) {
        this.delegate = delegate;
    }

    public void registerAbove(ResourceLocation anchor, ResourceLocation id,
                              LayeredDraw.Layer layer) {
        // Only id.m_135815_() is passed as the overlay name; the callback ignores the gui,
        // screenWidth and screenHeight arguments and makes a new DeltaTracker on every render
        // call.
        delegate.registerAbove(anchor, id.m_135815_(), (gui, graphics, partialTick,
                screenWidth, screenHeight) -> layer.render(graphics,
                new DeltaTracker(partialTick)));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        // Same adaptation as registerAbove, but without an anchor.
        delegate.registerAboveAll(id.m_135815_(), (gui, graphics, partialTick, screenWidth,
                                                   screenHeight) -> layer.render(graphics,
                new DeltaTracker(partialTick)));
    }
}
