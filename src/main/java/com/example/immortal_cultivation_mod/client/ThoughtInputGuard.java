/*
 * Lets the player override client-side input limits by spending thoughts. Key holds, clicks,
 * unbinds, canceled interactions and shrunken movement are each checked against what is physically
 * pressed, and every override goes through resist(). resist() sends a numbered Attempt to the
 * server at most once per 20 player ticks and lowers a local thought prediction, which accept()
 * reconciles from the matching Balance reply. Static maps keep per-key press state and remembered
 * bindings. tick() resets them when the level changes, puts bindings back once thoughts are
 * available, and marks presses begun while inactive as already spent.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.mixin.ThoughtToggleKeyAccessor;
import com.example.immortal_cultivation_mod.network.ThoughtControlPayloads;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class ThoughtInputGuard {
    /**
     * Snapshot of the eight Input fields in declaration order, f_108566_ through f_108573_, so one
     * frame's input can be compared with, and written back over, the same Input after it has been
     * altered.
     */
    public record Movement(
            float left,
            float forward,
            boolean up,
            boolean down,
            boolean leftKey,
            boolean rightKey,
            boolean jump,
            boolean shift
    ) {
        public static Movement capture(Input input) {
            return new Movement(
                    input.f_108566_,
                    input.f_108567_,
                    input.f_108568_,
                    input.f_108569_,
                    input.f_108570_,
                    input.f_108571_,
                    input.f_108572_,
                    input.f_108573_
            );
        }

        /**
         * True when a nonzero axis lost more than half its size or flipped sign, or when a set
         * jump or shift flag was cleared. For example, left 1.0 becoming 0.3 counts, but becoming
         * 0.6 does not. The up, down and side-key flags are never compared.
         */
        public boolean restricted(Input input) {
            return left != 0.0F && (
                    Math.abs(input.f_108566_) < Math.abs(left) * 0.5
                            || input.f_108566_ * left < 0.0F
            ) || forward != 0.0F && (
                    Math.abs(input.f_108567_) < Math.abs(forward) * 0.5
                            || input.f_108567_ * forward < 0.0F
            ) || jump && !input.f_108572_ || shift && !input.f_108573_;
        }

        public void restore(Input input) {
            input.f_108566_ = left;
            input.f_108567_ = forward;
            input.f_108568_ = up;
            input.f_108569_ = down;
            input.f_108570_ = leftKey;
            input.f_108571_ = rightKey;
            input.f_108572_ = jump;
            input.f_108573_ = shift;
        }
    }

    /**
     * Keys whose binding was allowed to change while active, mapped to their key before the
     * change. Lookups are by identity.
     */
    private static final Map<KeyMapping, InputConstants.Key> UNBOUND = new IdentityHashMap<>();
    /**
     * Per-key press tracking that both finishClick and tick read and write.
     */
    private static final Map<KeyMapping, Press> PRESSES = new IdentityHashMap<>();
    /**
     * Events already dealt with through handled(), compared by identity. The set is emptied every
     * tick.
     */
    private static final Set<InputEvent.InteractionKeyMappingTriggered> HANDLED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Replaceable test for whether a key is physically down; every press check in this class goes
     * through it.
     */
    static Predicate<InputConstants.Key> physicalInput = ThoughtInputGuard::readPhysical;
    private static ClientLevel world;
    /**
     * Far below any tick count, so the first resist() always sends at once.
     */
    private static int lastAttempt = -1_000;
    private static int sequence;
    /**
     * -1 means no Attempt is awaiting a reply. Likewise, predicted at -1 means there is no local
     * estimate.
     */
    private static int pendingSequence = -1;
    private static int predicted = -1;
    private static boolean wasActive;
    private static boolean restoringBindings;

    private ThoughtInputGuard() {
    }

    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null
                && mc.f_91073_ != null
                && mc.m_91403_() != null
                && mc.f_91074_.m_6084_()
                && !mc.f_91074_.m_5833_()
                && mc.f_91080_ == null
                && mc.m_91302_()
                && mc.f_91067_.m_91600_();
    }

    /**
     * A key with a negative m_84873_() never reads as down. Mouse keys query the GLFW button
     * state, KEYSYM keys use InputConstants.m_84830_, and any other type reads as false.
     */
    private static boolean readPhysical(InputConstants.Key key) {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        if (key.m_84873_() < 0) return false;
        return key.m_84868_() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS
                : key.m_84868_() == InputConstants.Type.KEYSYM
                && InputConstants.m_84830_(window, key.m_84873_());
    }

    public static int availableThoughts() {
        int actual = ClientData.cultivationData.thoughts();
        // Example: the synced value is 3 and an attempt predicted 2, so 2 is reported until a
        // reply or sync replaces it.
        return predicted < 0 ? actual : Math.min(actual, predicted);
    }

    /**
     * Between sends it still answers true while thoughts remain, so one spend covers a 20-tick
     * window. A tick counter that has gone below lastAttempt also triggers a send.
     */
    public static boolean resist() {
        if (!active() || availableThoughts() <= 0) return false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_.f_19797_ < lastAttempt || mc.f_91074_.f_19797_ - lastAttempt >= 20) {
            lastAttempt = mc.f_91074_.f_19797_;
            // Optimistic spend of one, clamped at zero, so callers see the cost before the server
            // answers.
            predicted = Math.max(0, availableThoughts() - 1);
            pendingSequence = ++sequence;
            PacketDistributor.sendToServer(new ThoughtControlPayloads.Attempt(sequence));
            return true;
        }
        return availableThoughts() > 0;
    }

    public static void accept(ThoughtControlPayloads.Balance packet) {
        // Replies to older attempts are dropped; only the latest sequence counts.
        if (packet.sequence() != pendingSequence) return;
        predicted = Math.min(
                ClientData.cultivationData.thoughts(),
                Math.max(0, packet.thoughts())
        );
        pendingSequence = -1;
        // Once the reply matches the synced value, there is nothing left to predict.
        if (predicted == ClientData.cultivationData.thoughts()) predicted = -1;
    }

    public static void onThoughtSync() {
        // A pending attempt keeps its prediction until its own Balance arrives.
        if (pendingSequence < 0) predicted = -1;
    }

    public static boolean keepKeyDown(KeyMapping key) {
        // resist() comes last, so short-circuiting sends an Attempt only when the key is really
        // held, not a toggle, and its modifier is active.
        return active()
                && !toggleEnabled(key)
                && !key.m_90862_()
                && key.getKeyModifier().isActive(key.getKeyConflictContext())
                && physicalInput.test(key.getKey())
                && resist();
    }

    public static boolean guardUnbind(KeyMapping key, InputConstants.Key replacement) {
        if (restoringBindings) return false;
        // A replacement with a nonnegative m_84873_(), or an inactive guard, drops any stored
        // record for the key.
        if (!active() || replacement.m_84873_() >= 0) {
            UNBOUND.remove(key);
            return false;
        }
        if (key.m_90862_()) return false;
        // True means the change is resisted. Otherwise putIfAbsent keeps the first original key,
        // so repeated unbinds cannot overwrite it.
        if (resist()) return true;
        UNBOUND.putIfAbsent(key, key.getKey());
        return false;
    }

    /**
     * Charges each physical press at most once. Three calls during one hold with consumed false
     * resist on the first call and return true, then return false. A release resets the state, and
     * an already consumed click marks the press as spent at no cost.
     */
    public static boolean finishClick(KeyMapping key, boolean consumed) {
        if (!active()) return consumed;
        if (key.m_90862_()
                || !key.getKeyConflictContext().isActive()
                || !key.getKeyModifier().isActive(key.getKeyConflictContext())) {
            return consumed;
        }
        Press state = PRESSES.computeIfAbsent(key, ignored -> new Press());
        boolean down = physicalInput.test(key.getKey());
        if (!down) {
            state.down = false;
            state.consumed = false;
            return consumed;
        }
        if (!state.down) {
            state.down = true;
            state.consumed = false;
        }
        if (consumed) {
            state.consumed = true;
            return true;
        }
        if (!state.consumed && !toggleEnabled(key) && resist()) {
            state.consumed = true;
            return true;
        }
        return false;
    }

    public static void restoreMovement(Movement before, Input after) {
        Minecraft mc = Minecraft.m_91087_();
        if (before == null
                || !active()
                || ClientData.cultivationData.isMeditating()
                || mc.f_91074_.m_20159_()) {
            return;
        }
        // restricted() is checked first, so thoughts are spent only when input actually shrank.
        if (before.restricted(after) && resist()) before.restore(after);
    }

    /**
     * Opposite keys cancel, so left and right held together give 0. With slow set, a factor of 0.3
     * and only up held, forward is 0.3.
     */
    public static Movement keyboardMovement(boolean slow, float factor) {
        if (!active()) return null;
        Options options = Minecraft.m_91087_().f_91066_;
        boolean up = held(options.f_92085_);
        boolean down = held(options.f_92087_);
        boolean left = held(options.f_92086_);
        boolean right = held(options.f_92088_);
        float multiplier = slow ? factor : 1.0F;
        return new Movement(
                ((left ? 1 : 0) - (right ? 1 : 0)) * multiplier,
                ((up ? 1 : 0) - (down ? 1 : 0)) * multiplier,
                up,
                down,
                left,
                right,
                held(options.f_92089_),
                held(options.f_92090_)
        );
    }

    private static boolean held(KeyMapping key) {
        // Toggle keys report their toggled state via m_90857_() rather than the physical key.
        if (toggleEnabled(key)) return key.m_90857_();
        return !key.m_90862_()
                && physicalInput.test(key.getKey())
                && key.getKeyModifier().isActive(key.getKeyConflictContext());
    }

    private static boolean toggleEnabled(KeyMapping key) {
        return key instanceof ToggleKeyMapping
                && ((ThoughtToggleKeyAccessor) (Object) key).immortalCultivation$needsToggle().getAsBoolean();
    }

    private static void restoreBindings() {
        if (UNBOUND.isEmpty()) return;
        // The flag makes guardUnbind pass these writes through, and finally clears it even if a
        // write throws.
        restoringBindings = true;
        try {
            UNBOUND.forEach((key, original) -> {
                // Only keys where m_90862_() still holds get their original back, so a key rebound
                // in the meantime keeps its new binding.
                if (key.m_90862_()) key.m_90848_(original);
            });
            UNBOUND.clear();
            KeyMapping.m_90854_();
        } finally {
            restoringBindings = false;
        }
    }

    public static void handled(InputEvent.InteractionKeyMappingTriggered event) {
        HANDLED.add(event);
    }

    public static void finishInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // An event marked by handled() is skipped once and unmarked.
        if (HANDLED.remove(event)) return;
        // A canceled interaction is revived with a swing only when resist() succeeds.
        if (event.isCanceled() && resist()) {
            event.setCanceled(false);
            event.setSwingHand(true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();

        // A different level, or none, invalidates all per-session state before anything else runs.
        if (world != mc.f_91073_) {
            restoreBindings();
            world = mc.f_91073_;
            PRESSES.clear();
            HANDLED.clear();
            lastAttempt = -1_000;
            predicted = -1;
            pendingSequence = -1;
            wasActive = false;
        }
        // Remembered bindings go back as soon as any thought is available.
        if (availableThoughts() > 0) restoreBindings();

        boolean enabled = active();
        for (KeyMapping key : mc.f_91066_.f_92059_) {
            Press state = PRESSES.computeIfAbsent(key, ignored -> new Press());
            boolean down = enabled && physicalInput.test(key.getKey());
            // A newly started press, or any released key, gets consumed set when the previous tick
            // was inactive. A press begun during inactivity is therefore never charged in
            // finishClick, while a key held across ticks keeps its flag.
            if (!down || !state.down) state.consumed = !wasActive;
            state.down = down;
        }
        wasActive = enabled;
        HANDLED.clear();
    }

    /**
     * down mirrors the last physical reading; consumed says the current press is already paid for
     * or must not be charged.
     */
    private static final class Press {
        boolean down;
        boolean consumed;
    }
}
