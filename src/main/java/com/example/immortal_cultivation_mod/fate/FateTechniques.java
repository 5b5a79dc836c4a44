/*
 * Runs five fate techniques that share one per-player luck tag from LuckSystem: a luck theft, an
 * avoidance, an inspection and two timed wards. start checks the channel, cooldown, level and Qi
 * gates, then either resolves a technique at once or stores a "Channel" compound. tick advances
 * that channel each tick, completing or failing it, and also expires the blessing and draws
 * ambient rings. fail, reached from tick, heavy damage and logout, clears the channel and sets a
 * failure cooldown. Every cooldown is stored as an absolute game time and also sent to the client.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateTechniques {
    public static final String THEFT="jietian_duoyun_shu",AVOID="bijie_shu",SIGHT="guanyun_shu",BLESSING="yinfu_shu",MISFORTUNE_WARD="bihuo_jue";
    /**
     * Qi amounts, luck bonus, and durations and cooldowns in ticks for the two instant wards.
     */
    private static final int BLESSING_QI=35, BLESSING_LUCK=3, BLESSING_DURATION=1200, BLESSING_COOLDOWN=600, MISFORTUNE_WARD_QI=60, MISFORTUNE_WARD_DURATION=900, MISFORTUNE_WARD_COOLDOWN=900;
    private static final DustParticleOptions GOLD=new DustParticleOptions(new Vector3f(.65F,.45F,.12F),.7F);
    private static final DustParticleOptions PALE_GOLD=new DustParticleOptions(new Vector3f(.88F,.80F,.48F),.65F);
    private static final DustParticleOptions RED=new DustParticleOptions(new Vector3f(.5F,.02F,.02F),.8F);

    private FateTechniques(){}

    /**
     * Only these five ids go through start and tick; any other id is rejected here.
     */
    public static boolean isTechnique(String id){return THEFT.equals(id)||AVOID.equals(id)||SIGHT.equals(id)||BLESSING.equals(id)||MISFORTUNE_WARD.equals(id);}

    /**
     * Builds a segment from start to end, range long, and returns the living, luck-bearing,
     * visible entity whose slightly grown box it crosses nearest; null if none.
     */
    public static LivingEntity lookedAt(ServerPlayer player,double range){Vec3 start=player.m_146892_(),end=start.m_82549_(player.m_20154_().m_82490_(range));
        // The bound starts at range*range, so hits beyond range are ignored.
        LivingEntity best=null;double distance=range*range;
        for(LivingEntity candidate:player.m_284548_().m_6443_(LivingEntity.class,player.m_20191_().m_82369_(player.m_20154_().m_82490_(range)).m_82400_(1.0),e->e!=player&&e.m_6084_()&&LuckSystem.hasLuck(e))){
            Optional<Vec3> hit=candidate.m_20191_().m_82400_(.25).m_82371_(start,end);
            if(hit.isPresent()&&start.m_82557_(hit.get())<distance&&player.m_142582_(candidate)){distance=start.m_82557_(hit.get());best=candidate;}}
        return best;}

    /**
     * Returns false with nothing charged if a channel is already running or this id's cooldown
     * time lies ahead of now.
     */
    public static boolean start(ServerPlayer player,String id){CompoundTag tag=LuckSystem.data(player);long now=player.m_284548_().m_46467_();
        if(tag.m_128441_("Channel")||now<tag.m_128454_("Cooldown_"+id))return false;
        ModAttachments.CultivationData stats=ModAttachments.getData(player);
        // Level gates compare max Qi between levels rather than names, so any level with at least
        // the required max Qi passes; an empty requirement, as for SIGHT, skips the gate.
        String s=switch(id){case THEFT->"金丹后期";case AVOID->"筑基后期";case BLESSING->"练气中期";case MISFORTUNE_WARD->"练气后期";default->"";};
        String requirement=s;
        if(!requirement.isEmpty()&&CultivationLevels.getLevelDef(stats.cultivationLevel()).maxQi()<CultivationLevels.getLevelDef(requirement).maxQi())return false;
        LivingEntity target=(THEFT.equals(id)||SIGHT.equals(id))?lookedAt(player,8):null;
        // SIGHT resolves instantly for 100 Qi, inspecting the looked-at entity or, if there is
        // none, the caster.
        if(SIGHT.equals(id)){if(stats.qi()<100)return false;ModAttachments.setData(player,stats.withQi(stats.qi()-100));LuckSystem.inspect(player,target==null?player:target,true);cooldown(player,id,100);ServerEvents.syncPlayerData(player);return true;}
        if(BLESSING.equals(id))return castBlessing(player,stats,tag,now);
        if(MISFORTUNE_WARD.equals(id))return castMisfortuneWard(player,stats,tag,now);
        // Theft needs 1800 Qi on hand but takes only 900 now, leaving the other 900 for
        // completion; other channels need and take 500.
        if(THEFT.equals(id)&&!validTarget(player,target))return false;int fullCost=THEFT.equals(id)?1800:500;if(stats.qi()<fullCost)return false;ModAttachments.setData(player,stats.withQi(stats.qi()-(THEFT.equals(id)?900:500)));
        CompoundTag channel=new CompoundTag();channel.m_128359_("Id",id);channel.m_128356_("Start",now);channel.m_128359_("Dimension",player.m_9236_().m_46472_().m_135782_().toString());
        // The target UUID is stored so tick can find the entity again each tick; the dimension
        // string lets tick fail the channel after a dimension change.
        if(target!=null)channel.m_128362_("Target",target.m_20148_());tag.m_128365_("Channel",channel);DebugEyeDiagnostics.note(player,"action",id,"channel started; upfront Qi paid");ServerEvents.syncPlayerData(player);return true;}

    private static boolean castBlessing(ServerPlayer player,ModAttachments.CultivationData stats,CompoundTag tag,long now){
        // A recast while active keeps the stored bonus, so luck is never raised twice.
        if(stats.qi()<BLESSING_QI)return false;boolean alreadyActive=tag.m_128454_("BlessingUntil")>now;int appliedBonus=alreadyActive?Math.max(0,tag.m_128451_("BlessingBonus")):0;
        ModAttachments.setData(player,stats.withQi(stats.qi()-BLESSING_QI));
        // The bonus is capped so luck stays at or below 100: at luck 98 it is min(3, 2) = 2, at
        // luck 100 or more it is 0 and change is skipped.
        if(!alreadyActive){int currentLuck=LuckSystem.luck(player);appliedBonus=Math.max(0,Math.min(BLESSING_LUCK,100-currentLuck));if(appliedBonus>0)LuckSystem.change(player,appliedBonus);tag.m_128405_("BlessingBonus",appliedBonus);}
        // The end time is always reset from now, so a recast only extends the blessing.
        tag.m_128356_("BlessingUntil",now+BLESSING_DURATION);cooldown(player,BLESSING,BLESSING_COOLDOWN);DebugEyeDiagnostics.note(player,"action",BLESSING,alreadyActive?"duration refreshed; Luck bonus remains +"+appliedBonus:"Luck +"+appliedBonus+" for "+BLESSING_DURATION+" ticks");ring(player,GOLD,.9,now*.03);ServerEvents.syncPlayerData(player);return true;}

    private static boolean castMisfortuneWard(ServerPlayer player,ModAttachments.CultivationData stats,CompoundTag tag,long now){
        // The ward changes no luck here; it only records an end time that applyMisfortuneWard
        // checks.
        if(stats.qi()<MISFORTUNE_WARD_QI)return false;ModAttachments.setData(player,stats.withQi(stats.qi()-MISFORTUNE_WARD_QI));tag.m_128356_("MisfortuneWardUntil",now+MISFORTUNE_WARD_DURATION);cooldown(player,MISFORTUNE_WARD,MISFORTUNE_WARD_COOLDOWN);DebugEyeDiagnostics.note(player,"action",MISFORTUNE_WARD,"negative Luck-event chance x0.75 for "+MISFORTUNE_WARD_DURATION+" ticks");ring(player,PALE_GOLD,.9,-now*.025);ServerEvents.syncPlayerData(player);return true;}

    /**
     * Theft targets must be alive, within 64 by m_20280_, a player, CultivationNpc or boss,
     * untagged, unscarred, a player only if both m_7500_ and m_5833_ are false, and yield a
     * positive theft amount.
     */
    private static boolean validTarget(ServerPlayer caster,LivingEntity target){return target!=null&&target.m_6084_()&&caster.m_20280_(target)<=64&&(target instanceof Player||target instanceof CultivationNpc||LuckSystem.boss(target))&&!target.m_19880_().contains("icm_no_fortune_theft")&&!LuckSystem.scarred(target)&&(!(target instanceof Player p)||!p.m_7500_()&&!p.m_5833_())&&LuckRules.theftAmount(LuckSystem.luck(caster),LuckSystem.luck(target),LuckSystem.boss(target))>0;}

    /**
     * Expiry runs first, so a blessing that ended this tick loses its bonus before anything else
     * reads luck.
     */
    public static void tick(ServerPlayer player){CompoundTag tag=LuckSystem.data(player);long now=player.m_284548_().m_46467_();expireBlessingIfNeeded(player,now);
        // Different tick moduli and signed phases keep the three rings apart and turning in
        // opposite directions.
        if(tag.m_128454_("AvoidUntil")>now&&player.f_19797_%12==0)ring(player,GOLD,.8,now*.02);
        if(tag.m_128454_("BlessingUntil")>now&&player.f_19797_%15==0)ring(player,GOLD,.72,now*.025);
        if(tag.m_128454_("MisfortuneWardUntil")>now&&player.f_19797_%15==0)ring(player,PALE_GOLD,.82,-now*.02);
        // age counts from the stored start tick, so visuals and completion depend on game time,
        // not on how often tick runs.
        if(!tag.m_128441_("Channel"))return;CompoundTag channel=tag.m_128469_("Channel");String id=channel.m_128461_("Id");long age=now-channel.m_128454_("Start");
        LivingEntity target=channel.m_128403_("Target")&&player.m_284548_().m_8791_(channel.m_128342_("Target")) instanceof LivingEntity living?living:null;
        // Any broken condition ends the channel through fail, which applies the failure cooldown;
        // the Qi already paid is not returned.
        if(!player.m_6084_()||player.m_5833_()||!player.m_9236_().m_46472_().m_135782_().toString().equals(channel.m_128461_("Dimension"))||(THEFT.equals(id)&&(!validTarget(player,target)||player.m_20280_(target)>64))){fail(player);return;}
        // Every 4 ticks of age: a ring, then after 40 ticks a cloud over the target and after 60 a
        // thread from it to the caster.
        if(age%4==0){ring(player,THEFT.equals(id)?GOLD:new DustParticleOptions(new Vector3f(.72F,.72F,.64F),.7F),1.2,-age*.04);if(target!=null&&age>=40){Vec3 cloud=target.m_20182_().m_82520_(0,target.m_20206_()+.5,0);player.m_284548_().m_8767_(GOLD,cloud.f_82479_,cloud.f_82480_,cloud.f_82481_,12,.4,.1,.4,.02);if(age>=60)thread(player,cloud,player.m_20182_().m_82520_(0,1,0),GOLD);}
            else if(AVOID.equals(id)){Vec3 origin=player.m_20182_().m_82520_(2.0,1.0,0.0);thread(player,origin,player.m_20182_().m_82520_(0.5,1.5,1.5),RED);}}
        // Theft completes at age 120, every other channel at age 30.
        if(age<(THEFT.equals(id)?120:30))return;
        // The second 900 Qi is charged only now; if luck rules give nothing or Qi has run short,
        // the channel fails instead.
        if(THEFT.equals(id)){int before=LuckSystem.luck(target),amount=LuckRules.theftAmount(LuckSystem.luck(player),before,LuckSystem.boss(target));ModAttachments.CultivationData stats=ModAttachments.getData(player);if(amount<=0||stats.qi()<900){fail(player);return;}ModAttachments.setData(player,stats.withQi(stats.qi()-900));LuckSystem.change(target,-amount);LuckSystem.change(player,amount);LuckSystem.addKarma(player,LuckRules.theftKarma(amount,before));DebugEyeDiagnostics.note(player,"action",id,"transferred "+amount+" Luck; added "+LuckRules.theftKarma(amount,before)+" Karma");LuckSystem.data(target).m_128356_("ScarUntil",now+168000);LuckSystem.data(target).m_128356_("NextDrift",now+24000L*(LuckSystem.luck(target)<50?2:1));player.m_284548_().m_8767_(ParticleTypes.f_123810_,target.m_20185_(),target.m_20186_()+1,target.m_20189_(),40,.7,1,.2,.15);ring(player,GOLD,1.7,-age*.06);if(before>=90)thread(player,player.m_20182_().m_82520_(-5,12,0),player.m_20182_().m_82520_(5,14,1),RED);cooldown(player,id,6000);}
        else {tag.m_128356_("AvoidUntil",now+2400);DebugEyeDiagnostics.note(player,"action",id,"avoidance active for 2400 ticks");cooldown(player,id,4800);}tag.m_128473_("Channel");ServerEvents.syncPlayerData(player);}

    /**
     * A missing key reads as zero, so the until>0 check stops expiry firing for players who never
     * cast. Exactly the stored bonus is removed, matching what castBlessing added.
     */
    private static void expireBlessingIfNeeded(ServerPlayer player,long now){CompoundTag tag=LuckSystem.data(player);long until=tag.m_128454_("BlessingUntil");if(until>0&&until<=now){int appliedBonus=Math.max(0,tag.m_128451_("BlessingBonus"));tag.m_128473_("BlessingUntil");tag.m_128473_("BlessingBonus");if(appliedBonus>0)LuckSystem.change(player,-appliedBonus);DebugEyeDiagnostics.note(player,"action",BLESSING,"temporary Luck bonus expired; removed "+appliedBonus);ServerEvents.syncPlayerData(player);}}
    public static boolean hasBlessing(ServerPlayer player){return LuckSystem.data(player).m_128454_("BlessingUntil")>player.m_284548_().m_46467_();}
    public static boolean hasMisfortuneWard(ServerPlayer player){return LuckSystem.data(player).m_128454_("MisfortuneWardUntil")>player.m_284548_().m_46467_();}
    /**
     * Leaves the chance unchanged unless the ward's end time is still ahead.
     */
    public static double applyMisfortuneWard(ServerPlayer player,double baseChance){return hasMisfortuneWard(player)?LuckRules.misfortuneWardChance(baseChance):baseChance;}

    /**
     * Theft failure costs a 1200-tick cooldown, any other channel 4800; with no channel it does
     * nothing.
     */
    public static void fail(ServerPlayer player){CompoundTag tag=LuckSystem.data(player);if(!tag.m_128441_("Channel"))return;String id=tag.m_128469_("Channel").m_128461_("Id");DebugEyeDiagnostics.note(player,"action",id,"channel interrupted; failure cooldown applied");tag.m_128473_("Channel");cooldown(player,id,THEFT.equals(id)?1200:4800);player.m_5661_(Component.m_237115_("luck.immortal_cultivation_mod.interrupted"),true);}
    /**
     * Stores now plus ticks, which start compares against.
     */
    private static void cooldown(ServerPlayer player,String id,int ticks){LuckSystem.data(player).m_128356_("Cooldown_"+id,player.m_284548_().m_46467_()+ticks);PacketDistributor.sendToPlayer(player,new ModPayloads.ClientboundSpellCooldownPayload(id,ticks));}
    /**
     * One hit above a tenth of the value from m_21233_ interrupts a channel; smaller hits do not.
     */
    @SubscribeEvent public static void hurt(LivingDamageEvent.Post event){if(event.getEntity() instanceof ServerPlayer player&&event.getNewDamage()>player.m_21233_()*.10F)fail(player);}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){if(event.getEntity() instanceof ServerPlayer player)fail(player);}
    /**
     * 24 points spaced by PI/12 close one circle; changing phase over time makes it turn.
     */
    public static void ring(ServerPlayer p,DustParticleOptions particle,double radius,double phase){for(int i=0;i<24;i++){double a=phase+i*Math.PI/12;p.m_284548_().m_8767_(particle,p.m_20185_()+Math.cos(a)*radius,p.m_20186_()+.12,p.m_20189_()+Math.sin(a)*radius,1,0,0,0,0);}}
    /**
     * Steps 0 through 24 give 25 points including both ends.
     */
    private static void thread(ServerPlayer p,Vec3 from,Vec3 to,DustParticleOptions particle){for(int i=0;i<=24;i++){Vec3 pt=from.m_165921_(to,i/24.0);p.m_284548_().m_8767_(particle,pt.f_82479_,pt.f_82480_,pt.f_82481_,1,.025,.025,.025,0);}}
}
