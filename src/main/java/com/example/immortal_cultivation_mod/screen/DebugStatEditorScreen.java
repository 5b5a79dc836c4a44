/*
 * Draws a 256×200 panel with one row per key of the selected page. Each row shows the key's value
 * from the latest stats tag, or "-" when the tag lacks that key. No rows appear until a tag has
 * arrived. The numbered buttons only change the page field, which the next render reads, so
 * switching pages sends nothing to the server. The weapon button sends
 * DebugWeaponEditorPayloads.Open rather than opening a screen itself.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientPayloadHandlers;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DebugWeaponEditorPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The debug stat editor's pages (0 to 6): each shows one group of the target's stats as the server
 * last sent them (ClientPayloadHandlers.debugStatEditorStats). The weapon tab opens the weapon
 * editor, whose stats tab comes back here.
 */
public final class DebugStatEditorScreen extends Screen {
    /** The stat keys each page shows, in the order of ModAttachments.CultivationData.save plus health. */
    private static final String[][] PAGES = {
            {"CultivationLevel", "CultivationProgress", "ActiveCultivationMethod", "SkillPoints", "AgePenalty", "Meditating"},
            {"Qi", "MaxQiBonus", "Thoughts", "MaxThoughts"},
            {"Health", "MaxHealth", "MaxHpBonus", "Blood", "BodyType"},
            {"PhysicalAttack", "MagicAttack", "MentalAttack"},
            {"SpiritRoots", "SpiritRootGrade", "Luck"},
            {"KnownSpells", "SpellProficiencies"},
            {"MethodProficiencies", "MethodResources"}
    };
    private static final int WINDOW_WIDTH = 256;
    private static final int WINDOW_HEIGHT = 200;
    private static final int ROWS_TOP = 44;
    private static final int ROW_HEIGHT = 14;

    private int page;

    public DebugStatEditorScreen(int page) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.debug_tab_stats"));
        // Clamps into 0 to 6, so 9 becomes 6 and -1 becomes 0, keeping PAGES[page] in render
        // within bounds.
        this.page = Math.max(0, Math.min(PAGES.length - 1, page));
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        int left = (f_96543_ - WINDOW_WIDTH) / 2;
        int top = (f_96544_ - WINDOW_HEIGHT) / 2;
        for (int i = 0; i < PAGES.length; i++) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable
            // i.
            int index = i;
            // Tabs are 26 wide on a 28 px pitch, so seven tabs span left + 6 to left + 200, inside
            // the 256-wide window; labels count from 1 while the page is zero-based.
            m_142416_(new CultivationGuiButton(left + 6 + i * 28, top + 20, 26, 14, Component.m_237113_(String.valueOf(i + 1)),
                    () -> page = index));
        }
        m_142416_(new CultivationGuiButton(left + WINDOW_WIDTH - 58, top + 4, 52, 14,
                Component.m_237115_("screen.immortal_cultivation_mod.debug_tab_weapon"),
                () -> PacketDistributor.sendToServer(new DebugWeaponEditorPayloads.Open())));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (f_96543_ - WINDOW_WIDTH) / 2;
        int top = (f_96544_ - WINDOW_HEIGHT) / 2;
        graphics.m_280509_(left, top, left + WINDOW_WIDTH, top + WINDOW_HEIGHT, 0xF0202226);
        graphics.m_280637_(left, top, WINDOW_WIDTH, WINDOW_HEIGHT, 0xFF6B6F78);
        graphics.m_280056_(f_96547_, f_96539_.getString(), left + 8, top + 6, 0xFFFFFFFF, false);
        // Read on each frame, so a newer tag from the server shows without rebuilding the screen.
        CompoundTag stats = ClientPayloadHandlers.debugStatEditorStats();
        if (stats != null) {
            String[] keys = PAGES[page];
            for (int i = 0; i < keys.length; i++) {
                String value = stats.m_128441_(keys[i]) ? stats.m_128423_(keys[i]).m_7916_() : "-";
                // Rows start at top + 44 and step 14 px; the longest page has six keys, so the
                // last row sits at top + 114.
                graphics.m_280056_(f_96547_, keys[i] + ": " + value, left + 10, top + ROWS_TOP + i * ROW_HEIGHT,
                        0xFFE0E0E0, false);
            }
        }
        // Called after the panel so the tab and weapon buttons are drawn over it.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
