/*
 * Lets the player pick the spell bound to a stele at a given position. Every known spell is
 * listed, sorted by display name, in a window of nine rows that the mouse wheel shifts one row at
 * a time. Each shift rebuilds the buttons. Choosing a spell, or clearing with an empty id, sends a
 * payload with the stele position to the server and closes the screen. The render method draws the
 * panel and the current binding beneath the buttons.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class SteleSpellEditorScreen extends Screen {
	private static final int PANEL_WIDTH = 340;
	private static final int PANEL_HEIGHT = 286;
	private static final int VISIBLE_ROWS = 9;
	private static final int ROW_HEIGHT = 21;

	private final BlockPos stelePos;
	private final String currentSpellId;
	private final List<ModSpells.SpellDef> spells;
	private int scrollOffset;

	public SteleSpellEditorScreen(BlockPos stelePos, String currentSpellId) {
		super(Component.m_237115_("screen.immortal_cultivation_mod.stele_spell_editor"));
		this.stelePos = stelePos;
		// Normalised so that it matches the spell ids compared when marking rows and looked up in
		// the render method.
		this.currentSpellId = ModSpells.normalizeId(currentSpellId);
		// Sorted once by display-name text, so row order is fixed for the life of the screen.
		this.spells = ModSpells.all().stream().sorted(Comparator.comparing(spell -> spell.name().getString())).toList();
	}

	@Override
	protected void m_7856_() {
		rebuildButtons();
	}

	private void rebuildButtons() {
		// Removes earlier widgets so that a rebuild after scrolling does not stack new buttons on
		// old ones.
		m_169413_();
		int left = (this.f_96543_ - PANEL_WIDTH) / 2;
		int top = (this.f_96544_ - PANEL_HEIGHT) / 2;
		// For example, with 12 spells and offset 3, rows 3 to 11 are shown. With 5 spells the list
		// stops at 5 and leaves rows empty.
		int end = Math.min(spells.size(), scrollOffset + VISIBLE_ROWS);
		for (int i = scrollOffset; i < end; i++) {
			ModSpells.SpellDef spell = spells.get(i);
			int row = i - scrollOffset;
			// mark the spell currently bound to the stele
			Component label = spell.id().equals(currentSpellId)
					? Component.m_237113_("[X] ").m_7220_(spell.name())
					: spell.name();
			// Rows are 21 pixels apart but buttons are 19 tall, which leaves a 2-pixel gap.
			this.m_142416_(Button.m_253074_(label, button -> selectSpell(spell.id()))
					.m_252987_(left + 24, top + 55 + row * ROW_HEIGHT, 292, 19)
					.m_253136_());
		}
		// An empty spell id is sent as the request to unbind the stele.
		this.m_142416_(Button.m_253074_(
						Component.m_237115_("screen.immortal_cultivation_mod.stele_spell_editor.clear"), button -> selectSpell(""))
				.m_252987_(left + 24, top + PANEL_HEIGHT - 30, 135, 20)
				.m_253136_());
		this.m_142416_(Button.m_253074_(
						Component.m_237115_("screen.immortal_cultivation_mod.stele_spell_editor.close"), button -> m_7379_())
				.m_252987_(left + PANEL_WIDTH - 159, top + PANEL_HEIGHT - 30, 135, 20)
				.m_253136_());
	}

	private void selectSpell(String spellId) {
		PacketDistributor.sendToServer(new ModPayloads.ServerboundSetSteleSpellPayload(stelePos, spellId));
		m_7379_();
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
		int maxOffset = Math.max(0, this.spells.size() - VISIBLE_ROWS);
		// signum makes every wheel event move exactly one row, whatever its size. For example, 12
		// spells allow offsets from 0 to 3.
		int nextOffset = GameApi.clamp(this.scrollOffset - (int) Math.signum(scrollY), 0, maxOffset);
		if (nextOffset != this.scrollOffset) {
			this.scrollOffset = nextOffset;
			rebuildButtons();
			return true;
		}
		// At either limit the offset does not change, so the event is passed to the base screen.
		return super.m_6050_(mouseX, mouseY, scrollY);
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int left = (this.f_96543_ - PANEL_WIDTH) / 2;
		int top = (this.f_96544_ - PANEL_HEIGHT) / 2;
		graphics.m_280509_(left - 2, top - 2, left + PANEL_WIDTH + 2, top + PANEL_HEIGHT + 2, -434298594);
		graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, -169221688);
		graphics.m_280509_(left + 12, top + 35, left + PANEL_WIDTH - 12, top + 36, -7892857);
		graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 12, -13024967);

		// When the lookup yields null, such as after clearing, the empty label is shown instead of
		// a name.
		ModSpells.SpellDef current = ModSpells.get(currentSpellId);
		Component currentName = current == null
				? Component.m_237115_("screen.immortal_cultivation_mod.stele_spell_editor.empty")
				: current.name();
		graphics.m_280614_(this.f_96547_,
				Component.m_237110_("screen.immortal_cultivation_mod.stele_spell_editor.current", currentName),
				left + 24, top + 41, -11183278, false);
		// The base call comes last so that the buttons draw over the panel fills.
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void m_280273_(GuiGraphics graphics) {
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}
