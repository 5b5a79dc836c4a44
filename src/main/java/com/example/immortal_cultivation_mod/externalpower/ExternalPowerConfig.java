/*
 * Builds a Forge config section named externalPower with an enable switch, vanilla and debug
 * flags, a burst window in ticks and a list of damage multipliers indexed by tier difference. The
 * static initializer builds the spec once. read() takes a snapshot of the current values as a
 * Settings record and drops bad multiplier entries, and Settings.multiplier maps an
 * attack-tier-minus-realm difference onto that list.
 */
package com.example.immortal_cultivation_mod.externalpower;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** Server options for taming other mods' damage against cultivators. */
public final class ExternalPowerConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue VANILLA;
    public static final ForgeConfigSpec.BooleanValue DEBUG;
    public static final ForgeConfigSpec.IntValue BURST_WINDOW;
    public static final ForgeConfigSpec.ConfigValue<List<? extends Double>> TIER_MULTIPLIERS;

    /** Multipliers for tier differences -4 (or less) through +4 (or more). */
    private static final List<Double> DEFAULT_MULTIPLIERS = List.of(0.1D, 0.2D, 0.35D, 0.6D, 1.0D, 1.25D, 1.5D, 2.0D, 3.0D);

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("externalPower");
        ENABLED = builder
                .comment("Scale damage from other mods by how far the attack's estimated power tier lies above or below the target's realm.")
                .define("enabled", true);
        VANILLA = builder
                .comment("Also scale plain vanilla damage (attributed to \"minecraft\").")
                .define("vanilla", false);
        DEBUG = builder
                .comment("Log the full analysis of every adjusted hit.")
                .define("debug", false);
        // Defaults to 20 ticks and is limited to the range 1..1200.
        BURST_WINDOW = builder
                .comment("Ticks between hits that still count as one burst.")
                .defineInRange("burstWindow", 20, 1, 1200);
        // number() checks each entry, so numbers and numeric strings of zero or more pass, while
        // negatives, text and nulls fail.
        TIER_MULTIPLIERS = builder
                .comment("Damage multipliers for tier differences -4 (or less), -3, -2, -1, 0, +1, +2, +3, +4 (or more).")
                .defineList("tierMultipliers", DEFAULT_MULTIPLIERS, value -> number(value) >= 0.0D);
        builder.pop();
        SPEC = builder.build();
    }

    public record Settings(boolean vanilla, int burstWindow, boolean debug, List<Double> multipliers) {
        /** The multiplier for the attack tier minus the target realm, clamped to the table's ends. */
        public double multiplier(int tierDifference) {
            // The middle entry stands for a difference of 0. With the nine defaults the middle is
            // 4, so +2 picks index 6 and 1.5, and -7 clamps to index 0 and 0.1. With an even count
            // the middle falls on the upper of the two central entries.
            int middle = multipliers.size() / 2;
            int index = Math.max(0, Math.min(multipliers.size() - 1, middle + tierDifference));
            return multipliers.get(index);
        }
    }

    private ExternalPowerConfig() {}

    /** The value as a number, or -1 when it is none. */
    private static double number(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        try {
            // Null gives -1, so callers that require zero or more reject it. Other values are
            // parsed from their trimmed text, and text that is not a number also gives -1.
            return value == null ? -1.0D : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return -1.0D;
        }
    }

    public static Settings read() {
        List<Double> multipliers = new ArrayList<>();
        for (Object value : TIER_MULTIPLIERS.get()) {
            double number = number(value);
            if (number >= 0.0D) {
                multipliers.add(number);
            }
        }
        // If every entry is invalid the defaults are used, so multiplier() never indexes an empty
        // list.
        if (multipliers.isEmpty()) {
            multipliers = DEFAULT_MULTIPLIERS;
        }
        return new Settings(VANILLA.get(), BURST_WINDOW.get(), DEBUG.get(), multipliers);
    }
}
