/*
 * Draws the flame vessel item as a separately registered bottle model and, when a flame is stored
 * in the stack, a half-scale seed inside it. registerModel must add the bottle to model loading so
 * getModel can resolve it at render time. The glass is drawn first and the contained seed
 * afterwards through FlameSeedItemRenderer.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlameVesselItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation BOTTLE = new ResourceLocation("immortal_cultivation_mod", "item/flame_vessel_bottle");
    /**
     * Slightly smaller than the 0.54 a loose seed uses, so the seed fits inside the bottle.
     */
    private static final float CONTAINED_SEED_SCALE = 0.5F;

    public FlameVesselItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @SubscribeEvent public static void registerModel(ModelEvent.RegisterAdditional event) {
        event.register(BOTTLE);
    }

    @Override public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Stacks of any other item draw nothing.
        if (!(stack.m_41720_() instanceof FlameVesselItem)) return;
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel bottle = minecraft.m_91304_().getModel(BOTTLE);
        // The bottle's baked sprites live on the block atlas, so the render type is built over
        // that atlas.
        RenderType glass = RenderType.m_110458_(TextureAtlas.f_118259_);
        minecraft.m_91291_().m_115189_(bottle, stack, light, overlay, pose,
                buffers.m_6299_(glass));
        // With an immediate buffer source, the glass batch is ended now, so it is drawn before the
        // seed's geometry is added; other buffer sources leave batching to their owner.
        if (buffers instanceof MultiBufferSource.BufferSource immediate) {
            immediate.m_109912_(glass);
        }

        // A null kind means an empty vessel, and only the bottle is shown.
        FlameKind kind = FlameVesselItem.flame(stack);
        if (kind != null) {
            // Placed higher (0.58125) than a loose seed (0.43) so it sits within the bottle body.
            FlameSeedItemRenderer.renderContainedSeed(kind,
                    FlameSeedItemRenderer.animationTime(), pose,
                    buffers, 0.5D, 0.58125D, 0.5D, CONTAINED_SEED_SCALE);
        }
    }
}
