package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The cosmic void's sky and fog: no clouds, no ground horizon, near-black fog that brightness
 * barely lifts, and the void's own sky drawn by CosmicVoidSkyRenderer.
 */
public final class CosmicVoidDimensionEffects extends DimensionSpecialEffects {
    private static final Vec3 VOID_FOG = new Vec3(0.012D, 0.010D, 0.035D);

    public CosmicVoidDimensionEffects() {
        // A NaN cloud height means clouds are never drawn. The sky has no ground and no vanilla
        // sky type, and the lightmap and ambient light are not forced.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    /** Mostly the void's own colour, with a little of the incoming fog colour let through by brightness. */
    @Override
    public Vec3 m_5927_(Vec3 fogColor, float brightness) {
        // Brightness is clamped to 0..1, so at most 8% of the incoming fog colour gets through. At
        // brightness 1 the result is 0.92 × VOID_FOG + 0.08 × fogColor; at 0 it is VOID_FOG alone.
        double mix = Math.max(0.0F, Math.min(1.0F, brightness)) * 0.08D;
        return VOID_FOG.m_82490_(1.0D - mix).m_82549_(fogColor.m_82490_(mix));
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
            Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        CosmicVoidSkyRenderer.render(level, ticks, partialTick, poseStack.m_85850_().m_252922_(), camera);
        // Returning true skips the vanilla sky, so only the void's own sky is drawn.
        return true;
    }
}
