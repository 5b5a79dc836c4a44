/*
 * Garment item that stores a model id and a Curios slot identifier. Its m_41503_ value is chosen
 * from the slot, and Curios equipping is limited to that slot. It also supplies GeckoLib with a
 * per-instance animation cache.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** 衣物物品：保存模型 ID 和 Curios 槽位。 */
public final class CultivationGarmentItem extends Item implements GeoItem, ICurioItem {
    private final String model;
    private final String slot;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CultivationGarmentItem(String model, String slot) {
        // "head_accessory" gives 600, "boots" gives 900, and any other slot gives 1800.
        super(new Item.Properties().m_41503_(switch (slot) {
            case "head_accessory" -> 600;
            case "boots" -> 900;
            default -> 1800;
        }));
        this.model = model;
        this.slot = slot;
    }

    public String model() {
        return model;
    }

    public String slot() {
        return slot;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repairMaterial) {
        // Because && binds tighter than ||, the boots check applies only to Items.f_42454_. The
        // ItemTags.f_13167_ tag, the wool_strips tag and super's answer are accepted for every
        // slot.
        return repairMaterial.m_204117_(ItemTags.f_13167_)
                || repairMaterial.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("immortal_cultivation_mod", "wool_strips")))
                || slot.equals("boots") && repairMaterial.m_150930_(Items.f_42454_)
                || super.m_6832_(stack, repairMaterial);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // An item constructed with a slot string that matches no Curios identifier can never be
        // equipped.
        return slot.equals(slotContext.identifier());
    }

    /**
     * No controllers are registered, so GeckoLib has no animation controllers for this item. The
     * cache created in the field initializer is what getAnimatableInstanceCache returns.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
