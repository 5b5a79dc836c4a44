/*
 * Turns a player's Qi spending into short bursts of server-sent particles, picked from the
 * spending method's element list, its blood-demon flag or a neutral fallback. emit sends the first
 * pulse at once and stores a PendingEmission in the static PENDING map, keyed by the player's
 * UUID. tick must then run for that player each server tick to send the remaining pulses two ticks
 * apart. emit, tick and setQiUseParticlesEnabled all drop the pending entry once particles are
 * turned off, and the particlesFor* methods expose the same element-to-particle mapping to other
 * effects.
 */
package com.example.immortal_cultivation_mod.particle;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.config.ModServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;

public final class MethodQiParticleEffects {
    private static final int PULSE_INTERVAL_TICKS = 2;
    private static final int PULSES_PER_QI_USE = 3;
    private static final String SHOW_QI_USE_PARTICLES_KEY = "immortal_cultivation_mod:show_qi_use_particles";
    /**
     * Holds at most one pending burst per player; an entry is removed when its pulses run out,
     * when the m_6084_ check fails in tick, or when particles are off.
     */
    private static final Map<UUID, PendingEmission> PENDING = new HashMap<>();

    private MethodQiParticleEffects() {
    }

    /**
     * A qiSpent of zero or less, or an unknown methodId, sends nothing and leaves any pending
     * burst as it was.
     */
    public static void emit(ServerPlayer player, String methodId, int qiSpent) {
        if (!showQiUseParticles(player)) {
            PENDING.remove(player.m_20148_());
            return;
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null || qiSpent <= 0) {
            return;
        }
        List<RegistryObject<SimpleParticleType>> particleTypes = method.bloodDemon()
                ? List.of(ModParticles.METHOD_QI_BLOOD)
                : particlesFor(method.element());
        if (particleTypes.isEmpty()) {
            return;
        }
        // Pulse size grows with the log of qiSpent and is bounded to 4..14: 9 Qi gives
        // 4+floor(1*3)=7, 99 gives 10, and 9999 would give 16, which is cut to 14.
        int countPerPulse = Mth.m_14045_(4 + (int) Math.floor(Math.log10(qiSpent + 1d) * 3d), 4, 14);
        PendingEmission pending = PENDING.get(player.m_20148_());
        // Spending again with the same particle list while a burst is pending sends no extra
        // pulse; it keeps the larger size and adds one pulse, capped at 3, so rapid casts extend
        // one burst instead of stacking.
        if (pending != null && pending.particleTypes.equals(particleTypes)) {
            pending.countPerPulse = Math.max(pending.countPerPulse, countPerPulse);
            pending.pulsesRemaining = Math.min(PULSES_PER_QI_USE, pending.pulsesRemaining + 1);
            return;
        }
        emitPulse(player, particleTypes, countPerPulse);
        // The first pulse is already sent, so 2 remain, the next due 2 ticks later; a pending
        // burst with a different particle list is replaced.
        PENDING.put(player.m_20148_(), new PendingEmission(particleTypes, countPerPulse, PULSES_PER_QI_USE - 1,
                player.f_19797_ + PULSE_INTERVAL_TICKS));
    }

    /**
     * A pulse goes out only once player.f_19797_ reaches nextPulseTick; the next is then scheduled
     * 2 ticks on until pulsesRemaining reaches zero.
     */
    public static void tick(ServerPlayer player) {
        if (!showQiUseParticles(player)) {
            PENDING.remove(player.m_20148_());
            return;
        }
        PendingEmission pending = PENDING.get(player.m_20148_());
        if (pending == null || player.f_19797_ < pending.nextPulseTick) {
            return;
        }
        if (!player.m_6084_() || pending.pulsesRemaining <= 0) {
            PENDING.remove(player.m_20148_());
            return;
        }
        emitPulse(player, pending.particleTypes, pending.countPerPulse);
        pending.pulsesRemaining--;
        if (pending.pulsesRemaining <= 0) {
            PENDING.remove(player.m_20148_());
        } else {
            pending.nextPulseTick = player.f_19797_ + PULSE_INTERVAL_TICKS;
        }
    }

    /**
     * Without a recognised active method this falls back to the neutral particle.
     */
    public static List<SimpleParticleType> particlesForPlayer(ServerPlayer player) {
        CultivationMethods.MethodDef method = CultivationMethods.get(ModAttachments.getData(player)
                .activeCultivationMethod());
        List<RegistryObject<SimpleParticleType>> holders = method == null
                ? List.of(ModParticles.METHOD_QI_NEUTRAL)
                : method.bloodDemon()
                ? List.of(ModParticles.METHOD_QI_BLOOD)
                : particlesFor(method.element());
        return resolveParticles(holders);
    }

    public static void setQiUseParticlesEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(SHOW_QI_USE_PARTICLES_KEY, enabled);
        if (!enabled) {
            PENDING.remove(player.m_20148_());
        }
    }

    public static boolean showQiUseParticles(ServerPlayer player) {
        if (!ModServerConfig.showQiUseParticles()) {
            return false;
        }
        // The server config check comes first and overrides the player's own entry in persistent
        // data under SHOW_QI_USE_PARTICLES_KEY.
        return !player.getPersistentData().m_128441_(SHOW_QI_USE_PARTICLES_KEY)
                || player.getPersistentData().m_128471_(SHOW_QI_USE_PARTICLES_KEY);
    }

    public static List<SimpleParticleType> particlesForOwner(LivingEntity owner, String elementText) {
        if (owner instanceof ServerPlayer player) {
            return particlesForPlayer(player);
        }
        return particlesForElement(elementText);
    }

    public static List<SimpleParticleType> particlesForElement(String elementText) {
        return resolveParticles(particlesFor(elementText));
    }

    private static List<SimpleParticleType> resolveParticles(List<RegistryObject<SimpleParticleType>> holders) {
        List<SimpleParticleType> result = new ArrayList<>();
        for (RegistryObject<SimpleParticleType> holder : holders) {
            result.add(holder.get());
        }
        return List.copyOf(result);
    }

    private static void emitPulse(ServerPlayer player, List<RegistryObject<SimpleParticleType>> particleTypes, int total) {
        // Every type gets at least one particle, so a total below the list size is raised to it;
        // each type takes an even share of what is left and the last takes the rest, so 7 over 3
        // types gives 2, 2, 3.
        int remaining = Math.max(total, particleTypes.size());
        for (int i = 0; i < particleTypes.size(); i++) {
            int count = i == particleTypes.size() - 1 ? remaining : Math.max(1, remaining / (particleTypes.size() - i));
            remaining -= count;
            player.m_284548_().m_8767_(particleTypes.get(i).get(), player.m_20185_(),
                    player.m_20186_() + player.m_20206_() * 0.55, player.m_20189_(), count,
                    0.42, player.m_20206_() * 0.42, 0.42, 0.035);
        }
    }

    private static final class PendingEmission {
        private final List<RegistryObject<SimpleParticleType>> particleTypes;
        private int countPerPulse;
        private int pulsesRemaining;
        private int nextPulseTick;

        private PendingEmission(List<RegistryObject<SimpleParticleType>> particleTypes, int countPerPulse,
                                int pulsesRemaining, int nextPulseTick) {
            this.particleTypes = particleTypes;
            this.countPerPulse = countPerPulse;
            this.pulsesRemaining = pulsesRemaining;
            this.nextPulseTick = nextPulseTick;
        }
    }

    /**
     * Null, blank, "any" and "none" give neutral; otherwise each comma-separated, trimmed element
     * adds one particle in order, unknown ones as neutral, and a string of only commas splits to
     * nothing and also falls back to neutral.
     */
    private static List<RegistryObject<SimpleParticleType>> particlesFor(String elementText) {
        if ("any".equals(elementText)) {
            return List.of(ModParticles.METHOD_QI_NEUTRAL);
        }
        if (elementText == null || elementText.isBlank() || "none".equals(elementText)) {
            return List.of(ModParticles.METHOD_QI_NEUTRAL);
        }
        List<RegistryObject<SimpleParticleType>> result = new ArrayList<>();
        for (String element : elementText.split(",")) {
            result.add(particleFor(element.trim()));
        }
        return result.isEmpty() ? List.of(ModParticles.METHOD_QI_NEUTRAL) : result;
    }

    private static RegistryObject<SimpleParticleType> particleFor(String element) {
        // Matching uses SpiritRoots.normalizeElement's result, so every spelling it maps to one of
        // these keys picks the same particle.
        return switch (SpiritRoots.normalizeElement(element)) {
            case "金" -> ModParticles.METHOD_QI_METAL;
            case "木" -> ModParticles.METHOD_QI_WOOD;
            case "水" -> ModParticles.METHOD_QI_WATER;
            case "火" -> ModParticles.METHOD_QI_FIRE;
            case "土" -> ModParticles.METHOD_QI_EARTH;
            case "雷" -> ModParticles.METHOD_QI_THUNDER;
            case "冰" -> ModParticles.METHOD_QI_ICE;
            case "风" -> ModParticles.METHOD_QI_WIND;
            case "阳" -> ModParticles.METHOD_QI_YANG;
            case "阴" -> ModParticles.METHOD_QI_YIN;
            case "blood" -> ModParticles.METHOD_QI_BLOOD;
            default -> ModParticles.METHOD_QI_NEUTRAL;
        };
    }
}

/*
Emit method Qi particle effects when the player spends Qi.

Gameplay flow:
- This helper looks up the method's element and sends a short burst of the matching method-qi particle, followed by a few repeat pulses.
- Blood-path methods use the dedicated blood-qi particle. Neutral or undetermined methods use the neutral-qi particle.
*/
