/*
 * Paper and ink used in talisman crafting, each with a tier clamped when the item is built. Static
 * helpers let crafting code test a stack's kind and read its tier, and the tooltip shows the tier
 * in the kind's colour.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.RenderText;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class TalismanMaterialItem extends Item {
    private final Kind kind;
    private final int tier;

    public TalismanMaterialItem(Properties properties, Kind kind, int tier) {
        super(properties);
        this.kind = kind;
        // Paper tiers are kept within 1-5 and ink tiers within 1-8, so paper built with tier 7
        // becomes 5, and any tier of 0 becomes 1.
        this.tier = Math.max(1, Math.min(kind == Kind.PAPER ? 5 : 8, tier));
    }

    public Kind kind() {
        return kind;
    }

    public int tier() {
        return tier;
    }

    public static boolean isPaper(ItemStack stack) {
        return stack.m_41720_() instanceof TalismanMaterialItem material && material.kind == Kind.PAPER;
    }

    public static boolean isInk(ItemStack stack) {
        return stack.m_41720_() instanceof TalismanMaterialItem material && material.kind == Kind.INK;
    }

    /**
     * Returns 0 for stacks that are not talisman materials, which is below every real tier.
     */
    public static int tier(ItemStack stack) {
        return stack.m_41720_() instanceof TalismanMaterialItem material ? material.tier : 0;
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(RenderText.withColor(Component.m_237110_(
                "tooltip.immortal_cultivation_mod.talisman_material." + kind.id,
                tier
        ), kind.color));
        super.m_7373_(stack, context, tooltip, flag);
    }

    /**
     * id picks the tooltip's translation key and color tints that tooltip line.
     */
    public enum Kind {
        PAPER("paper", 0xD4B15E),
        INK("ink", 0xA83B2E);

        private final String id;
        private final int color;

        Kind(String id, int color) {
            this.id = id;
            this.color = color;
        }
    }
}
