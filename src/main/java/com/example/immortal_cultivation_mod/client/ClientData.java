/*
 * Holds client-side static state in two groups. The first is player settings that outlive a world.
 * The second is world state pushed by the server: cultivation data, combat posture, charges, spell
 * cooldowns and other players' poses. Setters for settings the server also tracks send a
 * serverbound payload at once, but only when connected() finds a client and a local player.
 * Changes made while not connected are kept only locally. Update methods take server data and the
 * getters read it back. reset() wipes the world group on leaving a world and keeps the settings.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * The client's copy of the local player's cultivation data, the player's client settings, and the
 * combat, casting and flight state the HUD, models and effects read.
 */
public final class ClientData {
    /**
     * Public and mutable. updateCultivationData replaces it as a whole, and reset restores
     * DEFAULT.
     */
    public static ModAttachments.CultivationData cultivationData = ModAttachments.CultivationData.DEFAULT;

    private static boolean debugEyeEnabled;
    private static boolean chinesePoemDescriptions;
    private static boolean combatStateEnabled = true;
    private static boolean outwardQiRelease;
    private static boolean outwardQiAutoFit = true;
    private static boolean showQiUseParticles = true;
    private static boolean showSpiritualSenseQiCurrents = true;
    private static boolean jindanCreativeFlight;
    private static boolean formationPlateQiFirst;
    private static boolean droughtZombieDomainEnabled = true;
    private static boolean autoChannelWeaponQi;
    /**
     * A set bit means that category is disabled, so the default 0 enables every category.
     */
    private static int disabledBlockBreakingMask;

    private static boolean combatActive;
    private static float posture;
    private static float maxPosture;
    private static int combatRemainingTicks;
    private static boolean postureBroken;
    private static float heavyAttackChargeProgress;
    private static boolean preparedCharging;
    private static float preparedChargeScale = 1.0F;
    private static float shieldAmount;
    private static boolean livingCorpse;
    private static boolean jindanFlightControlActive;
    private static String outerSystemType = "";
    private static boolean outerSystemEquipped;
    /**
     * Concurrent sets and maps allow them to be updated and read from different threads without
     * external locking.
     */
    private static final Set<UUID> MEDITATING = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CASTING = ConcurrentHashMap.newKeySet();
    /**
     * Maps a spell id to the absolute game time at which its cooldown ends.
     */
    private static final Map<String, Long> SPELL_COOLDOWNS = new ConcurrentHashMap<>();

    private ClientData() {}

    /**
     * Requires both the client instance and its f_91074_ field to be non-null. Setters use this to
     * skip sending packets when there is no connection.
     */
    private static boolean connected() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91074_ != null;
    }

    /**
     * Always sends the release toggle, the EXTERNAL_QI block-breaking bit and auto-fit together,
     * so either outward setter resends all three.
     */
    private static void sendOutwardQi() {
        if (connected()) {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(
                    outwardQiRelease, blockBreaking(BlockBreakingSettings.Category.EXTERNAL_QI), outwardQiAutoFit));
        }
    }

    /** Sends the settings the server keeps per player. */
    public static void sendSettings() {
        // Any one of the five setters that call this resends all five toggles. Debug eye, poem
        // descriptions and spiritual-sense currents are never sent and stay client-only.
        if (connected()) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundClientSettingsPayload(autoChannelWeaponQi,
                    jindanCreativeFlight, showQiUseParticles, droughtZombieDomainEnabled, formationPlateQiFirst));
        }
    }

    // ---- settings ----

    public static boolean debugEyeEnabled() {
        return debugEyeEnabled;
    }

    public static void setDebugEyeEnabled(boolean enabled) {
        debugEyeEnabled = enabled;
        // Turning the debug eye off also clears DebugEyeClient's data.
        if (!enabled) DebugEyeClient.clear();
    }

    public static boolean chinesePoemDescriptions() {
        return chinesePoemDescriptions;
    }

    public static void setChinesePoemDescriptions(boolean enabled) {
        chinesePoemDescriptions = enabled;
    }

    public static boolean combatStateEnabled() {
        return combatStateEnabled;
    }

    public static void setCombatStateEnabled(boolean enabled) {
        combatStateEnabled = enabled;
        if (connected()) PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetCombatEnabledPayload(enabled));
    }

    public static boolean outwardQiRelease() {
        return outwardQiRelease;
    }

    public static void setOutwardQiRelease(boolean enabled) {
        outwardQiRelease = enabled;
        sendOutwardQi();
    }

    public static boolean outwardQiAutoFit() {
        return outwardQiAutoFit;
    }

    public static void setOutwardQiAutoFit(boolean enabled) {
        outwardQiAutoFit = enabled;
        sendOutwardQi();
    }

    public static boolean showQiUseParticles() {
        return showQiUseParticles;
    }

    public static void setShowQiUseParticles(boolean enabled) {
        showQiUseParticles = enabled;
        sendSettings();
    }

    public static boolean showSpiritualSenseQiCurrents() {
        return showSpiritualSenseQiCurrents;
    }

    public static void setShowSpiritualSenseQiCurrents(boolean enabled) {
        showSpiritualSenseQiCurrents = enabled;
    }

    public static boolean jindanCreativeFlight() {
        return jindanCreativeFlight;
    }

    public static void setJindanCreativeFlight(boolean enabled) {
        jindanCreativeFlight = enabled;
        sendSettings();
    }

    public static boolean formationPlateQiFirst() {
        return formationPlateQiFirst;
    }

    public static void setFormationPlateQiFirst(boolean enabled) {
        formationPlateQiFirst = enabled;
        sendSettings();
    }

    public static boolean droughtZombieDomainEnabled() {
        return droughtZombieDomainEnabled;
    }

    public static void setDroughtZombieDomainEnabled(boolean enabled) {
        droughtZombieDomainEnabled = enabled;
        sendSettings();
    }

    public static boolean autoChannelWeaponQi() {
        return autoChannelWeaponQi;
    }

    public static void setAutoChannelWeaponQi(boolean enabled) {
        autoChannelWeaponQi = enabled;
        sendSettings();
    }

    public static boolean blockBreaking(BlockBreakingSettings.Category category) {
        // True when the category's bit is clear. For example, with mask 6 and bit 4, 6 & 4 is 4,
        // so the category reads as disabled.
        return (disabledBlockBreakingMask & category.bit()) == 0;
    }

    public static void setBlockBreaking(BlockBreakingSettings.Category category, boolean enabled) {
        // Enabling clears the bit and disabling sets it. Starting from mask 0, disabling bit 2
        // gives 2, and enabling it again gives 0.
        disabledBlockBreakingMask = enabled ? disabledBlockBreakingMask & ~category.bit()
                : disabledBlockBreakingMask | category.bit();
        if (connected()) {
            // The sent mask is limited to validMask(), so unknown bits never reach the server,
            // although the local mask keeps them.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetBlockBreakingPayload(
                    disabledBlockBreakingMask & BlockBreakingSettings.validMask()));
        }
    }

    // ---- combat ----

    public static void updateCombatState(boolean active, float currentPosture, float maximumPosture, int remainingTicks,
                                         boolean broken) {
        combatActive = active;
        posture = currentPosture;
        maxPosture = maximumPosture;
        combatRemainingTicks = remainingTicks;
        postureBroken = broken;
        // Leaving combat also drops any heavy attack charge shown on the HUD.
        if (!active) resetHeavyAttackCharge();
    }

    public static boolean combatActive() {
        return combatActive;
    }

    public static float posture() {
        return posture;
    }

    public static float maxPosture() {
        return maxPosture;
    }

    public static int combatRemainingTicks() {
        return combatRemainingTicks;
    }

    public static boolean postureBroken() {
        return postureBroken;
    }

    /** Charge so far as a fraction of the full charge, 0 to 1. */
    public static void updateHeavyAttackCharge(int chargeTicks, int fullChargeTicks) {
        // A full charge of zero or less yields 0 and avoids dividing by zero. For example, 10 of
        // 20 ticks gives 0.5, and 30 of 20 is clamped to 1.
        heavyAttackChargeProgress = fullChargeTicks <= 0 ? 0.0F
                : Math.max(0.0F, Math.min(1.0F, chargeTicks / (float) fullChargeTicks));
    }

    public static void resetHeavyAttackCharge() {
        heavyAttackChargeProgress = 0.0F;
    }

    public static float heavyAttackChargeProgress() {
        return heavyAttackChargeProgress;
    }

    // ---- prepared spells ----

    public static void updatePreparedCharge(boolean charging, float chargeScale) {
        preparedCharging = charging;
        // When charging stops, the scale goes back to 1 whatever value was passed, so an old scale
        // does not remain.
        preparedChargeScale = charging ? chargeScale : 1.0F;
    }

    public static boolean preparedCharging() {
        return preparedCharging;
    }

    public static float preparedChargeScale() {
        return preparedChargeScale;
    }

    public static void updateSpellCooldown(String spellId, int ticks, long gameTime) {
        // Zero or negative ticks clear the entry. Otherwise the absolute end time is stored, so
        // ticks 40 at game time 1000 store 1040.
        if (ticks <= 0) SPELL_COOLDOWNS.remove(spellId);
        else SPELL_COOLDOWNS.put(spellId, gameTime + ticks);
    }

    public static int spellCooldownTicks(String spellId, long gameTime) {
        Long until = SPELL_COOLDOWNS.get(spellId);
        // Remaining ticks are the end time minus now, clamped at 0. With end time 1040, time 1030
        // gives 10 and time 1050 gives 0. Expired entries are not removed here.
        return until == null ? 0 : (int) Math.max(0L, until - gameTime);
    }

    // ---- other players' poses ----

    public static void updatePlayerState(UUID playerId, boolean meditating, boolean casting) {
        // Each flag adds or removes the player independently, so a player can be in both sets at
        // once.
        if (meditating) MEDITATING.add(playerId); else MEDITATING.remove(playerId);
        if (casting) CASTING.add(playerId); else CASTING.remove(playerId);
    }

    public static boolean isPlayerMeditating(UUID playerId) {
        return MEDITATING.contains(playerId);
    }

    public static boolean isPlayerCasting(UUID playerId) {
        return CASTING.contains(playerId);
    }

    // ---- synced state ----

    public static void updateCultivationData(ModAttachments.CultivationData data, boolean corpse) {
        cultivationData = data;
        livingCorpse = corpse;
    }

    public static boolean livingCorpse() {
        return livingCorpse;
    }

    public static void updateShieldAmount(float amount) {
        // Negative amounts are clamped to zero.
        shieldAmount = Math.max(0.0F, amount);
    }

    public static float shieldAmount() {
        return shieldAmount;
    }

    public static void setJindanFlightControlActive(boolean active) {
        jindanFlightControlActive = active;
    }

    public static boolean jindanFlightControlActive() {
        return jindanFlightControlActive;
    }

    public static void updateOuterSystem(String type, boolean equipped) {
        // Null is stored as the empty string, so outerSystemType() never returns null.
        outerSystemType = type == null ? "" : type;
        outerSystemEquipped = equipped;
    }

    public static String outerSystemType() {
        return outerSystemType;
    }

    public static boolean outerSystemEquipped() {
        return outerSystemEquipped;
    }

    /** Leaving a world drops everything that belonged to it; the settings stay. */
    public static void reset() {
        // Posture, maxPosture and combatRemainingTicks are left as they were, and nothing is sent
        // to the server.
        cultivationData = ModAttachments.CultivationData.DEFAULT;
        combatActive = false;
        postureBroken = false;
        resetHeavyAttackCharge();
        // Passing false forces the charge scale back to 1 through updatePreparedCharge.
        updatePreparedCharge(false, 1.0F);
        shieldAmount = 0.0F;
        livingCorpse = false;
        jindanFlightControlActive = false;
        outerSystemType = "";
        outerSystemEquipped = false;
        MEDITATING.clear();
        CASTING.clear();
        SPELL_COOLDOWNS.clear();
    }
}
