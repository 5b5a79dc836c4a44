/*
 * Holds the latest debug-eye snapshot on the client and draws it as a text panel near the
 * top-right corner after the GUI renders. Snapshots arrive through accept, which keeps them only
 * while ClientData reports the debug eye enabled, and records when they arrived so stale can flag
 * one older than three seconds. render rebuilds the panel every frame from a title row, the key
 * hint and either a waiting line or the snapshot's HUD rows, all wrapped to the panel width.
 * Logging out only switches the debug eye off, while clear is what drops the stored snapshot.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class DebugEyeClient {
    /**
     * Static state written by accept and clear and read by render; null means nothing has arrived
     * since the last clear.
     */
    private static DebugEyePayloads.Snapshot latest;
    /**
     * A System.nanoTime reading, meaningful only as a difference against a later reading, which
     * stale takes.
     */
    private static long receivedAt;

    public static DebugEyePayloads.Snapshot latest() {
        return latest;
    }

    public static void accept(DebugEyePayloads.Snapshot snapshot) {
        // Snapshots that arrive while the debug eye is off are dropped rather than stored for
        // later.
        if (ClientData.debugEyeEnabled()) {
            latest = snapshot;
            receivedAt = System.nanoTime();
        }
    }

    public static void clear() {
        latest = null;
        receivedAt = 0L;
    }

    // A snapshot older than three seconds is considered stale
    public static boolean stale() {
        // Example: received at 10.0 s and checked at 13.5 s gives 3.5e9 ns, above 3e9, so stale;
        // with no snapshot the result is false.
        return latest != null && System.nanoTime() - receivedAt > 3_000_000_000L;
    }

    public static Component hint() {
        return DebugEyeDiagnostics.text("hint", ModKeyMappings.DEBUG_EYE.get().m_90863_());
    }

    /**
     * Disables the flag only; the stored snapshot remains, but accept ignores new ones until the
     * debug eye is enabled again.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientData.setDebugEyeEnabled(false);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn while the debug eye is off or while any of the three client-state
        // checks on this line fails.
        if (!ClientData.debugEyeEnabled() || minecraft.f_91074_ == null
                || minecraft.f_91080_ != null || minecraft.f_91066_.f_92062_) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The panel is at most 325 wide and leaves 16 when the width is smaller, right-aligned 6
        // from the edge. Example: width 300 gives a 284-wide panel at x = 300 - 284 - 6 = 10.
        int width = Math.min(325, graphics.m_280182_() - 16);
        int x = graphics.m_280182_() - width - 6;
        int y = 6;
        List<FormattedCharSequence> rows = new ArrayList<>();
        // Each component wraps to the panel width minus 10, matching the 5-pixel text inset on
        // each side, so one component can yield several rows.
        rows.addAll(minecraft.f_91062_.m_92923_(DebugEyeDiagnostics.text("title"), width - 10));
        rows.addAll(minecraft.f_91062_.m_92923_(hint(), width - 10));
        if (latest == null) {
            rows.addAll(minecraft.f_91062_.m_92923_(DebugEyeDiagnostics.text("waiting"), width - 10));
        } else {
            // The stale notice goes before the HUD rows, so an old snapshot is still shown, just
            // marked.
            if (stale()) rows.addAll(minecraft.f_91062_.m_92923_(DebugEyeDiagnostics.text("stale"), width - 10));
            for (Component row : latest.hud()) rows.addAll(minecraft.f_91062_.m_92923_(row, width - 10));
        }
        // Only as many rows as fit on screen, but at least three
        int visible = Math.min(rows.size(), Math.max(3, (graphics.m_280206_() - 65) / 10));
        // Background height is 10 per visible row plus 8, leaving 4 above the first row and 4
        // below the last.
        graphics.m_280509_(x, y, x + width, y + visible * 10 + 8, 0xD010151B);
        for (int i = 0; i < visible; i++) {
            // Colors go by row index, so if the title wraps, the hint color lands on the title's
            // second line.
            graphics.m_280649_(minecraft.f_91062_, rows.get(i), x + 5, y + 4 + i * 10,
                    i == 0 ? 0xFFE5C888 : i == 1 ? 0xFF9AAABA : 0xFFE0E5EA, false);
        }
    }
}
