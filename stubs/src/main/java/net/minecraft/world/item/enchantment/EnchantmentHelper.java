// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper (not the real class).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** storeEnchantment */
    public static CompoundTag m_182443_(@Nullable ResourceLocation id, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", String.valueOf(id));
        // Minecraft stores the level as a short tag, but this stub writes an int tag.
        tag.m_128405_("lvl", level);
        return tag;
    }

    /** getEnchantmentId */
    @Nullable
    public static ResourceLocation m_182432_(Enchantment enchantment) {
        return enchantment.id();
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        Integer level = m_44831_(stack).get(enchantment);
        return level == null ? 0 : level;
    }

    /** getEnchantments: the stack's stored enchantments with their levels. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        // For an enchanted book, Minecraft reads its StoredEnchantments list, and setEnchantments
        // writes a book's entries there as well; this stub always uses the stack's Enchantments
        // tag.
        return m_44882_(stack.m_41785_());
    }

    /** deserializeEnchantments */
    public static Map<Enchantment, Integer> m_44882_(ListTag list) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : Enchantment.byId(id);
            if (enchantment != null) {
                out.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
            }
        }
        return out;
    }

    /** setEnchantments */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            if (entry.getKey() != null) {
                list.add(m_182443_(m_182432_(entry.getKey()), entry.getValue()));
            }
        }
        if (list.isEmpty()) {
            stack.m_41749_("Enchantments");
        } else {
            stack.m_41784_().m_128365_("Enchantments", list);
        }
    }

    /** getEnchantmentLevel(enchantment, entity): the highest level across the entity's slots for it. */
    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (EquipmentSlot slot : enchantment.slots()) {
            best = Math.max(best, m_44843_(enchantment, entity.m_6844_(slot)));
        }
        return best;
    }
}
