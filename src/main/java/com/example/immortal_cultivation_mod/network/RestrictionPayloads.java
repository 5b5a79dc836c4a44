/*
 * Defines the restriction-table puzzle network protocol as seven payload records. Five are
 * serverbound (start carving, evolve, move, hint, cancel) and two are clientbound (open puzzle,
 * puzzle state), and each has its own type id and stream codec. The nested handler registers all
 * seven on the mod bus. Serverbound handlers hop to the server thread, find the player's
 * RestrictionTableMenu, and pass the request to that menu or to the table block entity behind it.
 * Move, hint and cancel act only when their table position matches that table, while clientbound
 * handlers forward to ClientPayloadHandlers on the client side only. Shared helpers build the
 * namespaced ids and write and read size-prefixed int lists.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class RestrictionPayloads {
    /**
     * Puzzle outcome codes as distinct ints 0 through 9, numbered by these literals, so any code
     * comparing an int result against them must agree on this same numbering.
     */
    public static final int RESULT_MOVED = 0;
    public static final int RESULT_NOT_ENOUGH_QI = 1;
    public static final int RESULT_INVALID_MOVE = 2;
    public static final int RESULT_SOLVED = 3;
    public static final int RESULT_FAILED_MINOR = 4;
    public static final int RESULT_FAILED_MAJOR = 5;
    public static final int RESULT_FAILED_CATASTROPHIC = 6;
    public static final int RESULT_FAILED_LAYER_DAMAGED = 7;
    public static final int RESULT_NO_HINTS = 8;
    public static final int RESULT_NO_HINT_MOVE = 9;

    private RestrictionPayloads() {
    }

    /**
     * Subscribed on the mod event bus, so register runs when the payload registration event is
     * posted there.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RestrictionPayloadsHandler {
        private RestrictionPayloadsHandler() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // All seven payloads share one registrar created with "2"; adding a payload means
            // adding both its registration here and a handler below.
            PayloadRegistrar registrar = event.registrar("2");
            registrar.playToServer(ServerboundStartCarving.TYPE, ServerboundStartCarving.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleStart);
            registrar.playToServer(ServerboundEvolve.TYPE, ServerboundEvolve.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleEvolve);
            registrar.playToServer(ServerboundPuzzleMove.TYPE, ServerboundPuzzleMove.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleMove);
            registrar.playToServer(ServerboundPuzzleHint.TYPE, ServerboundPuzzleHint.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleHint);
            registrar.playToServer(ServerboundCancelPuzzle.TYPE, ServerboundCancelPuzzle.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleCancel);
            registrar.playToClient(ClientboundOpenPuzzle.TYPE, ClientboundOpenPuzzle.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleOpenClient);
            registrar.playToClient(ClientboundPuzzleState.TYPE, ClientboundPuzzleState.STREAM_CODEC,
                    RestrictionPayloadsHandler::handleStateClient);
        }

        /**
         * Work is enqueued rather than run inline so the menu is touched on the server thread; a
         * sender that is not a ServerPlayer, or whose f_36096_ is not a RestrictionTableMenu, is
         * ignored without any reply.
         */
        private static void handleStart(ServerboundStartCarving payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Object contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player && player.f_36096_ instanceof RestrictionTableMenu menu) {
                    // The additions list is unboxed into an int[]; after decoding it never has
                    // more entries than there are RestrictionType values, so with 5 types a sent
                    // list of 8 arrives as its first 5.
                    menu.startPuzzle(player, payload.additions().stream().mapToInt(Integer::intValue).toArray());
                }
            });
        }

        /**
         * Same thread hop and menu check as handleStart; the payload has no fields, so evolve acts
         * only on what the open menu already holds.
         */
        private static void handleEvolve(ServerboundEvolve payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Object contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player && player.f_36096_ instanceof RestrictionTableMenu menu) {
                    menu.evolve(player);
                }
            });
        }

        private static void handleMove(ServerboundPuzzleMove payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Object contextPlayer = context.player();
                // Only the table behind the player's open menu is acted on, and only if it is at
                // the position the client sent; any further check on token is left to the block
                // entity.
                if (contextPlayer instanceof ServerPlayer player
                        && openTable(player, payload.tablePos()) instanceof RestrictionTableBlockEntity table) {
                    table.movePuzzle(player, payload.token(), payload.node(), payload.direction());
                }
            });
        }

        /**
         * Same position check as handleMove, but only the player and token reach hintPuzzle.
         */
        private static void handleHint(ServerboundPuzzleHint payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Object contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player
                        && openTable(player, payload.tablePos()) instanceof RestrictionTableBlockEntity table) {
                    table.hintPuzzle(player, payload.token());
                }
            });
        }

        /**
         * A cancel naming a table other than the one behind the open menu fails the position check
         * and does nothing.
         */
        private static void handleCancel(ServerboundCancelPuzzle payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Object contextPlayer = context.player();
                if (contextPlayer instanceof ServerPlayer player
                        && openTable(player, payload.tablePos()) instanceof RestrictionTableBlockEntity table) {
                    table.cancelPuzzle(player, payload.token());
                }
            });
        }

        /**
         * Yields the block entity only when all three tests pass: f_36096_ is a
         * RestrictionTableMenu, the container of its WEAPON_SLOT slot is a
         * RestrictionTableBlockEntity, and that entity's position equals pos. Otherwise it yields
         * null, which fails the instanceof test in each caller.
         */
        private static BlockEntity openTable(ServerPlayer player, BlockPos pos) {
            // The open menu's table slot belongs to the table itself, which may lie in another
            // dimension when it was opened through a qi pouch.
            return player.f_36096_ instanceof RestrictionTableMenu menu
                    && menu.m_38853_(RestrictionTableBlockEntity.WEAPON_SLOT).f_40218_ instanceof RestrictionTableBlockEntity table
                    && table.m_58899_().equals(pos) ? table : null;
        }

        /**
         * Runs without enqueueWork and passes the context on unchanged; the side check means
         * ClientPayloadHandlers is reached only when the running side is the client.
         */
        private static void handleOpenClient(ClientboundOpenPuzzle payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleOpenRestrictionPuzzle(payload, context);
            }
        }

        /**
         * Same side check as handleOpenClient, applied to every state update.
         */
        private static void handleStateClient(ClientboundPuzzleState payload, IPayloadContext context) {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleRestrictionPuzzleState(payload,
                    context);
            }
        }
    }

    public record ServerboundStartCarving(List<Integer> additions) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundStartCarving> TYPE = RestrictionPayloads.type("restriction_start");
        /**
         * The writer sends every element, but the reader caps the decoded list at the count of
         * RestrictionType values.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundStartCarving> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> writeInts(buf, payload.additions()),
                        buf -> new ServerboundStartCarving(readInts(buf,
                                WeaponRestrictionSystem.RestrictionType.values().length)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A request with no fields, so its codec below is built with unit from one shared instance and
     * writes no data.
     */
    public record ServerboundEvolve() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundEvolve> TYPE = RestrictionPayloads.type("restriction_evolve");
        public static final StreamCodec<FriendlyByteBuf, ServerboundEvolve> STREAM_CODEC =
                StreamCodec.unit(new ServerboundEvolve());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundOpenPuzzle(
            BlockPos tablePos,
            long token,
            int firstLayer,
            int attemptedLayers,
            int difficulty,
            int moveLimit,
            int instabilityInterval,
            ResourceLocation artifact,
            int hintsRemaining,
            List<Integer> values,
            List<Integer> targets,
            List<Integer> flags,
            List<Integer> links
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundOpenPuzzle> TYPE = RestrictionPayloads.type("restriction_open_puzzle");
        /**
         * Writer and reader walk the fields in the same order, so adding or reordering a field
         * means changing both lambdas together or every later field decodes wrongly. The reader
         * caps values, targets and flags at 16 entries and links at 72; for example, a links list
         * of 80 decodes as its first 72.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenPuzzle> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> {
                    buf.m_130064_(payload.tablePos);
                    buf.writeLong(payload.token);
                    buf.m_130130_(payload.firstLayer);
                    buf.m_130130_(payload.attemptedLayers);
                    buf.m_130130_(payload.difficulty);
                    buf.m_130130_(payload.moveLimit);
                    buf.m_130130_(payload.instabilityInterval);
                    buf.m_130085_(payload.artifact);
                    buf.m_130130_(payload.hintsRemaining);
                    writeInts(buf, payload.values);
                    writeInts(buf, payload.targets);
                    writeInts(buf, payload.flags);
                    writeInts(buf, payload.links);
                }, buf -> new ClientboundOpenPuzzle(
                        buf.m_130135_(),
                        buf.readLong(),
                        buf.m_130242_(),
                        buf.m_130242_(),
                        buf.m_130242_(),
                        buf.m_130242_(),
                        buf.m_130242_(),
                        buf.m_130281_(),
                        buf.m_130242_(),
                        readInts(buf, 16),
                        readInts(buf, 16),
                        readInts(buf, 16),
                        readInts(buf, 72)
                ));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request naming a node and a direction on the table at tablePos, tagged with the token
     * the server checks against.
     */
    public record ServerboundPuzzleMove(BlockPos tablePos, long token, int node, int direction) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundPuzzleMove> TYPE = RestrictionPayloads.type("restriction_puzzle_move");
        public static final StreamCodec<FriendlyByteBuf, ServerboundPuzzleMove> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> {
                    buf.m_130064_(payload.tablePos);
                    buf.writeLong(payload.token);
                    buf.m_130130_(payload.node);
                    // direction goes out as one byte and comes back through readByte, which is
                    // signed: values from -128 to 127 survive unchanged (3 stays 3), while 200
                    // would decode as -56.
                    buf.writeByte(payload.direction);
                }, buf -> new ServerboundPuzzleMove(buf.m_130135_(), buf.readLong(), buf.m_130242_(), buf.readByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the table position and the token; no other hint data is sent by the client.
     */
    public record ServerboundPuzzleHint(BlockPos tablePos, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundPuzzleHint> TYPE = RestrictionPayloads.type("restriction_puzzle_hint");
        public static final StreamCodec<FriendlyByteBuf, ServerboundPuzzleHint> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> {
                    buf.m_130064_(payload.tablePos);
                    buf.writeLong(payload.token);
                }, buf -> new ServerboundPuzzleHint(buf.m_130135_(), buf.readLong()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same two fields as the hint request; the separate type id is what routes it to handleCancel
     * instead.
     */
    public record ServerboundCancelPuzzle(BlockPos tablePos, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerboundCancelPuzzle> TYPE = RestrictionPayloads.type("restriction_cancel_puzzle");
        public static final StreamCodec<FriendlyByteBuf, ServerboundCancelPuzzle> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> {
                    buf.m_130064_(payload.tablePos);
                    buf.writeLong(payload.token);
                }, buf -> new ServerboundCancelPuzzle(buf.m_130135_(), buf.readLong()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * State update sent to the client: the token, the current values, moves used, a result code,
     * two flags and the hints left.
     */
    public record ClientboundPuzzleState(
            long token,
            List<Integer> values,
            int movesUsed,
            int result,
            boolean instabilityShifted,
            int hintsRemaining,
            boolean hintUsed
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClientboundPuzzleState> TYPE = RestrictionPayloads.type("restriction_puzzle_state");
        /**
         * Values are capped at 16 on read, as in ClientboundOpenPuzzle; the two booleans sit
         * between ints, so their places in both lambdas must match for the fields after them to
         * decode.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundPuzzleState> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> {
                    buf.writeLong(payload.token);
                    writeInts(buf, payload.values);
                    buf.m_130130_(payload.movesUsed);
                    buf.m_130130_(payload.result);
                    buf.writeBoolean(payload.instabilityShifted);
                    buf.m_130130_(payload.hintsRemaining);
                    buf.writeBoolean(payload.hintUsed);
                }, buf -> new ClientboundPuzzleState(
                        buf.readLong(),
                        readInts(buf, 16),
                        buf.m_130242_(),
                        buf.m_130242_(),
                        buf.readBoolean(),
                        buf.m_130242_(),
                        buf.readBoolean()
                ));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Builds an id in the immortal_cultivation_mod namespace; each payload here passes a distinct
     * path, so "restriction_start" becomes immortal_cultivation_mod:restriction_start.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("immortal_cultivation_mod", path));
    }

    /**
     * Writes the size first, then each element in list order; a null element would throw when
     * unboxed to int.
     */
    private static void writeInts(FriendlyByteBuf buffer, List<Integer> values) {
        buffer.m_130130_(values.size());
        for (int value : values) {
            buffer.m_130130_(value);
        }
    }

    /**
     * Reads a size, clamps it into 0..maxSize, then reads that many ints in order.
     */
    private static List<Integer> readInts(FriendlyByteBuf buffer, int maxSize) {
        // With maxSize 16, a sent size of 20 reads 16 ints and a negative size reads none, so the
        // list allocated below never exceeds maxSize.
        int size = Math.max(0, Math.min(maxSize, buffer.m_130242_()));
        List<Integer> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.m_130242_());
        }
        // List.copyOf returns an unmodifiable list, so the decoded records hold lists that cannot
        // be changed afterward.
        return List.copyOf(values);
    }
}
