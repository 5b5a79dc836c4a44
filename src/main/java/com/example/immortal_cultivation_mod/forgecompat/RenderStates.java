/*
 * Extending RenderStateShard gives access to its protected static shards, which this class
 * republishes as public constants under its own names. Each constant refers to the existing
 * superclass shard rather than building a new one.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import net.minecraft.client.renderer.RenderStateShard;

/** Named render state presets taken from RenderStateShard. */
public final class RenderStates extends RenderStateShard {
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
            RenderStateShard.f_173066_;

    private RenderStates() {
        // The superclass constructor needs a name plus setup and clear actions, so empty actions
        // are passed; making the constructor private stops other classes from creating instances.
        super("cultivation_render_states", () -> {}, () -> {});
    }

    /**
     * The output, cull, write-mask, depth-test, transparency, lightmap and overlay constants that
     * follow are plain aliases, so using one is the same as using the superclass field it names.
     */
    public static final OutputStateShard PARTICLES_TARGET = RenderStateShard.f_110126_;
    public static final OutputStateShard MAIN_TARGET = RenderStateShard.f_110123_;
    public static final OutputStateShard TRANSLUCENT_TARGET = RenderStateShard.f_110125_;
    public static final CullStateShard NO_CULL = RenderStateShard.f_110110_;
    public static final CullStateShard CULL = RenderStateShard.f_110158_;
    public static final WriteMaskStateShard COLOR_WRITE = RenderStateShard.f_110115_;
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = RenderStateShard.f_110114_;
    public static final WriteMaskStateShard DEPTH_WRITE = RenderStateShard.f_110116_;
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = RenderStateShard.f_110113_;
    public static final DepthTestStateShard NO_DEPTH_TEST = RenderStateShard.f_110111_;
    public static final DepthTestStateShard EQUAL_DEPTH_TEST = RenderStateShard.f_110112_;
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = RenderStateShard.f_110139_;
    public static final TransparencyStateShard ADDITIVE_TRANSPARENCY = RenderStateShard.f_110135_;
    public static final TransparencyStateShard NO_TRANSPARENCY = RenderStateShard.f_110134_;
    public static final LightmapStateShard LIGHTMAP = RenderStateShard.f_110152_;
    public static final LightmapStateShard NO_LIGHTMAP = RenderStateShard.f_110153_;
    public static final OverlayStateShard OVERLAY = RenderStateShard.f_110154_;
    public static final OverlayStateShard NO_OVERLAY = RenderStateShard.f_110155_;

    /**
     * Like the translucent shader at the top, this is a reference to an existing shard and is not
     * a new shader state.
     */
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER =
            RenderStateShard.f_234323_;
}
