// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (not the real class).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.ClipContext;

public abstract class Entity {
    protected static final AtomicInteger f_19843_ = new AtomicInteger();
    private static final int FLAG_ONFIRE = 0;
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_SWIMMING = 4;
    private static final int FLAG_INVISIBLE = 5;
    private static final int FLAG_GLOWING = 6;
    private static final int FLAG_FALL_FLYING = 7;
    protected static final EntityDataAccessor<Byte> f_19805_ = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135035_);
    protected static final EntityDataAccessor<Pose> f_19806_ = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135028_);

    private final EntityType<?> type;
    private int id = f_19843_.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    public Level f_19853_;
    public boolean f_19850_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19811_;
    public boolean f_19794_;
    public float f_19789_;
    public int f_19797_;
    public int f_19802_;
    public float f_19793_ = 0.6F;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    protected boolean f_19803_ = true;
    protected boolean f_19798_;

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private int remainingFireTicks = -m_6101_();
    private boolean invulnerable;
    /**
     * The custom name and its visibility are plain fields here. Minecraft keeps both in the synced
     * entity data.
     */
    private Component customName;
    private boolean customNameVisible;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private boolean isAddedToWorld;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.f_19804_.m_135372_(f_19805_, (byte) 0);
        this.f_19804_.m_135372_(DATA_AIR_SUPPLY_ID, m_6062_());
        this.f_19804_.m_135372_(DATA_SILENT, false);
        this.f_19804_.m_135372_(DATA_NO_GRAVITY, false);
        this.f_19804_.m_135372_(f_19806_, Pose.STANDING);
        this.f_19804_.m_135372_(DATA_TICKS_FROZEN, 0);
        // No Forge construction event is posted and no capabilities are gathered here, unlike
        // Forge's constructor.
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public void m_7350_(EntityDataAccessor<?> key) {
        if (f_19806_.equals(key)) m_6210_();
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    // ---- identity ----

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return f_19820_;
    }

    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    public String m_20149_() {
        return f_19820_.toString();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return f_19853_;
    }

    protected void m_284127_(Level level) {
        this.f_19853_ = level;
    }

    public MinecraftServer m_20194_() {
        return f_19853_ == null ? null : f_19853_.m_7654_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public DamageSources m_269291_() {
        return f_19853_.m_269111_();
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    // Forge: data kept with the entity through saves.
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public net.minecraftforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    public boolean isAddedToWorld() {
        return isAddedToWorld;
    }

    public void onAddedToWorld() {
        isAddedToWorld = true;
    }

    public void onRemovedFromWorld() {
        isAddedToWorld = false;
    }

    // ---- position and rotation ----

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return blockPosition;
    }

    public BlockPos m_20097_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2D, position.f_82481_);
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public int m_146903_() {
        return blockPosition.m_123341_();
    }

    public int m_146904_() {
        return blockPosition.m_123342_();
    }

    public int m_146907_() {
        return blockPosition.m_123343_();
    }

    public double m_20165_(double scale) {
        return position.f_82479_ + (double) m_20205_() * scale;
    }

    public double m_20208_(double scale) {
        return m_20165_((2.0D * f_19796_.m_188500_() - 1.0D) * scale);
    }

    public double m_20227_(double scale) {
        return position.f_82480_ + (double) m_20206_() * scale;
    }

    public double m_20187_() {
        return m_20227_(f_19796_.m_188500_());
    }

    public double m_20246_(double scale) {
        return position.f_82481_ + (double) m_20205_() * scale;
    }

    public double m_20262_(double scale) {
        return m_20246_((2.0D * f_19796_.m_188500_() - 1.0D) * scale);
    }

    /**
     * Updates only the stored position and block position. Minecraft also tracks the chunk
     * position and notifies the level's entity callback when the entity moves.
     */
    public void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            position = new Vec3(x, y, z);
            int bx = Mth.m_14107_(x);
            int by = Mth.m_14107_(y);
            int bz = Mth.m_14107_(z);
            if (bx != blockPosition.m_123341_() || by != blockPosition.m_123342_() || bz != blockPosition.m_123343_()) {
                blockPosition = new BlockPos(bx, by, bz);
            }
        }
    }

    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(m_142242_());
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_20248_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    protected AABB m_142242_() {
        return dimensions.m_20384_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_20343_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_20011_(m_142242_());
        m_146867_();
    }

    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_20219_(Vec3 pos) {
        m_146884_(pos);
        m_146867_();
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, xRot);
    }

    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_146867_() {
        f_19854_ = f_19790_ = position.f_82479_;
        f_19855_ = f_19791_ = position.f_82480_;
        f_19856_ = f_19792_ = position.f_82481_;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_20359_(Entity other) {
        m_7678_(other.m_20185_(), other.m_20186_(), other.m_20189_(), other.m_146908_(), other.m_146909_());
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_20324_(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    /**
     * Always moves to the exact spot and reports success. Minecraft searches down for ground,
     * checks for collisions, and can fail and leave the entity in place.
     */
    public boolean m_20984_(double x, double y, double z, boolean particles) {
        m_6021_(x, y, z);
        return true;
    }

    /**
     * Moves this same object between levels. For a plain entity, Minecraft creates a copy in the
     * target level and removes the original with the changed-dimension reason.
     */
    public boolean m_264318_(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
            java.util.Set<RelativeMovement> relative, float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? m_146908_() + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? m_146909_() + xRot : xRot;
        if (level != f_19853_) {
            if (f_19853_ != null) f_19853_.removeEntityDirect(this);
            this.f_19853_ = level;
            m_7678_(nx, ny, nz, Mth.m_14177_(nyRot), Mth.m_14036_(Mth.m_14177_(nxRot), -90.0F, 90.0F));
            level.addEntityDirect(this);
        } else {
            m_7678_(nx, ny, nz, Mth.m_14177_(nyRot), Mth.m_14036_(Mth.m_14177_(nxRot), -90.0F, 90.0F));
        }
        m_5616_(Mth.m_14177_(nyRot));
        return true;
    }

    // Forge: moves this entity into another level; the teleporter picks the place.
    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        if (!(f_19853_ instanceof net.minecraft.server.level.ServerLevel from) || m_213877_()) return null;
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination,
                level -> new net.minecraft.world.level.portal.PortalInfo(m_20182_(), m_20184_(), m_146908_(), m_146909_()));
        if (info == null) return null;
        return teleporter.placeEntity(this, from, destination, m_146908_(), reposition -> {
            m_8127_();
            from.removeEntityDirect(this);
            this.f_19853_ = destination;
            if (reposition) {
                m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
                m_20256_(info.f_77677_);
            }
            destination.addEntityDirect(this);
            return this;
        });
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        // Clamps to -90..90 on every call. Minecraft's setter stores any finite value and leaves
        // clamping to the movement methods.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.m_14179_(partialTick, f_19859_, yRot);
    }

    public float m_5686_(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.m_14179_(partialTick, f_19860_, xRot);
    }

    public Direction m_6350_() {
        return Direction.m_122364_((double) yRot);
    }

    public Direction m_6374_() {
        return m_6350_();
    }

    public Vec3 m_20154_() {
        return m_20171_(xRot, yRot);
    }

    public Vec3 m_20252_(float partialTick) {
        return m_20171_(m_5686_(partialTick), m_5675_(partialTick));
    }

    protected Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float f1 = -yRot * ((float) Math.PI / 180F);
        float f2 = Mth.m_14089_(f1);
        float f3 = Mth.m_14031_(f1);
        float f4 = Mth.m_14089_(f);
        float f5 = Mth.m_14031_(f);
        return new Vec3((double) (f3 * f4), (double) (-f5), (double) (f2 * f4));
    }

    /**
     * Always measures from the eye position and ignores the anchor. Minecraft measures from the
     * feet or the eyes, as the anchor says.
     */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = m_146892_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_(Mth.m_14177_((float) (-(Mth.m_14136_(dy, horizontal) * (180F / (float) Math.PI)))));
        m_146922_(Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * (180F / (float) Math.PI)) - 90.0F));
        m_5616_(m_146908_());
        f_19860_ = m_146909_();
        f_19859_ = m_146908_();
    }

    // ---- size and box ----

    public AABB m_20191_() {
        return bb;
    }

    public void m_20011_(AABB bb) {
        this.bb = bb;
    }

    public AABB m_6921_() {
        return m_20191_().m_82400_(0.5D);
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type == null ? dimensions : type.m_20680_();
    }

    public void m_6210_() {
        EntityDimensions old = dimensions;
        Pose pose = m_20089_();
        EntityDimensions next = m_6972_(pose);
        float nextEye = m_6380_(pose, next);
        // Forge lets listeners change the refreshed size and eye height.
        net.minecraftforge.event.entity.EntityEvent.Size sizeEvent =
                new net.minecraftforge.event.entity.EntityEvent.Size(this, pose, old, next, this.eyeHeight, nextEye);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(sizeEvent);
        next = sizeEvent.getNewSize();
        nextEye = sizeEvent.getNewEyeHeight();
        this.dimensions = next;
        this.eyeHeight = nextEye;
        // Always rebuilds the box centred on the position, whether the entity grew or shrank.
        // Minecraft treats widening and narrowing differently and can nudge a widened entity on
        // the server.
        m_20011_(m_142242_());
        if (next.f_20377_ < old.f_20377_) return;
    }

    protected float m_6380_(Pose pose, EntityDimensions dims) {
        return dims.f_20378_ * 0.85F;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public float m_20236_(Pose pose) {
        return m_6380_(pose, m_6972_(pose));
    }

    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    public Vec3 m_20299_(float partialTick) {
        double x = Mth.m_14139_((double) partialTick, f_19854_, m_20185_());
        double y = Mth.m_14139_((double) partialTick, f_19855_, m_20186_()) + (double) m_20192_();
        double z = Mth.m_14139_((double) partialTick, f_19856_, m_20189_());
        return new Vec3(x, y, z);
    }

    public double m_20188_() {
        return position.f_82480_ + (double) eyeHeight;
    }

    public Vec3 m_20318_(float partialTick) {
        double x = Mth.m_14139_((double) partialTick, f_19854_, m_20185_());
        double y = Mth.m_14139_((double) partialTick, f_19855_, m_20186_());
        double z = Mth.m_14139_((double) partialTick, f_19856_, m_20189_());
        return new Vec3(x, y, z);
    }

    public Pose m_20089_() {
        return f_19804_.m_135370_(f_19806_);
    }

    public void m_20124_(Pose pose) {
        f_19804_.m_135381_(f_19806_, pose);
    }

    public boolean m_217003_(Pose pose) {
        return m_20089_() == pose;
    }

    public float m_6143_() {
        return 0.0F;
    }

    public float m_274421_() {
        return f_19793_;
    }

    protected float m_6041_() {
        return 1.0F;
    }

    public void m_274367_(float step) {
        this.f_19793_ = step;
    }

    // ---- motion ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(m_20184_().m_82520_(x, y, z));
        f_19812_ = true;
    }

    public void m_246865_(Vec3 v) {
        m_5997_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_();
        double dz = other.m_20189_() - m_20189_();
        double max = Mth.m_14005_(dx, dz);
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0D, 1.0D / max);
            dx *= scale * 0.05D;
            dz *= scale * 0.05D;
            if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0D, -dz);
            if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0D, dz);
        }
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return f_19804_.m_135370_(DATA_NO_GRAVITY);
    }

    public void m_20242_(boolean noGravity) {
        f_19804_.m_135381_(DATA_NO_GRAVITY, noGravity);
    }

    /**
     * Only clips against collision boxes and updates fall distance. Minecraft's move also handles
     * step-up, sneaking at edges, block effects on landing and step sounds.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.m_82556_() > 1.0E-7D) {
            m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        }
        boolean xBlocked = !Mth.m_14082_(movement.f_82479_, allowed.f_82479_);
        boolean zBlocked = !Mth.m_14082_(movement.f_82481_, allowed.f_82481_);
        f_19862_ = xBlocked || zBlocked;
        f_19863_ = movement.f_82480_ != allowed.f_82480_;
        onGround = f_19863_ && movement.f_82480_ < 0.0D;
        if (onGround) {
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_269063_());
            f_19789_ = 0.0F;
        } else if (movement.f_82480_ < 0.0D) {
            f_19789_ -= (float) movement.f_82480_;
        }
        if (f_19862_ || f_19863_) {
            Vec3 d = m_20184_();
            m_20334_(xBlocked ? 0.0D : d.f_82479_, f_19863_ ? 0.0D : d.f_82480_, zBlocked ? 0.0D : d.f_82481_);
        }
    }

    private Vec3 collide(Vec3 movement) {
        if (f_19853_ == null) return movement;
        return m_198894_(this, movement, m_20191_(), f_19853_, List.of());
    }

    /**
     * After Y, always clips X and then Z. When the Z move is larger, Minecraft resolves Z before
     * X, so corner slides can end at different spots.
     */
    public static Vec3 m_198894_(Entity entity, Vec3 movement, AABB box, Level level,
            List<net.minecraft.world.phys.shapes.VoxelShape> extraShapes) {
        List<AABB> walls = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : extraShapes) walls.addAll(shape.m_83299_());
        if (level != null) {
            for (net.minecraft.world.phys.shapes.VoxelShape shape : level.m_186434_(entity, box.m_82369_(movement))) {
                walls.addAll(shape.m_83299_());
            }
        }
        if (walls.isEmpty()) return movement;
        double dy = movement.f_82480_;
        for (AABB wall : walls) dy = clipY(wall, box, dy);
        box = box.m_82386_(0.0D, dy, 0.0D);
        double dx = movement.f_82479_;
        for (AABB wall : walls) dx = clipX(wall, box, dx);
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = movement.f_82481_;
        for (AABB wall : walls) dz = clipZ(wall, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMax > bMin + 1.0E-7D && aMin < bMax - 1.0E-7D;
    }

    private static double clipY(AABB wall, AABB box, double d) {
        if (!overlaps(box.f_82288_, box.f_82291_, wall.f_82288_, wall.f_82291_) || !overlaps(box.f_82290_, box.f_82293_, wall.f_82290_, wall.f_82293_)) return d;
        if (d > 0.0D && box.f_82292_ <= wall.f_82289_ + 1.0E-7D) return Math.min(d, wall.f_82289_ - box.f_82292_);
        if (d < 0.0D && box.f_82289_ >= wall.f_82292_ - 1.0E-7D) return Math.max(d, wall.f_82292_ - box.f_82289_);
        return d;
    }

    private static double clipX(AABB wall, AABB box, double d) {
        if (!overlaps(box.f_82289_, box.f_82292_, wall.f_82289_, wall.f_82292_) || !overlaps(box.f_82290_, box.f_82293_, wall.f_82290_, wall.f_82293_)) return d;
        if (d > 0.0D && box.f_82291_ <= wall.f_82288_ + 1.0E-7D) return Math.min(d, wall.f_82288_ - box.f_82291_);
        if (d < 0.0D && box.f_82288_ >= wall.f_82291_ - 1.0E-7D) return Math.max(d, wall.f_82291_ - box.f_82288_);
        return d;
    }

    private static double clipZ(AABB wall, AABB box, double d) {
        if (!overlaps(box.f_82288_, box.f_82291_, wall.f_82288_, wall.f_82291_) || !overlaps(box.f_82289_, box.f_82292_, wall.f_82289_, wall.f_82292_)) return d;
        if (d > 0.0D && box.f_82293_ <= wall.f_82290_ + 1.0E-7D) return Math.min(d, wall.f_82290_ - box.f_82293_);
        if (d < 0.0D && box.f_82290_ >= wall.f_82293_ - 1.0E-7D) return Math.max(d, wall.f_82293_ - box.f_82290_);
        return d;
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    public BlockState m_146900_() {
        return f_19853_.m_8055_(m_20183_());
    }

    // ---- ticking ----

    public void m_8119_() {
        m_6075_();
    }

    /**
     * Handles only previous position, burning and the below-world check. Minecraft's base tick
     * also deals with portals, water, lava, freezing and air here.
     */
    public void m_6075_() {
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19860_ = m_146909_();
        f_19859_ = m_146908_();
        if (remainingFireTicks > 0) {
            if (m_5825_()) {
                m_7311_(remainingFireTicks - 4);
                if (remainingFireTicks < 0) m_20095_();
            } else {
                // Burn damage hits every 20 ticks even in lava. Minecraft skips this hit while the
                // entity is in lava.
                if (remainingFireTicks % 20 == 0 && f_19853_ != null && !f_19853_.f_46443_) {
                    m_6469_(m_269291_().m_269387_(), 1.0F);
                }
                m_7311_(remainingFireTicks - 1);
            }
        }
        if (f_19853_ != null && !f_19853_.f_46443_) m_146868_(remainingFireTicks > 0);
        if (m_20186_() < (f_19853_ == null ? -64 : f_19853_.m_141937_()) - 64.0D) m_6088_();
        f_19803_ = false;
        f_19797_++;
    }

    public void m_6088_() {
        m_146870_();
    }

    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    protected void m_7332_(Entity passenger) {
        passenger.m_6034_(m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
    }

    public double m_6048_() {
        return (double) dimensions.f_20378_ * 0.75D;
    }

    public double m_6049_() {
        return 0.0D;
    }

    // ---- removal ----

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /**
     * Only records the first reason and dismounts. Minecraft also notifies the level's entity
     * callback, so the entity actually leaves the level.
     */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.m_146965_()) m_20153_();
        m_20197_().forEach(Entity::m_20153_);
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    protected void m_146912_() {
        removalReason = null;
    }

    public void revive() {
        removalReason = null;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    // ---- flags ----

    protected boolean m_20291_(int flag) {
        return (f_19804_.m_135370_(f_19805_) & 1 << flag) != 0;
    }

    protected void m_20115_(int flag, boolean value) {
        byte b = f_19804_.m_135370_(f_19805_);
        f_19804_.m_135381_(f_19805_, (byte) (value ? b | 1 << flag : b & ~(1 << flag)));
    }

    public boolean m_6144_() {
        return m_20291_(FLAG_SHIFT_KEY_DOWN);
    }

    public void m_20260_(boolean value) {
        m_20115_(FLAG_SHIFT_KEY_DOWN, value);
    }

    public boolean m_6047_() {
        return m_217003_(Pose.CROUCHING);
    }

    public boolean m_20142_() {
        return m_20291_(FLAG_SPRINTING);
    }

    public void m_6858_(boolean value) {
        m_20115_(FLAG_SPRINTING, value);
    }

    public boolean m_6069_() {
        return m_20291_(FLAG_SWIMMING);
    }

    public void m_20282_(boolean value) {
        m_20115_(FLAG_SWIMMING, value);
    }

    public boolean m_20145_() {
        return m_20291_(FLAG_INVISIBLE);
    }

    public void m_6842_(boolean value) {
        m_20115_(FLAG_INVISIBLE, value);
    }

    public boolean m_142038_() {
        return m_20291_(FLAG_GLOWING);
    }

    public void m_146915_(boolean value) {
        m_20115_(FLAG_GLOWING, value);
    }

    /**
     * Returns the invisibility flag alone. Minecraft also lets spectators and team-mates with
     * friendly-invisible sight see the entity.
     */
    public boolean m_20177_(Player player) {
        return m_20145_();
    }

    public boolean m_20067_() {
        return f_19804_.m_135370_(DATA_SILENT);
    }

    public void m_20225_(boolean silent) {
        f_19804_.m_135381_(DATA_SILENT, silent);
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean value) {
        this.invulnerable = value;
    }

    public boolean m_6673_(DamageSource source) {
        return m_213877_() || (invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_) && !source.m_19390_());
    }

    // ---- fire, freezing, air, fluids ----

    public int m_20094_() {
        return remainingFireTicks;
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    /**
     * No enchantment reduction is applied. Minecraft shortens burning for living entities by their
     * fire protection.
     */
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }

    public void m_20095_() {
        m_7311_(0);
    }

    protected int m_6101_() {
        return 1;
    }

    /**
     * Counts as fire-immune only for the single type EntityType.f_20465_. Minecraft asks the
     * entity type's own fire-immune flag.
     */
    public boolean m_5825_() {
        return type != null && type == EntityType.f_20465_;
    }

    public boolean m_6060_() {
        boolean clientFire = f_19853_ != null && f_19853_.f_46443_;
        return !m_5825_() && (remainingFireTicks > 0 || (clientFire && m_20291_(FLAG_ONFIRE)));
    }

    public void m_146868_(boolean onFire) {
        m_20115_(FLAG_ONFIRE, onFire);
    }

    public boolean m_203117_() {
        return false;
    }

    public int m_146888_() {
        return f_19804_.m_135370_(DATA_TICKS_FROZEN);
    }

    public void m_146917_(int ticks) {
        f_19804_.m_135381_(DATA_TICKS_FROZEN, ticks);
    }

    public float m_146889_() {
        return (float) Math.min(m_146888_(), m_146891_()) / (float) m_146891_();
    }

    public boolean m_146890_() {
        return m_146888_() >= m_146891_();
    }

    public int m_146891_() {
        return 140;
    }

    /**
     * Always true. Minecraft returns false for entity types in the freeze-immune tag.
     */
    public boolean m_142079_() {
        return true;
    }

    public int m_6062_() {
        return 300;
    }

    public int m_20146_() {
        return f_19804_.m_135370_(DATA_AIR_SUPPLY_ID);
    }

    public void m_20301_(int air) {
        f_19804_.m_135381_(DATA_AIR_SUPPLY_ID, air);
    }

    private boolean isInFluid(boolean lava) {
        if (f_19853_ == null) return false;
        AABB box = m_20191_().m_82406_(0.001D);
        for (int x = Mth.m_14107_(box.f_82288_); x < Mth.m_14165_(box.f_82291_); x++) {
            for (int y = Mth.m_14107_(box.f_82289_); y < Mth.m_14165_(box.f_82292_); y++) {
                for (int z = Mth.m_14107_(box.f_82290_); z < Mth.m_14165_(box.f_82293_); z++) {
                    var fluid = f_19853_.m_6425_(new BlockPos(x, y, z));
                    if (!fluid.m_76178_() && isLava(fluid) == lava) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recognises lava by the fluid class's simple name. Minecraft tests fluid tags and tracks
     * fluid heights each tick.
     */
    private static boolean isLava(net.minecraft.world.level.material.FluidState fluid) {
        return fluid.m_76152_() != null && fluid.m_76152_().getClass().getSimpleName().toLowerCase().contains("lava");
    }

    public boolean m_20069_() {
        return isInFluid(false);
    }

    /**
     * Gives exactly the in-water result. Minecraft's variants of this check also count rain or
     * bubble columns.
     */
    public boolean m_20070_() {
        return m_20069_();
    }

    public boolean m_20071_() {
        return m_20069_();
    }

    public boolean m_20072_() {
        return m_20069_();
    }

    public boolean m_5842_() {
        if (f_19853_ == null) return false;
        var fluid = f_19853_.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_()));
        return !fluid.m_76178_() && !isLava(fluid);
    }

    public boolean m_20077_() {
        return isInFluid(true);
    }

    // ---- distance ----

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x;
        double dy = m_20186_() - y;
        double dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public boolean m_19950_(Entity other, double distance) {
        return m_20280_(other) < distance * distance;
    }

    /** shouldRender: whether the entity is near enough to a camera at that position to be drawn. */
    public boolean m_6000_(double x, double y, double z) {
        double dx = m_20185_() - x;
        double dy = m_20186_() - y;
        double dz = m_20189_() - z;
        return m_6783_(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Uses a fixed multiplier of 64 and leaves out the view scale that Minecraft also multiplies
     * in.
     */
    public boolean m_6783_(double distanceSqr) {
        double size = m_20191_().m_82309_();
        if (Double.isNaN(size)) size = 1.0D;
        size *= 64.0D;
        return distanceSqr < size * size;
    }

    public HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 from = m_20299_(partialTick);
        Vec3 view = m_20252_(partialTick);
        Vec3 to = from.m_82520_(view.f_82479_ * distance, view.f_82480_ * distance, view.f_82481_ * distance);
        return f_19853_.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- passengers ----

    public boolean m_20329_(Entity vehicle) {
        return m_7998_(vehicle, false);
    }

    /**
     * Ignores force and makes no ride or capacity checks. Minecraft refuses when the rider cannot
     * ride or the vehicle cannot take it, and posts Forge's mount event.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_20153_() {
        m_8127_();
    }

    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void m_6038_() {
        for (Entity e : new ArrayList<>(passengers)) e.m_8127_();
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public Entity m_20201_() {
        Entity e = this;
        while (e.m_20159_()) e = e.m_20202_();
        return e;
    }

    public Stream<Entity> m_20199_() {
        return Stream.concat(Stream.of(this), m_142429_());
    }

    public Stream<Entity> m_142429_() {
        return passengers.stream().flatMap(Entity::m_20199_);
    }

    public Iterable<Entity> m_146897_() {
        return m_142429_().toList();
    }

    public boolean m_20363_(Entity entity) {
        return m_142429_().anyMatch(e -> e == entity);
    }

    public boolean m_20365_(Entity other) {
        return m_20201_() == other.m_20201_();
    }

    // ---- interaction and combat hooks ----

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }

    protected void m_5834_() {
        f_19864_ = true;
    }

    /** The item a creative player picks from this entity; plain entities have none. */
    public ItemStack m_142340_() {
        return null;
    }

    /** Sound is not played by the stand-in. */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !m_20365_(other);
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_7313_(Entity attacker) {
        return false;
    }

    public boolean m_7306_(Entity other) {
        return this == other;
    }

    /**
     * Always false. Minecraft reports two entities as allies when they share a team.
     */
    public boolean m_7307_(Entity other) {
        return false;
    }

    public void m_6123_(Player player) {
    }

    public void m_8038_(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) {
        m_7311_(remainingFireTicks + 1);
        if (remainingFireTicks == 0) m_20254_(8);
        m_6469_(m_269291_().m_269548_(), 5.0F);
    }

    /** getPermissionLevel */
    protected int m_8088_() {
        return 0;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    public boolean m_142391_() {
        return true;
    }

    public ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) {
        return m_20000_(item, 0);
    }

    public ItemEntity m_20000_(net.minecraft.world.level.ItemLike item, int yOffset) {
        return m_5552_(new ItemStack(item), (float) yOffset);
    }

    public ItemEntity m_19983_(ItemStack stack) {
        return m_5552_(stack, 0.0F);
    }

    /**
     * Always adds the drop to the level at once. Forge instead collects it into the capture list
     * while drops are being captured.
     */
    public ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || f_19853_ == null || f_19853_.f_46443_) return null;
        ItemEntity item = new ItemEntity(f_19853_, m_20185_(), m_20186_() + (double) yOffset, m_20189_(), stack);
        item.m_32060_();
        f_19853_.m_7967_(item);
        return item;
    }

    public Iterable<ItemStack> m_6167_() {
        return List.of();
    }

    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    public Iterable<ItemStack> m_20158_() {
        return List.of();
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
    }

    public SlotAccess m_141942_(int slot) {
        return null;
    }

    // ---- names ----

    public Component m_7755_() {
        Component name = m_7770_();
        return name != null ? name : m_5677_();
    }

    protected Component m_5677_() {
        return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_();
    }

    /**
     * Returns the plain name. Minecraft applies team formatting and adds a hover event and
     * insertion text.
     */
    public Component m_5446_() {
        return m_7755_();
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public String m_6302_() {
        return m_7755_().getString();
    }

    public void m_213846_(Component message) {
    }

    public boolean m_6052_() {
        return m_20151_() && m_8077_();
    }

    // ---- saving ----

    public boolean m_20086_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    public boolean m_20223_(CompoundTag tag) {
        return m_20159_() ? false : m_20086_(tag);
    }

    protected String m_20078_() {
        if (type == null) return null;
        var key = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(type);
        return type.m_20584_() && key != null ? key.toString() : null;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", newDoubleList(m_20185_(), m_20186_(), m_20189_()));
        Vec3 motion = m_20184_();
        tag.m_128365_("Motion", newDoubleList(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) m_20146_());
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // Stores the name as plain text. Minecraft stores it as component JSON, so any styling is
        // lost after a save and load here.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (m_20067_()) tag.m_128379_("Silent", true);
        if (m_20068_()) tag.m_128379_("NoGravity", true);
        if (m_142038_()) tag.m_128379_("Glowing", true);
        int frozen = m_146888_();
        if (frozen > 0) tag.m_128405_("TicksFrozen", frozen);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        m_7380_(tag);
        if (m_20160_()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                if (passenger.m_20086_(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        if (motion.size() == 3) {
            double mx = motion.m_128772_(0);
            double my = motion.m_128772_(1);
            double mz = motion.m_128772_(2);
            m_20334_(Math.abs(mx) > 10.0D ? 0.0D : mx, Math.abs(my) > 10.0D ? 0.0D : my, Math.abs(mz) > 10.0D ? 0.0D : mz);
        }
        if (pos.size() == 3) {
            m_20343_(Mth.m_14008_(pos.m_128772_(0), -3.0E7D, 3.0E7D), Mth.m_14008_(pos.m_128772_(1), -2.0E7D, 2.0E7D),
                    Mth.m_14008_(pos.m_128772_(2), -3.0E7D, 3.0E7D));
        }
        // The setters skip non-finite rotations silently. Minecraft rejects such a tag with an
        // exception, as it also does for a non-finite position.
        if (rotation.size() == 2) {
            m_146922_(rotation.m_128775_(0));
            m_146926_(rotation.m_128775_(1));
        }
        m_146867_();
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) m_20301_(tag.m_128448_("Air"));
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128425_("CustomName", 8)) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        m_20225_(tag.m_128471_("Silent"));
        m_20242_(tag.m_128471_("NoGravity"));
        m_146915_(tag.m_128471_("Glowing"));
        m_146917_(tag.m_128451_("TicksFrozen"));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.m_128778_(i));
        }
        m_7378_(tag);
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    public void m_20361_(Entity other) {
        CompoundTag tag = other.m_20240_(new CompoundTag());
        tag.m_128473_("Dimension");
        m_20258_(tag);
    }

    /**
     * Writes nothing when the entity was removed for a reason that does not save. Forge's version
     * writes the data in every case and omits only a missing id.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        m_20086_(tag);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        m_20258_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_()
                + ", z=" + m_20189_() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return destroy;
        }

        public boolean m_146966_() {
            return save;
        }
    }
}
