// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuType (not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Unlike the real class, these menu types are plain objects that are never added to the game's
 * menu registry, so they have no registry name or id.
 */
public class MenuType<T extends AbstractContainerMenu> {
    /** generic_9x3: the single chest's menu */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(ChestMenu::new, net.minecraft.world.flag.FeatureFlags.f_244332_);
    /** crafting: the crafting table's 3x3 menu */
    public static final MenuType<CraftingMenu> f_39968_ = new MenuType<>(CraftingMenu::new, net.minecraft.world.flag.FeatureFlags.f_244332_);
    public static final MenuType<HopperMenu> HOPPER = new MenuType<>(HopperMenu::new, net.minecraft.world.flag.FeatureFlags.f_244332_);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    /** create */
    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    /** requiredFeatures */
    public FeatureFlagSet m_245183_() {
        return requiredFeatures;
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create */
        T m_39994_(int containerId, Inventory inventory);
    }
}
