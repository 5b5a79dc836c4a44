// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TridentItem (not the real class).
package net.minecraft.world.item;

/**
 * Unlike Minecraft, this stub has no throw on release and no attack modifiers.
 */
public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }
}
