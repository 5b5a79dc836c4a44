// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.data.KeyframeAnimation (not the real class).
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A player animation's timing, in ticks: it plays from beginTick, ends its motion at endTick and stops at
 * stopTick; an infinite one jumps back to returnToTick when it reaches endTick. Body keyframes are not
 * kept (nothing is drawn).
 */
public final class KeyframeAnimation {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    public final Map<String, Object> extraData = new HashMap<>();

    public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick) {
        this.beginTick = beginTick;
        this.endTick = Math.max(beginTick, endTick);
        this.stopTick = Math.max(this.endTick, stopTick);
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
    }

    public int getLength() {
        return stopTick;
    }

    @Override
    public String toString() {
        return "KeyframeAnimation{" + extraData.getOrDefault("name", "") + ", end " + endTick + ", stop " + stopTick
                + (isInfinite ? ", loops to " + returnToTick : "") + "}";
    }
}
