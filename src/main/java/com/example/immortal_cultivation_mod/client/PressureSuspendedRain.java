/*
 * Simulates and draws a capped set of client-side raindrops that hang in the air wherever realm
 * pressure is present while it rains. At the end of each client tick, the tick handler advances
 * every drop through PressureRainMotion and culls old, distant or blocked drops. While it rains,
 * it then spawns new drops near the camera. The render handler, after particles, interpolates each
 * drop between its previous and current position and draws it as a short ribbon that lengthens
 * once the drop falls.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.PressureRainMotion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** 领域威压范围内悬停的少量客户端侧雨滴。 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class PressureSuspendedRain {
    private static final List<Drop> DROPS = new ArrayList<>();
    /**
     * The level the drops belong to; when it differs from the client's current level, the drops
     * are cleared.
     */
    private static ClientLevel world;

    private static final class Drop {
        Vec3 position;
        Vec3 previous;
        double velocity;
        int age;
        /**
         * Ticks since the drop was last held; render's fade reaches 0 at 24, and the tick cull
         * removes the drop once the count passes 24.
         */
        int released;
        boolean held = true;
        Drop(Vec3 position) { previous = position; this.position = position; }
    }

    private PressureSuspendedRain() {}

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        DROPS.clear();
        world = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        if (world != client.f_91073_) {
            DROPS.clear();
            world = client.f_91073_;
        }
        // While paused, nothing moves, ages or spawns.
        if (world == null || client.f_91074_ == null || client.m_91104_()) {
            return;
        }

        Vec3 camera = client.f_91063_.m_109153_().m_90583_();
        // Rain only counts above 0.05, so drops are released while the rain is still fading rather
        // than at exactly zero.
        boolean raining = world.m_46722_(1.0F) > 0.05F;
        for (Drop drop : DROPS) {
            // previous is saved before moving, so render can interpolate across this tick.
            drop.previous = drop.position;
            // 每 tick 重新判定，领域收缩或停雨后雨滴随即释放下落。
            drop.held = raining && RealmPressureClient.strengthAt(drop.position) > 0.001F;
            PressureRainMotion.Step step = PressureRainMotion.advance(
                drop.position, drop.velocity, drop.held);
            drop.position = step.position();
            drop.velocity = step.velocity();
            drop.age++;
            if (drop.held) drop.released = 0;
            else drop.released++;
        }
        // Culls after 220 ticks, after more than 24 released ticks, beyond 24 blocks from the
        // camera (compared squared, 576), in unloaded positions, or inside a block whose collision
        // shape is not empty.
        DROPS.removeIf(drop -> drop.age > 220
            || drop.released > 24
            || drop.position.m_82557_(camera) > 24.0 * 24.0
            || !world.m_46805_(BlockPos.m_274446_(drop.position))
            || !world.m_8055_(BlockPos.m_274446_(drop.position))
                .m_60812_(world, BlockPos.m_274446_(drop.position)).m_83281_());
        if (!raining) {
            return;
        }

        // Drop cap: 64 for MINIMAL, 144 for DECREASED and 320 for any other value.
        int capacity = switch (client.f_91066_.m_231929_().m_231551_()) {
            case MINIMAL -> 64;
            case DECREASED -> 144;
            default -> 320;
        };
        // At most 20 attempts per tick, so the list fills gradually, and a rejected candidate is
        // simply skipped.
        for (int i = 0; i < 20 && DROPS.size() < capacity; i++) {
            // Candidates fall within a 26 × 26 square centred on the camera, from 4 below to 8
            // above it.
            Vec3 candidate = camera.m_82520_(
                (world.f_46441_.m_188500_() - 0.5) * 26.0,
                world.f_46441_.m_188500_() * 12.0 - 4.0,
                (world.f_46441_.m_188500_() - 0.5) * 26.0
            );
            BlockPos pos = BlockPos.m_274446_(candidate);
            // A spot is kept only if it is loaded, has pressure above 0.001, passes two further
            // level checks and has a biome whose precipitation there is RAIN.
            if (!world.m_46805_(pos) || RealmPressureClient.strengthAt(candidate) <= 0.001F
                    || !world.m_45527_(pos) || !world.m_46859_(pos)
                    || world.m_204166_(pos).m_203334_()
                        .m_264600_(pos) != Biome.Precipitation.RAIN) {
                continue;
            }
            DROPS.add(new Drop(candidate));
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Also skipped during a shader pack's shadow pass, so the drops are not drawn into it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || world == null || world != Minecraft.m_91087_().f_91073_
                || DROPS.isEmpty() || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(FilamentVfx.TYPE);
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        for (Drop drop : DROPS) {
            Vec3 p = drop.previous.m_165921_(drop.position, partial);
            // Fades in over the first 8 ticks and out over the last 8 released ticks, capped at
            // 0.38; e.g. age 4 and released 20 give 0.5 × 0.5 × 0.38 = 0.095.
            float fade = (float) (Math.min(1.0, drop.age / 8.0)
                    * Math.min(1.0, (24 - drop.released) / 8.0) * 0.38);
            // Held drops are short dots, and falling drops stretch with speed; e.g. velocity −1
            // gives 0.13 + 0.18 = 0.31.
            double length = drop.held ? 0.045 : 0.13 + Math.abs(drop.velocity) * 0.18;
            FilamentVfx.ribbon(out, matrix, p, p.m_82520_(0.0, -length, 0.0), camera,
                drop.held ? 0.022 : 0.011,
                0.50F, 0.60F, 0.68F,
                fade, fade * 0.70F);
        }
        // Ends the batch for this render type here, so the drops are flushed within this stage.
        buffers.m_109912_(FilamentVfx.TYPE);
    }
}
