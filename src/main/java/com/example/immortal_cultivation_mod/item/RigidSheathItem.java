/*
 * Implements a back-worn curio item that holds one weapon, saved as a stack tag under a key in the
 * sheath's custom data. The sheath kind decides which weapons fit: a fixed list of mod items, or
 * the recipe string in a weapon's forging data. getStoredWeapon and setStoredWeapon work on a copy
 * of the custom-data tag, and setStoredWeapon writes the whole tag back afterwards. Rendering goes
 * through GeckoLib with a per-item animation cache and no controllers.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Back-worn sheath that can store one matching sword or dao. */
public final class RigidSheathItem extends Item implements GeoItem, ICurioItem {
    public enum Kind { SWORD, DAO }

    /**
     * Exact curio slot identifier compared in canEquip.
     */
    private static final String BACK_ACCESSORY = "back_accessory";
    private static final String STORED_WEAPON = "immortal_cultivation_mod.rigid_sheath_weapon";

    private final Kind kind;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RigidSheathItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    public boolean acceptsWeapon(ItemStack stack) {
        // An empty stack is always accepted, so emptying the sheath is always allowed.
        if (stack.m_41619_()) return true;
        return kind == Kind.DAO ? isDaoWeapon(stack) : isSwordWeapon(stack);
    }

    public static boolean isDaoWeapon(ItemStack stack) {
        // Matches either item listed here, or any stack whose forging recipe is "dao".
        return stack.m_150930_(ModItems.DAO.get())
                || stack.m_150930_(ModItems.FLAME_PATTERN_DAO.get())
                || "dao".equals(forgingRecipe(stack));
    }

    public static boolean isSwordWeapon(ItemStack stack) {
        // Matches any listed item, or any stack whose forging recipe is "flying_sword".
        return stack.m_150930_(ModItems.BLACK_IRON_JIAN.get())
                || stack.m_150930_(ModItems.BLACK_IRON_GREATSWORD.get())
                || stack.m_150930_(ModItems.THUNDERWOOD_SWORD.get())
                || stack.m_150930_(ModItems.SEVEN_STAR_SWORD.get())
                || stack.m_150930_(ModItems.FLYING_SWORD.get())
                || stack.m_150930_(ModItems.TAOMU_SWORD.get())
                || stack.m_150930_(ModItems.COPPER_COIN_SWORD.get())
                || "flying_sword".equals(forgingRecipe(stack));
    }

    private static String forgingRecipe(ItemStack stack) {
        // Returns "" when the stack has no forging compound, so unforged items match no recipe.
        CompoundTag root = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.m_128441_("immortal_cultivation_mod.forging")) return "";
        return root.m_128469_("immortal_cultivation_mod.forging").m_128461_("recipe");
    }

    public static ItemStack getStoredWeapon(ItemStack sheath, HolderLookup.Provider registries) {
        CompoundTag root = StackData.getOrDefault(sheath, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Returns the shared empty stack when nothing is stored.
        if (!root.m_128441_(STORED_WEAPON)) return ItemStack.f_41583_;
        return PersistenceCompat.parseOptional(root.m_128469_(STORED_WEAPON));
    }

    static void setStoredWeapon(ItemStack sheath, ItemStack weapon, HolderLookup.Provider registries) {
        // Changes a copy and writes it back whole, so other custom-data keys survive. An empty
        // weapon removes the entry instead of storing an empty stack.
        CompoundTag root = StackData.getOrDefault(sheath, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (weapon.m_41619_()) {
            root.m_128473_(STORED_WEAPON);
        } else {
            root.m_128365_(STORED_WEAPON, PersistenceCompat.saveOptional(weapon));
        }
        StackData.set(sheath, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only a slot with exactly this identifier accepts the item.
        return BACK_ACCESSORY.equals(slotContext.identifier());
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
