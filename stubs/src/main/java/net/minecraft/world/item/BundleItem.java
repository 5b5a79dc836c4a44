// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BundleItem (not the real class).
package net.minecraft.world.item;

/**
 * No bundle storage or stacking behaviour here, unlike Minecraft's BundleItem.
 */
public class BundleItem extends Item {
    public BundleItem(Item.Properties properties) {
        super(properties);
    }
}
