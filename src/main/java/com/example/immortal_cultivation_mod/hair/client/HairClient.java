/*
 * Client-side mod-bus event handlers that wire the hair feature into the game at startup. They
 * register the hair menu screen and tint every hair item with its stored color. They also clear
 * the cached hair geometry whenever client resources reload, and add a HairLayer to each player
 * renderer. The reload hook pairs with HairGeometry's lazy loading, which rebuilds the models on
 * the next draw.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.forgecompat.RegisterMenuScreensEvent;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.example.immortal_cultivation_mod.mixin.HairLayerAccessor;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HairClient {
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(HairContent.MENU.get(), HairScreen::new);
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        // Every hair item shares one handler that ignores the tint index. OR-ing with 0xFF000000
        // forces full alpha, so a stored 0x3A2B1C becomes 0xFF3A2B1C.
        HairContent.HAIR.forEach(item -> event.register(
                (stack, index) -> 0xFF000000 | HairData.color(stack), item.get()));
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> HairGeometry.reload());
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> candidate = event.getSkin(skin);
            // Only PlayerRenderer skins get the layer, because HairLayer is built around a
            // PlayerModel.
            if (candidate instanceof PlayerRenderer renderer) {
                List<RenderLayer<?, ?>> layers = ((HairLayerAccessor) renderer).hairLayers();
                // Insert the hair layer just before the armor layer.
                int index = 0;
                while (index < layers.size() && !(layers.get(index) instanceof HumanoidArmorLayer)) index++;
                // Layers run in list order, so hair draws before armor. If no HumanoidArmorLayer
                // exists, index equals the size and the layer is appended: [A, B, armor] gives
                // index 2, and [A, B] also gives 2, at the end.
                layers.add(index, new HairLayer(renderer));
            }
        }
    }
}
