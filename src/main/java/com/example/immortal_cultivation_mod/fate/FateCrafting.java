/*
 * Rolls luck-weighted bonuses onto forged weapons, crafted pills and looted materials, and applies
 * stored pill bonuses when a pill is used. Bonuses live in the stack's custom data tag: tags()
 * reads it, the caller edits that copy, and save() writes it back. One-time flags stop each roll
 * from repeating on the same stack. The player's luck scales each base chance through
 * LuckRules.rareMultiplier, and DebugEyeDiagnostics.roll decides each outcome from the base
 * chance, the scaled chance and a random double. Finding a mutation or natural pattern costs two
 * luck.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateCrafting {
    /**
     * Base chances per roll before luck scaling: quality step 3.5%, weapon mutation 0.8%, natural
     * pill pattern 0.2%, extra pill 1.2%.
     */
    public static final double QUALITY_CHANCE = 0.035;
    public static final double MUTATION_CHANCE = 0.008;
    public static final double PATTERN_CHANCE = 0.002;
    public static final double EXTRA_PILL_CHANCE = 0.012;
    public static final String MUTATION = "icmFortuneMutation";
    public static final String PILL = "icmPillQuality";
    public static final String PATTERN = "icmNaturalPillPattern";
    /**
     * Keys matched by FateCombat's switches and by tooltip translation keys; a mutation is drawn
     * uniformly from this array.
     */
    public static final String[] MUTATIONS = {
            "feng_rui","po_jia","guan_ling","lie_ling","zhen_mai","duan_shi",
            "zhui_ming","shi_xue","yin_ling","zhan_hun","mie_xie","po_fa",
            "po_zhen","zhen_shan","beng_yue","lian_feng","xu_shi","hui_feng",
            "can_ying","ling_bao"
    };
    private FateCrafting() {}
    /**
     * Returns an empty tag for stacks without custom data; edits reach the stack only through
     * save.
     */
    public static CompoundTag tags(ItemStack stack){return StackData.getOrDefault(stack,DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();}
    public static void save(ItemStack stack,CompoundTag tag){StackData.set(stack,DataComponents.CUSTOM_DATA,CustomData.of(tag));}

    public static void afterForge(ServerPlayer player,ItemStack result,boolean weapon){
        if(result.m_41619_())return;
        // The icmFortuneForged flag makes a second call on the same stack a no-op.
        CompoundTag root=tags(result); if(root.m_128471_("icmFortuneForged"))return;
        root.m_128379_("icmFortuneForged",true);
        double multiplier=LuckRules.rareMultiplier(LuckSystem.luck(player));
        CompoundTag forging=root.m_128469_("immortal_cultivation_mod.forging");
        if(DebugEyeDiagnostics.roll(player,"forge_quality",QUALITY_CHANCE,QUALITY_CHANCE*multiplier,player.m_217043_().m_188500_())){
            int q=forging.m_128451_("quality");
            // Raises quality to the next threshold above the current one: 60 becomes 70. At 100 or
            // above nothing changes.
            for(int next:new int[]{50,70,85,95,100}) if(next>q){forging.m_128405_("quality",next);forging.m_128359_("quality_name",ForgingSystem.qualityName(next));break;}
        }
        if(weapon&&DebugEyeDiagnostics.roll(player,"forge_mutation",MUTATION_CHANCE,MUTATION_CHANCE*multiplier,player.m_217043_().m_188500_())){
            root.m_128359_(MUTATION,MUTATIONS[player.m_217043_().m_188503_(MUTATIONS.length)]);
            LuckSystem.change(player,-2);
        }
        // Puts the forging compound back because, when it was absent, the earlier lookup returned
        // a fresh tag not attached to root.
        root.m_128365_("immortal_cultivation_mod.forging",forging); save(result,root);
    }

    public static boolean pill(ItemStack stack){
        ResourceLocation id=BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Matches any item in this mod's namespace whose path ends in _pill.
        return id.m_135827_().equals("immortal_cultivation_mod")&&id.m_135815_().endsWith("_pill");
    }

    @SubscribeEvent public static void crafted(PlayerEvent.ItemCraftedEvent event){
        if(!(event.getEntity() instanceof ServerPlayer player)||!pill(event.getCrafting()))return;
        ItemStack result=event.getCrafting(); int bonus=afterAlchemy(player,result);
        // The extra stack is a one-item copy of the already tagged result, so it shares its
        // bonuses and flags; it drops at the player when the inventory cannot take it.
        if(bonus>0){ItemStack extra=result.m_255036_(bonus); if(!player.m_150109_().m_36054_(extra))player.m_36176_(extra,false);}
    }

    public static int afterAlchemy(ServerPlayer player,ItemStack result){
        // Returns 0 for an already processed stack, so no extra pill is granted twice.
        CompoundTag root=tags(result); if(root.m_128471_("icmFortuneAlchemy"))return 0;
        root.m_128379_("icmFortuneAlchemy",true); double multiplier=LuckRules.rareMultiplier(LuckSystem.luck(player));
        // Pill quality rises by one per success, capped at 3.
        if(DebugEyeDiagnostics.roll(player,"pill_quality",QUALITY_CHANCE,QUALITY_CHANCE*multiplier,player.m_217043_().m_188500_())) root.m_128405_(PILL,Math.min(3,root.m_128451_(PILL)+1));
        if(DebugEyeDiagnostics.roll(player,"pill_pattern",PATTERN_CHANCE,PATTERN_CHANCE*multiplier,player.m_217043_().m_188500_())){root.m_128379_(PATTERN,true);LuckSystem.change(player,-2);}
        save(result,root);
        return DebugEyeDiagnostics.roll(player,"extra_pill",EXTRA_PILL_CHANCE,EXTRA_PILL_CHANCE*multiplier,player.m_217043_().m_188500_())?1:0;
    }

    /**
     * Each quality level adds 15%: base 20 at quality 2 gives round(26.0) = 26.
     */
    public static int pillRate(ItemStack stack,int base){return Math.round(base*(1F+0.15F*tags(stack).m_128451_(PILL)));}

    public static void consumedPill(ServerPlayer player, ItemStack stack) {
        DaoGuidanceObservations.record(player, "pill_used");
        if (stack.m_41720_() instanceof LegacyPillItem)
            DaoGuidanceObservations.record(player, "pill_effect");

        CompoundTag fortune = tags(stack);
        // Clamped to 0..3 so a tampered tag cannot exceed the pill-quality cap.
        int quality = Math.max(0, Math.min(3, fortune.m_128451_(PILL)));
        // Heals 0.5% of max health per quality level: quality 3 on 20 max health heals 0.3.
        if (quality > 0) player.m_5634_(player.m_21233_() * 0.005F * quality);

        if (fortune.m_128471_(PATTERN)) {
            var data = ModAttachments.getData(player);
            int maximum = CultivationLevels
                    .getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
            ModAttachments.setData(player,
                    data.withQi(Math.min(maximum, data.qi() + Math.max(1, maximum / 50))));
        }
    }

    @SubscribeEvent(priority= EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event){
        if(!(event.getSource().m_7639_() instanceof ServerPlayer player))return;
        // Integer division truncates toward zero: luck 75 gives +2, luck 42 gives 0, luck 30 gives
        // -2.
        int luckBonus=(LuckSystem.luck(player)-50)/10;
        for(ItemEntity drop:event.getDrops()){
            ItemStack stack=drop.m_32055_();
            if(!ForgingSystem.isPurityMaterial(stack)||ForgingSystem.hasFixedPurity(stack))continue;
            CompoundTag root=tags(stack); if(root.m_128471_("icmFortunePurity"))continue;
            // When purity is not yet determined, the bonus is only stored for later use; the flag
            // is still set so the stack is not handled again.
            if(!ForgingSystem.hasDeterminedPurity(stack)){
                root.m_128405_("immortal_cultivation_mod.pending_purity_luck",luckBonus);
                root.m_128379_("icmFortunePurity",true);
                save(stack,root);
                continue;
            }
            int before=ForgingSystem.purity(stack);
            // Rereads the tag so the write starts from the current stack data; purity stays in
            // 1..100.
            root=tags(stack);root.m_128405_("immortal_cultivation_mod.purity",Math.max(1,Math.min(100,ForgingSystem.purity(stack)+luckBonus)));root.m_128379_("icmFortunePurity",true);save(stack,root);DebugEyeDiagnostics.note(player,"purity",stack.m_41786_(),before,ForgingSystem.purity(stack),luckBonus);
        }
    }

    @SubscribeEvent public static void tooltip(ItemTooltipEvent event){
        CompoundTag root=tags(event.getItemStack());
        // Each mutation key has its own translation entry.
        if(root.m_128441_(MUTATION))event.getToolTip().add(Component.m_237115_("luck.immortal_cultivation_mod.mutation."+root.m_128461_(MUTATION)).m_130940_(ChatFormatting.GRAY));
        if(root.m_128451_(PILL)>0)event.getToolTip().add(Component.m_237110_("luck.immortal_cultivation_mod.pill_quality",root.m_128451_(PILL)).m_130940_(ChatFormatting.GRAY));
        if(root.m_128471_(PATTERN))event.getToolTip().add(Component.m_237115_("luck.immortal_cultivation_mod.pill_pattern").m_130940_(ChatFormatting.GRAY));
    }
}
