// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A render type keeps its name, format, mode and state; nothing is drawn. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static CompositeRenderType m_173209_(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, CompositeState state) {
        return m_173215_(name, format, mode, bufferSize, false, false, state);
    }

    private static RenderType cached(String name, VertexFormat format, VertexFormat.Mode mode) {
        // Every type built here gets buffer size 256, no crumbling or upload sorting and an empty
        // shard list, so its setup and teardown do nothing; the real factories give each type its
        // own buffer size, flags and render state.
        return CACHE.computeIfAbsent(name, n -> m_173215_(n, format, mode, 256, false, false,
                CompositeState.m_110628_().m_110691_(false)));
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return cached(kind + "[" + texture + "]", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110451_() {
        return cached("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110463_() {
        return cached("cutout", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110457_() {
        return cached("cutout_mipped", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110466_() {
        return cached("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110502_() {
        return cached("lightning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS);
    }

    public static RenderType m_110504_() {
        return cached("lines", DefaultVertexFormat.f_85816_, VertexFormat.Mode.LINES);
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return entity("entity_solid", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType m_110454_(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent" + (outline ? "_outline" : ""), texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return entity("eyes", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType m_234335_(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent_emissive" + (outline ? "_outline" : ""), texture);
    }

    public static RenderType m_110431_(ResourceLocation texture, float u, float v) {
        // Each distinct u and v pair makes and caches its own type, with u and v used only in the
        // name; the real factory builds a new, uncached type whose texturing is offset by u and v.
        return entity("energy_swirl_" + u + "_" + v, texture);
    }

    public static RenderType m_110476_(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture);
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return entity("text", texture);
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public int m_110507_() {
        return bufferSize;
    }

    public boolean m_110405_() {
        return sortOnUpload;
    }

    public boolean m_110406_() {
        return affectsCrumbling;
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::m_110185_),
                    () -> state.shards.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        public CompositeState m_173265_() {
            return state;
        }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> shards;
        final boolean outline;

        CompositeState(java.util.List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            /**
             * Only set slots are kept, in first-set order, and setting a slot again swaps its
             * shard in place; the real builder fills unset slots with defaults and always applies
             * shards in a fixed order.
             */
            private final Map<String, RenderStateShard> shards = new java.util.LinkedHashMap<>();

            CompositeStateBuilder() {
            }

            private CompositeStateBuilder with(String slot, RenderStateShard shard) {
                shards.put(slot, shard);
                return this;
            }

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard texture) {
                return with("texture", texture);
            }

            public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
                return with("shader", shader);
            }

            public CompositeStateBuilder m_110685_(TransparencyStateShard transparency) {
                return with("transparency", transparency);
            }

            public CompositeStateBuilder m_110663_(DepthTestStateShard depthTest) {
                return with("depth_test", depthTest);
            }

            public CompositeStateBuilder m_110661_(CullStateShard cull) {
                return with("cull", cull);
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) {
                return with("lightmap", lightmap);
            }

            public CompositeStateBuilder m_110677_(OverlayStateShard overlay) {
                return with("overlay", overlay);
            }

            public CompositeStateBuilder m_110669_(LayeringStateShard layering) {
                return with("layering", layering);
            }

            public CompositeStateBuilder m_110675_(OutputStateShard output) {
                return with("output", output);
            }

            public CompositeStateBuilder m_110683_(TexturingStateShard texturing) {
                return with("texturing", texturing);
            }

            public CompositeStateBuilder m_110687_(WriteMaskStateShard writeMask) {
                return with("write_mask", writeMask);
            }

            public CompositeStateBuilder m_110673_(LineStateShard line) {
                return with("line", line);
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(java.util.List.copyOf(shards.values()), outline);
            }
        }
    }
}
