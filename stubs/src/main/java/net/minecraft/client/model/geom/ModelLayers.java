// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayers (not the real class).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds nine of the game's layer locations, built the same way; the game's class declares many
 * more.
 */
public class ModelLayers {
    public static final ModelLayerLocation f_171133_ = main("double_chest_left");
    public static final ModelLayerLocation f_171134_ = main("double_chest_right");
    public static final ModelLayerLocation f_171162_ = main("player");
    public static final ModelLayerLocation f_171164_ = inner("player");
    public static final ModelLayerLocation f_171165_ = outer("player");
    public static final ModelLayerLocation f_171166_ = main("player_slim");
    public static final ModelLayerLocation f_171167_ = inner("player_slim");
    public static final ModelLayerLocation f_171168_ = outer("player_slim");
    public static final ModelLayerLocation f_171223_ = main("zombie");

    private static ModelLayerLocation main(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main");
    }

    private static ModelLayerLocation inner(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "inner_armor");
    }

    private static ModelLayerLocation outer(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "outer_armor");
    }
}
