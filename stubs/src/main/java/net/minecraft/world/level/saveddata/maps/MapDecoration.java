// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.maps.MapDecoration (not the real class).
package net.minecraft.world.level.saveddata.maps;

public class MapDecoration {
    private final MapDecoration.Type type;
    private final byte x;
    private final byte y;
    private final byte rot;

    /**
     * The name argument is dropped here, though Minecraft keeps it on the decoration.
     */
    public MapDecoration(MapDecoration.Type type, byte x, byte y, byte rot, net.minecraft.network.chat.Component name) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.rot = rot;
    }

    public MapDecoration.Type m_77803_() {
        return this.type;
    }

    public enum Type {
        PLAYER,
        FRAME,
        RED_MARKER,
        BLUE_MARKER,
        TARGET_X,
        TARGET_POINT,
        RED_X,
        MANSION,
        MONUMENT
    }
}
