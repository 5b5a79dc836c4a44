package com.example.immortal_cultivation_mod.worldgen;

/** Added to mineshaft pieces by the mineshaft mixins: whether the piece belongs to an abandoned spirit mine. */
public interface AbandonedSpiritMinePiece {
    /**
     * The immortalCultivation$ prefix keeps this method apart from the mineshaft pieces' own
     * members.
     */
    boolean immortalCultivation$isAbandonedSpiritMine();
}
