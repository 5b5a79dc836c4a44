// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.Sheets (not the real class).
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;

public class Sheets {
    public static final ResourceLocation f_110739_ = new ResourceLocation("textures/atlas/chest.png");
    public static final Material f_110743_ = chest("normal");
    public static final Material f_110744_ = chest("normal_left");
    public static final Material f_110745_ = chest("normal_right");
    public static final Material f_110746_ = chest("trapped_left");
    public static final Material f_110747_ = chest("trapped_right");
    public static final Material f_110748_ = chest("christmas");
    public static final Material f_110752_ = chest("ender_left");
    public static final Material f_110753_ = chest("ender_right");

    private static Material chest(String name) {
        return new Material(f_110739_, new ResourceLocation("entity/chest/" + name));
    }

    public static RenderType m_110789_() {
        return RenderType.m_110458_(f_110739_);
    }
}
