/*
 * Holds client-side spell visual state taken from network payloads, turns it into particle
 * emitters each client tick, and draws those emitters after the particle render stage. Timed
 * visuals live in VISUALS and beam markers in BEAMS. Each tick rebuilds the set of emitter keys
 * that should exist: from nearby entities, from unexpired visuals and from beam-marked entities.
 * Emitters for those keys are created lazily from presets read from a JSON resource and ticked.
 * Keys not rebuilt that tick lose their emitters. useLevel wipes all state whenever the client
 * level object changes, so stored entity ids and positions never carry into another world.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LiuguangJianyingProjectileEntity;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class NativeSpellVfx {
    private static final ResourceLocation PRESETS = new ResourceLocation("immortal_cultivation_mod", "vfx/spell_emitters.json");
    /**
     * Water shields are keyed by entity id and other kinds by packed block position, so a new
     * payload for the same entity or block replaces the earlier visual.
     */
    private static final Map<VisualKey, Visual> VISUALS = new HashMap<>();
    private static final Map<Integer, Long> BEAMS = new HashMap<>();
    /**
     * Emitter lists keyed by preset and anchor; tick keeps only the keys marked active that tick.
     */
    private static final Map<EmitterKey, List<OriginalSpellEmitter>> EMITTERS = new HashMap<>();
    /**
     * Null until the first tick after startup or reload() reads the preset file.
     */
    private static Map<String, List<SpellEmitterPresets.Definition>> presets;
    private static ClientLevel currentLevel;

    private NativeSpellVfx() {
    }

    /**
     * Drops loaded presets and all emitters so the next tick re-reads the JSON and rebuilds
     * emitters; VISUALS and BEAMS are kept, so the same effects resume with the new definitions.
     */
    static void reload() {
        presets = null;
        EMITTERS.clear();
    }

    /**
     * Compares by identity; a switch to null also clears everything and then returns false, which
     * makes every caller bail out.
     */
    private static boolean useLevel(ClientLevel level) {
        if (level != currentLevel) {
            VISUALS.clear();
            BEAMS.clear();
            EMITTERS.clear();
            currentLevel = level;
        }
        return level != null;
    }

    public static void accept(SpellVfxPayloads.Visual payload) {
        if (payload.kind() == SpellVfxPayloads.Kind.PRESSURE) {
            RealmPressureClient.accept(payload);
            return;
        }
        // Pressure visuals were handed off above, so VISUALS never holds that kind; emitterKey
        // would throw for it.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!useLevel(level) || !level.m_46472_().m_135782_().equals(payload.dimension())) {
            return;
        }
        VisualKey key = new VisualKey(payload.kind(), payload.kind() == SpellVfxPayloads.Kind.WATER_SHIELD
            ? payload.entityId()
            : BlockPos.m_274446_(payload.position()).m_121878_());
        // A non-positive duration is a removal request and also discards the emitters of the
        // removed visual.
        if (payload.duration() <= 0) {
            Visual old = VISUALS.remove(key);
            if (old != null) EMITTERS.remove(emitterKey(old.data));
            return;
        }
        // Caps storage at 2048 distinct keys, but still lets a refresh replace a key already
        // present.
        if (VISUALS.size() >= 2048 && !VISUALS.containsKey(key)) return;
        // Only LINGBENG restarts its emitters on refresh; other kinds keep their running emitters
        // and just get a new expiry.
        if (payload.kind() == SpellVfxPayloads.Kind.LINGBENG) EMITTERS.remove(emitterKey(payload));
        VISUALS.put(key, new Visual(payload, level.m_46467_() + Mth.m_14045_(payload.duration(), 1, 40)));
    }

    /**
     * Each beam payload replaces the whole beam set, and every listed entity gets the same expiry.
     * Existing beam emitters are discarded so they restart on the next tick.
     */
    public static void accept(SpellVfxPayloads.BeamMarkers payload) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!useLevel(level) || !level.m_46472_().m_135782_().equals(payload.dimension())) return;
        long expires = level.m_46467_() + Mth.m_14045_(payload.duration(), 1, 72000);
        BEAMS.clear();
        EMITTERS.keySet().removeIf(key -> key.preset.equals("beam"));
        for (int id : payload.entityIds()) BEAMS.put(id, expires);
    }

    /**
     * Derives the preset name and an anchor that matches the one used in VisualKey. The entity
     * flag keeps an entity id from colliding with a packed block position of the same number.
     */
    private static EmitterKey emitterKey(SpellVfxPayloads.Visual payload) {
        String base = switch (payload.kind()) {
            // Shield strength selects one of the water presets.
            case WATER_SHIELD -> "water" + Mth.m_14045_(payload.strength(), 1, 3);
            case PUDDLE -> "puddle";
            case PRESSURE -> throw new IllegalArgumentException("Pressure uses RealmPressureClient");
            case LINGBENG -> "lingbeng";
        };
        boolean entity = payload.kind() == SpellVfxPayloads.Kind.WATER_SHIELD;
        return new EmitterKey(base, entity ? payload.entityId() : BlockPos.m_274446_(payload.position()).m_121878_(), entity);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (!useLevel(minecraft.f_91073_) || minecraft.f_91074_ == null || minecraft.m_91104_()) return;
        // Presets load lazily here, not at class load; an IO failure is rethrown as
        // IllegalStateException out of the tick handler.
        if (presets == null) {
            try (BufferedReader reader = minecraft.m_91098_().m_215597_(PRESETS)) {
                presets = SpellEmitterPresets.read(reader);
            } catch (IOException exception) {
                throw new IllegalStateException("Unable to load native spell emitter presets", exception);
            }
        }
        long now = minecraft.f_91073_.m_46467_();
        // A visual or beam whose expiry equals the current value of m_46467_ is already dropped.
        VISUALS.entrySet().removeIf(entry -> entry.getValue().expires <= now);
        BEAMS.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (!minecraft.f_91074_.m_6084_()) BEAMS.clear();
        // Collects every key kept this tick; the retainAll at the end discards emitters for all
        // other keys.
        Set<EmitterKey> active = new HashSet<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            // Entity effects are limited by m_20280_ compared against 64 * 64 = 4096.
            if (!entity.m_6084_() || entity.m_20280_(minecraft.f_91074_) > 64.0D * 64.0D) continue;
            // The projectile checks form one if/else chain, so an entity gets at most one
            // projectile preset. The living checks below can add meditating and ice2 keys to the
            // same entity.
            if (entity instanceof FireballProjectileEntity) keepEntity(active, "fireball", entity);
            else if (entity instanceof LightBeamProjectileEntity) keepEntity(active, "ball", entity);
            else if (entity instanceof LiuguangJianyingProjectileEntity
                || entity instanceof FlyingSwordEntity sword && sword.isShot() && !sword.isStuck()) keepEntity(active, "flying_sword", entity);
            else if (entity instanceof IceFxAnchorEntity) keepEntity(active, "ice1", entity);
            if (entity instanceof LivingEntity living) {
                if (isMeditating(living)) {
                    keepEntity(active, "meditating", entity);
                }
                if (living.m_21023_(ModEffects.FROST_FLIGHT.get())
                    && (entity != minecraft.m_91288_() || !minecraft.f_91066_.m_92176_().m_90612_())) {
                    // Hidden for the camera entity while in first person.
                    keepEntity(active, "ice2", entity);
                }
            }
        }
        for (Visual visual : VISUALS.values()) {
            SpellVfxPayloads.Visual data = visual.data;
            EmitterKey key = emitterKey(data);
            Vec3 root;
            Quaternionf rotation = new Quaternionf();
            if (data.kind() == SpellVfxPayloads.Kind.WATER_SHIELD) {
                Entity owner = minecraft.f_91073_.m_6815_(data.entityId());
                if (owner == null || !owner.m_6084_()) continue;
                root = owner.m_146892_();
                // Removing the key on every even value of owner.f_19797_ makes the keep call below
                // rebuild the shield emitters with fresh seeds on alternating ticks.
                if (owner.f_19797_ % 2 == 0) EMITTERS.remove(key);
                // Time-driven twist around Y and Z, independent of head orientation.
                float spin = (float) Math.toRadians(now * Math.PI / 10.0D % (Math.PI * 2.0D));
                rotation.rotationXYZ(0.0F, spin, spin);
            } else {
                root = Vec3.m_82512_(BlockPos.m_274446_(data.position()));
            }
            if (root.m_82557_(minecraft.f_91074_.m_20182_()) <= 64.0D * 64.0D) keep(active, key, root, rotation);
        }
        // Beams use a wider 128 * 128 = 16384 limit than other effects.
        for (int id : BEAMS.keySet()) {
            Entity entity = minecraft.f_91073_.m_6815_(id);
            if (entity != null && entity.m_6084_() && entity.m_20280_(minecraft.f_91074_) <= 128.0D * 128.0D) {
                keepEntity(active, "beam", entity);
            }
        }
        EMITTERS.keySet().retainAll(active);
    }

    /**
     * Counts as meditating for any of three reasons: the QI_GATHERING effect, a player marked
     * meditating in ClientData or forging, or a CultivationNpc whose state value is positive.
     */
    static boolean isMeditating(LivingEntity entity) {
        return entity.m_6084_() && (entity.m_21023_(ModEffects.QI_GATHERING.get())
            || entity instanceof Player player && (ClientData.isPlayerMeditating(entity.m_20148_())
                || ForgingVisualState.isForging(player))
            || entity instanceof CultivationNpc npc && npc.npcCultivationState() > 0);
    }

    private static void keepEntity(Set<EmitterKey> active, String name, Entity entity) {
        // ice2 gets a fixed -0.85 degree yaw; every other entity preset uses the identity
        // rotation.
        Quaternionf rotation = "ice2".equals(name) ? new Quaternionf().rotationY((float) Math.toRadians(-0.85D)) : new Quaternionf();
        keep(active, new EmitterKey(name, entity.m_19879_(), true), entity.m_146892_(), rotation);
    }

    private static void keep(Set<EmitterKey> active, EmitterKey key, Vec3 root, Quaternionf rotation) {
        // A key already added this tick is skipped, so no emitter list is ticked twice in one
        // client tick.
        if (!active.add(key)) return;
        if (!key.preset.equals("meditating")) {
            SpellParticleAccents.trail(key.preset, root, Vec3.f_82478_, key.anchor, 0.65D);
        }
        // Builds one emitter per preset definition, each seeded from currentLevel.f_46441_, then
        // ticks every emitter at the root with the given rotation.
        EMITTERS.computeIfAbsent(key, ignored -> presets.get(key.preset).stream()
                .map(definition -> new OriginalSpellEmitter(definition, currentLevel.f_46441_.m_188505_(), key.preset))
                .toList())
            .forEach(emitter -> emitter.tick(currentLevel, root, rotation));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the AFTER_PARTICLES stage, and skips the shader-pack shadow pass so
        // emitters are not drawn into shadows.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (!useLevel(minecraft.f_91073_) || minecraft.f_91074_ == null || EMITTERS.isEmpty()) return;
        // Meditation emitters are dropped as soon as their anchor is no longer a meditating
        // LivingEntity, without waiting for the next tick to prune them.
        EMITTERS.keySet().removeIf(key -> key.preset.equals("meditating")
            && (!(minecraft.f_91073_.m_6815_((int) key.anchor) instanceof LivingEntity living) || !isMeditating(living)));
        float partial = event.getPartialTick();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Two passes: the first with OriginalSpellVfxRender.TYPE, the second with
        // FilamentVfx.TYPE. Each emitter gets the flame flag for the pass, and the buffer for a
        // type is ended before the next type starts.
        for (boolean flame : new boolean[]{false, true}) {
            RenderType type = flame ? FilamentVfx.TYPE : OriginalSpellVfxRender.TYPE;
            VertexConsumer consumer = buffers.m_6299_(type);
            EMITTERS.values().forEach(emitters -> emitters.forEach(emitter -> emitter.render(consumer, event.getPoseStack().m_85850_().m_252922_(), event.getCamera(), partial, flame)));
            buffers.m_109912_(type);
        }
    }

    private record VisualKey(SpellVfxPayloads.Kind kind, long anchor) {
    }

    private record Visual(SpellVfxPayloads.Visual data, long expires) {
    }

    /**
     * The entity flag tells an entity-id anchor apart from a packed block-position anchor.
     */
    private record EmitterKey(String preset, long anchor, boolean entity) {
    }
}
