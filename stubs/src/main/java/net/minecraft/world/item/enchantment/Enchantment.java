// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (not the real class).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public abstract class Enchantment {
    /** Every enchantment by id, filled as Enchantments registers them. */
    static final Map<ResourceLocation, Enchantment> BY_ID = new LinkedHashMap<>();

    private final Rarity rarity;
    private final EquipmentSlot[] slots;
    private final int maxLevel;

    protected Enchantment(Rarity rarity, EquipmentSlot[] slots, int maxLevel) {
        this.rarity = rarity;
        this.slots = slots;
        this.maxLevel = maxLevel;
    }

    /** Looks an enchantment up by id (the stand-in's registry). */
    @Nullable
    public static Enchantment byId(ResourceLocation id) {
        return BY_ID.get(id);
    }

    /** The id this enchantment is registered under, or null. */
    @Nullable
    public ResourceLocation id() {
        for (Map.Entry<ResourceLocation, Enchantment> entry : BY_ID.entrySet()) {
            if (entry.getValue() == this) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The slots this enchantment applies from. */
    public EquipmentSlot[] slots() {
        return slots;
    }

    public enum Rarity {
        COMMON,
        UNCOMMON,
        RARE,
        VERY_RARE
    }
}
