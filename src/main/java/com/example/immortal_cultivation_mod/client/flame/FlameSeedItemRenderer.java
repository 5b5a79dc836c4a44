/*
 * Draws flame seed items through a custom item renderer, handing the flame visuals to
 * FlameVfxRenderer. The item entry point checks that the stack holds a FlameSeedItem and renders
 * it at a fixed centre and scale with a looping animation time. The vessel renderer reuses
 * animationTime and renderContainedSeed, so both share the same clock and transform.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameSeedItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlameSeedItemRenderer extends BlockEntityWithoutLevelRenderer {
    public FlameSeedItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Any other item draws nothing.
        if (!(stack.m_41720_() instanceof FlameSeedItem seed)) return;
        renderSeed(seed.kind(), animationTime(), pose, buffers, 0.5D, 0.43D, 0.5D, 0.54F);
    }

    /**
     * Returns a value in 0 to just under 241 that loops every 240 ticks.
     */
    static float animationTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded, nanoTime divided by 50,000,000 counts twenty steps per second in
        // whole numbers only; 12,345,000,000 ns gives 246, then 6 after the modulo.
        return minecraft.f_91073_ == null
                ? System.nanoTime() / 50_000_000L % 240L
                : minecraft.f_91073_.m_46467_() % 240L + minecraft.m_91296_();
    }

    /** Renders a flame seed that is not held in a vessel. */
    static void renderSeed(FlameKind kind, float time, PoseStack pose,
            MultiBufferSource buffers, double x, double y, double z, float scale) {
        renderSeed(kind, time, pose, buffers, x, y, z, scale, false);
    }

    static void renderContainedSeed(FlameKind kind, float time, PoseStack pose,
            MultiBufferSource buffers, double x, double y, double z, float scale) {
        renderSeed(kind, time, pose, buffers, x, y, z, scale, true);
    }

    private static void renderSeed(FlameKind kind, float time, PoseStack pose,
            MultiBufferSource buffers, double x, double y, double z, float scale, boolean contained) {
        // The push here is matched by the pop at the end, so the caller's pose is left unchanged.
        pose.m_85836_(); pose.m_85837_(x, y, z); pose.m_85841_(scale, scale, scale);
        pose.m_252781_(Axis.f_252436_.m_252977_(25.0F));
        // The bob is applied after scaling, so its 0.35 factor is in the seed's scaled units.
        pose.m_252880_(0.0F, FlameVfxRenderer.bob(kind, time) * 0.35F, 0.0F);
        if (contained) FlameVfxRenderer.renderContainedItem(kind, time, pose, buffers);
        else FlameVfxRenderer.renderItem(kind, time, pose, buffers);
        pose.m_85849_();
    }
}
