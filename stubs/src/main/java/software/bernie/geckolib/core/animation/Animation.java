// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.Animation (not the real class).
package software.bernie.geckolib.core.animation;

/** A named animation clip: its length in ticks and how it ends. Keyframes are not kept (nothing is drawn). */
public record Animation(String name, double length, LoopType loopType) {
    /**
     * Enum here; GeckoLib's LoopType is an interface.
     */
    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }

    /** The pause stage of {@link RawAnimation#thenWait(int)}. */
    public static Animation generateWaitAnimation(double length) {
        return new Animation(RawAnimation.Stage.WAIT, length, LoopType.PLAY_ONCE);
    }
}
