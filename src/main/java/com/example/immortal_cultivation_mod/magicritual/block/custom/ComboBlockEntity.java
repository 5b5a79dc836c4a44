package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marker entity of an old combo block. A blank center nearby finds it and, when the circles of
 * the combo's pattern lie around it, takes the combo over as its own type.
 */
public class ComboBlockEntity extends BlockEntity {
    /** Circle offsets from the combo block, the same layouts as the fog, inverted and forcefield rituals. */
    private static final PatternEntry[] FOG = {
            new PatternEntry(2, 0, CircleType.DEFENSE), new PatternEntry(0, 2, CircleType.DEFENSE),
            new PatternEntry(-2, 0, CircleType.DEFENSE), new PatternEntry(0, -2, CircleType.DEFENSE)
    };
    /**
     * Same cross layout as FOG, but with attack circles.
     */
    private static final PatternEntry[] INVERTED = {
            new PatternEntry(2, 0, CircleType.ATTACK), new PatternEntry(0, 2, CircleType.ATTACK),
            new PatternEntry(-2, 0, CircleType.ATTACK), new PatternEntry(0, -2, CircleType.ATTACK)
    };
    /**
     * Diagonal corners two blocks out, unlike the straight cross of the other two.
     */
    private static final PatternEntry[] FORCEFIELD = {
            new PatternEntry(2, 2, CircleType.DEFENSE), new PatternEntry(-2, 2, CircleType.DEFENSE),
            new PatternEntry(-2, -2, CircleType.DEFENSE), new PatternEntry(2, -2, CircleType.DEFENSE)
    };

    public ComboBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMBO_BE.get(), pos, state);
    }

    public static PatternEntry[] getPattern(ComboType type) {
        // The switch must cover every ComboType, so adding a constant will not compile until it
        // gets a pattern.
        PatternEntry[] pattern = switch (type) {
            case FOG -> FOG;
            case INVERTED -> INVERTED;
            case FORCEFIELD -> FORCEFIELD;
        };
        // Cloned so callers cannot change the shared array. The entries are records and are not
        // copied.
        return pattern.clone();
    }

    /**
     * Horizontal x and z offsets from the combo block, with the circle type expected there.
     */
    public record PatternEntry(int dx, int dz, CircleType type) {
    }
}
