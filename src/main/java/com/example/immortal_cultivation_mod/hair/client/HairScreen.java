/*
 * Lets the player edit a hair item's style, color and helmet mode as a draft, and sends the draft
 * to the server in a HairPayload only when apply is pressed. The screen has three tabs: a two-page
 * grid of style cards, a color editor with HSV sliders, hex and RGB fields and palettes, and a
 * skin-face eyedropper. widgets() rebuilds the whole widget set for the current tab after any
 * change that alters a label or an active flag. color is the single source of truth: setColor
 * stores it and pushes it into hue/saturation/value, the edit boxes and the sliders, while the
 * syncing flag stops their responders from feeding back. All drawing is scaled by uiScale and
 * every mouse handler divides incoming coordinates by it, so layout offsets are in logical units,
 * and skin searches are tagged with the request counter so stale results are dropped.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RenderEditBox;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.example.immortal_cultivation_mod.hair.HairMenu;
import com.example.immortal_cultivation_mod.hair.HairPayload;
import com.example.immortal_cultivation_mod.hair.HairStyle;
import com.example.immortal_cultivation_mod.hair.SkinPixels;
import com.example.immortal_cultivation_mod.screen.CultivationGuiButton;
import com.example.immortal_cultivation_mod.screen.CultivationGuiTextures;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class HairScreen extends AbstractContainerScreen<HairMenu> {
    /**
     * These four ints are passed as the color argument to text, fill and outline calls; INK is
     * used for main text, MUTED for hints and labels, and EDGE and GOLD for normal and highlighted
     * outlines.
     */
    private static final int INK = -14075342;
    private static final int MUTED = -10919854;
    private static final int EDGE = -6648203;
    private static final int GOLD = -6720713;

    /**
     * 24-bit RGB values, ORed with 0xFF000000 when drawn and compared against color, which is
     * masked to 24 bits. Entry i pairs with PRESET_NAMES[i] for the hover tooltip, whose bounds
     * check is hard-coded to 10, so both arrays must stay the same length of 10.
     */
    private static final int[] PRESETS = {
            1447968, 2758674, 5716004, 9859148, 14401930, 15855332,
            9212054, 11486509, 7282728, 1385521
    };
    private static final String[] PRESET_NAMES = {
            "black", "dark_brown", "brown", "light_brown", "blonde",
            "white", "gray", "red", "dark_red", "blue_black"
    };

    /**
     * style -1 means no style, from the remove button; hovered is -1 when no card is under the
     * mouse. tab is 0 for styles, 1 for color and 2 for skin; page is 0 or 1; helmet stays in 0..2
     * because it indexes the mode labels.
     */
    private int style, color, helmet, tab, page, hovered = -1;
    /**
     * face indexes the five face buttons. zoom is the drawn size of one skin pixel, kept in 8..20
     * in steps of 2. selected is the picked RGB or -1, and selectedX/selectedY are the picked grid
     * cell or -1.
     */
    private int face, zoom = 16, selected = -1, selectedX = -1, selectedY = -1;
    /**
     * Generation counter bumped by search, loadOwnSkin and m_7861_; a search callback applies its
     * result only if the number it captured still matches.
     */
    private int request;
    /**
     * HSV channels in 0..1, kept in step with color by setHsv or set directly by the sliders.
     */
    private float hue, saturation, value;
    /**
     * Preview rotation in degrees; dragging leaves yaw unbounded but clamps pitch to -55..55, and
     * previewZoom stays in 0.6..1.4.
     */
    private float yaw = -18, pitch = 6, previewZoom = 1F;
    /**
     * Never above 1; see m_7856_.
     */
    private double uiScale = 1;
    /**
     * While syncing is true, the field responders ignore changes made by setColor itself.
     * saveColor is sent in the payload.
     */
    private boolean syncing, dragging, overlay, eyedropper = true, saveColor;
    /**
     * Edit boxes of the current tab in creation order, used for Tab cycling and to recognise a
     * focused field; it is cleared on every rebuild.
     */
    private final List<RenderEditBox> fields = new ArrayList<>();
    private RenderEditBox hex, red, green, blue, name;
    private ColorSlider hueSlider, saturationSlider, valueSlider;
    private SkinPixels skin;
    private Component skinStatus = tr("skin.prompt");
    private String username = "";

    public HairScreen(HairMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 620; f_97727_ = 348;
        // The draft starts from the equipped hair stack; a negative stored style is raised to 0.
        ItemStack stack = HairData.equipped(inventory.f_35978_, "hair");
        style = Math.max(0, HairData.style(stack));
        color = HairData.color(stack);
        helmet = HairData.helmet(stack);
        // Derive the slider channels from the loaded color before any widget is built.
        setHsv();
    }

    private void setHsv() {
        float[] values = Color.RGBtoHSB(color >> 16 & 255, color >> 8 & 255, color & 255, null);
        hue = values[0]; saturation = values[1]; value = values[2];
    }

    @Override
    protected void m_7856_() {
        // Shrinks the UI only when the reported size is below 640x370, e.g. a 480x370 size gives
        // min(1, 0.75, 1) = 0.75.
        uiScale = Math.min(1D, Math.min(f_96541_.m_91268_().m_85445_() / 640D,
                f_96541_.m_91268_().m_85446_() / 370D));
        // Dividing by uiScale enlarges the logical size, e.g. 480 / 0.75 = 640, so the 620x348
        // panel fits. Both sizes are stored before super.m_7856_() and widgets() run, so widgets
        // are placed relative to f_97735_/f_97736_ within the enlarged area.
        f_96543_ = (int) (f_96541_.m_91268_().m_85445_() / uiScale);
        f_96544_ = (int) (f_96541_.m_91268_().m_85446_() / uiScale);
        super.m_7856_();
        widgets();
    }

    /**
     * Each tab has its own widget set, so switching tabs must rebuild; selectStyle changes nothing
     * that widgets() shows.
     */
    public void selectTab(int newTab) { tab = newTab; widgets(); }
    public void selectStyle(int newStyle) { style = newStyle; }
    /**
     * Goes through setColor so the HSV channels and any visible fields follow the new color.
     */
    public void setDraftColor(int rgb) { setColor(rgb, false, null); }
    public int draftColor() { return color; }

    public void loadOwnSkin() {
        // Bumping request makes any pending search result be discarded, so it cannot overwrite the
        // skin loaded here.
        request++;
        // Loads synchronously. On success the old pick is cleared; on failure the previous skin
        // and pick stay and only the status shows the error.
        try { skin = SkinReference.own(); skinStatus = tr("skin.own"); selectedX = selectedY = selected = -1; }
        catch (Exception error) { skinStatus = SkinReference.errorMessage(error); }
        widgets();
    }

    /**
     * Every UI string key is prefixed with "hair.ui.".
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("hair.ui." + key, args);
    }

    private CultivationGuiButton button(String key, int x, int y, int w, Runnable action) {
        // "+" and "-" are shown as literal text; every other key is translated. Coordinates are
        // relative to the panel origin and height is fixed at 20.
        Component label = (key.equals("+") || key.equals("-")) ? Component.m_237113_(key) : tr(key);
        return m_142416_(new CultivationGuiButton(f_97735_ + x, f_97736_ + y, w, 20, label, action));
    }

    private void widgets() {
        // Removes all widgets and nulls the field and slider references, so setColor skips widgets
        // that belong to a tab that is no longer shown.
        m_169413_(); fields.clear(); name = blue = green = red = hex = null;
        valueSlider = saturationSlider = hueSlider = null;
        String[] tabs = {"styles", "color", "skin"};
        for (int i = 0; i < tabs.length; i++) {
            int index = i;
            CultivationGuiButton b = button(tabs[i], 200 + i * 132, 42, 129, () -> selectTab(index));
            // Only the button of the current tab gets f_93623_ false.
            b.f_93623_ = i != tab;
        }
        // Same 0.6..1.4 range as mouse-wheel zoom in the preview.
        button("-", 126, 66, 24, () -> previewZoom = Math.max(0.6F, previewZoom - 0.1F));
        button("+", 153, 66, 24, () -> previewZoom = Math.min(1.4F, previewZoom + 0.1F));
        button("front", 14, 286, 51, () -> { yaw = 0; pitch = 0; });
        button("side", 69, 286, 51, () -> { yaw = 90; pitch = 0; });
        button("back", 124, 286, 51, () -> { yaw = 180; pitch = 0; });
        // Only changes the draft; nothing is sent until apply.
        button("remove", 14, 318, 105, () -> style = -1);
        button("cancel", 500, 318, 106, this::m_7379_);
        // Sends the draft style, color, helmet and saveColor; the screen stays open afterwards.
        button("apply", 386, 318, 106, () -> PacketDistributor.sendToServer(new HairPayload(f_97732_.f_38840_, style, color, helmet, saveColor)));
        String[] modes = {"helmet.full", "helmet.compact", "helmet.hide"};
        // Cycles 0 to 1 to 2 and back to 0 and rebuilds so the label follows. On the skin tab it
        // moves right and narrows, because that tab's widgets use the left part of this row.
        button(modes[helmet], tab == 2 ? 402 : 200, 286, tab == 2 ? 193 : 292, () -> { helmet = (helmet + 1) % 3; widgets(); });
        if (tab == 0) {
            // Only two pages of ten cards, so style indices run up to 19 and HairStyle.values()
            // must have at least 20 entries.
            button("previous", 202, 257, 88, () -> { page = 0; widgets(); }).f_93623_ = page > 0;
            button("next", 506, 257, 88, () -> { page = 1; widgets(); }).f_93623_ = page < 1;
        }
        if (tab == 1) colorWidgets();
        if (tab == 2) skinWidgets();
    }

    private RenderEditBox field(int x, int y, int w, String initial, int limit) {
        // The text area is inset by 4 on each side of the given box; its frame is drawn in m_7286_
        // with height 18.
        RenderEditBox f = new RenderEditBox(f_96547_, f_97735_ + x + 4, f_97736_ + y + 4, w - 8, 10, Component.m_237119_());
        f.m_94182_(false); f.m_94202_(INK); f.m_94205_(MUTED); f.setTextShadow(false);
        // The limit caps the character count, e.g. 7 for "#" plus six hex digits and 3 for one RGB
        // channel.
        f.m_94199_(limit); f.m_94144_(initial);
        fields.add(f); return m_142416_(f);
    }

    private void colorWidgets() {
        hueSlider = m_142416_(new ColorSlider(0, 200, 132, 234, hue));
        saturationSlider = m_142416_(new ColorSlider(1, 200, 156, 234, saturation));
        valueSlider = m_142416_(new ColorSlider(2, 200, 180, 234, value));
        hex = field(451, 132, 143, String.format("#%06X", color), 7);
        // Accepts exactly six hex digits with an optional "#", e.g. "#1A2B3C" gives 0x1A2B3C.
        // Passing hex as the source keeps the text being typed from being rewritten.
        hex.m_94151_(s -> { if (!syncing && s.matches("#?[0-9a-fA-F]{6}")) setColor(Integer.parseInt(s.replace("#", ""), 16), false, hex); });
        red = field(451, 180, 43, Integer.toString(color >> 16 & 255), 3);
        green = field(501, 180, 43, Integer.toString(color >> 8 & 255), 3);
        blue = field(551, 180, 43, Integer.toString(color & 255), 3);
        // Each channel box reparses all three boxes. Empty or non-numeric text is ignored through
        // the caught exception, and a value such as 300, which the three-character limit allows,
        // fails the range check and changes nothing.
        for (RenderEditBox f : List.of(red, green, blue)) f.m_94151_(s -> {
            if (syncing) return;
            try {
                int r = Integer.parseInt(red.m_94155_()), g = Integer.parseInt(green.m_94155_()), b = Integer.parseInt(blue.m_94155_());
                if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) setColor(r << 16 | g << 8 | b, false, f);
            } catch (NumberFormatException ignored) {}
        });
        // The label shows the current state, so toggling rebuilds the widgets.
        button(saveColor ? "save_color.yes" : "save_color.no", 451, 245, 143, () -> { saveColor = !saveColor; widgets(); });
    }

    private void setColor(int rgb, boolean fromHsv, RenderEditBox source) {
        // Only the low 24 bits are kept, so any alpha in the argument is dropped.
        color = rgb & 0xFFFFFF;
        // From the sliders, the HSV values are kept as set instead of being recomputed, because
        // RGBtoHSB returns hue 0 for grays and would reset the hue slider when saturation or
        // brightness reaches 0.
        if (!fromHsv) setHsv();
        // Setting box text fires the responders; with syncing true they return at once, which
        // prevents recursion back into setColor.
        syncing = true;
        // The box that triggered the change is skipped so its text stays as typed, e.g. "1a2b3c"
        // without "#".
        if (hex != null && hex != source) hex.m_94144_(String.format("#%06X", color));
        if (red != null && red != source) red.m_94144_(Integer.toString(color >> 16 & 255));
        if (green != null && green != source) green.m_94144_(Integer.toString(color >> 8 & 255));
        if (blue != null && blue != source) blue.m_94144_(Integer.toString(color & 255));
        // The three sliders are created and nulled together, so checking hueSlider covers all of
        // them.
        if (hueSlider != null) { hueSlider.sync(hue); saturationSlider.sync(saturation); valueSlider.sync(value); }
        syncing = false;
    }

    /**
     * Slider bound to one HSV channel: 0 is hue, 1 saturation, 2 brightness.
     */
    private final class ColorSlider extends AbstractSliderButton {
        private final int channel;

        ColorSlider(int channel, int x, int y, int w, double value) {
            super(f_97735_ + x, f_97736_ + y, w, 18, Component.m_237119_(), value);
            this.channel = channel;
            m_5695_();
        }

        /**
         * Sets the position and relabels without calling m_5697_, so syncing from setColor does
         * not feed back into the color.
         */
        void sync(double newValue) { f_93577_ = newValue; m_5695_(); }

        @Override
        protected void m_5695_() {
            String[] names = {"hue", "saturation", "brightness"};
            // Hue is shown in degrees and the others in percent, e.g. a position of 0.5 reads 180
            // for hue and 50 for saturation.
            int percent = channel == 0 ? 360 : 100;
            m_93666_(tr(names[channel], Math.round(f_93577_ * percent)));
        }

        @Override
        protected void m_5697_() {
            if (channel == 0) hue = (float) f_93577_;
            else if (channel == 1) saturation = (float) f_93577_;
            else value = (float) f_93577_;
            // The three channels are passed to Mth.m_14169_ and the result goes to setColor with
            // fromHsv true.
            setColor(Mth.m_14169_(hue, saturation, value), true, null);
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            CultivationGuiTextures.drawButton(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_, m_198029_());
            // The thumb moves over width minus 16, e.g. on a 234-wide slider a position of 1 puts
            // it at left + 222, so its 8-pixel body ends 4 pixels inside the right edge.
            int thumbX = m_252754_() + 4 + (int) Math.round(f_93577_ * (f_93618_ - 16));
            CultivationGuiTextures.drawInnerBox(graphics, thumbX, m_252907_() + 2, 8, f_93619_ - 4);
            graphics.m_280637_(thumbX, m_252907_() + 2, 8, f_93619_ - 4, m_198029_() ? GOLD : EDGE);
            CultivationGuiTextures.drawButtonText(graphics, m_6035_(), m_252754_(), m_252907_(), f_93618_, f_93619_, f_93623_);
        }
    }

    private void skinWidgets() {
        // The responder stores the text in username, so the typed name survives widget rebuilds.
        name = field(200, 88, 204, username, 16);
        name.m_94151_(s -> username = s);
        button("search", 411, 87, 83, this::search);
        button("own_skin", 501, 87, 94, this::loadOwnSkin);
        String[] faces = {"front", "back", "left", "right", "top"};
        for (int i = 0; i < 5; i++) {
            int index = i;
            // Changing face clears the outlined cell but keeps the picked color.
            button(faces[i], 200 + i * 49, 114, 47, () -> { face = index; selectedY = selectedX = -1; });
        }
        button(overlay ? "layer.outer" : "layer.base", 451, 114, 144, () -> {
            overlay = !overlay; selectedY = selectedX = -1; widgets();
        });
        // With 8 cells per side the grid is 64 to 160 wide.
        button("zoom_out", 402, 152, 91, () -> zoom = Math.max(8, zoom - 2));
        button("zoom_in", 501, 152, 94, () -> zoom = Math.min(20, zoom + 2));
        button(eyedropper ? "eyedropper.on" : "eyedropper.off", 402, 178, 193, () -> {
            eyedropper = !eyedropper; widgets();
        });
        // Inactive until a non-transparent pixel has been picked; picking rebuilds widgets so this
        // flag is refreshed.
        button("use_color", 402, 245, 193, () -> {
            if (selected >= 0) setColor(selected, false, null);
        }).f_93623_ = selected >= 0;
    }

    private void search() {
        // This search's number; any later search, own-skin load or close makes it stale.
        int active = ++request;
        String searchedName = username.trim();
        skinStatus = tr("skin.searching");
        // The callback is handed to f_96541_.execute so that screen state is changed in that
        // context.
        SkinReference.search(searchedName).whenComplete((pixels, error) ->
                f_96541_.execute(() -> {
                    // Drops the result if another screen is current or a newer request started.
                    if (f_96541_.f_91080_ != this || active != request) return;
                    // On success the status shows the searched name and the previous pick is
                    // cleared.
                    if (error != null) skinStatus = SkinReference.errorMessage(error);
                    else { skin = pixels; skinStatus = Component.m_237113_(searchedName); selected = -1; selectedX = selectedY = -1; }
                    widgets();
                }));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse coordinates become logical units, e.g. 300 at uiScale 0.75 becomes 400, and the
        // pose scale below maps logical drawing back to the real size.
        int scaledMouseX = (int) (mouseX / uiScale), scaledMouseY = (int) (mouseY / uiScale);
        // Hover is only tracked on the style tab; it drives both the name label and the preview.
        hovered = tab == 0 ? cardAt(scaledMouseX, scaledMouseY) : -1;
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_85841_((float) uiScale, (float) uiScale, 1);
        super.m_88315_(graphics, scaledMouseX, scaledMouseY, partialTick);
        if (tab == 1) {
            // The tooltip covers the whole 25-wide slot of each preset, including the gap after
            // the 20-wide swatch.
            int index = (scaledMouseX - f_97735_ - 202) / 25;
            if (scaledMouseY >= f_97736_ + 94 && scaledMouseY < f_97736_ + 114 && scaledMouseX >= f_97735_ + 202 && index >= 0 && index < 10)
                graphics.m_280557_(f_96547_, tr("preset." + PRESET_NAMES[index]), scaledMouseX, scaledMouseY);
        }
        graphics.m_280168_().m_85849_();
    }
    /**
     * Left empty, so no default labels are drawn over the panel.
     */
    @Override protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {}
    @Override public void m_280273_(GuiGraphics graphics) {
        // Mouse position scaled to the logical size: raw position times logical width divided by
        // m_85443_(), and the same for height.
        int mouseX = (int) (f_96541_.f_91067_.m_91589_() * f_96543_ / f_96541_.m_91268_().m_85443_());
        int mouseY = (int) (f_96541_.f_91067_.m_91594_() * f_96544_ / f_96541_.m_91268_().m_85444_());
        float partial = f_96541_.m_91296_();
        m_7286_(graphics, partial, mouseX, mouseY);
    }

    private void text(GuiGraphics g, String s, int x, int y, int c) { g.m_280056_(f_96547_, s, f_97735_ + x, f_97736_ + y, c, false); }
    private void text(GuiGraphics g, Component s, int x, int y, int c) { g.m_280614_(f_96547_, s, f_97735_ + x, f_97736_ + y, c, false); }
    /**
     * Splits the component to fit width and draws each line below the previous one.
     */
    private void wrapped(GuiGraphics g, Component s, int x, int y, int width, int color) {
        // 9 is the font's line height
        for (FormattedCharSequence line : f_96547_.m_92923_(s, width)) { g.m_280649_(f_96547_, line, x, y, color, false); y += 9; }
    }
    /**
     * Four 1-pixel fills that lie inside the w by h rectangle.
     */
    private void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.m_280509_(x, y, x + w, y + 1, c); g.m_280509_(x, y + h - 1, x + w, y + h, c);
        g.m_280509_(x, y, x + 1, y + h, c); g.m_280509_(x + w - 1, y, x + w, y + h, c);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Dims the whole logical screen before the panel is drawn.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, -1609558250);
        CultivationGuiTextures.drawLandscape(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        CultivationGuiTextures.drawInnerBox(graphics, f_97735_ + 10, f_97736_ + 39, 177, 271);
        // The right box is taller on the skin tab to fit the rows down to the status line.
        CultivationGuiTextures.drawInnerBox(graphics, f_97735_ + 194, f_97736_ + 68, 413, tab == 2 ? 242 : 212);
        MutableComponent title = Component.m_237115_("hair.table");
        graphics.m_280614_(f_96547_, title, f_97735_ + (f_97726_ - f_96547_.m_92852_(title)) / 2, f_97736_ + 14, INK, false);
        text(graphics, tr("preview_hint"), 15, 47, MUTED);
        graphics.m_280509_(f_97735_ + 16, f_97736_ + 68, f_97735_ + 28, f_97736_ + 80, 0xFF000000 | color);
        text(graphics, String.format("#%06X", color), 34, 71, INK);
        preview(graphics, partialTick);
        // A hovered card is named here in place of the selected style.
        int shown = hovered >= 0 ? hovered : style;
        Component styleName = shown < 0 ? tr("no_style") : Component.m_237115_(HairStyle.values()[shown].translation());
        wrapped(graphics, styleName, f_97735_ + 16, f_97736_ + 261, 159, INK);
        if (tab == 0) styles(graphics, mouseX, mouseY);
        if (tab == 1) colors(graphics);
        if (tab == 2) pixels(graphics);
        // Frames are drawn around every current edit box, matching the 4-pixel inset set in
        // field().
        for (RenderEditBox field : fields) CultivationGuiTextures.drawInnerBox(graphics, field.m_252754_() - 4, field.m_252907_() - 4, field.m_5711_() + 8, 18);
    }

    private void preview(GuiGraphics g, float partial) {
        // Pending draws are flushed before the scissor area changes so they are not clipped.
        g.m_280262_();
        // The scissor is given in unscaled units, so the logical preview rectangle is multiplied
        // by uiScale, rounding outward; it matches the area tested by inPreview.
        g.m_280588_((int) Math.floor((f_97735_ + 12) * uiScale), (int) Math.floor((f_97736_ + 90) * uiScale),
                (int) Math.ceil((f_97735_ + 185) * uiScale), (int) Math.ceil((f_97736_ + 256) * uiScale));
        PoseStack pose = g.m_280168_(); pose.m_85836_();
        // Centres the head in the preview area at depth 160 with a base size of 96 times
        // previewZoom.
        pose.m_252880_(f_97735_ + 97, f_97736_ + 180, 160); float scale = 96 * previewZoom;
        // Z is scaled by -scale, flipping depth; pitch is applied before yaw.
        pose.m_85841_(scale, scale, -scale); pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw)); Lighting.m_166384_();
        // The head always uses the player's own skin texture, not a skin loaded on the skin tab.
        HairGeometry.head(pose, g.m_280091_(), SkinReference.ownTexture(), 0xF000F0);
        // Like the label, the preview shows the hovered card's style when there is one.
        HairGeometry.render(pose, g.m_280091_(), 0xF000F0, hovered >= 0 ? hovered : style, color, -1, helmet, false,
                f_96541_.f_91074_.f_19797_ + partial, 0.08F, pitch);
        // Flush, pop the pose, drop the scissor and restore lighting, so later UI is neither
        // clipped nor lit like the model.
        g.m_280262_(); pose.m_85849_(); g.m_280618_(); Lighting.m_84931_();
    }

    private void styles(GuiGraphics g, int mouseX, int mouseY) {
        for (int k = 0; k < 10; k++) {
            // Five columns by two rows with 79 and 85 strides and 76x81 cards, the same grid that
            // cardAt decodes.
            int index = page * 10 + k, x = f_97735_ + 201 + k % 5 * 79, y = f_97736_ + 80 + k / 5 * 85;
            CultivationGuiTextures.drawInnerBox(g, x, y, 76, 81);
            // The selected card takes the fill before hover, so the selection stays visible under
            // the mouse.
            if (style == index) g.m_280509_(x + 2, y + 2, x + 74, y + 79, 1154852410);
            else if (hovered == index) g.m_280509_(x + 2, y + 2, x + 74, y + 79, 575510923);
            outline(g, x, y, 76, 81, style == index ? GOLD : hovered == index ? -11691637 : EDGE);
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x + 22, y + 5, 0);
            // The card icon is an item built from this style with the current color and helmet
            // mode, drawn at twice its size.
            g.m_280168_().m_85841_(2, 2, 1); g.m_280480_(HairData.create(index, color, helmet), 0, 0);
            g.m_280168_().m_85849_(); wrapped(g, Component.m_237115_(HairStyle.values()[index].translation()), x + 5, y + 42, 67, INK);
        }
        // Page numbers are shown one-based out of two.
        text(g, tr("page", page + 1, 2), 355, 263, INK);
    }

    private void swatches(GuiGraphics g, int[] colors, int y) {
        for (int i = 0; i < colors.length; i++) {
            // 20x18 swatches on a 25-pixel stride; mouse clicks use the same stride and a 20-pixel
            // hit width.
            int x = f_97735_ + 202 + i * 25;
            g.m_280509_(x, f_97736_ + y, x + 20, f_97736_ + y + 18, 0xFF000000 | colors[i]);
            // A swatch equal to the current color gets the gold outline.
            outline(g, x, f_97736_ + y, 20, 18, colors[i] == color ? GOLD : EDGE);
        }
    }

    private void colors(GuiGraphics g) {
        text(g, tr("presets"), 201, 78, MUTED); swatches(g, PRESETS, 94);
        text(g, tr("hex"), 451, 120, MUTED); text(g, tr("red_channel"), 451, 166, MUTED);
        text(g, tr("green_channel"), 501, 166, MUTED); text(g, tr("blue_channel"), 551, 166, MUTED);
        // Recent and saved palettes come from f_97732_.colors(false) and colors(true); mouse
        // clicks read the same arrays at rows 220 and 257.
        text(g, tr("recent"), 201, 208, MUTED); swatches(g, f_97732_.colors(false), 220);
        text(g, tr("saved"), 201, 244, MUTED); swatches(g, f_97732_.colors(true), 257);
    }

    private void pixels(GuiGraphics g) {
        text(g, tr("username"), 201, 75, MUTED);
        if (skin != null) {
            int x = f_97735_ + 210, y = f_97736_ + 141;
            // Draws the selected 8x8 face at zoom pixels per cell.
            for (int py = 0; py < 8; py++) for (int px = 0; px < 8; px++) {
                int sample = skin.head(face, overlay, px, py);
                // Samples with alpha 0 are drawn as a two-shade checkerboard, e.g. cell (1,1) has
                // an even sum and gets the first shade.
                if (sample >>> 24 == 0) sample = (px + py) % 2 == 0 ? -10128777 : -12365736;
                g.m_280509_(x + px * zoom, y + py * zoom, x + (px + 1) * zoom, y + (py + 1) * zoom, sample);
            }
            // selectedY is set together with selectedX, so checking one is enough.
            if (selectedX >= 0) outline(g, x + selectedX * zoom, y + selectedY * zoom, zoom, zoom, GOLD);
            outline(g, x - 1, y - 1, zoom * 8 + 2, zoom * 8 + 2, EDGE);
        } else wrapped(g, skinStatus, f_97735_ + 210, f_97736_ + 154, 170, MUTED);
        if (selected >= 0) {
            text(g, tr("selected_hex", String.format("#%06X", selected)), 402, 207, INK);
            text(g, tr("selected_rgb", selected >> 16 & 255, selected >> 8 & 255, selected & 255), 402, 224, MUTED);
        } else text(g, tr("pick_hint"), 402, 215, MUTED);
        // The status line is cut to 193 pixels so it cannot run past the panel.
        text(g, f_96547_.m_92834_(skinStatus.getString(), 193), 402, 271, MUTED);
    }

    private int cardAt(double mouseX, double mouseY) {
        // Offsets from the grid's top-left corner.
        double x = mouseX - f_97735_ - 201, y = mouseY - f_97736_ - 80;
        // 395 is five 79-wide columns and 170 is two 85-tall rows.
        if (x < 0 || x >= 395 || y < 0 || y >= 170) return -1;
        int col = (int) x / 79, row = (int) y / 85;
        // Points in the 3-pixel and 4-pixel gaps between cards select nothing. For example an
        // offset of (100, 90) gives column 1 and row 1 with remainders 21 and 5, so card 6 on page
        // 0.
        if (x % 79 >= 76 || y % 85 >= 81) return -1;
        return page * 10 + row * 5 + col;
    }

    private boolean inPreview(double x, double y) {
        return x >= f_97735_ + 12 && x < f_97735_ + 185 && y >= f_97736_ + 90 && y < f_97736_ + 256;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double uiX = mouseX / uiScale, uiY = mouseY / uiScale;
        // The assignment yields true, so starting a preview drag consumes the click.
        if (button == 0 && inPreview(uiX, uiY)) return dragging = true;
        if (button == 0 && tab == 0) {
            int index = cardAt(uiX, uiY);
            if (index >= 0) { style = index; return true; }
        }
        if (button == 0 && tab == 1) {
            // Cast after subtracting, so the slot index counts 25-pixel steps, e.g. an offset of
            // 55 gives slot 2.
            int index = (int) (uiX - f_97735_ - 202) / 25;
            if (uiX >= f_97735_ + 202 && index >= 0) {
                // Each row's vertical band selects its palette; clicks outside the three rows get
                // an empty array and fall through.
                int[] palette = uiY >= f_97736_ + 94 && uiY < f_97736_ + 114 ? PRESETS
                        : uiY >= f_97736_ + 220 && uiY < f_97736_ + 238 ? f_97732_.colors(false)
                        : uiY >= f_97736_ + 257 && uiY < f_97736_ + 275 ? f_97732_.colors(true) : new int[0];
                // The remainder rejects the 5-pixel gap, e.g. an offset of 72 lands at 22 and
                // picks nothing.
                if (index < palette.length && (uiX - f_97735_ - 202) % 25 < 20) {
                    setColor(palette[index], false, null); return true;
                }
            }
        }
        if (button == 0 && tab == 2 && skin != null && eyedropper) {
            // Floor keeps points left of or above the grid negative so they fail the bounds test,
            // e.g. an offset of 35 at zoom 16 gives cell 2.
            int px = (int) Math.floor((uiX - f_97735_ - 210) / zoom), py = (int) Math.floor((uiY - f_97736_ - 141) / zoom);
            if (px >= 0 && px < 8 && py >= 0 && py < 8) {
                int sample = skin.head(face, overlay, px, py);
                // A transparent pixel still outlines the cell but sets selected to -1 and leaves
                // the color unchanged.
                selectedX = px; selectedY = py; selected = sample >>> 24 == 0 ? -1 : sample & 0xFFFFFF;
                if (selected >= 0) setColor(selected, false, null);
                // Rebuilding refreshes the use_color button's active flag for the new pick.
                widgets(); return true;
            }
        }
        // Unhandled clicks go to super with logical coordinates.
        return super.m_6375_(uiX, uiY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            // Drag distance is converted to logical units first; horizontal drag turns yaw by 0.8
            // degrees per unit without a limit, vertical drag changes pitch by 0.6 within -55..55.
            yaw = (float) (yaw + dragX / uiScale * 0.8); pitch = Mth.m_14036_(pitch + (float) (dragY / uiScale * 0.6), -55, 55);
            return true;
        }
        return super.m_7979_(mouseX / uiScale, mouseY / uiScale, button, dragX / uiScale, dragY / uiScale);
    }
    /**
     * Any button release ends a preview drag, even one that started elsewhere.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { dragging = false; return super.m_6348_(mouseX / uiScale, mouseY / uiScale, button); }
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Each scroll unit changes zoom by 0.08 within the same 0.6..1.4 range as the buttons.
        if (inPreview(mouseX / uiScale, mouseY / uiScale)) { previewZoom = Mth.m_14036_(previewZoom + (float) amount * 0.08F, 0.6F, 1.4F); return true; }
        return super.m_6050_(mouseX / uiScale, mouseY / uiScale, amount);
    }

    private RenderEditBox focusedField() {
        // Only an element in this tab's fields list that reports focus counts, so other focused
        // widgets keep default key handling.
        return m_7222_() instanceof RenderEditBox f && fields.contains(f) && f.m_93696_() ? f : null;
    }

    /**
     * True while one of this screen's edit boxes has focus.
     */
    public boolean isEditingText() {
        return focusedField() != null;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        RenderEditBox field = focusedField();
        // 256 = escape, 258 = tab, 257 / 335 = enter / keypad enter
        if (field != null && key != 256) {
            if (key == 258) {
                // Tab steps through fields and wraps, e.g. with four fields and the first focused,
                // m_96638_() true gives floorMod(-1, 4) = 3, the last one.
                int next = Math.floorMod(fields.indexOf(field) + (m_96638_() ? -1 : 1), fields.size());
                field.m_93692_(false); m_7522_(fields.get(next)); fields.get(next).m_93692_(true); return true;
            }
            // Enter in the username box starts a search instead of being typed.
            if (field == name && (key == 257 || key == 335)) {
                search(); return true;
            }
            // Every other key except escape goes to the focused box and is consumed, so super
            // never sees it while typing.
            field.m_7933_(key, scan, modifiers);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        RenderEditBox field = focusedField();
        // Typed characters go to the focused box when there is one.
        if (field == null) return super.m_5534_(character, modifiers);
        field.m_5534_(character, modifiers);
        return true;
    }

    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        // Key releases are consumed without calling super while a box has focus.
        return focusedField() != null || super.m_7920_(key, scan, modifiers);
    }

    /**
     * Bumping request makes an in-flight search result be ignored after the screen closes.
     */
    @Override public void m_7861_() { request++; super.m_7861_(); }
}
