// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.AnimationStack (not the real class).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import java.util.ArrayList;
import java.util.List;

/** A player's animation layers by priority; higher priority is applied later (wins). */
public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        int idx = 0;
        while (idx < layers.size() && layers.get(idx).priority() <= priority) {
            idx++;
        }
        layers.add(idx, new Layer(priority, layer));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(l -> l.animation() == layer);
    }

    public boolean removeLayer(int priority) {
        return layers.removeIf(l -> l.priority() == priority);
    }

    public List<IAnimation> getLayers() {
        return layers.stream().map(Layer::animation).toList();
    }

    @Override
    public void tick() {
        for (Layer layer : List.copyOf(layers)) {
            if (layer.animation().isActive()) {
                layer.animation().tick();
            }
        }
    }

    @Override
    public boolean isActive() {
        for (Layer layer : layers) {
            if (layer.animation().isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stack only forwards setupAnim here; playerAnimator's AnimationStack also combines the
     * active layers' body-part transforms, with higher priorities applied on top, which this stub
     * leaves out, so nothing gets posed.
     */
    @Override
    public void setupAnim(float tickDelta) {
        for (Layer layer : layers) {
            if (layer.animation().isActive()) {
                layer.animation().setupAnim(tickDelta);
            }
        }
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation animation = layers.get(i).animation();
            if (animation.isActive()) {
                FirstPersonMode mode = animation.getFirstPersonMode(tickDelta);
                if (mode != FirstPersonMode.NONE) {
                    return mode;
                }
            }
        }
        return FirstPersonMode.NONE;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation animation = layers.get(i).animation();
            if (animation.isActive() && animation.getFirstPersonMode(tickDelta) != FirstPersonMode.NONE) {
                return animation.getFirstPersonConfiguration(tickDelta);
            }
        }
        return new FirstPersonConfiguration();
    }
}
