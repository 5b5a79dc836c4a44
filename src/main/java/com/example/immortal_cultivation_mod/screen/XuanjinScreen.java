/*
 * Client-side panel for a spirit companion bond, fed by View payloads (a session id, a state tag
 * and a feedback text) and answering with Action payloads whose string ids name what the player
 * chose. The static accept entry point opens, refreshes or closes the screen for a session, and
 * every label, bar and availability check then reads the latest state tag. Deadlines in that tag
 * are compared with now(), which adds the client ticks counted since the last update to the
 * server's Now value. The layout is rebuilt on tab, page or confirm-mode changes, and a pending
 * flag allows one action in flight until the next View arrives.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class XuanjinScreen extends Screen {
    private static final int GOLD = -8889040, EDGE = -6648203, TEXT = -14075342, MUTED = -10919854;
    /**
     * Ids double as button action ids and translation suffixes; only ids in BOND or TECHNIQUES get
     * the hover details box in render.
     */
    private static final List<String> BOND = List.of("manifest", "recall", "feed", "possess");
    private static final List<String> TECHNIQUES = List.of("eyes", "claw", "reach", "voice", "devour", "tails",
            "vortex", "swallow", "return", "refine", "dash");

    /**
     * Key used by accept to decide whether an incoming View belongs to the open screen or needs a
     * fresh one.
     */
    private final UUID session;
    private CompoundTag state;
    private Component feedback = Component.m_237119_();
    /**
     * receivedTick stores the value of ticks when the current state arrived, so now() can advance
     * the server clock locally between updates.
     */
    private int left, top, panelW, panelH, sideW, contentX, contentW, tab, page, ticks, receivedTick;
    private boolean pending, confirming;

    /**
     * One rectangle serves both the lantern drawing and the drag hit test in overLantern.
     */
    private int sceneX, sceneW, sceneY, sceneH;
    // Opening orientation in degrees; restored by right click.
    private float yaw = 215.0F;
    private float pitch = 15.0F;
    private boolean dragging;
    private boolean manualRotation;
    private final ItemStack lantern = new ItemStack(ModItems.XUANJIN_SEAL.get());

    public XuanjinScreen(XuanjinPayloads.View view) {
        super(tr("title"));
        this.session = view.session(); this.state = view.state(); this.feedback = view.feedback();
        // Page is kept only on the techniques tab, the only list longer than six entries; other
        // tabs always start on page 0.
        this.tab = GameApi.clamp(state.m_128451_("GuiTab"), 0, 2);
        this.page = tab == 1 ? GameApi.clamp(state.m_128451_("GuiPage"), 0, 1) : 0;
        // Here ticks and receivedTick are both zero, so comparing with the raw Now value matches
        // what now() would give.
        this.confirming = state.m_128454_("FreeConfirmUntil") > state.m_128454_("Now");
    }

    private static Component tr(String key, Object... args) { return Component.m_237110_("xuanjin.gui." + key, args); }
    private static Component actionName(String id) { return Component.m_237115_("xuanjin.action." + id); }

    public static void accept(XuanjinPayloads.View view) {
        Minecraft mc = Minecraft.m_91087_();
        // A fresh screen is made only when an open, non-closing View arrives and the current
        // screen is not already this session; a View for another session while one is shown
        // replaces it the same way.
        if (view.open() && !view.close() && !(mc.f_91080_ instanceof XuanjinScreen current && current.session.equals(view.session()))) {
            mc.m_91152_(new XuanjinScreen(view)); return;
        }
        if (mc.f_91080_ instanceof XuanjinScreen screen && screen.session.equals(view.session())) {
            if (view.close()) {
                mc.m_91152_(null);
                // On close the feedback text, if any, is handed to the player so it stays visible
                // after the screen is gone.
                if (mc.f_91074_ != null && !view.feedback().getString().isEmpty()) mc.f_91074_.m_5661_(view.feedback(), true);
            } else {
                boolean old = screen.confirming;
                // Clearing pending here is what unlocks the buttons again after send; stamping
                // receivedTick restarts the local clock extrapolation.
                screen.state = view.state(); screen.feedback = view.feedback(); screen.receivedTick = screen.ticks; screen.pending = false;
                screen.confirming = screen.state.m_128454_("FreeConfirmUntil") > screen.now();
                // Layout only depends on confirming among these fields, so a rebuild is needed
                // only when that flag flips.
                if (old != screen.confirming) screen.m_7856_();
            }
        }
    }

    /**
     * Example: Now 1000 arrived at ticks 40; at ticks 55 this returns 1015.
     */
    private long now() { return state.m_128454_("Now") + ticks - this.receivedTick; }
    private int seal() { return GameApi.clamp(state.m_128451_("Seal"), 0, 6); }

    @Override protected void m_7856_() {
        this.m_169413_();
        // Example at 427 by 240: panel 411 by 224 at (8, 8), sideW clamp(102) = 102, contentX 24,
        // contentW 379, scene 163 wide at x 132, y 80, 60 high.
        panelW = Math.min(500, this.f_96543_ - 16); panelH = Math.min(320, this.f_96544_ - 16);
        left = (this.f_96543_ - panelW) / 2; top = (this.f_96544_ - panelH) / 2;
        sideW = GameApi.clamp(panelW / 4, 80, 120);
        contentX = left + 16; contentW = panelW - 32;
        sceneX = contentX + sideW + 6;
        // The scene sits between the two side columns, each sideW wide with a 6 pixel gap.
        sceneW = contentW - sideW * 2 - 12;
        sceneY = top + 72; sceneH = panelH - 164;

        m_142416_(new PanelButton(left + panelW - 28, top + 10, 18, 18,
                Component.m_237113_("\u00d7"), null, this::m_7379_));

        // Confirm mode shows only the close button and the cancel/confirm pair and returns before
        // any tabs are added; the narrower margins also shift the confirm text drawn in render.
        if (confirming) {
            contentX = left + 18; contentW = panelW - 36;
            m_142416_(new PanelButton(contentX, top + panelH - 83, (contentW - 6) / 2, 24,
                    tr("cancel"), null, () -> send("cancel_free")));
            m_142416_(new PanelButton(contentX + (contentW + 6) / 2, top + panelH - 83, (contentW - 6) / 2, 24,
                    tr("release_confirm"), "free_confirm", () -> send("free_confirm")));
            return;
        }
        String[] tabs = {"bond", "techniques", "seals"};
        int tw = (contentW - 8) / 3;
        for (int i = 0; i < 3; i++) {
            int selected = i;
            PanelButton button = new PanelButton(contentX + i * (tw + 4), top + 42, tw, 20,
                    tr(tabs[i]), null, () -> { tab = selected; page = 0; rememberView(); m_7856_(); });
            button.selected = tab == i;
            m_142416_(button);
        }
        if (tab < 2) {
            List<String> list = tab == 0 ? BOND : TECHNIQUES;
            int rowH = Math.min(40, (panelH - 144) / 3);
            // Six cells per page, two columns and three rows: cell parity picks the left or right
            // column, cell / 2 the row. Techniques page 1 shows indexes 6 to 10 in cells 0 to 4.
            for (int i = page * 6; i < Math.min(list.size(), page * 6 + 6); i++) {
                String id = list.get(i); int cell = i - page * 6;
                PanelButton button = new PanelButton(cell % 2 == 0 ? contentX : contentX + contentW - sideW,
                        top + 74 + (cell / 2) * rowH, sideW, rowH - 2, actionName(id), id,
                        () -> send(tab == 1 ? "select_" + id : id));
                m_142416_(button);
            }
            if (list.size() > 6) {
                // Wraps around: with 11 techniques there are (11 + 5) / 6 = 2 pages, so page 1
                // goes back to 0.
                int nextPage = (page + 1) % ((list.size() + 5) / 6);
                m_142416_(new PanelButton(sceneX, top + panelH - 85, sceneW, 17,
                        tr("page", page + 1, (list.size() + 5) / 6), null, () -> { page = nextPage; rememberView(); m_7856_(); }));
            }
        } else {
            m_142416_(new PanelButton(contentX, top + 74, sideW, 26, actionName("unlock"), "unlock",
                    () -> send("unlock")));
            m_142416_(new PanelButton(contentX + contentW - sideW, top + 74, sideW, 26, actionName("free"), "free",
                    () -> send("free")));
        }
    }

    private void send(String id) {
        // Drops the click while an earlier action awaits its View or when there is no connection;
        // pending is cleared only in accept.
        if (pending || this.f_96541_.m_91403_() == null) return;
        pending = true;
        PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, id));
    }

    private void rememberView() {
        // Lets the server remember tab and page, which the constructor reads back as GuiTab and
        // GuiPage.
        if (this.f_96541_.m_91403_() != null)
            PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, "view_" + tab + "_" + page));
    }

    @Override public void m_86600_() {
        ticks++;
        // Asks for fresh state every 20 client ticks so bars and cooldowns keep moving without
        // player input.
        if (ticks % 20 == 0 && this.f_96541_.m_91403_() != null)
            PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, "refresh"));
        // Leaves confirm mode locally once the countdown passes, even if no update has arrived
        // yet.
        if (confirming && state.m_128454_("FreeConfirmUntil") <= now()) { confirming = false; m_7856_(); }
    }

    @Override public void m_7861_() {
        // Tells the server this session's screen is gone.
        if (this.f_96541_.m_91403_() != null)
            PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, "close"));
    }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics g) {}

    private int required(String id) {
        // Minimum seal level per action; ids not listed need 0.
        return switch (id) { case "eyes" -> 1; case "claw", "reach" -> 2; case "voice" -> 4;
            case "devour" -> 5; case "possess", "tails", "vortex", "swallow", "return", "refine",
                    "dash", "free", "free_confirm" -> 6; default -> 0; };
    }
    private int cost(String id) {
        // Claw has a flat 800 cost at the top seal, otherwise a fifth of the stage energy with a
        // floor of 20, e.g. stage energy 300 gives 60.
        return switch (id) { case "claw" -> seal() == 6 ? 800
                                 : Math.max(20, XuanjinRules.stage(seal()).energy() / 5);
            case "vortex" -> 2500; case "possess" -> 1000; case "dash" -> 200; default -> 0; };
    }
    private Component details(String id) {
        // Claw and voice help texts take a fixed number argument; every other id uses its plain
        // help key.
        Component help = id.equals("claw") ? tr("help.claw", 12)
                : id.equals("voice") ? tr("help.voice", 32) : tr("help." + id);
        MutableComponent text = Component.m_237119_().m_7220_(actionName(id)).m_130946_("\n\n").m_7220_(help);
        if (TECHNIQUES.contains(id)) {
            String cooldown = XuanjinRules.cooldownSeconds(id);
            text.m_130946_("\n\n").m_7220_(tr("spell_stats", required(id), cost(id), cooldown));
            // Damage range shown as two and three times the stage attack, truncated to ints.
            if (id.equals("claw")) text.m_130946_("\n").m_7220_(tr("claw_damage",
                    (int) (XuanjinRules.stage(seal()).attack() * 2.0F),
                    (int) (XuanjinRules.stage(seal()).attack() * 3.0F)));
            text.m_130946_("\n").m_7220_(tr("select_hint"));
        }
        return text;
    }
    /**
     * Returns the first blocking reason or null when the action can be sent. Order matters:
     * pending, seal level, cooldown and energy are checked for every id before the id-specific
     * rules.
     */
    private Component unavailable(String id) {
        if (pending) return tr("waiting");
        if (seal() < required(id)) return tr("seal_required", required(id));
        long cooldown = state.m_128454_("Cooldown." + id) - now();
        // Converts remaining ticks to whole seconds rounded up: 21 ticks shows 2.
        if (cooldown > 0) return tr("cooldown", (cooldown + 19) / 20);
        if (state.m_128451_("Energy") < cost(id)) return tr("cost", cost(id));

        // Counts the companion as out when the Active flag is set or either timed state has not
        // yet expired.
        boolean active = state.m_128471_("Active")
                || state.m_128454_("ManifestUntil") > now()
                || state.m_128454_("PossessUntil") > now();
        // Unlock checks requirements of the next seal, seal() + 1, so the all-seals check must
        // come first.
        if (id.equals("unlock")) {
            if (seal() == 6) return tr("all_seals");
            if (active) return Component.m_237115_("xuanjin.recall_first");
            if (state.m_128451_("Realm") < XuanjinRules.stage(seal() + 1).realmStage()) return tr("realm_required");
            if (state.m_128451_("Trust") < XuanjinRules.unlockTrust(seal() + 1))
                return tr("trust_required", XuanjinRules.unlockTrust(seal() + 1));
            if (state.m_128451_("Energy") < XuanjinRules.unlockEnergy(seal() + 1))
                return tr("cost", XuanjinRules.unlockEnergy(seal() + 1));
        }
        if ((id.equals("manifest") || id.equals("possess"))) {
            if (active) return tr("already_active");
            if (state.m_128454_("RecoverUntil") > now())
                return tr("recovering", (state.m_128454_("RecoverUntil") - now() + 19) / 20);
        }
        // Feeding needs Qi of at least a tenth of stage energy, never below 20.
        if (id.equals("feed") && state.m_128451_("Qi") < Math.max(20, XuanjinRules.stage(seal()).energy() / 10))
            return tr("qi_required");
        if (id.equals("recall") && !active) return tr("resting");
        if (List.of("devour", "tails", "vortex", "swallow", "return", "refine").contains(id) && !active)
            return tr("manifest_first");
        // Dash is only usable during possession, tested on its own deadline rather than on active.
        if (id.equals("dash") && state.m_128454_("PossessUntil") <= now()) return tr("possess_first");
        if (List.of("swallow", "return", "refine").contains(id) && !state.m_128471_("VortexReady"))
            return tr("vortex_first");
        // The confirm button stays blocked once the server-set window has passed.
        if (id.equals("free_confirm") && state.m_128454_("FreeConfirmUntil") <= now()) return tr("expired");
        return null;
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Draws its own full-screen dim layer before the panel art.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, -1609558250);
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        CultivationGuiTextures.drawLandscape(g, left, top, panelW, panelH);
        centeredFit(g, this.f_96539_, left + panelW / 2, top + 17, (int) (panelW * .34F), GOLD);
        if (!confirming) {
            int stageColor = MUTED;
            centeredFit(g, Component.m_237115_("xuanjin.stage." + seal()), left + panelW / 2, top + 64, contentW, stageColor);
        }

        if (confirming) {
            CultivationGuiTextures.drawInnerBox(g, contentX - 6, top + 44, contentW + 12, panelH - 101);
            fit(g, tr("release_title"), contentX, top + 51, contentW, -7783895);
            wrap(g, tr("release_warning"), contentX, top + 73, contentW, Math.max(3, (panelH - 164) / 11), TEXT);
            // Shows the confirm countdown in seconds, rounded up and never negative.
            fit(g, tr("confirm_seconds", Math.max(0L, (state.m_128454_("FreeConfirmUntil") - now() + 19) / 20)),
                    contentX, top + panelH - 101, contentW, GOLD);
        } else {
            renderLantern(g, partial);
            if (tab == 2) {
                // Capped at 6 so the unlock column still names a valid stage once every seal is
                // open.
                int next = Math.min(6, seal() + 1);
                int right = contentX + contentW - sideW;
                CultivationGuiTextures.drawInnerBox(g, contentX, top + 105, sideW, Math.max(49, panelH - 175));
                CultivationGuiTextures.drawInnerBox(g, right, top + 105, sideW, Math.max(49, panelH - 175));
                fit(g, seal() == 6 ? tr("all_seals") : tr("next_seal", Component.m_237115_("xuanjin.stage." + next)),
                        contentX + 5, top + 112, sideW - 10, GOLD);
                fit(g, Component.m_237115_("xuanjin.realm." + next), contentX + 5, top + 125, sideW - 10, MUTED);
                fit(g, tr("trust_required", XuanjinRules.unlockTrust(next)), contentX + 5, top + 138, sideW - 10, MUTED);
                fit(g, tr("cost", XuanjinRules.unlockEnergy(next)), right + 5, top + 112, sideW - 10, MUTED);
                wrap(g, tr("release_short"), right + 5, top + 125, sideW - 10, 2, -7783895);
                // Seven cells for seals 0 to 6; cells up to the current seal are filled and the
                // current one gets a gold frame.
                int cell = (sceneW - 12) / 7;
                for (int i = 0; i < 7; i++) {
                    int x = sceneX + i * (cell + 2);
                    g.m_280509_(x, top + panelH - 85, x + cell, top + panelH - 69,
                            i <= seal() ? -11174800 : -3619410);
                    if (i == seal()) g.m_280637_(x, top + panelH - 85, cell, 16, GOLD);
                    g.m_280137_(this.f_96547_, Integer.toString(i), x + cell / 2, top + panelH - 81,
                            i <= seal() ? -461857 : TEXT);
                }
            } else if (tab == 0) {
                // Possession takes precedence over manifestation when both deadlines are still
                // running.
                String status = state.m_128454_("PossessUntil") > now() ? "possessing"
                        : state.m_128454_("ManifestUntil") > now() ? "manifested" : "resting";
                centeredFit(g, tr(status), left + panelW / 2, top + panelH - 81, sceneW, MUTED);
                // Hints are shown only on tall panels, where the space below the bond buttons is
                // free.
                if (panelH >= 280) {
                    wrap(g, tr("bond_hint"), contentX + 3, top + 165, sideW - 6, 4, MUTED);
                    wrap(g, tr("rotate_hint"), contentX + contentW - sideW + 3, top + 165, sideW - 6, 4, MUTED);
                }
            }
            int bars = top + panelH - 61, w = (contentW - 16) / 2;
            XuanjinRules.Stage stage = XuanjinRules.stage(seal());
            bar(g, "health", state.m_128457_("Health"), stage.health(), contentX, w, bars, -5545392);
            // Energy and health maxima come from the current stage; trust and freedom are out of
            // 100.
            bar(g, "energy", state.m_128451_("Energy"), stage.energy(), contentX + contentW - w, w, bars, -12285061);
            bar(g, "trust", state.m_128451_("Trust"), 100.0F, contentX, w, bars + 19, -6384560);
            bar(g, "freedom", state.m_128451_("Freedom"), 100.0F, contentX + contentW - w, w, bars + 19, -4949431);
        }

        int footerY = top + panelH - 24;
        // Without feedback the footer falls back to a hint that suits the tab.
        Component message = feedback.getString().isEmpty() ? (tab == 1 ? tr("select_hint") : tr("rotate_hint")) : feedback;
        wrap(g, message, contentX + 3, footerY, contentW - 6, 2, MUTED);

        // Buttons are drawn after the panel so they sit on top, and the details box after them so
        // it covers buttons.
        super.m_88315_(g, mouseX, mouseY, partial);
        for (GuiEventListener child : this.m_6702_()) if (child instanceof PanelButton button) {
            if (button.actionId != null && (BOND.contains(button.actionId) || TECHNIQUES.contains(button.actionId)) && button.m_198029_()) {
                renderDetails(g, details(button.actionId), mouseX, mouseY);
                // At most one details box per frame: the first hovered BOND or TECHNIQUES button
                // wins.
                break;
            }
        }
        // Hovering the footer shows the full message as a tooltip, since wrap cuts it to two
        // lines.
        if (mouseX >= contentX && mouseX < contentX + contentW && mouseY >= footerY && mouseY < top + panelH)
            g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(message, Math.min(280, this.f_96543_ - 24)), mouseX, mouseY);
    }

    /**
     * Shrinks the box uniformly when its text is taller than the screen; e.g. 20 lines give height
     * 212, and on a 200 high screen the scale is 184 / 212, about 0.87.
     */
    private void renderDetails(GuiGraphics g, Component text, int mouseX, int mouseY) {
        int boxW = Math.min(310, this.f_96543_ - 24);
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, boxW - 12);
        int boxH = lines.size() * 10 + 12;
        float scale = Math.min(1.0F, (this.f_96544_ - 16.0F) / boxH);
        // Placed 10 pixels below and right of the cursor, then clamped so the scaled box stays 8
        // pixels inside the screen.
        int x = GameApi.clamp(mouseX + 10, 8, Math.max(8, this.f_96543_ - (int) Math.ceil(boxW * scale) - 8));
        int y = GameApi.clamp(mouseY + 10, 8, Math.max(8, this.f_96544_ - (int) Math.ceil(boxH * scale) - 8));
        g.m_280168_().m_85836_();
        // The high Z offset keeps the box in front of the buttons and the lantern.
        g.m_280168_().m_252880_(x, y, 600.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280509_(0, 0, boxW, boxH, -266854365);
        g.m_280637_(0, 0, boxW, boxH, EDGE);
        for (int i = 0; i < lines.size(); i++) g.m_280649_(this.f_96547_, lines.get(i), 6, 6 + i * 10, -857387, false);
        g.m_280168_().m_85849_();
    }

    private void renderLantern(GuiGraphics g, float partial) {
        // Clips drawing to the scene rectangle and flushes pending GUI geometry before switching
        // to depth-tested 3D item lighting.
        g.m_280588_(sceneX, sceneY, sceneX + sceneW, sceneY + sceneH);
        g.m_280262_();
        RenderSystem.enableDepthTest();
        Lighting.m_84931_();
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(sceneX + sceneW / 2F, sceneY + sceneH / 2F, 180F);
            float scale = Math.min(sceneW * .9F, sceneH * .9F);
            // Negative Y scale flips the model upright, since screen Y runs downward.
            pose.m_85841_(scale, -scale, scale);
            pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            // Without manual rotation the model spins 0.4 degrees per tick, using partial ticks
            // for smooth motion.
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw + (manualRotation ? 0F : (ticks + partial) * .4F)));
            this.f_96541_.m_91291_().m_269128_(lantern, ItemDisplayContext.NONE, 15728880,
                    OverlayTexture.f_118083_, pose, g.m_280091_(), this.f_96541_.f_91073_, 0);
            g.m_280262_();
        } finally {
            pose.m_85849_();
            RenderSystem.disableDepthTest();
            Lighting.m_84930_();
            g.m_280618_();
        }
    }

    private boolean overLantern(double x, double y) {
        return !confirming && x >= sceneX && x < sceneX + sceneW && y >= sceneY && y < sceneY + sceneH;
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        if (overLantern(x, y)) {
            if (button == 0) {
                // Freeze the slow idle spin and keep the visible pose stable.
                if (!manualRotation) yaw += ticks * .4F;
                manualRotation = true;
                dragging = true;
                return true;
            }
            // Right click restores the opening orientation and resumes the idle spin.
            if (button == 1) {
                yaw = 215F;
                pitch = 15F;
                manualRotation = false;
                return true;
            }
        }
        return super.m_6375_(x, y, button);
    }

    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) {
            yaw += (float) dx * .8F;
            // Pitch is kept between -35 and 55 degrees; yaw is unbounded.
            pitch = GameApi.clamp(pitch + (float) dy * .6F, -35F, 55F);
            return true;
        }
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override public boolean m_6348_(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    private void centeredFit(GuiGraphics g, Component text, int x, int y, int w, int color) {
        // Centers on the drawn width, capped at w because fit scales wider text down to w.
        fit(g, text, x - Math.min(w, this.f_96547_.m_92852_(text)) / 2, y, w, color);
    }

    private void bar(GuiGraphics g, String name, float value, float max, int x, int w, int y, int color) {
        // Label shows the value floored at 0; energy also shows its regeneration rate.
        Component label = tr(name, Math.max(0, (int) value), (int) max);
        if (name.equals("energy")) label = Component.m_237119_().m_7220_(label).m_130946_(" ")
                .m_7220_(tr("regen_rate", XuanjinRules.regeneration(seal())));
        fit(g, label, x, y, w, TEXT);
        g.m_280509_(x, y + 11, x + w, y + 14, -4606049);
        // Fill fraction is clamped to 0..1, so values above max show a full bar.
        g.m_280509_(x, y + 11, x + (int) (w * GameApi.clamp(value / max, 0.0F, 1.0F)), y + 14, color);
    }

    private void wrap(GuiGraphics g, Component text, int x, int y, int w, int lines, int color) {
        List<FormattedCharSequence> split = this.f_96547_.m_92923_(text, w);
        // Draws at most the given number of wrapped lines at 11 pixel spacing; the rest is cut.
        for (int i = 0; i < Math.min(lines, split.size()); i++)
            g.m_280649_(this.f_96547_, split.get(i), x, y + i * 11, color, false);
    }

    private void fit(GuiGraphics g, Component text, int x, int y, int w, int color) {
        // Scales text down, never up, to fit w: a 150 pixel label in 100 pixels draws at 0.67. The
        // max with 1 avoids dividing by zero for empty text.
        float scale = Math.min(1.0F, (float) w / Math.max(1, this.f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(this.f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * actionId is null for navigation buttons, which always run their callback and draw a centered
     * label without a status line.
     */
    private final class PanelButton extends AbstractButton {
        private final String actionId; private final Runnable callback; private boolean selected;
        PanelButton(int x, int y, int w, int h, Component name, String actionId, Runnable callback) {
            super(x, y, w, h, name); this.actionId = actionId; this.callback = callback;
        }
        /**
         * True only for technique ids on the techniques tab; those buttons select rather than
         * cast.
         */
        private boolean technique() { return tab == 1 && actionId != null && TECHNIQUES.contains(actionId); }
        @Override public void m_5691_() {
            // Technique selection needs only no pending action and enough seal level, ignoring
            // cooldown and energy; every other action button needs unavailable to return null.
            if (actionId == null || (technique() ? !pending && seal() >= required(actionId) : unavailable(actionId) == null))
                callback.run();
        }
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            Component reason = actionId == null ? null : unavailable(actionId);
            boolean enabled = reason == null;
            if (technique()) {
                // For techniques the highlight follows the server's SelectedTechnique each frame;
                // tab buttons keep the flag set when built.
                selected = actionId.equals(state.m_128461_("SelectedTechnique"));
                enabled = !pending && seal() >= required(actionId);
            }
            boolean danger = actionId != null && actionId.startsWith("free");
            // Free actions get a danger-colored frame and label.
            CultivationGuiTextures.drawButton(g, m_252754_(), m_252907_(), this.f_93618_, this.f_93619_,
                    enabled, m_198029_() || selected);
            g.m_280637_(m_252754_(), m_252907_(), this.f_93618_, this.f_93619_,
                    danger ? -6467256 : (m_198029_() || selected) ? -1656205 : EDGE);
            if (selected) g.m_280509_(m_252754_() + 3, m_252907_() + this.f_93619_ - 3,
                    m_252754_() + this.f_93618_ - 3, m_252907_() + this.f_93619_ - 2, -1656205);
            // Labelled action buttons put the name near the top to leave room for the status line.
            int ty = m_252907_() + (actionId == null ? (this.f_93619_ - 8) / 2 : 4);
            fit(g, m_6035_(), m_252754_() + 5, ty, this.f_93618_ - 10,
                    enabled ? (danger ? -15961 : -461857) : -3816781);
            if (actionId != null) {
                // Status line priority: selected technique, then blocking reason, then a select
                // prompt for techniques, then cost if any, else ready.
                Component detail = selected && technique() ? tr("selected")
                        : reason != null ? reason
                        : technique() ? tr("select") : cost(actionId) > 0 ? tr("cost", cost(actionId)) : tr("ready");
                fit(g, detail, m_252754_() + 5, m_252907_() + this.f_93619_ - 11, this.f_93618_ - 10,
                        enabled ? -5448765 : -3816781);
            }
        }
        @Override protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
    }
}
