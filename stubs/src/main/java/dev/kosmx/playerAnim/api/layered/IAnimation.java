// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.IAnimation (not the real class).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;

/** Something played on a player's body, advanced once per client tick. */
public interface IAnimation {
    /** Called every client tick while attached. */
    default void tick() {
    }

    /** Whether the animation still plays. */
    boolean isActive();

    /** Called each frame before the pose is read; nothing is posed here. */
    default void setupAnim(float tickDelta) {
    }

    default FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.NONE;
    }

    default FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return new FirstPersonConfiguration();
    }
}
