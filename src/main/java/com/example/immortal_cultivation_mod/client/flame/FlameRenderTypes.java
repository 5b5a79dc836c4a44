/*
 * Builds and holds the render types, textures and shaders used to draw spirit flames on the
 * client. The static initializer fills two per-kind maps (texture and entity render type) from
 * every FlameKind value, while the shell and core energy types share one vanilla-shader pipeline
 * and differ only by the core flag. Entity types and the particle type look up their shader lazily
 * through shader(), so they work before registerShaders has stored the mod shader and switch to it
 * once it has. billboard writes the quad that these textured types expect.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlameRenderTypes {
    /**
     * Filled once in the static block with one entry per FlameKind; texture() and entity() read it
     * and never insert, so every non-null lookup hits.
     */
    private static final EnumMap<FlameKind, ResourceLocation> TEXTURES = new EnumMap<>(FlameKind.class);
    private static final EnumMap<FlameKind, RenderType> ENTITIES = new EnumMap<>(FlameKind.class);
    private static ShaderInstance shader;
    private static ShaderInstance heatHazeShader;

    /**
     * Initialised before the static block runs; neither energy type depends on the maps or shader
     * fields.
     */
    private static final RenderType ENERGY = createEnergyType("cultivation_flame_shell", false);
    private static final RenderType CORE = createEnergyType("cultivation_flame_core", true);

    static {
        for (FlameKind kind : FlameKind.values()) {
            String element = kind.name().toLowerCase(Locale.ROOT);
            // Kinds whose special() is true get their own seed texture named after the lowercased
            // constant; all others share the single spirit flame texture.
            ResourceLocation texture = new ResourceLocation("immortal_cultivation_mod", kind.special()
                    ? "textures/entity/flame_seed_" + element + ".png" : "textures/entity/spirit_flame.png");
            // Each kind also gets its own render type, because the texture is part of the
            // composite state; MORTAL becomes "cultivation_spirit_flame_mortal".
            TEXTURES.put(kind, texture); ENTITIES.put(kind, createEntityType(element, texture));
        }
    }

    private static RenderType createEntityType(String element, ResourceLocation texture) {
        // The method reference passes a supplier, so the shader is picked at draw time rather than
        // when this type is built.
        return RenderType.m_173215_("cultivation_spirit_flame_" + element, DefaultVertexFormat.f_85819_,
                VertexFormat.Mode.QUADS, 2048, false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(FlameRenderTypes::shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                        .m_110663_(RenderStates.LEQUAL_DEPTH_TEST).m_110661_(RenderStates.NO_CULL)
                        .m_110687_(RenderStates.COLOR_WRITE).m_110691_(false));
    }

    /**
     * The core flag inverts the sort-on-upload argument and swaps the write-mask state; the shell
     * is sorted and uses the colour-only mask, while the core is unsorted and uses the
     * colour-and-depth mask.
     */
    private static RenderType createEnergyType(String name, boolean core) {
        return RenderType.m_173215_(name, DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false,
                !core, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                        .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                        .m_110663_(RenderStates.LEQUAL_DEPTH_TEST).m_110661_(RenderStates.NO_CULL)
                        .m_110687_(core ? RenderStates.COLOR_DEPTH_WRITE : RenderStates.COLOR_WRITE)
                        .m_110691_(false));
    }

    public static RenderType energy() { return ENERGY; }
    public static RenderType core() { return CORE; }
    /**
     * Null until registerShaders has run its callback; callers must handle that.
     */
    public static ShaderInstance heatHazeShader() { return heatHazeShader; }

    public static final ParticleRenderType PARTICLE = new ParticleRenderType() {
        // Sets up GL state for a particle batch: mod shader, an atlas texture on unit 0, standard
        // blending, and depth writes off so overlapping flame particles do not hide each other.
        @Override public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
            RenderSystem.setShader(FlameRenderTypes::shader);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(false);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        }
        @Override public void m_6294_(Tesselator tesselator) {
            // The batch is drawn first and only then are depth writes and blending restored, so
            // the whole batch renders with the state set in the begin method.
            tesselator.m_85914_(); RenderSystem.depthMask(true); RenderSystem.disableBlend();
        }
        @Override public String toString() { return "CULTIVATION_VESSEL_FLAME"; }
    };

    /**
     * A null kind falls back to MORTAL, so callers always get a texture.
     */
    public static ResourceLocation texture(FlameKind kind) { return TEXTURES.get(kind == null ? FlameKind.MORTAL : kind); }
    public static RenderType entity(FlameKind kind) { return ENTITIES.get(kind == null ? FlameKind.MORTAL : kind); }
    private FlameRenderTypes() { }
    /**
     * Falls back to a vanilla GameRenderer shader while the mod shader is still null.
     */
    private static ShaderInstance shader() { return shader != null ? shader : GameRenderer.m_172820_(); }

    /**
     * Each ShaderInstance is built from the event's resource provider, and the callback stores it
     * in the static field; a missing or unreadable shader resource surfaces as IOException.
     */
    @SubscribeEvent public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("immortal_cultivation_mod", "vessel_flame"),
                DefaultVertexFormat.f_85819_), instance -> shader = instance);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("immortal_cultivation_mod", "flame_heat_haze"),
                DefaultVertexFormat.f_85819_), instance -> heatHazeShader = instance);
    }

    /**
     * Emits one square centred on the pose origin in its XY plane, white so texture colours pass
     * through, with the given alpha on all four corners; size 0.42 gives corners at plus or minus
     * 0.21.
     */
    public static void billboard(VertexConsumer buffer, Matrix4f pose, float size, float alpha) {
        float half = size * 0.5F;
        // The V coordinate is 1 at the bottom edge and 0 at the top, so the texture appears
        // upright; corners go counter-clockwise from bottom-left.
        VertexCompat.vertex(buffer, pose, -half, -half, 0).m_7421_(0, 1).m_85950_(1, 1, 1, alpha).m_5752_();
        VertexCompat.vertex(buffer, pose, half, -half, 0).m_7421_(1, 1).m_85950_(1, 1, 1, alpha).m_5752_();
        VertexCompat.vertex(buffer, pose, half, half, 0).m_7421_(1, 0).m_85950_(1, 1, 1, alpha).m_5752_();
        VertexCompat.vertex(buffer, pose, -half, half, 0).m_7421_(0, 0).m_85950_(1, 1, 1, alpha).m_5752_();
    }
}
