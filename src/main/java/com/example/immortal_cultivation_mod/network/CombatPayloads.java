/*
 * Defines the combat network messages: two sent from server to client (a combat posture snapshot
 * and a sword-combo animation cue) and eight sent from client to server (attack actions, blocking,
 * combat toggles, outward-qi flags, block-breaking mask, qi size and a weapon qi slash). Each
 * record pairs a TYPE id in the mod namespace with a STREAM_CODEC that writes and reads its fields
 * in one fixed order. The nested handler class registers every type with its codec when
 * RegisterPayloadHandlersEvent fires. Server handlers queue their work, check that the sender is a
 * ServerPlayer, and then hand off to combat, qi or config code.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ExternalQiSize;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class CombatPayloads {
    /**
     * Action codes for ServerboundCombatAttackPayload.action, matched in handleCombatAttackServer:
     * 0 begins a heavy charge, 1 runs a normal attack on entityId, 2 runs a heavy attack with
     * entityId and packedBlockPos, and 3 cancels the charge.
     */
    public static final int ATTACK_BEGIN = 0;
    public static final int ATTACK_NORMAL = 1;
    public static final int ATTACK_HEAVY = 2;
    public static final int ATTACK_CANCEL = 3;
    /**
     * The negative codes name animations and match no case in handleCombatAttackServer, so if one
     * arrives as an attack action it falls to the empty default branch and nothing happens.
     */
    public static final int SPEAR_HEAVY_THRUST_ANIMATION = -1;
    public static final int BLOCK_ANIMATION_START = -2;
    public static final int BLOCK_ANIMATION_STOP = -3;
    public static final int FUCHEN_HEAVY_SPIN_ANIMATION = -4;
    public static final int FUCHEN_BIND_ANIMATION_START = -5;
    public static final int FUCHEN_BIND_ANIMATION_STOP = -6;
    public static final int XIUJIAN_FIRE_RIGHT_ANIMATION = -7;
    public static final int XIUJIAN_FIRE_LEFT_ANIMATION = -8;
    public static final int WHIP_HEAVY_ANIMATION = -9;

    private CombatPayloads() {
    }

    /**
     * Server-to-client combat snapshot: whether combat is active, current and maximum posture,
     * remainingTicks, and whether posture is broken.
     */
    public record ClientboundCombatStatePayload(
            boolean active,
            float posture,
            float maxPosture,
            int remainingTicks,
            boolean broken) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ClientboundCombatStatePayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "combat_state"));

        /**
         * The writer and reader must keep the same order (boolean, float, float, remainingTicks,
         * boolean). Swapping fields on only one side would misread every later field, for example
         * reading posture bytes as maxPosture.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundCombatStatePayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeBoolean(data.active());
                    buf.writeFloat(data.posture());
                    buf.writeFloat(data.maxPosture());
                    // Written with m_130130_ and read back with m_130242_ in the decoder below;
                    // these two calls are paired for every int field in this file.
                    buf.m_130130_(data.remainingTicks());
                    buf.writeBoolean(data.broken());
                },
                buf -> new ClientboundCombatStatePayload(
                        buf.readBoolean(),
                        buf.readFloat(),
                        buf.readFloat(),
                        buf.m_130242_(),
                        buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tells clients which slashIndex of a sword combo to play for the player whose UUID is
     * playerId.
     */
    public record ClientboundSwordComboAnimationPayload(UUID playerId, int slashIndex)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ClientboundSwordComboAnimationPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "sword_combo_animation"));

        public static final StreamCodec<FriendlyByteBuf, ClientboundSwordComboAnimationPayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    // The UUID travels as two longs, most significant first. The reader rebuilds
                    // it with new UUID(first, second), so both sides must keep that order.
                    buf.writeLong(data.playerId().getMostSignificantBits());
                    buf.writeLong(data.playerId().getLeastSignificantBits());
                    buf.m_130130_(data.slashIndex());
                },
                buf -> new ClientboundSwordComboAnimationPayload(
                        new UUID(buf.readLong(), buf.readLong()),
                        buf.m_130242_()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request for a combat action. action is one of the ATTACK_ codes. entityId is used
     * only by ATTACK_NORMAL and ATTACK_HEAVY, and packedBlockPos only by ATTACK_HEAVY; the other
     * actions still send both fields.
     */
    public record ServerboundCombatAttackPayload(
            int action,
            int entityId,
            long packedBlockPos) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ServerboundCombatAttackPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "combat_attack"));

        /**
         * Encoded as action, entityId, then the long. The decoder's three reads run as constructor
         * arguments in left-to-right order, which matches the write order.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCombatAttackPayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.m_130130_(data.action());
                    buf.m_130130_(data.entityId());
                    buf.writeLong(data.packedBlockPos());
                },
                buf -> new ServerboundCombatAttackPayload(
                        buf.m_130242_(),
                        buf.m_130242_(),
                        buf.readLong()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries whether the player is blocking. The composite codec maps the single field through
     * ByteBufCodecs.BOOL in both directions.
     */
    public record ServerboundSetBlockingPayload(boolean blocking) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundSetBlockingPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "set_combat_blocking"));

        /**
         * composite takes the field codec, an accessor used when encoding, and a constructor used
         * when decoding. Adding a field here means changing this to a wider composite or a
         * hand-written codec.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundSetBlockingPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL,
                ServerboundSetBlockingPayload::blocking,
                ServerboundSetBlockingPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Asks the server to switch combat on or off for the sender through
     * CombatStateManager.setEnabled.
     */
    public record ServerboundSetCombatEnabledPayload(boolean enabled) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundSetCombatEnabledPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "set_combat_enabled"));

        public static final StreamCodec<FriendlyByteBuf, ServerboundSetCombatEnabledPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL,
                ServerboundSetCombatEnabledPayload::enabled,
                ServerboundSetCombatEnabledPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no fields; the request to toggle manual combat is the packet itself.
     */
    public record ServerboundToggleManualCombatPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundToggleManualCombatPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "toggle_manual_combat"));

        /**
         * StreamCodec.unit is given one prebuilt instance, so decoding yields that same instance
         * each time.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundToggleManualCombatPayload> STREAM_CODEC = StreamCodec.unit(
                new ServerboundToggleManualCombatPayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Three outward-qi flags. The server applies all three on every packet, so the client has to
     * send the current value of any flag it does not mean to change.
     */
    public record ServerboundSetOutwardQiPayload(
            boolean enabled,
            boolean blockBreaking,
            boolean autoFit) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundSetOutwardQiPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "set_outward_qi"));

        /**
         * Three booleans written and read in the order enabled, blockBreaking, autoFit.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundSetOutwardQiPayload> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeBoolean(data.enabled());
                    buf.writeBoolean(data.blockBreaking());
                    buf.writeBoolean(data.autoFit());
                },
                buf -> new ServerboundSetOutwardQiPayload(
                        buf.readBoolean(),
                        buf.readBoolean(),
                        buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Bit mask of disabled block-breaking options. The server ANDs it with
     * BlockBreakingSettings.validMask() before storing, so bits outside that mask are dropped.
     */
    public record ServerboundSetBlockBreakingPayload(int disabledMask) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundSetBlockBreakingPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "set_block_breaking"));

        public static final StreamCodec<FriendlyByteBuf, ServerboundSetBlockBreakingPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                ServerboundSetBlockBreakingPayload::disabledMask,
                ServerboundSetBlockBreakingPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Step count passed unchanged to ExternalQiSize.adjust; the limits and the meaning of the sign
     * are left to that method.
     */
    public record ServerboundQiSizePayload(int steps) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundQiSizePayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "external_qi_size"));

        public static final StreamCodec<FriendlyByteBuf, ServerboundQiSizePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                ServerboundQiSizePayload::steps,
                ServerboundQiSizePayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries no fields. On arrival the server calls CombatStateManager.broadcastSwordCombo for
     * the sender.
     */
    public record ServerboundWeaponQiSlashPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundWeaponQiSlashPayload> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "weapon_qi_slash"));

        public static final StreamCodec<FriendlyByteBuf, ServerboundWeaponQiSlashPayload> STREAM_CODEC = StreamCodec.unit(
                new ServerboundWeaponQiSlashPayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Listens on the mod event bus, so register runs when RegisterPayloadHandlersEvent fires
     * there.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CombatPayloadsHandler {

        private CombatPayloadsHandler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Every combat payload is registered with this registrar, whose version string is "2".
            // The flight trail payload uses its own registrar with "1".
            PayloadRegistrar registrar = event.registrar("2");
            registrar.playToServer(
                    ServerboundQiSizePayload.TYPE,
                    ServerboundQiSizePayload.STREAM_CODEC,
                    (payload, context) -> context.enqueueWork(() -> {
                        // Senders that are not a ServerPlayer are ignored.
                        if (context.player() instanceof ServerPlayer player) {
                            ExternalQiSize.adjust(player, payload.steps());
                        }
                    }));
            // The two client-bound types get handlers that forward only on a client distribution.
            registrar.playToClient(
                    ClientboundCombatStatePayload.TYPE,
                    ClientboundCombatStatePayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleCombatStateClient);
            registrar.playToClient(
                    ClientboundSwordComboAnimationPayload.TYPE,
                    ClientboundSwordComboAnimationPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleSwordComboClient);
            registrar.playToServer(
                    ServerboundCombatAttackPayload.TYPE,
                    ServerboundCombatAttackPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleCombatAttackServer);
            registrar.playToServer(
                    ServerboundSetBlockingPayload.TYPE,
                    ServerboundSetBlockingPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleSetBlockingServer);
            registrar.playToServer(
                    ServerboundSetCombatEnabledPayload.TYPE,
                    ServerboundSetCombatEnabledPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleCombatEnabledServer);
            registrar.playToServer(
                    ServerboundToggleManualCombatPayload.TYPE,
                    ServerboundToggleManualCombatPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleToggleManualCombatServer);
            registrar.playToServer(
                    ServerboundSetBlockBreakingPayload.TYPE,
                    ServerboundSetBlockBreakingPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleBlockBreakingServer);
            registrar.playToServer(
                    ServerboundSetOutwardQiPayload.TYPE,
                    ServerboundSetOutwardQiPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleOutwardQiEnabledServer);
            registrar.playToServer(
                    ServerboundWeaponQiSlashPayload.TYPE,
                    ServerboundWeaponQiSlashPayload.STREAM_CODEC,
                    CombatPayloadsHandler::handleWeaponQiSlashServer);
        }

        /**
         * The FMLEnvironment.dist check means ClientPayloadHandlers is reached only on a client
         * distribution; anywhere else the payload is dropped. No enqueueWork is used here, and the
         * context is passed on to the client handler.
         */
        private static void handleCombatStateClient(ClientboundCombatStatePayload payload, IPayloadContext context) {
            if (FMLEnvironment.dist.isClient()) {
                ClientPayloadHandlers.handleCombatState(payload, context);
            }
        }

        private static void handleSwordComboClient(ClientboundSwordComboAnimationPayload payload,
                                                   IPayloadContext context) {
            if (FMLEnvironment.dist.isClient()) {
                ClientPayloadHandlers.handleSwordComboAnimation(payload,
                        context);
            }
        }

        /**
         * Decodes the action code and routes it to CombatStateManager. The ATTACK_ constants are
         * the contract between client and server, so changing one value means changing both sides.
         */
        private static void handleCombatAttackServer(ServerboundCombatAttackPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Returns before the switch when the sender is not a ServerPlayer, so no combat
                // call runs without one.
                if (!(context.player() instanceof ServerPlayer player)) {
                    return;
                }
                // Trace: a payload (2, 57, p) calls performHeavyAttack(player, 57, p), while (0,
                // 57, p) calls beginHeavyCharge(player) and ignores 57 and p.
                switch (payload.action()) {
                    case ATTACK_BEGIN ->
                            CombatStateManager.beginHeavyCharge(player);
                    case ATTACK_NORMAL ->
                            CombatStateManager.performNormalAttack(player, payload.entityId());
                    case ATTACK_HEAVY ->
                            CombatStateManager.performHeavyAttack(player, payload.entityId(), payload.packedBlockPos());
                    case ATTACK_CANCEL ->
                            CombatStateManager.cancelHeavyCharge(player);
                    // Any other code, including the negative animation codes, does nothing.
                    default -> {
                    }
                }
            });
        }

        /**
         * Passes the blocking flag to CombatStateManager.setBlocking for the sender.
         */
        private static void handleSetBlockingServer(ServerboundSetBlockingPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    CombatStateManager.setBlocking(player, payload.blocking());
                }
            });
        }

        private static void handleCombatEnabledServer(ServerboundSetCombatEnabledPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    CombatStateManager.setEnabled(player, payload.enabled());
                }
            });
        }

        /**
         * Each packet toggles manual combat through CombatStateManager.toggleManualCombat. Two
         * packets in a row return it to its earlier state.
         */
        private static void handleToggleManualCombatServer(ServerboundToggleManualCombatPayload payload,
                                                           IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    CombatStateManager.toggleManualCombat(player);
                }
            });
        }

        private static void handleBlockBreakingServer(ServerboundSetBlockBreakingPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    // Masks the client's bits before storing. For example, if validMask() were
                    // 0b0111 and the client sent 0b1010, the stored mask would be 0b0010.
                    int disabledMask = payload.disabledMask() & BlockBreakingSettings.validMask();
                    BlockBreakingSettings.setDisabledMask(player, disabledMask);
                }
            });
        }

        private static void handleOutwardQiEnabledServer(ServerboundSetOutwardQiPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    // All three setters run on each packet, in this order, from one packet's
                    // values.
                    QiInfusedWeapon.setOutwardQiRelease(player, payload.enabled());
                    QiInfusedWeapon.setOutwardQiBlockBreaking(player, payload.blockBreaking());
                    QiInfusedWeapon.setOutwardQiAutoFit(player, payload.autoFit());
                }
            });
        }

        /**
         * Has the server broadcast a sword combo for the sender. The broadcast itself is built in
         * CombatStateManager.
         */
        private static void handleWeaponQiSlashServer(ServerboundWeaponQiSlashPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    CombatStateManager.broadcastSwordCombo(player);
                }
            });
        }
    }
}
