package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Common overlay layer shape so shared render logic can draw the same way on
 * every target.
 */
public final class LayeredDraw
{
    public interface Layer
    {
        /**
         * Receives a DeltaTracker, so layers read frame timing from it rather than from a raw
         * partial tick.
         */
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
