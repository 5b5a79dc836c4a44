/*
 * Renders one JEI category of acquisition recipes for a given Kind on a fixed 176×164 panel. The
 * source slot sits on the left and the result slot on the right, with a centred title, an arrow
 * and a scroll box of notes. Besides the visible slots, it registers the source icon, the result
 * and related items as invisible ingredients. That way JEI lookups by any of those items find the
 * recipe.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AcquisitionRecipeCategory implements IRecipeCategory<AcquisitionRecipe> {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 164;
    private final RecipeType<AcquisitionRecipe> type;
    /**
     * The kind chooses the title key, the action line in the scroll box, and whether a vessel
     * input slot is shown.
     */
    private final AcquisitionRecipe.Kind kind;
    private final IDrawable icon;

    public AcquisitionRecipeCategory(IGuiHelper helper, RecipeType<AcquisitionRecipe> type,
                                     AcquisitionRecipe.Kind kind, ItemStack icon) {
        this.type = type;
        this.kind = kind;
        this.icon = helper.createDrawableItemStack(icon);
    }

    @Override public RecipeType<AcquisitionRecipe> getRecipeType() { return type; }
    @Override public Component getTitle() { return AcquisitionCatalog.text("category." + kind.name().toLowerCase(Locale.ROOT)); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }
    /**
     * Uses the recipe id as registry name; collect builds ids from source, data table and branch,
     * keeping them distinct.
     */
    @Override public ResourceLocation getRegistryName(AcquisitionRecipe recipe) { return recipe.id(); }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, AcquisitionRecipe recipe, IFocusGroup focuses) {
        // The source icon sits in a catalyst slot, and its tooltip adds the source name.
        builder.addSlot(RecipeIngredientRole.CATALYST, 10, 24).setStandardSlotBackground()
                .addItemStack(recipe.sourceIcon()).addRichTooltipCallback((slot, tooltip) ->
                        tooltip.add(recipe.sourceName()));
        // Flame recipes show the vessel as a visible input. Other kinds register the source icon
        // as a hidden input, so looking up uses of a spawn egg or block item lists what it drops.
        if (kind == AcquisitionRecipe.Kind.FLAME) {
            builder.addInputSlot(48, 24).setStandardSlotBackground()
                    .addItemLike(ModItems.FLAME_VESSEL.get());
        } else {
            builder.addInvisibleIngredients(RecipeIngredientRole.INPUT).addItemStack(recipe.sourceIcon());
        }
        builder.addOutputSlot(147, 24).setOutputSlotBackground()
                .addItemStack(recipe.result()).addRichTooltipCallback((slot, tooltip) ->
                        recipe.details().forEach(tooltip::add));
        // The result is also a hidden input, so looking up uses of the result lists this recipe
        // too. Related items count as both hidden inputs and outputs.
        builder.addInvisibleIngredients(RecipeIngredientRole.INPUT).addItemStack(recipe.result())
                .addItemStacks(recipe.relatedItems());
        builder.addInvisibleIngredients(RecipeIngredientRole.OUTPUT).addItemStacks(recipe.relatedItems());
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder extras, AcquisitionRecipe recipe, IFocusGroup focuses) {
        // The source name spans the full width in an 18-pixel row at the top.
        extras.addText(recipe.sourceName(), WIDTH, 18).setPosition(0, 0)
                .setTextAlignment(HorizontalAlignment.CENTER);
        extras.addRecipeArrow().setPosition(104, 24);
        List<FormattedText> lines = new ArrayList<>();
        lines.add(AcquisitionCatalog.text("action." + kind.name().toLowerCase(Locale.ROOT)));
        lines.addAll(recipe.details());
        // The scroll box fills the 110 pixels below y=54, starting with the kind's action line
        // followed by the recipe's details.
        extras.addScrollBoxWidget(WIDTH, HEIGHT - 54, 0, 54).setContents(lines);
    }
}
