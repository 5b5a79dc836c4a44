/*
 * A custom crafting recipe. A grid holding exactly one stack from the ItemTags.f_13167_ tag and
 * one Items.f_42574_ stack, with nothing else, yields three ModItems.woolStrip items in the colour
 * mapped from that tagged item. matches checks the grid, and assemble builds the result from the
 * tagged stack. getRemainingItems returns the Items.f_42574_ stack to its slot with one more
 * damage point instead of letting it be used up.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class WoolStrippingRecipe extends CustomRecipe {
    /**
     * Maps sixteen Items constants to a DyeColor. assemble falls back to WHITE for a tagged item
     * with no entry here. Map.ofEntries throws at class initialisation if a key appears twice.
     */
    private static final Map<Item, DyeColor> WOOL_COLORS = Map.ofEntries(
            Map.entry(Items.f_41870_, DyeColor.WHITE),
            Map.entry(Items.f_41871_, DyeColor.ORANGE),
            Map.entry(Items.f_41872_, DyeColor.MAGENTA),
            Map.entry(Items.f_41873_, DyeColor.LIGHT_BLUE),
            Map.entry(Items.f_41874_, DyeColor.YELLOW),
            Map.entry(Items.f_41875_, DyeColor.LIME),
            Map.entry(Items.f_41876_, DyeColor.PINK),
            Map.entry(Items.f_41877_, DyeColor.GRAY),
            Map.entry(Items.f_41878_, DyeColor.LIGHT_GRAY),
            Map.entry(Items.f_41932_, DyeColor.CYAN),
            Map.entry(Items.f_41933_, DyeColor.PURPLE),
            Map.entry(Items.f_41934_, DyeColor.BLUE),
            Map.entry(Items.f_41935_, DyeColor.BROWN),
            Map.entry(Items.f_41936_, DyeColor.GREEN),
            Map.entry(Items.f_41937_, DyeColor.RED),
            Map.entry(Items.f_41938_, DyeColor.BLACK));

    public WoolStrippingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer input, Level level) {
        int wool = 0;
        int shears = 0;
        // Visits every slot index from 0 up to m_6643_. Any stack that is not skipped, not tagged
        // and not Items.f_42574_ makes the match fail at once.
        for (ItemStack stack : IntStream.range(0, input.m_6643_()).mapToObj(input::m_8020_).toList()) {
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_204117_(ItemTags.f_13167_)) {
                wool++;
            } else if (stack.m_150930_(Items.f_42574_)) {
                shears++;
            } else {
                return false;
            }
        }
        // Duplicates fail: two tagged stacks give wool == 2 and return false. An empty grid ends
        // at 0 and 0, which is also false.
        return wool == 1 && shears == 1;
    }

    public ItemStack assemble(CraftingContainer input, RegistryAccess registries) {
        // Returns on the first tagged stack in slot order, which is the only one once matches has
        // passed. ItemStack.f_41583_ comes back only for a grid with no tagged stack.
        for (ItemStack stack : IntStream.range(0, input.m_6643_()).mapToObj(input::m_8020_).toList()) {
            if (stack.m_204117_(ItemTags.f_13167_)) {
                DyeColor color = WOOL_COLORS.getOrDefault(stack.m_41720_(), DyeColor.WHITE);
                return new ItemStack(ModItems.woolStrip(color), 3);
            }
        }
        return ItemStack.f_41583_;
    }

    public NonNullList<ItemStack> getRemainingItems(CraftingContainer input) {
        // Every slot starts as f_41583_, so only slots holding Items.f_42574_ can leave something
        // behind.
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(input.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < input.m_6643_(); i++) {
            ItemStack stack = input.m_8020_(i);
            if (stack.m_150930_(Items.f_42574_)) {
                // Shears stay in the grid with one more point of damage unless they break
                ItemStack shears = stack.m_255036_(1);
                shears.m_41721_(shears.m_41773_() + 1);
                // The stack goes back only while its new m_41773_ value stays below m_41776_. For
                // example, a stack at 4 with a limit of 5 becomes 5, so it is left out and the
                // slot ends empty.
                if (shears.m_41773_() < shears.m_41776_()) {
                    remaining.set(i, shears);
                }
            }
        }
        return remaining;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid of two or more cells, such as 2 by 1, can hold the two required stacks. A 1 by
        // 1 grid cannot.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipeSerializers.WOOL_STRIPPING.get();
    }
}
