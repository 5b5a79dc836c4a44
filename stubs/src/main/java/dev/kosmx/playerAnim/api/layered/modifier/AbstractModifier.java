// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier (not the real class).
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;

/** Wraps the animation of a modifier layer and passes calls through to it unless it changes them. */
public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;
    protected ModifierLayer<?> host;

    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    public void setHost(ModifierLayer<?> host) {
        this.host = host;
    }

    @Override
    public void tick() {
        if (anim != null) {
            anim.tick();
        }
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (anim != null) {
            anim.setupAnim(tickDelta);
        }
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return anim != null ? anim.getFirstPersonMode(tickDelta) : FirstPersonMode.NONE;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return anim != null ? anim.getFirstPersonConfiguration(tickDelta) : new FirstPersonConfiguration();
    }
}
