/*
 * A wandering ordinary-person NPC that hands its profile setup, cultivation ticking, interaction
 * screen and saving to NpcProfile under the archetype "fanren". Vanilla goals make it float,
 * panic, stroll and look at players. When hurt outside sparring, it drops its target and runs 10
 * blocks away from a living attacker. A skin id string is synced to clients and is never null.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FanrenNpcEntity extends PathfinderMob implements CultivationNpc {
    /**
     * Synced so clients can pick the skin; the empty string is the default when no skin is set.
     */
    private static final EntityDataAccessor<String> NPC_SKIN =
            SynchedEntityData.m_135353_(FanrenNpcEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Installs a custom move control, gives no experience reward and sets persistence, so the NPC
     * is not despawned.
     */
    public FanrenNpcEntity(EntityType<? extends FanrenNpcEntity> type, Level level){ super(type, level); this.f_21342_=new NpcMoveControl(this); f_21364_=0; m_21530_(); }
    @Override public boolean m_6785_(double distance) { return false; }
    /**
     * 20 health, 0.25 speed, 2 attack damage and a 16-block follow range.
     */
    public static AttributeSupplier.Builder createAttributes(){ return Mob.m_21552_().m_22268_(Attributes.f_22276_,20).m_22268_(Attributes.f_22279_,.25).m_22268_(Attributes.f_22281_,2).m_22268_(Attributes.f_22277_,16); }
    /**
     * Lower numbers take priority: staying afloat beats panic, and panic at 1.35 speed beats
     * strolling and looking around.
     */
    @Override protected void m_8099_(){ f_21345_.m_25352_(0,new FloatGoal(this)); f_21345_.m_25352_(1,new PanicGoal(this,1.35)); f_21345_.m_25352_(5,new WaterAvoidingRandomStrollGoal(this,.8)); f_21345_.m_25352_(6,new LookAtPlayerGoal(this,Player.class,8)); f_21345_.m_25352_(7,new RandomLookAroundGoal(this)); }
    @Override protected void m_8097_(){ super.m_8097_(); f_19804_.m_135372_(NPC_SKIN, ""); }
    @Override public String npcArchetype(){ return "fanren"; }
    @Override public String getNpcSkinId(){ return f_19804_.m_135370_(NPC_SKIN); }
    /**
     * A null id is stored as the empty string, so getNpcSkinId never returns null.
     */
    @Override public void setNpcSkinId(String skinId){ f_19804_.m_135381_(NPC_SKIN, skinId == null ? "" : skinId); }
    /**
     * Runs every tick with no side check; ensure comes first so the profile exists before
     * cultivation uses it.
     */
    @Override public void m_8119_(){ super.m_8119_(); NpcProfile.ensure(this,npcArchetype()); NpcProfile.tickCultivation(this,npcArchetype()); }
    @Override protected InteractionResult m_6071_(Player p, InteractionHand h){
        // The debug editor takes priority over the normal interaction.
        if (NpcProfile.handleDebugEditorInteraction(this, p, h)) return InteractionResult.m_19078_(m_9236_().f_46443_);
        // A player who hurt this NPC is refused for 200 ticks after the hit, e.g. a hit at tick
        // 1000 blocks interaction until tick 1200.
        if(m_21188_() == p && m_21213_() + 200 > f_19797_) return InteractionResult.FAIL;
        if(!m_9236_().f_46443_ && p instanceof ServerPlayer sp) NpcProfile.openInteraction(this,sp);
        // Success on the client, consume on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }
    /**
     * Profile data is written into the entity's own NBT here and read back by the matching load
     * call below.
     */
    @Override public void m_7380_(CompoundTag t){ super.m_7380_(t); NpcProfile.save(this,t); }
    @Override public void m_7378_(CompoundTag t){ super.m_7378_(t); NpcProfile.load(this,t); }

    /** Unless sparring, drops its target and runs away from a living attacker. */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        boolean changed = super.m_6469_(source, amount);
        // Only a hit that actually landed, on the server and outside sparring, clears the target.
        if (changed && !m_9236_().f_46443_ && !NpcProfile.isSparring(this)) {
            m_6710_(null);
            Entity attacker = source.m_7639_();
            if (attacker instanceof LivingEntity) {
                // Damage with no living source entity, such as a fall, only clears the target.
                fleeFrom(attacker.m_20182_());
            }
        }
        return changed;
    }

    private void fleeFrom(Vec3 dangerPosition) {
        Vec3 awayFromDanger = m_20182_().m_82546_(dangerPosition);
        // Below 0.01 squared length the direction is too short to normalize reliably.
        if (awayFromDanger.m_82556_() < 0.01D) {
            // Pick a random horizontal direction when the attacker stands on the same spot.
            awayFromDanger = new Vec3(f_19796_.m_188500_() - 0.5D, 0.0D,
                    f_19796_.m_188500_() - 0.5D);
        }
        // Flees at the panic speed; e.g. standing at (0,64,0) with the attacker at (3,64,4), the
        // away vector normalizes to (-0.6,0,-0.8), so the target is (-6,64,-8).
        Vec3 escapeTarget = m_20182_().m_82549_(awayFromDanger.m_82541_().m_82490_(10.0D));
        m_21573_().m_26519_(escapeTarget.f_82479_, escapeTarget.f_82480_, escapeTarget.f_82481_, 1.35D);
    }
}
