// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.maps.MapItemSavedData (not the real class).
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int f_256718_;
    public final int f_256789_;
    public final byte f_77890_;
    final Map<String, MapDecoration> f_77894_ = new LinkedHashMap<>();

    private MapItemSavedData(int centerX, int centerZ, byte scale) {
        this.f_256718_ = centerX;
        this.f_256789_ = centerZ;
        this.f_77890_ = scale;
    }

    public static MapItemSavedData m_164780_(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = (int) Math.floor((x + 64.0D) / size) * size + size / 2 - 64;
        int cz = (int) Math.floor((z + 64.0D) / size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale);
    }

    /**
     * Reads only the centre and scale; Minecraft also loads the dimension, tracking flags,
     * colours, banners and frames.
     */
    public static MapItemSavedData m_164807_(CompoundTag tag) {
        MapItemSavedData data = new MapItemSavedData(tag.m_128451_("xCenter"), tag.m_128451_("zCenter"), tag.m_128445_("scale"));
        return data;
    }

    private void m_77937_(MapDecoration.Type type, LevelAccessor level, String id, double x, double z, double rotation, Component name) {
        int scale = 1 << this.f_77890_;
        float dx = (float) (x - this.f_256718_) / scale;
        float dz = (float) (z - this.f_256789_) / scale;
        // Off-map positions are only clamped to a byte here; Minecraft handles decorations beyond
        // the map edge specially.
        byte bx = (byte) Math.max(-128, Math.min(127, (int) (dx * 2.0F + 0.5F)));
        byte bz = (byte) Math.max(-128, Math.min(127, (int) (dz * 2.0F + 0.5F)));
        byte rot = (byte) ((int) ((rotation < 0 ? rotation - 8.0D : rotation + 8.0D) * 16.0D / 360.0D) & 15);
        this.f_77894_.put(id, new MapDecoration(type, bx, bz, rot, name));
        this.m_77762_();
    }

    public Iterable<MapDecoration> m_164811_() {
        return this.f_77894_.values();
    }

    /**
     * Writes only the centre and scale, unlike Minecraft.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("xCenter", this.f_256718_);
        tag.m_128405_("zCenter", this.f_256789_);
        tag.m_128344_("scale", this.f_77890_);
        return tag;
    }
}
