// Stand-in for Forge 47's net.minecraftforge.common.ForgeSpawnEggItem (not the real class).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

/** A spawn egg whose entity type is looked up late (it may be registered after the item). */
public class ForgeSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    @Override
    protected EntityType<?> getDefaultType() {
        return typeSupplier.get();
    }

    /** The registered spawn egg whose own entity type is the given one; null when there is none. */
    public static SpawnEggItem fromEntityType(EntityType<?> type) {
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof SpawnEggItem egg && egg.m_43228_(null) == type) {
                return egg;
            }
        }
        return null;
    }
}
