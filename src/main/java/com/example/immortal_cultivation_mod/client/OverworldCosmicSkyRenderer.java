/*
 * Draws a cosmic panorama over the overworld sky at night, and celestial bodies when possible.
 * register adds onRenderLevel to the Forge event bus. On each frame, onRenderLevel first rejects
 * the frame in several cases: a missing level or player, a dimension other than the overworld,
 * lava or powder-snow fog, or either of two mob effects on the player. Otherwise it derives an
 * alpha from the interpolated time of day and the rain level, and it derives an orbit angle from
 * the same time.
 */
package com.example.immortal_cultivation_mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * 主世界夜幕的环境渲染。
 *
 * <p>在原版天空渲染结束之后叠加宇宙全景与天体，不替换原版天空。
 */
public final class OverworldCosmicSkyRenderer {

    private OverworldCosmicSkyRenderer() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(OverworldCosmicSkyRenderer::onRenderLevel);
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage each frame, so AFTER_SKY is picked out to draw
        // exactly once, over the finished vanilla sky.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !minecraft.f_91073_.m_46472_().equals(Level.f_46428_)) {
            return;
        }
        FogType fluidFog = event.getCamera().m_167685_();
        if (fluidFog == FogType.LAVA || fluidFog == FogType.POWDER_SNOW
                || minecraft.f_91074_.m_21023_(MobEffects.f_19610_)
                || minecraft.f_91074_.m_21023_(MobEffects.f_216964_)) {
            return;
        }

        float partialTick = event.getPartialTick();
        // nightAlpha and the orbit angle both treat this value as ticks within a 24000-tick day.
        float dayTime = TimeFastForwardClientState.interpolatedTimeOfDay(
                minecraft.f_91073_.m_46468_(), partialTick);

        // 降雨越强，全景越淡。
        float subtleWeatherOcclusion = Math.max(
                0.0F, 1.0F - minecraft.f_91073_.m_46722_(partialTick));

        // Example: at dayTime 13500 with no rain, alpha = smoothStep(0.5) × 1 = 0.5.
        float alpha = nightAlpha(dayTime) * subtleWeatherOcclusion;
        // One full day maps to one full turn, so dayTime 6000 gives 6000 / 24000 × 2π ≈ 1.571 rad.
        float orbitAngle = dayTime / 24_000.0F * 6.2831855F;

        // The third argument is a second time value from the level plus partialTick, so the
        // panorama animates smoothly between ticks.
        CosmicVoidSkyRenderer.renderPanorama(
                event.getPoseStack().m_85850_().m_252922_(),
                alpha,
                minecraft.f_91073_.m_46467_() + partialTick,
                orbitAngle
        );
        // Celestials are skipped when a shader pack is active or the celestial shader is null, and
        // the panorama above is still drawn in those cases.
        if (!ShaderPackCompatibility.isShaderPackActive()
                && CosmicVoidSkyShaders.celestialShader() != null) {
            CosmicVoidDynamicVfxRenderer.renderOverworldCelestials(
                    event.getPoseStack().m_85850_().m_252922_(),
                    dayTime / 24_000.0F,
                    subtleWeatherOcclusion
            );
        }
    }

    /**
     * Fades in over 13000 to 14000, holds at 1 from 14000 to 22000 inclusive, fades out over 22000
     * to 23000 and is 0 elsewhere; e.g. 22250 gives 1 − smoothStep(0.25) = 1 − 0.15625 = 0.84375.
     */
    private static float nightAlpha(float dayTime) {
        if (dayTime >= 13_000.0F && dayTime < 14_000.0F) {
            return smoothStep((dayTime - 13_000.0F) / 1_000.0F);
        }
        if (dayTime >= 14_000.0F && dayTime <= 22_000.0F) {
            return 1.0F;
        }
        if (dayTime > 22_000.0F && dayTime < 23_000.0F) {
            return 1.0F - smoothStep((dayTime - 22_000.0F) / 1_000.0F);
        }
        return 0.0F;
    }

    /**
     * Clamps the input to [0, 1] and then applies 3x² − 2x³, whose slope is zero at both ends, so
     * the fades start and stop without a visible jump.
     */
    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
