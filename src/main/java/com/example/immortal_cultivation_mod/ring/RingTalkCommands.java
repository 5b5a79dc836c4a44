/*
 * Runs ring conversations. A /ring_talk start command opens a per-player session bound to the
 * elder of the player's ring, and while it is open that player's chat is withheld from public chat
 * and queued for RingAiService instead. Sessions live in a map keyed first by server and then by
 * player UUID. Both the chat handler and every server tick call dispatch, which hands one queued
 * message to the service whenever it reports ready. The end command, logout and server stop drop
 * sessions, and clearing a session also cancels the service for its elder.
 */
package com.example.immortal_cultivation_mod.ring;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class RingTalkCommands {
    /**
     * Per-player conversation state: the elder the talk is bound to and the player's messages not
     * yet sent, at most eight of them (see enqueue).
     */
    static final class Session {
        private final UUID elder;
        final ArrayDeque<String> messages = new ArrayDeque<>();

        Session(UUID elder) {
            this.elder = elder;
        }

        UUID elder() {
            return elder;
        }
    }

    /**
     * Keyed by server first, so stopped() can drop every session of one server with a single
     * removal.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new ConcurrentHashMap<>();

    private RingTalkCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ring_talk")
                .then(Commands.m_82127_("start").executes(context -> start(context.getSource().m_81375_())))
                .then(Commands.m_82127_("end").executes(context -> end(context.getSource().m_81375_()))));
    }

    /**
     * Returns 1 only when a session is open; each refusal tells the player why and returns 0. The
     * checks run in order: no conversation ring found, AI disabled in config, then a blank key.
     */
    public static int start(ServerPlayer player) {
        ItemStack ring = MysteriousRingItem.findConversationRing(player, null);
        if (ring.m_41619_()) {
            tell(player, "sleeping");
            return 0;
        }
        RingAiConfig.Settings config = RingAiConfig.get();
        if (!config.enabled()) {
            tell(player, "disabled");
            return 0;
        }
        if (RingAiConfig.key(config).isBlank()) {
            tell(player, "missing_key");
            return 0;
        }
        begin(player, MysteriousRingItem.elderId(player, ring));
        tell(player, "session_start");
        return 1;
    }

    /**
     * Reuses the open session when it already talks to the same elder, keeping its queued
     * messages. Otherwise it clears the old session first, which also cancels the service for the
     * old elder, so a player never holds two sessions.
     */
    static Session begin(ServerPlayer player, UUID elder) {
        Session existing = session(player);
        if (existing != null && existing.elder().equals(elder)) {
            return existing;
        }
        clear(player);
        Session session = new Session(elder);
        SESSIONS.computeIfAbsent(player.f_8924_, ignored -> new ConcurrentHashMap<>()).put(player.m_20148_(), session);
        return session;
    }

    static Session session(ServerPlayer player) {
        Map<UUID, Session> sessions = SESSIONS.get(player.f_8924_);
        return sessions == null ? null : sessions.get(player.m_20148_());
    }

    /**
     * Compares by identity, so a Session captured earlier counts as stale once it was cleared or
     * replaced, even if a new session for the same elder exists.
     */
    static boolean active(ServerPlayer player, Session expected) {
        return expected == session(player);
    }

    public static int end(ServerPlayer player) {
        boolean existed = clear(player);
        tell(player, existed ? "session_end" : "session_inactive");
        return existed ? 1 : 0;
    }

    /**
     * Returns whether a session was removed. Emptying the queue and cancelling the service stops
     * anything still pending for that elder.
     */
    private static boolean clear(ServerPlayer player) {
        Map<UUID, Session> sessions = SESSIONS.get(player.f_8924_);
        Session removed = sessions == null ? null : sessions.remove(player.m_20148_());
        if (removed == null) {
            return false;
        }
        removed.messages.clear();
        RingAiService.cancel(player, removed.elder());
        return true;
    }

    /**
     * Runs at highest priority and cancels the event for any player with a session, so the message
     * is not broadcast as normal chat.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        Session session = session(player);
        if (session == null) {
            return;
        }
        event.setCanceled(true);
        String text = event.getRawText();
        // The queue work runs inside the server's execute task. The session is checked again there
        // because it may have been ended or replaced between the event and the task.
        player.f_8924_.execute(() -> {
            if (!active(player, session)) {
                return;
            }
            if (!enqueue(session, text)) {
                tell(player, "queue_full");
                return;
            }
            player.m_213846_(Component.m_237110_("ring.ai.you", new Object[]{text}));
            dispatch(player, session);
        });
    }

    /**
     * Holds at most eight waiting messages: with eight queued, the ninth is rejected and the
     * player is told the queue is full.
     */
    static boolean enqueue(Session session, String text) {
        if (session.messages.size() >= 8) {
            return false;
        }
        session.messages.addLast(text);
        return true;
    }

    private static void dispatch(ServerPlayer player, Session session) {
        // 服务未就绪时消息留在队列中，由下一 tick 再发送。
        if (active(player, session) && !session.messages.isEmpty() && RingAiService.ready(player, session.elder())) {
            // Sends only the head of the queue per call; the supplier lets the service check later
            // whether this same session is still open.
            RingAiService.ask(player, session.elder(), GameApi.removeFirst(session.messages), () -> active(player, session));
        }
    }

    /**
     * Only the END phase is used, so each session gets at most one dispatch per server tick.
     * Sessions whose player is not found online are skipped, not removed.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Map<UUID, Session> sessions = SESSIONS.get(event.getServer());
        if (sessions == null) {
            return;
        }
        sessions.forEach((id, session) -> {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
            if (player != null) {
                dispatch(player, session);
            }
        });
    }

    /**
     * Clears the session on logout so no queued messages are left waiting for an absent player.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.remove(event.getServer());
    }

    private static void tell(ServerPlayer player, String key) {
        player.m_213846_(Component.m_237115_("ring.ai." + key));
    }
}
