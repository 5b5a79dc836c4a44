/*
 * Adds the mod's lines to item tooltips on the client, except for ZHENPAN stacks, which are left
 * alone. Weapon-restriction lines go near the top for restricted weapons and at the end otherwise.
 * Stored-qi lines are added to every stack that gets this far. HigherWeaponItem stacks then get
 * the seven-star line if they are the seven-star sword and stop there. Other stacks go on to get
 * forging purity, mold and sharpening lines, with detail lines shown only when Screen.m_96638_()
 * holds and a prompt line from shiftForBuffTooltip shown otherwise.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.item.CultivationItemRarity;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.HigherWeaponItem;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.SevenStarPattern;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class ClientItemEvents {
    private ClientItemEvents() {
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (event.getItemStack().m_150930_(ModItems.ZHENPAN.get())) {
            return;
        }

        boolean weaponStats = event.getItemStack().m_41720_() instanceof HigherWeaponItem;
        boolean restrictedWeapon = WeaponRestrictionSystem.isWeapon(event.getItemStack());
        if (restrictedWeapon) {
            // Inserted at index 1, right after the first existing line, or at index 0 when the
            // list is empty, so Math.min never yields an index past the end.
            event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), WeaponRestrictionSystem.tooltips(event.getItemStack()));
        }

        // The rarity line appears only when the debug eye is on and only for stacks that are not
        // HigherWeaponItem.
        if (!weaponStats && ClientData.debugEyeEnabled()) {
            event.getToolTip().add(CultivationItemRarity.tooltip(event.getItemStack()));
        }
        QiInfusedWeapon.appendStoredQiTooltips(event.getItemStack(), event.getToolTip());
        if (weaponStats) {
            if (event.getItemStack().m_150930_(com.example.immortal_cultivation_mod.item.ModItems.SEVEN_STAR_SWORD.get())) {
                event.getToolTip().add(SevenStarPattern.tooltip(event.getItemStack()));
            }
            // HigherWeaponItem stacks leave here, skipping the forging and sharpening lines and
            // the trailing restriction lines, which for restricted weapons were already inserted
            // near the top.
            return;
        }

        if (ForgingSystem.isPurityMaterial(event.getItemStack())) {
            event.getToolTip().add(ForgingSystem.purityTooltip(event.getItemStack()));
            // Nested under the purity check, so the buff line or its prompt always follows the
            // purity line.
            if (ForgingSystem.isForgeMaterial(event.getItemStack())) {
                if (Screen.m_96638_()) {
                    event.getToolTip().add(ForgingSystem.materialBuffTooltip(event.getItemStack()));
                } else {
                    event.getToolTip().add(ForgingSystem.shiftForBuffTooltip());
                }
            }
        }
        Component moldStats = ForgingSystem.moldTooltip(event.getItemStack());
        // An empty mold tooltip means the stack has no mold data; finished forged items show
        // forgedWeaponTooltip in place of the raw mold stats.
        if (!moldStats.getString().isEmpty()) {
            event.getToolTip().add(ForgingSystem.isFinishedForgedItem(event.getItemStack())
                    ? ForgingSystem.forgedWeaponTooltip(event.getItemStack())
                    : moldStats);
            if (Screen.m_96638_()) {
                event.getToolTip().addAll(ForgingSystem.forgedDetailTooltips(event.getItemStack()));
            } else {
                event.getToolTip().add(ForgingSystem.shiftForBuffTooltip());
            }
        }

        Component sharpened = IdentityItems.weaponBuffTooltip(event.getItemStack());
        if (!sharpened.getString().isEmpty()) {
            event.getToolTip().add(sharpened);
        }
        // Restriction lines are added here only when they were not inserted near the top, so no
        // stack gets them twice.
        if (!restrictedWeapon) {
            event.getToolTip().addAll(WeaponRestrictionSystem.tooltips(event.getItemStack()));
        }
    }
}
