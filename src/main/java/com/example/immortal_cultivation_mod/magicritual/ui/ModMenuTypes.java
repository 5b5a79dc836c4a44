/*
 * Registers the mod's menu types in a deferred register under the mod namespace. CENTER_FUEL ties
 * the id "center_fuel" to a factory that builds a CenterFuelMenu from the extra data the server
 * sends.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenuTypes {
    /**
     * Entries exist only once this register has run during mod loading, so CENTER_FUEL cannot be
     * read before then.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "immortal_cultivation_mod");

    /** The client builds its copy of the menu from the bytes MagicCenterBlockEntity writes. */
    public static final RegistryObject<MenuType<CenterFuelMenu>> CENTER_FUEL = MENUS.register("center_fuel",
            () -> IForgeMenuType.create(CenterFuelMenu::new));

    private ModMenuTypes() {
    }
}
