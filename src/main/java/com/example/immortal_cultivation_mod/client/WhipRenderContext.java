package com.example.immortal_cultivation_mod.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tells held-item renderers (whip rope, swinging lantern) which living entity holds the item being
 * drawn: the entity whose render is in progress, or the local player while the first-person hands
 * are drawn.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class WhipRenderContext {
    /**
     * Kept as a stack so that when a nested entity render finishes, the outer entity becomes the
     * holder again.
     */
    private static final Deque<LivingEntity> RENDERING = new ArrayDeque<>();
    private static LivingEntity firstPersonHolder;

    private WhipRenderContext() {
    }

    /** Null when no holder is known, e.g. for items drawn in a GUI or on the ground. */
    public static LivingEntity holder() {
        LivingEntity rendering = RENDERING.peek();
        return rendering != null ? rendering : firstPersonHolder;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Pushed at HIGHEST priority, before other listeners can cancel the render; the
        // LOWEST-priority listener below pops it if they do.
        RENDERING.push(event.getEntity());
    }

    /** Runs even when a later listener cancelled the render, so the pushed holder is always popped. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderLivingCancelled(RenderLivingEvent.Pre<?, ?> event) {
        // The entry is popped only when this entity is on top, so an unmatched event never removes
        // another entity's entry.
        if (event.isCanceled() && RENDERING.peek() == event.getEntity()) {
            RENDERING.pop();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        if (RENDERING.peek() == event.getEntity()) {
            RENDERING.pop();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderHand(RenderHandEvent event) {
        // Stays set through the hand pass until the GUI pass clears it.
        firstPersonHolder = Minecraft.m_91087_().f_91074_;
    }

    /** The GUI is drawn after the hands, so its items never see the first-person holder. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        firstPersonHolder = null;
        // Clearing here also drops any entry whose Post event never came, so a stale holder cannot
        // outlast the frame.
        RENDERING.clear();
    }
}
