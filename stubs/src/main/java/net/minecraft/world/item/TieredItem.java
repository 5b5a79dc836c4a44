// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TieredItem (not the real class).
package net.minecraft.world.item;

/**
 * Unlike Minecraft, this stub does not take the item's enchantability from its tier.
 */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.m_41499_(tier.m_6609_()));
        this.tier = tier;
    }

    /** getTier */
    public Tier m_43314_() {
        return tier;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return tier.m_6282_().test(repair) || super.m_6832_(stack, repair);
    }
}
