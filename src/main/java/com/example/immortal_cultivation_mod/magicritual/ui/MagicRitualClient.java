/*
 * Client-only event handlers for the ritual. Right-clicking a block with the dagger opens a
 * selection screen. Inverted control rewrites the local movement input. Incoming list payloads are
 * copied into the center menu, but only when it is open for the same position. A nested mod-bus
 * class links the center menu type to CenterFuelScreen.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.forgecompat.RegisterMenuScreensEvent;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundCenterAccessPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundTeleportDestinationsPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the magic ritual: a right click on a block with the ritual dagger opens the
 * circle choice (sneaking: the center radius choice), list payloads update the open center menu,
 * and inverted control turns the local player's movement keys around.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class MagicRitualClient {
    private MagicRitualClient() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Acts only in the client level, for the main hand, with the dagger held; clicks on a
        // center block open no selection screen.
        if (!event.getLevel().f_46443_ || event.getHand() != InteractionHand.MAIN_HAND
                || !event.getItemStack().m_150930_(ModItems.RITUAL_DAGGER.get())
                || event.getLevel().m_7702_(event.getPos()) instanceof MagicCenterBlockEntity) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The event is not cancelled, so the normal block interaction still runs alongside the new
        // screen.
        minecraft.m_91152_(event.getEntity().m_6144_() ? new RadiusSelectionScreen() : new CircleSelectionScreen());
    }

    /** Under inverted control the local player's movement keys act the other way round. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!event.getEntity().m_21023_(ModEffects.INVERTED_CONTROL.get())) {
            return;
        }
        Input input = event.getInput();
        // Both the impulses and the key flags are inverted so they agree. Example: holding
        // forward, forwardImpulse goes from 1 to -1, and the up flag becomes false while down
        // becomes true.
        input.f_108566_ = -input.f_108566_;
        input.f_108567_ = -input.f_108567_;
        boolean up = input.f_108568_;
        input.f_108568_ = input.f_108569_;
        input.f_108569_ = up;
        boolean left = input.f_108570_;
        input.f_108570_ = input.f_108571_;
        input.f_108571_ = left;
    }

    public static void handleCenterAccess(ClientboundCenterAccessPayload payload) {
        CenterFuelMenu menu = openMenu(payload.pos());
        if (menu != null) {
            menu.replaceAccessLists(payload.blacklistedPlayers(), payload.controllerPlayers());
        }
    }

    public static void handleTeleportDestinations(ClientboundTeleportDestinationsPayload payload) {
        CenterFuelMenu menu = openMenu(payload.pos());
        if (menu != null) {
            menu.replaceTeleportDestinations(payload.localCode(), payload.selectedCode(), payload.destinations());
        }
    }

    /**
     * Returns null unless a local player exists and their open menu is a center menu for this
     * exact position, so late payloads for a closed or different center are dropped.
     */
    private static CenterFuelMenu openMenu(net.minecraft.core.BlockPos pos) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.f_36096_ instanceof CenterFuelMenu menu && menu.centerPos.equals(pos)) {
            return menu;
        }
        return null;
    }

    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void screens(RegisterMenuScreensEvent event) {
            // Links the center fuel menu type to the screen that opens for it on the client.
            event.register(ModMenuTypes.CENTER_FUEL.get(), CenterFuelScreen::new);
        }
    }
}
