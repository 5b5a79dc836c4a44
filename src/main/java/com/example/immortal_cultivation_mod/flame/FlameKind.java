/*
 * Lists nine flame kinds with fixed stats and maps each one to a cultivation level name, a model
 * index, a block and translated texts. Damage and destruction radius are looked up through
 * CultivationLevels using that level name, so they follow the level definitions held there. fromId
 * and temperatureCeiling turn stored string ids back into kinds, with MORTAL as the fallback.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.block.ModBlocks;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public enum FlameKind {
    /**
     * Constructor arguments are, in order, id, power, stability, minimum temperature, maximum
     * temperature, qi cost and RGB colour; every kind has a minimum of 0.
     */
    MORTAL("normal_fire", 100, 45, 0, 4000, 10, 0xFF8C3A), CRIMSON("crimson_fire", 320, 78, 0, 5000, 20, 0xFF5A32),
    EARTH("earth_fire", 280, 90, 0, 6000, 18, 0xD78B3C), WOOD("wood_fire", 240, 92, 0, 7000, 16, 0x68DC74),
    SOLAR("solar_fire", 560, 85, 0, 7500, 40, 0xFFD45A), NETHER("nether_fire", 420, 70, 0, 8000, 30, 0xA25DDD),
    THUNDER("thunder_fire", 500, 65, 0, 9000, 35, 0x7F95FF), DRAGON("dragon_fire", 650, 75, 0, 10000, 45, 0xFF492A),
    HEAVENLY("heavenly_fire", 800, 95, 0, 12000, 55, 0xBF72FF);

    private final String id; private final int power, stability, minimum, maximum, qiCost, color;
    FlameKind(String id, int power, int stability, int minimum, int maximum, int qiCost, int color) {
        this.id = id; this.power = power; this.stability = stability; this.minimum = minimum; this.maximum = maximum; this.qiCost = qiCost; this.color = color;
    }
    public String id() { return id; }
    public int power() { return power; }
    public int stability() { return stability; }
    public int minTemperature() { return minimum; }
    public int maxTemperature() { return maximum; }
    public int qiCost() { return qiCost; }
    public int color() { return color; }
    /**
     * True for every kind except MORTAL.
     */
    public boolean special() { return this != MORTAL; }
    
    /**
     * The returned level names are passed to CultivationLevels by the damage and radius methods,
     * so changing one changes those values.
     */
    public String damageCultivationLevel() {
        return switch (this) {
            case MORTAL -> "练气前期";
            case CRIMSON -> "筑基前期";
            case EARTH -> "筑基后期";
            case WOOD -> "金丹前期";
            case SOLAR -> "金丹中期";
            case NETHER -> "金丹后期";
            case THUNDER -> "元婴前期";
            case DRAGON -> "元婴中期";
            case HEAVENLY -> "元婴后期";
        };
    }
    
    /** 单发伤害值，等于当前阶段的满血的15% */
    public float shotDamage() {
        // The level's max HP times 0.15; a max HP of 200 gives 30 per shot.
        var def = CultivationLevels.getLevelDef(damageCultivationLevel());
        return def.maxHp() * 0.15F;
    }
    
    /** 真炎场持续伤害，为满血的5%/秒 */
    public float contactDamagePerSecond() {
        // Same lookup at 5%; a max HP of 200 gives 10 per second.
        var def = CultivationLevels.getLevelDef(damageCultivationLevel());
        return def.maxHp() * 0.05F;
    }
    
    /** 销毁方块范围 */
    public int destructionRadius() {
        // Realm index 2 gives 5, 3 gives 15, 4 gives 60, and any other index gives 3.
        int realm = CultivationLevels.getRealmIndex(damageCultivationLevel());
        return switch (realm) {
            case 2 -> 5;
            case 3 -> 15;
            case 4 -> 60;
            default -> 3;
        };
    }

    public static int temperatureCeiling(String fireType) {
        // The two group ids map to fixed ceilings; any other string, including null or an unknown
        // id, goes through fromId, so unknown ids get MORTAL's 4000.
        return "ling_fire".equals(fireType) ? 4000 :
                "zhen_fire".equals(fireType) ? 10000 : fromId(fireType).maxTemperature();
    }

    public int modelIndex() {
        // The values currently match declaration order 0..8; because the mapping is spelled out,
        // reordering the constants does not shift the model indexes.
        return switch (this) {
            case MORTAL -> 0; case CRIMSON -> 1; case EARTH -> 2; case WOOD -> 3; case SOLAR -> 4;
            case NETHER -> 5; case THUNDER -> 6; case DRAGON -> 7; case HEAVENLY -> 8;
        };
    }

    public Component displayName() { return Component.m_237115_(key()); }
    public Component affinity() { return Component.m_237115_(key() + ".affinity"); }
    public Component maxGrade() { return Component.m_237115_(key() + ".max_grade"); }
    /**
     * displayName uses this key as is, while affinity and maxGrade append .affinity and
     * .max_grade, giving for example flame.immortal_cultivation_mod.solar_fire.affinity.
     */
    private String key() { return "flame.immortal_cultivation_mod." + id; }

    public static FlameKind fromId(String id) {
        // A linear scan over the nine constants; null or an unmatched id returns MORTAL instead of
        // throwing.
        if (id != null) for (FlameKind kind : values()) if (kind.id.equals(id)) return kind;
        return MORTAL;
    }
    
    public Block block() {
        // MORTAL uses a vanilla block; every other kind resolves its ModBlocks entry through get()
        // at call time.
        return switch (this) {
            case MORTAL -> Blocks.f_50083_;
            case CRIMSON -> ModBlocks.CRIMSON_FIRE.get();
            case EARTH -> ModBlocks.EARTH_FIRE.get();
            case WOOD -> ModBlocks.WOOD_FIRE.get();
            case SOLAR -> ModBlocks.SOLAR_FIRE.get();
            case NETHER -> ModBlocks.NETHER_FIRE.get();
            case THUNDER -> ModBlocks.THUNDER_FIRE.get();
            case DRAGON -> ModBlocks.DRAGON_FIRE.get();
            case HEAVENLY -> ModBlocks.HEAVENLY_FIRE.get();
        };
    }
}
