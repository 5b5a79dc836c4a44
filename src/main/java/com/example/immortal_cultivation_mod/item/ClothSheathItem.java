/*
 * Lets a server player trade the main-hand item with a weapon kept inside a sheath worn in a
 * Curios back_accessory slot, and keeps sheath state in the stack's custom data tag. swapWeapon
 * checks the held item, walks the back slots for cloth or rigid sheaths, and writes a changed copy
 * of the first usable sheath back through the Curios handler. The stored weapon and the dye colour
 * share one custom data compound under separate keys, so each writer copies the whole tag, changes
 * one key and puts it all back. Colour also sets the custom model data and picks the wool texture.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.CustomModelData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class ClothSheathItem extends Item implements GeoItem, ICurioItem {
    /**
     * Curios slot identifier used both by the swap search and by canEquip, so changing it moves
     * where sheaths can be worn and searched.
     */
    private static final String BACK_ACCESSORY = "back_accessory";
    /**
     * Custom data key holding the saved weapon as a nested compound.
     */
    private static final String STORED_WEAPON = "immortal_cultivation_mod.cloth_sheath_weapon";
    /**
     * Custom data key holding the dye colour name.
     */
    private static final String SHEATH_COLOR = "immortal_cultivation_mod.cloth_sheath_color";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ClothSheathItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns false when the main hand holds something that is not a weapon, when the player has
     * no Curios inventory, or when there is no back_accessory handler; otherwise it returns
     * whatever the slot search returns.
     */
    public static boolean swapWeapon(ServerPlayer player) {
        ItemStack hand = player.m_21205_();
        if (!hand.m_41619_() && !QiInfusedWeapon.isWeapon(hand)) {
            return false;
        }
        return CuriosApi.getCuriosInventory(player)
            .resolve()
            .flatMap(handler -> handler.getStacksHandler(BACK_ACCESSORY)
                .map(back -> swapWeapon(player, handler, back.getStacks(), hand)))
            .orElse(false);
    }

    private static boolean swapWeapon(
        ServerPlayer player,
        ICuriosItemHandler handler,
        IDynamicStackHandler backStacks,
        ItemStack hand
    ) {
        boolean foundEmptySheath = false;
        // Stops at the first sheath where a swap happens, so with two filled sheaths only the
        // lower slot is used.
        for (int slot = 0; slot < backStacks.getSlots(); slot++) {
            ItemStack equipped = backStacks.getStackInSlot(slot);
            boolean cloth = equipped.m_150930_(ModItems.CLOTH_SHEATH.get());
            RigidSheathItem rigid = equipped.m_41720_() instanceof RigidSheathItem item ? item : null;
            if (!cloth && rigid == null) {
                continue;
            }
            // A rigid sheath may refuse the held weapon, but an empty hand is never refused, so
            // drawing works from any rigid sheath.
            if (!hand.m_41619_() && rigid != null && !rigid.acceptsWeapon(hand)) {
                continue;
            }

            // Works on a copy so the equipped stack only changes when the handler replaces it
            // below.
            ItemStack sheath = equipped.m_41777_();
            ItemStack stored = cloth
                ? getStoredWeapon(sheath, GameApi.registryAccess(player))
                : RigidSheathItem.getStoredWeapon(sheath, GameApi.registryAccess(player));
            // Nothing to swap: empty hand and empty sheath
            if (hand.m_41619_() && stored.m_41619_()) {
                // An empty sheath with an empty hand still counts toward success, so the caller
                // can get true even though nothing moved.
                foundEmptySheath = true;
                continue;
            }

            if (cloth) {
                // Storing an empty hand removes the weapon key, which is how drawing leaves the
                // sheath empty.
                setStoredWeapon(sheath, hand, GameApi.registryAccess(player));
            } else {
                RigidSheathItem.setStoredWeapon(sheath, hand, GameApi.registryAccess(player));
            }
            handler.setEquippedCurio(BACK_ACCESSORY, slot, sheath);
            // The old stored item, possibly empty, becomes the main-hand item; e.g. holding a
            // sword with an empty sheath puts the sword away and leaves the hand empty.
            player.m_21008_(InteractionHand.MAIN_HAND, stored);
            // Shown above the hotbar, since the second argument is true; the message key depends
            // on whether a cloth or a rigid sheath was used.
            player.m_5661_(
                Component.m_237115_("message.immortal_cultivation_mod" + (cloth ? ".cloth_sheath_swapped" : ".rigid_sheath_swapped")),
                true
            );
            return true;
        }
        // Reached only when no swap happened: true if some sheath was skipped as empty while the
        // hand was empty, otherwise false.
        return foundEmptySheath;
    }

    public static ItemStack getStoredWeapon(ItemStack sheath, HolderLookup.Provider registries) {
        CompoundTag root = StackData.getOrDefault(sheath, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A sheath with no weapon key yields the shared empty stack.
        if (!root.m_128441_(STORED_WEAPON)) {
            return ItemStack.f_41583_;
        }
        return PersistenceCompat.parseOptional(root.m_128469_(STORED_WEAPON));
    }

    private static void setStoredWeapon(ItemStack sheath, ItemStack weapon, HolderLookup.Provider registries) {
        CompoundTag root = StackData.getOrDefault(sheath, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (weapon.m_41619_()) {
            // Removing only this key keeps the colour and any other data on the sheath.
            root.m_128473_(STORED_WEAPON);
        } else {
            root.m_128365_(STORED_WEAPON, PersistenceCompat.saveOptional(weapon));
        }
        StackData.set(sheath, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Three named items count as wide, and so does any stack whose forging data names the dao
     * recipe.
     */
    public static boolean isWideWeapon(ItemStack weapon) {
        if (weapon.m_150930_(ModItems.DAO.get()) || weapon.m_150930_(ModItems.FLAME_PATTERN_DAO.get()) || weapon.m_150930_(ModItems.BLACK_IRON_GREATSWORD.get())) {
            return true;
        }
        CompoundTag root = StackData.getOrDefault(weapon, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing forging compound reads as an empty tag and an empty string, so the result is
        // false rather than an error.
        return "dao".equals(root.m_128469_("immortal_cultivation_mod.forging").m_128461_("recipe"));
    }

    public static DyeColor color(ItemStack sheath) {
        CompoundTag root = StackData.getOrDefault(sheath, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing or unknown colour name falls back to white.
        return DyeColor.m_41057_(root.m_128461_(SHEATH_COLOR), DyeColor.WHITE);
    }

    public static void setColor(ItemStack sheath, DyeColor color) {
        CompoundTag root = StackData.getOrDefault(sheath, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.m_128359_(SHEATH_COLOR, color.m_41065_());
        StackData.set(sheath, DataComponents.CUSTOM_DATA, CustomData.of(root));
        // Model data is the dye id plus one: white (id 0) gives 1, black (id 15) gives 16.
        StackData.set(sheath, DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(color.m_41060_() + 1));
    }

    public static ResourceLocation woolTexture(ItemStack sheath) {
        // Resolves in the default namespace, e.g. a red sheath gives textures/block/red_wool.png.
        return new ResourceLocation("textures/block/" + color(sheath).m_41065_() + "_wool.png");
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the back_accessory slot accepts the sheath.
        return BACK_ACCESSORY.equals(slotContext.identifier());
    }

    /**
     * Registers no animation controllers.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
