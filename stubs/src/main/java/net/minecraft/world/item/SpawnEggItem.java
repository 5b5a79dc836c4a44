// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SpawnEggItem (not the real class).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** getColor */
    public int m_43211_(int layer) {
        return layer == 0 ? backgroundColor : highlightColor;
    }

    /** getType: the EntityTag id in the tag if it names an entity type, else this egg's own type. */
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id"));
                if (id != null && BuiltInRegistries.f_256780_.m_7804_(id)) {
                    return BuiltInRegistries.f_256780_.m_7745_(id);
                }
            }
        }
        return getDefaultType();
    }

    /** Forge: the egg's own entity type. */
    protected EntityType<?> getDefaultType() {
        return defaultType;
    }
}
