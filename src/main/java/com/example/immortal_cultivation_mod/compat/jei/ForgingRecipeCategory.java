/*
 * Lays out one forging recipe in a 176 by 176 JEI panel. The jade slip sits at the top left.
 * Materials and spirit stones fill a five-column grid of 18-pixel cells below it, and the result
 * sits on the right behind an animated flame and an arrow. setRecipe builds the slots in order and
 * uses one running slot index, so spirit stones continue the grid after the last material.
 * createRecipeExtras adds the text lines for the jade slip, temperature, fire and process.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ForgingRecipeCategory implements IRecipeCategory<ForgingJeiRecipe> {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 176;
    /**
     * Grid width: slot index i goes to column i % 5 and row i / 5.
     */
    private static final int MATERIAL_COLUMNS = 5;

    /**
     * Built once in the constructor from a mod block and returned on every getIcon call.
     */
    private final IDrawable icon;

    public ForgingRecipeCategory(IGuiHelper guiHelper) {
        icon = guiHelper.createDrawableItemLike(ModBlocks.QINGTONG_YINHUO_DING.get());
    }

    @Override
    public RecipeType<ForgingJeiRecipe> getRecipeType() {
        return ForgingJeiPlugin.FORGING;
    }

    @Override
    public Component getTitle() {
        return Component.m_237115_("jei.immortal_cultivation_mod.category.forging");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder,
                          ForgingJeiRecipe displayRecipe,
                          IFocusGroup focuses) {
        ForgingSystem.ForgingRecipe recipe = displayRecipe.forgingRecipe();
        // The jade slip takes the top-left cell at (1, 1), above the material grid.
        builder.addInputSlot(1, 1)
                .setStandardSlotBackground()
                .setSlotName("jade_slip")
                .addItemStack(displayRecipe.jadeSlip());

        // A sorted copy only controls grid placement.
        List<Map.Entry<Item, Integer>> materials =
                new ArrayList<>(recipe.required().entrySet());
        // Sorting by the items' registry id strings fixes the order, so a recipe always lays out
        // the same way whatever order its required map iterates in.
        materials.sort(Comparator.comparing(
                entry -> BuiltInRegistries.f_257033_.m_7981_(entry.getKey()).toString()));

        // Shared by materials and spirit stones, so it sets each slot's grid cell and also makes
        // every slot name unique.
        int slotIndex = 0;
        for (Map.Entry<Item, Integer> material : materials) {
            ItemStack sample = new ItemStack(material.getKey());
            // Split the required count into stack-sized slots; items that cannot
            // stack in a forging recipe take one slot each.
            int remaining = material.getValue();
            while (remaining > 0) {
                // With 100 required and a stack limit of 64, this gives slots of 64 and 36. An
                // unstackable item needing 3 gives three slots of 1. A zero or negative count adds
                // no slot.
                int count = ForgingSystem.canStackInForgingRecipe(sample)
                        ? Math.min(remaining, sample.m_41741_())
                        : 1;
                addMaterialSlot(builder, slotIndex, List.of(sample.m_255036_(count)),
                        "material_" + slotIndex);
                slotIndex++;
                remaining -= count;
            }
        }

        // Each spirit-stone slot cycles through the low, medium and high tiers.
        int remainingSpiritStones = recipe.spiritStoneCount();
        // The low tier's stack limit sizes every spirit-stone slot, and the medium and high stacks
        // in that slot use the same count.
        ItemStack lowSpiritStone = new ItemStack(ModItems.SPIRIT_STONE.get());
        while (remainingSpiritStones > 0) {
            int count = Math.min(remainingSpiritStones, lowSpiritStone.m_41741_());
            // Same cell formula as addMaterialSlot: index 7 lands at column 2, row 1, which is
            // (37, 45).
            var spiritStones = builder.addInputSlot(1 + (slotIndex % MATERIAL_COLUMNS) * 18,
                            27 + (slotIndex / MATERIAL_COLUMNS) * 18)
                    .setStandardSlotBackground()
                    .setSlotName("spirit_stone_" + slotIndex)
                    .addItemStacks(List.of(
                            lowSpiritStone.m_255036_(count),
                            new ItemStack(ModItems.MEDIUM_SPIRIT_STONE.get()).m_255036_(count),
                            new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()).m_255036_(count)));
            // Tell the player that any tier is accepted.
            spiritStones.addRichTooltipCallback((slotView, tooltip) -> tooltip.add(
                    Component.m_237115_(
                            "tooltip.immortal_cultivation_mod.forging_yujian.any_spirit_stone")));
            slotIndex++;
            remainingSpiritStones -= count;
        }

        // The result sits at (151, 31), on the row of the flame and arrow. The invisible input
        // added after it makes the result also count as an input of this recipe when JEI matches a
        // focus.
        builder.addOutputSlot(151, 31)
                .setOutputSlotBackground()
                .setSlotName("result")
                .addItemStack(displayRecipe.result());
        // The result is also registered as an invisible input.
        builder.addInvisibleIngredients(RecipeIngredientRole.INPUT)
                .addItemStack(displayRecipe.result());
    }

    /**
     * Places one input slot at the grid cell for slotIndex, starting at (1, 27) with an 18-pixel
     * pitch, and fills it with the given stacks.
     */
    private static IRecipeSlotBuilder addMaterialSlot(IRecipeLayoutBuilder builder,
                                                      int slotIndex,
                                                      List<ItemStack> stacks,
                                                      String slotName) {
        return builder.addInputSlot(
                        1 + (slotIndex % MATERIAL_COLUMNS) * 18,
                        27 + (slotIndex / MATERIAL_COLUMNS) * 18)
                .setStandardSlotBackground()
                .setSlotName(slotName)
                .addItemStacks(stacks);
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras,
                                   ForgingJeiRecipe displayRecipe,
                                   IFocusGroup focuses) {
        ForgingSystem.ForgingRecipe recipe = displayRecipe.forgingRecipe();
        // The flame animation runs over 200 ticks and sits left of the arrow, which points at the
        // result slot.
        extras.addAnimatedRecipeFlame(200).setPosition(100, 31);
        extras.addRecipeArrow().setPosition(119, 31);
        // Dark grey label, 90 by 10, placed just right of the jade slip slot.
        extras.addText(Component.m_237115_(
                        "jei.immortal_cultivation_mod.forging.jade_slip")
                .m_130940_(ChatFormatting.DARK_GRAY), 90, 10).setPosition(22, 4);
        // Three lines, each 174 wide, sit at y 140, 152 and 164, 12 apart, below the grid; this
        // first line passes averageTemp as an argument to its key.
        extras.addText(Component.m_237110_(
                        "jei.immortal_cultivation_mod.forging.temperature",
                        recipe.averageTemp())
                .m_130940_(ChatFormatting.DARK_GRAY), 174, 10).setPosition(1, 140);
        // A blank fire type picks the any-fire text; otherwise the type is appended to the forged
        // fire key, and the resulting text is passed into the fire line.
        Component fire = recipe.requiredFireType().isBlank()
                ? Component.m_237115_("jei.immortal_cultivation_mod.forging.any_fire")
                : Component.m_237115_(
                        "tooltip.immortal_cultivation_mod.forged.fire."
                                + recipe.requiredFireType());
        extras.addText(Component.m_237110_(
                        "jei.immortal_cultivation_mod.forging.fire", fire)
                .m_130940_(ChatFormatting.DARK_GRAY), 174, 10).setPosition(1, 152);
        // directOutput chooses between the direct_output and water_tempering keys for the last
        // line.
        String processKey = recipe.directOutput()
                ? "direct_output"
                : "water_tempering";
        extras.addText(Component.m_237115_(
                        "jei.immortal_cultivation_mod.forging." + processKey)
                .m_130940_(ChatFormatting.DARK_GRAY), 174, 10).setPosition(1, 164);
    }

    @Override
    public ResourceLocation getRegistryName(ForgingJeiRecipe recipe) {
        // Returns the forging/ id built by ForgingJeiPlugin, so JEI can tell these recipes apart.
        return recipe.id();
    }
}
