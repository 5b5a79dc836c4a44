// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess (not the real class).
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.impl.event.Event;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Each client player's animation stack and named data, made on first use. */
public final class PlayerAnimationAccess {
    /** Fired once per player when its animation stack is made, so layers can be added. */
    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT = new Event<>();

    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
        return getPlayerAssociatedData(player).getAnimationStack();
    }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        PlayerAssociatedAnimationData data;
        boolean created = false;
        synchronized (DATA) {
            data = DATA.get(player);
            if (data == null) {
                data = new PlayerAssociatedAnimationData(new AnimationStack());
                DATA.put(player, data);
                created = true;
            }
        }
        // playerAnimator fires this event when the player is constructed. This stub fires it only
        // on the player's first lookup.
        if (created) {
            for (AnimationRegister listener : REGISTER_ANIMATION_EVENT.listeners()) {
                listener.registerAnimation(player, data.getAnimationStack());
            }
        }
        return data;
    }

    @FunctionalInterface
    public interface AnimationRegister {
        void registerAnimation(AbstractClientPlayer player, AnimationStack animationStack);
    }

    /** A player's animation stack plus animations stored by id. */
    public static final class PlayerAssociatedAnimationData {
        private final AnimationStack stack;
        private final Map<ResourceLocation, IAnimation> named = new HashMap<>();

        PlayerAssociatedAnimationData(AnimationStack stack) {
            this.stack = stack;
        }

        public AnimationStack getAnimationStack() {
            return stack;
        }

        public IAnimation get(ResourceLocation id) {
            return named.get(id);
        }

        /** Stores (or with null, removes) an animation under the id. */
        public IAnimation set(ResourceLocation id, IAnimation animation) {
            return animation == null ? named.remove(id) : named.put(id, animation);
        }
    }
}
