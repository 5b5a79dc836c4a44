/*
 * Declares the mod's twelve key bindings and turns their presses into server payloads, screens and
 * spell charging. Each binding is built lazily, exactly once, and registered on the mod event bus.
 * Each client tick, the nested ClientTicks on the game bus drains the queued clicks and then
 * advances the charge of the prepared spell. The charging state lives in two static fields that
 * ClientPayloadHandlers clears when the server interrupts. The mouse wheel is redirected to flight
 * speed or qi size when those modes apply, and logging out resets everything.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.hud.JindanTribulationOverlay;
import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.CultivationStatScreen;
import com.example.immortal_cultivation_mod.screen.DaoGuidanceScreen;
import com.example.immortal_cultivation_mod.screen.DebugEyeScreen;
import com.example.immortal_cultivation_mod.screen.SpellSelectionScreen;
import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's key mappings. Keys whose action lives in another class (spiritual sense) are read
 * there, the spell wheel's in ModClientModBusEvents; the rest are handled by the client tick
 * below. The wheel changes the golden core flight speed while that flight is steered.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModKeyMappings {
    public static final String CATEGORY = "key.categories.immortal_cultivation_mod";
    /**
     * Ticks of holding needed to reach the maximum charge scale of 2.0.
     */
    private static final int FULL_CHARGE_TICKS = 40;

    public static final Supplier<KeyMapping> OPEN_STAT_MENU = key("open_stat_menu", 75);
    public static final Supplier<KeyMapping> MEDITATE = key("meditate", 67);
    public static final Supplier<KeyMapping> OPEN_SPELL_SELECTION = key("open_spell_selection", 74);
    public static final Supplier<KeyMapping> OPEN_SPELL_WHEEL = key("open_spell_wheel", 82);
    public static final Supplier<KeyMapping> CAST_PREPARED_SPELL = key("cast_prepared_spell", 71);
    public static final Supplier<KeyMapping> SPIRITUAL_SENSE = key("spiritual_sense", 86);
    public static final Supplier<KeyMapping> TOGGLE_COMBAT_MODE = key("toggle_combat_mode", 66);
    public static final Supplier<KeyMapping> INJECT_QI = key("inject_qi", 88);
    public static final Supplier<KeyMapping> OPEN_DAO_GUIDANCE = key("open_dao_guidance", 72);
    public static final Supplier<KeyMapping> DEBUG_EYE = key("debug_eye", 299);
    public static final Supplier<KeyMapping> OPEN_COSMIC_VOID = key("open_cosmic_void", 78);
    public static final Supplier<KeyMapping> SWAP_BACK_WEAPON = key("swap_back_weapon", 90);

    /**
     * The spell being charged, or "" when none; preparedTicks counts how long its key has been
     * held.
     */
    private static String preparingSpell = "";
    private static int preparedTicks;

    private ModKeyMappings() {}

    private static Supplier<KeyMapping> key(String name, int keyCode) {
        // Memoized, so the KeyMapping passed to register is the same instance the tick handlers
        // poll later.
        return Suppliers.memoize(() -> new KeyMapping("key.immortal_cultivation_mod." + name, keyCode, CATEGORY));
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // A key is registered only if it appears in this list; the list names all twelve fields
        // above.
        for (Supplier<KeyMapping> mapping : List.of(OPEN_STAT_MENU, MEDITATE, OPEN_SPELL_SELECTION, OPEN_SPELL_WHEEL,
                CAST_PREPARED_SPELL, SPIRITUAL_SENSE, TOGGLE_COMBAT_MODE, INJECT_QI, OPEN_DAO_GUIDANCE, DEBUG_EYE,
                OPEN_COSMIC_VOID, SWAP_BACK_WEAPON)) {
            event.register(mapping.get());
        }
    }

    /** The server stopped the preparation; the held key no longer charges. */
    static void interruptPreparedSpell() {
        preparingSpell = "";
        preparedTicks = 0;
    }

    /** The spell picked on the wheel or in the selection; with none picked, the first known spell that needs charging. */
    private static String preparedSpell() {
        // A wheel choice wins even if it needs no charging. Otherwise knownSpells is scanned in
        // order, and "" means the cast key does nothing.
        if (!SpellWheelScreen.preparedSpell().isEmpty()) return SpellWheelScreen.preparedSpell();
        for (String spellId : ClientData.cultivationData.knownSpells()) {
            if (ModSpells.requiresPreparation(spellId)) return spellId;
        }
        return "";
    }

    private static void tickPreparedSpell(Minecraft minecraft) {
        // Holding counts only while f_91080_ is null, so opening a screen mid-charge ends the hold
        // and releases the spell on this tick.
        boolean held = CAST_PREPARED_SPELL.get().m_90857_() && minecraft.f_91080_ == null;
        // A new charge needs a queued click from m_90859_ while nothing is being charged.
        if (held && preparingSpell.isEmpty() && CAST_PREPARED_SPELL.get().m_90859_()) {
            String spellId = preparedSpell();
            if (!spellId.isEmpty() && !ModSpells.requiresPreparation(spellId)) {
                // A spell cast without charging is released at once.
                PacketDistributor.sendToServer(new ModPayloads.ServerboundSpellPreparationPayload(spellId, false, 1.0F));
            } else if (!spellId.isEmpty()) {
                preparingSpell = spellId;
                preparedTicks = 0;
                PacketDistributor.sendToServer(new ModPayloads.ServerboundSpellPreparationPayload(spellId, true, 1.0F));
            }
        }
        if (preparingSpell.isEmpty()) {
            ClientData.updatePreparedCharge(false, 1.0F);
            return;
        }
        // Scale runs from 1.0 to 2.0: 20 held ticks give 1 + 20/40 = 1.5, and 40 or more give 2.0.
        // It is computed before preparedTicks is raised, so the value shown and sent lags the
        // count by one tick.
        float scale = 1.0F + Math.min(FULL_CHARGE_TICKS, preparedTicks) / (float) FULL_CHARGE_TICKS;
        if (held) {
            preparedTicks++;
            ClientData.updatePreparedCharge(true, scale);
            return;
        }
        // On release, the last scale goes to the server with the false flag, then the local state
        // and the charge display reset.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundSpellPreparationPayload(preparingSpell, false, scale));
        interruptPreparedSpell();
        ClientData.updatePreparedCharge(false, 1.0F);
    }

    /**
     * Nested so it can subscribe on the game event bus for tick, input and logout events, while
     * the outer class stays on the mod bus for key registration.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
    public static final class ClientTicks {
        private ClientTicks() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            // Runs before the player check, so the tribulation overlay keeps ticking even with no
            // f_91074_.
            JindanTribulationOverlay.tick();
            Minecraft minecraft = Minecraft.m_91087_();
            // With f_91074_ null, any charge is dropped and no key is polled this tick.
            if (minecraft.f_91074_ == null) {
                interruptPreparedSpell();
                return;
            }
            // Each while loop drains every click queued since the last tick, so two quick presses
            // send two toggle payloads.
            while (MEDITATE.get().m_90859_()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleMeditationPayload());
            }
            while (TOGGLE_COMBAT_MODE.get().m_90859_()) {
                PacketDistributor.sendToServer(new CombatPayloads.ServerboundToggleManualCombatPayload());
            }
            while (INJECT_QI.get().m_90859_()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundInjectQiPayload());
            }
            while (OPEN_COSMIC_VOID.get().m_90859_()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundOpenCosmicVoidPortalPayload());
            }
            while (SWAP_BACK_WEAPON.get().m_90859_()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundBackWeaponPayload(minecraft.f_91074_.m_6144_()));
            }
            while (OPEN_SPELL_SELECTION.get().m_90859_()) {
                // Clicks made while f_91080_ is set are consumed without opening anything.
                if (minecraft.f_91080_ == null) minecraft.m_91152_(new SpellSelectionScreen());
            }
            while (OPEN_STAT_MENU.get().m_90859_()) {
                if (minecraft.f_91080_ == null) {
                    minecraft.m_91152_(new CultivationStatScreen());
                    // Reported to the server as a dao guidance action only when the stat screen is
                    // actually opened.
                    PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundDaoGuidanceActionPayload("open_stats"));
                }
            }
            while (OPEN_DAO_GUIDANCE.get().m_90859_()) {
                if (minecraft.f_91080_ == null) minecraft.m_91152_(new DaoGuidanceScreen());
            }
            while (DEBUG_EYE.get().m_90859_()) {
                // Until ClientData reports the debug eye enabled (set from the server's payload in
                // ClientPayloadHandlers), presses ask the server to toggle it; after that they
                // open DebugEyeScreen.
                if (!ClientData.debugEyeEnabled()) {
                    PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
                } else if (minecraft.f_91080_ == null) {
                    minecraft.m_91152_(new DebugEyeScreen());
                }
            }
            tickPreparedSpell(minecraft);
        }

        /**
         * While flying on the golden core, the wheel changes the flight speed instead of the hotbar slot;
         * while holding a weapon, the size of its outward qi.
         */
        @SubscribeEvent
        public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || event.getScrollDelta() == 0.0D) {
                return;
            }
            // Only the direction is sent: any scroll amount becomes a single step of -1 or 1.
            int steps = (int) Math.signum(event.getScrollDelta());
            // Flight speed takes precedence over qi size, and each also needs its client config
            // switch.
            if (ClientData.jindanFlightControlActive() && ModClientConfig.enableJindanFlightMouseWheel()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundJindanFlightSpeedPayload(steps));
            } else if (QiInfusedWeapon.isWeapon(minecraft.f_91074_.m_21205_()) && ModClientConfig.enableExternalQiSizeMouseWheel()) {
                PacketDistributor.sendToServer(new CombatPayloads.ServerboundQiSizePayload(steps));
            } else {
                // Nothing was sent, so the event is left uncancelled and the wheel keeps its
                // normal effect.
                return;
            }
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Resets charging and ClientData so nothing carries over into the next connection.
            interruptPreparedSpell();
            ClientData.reset();
        }
    }
}
