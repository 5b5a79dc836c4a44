// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (not the real class).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Byte> f_20909_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);

    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> DROWN =
            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_,
                    new net.minecraft.resources.ResourceLocation("drown"));

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> f_20945_ = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20920_;
    public int f_20915_;
    protected boolean f_20890_;
    protected int f_20899_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    protected float f_20898_;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected Player f_20888_;
    protected int f_20889_;
    private float absorptionAmount;
    private boolean effectsDirty = true;
    private boolean jumping;
    private int noJumpDelay;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22301_(type)
                ? net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(type) : null;
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        this.f_19804_.m_135381_(DATA_HEALTH_ID, (float) m_21233_());
        this.f_20885_ = this.m_146908_();
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(f_20909_, (byte) 0);
        this.f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- health ----

    public float m_21223_() {
        return f_19804_.m_135370_(DATA_HEALTH_ID);
    }

    public void m_21153_(float health) {
        f_19804_.m_135381_(DATA_HEALTH_ID, Mth.m_14036_(health, 0.0F, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        float health = m_21223_();
        if (health > 0.0F) m_21153_(health + amount);
    }

    public float m_6103_() {
        return absorptionAmount;
    }

    public void m_7911_(float amount) {
        absorptionAmount = Math.max(0.0F, amount);
    }

    public int m_21230_() {
        return Mth.m_14107_(m_21133_(Attributes.f_22284_));
    }

    // ---- attributes ----

    public AttributeMap m_21204_() {
        return attributes;
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public double m_21172_(Attribute attribute) {
        return attributes.m_22185_(attribute);
    }

    public float m_6113_() {
        return speed;
    }

    public void m_7910_(float speed) {
        this.speed = speed;
    }

    // ---- effects ----

    public Collection<MobEffectInstance> m_21220_() {
        return f_20945_.values();
    }

    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return f_20945_;
    }

    public boolean m_21023_(MobEffect effect) {
        return f_20945_.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return f_20945_.get(effect);
    }

    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = f_20945_.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            f_20945_.put(instance.m_19544_(), instance);
            m_147189_(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
            return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        }
        // On a DEFAULT result this stub allows every effect, unlike Minecraft, which keeps
        // regeneration and poison off undead entities.
        return true;
    }

    public void m_147215_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) return;
        MobEffectInstance old = f_20945_.put(instance.m_19544_(), instance);
        if (old == null) {
            m_147189_(instance, source);
        } else {
            m_141973_(instance, true, source);
        }
    }

    public MobEffectInstance m_6234_(MobEffect effect) {
        return f_20945_.remove(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance instance = f_20945_.get(effect);
        if (instance == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance))) return false;
        MobEffectInstance removed = m_6234_(effect);
        if (removed != null) {
            m_7285_(removed);
            return true;
        }
        return false;
    }

    public boolean m_21219_() {
        if (m_9236_() != null && m_9236_().f_46443_) return false;
        boolean any = false;
        for (MobEffect effect : new ArrayList<>(f_20945_.keySet())) {
            any |= m_21195_(effect);
        }
        return any;
    }

    protected void m_147189_(MobEffectInstance instance, Entity source) {
        effectsDirty = true;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            instance.m_19544_().m_6386_(this, m_21204_(), instance.m_19564_());
        }
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, Entity source) {
        effectsDirty = true;
        if (reapply && m_9236_() != null && !m_9236_().f_46443_) {
            MobEffect effect = instance.m_19544_();
            effect.m_6385_(this, m_21204_(), instance.m_19564_());
            effect.m_6386_(this, m_21204_(), instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        effectsDirty = true;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            instance.m_19544_().m_6385_(this, m_21204_(), instance.m_19564_());
        }
    }

    protected void m_21217_() {
        Iterator<MobEffect> it = f_20945_.keySet().iterator();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = f_20945_.get(effect);
            if (!instance.m_19552_(this, () -> m_141973_(instance, true, null))) {
                if (m_9236_() != null && !m_9236_().f_46443_) {
                    MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance));
                    it.remove();
                    m_7285_(instance);
                }
            }
        }
        if (effectsDirty) effectsDirty = false;
    }

    // ---- damage ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_() != null && m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        // A raised shield facing the source takes the blow first (Forge's ShieldBlockEvent decides how much).
        if (amount > 0.0F && m_21275_(source)) {
            net.minecraftforge.event.entity.living.ShieldBlockEvent shield =
                    new net.minecraftforge.event.entity.living.ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(shield)) {
                float blocked = shield.getBlockedDamage();
                // Unlike Minecraft, where only a player's shield wears and only once 3 or more
                // damage is blocked, any blocking entity's used item loses 1 plus the floor of the
                // blocked amount: 4.5 blocked costs 5 durability.
                if (shield.shieldTakesDamage() && blocked > 0.0F && !f_20935_.m_41619_()) {
                    InteractionHand hand = m_7655_();
                    f_20935_.m_41622_(1 + (int) Math.floor(blocked), this, self -> self.m_21190_(hand));
                }
                amount -= blocked;
                if (amount <= 0.0F) return false;
            }
        }
        f_20920_ = 1.5F;
        boolean fullHurt = true;
        // No damage type skips this cooldown here, unlike Minecraft; within it only the excess
        // over the last hit is dealt, so 6 after 4 deals 2.
        if ((float) f_19802_ > 10.0F) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fullHurt = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.m_276093_(DamageTypes.f_268450_)) {
                m_6703_(living);
            }
            if (attacker instanceof Player player) {
                f_20889_ = 100;
                f_20888_ = player;
            }
        }
        if (fullHurt) {
            m_5834_();
            Entity direct = source.m_7640_();
            if (direct != null && !source.m_276093_(DamageTypes.f_268515_) && !source.m_276093_(DamageTypes.f_268530_)) {
                double dx = direct.m_20185_() - m_20185_();
                double dz = direct.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4D) {
                    dx = (Math.random() - Math.random()) * 0.01D;
                    dz = (Math.random() - Math.random()) * 0.01D;
                }
                m_147240_(0.4D, dx, dz);
            }
        }
        // Unlike Minecraft, no totem of undying is checked before dying, and no hurt or death
        // sound plays.
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float afterAbsorb = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorb));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorb);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        afterAbsorb = damage.getAmount();
        if (afterAbsorb != 0.0F) {
            m_21153_(m_21223_() - afterAbsorb);
            m_7911_(m_6103_() - (amount - afterAbsorb));
        }
    }

    protected float m_21161_(DamageSource source, float amount) {
        if (!source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268630_)) {
            m_6472_(source, amount);
            float armor = (float) m_21230_();
            float toughness = (float) m_21133_(Attributes.f_22285_);
            float f = 2.0F + toughness / 4.0F;
            float f1 = Mth.m_14036_(armor - amount / f, armor * 0.2F, 20.0F);
            amount = amount * (1.0F - f1 / 25.0F);
        }
        return amount;
    }

    /** hurtArmor: worn armour takes part of the blow (players' armour; others have none to wear out here). */
    protected void m_6472_(DamageSource source, float amount) {
    }

    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268413_)) return amount;
        // Protection enchantments on worn armour reduce nothing here, unlike Minecraft; only
        // resistance counts, 5 per level, so resistance II scales 10 down to 6.
        if (m_21023_(MobEffects.f_19606_) && !source.m_276093_(DamageTypes.f_268724_)) {
            int level = (m_21124_(MobEffects.f_19606_).m_19564_() + 1) * 5;
            amount = Math.max(amount * (float) (25 - level) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength > 0.0D) {
            f_19812_ = true;
            Vec3 motion = m_20184_();
            Vec3 push = new Vec3(x, 0.0D, z).m_82541_().m_82490_(strength);
            m_20334_(motion.f_82479_ / 2.0D - push.f_82479_, m_20096_() ? Math.min(0.4D, motion.f_82480_ / 2.0D + strength) : motion.f_82480_,
                    motion.f_82481_ / 2.0D - push.f_82481_);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        int damage = m_5639_(distance, multiplier);
        if (damage > 0) {
            m_6469_(source, (float) damage);
            return true;
        }
        return false;
    }

    protected int m_5639_(float distance, float multiplier) {
        // Unlike Minecraft, entity types tagged as immune to fall damage are not exempted here.
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float reduction = jump == null ? 0.0F : (float) (jump.m_19564_() + 1);
        return Mth.m_14167_((distance - 3.0F - reduction) * multiplier);
    }

    protected int m_7302_(int air) {
        // Unlike Minecraft, respiration is ignored: one air is lost on every call.
        return air - 1;
    }

    protected int m_7305_(int air) {
        return Math.min(air + 4, m_6062_());
    }

    @Override
    protected float m_6041_() {
        return super.m_6041_();
    }

    @Override
    public float m_274421_() {
        float step = super.m_274421_();
        return m_6688_() instanceof Player ? Math.max(step, 1.0F) : step;
    }

    protected float m_6108_() {
        return 0.8F;
    }

    public void m_6667_(DamageSource source) {
        // Unlike Minecraft, no kill score is awarded, the killer's killedEntity hook is not asked,
        // and no wither rose is placed.
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            m_6668_(source);
        }
        m_20124_(Pose.DYING);
    }

    /** kill: the generic-kill damage at the highest amount, so the death path runs. */
    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    /** dropAllDeathLoot: the loot table, custom loot and equipment are captured; Forge's LivingDropsEvent decides whether they land. */
    protected void m_6668_(DamageSource source) {
        List<ItemEntity> captured = new ArrayList<>();
        captureDrops(captured);
        // Unlike Minecraft with Forge, looting is always 0 here and no experience is dropped on
        // death.
        boolean hitByPlayer = f_20889_ > 0;
        if (m_6149_() && m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46135_)) {
            m_7625_(source, hitByPlayer);
            m_7472_(source, 0, hitByPlayer);
        }
        m_5907_();
        captureDrops(null);
        LivingDropsEvent event = new LivingDropsEvent(this, source, captured, 0, hitByPlayer);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity item : captured) m_9236_().m_7967_(item);
        }
    }

    /** isBaby */
    public boolean m_6162_() {
        return false;
    }

    /** shouldDropLoot */
    protected boolean m_6149_() {
        return !m_6162_();
    }

    /** getLootTable: the entity type's default table (entities/<name>). */
    public net.minecraft.resources.ResourceLocation m_5743_() {
        return m_6095_().m_20677_();
    }

    /** dropFromLootTable: rolls the table with this entity, the damage source, the killer and the player who last hurt it (and its luck). */
    protected void m_7625_(DamageSource source, boolean hitByPlayer) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) m_9236_();
        net.minecraft.world.level.storage.loot.LootTable table = level.m_7654_().m_278653_().m_278676_(m_5743_());
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, this)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, m_20182_())
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81457_, source)
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81458_, source.m_7639_())
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81459_, source.m_7640_());
        if (hitByPlayer && f_20888_ != null) {
            params = params.m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81456_, f_20888_)
                    .m_287239_(f_20888_.m_36336_());
        }
        table.m_287195_(params.build()).forEach(this::m_19983_);
    }

    /** dropCustomDeathLoot */
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {
    }

    private List<ItemEntity> capturedDrops;

    public Collection<ItemEntity> captureDrops() {
        return capturedDrops;
    }

    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> old = capturedDrops;
        capturedDrops = value == null ? null : (List<ItemEntity>) value;
        return old;
    }

    @Override
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (capturedDrops == null) return super.m_5552_(stack, yOffset);
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + (double) yOffset, m_20189_(), stack);
        item.m_32060_();
        capturedDrops.add(item);
        return item;
    }

    protected void m_5907_() {
    }

    protected void m_6153_() {
        ++f_20919_;
        // Unlike Minecraft, removal here also runs on the client side and broadcasts no death-poof
        // event.
        if (f_20919_ >= 20 && !m_213877_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }

    public Entity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    public void m_21335_(Entity entity) {
        lastHurtMob = entity instanceof LivingEntity ? entity : null;
        lastHurtMobTimestamp = f_19797_;
    }

    public LivingEntity m_5448_() {
        return null;
    }

    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof Player p && m_9236_() != null && m_9236_().m_46791_() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.m_6084_() && !target.m_20147_();
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Unlike Minecraft, which interpolates between the previous and current stored attack
     * progress, this derives it from the swing tick count: tick 3 at partial tick 0.5 gives 3/6 +
     * 0.5/6, about 0.58, capped at 1.
     */
    public float m_21324_(float partialTick) {
        float diff = f_20915_ / 6.0F;
        return Math.min(1.0F, diff + partialTick / 6.0F);
    }

    public float m_21207_() {
        return 0.0F;
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public boolean m_21055_(Item item) {
        return m_21093_(stack -> stack.m_150930_(item));
    }

    public boolean m_21093_(Predicate<ItemStack> test) {
        return test.test(m_21205_()) || test.test(m_21206_());
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> list = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) list.add(m_6844_(slot));
        }
        return list;
    }

    @Override
    public Iterable<ItemStack> m_6167_() {
        return List.of(m_21205_(), m_21206_());
    }

    @Override
    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> list = new ArrayList<>();
        m_6167_().forEach(list::add);
        m_6168_().forEach(list::add);
        return list;
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    /**
     * Empty in this stub; Minecraft broadcasts an entity event here so clients show the item
     * breaking.
     */
    public void m_21166_(EquipmentSlot slot) {
    }

    public void m_21190_(InteractionHand hand) {
        m_21166_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21053_(ItemEntity item) {
    }

    public void m_7938_(Entity entity, int count) {
        // Unlike Minecraft, whose take only sends the pickup animation to clients, this discards
        // the item entity once count reaches its stack size (64 of a 64 stack does), and does
        // nothing for other entities such as orbs.
        if (!entity.m_213877_() && entity instanceof ItemEntity item && count >= item.m_32055_().m_41613_() + 0) {
            entity.m_146870_();
        }
    }

    // ---- swinging ----

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    /** swing: Forge lets the held item take the swing first (onEntitySwing). */
    public void m_21011_(InteractionHand hand, boolean sendToSwingingEntity) {
        ItemStack held = m_21120_(hand);
        if (!held.m_41619_() && held.m_41720_().onEntitySwing(held, this)) return;
        // Unlike Minecraft, the swing length is fixed here (a new swing may restart from tick 3 of
        // 6), so haste and mining fatigue don't change it, and no swing animation is sent to other
        // players.
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    protected void m_21203_() {
        if (f_20911_) {
            ++f_20913_;
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20915_ = f_20913_;
    }

    // ---- using items ----

    public boolean m_6117_() {
        return !f_20935_.m_41619_();
    }

    public InteractionHand m_7655_() {
        return (f_19804_.m_135370_(f_20909_) & 2) > 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        int duration = MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getDuration();
        if (duration <= 0) return;
        f_20935_ = stack;
        f_20936_ = duration;
        byte flags = (byte) (1 | (hand == InteractionHand.OFF_HAND ? 2 : 0));
        f_19804_.m_135381_(f_20909_, flags);
    }

    public ItemStack m_21211_() {
        return f_20935_;
    }

    public int m_21212_() {
        return f_20936_;
    }

    public int m_21252_() {
        return m_6117_() ? f_20935_.m_41779_() - m_21212_() : 0;
    }

    protected void m_21329_() {
        if (!m_6117_()) return;
        ItemStack held = m_21120_(m_7655_());
        if (held != f_20935_) {
            m_5810_();
            return;
        }
        LivingEntityUseItemEvent.Tick event = new LivingEntityUseItemEvent.Tick(this, f_20935_, f_20936_);
        f_20936_ = MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getDuration();
        if (f_20936_ > 0) f_20935_.m_41731_(m_9236_(), this, f_20936_);
        // Unlike Minecraft, items meant to act on release also complete here when the countdown
        // ends.
        if (--f_20936_ <= 0 && !m_9236_().f_46443_) {
            m_8095_();
        }
    }

    protected void m_8095_() {
        if (!f_20935_.m_41619_() && m_6117_()) {
            InteractionHand hand = m_7655_();
            ItemStack copy = f_20935_.m_41777_();
            ItemStack result = f_20935_.m_41671_(m_9236_(), this);
            LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, copy, f_20936_, result);
            MinecraftForge.EVENT_BUS.post(event);
            result = event.getResultStack();
            if (result != f_20935_) m_21008_(hand, result);
            m_5810_();
        }
    }

    public void m_5810_() {
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
        f_19804_.m_135381_(f_20909_, (byte) 0);
    }

    public void m_21253_() {
        if (!f_20935_.m_41619_()) {
            LivingEntityUseItemEvent.Stop event = new LivingEntityUseItemEvent.Stop(this, f_20935_, f_20936_);
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                f_20935_.m_41674_(m_9236_(), this, event.getDuration());
            }
        }
        m_5810_();
    }

    /** isBlocking: holding up an item whose use is blocking, for at least 5 ticks. */
    public boolean m_21254_() {
        if (!m_6117_() || f_20935_.m_41619_() || f_20935_.m_41780_() != net.minecraft.world.item.UseAnim.BLOCK) return false;
        return f_20935_.m_41779_() - f_20936_ >= 5;
    }

    /** isDamageSourceBlocked: blocking, the damage can be shielded, and its source lies in front. */
    public boolean m_21275_(DamageSource source) {
        // Unlike Minecraft, piercing arrows can be blocked here.
        if (!m_21254_() || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268437_)) return false;
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 view = m_20252_(1.0F);
        double dx = from.f_82479_ - m_20185_();
        double dz = from.f_82481_ - m_20189_();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-7D) return false;
        return (dx * view.f_82479_ + dz * view.f_82481_) / length > 0.0D;
    }

    public boolean m_21255_() {
        return m_20291_(7);
    }

    /**
     * Judged from the pose here; Minecraft checks for a stored sleeping position.
     */
    public boolean m_5803_() {
        return m_217003_(Pose.SLEEPING);
    }

    /**
     * Always false here; Minecraft returns true for undead mobs.
     */
    public boolean m_6040_() {
        return false;
    }

    public void m_21564_(float zza) {
        this.f_20902_ = zza;
    }

    public void m_21567_(float yya) {
        this.f_20901_ = yya;
    }

    public void m_21570_(float xxa) {
        this.f_20900_ = xxa;
    }

    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    /**
     * Fixed here; Minecraft scales 0.42 by the block's jump factor and adds 0.1 per jump boost
     * level.
     */
    protected float m_6118_() {
        return 0.42F;
    }

    public void m_6135_() {
        // Unlike Minecraft, a sprinting jump gets no 0.2 forward push along the facing.
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, (double) m_6118_(), motion.f_82481_);
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    // ---- ticking ----

    private final Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);

    // detectEquipmentUpdates: what is held or worn lends its attribute modifiers (a sword's attack damage,
    // armour's armour) while it stays in its slot.
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack current = m_6844_(slot);
            // Unlike Minecraft with Forge, a changed slot posts no LivingEquipmentChangeEvent and
            // sends no equipment update to clients.
            if (!ItemStack.m_41728_(current, last)) {
                if (!last.m_41619_()) attributes.m_22161_(last.m_41638_(slot));
                if (!current.m_41619_()) attributes.m_22178_(current.m_41638_(slot));
                lastEquipment.put(slot, current.m_41777_());
            }
        }
    }

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        m_21329_();
        if (m_9236_() != null && !m_9236_().f_46443_) {
            detectEquipmentUpdates();
        }
        // Unlike Minecraft, this runs even after the entity has been removed.
        m_8107_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (f_20916_ > 0) --f_20916_;
        if (f_19802_ > 0) --f_19802_;
        if (f_20889_ > 0) {
            --f_20889_;
        } else {
            f_20888_ = null;
        }
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) {
            m_6703_(null);
        }
        if (m_21224_() && m_9236_() != null && m_9236_().m_46749_(m_20183_())) {
            m_6153_();
        }
        if (m_6084_() && m_9236_() != null && !m_9236_().f_46443_) {
            // Unlike Minecraft, the water breathing and conduit power effects do not stop air loss
            // here.
            if (m_5842_()) {
                m_20301_(m_7302_(m_20146_()));
                if (m_20146_() == -20) {
                    m_20301_(0);
                    m_6469_(m_269291_().m_269079_(DROWN), 2.0F);
                }
            } else if (m_20146_() < m_6062_()) {
                m_20301_(m_7305_(m_20146_()));
            }
        }
        m_21217_();
    }

    public void m_8107_() {
        if (noJumpDelay > 0) --noJumpDelay;
        m_21203_();
        if (!m_21515_()) {
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
        } else {
            m_6140_();
        }
        // Unlike Minecraft, letting go of jump doesn't clear noJumpDelay, there is no swimming up
        // in fluids, and this step pushes no touching entities.
        if (jumping && m_20096_() && noJumpDelay == 0) {
            m_6135_();
            noJumpDelay = 10;
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        // The stand-in's client moves no living entity itself (its own player included): each is put
        // where the server has it.
        if (m_9236_() == null || !m_9236_().f_46443_) {
            m_7023_(new Vec3((double) f_20900_, (double) f_20901_, (double) f_20902_));
        }
    }

    protected boolean m_21515_() {
        return m_9236_() != null && !m_9236_().f_46443_;
    }

    protected void m_6140_() {
    }

    public void m_7023_(Vec3 travel) {
        double gravity = m_20068_() ? 0.0D : 0.08D;
        boolean inWater = m_20069_();
        // Unlike Minecraft, which takes ground friction and the ground speed term from the
        // slipperiness of the block underfoot (so ice slides), this fixes that slipperiness at 0.6
        // and multiplies friction by m_6041_; with a factor of 1 and speed 0.1 that gives friction
        // 0.546 and move speed 0.1, as on stone.
        float friction = inWater ? m_6108_() : (m_20096_() ? 0.6F * m_6041_() * 0.91F : 0.91F);
        float moveSpeed = inWater ? 0.02F : (m_20096_() ? m_6113_() * 0.21600002F / (0.6F * 0.6F * 0.6F) : 0.02F);
        m_19920_(moveSpeed, travel);
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 motion = m_20184_();
        double dy = motion.f_82480_;
        // Unlike Minecraft, slow falling is ignored, and in water full gravity and 0.98 vertical
        // drag apply as on land.
        if (m_21023_(MobEffects.f_19620_)) {
            dy += (0.05D * (double) (m_21124_(MobEffects.f_19620_).m_19564_() + 1) - dy) * 0.2D;
        } else {
            dy -= gravity;
        }
        m_20334_(motion.f_82479_ * (double) friction, dy * 0.98F, motion.f_82481_ * (double) friction);
    }

    public void m_19920_(float speed, Vec3 input) {
        double lengthSqr = input.m_82556_();
        if (lengthSqr < 1.0E-7D) return;
        Vec3 v = (lengthSqr > 1.0D ? input.m_82541_() : input).m_82490_((double) speed);
        float sin = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F));
        float cos = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
        Vec3 relative = new Vec3(v.f_82479_ * (double) cos - v.f_82481_ * (double) sin, v.f_82480_,
                v.f_82481_ * (double) cos + v.f_82479_ * (double) sin);
        m_20256_(m_20184_().m_82549_(relative));
    }

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_();
    }

    /** Pushes an entity this one touches. */
    protected void m_7324_(Entity entity) {
        entity.m_7334_(this);
    }

    // ---- saving ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128405_("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.m_128376_("DeathTime", (short) f_20919_);
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128365_("Attributes", m_21204_().m_22180_());
        if (!f_20945_.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : f_20945_.values()) list.add(instance.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
        ListTag armor = new ListTag();
        ListTag hands = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            CompoundTag item = new CompoundTag();
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_()) stack.m_41739_(item);
            (slot.m_20743_() == EquipmentSlot.Type.ARMOR ? armor : hands).add(item);
        }
        tag.m_128365_("ArmorItems", armor);
        tag.m_128365_("HandItems", hands);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128425_("Attributes", 9) && m_9236_() != null && !m_9236_().f_46443_) {
            m_21204_().m_22168_(tag.m_128437_("Attributes", 10));
        }
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (instance != null) f_20945_.put(instance.m_19544_(), instance);
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
        lastHurtByMobTimestamp = tag.m_128451_("HurtByTimestamp");
        ListTag armor = tag.m_128437_("ArmorItems", 10);
        ListTag hands = tag.m_128437_("HandItems", 10);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ListTag list = slot.m_20743_() == EquipmentSlot.Type.ARMOR ? armor : hands;
            if (slot.m_20749_() < list.size()) {
                m_8061_(slot, ItemStack.m_41712_(list.m_128728_(slot.m_20749_())));
            }
        }
    }
}
