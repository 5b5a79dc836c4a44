// Stand-in for playerAnimator's dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier (not the real class).
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;

/** Swaps left and right while enabled (here: the first-person arm and item choice). */
public class MirrorModifier extends AbstractModifier {
    private boolean enabled = true;

    public MirrorModifier() {
    }

    public MirrorModifier(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        FirstPersonConfiguration config = super.getFirstPersonConfiguration(tickDelta);
        if (!enabled) {
            return config;
        }
        return new FirstPersonConfiguration(config.isShowLeftArm(), config.isShowRightArm(),
                config.isShowLeftItem(), config.isShowRightItem());
    }
}
