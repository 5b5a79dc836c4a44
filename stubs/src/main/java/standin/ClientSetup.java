// The stand-in host's client start: fires the client registration events that Forge fires on the mod
// bus and hands what the mod registers to the client (particles, renderers, layers, shaders, dimension
// effects, overlays, colors). Not Minecraft's or Forge's code.
package standin;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ClientSetup {
    public final Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects = new HashMap<>();
    public final Map<net.minecraft.world.item.Item, ItemColor> itemColors = new HashMap<>();
    public RegisterGuiOverlaysEvent overlays;

    /**
     * Logs the local player into the client: its connection (packets go to the given server end), game
     * mode, level and player, then posts Forge's client login event.
     */
    public static LocalPlayer logIn(Minecraft minecraft, ClientLevel level, GameProfile profile,
            java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> toServer) {
        ClientPacketListener connection = new ClientPacketListener(minecraft, new Connection(toServer), profile);
        connection.setLevel(level);
        minecraft.setConnection(connection);
        minecraft.f_91072_ = new MultiPlayerGameMode(minecraft, connection);
        minecraft.f_91073_ = level;
        minecraft.f_91061_.m_107342_(level);
        LocalPlayer player = new LocalPlayer(minecraft, level, profile, connection);
        minecraft.f_91074_ = player;
        minecraft.f_91063_.m_109153_().m_90575_(player, false, 0.0F);
        minecraft.m_91290_().m_114408_(level, minecraft.f_91063_.m_109153_(), player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.f_91072_, player));
        return player;
    }

    /** Runs the client registrations in Forge's order on the given mod bus. */
    public static ClientSetup run(IEventBus modBus, Minecraft minecraft) {
        ClientSetup setup = new ClientSetup();
        if (minecraft.m_91098_() == null) {
            // Resources then come only from the classpath's assets folder, not from the game's
            // resource packs.
            minecraft.setResourceManager(new ClasspathResourceManager("assets"));
        }

        modBus.post(new net.minecraftforge.client.event.RegisterKeyMappingsEvent(minecraft.f_91066_));

        RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
        modBus.post(particles);
        minecraft.f_91061_.registerAll(particles.getSpriteSets());

        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.m_91290_(),
                minecraft.m_91291_(), minecraft.m_91289_(), minecraft.m_91292_(), minecraft.m_91098_(),
                minecraft.m_167973_(), minecraft.f_91062_);
        Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new LinkedHashMap<>();
        // Only renderers the mod registered are built and handed to the dispatcher; in the game
        // the dispatcher also gets vanilla's entity renderers.
        renderers.getEntityRenderers().forEach((type, provider) -> entityRenderers.put(type, provider.m_174009_(context)));
        Map<String, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
        minecraft.m_91290_().setRenderers(entityRenderers, playerRenderers);

        EntityModelSet models = minecraft.m_167973_();
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(
                minecraft.m_167982_(), minecraft.m_91289_(), minecraft.m_91291_(), minecraft.m_91290_(), models,
                minecraft.f_91062_);
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockRenderers = new LinkedHashMap<>();
        // Likewise only the mod's block entity renderers are built, with none of vanilla's.
        renderers.getBlockEntityRenderers().forEach((type, provider) -> blockRenderers.put(type, provider.m_173570_(blockContext)));
        minecraft.m_167982_().setRenderers(blockRenderers);

        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderers, playerRenderers));
        // Model loading: extra models the mod asks for are baked (empty, as the stand-in draws nothing) and kept.
        java.util.Set<ResourceLocation> additionalModels = new java.util.LinkedHashSet<>();
        modBus.post(new net.minecraftforge.client.event.ModelEvent.RegisterAdditional(additionalModels));
        for (ResourceLocation model : additionalModels) {
            minecraft.m_91304_().register(model, net.minecraft.client.resources.model.SimpleBakedModel.empty(
                    new net.minecraft.client.renderer.texture.TextureAtlasSprite(
                            net.minecraft.client.renderer.texture.TextureAtlas.f_118259_, model)));
        }
        modBus.post(new RegisterShadersEvent(minecraft.m_91098_()));
        modBus.post(new RegisterDimensionSpecialEffectsEvent(setup.dimensionEffects));
        setup.dimensionEffects.forEach(DimensionSpecialEffects::register);
        setup.overlays = new RegisterGuiOverlaysEvent();
        modBus.post(setup.overlays);
        minecraft.f_91065_.setOverlays(setup.overlays.getOverlays());
        modBus.post(new RegisterColorHandlersEvent.Item(setup.itemColors));
        modBus.post(new RegisterClientReloadListenersEvent());
        return setup;
    }
}
