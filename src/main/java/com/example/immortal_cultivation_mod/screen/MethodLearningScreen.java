/*
 * Specialises the technique description screen for a cultivation method. The primary action sends
 * the method id to the server to activate it, then closes the screen. A status line appears when
 * the method is already active.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class MethodLearningScreen extends TechniqueDescriptionScreen {
    private final boolean active;

    public MethodLearningScreen(String methodId) {
        super(Kind.METHOD, methodId, null);
        // Computed once here, so the button and status text keep the state from when the screen
        // opened; methodId must be non-null.
        active = methodId.equals(ClientData.cultivationData
                .activeCultivationMethod());
    }

    @Override
    protected @Nullable Component primaryActionLabel() {
        // No button for an id unknown to CultivationMethods or for the method already active.
        return CultivationMethods.get(techniqueId) != null && !active
                ? Component.m_237115_(
                "screen.immortal_cultivation_mod.activate_method_button"
        ) : null;
    }

    @Override
    protected void performPrimaryAction() {
        PacketDistributor.sendToServer(
                new ModPayloads.ServerboundActivateMethodPayload(techniqueId)
        );
        m_7379_();
    }

    @Override
    protected @Nullable Component statusText() {
        return active ? Component.m_237115_(
                "screen.immortal_cultivation_mod.method_active"
        ) : null;
    }
}
