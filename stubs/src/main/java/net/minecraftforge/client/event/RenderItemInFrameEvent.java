// Stand-in for Forge 47's net.minecraftforge.client.event.RenderItemInFrameEvent (not the real class).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted before the item in an item frame is drawn; cancelling skips the default drawing. */
@Cancelable
public class RenderItemInFrameEvent extends Event {
    private final ItemStack itemStack;
    private final ItemFrame itemFrameEntity;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;

    public RenderItemInFrameEvent(ItemFrame itemFrame, ItemStack itemStack, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
        this.itemStack = itemStack;
        this.itemFrameEntity = itemFrame;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public ItemFrame getItemFrameEntity() {
        return itemFrameEntity;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }

    public int getPackedLight() {
        return packedLight;
    }
}
