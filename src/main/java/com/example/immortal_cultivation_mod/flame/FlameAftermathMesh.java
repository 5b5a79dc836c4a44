/*
 * Stores crater faces as 4x4 bit tiles, keyed by facing, plane coordinate and tile position within
 * the plane, and turns each tile's bits into merged rectangles on demand. add maps a face to its
 * tile and bit, creating the tile on first use and marking it dirty; remove clears a bit. quads
 * rebuilds only when a tile is dirty and otherwise returns the cached list. u and v pick the two
 * in-plane coordinates for the facing's axis, and position maps them back, so cell indexes and
 * block positions convert both ways.
 */
package com.example.immortal_cultivation_mod.flame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Sparse aftermath mesh of 4x4 face tiles. Occupancy is kept per direction, plane and tile, and meshing is
 *  incremental, so large craters stay compactly stored and greedy quad rebuilding never touches clean tiles. */
public final class FlameAftermathMesh {
    public static final int TILE_SIZE = 4, MAX_FACES = 262_144;
    private record Key(Direction face, int plane, int u, int v) {}
    public record Quad(int u, int v, int width, int height) {}

    public static final class Tile {
        private final Key key;
        private final BlockPos origin;
        /**
         * Bit u + v*4 is set when that cell holds a face; the 16 cells fit in the low 16 bits of
         * the int.
         */
        private int cells;
        /**
         * A tile starts dirty, so the first quads call builds a list; every bit change marks it
         * dirty again.
         */
        private boolean dirty = true;
        private List<Quad> quads = List.of();
        private Tile(Key key) {
            this.key = key;
            // The origin is the block at the tile's lowest u and v cell within its plane.
            origin = FlameAftermathMesh.position(key.face, key.plane, key.u * TILE_SIZE, key.v * TILE_SIZE);
        }
        public BlockPos origin() { return origin; }
        public Direction direction() { return key.face; }
        public boolean empty() { return cells == 0; }
        /**
         * floorMod keeps negative coordinates in 0..3; u = -1 lands in cell column 3 of tile -1.
         */
        public int index(BlockPos pos) { return Math.floorMod(u(key.face, pos), TILE_SIZE) + Math.floorMod(v(key.face, pos), TILE_SIZE) * TILE_SIZE; }
        public BlockPos position(int index) { return FlameAftermathMesh.position(key.face, key.plane, key.u * TILE_SIZE + index % TILE_SIZE, key.v * TILE_SIZE + index / TILE_SIZE); }
        public void remove(int index) { cells &= ~(1 << index); dirty = true; }

        public List<Quad> quads() {
            if (!dirty) return quads;
            ArrayList<Quad> result = new ArrayList<>();
            int remaining = cells;
            while (remaining != 0) {
                // Greedy merge: the lowest set bit starts a rectangle, which widens along u while
                // the next bit in the same row is set; 1 << index + width shifts by index+width.
                int index = Integer.numberOfTrailingZeros(remaining), u = index % TILE_SIZE, v = index / TILE_SIZE, width = 1, height = 1;
                while (u + width < TILE_SIZE && (remaining & 1 << index + width) != 0) width++;
                // row masks the width bits starting at u within one 4-bit row; the following loop
                // grows the rectangle in v only while the next row contains the whole mask.
                int row = ((1 << width) - 1) << u;
                while (v + height < TILE_SIZE && ((remaining >>> (v + height) * TILE_SIZE) & row) == row) height++;
                // Clearing the covered cells puts each set bit in exactly one quad; cells 0x33
                // (bits 0, 1, 4 and 5) give width 2, height 2 and a single Quad(0,0,2,2).
                for (int y = v; y < v + height; y++) remaining &= ~(row << y * TILE_SIZE);
                result.add(new Quad(u, v, width, height));
            }
            // The immutable copy is cached and returned until the tile changes again.
            quads = List.copyOf(result);
            dirty = false;
            return quads;
        }
    }

    private final Map<Key, Tile> tiles = new HashMap<>();
    /**
     * Counts the distinct face cells added; a duplicate add leaves it unchanged.
     */
    private int faces;

    public Tile add(FlameAftermathFaces.Face face) {
        Direction direction = face.direction();
        BlockPos pos = face.pos();
        // plane is the coordinate along the facing's axis; since Key also holds the direction,
        // opposite facings at the same coordinate land in different tiles.
        int plane = switch (direction.m_122434_()) { case X -> pos.m_123341_(); case Y -> pos.m_123342_(); case Z -> pos.m_123343_(); };
        // floorDiv groups coordinates into 4-wide tiles, so -1..-4 fall in tile -1.
        Key key = new Key(direction, plane, Math.floorDiv(u(direction, pos), TILE_SIZE), Math.floorDiv(v(direction, pos), TILE_SIZE));
        Tile tile = tiles.computeIfAbsent(key, Tile::new);
        int bit = 1 << tile.index(pos);
        // A face that is already present returns the same tile without marking it dirty.
        if ((tile.cells & bit) == 0) {
            tile.cells |= bit;
            tile.dirty = true;
            faces++;
        }
        return tile;
    }

    public int faceCount() { return faces; }
    /**
     * X-axis faces use z as u and y as v, Y-axis faces use x and z, and Z-axis faces use x and y;
     * position below inverts this mapping.
     */
    private static int u(Direction face, BlockPos pos) { return face.m_122434_() == Direction.Axis.X ? pos.m_123343_() : pos.m_123341_(); }
    private static int v(Direction face, BlockPos pos) { return face.m_122434_() == Direction.Axis.Y ? pos.m_123343_() : pos.m_123342_(); }
    private static BlockPos position(Direction face, int plane, int u, int v) {
        return switch (face.m_122434_()) { case X -> new BlockPos(plane, v, u); case Y -> new BlockPos(u, plane, v); case Z -> new BlockPos(u, v, plane); };
    }
}
