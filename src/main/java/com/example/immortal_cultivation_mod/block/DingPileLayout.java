package com.example.immortal_cultivation_mod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lays the pieces of a ding's contents into its basin. Coordinates are relative to the block
 * centre on x and z and to the block floor on y; every length grows with the ding's scale. Each
 * piece drops at a seeded spot on the basin floor and comes to rest on the highest piece already
 * lying under it.
 */
public final class DingPileLayout {
    /** A basin in blocks at scale 1: wall outer radius, body bottom, inner floor top, rim top. */
    public record Basin(double outerRadius, double wall, double bodyBottom, double floorHeight, double rimHeight) {
        double innerRadius() {
            return outerRadius - wall;
        }
    }

    /**
     * In blocks; iron's outer radius 6/16 is 0.375.
     */
    static final Basin IRON = new Basin(6.0D / 16.0D, 1.0D / 16.0D, 3.0D / 16.0D, 4.0D / 16.0D, 12.0D / 16.0D);
    static final Basin BRONZE = new Basin(9.0D / 16.0D, 1.5D / 16.0D, 6.0D / 16.0D, 7.5D / 16.0D, 20.0D / 16.0D);
    static final Basin SANYANG = new Basin(11.5D / 16.0D, 2.0D / 16.0D, 10.0D / 16.0D, 12.0D / 16.0D, 28.3D / 16.0D);
    private static final int CANDIDATES = 4;

    private final DingBasinVolume volume;
    private final double radius;
    private final double floor;
    private final List<AABB> placed = new ArrayList<>();

    private DingPileLayout(Basin basin, int scale) {
        // Scales below 1 are treated as 1.
        int size = Math.max(1, scale);
        this.radius = basin.innerRadius() * size;
        this.floor = basin.floorHeight() * size;
        this.volume = new DingBasinVolume(radius, radius, floor, basin.rimHeight() * size);
    }

    public static Basin basin(String modelName) {
        return switch (modelName) {
            case "chi_jin_sanyang_ding" -> SANYANG;
            case "qingtong_yinhuo_ding" -> BRONZE;
            // Any other model name uses the iron basin.
            default -> IRON;
        };
    }

    public static DingPileLayout forModel(String modelName, int scale) {
        return new DingPileLayout(basin(modelName), scale);
    }

    /** How many pieces a stack shows: one item alone, up to four for a large stack. */
    public static int visibleCopies(int count) {
        // 1 shows 1, 2 to 8 show 2, 9 to 32 show 3, and 33 or more show 4.
        if (count <= 1) return 1;
        if (count <= 8) return 2;
        if (count <= 32) return 3;
        return 4;
    }

    public DingBasinVolume volume() {
        return volume;
    }

    /** The box holding every placed piece, or the basin floor when nothing was placed. */
    public AABB bounds() {
        if (placed.isEmpty()) {
            return new AABB(-radius, floor, -radius, radius, floor, radius);
        }
        AABB bounds = placed.get(0);
        for (AABB box : placed) {
            bounds = bounds.m_82367_(box);
        }
        return bounds;
    }

    /**
     * Returns the offset that moves the piece's box onto its resting place. Several seeded spots
     * are tried and the lowest resting place wins, so the pile fills the basin before it grows.
     */
    public Vec3 place(AABB shape, long seed) {
        // The same seed gives the same spot, so rebuilding the layout in the same order repeats
        // the pile.
        RandomSource random = RandomSource.m_216335_(seed);
        double halfX = (shape.f_82291_ - shape.f_82288_) / 2.0D;
        double halfZ = (shape.f_82293_ - shape.f_82290_) / 2.0D;
        // The basin's sixteen walls touch its circle only at their corners, so the usable disc is
        // the apothem less the piece's half diagonal.
        double usable = Math.max(0.0D, radius * Math.cos(Math.PI / 16.0D) - Math.hypot(halfX, halfZ));
        Vec3 best = null;
        double bestY = Double.POSITIVE_INFINITY;
        // CANDIDATES must stay at least 1, or best stays null below.
        for (int attempt = 0; attempt < CANDIDATES; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            // The square root spreads spots evenly over the disc's area, not crowded toward the
            // centre.
            double distance = Math.sqrt(random.m_188500_()) * usable;
            double x = Math.cos(angle) * distance;
            double z = Math.sin(angle) * distance;
            double restY = restingHeight(x - halfX, z - halfZ, x + halfX, z + halfZ);
            // Strictly lower wins, so on a tie the earlier candidate stays.
            if (restY < bestY) {
                bestY = restY;
                best = new Vec3(x, restY, z);
            }
        }
        Vec3 centre = shape.m_82399_();
        // Moves the box's centre to the chosen x and z and its bottom to the resting height.
        Vec3 offset = new Vec3(best.f_82479_ - centre.f_82479_, best.f_82480_ - shape.f_82289_, best.f_82481_ - centre.f_82481_);
        placed.add(shape.m_82383_(offset));
        return offset;
    }

    private double restingHeight(double minX, double minZ, double maxX, double maxZ) {
        double height = floor;
        for (AABB box : placed) {
            // Boxes that only touch at an edge do not count; gaps under the top of the highest
            // overlapping box are ignored.
            if (box.f_82288_ < maxX && box.f_82291_ > minX && box.f_82290_ < maxZ && box.f_82293_ > minZ) {
                height = Math.max(height, box.f_82292_);
            }
        }
        return height;
    }
}
