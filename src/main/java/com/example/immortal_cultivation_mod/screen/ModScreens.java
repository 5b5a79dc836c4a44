/*
 * Registers the mod's six menu types in one deferred register under the mod id. Each MenuType is
 * built lazily from its menu class's constructor reference together with FeatureFlags.f_244332_.
 * Entries are created only once MENUS is added to the mod event bus, and no RegistryObject holds a
 * value before that.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModScreens {
    /**
     * The string ids passed to register become the registry paths in this namespace, so renaming
     * one changes the menu's registered id.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            ForgeRegistries.MENU_TYPES, "immortal_cultivation_mod");

    public static final RegistryObject<MenuType<DebugWeaponEditorMenu>> DEBUG_WEAPON_EDITOR = MENUS.register(
            "debug_weapon_editor", () -> new MenuType<>(DebugWeaponEditorMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<QiPouchMenu>> QI_POUCH = MENUS.register(
            "qi_pouch", () -> new MenuType<>(QiPouchMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<DingMenu>> DING = MENUS.register(
            "ding", () -> new MenuType<>(DingMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<RestrictionTableMenu>> RESTRICTION_TABLE = MENUS.register(
            "restriction_table", () -> new MenuType<>(RestrictionTableMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<TalismanDrawingMenu>> TALISMAN_DRAWING = MENUS.register(
            "talisman_drawing", () -> new MenuType<>(TalismanDrawingMenu::new, FeatureFlags.f_244332_));
    public static final RegistryObject<MenuType<MedicineDrawerMenu>> MEDICINE_DRAWER = MENUS.register(
            "medicine_drawer", () -> new MenuType<>(MedicineDrawerMenu::new, FeatureFlags.f_244332_));

    /**
     * The class holds only static registrations and is never instantiated.
     */
    private ModScreens() {
    }
}
