/*
 * Declares the mod's general payloads with their codecs, registers them on the mod bus, and keeps
 * the server state that decides which client replies are accepted. Server helpers first record
 * what they offer (a learning session with a random token, an offered spell or method, a sanitized
 * enlightenment roll, or a pending golden-core flag) and then send a clientbound payload; the
 * matching serverbound handler acts only when the reply matches that record, and mostly consumes
 * it. Clientbound payloads all go to ClientPayloadHandlers on the client. Spell cooldowns live in
 * persistent data as game-time deadlines that castSpell checks.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.JindanTribulation;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.forgecompat.ByteBufCodecs;
import com.example.immortal_cultivation_mod.forgecompat.ComponentSerialization;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ClothSheathItem;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.RestrictionInsightItem;
import com.example.immortal_cultivation_mod.item.SwordCaseItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenpanItem;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.UndeadControl;
import com.example.immortal_cultivation_mod.system.OuterSystemManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The mod's general payloads: learning sessions, screens the server opens, data sync, the debug
 * eye, spell cooldowns and the golden-core flight and tribulation effects.
 */
public final class ModPayloads {
    private static final String NAMESPACE = "immortal_cultivation_mod";
    /**
     * Persistent-data flag holding the player's debug-eye choice; it only counts while
     * mayUseDebugEye still holds, as isDebugEyeEnabled checks both.
     */
    private static final String DEBUG_EYE_TAG = "ImmortalCultivationDebugEye";
    /**
     * Permission level handed to the player's permission check in mayUseDebugEye.
     */
    private static final int DEBUG_EYE_PERMISSION = 2;
    /**
     * Points per realm for stele learning: a spell whose required level has realm index 3 needs
     * 5000 * 3 = 15000 points to learn.
     */
    private static final int BASE_LEARNING_POINTS = 5000;
    /**
     * Upper bound on the length of any decoded string or int list, checked before the list is
     * allocated; a packet announcing 5000 entries fails with an IllegalArgumentException instead
     * of reserving 5000 slots.
     */
    private static final int MAX_LIST = 4096;
    /**
     * Set by openJindanBreakthrough and cleared by completeJindanChallenge, so each opened
     * challenge accepts at most one result.
     */
    private static final String PENDING_JINDAN_TAG = "ImmortalCultivationPendingJindanBreakthrough";
    /**
     * Compared with equals against the attachment's cultivation level, so only this exact string
     * opens the golden-core challenge.
     */
    private static final String HALF_STEP_JINDAN = "半步金丹";
    /**
     * The level a successful core formation sets, also passed to the ring's success hook as the
     * new level.
     */
    private static final String JINDAN_LEVEL = "金丹前期";

    /** One open learning game per player, tied to the token its screen must send back. */
    private record LearningSession(long token, String learningType, String targetId, int requiredPoints) {}

    /**
     * Keyed by player UUID; a player holds at most one session, because beginLearning refuses a
     * second one, and cancelLearning, completeLearning and onLogout remove it.
     */
    private static final Map<UUID, LearningSession> LEARNING = new ConcurrentHashMap<>();
    /** Techniques the server offered through a learning screen; only those may be learned or activated. */
    private static final Map<UUID, String> OFFERED_SPELL = new ConcurrentHashMap<>();
    /**
     * The last method offered per player; a newer offer replaces the older one, and activateMethod
     * removes it when it checks an unpractised method.
     */
    private static final Map<UUID, String> OFFERED_METHOD = new ConcurrentHashMap<>();
    /**
     * Holds the sanitized payload exactly as it was sent, so completeEnlightenment can compare the
     * client's echo field by field against what the screen showed.
     */
    private static final Map<UUID, ClientboundOpenEnlightenmentPayload> OFFERED_ENLIGHTENMENT = new ConcurrentHashMap<>();

    private ModPayloads() {}

    /**
     * Builds a payload type from the mod namespace and the given path, so "spell_cooldown" becomes
     * the id immortal_cultivation_mod:spell_cooldown; each payload below uses its own path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation(NAMESPACE, path));
    }

    /**
     * Writes the count first and then each string with a 256-character limit; readStrings reads in
     * the same order with the same limit, so the two must change together.
     */
    private static void writeStrings(FriendlyByteBuf buf, List<String> values) {
        buf.m_130130_(values.size());
        values.forEach(value -> buf.m_130072_(value, 256));
    }

    private static List<String> readStrings(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // A negative or oversized count ends decoding with an exception before any allocation, so
        // a malformed list never reserves memory.
        if (size < 0 || size > MAX_LIST) throw new IllegalArgumentException("List too large");
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(buf.m_130136_(256));
        return values;
    }

    /**
     * Same layout as writeStrings, with ints: the count, then each value, read back in that order
     * by readInts.
     */
    private static void writeInts(FriendlyByteBuf buf, List<Integer> values) {
        buf.m_130130_(values.size());
        values.forEach(buf::m_130130_);
    }

    private static List<Integer> readInts(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // The same MAX_LIST bound as readStrings, applied before the list is created.
        if (size < 0 || size > MAX_LIST) throw new IllegalArgumentException("List too large");
        List<Integer> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(buf.m_130242_());
        return values;
    }

    // ---- clientbound ----

    public record ClientboundSyncPlayerDataPayload(CompoundTag data, boolean livingCorpse, float shieldAmount)
            implements CustomPacketPayload {
        public static final Type<ClientboundSyncPlayerDataPayload> TYPE = payloadType("sync_player_data");
        /**
         * Field order is the data tag, the living-corpse flag, then the shield amount; the reader
         * below takes them in the same order, so adding a field means changing both lambdas.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundSyncPlayerDataPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130079_(payload.data());
                    buf.writeBoolean(payload.livingCorpse());
                    buf.writeFloat(payload.shieldAmount());
                },
                buf -> new ClientboundSyncPlayerDataPayload(buf.m_130260_(), buf.readBoolean(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tells every client whether a player is meditating or preparing a spell, for their poses. */
    public record ClientboundPlayerStatePayload(UUID playerId, boolean meditating, boolean casting) implements CustomPacketPayload {
        public static final Type<ClientboundPlayerStatePayload> TYPE = payloadType("player_state");
        /**
         * The player's UUID is written before both flags so each receiving client knows whose pose
         * to change.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundPlayerStatePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130077_(payload.playerId());
                    buf.writeBoolean(payload.meditating());
                    buf.writeBoolean(payload.casting());
                },
                buf -> new ClientboundPlayerStatePayload(buf.m_130259_(), buf.readBoolean(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries the effective state that isDebugEyeEnabled computes, not the raw stored flag.
     */
    public record ClientboundDebugEyeStatePayload(boolean enabled) implements CustomPacketPayload {
        public static final Type<ClientboundDebugEyeStatePayload> TYPE = payloadType("debug_eye_state");
        public static final StreamCodec<FriendlyByteBuf, ClientboundDebugEyeStatePayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, ClientboundDebugEyeStatePayload::enabled,
                        ClientboundDebugEyeStatePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent by prepareSpell when finishSpellPreparation refuses a release, so the client drops its
     * own preparation; it carries no fields.
     */
    public record ClientboundInterruptSpellPreparationPayload() implements CustomPacketPayload {
        public static final Type<ClientboundInterruptSpellPreparationPayload> TYPE = payloadType("interrupt_spell_preparation");
        public static final StreamCodec<FriendlyByteBuf, ClientboundInterruptSpellPreparationPayload> STREAM_CODEC =
                StreamCodec.unit(new ClientboundInterruptSpellPreparationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundJindanTribulationPayload(int event, int duration, float intensity) implements CustomPacketPayload {
        public static final Type<ClientboundJindanTribulationPayload> TYPE = payloadType("jindan_tribulation");
        /**
         * The composite codec writes event, duration and intensity in the listed order and
         * rebuilds the record through its constructor from the values read back.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundJindanTribulationPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ClientboundJindanTribulationPayload::event,
                ByteBufCodecs.VAR_INT, ClientboundJindanTribulationPayload::duration,
                ByteBufCodecs.FLOAT, ClientboundJindanTribulationPayload::intensity,
                ClientboundJindanTribulationPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundOpenWantedOrderPayload(String skinId, String wantedName, String realm, String rewardKey,
                                                    int rewardCount) implements CustomPacketPayload {
        public static final Type<ClientboundOpenWantedOrderPayload> TYPE = payloadType("open_wanted_order");
        /**
         * Each string uses the same length limit on both sides (128, 128, 64, 256); raising a
         * limit in the writer alone would make the reader reject strings the writer now allows.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenWantedOrderPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130072_(payload.skinId(), 128);
                    buf.m_130072_(payload.wantedName(), 128);
                    buf.m_130072_(payload.realm(), 64);
                    buf.m_130072_(payload.rewardKey(), 256);
                    buf.m_130130_(payload.rewardCount());
                },
                buf -> new ClientboundOpenWantedOrderPayload(buf.m_130136_(128), buf.m_130136_(128), buf.m_130136_(64),
                        buf.m_130136_(256), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundProtectivePendantActivationPayload() implements CustomPacketPayload {
        public static final Type<ClientboundProtectivePendantActivationPayload> TYPE = payloadType("protective_pendant_activation");
        public static final StreamCodec<FriendlyByteBuf, ClientboundProtectivePendantActivationPayload> STREAM_CODEC =
                StreamCodec.unit(new ClientboundProtectivePendantActivationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundRingDialoguePayload(Component message, boolean elder, int durationTicks) implements CustomPacketPayload {
        public static final Type<ClientboundRingDialoguePayload> TYPE = payloadType("ring_dialogue");
        /**
         * The message is encoded with ComponentSerialization's codec, followed by the elder flag
         * and the display duration in ticks; the reader takes them in that order.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundRingDialoguePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    ComponentSerialization.STREAM_CODEC.encode(buf, payload.message());
                    buf.writeBoolean(payload.elder());
                    buf.m_130130_(payload.durationTicks());
                },
                buf -> new ClientboundRingDialoguePayload(ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readBoolean(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundSpellCooldownPayload(String spellId, int ticks) implements CustomPacketPayload {
        public static final Type<ClientboundSpellCooldownPayload> TYPE = payloadType("spell_cooldown");
        /**
         * The id is capped at 128 characters; ticks is the time left, which reduceAttackCooldowns
         * can send as 0 when a cooldown is cut to nothing.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundSpellCooldownPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), ClientboundSpellCooldownPayload::spellId,
                ByteBufCodecs.VAR_INT, ClientboundSpellCooldownPayload::ticks,
                ClientboundSpellCooldownPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A size x size grid of yin and qi readings, step blocks apart, centred on (centerX, centerZ). */
    public record ClientboundYinYangCompassPayload(int centerX, int centerZ, int step, int size, List<Integer> yinValues,
                                                   List<Integer> qiValues) implements CustomPacketPayload {
        public static final Type<ClientboundYinYangCompassPayload> TYPE = payloadType("yin_yang_compass");
        /**
         * Origin as fixed ints, then step and size, then both value lists through writeInts; since
         * readInts accepts at most 4096 entries, a 64 by 64 grid is the largest that decodes, and
         * 65 by 65 would need 4225 readings and fail.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundYinYangCompassPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeInt(payload.centerX());
                    buf.writeInt(payload.centerZ());
                    buf.m_130130_(payload.step());
                    buf.m_130130_(payload.size());
                    writeInts(buf, payload.yinValues());
                    writeInts(buf, payload.qiValues());
                },
                buf -> new ClientboundYinYangCompassPayload(buf.readInt(), buf.readInt(), buf.m_130242_(), buf.m_130242_(),
                        readInts(buf), readInts(buf)));

        /**
         * Copies both lists so the record keeps lists its caller cannot change afterwards;
         * List.copyOf also throws on null elements.
         */
        public ClientboundYinYangCompassPayload {
            yinValues = List.copyOf(yinValues);
            qiValues = List.copyOf(qiValues);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** kind: "spell" opens the scroll learning screen, "method" the method screen. */
    public record ClientboundOpenTechniquePayload(String kind, String techniqueId) implements CustomPacketPayload {
        public static final Type<ClientboundOpenTechniquePayload> TYPE = payloadType("open_technique");
        /**
         * kind is capped at 16 characters, which covers "spell" and "method"; the id at 128.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenTechniquePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), ClientboundOpenTechniquePayload::kind,
                ByteBufCodecs.stringUtf8(128), ClientboundOpenTechniquePayload::techniqueId,
                ClientboundOpenTechniquePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the stele spell editor for the stele at stelePos, showing the spell it holds. */
    public record ClientboundOpenSteleEditorPayload(BlockPos stelePos, String spellId) implements CustomPacketPayload {
        public static final Type<ClientboundOpenSteleEditorPayload> TYPE = payloadType("open_stele_editor");
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenSteleEditorPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130064_(payload.stelePos());
                    buf.m_130072_(payload.spellId(), 128);
                },
                buf -> new ClientboundOpenSteleEditorPayload(buf.m_130135_(), buf.m_130136_(128)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** game: "trajectory" opens the lingqi trajectory puzzle, "match" the matching game. */
    public record ClientboundOpenLearningGamePayload(String game, String learningType, String targetId, int requiredPoints,
                                                     float difficulty, float talent, boolean assisted, long token)
            implements CustomPacketPayload {
        public static final Type<ClientboundOpenLearningGamePayload> TYPE = payloadType("open_learning_game");
        /**
         * The token is sent as a full long and must come back unchanged in a cancel or complete
         * payload; the server ignores any reply whose token differs from the stored session.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenLearningGamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130072_(payload.game(), 16);
                    buf.m_130072_(payload.learningType(), 32);
                    buf.m_130072_(payload.targetId(), 128);
                    buf.m_130130_(payload.requiredPoints());
                    buf.writeFloat(payload.difficulty());
                    buf.writeFloat(payload.talent());
                    buf.writeBoolean(payload.assisted());
                    buf.writeLong(payload.token());
                },
                buf -> new ClientboundOpenLearningGamePayload(buf.m_130136_(16), buf.m_130136_(32), buf.m_130136_(128),
                        buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClientboundOpenEnlightenmentPayload(List<String> roots, String grade, String bodyType)
            implements CustomPacketPayload {
        public static final Type<ClientboundOpenEnlightenmentPayload> TYPE = payloadType("open_enlightenment");
        /**
         * The roots list comes first through writeStrings, then grade and body type, each capped
         * at 64 characters.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenEnlightenmentPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    writeStrings(buf, payload.roots());
                    buf.m_130072_(payload.grade(), 64);
                    buf.m_130072_(payload.bodyType(), 64);
                },
                buf -> new ClientboundOpenEnlightenmentPayload(readStrings(buf), buf.m_130136_(64), buf.m_130136_(64)));

        /**
         * Copies the roots so the payload stored in OFFERED_ENLIGHTENMENT stays the same between
         * sending and the later comparison.
         */
        public ClientboundOpenEnlightenmentPayload {
            roots = List.copyOf(roots);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * assisted is whatever the caller of openJindanBreakthrough passes; the server does not read
     * it back.
     */
    public record ClientboundOpenJindanBreakthroughPayload(boolean assisted) implements CustomPacketPayload {
        public static final Type<ClientboundOpenJindanBreakthroughPayload> TYPE = payloadType("open_jindan_breakthrough");
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenJindanBreakthroughPayload> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, ClientboundOpenJindanBreakthroughPayload::assisted,
                        ClientboundOpenJindanBreakthroughPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** kind 0: selected speed and layers changed; 1: dive start; 2: dive impact; 3: control state. */
    public record ClientboundJindanFlightPayload(int kind, float value, int layers, boolean flag) implements CustomPacketPayload {
        public static final Type<ClientboundJindanFlightPayload> TYPE = payloadType("jindan_flight");
        /**
         * See syncJindanFlightSpeed, syncJindanFlightDive and syncJindanFlightControlState for how
         * each kind fills value, layers and flag.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundJindanFlightPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ClientboundJindanFlightPayload::kind,
                ByteBufCodecs.FLOAT, ClientboundJindanFlightPayload::value,
                ByteBufCodecs.VAR_INT, ClientboundJindanFlightPayload::layers,
                ByteBufCodecs.BOOL, ClientboundJindanFlightPayload::flag,
                ClientboundJindanFlightPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Which stat page of the debug stat editor to show for which entity. */
    public record ClientboundOpenDebugStatEditorPayload(int entityId, int page, CompoundTag stats) implements CustomPacketPayload {
        public static final Type<ClientboundOpenDebugStatEditorPayload> TYPE = payloadType("open_debug_stat_editor");
        /**
         * stats is the target's saved attachment data plus Health and MaxHealth, as
         * openDebugStatEditor builds it; the entity id names the target.
         */
        public static final StreamCodec<FriendlyByteBuf, ClientboundOpenDebugStatEditorPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130130_(payload.entityId());
                    buf.m_130130_(payload.page());
                    buf.m_130079_(payload.stats());
                },
                buf -> new ClientboundOpenDebugStatEditorPayload(buf.m_130242_(), buf.m_130242_(), buf.m_130260_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- serverbound ----

    public record ServerboundActivateMethodPayload(String methodId) implements CustomPacketPayload {
        public static final Type<ServerboundActivateMethodPayload> TYPE = payloadType("activate_method");
        /**
         * Handled by activateMethod, which accepts the id only for a method already practised or
         * the one last offered.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundActivateMethodPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), ServerboundActivateMethodPayload::methodId, ServerboundActivateMethodPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundCancelLearningGamePayload(long token) implements CustomPacketPayload {
        public static final Type<ServerboundCancelLearningGamePayload> TYPE = payloadType("cancel_learning_game");
        /**
         * Only the token is sent; cancelLearning ends the session only when it equals the stored
         * one.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCancelLearningGamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeLong(payload.token()),
                buf -> new ServerboundCancelLearningGamePayload(buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundCompleteEnlightenmentPayload(List<String> roots, String grade, String bodyType, String gender)
            implements CustomPacketPayload {
        public static final Type<ServerboundCompleteEnlightenmentPayload> TYPE = payloadType("complete_enlightenment");
        /**
         * Echoes the offered roll plus the chosen gender; completeEnlightenment sanitizes the
         * echo, compares it with the stored offer and ignores it on any difference.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCompleteEnlightenmentPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    writeStrings(buf, payload.roots());
                    buf.m_130072_(payload.grade(), 64);
                    buf.m_130072_(payload.bodyType(), 64);
                    buf.m_130072_(payload.gender(), 32);
                },
                buf -> new ServerboundCompleteEnlightenmentPayload(readStrings(buf), buf.m_130136_(64), buf.m_130136_(64),
                        buf.m_130136_(32)));

        public ServerboundCompleteEnlightenmentPayload {
            roots = List.copyOf(roots);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** qualityScale is 1.0 to 1.75 on success and -1 on failure. */
    public record ServerboundCompleteJindanChallengePayload(float qualityScale, int reserved1, int reserved2)
            implements CustomPacketPayload {
        public static final Type<ServerboundCompleteJindanChallengePayload> TYPE = payloadType("complete_jindan_challenge");
        /**
         * Handled by completeJindanChallenge: a non-finite scale or one below 1.0, such as the -1
         * failure value, counts as a failed formation.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCompleteJindanChallengePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, ServerboundCompleteJindanChallengePayload::qualityScale,
                ByteBufCodecs.VAR_INT, ServerboundCompleteJindanChallengePayload::reserved1,
                ByteBufCodecs.VAR_INT, ServerboundCompleteJindanChallengePayload::reserved2,
                ServerboundCompleteJindanChallengePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundCompleteLearningGamePayload(long token, int points) implements CustomPacketPayload {
        public static final Type<ServerboundCompleteLearningGamePayload> TYPE = payloadType("complete_learning_game");
        /**
         * points is compared with the session's requiredPoints; reaching the goal exactly is
         * enough to pass.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundCompleteLearningGamePayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.token());
                    buf.m_130130_(payload.points());
                },
                buf -> new ServerboundCompleteLearningGamePayload(buf.readLong(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundLearnSpellPayload(String spellId) implements CustomPacketPayload {
        public static final Type<ServerboundLearnSpellPayload> TYPE = payloadType("learn_spell");
        /**
         * Handled by learnOfferedSpell, which accepts only the spell last offered by
         * openScrollLearning.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundLearnSpellPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), ServerboundLearnSpellPayload::spellId, ServerboundLearnSpellPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundNpcActionPayload(int entityId, String action, int index) implements CustomPacketPayload {
        public static final Type<ServerboundNpcActionPayload> TYPE = payloadType("npc_action");
        /**
         * The index goes as a fixed four-byte int read back with readInt; NpcProfile.handleAction
         * interprets the entity id, action and index.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundNpcActionPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130130_(payload.entityId());
                    buf.m_130072_(payload.action(), 64);
                    buf.writeInt(payload.index());
                },
                buf -> new ServerboundNpcActionPayload(buf.m_130242_(), buf.m_130136_(64), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundSetSteleSpellPayload(BlockPos stelePos, String spellId) implements CustomPacketPayload {
        public static final Type<ServerboundSetSteleSpellPayload> TYPE = payloadType("set_stele_spell");
        /**
         * Handled by setSteleSpell, which checks the debug eye, the spell id and the player's
         * distance to the block before changing anything.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundSetSteleSpellPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130064_(payload.stelePos());
                    buf.m_130072_(payload.spellId(), 128);
                },
                buf -> new ServerboundSetSteleSpellPayload(buf.m_130135_(), buf.m_130136_(128)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundToggleDebugEyePayload() implements CustomPacketPayload {
        public static final Type<ServerboundToggleDebugEyePayload> TYPE = payloadType("toggle_debug_eye");
        /**
         * No fields: the server flips its own stored flag, so the client never states which state
         * it wants.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundToggleDebugEyePayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundToggleDebugEyePayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundToggleMeditationPayload() implements CustomPacketPayload {
        public static final Type<ServerboundToggleMeditationPayload> TYPE = payloadType("toggle_meditation");
        /**
         * No fields: the handler reads the server's meditating state and sets the opposite.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundToggleMeditationPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundToggleMeditationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ServerboundInjectQiPayload() implements CustomPacketPayload {
        public static final Type<ServerboundInjectQiPayload> TYPE = payloadType("inject_qi");
        /**
         * No fields: QiInfusedWeapon.inject receives only the sending player.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundInjectQiPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundInjectQiPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The key that tears a rift into the cosmic void (or back out of it). */
    public record ServerboundOpenCosmicVoidPortalPayload() implements CustomPacketPayload {
        public static final Type<ServerboundOpenCosmicVoidPortalPayload> TYPE = payloadType("open_cosmic_void_portal");
        /**
         * No fields; CosmicVoidPortalEntity.openFor receives only the sending player.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundOpenCosmicVoidPortalPayload> STREAM_CODEC =
                StreamCodec.unit(new ServerboundOpenCosmicVoidPortalPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The client settings the server acts on that have no combat payload of their own. */
    public record ServerboundClientSettingsPayload(boolean autoChannelWeaponQi, boolean jindanCreativeFlight,
                                                   boolean showQiUseParticles, boolean droughtZombieDomain,
                                                   boolean formationPlateQiFirst) implements CustomPacketPayload {
        public static final Type<ServerboundClientSettingsPayload> TYPE = payloadType("client_settings");
        /**
         * Five booleans in a fixed order; applyClientSettings hands each to its own system every
         * time the payload arrives.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundClientSettingsPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ServerboundClientSettingsPayload::autoChannelWeaponQi,
                ByteBufCodecs.BOOL, ServerboundClientSettingsPayload::jindanCreativeFlight,
                ByteBufCodecs.BOOL, ServerboundClientSettingsPayload::showQiUseParticles,
                ByteBufCodecs.BOOL, ServerboundClientSettingsPayload::droughtZombieDomain,
                ByteBufCodecs.BOOL, ServerboundClientSettingsPayload::formationPlateQiFirst,
                ServerboundClientSettingsPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The back weapon key: swaps the main hand with a cloth sheath, or cycles the sword case; while
     * sneaking it releases or recalls the case's flying swords.
     */
    public record ServerboundBackWeaponPayload(boolean releaseAll) implements CustomPacketPayload {
        public static final Type<ServerboundBackWeaponPayload> TYPE = payloadType("back_weapon");
        /**
         * releaseAll matters only when a sword case is equipped; with a cloth sheath the
         * registered handler does not pass it on.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundBackWeaponPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ServerboundBackWeaponPayload::releaseAll, ServerboundBackWeaponPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Mouse-wheel steps that change the golden core flight speed. */
    public record ServerboundJindanFlightSpeedPayload(int steps) implements CustomPacketPayload {
        public static final Type<ServerboundJindanFlightSpeedPayload> TYPE = payloadType("jindan_flight_speed");
        /**
         * The raw step count goes to JindanCreativeFlight.adjustSpeed unchanged.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundJindanFlightSpeedPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ServerboundJindanFlightSpeedPayload::steps, ServerboundJindanFlightSpeedPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Begins (begin = true) or releases the preparation of a spell that needs charging. */
    public record ServerboundSpellPreparationPayload(String spellId, boolean begin, float chargeScale)
            implements CustomPacketPayload {
        public static final Type<ServerboundSpellPreparationPayload> TYPE = payloadType("spell_preparation");
        /**
         * chargeScale is used only on a release (begin false), where it goes to
         * finishSpellPreparation and then scales the cast.
         */
        public static final StreamCodec<FriendlyByteBuf, ServerboundSpellPreparationPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), ServerboundSpellPreparationPayload::spellId,
                ByteBufCodecs.BOOL, ServerboundSpellPreparationPayload::begin,
                ByteBufCodecs.FLOAT, ServerboundSpellPreparationPayload::chargeScale,
                ServerboundSpellPreparationPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- server helpers ----

    public static boolean isDebugEyeEnabled(ServerPlayer player) {
        // The stored flag alone is not enough: a player who loses the permission and leaves
        // creative mode reads as disabled even while the flag is still true.
        return player.getPersistentData().m_128471_(DEBUG_EYE_TAG) && mayUseDebugEye(player);
    }

    /** Operators and creative-mode players may open the debug eye. */
    private static boolean mayUseDebugEye(ServerPlayer player) {
        return player.m_20310_(DEBUG_EYE_PERMISSION) || player.m_7500_();
    }

    public static void syncDebugEyeState(ServerPlayer player) {
        // Sends the effective state from isDebugEyeEnabled, so a player without access sees the
        // eye as off.
        PacketDistributor.sendToPlayer(player, new ClientboundDebugEyeStatePayload(isDebugEyeEnabled(player)));
    }

    /** Shows the debug stat editor page (0 to 6) for target, with the target's current values; the caller checks access. */
    public static void openDebugStatEditor(ServerPlayer viewer, ServerPlayer target, int page) {
        // Starts from the target's saved attachment data, then adds current and maximum health,
        // which are read from the entity rather than from that data.
        CompoundTag stats = ModAttachments.getData(target).save();
        stats.m_128350_("Health", target.m_21223_());
        stats.m_128350_("MaxHealth", target.m_21233_());
        PacketDistributor.sendToPlayer(viewer, new ClientboundOpenDebugStatEditorPayload(target.m_19879_(), page, stats));
    }

    /** Opens the stele spell editor; its choice is accepted only while the debug eye is on. */
    public static void openSteleEditor(ServerPlayer player, BlockPos stelePos, String spellId) {
        // Only sends the screen; the chosen spell comes back as ServerboundSetSteleSpellPayload
        // and is checked in setSteleSpell.
        PacketDistributor.sendToPlayer(player, new ClientboundOpenSteleEditorPayload(stelePos, spellId));
    }

    /** Starts the qi-trajectory game for the stele's spell; false while another game is open. */
    public static boolean beginDunwuSteleLearning(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        // An unknown spell id starts nothing and reports false, the same answer as a busy player
        // gets.
        if (spell == null) return false;
        // A realm index below 1 counts as 1, so the difficulty is at least 1 and the goal at least
        // 5000; index 2 gives difficulty 2 and 10000 points.
        int realm = Math.max(1, CultivationLevels.getRealmIndex(spell.requiredLevel()));
        return beginLearning(player, "trajectory", "spell", spellId, BASE_LEARNING_POINTS * realm, realm);
    }

    /** Starts the matching game that turns a restriction insight into a hint. */
    public static boolean beginRestrictionInsightLearning(ServerPlayer player) {
        // Uses the item's fixed goal and difficulty 1; learningType is "restriction_insight",
        // which completeLearning switches on.
        return beginLearning(player, "match", "restriction_insight", "restriction_insight",
                RestrictionInsightItem.LEARNING_GOAL, 1);
    }

    private static boolean beginLearning(ServerPlayer player, String game, String learningType, String targetId,
                                         int requiredPoints, int difficulty) {
        // One game at a time: a request while a session is open returns false and leaves that
        // session untouched.
        if (LEARNING.containsKey(player.m_20148_())) return false;
        // A random long from the player's random source identifies this session; replies carrying
        // another token, such as one from an older screen, are ignored.
        long token = player.m_217043_().m_188505_();
        // The session is recorded before the screen is sent, so any reply the screen sends finds
        // its session already stored.
        LEARNING.put(player.m_20148_(), new LearningSession(token, learningType, targetId, requiredPoints));
        // assisted is false for every game started here; talent comes from the player's
        // spirit-root count.
        PacketDistributor.sendToPlayer(player, new ClientboundOpenLearningGamePayload(game, learningType, targetId,
                requiredPoints, difficulty, talent(ModAttachments.getData(player)), false, token));
        MysteriousRingItem.onLearningStarted(player);
        return true;
    }

    /** Drops the player's open learning game and offers when they leave. */
    public static void onLogout(ServerPlayer player) {
        // Removes every per-player entry; without it a leftover session would make beginLearning
        // refuse the returning player, and an old offer would stay acceptable.
        UUID id = player.m_20148_();
        LEARNING.remove(id);
        OFFERED_SPELL.remove(id);
        OFFERED_METHOD.remove(id);
        OFFERED_ENLIGHTENMENT.remove(id);
    }

    /** Fewer spirit roots learn faster: one root 1.0, each further root 0.2 less, none 0.1. */
    private static float talent(ModAttachments.CultivationData data) {
        // Worked values: two roots give 1.2 - 0.4 = 0.8, five give 0.2, and six or more stay at
        // the 0.2 floor because 1.2 - 1.2 = 0 is raised to 0.2.
        int roots = data.spiritRoots().size();
        return roots == 0 ? 0.1F : Math.max(0.2F, 1.2F - 0.2F * roots);
    }

    /** Offers a spell scroll's spell; the screen's learn button may then learn it. */
    public static void openScrollLearning(ServerPlayer player, String spellId) {
        // Replaces any earlier offered spell, so only the most recent scroll can be learned.
        OFFERED_SPELL.put(player.m_20148_(), spellId);
        PacketDistributor.sendToPlayer(player, new ClientboundOpenTechniquePayload("spell", spellId));
    }

    /** Offers a cultivation method; the screen's activate button may then switch to it. */
    public static void openMethodLearning(ServerPlayer player, String methodId) {
        // Replaces any earlier offered method, so only the most recent one can be activated
        // without prior practice.
        OFFERED_METHOD.put(player.m_20148_(), methodId);
        PacketDistributor.sendToPlayer(player, new ClientboundOpenTechniquePayload("method", methodId));
    }

    /** Shows the rolled spirit roots, grade and body type; the player accepts them and picks a gender. */
    public static void openEnlightenment(ServerPlayer player, List<String> roots, String grade, String bodyType) {
        // Sanitizes the roll before storing and sending, so the stored offer, the screen and the
        // later sanitized reply are all in the same normalized form.
        ClientboundOpenEnlightenmentPayload payload = new ClientboundOpenEnlightenmentPayload(
                SpiritRoots.sanitizeRootList(roots), SpiritRoots.sanitizeGrade(grade), BodyTypes.sanitize(bodyType));
        OFFERED_ENLIGHTENMENT.put(player.m_20148_(), payload);
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Opens the core-forming challenge for a 半步金丹 cultivator; its result is accepted once. */
    public static void openJindanBreakthrough(ServerPlayer player, boolean assisted) {
        // Any level other than exactly 半步金丹 opens nothing: no pending flag is set and no screen is
        // sent.
        if (!HALF_STEP_JINDAN.equals(ModAttachments.getData(player).cultivationLevel())) return;
        // The flag is set before the screen opens; completeJindanChallenge refuses every result
        // that arrives without it.
        player.getPersistentData().m_128379_(PENDING_JINDAN_TAG, true);
        PacketDistributor.sendToPlayer(player, new ClientboundOpenJindanBreakthroughPayload(assisted));
    }

    public static void syncJindanFlightSpeed(ServerPlayer player, float speed, int changedLayers) {
        // Kind 0: value carries the speed, layers the number of changed layers, flag is false.
        PacketDistributor.sendToPlayer(player, new ClientboundJindanFlightPayload(0, speed, changedLayers, false));
    }

    public static void syncJindanFlightDive(ServerPlayer player, boolean impact, float intensity) {
        // An impact is kind 2 with flag true, a dive start kind 1 with flag false; value carries
        // the intensity and layers is 0 for both.
        PacketDistributor.sendToPlayer(player, new ClientboundJindanFlightPayload(impact ? 2 : 1, intensity, 0, impact));
    }

    public static void syncJindanFlightControlState(ServerPlayer player, boolean active) {
        // Kind 3 carries only the flag; value and layers are zero.
        PacketDistributor.sendToPlayer(player, new ClientboundJindanFlightPayload(3, 0.0F, 0, active));
    }

    /**
     * Subscribed on the mod event bus so register runs when payload handlers are collected; the
     * class also holds the server-side handlers and the spell cooldown store.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModPayloadsHandler {
        /**
         * Key prefix in the player's persistent data; COOLDOWN_PREFIX + spellId holds the game
         * time at which that spell's cooldown ends.
         */
        private static final String COOLDOWN_PREFIX = "ImmortalCultivationSpellCooldown_";
        /** How long the beam spell marks what is around the caster, at a charge of 1. */
        private static final int BEAM_TICKS = 200;
        /** The 虚影 decoy's lifetime. */
        private static final int XUYING_TICKS = 200;
        /** How long 碎霜凌霄's frost flight and the spirit sight last. */
        private static final int FROST_FLIGHT_TICKS = 600;
        /**
         * Spirit sight effect length in ticks; 600 ticks is 30 seconds at 20 ticks a second.
         */
        private static final int SPIRIT_SIGHT_TICKS = 600;

        private ModPayloadsHandler() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Every payload is registered under version "1" with one registrar; clientbound ones
            // all share the client method, and serverbound ones wrap their action in server so it
            // runs on the queued work with the sending ServerPlayer.
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(ClientboundSyncPlayerDataPayload.TYPE, ClientboundSyncPlayerDataPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundPlayerStatePayload.TYPE, ClientboundPlayerStatePayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundDebugEyeStatePayload.TYPE, ClientboundDebugEyeStatePayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundInterruptSpellPreparationPayload.TYPE,
                    ClientboundInterruptSpellPreparationPayload.STREAM_CODEC, ModPayloadsHandler::client);
            registrar.playToClient(ClientboundJindanTribulationPayload.TYPE, ClientboundJindanTribulationPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenWantedOrderPayload.TYPE, ClientboundOpenWantedOrderPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundProtectivePendantActivationPayload.TYPE,
                    ClientboundProtectivePendantActivationPayload.STREAM_CODEC, ModPayloadsHandler::client);
            registrar.playToClient(ClientboundRingDialoguePayload.TYPE, ClientboundRingDialoguePayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundSpellCooldownPayload.TYPE, ClientboundSpellCooldownPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundYinYangCompassPayload.TYPE, ClientboundYinYangCompassPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenTechniquePayload.TYPE, ClientboundOpenTechniquePayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenLearningGamePayload.TYPE, ClientboundOpenLearningGamePayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenSteleEditorPayload.TYPE, ClientboundOpenSteleEditorPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenEnlightenmentPayload.TYPE, ClientboundOpenEnlightenmentPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenJindanBreakthroughPayload.TYPE,
                    ClientboundOpenJindanBreakthroughPayload.STREAM_CODEC, ModPayloadsHandler::client);
            registrar.playToClient(ClientboundJindanFlightPayload.TYPE, ClientboundJindanFlightPayload.STREAM_CODEC,
                    ModPayloadsHandler::client);
            registrar.playToClient(ClientboundOpenDebugStatEditorPayload.TYPE,
                    ClientboundOpenDebugStatEditorPayload.STREAM_CODEC, ModPayloadsHandler::client);

            registrar.playToServer(ServerboundActivateMethodPayload.TYPE, ServerboundActivateMethodPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> activateMethod(player, payload.methodId())));
            registrar.playToServer(ServerboundCancelLearningGamePayload.TYPE, ServerboundCancelLearningGamePayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> cancelLearning(player, payload.token())));
            registrar.playToServer(ServerboundCompleteLearningGamePayload.TYPE,
                    ServerboundCompleteLearningGamePayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> completeLearning(player, payload.token(), payload.points())));
            registrar.playToServer(ServerboundCompleteEnlightenmentPayload.TYPE,
                    ServerboundCompleteEnlightenmentPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> completeEnlightenment(player, payload)));
            registrar.playToServer(ServerboundCompleteJindanChallengePayload.TYPE,
                    ServerboundCompleteJindanChallengePayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> completeJindanChallenge(player, payload.qualityScale())));
            registrar.playToServer(ServerboundLearnSpellPayload.TYPE, ServerboundLearnSpellPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> learnOfferedSpell(player, payload.spellId())));
            registrar.playToServer(ServerboundNpcActionPayload.TYPE, ServerboundNpcActionPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> com.example.immortal_cultivation_mod.entity.NpcProfile.handleAction(player, payload.entityId(),
                            payload.action(), payload.index())));
            registrar.playToServer(ServerboundSetSteleSpellPayload.TYPE, ServerboundSetSteleSpellPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> setSteleSpell(player, payload.stelePos(), payload.spellId())));
            registrar.playToServer(ServerboundToggleDebugEyePayload.TYPE, ServerboundToggleDebugEyePayload.STREAM_CODEC,
                    (payload, context) -> server(context, ModPayloadsHandler::toggleDebugEye));
            // Toggles by reading the current meditating state on the server and asking
            // ServerEvents to set the opposite.
            registrar.playToServer(ServerboundToggleMeditationPayload.TYPE, ServerboundToggleMeditationPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> ServerEvents.setMeditating(player,
                            !ModAttachments.getData(player).isMeditating())));
            registrar.playToServer(ServerboundInjectQiPayload.TYPE, ServerboundInjectQiPayload.STREAM_CODEC,
                    (payload, context) -> server(context, QiInfusedWeapon::inject));
            registrar.playToServer(ServerboundOpenCosmicVoidPortalPayload.TYPE, ServerboundOpenCosmicVoidPortalPayload.STREAM_CODEC,
                    (payload, context) -> server(context, com.example.immortal_cultivation_mod.entity.CosmicVoidPortalEntity::openFor));
            registrar.playToServer(ServerboundClientSettingsPayload.TYPE, ServerboundClientSettingsPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> applyClientSettings(player, payload)));
            registrar.playToServer(ServerboundSpellPreparationPayload.TYPE, ServerboundSpellPreparationPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> prepareSpell(player, payload)));
            registrar.playToServer(ServerboundBackWeaponPayload.TYPE, ServerboundBackWeaponPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> {
                        // An equipped sword case takes precedence; only without one does the key
                        // swap the main hand with the cloth sheath.
                        if (SwordCaseItem.isEquipped(player)) SwordCaseItem.handleAction(player, payload.releaseAll());
                        else ClothSheathItem.swapWeapon(player);
                    }));
            registrar.playToServer(ServerboundJindanFlightSpeedPayload.TYPE, ServerboundJindanFlightSpeedPayload.STREAM_CODEC,
                    (payload, context) -> server(context, player -> JindanCreativeFlight.adjustSpeed(player, payload.steps())));
        }

        /**
         * Does nothing outside a client distribution, so a dedicated server never reaches the
         * client handler class; on a client the payload is queued and handed to
         * ClientPayloadHandlers as is.
         */
        private static void client(CustomPacketPayload payload, IPayloadContext context) {
            if (FMLEnvironment.dist.isClient()) {
                context.enqueueWork(() -> ClientPayloadHandlers.handleModPayload(payload));
            }
        }

        /**
         * Queues the action and runs it only when the context's player is a ServerPlayer; any
         * other sender is dropped without a reply.
         */
        private static void server(IPayloadContext context, java.util.function.Consumer<ServerPlayer> action) {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) action.accept(player);
            });
        }

        /**
         * Switches the active cultivation method and syncs the client. A method passes if it
         * exists, is not already active, and is either practised (has a proficiency entry) or
         * equals the offer taken out of OFFERED_METHOD.
         */
        private static void activateMethod(ServerPlayer player, String methodId) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            boolean practised = data.methodProficiencies().containsKey(methodId);
            // Evaluation order matters: an unknown id returns before the offer is touched; for an
            // unpractised method the offer is removed whether or not it matches, so a wrong id
            // spends it; a practised method never consumes an offer.
            if (CultivationMethods.get(methodId) == null
                    || !(practised || methodId.equals(OFFERED_METHOD.remove(player.m_20148_())))
                    || methodId.equals(data.activeCultivationMethod())) {
                return;
            }
            ModAttachments.CultivationData next = data.withActiveCultivationMethod(methodId);
            // A newly offered method gets proficiency 0, so later requests find it practised and
            // no longer need an offer.
            if (!practised) next = next.withAddedMethodProficiency(methodId, 0);
            ModAttachments.setData(player, next);
            // Synced only after the new data is stored, so the client receives the switched
            // method.
            ServerEvents.syncPlayerData(player);
        }

        private static void learnOfferedSpell(ServerPlayer player, String spellId) {
            String offered = OFFERED_SPELL.get(player.m_20148_());
            // Ids other than the current offer are ignored and the offer stays in place.
            if (offered == null || !offered.equals(spellId)) return;
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // An unknown or already known spell also returns with the offer kept.
            if (spell == null || data.knownSpells().contains(spellId)) return;
            // On an unmet requirement the player gets a message naming the needed level and the
            // offer is kept, so the same screen can learn the spell once the level is reached.
            if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
                player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.spell_requirement",
                        CultivationLevels.displayName(spell.requiredLevel())), true);
                return;
            }
            // The offer is consumed only here, right before learning, so each scroll offer teaches
            // one spell.
            OFFERED_SPELL.remove(player.m_20148_());
            learnSpell(player, spellId);
        }

        /**
         * Shared by scroll learning and completed stele games; a spell already known changes
         * nothing and sends no sync.
         */
        private static void learnSpell(ServerPlayer player, String spellId) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            if (data.knownSpells().contains(spellId)) return;
            // Builds a new list with the added id instead of altering the list held by the stored
            // data.
            List<String> known = new ArrayList<>(data.knownSpells());
            known.add(spellId);
            ModAttachments.setData(player, data.withKnownSpells(known));
            ServerEvents.syncPlayerData(player);
        }

        /**
         * A missing session or a token from another session leaves everything unchanged; a match
         * ends the session and counts as a failed attempt for the ring.
         */
        private static void cancelLearning(ServerPlayer player, long token) {
            LearningSession session = LEARNING.get(player.m_20148_());
            if (session != null && session.token() == token) {
                LEARNING.remove(player.m_20148_());
                MysteriousRingItem.onLearningFailed(player);
            }
        }

        private static void completeLearning(ServerPlayer player, long token, int points) {
            LearningSession session = LEARNING.get(player.m_20148_());
            if (session == null || session.token() != token) return;
            // The session ends on any reply with the right token, even a losing one, so each
            // session yields at most one result.
            LEARNING.remove(player.m_20148_());
            // Example: a stele session needing 10000 points fails with 9999 and succeeds with
            // 10000 or more.
            if (points < session.requiredPoints()) {
                MysteriousRingItem.onLearningFailed(player);
                return;
            }
            // A spell target always counts as learned (learnSpell leaves a known spell alone); a
            // restriction insight reports its own outcome; any other learning type counts as
            // failed.
            boolean learned = switch (session.learningType()) {
                case "spell" -> {
                    learnSpell(player, session.targetId());
                    yield true;
                }
                case "restriction_insight" -> RestrictionInsightItem.completeLearning(player);
                default -> false;
            };
            if (learned) {
                MysteriousRingItem.onLearningSucceeded(player);
            } else {
                MysteriousRingItem.onLearningFailed(player);
            }
        }

        /**
         * Applies the offered roll when the reply matches it, sets the gender and moves a mortal
         * to the next stage.
         */
        private static void completeEnlightenment(ServerPlayer player, ServerboundCompleteEnlightenmentPayload payload) {
            ClientboundOpenEnlightenmentPayload offered = OFFERED_ENLIGHTENMENT.get(player.m_20148_());
            // Each echoed field is sanitized the same way as the offer, then compared; any
            // mismatch returns with the offer still stored, so a corrected reply can still be
            // accepted.
            if (offered == null || !offered.roots().equals(SpiritRoots.sanitizeRootList(payload.roots()))
                    || !offered.grade().equals(SpiritRoots.sanitizeGrade(payload.grade()))
                    || !offered.bodyType().equals(BodyTypes.sanitize(payload.bodyType()))) {
                return;
            }
            // Any value other than exactly "female" becomes "male".
            String gender = "female".equals(payload.gender()) ? "female" : "male";
            // Removed only after validation, so one offer yields one accepted reply.
            OFFERED_ENLIGHTENMENT.remove(player.m_20148_());
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // The enlightened mortal enters 练气 (the guidance's initial_path: enter_lianqi comes next).
            ModAttachments.setData(player, data.withSpiritRoots(offered.roots())
                    .withSpiritRootGrade(offered.grade())
                    .withBodyType(offered.bodyType())
                    .withCultivationLevel(CultivationLevels.isMortal(data.cultivationLevel())
                            ? CultivationLevels.getNextStage(data.cultivationLevel()) : data.cultivationLevel()));
            // The gender goes into persistent data under "Gender", outside the attachment.
            player.getPersistentData().m_128359_("Gender", gender);
            // Runs after setData, so anything it reads from the attachment already has the new
            // body type.
            OuterSystemManager.onBodyTypeChanged(player);
            ServerEvents.syncPlayerData(player);
        }

        /**
         * A formed core raises 半步金丹 to 金丹前期 with a quality from the scale (1.0 to 1.75) and starts
         * the tribulation; a failed formation leaves the player where they were. The screen builds the
         * scale as 1.0 plus its pressure and rotation penalties, so 1.0 is a flawless core.
         */
        private static void completeJindanChallenge(ServerPlayer player, float qualityScale) {
            CompoundTag persistent = player.getPersistentData();
            // Requires the flag from openJindanBreakthrough and no running tribulation; otherwise
            // the reply is ignored and the flag is kept.
            if (!persistent.m_128471_(PENDING_JINDAN_TAG) || JindanTribulation.isActive(player)) return;
            // The flag is cleared before the scale is checked, so a failed or malformed result
            // also ends this attempt.
            persistent.m_128473_(PENDING_JINDAN_TAG);
            // NaN, infinities and anything below 1.0, including the -1 failure value, count as a
            // failed formation.
            if (!Float.isFinite(qualityScale) || qualityScale < 1.0F) {
                MysteriousRingItem.onBreakthroughFailure(player);
                return;
            }
            // Inverts the scale into a quality score: 1.0 gives 1.75 (jipin), 1.2 gives 1.55
            // (shangpin), 1.4 gives 1.35 (zhongpin), 1.6 gives 1.15 (xiapin); anything above 1.75
            // is clamped and scores 1.0.
            float scale = 2.75F - Math.min(1.75F, qualityScale);
            String quality = scale >= 1.6F ? "jipin" : scale >= 1.4F ? "shangpin" : scale >= 1.2F ? "zhongpin" : "xiapin";
            // Scores under 1.2, the xiapin range, also trigger the ring's poor-attempt reaction,
            // but the breakthrough still goes ahead.
            if (scale < 1.2F) MysteriousRingItem.onBreakthroughAttemptPoor(player);
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Kept before the change so the ring's success hook can name the level the player came
            // from.
            String oldLevel = data.cultivationLevel();
            // Level, progress reset to 0 and stopped meditation go in one setData.
            ModAttachments.setData(player, data.withCultivationLevel(JINDAN_LEVEL)
                    .withCultivationProgress(0L)
                    .withMeditating(false));
            // The quality is stored before the tribulation starts, and the tribulation receives
            // the same string.
            ServerEvents.setJindanQuality(player, quality);
            MysteriousRingItem.onBreakthroughSuccess(player, oldLevel, JINDAN_LEVEL);
            JindanTribulation.start(player, quality);
        }

        /**
         * Sets or clears the spell of a stele block near a debug-eye user.
         */
        private static void setSteleSpell(ServerPlayer player, BlockPos pos, String spellId) {
            String normalized = ModSpells.normalizeId(spellId);
            // Reads as: debug eye off, or a non-empty id naming no spell, or a result above 64
            // from the player's distance call to the block centre; an empty normalized id passes
            // and clears the stele.
            if (!isDebugEyeEnabled(player) || !normalized.isEmpty() && ModSpells.get(normalized) == null
                    || player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) > 64.0D) {
                return;
            }
            // Any other block entity at the position, or none, leaves the world unchanged.
            if (player.m_284548_().m_7702_(pos) instanceof com.example.immortal_cultivation_mod.block.GeoRockBlockEntity stele) {
                stele.setSteleSpellId(normalized);
            }
        }

        /**
         * Without permission the flag is forced to false and the player is told; with permission
         * it flips. Both syncs run in either case, so the client's debug-eye view always follows
         * the new state.
         */
        private static void toggleDebugEye(ServerPlayer player) {
            if (!mayUseDebugEye(player)) {
                player.getPersistentData().m_128379_(DEBUG_EYE_TAG, false);
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.debug_eye.no_permission"), true);
            } else {
                player.getPersistentData().m_128379_(DEBUG_EYE_TAG, !player.getPersistentData().m_128471_(DEBUG_EYE_TAG));
            }
            syncDebugEyeState(player);
            DebugEyeDiagnostics.sync(player);
        }

        /**
         * Applies all five settings every time the payload arrives, unchanged ones included.
         */
        private static void applyClientSettings(ServerPlayer player, ServerboundClientSettingsPayload payload) {
            QiInfusedWeapon.setAutoChannel(player, payload.autoChannelWeaponQi());
            JindanCreativeFlight.setEnabled(player, payload.jindanCreativeFlight());
            MethodQiParticleEffects.setQiUseParticlesEnabled(player, payload.showQiUseParticles());
            UndeadControl.setDroughtDomainEnabled(player, payload.droughtZombieDomain());
            ZhenpanItem.setQiFirst(player, payload.formationPlateQiFirst());
        }

        private static void prepareSpell(ServerPlayer player, ServerboundSpellPreparationPayload payload) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Gate: the spell must be known, innate, or a usable undead ability; otherwise nothing
            // happens and nothing is synced.
            if (!data.knownSpells().contains(payload.spellId()) && !ModSpells.isInnateKnown(payload.spellId(), data)
                    && !com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem.canPlayerUseAbility(player, payload.spellId())) return;
            // Begin only marks the preparation; the cast happens on the release reply, and only if
            // finishSpellPreparation accepts it; otherwise the client is told to drop its
            // preparation.
            if (payload.begin()) {
                CombatStateManager.beginSpellPreparation(player, payload.spellId());
            } else if (!CombatStateManager.finishSpellPreparation(player, payload.spellId(), payload.chargeScale())) {
                PacketDistributor.sendToPlayer(player, new ClientboundInterruptSpellPreparationPayload());
            } else {
                // The id is normalized for the cast, while the gate above checks the id as sent.
                castSpell(player, ModSpells.normalizeId(payload.spellId()), payload.chargeScale());
            }
            // Synced after every begin or release that passed the gate, including an interrupted
            // one.
            ServerEvents.syncPlayerData(player);
        }

        /**
         * Pays the spell's qi, casts it through its technique family and starts its cooldown; a failed cast is
         * refunded. Techniques whose own class pays (shields, 时序迟流, fate arts) are not charged here again; a
         * corpse art goes to the undead ability system, which keeps its own cooldowns.
         */
        private static void castSpell(ServerPlayer player, String spellId, float charge) {
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            // This snapshot is both what the payment is taken from and what a failed cast is
            // restored to.
            ModAttachments.CultivationData before = ModAttachments.getData(player);
            // An id outside the spell table that is an undead ability goes straight to
            // UndeadAbilitySystem when spellcasting is not blocked; no qi, cooldown or ring hooks
            // run here for it.
            if (spell == null && com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem.isPlayerAbility(spellId)
                    && !CombatStateManager.isSpellcastingBlocked(player)) {
                com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem.castPlayerAbility(player, spellId);
                return;
            }
            // Any of these stops the cast before anything is paid or cast: unknown spell, blocked
            // spellcasting, a cooldown deadline still ahead of the current game time, or a failed
            // payment. Self-paying techniques are charged 0 here.
            if (spell == null || CombatStateManager.isSpellcastingBlocked(player)
                    || player.getPersistentData().m_128454_(COOLDOWN_PREFIX + spellId) > now(player)
                    || !ServerEvents.spendSpellQiOrBlood(player, before, paysOwnQi(spellId) ? 0 : qiCost(player, spell))) return;
            boolean cast;
            // beginSpellCast and endSpellCast bracket the cast; the finally makes endSpellCast run
            // even when the technique throws.
            com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport.beginSpellCast(player, spellId);
            try {
                cast = castTechnique(player, spellId, charge);
            } finally {
                com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport.endSpellCast();
            }
            // A failed cast puts qi and blood back to their pre-payment values on the current
            // data, keeping any other change the technique made.
            if (!cast) {
                ModAttachments.setData(player, ModAttachments.getData(player).withQi(before.qi()).withBlood(before.blood()));
                return;
            }
            // The ring, the Gangting hook and the guidance records run only for a successful cast;
            // charged spells add a second record.
            MysteriousRingItem.onSpellCast(player, spellId);
            com.example.immortal_cultivation_mod.spell.GangtingXiaokongLu.onTechniqueCast(player, spellId);
            DaoGuidanceSystem.record(player, "cast_spell");
            if (spell.charged()) DaoGuidanceSystem.record(player, "charged_spell");
            // 炼身术 uses its own cooldown length; shields that handle their own cooldown, fate
            // techniques and 时序迟流 get none from here; every other spell uses the table's cooldown.
            if ("lianshen_shu".equals(spellId)) {
                startSpellCooldown(player, spellId, com.example.immortal_cultivation_mod.spell.BodyCultivation.cooldownTicks(player));
            } else if (!com.example.immortal_cultivation_mod.spell.CultivationShieldSpells.handlesOwnCooldown(spellId)
                    && !com.example.immortal_cultivation_mod.fate.FateTechniques.isTechnique(spellId)
                    && !"shixu_chiliu".equals(spellId)) {
                startExternalSpellCooldown(player, spellId);
            }
        }

        /** The shields, 时序迟流 and the fate arts pay their qi in their own classes. */
        private static boolean paysOwnQi(String id) {
            // Returning true makes castSpell charge 0, so adding a self-paying technique to one
            // list and not here would charge it twice.
            return com.example.immortal_cultivation_mod.fate.FateTechniques.isTechnique(id) || "shixu_chiliu".equals(id)
                    || List.of("xuanyan_huti", "liufeng_xiejin", "xuesha_hushen", "jingling_fanzhao", "yuangang_hujie").contains(id);
        }

        /** The table's cost, except the water shield's growing layer price and 炼身术's 75% of the maximum qi. */
        private static int qiCost(ServerPlayer player, ModSpells.SpellDef spell) {
            // Example for 炼身术: a maximum of 1000 qi costs 750, and 1001 costs ceil(750.75) = 751.
            return switch (spell.id()) {
                case "dielang_shield" -> com.example.immortal_cultivation_mod.spell.DielangShield.nextCost(player);
                case "lianshen_shu" -> (int) Math.ceil(ServerEvents.getMaxQi(ModAttachments.getData(player)) * 0.75D);
                default -> spell.qiCost();
            };
        }

        /** Fires a projectile along the player's view, as the spell executions launch an untargeted shot. */
        private static boolean shoot(ServerPlayer player, net.minecraft.world.entity.projectile.Projectile projectile, float speed) {
            // Aims by the player's two rotation angles with the given speed and zero for the other
            // two arguments.
            projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, speed, 0.0F);
            // The spawn call's result becomes the cast result, so a refused spawn is refunded by
            // castSpell.
            return player.m_9236_().m_7967_(projectile);
        }

        private static boolean castTechnique(ServerPlayer player, String id, float charge) {
            // A no-op hook handed to each family cast.
            java.util.function.Consumer<net.minecraft.world.entity.Entity> hook = entity -> {};
            // Families are tried in this order and the first that claims the id casts it; an id
            // claimed by two families would go to the earlier one.
            if (com.example.immortal_cultivation_mod.spell.SolarTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.SolarTechniques.cast(player, id, charge, hook);
            if (com.example.immortal_cultivation_mod.spell.GangtingTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.GangtingTechniques.cast(player, id, charge, hook);
            if (com.example.immortal_cultivation_mod.spell.XuanyueTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.XuanyueTechniques.cast(player, id, charge, hook);
            if (com.example.immortal_cultivation_mod.spell.ChangqingTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.ChangqingTechniques.cast(player, id, charge, hook);
            if (com.example.immortal_cultivation_mod.spell.HanlanTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.HanlanTechniques.cast(player, id, charge, hook);
            // Healing and elemental casts take null as their second argument, and the healing cast
            // gets no charge.
            if (com.example.immortal_cultivation_mod.spell.HealingTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.HealingTechniques.cast(player, null, id, hook);
            if (com.example.immortal_cultivation_mod.spell.ElementalTechniques.isTechnique(id)) return com.example.immortal_cultivation_mod.spell.ElementalTechniques.cast(player, null, id, charge, hook);
            return switch (id) {
                case "suigui_xingyun" -> com.example.immortal_cultivation_mod.spell.SuiguiXingyun.cast(player, charge);
                case "xuanyan_huti" -> com.example.immortal_cultivation_mod.spell.CultivationShieldSpells.castXuanyanHuti(player);
                case "liufeng_xiejin" -> com.example.immortal_cultivation_mod.spell.CultivationShieldSpells.castLiufengXiejin(player);
                case "xuesha_hushen" -> com.example.immortal_cultivation_mod.spell.CultivationShieldSpells.castXueshaHushen(player);
                case "jingling_fanzhao" -> com.example.immortal_cultivation_mod.spell.CultivationShieldSpells.castJinglingFanzhao(player);
                case "yuangang_hujie" -> com.example.immortal_cultivation_mod.spell.CultivationShieldSpells.castYuangangHujie(player);
                case "fireball" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.fireball(player, null, charge);
                case "ignite_flare" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.igniteFlare(player, null, charge);
                case "lingzhi_bullet" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.lingzhiBullet(player, null, charge);
                case "wind_blade" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.windBlade(player, null, charge);
                case "jinmang_chuansha" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.jinmangChuansha(player, null);
                case "beam" -> {
                    com.example.immortal_cultivation_mod.effect.NativeSpellEffects.beamSpell(player.m_284548_(), player,
                            Math.round(BEAM_TICKS * charge));
                    // Counts as cast whatever beamSpell does, so this spell is never refunded.
                    yield true;
                }
                case "sliding_water" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.slidingWater(player, null, charge);
                case "yinlei_jue" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.lightning(player, null, false, charge);
                case "wulei_zhengfa" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.lightning(player, null, true, charge);
                case "dingshen" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.dingshen(player, null, charge);
                case "light_beam_attack" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.lightBeamVolley(player, null);
                case "liuguang_jianying" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.liuguangJianying(player, charge);
                case "zhenshan_palm" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.zhenshanPalm(player, charge);
                case "jinhuo_xinliao" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.jinhuoXinliao(player, null, charge);
                case "yihen_ci" -> shoot(player, new com.example.immortal_cultivation_mod.entity.YihenCiProjectileEntity(player.m_9236_(), player), 1.9F);
                case "shuangtian_qi" -> {
                    com.example.immortal_cultivation_mod.entity.FrostCryProjectileEntity cry =
                            new com.example.immortal_cultivation_mod.entity.FrostCryProjectileEntity(player.m_9236_(), player);
                    // The charge is written into the projectile's persistent data under
                    // ChargeScale before it is spawned.
                    cry.getPersistentData().m_128350_("ChargeScale", charge);
                    yield shoot(player, cry, 1.9F);
                }
                case "cleanse" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.applyCleanse(player);
                case "qi_gathering" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.applyQiGathering(player);
                case "regeneration" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.applyRegeneration(player);
                case "smoke_art" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.smokeArt(player, null, charge);
                // Duration in ticks is (45 + 5 per realm index) * 20; realm index 2 gives (45 +
                // 10) * 20 = 1100, and a negative index counts as 0 and gives 900.
                case "lingbeng" -> com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution.applyLingbeng(player,
                        (45 + Math.max(0, CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel())) * 5) * 20);
                case "wind_step" -> com.example.immortal_cultivation_mod.spell.WindStep.activateNpc(player);
                // Effect casts return the effect call's result as the cast outcome.
                case "yufeng_jue" -> player.m_7292_(new MobEffectInstance(ModEffects.YUFENG_JUE.get(),
                        com.example.immortal_cultivation_mod.spell.YufengJue.DURATION_TICKS, 0, false, true, true));
                case "suishuang_lingxiao" -> player.m_7292_(new MobEffectInstance(ModEffects.FROST_FLIGHT.get(), FROST_FLIGHT_TICKS, 0, false, true, true));
                case "spirit_sight" -> player.m_7292_(new MobEffectInstance(ModEffects.SPIRIT_SIGHT.get(), SPIRIT_SIGHT_TICKS, 0, true, false, true));
                case "dielang_shield" -> com.example.immortal_cultivation_mod.spell.DielangShield.activateNext(player);
                case "kongshi_shu" -> shoot(player, new com.example.immortal_cultivation_mod.entity.KongshiProjectileEntity(player.m_9236_(), player), 1.9F);
                case "suokong_shu" -> shoot(player, new com.example.immortal_cultivation_mod.entity.SuokongProjectileEntity(player.m_9236_(), player), 1.9F);
                case "duanliu_kongdun" -> shoot(player,
                        new com.example.immortal_cultivation_mod.entity.DuanliuKongdunProjectileEntity(player.m_9236_(), player, charge), 1.9F);
                // Spawned in place rather than shot; the decoy lives XUYING_TICKS.
                case "xuying_ta" -> player.m_9236_().m_7967_(
                        new com.example.immortal_cultivation_mod.entity.XuyingShadowEntity(player.m_9236_(), player, XUYING_TICKS));
                case "shixu_chiliu" -> com.example.immortal_cultivation_mod.spell.ShixuChiliu.toggle(player);
                case "weiya" -> com.example.immortal_cultivation_mod.spell.Weiya.project(player);
                case "lianshen_shu" -> com.example.immortal_cultivation_mod.spell.BodyCultivation.cast(player);
                // Any other id casts only as a fate technique; an id no branch knows returns
                // false, which castSpell refunds.
                default -> com.example.immortal_cultivation_mod.fate.FateTechniques.isTechnique(id)
                        && com.example.immortal_cultivation_mod.fate.FateTechniques.start(player, id);
            };
        }

        // ---- spell cooldowns ----

        private static long now(ServerPlayer player) {
            // Every stored deadline and every check reads this same server-level game time.
            return player.m_284548_().m_46467_();
        }

        /** Starts a spell's cooldown for a spell that was cast outside the usual spell path. */
        public static void startExternalSpellCooldown(ServerPlayer player, String spellId) {
            // Uses the spell table's length, so a spell cast elsewhere gets the same stored
            // deadline and client message as one cast here.
            startSpellCooldown(player, spellId, ModSpells.cooldownTicks(spellId));
        }

        private static void startSpellCooldown(ServerPlayer player, String spellId, int ticks) {
            // A zero or negative length stores nothing and sends nothing.
            if (ticks <= 0) return;
            // Stores the end time, not the length: a cast at game time 1000 with 200 ticks stores
            // 1200, and castSpell refuses the spell while 1200 > now.
            player.getPersistentData().m_128356_(COOLDOWN_PREFIX + spellId, now(player) + ticks);
            PacketDistributor.sendToPlayer(player, new ClientboundSpellCooldownPayload(spellId, ticks));
        }

        /** Every running cooldown with the ticks it has left. */
        public static Map<String, Long> debugSpellCooldowns(ServerPlayer player) {
            // Insertion-ordered map of spell id to ticks left; expired entries stay in the tag but
            // are left out here.
            Map<String, Long> result = new LinkedHashMap<>();
            CompoundTag tag = player.getPersistentData();
            long now = now(player);
            for (String key : tag.m_128431_()) {
                if (key.startsWith(COOLDOWN_PREFIX) && tag.m_128454_(key) > now) {
                    // Strips the prefix, so the key COOLDOWN_PREFIX + "fireball" reports as
                    // fireball.
                    result.put(key.substring(COOLDOWN_PREFIX.length()), tag.m_128454_(key) - now);
                }
            }
            return result;
        }

        /** Takes ticks off every running spell cooldown and tells the client the new remainders. */
        public static void reduceAttackCooldowns(ServerPlayer player, int ticks) {
            // A zero or negative reduction changes nothing and sends nothing.
            if (ticks <= 0) return;
            CompoundTag tag = player.getPersistentData();
            long now = now(player);
            // Walks a copy of the key set so the loop does not iterate the live keys of the tag it
            // writes into.
            for (String key : List.copyOf(tag.m_128431_())) {
                if (!key.startsWith(COOLDOWN_PREFIX) || tag.m_128454_(key) <= now) continue;
                // Never moves an end time before now: with now 900 and an end of 1000, 30 ticks
                // give 970 and send 70, while 150 ticks give 900 and send 0.
                long until = Math.max(now, tag.m_128454_(key) - ticks);
                tag.m_128356_(key, until);
                PacketDistributor.sendToPlayer(player, new ClientboundSpellCooldownPayload(
                        key.substring(COOLDOWN_PREFIX.length()), (int) (until - now)));
            }
        }
    }
}
