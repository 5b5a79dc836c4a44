// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor (not the real class).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor f_283915_ = new MapColor(1, 0x7FB238);
    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
