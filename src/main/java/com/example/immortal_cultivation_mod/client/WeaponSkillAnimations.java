/*
 * Starts, queries and stops one-shot weapon skill clips on a player's skill animation layer. Each
 * clip is looked up by the type's clip name under the mod's namespace.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;
import com.example.immortal_cultivation_mod.forgecompat.FirstPersonModifier;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

public final class WeaponSkillAnimations {
    private WeaponSkillAnimations() {
    }

    public static void play(AbstractClientPlayer player, WeaponUseAnimations.Type type) {
        ResourceLocation id = new ResourceLocation("immortal_cultivation_mod", type.clip);
        KeyframeAnimation clip = PlayerAnimationRegistry.getAnimation(id);
        // A missing clip is logged, and the player's layers are left unchanged.
        if (clip == null) {
            LoggerFactory.getLogger(WeaponSkillAnimations.class)
                    .warn("Missing Player Animator weapon skill clip: {}", id);
            return;
        }
        // get() obtains a layer to start on here, while isPlaying and stop use find() and
        // null-check its result.
        CombatAnimationLayers layer = PlayerCombatAnimations.get(player);
        layer.beginAttack();
        // The layer's own animation is emptied after beginAttack(), so only the skill player
        // carries the new clip.
        layer.setAnimation(null);
        // Right-handed sources are mirrored onto the left arm. Keep the mirror modifier attached while the
        // one-shot is active so the first-person view follows the server's selected hand immediately.
        layer.skillMirror.setEnabled(player.m_5737_() == HumanoidArm.LEFT);
        // Two-handed types show both arms in first person; all others show only the right arm and
        // item.
        layer.skillFirstPerson.setCurrentFirstPersonConfig(type.bothArms
                ? FirstPersonModifier.FirstPersonConfigEnum.ENABLE_BOTH_ARMS
                : FirstPersonModifier.FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM);
        layer.skill.setAnimation(new KeyframeAnimationPlayer(clip));
    }

    public static boolean isPlaying(Player player) {
        // Non-client players always report false.
        if (!(player instanceof AbstractClientPlayer clientPlayer)) return false;
        CombatAnimationLayers layer = PlayerCombatAnimations.find(clientPlayer);
        return layer != null && layer.skill.isActive();
    }

    public static void stop(AbstractClientPlayer player) {
        CombatAnimationLayers layer = PlayerCombatAnimations.find(player);
        if (layer != null) layer.skill.setAnimation(null);
    }
}
