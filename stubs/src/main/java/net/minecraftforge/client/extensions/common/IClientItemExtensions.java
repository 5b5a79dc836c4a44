// Stand-in for Forge 47's net.minecraftforge.client.extensions.common.IClientItemExtensions (not the real class).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side hooks an item hands out through its initializeClient. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The renderer for items whose model asks for a custom (built-in entity) renderer; null for none. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Forge's default returns the vanilla built-in item renderer here, not null.
        return null;
    }

    /** The model worn armor is drawn with; the original one unless an item replaces it. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        return original;
    }
}
