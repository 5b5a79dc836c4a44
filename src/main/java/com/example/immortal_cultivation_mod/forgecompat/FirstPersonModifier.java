/*
 * Tells the animation library how first person should draw the player while the wrapped animation
 * plays: the animated model while active, nothing special otherwise, with the arms and items
 * chosen by a switchable preset that defaults to the right arm and item only.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;

/**
 * Chooses which arms and held items a layer's animation shows in first person. While the wrapped
 * animation plays, first person uses the animated model with the chosen parts.
 */
public class FirstPersonModifier extends AbstractModifier {
    /**
     * Each preset holds the four flags in the order right arm, left arm, right item, left item,
     * the same order configuration() passes them on.
     */
    public enum FirstPersonConfigEnum {
        ENABLE_BOTH_ARMS(true, true, true, true),
        ONLY_RIGHT_ARM_AND_ITEM(true, false, true, false);

        private final boolean rightArm;
        private final boolean leftArm;
        private final boolean rightItem;
        private final boolean leftItem;

        FirstPersonConfigEnum(boolean rightArm, boolean leftArm, boolean rightItem, boolean leftItem) {
            this.rightArm = rightArm;
            this.leftArm = leftArm;
            this.rightItem = rightItem;
            this.leftItem = leftItem;
        }

        public FirstPersonConfiguration configuration() {
            return new FirstPersonConfiguration(rightArm, leftArm, rightItem, leftItem);
        }
    }

    /**
     * The preset used until a caller picks another, and the one a null choice falls back to.
     */
    private FirstPersonConfigEnum current = FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM;

    public void setCurrentFirstPersonConfig(FirstPersonConfigEnum config) {
        this.current = config == null ? FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM : config;
    }

    public FirstPersonConfigEnum getCurrentFirstPersonConfig() {
        return current;
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        // Only an active modifier asks for the animated model; an inactive one answers NONE so the
        // game's usual first-person view is left alone.
        return isActive() ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE;
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        // Returned whether or not the modifier is active; it only matters while the mode above
        // asks for the animated model.
        return current.configuration();
    }
}
