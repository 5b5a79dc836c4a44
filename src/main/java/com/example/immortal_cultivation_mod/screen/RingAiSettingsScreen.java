/*
 * Edits the ring AI settings: whether the feature is on, which provider protocol it uses, and the
 * endpoint, model and API key. initMenu builds the controls from RingAiConfig on first open, but
 * keeps the values already typed when it runs again. Widgets added during that build are recorded
 * in rowWidgets with their unscrolled y. Scrolling and updateVisibility shift and hide those
 * widgets against that record. save writes a new Settings record and reports the outcome in the
 * status line.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.ring.RingAiConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class RingAiSettingsScreen extends FittedMenuScreen {
    private final Screen parent;
    private EditBox endpoint;
    private EditBox model;
    private EditBox key;
    private CultivationGuiButton toggle;
    private CultivationGuiButton provider;
    private boolean enabled;
    private RingAiConfig.Protocol protocol;
    /**
     * Vertical scroll in pixels, kept between 0 and 286 minus (screen height minus 64). Row
     * widgets are laid out at their base y minus this value.
     */
    private int scroll;
    // scrollable widgets mapped to their unscrolled y position
    private final Map<AbstractWidget, Integer> rowWidgets = new LinkedHashMap<>();
    /**
     * Starts empty and is set only by save. renderMenu draws it above the bottom buttons.
     */
    private Component status = Component.m_237119_();

    public RingAiSettingsScreen(Screen parent) {
        super(Component.m_237115_("ring.ai.settings"), 510, 360);
        this.parent = parent;
    }

    /**
     * The three fields and the toggle, provider and save buttons take their interactive flag from
     * this check. save returns early when it is false.
     */
    public static boolean hostMayConfigure() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.m_91089_() == null;
    }

    @Override
    protected void initMenu() {
        rowWidgets.clear();
        RingAiConfig.Settings settings = RingAiConfig.get();
        // On a re-init such as a resize the fields already exist, so their current text is carried
        // over instead of being reloaded from disk.
        String oldEndpoint = endpoint == null ? settings.endpoint() : endpoint.m_94155_();
        String oldModel = model == null ? settings.model() : model.m_94155_();
        String oldKey = key == null ? settings.apiKey() : key.m_94155_();
        // enabled and protocol are read from the config only on the first build, so toggled but
        // unsaved choices survive a rebuild.
        if (endpoint == null) {
            enabled = settings.enabled();
            protocol = settings.protocol();
        }
        // Width is clamped to between 100 and 400 and the column is centred. For example, a screen
        // 300 wide gives w = min(400, 240) = 240 and x = 30.
        int w = Math.max(100, Math.min(400, this.f_96543_ - 60)), x = (f_96543_ - w) / 2;
        toggle = m_142416_(new CultivationGuiButton(x, 56 - scroll, w, 22, toggleLabel(), () -> {
            enabled = !enabled;
            toggle.m_93666_(toggleLabel());
        }).setTextScale(1.0f));
        toggle.f_93623_ = hostMayConfigure();
        provider = m_142416_(new CultivationGuiButton(x, 84 - scroll, w, 22, Component.m_237110_("ring.ai.provider", protocol.name()), () -> {
            // Cycles through the protocol values by ordinal and wraps from the last back to the
            // first.
            protocol = RingAiConfig.Protocol.values()[(protocol.ordinal() + 1) % RingAiConfig.Protocol.values().length];
            provider.m_93666_(Component.m_237110_("ring.ai.provider", protocol.name()));
            // Switching provider loads that provider's default endpoint and clears the key and
            // model. The lambda only runs on click, after the fields below have been assigned.
            endpoint.m_94144_(switch (protocol) {
                case OPENAI -> "https://api.openai.com/v1/chat/completions";
                case ANTHROPIC -> "https://api.anthropic.com/v1/messages";
                case GEMINI -> "https://generativelanguage.googleapis.com/v1beta";
            }); key.m_94144_(""); model.m_94144_("");
        }).setTextScale(1.0f));
        provider.f_93623_ = hostMayConfigure();
        endpoint = field(x, 136 - scroll, w, 512, oldEndpoint, "endpoint");
        model = field(x, 192 - scroll, w, 128, oldModel, "model");
        key = field(x, 248 - scroll, w, 512, oldKey, "key");
        // show the API key masked
        key.m_94149_((s, cursor) -> FormattedCharSequence.m_13714_("*".repeat(s.length()), Style.f_131099_));
        // Adding scroll back gives each widget's unscrolled y. Only widgets added so far are
        // recorded, so the save and back buttons added next stay fixed.
        for (GuiEventListener child : m_6702_()) if (child instanceof AbstractWidget widget) rowWidgets.put(widget, widget.m_252907_() + scroll);
        m_142416_(new CultivationGuiButton(x, f_96544_ - 34, w / 2 - 4, 22, Component.m_237115_("ring.ai.save"), this::save).setTextScale(1.0f)).f_93623_ = hostMayConfigure();
        m_142416_(new CultivationGuiButton(x + w / 2 + 4, f_96544_ - 34, w / 2 - 4, 22, Component.m_237115_("gui.back"), this::m_7379_).setTextScale(1.0f));
        // Re-clamps scroll because the height may have changed. For example, height 300 gives a
        // maximum of 286 - 236 = 50. updateVisibility then repositions the widgets with the
        // clamped value.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, 286 - (f_96544_ - 64)));
        updateVisibility();
    }
    private EditBox field(int x,int y,int w,int limit,String value,String name){EditBox field=new EditBox(f_96547_,x,y,w,24,Component.m_237115_("ring.ai."+name));field.m_94199_(limit);field.m_94144_(value);field.m_94186_(hostMayConfigure());return m_142416_(field);}
    private Component toggleLabel(){return Component.m_237110_("ring.ai.toggle", Component.m_237115_(enabled ? "options.on" : "options.off"));}
    /**
     * A failure of any kind in RingAiConfig.save is caught and shown as the config_error status
     * instead of propagating.
     */
    private void save(){if(!hostMayConfigure())return;try{RingAiConfig.save(new RingAiConfig.Settings(enabled,endpoint.m_94155_(),model.m_94155_(),key.m_94155_(),protocol));status=Component.m_237115_("ring.ai.saved");}catch(Exception ignored){status=Component.m_237115_("ring.ai.config_error");}}

    // moves scrollable widgets and hides those outside the visible area
    private void updateVisibility() {
        rowWidgets.forEach((w, baseY) -> {
            w.m_253211_(baseY - scroll);
            // A widget stays visible only if it lies wholly inside the band from y 48 to height
            // minus 64, the same band renderMenu clips to.
            w.f_93624_ = w.m_252907_() >= 48 && w.m_252907_() + w.m_93694_() <= f_96544_ - 64;
            // Drops focus from a widget that has just been hidden, so key input cannot go to a
            // field the user cannot see.
            if (!w.f_93624_ && m_7222_() == w) m_7522_(null);
        });
    }
    /**
     * Each wheel unit moves 32 pixels, and scrolling up lowers the offset. The event is always
     * reported as handled, even at a limit.
     */
    @Override public boolean m_6050_(double x,double y,double dy){int next=Mth.m_14045_(scroll-(int)(dy*32),0,Math.max(0,286-(f_96544_-64)));if(next!=scroll){scroll=next;updateVisibility();}return true;}
    /**
     * The field labels scroll with the rows inside the clip. The scrollbar thumb is max(18,
     * track²/(track+max)) tall. For example, height 300 gives track 188, max 50 and a thumb of
     * 148, whose top moves from y 48 to 88.
     */
    @Override protected void renderMenu(GuiGraphics g,int mouseX,int mouseY,float partial){g.m_280509_(0,0,f_96543_,f_96544_,-1609558250);CultivationGuiTextures.drawLandscape(g,(f_96543_-Math.min(510,f_96543_-20))/2,8,Math.min(510,f_96543_-20),f_96544_-16);g.m_280653_(f_96547_,f_96539_,f_96543_/2,18,-13093586);g.m_280653_(f_96547_,Component.m_237115_(hostMayConfigure()?"ring.ai.notice":"ring.ai.host_only"),f_96543_/2,34,-10199987);g.m_280588_(0,48,f_96543_,f_96544_-64);int x=Math.max(20,(f_96543_-Math.min(400,f_96543_-60))/2);for(int i=0;i<3;i++)g.m_280430_(f_96547_,Component.m_237115_("ring.ai."+new String[]{"endpoint","model","key"}[i]),x,122+i*56-scroll,-13093586);g.m_280618_();int max=Math.max(0,286-(f_96544_-64));if(max>0){int track=f_96544_-112,thumb=Math.max(18,track*track/(track+max)),y=48+scroll*(track-thumb)/max;g.m_280509_(f_96543_-12,y,f_96543_-8,y+thumb,-1433832367);}super.renderMenu(g,mouseX,mouseY,partial);g.m_280653_(f_96547_,status,f_96543_/2,f_96544_-58,-11377601);}
    /**
     * Closing returns to the parent screen rather than leaving the menu entirely.
     */
    @Override public void m_280273_(GuiGraphics g){} @Override public void m_7379_(){f_96541_.m_91152_(parent);} @Override public boolean m_7043_(){return false;}
}
