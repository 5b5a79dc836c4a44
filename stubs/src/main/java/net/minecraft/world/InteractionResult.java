// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionResult (not the real class).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS,
    FAIL;

    /** consumesAction */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
    }

    /** shouldSwing */
    public boolean m_19080_() {
        return this == SUCCESS;
    }

    /** sidedSuccess: the client swings, the server consumes. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
