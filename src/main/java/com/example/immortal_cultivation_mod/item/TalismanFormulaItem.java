/*
 * Teaches talisman recipes. A formula item gets its recipe id either from a fixed id given at
 * construction or from the stack's custom data, then looks it up in TalismanRecipes. It uses that
 * recipe to name itself, to list the recipe's requirements in its tooltip, and, when used on the
 * server, to record the formula as learned in the player's cultivation data. recipeId is the one
 * lookup shared by the name, tooltip and use paths. An id that TalismanRecipes does not know
 * leaves the item with its default name, no extra tooltip lines and no effect when used.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class TalismanFormulaItem extends Item {
    /**
     * Custom-data key that holds the recipe id for formula items built without a fixed id.
     */
    private static final String RECIPE_TAG = "immortal_cultivation_mod:talisman_formula";

    /**
     * Never null; blank means the id must come from the stack's custom data.
     */
    private final String intrinsicRecipeId;

    public TalismanFormulaItem(Properties properties) {
        this(properties, "");
    }

    public TalismanFormulaItem(Properties properties, String recipeId) {
        super(properties);
        this.intrinsicRecipeId = recipeId == null ? "" : recipeId;
    }

    /**
     * An unknown id, such as a typo, falls back to the generic formula item with no recipe
     * attached; a known id gets the item registered for that recipe.
     */
    public static ItemStack create(String recipeId) {
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) return new ItemStack(ModItems.TALISMAN_FORMULA.get());
        return new ItemStack(ModItems.talismanFormulaFor(recipe.id()));
    }

    /**
     * A non-blank fixed id wins over the stack tag; otherwise the tag's string is returned. A
     * stack whose item is not a formula yields an empty id.
     */
    public static String recipeId(ItemStack stack) {
        if (stack.m_41720_() instanceof TalismanFormulaItem formula) {
            if (!formula.intrinsicRecipeId.isBlank()) {
                return formula.intrinsicRecipeId;
            }
            return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().m_128461_(RECIPE_TAG);
        }
        return "";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The result item's name is placed inside the formula name; when no recipe is found, the
        // registered item name is kept.
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId(stack));
        if (recipe == null) return super.m_7626_(stack);
        return Component.m_237110_("item.immortal_cultivation_mod.talisman_formula.named", recipe.result().m_41786_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId(stack));
        // Lists the master tier, the minimum paper and ink tiers and the stroke pattern, each
        // indented by two spaces under a grey header, then the qi cost in red; nothing is added
        // for an unknown recipe.
        if (recipe != null) {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.talisman_formula.requirements").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("  ").m_7220_(Component.m_237110_("tooltip.immortal_cultivation_mod.talisman_formula.master_tier", recipe.masterTier())).m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237113_("  ").m_7220_(Component.m_237110_("tooltip.immortal_cultivation_mod.talisman_formula.paper_tier", recipe.minPaperTier())).m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237113_("  ").m_7220_(Component.m_237110_("tooltip.immortal_cultivation_mod.talisman_formula.ink_tier", recipe.minInkTier())).m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237113_("  ").m_7220_(Component.m_237110_(
                    "tooltip.immortal_cultivation_mod.talisman_formula.pattern",
                    Component.m_237115_(TalismanRecipes.patternNameKey(recipe))
            )).m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.talisman_formula.qi_cost", recipe.qiCost()).m_130940_(ChatFormatting.RED));
        }
        super.m_7373_(stack, context, tooltip, flag);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Learning happens only on the server; on the client the method reports success without
        // changing anything.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId(stack));
        // Nothing is learned for an unknown recipe or for a player that is not a server player.
        if (recipe == null || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        ModAttachments.CultivationData data = ModAttachments.getData(serverPlayer);
        String key = TalismanRecipes.formulaKey(recipe.id());
        // A formula already in the proficiency map is not learned again, so its stored level is
        // never reset to 1.
        if (data.methodProficiencies().containsKey(key)) {
            serverPlayer.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.talisman_formula.already_learned",
                    recipe.result().m_41786_()
            ), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        // Builds a new map from the current proficiencies instead of writing into the record's
        // map, adds the formula at level 1, stores the new record and syncs it to the client; the
        // formula stack is not consumed.
        Map<String, Integer> learned = new HashMap<>(data.methodProficiencies());
        learned.put(key, 1);
        ModAttachments.setData(serverPlayer, data.withMethodProficiencies(learned));
        ServerEvents.syncPlayerData(serverPlayer);
        serverPlayer.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.talisman_formula.learned",
                recipe.result().m_41786_()
        ), true);
        return InteractionResultHolder.m_19090_(stack);
    }
}
