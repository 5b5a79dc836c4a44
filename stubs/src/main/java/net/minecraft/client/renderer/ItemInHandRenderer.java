// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemInHandRenderer (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** renderItem: the held stack through the item renderer, seeded by the holder's id and the display. */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
            PoseStack poseStack, MultiBufferSource buffers, int light) {
        if (!stack.m_41619_()) {
            itemRenderer.m_269491_(entity, stack, context, leftHand, poseStack, buffers, entity.m_9236_(), light,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_, entity.m_19879_() + context.ordinal());
        }
    }

    /**
     * Empty, unlike the real tick, which advances both hands' equip animation.
     */
    public void m_109315_() {
    }

    /**
     * renderHandsWithItems: each first-person hand (the off hand only when it holds something), Forge's
     * RenderHandEvent first; an empty main hand shows the player's arm (Forge's RenderArmEvent).
     */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
            net.minecraft.client.player.LocalPlayer player, int light) {
        float attack = player.m_21324_(partialTick);
        float pitch = net.minecraft.util.Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            boolean mainHand = hand == net.minecraft.world.InteractionHand.MAIN_HAND;
            if (!mainHand && stack.m_41619_()) {
                continue;
            }
            float swing = hand == player.f_20912_ ? attack : 0.0F;
            // Equip progress is always sent as 0, where the real renderer sends the hand's current
            // equip progress.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderHandEvent(
                    hand, poseStack, buffers, light, partialTick, pitch, swing, 0.0F, stack))) {
                continue;
            }
            net.minecraft.world.entity.HumanoidArm mainArm = player.m_5737_();
            net.minecraft.world.entity.HumanoidArm arm = mainHand ? mainArm
                    : mainArm == net.minecraft.world.entity.HumanoidArm.RIGHT ? net.minecraft.world.entity.HumanoidArm.LEFT
                    : net.minecraft.world.entity.HumanoidArm.RIGHT;
            boolean left = arm == net.minecraft.world.entity.HumanoidArm.LEFT;
            if (stack.m_41619_()) {
                if (!player.m_20145_()) {
                    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                            new net.minecraftforge.client.event.RenderArmEvent(poseStack, buffers, light, player, arm));
                }
            } else {
                // No bob, swing or equip transform is applied and maps get no special path, unlike
                // the real renderer.
                m_269530_(player, stack, left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                        left, poseStack, buffers, light);
            }
        }
    }
}
