/*
 * Routes clientbound payloads to client-side state and screens. Most payload types have their own
 * handler that passes its work through context.enqueueWork, while handleModPayload takes the
 * ModPayloads types already on the client thread and tests them with instanceof one after another.
 * A handler does one of three things: it updates shared client state (ClientData, overlays, effect
 * classes), it passes a new screen built from the payload's fields to m_91152_, or it hands an
 * update to a screen that is already open. Two payloads are kept in static fields so later callers
 * can read the newest compass reading and the newest debug stat page.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.hud.JindanTribulationOverlay;
import com.example.immortal_cultivation_mod.client.hud.MysteriousRingDialogueOverlay;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.IPayloadContext;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.DisguiseMaskPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.example.immortal_cultivation_mod.screen.DebugStatEditorScreen;
import com.example.immortal_cultivation_mod.screen.DisguiseMaskSkinScreen;
import com.example.immortal_cultivation_mod.screen.JindanBreakthroughScreen;
import com.example.immortal_cultivation_mod.screen.LearningMatchScreen;
import com.example.immortal_cultivation_mod.screen.LingqiTrajectoryScreen;
import com.example.immortal_cultivation_mod.screen.MethodLearningScreen;
import com.example.immortal_cultivation_mod.screen.RestrictionPuzzleScreen;
import com.example.immortal_cultivation_mod.screen.ScrollLearningScreen;
import com.example.immortal_cultivation_mod.screen.SpiritRootSelectionScreen;
import com.example.immortal_cultivation_mod.screen.SteleSpellEditorScreen;
import com.example.immortal_cultivation_mod.screen.WantedOrderScreen;
import com.example.immortal_cultivation_mod.screen.XuanjinScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Client side of the payloads: each hands its data to the screen, overlay or state it belongs to. */
public final class ClientPayloadHandlers {
    /**
     * Newest compass payload. Each one received replaces the last, and it stays until another
     * arrives; it is read through yinYangCompass().
     */
    private static ModPayloads.ClientboundYinYangCompassPayload yinYangCompass;
    /**
     * Newest debug stat editor payload, kept so debugStatEditorStats() can return that page's
     * stats tag.
     */
    private static ModPayloads.ClientboundOpenDebugStatEditorPayload debugStatEditor;

    private ClientPayloadHandlers() {}

    public static void handleCombatState(CombatPayloads.ClientboundCombatStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // ClientData gets the new posture values before ClientCombatController is told, so
            // anything the controller reads back from ClientData already matches this payload.
            ClientData.updateCombatState(payload.active(), payload.posture(), payload.maxPosture(),
                    payload.remainingTicks(), payload.broken());
            ClientCombatController.onCombatStateUpdated(payload.active(), payload.broken());
        });
    }

    public static void handleSwordComboAnimation(CombatPayloads.ClientboundSwordComboAnimationPayload payload,
                                                 IPayloadContext context) {
        context.enqueueWork(() -> SwordComboAnimations.play(payload.playerId(), payload.slashIndex()));
    }

    public static void handleOpenRestrictionPuzzle(RestrictionPayloads.ClientboundOpenPuzzle payload, IPayloadContext context) {
        // Each open-puzzle payload builds a fresh RestrictionPuzzleScreen from every field it
        // carries and passes it to m_91152_, whatever screen was there before.
        context.enqueueWork(() -> Minecraft.m_91087_().m_91152_(new RestrictionPuzzleScreen(payload.tablePos(),
                payload.token(), payload.firstLayer(), payload.attemptedLayers(), payload.difficulty(), payload.moveLimit(),
                payload.instabilityInterval(), payload.artifact(), payload.hintsRemaining(), payload.values(),
                payload.targets(), payload.flags(), payload.links())));
    }

    public static void handleRestrictionPuzzleState(RestrictionPayloads.ClientboundPuzzleState payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A state update is applied only while f_91080_ still holds a RestrictionPuzzleScreen.
            // If the player has closed it or switched screens, the update is dropped. The
            // payload's token is handed on together with the values.
            if (Minecraft.m_91087_().f_91080_ instanceof RestrictionPuzzleScreen screen) {
                screen.applyServerState(payload.token(), payload.values(), payload.movesUsed(), payload.result(),
                        payload.instabilityShifted(), payload.hintsRemaining(), payload.hintUsed());
            }
        });
    }

    public static void handleXuanjinView(XuanjinPayloads.View view, IPayloadContext context) {
        context.enqueueWork(() -> XuanjinScreen.accept(view));
    }

    public static void handleOpenDisguiseMaskPicker(DisguiseMaskPayloads.ClientboundOpenSkinPicker payload,
                                                    IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.m_91087_().m_91152_(
                new DisguiseMaskSkinScreen(payload.mainHand(), payload.selectedSkin())));
    }

    /** ModPayloads' clientbound payloads, already on the client thread. */
    public static void handleModPayload(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Branches are tried in order and at most one runs; a payload type not listed here falls
        // through and is ignored.
        if (payload instanceof ModPayloads.ClientboundSyncPlayerDataPayload sync) {
            // The cultivation data is rebuilt from the synced tag with CultivationData.load and
            // replaces the client copy, together with the living-corpse flag. Only then are the
            // shield amount and ThoughtInputGuard updated.
            ClientData.updateCultivationData(ModAttachments.CultivationData.load(sync.data()), sync.livingCorpse());
            ClientData.updateShieldAmount(sync.shieldAmount());
            ThoughtInputGuard.onThoughtSync();
        } else if (payload instanceof ModPayloads.ClientboundPlayerStatePayload state) {
            ClientData.updatePlayerState(state.playerId(), state.meditating(), state.casting());
        } else if (payload instanceof ModPayloads.ClientboundDebugEyeStatePayload debugEye) {
            ClientData.setDebugEyeEnabled(debugEye.enabled());
        } else if (payload instanceof ModPayloads.ClientboundInterruptSpellPreparationPayload) {
            // The server cancelled the charge. The charge display drops back to idle (not
            // charging, scale 1.0) and ModKeyMappings forgets the spell, so a key still held does
            // not keep charging it.
            ClientData.updatePreparedCharge(false, 1.0F);
            ModKeyMappings.interruptPreparedSpell();
        } else if (payload instanceof ModPayloads.ClientboundJindanTribulationPayload tribulation) {
            JindanTribulationOverlay.handleEvent(tribulation.event(), tribulation.duration(), tribulation.intensity());
        } else if (payload instanceof ModPayloads.ClientboundOpenWantedOrderPayload wanted) {
            minecraft.m_91152_(new WantedOrderScreen(wanted.skinId(), wanted.wantedName(), wanted.realm(),
                    wanted.rewardKey(), wanted.rewardCount()));
        } else if (payload instanceof ModPayloads.ClientboundProtectivePendantActivationPayload) {
            // Without f_91074_ the activation message has no one to go to, so it is dropped.
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237115_(
                        "message.immortal_cultivation_mod.protective_pendant.activated"), true);
            }
        } else if (payload instanceof ModPayloads.ClientboundRingDialoguePayload dialogue) {
            MysteriousRingDialogueOverlay.enqueue(dialogue.message(), dialogue.elder(), dialogue.durationTicks());
        } else if (payload instanceof ModPayloads.ClientboundSpellCooldownPayload cooldown) {
            // Game time falls back to 0 when f_91073_ is null, so a cooldown can still be recorded
            // before a level is loaded.
            long gameTime = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
            ClientData.updateSpellCooldown(cooldown.spellId(), cooldown.ticks(), gameTime);
        } else if (payload instanceof ModPayloads.ClientboundYinYangCompassPayload compass) {
            // Only stored here; nothing is shown until something reads yinYangCompass().
            yinYangCompass = compass;
        } else if (payload instanceof ModPayloads.ClientboundOpenTechniquePayload technique) {
            // Kind "method" opens MethodLearningScreen and any other kind opens
            // ScrollLearningScreen. A null kind also lands on the scroll screen, because equals is
            // called on the literal.
            minecraft.m_91152_("method".equals(technique.kind())
                    ? new MethodLearningScreen(technique.techniqueId())
                    : new ScrollLearningScreen(technique.techniqueId()));
        } else if (payload instanceof ModPayloads.ClientboundOpenLearningGamePayload game) {
            // Game "match" opens LearningMatchScreen and every other value opens
            // LingqiTrajectoryScreen. Both take the same seven fields, including the token.
            minecraft.m_91152_("match".equals(game.game())
                    ? new LearningMatchScreen(game.learningType(), game.targetId(), game.requiredPoints(),
                            game.difficulty(), game.talent(), game.assisted(), game.token())
                    : new LingqiTrajectoryScreen(game.learningType(), game.targetId(), game.requiredPoints(),
                            game.difficulty(), game.talent(), game.assisted(), game.token()));
        } else if (payload instanceof ModPayloads.ClientboundOpenSteleEditorPayload stele) {
            minecraft.m_91152_(new SteleSpellEditorScreen(stele.stelePos(), stele.spellId()));
        } else if (payload instanceof ModPayloads.ClientboundOpenEnlightenmentPayload enlightenment) {
            minecraft.m_91152_(new SpiritRootSelectionScreen(enlightenment.roots(), enlightenment.grade(),
                    enlightenment.bodyType()));
        } else if (payload instanceof ModPayloads.ClientboundOpenJindanBreakthroughPayload breakthrough) {
            minecraft.m_91152_(new JindanBreakthroughScreen(breakthrough.assisted()));
        } else if (payload instanceof ModPayloads.ClientboundJindanFlightPayload flight) {
            // kind selects the effect. 0 updates the speed from value and layers, and 1 and 2 both
            // start a dive with flag and value. Any other number switches flight control by flag,
            // in ClientData as well as JindanFlightEffects, and that ClientData flag is what
            // ModKeyMappings' scroll handler checks before steering the speed.
            switch (flight.kind()) {
                case 0 -> JindanFlightEffects.updateSpeed(flight.value(), flight.layers());
                case 1, 2 -> JindanFlightEffects.triggerDive(flight.flag(), flight.value());
                default -> {
                    ClientData.setJindanFlightControlActive(flight.flag());
                    JindanFlightEffects.setControlActive(flight.flag());
                }
            }
        } else if (payload instanceof ModPayloads.ClientboundOpenDebugStatEditorPayload editor) {
            // Stored before the screen is built, so debugStatEditorStats() already returns this
            // page's stats if the screen reads them while it is being constructed.
            debugStatEditor = editor;
            minecraft.m_91152_(new DebugStatEditorScreen(editor.page()));
        }
    }

    /** The last yin-yang compass reading, or null before the compass was used. */
    public static ModPayloads.ClientboundYinYangCompassPayload yinYangCompass() {
        return yinYangCompass;
    }

    /** The last stat page the server sent for the debug stat editor, or null. */
    public static CompoundTag debugStatEditorStats() {
        // Null until an editor payload has been received.
        return debugStatEditor == null ? null : debugStatEditor.stats();
    }
}
