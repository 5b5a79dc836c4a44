/*
 * Draws animated, spinning textured quads ("glyphs") for ritual circle and center block entities.
 * For centers it can also draw a translucent sphere, a teleport channel around a player, a
 * floating reforge weapon, up to 24 formation flags and a countdown label. m_6922_ first decides
 * from the center's state which parts to draw. It then resolves the owning center (the center
 * itself, or the center a circle reports), whose position, radius, color and active flag drive
 * distance culling, alpha and tint. Glyph quads go through renderGlyph, renderLayer and vertex,
 * and the sphere goes through renderSphereShell and sphereVertex.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class MagicRitualGlyphRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Render distance used when no owning center is found; compared squared, so 96 becomes 9216
     * against the squared camera distance.
     */
    private static final double ORPHAN_RENDER_DISTANCE = 96.0D;
    /**
     * Length of the entry expansion in ticks: entryExpansionScale reaches full size 30 ticks after
     * the authorized entry time.
     */
    private static final float ENTRY_EXPANSION_TICKS = 30.0F;
    /**
     * All glyph textures resolve through texture() to textures/particle/<name>.png in the
     * immortal_cultivation_mod namespace; CENTER_TEXTURE is both the fallback pair and the marker
     * for the single-layer "basic" pattern.
     */
    private static final ResourceLocation CENTER_TEXTURE = texture("magic_center_glyph");
    private static final ResourceLocation ATTACK_TEXTURE = texture("magic_circle_glyph");
    private static final ResourceLocation DEFENSE_TEXTURE = texture("magic_circle_defense_glyph");
    private static final ResourceLocation REGENERATION_TEXTURE = texture("magic_circle_regeneration_glyph");
    /**
     * Per-type texture pairs for centers: the _1 texture is drawn with the first spin and the _2
     * texture with the opposite spin, as chosen by typedCenterTextures.
     */
    private static final ResourceLocation FOG_TEXTURE_1 = texture("magic_center_fog_1");
    private static final ResourceLocation FOG_TEXTURE_2 = texture("magic_center_fog_2");
    private static final ResourceLocation INVERTED_TEXTURE_1 = texture("magic_center_inverted_1");
    private static final ResourceLocation INVERTED_TEXTURE_2 = texture("magic_center_inverted_2");
    private static final ResourceLocation FORCEFIELD_TEXTURE_1 = texture("magic_center_forcefield_1");
    private static final ResourceLocation FORCEFIELD_TEXTURE_2 = texture("magic_center_forcefield_2");
    private static final ResourceLocation SCORCHING_TEXTURE_1 = texture("magic_center_scorching_1");
    private static final ResourceLocation SCORCHING_TEXTURE_2 = texture("magic_center_scorching_2");
    private static final ResourceLocation SANCTUARY_TEXTURE_1 = texture("magic_center_sanctuary_1");
    private static final ResourceLocation SANCTUARY_TEXTURE_2 = texture("magic_center_sanctuary_2");
    private static final ResourceLocation FROST_TEXTURE_1 = texture("magic_center_frost_1");
    private static final ResourceLocation FROST_TEXTURE_2 = texture("magic_center_frost_2");
    private static final ResourceLocation DECAY_TEXTURE_1 = texture("magic_center_decay_1");
    private static final ResourceLocation DECAY_TEXTURE_2 = texture("magic_center_decay_2");
    private static final ResourceLocation THUNDER_TEXTURE_1 = texture("magic_center_thunder_1");
    private static final ResourceLocation THUNDER_TEXTURE_2 = texture("magic_center_thunder_2");
    private static final ResourceLocation DETECTION_TEXTURE_1 = texture("magic_center_detection_1");
    private static final ResourceLocation DETECTION_TEXTURE_2 = texture("magic_center_detection_2");
    private static final ResourceLocation REFORGE_BLADE_TEXTURE_1 = texture("magic_center_reforge_blade_1");
    private static final ResourceLocation REFORGE_BLADE_TEXTURE_2 = texture("magic_center_reforge_blade_2");
    private static final ResourceLocation TELEPORT_TEXTURE_1 = texture("magic_center_teleport_1");
    private static final ResourceLocation TELEPORT_TEXTURE_2 = texture("magic_center_teleport_2");
    /**
     * The sphere shell uses this texture so that the per-vertex color and alpha alone set its
     * tint.
     */
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * Bounds for the sphere's longitude segment count; latitude segments are always half of it.
     */
    private static final int FORCEFIELD_MIN_LONGITUDE_SEGMENTS = 32;
    private static final int FORCEFIELD_MAX_LONGITUDE_SEGMENTS = 64;
    /**
     * Flag ring layout, e.g. radius 10: outer = max(1.9, 10 - 0.75) = 9.25, inner = max(0.9, 9.25
     * * 0.34) = 3.145, so the three rings sit at 3.145, 6.1975 and 9.25.
     */
    private static final float FORMATION_FLAG_INNER_RADIUS_FACTOR = 0.34F;
    private static final float FORMATION_FLAG_OUTER_MARGIN = 0.75F;
    private static final float FORMATION_FLAG_MIN_INNER_RADIUS = 0.9F;
    private static final float FORMATION_FLAG_MIN_OUTER_RADIUS = 1.9F;
    private static final float FORMATION_FLAG_SCALE = 0.72F;
    private static final double FORMATION_FLAG_BASE_HEIGHT = 0.22D;
    private static final float FORMATION_FLAG_HOVER_HEIGHT = 0.2F;
    private static final float FORMATION_FLAG_SPIN_SPEED = 2.1F;

    /**
     * Obtained once from the provider context in the constructor and used only to draw the
     * formation flags and the reforge weapon.
     */
    private final ItemRenderer itemRenderer;

    public MagicRitualGlyphRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.m_234448_();
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Null for circle block entities, which makes every center-only flag below false.
        MagicCenterBlockEntity magicCenter = blockEntity instanceof MagicCenterBlockEntity center ? center : null;
        boolean forcefieldCenter = magicCenter != null && MagicCenterTypeRegistry.FORCEFIELD.equals(magicCenter.getCenterTypeId());
        ItemStack reforgeWeapon = magicCenter != null && MagicCenterTypeRegistry.REFORGE_BLADE.equals(magicCenter.getCenterTypeId()) ? magicCenter.getReforgeWeapon() : ItemStack.f_41583_;
        boolean hasReforgeWeapon = !reforgeWeapon.m_41619_();
        boolean hasFormationFlags = magicCenter != null && magicCenter.hasFormationFlags();
        boolean hasTeleportChannel = magicCenter != null && magicCenter.hasTeleportChannel();
        boolean temporaryCenter = magicCenter != null && magicCenter.isTemporary();
        // Non-center block entities count as glyph-enabled; centers follow their particle setting.
        boolean glyphEnabled = magicCenter == null || magicCenter.isParticlesEnabled();
        boolean authorizedReveal = magicCenter != null && magicCenter.hasAuthorizedPlayerInside();
        // An authorized player inside a center whose particles are off still sees the glyph,
        // growing in through entryExpansionScale and held at alpha 0.70 or more.
        boolean entryReveal = authorizedReveal && !glyphEnabled;
        // Skips the whole draw when nothing would be visible: no glyph, sphere, reveal, weapon,
        // flags, channel or countdown.
        if (!glyphEnabled && !forcefieldCenter && !authorizedReveal && !hasReforgeWeapon && !hasFormationFlags && !hasTeleportChannel && !temporaryCenter) {
            return;
        }
        MagicCenterBlockEntity owningCenter = findOwningCenter(blockEntity);
        // A circle whose center has particles turned off draws nothing, so circles follow their
        // center's setting.
        if (blockEntity instanceof MagicCircleBlockEntity && owningCenter != null && !owningCenter.isParticlesEnabled()) {
            return;
        }
        boolean center = magicCenter != null;
        Vec3 cameraPosition = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Distance is measured from the center's point when there is one, so every circle of a
        // ritual culls together with its center.
        Vec3 renderOrigin = owningCenter == null ? Vec3.m_82512_(blockEntity.m_58899_()) : owningCenter.centerPoint();
        double renderDistance = getRenderDistance(owningCenter);
        double distanceSquared = renderOrigin.m_82557_(cameraPosition);
        if (distanceSquared > renderDistance * renderDistance) {
            return;
        }

        boolean active = owningCenter != null && owningCenter.isActive();
        // Example: an inactive center seen from 60 blocks gets 0.45 * 0.35 = 0.1575; a circle with
        // no center beyond 48 blocks keeps 0.45, since the inactive dimming needs an owning
        // center.
        float alpha = active ? 1.0F : distanceSquared > 48.0D * 48.0D ? 0.45F : 1.0F;
        if (owningCenter != null && !owningCenter.isActive()) {
            alpha *= 0.35F;
        }
        // The 0xRRGGBB color is split into 0..1 channels, e.g. 0xFF8000 gives 1.0, about 0.502 and
        // 0.0; circles without a center are white.
        int color = owningCenter == null ? 0xFFFFFF : owningCenter.getGlyphColor();
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        // Centers scale the glyph to their radius; circles use a fixed half-size of 0.78.
        float halfSize = center ? ((MagicCenterBlockEntity) blockEntity).getRadius() : 0.78F;
        // Size breathes by ±1.2% with a period of about 52 ticks (2π / 0.12); it uses whole game
        // ticks, without partialTick.
        float pulse = 1.0F + 0.012F * (float) Math.sin((blockEntity.m_58904_() == null ? 0L : blockEntity.m_58904_().m_46467_()) * 0.12D);
        halfSize *= pulse;
        long gameTime = blockEntity.m_58904_() == null ? 0L : blockEntity.m_58904_().m_46467_();
        float time = gameTime + partialTick;
        if (!center) {
            // Circles draw one glyph at height 0.09, turning 1.8 degrees per tick of time.
            renderGlyph(poseStack, bufferSource, circleTexture(blockEntity), halfSize, time * 1.8F, 0.09F, red, green, blue, alpha, active);
        } else {
            ResourceLocation[] textures = typedCenterTextures(magicCenter);
            // When the type falls back to the default pair, the second layer is skipped so the
            // same texture is not drawn twice.
            boolean basicPattern = CENTER_TEXTURE.equals(textures[0]) && CENTER_TEXTURE.equals(textures[1]);
            if (glyphEnabled || authorizedReveal) {
                float revealScale = entryReveal ? entryExpansionScale(magicCenter, time) : 1.0F;
                float glyphSize = halfSize * revealScale;
                float glyphAlpha = entryReveal ? Math.max(alpha, 0.70F) : alpha;
                boolean blank = MagicCenterTypeRegistry.BLANK.equals(magicCenter.getCenterTypeId());
                // A blank center outside an entry reveal turns forward at 0.45; every other case
                // turns backward at 0.65, against the second layer's forward 0.52.
                float firstSpin = entryReveal || !blank ? -time * 0.65F : time * 0.45F;
                renderGlyph(poseStack, bufferSource, textures[0], glyphSize, firstSpin, 0.08F, red, green, blue, glyphAlpha, active);
                if (!basicPattern) {
                    // The second layer sits at 0.086, just above the first at 0.08, so the two
                    // quads never share a plane.
                    renderGlyph(poseStack, bufferSource, textures[1], glyphSize, time * 0.52F, 0.086F, red, green, blue, glyphAlpha, active);
                }
            }
            if (forcefieldCenter) {
                // The sphere fades to 28% of the glyph alpha while the center is inactive.
                renderForcefieldSphere(poseStack, bufferSource, halfSize, time, red, green, blue, alpha * (active ? 1.0F : 0.28F));
            }
            if (hasTeleportChannel) {
                // The channel keeps at least 0.82 alpha so it stays visible even when the ritual
                // is dimmed by distance or inactivity.
                renderTeleportChannel(magicCenter, time, poseStack, bufferSource, red, green, blue,
                    Math.max(0.82F, alpha));
            }
            if (hasReforgeWeapon) {
                renderReforgeWeapon(magicCenter, reforgeWeapon, time, poseStack, bufferSource, packedLight);
            }
            if (hasFormationFlags) {
                renderFormationFlags(magicCenter, time, poseStack, bufferSource, packedLight);
            }
            if (temporaryCenter) {
                renderTemporaryCountdown(magicCenter, partialTick, poseStack, bufferSource);
            }
        }
    }

    private void renderFormationFlags(MagicCenterBlockEntity center, float time,
                                      PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Flags stay 0.75 inside the center's radius, but never closer than 1.9 or 0.9 to the
        // middle on small rituals.
        float outerRadius = Math.max(FORMATION_FLAG_MIN_OUTER_RADIUS,
            center.getRadius() - FORMATION_FLAG_OUTER_MARGIN);
        float innerRadius = Math.max(FORMATION_FLAG_MIN_INNER_RADIUS,
            outerRadius * FORMATION_FLAG_INNER_RADIUS_FACTOR);
        float ringStep = (outerRadius - innerRadius) / 2.0F;

        // 24 slots: three rings of eight flags each
        for (int slot = 0; slot < 24; slot++) {
            ItemStack flag = center.getFormationFlagForRender(slot);
            if (flag.m_41619_()) {
                continue;
            }

            // Example: slot 10 gives layer 1 and point 2, so angle -90 + 90 = 0 degrees, which
            // puts the flag on the +X side of the middle ring; point 0 sits at -90 degrees, toward
            // -Z.
            int layer = slot / 8;
            int point = slot % 8;
            double angleDegrees = -90.0D + point * 45.0D;
            double angleRadians = Math.toRadians(angleDegrees);
            double ringRadius = innerRadius + ringStep * layer;
            double offsetX = Math.cos(angleRadians) * ringRadius;
            double offsetZ = Math.sin(angleRadians) * ringRadius;

            // Each flag bobs between 0 and 0.2 above the base height, and its phase is offset by
            // 0.65 per slot so the flags do not move in step.
            float bob = FORMATION_FLAG_HOVER_HEIGHT * (0.5F + 0.5F * (float) Math.sin(time * 0.12F + slot * 0.65F));
            // Turns 2.1 degrees per tick, with each slot's start offset by 11.25 degrees, kept
            // within 0..360.
            float spin = (time * FORMATION_FLAG_SPIN_SPEED + slot * 11.25F) % 360.0F;

            poseStack.m_85836_();
            poseStack.m_85837_(0.5D + offsetX, FORMATION_FLAG_BASE_HEIGHT + bob, 0.5D + offsetZ);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-(float) angleDegrees + spin));
            poseStack.m_85841_(FORMATION_FLAG_SCALE, FORMATION_FLAG_SCALE, FORMATION_FLAG_SCALE);
            // The seed XORs the block position's long with slot * 31, so each flag gets its own
            // value.
            this.itemRenderer.m_269128_(flag, ItemDisplayContext.GROUND, packedLight,
                    OverlayTexture.f_118083_, poseStack, bufferSource,
                    center.m_58904_(), (int) (center.m_58899_().m_121878_() ^ (slot * 31L)));
            poseStack.m_85849_();
        }
    }

    private void renderReforgeWeapon(MagicCenterBlockEntity center, ItemStack weapon, float time,
                                     PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The weapon floats 1.25 above the block origin with a ±0.04 bob; the first rotation turns
        // by time in degrees, one degree per tick, and the second holds a fixed -45 tilt.
        float bob = 0.04F * (float) Math.sin(time * 0.10F);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.25D + bob, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-45.0F));
        poseStack.m_85841_(1.35F, 1.35F, 1.35F);
        this.itemRenderer.m_269128_(weapon, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.f_118083_, poseStack, bufferSource, center.m_58904_(), (int) center.m_58899_().m_121878_());
        poseStack.m_85849_();
    }

    private static void renderTemporaryCountdown(MagicCenterBlockEntity center, float partialTick,
                                                 PoseStack poseStack, MultiBufferSource bufferSource) {
        // A negative expiry time means no countdown is shown.
        if (center.m_58904_() == null || center.getTemporaryExpiresAt() < 0L) {
            return;
        }
        // Rounds up to whole seconds: 21 ticks left gives 1.05, so "2"; half a tick left gives
        // "1"; zero or past expiry draws nothing.
        double remainingTicks = center.getTemporaryExpiresAt()
                - (center.m_58904_().m_46467_() + partialTick);
        int remainingSeconds = Math.max(0, (int) Math.ceil(remainingTicks / 20.0D));
        if (remainingSeconds <= 0) {
            return;
        }

        Component text = Component.m_237110_(
                "label.immortal_cultivation_mod.temporary_center_countdown",
                remainingSeconds);
        Font font = Minecraft.m_91087_().f_91062_;
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 2.0D, 0.5D);
        poseStack.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        poseStack.m_85841_(0.025F, -0.025F, 0.025F);
        // Offsets the text by half of m_92852_'s result, negated, so the string is centered on the
        // point above the block.
        float textX = -font.m_92852_(text) / 2.0F;
        font.m_272077_(text, textX, 0.0F, 0xFFF3D06A, false,
            poseStack.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL,
            0x70000000, 15728880);
        poseStack.m_85849_();
    }

    private static void renderTeleportChannel(MagicCenterBlockEntity center, float time,
                                              PoseStack poseStack, MultiBufferSource bufferSource,
                                              float red, float green, float blue, float alpha) {
        // Needs both a level and a channel player UUID; the channel is silently skipped if the
        // player cannot be found in this level.
        if (center.m_58904_() == null || center.getTeleportChannelPlayer() == null) {
            return;
        }
        Player player = center.m_58904_().m_46003_(center.getTeleportChannelPlayer());
        if (player == null) {
            return;
        }

        // The fractional part of time recovers the partial tick, since time is an integer game
        // time plus partialTick.
        Vec3 playerPos = player.m_20318_(time - (float) Math.floor(time));
        Vec3 blockOrigin = Vec3.m_82528_(center.m_58899_());
        Vec3 relative = playerPos.m_82546_(blockOrigin);
        // Clamped to at least one tick so the progress division never divides by zero.
        float duration = Math.max(1.0F, center.getTeleportChannelDurationTicks());
        float progress = Math.max(0.0F, Math.min(1.0F, (time - center.getTeleportChannelStartTime()) / duration));
        float bodyHeight = player.m_20206_();
        float travel = bodyHeight * 0.55F;
        // Example for a body height of 1.8: travel is 0.99, so the lower glyph rises from 0.05 to
        // 1.04 while the upper falls from 2.25 to 1.26.
        float lowerHeight = 0.05F + progress * travel;
        float upperHeight = bodyHeight + 0.45F - progress * travel;
        // Width 0.6 gives 1.25; narrow entities still get at least 1.05.
        float glyphRadius = Math.max(1.05F, player.m_20205_() + 0.65F);

        poseStack.m_85836_();
        // The -0.5 offsets cancel the 0.5 that renderLayer adds, so the glyphs center on the
        // player rather than on a block corner.
        poseStack.m_85837_(relative.f_82479_ - 0.5D, relative.f_82480_, relative.f_82481_ - 0.5D);
        renderGlyph(poseStack, bufferSource, TELEPORT_TEXTURE_1, glyphRadius,
                -time * 3.2F, lowerHeight, red, green, blue, alpha, true);
        renderGlyph(poseStack, bufferSource, TELEPORT_TEXTURE_2, glyphRadius,
                time * 3.8F, upperHeight, red, green, blue, alpha, true);
        poseStack.m_85849_();
    }

    /**
     * Cubic ease-out: halfway through (15 ticks) the scale is 1 - 0.5³ = 0.875; a negative entry
     * time means full size at once.
     */
    private static float entryExpansionScale(MagicCenterBlockEntity center, float time) {
        long entryTime = center.getAuthorizedEntryGameTime();
        if (entryTime < 0L) {
            return 1.0F;
        }
        float progress = Math.max(0.0F, Math.min(1.0F, (time - entryTime) / ENTRY_EXPANSION_TICKS));
        float remaining = 1.0F - progress;
        return 1.0F - remaining * remaining * remaining;
    }

    /**
     * Active glyphs draw the base layer with the render type picked by the solid flag, then 7
     * translucent glow copies and a wide rim; inactive glyphs draw only the base layer,
     * translucent. Glow layer n is 0.026·n higher and up to 5.5% larger, and its alpha falls from
     * about 0.188 (layer 1) to 0.025 (layer 7) times alpha.
     */
    private static void renderGlyph(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture,
                                    float halfSize, float spin, float height, float red, float green, float blue, float alpha, boolean active) {
        renderLayer(poseStack, bufferSource, texture, halfSize, spin, height, red, green, blue, alpha, active);
        if (active) {
            // The glow reuses the tint unchanged.
            float glowRed = red;
            float glowGreen = green;
            float glowBlue = blue;
            for (int layer = 1; layer <= 7; layer++) {
                float progress = layer / 7.0F;
                float glowSize = halfSize * (1.0F + progress * 0.055F);
                float glowHeight = height + layer * 0.026F;
                float glowAlpha = alpha * (0.190F * (1.0F - progress) + 0.025F);
                renderLayer(poseStack, bufferSource, texture, glowSize, spin, glowHeight, glowRed, glowGreen, glowBlue, glowAlpha, false);
            }
            // The final rim is 8.5% larger at 10% alpha, lifted by only 0.008 so it sits under the
            // stacked glow layers.
            renderLayer(poseStack, bufferSource, texture, halfSize * 1.085F, spin, height + 0.008F, glowRed, glowGreen, glowBlue, alpha * 0.100F, false);
        }
    }

    /**
     * Emits one flat square of side 2·halfSize whose texture coordinates run 0..1 across it,
     * turned by spin degrees; the light value is fixed, so brightness does not depend on the
     * world's lighting.
     */
    private static void renderLayer(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture,
                                    float halfSize, float spin, float height, float red, float green, float blue, float alpha, boolean solid) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, height, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // solid picks the render type: only an active base layer passes true; glow layers always
        // pass false.
        VertexConsumer vertices = bufferSource.m_6299_(solid ? RenderType.m_110458_(texture) : RenderType.m_110473_(texture));
        int light = 15728880;
        vertex(vertices, pose, -halfSize, 0.0F, -halfSize, 0.0F, 0.0F, light, red, green, blue, alpha);
        vertex(vertices, pose, -halfSize, 0.0F, halfSize, 0.0F, 1.0F, light, red, green, blue, alpha);
        vertex(vertices, pose, halfSize, 0.0F, halfSize, 1.0F, 1.0F, light, red, green, blue, alpha);
        vertex(vertices, pose, halfSize, 0.0F, -halfSize, 1.0F, 0.0F, light, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    private static void renderForcefieldSphere(PoseStack poseStack, MultiBufferSource bufferSource,
                                               float radius, float time, float red, float green, float blue, float alpha) {
        // Shimmer swings between 0.88 and 1.00; the inner shell is drawn at 10% and the outer one,
        // 2.5% larger, at 3.5% of alpha.
        float shimmer = 0.94F + 0.06F * (float) Math.sin(time * 0.09F);
        renderSphereShell(poseStack, bufferSource, radius, red, green, blue, alpha * 0.100F * shimmer);
        renderSphereShell(poseStack, bufferSource, radius * 1.025F, red, green, blue, alpha * 0.035F * shimmer);
    }

    private static void renderSphereShell(PoseStack poseStack, MultiBufferSource bufferSource,
                                          float radius, float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 0.08D, 0.5D);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer vertices = bufferSource.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        int light = 15728880;
        // Example: radius 10 gives ceil(0.71)·8 = 8, raised to 32; radius 60 gives 5·8 = 40;
        // radius 100 gives 64. Latitude then gets 16, 20 or 32 bands.
        int longitudeSegments = Math.max(FORCEFIELD_MIN_LONGITUDE_SEGMENTS, Math.min(FORCEFIELD_MAX_LONGITUDE_SEGMENTS,
                (int) Math.ceil(radius / 14.0F) * 8));
        int latitudeSegments = longitudeSegments / 2;
        for (int latitudeIndex = 0; latitudeIndex < latitudeSegments; latitudeIndex++) {
            // Latitude runs from -π/2 (bottom pole) to π/2 (top), and v runs 0..1 along it; u runs
            // 0..1 around the longitude.
            float latitude0 = (float) (-Math.PI / 2.0D + Math.PI * latitudeIndex / latitudeSegments);
            float latitude1 = (float) (-Math.PI / 2.0D + Math.PI * (latitudeIndex + 1) / latitudeSegments);
            float v0 = (float) latitudeIndex / latitudeSegments;
            float v1 = (float) (latitudeIndex + 1) / latitudeSegments;
            for (int longitudeIndex = 0; longitudeIndex < longitudeSegments; longitudeIndex++) {
                float longitude0 = (float) (Math.PI * 2.0D * longitudeIndex / longitudeSegments);
                float longitude1 = (float) (Math.PI * 2.0D * (longitudeIndex + 1) / longitudeSegments);
                float u0 = (float) longitudeIndex / longitudeSegments;
                float u1 = (float) (longitudeIndex + 1) / longitudeSegments;
                // Each cell becomes a four-vertex quad, walked from the lower-left corner up,
                // across and back down.
                sphereVertex(vertices, pose, radius, latitude0, longitude0, u0, v0, light, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, latitude1, longitude0, u0, v1, light, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, latitude1, longitude1, u1, v1, light, red, green, blue, alpha);
                sphereVertex(vertices, pose, radius, latitude0, longitude1, u1, v0, light, red, green, blue, alpha);
            }
        }
        poseStack.m_85849_();
    }

    @Override
    public boolean m_5932_(T blockEntity) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(T blockEntity) {
        return BlockEntity.INFINITE_EXTENT_AABB;
    }

    @Override
    public int m_142163_() {
        return 431;
    }

    @Override
    public boolean m_142756_(T blockEntity, Vec3 cameraPosition) {
        MagicCenterBlockEntity owningCenter = findOwningCenter(blockEntity);
        Vec3 renderOrigin = owningCenter == null ? Vec3.m_82512_(blockEntity.m_58899_()) : owningCenter.centerPoint();
        double renderDistance = getRenderDistance(owningCenter);
        return renderOrigin.m_82557_(cameraPosition) <= renderDistance * renderDistance;
    }

    private static double getRenderDistance(MagicCenterBlockEntity center) {
        // Centers reach 128 beyond their radius, e.g. radius 20 gives 148.
        return center == null ? ORPHAN_RENDER_DISTANCE : center.getRadius() + 128;
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("immortal_cultivation_mod", "textures/particle/" + name + ".png");
    }

    private static ResourceLocation circleTexture(BlockEntity blockEntity) {
        // Reads the circle type from the block state; every type other than DEFENSE and
        // REGENERATION uses the attack texture.
        CircleType type = blockEntity.m_58900_().m_61143_(MagicCircleBlock.CIRCLE_TYPE);
        return switch (type) {
            case DEFENSE -> DEFENSE_TEXTURE;
            case REGENERATION -> REGENERATION_TEXTURE;
            default -> ATTACK_TEXTURE;
        };
    }

    /**
     * The first matching type wins, and a new array is built on every call; blank or unlisted
     * types get the default pair.
     */
    private static ResourceLocation[] typedCenterTextures(MagicCenterBlockEntity center) {
        if (MagicCenterTypeRegistry.FOG.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{FOG_TEXTURE_1, FOG_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.INVERTED.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{INVERTED_TEXTURE_1, INVERTED_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{FORCEFIELD_TEXTURE_1, FORCEFIELD_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.SCORCHING.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{SCORCHING_TEXTURE_1, SCORCHING_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.SANCTUARY.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{SANCTUARY_TEXTURE_1, SANCTUARY_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.FROST.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{FROST_TEXTURE_1, FROST_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.DECAY.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{DECAY_TEXTURE_1, DECAY_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.THUNDER.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{THUNDER_TEXTURE_1, THUNDER_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.DETECTION.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{DETECTION_TEXTURE_1, DETECTION_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.REFORGE_BLADE.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{REFORGE_BLADE_TEXTURE_1, REFORGE_BLADE_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{TELEPORT_TEXTURE_1, TELEPORT_TEXTURE_2};
        }
        return new ResourceLocation[]{CENTER_TEXTURE, CENTER_TEXTURE};
    }

    /**
     * A center owns itself; a circle asks its own findOwningCenter for a position, and that is
     * used only if a center block entity really stands there. Without a level, or for any other
     * entity, the result is null.
     */
    private static MagicCenterBlockEntity findOwningCenter(BlockEntity blockEntity) {
        if (blockEntity instanceof MagicCenterBlockEntity center) {
            return center;
        }
        if (blockEntity instanceof MagicCircleBlockEntity circle && circle.m_58904_() != null) {
            BlockPos centerPos = circle.findOwningCenter();
            if (centerPos != null && circle.m_58904_().m_7702_(centerPos) instanceof MagicCenterBlockEntity center) {
                return center;
            }
        }
        return null;
    }

    private static void vertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z, float u, float v, int light,
                               float red, float green, float blue, float alpha) {
        // Flat glyph quads all use the upward normal (0, 1, 0), with the fixed overlay and the
        // passed light.
        VertexCompat.normal(
                VertexCompat.vertex(vertices, pose, x, y, z)
                        .m_85950_(red, green, blue, alpha).m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light),
                0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    private static void sphereVertex(VertexConsumer vertices, Matrix4f pose, float radius, float latitude, float longitude,
                                     float u, float v, int light, float red, float green, float blue, float alpha) {
        // Converts latitude and longitude to a point on the unit sphere; lat -π/2 gives (0, -1,
        // 0). The point is scaled by radius for the position, and the unscaled unit vector is
        // reused as the normal.
        float cosLatitude = (float) Math.cos(latitude);
        float normalX = cosLatitude * (float) Math.cos(longitude);
        float normalY = (float) Math.sin(latitude);
        float normalZ = cosLatitude * (float) Math.sin(longitude);
        VertexCompat.normal(
                VertexCompat.vertex(vertices, pose, normalX * radius, normalY * radius, normalZ * radius)
                        .m_85950_(red, green, blue, alpha).m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light),
                normalX, normalY, normalZ)
                .m_5752_();
    }
}
