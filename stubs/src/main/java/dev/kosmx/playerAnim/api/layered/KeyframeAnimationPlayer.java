// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer (not the real class).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

/** Plays a KeyframeAnimation: one tick per client tick, looping back for infinite ones. */
public class KeyframeAnimationPlayer implements IAnimation {
    /**
     * Only the tick counter and the running flag are kept; playerAnimator's player also
     * interpolates keyframes into per-body-part transforms each frame, which this stub cannot do
     * because its KeyframeAnimation holds no keyframes.
     */
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isRunning;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startingTick) {
        this.data = animation;
        this.currentTick = startingTick;
        this.isRunning = animation.isInfinite || startingTick < animation.stopTick;
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    @Override
    public void tick() {
        if (!isRunning) {
            return;
        }
        currentTick++;
        if (data.isInfinite && currentTick > data.endTick) {
            currentTick = data.returnToTick;
        }
        if (!data.isInfinite && currentTick >= data.stopTick) {
            isRunning = false;
        }
    }

    @Override
    public boolean isActive() {
        return isRunning;
    }

    public void stop() {
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getTick() {
        return currentTick;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode firstPersonMode) {
        this.firstPersonMode = firstPersonMode;
        return this;
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return firstPersonMode;
    }
}
