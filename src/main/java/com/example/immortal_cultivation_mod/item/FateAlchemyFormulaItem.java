/*
 * An item that hands its block use and tooltip to the "qingling" formula item in
 * AlchemyContent.FORMULAS, while tick finishes a pending brew stored under "Alchemy" in the
 * player's LuckSystem data. tick checks the player, dimension, furnace position and furnace block,
 * waits while those checks hold until 200 game ticks have passed since "Started", then removes the
 * state and gives a pill or ashes. Proficiency grows only when the checks held, and player data is
 * synced at the end.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class FateAlchemyFormulaItem extends Item {
    public static final String PROFICIENCY = "craft_alchemy";
    public FateAlchemyFormulaItem(Properties properties, int tier) { super(properties); }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return AlchemyContent.FORMULAS.get("qingling").get().m_6225_(context);
    }

    public static void tick(ServerPlayer player) {
        CompoundTag fate = LuckSystem.data(player);
        // With no "Alchemy" compound there is no brew in progress; the keys read below are
        // Furnace, Dimension, Started and Tier.
        if (!fate.m_128441_("Alchemy")) return;
        CompoundTag state = fate.m_128469_("Alchemy");
        var furnacePos = BlockPos.m_122022_(state.m_128454_("Furnace"));
        var level = player.m_284548_();
        boolean valid = player.m_6084_() && state.m_128461_("Dimension").equals(level.m_46472_().m_135782_().toString())
                && player.m_20238_(furnacePos.m_252807_()) <= 64 && level.m_46805_(furnacePos);
        if (valid) {
            var furnace = level.m_8055_(furnacePos);
            valid = furnace.m_60713_(Blocks.f_50094_) && furnace.m_61143_(BlockStateProperties.f_61443_);
        }
        // A valid brew under 200 ticks old returns here and keeps its state; an invalid one falls
        // through and ends at once as a failure.
        if (valid && level.m_46467_() - state.m_128454_("Started") < 200) return;
        int tier = state.m_128451_("Tier");
        // The state is removed before any reward, so each stored brew resolves only once.
        fate.m_128473_("Alchemy");
        var alchemyLuck = ModAttachments.getData(player);
        // Bonus is min(1.0, 0.8 + proficiency * 0.005): proficiency 20 gives 0.9, and 40 or more
        // caps it at 1.0.
        double alchemyLuckBonus = Math.min(1.0, 0.8 + alchemyLuck.methodProficiency(PROFICIENCY) * 0.005);
        // Success needs tier 0 to 2, proficiency of at least tier * 10 (tier 2 needs 20), and a
        // passing roll.
        boolean success = valid && tier >= 0 && tier <= 2
                && alchemyLuck.methodProficiency(PROFICIENCY) >= tier * 10
                && DebugEyeDiagnostics.roll(player, "alchemy_success", alchemyLuckBonus, alchemyLuckBonus, player.m_217043_().m_188500_());
        if (!valid) DebugEyeDiagnostics.note(player, "action", "Alchemy", "interrupted: furnace, range, dimension, or life check failed");
        var formula = AlchemyChemistry.formula("qingling");
        // Success brews the formula's required inputs into a pill; failure gives ashes,
        // formula.yield_2() of them.
        ItemStack result = success ? PillData.create(AlchemyChemistry.brew(formula, formula.required())) : new ItemStack(ModItems.ASHES.get(), formula.yield_2());
        // If m_36054_ cannot place the result in the inventory, it goes to m_36176_ instead.
        if (!player.m_150109_().m_36054_(result)) player.m_36176_(result, false);
        // Proficiency is added after any valid brew, including a failed roll, scaled by the
        // wearer's accessory multiplier.
        if (valid) ModAttachments.setData(player, ModAttachments.getData(player).withAddedMethodProficiency(PROFICIENCY, CultivationAccessoryItem.proficiencyMultiplier(player)));
        ServerEvents.syncPlayerData(player);
    }

    @Override public void m_7373_(ItemStack stack, Level context, List<Component> lines, TooltipFlag flag) {
        AlchemyContent.FORMULAS.get("qingling").get().m_7373_(stack, context, lines, flag);
    }
}
