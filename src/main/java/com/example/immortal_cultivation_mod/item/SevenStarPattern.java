/*
 * Reads the star charge count stored on a weapon and supplies the fixed layout and timing for
 * seven stars that fall one after another. Charges are clamped to 0–7 and feed the tooltip, the
 * action-bar display and the requireCharges gate. point, impactTick and progress place each star
 * and time its fall.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class SevenStarPattern {
    public static final int COUNT = 7;
    /**
     * Ticks a star takes to fall from the start of its own drop to impact.
     */
    public static final int DESCENT = 10;
    /**
     * Delay in ticks between one star starting its drop and the next.
     */
    public static final int INTERVAL = 6;
    public static final int FINISH = 52;
    /**
     * Gives 62 ticks, ten past the finish tick.
     */
    public static final int LIFETIME = FINISH + 10;
    /**
     * Per-star x and z offsets from the centre, indexed 0–6, so point only accepts indices below
     * COUNT.
     */
    private static final double[][] POINTS = {{-1, .4},{-.65, .05},{-.25, -.2},{.1, -.75},{.85, -.85},{1.05, -.1},{.35, .15}};

    private SevenStarPattern() {}
    public static int charges(ItemStack stack) { return GameApi.clamp(HigherWeaponItem.data(stack).m_128451_("Stars"), 0, COUNT); }
    public static Component tooltip(ItemStack stack) { return Component.m_237110_("tooltip.immortal_cultivation_mod.seven_star_sword.stars", charges(stack)).m_130940_(ChatFormatting.GOLD); }
    public static void showCharges(ServerPlayer player, ItemStack stack) { player.m_5661_(tooltip(stack), true); }
    public static boolean requireCharges(ServerPlayer player, ItemStack stack, int required) {
        if (charges(stack) >= required) return true;
        // Shows the current and required counts, for example 2 of 5, on the action bar and refuses
        // the action.
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.seven_star.need_charges", charges(stack), required).m_130940_(ChatFormatting.GOLD), true);
        return false;
    }
    public static Vec3 point(Vec3 center, int index) {
        return center.m_82520_(POINTS[index][0], 0.0D, POINTS[index][1]);
    }
    /**
     * Star i lands at 10 + 6i ticks, so star 6 lands at 46, before FINISH at 52.
     */
    public static int impactTick(int index) { return DESCENT + index * INTERVAL; }
    /**
     * Fraction of star index's fall completed at the given age; for age 16 and index 1, (16 - 6) /
     * 10 = 1.0, which means it has landed.
     */
    public static double progress(double age, int index) { return GameApi.clamp((age - index * INTERVAL) / DESCENT, 0.0D, 1.0D); }
}
