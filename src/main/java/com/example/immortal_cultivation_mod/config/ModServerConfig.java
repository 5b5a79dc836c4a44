/*
 * Builds the server Forge config spec with three boolean options, each in its own section:
 * `magicRitual`, `visuals` and `undead`. The static block defines every value before `build()`.
 * Each getter returns the current setting: whether formation plates spend qi before spirit stones,
 * whether qi-use particles show, and whether the drought zombie domain is allowed.
 */
package com.example.immortal_cultivation_mod.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModServerConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ZHENPAN_QI_FIRST;
    public static final ForgeConfigSpec.BooleanValue SHOW_QI_USE_PARTICLES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DROUGHT_ZOMBIE_DOMAIN;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("magicRitual");
        // The Java field is named `ZHENPAN_QI_FIRST`, but the file key is `formationPlateQiFirst`;
        // renaming the field does not change existing config files. The default, false, spends
        // spirit stones first.
        ZHENPAN_QI_FIRST = builder
                .comment("When true, temporary Formation Plate centers spend player qi before inventory spirit stones. The default spends spirit stones first.")
                .define("formationPlateQiFirst", false);
        builder.pop();

        builder.push("visuals");
        SHOW_QI_USE_PARTICLES = builder
                .comment("Show the automatic cultivation-method particles around a player whenever that player spends qi. Spell-specific VFX are unaffected.")
                .define("showQiUseParticles", true);
        builder.pop();

        builder.push("undead");
        ENABLE_DROUGHT_ZOMBIE_DOMAIN = builder
                .comment("Allow Hanba drought terrain drying and the Scorched Earth domain. Players can additionally disable their own drought domain in the in-game settings screen.")
                .define("enableDroughtZombieDomain", true);
        builder.pop();

        // Built only after every section has been popped, so all three values belong to this spec.
        SPEC = builder.build();
    }

    private ModServerConfig() {
    }

    public static boolean zhenpanQiFirst() {
        return ZHENPAN_QI_FIRST.get();
    }

    public static boolean showQiUseParticles() {
        return SHOW_QI_USE_PARTICLES.get();
    }

    public static boolean droughtZombieDomainEnabled() {
        return ENABLE_DROUGHT_ZOMBIE_DOMAIN.get();
    }
}
