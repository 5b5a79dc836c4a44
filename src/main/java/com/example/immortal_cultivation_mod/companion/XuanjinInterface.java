/*
 * Keeps one server-side session per player for the companion screen, with only intents arriving
 * from the client. `open` creates or extends a session that lives 80 ticks and pushes a `View`
 * packet holding a state snapshot. `action` checks each intent against the session id, its expiry
 * and `allowed`, then changes view state, selects a technique, refreshes, or runs a command
 * through `XuanjinCompanion.execute`; any accepted step pushes the deadline 80 ticks on. The
 * player tick handler closes sessions that expire or lose permission, and logout drops all
 * per-player entries. `castSelected` is a separate path that casts the stored technique with the
 * screen closed.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server session authority for the companion interface.  The client sends
 * only intents; it never passes quantities, targets, seals, or resource costs.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinInterface {
    /**
     * Weak keys let an entry go once its player object is no longer reachable; logout still
     * removes entries explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Tick of the last `castSelected` attempt that passed the first checks, used only for its
     * 4-tick throttle.
     */
    private static final Map<ServerPlayer, Long> LAST_CAST = new WeakHashMap<>();
    public static final Set<String> TECHNIQUES = Set.of(
            "eyes", "claw", "reach", "voice", "devour", "tails", "vortex",
            "swallow", "return", "refine", "dash");

    /**
     * Minimum Seal needed to select a technique. For example, "voice" needs 4, and any other id,
     * unknown ones included, falls to 6.
     */
    public static int requiredSeal(String id) {
        return switch (id) {
            case "eyes" -> 1; case "claw", "reach" -> 2; case "voice" -> 4;
            case "devour" -> 5; default -> 6;
        };
    }

    /**
     * Refused while a screen session exists, so this path and `action` never run a command at the
     * same time. The result is true only when `execute` returns 1.
     */
    public static boolean castSelected(ServerPlayer p) {
        if (!allowed(p) || !XuanjinCompanion.isToken(p.m_21205_(), p)
                || SESSIONS.containsKey(p)) return false;
        long now = p.m_9236_().m_46467_();
        // The very negative default makes the first difference far above 4 without overflowing the
        // subtraction.
        if (now - LAST_CAST.getOrDefault(p, -4611686018427387904L) < 4) return false;
        // Stored before the selection is checked, so an attempt with nothing selected also starts
        // the 4-tick wait.
        LAST_CAST.put(p, now);
        String selected = XuanjinCompanion.state(p).m_128461_("SelectedTechnique");
        if (!TECHNIQUES.contains(selected)) {
            XuanjinCompanion.tell(p, "gui.select_first"); return false;
        }
        return XuanjinCompanion.execute(p, selected) == 1;
    }

    /**
     * Commands whose success closes the screen (see `action`); unlike `TECHNIQUES`, this also
     * includes "manifest" and "possess".
     */
    private static final Set<String> CASTS = Set.of(
            "manifest", "possess", "eyes", "claw", "reach", "voice", "devour",
            "tails", "vortex", "swallow", "return", "refine", "dash");

    /**
     * The id ties client actions to this screen instance, and `expires` is a tick deadline.
     * `executing` is true only while `execute` runs, which lets `open` avoid reopening the screen
     * in the middle of a command.
     */
    private static final class Session {
        final UUID id = UUID.randomUUID();
        long expires;
        /**
         * Very negative starting ticks make the first action and the first refresh pass their rate
         * checks.
         */
        long lastAction = -4611686018427387904L;
        long lastRefresh = -4611686018427387904L;
        Component feedback = Component.m_237119_();
        int messages; boolean executing;
    }

    private XuanjinInterface() {}

    /**
     * Besides the two player checks, the player must be carrying the companion and its state must
     * not have Freed set.
     */
    public static boolean allowed(ServerPlayer p) {
        return p.m_6084_() && !p.m_5833_() && XuanjinCompanion.carrying(p)
                && !XuanjinCompanion.state(p).m_128471_("Freed");
    }

    /**
     * Returns the session id, or null when the player is not allowed.
     */
    public static UUID open(ServerPlayer p) {
        if (!allowed(p)) return null;
        Session previous = SESSIONS.get(p);
        if (previous != null) {
            // Reopening keeps the same id, so actions already sent by the client still match; only
            // the deadline moves forward.
            previous.expires = p.m_9236_().m_46467_() + 80;
            // Only request the screen to open when no command is currently running.
            send(p, previous, !previous.executing, false);
            return previous.id;
        }
        Session s = new Session(); s.expires = p.m_9236_().m_46467_() + 80;
        SESSIONS.put(p, s); send(p, s, true, false); return s.id;
    }

    /**
     * Returns false when no session is open. `action` resets `messages` to 0 before each command.
     * After that, messages 1 to 3 are joined, and the 4th sees a count of 3, replaces the text and
     * sets the count to 1.
     */
    public static boolean feedback(ServerPlayer p, Component message) {
        Session s = SESSIONS.get(p); if (s == null) return false;
        // Up to three messages are joined line by line; the next one starts a new batch.
        if (s.messages++ >= 3) { s.feedback = message; s.messages = 1; }
        else s.feedback = s.feedback.getString().isEmpty() ? message
                : Component.m_237119_().m_7220_(s.feedback).m_130946_("\n").m_7220_(message);
        return true;
    }

    /**
     * Builds a new tag from a fixed list of keys. `Active`, `Realm` and `Qi` come from outside the
     * stored state.
     */
    public static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag source = XuanjinCompanion.state(p), out = new CompoundTag();
        long now = p.m_9236_().m_46467_();
        for (String key : new String[]{"Seal", "Trust", "Freedom", "Energy"})
            out.m_128405_(key, source.m_128451_(key));
        out.m_128405_("GuiTab", source.m_128451_("GuiTab"));
        out.m_128405_("GuiPage", source.m_128451_("GuiPage"));
        out.m_128359_("SelectedTechnique", source.m_128461_("SelectedTechnique"));
        out.m_128350_("Health", source.m_128457_("Health"));
        for (String key : new String[]{"ManifestUntil", "PossessUntil", "RecoverUntil",
                "FreeConfirmUntil", "VortexUntil"}) out.m_128356_(key, source.m_128454_(key));
        for (String id : XuanjinCompanion.COMMANDS)
            out.m_128356_("Cooldown." + id, source.m_128454_("Cooldown." + id));
        out.m_128379_("VortexReady", source.m_128471_("VortexReady"));
        out.m_128350_("Absorbed", source.m_128457_("Absorbed"));
        out.m_128379_("Active", XuanjinCompanion.actor(p) != null);
        // Lets the client compare the Until and Cooldown ticks against server time.
        out.m_128356_("Now", now);
        out.m_128405_("Realm", CultivationLevels.getStageIndex(
                ModAttachments.getData(p).cultivationLevel()));
        out.m_128405_("Qi", ModAttachments.getData(p).qi());
        return out;
    }

    private static void send(ServerPlayer p, Session s, boolean open, boolean close) {
        if (!(p instanceof FakePlayer))
            PacketDistributor.sendToPlayer(p,
                new XuanjinPayloads.View(s.id, snapshot(p), s.feedback, open, close));
    }

    /**
     * Returns true only when the intent was accepted.
     */
    public static boolean action(ServerPlayer p, UUID id, String action) {
        Session s = SESSIONS.get(p); long now = p.m_9236_().m_46467_();
        // Actions are only accepted for the session currently shown to the player.
        if (s == null || !s.id.equals(id)) return false;
        // Close is honoured even after expiry. No packet is sent because the client is already
        // closing.
        if (action.equals("close")) { XuanjinCompanion.state(p).m_128473_("FreeConfirmUntil"); SESSIONS.remove(p); return true; }
        // An expired or no-longer-allowed session is closed on both sides and the intent is
        // rejected.
        if (s.expires < now || !allowed(p)) {
            XuanjinCompanion.state(p).m_128473_("FreeConfirmUntil");
            send(p, s, false, true); SESSIONS.remove(p); return false;
        }
        // "view_T_P" takes tab 0–2 and page 0–1, and the page is kept only on tab 1. For example,
        // "view_2_1" stores tab 2, page 0. No packet is sent back.
        if (action.matches("view_[012]_[01]")) {
            int tab = action.charAt(5) - '0', page = action.charAt(7) - '0';
            CompoundTag t = XuanjinCompanion.state(p); t.m_128405_("GuiTab", tab);
            t.m_128405_("GuiPage", tab == 1 ? page : 0); s.expires = now + 80; return true;
        }
        if (action.startsWith("select_")) {
            String technique = action.substring(7); CompoundTag t = XuanjinCompanion.state(p);
            // An unknown technique or too low a Seal is rejected without extending the session.
            if (!TECHNIQUES.contains(technique)
                    || t.m_128451_("Seal") < requiredSeal(technique)) return false;
            t.m_128359_("SelectedTechnique", technique); s.expires = now + 80;
            s.feedback = Component.m_237110_("xuanjin.gui.selected_hint",
                    Component.m_237115_("xuanjin.action." + technique));
            send(p, s, false, false); return true;
        }
        if (action.equals("refresh")) {
            // A refresh is accepted at most once per 10 ticks.
            if (now - s.lastRefresh < 10) return false;
            s.lastRefresh = now; s.expires = now + 80; send(p, s, false, false); return true;
        }
        // Any other text must name a companion command or be "cancel_free"; everything else is
        // ignored.
        if (!XuanjinCompanion.COMMANDS.contains(action) && !action.equals("cancel_free")) return false;
        if (now - s.lastAction < 4) return false; // one intentional action every 4 ticks
        // Feedback is cleared so that `feedback` calls made during `execute` start a fresh batch.
        s.lastAction = now; s.expires = now + 80; s.feedback = Component.m_237119_(); s.messages = 0;
        if (action.equals("cancel_free")) {
            XuanjinCompanion.state(p).m_128473_("FreeConfirmUntil"); send(p, s, false, false); return true;
        }
        s.executing = true;
        // The finally block clears `executing` even if the command throws.
        int result; try { result = XuanjinCompanion.execute(p, action); } finally { s.executing = false; }
        // The generic "done" line is used only when the command reported nothing itself.
        if (result == 1 && s.feedback.getString().isEmpty())
            s.feedback = Component.m_237110_("xuanjin.gui.done",
                Component.m_237115_("xuanjin.action." + action));
        // The screen closes when permission is lost or a cast succeeds; failed casts leave it
        // open.
        boolean close = !allowed(p) || (result == 1 && CASTS.contains(action));
        send(p, s, false, close); if (close) SESSIONS.remove(p);
        return result == 1;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase only, for server-side players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(p); if (s == null) return;
        // Expiry is reached when 80 ticks pass with no accepted open or action.
        if (!allowed(p) || s.expires < p.m_9236_().m_46467_()) {
            send(p, s, false, true); SESSIONS.remove(p);
            XuanjinCompanion.state(p).m_128473_("FreeConfirmUntil");
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Also clears the cast throttle, so the throttle does not carry over to the next
            // login.
            SESSIONS.remove(p); LAST_CAST.remove(p);
            XuanjinCompanion.state(p).m_128473_("FreeConfirmUntil");
        }
    }
}
