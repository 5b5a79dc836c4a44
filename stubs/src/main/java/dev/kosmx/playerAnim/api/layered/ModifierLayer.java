// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.ModifierLayer (not the real class).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import java.util.ArrayList;
import java.util.List;

/** A layer holding one animation (replaceable) seen through a chain of modifiers, first one outermost. */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
        this(null);
    }

    public ModifierLayer(T animation, AbstractModifier... modifiers) {
        this.animation = animation;
        this.modifiers.addAll(List.of(modifiers));
        relink();
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        relink();
    }

    public void addModifier(AbstractModifier modifier, int idx) {
        modifiers.add(idx, modifier);
        relink();
    }

    public void addModifierBefore(AbstractModifier modifier) {
        addModifier(modifier, 0);
    }

    public void addModifierLast(AbstractModifier modifier) {
        addModifier(modifier, modifiers.size());
    }

    public void removeModifier(int idx) {
        modifiers.remove(idx);
        relink();
    }

    public boolean removeModifier(AbstractModifier modifier) {
        boolean removed = modifiers.remove(modifier);
        relink();
        return removed;
    }

    public int size() {
        return modifiers.size();
    }

    public AbstractModifier getModifier(int idx) {
        return modifiers.get(idx);
    }

    private void relink() {
        for (int i = 0; i < modifiers.size(); i++) {
            AbstractModifier modifier = modifiers.get(i);
            modifier.setHost(this);
            modifier.setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    private IAnimation outer() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public void tick() {
        IAnimation outer = outer();
        if (outer != null) {
            outer.tick();
        }
    }

    @Override
    public boolean isActive() {
        IAnimation outer = outer();
        return outer != null && outer.isActive();
    }

    @Override
    public void setupAnim(float tickDelta) {
        IAnimation outer = outer();
        if (outer != null) {
            outer.setupAnim(tickDelta);
        }
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        IAnimation outer = outer();
        return outer != null ? outer.getFirstPersonMode(tickDelta) : FirstPersonMode.NONE;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        IAnimation outer = outer();
        return outer != null ? outer.getFirstPersonConfiguration(tickDelta) : new FirstPersonConfiguration();
    }
}
