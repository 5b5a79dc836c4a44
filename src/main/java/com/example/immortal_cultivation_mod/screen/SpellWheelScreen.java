package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A ring of the spells the player can cast. Pointing at one and clicking, or letting go of the
 * wheel key, makes it the spell the cast key prepares (or casts at once, if it needs no charging).
 */
public class SpellWheelScreen extends Screen {
    private static final int RADIUS = 70;
    /** The centre is a dead zone, so a still cursor picks nothing. */
    private static final int DEAD_ZONE = 16;
    private static final int LABEL_HALF_WIDTH = 44;

    /**
     * Static, so the pick outlives the screen and is shared with SpellSelectionScreen. "" means no
     * pick.
     */
    private static String preparedSpell = "";

    private final List<String> spells = new ArrayList<>();
    private int hovered = -1;

    public SpellWheelScreen() {
        super(Component.m_237115_("screen.immortal_cultivation_mod.spell_wheel"));
    }

    /** The spell picked on the wheel or in the selection, while it is still a choice; otherwise "". */
    public static String preparedSpell() {
        // A pick that is no longer among the choices, e.g. a corpse art once livingCorpse is
        // false, reads as "".
        if (!preparedSpell.isEmpty() && choices().contains(preparedSpell)) {
            return preparedSpell;
        }
        return "";
    }

    /**
     * Known spells in learned order, then the innate arts and method techniques the level allows,
     * then, for a living corpse, the corpse arts (the server checks their grudge).
     */
    static List<String> choices() {
        List<String> result = new ArrayList<>();
        for (String spellId : ClientData.cultivationData.knownSpells()) {
            // Ids that are neither a spell nor a player ability are dropped. Duplicates are kept
            // once, in first-seen order.
            if ((ModSpells.get(spellId) != null || UndeadAbilitySystem.isPlayerAbility(spellId)) && !result.contains(spellId)) {
                result.add(spellId);
            }
        }
        for (ModSpells.SpellDef spell : ModSpells.all()) {
            if (ModSpells.isInnateKnown(spell.id(), ClientData.cultivationData) && !result.contains(spell.id())) {
                result.add(spell.id());
            }
        }
        if (ClientData.livingCorpse()) {
            for (String abilityId : UndeadAbilitySystem.playerAbilityIds()) {
                if (!result.contains(abilityId)) {
                    result.add(abilityId);
                }
            }
        }
        return result;
    }

    /** Makes the spell the one the cast key uses, as picking it on the wheel does. */
    static void equip(String spellId) {
        preparedSpell = spellId;
    }

    /** The spell's name, or its id for one outside the table (a corpse art). */
    static Component name(String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        return spell == null ? Component.m_237113_(spellId) : spell.name();
    }

    /** Index of the segment at (dx, dy) from the centre, segment 0 at the top going clockwise; -1 in the dead zone. */
    static int segmentAt(double dx, double dy, int count) {
        // Points closer than 16 px pick nothing; the distance is compared squared, so no square
        // root is needed.
        if (count <= 0 || dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) {
            return -1;
        }
        double step = Math.PI * 2.0D / count;
        // Turned so segment 0 is centred straight up; the half step puts borders midway between
        // labels. With 4 spells, straight up gives -π/2 + π/2 + π/4 = π/4, so segment 0; straight
        // right gives 3π/4, so segment 1.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0D + step / 2.0D;
        // Wrapped into [0, 2π), since Java's % keeps the dividend's sign.
        angle = ((angle % (Math.PI * 2.0D)) + Math.PI * 2.0D) % (Math.PI * 2.0D);
        // Guards against rounding up to count right at the wrap point.
        return Math.min(count - 1, (int) (angle / step));
    }

    @Override
    protected void m_7856_() {
        spells.clear();
        spells.addAll(choices());
        // Starts on the current pick, or -1 if it is not in the list.
        hovered = spells.indexOf(preparedSpell);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        int segment = segmentAt(mouseX - f_96543_ / 2.0D, mouseY - f_96544_ / 2.0D, spells.size());
        // The dead zone keeps the last hover, so returning to the centre does not clear it.
        if (segment >= 0) {
            hovered = segment;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int segment = segmentAt(mouseX - f_96543_ / 2.0D, mouseY - f_96544_ / 2.0D, spells.size());
        // Left click only; clicks in the dead zone fall through to the default handling.
        if (button == 0 && segment >= 0) {
            choose(segment);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (ModKeyMappings.OPEN_SPELL_WHEEL.get().m_90832_(keyCode, scanCode)) {
            // With hovered at -1 the wheel closes and keeps the old pick.
            choose(hovered);
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    /** Keeps the pick (if any) and closes the wheel. */
    private void choose(int index) {
        // An out-of-range index keeps the old pick but still closes the wheel.
        if (index >= 0 && index < spells.size()) {
            preparedSpell = spells.get(index);
        }
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        graphics.m_280509_(centerX - 3, centerY - 3, centerX + 3, centerY + 3, 0xC0FFD66B);
        if (spells.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.spell_wheel.empty"),
                    centerX, centerY + 12, 0xFFCCCCCC);
            return;
        }
        for (int index = 0; index < spells.size(); index++) {
            // Same layout as segmentAt: index 0 at the top (-π/2), going clockwise on screen since
            // y grows downward.
            double angle = Math.PI * 2.0D * index / spells.size() - Math.PI / 2.0D;
            int x = centerX + (int) Math.round(Math.cos(angle) * RADIUS);
            int y = centerY + (int) Math.round(Math.sin(angle) * RADIUS);
            String spellId = spells.get(index);
            boolean selected = spellId.equals(preparedSpell);
            // The hover colour takes priority over the prepared colour.
            int background = index == hovered ? 0xD0806020 : selected ? 0xB0403018 : 0x90101010;
            graphics.m_280509_(x - LABEL_HALF_WIDTH, y - 7, x + LABEL_HALF_WIDTH, y + 7, background);
            graphics.m_280653_(f_96547_, name(spellId), x, y - 4, index == hovered ? 0xFFFFF0B0 : 0xFFE0E0E0);
        }
        graphics.m_280653_(f_96547_, f_96539_, centerX, centerY - RADIUS - 24, 0xFFFFD66B);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
