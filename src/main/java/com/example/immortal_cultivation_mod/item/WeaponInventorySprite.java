/*
 * Draws a weapon's flat inventory texture as one textured quad, used in place of its model for GUI
 * and on-ground display.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;

public final class WeaponInventorySprite {
    private WeaponInventorySprite() {}

    /**
     * Only the GUI and ground contexts use the sprite; every other display context returns false.
     */
    public static boolean usesSprite(ItemDisplayContext context) {
        return context == ItemDisplayContext.GUI || context == ItemDisplayContext.GROUND;
    }

    public static void render(String name, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        // The texture path comes from the name, so "sword" loads textures/item/sword_inventory.png
        // in the mod namespace.
        ResourceLocation texture = new ResourceLocation("immortal_cultivation_mod",
                "textures/item/" + name + "_inventory.png");
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(texture));
        PoseStack.Pose matrix = pose.m_85850_();

        // The four vertices trace a unit square at depth 0.5 facing +Z, with white color and the
        // given overlay and light. V is flipped so the image's top row lands at y=1.
        VertexCompat.normal(VertexCompat.vertex(out, matrix.m_252922_(), 0.0F, 0.0F, 0.5F)
                .m_193479_(-1).m_7421_(0.0F, 1.0F).m_86008_(overlay).m_85969_(light),
                matrix, 0.0F, 0.0F, 1.0F).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(out, matrix.m_252922_(), 1.0F, 0.0F, 0.5F)
                .m_193479_(-1).m_7421_(1.0F, 1.0F).m_86008_(overlay).m_85969_(light),
                matrix, 0.0F, 0.0F, 1.0F).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(out, matrix.m_252922_(), 1.0F, 1.0F, 0.5F)
                .m_193479_(-1).m_7421_(1.0F, 0.0F).m_86008_(overlay).m_85969_(light),
                matrix, 0.0F, 0.0F, 1.0F).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(out, matrix.m_252922_(), 0.0F, 1.0F, 0.5F)
                .m_193479_(-1).m_7421_(0.0F, 0.0F).m_86008_(overlay).m_85969_(light),
                matrix, 0.0F, 0.0F, 1.0F).m_5752_();
    }
}
