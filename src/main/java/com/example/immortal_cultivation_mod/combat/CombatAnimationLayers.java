package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.forgecompat.FirstPersonModifier;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;

/**
 * One player's combat animation layers: this layer plays slashes, casts and block poses; binding
 * holds the whisk-binding pose above it, and skill plays one-shot weapon skills on top, mirrored
 * for left-handed players.
 */
public class CombatAnimationLayers extends ModifierLayer<IAnimation> {
    /**
     * A higher priority sits on top. The three values are consecutive, so no other layer can go
     * between them.
     */
    public static final int BASE_PRIORITY = 1000;
    public static final int BINDING_PRIORITY = 1001;
    public static final int SKILL_PRIORITY = 1002;

    public final FirstPersonModifier firstPerson = new FirstPersonModifier();
    public final ModifierLayer<IAnimation> binding = new ModifierLayer<>();
    public final MirrorModifier skillMirror = new MirrorModifier(false);
    public final FirstPersonModifier skillFirstPerson = new FirstPersonModifier();
    /**
     * The mirror starts off; only the skill layer carries it, so only skills are mirrored for
     * left-handed players.
     */
    public final ModifierLayer<IAnimation> skill = new ModifierLayer<>(null, skillMirror, skillFirstPerson);
    /** True while the dual block pose is shown, false for the single pose, null when not blocking. */
    public Boolean blockPose;
    public boolean bindingApplied;
    private AnimationStack stack;

    public CombatAnimationLayers() {
        // The base layer's own first-person modifier.
        addModifierLast(firstPerson);
    }

    /** Puts the three layers on the player's animation stack, moving them off any earlier one. */
    public void attach(AnimationStack target) {
        // Attaching to the current stack again does nothing, and a null stack is ignored.
        if (target == null || target == stack) {
            return;
        }
        // Taken off the old stack first, so the layers are never on two stacks at once.
        detach();
        target.addAnimLayer(BASE_PRIORITY, this);
        target.addAnimLayer(BINDING_PRIORITY, binding);
        target.addAnimLayer(SKILL_PRIORITY, skill);
        stack = target;
    }

    public void detach() {
        if (stack != null) {
            stack.removeLayer(this);
            stack.removeLayer(binding);
            stack.removeLayer(skill);
            // Cleared so a second detach does nothing.
            stack = null;
        }
    }

    /** An attack ends blocking and cuts off a running weapon skill. */
    public void beginAttack() {
        // Leaves the base layer's animation as it is.
        blockPose = null;
        skill.setAnimation(null);
    }

    public void stopBlock() {
        // The base animation is cleared only while a block pose shows, so a stop call can't cut a
        // slash.
        if (blockPose != null) {
            blockPose = null;
            setAnimation(null);
        }
    }

    public boolean playing() {
        return isActive() || skill.isActive();
    }
}
