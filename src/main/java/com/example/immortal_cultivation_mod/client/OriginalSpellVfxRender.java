/*
 * Defines the render type for spell emitters and loads its shader. TYPE is built at class load
 * with a supplier that reads the shader field at draw time, so the shader can be assigned later,
 * when the RegisterShadersEvent handler runs on the mod bus. Quads use the soft circle texture,
 * additive blending, depth test LEQUAL and no culling.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class OriginalSpellVfxRender {
    private static ShaderInstance shader;

    static final RenderType TYPE = RenderType.m_173215_(
            "original_spell_emitters", DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS, 256 * 1024, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(new ResourceLocation(
                            "immortal_cultivation_mod", "textures/particle/legacy_soft_circle.png"), true, false))
                    .m_110685_(new RenderStateShard.TransparencyStateShard("spell_additive_glow", () -> {
                        // With these factors glow is added to the scene and never darkens it,
                        // while the target's alpha stays unchanged.
                        RenderSystem.enableBlend();
                        // SRC_ALPHA, ONE, ZERO, ONE
                        RenderSystem.blendFuncSeparate(770, 1, 0, 1);
                    }, () -> {
                        // Blending is restored to the default so later render types do not inherit
                        // additive mode.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    }))
                    .m_110671_(RenderStates.LIGHTMAP)
                    .m_110663_(RenderStates.LEQUAL_DEPTH_TEST)
                    .m_110661_(RenderStates.NO_CULL)
                    .m_110687_(RenderStates.COLOR_WRITE)
                    .m_110675_(FilamentVfx.WORLD_TARGET)
                    .m_110691_(false));

    private OriginalSpellVfxRender() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The callback stores the loaded shader; until it runs, the supplier in TYPE returns null.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation(
                "immortal_cultivation_mod", "original_spell_emitter"), DefaultVertexFormat.f_85819_),
                loaded -> shader = loaded);
        // The native effects reload alongside shader registration.
        NativeSpellVfx.reload();
    }
}
