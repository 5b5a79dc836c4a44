// Stand-in for Forge 47's net.minecraftforge.client.ForgeHooksClient (not the real class).
package net.minecraftforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/** The client's calls into Forge: each posts its event on the game bus (the item display transform only applies the model's). */
public class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** Applies the model's transform for the display context to the pose; returns the model to draw. */
    public static net.minecraft.client.resources.model.BakedModel handleCameraTransforms(com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.resources.model.BakedModel model, net.minecraft.world.item.ItemDisplayContext context, boolean leftHand) {
        return model.applyTransform(context, poseStack, leftHand);
    }

    /** Called after the local player's movement keys were read into the input. */
    public static void onMovementInputUpdate(Player player, Input movementInput) {
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, movementInput));
    }

    /** Called when the attack (0), use (1) or pick (2) mapping fires; the caller checks isCanceled and shouldSwingHand. */
    public static InputEvent.InteractionKeyMappingTriggered onClickInput(int button, KeyMapping keyBinding, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button, keyBinding, hand);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Called before a mouse button is handled; true means a listener swallowed it. */
    public static boolean onMouseButtonPre(int button, int action, int mods) {
        return MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, mods));
    }

    public static void onMouseButtonPost(int button, int action, int mods) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, mods));
    }
}
