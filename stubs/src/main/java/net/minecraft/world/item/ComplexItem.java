// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ComplexItem (not the real class).
package net.minecraft.world.item;

public class ComplexItem extends Item {
    public ComplexItem(Item.Properties properties) {
        super(properties);
    }
}
