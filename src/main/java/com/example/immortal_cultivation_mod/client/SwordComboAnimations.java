/*
 * Client-side dispatcher that turns an integer slash code received for a player into keyframe
 * animations on that player's per-player combat layers. The public play(UUID, int) looks the
 * player up in the client level and routes codes by value. Negative codes select spell casts,
 * binding-pose start or stop, weapon-skill animations, block on or off, or heavy attacks.
 * Non-negative codes cycle through sword or punch combos. Binding poses are tracked in two static
 * UUID-keyed collections that tickBindingPoses refreshes from visible plume entities and expires
 * after a grace period. First-person arm visibility is switched alongside each animation, and
 * register hooks PlayerCombatAnimations::register into the library's animation registration event.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.forgecompat.FirstPersonModifier;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class SwordComboAnimations {
    /**
     * Three-step sword combo; a combo index picks an entry by floorMod, e.g. index 4 gives 4 mod 3
     * = 1, which is sword_2.
     */
    private static final ResourceLocation[] ANIMATION_IDS = new ResourceLocation[]{
            new ResourceLocation("immortal_cultivation_mod", "sword_1"),
            new ResourceLocation("immortal_cultivation_mod", "sword_2"),
            new ResourceLocation("immortal_cultivation_mod", "sword_3")
    };
    /**
     * Generic cast animation, also used as the fallback when a spell-specific cast animation is
     * not registered.
     */
    private static final ResourceLocation SPELL_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "spell_cast");
    private static final ResourceLocation YANGYAN_FUTI_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "yangyan_futi_cast");
    private static final ResourceLocation DARI_ZHEN_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "dari_zhen_cast");
    private static final ResourceLocation LIEYANG_BU_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "lieyang_bu_cast");
    private static final ResourceLocation RILUN_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "rilun_cast");
    private static final ResourceLocation JIYANG_YIKE_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "jiyang_yike_cast");
    private static final ResourceLocation LEIXIAO_GUANYUN_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "leixiao_guanyun_cast");
    private static final ResourceLocation JIUXIAO_FENGLEI_YU_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "jiuxiao_fenglei_yu_cast");
    private static final ResourceLocation XUANYUE_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "xuanyue_method_cast");
    private static final ResourceLocation HANLAN_CAST_ID =
            new ResourceLocation("immortal_cultivation_mod", "hanlan_method_cast");

    /**
     * Set on the first register call so the event listener is subscribed only once.
     */
    private static boolean registered;

    private SwordComboAnimations() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register(PlayerCombatAnimations::register);
    }

    /**
     * Returns early when no client level is loaded. Codes -10 and -11 go to playSpellCast before
     * any player lookup. Codes -5 and -6 update binding tracking even when the player is not
     * found, and every other code reaches the private play only for an AbstractClientPlayer.
     */
    public static void play(UUID playerId, int slashIndex) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // -10 selects the leixiao_guanyun cast and -11 the generic spell_cast.
        if (slashIndex == -10 || slashIndex == -11) {
            playSpellCast(playerId, slashIndex == -10 ? "leixiao_guanyun" : "spell_cast");
            return;
        }
        Player player = minecraft.f_91073_.m_46003_(playerId);
        if (slashIndex == -5) {
            // Resetting the missing-tick counter to 0 gives tickBindingPoses a fresh grace period
            // for this player.
            BINDING_PLAYERS.add(playerId);
            BINDING_MISSING_TICKS.put(playerId, 0);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                ensureBindingPose(clientPlayer);
                // The fuchen weapon-skill animation is added only when the main hand holds a
                // FuchenItem; the binding pose is applied either way.
                if (clientPlayer.m_21205_().m_41720_() instanceof FuchenItem) {
                    WeaponSkillAnimations.play(clientPlayer, WeaponUseAnimations.Type.FUCHEN);
                }
            }
            return;
        }
        if (slashIndex == -6) {
            // Removing the player from tracking first keeps the next tickBindingPoses call from
            // reapplying the pose that is stopped below.
            BINDING_PLAYERS.remove(playerId);
            BINDING_MISSING_TICKS.remove(playerId);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                stopBindingPose(clientPlayer);
            }
            return;
        }
        if (player instanceof AbstractClientPlayer clientPlayer) {
            play(clientPlayer, slashIndex);
        }
    }

    /**
     * 播放法诀施放动画。
     */
    public static void playSpellCast(UUID playerId, String spellId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Player player = minecraft.f_91073_.m_46003_(playerId);
        if (!(player instanceof AbstractClientPlayer clientPlayer)) {
            return;
        }

        // Marks an attack as begun on the layer state, and a HigherWeaponItem in the main hand
        // shows both arms in first person.
        ModifierLayer<IAnimation> layer = getOrCreateLayer(clientPlayer);
        PlayerCombatAnimations.get(clientPlayer).beginAttack();
        if (clientPlayer.m_21205_().m_41720_() instanceof HigherWeaponItem) {
            setFirstPersonBlockMode(clientPlayer, true);
        }
        // A null spellId is treated as empty and falls to the default generic cast; several spell
        // ids share the xuanyue or hanlan cast animation.
        ResourceLocation animationId = switch (spellId == null ? "" : spellId) {
            case "yangyan_futi" -> YANGYAN_FUTI_CAST_ID;
            case "dari_zhen" -> DARI_ZHEN_CAST_ID;
            case "lieyang_bu" -> LIEYANG_BU_CAST_ID;
            case "rilun" -> RILUN_CAST_ID;
            case "jiyang_yike" -> JIYANG_YIKE_CAST_ID;
            case "leixiao_guanyun" -> LEIXIAO_GUANYUN_CAST_ID;
            case "jiuxiao_fenglei_yu" -> JIUXIAO_FENGLEI_YU_CAST_ID;
            case "xuanyue_bi", "jinyan_shengfeng", "shansuo_zhenyu", "wanfeng_yuezang" -> XUANYUE_CAST_ID;
            case "dongliu_suo", "cangyuan_hongliu", "hanyuan_fengjie" -> HANLAN_CAST_ID;
            default -> SPELL_CAST_ID;
        };
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(animationId);
        // 专属施法动作缺失时回退到通用 spell_cast。
        if (animation == null && !SPELL_CAST_ID.equals(animationId)) {
            animation = PlayerAnimationRegistry.getAnimation(SPELL_CAST_ID);
        }
        // When neither the specific nor the generic animation is registered, the layer keeps
        // whatever it was already playing.
        if (animation != null) {
            layer.setAnimation(new KeyframeAnimationPlayer(animation));
        }
    }

    /**
     * WeaponUseAnimations.fromPacket is consulted first, so any code it maps takes precedence over
     * the hard-coded branches below.
     */
    private static void play(AbstractClientPlayer player, int slashIndex) {
        ModifierLayer<IAnimation> layer = getOrCreateLayer(player);
        WeaponUseAnimations.Type weaponUse = WeaponUseAnimations.fromPacket(slashIndex);
        if (weaponUse != null) {
            WeaponSkillAnimations.play(player, weaponUse);
            return;
        }
        // Reached only when fromPacket did not map -9.
        if (slashIndex == -9) {
            WeaponSkillAnimations.play(player, WeaponUseAnimations.Type.WHIP);
            return;
        }
        // -3 ends blocking, while -2 first stops any weapon-skill animation so the block pose is
        // not mixed with it.
        if (slashIndex == -3) {
            PlayerCombatAnimations.get(player).stopBlock();
            return;
        }
        if (slashIndex == -2) {
            WeaponSkillAnimations.stop(player);
            applyBlockPose(player);
            return;
        }
        // Attack path: first person is reset to the right arm only, then both arms are re-enabled
        // for the three heavy HigherWeaponItem specs, for code -8 and for fist weapons.
        PlayerCombatAnimations.get(player).beginAttack();
        setFirstPersonBlockMode(player, false);
        if (player.m_21205_().m_41720_() instanceof HigherWeaponItem weapon) {
            switch (weapon.spec) {
                case BLACK_IRON_GREATSWORD,
                        MOON_CRESCENT_HALBERD,
                        EARTHBREAKER_HAMMER -> setFirstPersonBlockMode(player, true);
                default -> {
                }
            }
        }
        ResourceLocation animationId;
        if (slashIndex == -1) {
            animationId = new ResourceLocation("immortal_cultivation_mod", "spear_heavy_thrust");
        } else if (slashIndex == -4) {
            animationId = new ResourceLocation("immortal_cultivation_mod", "fuchen_heavy_spin");
        } else if (slashIndex == -7) {
            animationId = new ResourceLocation("immortal_cultivation_mod", "xiujian_fire_right");
        } else if (slashIndex == -8) {
            setFirstPersonBlockMode(player, true);
            animationId = new ResourceLocation("immortal_cultivation_mod", "xiujian_fire_left");
        } else if (slashIndex == -9) {
            animationId = new ResourceLocation("immortal_cultivation_mod", "whip_heavy");
        } else if (QiInfusedWeapon.isFistWeapon(player.m_21205_())) {
            setFirstPersonBlockMode(player, true);
            // Punch cycle of three, e.g. slashIndex 5 gives floorMod 2, plus 1, which is punch_3.
            animationId = new ResourceLocation("immortal_cultivation_mod", "punch_" + (Math.floorMod(slashIndex, 3) + 1));
        } else {
            // floorMod keeps the index in 0 to 2 even for unmatched negative codes, e.g. -13 gives
            // 2, which is sword_3.
            animationId = ANIMATION_IDS[Math.floorMod(slashIndex, ANIMATION_IDS.length)];
        }
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(animationId);
        if (animation != null) {
            layer.setAnimation(new KeyframeAnimationPlayer(animation));
        }
    }

    /**
     * Players whose binding pose is being held; the map beside it counts consecutive ticks each
     * has gone without a visible plume.
     */
    private static final Set<UUID> BINDING_PLAYERS = new HashSet<>();
    private static final Map<UUID, Integer> BINDING_MISSING_TICKS = new HashMap<>();

    /**
     * Cleans PlayerCombatAnimations against the current level and drops all binding tracking when
     * no level is loaded. Dead players lose their block pose. For living players, a block pose is
     * re-applied when the dual or single weapon state no longer matches or the block animation has
     * ended.
     */
    public static void tickBindingPoses() {
        Minecraft minecraft = Minecraft.m_91087_();
        PlayerCombatAnimations.clean(minecraft.f_91073_);
        if (minecraft.f_91073_ == null) {
            BINDING_PLAYERS.clear();
            BINDING_MISSING_TICKS.clear();
            return;
        }
        for (AbstractClientPlayer player : PlayerCombatAnimations.players()) {
            CombatAnimationLayers state = PlayerCombatAnimations.get(player);
            if (!player.m_6084_()) {
                state.stopBlock();
                continue;
            }
            // blockPose is null when not blocking and otherwise records whether the dual pose was
            // chosen, so a hand swap during a block switches between the dual and single
            // animation.
            if (state.blockPose != null && (state.blockPose != hasTwoWeapons(player) || !state.isActive())) {
                applyBlockPose(player);
            }
        }
        // Every visible plume keeps its owner's binding pose alive.
        Set<UUID> visibleBindings = new HashSet<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof FuchenBindingPlumeEntity plume
                    && plume.getOwnerEntity() instanceof AbstractClientPlayer owner) {
                UUID ownerId = owner.m_20148_();
                visibleBindings.add(ownerId);
                BINDING_PLAYERS.add(ownerId);
                BINDING_MISSING_TICKS.put(ownerId, 0);
                ensureBindingPose(owner);
            }
        }
        // Without a visible plume the pose is kept for up to 10 ticks before it is stopped.
        for (UUID playerId : new HashSet<>(BINDING_PLAYERS)) {
            if (visibleBindings.contains(playerId)) {
                continue;
            }
            // merge adds 1, starting at 1 when absent; e.g. a counter at 10 becomes 11, fails the
            // check below, and the pose is stopped on that tick.
            int missingTicks = BINDING_MISSING_TICKS.merge(playerId, 1, Integer::sum);
            Player player = minecraft.f_91073_.m_46003_(playerId);
            if (missingTicks <= 10) {
                if (player instanceof AbstractClientPlayer clientPlayer) {
                    ensureBindingPose(clientPlayer);
                }
                continue;
            }
            BINDING_PLAYERS.remove(playerId);
            BINDING_MISSING_TICKS.remove(playerId);
            if (player instanceof AbstractClientPlayer clientPlayer) {
                stopBindingPose(clientPlayer);
            }
        }
    }

    /**
     * Dual only when both hands hold combat weapons and neither of them is a fist weapon.
     */
    private static boolean hasTwoWeapons(AbstractClientPlayer player) {
        return CombatStateManager.isCombatWeapon(player.m_21205_())
                && CombatStateManager.isCombatWeapon(player.m_21206_())
                && !QiInfusedWeapon.isFistWeapon(player.m_21205_())
                && !QiInfusedWeapon.isFistWeapon(player.m_21206_());
    }

    /**
     * Storing the dual flag in blockPose both marks the player as blocking and lets
     * tickBindingPoses detect a later change of hands.
     */
    private static void applyBlockPose(AbstractClientPlayer player) {
        boolean dual = hasTwoWeapons(player);
        PlayerCombatAnimations.get(player).blockPose = dual;
        ModifierLayer<IAnimation> layer = getOrCreateLayer(player);
        setFirstPersonBlockMode(player, true);
        KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(new ResourceLocation(
                "immortal_cultivation_mod", dual ? "weapon_dual_block" : "weapon_block"));
        if (animation != null) {
            layer.setAnimation(new KeyframeAnimationPlayer(animation));
        }
    }

    /**
     * True only when layer state already exists and its blockPose is TRUE; null or FALSE gives
     * false.
     */
    public static boolean isDualBlocking(Player player) {
        return player instanceof AbstractClientPlayer clientPlayer
                && PlayerCombatAnimations.find(clientPlayer) != null
                && Boolean.TRUE.equals(PlayerCombatAnimations.find(clientPlayer).blockPose);
    }

    public static boolean isPlaying(Player player) {
        return player instanceof AbstractClientPlayer clientPlayer
                && PlayerCombatAnimations.find(clientPlayer) != null
                && PlayerCombatAnimations.find(clientPlayer).playing();
    }

    /**
     * Skips when already applied and the binding layer's animation is still active, so the
     * per-tick calls do not restart fuchen_bind from its start.
     */
    private static void ensureBindingPose(AbstractClientPlayer player) {
        ModifierLayer<IAnimation> layer = getOrCreateBindingLayer(player);
        IAnimation current = layer.getAnimation();
        if (PlayerCombatAnimations.get(player).bindingApplied && current != null && current.isActive()) {
            return;
        }
        KeyframeAnimation animation =
                PlayerAnimationRegistry.getAnimation(new ResourceLocation("immortal_cultivation_mod", "fuchen_bind"));
        // With fuchen_bind unregistered, bindingApplied stays false so every later call retries.
        if (animation == null) {
            return;
        }
        layer.setAnimation(new KeyframeAnimationPlayer(animation));
        PlayerCombatAnimations.get(player).bindingApplied = true;
    }

    /**
     * Does nothing when the player has no layer state; otherwise it clears the binding layer and
     * its applied flag.
     */
    private static void stopBindingPose(AbstractClientPlayer player) {
        CombatAnimationLayers state = PlayerCombatAnimations.find(player);
        if (state != null) {
            state.binding.setAnimation(null);
            state.bindingApplied = false;
        }
    }

    /**
     * The main animation layer is the per-player state object returned by
     * PlayerCombatAnimations.get itself.
     */
    private static ModifierLayer<IAnimation> getOrCreateLayer(AbstractClientPlayer player) {
        return PlayerCombatAnimations.get(player);
    }

    private static ModifierLayer<IAnimation> getOrCreateBindingLayer(AbstractClientPlayer player) {
        return PlayerCombatAnimations.get(player).binding;
    }

    /**
     * true shows both arms in first person; false shows only the right arm and its item.
     */
    private static void setFirstPersonBlockMode(AbstractClientPlayer player, boolean blocking) {
        PlayerCombatAnimations.get(player).firstPerson.setCurrentFirstPersonConfig(blocking
                ? FirstPersonModifier.FirstPersonConfigEnum.ENABLE_BOTH_ARMS
                : FirstPersonModifier.FirstPersonConfigEnum.ONLY_RIGHT_ARM_AND_ITEM);
    }
}
