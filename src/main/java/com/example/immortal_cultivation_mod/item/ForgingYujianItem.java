/*
 * Builds the tooltip of a forging yujian from the recipe that ForgingSystem finds for the stack;
 * if there is no recipe, only the parent lines are added. Materials are listed first, split into
 * stack-sized lines, then spirit stones, then the average temperature and an optional required
 * fire type. One running index numbers every material and spirit stone line.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ForgingYujianItem extends Item {
    public ForgingYujianItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(stack);
        if (recipe != null) {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.forging_yujian.materials").m_130940_(ChatFormatting.GRAY));
            int index = 1;
            // The entries are copied and sorted by translation key so the list order is stable,
            // whatever order the map iterates in.
            List<Map.Entry<Item, Integer>> required = new ArrayList<>(recipe.required().entrySet());
            required.sort(Comparator.comparing(entry -> entry.getKey().m_5524_()));
            for (Map.Entry<Item, Integer> entry : required) {
                int remaining = entry.getValue();
                ItemStack markerStack = new ItemStack(entry.getKey());
                while (remaining > 0) {
                    // Materials that cannot stack in a forging recipe get one line per item;
                    // others are cut into chunks no larger than the item's max stack size.
                    // Example: 70 items with a max of 64 give lines ×64 and ×6, while 3
                    // non-stacking items give three lines with no count.
                    int stackAmount = ForgingSystem.canStackInForgingRecipe(markerStack) ? Math.min(remaining, markerStack.m_41741_()) : 1;
                    tooltip.add(Component.m_237113_("  " + index++ + ". ")
                            .m_7220_(Component.m_237115_(entry.getKey().m_5524_()))
                            .m_7220_(stackAmount > 1 ? Component.m_237113_(" ×" + stackAmount) : Component.m_237119_())
                            .m_130940_(ChatFormatting.DARK_AQUA));
                    remaining -= stackAmount;
                }
            }

            // Any kind of spirit stone counts, and the lines are always chunked by the max stack
            // size of the default spirit stone.
            int spiritStoneRemaining = recipe.spiritStoneCount();
            ItemStack spiritStoneMarker = new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get());
            while (spiritStoneRemaining > 0) {
                int stackAmount = Math.min(spiritStoneRemaining, spiritStoneMarker.m_41741_());
                tooltip.add(Component.m_237113_("  " + index++ + ". ")
                        .m_7220_(Component.m_237115_("tooltip.immortal_cultivation_mod.forging_yujian.any_spirit_stone"))
                        .m_7220_(stackAmount > 1 ? Component.m_237113_(" ×" + stackAmount) : Component.m_237119_())
                        .m_130940_(ChatFormatting.DARK_AQUA));
                spiritStoneRemaining -= stackAmount;
            }

            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.forging_yujian.temp", recipe.averageTemp()).m_130940_(ChatFormatting.RED));
            // A blank fire type means no fire is required; otherwise the type id is appended to a
            // translation key.
            if (!recipe.requiredFireType().isBlank()) {
                tooltip.add(Component.m_237110_(
                        "tooltip.immortal_cultivation_mod.forging_yujian.required_fire",
                        Component.m_237115_("tooltip.immortal_cultivation_mod.forged.fire." + recipe.requiredFireType())
                ).m_130940_(ChatFormatting.DARK_RED));
            }
        }
        // Lines from the parent come after the recipe lines.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
