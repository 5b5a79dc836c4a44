/*
 * Builds the client Forge config spec with two mouse-wheel toggles under a `controls` section, for
 * Golden Core flight speed and for external Qi size. The static block must assign both values
 * before `build()` creates `SPEC`. The getters read the current values, and
 * `setExternalQiSizeMouseWheel` changes one value and writes the file.
 */
package com.example.immortal_cultivation_mod.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModClientConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLE_JINDAN_FLIGHT_MOUSE_WHEEL;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // `push` and `pop` group both keys under the `controls` section of the config file.
        builder.push("controls");

        ENABLE_JINDAN_FLIGHT_MOUSE_WHEEL = builder
                .comment("Allow the mouse wheel to change Golden Core flight speed while actively flying.")
                .define("enableGoldenCoreFlightMouseWheel", true);

        ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL = builder
                .comment("Allow the mouse wheel to change external Qi size while holding a weapon.")
                .define("enableExternalQiSizeMouseWheel", true);

        builder.pop();
        SPEC = builder.build();
    }

    private ModClientConfig() {
    }

    public static boolean enableJindanFlightMouseWheel() {
        return ENABLE_JINDAN_FLIGHT_MOUSE_WHEEL.get();
    }

    public static boolean enableExternalQiSizeMouseWheel() {
        return ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL.get();
    }

    /**
     * Saving right after `set` writes the new value to disk, so it survives a restart.
     */
    public static void setExternalQiSizeMouseWheel(boolean enabled) {
        ENABLE_EXTERNAL_QI_SIZE_MOUSE_WHEEL.set(enabled);
        SPEC.save();
    }
}
