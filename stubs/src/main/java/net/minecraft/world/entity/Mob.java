// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (not the real class).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_;
    public final GoalSelector f_21346_;
    protected MoveControl f_21342_;
    protected LookControl f_21365_;
    protected JumpControl f_21343_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private final float[] dropChances = new float[EquipmentSlot.values().length];
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector(null);
        this.f_21346_ = new GoalSelector(null);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        java.util.Arrays.fill(dropChances, 0.085F);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    protected void m_8099_() {
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    @Override
    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean m_21532_() {
        return persistenceRequired;
    }

    public boolean m_6785_(double distanceSqr) {
        return true;
    }

    /**
     * Always false in this stub, whereas the real method returns whether the mob is riding
     * something (is a passenger).
     */
    public boolean m_8023_() {
        return false;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean m_5912_() {
        return aggressive;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances[slot.ordinal()] = chance;
    }

    public void m_21446_(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = (float) radius;
    }

    public boolean m_21536_() {
        return restrictRadius != -1.0F;
    }

    public BlockPos m_21534_() {
        return restrictCenter;
    }

    public float m_21535_() {
        return restrictRadius;
    }

    public void m_21662_() {
        restrictRadius = -1.0F;
    }

    public boolean m_21444_(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.m_123331_(pos) < (double) (restrictRadius * restrictRadius);
    }

    public boolean m_21533_() {
        return m_21444_(m_20183_());
    }

    public void m_21391_(Entity entity, float maxYaw, float maxPitch) {
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        double dy = entity instanceof LivingEntity living ? living.m_20188_() - m_20188_()
                : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0D - m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F;
        float pitch = (float) (-(Mth.m_14136_(dy, horizontal) * (180F / (float) Math.PI)));
        m_146926_(rotlerp(m_146909_(), pitch, maxPitch));
        m_146922_(rotlerp(m_146908_(), yaw, maxYaw));
    }

    private float rotlerp(float from, float to, float max) {
        float diff = Mth.m_14177_(to - from);
        return from + Mth.m_14036_(diff, -max, max);
    }

    public int m_8085_() {
        return 40;
    }

    public int m_8132_() {
        return 75;
    }

    public int m_8092_() {
        return 10;
    }

    /**
     * Returns the group data untouched; the real method also gives the mob a random permanent
     * follow-range bonus and rolls whether it is left-handed.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData data, CompoundTag tag) {
        return data;
    }

    public static boolean m_217057_(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        BlockPos below = pos.m_7495_();
        // Only asks that the block below is not air, whereas the real rule asks that block whether
        // it is a valid spawn for this entity type.
        return reason == MobSpawnType.SPAWNER || !level.m_8055_(below).m_60795_();
    }

    public boolean m_5545_(LevelAccessor level, MobSpawnType reason) {
        return true;
    }

    public boolean m_6914_(net.minecraft.world.level.LevelReader level) {
        return level.m_45786_(this);
    }

    /**
     * Uses only base attack damage and knockback; the real method also adds enchantment damage,
     * fire aspect, knockback enchantments and shield disabling by axes.
     */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        float knockback = m_21204_().m_22171_(Attributes.f_22282_) ? (float) m_21133_(Attributes.f_22282_) : 0.0F;
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) {
            if (knockback > 0.0F && target instanceof LivingEntity living) {
                living.m_147240_((double) (knockback * 0.5F), (double) Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)),
                        (double) (-Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F))));
                m_20256_(m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            }
            m_21335_(target);
        }
        return hurt;
    }

    public boolean m_217066_(LivingEntity target) {
        return m_20280_(target) <= m_217068_(target);
    }

    protected double m_217068_(LivingEntity target) {
        double reach = m_20205_() * 2.0F * m_20205_() * 2.0F + target.m_20205_();
        return reach;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // The real method also handles leash interactions before passing the click to m_6071_;
        // here only the alive check comes first.
        if (!m_6084_()) return InteractionResult.PASS;
        InteractionResult result = m_6071_(player, hand);
        return result;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    protected void m_6140_() {
        // Each call fully ticks both goal selectors; the real step also ticks sensing, counts idle
        // time and on alternate ticks only updates goals already running.
        if (noAi) return;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    protected void m_8024_() {
    }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    @Override
    protected boolean m_21515_() {
        return super.m_21515_() && !noAi;
    }

    @Override
    protected void m_5907_() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_() && dropChances[slot.ordinal()] > 1.0F) {
                m_19983_(stack);
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    public boolean m_21531_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
        // Always written as false; the real class saves its left-handed flag along with equipment,
        // drop chances and leash data, none of which this stub writes.
        tag.m_128379_("LeftHanded", false);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
