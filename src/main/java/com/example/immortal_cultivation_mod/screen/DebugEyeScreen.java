/*
 * Shows a diagnostic snapshot as text, split over five pages, with tab buttons along the top and
 * freeze, copy and done buttons along the bottom. data() picks between a snapshot captured when
 * freezing and DebugEyeClient.latest(). currentLines() picks that snapshot's list for the current
 * page, and the render pass wraps those lines, clamps the scroll offset and draws them in a
 * clipped area with a scrollbar. maximumScroll is only recomputed during rendering, so the
 * mouse-wheel and key handlers clamp against the value from the last drawn frame, which is 0
 * before the first one.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.DebugEyeClient;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class DebugEyeScreen extends Screen {
    /**
     * The position of each key here is the page number that currentLines() switches on: 0 is luck,
     * which is also the default case, and 4 is raw.
     */
    private static final String[] PAGES = {"luck_tab", "player_tab", "target_tab", "events_tab", "raw_tab"};
    private int page;
    private int scroll;
    private int maximumScroll;
    private boolean frozen;
    /**
     * Captured from DebugEyeClient.latest() when freeze is pressed, so it can be null if nothing
     * had arrived yet; currentLines() then shows the waiting text.
     */
    private DebugEyePayloads.Snapshot frozenSnapshot;

    public DebugEyeScreen() { super(DebugEyeDiagnostics.text("title")); }

    private DebugEyePayloads.Snapshot data() {
        return frozen ? frozenSnapshot : DebugEyeClient.latest();
    }

    @Override
    protected void m_7856_() {
        // The width minus a 16 px margin is split across the five tabs and capped at 105; for
        // example, a width of 400 gives 384 / 5 = 76 px per tab, each drawn 2 px narrower to leave
        // a gap.
        int tabWidth = Math.min(105, (this.f_96543_ - 16) / PAGES.length);
        for (int index = 0; index < PAGES.length; index++) {
            // The loop index is copied into a local so the lambda captures that tab's own page
            // number.
            int targetPage = index;
            Button tab = Button.m_253074_(DebugEyeDiagnostics.text(PAGES[index]), button -> {
                page = targetPage;
                scroll = 0;
                this.m_232761_();
            }).m_252987_(8 + index * tabWidth, 25, tabWidth - 2, 20).m_253136_();
            // f_93623_ is set false only on the tab of the page being shown.
            tab.f_93623_ = page != index;
            this.m_142416_(tab);
        }

        int buttonWidth = Math.min(110, (this.f_96543_ - 24) / 3);
        this.m_142416_(Button.m_253074_(DebugEyeDiagnostics.text(frozen ? "resume" : "freeze"), button -> {
            // The snapshot is taken before the flag flips, so the frozen view starts from whatever
            // was latest at the click; resuming leaves the old snapshot in place but data() stops
            // reading it.
            if (!frozen) frozenSnapshot = DebugEyeClient.latest();
            frozen = !frozen;
            this.m_232761_();
        }).m_252987_(8, this.f_96544_ - 26, buttonWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(DebugEyeDiagnostics.text("copy"), button -> {
            if (this.f_96541_ != null) {
                // Copies the current page as plain strings, one line per component, so what is
                // copied follows the page and the frozen state.
                this.f_96541_.f_91068_.m_90911_(String.join(
                        "\n", currentLines().stream().map(Component::getString).toList()));
            }
        }).m_252987_(12 + buttonWidth, this.f_96544_ - 26, buttonWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ - buttonWidth - 8, this.f_96544_ - 26, buttonWidth, 20)
                .m_253136_());
    }

    private List<Component> currentLines() {
        DebugEyePayloads.Snapshot snapshot = data();
        if (snapshot == null) return List.of(DebugEyeDiagnostics.text("waiting"));
        return switch (page) {
            case 1 -> snapshot.player();
            case 2 -> snapshot.target();
            case 3 -> snapshot.events();
            case 4 -> snapshot.raw();
            default -> snapshot.luck();
        };
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        if (!ClientData.debugEyeEnabled()) this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -267381477);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 9, -1718136, false);
        DebugEyePayloads.Snapshot snapshot = data();
        Component status = frozen ? DebugEyeDiagnostics.text("frozen")
                : DebugEyeClient.stale() ? DebugEyeDiagnostics.text("stale")
                : DebugEyeDiagnostics.text("live", snapshot == null ? "—" : snapshot.tick());
        graphics.m_280614_(this.f_96547_, status,
                Math.max(140, this.f_96543_ - this.f_96547_.m_92852_(status) - 8), 9,
                -5194040, false);

        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : currentLines()) {
            wrapped.addAll(this.f_96547_.m_92923_(line, this.f_96543_ - 32));
        }
        int top = 53;
        int bottom = this.f_96544_ - 34;
        // Each wrapped line takes 12 px; for example, 30 lines (360 px) in a 213 px area give a
        // maximum scroll of 147. Math.max(1, …) keeps the visible height positive on very short
        // screens.
        maximumScroll = Math.max(0, wrapped.size() * 12 - Math.max(1, bottom - top));
        // The line list can shrink between frames, through a live update or a page switch, so the
        // stored offset is pulled back into range before use.
        scroll = Math.max(0, Math.min(scroll, maximumScroll));
        graphics.m_280588_(8, top, this.f_96543_ - 12, bottom);
        // Starts at the first line that is at least partly visible and stops once a line would
        // begin below the clipped area.
        for (int index = Math.max(0, scroll / 12); index < wrapped.size(); index++) {
            int y = top + index * 12 - scroll;
            if (y > bottom) break;
            graphics.m_280649_(this.f_96547_, wrapped.get(index), 10, y, -2038294, false);
        }
        graphics.m_280618_();
        if (maximumScroll > 0) {
            int height = bottom - top;
            // The thumb length is the visible fraction of the track, with a minimum of 12; with
            // height 213 and maximum 147 it is 45369 / 360 = 126, and the thumb top moves over the
            // remaining 87 px in proportion to scroll / maximumScroll.
            int thumb = Math.max(12, height * height / (height + maximumScroll));
            int thumbTop = top + (height - thumb) * scroll / maximumScroll;
            graphics.m_280509_(this.f_96543_ - 8, top, this.f_96543_ - 5, bottom, -14076867);
            graphics.m_280509_(this.f_96543_ - 8, thumbTop, this.f_96543_ - 5, thumbTop + thumb, -4997691);
        }
        // The widgets are drawn after the text so the buttons stay on top of any overflowing
        // lines.
        for (Renderable widget : this.f_169369_) {
            widget.m_88315_(graphics, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Each unit of wheel delta moves 36 px, which is three lines; a positive delta scrolls
        // toward the top.
        scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) (delta * 36.0)));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Pressing the debug-eye key closes the screen in every case, but the toggle payload is
        // sent only when m_96638_() is false.
        if (ModKeyMappings.DEBUG_EYE.get().m_90832_(key, scan)) {
            if (!this.m_96638_()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
            }
            this.m_7379_();
            return true;
        }
        if (key == 267) {
            // Key 267 moves down by the screen height minus 90 and key 266 moves up by the same
            // amount, each clamped to the scroll range; 268 jumps to the top and 269 to the
            // bottom.
            scroll = Math.min(maximumScroll, scroll + this.f_96544_ - 90);
            return true;
        }
        if (key == 266) {
            scroll = Math.max(0, scroll - this.f_96544_ + 90);
            return true;
        }
        if (key == 268) {
            scroll = 0;
            return true;
        }
        if (key == 269) {
            scroll = maximumScroll;
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
