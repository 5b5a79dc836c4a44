/*
 * Keeps two client-side stores of black-flame visuals and draws them: scorch overlays keyed by
 * packed block position, and death effects keyed by entity id. Network handlers feed them through
 * acceptBlockVisuals and beginDeath, and the end-of-tick listener expires old entries. The
 * AFTER_PARTICLES render stage draws tinted cube shells over scorched blocks. The GeckoLib
 * pre-render listener shrinks dying entities using deathAppearance. Both maps are static and
 * shared by all these paths, and they are emptied whenever no level is loaded. register must run
 * before any of the listeners fire.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.renderer.BlackFlameDeathRenderer;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.BlackFlamePayloads;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

public final class BlackFlameClient
{
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("textures/misc/white.png");
    /**
     * Built once from a plain white texture, so the scorch colour comes entirely from the
     * per-vertex colour.
     */
    private static final RenderType SCORCH_RENDER_TYPE = RenderType.m_110473_(WHITE_TEXTURE);
    /**
     * Timestamp units a partly scorched entry survives after its last update; fully scorched
     * entries (progress 1) expire after 8 instead.
     */
    private static final int BLOCK_VISUAL_LIFETIME = 30;
    /**
     * Size cap checked after each batch. Stale entries go first, then as many as needed in HashMap
     * iteration order, which is not tied to age.
     */
    private static final int MAX_BLOCK_VISUALS = 768;
    /**
     * Keys are the packed long from the payload, unpacked with BlockPos.m_122022_ when rendering;
     * re-sending a position replaces its entry and refreshes its timestamp.
     */
    private static final Map<Long, ScorchVisual> SCORCHED_BLOCKS = new HashMap<>();
    private static final Map<Integer, DeathVisual> DEATHS = new HashMap<>();

    private BlackFlameClient()
    {
    }

    public static void register()
    {
        MinecraftForge.EVENT_BUS.addListener(BlackFlameClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(BlackFlameClient::onRenderLevel);
        MinecraftForge.EVENT_BUS.addListener(BlackFlameClient::onGeoEntityPre);
        MinecraftForge.EVENT_BUS.addListener(BlackFlameDeathRenderer::onGeoEntityPost);
    }

    /**
     * Drops the batch when no level is loaded, because there is no clock to stamp it with.
     */
    public static void acceptBlockVisuals(List<BlackFlamePayloads.BlockVisual> visuals)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null)
        {
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        for (BlackFlamePayloads.BlockVisual visual : visuals)
        {
            float progress = Mth.m_14036_(visual.progress(), 0.0F, 1.0F);
            SCORCHED_BLOCKS.put(visual.position(), new ScorchVisual(progress, now));
        }

        // Example: 800 entries with 20 older than 10 units leaves 780, so excess is 12 and the
        // first 12 the iterator yields are removed.
        if (SCORCHED_BLOCKS.size() > MAX_BLOCK_VISUALS)
        {
            SCORCHED_BLOCKS.entrySet().removeIf(entry -> now - entry.getValue().updatedAt > 10L);
            int excess = SCORCHED_BLOCKS.size() - MAX_BLOCK_VISUALS;
            Iterator<Long> iterator = SCORCHED_BLOCKS.keySet().iterator();
            while (excess-- > 0 && iterator.hasNext())
            {
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Calling again for the same id restarts the effect; the duration is raised to at least 1 so
     * the collapse divisor and the expiry window stay positive.
     */
    public static void beginDeath(int entityId, int durationTicks)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null)
        {
            return;
        }
        DEATHS.put(entityId, new DeathVisual(minecraft.f_91073_.m_46467_(), Math.max(1, durationTicks)));
    }

    /**
     * Returns null when there is no level, no entity, no recorded death, or the age falls outside
     * 0 to durationTicks + 4; adding partialTick lets the effect change between ticks.
     */
    public static DeathAppearance deathAppearance(Entity entity, float partialTick)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || entity == null)
        {
            return null;
        }

        DeathVisual visual = DEATHS.get(entity.m_19879_());
        if (visual == null)
        {
            return null;
        }

        float age = minecraft.f_91073_.m_46467_() + partialTick - visual.startedAt;
        if (age < 0.0F || age > visual.durationTicks + 4.0F)
        {
            return null;
        }

        // Collapse stays 0 until age 6 and reaches 1 when age equals durationTicks; squaring it
        // makes shrinking start slowly, e.g. collapse 0.5 gives eased 0.25.
        float collapse = Mth.m_14036_((age - 6.0F) / Math.max(1.0F, visual.durationTicks - 6.0F), 0.0F, 1.0F);
        float eased = collapse * collapse;
        float scale = Mth.m_14179_(eased, 1.0F, 0.08F);

        // Colour runs in phases: fully transparent for 2 units, then grey, then dark purple, then
        // near black. Alpha is packed into the top byte; e.g. age 3 gives alpha round(228) = 228,
        // so argb = 0xE46B696E.
        int argb;
        if (age < 2.0F)
        {
            argb = 0x00000000;
        }
        else if (age < 4.0F)
        {
            int alpha = Mth.m_14045_(Math.round(220.0F + (age - 2.0F) * 8.0F), 220, 236);
            argb = (alpha << 24) | 0x6B696E;
        }
        else if (age < 6.0F)
        {
            int alpha = Mth.m_14045_(Math.round(232.0F + (age - 4.0F) * 7.0F), 232, 246);
            argb = (alpha << 24) | 0x100A16;
        }
        else
        {
            int alpha = Mth.m_14045_(Math.round(210.0F + collapse * 38.0F), 210, 248);
            argb = (alpha << 24) | 0x09040F;
        }

        return new DeathAppearance(age, scale, argb);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Runs only in the END phase, so pruning happens once per tick.
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null)
        {
            // Clearing with no level keeps visuals from one world from showing up in the next.
            SCORCHED_BLOCKS.clear();
            DEATHS.clear();
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        SCORCHED_BLOCKS.entrySet().removeIf(entry -> now - entry.getValue().updatedAt > (entry.getValue().progress >= 1.0F ? 8 : BLOCK_VISUAL_LIFETIME));
        // Deaths stay one unit longer than deathAppearance's +4 window, so an entry is never
        // removed while it can still produce an appearance.
        DEATHS.entrySet().removeIf(entry -> now - entry.getValue().startedAt > entry.getValue().durationTicks + 5L);
    }

    private static void onRenderLevel(RenderLevelStageEvent event)
    {
        // Skips other stages, empty state and shader shadow passes, so the shells are drawn once
        // per frame in the main pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || SCORCHED_BLOCKS.isEmpty()
                || ShaderPackCompatibility.isRenderingShadowPass())
        {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null)
        {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer vertices = buffers.m_6299_(SCORCH_RENDER_TYPE);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        for (Map.Entry<Long, ScorchVisual> entry : SCORCHED_BLOCKS.entrySet())
        {
            BlockPos block = BlockPos.m_122022_(entry.getKey());
            double distanceSquared = block.m_203198_(cameraPosition.f_82479_, cameraPosition.f_82480_, cameraPosition.f_82481_);
            // 16384 is 128 squared, so blocks more than 128 blocks from the camera are skipped.
            if (distanceSquared > 16384.0)
            {
                continue;
            }

            ScorchVisual visual = entry.getValue();
            if (minecraft.f_91073_.m_8055_(block).m_60795_())
            {
                continue;
            }

            // A face is drawn only when the neighbour on that side fails m_60815_; a block with
            // all six neighbours passing draws nothing.
            boolean north = !minecraft.f_91073_.m_8055_(block.m_122012_()).m_60815_();
            boolean south = !minecraft.f_91073_.m_8055_(block.m_122019_()).m_60815_();
            boolean west = !minecraft.f_91073_.m_8055_(block.m_122024_()).m_60815_();
            boolean east = !minecraft.f_91073_.m_8055_(block.m_122029_()).m_60815_();
            boolean up = !minecraft.f_91073_.m_8055_(block.m_7494_()).m_60815_();
            boolean down = !minecraft.f_91073_.m_8055_(block.m_7495_()).m_60815_();
            if (!north && !south && !west && !east && !up && !down)
            {
                continue;
            }

            float progress = visual.progress;
            // Alpha rises linearly from 0.10 at progress 0 to 0.80 at progress 1. Green falls
            // below red as progress grows, and blue is capped at 0.18; at progress 1 blue is about
            // 0.054.
            float alpha = 0.10F + progress * 0.70F;
            float gray = Mth.m_14179_(progress, 0.62F, 0.018F);
            float red = gray;
            float green = gray * (1.0F - progress * 0.44F);
            float blue = Math.min(0.18F, gray * 1.06F + progress * 0.035F);
            // Coordinates are relative to the camera, and the cube starts 0.002 outside the block
            // and spans 1.004, so the shell sits just outside each face rather than in the block's
            // own surface.
            float minX = (float) (block.m_123341_() - cameraPosition.f_82479_) - 0.002F;
            float minY = (float) (block.m_123342_() - cameraPosition.f_82480_) - 0.002F;
            float minZ = (float) (block.m_123343_() - cameraPosition.f_82481_) - 0.002F;

            renderCube(vertices, matrix, minX, minY, minZ, 1.004F, red, green, blue, alpha, north, south, west, east, up, down);
        }

        // Ends the batch for this render type so the shells are drawn within this stage.
        buffers.m_109912_(SCORCH_RENDER_TYPE);
    }

    private static void onGeoEntityPre(GeoRenderEvent.Entity.Pre event)
    {
        DeathAppearance appearance = deathAppearance(event.getEntity(), event.getPartialTick());
        // Leaves the pose untouched when there is no effect or the scale is effectively 1;
        // otherwise it applies a uniform scale before the model is drawn.
        if (appearance == null || appearance.scale >= 0.999F)
        {
            return;
        }
        event.getPoseStack().m_85841_(appearance.scale, appearance.scale, appearance.scale);
    }

    /**
     * Emits one quad for each flagged side of an axis-aligned cube from (x, y, z) to (x + size, y
     * + size, z + size), each with its outward normal.
     */
    private static void renderCube(VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, float size,
            float red, float green, float blue, float alpha,
            boolean north, boolean south, boolean west, boolean east, boolean up, boolean down)
    {
        float x2 = x + size;
        float y2 = y + size;
        float z2 = z + size;

        if (north)
        {
            face(vertices, matrix, x, y, z, x2, y, z, x2, y2, z, x, y2, z, red, green, blue, alpha, 0.0F, 0.0F, -1.0F);
        }
        if (south)
        {
            face(vertices, matrix, x2, y, z2, x, y, z2, x, y2, z2, x2, y2, z2, red, green, blue, alpha, 0.0F, 0.0F, 1.0F);
        }
        if (west)
        {
            face(vertices, matrix, x, y, z2, x, y, z, x, y2, z, x, y2, z2, red, green, blue, alpha, -1.0F, 0.0F, 0.0F);
        }
        if (east)
        {
            face(vertices, matrix, x2, y, z, x2, y, z2, x2, y2, z2, x2, y2, z, red, green, blue, alpha, 1.0F, 0.0F, 0.0F);
        }
        if (up)
        {
            face(vertices, matrix, x, y2, z, x2, y2, z, x2, y2, z2, x, y2, z2, red, green, blue, alpha, 0.0F, 1.0F, 0.0F);
        }
        if (down)
        {
            face(vertices, matrix, x, y, z2, x2, y, z2, x2, y, z, x, y, z, red, green, blue, alpha, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Writes the four corners in the order given, mapping them to UV corners (0,0), (1,0), (1,1),
     * (0,1) across the texture.
     */
    private static void face(VertexConsumer vertices, Matrix4f matrix,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float red, float green, float blue, float alpha,
            float normalX, float normalY, float normalZ)
    {
        vertex(vertices, matrix, ax, ay, az, 0.0F, 0.0F, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(vertices, matrix, bx, by, bz, 1.0F, 0.0F, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(vertices, matrix, cx, cy, cz, 1.0F, 1.0F, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(vertices, matrix, dx, dy, dz, 0.0F, 1.0F, red, green, blue, alpha, normalX, normalY, normalZ);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, float u, float v,
            float red, float green, float blue, float alpha, float normalX, float normalY, float normalZ)
    {
        // 15728880 is full-bright packed light
        VertexCompat.normal(VertexCompat.vertex(vertices, matrix, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880), normalX, normalY, normalZ).m_5752_();
    }

    /**
     * progress is already bounded to 0..1 by acceptBlockVisuals; updatedAt is the "now" value of
     * the last batch that touched the position.
     */
    private record ScorchVisual(float progress, long updatedAt)
    {
    }

    private record DeathVisual(long startedAt, int durationTicks)
    {
    }

    /**
     * Result of deathAppearance: the elapsed age, the uniform model scale and the packed ARGB tint
     * for the current frame.
     */
    public record DeathAppearance(float age, float scale, int argb)
    {
    }
}
