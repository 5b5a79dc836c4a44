// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderStateShard (not the real class).
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named pair of setup and teardown actions; the stand-in keeps them and runs them on request. */
public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    /**
     * These do nothing on setup or teardown; the real transparency shards set the blending state
     * and its function.
     */
    protected static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110137_ = new TransparencyStateShard("glint_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110138_ = new TransparencyStateShard("crumbling_transparency", () -> {}, () -> {});
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final ShaderStateShard f_173096_ = new ShaderStateShard();
    /**
     * Several of these share one GameRenderer getter, where the real class gives each shard its
     * own shader.
     */
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard(GameRenderer::m_234223_);
    protected static final ShaderStateShard f_173065_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173072_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173073_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final ShaderStateShard f_173095_ = new ShaderStateShard(GameRenderer::m_172811_);
    protected static final TextureStateShard f_110145_ = new TextureStateShard(new ResourceLocation("textures/atlas/blocks.png"), false, true);
    protected static final EmptyTextureStateShard f_110147_ = new EmptyTextureStateShard();
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    protected static final OverlayStateShard f_110155_ = new OverlayStateShard(false);
    protected static final CullStateShard f_110158_ = new CullStateShard(true);
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    /**
     * The depth function number is ignored, so no depth test is set, unlike the real shard.
     */
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard f_110112_ = new DepthTestStateShard("==", 514);
    protected static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);
    /**
     * Layering and output shards here do no polygon offset and bind no render target, unlike the
     * real ones.
     */
    protected static final LayeringStateShard f_110117_ = new LayeringStateShard("no_layering", () -> {}, () -> {});
    protected static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering", () -> {}, () -> {});
    protected static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> {}, () -> {});
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110124_ = new OutputStateShard("outline_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110125_ = new OutputStateShard("translucent_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110126_ = new OutputStateShard("particles_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110127_ = new OutputStateShard("weather_target", () -> {}, () -> {});
    protected static final OutputStateShard f_110129_ = new OutputStateShard("item_entity_target", () -> {}, () -> {});
    protected static final LineStateShard f_110130_ = new LineStateShard(Optional.empty());

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void m_110185_() {
        setupState.run();
    }

    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean f_110226_;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.f_110226_ = enabled;
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // Setup binds no shader here; the real shard sets the supplied shader as current.
            super("shader", () -> {}, () -> {});
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> {}, () -> {});
            this.shader = Optional.empty();
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("texture", () -> {}, () -> {});
        }

        protected Optional<ResourceLocation> m_142706_() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        protected final boolean f_110328_;
        protected final boolean f_110329_;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are stored but no texture is bound on setup, unlike the real shard.
            super(() -> {}, () -> {});
            this.texture = Optional.of(texture);
            this.f_110328_ = blur;
            this.f_110329_ = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> m_142706_() {
            return texture;
        }
    }

    public static class MultiTextureStateShard extends EmptyTextureStateShard {
        MultiTextureStateShard() {
            super(() -> {}, () -> {});
        }
    }

    /**
     * Lightmap, overlay and cull shards keep their flag but never act on it, whereas the real ones
     * turn that feature on or off.
     */
    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) {
            super("lightmap", () -> {}, () -> {}, enabled);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) {
            super("overlay", () -> {}, () -> {}, enabled);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) {
            super("cull", () -> {}, () -> {}, enabled);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;

        public DepthTestStateShard(String functionName, int depthFunc) {
            super("depth_test", () -> {}, () -> {});
            this.functionName = functionName;
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> {}, () -> {});
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        private final java.util.OptionalDouble width;

        public LineStateShard(java.util.OptionalDouble width) {
            // The width is kept but never applied, unlike the real shard, which sets the line
            // width.
            super("line_width", () -> {}, () -> {});
            this.width = width;
        }

        LineStateShard(Optional<Double> width) {
            this(width.map(java.util.OptionalDouble::of).orElse(java.util.OptionalDouble.empty()));
        }
    }
}
