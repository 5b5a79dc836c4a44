/*
 * Holds the fixed table of built-in center types, filled once in a static initializer and read
 * through the lookup methods. Each id lives in the mod namespace. register derives the name and
 * description translation keys from the id path and pairs them with a visual pattern string and a
 * behavior instance. The LinkedHashMap keeps registration order, so values() yields BLANK first
 * and TELEPORT last. getOrBlank falls back to the BLANK type for unknown ids.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.center.behavior.BlankCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.DecayCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.DetectionCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.FogCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.FrostCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.InvertedCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ReforgeBladeCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.SanctuaryCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ScorchingCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.TeleportCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ThunderCenterBehavior;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Hard-coded built-in center types. */
public final class MagicCenterTypeRegistry {
    public static final ResourceLocation BLANK = id("blank");
    public static final ResourceLocation FOG = id("fog");
    public static final ResourceLocation FORCEFIELD = id("forcefield");
    public static final ResourceLocation INVERTED = id("inverted");
    public static final ResourceLocation SCORCHING = id("scorching");
    public static final ResourceLocation SANCTUARY = id("sanctuary");
    public static final ResourceLocation FROST = id("frost");
    public static final ResourceLocation DECAY = id("decay");
    public static final ResourceLocation THUNDER = id("thunder");
    public static final ResourceLocation DETECTION = id("detection");
    public static final ResourceLocation REFORGE_BLADE = id("reforge_blade");
    public static final ResourceLocation TELEPORT = id("teleport");

    /**
     * Written only by register from the static block; values() returns the map's own value view
     * over the twelve entries.
     */
    private static final Map<ResourceLocation, MagicCenterType> TYPES = new LinkedHashMap<>();

    static {
        // Only FOG, FORCEFIELD and INVERTED get their own visual pattern; the other nine types,
        // BLANK included, share "normal".
        register(BLANK, "normal", new BlankCenterBehavior());
        register(FOG, "fog", new FogCenterBehavior());
        register(FORCEFIELD, "forcefield", new ForcefieldCenterBehavior());
        register(INVERTED, "inverted", new InvertedCenterBehavior());
        register(SCORCHING, "normal", new ScorchingCenterBehavior());
        register(SANCTUARY, "normal", new SanctuaryCenterBehavior());
        register(FROST, "normal", new FrostCenterBehavior());
        register(DECAY, "normal", new DecayCenterBehavior());
        register(THUNDER, "normal", new ThunderCenterBehavior());
        register(DETECTION, "normal", new DetectionCenterBehavior());
        register(REFORGE_BLADE, "normal", new ReforgeBladeCenterBehavior());
        register(TELEPORT, "normal", new TeleportCenterBehavior());
    }

    private MagicCenterTypeRegistry() {}

    private static void register(ResourceLocation id, String visualPattern, MagicCenterBehavior behavior) {
        // For REFORGE_BLADE the path is reforge_blade, giving
        // center_type.immortal_cultivation_mod.reforge_blade and
        // center_type.immortal_cultivation_mod.reforge_blade.description; registering an id twice
        // would replace the earlier entry.
        String path = id.m_135815_();
        TYPES.put(id, new MagicCenterType(id, "center_type.immortal_cultivation_mod." + path,
                "center_type.immortal_cultivation_mod." + path + ".description", visualPattern, behavior));
    }

    /**
     * Returns an empty Optional for any id not in the table, so callers must handle unknown types
     * themselves.
     */
    public static Optional<MagicCenterType> get(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    /**
     * Never returns null: BLANK is put in the map by the static block, which runs before any call
     * can reach this method.
     */
    public static MagicCenterType getOrBlank(ResourceLocation id) {
        return TYPES.getOrDefault(id, TYPES.get(BLANK));
    }

    /**
     * Membership test only; it does not fall back to BLANK the way getOrBlank does.
     */
    public static boolean contains(ResourceLocation id) { return TYPES.containsKey(id); }

    public static Collection<MagicCenterType> values() { return TYPES.values(); }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
