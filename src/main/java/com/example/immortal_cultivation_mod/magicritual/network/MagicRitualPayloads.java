/*
 * Registers three serverbound and two clientbound ritual payloads, and carries out what the
 * serverbound ones ask for. Each serverbound handler queues its work onto the server thread and
 * calls placeCircle, placeCenter or applySetting. placeCircle and placeCenter ray-trace from the
 * player to find the block they look at and place a ritual block there. When applySetting accepts
 * a change, it calls sendLists, which sends the access and teleport payloads back. On the client
 * those two payloads go to MagicRitualClient, which copies them into the open center menu.
 */
package com.example.immortal_cultivation_mod.magicritual.network;

import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundCenterAccessPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ClientboundTeleportDestinationsPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundCenterSettingsPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCenterPayload;
import com.example.immortal_cultivation_mod.magicritual.network.payload.ServerboundPlaceCirclePayload;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;
import com.example.immortal_cultivation_mod.magicritual.ui.MagicRitualClient;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Registers the magic ritual payloads and handles them. Server handlers re-check everything the
 * client sent: the open menu, the distance, the player's rights and every value.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MagicRitualPayloads {
    /**
     * Ray-trace length in blocks, shared by both placement handlers.
     */
    private static final double REACH = 5.0D;
    /**
     * Squared distance, so 64 allows 8 blocks between the player and the center of the block.
     */
    private static final double MENU_DISTANCE_SQ = 64.0D;

    private MagicRitualPayloads() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All five payloads share protocol version "1"; both sides must register the same string.
        PayloadRegistrar registrar = event.registrar("1");
        // enqueueWork moves the handler onto the main server thread before the level is touched.
        // Payloads that arrive without a ServerPlayer are dropped.
        registrar.playToServer(ServerboundPlaceCirclePayload.TYPE, ServerboundPlaceCirclePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        placeCircle(player, payload.circleType());
                    }
                }));
        registrar.playToServer(ServerboundPlaceCenterPayload.TYPE, ServerboundPlaceCenterPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        placeCenter(player, payload.radius());
                    }
                }));
        registrar.playToServer(ServerboundCenterSettingsPayload.TYPE, ServerboundCenterSettingsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        applySetting(player, payload.pos(), payload.action(), payload.value());
                    }
                }));
        // The clientbound handlers run as they arrive, without enqueueWork.
        registrar.playToClient(ClientboundCenterAccessPayload.TYPE, ClientboundCenterAccessPayload.STREAM_CODEC,
                MagicRitualPayloads::handleAccessClient);
        registrar.playToClient(ClientboundTeleportDestinationsPayload.TYPE, ClientboundTeleportDestinationsPayload.STREAM_CODEC,
                MagicRitualPayloads::handleTeleportClient);
    }

    private static void handleAccessClient(ClientboundCenterAccessPayload payload, IPayloadContext context) {
        // Checking the dist means the client-only MagicRitualClient is only reached on a physical
        // client.
        if (FMLEnvironment.dist.isClient()) {
            MagicRitualClient.handleCenterAccess(payload);
        }
    }

    private static void handleTeleportClient(ClientboundTeleportDestinationsPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist.isClient()) {
            MagicRitualClient.handleTeleportDestinations(payload);
        }
    }

    /** The block face the player looks at within reach, or null. */
    private static BlockHitResult lookedAtBlock(ServerPlayer player) {
        // Fluids are not hit (false), so the ray passes through water to the block behind it; a
        // ray that hits nothing yields a MISS result, which becomes null below.
        HitResult hit = player.m_19907_(REACH, 1.0F, false);
        return hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK ? blockHit : null;
    }

    /** Where a flat ritual block goes for that face: the clicked block if it can be replaced, else the one in front of the face. */
    private static BlockPos placementPos(ServerLevel level, BlockHitResult hit) {
        BlockPos clicked = hit.m_82425_();
        // Example: clicking the top face of stone at (0, 64, 0) gives (0, 65, 0), while clicking
        // replaceable grass at that spot gives the grass position itself.
        return level.m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(hit.m_82434_());
    }

    private static boolean holdsDagger(Player player) {
        return player.m_21205_().m_150930_(ModItems.RITUAL_DAGGER.get());
    }

    /** Draws one circle of the chosen type with the ritual dagger; it costs the dagger one point of durability. */
    static void placeCircle(ServerPlayer player, String typeName) {
        // A type name the client made up gives null from byName and ends the call silently, as
        // does a main hand without the dagger.
        CircleType type = CircleType.byName(typeName);
        if (type == null || !holdsDagger(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockHitResult hit = lookedAtBlock(player);
        if (hit == null) {
            return;
        }
        BlockPos pos = placementPos(level, hit);
        BlockState state = ModBlocks.MAGIC_CIRCLE_BLOCK.get().m_49966_().m_61124_(MagicCircleBlock.CIRCLE_TYPE, type);
        // The target must still be replaceable and open to this player, and the block below must
        // not be air, so a circle always rests on something.
        if (!level.m_8055_(pos).m_247087_() || !level.m_7966_(player, pos)
                || level.m_8055_(pos.m_7495_()).m_60795_()) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.circle.cannot_place"), true);
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(pos, state, 3);
        // The dagger is read again after placing; players in creative lose no durability.
        ItemStack dagger = player.m_21205_();
        if (!player.m_150110_().f_35937_) {
            com.example.immortal_cultivation_mod.forgecompat.GameApi.hurtAndBreak(dagger, 1, player,
                    net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        }
        // With a null player the sound is sent to every nearby player, the placer included.
        level.m_5594_(null, pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.6F, 1.4F);
    }

    /** Sets down a center block of the chosen radius, taking one center block from the inventory outside creative. */
    static void placeCenter(ServerPlayer player, int requestedRadius) {
        // Unlike circles, a center has no check on the block below it.
        if (!holdsDagger(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockHitResult hit = lookedAtBlock(player);
        if (hit == null) {
            return;
        }
        BlockPos pos = placementPos(level, hit);
        if (!level.m_8055_(pos).m_247087_() || !level.m_7966_(player, pos)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.cannot_place"), true);
            return;
        }
        Item centerItem = ModBlocks.MAGIC_CENTER_BLOCK.get().m_5456_();
        // -1 means no slot to take from; in creative it stays -1, so the removal below is skipped.
        int slot = -1;
        if (!player.m_150110_().f_35937_) {
            // Takes the first matching slot in the player's inventory container.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                if (player.m_150109_().m_8020_(i).m_150930_(centerItem)) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.no_center_block"), true);
                return;
            }
        }
        // The same normalized radius goes into both the block state and the block entity, so they
        // agree whatever the client asked for.
        int radius = MagicCenterBlockEntity.normalizeRadius(requestedRadius);
        BlockState state = ModBlocks.MAGIC_CENTER_BLOCK.get().m_49966_().m_61124_(MagicCenterBlock.RADIUS, radius);
        level.m_7731_(pos, state, 3);
        // If there is no center block entity at pos, only the block state holds the radius and no
        // owner is set.
        if (level.m_7702_(pos) instanceof MagicCenterBlockEntity center) {
            center.setRadius(radius);
            center.setOwnerUuid(player.m_20148_());
        }
        // The item is taken only after the block was set, so a refused placement costs nothing.
        if (slot >= 0) {
            player.m_150109_().m_7407_(slot, 1);
        }
        level.m_5594_(null, pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 1.0F, 0.9F);
    }

    /**
     * One change from the center screen. Only a player with that center's menu open and close by
     * may change it; switches need edit rights, the controller list needs manage rights.
     */
    static void applySetting(ServerPlayer player, BlockPos pos, String action, String value) {
        // Four gates, each ending the call silently: the open menu is a center menu, it belongs to
        // this same position, the player is within 8 blocks of the block center, and a center
        // block entity is still there. So a payload naming another center's position does nothing.
        if (!(player.f_36096_ instanceof CenterFuelMenu menu) || !menu.centerPos.equals(pos)
                || player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) > MENU_DISTANCE_SQ
                || !(player.m_284548_().m_7702_(pos) instanceof MagicCenterBlockEntity center)) {
            return;
        }
        // Locale.ROOT keeps the lower-casing free of locale rules (such as Turkish dotted i), so
        // "ENABLED" always matches "enabled".
        String key = action.toLowerCase(Locale.ROOT);
        // Of the cases below, only controller_add and controller_remove start with "controller_".
        // All other actions, unknown ones included, are checked against edit rights.
        boolean manage = key.startsWith("controller_");
        if (manage ? !CenterTargetPolicy.canManageControllers(center, player) : !CenterTargetPolicy.canEdit(center, player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.not_authorized"), true);
            return;
        }
        switch (key) {
            // parseBoolean gives true only for "true" in any case; any other value, even "yes",
            // turns the center off.
            case "enabled" -> center.setEnabled(Boolean.parseBoolean(value));
            case "particles" -> center.setParticlesEnabled(Boolean.parseBoolean(value));
            // Values that are not numbers are ignored. The radius is normalized here no matter how
            // the client clamped it.
            case "radius" -> parseInt(value, radius -> center.setRadius(MagicCenterBlockEntity.normalizeRadius(radius)));
            // Accepts "#ff8800" as hex or plain decimal, as parseInt below allows.
            case "glyph_color" -> parseInt(value, center::setGlyphColor);
            // If the center type has no such setting the value is ignored, but the lists are still
            // sent back.
            case "allow_hostile" -> {
                if (center.getCenterType().behavior().supportsHostileMobSetting()) {
                    center.setAllowHostileMobs(Boolean.parseBoolean(value));
                }
            }
            case "allow_passive" -> {
                if (center.getCenterType().behavior().supportsPassiveMobSetting()) {
                    center.setAllowPassiveMobs(Boolean.parseBoolean(value));
                }
            }
            case "name" -> center.setCustomNameText(value.strip());
            case "blacklist_add" -> center.addBlacklistedPlayer(value);
            case "blacklist_remove" -> center.removeBlacklistedPlayer(value);
            case "controller_add" -> center.addController(value);
            case "controller_remove" -> center.removeController(value);
            case "teleport_add" -> {
                MagicCenterBlockEntity.TeleportLinkResult result = center.addTeleportDestination(value);
                // The message key is the result constant's name in lower case, so each
                // TeleportLinkResult constant needs a matching translation.
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport."
                        + result.name().toLowerCase(Locale.ROOT)), true);
            }
            case "teleport_select" -> center.selectTeleportDestination(value);
            case "teleport_remove" -> center.removeTeleportDestination(value);
            default -> {
                // Returning here skips sendLists, so an unknown action gets no reply.
                return;
            }
        }
        // Every action the switch knows, even one that changed nothing, sends fresh lists, so the
        // screen rebuilds.
        sendLists(player, center);
    }

    /** Sends the center's current player lists and teleport destinations to the player's open menu. */
    public static void sendLists(ServerPlayer player, MagicCenterBlockEntity center) {
        BlockPos pos = center.m_58899_();
        // Both payloads go only to this player. The lists are capped at 64 blacklisted names, 16
        // controllers and 32 destinations.
        PacketDistributor.sendToPlayer(player,
                new ClientboundCenterAccessPayload(pos, limit(center.getBlacklistedPlayers(), 64),
                        limit(center.getControllerWhitelist(), 16)),
                new ClientboundTeleportDestinationsPayload(pos, center.getTeleportCode(),
                        center.getSelectedTeleportDestinationCode(),
                        center.getTeleportDestinationInfo().stream().limit(32).toList()));
    }

    private static List<String> limit(java.util.Collection<String> names, int max) {
        // Names over 64 characters are dropped, then the rest are sorted in natural,
        // case-sensitive order and cut to max. So when there are too many, the alphabetically last
        // names are left out.
        return names.stream().filter(name -> name.length() <= 64).sorted().limit(max).toList();
    }

    private static void parseInt(String value, java.util.function.IntConsumer action) {
        try {
            // After "#" the rest is read as hex with no strip, so "#ff0000" gives 16711680 but "#
            // ff" fails. A value past the int range, such as "#ffffffff", also throws. Either way
            // the exception is swallowed and nothing changes.
            action.accept(value.startsWith("#") ? Integer.parseInt(value.substring(1), 16) : Integer.parseInt(value.strip()));
        } catch (NumberFormatException ignored) {
        }
    }
}
