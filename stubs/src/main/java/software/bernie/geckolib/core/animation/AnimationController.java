// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimationController (not the real class).
package software.bernie.geckolib.core.animation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Runs one state handler per tick and plays the stages of the RawAnimation it picks: play-once stages
 * follow each other, loops restart, holds stay on their last frame. Triggered animations override the
 * handler until they end.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    protected final Deque<AnimationProcessor.QueuedAnimation> animationQueue = new ArrayDeque<>();
    /**
     * This stub looks up animations by name across every loaded animation file through
     * GeckoLibCache. GeckoLib's controller resolves each stage through the model of the animatable
     * being rendered, and has no setAnimationLookup.
     */
    protected Function<String, Animation> animationLookup = GeckoLibCache::getAnimation;
    protected double transitionLength;
    protected double animationSpeed = 1;
    protected RawAnimation currentRawAnimation;
    protected RawAnimation triggeredAnimation;
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;
    protected boolean needsAnimationReload;
    protected double tickOffset;
    protected double lastTick;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public AnimationController(T animatable, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this(animatable, "base_controller", transitionTickTime, animationHandler);
    }

    public AnimationController(T animatable, AnimationStateHandler<T> animationHandler) {
        this(animatable, "base_controller", 0, animationHandler);
    }

    public String getName() {
        return name;
    }

    public T getAnimatable() {
        return animatable;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
        return this;
    }

    /** Where animation names are looked up (default: every animation file loaded so far). */
    public AnimationController<T> setAnimationLookup(Function<String, Animation> lookup) {
        this.animationLookup = lookup;
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) {
            return false;
        }
        triggeredAnimation = anim;
        currentRawAnimation = anim;
        needsAnimationReload = true;
        animationState = State.RUNNING;
        return true;
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null && !hasAnimationFinished();
    }

    public RawAnimation getTriggeredAnimation() {
        return triggeredAnimation;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
            currentRawAnimation = rawAnimation;
            needsAnimationReload = true;
        }
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
        currentAnimation = null;
        currentRawAnimation = null;
        triggeredAnimation = null;
        animationQueue.clear();
    }

    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public State getAnimationState() {
        return animationState;
    }

    public boolean hasAnimationFinished() {
        return currentRawAnimation != null && animationState == State.STOPPED;
    }

    /** Ticks since the current stage started, scaled by the animation speed. */
    public double getAnimationTick() {
        return Math.max(0, (lastTick - tickOffset) * animationSpeed);
    }

    /** One step: asks the handler (unless a triggered animation runs) and advances the stages to {@code tick}. */
    public void process(AnimationState<T> state, double tick) {
        // This stub's process only tracks stage timing and state. GeckoLib's process also takes
        // the model, bones and snapshots, and writes keyframe values onto the bones, which
        // includes blending them over the transition length.
        lastTick = tick;
        state.withController(this);
        PlayState result = PlayState.CONTINUE;
        if (triggeredAnimation == null) {
            result = stateHandler.handle(state);
        }
        if (result == PlayState.STOP || currentRawAnimation == null) {
            animationState = State.STOPPED;
            currentAnimation = null;
            animationQueue.clear();
            return;
        }
        if (needsAnimationReload) {
            boolean blend = currentAnimation != null && transitionLength > 0;
            animationQueue.clear();
            for (RawAnimation.Stage stage : currentRawAnimation.getAnimationStages()) {
                animationQueue.add(queued(stage));
            }
            currentAnimation = animationQueue.poll();
            tickOffset = tick;
            animationState = blend ? State.TRANSITIONING : State.RUNNING;
            needsAnimationReload = false;
        }
        if (animationState == State.TRANSITIONING && tick - tickOffset >= transitionLength) {
            animationState = State.RUNNING;
            tickOffset = tick;
        }
        if (animationState != State.RUNNING || currentAnimation == null) {
            return;
        }
        if ((tick - tickOffset) * animationSpeed < currentAnimation.animation().length()) {
            return;
        }
        switch (currentAnimation.loopType()) {
            case LOOP -> tickOffset = tick;
            case HOLD_ON_LAST_FRAME -> {
            }
            default -> {
                AnimationProcessor.QueuedAnimation next = animationQueue.poll();
                if (next != null) {
                    currentAnimation = next;
                    tickOffset = tick;
                } else {
                    animationState = State.STOPPED;
                    currentAnimation = null;
                    triggeredAnimation = null;
                }
            }
        }
    }

    private AnimationProcessor.QueuedAnimation queued(RawAnimation.Stage stage) {
        if (RawAnimation.Stage.WAIT.equals(stage.animationName())) {
            return new AnimationProcessor.QueuedAnimation(Animation.generateWaitAnimation(stage.additionalTicks()),
                    Animation.LoopType.PLAY_ONCE);
        }
        Animation found = animationLookup.apply(stage.animationName());
        Animation.LoopType loop = stage.loopType();
        if (loop == Animation.LoopType.DEFAULT) {
            loop = found == null || found.loopType() == Animation.LoopType.DEFAULT ? Animation.LoopType.PLAY_ONCE : found.loopType();
        }
        // An animation missing from the loaded files has no frames: it ends (or repeats) at once.
        Animation animation = found != null ? found : new Animation(stage.animationName(), 0, loop);
        return new AnimationProcessor.QueuedAnimation(animation, loop);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }
}
