/*
 * Client half of a toggled spiritual-sense ability. It turns key clicks into a hold and focus
 * state sent to the server, keeps the server's sense payloads in static fields, and draws them as
 * world-space rings, ribbons and billboards plus a screen overlay, compass and text list. Payloads
 * enter through accept and acceptSignatures, which keep per-id animation state in VISUALS.
 * onClientTick eases radius, fade and focus, ages that state and picks the focused target, and the
 * two render handlers read it every frame. onRenderLevel also captures the world-to-clip matrix
 * that projectToScreen needs, so screen markers appear only after a world pass. clear() wipes the
 * shared state whenever the player, level or connection is missing.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.client.renderer.SpiritualReconstructionRenderer;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.SpiritualSensePayloads;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Holds no instances: every field is static and is shared by the tick handler, the payload entry
 * point and both render handlers.
 */
public final class SpiritualSenseClient {
    /**
     * A plain white texture lets the vertex colour alone decide the hue of every quad in both
     * render types.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    /**
     * Accent type for rings, marks and links. It is built with NO_DEPTH_TEST, so these draw
     * through terrain. It relies on WHITE_TEXTURE being initialised first, which the declaration
     * order provides.
     */
    private static final RenderType SENSE_RENDER_TYPE = createSenseRenderType();
    /**
     * Air-flow type. Apart from its name and buffer size, it differs from the accent type only in
     * using LEQUAL_DEPTH_TEST, so qi streaks are hidden behind blocks.
     */
    private static final RenderType AIR_FLOW_RENDER_TYPE = createAirFlowRenderType();

    /**
     * Base palette. Color.mix blends these; for example SENSE_CYAN.mix(SENSE_VIOLET, 0.28F) is 72%
     * cyan and 28% violet.
     */
    private static final Color SENSE_CYAN = new Color(0.35F, 0.93F, 1.0F);
    private static final Color SENSE_VIOLET = new Color(0.64F, 0.48F, 1.0F);
    private static final Color SENSE_GOLD = new Color(1.0F, 0.88F, 0.52F);
    private static final Color AIR_FLOW_COLOR = new Color(0.76F, 0.94F, 1.0F);

    /**
     * Caps on the bottom-left text list: 10 rows normally and 6 while directional focus is on,
     * where the focused row can add a detail line.
     */
    private static final int FEEDBACK_LIMIT = 10;
    private static final int FOCUSED_FEEDBACK_LIMIT = 6;

    /**
     * The last hold and focus pair sent to the server. The tick handler sends a packet only when
     * the current pair differs from these.
     */
    private static boolean keyWasDown;
    private static boolean focusKeyWasDown;
    /**
     * Local toggle, flipped by key clicks. active is what the server last reported, so holding can
     * be true while active is still false.
     */
    private static boolean holding;
    private static boolean active;
    private static boolean directionalFocus;
    /**
     * Limits the "requires cultivation" message to once per toggle press. It is cleared on each
     * toggle and on release.
     */
    private static boolean unavailableShown;
    /**
     * targetRadius is the server's radius and renderedRadius its eased value. Each tick
     * renderedRadius closes 34% of the gap while active and 16% while fading out.
     */
    private static float targetRadius;
    private static float renderedRadius;
    /**
     * Largest radius reported by the server. It scales distance clarity and the "authority"
     * factor, which is 0 at 35 blocks and 1 at 150.
     */
    private static float maxRadius;
    private static float focus;
    private static float detectionPower;
    private static int ambientQi;
    private static float renderedAmbientQi;
    private static boolean selfUsingQi;
    /**
     * Overall visibility from 0 to 1. It rises 0.12 per tick while active (full after 9 ticks) and
     * falls 0.1 per tick otherwise (gone after 10). Nearly every alpha below is multiplied by it.
     */
    private static float fade;
    private static float focusFade;
    /**
     * Counts END-phase client ticks and is not reset by clear(), so the tick stamps stored in
     * SignatureVisual stay comparable. It also feeds the vein epoch on activation.
     */
    private static int clientTicks;
    /**
     * Ticks since activation, capped at 200; only values under 30 matter, for the opening ring.
     * deactivationTicks counts fade-out ticks after the sense goes off.
     */
    private static int activationTicks;
    private static int deactivationTicks;
    /**
     * Screen-pulse timers. They are set to 26 and 34 when a signature newly gains flag 1024 or
     * 512, and count down by one per tick.
     */
    private static int counterPressureTicks;
    private static int clashTicks;
    /**
     * Seed component for vein layouts. It is stepped on each off-to-on edge, so a vein keeps one
     * shape while sensing and gets a new one on the next activation.
     */
    private static int veinPatternEpoch = 1243068733;
    /**
     * Id of the signature chosen by directional focus. Integer.MIN_VALUE means no signature is
     * focused.
     */
    private static int focusedSignatureId = Integer.MIN_VALUE;

    /**
     * Latest server list. It is replaced as a whole on each active payload and drawn in its own
     * order.
     */
    private static List<SpiritualSensePayloads.Signature> signatures = List.of();
    /**
     * Per-id animation state that outlives single payloads, so reveal ramps, motion smoothing and
     * ripples carry across updates. tickSignatureVisuals prunes it.
     */
    private static final Map<Integer, SignatureVisual> VISUALS = new HashMap<>();

    /**
     * Projection times model-view, captured in the world pass. projectToScreen applies it to
     * points taken relative to projectionCameraPosition. projectionReady stays false until the
     * first capture.
     */
    private static final Matrix4f WORLD_TO_CLIP = new Matrix4f();
    private static Vec3 projectionCameraPosition = Vec3.f_82478_;
    private static boolean projectionReady;

    private SpiritualSenseClient() {}

    /**
     * Composite state for accents: emissive translucent shader, white texture, translucent
     * blending, NO_DEPTH_TEST, NO_CULL so both faces show, and the COLOR_WRITE mask.
     */
    private static RenderType createSenseRenderType() {
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(RenderStates.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .m_173290_(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                .m_110663_(RenderStates.NO_DEPTH_TEST)
                .m_110661_(RenderStates.NO_CULL)
                .m_110687_(RenderStates.COLOR_WRITE)
                .m_110691_(false);
        // Registered in QUADS mode with a 1536 buffer size. Every draw helper below therefore
        // emits vertices in groups of four: position, colour, uv, overlay, light and normal.
        return RenderType.m_173215_(
                "immortal_cultivation_mod:spiritual_accents",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                state
        );
    }

    /**
     * Same state as the accent type except for LEQUAL_DEPTH_TEST. The larger 2048 buffer fits this
     * pass, which emits ten quads per kept cell (two streaks of five pieces each).
     */
    private static RenderType createAirFlowRenderType() {
        RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                .m_173292_(RenderStates.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .m_173290_(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
                .m_110661_(RenderStates.NO_CULL)
                .m_110687_(RenderStates.COLOR_WRITE)
                .m_110691_(false);
        return RenderType.m_173215_(
                "immortal_cultivation_mod:spiritual_air_flow",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                2048,
                false,
                true,
                state
        );
    }

    /**
     * Hooks the three handlers and the reconstruction renderer's listener onto the Forge bus. Each
     * call adds the listeners again, so one call per client setup is expected.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(SpiritualSenseClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(SpiritualSenseClient::onRenderLevel);
        MinecraftForge.EVENT_BUS.addListener(SpiritualSenseClient::onRenderGui);
        MinecraftForge.EVENT_BUS.addListener(SpiritualReconstructionRenderer::onGeoEntityPost);
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * True only while active, for an id whose visual has tier 1 or higher and was missed in at
     * most 8 consecutive payloads.
     */
    public static boolean isSensingEntity(int entityId) {
        if (!active) return false;
        SignatureVisual visual = VISUALS.get(entityId);
        return visual != null && visual.missingTicks <= 8 && visual.signature.tier() >= 1;
    }

    /**
     * Applies one server payload. It shows the unavailable message at most once per press and
     * copies the scalar fields with clamping: negatives become 0 and focus is forced into 0..1. On
     * an off-to-on edge it restarts the ramp timers and steps the vein epoch. It replaces
     * signatures only while active, so the last list survives for the fade-out.
     */
    public static void accept(SpiritualSensePayloads.ClientboundSpiritualSensePayload payload) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Warns only while the player is still holding the toggle, so an unavailable reply
        // arriving after release stays silent.
        if (payload.unavailable() && holding && !unavailableShown && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(
                    Component.m_237115_("message.immortal_cultivation_mod.spiritual_sense_requires_cultivation"),
                    true
            );
            unavailableShown = true;
        }

        // Saved before it is overwritten, so the off-to-on edge below can be detected.
        boolean wasActive = active;
        active = payload.active();
        // When the server turns the sense off, the local hold and both sent flags are cleared
        // together. The next tick then sees no change and sends no release packet.
        if (!active) {
            holding = false;
            keyWasDown = false;
            focusKeyWasDown = false;
        }
        targetRadius = Math.max(0.0F, payload.radius());
        maxRadius = Math.max(0.0F, payload.maxRadius());
        focus = Mth.m_14036_(payload.focus(), 0.0F, 1.0F);
        directionalFocus = payload.directionalFocus();
        detectionPower = Math.max(0.0F, payload.detectionPower());
        ambientQi = Math.max(0, payload.ambientQi());
        selfUsingQi = payload.selfUsingQi();

        // Rising edge. Adding clientTicks into the epoch step makes the new vein pattern depend on
        // when activation happened.
        if (active && !wasActive) {
            activationTicks = 0;
            deactivationTicks = 0;
            // int overflow wraps here; the result is only used as input to mixVeinSeed.
            veinPatternEpoch = veinPatternEpoch * 1664525 + 1013904223 + clientTicks;
        }

        if (active) {
            // Stores an unmodifiable list, so later changes to the payload's list cannot alter
            // what is drawn.
            signatures = List.copyOf(payload.signatures());
            acceptSignatures(signatures);
        }
        // With both server and player off, the targets go to zero so renderedRadius eases down.
        // Resetting deactivationTicks restarts the closing screen ring.
        if (!active && !holding) {
            targetRadius = 0.0F;
            focus = 0.0F;
            directionalFocus = false;
            deactivationTicks = 0;
        }
    }

    /**
     * Gives a tint and effect strengths for drawing a sensed living entity. It returns null when
     * the sense has faded, the id has no visual or was missed in more than 8 payloads, the tier is
     * 0, the kind is not living, or clarity ends at or below 0.015.
     */
    public static Reconstruction reconstructionFor(int entityId) {
        if (fade <= 0.01F) return null;
        SignatureVisual visual = VISUALS.get(entityId);
        if (visual == null || visual.missingTicks > 8) return null;

        SpiritualSensePayloads.Signature signature = visual.signature;
        if (signature.tier() < 1 || !isLivingKind(signature.kind())) return null;

        // Tier 1 gives presence only and tier 2 identification. Both get an interference floor and
        // a lower alpha cap below.
        boolean presenceOnly = signature.tier() == 1;
        boolean identificationOnly = signature.tier() == 2;
        boolean concealed = (signature.flags() & 8) != 0;
        float reveal = visual.reveal(clientTicks, concealed);
        // Guards against dividing by a zero maxRadius; a fraction of 0 then means full clarity.
        float distanceFraction = maxRadius <= 0.01F
                ? 0.0F
                : Mth.m_14036_(signature.distance() / maxRadius, 0.0F, 1.0F);
        // Lerps from 1 at the centre to 0.28 at maxRadius; for example, 60 of 120 blocks gives
        // 0.64.
        float distanceClarity = Mth.m_14179_(distanceFraction, 1.0F, 0.28F);
        // Flag 0x80 (0.95) takes precedence over 0x40 (0.52). Clarity loses at most 0.95 × 0.2 =
        // 19% to interference, while the full value is passed on in the record.
        float interference = (signature.flags() & 0x80) != 0
                ? 0.95F
                : (signature.flags() & 0x40) != 0 ? 0.52F : 0.0F;
        if (presenceOnly) {
            interference = Math.max(interference, 0.68F);
        } else if (identificationOnly) {
            interference = Math.max(interference, 0.48F);
        }
        // A concealed target starts at 0.92 concealment and eases to 0.15 as reveal grows. For
        // these, reveal uses the slower concealed ramp.
        float concealment = concealed ? Mth.m_14179_(reveal, 0.92F, 0.15F) : 0.0F;
        // With flag 0x100, intensity maps into 0.55..1; for example, intensity 1.5 gives 0.85.
        // Without the flag, pressure is 0.
        float pressure = (signature.flags() & 0x100) != 0
                ? Mth.m_14036_(0.55F + signature.intensity() * 0.2F, 0.55F, 1.0F)
                : 0.0F;

        // Worked case at fade 1, reveal 1, distance 0, no flags. Tier 3 gives clarity 1 and alpha
        // 34 + 184 = 218. Tier 1 gives (1 − 0.68 × 0.2) × 0.46 ≈ 0.397, which is alpha 107, capped
        // to 92.
        float clarity = fade
                * reveal
                * distanceClarity
                * (1.0F - interference * 0.2F);
        if (presenceOnly) clarity *= 0.46F;
        else if (identificationOnly) clarity *= 0.62F;
        if (clarity <= 0.015F) return null;

        // The floor of 20 keeps a faint tint. The caps of 92, 132 and 218 keep lower tiers visibly
        // dimmer than full identification.
        int alpha = Mth.m_14045_(Math.round(34.0F + clarity * 184.0F), 20,
                presenceOnly ? 92 : identificationOnly ? 132 : 218);
        // Spreads the living kinds over 0..1: kind 0 maps to 0, kind 1 to 1/3, kind 2 to 2/3 and
        // kind 6 to 1.
        float kindClass = switch (signature.kind()) {
            case 1 -> 1.0F / 3.0F;
            case 2 -> 2.0F / 3.0F;
            case 6 -> 1.0F;
            default -> 0.0F;
        };
        return new Reconstruction(
                colorFor(signature).argb(alpha),
                interference,
                pressure,
                concealment,
                kindClass
        );
    }

    /**
     * Runs in the END phase only. It reads the toggle key, reports hold and focus changes, eases
     * the animated values, ages the visuals, picks the focused target, and drops all signature
     * data once fully faded.
     */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no player, level or connection there is no world to sense, so all session state is
        // wiped and nothing carries into the next session.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.m_91403_() == null) {
            clear();
            return;
        }

        clientTicks++;
        // Clicks are still drained while a screen is open or the player is a spectator, but they
        // are ignored, so they cannot fire later.
        boolean canToggle = minecraft.f_91080_ == null && !minecraft.f_91074_.m_5833_();
        // Each queued click flips holding, so two clicks inside one tick cancel out.
        while (ModKeyMappings.SPIRITUAL_SENSE.get().m_90859_()) {
            if (canToggle) {
                holding = !holding;
                unavailableShown = false;
            }
        }
        // Leaving spectator mode never resumes a hold, because holding is forced off here every
        // tick the player is a spectator.
        if (minecraft.f_91074_.m_5833_()) holding = false;

        boolean keyDown = holding;
        // Focus is requested only while holding and while the player's m_6144_ (shift) state is
        // true.
        boolean focusKeyDown = keyDown && minecraft.f_91074_.m_6144_();
        // A packet goes out only when the pair changes, so holding steady sends nothing. Both
        // values always travel together.
        if (keyDown != keyWasDown || focusKeyDown != focusKeyWasDown) {
            PacketDistributor.sendToServer(new SpiritualSensePayloads.ServerboundSetSpiritualSensePayload(
                    keyDown, focusKeyDown));
            keyWasDown = keyDown;
            focusKeyWasDown = focusKeyDown;
            // On release the client stops at once instead of waiting for the server's reply. fade
            // then counts down from its current value.
            if (!keyDown) {
                active = false;
                targetRadius = 0.0F;
                focus = 0.0F;
                directionalFocus = false;
                deactivationTicks = 0;
                unavailableShown = false;
            }
        }

        // Moves a fixed share of the remaining gap each tick. For example, easing from 0 toward 40
        // at 0.34 gives 13.6, then 22.6, then 28.5.
        renderedRadius = Mth.m_14179_(active ? 0.34F : 0.16F, renderedRadius, targetRadius);
        fade = Mth.m_14036_(fade + (active ? 0.12F : -0.1F), 0.0F, 1.0F);
        // focusFade follows directional focus at 18% per tick and falls to 0 whenever the sense is
        // inactive.
        focusFade = Mth.m_14179_(0.18F, focusFade, active && directionalFocus ? 1.0F : 0.0F);
        // Ambient qi eases in slowly (8% per tick) and out faster (16% per tick, toward 0 when
        // inactive).
        renderedAmbientQi = Mth.m_14179_(active ? 0.08F : 0.16F,
                renderedAmbientQi, active ? ambientQi : 0.0F);

        // The 200 cap keeps the counter small during long sessions; only values under 30 drive the
        // opening ring.
        if (active) {
            activationTicks = Math.min(200, activationTicks + 1);
            deactivationTicks = 0;
        } else if (fade > 0.0F) {
            deactivationTicks++;
        }
        // Both pulse timers run down here regardless of active, so a pulse started just before
        // turning off still finishes.
        if (counterPressureTicks > 0) counterPressureTicks--;
        if (clashTicks > 0) clashTicks--;

        // Visuals are aged before focus is chosen. Focus scans the signatures list rather than
        // VISUALS, so pruning does not change the choice.
        tickSignatureVisuals();
        updateFocusedSignature(minecraft);

        // Data is kept until fully faded so the closing animation still has targets. After that,
        // the list, the visuals and the focus all reset.
        if (!active && fade <= 0.001F) {
            signatures = List.of();
            VISUALS.clear();
            focusedSignatureId = Integer.MIN_VALUE;
        }
    }

    /**
     * Returns every session field to its starting value. clientTicks, veinPatternEpoch and the
     * captured projection are left untouched.
     */
    private static void clear() {
        keyWasDown = false;
        focusKeyWasDown = false;
        holding = false;
        active = false;
        directionalFocus = false;
        unavailableShown = false;
        targetRadius = 0.0F;
        renderedRadius = 0.0F;
        maxRadius = 0.0F;
        focus = 0.0F;
        detectionPower = 0.0F;
        ambientQi = 0;
        renderedAmbientQi = 0.0F;
        selfUsingQi = false;
        fade = 0.0F;
        focusFade = 0.0F;
        activationTicks = 0;
        deactivationTicks = 0;
        counterPressureTicks = 0;
        clashTicks = 0;
        focusedSignatureId = Integer.MIN_VALUE;
        signatures = List.of();
        VISUALS.clear();
    }

    /**
     * Merges one payload into VISUALS. It creates visuals for new ids and updates known ones,
     * starts the pulse timers on a flag's rising edge, and bumps missingTicks for every id absent
     * from this payload.
     */
    private static void acceptSignatures(List<SpiritualSensePayloads.Signature> incoming) {
        Set<Integer> seen = new HashSet<>();
        for (SpiritualSensePayloads.Signature signature : incoming) {
            seen.add(signature.id());
            SignatureVisual visual = VISUALS.get(signature.id());
            // A brand-new visual counts as not having had either flag, so a signature that first
            // appears already flagged still starts its pulse.
            boolean newlySensed = visual == null;
            if (visual == null) {
                visual = new SignatureVisual(signature, clientTicks);
                VISUALS.put(signature.id(), visual);
            }
            // Flags are read from the stored signature before accept replaces it; reading them
            // afterwards would miss every rising edge.
            boolean counterWasVisible = !newlySensed && visual.hasFlag(1024);
            boolean clashWasVisible = !newlySensed && visual.hasFlag(512);
            visual.accept(signature, clientTicks);
            if (!counterWasVisible && visual.hasFlag(1024)) {
                // Math.max lets a new rising edge extend a running pulse but never shorten it.
                counterPressureTicks = Math.max(counterPressureTicks, 26);
            }
            if (!clashWasVisible && visual.hasFlag(512)) {
                clashTicks = Math.max(clashTicks, 34);
            }
        }
        for (SignatureVisual visual : VISUALS.values()) {
            // missingTicks counts missed payloads, not client ticks, and accept resets it to 0 on
            // the next sighting.
            if (!seen.contains(visual.signature.id())) visual.missingTicks++;
        }
    }

    /**
     * Ages every visual once per tick, then drops ids missed in more than 24 payloads or unseen
     * for more than 40 ticks, whichever comes first.
     */
    private static void tickSignatureVisuals() {
        for (SignatureVisual visual : VISUALS.values()) visual.tick();
        VISUALS.entrySet().removeIf(entry ->
                entry.getValue().missingTicks > 24 || clientTicks - entry.getValue().lastSeenTick > 40);
    }

    /**
     * Picks the tier-2-or-higher, non-node (kind 7) signature nearest the view ray. The score is
     * the cosine between the look vector and the direction to the target, minus a distance
     * penalty. It must beat 0.90, about 25.8° off-axis.
     */
    private static void updateFocusedSignature(Minecraft minecraft) {
        if (!active || !directionalFocus || minecraft.f_91074_ == null) {
            focusedSignatureId = Integer.MIN_VALUE;
            return;
        }
        Vec3 eye = minecraft.f_91074_.m_146892_();
        Vec3 look = minecraft.f_91074_.m_20154_();
        double bestScore = 0.90D;
        int bestId = Integer.MIN_VALUE;
        for (SpiritualSensePayloads.Signature signature : signatures) {
            if (signature.tier() < 2 || signature.kind() == 7) continue;
            Vec3 direction = new Vec3(signature.x(), signature.y(), signature.z()).m_82546_(eye);
            // A target at the eye itself is skipped, because normalising a zero vector would give
            // nothing usable.
            if (direction.m_82556_() < 0.00001D) continue;
            double alignment = look.m_82526_(direction.m_82541_());
            // The penalty is 0.00012 per block, capped at 0.035 (reached near 292 blocks). For
            // example, cosine 0.95 at 100 blocks scores 0.938, so at similar angles the nearer
            // target wins.
            double score = alignment - Math.min(0.035D, signature.distance() * 0.00012D);
            if (score > bestScore) {
                bestScore = score;
                bestId = signature.id();
            }
        }
        focusedSignatureId = bestId;
    }

    /**
     * Draws the world-space layer at AFTER_PARTICLES: optional qi currents, then the sense sphere,
     * the focus rings and the per-signature effects. All geometry is offset by the camera
     * position.
     */
    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (fade <= 0.01F || renderedRadius <= 0.05F) return;
        // Skips the shadow pass when a shader pack renders one, so these effects are not drawn
        // again there.
        if (ShaderPackCompatibility.isRenderingShadowPass()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        // Captures projection × current pose. projectToScreen can then map world points, taken
        // relative to projectionCameraPosition, to GUI pixels.
        WORLD_TO_CLIP.set(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_());
        projectionCameraPosition = cameraPosition;
        projectionReady = true;
        float partialTick = event.getPartialTick();
        // Player position is interpolated between the last and current tick by partialTick, then
        // raised by half the player's height, so the sphere does not stutter between ticks.
        Vec3 playerPosition = new Vec3(
                Mth.m_14139_(partialTick, minecraft.f_91074_.f_19854_, minecraft.f_91074_.m_20185_()),
                Mth.m_14139_(partialTick, minecraft.f_91074_.f_19855_, minecraft.f_91074_.m_20186_())
                        + (double) minecraft.f_91074_.m_20206_() * 0.5D,
                Mth.m_14139_(partialTick, minecraft.f_91074_.f_19856_, minecraft.f_91074_.m_20189_())
        );

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        // Qi currents use their own depth-tested type and are ended before the accent buffer is
        // requested, which keeps the two batches separate.
        if (ClientData.showSpiritualSenseQiCurrents()) {
            VertexConsumer airFlowVertices = buffers.m_6299_(AIR_FLOW_RENDER_TYPE);
            renderAtmosphericQiFlow(poseStack, airFlowVertices, playerPosition, cameraPosition, time);
            buffers.m_109912_(AIR_FLOW_RENDER_TYPE);
        }

        VertexConsumer vertices = buffers.m_6299_(SENSE_RENDER_TYPE);

        renderExpansionField(poseStack, vertices, playerPosition, cameraPosition,
                renderedRadius, time);
        renderFocusedPerception(poseStack, vertices, camera, playerPosition, cameraPosition, time);
        renderSignatures(poseStack, vertices, camera, playerPosition, cameraPosition, time);
        // Ending the batch submits all accent quads queued by the three calls above.
        buffers.m_109912_(SENSE_RENDER_TYPE);
    }

    /**
     * Draws drifting qi streaks in a cylinder around the player. World space is cut into fixed
     * cells, and each cell gets one hashed origin. A noise-chosen share of cells is kept, cells
     * inside solid blocks are skipped, and each kept cell draws a curved streak along a smooth
     * flow field bent toward nearby qi users.
     */
    private static void renderAtmosphericQiFlow(PoseStack poseStack, VertexConsumer vertices,
                                                Vec3 center, Vec3 cameraPosition, float time) {
        // Horizontal radius is 58% of the sense radius, clamped to 7..19; vertical radius is 45%
        // of that, clamped to 4..7.5. For example, a sense radius of 20 gives 11.6 and 5.22.
        float radius = Math.min(19.0F, Math.max(7.0F, renderedRadius * 0.58F));
        float verticalRadius = Math.min(7.5F, Math.max(4.0F, radius * 0.45F));
        // Ambient qi from 0 to 100 is mapped to 0..1 and square-rooted, so low qi already shows;
        // for example, 25 gives 0.5.
        float rawRichness = Mth.m_14036_(renderedAmbientQi / 100.0F, 0.0F, 1.0F);
        float richness = Mth.m_14116_(rawRichness);
        if (fade <= 0.01F) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        // Collects up to seven pull points. The player comes first while using qi. Then come
        // signatures with flag bit 0x10 or 0x20 within radius + 12 blocks, excluding veins (kind
        // 4) and nodes (kind 7). Formations pull at 0.72, and flag 0x1000 multiplies strength by
        // 1.45.
        List<QiAttractor> attractors = new ArrayList<>();
        if (selfUsingQi) attractors.add(new QiAttractor(center, 1.0F));
        for (SpiritualSensePayloads.Signature signature : signatures) {
            if ((signature.flags() & 0x30) == 0
                    || signature.kind() == 4 || signature.kind() == 7) continue;
            Vec3 position = new Vec3(signature.x(), signature.y(), signature.z());
            if (position.m_82557_(center) > (radius + 12.0F) * (radius + 12.0F)) continue;
            float strength = signature.kind() == 5 ? 0.72F : 1.0F;
            if ((signature.flags() & 0x1000) != 0) strength *= 1.45F;
            attractors.add(new QiAttractor(position, strength));
            if (attractors.size() >= 7) break;
        }

        float densityScale = 2.9240177F;
        float horizontalCell = 1.3679808F;
        float verticalCell = 1.0259856F;
        // Integer cell bounds of the cylinder's bounding box. Cells are aligned to world
        // coordinates, so streak origins stay put as the player moves.
        int minX = Mth.m_14107_((center.f_82479_ - radius) / horizontalCell);
        int maxX = Mth.m_14107_((center.f_82479_ + radius) / horizontalCell);
        int minY = Mth.m_14107_((center.f_82480_ - verticalRadius) / verticalCell);
        int maxY = Mth.m_14107_((center.f_82480_ + verticalRadius) / verticalCell);
        int minZ = Mth.m_14107_((center.f_82481_ - radius) / horizontalCell);
        int maxZ = Mth.m_14107_((center.f_82481_ + radius) / horizontalCell);

        // Alpha and the kept share both grow with richness. selection runs from 0.40 with no qi to
        // 0.58 at full qi, which is roughly the kept fraction because veinNoise is uniform on
        // [0,1).
        float visibility = fade * (0.23F + richness * 0.14F);
        float selection = 0.40F + richness * 0.18F;
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        for (int cellX = minX; cellX <= maxX; cellX++) {
            for (int cellY = minY; cellY <= maxY; cellY++) {
                for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
                    // Hashes the cell coordinates into one seed. Each veinNoise channel below (0
                    // to 6 and 8) then gives an independent value for that cell.
                    int seed = mixVeinSeed(cellX * 1663821227 ^ cellY * -2062189835
                            ^ cellZ * -1640531527);
                    // Jitters the origin within the middle of its cell (18%..82% horizontally,
                    // 20%..80% vertically), so neighbouring streak origins never coincide.
                    Vec3 origin = new Vec3(
                            (cellX + 0.18F + veinNoise(seed, 0, 1) * 0.64F) * horizontalCell,
                            (cellY + 0.20F + veinNoise(seed, 0, 2) * 0.60F) * verticalCell,
                            (cellZ + 0.18F + veinNoise(seed, 0, 3) * 0.64F) * horizontalCell);
                    Vec3 offset = origin.m_82546_(center);
                    double horizontalDistanceSqr = offset.f_82479_ * offset.f_82479_
                            + offset.f_82481_ * offset.f_82481_;
                    // A cell whose origin falls outside the cylinder draws nothing.
                    if (horizontalDistanceSqr > radius * radius
                            || Math.abs(offset.f_82480_) > verticalRadius) {
                        continue;
                    }

                    // Takes the strongest squared falloff from any attractor within 12 blocks. It
                    // raises the keep threshold by up to 0.18, so more streaks show near qi users.
                    float localDensity = 0.0F;
                    for (QiAttractor attractor : attractors) {
                        double distance = attractor.position().m_82554_(origin);
                        if (distance > 12.0D) continue;
                        float local = (1.0F - (float) distance / 12.0F) * attractor.strength();
                        localDensity = Math.max(localDensity, local * local);
                    }
                    if (veinNoise(seed, 0, 0) > selection + localDensity * 0.18F) continue;

                    // Origins whose block has a non-empty collision shape are skipped, so streaks
                    // do not start inside solid blocks.
                    BlockPos originBlock = BlockPos.m_274446_(origin);
                    if (!minecraft.f_91073_.m_8055_(originBlock)
                            .m_60812_(minecraft.f_91073_, originBlock).m_83281_()) {
                        continue;
                    }

                    // Each attractor between 0.15 and 11 blocks away pulls the direction toward
                    // itself by up to 88%, with squared falloff. The lower bound avoids dividing
                    // by a near-zero distance.
                    Vec3 direction = atmosphericDirection(origin, time, seed);
                    float attraction = 0.0F;
                    for (QiAttractor attractor : attractors) {
                        Vec3 inward = attractor.position().m_82546_(origin);
                        double distance = inward.m_82553_();
                        if (distance < 0.15D || distance > 11.0D) continue;
                        float local = (1.0F - (float) distance / 11.0F) * attractor.strength();
                        local *= local;
                        direction = direction.m_82490_(1.0F - local * 0.88F)
                                .m_82549_(inward.m_82490_(1.0D / distance).m_82490_(local * 0.88F))
                                .m_82541_();
                        attraction = Math.max(attraction, local);
                    }

                    // Phase loops from 0 to 1 with a hashed per-cell offset. It speeds up with
                    // richness and attraction, so streaks near qi users cycle faster.
                    float phase = Mth.m_14187_(time
                            * (0.0062F + richness * 0.0014F + attraction * 0.0055F)
                            + veinNoise(seed, 0, 4));
                    // sin² of phase·π fades each streak in and out over its loop, peaking at phase
                    // 0.5.
                    float lifeFade = Mth.m_14031_(phase * (float) Math.PI);
                    lifeFade *= lifeFade;
                    // Fades streaks over the last 3 blocks before the cylinder edge; for example,
                    // 1.5 blocks inside gives 0.5.
                    float edgeFade = Mth.m_14036_((radius - (float) Math.sqrt(horizontalDistanceSqr))
                            / 3.0F, 0.0F, 1.0F);
                    // Attraction can raise the alpha of a streak up to 2.25 times.
                    float alpha = visibility * lifeFade * edgeFade * (1.0F + attraction * 1.25F);
                    if (alpha <= 0.001F) continue;

                    // Horizontal perpendicular of the flow direction. A purely vertical direction
                    // has none, so +X is used instead.
                    Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
                    if (side.m_82556_() < 0.00001D) side = new Vec3(1.0D, 0.0D, 0.0D);
                    else side = side.m_82541_();
                    // The streak start slides along its direction from −half to +half of the
                    // travel span as phase goes from 0 to 1, which reads as motion.
                    float travel = (phase - 0.5F)
                            * (1.25F + richness * 0.55F + attraction * 1.20F);
                    Vec3 start = origin.m_82549_(direction.m_82490_(travel));
                    float length = 0.9F + veinNoise(seed, 0, 5) * 0.6F + richness * 0.24F
                            + attraction * 0.34F;
                    float curve = (veinNoise(seed, 0, 6) - 0.5F) * (0.15F + attraction * 0.12F);
                    float width = 0.044F + richness * 0.014F;
                    float hazeWidth = width * 2.8F;
                    // A wide, faint haze pass (2.8× width, 30% alpha) is drawn under the core
                    // streak.
                    renderCurvedFlowStreak(vertices, matrix, start, direction, side, length,
                            curve, hazeWidth, alpha * 0.30F, cameraPosition);
                    renderCurvedFlowStreak(vertices, matrix, start, direction, side, length,
                            curve, width, alpha, cameraPosition);
                }
            }
        }
    }

    /**
     * Samples a cubic Bézier from start, through two controls bent sideways by curve, to end, in 5
     * pieces. Width and alpha follow sin(π·t), so both ends taper to a point and the middle is
     * fullest.
     */
    private static void renderCurvedFlowStreak(VertexConsumer vertices, Matrix4f matrix,
                                               Vec3 start, Vec3 direction, Vec3 side,
                                               float length, float curve, float width,
                                               float alpha, Vec3 cameraPosition) {
        Vec3 controlOne = start.m_82549_(direction.m_82490_(length * 0.34F));
        Vec3 controlTwo = start.m_82549_(direction.m_82490_(length * 0.70F))
                .m_82549_(side.m_82490_(curve * 0.55F));
        Vec3 end = start.m_82549_(direction.m_82490_(length))
                .m_82549_(side.m_82490_(curve * 1.55F));
        int segments = 5;
        Vec3 previous = start;
        for (int segment = 0; segment < segments; segment++) {
            float startProgress = segment / (float) segments;
            float endProgress = (segment + 1) / (float) segments;
            Vec3 next = cubicFlowPoint(start, controlOne, controlTwo, end, endProgress);
            float startTaper = Mth.m_14031_(startProgress * (float) Math.PI);
            float endTaper = Mth.m_14031_(endProgress * (float) Math.PI);
            // Widths are floored at 0.0005, so the tapered end pieces never collapse to zero-width
            // quads.
            renderTaperedFlowSegment(vertices, matrix, previous, next, cameraPosition,
                    Math.max(0.0005F, width * startTaper), Math.max(0.0005F, width * endTaper),
                    alpha * startTaper, alpha * endTaper);
            previous = next;
        }
    }

    /**
     * Bernstein form of a cubic Bézier. Progress 0 returns start and 1 returns end; at 0.5 the
     * four weights are 1/8, 3/8, 3/8 and 1/8.
     */
    private static Vec3 cubicFlowPoint(Vec3 start, Vec3 controlOne, Vec3 controlTwo,
                                       Vec3 end, float progress) {
        double inverse = 1.0D - progress;
        return start.m_82490_(inverse * inverse * inverse)
                .m_82549_(controlOne.m_82490_(3.0D * inverse * inverse * progress))
                .m_82549_(controlTwo.m_82490_(3.0D * inverse * progress * progress))
                .m_82549_(end.m_82490_(progress * progress * progress));
    }

    /**
     * Smooth world-space flow. The four nodes of the 24-block grid cell holding the point are
     * blended with smoothstep weights, and the horizontal angle is then jittered by up to ±0.1 rad
     * per cell.
     */
    private static Vec3 atmosphericDirection(Vec3 position, float time, int cellSeed) {
        double scale = 24.0D;
        double scaledX = position.f_82479_ / scale;
        double scaledZ = position.f_82481_ / scale;
        int gridX = Mth.m_14107_(scaledX);
        int gridZ = Mth.m_14107_(scaledZ);
        float blendX = smoothFlowBlend((float) (scaledX - gridX));
        float blendZ = smoothFlowBlend((float) (scaledZ - gridZ));
        // Blends along x on both rows first, then along z, so the direction changes gently across
        // grid lines.
        Vec3 north = atmosphericFlowNode(gridX, gridZ, time)
                .m_165921_(atmosphericFlowNode(gridX + 1, gridZ, time), blendX);
        Vec3 south = atmosphericFlowNode(gridX, gridZ + 1, time)
                .m_165921_(atmosphericFlowNode(gridX + 1, gridZ + 1, time), blendX);
        Vec3 field = north.m_165921_(south, blendZ).m_82541_();
        float angle = (float) Math.atan2(field.f_82481_, field.f_82479_)
                + (veinNoise(cellSeed, 0, 8) - 0.5F) * 0.20F;
        // Rebuilds a unit vector from the jittered angle and keeps the field's small vertical
        // part.
        return new Vec3(Mth.m_14089_(angle), field.f_82480_, Mth.m_14031_(angle)).m_82541_();
    }

    /**
     * Direction of one grid node: a hashed angle plus a slow sine wobble of ±0.12 rad over time,
     * with a vertical tilt within ±0.0375.
     */
    private static Vec3 atmosphericFlowNode(int gridX, int gridZ, float time) {
        int seed = mixVeinSeed(gridX * 0x27d4eb2d ^ gridZ * 0x165667b1);
        float angle = veinNoise(seed, 0, 7) * (float) (Math.PI * 2.0D)
                + Mth.m_14031_(time * 0.0014F + seed * 0.000011F) * 0.12F;
        float vertical = (veinNoise(seed, 0, 9) - 0.5F) * 0.075F;
        return new Vec3(Mth.m_14089_(angle), vertical, Mth.m_14031_(angle)).m_82541_();
    }

    /**
     * Smoothstep, 3v² − 2v³, after clamping to 0..1; for example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static float smoothFlowBlend(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Emits one quad from start to end with separate widths and alphas at each end. The side
     * vector is the segment crossed with the direction to the camera, so the ribbon faces the
     * viewer.
     */
    private static void renderTaperedFlowSegment(VertexConsumer vertices, Matrix4f matrix,
                                                 Vec3 startWorld, Vec3 endWorld,
                                                 Vec3 cameraPosition, float startWidth,
                                                 float endWidth, float startAlpha,
                                                 float endAlpha) {
        Vec3 direction = endWorld.m_82546_(startWorld);
        if (direction.m_82556_() < 0.000001D) return;
        Vec3 midpoint = startWorld.m_82549_(endWorld).m_82490_(0.5D);
        Vec3 side = direction.m_82537_(cameraPosition.m_82546_(midpoint));
        // When the segment points at the camera the cross product vanishes, so world up is used
        // instead. If that is parallel too, the segment is dropped.
        if (side.m_82556_() < 0.000001D) {
            side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.m_82556_() < 0.000001D) return;
        side = side.m_82541_();
        Vec3 startSide = side.m_82490_(startWidth);
        Vec3 endSide = side.m_82490_(endWidth);
        // Positions are made camera-relative before the pose matrix is applied, matching the pose
        // stack used in this pass.
        Vec3 start = startWorld.m_82546_(cameraPosition);
        Vec3 end = endWorld.m_82546_(cameraPosition);
        trailVertex(vertices, matrix, start.m_82549_(startSide), 0.0F, 0.0F, AIR_FLOW_COLOR, startAlpha);
        trailVertex(vertices, matrix, start.m_82546_(startSide), 1.0F, 0.0F, AIR_FLOW_COLOR, startAlpha);
        trailVertex(vertices, matrix, end.m_82546_(endSide), 1.0F, 1.0F, AIR_FLOW_COLOR, endAlpha);
        trailVertex(vertices, matrix, end.m_82549_(endSide), 0.0F, 1.0F, AIR_FLOW_COLOR, endAlpha);
    }

    /**
     * Draws the sense sphere around the player: 9 latitude rings, 6 slowly turning meridians and
     * dashed boundary arcs. It adds an outward wave ring every 30 ticks (22 at full authority),
     * with a dashed script ring just inside it. Push and pop bracket every transform, so the
     * caller's pose is unchanged afterwards.
     */
    private static void renderExpansionField(PoseStack poseStack, VertexConsumer vertices,
                                             Vec3 center, Vec3 cameraPosition,
                                             float radius, float time) {
        poseStack.m_85836_();
        poseStack.m_85837_(center.f_82479_ - cameraPosition.f_82479_,
                center.f_82480_ - cameraPosition.f_82480_,
                center.f_82481_ - cameraPosition.f_82481_);

        // 0 at maxRadius 35 and 1 at 150 or more; for example, 92.5 gives 0.5. It brightens lines,
        // speeds the meridians and shortens the wave period.
        float authority = Mth.m_14036_((maxRadius - 35.0F) / 115.0F, 0.0F, 1.0F);
        float pulse = 0.72F + 0.28F * Mth.m_14031_(time * 0.16F);
        // pulse sways between 0.44 and 1.0. Focus and authority add a little base brightness
        // before fade applies.
        float alpha = (0.105F + focus * 0.035F + authority * 0.025F) * fade * pulse;
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // 线宽随半径缩放并夹紧在固定范围内。
        float gridWidth = Mth.m_14036_(radius * 0.0019F, 0.05F, 0.20F);

        // 纬线环。
        for (int latitude = -4; latitude <= 4; latitude++) {
            // Steps of π/10 from −2π/5 to 2π/5, using sin for height and cos for ring radius, so
            // each ring lies on the sphere. For example, latitude 2 sits at y ≈ 0.588r with ring
            // radius ≈ 0.809r.
            float latitudeAngle = latitude * (float) Math.PI / 10.0F;
            float y = Mth.m_14031_(latitudeAngle) * radius;
            float ringRadius = Mth.m_14089_(latitudeAngle) * radius;
            // Colours alternate between even and odd latitudes, and the equator at latitude 0 is
            // 1.35× brighter.
            renderRing(vertices, matrix, ringRadius, y, gridWidth, 96,
                    latitude % 2 == 0 ? SENSE_CYAN : SENSE_VIOLET,
                    alpha * (latitude == 0 ? 1.35F : 0.88F));
        }

        // 经线环，随时间缓慢旋转。
        for (int meridian = 0; meridian < 6; meridian++) {
            // Six rings 30° apart cover 180°, so each great circle appears once. The fixed 90°
            // turn stands each flat ring upright. Push and pop stop these rotations from reaching
            // the later rings.
            poseStack.m_85836_();
            poseStack.m_252781_(
                    Axis.f_252436_.m_252977_(meridian * 30.0F + time * (0.1F + authority * 0.08F)));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            renderRing(vertices, poseStack.m_85850_().m_252922_(),
                    radius, 0.0F, gridWidth * 0.9F, 96,
                    meridian % 2 == 0 ? SENSE_VIOLET : SENSE_CYAN, alpha * 0.72F);
            poseStack.m_85849_();
        }

        // 外层边界由断续弧线构成。
        float boundaryWidth = Mth.m_14036_(radius * 0.0028F, 0.075F, 0.30F);
        float boundaryAlpha = (0.18F + focus * 0.045F + authority * 0.03F) * fade
                * (0.82F + 0.18F * Mth.m_14031_(time * 0.11F));
        // Two counter-rotating dashed rings at the boundary, with slightly different radii and
        // pattern seeds so their gaps do not line up.
        renderBrokenRing(vertices, matrix, radius, boundaryWidth, time * 0.18F,
                SENSE_CYAN.mix(SENSE_VIOLET, 0.28F), boundaryAlpha, 29);
        renderBrokenRing(vertices, matrix, radius * 0.992F, boundaryWidth * 0.52F,
                -time * 0.11F, SENSE_VIOLET.mix(SENSE_CYAN, 0.42F), boundaryAlpha * 0.62F, 43);
        // Four tilted dashed rings, at 62° or 78° and 43° apart in yaw, add oblique arcs to the
        // shell.
        for (int arc = 0; arc < 4; arc++) {
            poseStack.m_85836_();
            poseStack.m_252781_(Axis.f_252436_.m_252977_(20.0F + arc * 43.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(arc % 2 == 0 ? 62.0F : 78.0F));
            renderBrokenRing(vertices, poseStack.m_85850_().m_252922_(), radius,
                    boundaryWidth, -time * (0.13F + arc * 0.025F),
                    SENSE_VIOLET.mix(SENSE_CYAN, 0.55F), boundaryAlpha * 0.82F, 31 + arc * 7);
            poseStack.m_85849_();
        }

        // wave is the fractional part of time/period. Its ring grows from 0 to the full radius
        // each period while width shrinks and alpha falls to 0.
        float wave = Mth.m_14187_(time / (30.0F - authority * 8.0F));
        renderRing(vertices, matrix, radius * wave, 0.0F, 0.055F + 0.10F * (1.0F - wave),
                72, SENSE_CYAN.mix(SENSE_GOLD, authority * 0.28F),
                fade * (0.14F + authority * 0.08F) * (1.0F - wave));

        // Floored at 0.20, so the script ring never shrinks to nothing at the start of each wave.
        float scriptRadius = Math.max(0.20F, radius * wave * 0.985F);
        renderBrokenRing(vertices, matrix, scriptRadius, 0.025F + authority * 0.018F,
                time * 0.24F, SENSE_VIOLET.mix(SENSE_CYAN, 0.62F),
                fade * 0.08F * (1.0F - wave), 17);
        poseStack.m_85849_();
    }

    /**
     * While focus is fading in, draws 7 camera-facing rings along the look direction from the
     * player's centre. They reach 8..28 blocks (42% of the sense radius), grow from about 0.51 to
     * 1.75, and shift from gold toward cyan.
     */
    private static void renderFocusedPerception(PoseStack poseStack, VertexConsumer vertices,
                                                Camera camera, Vec3 center,
                                                Vec3 cameraPosition, float time) {
        if (focusFade <= 0.015F) return;
        // Falls back to +Z if the player is gone, so the rings keep a direction.
        Vec3 look = Minecraft.m_91087_().f_91074_ == null
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : Minecraft.m_91087_().f_91074_.m_20154_();
        float reach = Math.min(28.0F, Math.max(8.0F, renderedRadius * 0.42F));
        for (int ring = 1; ring <= 7; ring++) {
            float progress = ring / 7.0F;
            Vec3 position = center.m_82549_(look.m_82490_(reach * progress));
            poseStack.m_85836_();
            poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                    position.f_82480_ - cameraPosition.f_82480_,
                    position.f_82481_ - cameraPosition.f_82481_);
            // Applying the camera rotation turns rings built in the XY plane toward the viewer;
            // every billboard below uses this pattern.
            poseStack.m_252781_(camera.m_253121_());
            float radius = 0.30F + progress * 1.45F
                    + Mth.m_14031_(time * 0.13F + ring) * 0.05F;
            renderBillboardRing(vertices, poseStack.m_85850_().m_252922_(), radius,
                    0.025F, 32, SENSE_GOLD.mix(SENSE_CYAN, progress),
                    focusFade * fade * (0.12F - progress * 0.01F));
            poseStack.m_85849_();
        }
    }

    /**
     * First indexes formation centres (kind 5) by groupId so nodes (kind 7) can link to them.
     * Then, for each signature with a visual, it draws a talisman mark when flag 0x2000 is set.
     * Tiers below 2 get only a suppressed-qi presence with flag 0x1000. Higher tiers get a
     * response ripple, a kind-specific effect, and a clash overlay with flag 0x200.
     */
    private static void renderSignatures(PoseStack poseStack, VertexConsumer vertices,
                                         Camera camera, Vec3 playerPosition,
                                         Vec3 cameraPosition, float time) {
        Map<Integer, SpiritualSensePayloads.Signature> formationCenters = new HashMap<>();
        for (SpiritualSensePayloads.Signature signature : signatures) {
            // A later centre with the same groupId replaces an earlier one.
            if (signature.kind() == 5) formationCenters.put(signature.groupId(), signature);
        }
        for (SpiritualSensePayloads.Signature signature : signatures) {
            SignatureVisual visual = VISUALS.get(signature.id());
            // Visuals are pruned on their own schedule, so the list can briefly hold ids without
            // one; those are skipped.
            if (visual == null) continue;
            Color color = colorFor(signature);
            Vec3 position = new Vec3(signature.x(), signature.y(), signature.z());

            if ((signature.flags() & 0x2000) != 0) {
                renderTalismanMark(poseStack, vertices, camera, playerPosition,
                        position, cameraPosition, signature, time);
            }
            if (signature.tier() < 2) {
                if ((signature.flags() & 0x1000) != 0) {
                    renderSuppressedQiPresence(poseStack, vertices, camera,
                            position, cameraPosition, color, signature, time);
                }
                continue;
            }

            renderResponseRipple(poseStack, vertices, camera, position, cameraPosition,
                    color, visual, time);
            if (signature.kind() == 5) {
                renderFormation(poseStack, vertices, position, cameraPosition, color,
                        signature, visual, time);
            } else if (signature.kind() == 7) {
                renderFormationNode(poseStack, vertices, camera, position, cameraPosition,
                        color, time, signature.groupId());
                SpiritualSensePayloads.Signature center = formationCenters.get(signature.groupId());
                if (center != null) {
                    // Both ends are raised 0.08 blocks so the link sits just above markers near
                    // the ground.
                    Vec3 centerPosition = new Vec3(center.x(), center.y() + 0.08D, center.z());
                    Vec3 nodePosition = position.m_82520_(0.0D, 0.08D, 0.0D);
                    renderConnection(vertices, poseStack.m_85850_().m_252922_(),
                            centerPosition, nodePosition, cameraPosition, color, 0.09F * fade);
                    renderConnectionMote(poseStack, vertices, camera, centerPosition,
                            nodePosition, cameraPosition, color, time, signature.id());
                }
            } else if (signature.kind() == 4) {
                renderVeinFlow(poseStack, vertices, position, cameraPosition, color,
                        signature, visual, time);
            } else if (isLivingKind(signature.kind()) && signature.tier() >= 3) {
                renderReconstructionAccents(poseStack, vertices, camera, position,
                        cameraPosition, color, signature, visual, time);
            } else {
                renderAura(poseStack, vertices, camera, position, cameraPosition,
                        color, signature, visual, time);
            }
            if ((signature.flags() & 0x200) != 0) {
                renderSenseClash(poseStack, vertices, camera, playerPosition, position,
                        cameraPosition, color, signature, time);
            }
        }
    }

    /**
     * Marks a signature with flag 0x2000: a gold crosshair and rings billboarded above the target,
     * plus a faint line from the player. The mark flickers under light interference (0x40) or
     * beyond 250 blocks, and dims further out.
     */
    private static void renderTalismanMark(PoseStack poseStack, VertexConsumer vertices,
                                           Camera camera, Vec3 playerPosition,
                                           Vec3 sensedPosition, Vec3 cameraPosition,
                                           SpiritualSensePayloads.Signature signature,
                                           float time) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The signature id is looked up as a client entity id. If found, the mark sits 0.34 above
        // half the entity's height; otherwise it sits a fixed 1.05 above the sensed position.
        Entity target = minecraft.f_91073_ == null
                ? null : minecraft.f_91073_.m_6815_(signature.id());
        double topOffset = target == null ? 1.05D : target.m_20206_() * 0.5D + 0.34D;
        Vec3 markPosition = sensedPosition.m_82520_(0.0D, topOffset, 0.0D);
        boolean interference = (signature.flags() & 0x40) != 0;
        boolean distant = signature.distance() > 250.0F;
        // Flickers between 0.48 and 1.0 only when interfered or distant; otherwise it stays steady
        // at 1.
        float unstable = !interference && !distant ? 1.0F
                : 0.48F + 0.52F * Math.abs(Mth.m_14031_(time * 0.47F + signature.id() * 0.37F));
        // 1 up to 250 blocks, then falls to its 0.25 floor at about 291 blocks; for example, 280
        // blocks gives 0.45.
        float rangeFade = Mth.m_14036_((305.0F - signature.distance()) / 55.0F, 0.25F, 1.0F);
        float pulse = 0.84F + 0.16F * Mth.m_14031_(time * 0.18F + signature.id() * 0.19F);
        float alpha = fade * unstable * rangeFade;
        Color gold = SENSE_GOLD.mix(SENSE_CYAN, 0.16F);

        // Under interference, the link line is drawn only during the brighter part of the flicker
        // (above 0.58).
        if (!interference || unstable > 0.58F) {
            renderConnection(vertices, poseStack.m_85850_().m_252922_(),
                    playerPosition.m_82520_(0.0D, 0.85D, 0.0D), markPosition,
                    cameraPosition, gold, alpha * (distant ? 0.035F : 0.020F));
        }

        poseStack.m_85836_();
        poseStack.m_85837_(markPosition.f_82479_ - cameraPosition.f_82479_,
                markPosition.f_82480_ - cameraPosition.f_82480_,
                markPosition.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float radius = 0.25F * pulse;
        renderBillboardRing(vertices, matrix, radius, 0.020F, 30, gold, alpha * 0.88F);
        renderBrokenBillboardRing(vertices, matrix, radius * 1.42F, 0.015F,
                -time * 0.22F, SENSE_CYAN.mix(gold, 0.52F), alpha * 0.54F,
                signature.id() + 131);

        // Four bars from 48% to 128% of the ring radius form a crosshair with an open middle,
        // around a small bright core.
        float stroke = 0.014F;
        float inner = radius * 0.48F;
        float outer = radius * 1.28F;
        quad(vertices, matrix, -stroke, inner, stroke, outer, gold, alpha * 0.78F);
        quad(vertices, matrix, -stroke, -outer, stroke, -inner, gold, alpha * 0.78F);
        quad(vertices, matrix, inner, -stroke, outer, stroke, gold, alpha * 0.78F);
        quad(vertices, matrix, -outer, -stroke, -inner, stroke, gold, alpha * 0.78F);
        float core = 0.042F + 0.015F * pulse;
        quad(vertices, matrix, -core, -core, core, core,
                SENSE_CYAN.mix(Color.WHITE, 0.42F), alpha * 0.62F);
        poseStack.m_85849_();
    }

    /**
     * Accents for full-detail living signatures, all in one billboard frame. Cultivators get a
     * gold core and two channel lines, plus qi motes with flag 0x1000; hostiles get three leaking
     * dashed rings. Motion echoes follow with flag 2, a concealment ring while not fully revealed,
     * and three pressure halos with flag 0x100.
     */
    private static void renderReconstructionAccents(PoseStack poseStack, VertexConsumer vertices,
                                                    Camera camera, Vec3 position,
                                                    Vec3 cameraPosition, Color color,
                                                    SpiritualSensePayloads.Signature signature,
                                                    SignatureVisual visual, float time) {
        boolean hostile = signature.kind() == 1;
        boolean cultivator = signature.kind() == 2;
        boolean concealed = (signature.flags() & 8) != 0;
        boolean pressure = (signature.flags() & 0x100) != 0;
        boolean suppressedQiParticles = (signature.flags() & 0x1000) != 0;
        float reveal = visual.reveal(clientTicks, concealed);
        // Size grows 0.22 per unit of intensity and is clamped to 0.50..1.45; for example,
        // intensity 2 gives 0.94.
        float size = Mth.m_14036_(0.50F + signature.intensity() * 0.22F, 0.50F, 1.45F);
        // Hostiles pulse almost twice as fast (0.31 vs 0.17). The id offset keeps neighbouring
        // targets out of step.
        float pulse = 0.72F + 0.28F * Mth.m_14031_(time * (hostile ? 0.31F : 0.17F)
                + signature.id() * 0.37F);
        float alpha = fade * reveal * pulse;

        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_,
                position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        if (cultivator) {
            float coreRadius = size * (0.095F + signature.intensity() * 0.018F);
            Color core = SENSE_GOLD.mix(color, 0.40F);
            renderBillboardRing(vertices, matrix, coreRadius * (1.0F + pulse * 0.10F),
                    coreRadius * 0.34F, 28, core.mix(Color.WHITE, 0.38F), alpha * 0.72F);
            quad(vertices, matrix, -coreRadius * 0.34F, -coreRadius * 0.34F,
                    coreRadius * 0.34F, coreRadius * 0.34F, Color.WHITE.mix(core, 0.40F), alpha * 0.46F);
            for (int channel = -1; channel <= 1; channel += 2) {
                float x = channel * size * 0.16F;
                quad(vertices, matrix, x - size * 0.010F, -size * 0.26F,
                        x + size * 0.010F, size * 0.28F, color.mix(SENSE_GOLD, 0.34F), alpha * 0.22F);
            }
            if (suppressedQiParticles) {
                renderSuppressedQiMotes(vertices, matrix, size, color, alpha, time, signature.id());
            }
        } else if (hostile) {
            for (int leak = 0; leak < 3; leak++) {
                float radius = size * (0.64F + leak * 0.15F + Mth.m_14031_(time * 0.24F + leak * 2.1F) * 0.05F);
                renderBrokenBillboardRing(vertices, matrix, radius, 0.025F,
                        time * (1.0F + leak * 0.27F), color.mix(SENSE_VIOLET, 0.28F),
                        alpha * (0.12F / (leak + 1.0F)), signature.id() + leak * 19);
            }
        }
        if ((signature.flags() & 2) != 0) {
            for (int echo = 1; echo <= 2; echo++) {
                // Echo rotation comes from the vertical angle of the smoothed motion (atan2 of y
                // over horizontal speed), and is 0 when the target is barely moving.
                float direction = visual.motionVector.m_82556_() > 0.001D
                        ? (float) Math.atan2(visual.motionVector.f_82480_,
                                Math.sqrt(visual.motionVector.f_82479_ * visual.motionVector.f_82479_
                                        + visual.motionVector.f_82481_ * visual.motionVector.f_82481_))
                        : 0.0F;
                renderBrokenBillboardRing(vertices, matrix, size * (0.58F + echo * 0.17F),
                        0.018F, direction + time * 0.30F, color, alpha * (0.075F / echo),
                        signature.id() + echo * 31);
            }
        }
        // While concealed and not fully revealed, a dashed ring shrinks and fades as reveal
        // approaches 1.
        if (concealed && reveal < 0.96F) {
            renderBrokenBillboardRing(vertices, matrix, size * (0.72F + (1.0F - reveal) * 0.25F),
                    0.032F, -time * 1.2F, SENSE_VIOLET.mix(color, 0.42F),
                    alpha * (1.0F - reveal) * 0.50F, signature.id() + 79);
        }
        if (pressure) {
            for (int halo = 1; halo <= 3; halo++) {
                renderBillboardRing(vertices, matrix,
                        size * (0.86F + halo * 0.28F + Mth.m_14031_(time * 0.075F + halo) * 0.05F),
                        0.030F + halo * 0.006F, 44, color.mix(SENSE_VIOLET, 0.36F),
                        alpha * (0.17F / halo));
            }
        }
        poseStack.m_85849_();
    }

    /**
     * For tier-below-2 signatures with flag 0x1000: a fixed-size mote cloud and a dashed ring,
     * billboarded at the sensed position.
     */
    private static void renderSuppressedQiPresence(PoseStack poseStack, VertexConsumer vertices,
                                                   Camera camera, Vec3 position,
                                                   Vec3 cameraPosition, Color color,
                                                   SpiritualSensePayloads.Signature signature,
                                                   float time) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_,
                position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float pulse = 0.72F + 0.28F * Mth.m_14031_(time * 0.19F + signature.id() * 0.41F);
        renderSuppressedQiMotes(vertices, matrix, 0.82F, color, fade * pulse * 0.62F,
                time, signature.id());
        renderBrokenBillboardRing(vertices, matrix, 0.40F + pulse * 0.08F, 0.020F,
                -time * 0.35F, color.mix(SENSE_GOLD, 0.38F), fade * pulse * 0.12F,
                signature.id() + 137);
        poseStack.m_85849_();
    }

    /**
     * Seven motes, each on its own looping phase. They spiral inward from 72% to 12% of size,
     * stagger upward by 0.14·size each, shrink as they go, and fade in and out with sin(π·phase).
     */
    private static void renderSuppressedQiMotes(VertexConsumer vertices, Matrix4f matrix,
                                                float size, Color color, float alpha,
                                                float time, int seed) {
        Color qiColor = color.mix(SENSE_GOLD, 0.28F).mix(Color.WHITE, 0.16F);
        for (int mote = 0; mote < 7; mote++) {
            float offset = Mth.m_14187_(seed * 0.071F + mote * 0.143F);
            float phase = Mth.m_14187_(time * 0.025F + offset);
            // Spaces the seven motes 2π/7 apart around the circle before the seed and phase turn
            // them.
            float angle = mote * 0.8975979011F + seed * 0.17F + phase * 0.65F;
            float radius = size * Mth.m_14179_(phase, 0.72F, 0.12F);
            float x = Mth.m_14089_(angle) * radius;
            float y = size * (-0.42F + mote * 0.14F)
                    + Mth.m_14031_(angle * 1.7F) * size * 0.08F;
            float moteFade = Mth.m_14031_(phase * (float) Math.PI);
            float moteSize = size * (0.018F + (1.0F - phase) * 0.010F);
            quad(vertices, matrix, x - moteSize, y - moteSize,
                    x + moteSize, y + moteSize, qiColor, alpha * moteFade * 0.78F);
        }
    }

    /**
     * Generic figure for signatures not handled elsewhere; treasures (kind 3) go to
     * renderTreasureAura. Otherwise 2 or 3 ghost copies, one more with flag 2, are drawn back to
     * front as body, head and limb quads, trailing along the smoothed motion. The front ghost adds
     * aura, core, pressure, residue and spatial-trace rings.
     */
    private static void renderAura(PoseStack poseStack, VertexConsumer vertices, Camera camera,
                                   Vec3 position, Vec3 cameraPosition, Color color,
                                   SpiritualSensePayloads.Signature signature,
                                   SignatureVisual visual, float time) {
        float size = Mth.m_14036_(0.48F + signature.intensity() * 0.22F, 0.48F, 1.35F);
        boolean hostile = signature.kind() == 1;
        boolean cultivator = signature.kind() == 2;
        boolean concealed = (signature.flags() & 8) != 0;
        boolean interfered = (signature.flags() & 0x40) != 0;
        boolean denseInterference = (signature.flags() & 0x80) != 0;
        boolean pressure = (signature.flags() & 0x100) != 0;
        boolean suppressedQiParticles = (signature.flags() & 0x1000) != 0;
        float reveal = visual.reveal(clientTicks, concealed);
        float rhythm = hostile ? 0.29F : 0.16F;
        float pulse = 0.74F + 0.26F * Mth.m_14031_(time * rhythm + signature.id() * 0.37F);
        if (hostile) {
            pulse *= 0.88F + 0.12F * Mth.m_14031_(time * 0.71F + signature.id() * 1.91F);
        }
        // Dense interference (0x80) dims the figure to 52% and light interference (0x40) to 76%.
        float interferenceAlpha = denseInterference ? 0.52F : interfered ? 0.76F : 1.0F;

        if (signature.kind() == 3) {
            renderTreasureAura(poseStack, vertices, camera, position, cameraPosition, color,
                    signature, visual, size, reveal * interferenceAlpha, time);
            return;
        }

        int ghosts = signature.tier() >= 3 ? 3 : 2;
        if ((signature.flags() & 2) != 0) ghosts++;
        // Draws the farthest trail ghost first; ghost 0 sits at the current position.
        for (int ghost = ghosts - 1; ghost >= 0; ghost--) {
            poseStack.m_85836_();
            float drift = ghost * (hostile ? 0.085F : 0.055F);
            // Each ghost trails 0.32 × its index back along the motion vector; for example, ghost
            // 2 sits at −0.64 × motion.
            Vec3 motionTrail = visual.motionVector.m_82490_(-ghost * 0.32D);
            poseStack.m_85837_(
                    position.f_82479_ - cameraPosition.f_82479_
                            + motionTrail.f_82479_ + Mth.m_14031_(time * 0.09F + signature.id()) * drift,
                    position.f_82480_ - cameraPosition.f_82480_
                            + motionTrail.f_82480_ + Mth.m_14031_(time * 0.13F + ghost) * 0.05F,
                    position.f_82481_ - cameraPosition.f_82481_
                            + motionTrail.f_82481_ + Mth.m_14089_(time * 0.08F + signature.id()) * drift
            );
            poseStack.m_252781_(camera.m_253121_());
            poseStack.m_252781_(Axis.f_252403_.m_252977_(
                    ghost == 0 ? 0.0F : (ghost % 2 == 0 ? 4.0F : -4.0F) * (hostile ? 1.65F : 1.0F)));
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            // Ghost 0 gets 0.22 and trailing ghost n gets 0.07/n, so older copies fade quickly.
            float alpha = fade * pulse * reveal * interferenceAlpha
                    * (ghost == 0 ? 0.22F : 0.07F / ghost);
            if (denseInterference) {
                alpha *= 0.72F + 0.28F * Mth.m_14031_(time * 0.88F
                        + ghost * 2.4F + signature.id());
            }

            // Early in its reveal, a concealed figure shows only a ring and a blurred column.
            // Popping before continue keeps the pose stack balanced.
            if (concealed && reveal < 0.34F) {
                renderBillboardRing(vertices, matrix, size * (0.55F + reveal), 0.05F, 28,
                        color.mix(SENSE_VIOLET, 0.45F), alpha * 1.80F);
                quad(vertices, matrix, -size * 0.20F, -size * 0.48F,
                        size * 0.20F, size * 0.45F, color, alpha * 0.42F);
                poseStack.m_85849_();
                continue;
            }

            quad(vertices, matrix, -size * 0.27F, -size * 0.34F,
                    size * 0.27F, size * 0.28F, color, alpha);
            quad(vertices, matrix, -size * 0.16F, size * 0.36F,
                    size * 0.16F, size * 0.68F, color.mix(Color.WHITE, 0.38F), alpha * 1.18F);
            // Under dense interference, one ghost in three, chosen by id, index and time, loses
            // its limbs each tick, which reads as flicker.
            if (!denseInterference || Math.floorMod(signature.id() + ghost + (int) time, 3) != 0) {
                quad(vertices, matrix, -size * 0.49F, -size * 0.28F,
                        -size * 0.31F, size * 0.20F, color, alpha * 0.72F);
                quad(vertices, matrix, size * 0.31F, -size * 0.28F,
                        size * 0.49F, size * 0.20F, color, alpha * 0.72F);
                quad(vertices, matrix, -size * 0.24F, -size * 0.72F,
                        -size * 0.055F, -size * 0.34F, color, alpha * 0.74F);
                quad(vertices, matrix, size * 0.055F, -size * 0.72F,
                        size * 0.24F, -size * 0.34F, color, alpha * 0.74F);
            }

            if (ghost == 0) {
                float auraRadius = size * (0.70F + pulse * 0.16F);
                renderBillboardRing(vertices, matrix, auraRadius,
                        0.025F + signature.intensity() * 0.008F, 38, color,
                        alpha * (hostile ? 0.72F : 0.48F));
                float coreRadius = size * (cultivator ? 0.13F : 0.075F);
                renderBillboardRing(vertices, matrix, coreRadius, 0.035F, 24,
                        cultivator ? SENSE_GOLD.mix(color, 0.45F) : color,
                        alpha * (cultivator ? 2.50F : 1.55F));
                if (cultivator) {
                    quad(vertices, matrix, -size * 0.025F, -size * 0.24F,
                            size * 0.025F, size * 0.43F, color.mix(Color.WHITE, 0.55F), alpha * 1.20F);
                    for (int channel = -1; channel <= 1; channel += 2) {
                        quad(vertices, matrix, channel * size * 0.19F - size * 0.018F,
                                -size * 0.27F, channel * size * 0.19F + size * 0.018F,
                                size * 0.20F, color.mix(SENSE_GOLD, 0.32F), alpha * 0.90F);
                    }
                    if (suppressedQiParticles) {
                        renderSuppressedQiMotes(vertices, matrix, size, color,
                                alpha * 2.10F, time, signature.id());
                    }
                }
                if (pressure) {
                    for (int halo = 1; halo <= 3; halo++) {
                        renderBillboardRing(vertices, matrix,
                                size * (0.88F + halo * 0.26F + Mth.m_14031_(time * 0.08F + halo) * 0.04F),
                                0.035F, 42, color.mix(SENSE_VIOLET, 0.35F), alpha * (0.30F / halo));
                    }
                }
                // Residue runs down from 32 ticks; its ring widens from 0.92 to 1.30 × size as it
                // fades.
                if (visual.residueTicks > 0) {
                    float residue = visual.residueTicks / 32.0F;
                    renderBrokenBillboardRing(vertices, matrix,
                            size * (0.92F + (1.0F - residue) * 0.38F), 0.025F,
                            time * 1.15F, color.mix(SENSE_GOLD, 0.24F), alpha * residue * 0.72F,
                            signature.id() + 31);
                }
                // A spatial trace runs down from 30 ticks after a jump; its ring widens from 0.55
                // to 1.40 × size while spinning backward.
                if (visual.spatialTraceTicks > 0) {
                    float trace = visual.spatialTraceTicks / 30.0F;
                    renderBrokenBillboardRing(vertices, matrix,
                            size * (0.55F + (1.0F - trace) * 0.85F), 0.022F,
                            -time * 1.8F, SENSE_VIOLET.mix(color, 0.28F),
                            alpha * trace * 0.95F, signature.id() + 73);
                }
            }
            poseStack.m_85849_();
        }
    }

    /**
     * Treasure marker: bobbing, spinning core with rings. The caller passes reveal already
     * multiplied by the interference factor. An intensity above 1.15 adds a gold outer ring.
     */
    private static void renderTreasureAura(PoseStack poseStack, VertexConsumer vertices,
                                           Camera camera, Vec3 position,
                                           Vec3 cameraPosition, Color color,
                                           SpiritualSensePayloads.Signature signature,
                                           SignatureVisual visual, float size, float reveal,
                                           float time) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_
                        + Mth.m_14031_(time * 0.12F + signature.id()) * 0.08F,
                position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(time * 0.55F + signature.id() * 7.0F));
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float alpha = fade * reveal * 0.30F;
        quad(vertices, matrix, -size * 0.25F, -size * 0.25F,
                size * 0.25F, size * 0.25F, color.mix(Color.WHITE, 0.45F), alpha);
        renderBillboardRing(vertices, matrix, size * 0.43F, 0.035F, 32,
                color, alpha * 1.40F);
        renderBrokenBillboardRing(vertices, matrix, size * 0.68F, 0.028F,
                -time * 0.90F, color.mix(SENSE_VIOLET, 0.25F), alpha * 0.75F,
                signature.id());
        if (signature.intensity() > 1.15F) {
            renderBillboardRing(vertices, matrix, size * 0.88F, 0.022F,
                    40, SENSE_GOLD, alpha * 0.45F);
        }
        poseStack.m_85849_();
    }

    /**
     * Ripple started by new signatures and tier increases. responseTicks counts from 24 to 0, so
     * progress runs from 0 to 1 while the ring grows from 0.18 to 2.08 blocks, thins and fades.
     */
    private static void renderResponseRipple(PoseStack poseStack, VertexConsumer vertices,
                                             Camera camera, Vec3 position,
                                             Vec3 cameraPosition, Color color,
                                             SignatureVisual visual, float time) {
        if (visual.responseTicks <= 0) return;
        float progress = 1.0F - visual.responseTicks / 24.0F;
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_,
                position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float alpha = fade * (1.0F - progress) * 0.38F;
        renderBillboardRing(vertices, matrix, 0.18F + progress * 1.90F,
                0.045F * (1.0F - progress) + 0.012F, 42,
                color.mix(Color.WHITE, 0.34F), alpha);
        renderBrokenBillboardRing(vertices, matrix, 0.12F + progress * 1.35F,
                0.022F, time * 0.70F, color, alpha * 0.55F, visual.signature.id());
        poseStack.m_85849_();
    }

    /**
     * Three dashed rings, rotating in alternating directions, at the midpoint between the player
     * and a flag-0x200 target.
     */
    private static void renderSenseClash(PoseStack poseStack, VertexConsumer vertices,
                                         Camera camera, Vec3 playerPosition,
                                         Vec3 targetPosition, Vec3 cameraPosition,
                                         Color color,
                                         SpiritualSensePayloads.Signature signature,
                                         float time) {
        Vec3 midpoint = playerPosition.m_82549_(targetPosition).m_82490_(0.5D);
        poseStack.m_85836_();
        poseStack.m_85837_(midpoint.f_82479_ - cameraPosition.f_82479_,
                midpoint.f_82480_ - cameraPosition.f_82480_,
                midpoint.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float pulse = 0.58F + 0.42F * Mth.m_14031_(time * 0.62F + signature.id());
        // Base 0.08 plus up to 0.18 more while clashTicks (starting at 34) counts down after the
        // flag first appears.
        float alpha = fade * (0.08F + clashTicks / 34.0F * 0.18F) * pulse;
        for (int ring = 0; ring < 3; ring++) {
            renderBrokenBillboardRing(vertices, matrix,
                    0.65F + ring * 0.34F + Mth.m_14031_(time * 0.21F + ring) * 0.09F,
                    0.035F, (ring % 2 == 0 ? 1.0F : -1.0F) * time * 1.25F,
                    ring == 1 ? SENSE_VIOLET : color.mix(Color.WHITE, 0.55F),
                    alpha / (ring + 1.0F), signature.id() + ring * 13);
        }
        poseStack.m_85849_();
    }

    /**
     * Flat ground pattern at a formation centre, revealed in stages. The six orbiting node rings
     * appear first (full at reveal 0.42), the outer dashed ring between 0.22 and about 0.75, and
     * the inner ring between 0.48 and about 1.0.
     */
    private static void renderFormation(PoseStack poseStack, VertexConsumer vertices,
                                        Vec3 position, Vec3 cameraPosition, Color color,
                                        SpiritualSensePayloads.Signature signature,
                                        SignatureVisual visual, float time) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_ + 0.04D,
                position.f_82481_ - cameraPosition.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Grows 0.75 per unit of intensity from 1.70; for example, intensity 2 gives a 3.2-block
        // ring.
        float scale = 1.70F + signature.intensity() * 0.75F;
        float reveal = visual.reveal(clientTicks, false);
        float nodeReveal = Mth.m_14036_(reveal * 2.40F, 0.0F, 1.0F);
        float lineReveal = Mth.m_14036_((reveal - 0.22F) * 1.90F, 0.0F, 1.0F);
        float geometryReveal = Mth.m_14036_((reveal - 0.48F) * 1.95F, 0.0F, 1.0F);
        float interference = (signature.flags() & 0x80) != 0
                ? 0.50F : 1.0F;
        // Tier 3 or higher is almost twice as bright. Dense interference (0x80) halves the result.
        float alpha = fade * (signature.tier() >= 3 ? 0.34F : 0.18F) * interference;
        renderBrokenRing(vertices, matrix, scale, 0.075F, time * 0.55F, color,
                alpha * lineReveal, signature.id());
        renderBrokenRing(vertices, matrix, scale * 0.62F, 0.052F, -time * 0.82F,
                color.mix(Color.WHITE, 0.35F), alpha * 0.72F * geometryReveal,
                signature.id() + 9);

        // Nodes orbit slowly, 60° apart. Each node ring is lifted 0.002 higher than the last, so
        // overlapping rings never share one height.
        for (int node = 0; node < 6; node++) {
            float angle = time * 0.012F + node * (float) (Math.PI * 2.0D) / 6.0F;
            float x = Mth.m_14089_(angle) * scale;
            float z = Mth.m_14031_(angle) * scale;
            renderRing(vertices, matrix, 0.10F, 0.035F + node * 0.002F, 0.05F, 12,
                    color.mix(Color.WHITE, 0.50F), alpha * 0.90F * nodeReveal, x, z);
        }
        poseStack.m_85849_();
    }

    /**
     * A small diamond (a quad turned 45°), billboarded and bobbing ±0.08, marks one formation
     * node.
     */
    private static void renderFormationNode(PoseStack poseStack, VertexConsumer vertices,
                                            Camera camera, Vec3 position, Vec3 cameraPosition,
                                            Color color, float time, int seed) {
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_
                        + Mth.m_14031_(time * 0.18F + seed) * 0.08F,
                position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(45.0F));
        float size = 0.14F;
        quad(vertices, poseStack.m_85850_().m_252922_(), -size, -size, size, size,
                color.mix(Color.WHITE, 0.42F), 0.42F * fade);
        poseStack.m_85849_();
    }

    /**
     * Draws a branching line network out from a vein centre. Its layout comes only from hashed
     * noise of groupId, id and veinPatternEpoch, so it holds steady between frames; only
     * livingDrift changes with time. The matrix carries no translation, because renderConnection
     * subtracts the camera position itself.
     */
    private static void renderVeinFlow(PoseStack poseStack, VertexConsumer vertices,
                                       Vec3 position, Vec3 cameraPosition, Color color,
                                       SpiritualSensePayloads.Signature signature,
                                       SignatureVisual visual, float time) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        float reveal = visual.reveal(clientTicks, false);
        int seed = mixVeinSeed(signature.groupId() ^ Integer.rotateLeft(signature.id(), 11)
                ^ veinPatternEpoch);
        // 4..8 branches, since noise × 5 truncates to 0..4. They are spread evenly from a random
        // start angle, each jittered by up to ±38% of the spacing.
        int branchCount = 4 + Math.min(4, (int) (veinNoise(seed, -1, 0) * 5.0F));
        float rotation = veinNoise(seed, -2, 0) * (float) (Math.PI * 2.0D);

        for (int branch = 0; branch < branchCount; branch++) {
            float spacing = (float) (Math.PI * 2.0D) / branchCount;
            float angleJitter = (veinNoise(seed, branch, 0) - 0.5F) * spacing * 0.76F;
            float currentAngle = rotation + branch * spacing + angleJitter;
            // 6..12 segments per branch. The base step is 0.58 + 0.18·intensity + up to 0.42.
            int segmentCount = 6 + Math.min(6, (int) (veinNoise(seed, branch, 1) * 7.0F));
            float baseStep = 0.58F + signature.intensity() * 0.18F
                    + veinNoise(seed, branch, 2) * 0.42F;
            float distance = 0.0F;
            Vec3 previous = position.m_82520_(0.0D, 0.08D, 0.0D);

            for (int segment = 1; segment <= segmentCount; segment++) {
                // Each step varies from 0.68× to 1.34× and turns by up to ±0.28 rad plus ±0.035 of
                // drift. Noise channels segment×4 + 0..3 keep step, turn, height and fork
                // independent.
                float stepVariation = Mth.m_14179_(veinNoise(seed, branch, segment * 4), 0.68F, 1.34F);
                distance += baseStep * stepVariation;
                float randomTurn = (veinNoise(seed, branch, segment * 4 + 1) - 0.5F) * 0.56F;
                float livingDrift = Mth.m_14031_(time * 0.026F + branch * 1.31F
                        + segment * 0.67F + veinNoise(seed, branch, 3) * 8.0F) * 0.035F;
                currentAngle += randomTurn + livingDrift;
                float height = (veinNoise(seed, branch, segment * 4 + 2) - 0.5F) * 0.74F
                        + Mth.m_14031_(segment * 0.61F + veinNoise(seed, branch, 4)
                                * (float) (Math.PI * 2.0D)) * 0.10F;
                Vec3 next = position.m_82520_(
                        Mth.m_14089_(currentAngle) * distance,
                        0.08F + height,
                        Mth.m_14031_(currentAngle) * distance
                );
                // Fades along the branch as 1 − segment/(count + 2); for example, segment 3 of 8
                // gives 0.7.
                float remaining = 1.0F - (float) segment / (segmentCount + 2);
                renderConnection(vertices, matrix, previous, next, cameraPosition,
                        branch % 2 == 0 ? color : color.mix(Color.WHITE, 0.28F),
                        fade * reveal * (0.055F + remaining * 0.115F));

                // About 22% of segments fork (noise above 0.78), never the first one or the last
                // two.
                boolean fork = segment >= 2 && segment < segmentCount - 1
                        && veinNoise(seed, branch, segment * 4 + 3) > 0.78F;
                if (fork) {
                    float side = veinNoise(seed, branch, 200 + segment) < 0.5F ? -1.0F : 1.0F;
                    float forkAngle = currentAngle + side
                            * Mth.m_14179_(veinNoise(seed, branch, 220 + segment), 0.48F, 1.10F);
                    int forkSegments = 2 + (int) (veinNoise(seed, branch, 240 + segment) * 3.0F);
                    renderVeinFork(vertices, matrix, next, cameraPosition,
                            color.mix(Color.WHITE, 0.18F), seed, branch, segment,
                            forkAngle, baseStep * 0.68F, forkSegments,
                            fade * reveal * remaining * 0.105F);
                }
                previous = next;
            }
        }
    }

    /**
     * Draws a short side branch from origin. The offset noise channels (branch + 31/47/59, source
     * segment × 17/19/23) keep its values apart from the main branch's. Height scatters around
     * origin's y by ±0.19 instead of accumulating.
     */
    private static void renderVeinFork(VertexConsumer vertices, Matrix4f matrix, Vec3 origin,
                                       Vec3 cameraPosition, Color color, int seed, int branch,
                                       int sourceSegment, float angle, float step, int segments,
                                       float alpha) {
        Vec3 previous = origin;
        float distance = 0.0F;
        for (int segment = 1; segment <= segments; segment++) {
            distance += step * Mth.m_14179_(
                    veinNoise(seed, branch + 31, sourceSegment * 17 + segment), 0.68F, 1.22F);
            angle += (veinNoise(seed, branch + 47, sourceSegment * 19 + segment) - 0.5F) * 0.38F;
            double y = origin.f_82480_ + (veinNoise(seed, branch + 59, sourceSegment * 23 + segment)
                    - 0.5F) * 0.38F;
            Vec3 next = new Vec3(
                    origin.f_82479_ + Mth.m_14089_(angle) * distance,
                    y,
                    origin.f_82481_ + Mth.m_14031_(angle) * distance
            );
            renderConnection(vertices, matrix, previous, next, cameraPosition, color,
                    alpha * (1.0F - (float) segment / (segments + 1)));
            previous = next;
        }
    }

    /**
     * Integer mixing with xor-shifts and multiplies, so small input changes spread over all bits.
     * int multiplication wraps, and the mix works on the wrapped value.
     */
    private static int mixVeinSeed(int value) {
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        return value ^ value >>> 16;
    }

    /**
     * Deterministic value in [0,1) from seed, branch and segment. It takes the top 24 bits of the
     * mixed hash divided by 2^24, so the largest result is just below 1.
     */
    private static float veinNoise(int seed, int branch, int segment) {
        int mixed = mixVeinSeed(seed ^ branch * 1663821227 ^ segment * -2062189835);
        return (mixed >>> 8 & 0xFFFFFF) / 16_777_216.0F;
    }

    /**
     * Camera-facing ribbon of fixed half-width 0.045 between two world points. The far end is
     * drawn at 72% of the start alpha, and it uses the same side-vector fallback as the tapered
     * flow segments.
     */
    private static void renderConnection(VertexConsumer vertices, Matrix4f matrix,
                                         Vec3 startWorld, Vec3 endWorld, Vec3 cameraPosition,
                                         Color color, float alpha) {
        Vec3 direction = endWorld.m_82546_(startWorld);
        if (direction.m_82556_() < 0.000001D) return;
        Vec3 midpoint = startWorld.m_82549_(endWorld).m_82490_(0.5D);
        Vec3 side = direction.m_82537_(cameraPosition.m_82546_(midpoint));
        if (side.m_82556_() < 0.000001D) {
            side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.m_82556_() < 0.000001D) return;
        side = side.m_82541_().m_82490_(0.045D);
        Vec3 start = startWorld.m_82546_(cameraPosition);
        Vec3 end = endWorld.m_82546_(cameraPosition);
        trailVertex(vertices, matrix, start.m_82549_(side), 0.0F, 0.0F, color, alpha);
        trailVertex(vertices, matrix, start.m_82546_(side), 1.0F, 0.0F, color, alpha);
        trailVertex(vertices, matrix, end.m_82546_(side), 1.0F, 1.0F, color, alpha * 0.72F);
        trailVertex(vertices, matrix, end.m_82549_(side), 0.0F, 1.0F, color, alpha * 0.72F);
    }

    /**
     * A bright mote slides from start to end, looping every 40 ticks. floorMod(seed, 97) offsets
     * each link's timing, and the mote is largest halfway along.
     */
    private static void renderConnectionMote(PoseStack poseStack, VertexConsumer vertices,
                                             Camera camera, Vec3 start, Vec3 end,
                                             Vec3 cameraPosition, Color color,
                                             float time, int seed) {
        float progress = Mth.m_14187_(
                time * 0.025F + Math.floorMod(seed, 97) / 97.0F);
        Vec3 position = start.m_165921_(end, progress);
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_,
                position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        float size = 0.045F + 0.025F * Mth.m_14031_(progress * (float) Math.PI);
        quad(vertices, poseStack.m_85850_().m_252922_(), -size, -size, size, size,
                color.mix(Color.WHITE, 0.62F), 0.38F * fade);
        poseStack.m_85849_();
    }

    /**
     * Screen layer, drawn while any fade remains. The order is tinted wash and vignette, then
     * projected markers, the compass strip, and finally the text list, so the text ends up on top.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        if (fade <= 0.01F) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        renderSpiritualScreen(graphics, minecraft, width, height);
        renderProjectedSignatures(graphics, minecraft, width, height);
        renderCompass(graphics, minecraft, width);
        renderNearestFeedback(graphics, minecraft, width, height);
    }

    /**
     * Full-screen tint and vignette, drifting motes, and centred rings for activation,
     * deactivation, pressure and focus.
     */
    private static void renderSpiritualScreen(GuiGraphics graphics, Minecraft minecraft,
                                              int width, int height) {
        float authority = Mth.m_14036_((maxRadius - 35.0F) / 115.0F, 0.0F, 1.0F);
        // (8 + 5·authority) · fade, capped at 18; full authority at full fade gives 13.
        int washAlpha = Mth.m_14045_(Math.round((8.0F + authority * 5.0F) * fade), 0, 18);
        graphics.m_280509_(0, 0, width, height, washAlpha << 24 | 0x153142);

        // Nine nested 2-pixel frames, strongest at the outer edge. Each inset step is at least 2
        // pixels, so layers never overlap.
        int layers = 9;
        for (int layer = 0; layer < layers; layer++) {
            float outward = 1.0F - layer / (float) layers;
            int alpha = Mth.m_14045_(Math.round((4.0F + outward * 9.0F)
                    * fade * (1.0F + focusFade * 0.55F)), 0, 24);
            int insetX = layer * Math.max(2, width / 220);
            int insetY = layer * Math.max(2, height / 160);
            int color = alpha << 24 | 0x050D18;
            graphics.m_280509_(insetX, insetY, width - insetX, insetY + 2, color);
            graphics.m_280509_(insetX, height - insetY - 2, width - insetX, height - insetY, color);
            graphics.m_280509_(insetX, insetY + 2, insetX + 2, height - insetY - 2, color);
            graphics.m_280509_(width - insetX - 2, insetY + 2, width - insetX, height - insetY - 2, color);
        }

        float time = minecraft.f_91073_.m_46467_();
        // Seven horizontal streams of 16 motes. x wraps over width + 80 and shifts by −40, so
        // motes slide in and out beyond both edges.
        for (int stream = 0; stream < 7; stream++) {
            float phase = time * (0.010F + stream * 0.0013F) + stream * 1.37F;
            for (int mote = 0; mote < 16; mote++) {
                float progress = mote / 15.0F;
                int x = Math.floorMod(Math.round(progress * (width + 80)
                        + Mth.m_14031_(phase + progress * 4.8F) * 28.0F + stream * 71.0F),
                        width + 80) - 40;
                int y = Math.round(height * (0.16F + stream * 0.115F)
                        + Mth.m_14031_(phase * 0.73F + progress * 6.2F) * (8.0F + stream));
                int alpha = Mth.m_14045_(Math.round((3.0F + 3.0F
                        * Mth.m_14031_(progress * (float) Math.PI)) * fade), 0, 8);
                graphics.m_280509_(x, y, x + 2 + stream % 2, y + 1,
                        alpha << 24 | 0xA9F4FF);
            }
        }

        int centerX = width / 2;
        int centerY = height / 2;
        // For the first 30 active ticks, a ring expands from the centre to 62% of the larger
        // screen side. For example, progress 0.5 on a 1920-wide window gives radius 599.
        if (activationTicks < 30 && active) {
            float progress = activationTicks / 30.0F;
            float eased = smoothScreenStep(progress);
            int radius = Math.round(4.0F + eased * Math.max(width, height) * 0.62F);
            int alpha = Mth.m_14045_(Math.round(150.0F * fade * (1.0F - progress)), 0, 170);
            drawScreenRing(graphics, centerX, centerY, radius,
                    SENSE_CYAN.argb(alpha), 96, 0);
            drawScreenRing(graphics, centerX, centerY,
                    Math.max(2, Math.round(radius * 0.72F)),
                    SENSE_VIOLET.argb(Math.max(0, alpha / 3)), 72, 5);
        }

        // After deactivation, a ring collapses from 58% of the larger side to 3 pixels over 12
        // ticks.
        if (!active && deactivationTicks > 0 && fade > 0.0F) {
            float progress = Mth.m_14036_(deactivationTicks / 12.0F, 0.0F, 1.0F);
            int radius = Math.round((1.0F - progress) * Math.max(width, height) * 0.58F + 3.0F);
            drawScreenRing(graphics, centerX, centerY, radius,
                    SENSE_CYAN.argb(Mth.m_14045_(Math.round(95.0F * fade), 0, 110)), 88, 3);
        }

        // Whichever pulse is stronger sets a split pair of rings offset left and right, which grow
        // with pressure.
        if (counterPressureTicks > 0 || clashTicks > 0) {
            float pressure = Math.max(counterPressureTicks / 26.0F, clashTicks / 34.0F);
            int offset = Math.max(1, Math.round(pressure * 3.0F));
            int radius = Math.round(Math.min(width, height) * (0.20F + pressure * 0.19F));
            drawScreenRing(graphics, centerX - offset, centerY, radius,
                    SENSE_VIOLET.argb(Math.round(82.0F * pressure * fade)), 72, 7);
            drawScreenRing(graphics, centerX + offset, centerY, radius + 5,
                    SENSE_GOLD.argb(Math.round(55.0F * pressure * fade)), 72, 11);
        }

        // A gold ring of about 9.5% of the smaller side, breathing slowly, shows directional
        // focus.
        if (focusFade > 0.02F) {
            int radius = Math.round(Math.min(width, height)
                    * (0.095F + 0.015F * Mth.m_14031_(time * 0.08F)));
            drawScreenRing(graphics, centerX, centerY, radius,
                    SENSE_GOLD.argb(Mth.m_14045_(Math.round(72.0F * focusFade * fade), 0, 90)), 64, 13);
        }
    }

    /**
     * Screen echoes for up to the 16 nearest signatures. Nodes are excluded, and so is any living
     * signature whose id resolves to an entity in the client level. Tier 1 shows a cloud of three
     * wobbling rings, treasures a diamond, formations and veins a ringed glyph, and others a pixel
     * figure; flag 0x100 adds halos.
     */
    private static void renderProjectedSignatures(GuiGraphics graphics, Minecraft minecraft,
                                                  int width, int height) {
        for (SpiritualSensePayloads.Signature signature : signatures.stream()
                .filter(candidate -> candidate.kind() != 7)
                .filter(candidate -> !isLivingKind(candidate.kind())
                        || minecraft.f_91073_ == null
                        || minecraft.f_91073_.m_6815_(candidate.id()) == null)
                .sorted(Comparator.comparingDouble(SpiritualSensePayloads.Signature::distance))
                .limit(16)
                .toList()) {
            ProjectedPoint point = projectToScreen(signature, width, height);
            if (point == null) continue;
            int x = point.x();
            int y = point.y();
            Color color = colorFor(signature);
            SignatureVisual visual = VISUALS.get(signature.id());
            if (visual == null) continue;
            boolean concealed = (signature.flags() & 8) != 0;
            float reveal = visual.reveal(clientTicks, concealed);
            float pulse = 0.78F + 0.22F * Mth.m_14031_((minecraft.f_91073_.m_46467_() + signature.id()) * 0.22F);
            // Brightness by tier: 148 at tier 3 and above, 92 at tier 2, 46 at tier 1.
            // Interference then scales it by 0.50 or 0.76.
            int baseAlpha = signature.tier() >= 3 ? 148 : signature.tier() >= 2 ? 92 : 46;
            if ((signature.flags() & 0x80) != 0) {
                baseAlpha = Math.round(baseAlpha * 0.50F);
            } else if ((signature.flags() & 0x40) != 0) {
                baseAlpha = Math.round(baseAlpha * 0.76F);
            }
            // Capped at 210, so the echoes never turn fully opaque.
            int alpha = Mth.m_14045_(Math.round(baseAlpha * fade * pulse * reveal), 0, 210);

            if (signature.tier() == 1) {
                for (int cloud = 0; cloud < 3; cloud++) {
                    drawScreenRing(graphics,
                            x + Math.round(Mth.m_14031_(clientTicks * 0.08F + signature.id() + cloud) * (cloud + 1)),
                            y + Math.round(Mth.m_14089_(clientTicks * 0.07F + signature.id() - cloud) * (cloud + 1)),
                            5 + cloud * 4,
                            color.argb(Math.max(3, alpha / (cloud + 2))),
                            24,
                            signature.id() + cloud * 5
                    );
                }
                continue;
            }

            if (signature.kind() == 3) {
                drawTreasureEcho(graphics, x, y, color, alpha, signature, minecraft.f_91073_.m_46467_());
            } else if (signature.kind() == 5 || signature.kind() == 4) {
                drawScreenRing(graphics, x, y, 7, color.argb(alpha), 32, signature.id());
                drawScreenRing(graphics, x, y, 13, color.argb(Math.max(4, alpha / 3)),
                        40, signature.id() + 7);
                graphics.m_280137_(minecraft.f_91062_, marker(signature.kind()), x, y - 4,
                        color.argb(alpha));
            } else {
                drawLivingEcho(graphics, x, y, color, alpha, signature, visual, reveal);
            }

            if ((signature.flags() & 0x100) != 0) {
                for (int halo = 0; halo < 3; halo++) {
                    drawScreenRing(graphics, x, y, 12 + halo * 7
                                    + Math.round(Mth.m_14031_(clientTicks * 0.09F + halo) * 2.0F),
                            color.mix(SENSE_VIOLET, 0.45F).argb(Math.max(3, alpha / (5 + halo))),
                            42, signature.id() + halo * 9);
                }
            }
        }
    }

    /**
     * Maps a signature to GUI pixels with the last captured matrix. It returns null before any
     * world pass, for points behind the camera (w ≤ 0.0001), for non-finite values, and for
     * anything outside the view volume, so off-screen signatures simply get no echo.
     */
    private static ProjectedPoint projectToScreen(SpiritualSensePayloads.Signature signature,
                                                  int width, int height) {
        if (!projectionReady) return null;
        Vector4f clip = new Vector4f(
                (float) (signature.x() - projectionCameraPosition.f_82479_),
                (float) (signature.y() - projectionCameraPosition.f_82480_),
                (float) (signature.z() - projectionCameraPosition.f_82481_),
                1.0F
        ).mul(WORLD_TO_CLIP);
        float w = clip.w();
        if (!Float.isFinite(w) || w <= 0.0001F) return null;
        float ndcX = clip.x() / w;
        float ndcY = clip.y() / w;
        float ndcZ = clip.z() / w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY) || !Float.isFinite(ndcZ)
                || ndcX < -1.0F || ndcX > 1.0F
                || ndcY < -1.0F || ndcY > 1.0F
                || ndcZ < -1.0F || ndcZ > 1.0F) {
            return null;
        }
        // NDC −1..1 maps to 0..width, and y is flipped because screen y grows downward; for
        // example, ndcY 0.5 at height 480 gives y 120.
        int x = Math.round((ndcX * 0.5F + 0.5F) * width);
        int y = Math.round((0.5F - ndcY * 0.5F) * height);
        return new ProjectedPoint(x, y);
    }

    /**
     * Pixel figure with head, body and four limbs, plus ghost copies offset sideways (twice as far
     * for hostiles). Before reveal reaches 0.34 it is only rings, and cultivators get a gold core
     * and a spine line.
     */
    private static void drawLivingEcho(GuiGraphics graphics, int x, int y, Color color,
                                       int alpha, SpiritualSensePayloads.Signature signature,
                                       SignatureVisual visual, float reveal) {
        boolean hostile = signature.kind() == 1;
        boolean cultivator = signature.kind() == 2;
        boolean dense = (signature.flags() & 0x80) != 0;
        // Figures double in size for intensity above 1.65.
        int scale = signature.intensity() > 1.65F ? 2 : 1;
        int ghosts = (signature.flags() & 2) != 0 ? 3 : 2;
        for (int ghost = ghosts - 1; ghost >= 0; ghost--) {
            int jitter = ghost == 0 ? 0 : hostile ? ghost * 2 : ghost;
            int gx = x + (ghost % 2 == 0 ? jitter : -jitter);
            int gy = y + ghost;
            int ghostAlpha = ghost == 0 ? alpha : Math.max(2, alpha / (4 + ghost));
            if (reveal < 0.34F) {
                drawScreenRing(graphics, gx, gy, 5 + ghost * 3, color.argb(ghostAlpha), 28,
                        signature.id() + ghost);
                continue;
            }
            int head = 2 * scale;
            graphics.m_280509_(gx - head, gy - 9 * scale, gx + head + 1, gy - 5 * scale,
                    color.mix(Color.WHITE, 0.32F).argb(ghostAlpha));
            graphics.m_280509_(gx - 3 * scale, gy - 5 * scale, gx + 3 * scale + 1, gy + 3 * scale,
                    color.argb(Math.max(2, Math.round(ghostAlpha * 0.78F))));
            // Under dense interference, limbs drop out for one ghost in three, and the choice
            // shifts every 3 ticks.
            if (!dense || Math.floorMod(signature.id() + ghost + clientTicks / 3, 3) != 0) {
                graphics.m_280509_(gx - 5 * scale, gy - 4 * scale, gx - 3 * scale, gy + 2 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
                graphics.m_280509_(gx + 4 * scale, gy - 4 * scale, gx + 6 * scale, gy + 2 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
                graphics.m_280509_(gx - 3 * scale, gy + 3 * scale, gx - 1 * scale, gy + 8 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
                graphics.m_280509_(gx + 1 * scale, gy + 3 * scale, gx + 3 * scale, gy + 8 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
            }
        }
        drawScreenRing(graphics, x, y - scale,
                8 * scale + Math.round(Mth.m_14031_(clientTicks * (hostile ? 0.22F : 0.11F)
                        + signature.id()) * 2.0F),
                color.argb(Math.max(3, alpha / 4)), 38, signature.id());
        if (cultivator) {
            int coreColor = SENSE_GOLD.mix(color, 0.42F).argb(Math.max(7, Math.min(220, alpha + 42)));
            graphics.m_280509_(x - scale, y - scale, x + scale + 1, y + scale + 1, coreColor);
            graphics.m_280509_(x, y - 6 * scale, x + 1, y + 4 * scale,
                    color.mix(Color.WHITE, 0.55F).argb(Math.max(4, alpha / 2)));
        }
    }

    /**
     * Filled diamond whose row half-widths shrink by one pixel per row from the middle, with two
     * rings around it. An intensity above 1.2 grows it from radius 3 to 4.
     */
    private static void drawTreasureEcho(GuiGraphics graphics, int x, int y, Color color,
                                         int alpha, SpiritualSensePayloads.Signature signature,
                                         long time) {
        int radius = signature.intensity() > 1.2F ? 4 : 3;
        for (int row = -radius; row <= radius; row++) {
            int halfWidth = radius - Math.abs(row);
            graphics.m_280509_(x - halfWidth, y + row, x + halfWidth + 1, y + row + 1,
                    color.mix(Color.WHITE, 0.42F).argb(alpha));
        }
        drawScreenRing(graphics, x, y, 8 + Math.round(Mth.m_14031_(time * 0.10F
                        + signature.id()) * 1.5F), color.argb(Math.max(4, alpha / 2)),
                36, signature.id());
        drawScreenRing(graphics, x, y, 13, SENSE_GOLD.argb(Math.max(3, alpha / 5)),
                44, signature.id() + 17);
    }

    /**
     * Dotted circle made of 1-pixel rectangles, with every third one 2 pixels wide. A non-zero
     * pattern drops segments where (7·segment + 3·pattern) mod 23 < 3. A zero radius or zero alpha
     * draws nothing.
     */
    private static void drawScreenRing(GuiGraphics graphics, int centerX, int centerY,
                                       int radius, int color, int segments, int pattern) {
        if (radius <= 0 || color >>> 24 == 0) return;
        // At least 12 segments, so tiny counts still read as a ring.
        int safeSegments = Math.max(12, segments);
        for (int segment = 0; segment < safeSegments; segment++) {
            if (pattern != 0 && Math.floorMod(segment * 7 + pattern * 3, 23) < 3) continue;
            float angle = 6.2831855F * segment / safeSegments;
            int x = centerX + Math.round(Mth.m_14089_(angle) * radius);
            int y = centerY + Math.round(Mth.m_14031_(angle) * radius);
            graphics.m_280509_(x, y, x + (segment % 3 == 0 ? 2 : 1), y + 1, color);
        }
    }

    private static float smoothScreenStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Strip near the top spanning ±120° of yaw, with cardinal labels and one marker for each of
     * the nearest 14 signatures (nodes excluded). Markers beyond ±120° are pinned to the ends of
     * the strip.
     */
    private static void renderCompass(GuiGraphics graphics, Minecraft minecraft, int width) {
        int centerX = width / 2;
        int y = 39;
        int halfWidth = Math.min(190, width / 3);
        graphics.m_280509_(centerX - halfWidth, y, centerX + halfWidth, y + 1,
                0x446EEBFF);
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth, 180.0F, "n");
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth, -90.0F, "e");
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth, 0.0F, "s");
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth, 90.0F, "w");

        for (SpiritualSensePayloads.Signature signature : signatures.stream()
                .filter(candidate -> candidate.kind() != 7)
                .sorted(Comparator.comparingDouble(SpiritualSensePayloads.Signature::distance))
                .limit(14)
                .toList()) {
            // atan2(−dx, dz) gives the yaw that would face the target, in the convention of the
            // cardinal angles below. For example, a target due east gives −90, so when facing yaw
            // 0 it sits three quarters of halfWidth left of centre.
            double targetYaw = Math.toDegrees(Math.atan2(-(signature.x() - minecraft.f_91074_.m_20185_()),
                    signature.z() - minecraft.f_91074_.m_20189_()));
            float relative = Mth.m_14177_((float) targetYaw - minecraft.f_91074_.m_146908_());
            float clamped = Mth.m_14036_(relative / 120.0F, -1.0F, 1.0F);
            int x = centerX + Math.round(clamped * halfWidth);
            Color color = colorFor(signature);
            int alpha = Mth.m_14045_(Math.round(235.0F * fade), 0, 235);
            graphics.m_280137_(minecraft.f_91062_, marker(signature.kind()), x, y - 4,
                    color.argb(alpha));
        }
    }

    /**
     * Places one cardinal label at its relative yaw. It is hidden beyond ±120° and faded over the
     * last 16° before that.
     */
    private static void renderCompassCardinal(GuiGraphics graphics, Minecraft minecraft,
                                              int centerX, int barY, int halfWidth,
                                              float worldYaw, String suffix) {
        float relative = Mth.m_14177_(worldYaw - minecraft.f_91074_.m_146908_());
        if (Math.abs(relative) > 120.0F) return;
        int x = centerX + Math.round((relative / 120.0F) * halfWidth);
        float edgeFade = Mth.m_14036_((120.0F - Math.abs(relative)) / 16.0F, 0.0F, 1.0F);
        int alpha = Mth.m_14045_(Math.round(230.0F * fade * edgeFade), 0, 230);
        if (alpha <= 0) return;
        Component label = Component.m_237115_(
                "hud.immortal_cultivation_mod.spiritual_sense.direction." + suffix);
        graphics.m_280509_(x, barY - 2, x + 1, barY + 3, alpha << 24 | 0x8FEAF2);
        graphics.m_280653_(minecraft.f_91062_, label, x, barY - 13,
                alpha << 24 | 0xD8F7F5);
    }

    /**
     * Text list in the bottom-left corner. The focused signature comes first, then the rest by
     * distance, and only the focused row gets a detail line.
     */
    private static void renderNearestFeedback(GuiGraphics graphics, Minecraft minecraft,
                                              int width, int height) {
        List<SpiritualSensePayloads.Signature> nearest = signatures.stream()
                .filter(signature -> signature.kind() != 7)
                .sorted(Comparator
                        .comparingInt((SpiritualSensePayloads.Signature signature) ->
                                signature.id() == focusedSignatureId ? 0 : 1)
                        .thenComparingDouble(SpiritualSensePayloads.Signature::distance))
                .limit(directionalFocus ? FOCUSED_FEEDBACK_LIMIT : FEEDBACK_LIMIT)
                .toList();
        if (nearest.isEmpty()) return;
        int x = 12;
        // Starts high enough that the rows end about 20 pixels above the bottom. The extra 11
        // pixels of a detail line push later rows down.
        int y = height - 20 - nearest.size() * 16;
        for (SpiritualSensePayloads.Signature signature : nearest) {
            Color color = colorFor(signature);
            Component primary = primaryLine(minecraft, signature);
            graphics.m_280614_(minecraft.f_91062_, primary, x, y, color.argb(
                    Mth.m_14045_(Math.round((signature.id() == focusedSignatureId ? 220.0F : 145.0F) * fade),
                            0, 230)), true);
            if (signature.id() == focusedSignatureId) {
                String details = detailLine(signature);
                if (!details.isEmpty()) {
                    graphics.m_280056_(minecraft.f_91062_, details, x + 8, y + 10,
                            0xB8E3EDF2, true);
                    y += 11;
                }
            }
            y += 16;
        }
    }

    /**
     * Builds the row text by tier. Tier 1 shows a presence or qi-flow label with direction and
     * distance, chosen by flag 0x800. Tier 2 shows the kind plus either realm and distance or
     * direction and distance. Higher tiers show the name, realm and distance.
     */
    private static Component primaryLine(Minecraft minecraft,
                                         SpiritualSensePayloads.Signature signature) {
        String direction = directionTo(minecraft, signature);
        String distance = "~" + Math.round(signature.distance()) + "m";
        if (signature.tier() == 1) {
            return (signature.flags() & 0x800) != 0
                    ? Component.m_237110_(
                            "hud.immortal_cultivation_mod.spiritual_sense.qi_flow",
                            direction,
                            distance)
                    : Component.m_237110_(
                            "hud.immortal_cultivation_mod.spiritual_sense.presence",
                            direction,
                            distance);
        }
        Component kind = kindName(signature);
        if (signature.tier() == 2) {
            Component realm = realmName(signature.realm());
            // With a known realm, the tier-2 line drops the direction to make room for the realm.
            return signature.realm().isBlank()
                    ? Component.m_237113_("").m_7220_(kind)
                    .m_130946_("  " + direction + "  " + distance)
                    : Component.m_237113_("").m_7220_(kind)
                    .m_130946_(" · ")
                    .m_7220_(realm)
                    .m_130946_("  " + distance);
        }
        Component name = signature.name().isBlank()
                ? kind
                : exactName(signature);
        return Component.m_237113_("")
                .m_7220_(name)
                .m_130946_(signature.realm().isBlank() ? "" : " · ")
                .m_7220_(signature.realm().isBlank()
                        ? Component.m_237119_()
                        : realmName(signature.realm()))
                .m_130946_("  " + distance);
    }

    /**
     * Only tier 3 and above has details, joined with " · ". Negative health or qi percentages and
     * blank fields are left out, and an unknown method id is shown raw.
     */
    private static String detailLine(SpiritualSensePayloads.Signature signature) {
        if (signature.tier() < 3) return "";
        List<String> details = new ArrayList<>();
        if (signature.healthPercent() >= 0) {
            details.add("HP ~" + signature.healthPercent() + "%");
        }
        if (signature.qiPercent() >= 0) {
            details.add("Qi ~" + signature.qiPercent() + "%");
        }
        if (!signature.element().isBlank()) details.add(elementName(signature.element()));
        if (!signature.method().isBlank()) {
            CultivationMethods.MethodDef method = CultivationMethods.get(signature.method());
            details.add(method == null ? signature.method()
                    : Component.m_237115_(method.nameKey()).getString());
        }
        if (!signature.artifact().isBlank()) details.add(signature.artifact());
        return String.join(" · ", details);
    }

    private static Component exactName(SpiritualSensePayloads.Signature signature) {
        if (signature.kind() == 5) {
            return Component.m_237115_(
                    "center_type.immortal_cultivation_mod." + signature.name());
        }
        if (signature.kind() == 4) {
            return Component.m_237115_("block.immortal_cultivation_mod.spirit_vein_center");
        }
        return signature.name().startsWith("@translation:")
                ? Component.m_237115_(signature.name().substring("@translation:".length()))
                : Component.m_237113_(signature.name());
    }

    /**
     * Maps the kind to a translation key. Nodes (kind 7) share the formation label, and unknown
     * kinds fall back to "living".
     */
    private static Component kindName(SpiritualSensePayloads.Signature signature) {
        String suffix = switch (signature.kind()) {
            case 1 -> "hostile";
            case 2 -> "cultivator";
            case 3 -> "treasure";
            case 4 -> "vein";
            case 5, 7 -> "formation";
            case 6 -> "soul";
            default -> "living";
        };
        return Component.m_237115_("hud.immortal_cultivation_mod.spiritual_sense.kind." + suffix);
    }

    /**
     * Kinds 0, 1, 2 and 6 count as living for reconstruction and the screen-echo filter.
     */
    private static boolean isLivingKind(int kind) {
        return kind == 0 || kind == 1 || kind == 2 || kind == 6;
    }

    /**
     * Resolves a realm or level id to its broad realm, translated. Any remainder after the broad
     * realm's prefix is looked up as a stage, and an unknown stage adds nothing.
     */
    private static Component realmName(String realm) {
        CultivationLevels.RealmDef broadRealm = CultivationLevels.getRealm(realm);
        String base = broadRealm == null
                ? CultivationLevels.getLevelDef(realm).realm()
                : broadRealm.realm();
        String suffix = switch (base) {
            case "练气" -> "lianqi";
            case "筑基" -> "zhuji";
            case "金丹" -> "jindan";
            case "元婴" -> "yuanying";
            case "化神" -> "huashen";
            case "炼虚" -> "lianxu";
            case "合体" -> "heti";
            case "大乘" -> "dacheng";
            case "渡劫" -> "dujie";
            default -> "mortal";
        };
        Component translated = Component.m_237115_("hud.immortal_cultivation_mod.spiritual_sense.realm." + suffix);
        if (realm.equals(base)) return translated;
        String stage = realm.startsWith(base) ? realm.substring(base.length()) : "";
        return Component.m_237113_("").m_7220_(translated).m_7220_(stageName(stage));
    }

    private static Component stageName(String stage) {
        String suffix = switch (stage) {
            case "前期" -> "early";
            case "中期" -> "mid";
            case "后期" -> "late";
            default -> "";
        };
        if (suffix.isBlank()) return Component.m_237119_();
        return Component.m_237115_("hud.immortal_cultivation_mod.spiritual_sense.stage." + suffix);
    }

    /**
     * Splits the root string on "/" or ",", normalises each part, translates the known elements
     * and drops the rest. The results are joined with "/".
     */
    private static String elementName(String roots) {
        List<String> translated = new ArrayList<>();
        for (String root : roots.split("[/,]")) {
            String normalized = SpiritRoots.normalizeElement(root);
            String suffix = switch (normalized) {
                case "金" -> "metal";
                case "木" -> "wood";
                case "水" -> "water";
                case "火" -> "fire";
                case "土" -> "earth";
                case "雷" -> "thunder";
                case "冰" -> "ice";
                case "风" -> "wind";
                case "阳" -> "yang";
                case "阴" -> "yin";
                default -> "";
            };
            if (!suffix.isBlank()) {
                translated.add(Component.m_237115_(
                        "screen.immortal_cultivation_mod.trajectory.element." + suffix).getString());
            }
        }
        return String.join("/", translated);
    }

    /**
     * Absolute compass direction from the player to the signature, independent of facing.
     * atan2(dz, dx) puts +x at octant 0 and +z at octant 2. For example, dx 5 and dz 5 give 45°,
     * octant 1, "se".
     */
    private static String directionTo(Minecraft minecraft,
                                      SpiritualSensePayloads.Signature signature) {
        double angle = Math.toDegrees(Math.atan2(signature.z() - minecraft.f_91074_.m_20189_(),
                signature.x() - minecraft.f_91074_.m_20185_()));
        // floorMod folds negative octants back into 0..7; for example, −135° gives −3, which
        // becomes 5, "nw".
        int octant = Math.floorMod((int) Math.round(angle / 45.0D), 8);
        String suffix = switch (octant) {
            case 0 -> "e";
            case 1 -> "se";
            case 2 -> "s";
            case 3 -> "sw";
            case 4 -> "w";
            case 5 -> "nw";
            case 6 -> "n";
            default -> "ne";
        };
        return Component.m_237115_("hud.immortal_cultivation_mod.spiritual_sense.direction." + suffix).getString();
    }

    /**
     * Single glyph per kind, used by the compass and by formation and vein echoes; unknown kinds
     * get a dot.
     */
    private static String marker(int kind) {
        return switch (kind) {
            case 1 -> "◆";
            case 2 -> "人";
            case 3 -> "◇";
            case 4 -> "≈";
            case 5 -> "阵";
            case 6 -> "魂";
            default -> "·";
        };
    }

    /**
     * The first listed element decides the colour, and an unrecognised element falls back to
     * SENSE_CYAN. Without an element, the kind picks the colour.
     */
    private static Color colorFor(SpiritualSensePayloads.Signature signature) {
        if (!signature.element().isBlank()) {
            String first = SpiritRoots.normalizeElement(signature.element().split("[/,]")[0]);
            return switch (first) {
                case "金" -> new Color(1.0F, 0.78F, 0.20F);
                case "木" -> new Color(0.28F, 0.92F, 0.38F);
                case "水" -> new Color(0.20F, 0.62F, 1.0F);
                case "火" -> new Color(1.0F, 0.22F, 0.08F);
                case "土" -> new Color(0.76F, 0.54F, 0.25F);
                case "雷" -> new Color(0.46F, 0.65F, 1.0F);
                case "冰" -> new Color(0.58F, 0.96F, 1.0F);
                case "风" -> new Color(0.50F, 1.0F, 0.72F);
                case "阳" -> new Color(1.0F, 0.96F, 0.66F);
                case "阴" -> new Color(0.52F, 0.25F, 0.72F);
                default -> SENSE_CYAN;
            };
        }
        return switch (signature.kind()) {
            case 1 -> new Color(0.92F, 0.12F, 0.18F);
            case 2 -> SENSE_CYAN;
            case 3 -> new Color(1.0F, 0.79F, 0.26F);
            case 4 -> new Color(0.18F, 1.0F, 0.93F);
            case 5, 7 -> SENSE_VIOLET;
            case 6 -> new Color(0.68F, 0.52F, 1.0F);
            default -> new Color(0.88F, 0.94F, 1.0F);
        };
    }

    /**
     * Annulus in the local XY plane, so it faces the viewer once the camera rotation is applied.
     * The inner radius is clamped at 0, so a width larger than twice the radius gives a filled
     * disc.
     */
    private static void renderBillboardRing(VertexConsumer vertices, Matrix4f matrix,
                                            float radius, float width, int segments,
                                            Color color, float alpha) {
        float inner = Math.max(0.0F, radius - width * 0.5F);
        float outer = radius + width * 0.5F;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = 6.2831855F * segment / segments;
            float angle1 = 6.2831855F * (segment + 1) / segments;
            billboardRingVertex(vertices, matrix, inner, angle0, 0.0F, 0.0F, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle0, 0.0F, 1.0F, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle1, 1.0F, 1.0F, color, alpha);
            billboardRingVertex(vertices, matrix, inner, angle1, 1.0F, 0.0F, color, alpha);
        }
    }

    /**
     * Dashed annulus of 48 slots. Slots where (7·segment + 3·pattern) mod 17 < 4 are skipped, so
     * pattern decides which slots become gaps. angleOffset is in degrees.
     */
    private static void renderBrokenBillboardRing(VertexConsumer vertices, Matrix4f matrix,
                                                  float radius, float width, float angleOffset,
                                                  Color color, float alpha, int pattern) {
        int segments = 48;
        for (int segment = 0; segment < segments; segment++) {
            if (Math.floorMod(segment * 7 + pattern * 3, 17) < 4) continue;
            float angle0 = (angleOffset + 360.0F * segment / segments) * 0.017453292F;
            // Each dash covers 74% of its slot, so small gaps show even between dashes that are
            // drawn.
            float angle1 = (angleOffset + 360.0F * (segment + 0.74F) / segments) * 0.017453292F;
            float inner = Math.max(0.0F, radius - width * 0.5F);
            float outer = radius + width * 0.5F;
            billboardRingVertex(vertices, matrix, inner, angle0, 0.0F, 0.0F, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle0, 0.0F, 1.0F, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle1, 1.0F, 1.0F, color, alpha);
            billboardRingVertex(vertices, matrix, inner, angle1, 1.0F, 0.0F, color, alpha);
        }
    }

    private static void billboardRingVertex(VertexConsumer vertices, Matrix4f matrix,
                                            float radius, float angle, float u, float v,
                                            Color color, float alpha) {
        billboardVertex(vertices, matrix,
                Mth.m_14089_(angle) * radius,
                Mth.m_14031_(angle) * radius,
                u,
                v,
                color,
                alpha
        );
    }

    /**
     * Flat counterpart of the dashed billboard ring, lying in the XZ plane at height 0. Dashes
     * cover 76% of their slot.
     */
    private static void renderBrokenRing(VertexConsumer vertices, Matrix4f matrix,
                                         float radius, float width, float angleOffset,
                                         Color color, float alpha, int pattern) {
        int segments = 48;
        for (int segment = 0; segment < segments; segment++) {
            if (Math.floorMod(segment * 7 + pattern * 3, 17) < 4) continue;
            float start = angleOffset + 360.0F * segment / segments;
            float end = angleOffset + 360.0F * (segment + 0.76F) / segments;
            renderArc(vertices, matrix, radius, 0.0F, width, start, end, color, alpha);
        }
    }

    /**
     * One straight quad between two angles in the XZ plane at height y. A dash of 7.5° or less
     * stays close to the true arc.
     */
    private static void renderArc(VertexConsumer vertices, Matrix4f matrix, float radius,
                                  float y, float width, float startDegrees, float endDegrees,
                                  Color color, float alpha) {
        float inner = Math.max(0.0F, radius - width * 0.5F);
        float outer = radius + width * 0.5F;
        float angle0 = startDegrees * 0.017453292F;
        float angle1 = endDegrees * 0.017453292F;
        ringVertex(vertices, matrix, inner, angle0, y, 0.0F, 0.0F, color, alpha);
        ringVertex(vertices, matrix, outer, angle0, y, 0.0F, 1.0F, color, alpha);
        ringVertex(vertices, matrix, outer, angle1, y, 1.0F, 1.0F, color, alpha);
        ringVertex(vertices, matrix, inner, angle1, y, 1.0F, 0.0F, color, alpha);
    }

    private static void renderRing(VertexConsumer vertices, Matrix4f matrix, float radius,
                                   float y, float width, int segments, Color color, float alpha) {
        renderRing(vertices, matrix, radius, y, width, segments, color, alpha, 0.0F, 0.0F);
    }

    /**
     * Flat annulus in the XZ plane at height y, centred at (offsetX, offsetZ) so formation nodes
     * can sit on their orbit without another pose push.
     */
    private static void renderRing(VertexConsumer vertices, Matrix4f matrix, float radius,
                                   float y, float width, int segments, Color color, float alpha,
                                   float offsetX, float offsetZ) {
        float inner = Math.max(0.0F, radius - width * 0.5F);
        float outer = radius + width * 0.5F;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = 6.2831855F * segment / segments;
            float angle1 = 6.2831855F * (segment + 1) / segments;
            ringVertex(vertices, matrix, inner, angle0, y, 0.0F, 0.0F, color, alpha, offsetX, offsetZ);
            ringVertex(vertices, matrix, outer, angle0, y, 0.0F, 1.0F, color, alpha, offsetX, offsetZ);
            ringVertex(vertices, matrix, outer, angle1, y, 1.0F, 1.0F, color, alpha, offsetX, offsetZ);
            ringVertex(vertices, matrix, inner, angle1, y, 1.0F, 0.0F, color, alpha, offsetX, offsetZ);
        }
    }

    private static void ringVertex(VertexConsumer vertices, Matrix4f matrix, float radius,
                                   float angle, float y, float u, float v, Color color, float alpha) {
        ringVertex(vertices, matrix, radius, angle, y, u, v, color, alpha, 0.0F, 0.0F);
    }

    private static void ringVertex(VertexConsumer vertices, Matrix4f matrix, float radius,
                                   float angle, float y, float u, float v, Color color,
                                   float alpha, float offsetX, float offsetZ) {
        flatVertex(vertices, matrix,
                offsetX + Mth.m_14089_(angle) * radius,
                y,
                offsetZ + Mth.m_14031_(angle) * radius,
                u,
                v,
                color,
                alpha
        );
    }

    /**
     * Axis-aligned rectangle in the billboard plane, wound in the same order as the ring quads.
     */
    private static void quad(VertexConsumer vertices, Matrix4f matrix, float minX, float minY,
                             float maxX, float maxY, Color color, float alpha) {
        billboardVertex(vertices, matrix, minX, minY, 0.0F, 0.0F, color, alpha);
        billboardVertex(vertices, matrix, maxX, minY, 1.0F, 0.0F, color, alpha);
        billboardVertex(vertices, matrix, maxX, maxY, 1.0F, 1.0F, color, alpha);
        billboardVertex(vertices, matrix, minX, maxY, 0.0F, 1.0F, color, alpha);
    }

    /**
     * Vertex in the billboard plane with a +Z normal. Every vertex gets the same fixed light and
     * no overlay, so colour alone sets its look.
     */
    private static void billboardVertex(VertexConsumer vertices, Matrix4f matrix,
                                        float x, float y, float u, float v,
                                        Color color, float alpha) {
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix, x, y, 0.0F)
                        .m_85950_(color.red, color.green, color.blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                0.0F,
                0.0F,
                1.0F
        ).m_5752_();
    }

    /**
     * Vertex with a +Y normal, used for rings lying flat.
     */
    private static void flatVertex(VertexConsumer vertices, Matrix4f matrix, float x, float y,
                                   float z, float u, float v, Color color, float alpha) {
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix, x, y, z)
                        .m_85950_(color.red, color.green, color.blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                0.0F,
                1.0F,
                0.0F
        ).m_5752_();
    }

    /**
     * Vertex at an already camera-relative Vec3, narrowed to float, for the ribbons.
     */
    private static void trailVertex(VertexConsumer vertices, Matrix4f matrix, Vec3 position,
                                    float u, float v, Color color, float alpha) {
        VertexCompat.normal(
                VertexCompat.vertex(vertices, matrix,
                                (float) position.f_82479_,
                                (float) position.f_82480_,
                                (float) position.f_82481_)
                        .m_85950_(color.red, color.green, color.blue, alpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880),
                0.0F,
                1.0F,
                0.0F
        ).m_5752_();
    }

    /**
     * RGB with components nominally in 0..1; alpha is supplied per use.
     */
    private record Color(float red, float green, float blue) {
        private static final Color WHITE = new Color(1.0F, 1.0F, 1.0F);

        /**
         * The blend amount is clamped to 0..1; 0 returns this colour's values and 1 the other's.
         */
        private Color mix(Color other, float amount) {
            float clamped = Mth.m_14036_(amount, 0.0F, 1.0F);
            return new Color(Mth.m_14179_(clamped, red, other.red),
                    Mth.m_14179_(clamped, green, other.green),
                    Mth.m_14179_(clamped, blue, other.blue));
        }

        /**
         * Packs an ARGB int with every channel clamped to 0..255; for example,
         * SENSE_CYAN.argb(128) gives 0x8059EDFF.
         */
        private int argb(int alpha) {
            return Mth.m_14045_(alpha, 0, 255) << 24
                    | Mth.m_14045_(Math.round(red * 255.0F), 0, 255) << 16
                    | Mth.m_14045_(Math.round(green * 255.0F), 0, 255) << 8
                    | Mth.m_14045_(Math.round(blue * 255.0F), 0, 255);
        }
    }

    /**
     * Data handed to the entity renderer: packed tint, interference (0..0.95), pressure (0 or
     * 0.55..1), concealment (0 or 0.15..0.92) and a 0..1 class value for the kind.
     */
    public record Reconstruction(int argb, float interference, float pressure,
                                 float concealment, float signatureClass) {}

    private record ProjectedPoint(int x, int y) {}

    private record QiAttractor(Vec3 position, float strength) {}

    /**
     * Animation state for one signature id. It is updated by accept on each payload that includes
     * it and by tick once per client tick.
     */
    private static final class SignatureVisual {
        private SpiritualSensePayloads.Signature signature;
        private Vec3 lastPosition;
        private Vec3 motionVector = Vec3.f_82478_;
        private int firstSeenTick;
        private int lastSeenTick;
        private int tierChangedTick;
        /**
         * Starts at 24, so every newly sensed signature plays a response ripple.
         */
        private int responseTicks = 24;
        private int residueTicks;
        private int spatialTraceTicks;
        private int missingTicks;

        /**
         * Both reveal clocks start now. A signature arriving with flag 0x20 starts with residue
         * already showing.
         */
        private SignatureVisual(SpiritualSensePayloads.Signature signature, int now) {
            this.signature = signature;
            this.lastPosition = positionOf(signature);
            this.firstSeenTick = now;
            this.lastSeenTick = now;
            this.tierChangedTick = now;
            if ((signature.flags() & 0x20) != 0) residueTicks = 32;
        }

        /**
         * Smooths motion, starts the trace and ripple timers, refreshes residue, then takes on the
         * new signature. The tier comparison must happen before signature is replaced.
         */
        private void accept(SpiritualSensePayloads.Signature next, int now) {
            Vec3 nextPosition = positionOf(next);
            Vec3 displacement = nextPosition.m_82546_(lastPosition);
            // For tier 3 and above, jumps under 12 blocks (squared length below 144) feed a blend
            // of 58% old motion and 42% new displacement. Larger jumps and lower tiers only shrink
            // the motion vector by 0.45.
            if (next.tier() >= 3 && displacement.m_82556_() < 144.0D) {
                motionVector = motionVector.m_82490_(0.58D).m_82549_(displacement.m_82490_(0.42D));
            } else {
                motionVector = motionVector.m_82490_(0.45D);
            }
            // A tier 3 or higher jump of more than about 4.47 blocks (squared length above 20)
            // starts a 30-tick spatial trace.
            if (next.tier() >= 3 && displacement.m_82556_() > 20.0D) spatialTraceTicks = 30;
            // Only an increase restarts the tier reveal clock and the ripple; a drop in tier keeps
            // the current reveal.
            if (next.tier() > signature.tier()) {
                tierChangedTick = now;
                responseTicks = 24;
            }
            if ((next.flags() & 0x20) != 0) residueTicks = 32;
            signature = next;
            lastPosition = nextPosition;
            lastSeenTick = now;
            missingTicks = 0;
        }

        /**
         * Counts the three effect timers down, stopping at zero, and decays motion by 0.94 per
         * tick, which about halves it every 11 ticks.
         */
        private void tick() {
            if (responseTicks > 0) responseTicks--;
            if (residueTicks > 0) residueTicks--;
            if (spatialTraceTicks > 0) spatialTraceTicks--;
            motionVector = motionVector.m_82490_(0.94D);
        }

        private boolean hasFlag(int flag) {
            return (signature.flags() & flag) != 0;
        }

        /**
         * Takes the smaller of the base age ramp (over 16 ticks, or 34 if concealed) and a tier
         * ramp that starts at 0.42 (over 10 or 24 ticks), then applies smoothstep. For example, 8
         * ticks after first sight gives base 0.5 and a reveal of 0.5; right after a tier increase
         * it dips to about 0.38.
         */
        private float reveal(int now, boolean concealed) {
            int baseAge = Math.max(0, now - firstSeenTick);
            int tierAge = Math.max(0, now - tierChangedTick);
            float base = Mth.m_14036_(baseAge / (concealed ? 34.0F : 16.0F), 0.0F, 1.0F);
            float tier = Mth.m_14036_(tierAge / (concealed ? 24.0F : 10.0F), 0.0F, 1.0F);
            return smoothScreenStep(Math.min(base, 0.42F + tier * 0.58F));
        }

        /**
         * Builds a Vec3 from the signature's x, y and z, for the displacement math in accept.
         */
        private static Vec3 positionOf(SpiritualSensePayloads.Signature signature) {
            return new Vec3(signature.x(), signature.y(), signature.z());
        }
    }
}
