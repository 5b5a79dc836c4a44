/*
 * Draws items in frames with the GUI display context, so a framed item looks as it does in an
 * inventory slot. The lowest-priority handler ignores empty stacks and maps, renders into a
 * private buffer source, flushes it at once and cancels the default rendering. A finally block
 * pops the pose and restores world lighting whether or not drawing threw.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class InventoryStyleItemFrames {
    private InventoryStyleItemFrames() {
    }

    /**
     * Holder class: the buffer source with its 65536-byte builder is created only when render
     * first uses it. Being private, it can be flushed immediately without touching other buffer
     * sources.
     */
    private static final class Buffers {
        private static final MultiBufferSource.BufferSource ITEMS =
                MultiBufferSource.m_109898_(new BufferBuilder(65536));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderItemInFrameEvent event) {
        ItemStack stack = event.getItemStack();
        ItemFrame frame = event.getItemFrameEntity();
        if (stack.m_41619_() || stack.m_41720_() instanceof MapItem) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer renderer = minecraft.m_91291_();
        BakedModel model = renderer.m_174264_(
                stack, frame.m_9236_(), minecraft.f_91074_, frame.m_19879_());
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Buffers.ITEMS;
        // Frames of type f_147033_ get a fixed full-bright packed light; all others use the
        // event's light.
        int light = frame.m_6095_() == EntityType.f_147033_
                ? 0x00F000F0 : event.getPackedLight();
        pose.m_85836_();
        try {
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            // Picks between two lighting setups from the model's m_7547_ flag before drawing.
            if (model.m_7547_()) {
                Lighting.m_84931_();
            } else {
                Lighting.m_84930_();
            }
            renderer.m_115143_(stack, ItemDisplayContext.GUI, false,
                    pose, buffers, light, OverlayTexture.f_118083_, model);
            buffers.m_109911_();
            // The event is cancelled only after drawing and flushing finish, so a throw leaves the
            // default frame rendering uncancelled.
            event.setCanceled(true);
        } finally {
            pose.m_85849_();
            // Switches back to one of two world lighting setups, chosen by the level's m_104583_
            // flag, so later rendering does not keep the GUI lighting.
            if (minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_104583_().m_108885_()) {
                Lighting.m_252995_(RenderSystem.getModelViewMatrix());
            } else {
                Lighting.m_252756_(RenderSystem.getModelViewMatrix());
            }
        }
    }
}
