/*
 * Hooks custom render layers and shaders into client setup on the mod event bus. While layers are
 * being added, every player skin renderer gains held-item and flight-trail layers. Every living
 * renderer found among the skins and RenderLayers' entity types gains spiritual-reconstruction and
 * black-flame-death layers exactly once. Four fixed entity types gain a helmet layer. Shader
 * registration is forwarded to two renderers and may propagate an IOException.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.renderer.BlackFlameDeathRenderer;
import com.example.immortal_cultivation_mod.client.renderer.SpiritualReconstructionLayer;
import com.example.immortal_cultivation_mod.client.renderer.SpiritualReconstructionRenderer;
import com.example.immortal_cultivation_mod.client.renderer.XiujianHeldLayer;
import com.example.immortal_cultivation_mod.client.renderer.ZhenshiSealHelmetLayer;
import com.example.immortal_cultivation_mod.forgecompat.FlightTrailAttachmentLayer;
import com.example.immortal_cultivation_mod.forgecompat.RenderLayers;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModClientLayerEvents {

    @SubscribeEvent
    public static void addEntityLayers(EntityRenderersEvent.AddLayers event) {
        // An identity-based set is used because player skin renderers can also appear among the
        // entity types. Without it, those renderers would get the spiritual layers twice.
        Set<LivingEntityRenderer<?,?>> spiritual = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new XiujianHeldLayer(renderer));
                renderer.m_115326_(new FlightTrailAttachmentLayer(renderer));
                addSpiritualLayer(renderer, spiritual);
            }
        }
        // Renderers that are not living renderers are skipped inside addSpiritualLayer.
        for (EntityType<?> type : RenderLayers.entityTypes(event)) {
            addSpiritualLayer(RenderLayers.renderer(event, type), spiritual);
        }
        // The seal layer has no duplicate guard, so calling addSealLayer twice for the same type
        // would stack two helmet layers.
        addSealLayer(event, EntityType.f_20501_);
        addSealLayer(event, EntityType.f_20530_);
        addSealLayer(event, EntityType.f_20458_);
        addSealLayer(event, EntityType.f_20562_);
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        SpiritualReconstructionRenderer.registerShader(event);
        CosmicVoidSkyShaders.registerShaders(event);
    }

    private static void addSpiritualLayer(EntityRenderer<?> renderer,
                                           Set<LivingEntityRenderer<?,?>> attached) {
        // The layer is attached only when add reports a new renderer. The raw casts let addLayer
        // accept layers despite the wildcard generics.
        if (renderer instanceof LivingEntityRenderer<?,?> livingRenderer && attached.add(livingRenderer)) {
            ((LivingEntityRenderer) livingRenderer).m_115326_(new SpiritualReconstructionLayer<>(livingRenderer));
            ((LivingEntityRenderer) livingRenderer).m_115326_(new BlackFlameDeathRenderer.Layer<>(livingRenderer));
        }
    }

    private static <T extends LivingEntity, M extends HumanoidModel<T>> void addSealLayer(
            EntityRenderersEvent.AddLayers event, EntityType<T> type) {
        EntityRenderer<?> renderer = RenderLayers.renderer(event, type);
        // A missing or non-living renderer for the type is skipped silently.
        if (renderer instanceof LivingEntityRenderer<?,?> livingRenderer) {
            ((LivingEntityRenderer) livingRenderer).m_115326_(new ZhenshiSealHelmetLayer<>(livingRenderer));
        }
    }
}
