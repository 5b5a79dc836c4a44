/*
 * Applies weapon mutations, stored in the attacker's main-hand item tags, to combat. mutation()
 * reads the tag only for damage of two attack types from a living attacker, and the handlers
 * branch on it. incoming scales the damage before it lands. afterHit updates the attacker's combo
 * record and runs on-hit effects. restoreArmor removes armor erosion once its expiry tick passes,
 * and kill shortens attack cooldowns. incoming reads the combo fields before afterHit rewrites
 * them, so combo and idle bonuses count only earlier hits.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateCombat {
    /**
     * A single fixed id, so each new erosion replaces the last one on a target instead of
     * stacking.
     */
    private static final ResourceLocation EROSION = new ResourceLocation("immortal_cultivation_mod", "fortune_armor_erosion");
    private FateCombat() {}
    private static boolean melee(DamageSource source){return source.m_276093_(DamageTypes.f_268464_)||source.m_276093_(DamageTypes.f_268566_);}
    /**
     * Returns the empty string when the damage is not melee, the source has no living entity, or
     * the held item has no mutation, so switches fall through to default.
     */
    public static String mutation(DamageSource source){return melee(source)&&source.m_7639_() instanceof LivingEntity attacker?FateCrafting.tags(attacker.m_21205_()).m_128461_(FateCrafting.MUTATION):"";}
    /**
     * Only guan_ling pierces shields, by 10% of the hit: 30 damage gives 3.
     */
    public static float shieldPiercing(DamageSource source,float damage){return "guan_ling".equals(mutation(source))?damage*0.10F:0F;}
    /**
     * Multiplier for damage against barriers: po_zhen 1.2, lie_ling 1.15, beng_yue 1.1, otherwise
     * unchanged, so 20 damage with po_zhen gives 24.
     */
    public static float barrierDamage(DamageSource source,float damage){String mutation=mutation(source);float multiplier=switch(mutation){case "beng_yue"->1.10F;case "po_zhen"->1.20F;case "lie_ling"->1.15F;default->1F;};return damage*multiplier;}
    /**
     * Matches by substring of the entity type's registry path, so any id containing one of these
     * words counts.
     */
    private static boolean structure(LivingEntity target){String id=BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).m_135815_();return id.contains("formation")||id.contains("ritual")||id.contains("glyph")||id.contains("guardian");}
    /**
     * Runs at highest priority so the scale applies before later listeners change the amount;
     * skipped on the client and for sources without a living attacker, and scale stays 1 for
     * unknown or empty traits.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void incoming(LivingIncomingDamageEvent event){if(!(event.getSource().m_7639_() instanceof LivingEntity attacker)||event.getEntity().m_9236_().f_46443_)return;String trait=mutation(event.getSource());LivingEntity target=event.getEntity();float scale=1F;long now=target.m_9236_().m_46467_();CompoundTag tag=LuckSystem.data(attacker);boolean heavy=attacker instanceof ServerPlayer sp&&CombatStateManager.isHeavyAttackInProgress(sp);switch(trait){
 case "duan_shi"->{if((target instanceof CultivationNpc npc&&npc.npcCastingTicks()>0)||(target instanceof ServerPlayer player&&(CombatStateManager.isPreparingSpell(player)||CombatStateManager.isPreparingHeavyAttack(player)||player.m_20202_()!=null)))scale=1.12F;}
 case "zhan_hun"->{String id=BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()).m_135815_();if(id.contains("soul")||id.contains("ghost")||id.contains("yuanshen"))scale=1.15F;}
 case "mie_xie"->{if(target.m_6095_().m_204039_(GameApi.UNDEAD)||(target instanceof CultivationNpc npc&&npc.npcIdentity().contains("demonic")))scale=1.12F;}
 // Bonus grows 2% per stored combo hit, capped at 10%, only against the same target within 40
 // ticks of the last hit: three hits gives 1.06.
 case "lian_feng"->{if(tag.m_128403_("ComboTarget")&&tag.m_128342_("ComboTarget").equals(target.m_20148_())&&now-tag.m_128454_("LastWeaponHit")<=40)scale+=Math.min(.10F,tag.m_128451_("ComboHits")*.02F);}
 case "po_zhen"->{if(structure(target))scale=1.20F;}
 case "lie_ling"->{if(structure(target)||target instanceof ServerPlayer p&&PlayerShieldManager.totalAmount(p)>0)scale=1.15F;}
 // Rewards a pause of at least 100 ticks since the attacker's last mutated hit.
 case "xu_shi"->{if(now-tag.m_128454_("LastWeaponHit")>=100)scale=1.12F;}
 // Erosion lasts only two ticks here, so it holds just while hits keep landing on a target that
 // still has armor.
 case "feng_rui"->{if(target.m_21230_()>0)erosion(target,.08,now+2);}
 // Applies to wide bodies (width 1.5 or more), heavily armored targets (15 armor or more) or
 // structure entities.
 case "beng_yue"->{if(target.m_20205_()>=1.5F||target.m_21230_()>=15||structure(target))scale=1.10F;}
 case "zhui_ming"->{if(target.m_21223_()<target.m_21233_()*.25F)scale=1.10F;}
 default->{}}
 event.setAmount(event.getAmount()*scale);
}
    /**
     * MULTIPLY_TOTAL with -value scales armor by (1 - value), so 0.08 leaves 92%; the old modifier
     * is removed first because the same id cannot be added twice.
     */
    private static void erosion(LivingEntity target,double value,long until){AttributeInstance armor=target.m_21051_(Attributes.f_22284_);if(armor==null)return;AttributeBridge.removeModifier(armor,EROSION);armor.m_22118_(AttributeBridge.modifier(EROSION,-value,AttributeModifier.Operation.MULTIPLY_TOTAL));LuckSystem.data(target).m_128356_("ErosionUntil",until);}
    /**
     * Combo hits rise by one, capped at 5, when the same target is hit again within 40 ticks, else
     * reset to 1; the previous hit time is kept in last before being overwritten.
     */
    @SubscribeEvent public static void afterHit(LivingDamageEvent.Post event){if(!(event.getSource().m_7639_() instanceof LivingEntity attacker)||event.getNewDamage()<=0||!(event.getEntity().m_9236_() instanceof ServerLevel level))return;String mutation=mutation(event.getSource());if(mutation.isBlank())return;LivingEntity target=event.getEntity();long now=level.m_46467_();CompoundTag tag=LuckSystem.data(attacker);boolean combo=tag.m_128403_("ComboTarget")&&tag.m_128342_("ComboTarget").equals(target.m_20148_())&&now-tag.m_128454_("LastWeaponHit")<=40;tag.m_128405_("ComboHits",combo?Math.min(5,tag.m_128451_("ComboHits")+1):1);long last=tag.m_128454_("LastWeaponHit");tag.m_128356_("LastWeaponHit",now);tag.m_128362_("ComboTarget",target.m_20148_());switch(mutation){
 // Erosion grows 2% per combo hit up to 10% and lasts 100 ticks: the third consecutive hit cuts
 // armor by 6%.
 case "po_jia"->erosion(target,Math.min(0.10,tag.m_128451_("ComboHits")*.02),now+100);
 case "zhen_mai"->{if(attacker.m_217043_().m_188501_()<.06f)target.m_7292_(new MobEffectInstance(ModEffects.FROZEN_QI.get(),20));}
 // Heals the lesser of 0.5% of max health and 1% of damage dealt: max health 20 and damage 8 heal
 // 0.08.
 case "shi_xue"->attacker.m_5634_(Math.min(attacker.m_21233_()*.005f,event.getNewDamage()*.01f));
 // Drains up to 10 qi from a player or NPC target; only a player attacker receives it, capped at
 // its level's max qi plus bonus.
 case "yin_ling"->{int amount=0;if(target instanceof ServerPlayer p){ModAttachments.CultivationData d=ModAttachments.getData(p);amount=Math.min(10,d.qi());ModAttachments.setData(p,d.withQi(d.qi()-amount));} else if(target instanceof CultivationNpc npc){amount=Math.min(10,npc.npcQi());NpcProfile.spendQi(npc.asNpcMob(),npc.npcArchetype(),amount);} if(amount>0&&attacker instanceof ServerPlayer p){ModAttachments.CultivationData d=ModAttachments.getData(p);int max=CultivationLevels.getLevelDef(d.cultivationLevel()).maxQi()+d.maxQiBonus();ModAttachments.setData(p,d.withQi(Math.min(max,d.qi()+amount)));}}
 // halves the first beneficial, non-infinite effect on the target
 case "po_fa"->{if(attacker.m_217043_().m_188501_()<.06f){for(MobEffectInstance effect:List.copyOf(target.m_21220_())) if(effect.m_19544_().m_19483_()==MobEffectCategory.BENEFICIAL&&!effect.m_267577_()){target.m_21195_(effect.m_19544_());target.m_7292_(new MobEffectInstance(effect.m_19544_(),Math.max(1,effect.m_19557_()/2),effect.m_19564_()));break;}}}
 // Knockback is directed away from the attacker and needs a heavy attack in progress.
 case "zhen_shan"->{if(attacker instanceof ServerPlayer p&&CombatStateManager.isHeavyAttackInProgress(p))target.m_147240_(.5,attacker.m_20185_()-target.m_20185_(),attacker.m_20189_()-target.m_20189_());}
 // Uses the previous hit time, so particles appear only for hits less than 12 ticks apart.
 case "can_ying"->{if(now-last<12)level.m_8767_(ParticleTypes.f_123796_,attacker.m_20185_(),attacker.m_20186_()+1,attacker.m_20189_(),8,.25,.6,.25,.02);}
 // A 5% chance during a heavy attack or while airborne; splashes 5% of the dealt damage onto
 // entities within 1.5 blocks of the target, skipping the attacker, the target and the attacker's
 // allies.
 case "ling_bao"->{boolean heavy=attacker instanceof ServerPlayer p&&CombatStateManager.isHeavyAttackInProgress(p);if((heavy||!attacker.m_20096_())&&attacker.m_217043_().m_188501_()<.05f){level.m_8767_(ParticleTypes.f_123813_,target.m_20185_(),target.m_20186_()+.7,target.m_20189_(),1,0,0,0,0);for(LivingEntity nearby: level.m_6443_(LivingEntity.class,target.m_20191_().m_82400_(1.5),e->e!=attacker&&e!=target&&!attacker.m_7307_(e)))nearby.m_6469_(attacker.m_269291_().m_269104_(attacker,attacker),event.getNewDamage()*.05f);}}
 default->{}}}
    /**
     * Server-side check each tick; once the game time reaches ErosionUntil the modifier is removed
     * and the key cleared, so the check stops.
     */
    @SubscribeEvent public static void restoreArmor(EntityTickEvent.Post event){if(!(event.getEntity() instanceof LivingEntity target)||target.m_9236_().f_46443_)return;CompoundTag tag=target.getPersistentData().m_128469_("icmFate");if(tag.m_128441_("ErosionUntil")&&target.m_9236_().m_46467_()>=tag.m_128454_("ErosionUntil")){AttributeInstance armor=target.m_21051_(Attributes.f_22284_);if(armor!=null)AttributeBridge.removeModifier(armor,EROSION);tag.m_128473_("ErosionUntil");}}
    /**
     * Lowest priority so the cooldown cut happens after other death listeners have seen the event.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void kill(LivingDeathEvent event){if(event.getSource().m_7639_() instanceof ServerPlayer player&&"hui_feng".equals(mutation(event.getSource())))ModPayloads.ModPayloadsHandler.reduceAttackCooldowns(player,10);}
}
