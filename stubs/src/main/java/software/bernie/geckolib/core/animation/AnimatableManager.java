// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimatableManager (not the real class).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.DataTicket;

/** The controllers of one animatable instance, and the clock that drives them. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();
    private double tick;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        Map<String, AnimationController<T>> map = new LinkedHashMap<>();
        for (AnimationController<? extends GeoAnimatable> controller : registrar.controllers()) {
            map.put(controller.getName(), (AnimationController<T>) controller);
        }
        this.animationControllers = map;
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public void addController(AnimationController<T> controller) {
        animationControllers.put(controller.getName(), controller);
    }

    public void removeController(String name) {
        animationControllers.remove(name);
    }

    public void tryTriggerAnimation(String animName) {
        for (AnimationController<?> controller : animationControllers.values()) {
            if (controller.tryTriggerAnimation(animName)) {
                return;
            }
        }
    }

    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<?> controller = animationControllers.get(controllerName);
        if (controller != null) {
            controller.tryTriggerAnimation(animName);
        }
    }

    public void stopTriggeredAnimation(String controllerName) {
        AnimationController<?> controller = animationControllers.get(controllerName);
        if (controller != null) {
            controller.stopTriggeredAnimation();
        }
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> dataTicket) {
        return (D) extraData.get(dataTicket);
    }

    public <D> void setData(DataTicket<D> dataTicket, D data) {
        extraData.put(dataTicket, data);
    }

    /** Ticks this manager has been run. */
    public double getTick() {
        return tick;
    }

    /**
     * Runs every controller once; the client calls this each time the animatable ticks. The manager's
     * data (item stack, entity, ...) is handed to each state handler.
     */
    @SuppressWarnings("unchecked")
    public void tickAnimations(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        // This stub's clock counts calls to tickAnimations, one per call. In GeckoLib the time
        // comes from the animatable's getTick plus the partial tick, and controllers run from the
        // model's animation handling rather than from a manager tick.
        tick++;
        for (AnimationController<T> controller : animationControllers.values()) {
            AnimationState<T> state = new AnimationState<>(animatable, limbSwing, limbSwingAmount, partialTick, isMoving);
            for (Map.Entry<DataTicket<?>, Object> entry : extraData.entrySet()) {
                state.setData((DataTicket<Object>) entry.getKey(), entry.getValue());
            }
            state.animationTick = tick;
            controller.process(state, tick);
        }
    }

    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            this.controllers.addAll(List.of(controllers));
            return this;
        }
    }
}
