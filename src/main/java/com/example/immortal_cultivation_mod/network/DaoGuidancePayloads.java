/*
 * Defines the four network messages of the Dao guidance feature and registers their handlers: a
 * full state sync and a short notice go from server to client, and a chapter-tracking request and
 * a UI action report go from client to server. Every record constructor runs its strings through
 * safe, so the limits apply both when a payload is built for sending and when the codec rebuilds
 * it on receipt. Client-bound handlers act only on a client distribution and forward to
 * DaoGuidanceClient. Server-bound handlers defer their work through the context and call
 * DaoGuidanceSystem only for a ServerPlayer sender.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceExpansion;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DaoGuidancePayloads {
    /**
     * Chapter cap shared by both ends: the sync constructor keeps at most this many entries, and
     * readSync never reads more.
     */
    private static final int MAX_CHAPTERS = 64;

    private DaoGuidancePayloads() {}

    public record ChapterState(
            String id,
            boolean discovered,
            boolean complete,
            int objectiveIndex,
            int progress
    ) {
        /**
         * Also runs for every decoded chapter. The id is cut to 64 characters, or emptied if it is
         * null or blank, and negative counters become zero: an objectiveIndex of -3 becomes 0,
         * while 5 stays 5.
         */
        public ChapterState {
            id = safe(id, 64);
            objectiveIndex = Math.max(0, objectiveIndex);
            progress = Math.max(0, progress);
        }
    }

    public record ClientboundDaoGuidanceSyncPayload(
            String trackedChapter,
            List<ChapterState> chapters,
            String caveTargetDimension,
            int caveTargetX,
            int caveTargetZ
    ) implements CustomPacketPayload {
        public static final Type<ClientboundDaoGuidanceSyncPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "dao_guidance_sync"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundDaoGuidanceSyncPayload> STREAM_CODEC =
                StreamCodec.of(DaoGuidancePayloads::writeSync, DaoGuidancePayloads::readSync);

        public ClientboundDaoGuidanceSyncPayload {
            trackedChapter = safe(trackedChapter, 64);
            // A null list becomes empty. Otherwise only the first MAX_CHAPTERS entries are copied
            // into an unmodifiable list, so 70 chapters arrive as 64 and later changes to the
            // caller's list do not reach the payload. List.copyOf throws NullPointerException on a
            // null element.
            chapters = chapters == null ? List.of() : List.copyOf(chapters.subList(0, Math.min(MAX_CHAPTERS, chapters.size())));
            caveTargetDimension = safe(caveTargetDimension, 128);
            // Without a dimension the coordinates carry no meaning and are zeroed: ("", 120, -40)
            // is stored as ("", 0, 0).
            if (caveTargetDimension.isBlank()) {
                caveTargetX = 0;
                caveTargetZ = 0;
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * kind, id and nextId are capped at 32, 96 and 64 characters. Their meaning is left to
     * DaoGuidanceClient.notice.
     */
    public record ClientboundDaoGuidanceNoticePayload(String kind, String id, String nextId)
            implements CustomPacketPayload {
        public static final Type<ClientboundDaoGuidanceNoticePayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "dao_guidance_notice"));
        public static final StreamCodec<FriendlyByteBuf, ClientboundDaoGuidanceNoticePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ClientboundDaoGuidanceNoticePayload::kind,
                        ByteBufCodecs.STRING_UTF8, ClientboundDaoGuidanceNoticePayload::id,
                        ByteBufCodecs.STRING_UTF8, ClientboundDaoGuidanceNoticePayload::nextId,
                        ClientboundDaoGuidanceNoticePayload::new
                );

        public ClientboundDaoGuidanceNoticePayload {
            kind = safe(kind, 32);
            id = safe(id, 96);
            nextId = safe(nextId, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundTrackDaoGuidancePayload(String chapterId) implements CustomPacketPayload {
        public static final Type<ServerboundTrackDaoGuidancePayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "track_dao_guidance"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundTrackDaoGuidancePayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ServerboundTrackDaoGuidancePayload::chapterId,
                        ServerboundTrackDaoGuidancePayload::new
                );

        public ServerboundTrackDaoGuidancePayload {
            chapterId = safe(chapterId, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundDaoGuidanceActionPayload(String action) implements CustomPacketPayload {
        public static final Type<ServerboundDaoGuidanceActionPayload> TYPE =
                new Type<>(new ResourceLocation("immortal_cultivation_mod", "dao_guidance_action"));
        public static final StreamCodec<FriendlyByteBuf, ServerboundDaoGuidanceActionPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ServerboundDaoGuidanceActionPayload::action,
                        ServerboundDaoGuidanceActionPayload::new
                );

        public ServerboundDaoGuidanceActionPayload {
            action = safe(action, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The sequence is: the tracked chapter, the chapter count, then for each chapter its id, two
     * booleans and two counters, then the dimension and its two ints. readSync must read exactly
     * this sequence, because any change on one side shifts every later field on the other.
     */
    private static void writeSync(
            FriendlyByteBuf buffer,
            ClientboundDaoGuidanceSyncPayload payload
    ) {
        buffer.m_130072_(payload.trackedChapter(), 64);
        buffer.m_130130_(payload.chapters().size());
        for (ChapterState chapter : payload.chapters()) {
            buffer.m_130072_(chapter.id(), 64);
            buffer.writeBoolean(chapter.discovered());
            buffer.writeBoolean(chapter.complete());
            buffer.m_130130_(chapter.objectiveIndex());
            buffer.m_130130_(chapter.progress());
        }
        buffer.m_130072_(payload.caveTargetDimension(), 128);
        buffer.writeInt(payload.caveTargetX());
        buffer.writeInt(payload.caveTargetZ());
    }

    private static ClientboundDaoGuidanceSyncPayload readSync(FriendlyByteBuf buffer) {
        String tracked = buffer.m_130136_(64);
        // The count from the wire is clamped to 0..MAX_CHAPTERS before it sizes the list, so a
        // negative count reads no chapters and a count of 1000 reads 64.
        int count = Math.min(MAX_CHAPTERS, Math.max(0, buffer.m_130242_()));
        List<ChapterState> chapters = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Java evaluates these arguments left to right, so the reads follow the id,
            // discovered, complete, objectiveIndex, progress order that writeSync uses.
            chapters.add(new ChapterState(
                    buffer.m_130136_(64),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.m_130242_(),
                    buffer.m_130242_()
            ));
        }
        // Building the result through the constructor applies the trimming, the chapter cap and
        // the coordinate reset again to the decoded values.
        return new ClientboundDaoGuidanceSyncPayload(
                tracked,
                chapters,
                buffer.m_130136_(128),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    /**
     * Returns "" for null or whitespace-only input, returns the value unchanged when it fits, and
     * otherwise returns its first maximum chars: safe("abcdef", 4) gives "abcd".
     */
    private static String safe(String value, int maximum) {
        if (value == null || value.isBlank()) return "";
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    @Mod.EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = Mod.EventBusSubscriber.Bus.MOD
    )
    public static final class DaoGuidancePayloadsHandler {
        private DaoGuidancePayloadsHandler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(
                    ClientboundDaoGuidanceSyncPayload.TYPE,
                    ClientboundDaoGuidanceSyncPayload.STREAM_CODEC,
                    DaoGuidancePayloadsHandler::handleSync
            );
            registrar.playToClient(
                    ClientboundDaoGuidanceNoticePayload.TYPE,
                    ClientboundDaoGuidanceNoticePayload.STREAM_CODEC,
                    DaoGuidancePayloadsHandler::handleNotice
            );
            registrar.playToServer(
                    ServerboundTrackDaoGuidancePayload.TYPE,
                    ServerboundTrackDaoGuidancePayload.STREAM_CODEC,
                    DaoGuidancePayloadsHandler::handleTrack
            );
            registrar.playToServer(
                    ServerboundDaoGuidanceActionPayload.TYPE,
                    ServerboundDaoGuidanceActionPayload.STREAM_CODEC,
                    DaoGuidancePayloadsHandler::handleAction
            );
        }

        private static void handleSync(
                ClientboundDaoGuidanceSyncPayload payload,
                IPayloadContext context
        ) {
            // On a non-client distribution the handler does nothing, so the client-only
            // DaoGuidanceClient is not called there. On a client the update goes to enqueueWork
            // instead of being applied inside the callback.
            if (FMLEnvironment.dist.isClient()) {
                context.enqueueWork(() -> DaoGuidanceClient.accept(payload));
            }
        }

        private static void handleNotice(
                ClientboundDaoGuidanceNoticePayload payload,
                IPayloadContext context
        ) {
            if (FMLEnvironment.dist.isClient()) {
                context.enqueueWork(() -> DaoGuidanceClient.notice(payload));
            }
        }

        private static void handleTrack(
                ServerboundTrackDaoGuidancePayload payload,
                IPayloadContext context
        ) {
            context.enqueueWork(() -> {
                // The sender check runs inside the queued work, and a sender that is not a
                // ServerPlayer is ignored.
                if (context.player() instanceof ServerPlayer player) {
                    DaoGuidanceSystem.track(player, payload.chapterId());
                }
            });
        }

        private static void handleAction(
                ServerboundDaoGuidanceActionPayload payload,
                IPayloadContext context
        ) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)) return;
                // Reading actions are only acknowledged and never reach the recording rules below.
                if (DaoGuidanceExpansion.isReading(payload.action())) {
                    DaoGuidanceSystem.acknowledge(player, payload.action());
                    return;
                }
                // Only three other names are recorded. open_stats is always recorded, equip_spell
                // only when the player knows at least one spell, and open_flag_gui only while
                // f_36096_ is a CenterFuelMenu. equip_spell with an empty knownSpells list, or any
                // unknown name, is dropped silently.
                if ("open_stats".equals(payload.action())
                        || ("equip_spell".equals(payload.action())
                                && !ModAttachments.getData(player).knownSpells().isEmpty())
                        || ("open_flag_gui".equals(payload.action())
                                && player.f_36096_ instanceof CenterFuelMenu)) {
                    DaoGuidanceSystem.record(player, payload.action());
                }
            });
        }
    }
}
