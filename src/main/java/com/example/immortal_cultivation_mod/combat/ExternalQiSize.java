/*
 * Computes the radius of outward qi attacks from a weapon's level, the attack's shape and a
 * per-player size preference. The preference is stored in player persistent data as a percent from
 * 10 to 200, where a missing value means 100. adjust() moves it in 10-point steps, at most once
 * per game tick, and shows the new value to the player.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ExternalQiSize {
    private static final String KEY = "ExternalQiSizePercent";
    private static final Map<ServerPlayer, Long> LAST_SCROLL = new WeakHashMap<>();
    /**
     * Base radius for each weapon level from 0 to 7.
     */
    private static final double[] LEVEL_RADII = {2, 3, 4.5, 6.5, 9, 13, 19, 26};

    private ExternalQiSize() {
    }

    public static int clampPercent(int value) {
        return GameApi.clamp(value, 10, 200);
    }

    public static double scale(Player player) {
        int percent = player.getPersistentData().m_128441_(KEY)
                ? clampPercent(player.getPersistentData().m_128451_(KEY)) : 100;
        return percent / 100.0;
    }

    /**
     * Takes the higher of the item's intrinsic realm and its restriction tier, clamped to a valid
     * index into the radius table.
     */
    public static int weaponLevel(ItemStack weapon) {
        int intrinsic = weapon.m_41720_() instanceof HigherWeaponItem higher
                ? higher.spec.realm : 0;
        return GameApi.clamp(Math.max(intrinsic, WeaponRestrictionSystem.tier(weapon)),
                0, LEVEL_RADII.length - 1);
    }

    /**
     * Level 3 with a cone and preference 1.0 gives 6.5 * 0.6 = 3.9; a heavy fist at level 7 gives
     * 26 * 1.5 = 39, capped to 12, and a non-finite preference counts as 1.0.
     */
    public static double radius(ItemStack weapon, double preference, boolean cone,
                                boolean heavy, boolean whip) {
        double factor = Double.isFinite(preference)
                ? GameApi.clamp(preference, 0.1, 2.0) : 1.0;
        boolean fist = QiInfusedWeapon.isFistWeapon(weapon);
        double shape = fist
                ? heavy ? 1.5 : 0.75
                : whip ? 0.45 : cone ? 0.6 : 1.0;
        double maximum = fist ? heavy ? 12 : 7 : 32;
        return GameApi.clamp(LEVEL_RADII[weaponLevel(weapon)] * shape * factor, 0.2, maximum);
    }

    public static void adjust(ServerPlayer player, int steps) {
        if (steps == 0 || !player.m_6084_() || player.m_5833_()
                || !QiInfusedWeapon.isWeapon(player.m_21205_())) return;
        // Only one adjustment per game tick
        long now = player.m_284548_().m_46467_();
        if (LAST_SCROLL.getOrDefault(player, Long.MIN_VALUE) == now) return;
        LAST_SCROLL.put(player, now);
        // Steps are clamped to plus or minus 4, so one call moves at most 40 points; at 100
        // percent, 3 steps give 130.
        int percent = clampPercent((int) Math.round(scale(player) * 100)
                + GameApi.clamp(steps, -4, 4) * 10);
        player.getPersistentData().m_128405_(KEY, percent);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.external_qi_size", percent), true);
    }
}
