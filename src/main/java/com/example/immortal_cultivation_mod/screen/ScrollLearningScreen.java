/*
 * Shows a spell scroll's description with a learn action. Whether the spell is already known is
 * read once from the client's cultivation data. If it is known, the screen gives a null action
 * label and a status message. Otherwise the action sends a learn request to the server and closes.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class ScrollLearningScreen extends TechniqueDescriptionScreen {
    private final boolean alreadyLearned;

    public ScrollLearningScreen(String spellId) {
        super(Kind.SPELL, spellId, null);
        // This is a snapshot taken at construction and is not refreshed while the screen is open.
        alreadyLearned = ClientData.cultivationData.knownSpells().contains(spellId);
    }

    @Nullable
    @Override
    protected Component primaryActionLabel() {
        return alreadyLearned ? null : Component.m_237115_("screen.immortal_cultivation_mod.learn_button");
    }

    @Override
    protected void performPrimaryAction() {
        PacketDistributor.sendToServer(new ModPayloads.ServerboundLearnSpellPayload(techniqueId));
        m_7379_();
    }

    @Nullable
    @Override
    protected Component statusText() {
        return alreadyLearned ? Component.m_237115_("screen.immortal_cultivation_mod.spell_already_learned") : null;
    }
}
