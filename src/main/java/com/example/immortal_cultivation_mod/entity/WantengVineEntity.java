/*
 * Places one of six decorative vines at a fixed offset around a parent
 * ElementalTechniqueAreaEntity. The parent UUID and vine index live in synced entity data, so both
 * sides can read them and the animation controller can choose the matching swing loop. create
 * fills in that data and positions the vine. After that, on every server update the vine
 * re-anchors to its parent, or despawns as soon as the parent is missing, no longer passes
 * m_6084_, or is not of kind WANTENG_JIAOSHA.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class WantengVineEntity extends Entity implements GeoEntity {
    public static final int VINE_COUNT = 6;
    /**
     * The x and z offsets from the parent for each vine index, in the same order as
     * SWING_ANIMATIONS; both arrays must keep VINE_COUNT entries.
     */
    private static final double[][] OFFSETS = {
            {-3.25, -1.35}, {-1.55, 2.75}, {1.65, 3.15},
            {3.35, 0.55}, {2.05, -2.85}, {-0.85, -3.45}
    };
    private static final RawAnimation[] SWING_ANIMATIONS = {
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_0"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_1"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_2"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_3"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_4"),
            RawAnimation.begin().thenLoop("animation.wanteng_vine.swing_5")
    };
    private static final EntityDataAccessor<Optional<UUID>> DATA_PARENT =
            SynchedEntityData.m_135353_(WantengVineEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_VINE_INDEX =
            SynchedEntityData.m_135353_(WantengVineEntity.class, EntityDataSerializers.f_135028_);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public WantengVineEntity(EntityType<? extends WantengVineEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    public static WantengVineEntity create(ServerLevel level, ElementalTechniqueAreaEntity parent,
                                           int vineIndex) {
        WantengVineEntity vine = ModEntities.WANTENG_VINE.get().m_20615_(level);
        // When the entity type cannot create an instance, null is returned, and callers have to
        // check for it before adding the vine.
        if (vine == null) return null;
        vine.f_19804_.m_135381_(DATA_PARENT, Optional.of(parent.m_20148_()));
        // floorMod wraps any index into range, so -1 becomes 5 and 7 becomes 1.
        vine.f_19804_.m_135381_(DATA_VINE_INDEX, Math.floorMod(vineIndex, VINE_COUNT));
        // Positioning right away means the vine appears at its anchor before its first update.
        vine.updateAnchorPosition(parent);
        return vine;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_PARENT, Optional.empty());
        f_19804_.m_135372_(DATA_VINE_INDEX, 0);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        f_19794_ = true;
        m_20256_(Vec3.f_82478_);
        // Only the server re-anchors or removes the vine; clients rely on the position the server
        // sends.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        UUID parentId = parentId();
        Entity parent = parentId == null ? null : level.m_8791_(parentId);
        if (parent instanceof ElementalTechniqueAreaEntity area
                && area.m_6084_() && area.kind() == ElementalTechniqueAreaEntity.Kind.WANTENG_JIAOSHA) {
            updateAnchorPosition(area);
            return;
        }
        m_146870_();
    }

    private void updateAnchorPosition(ElementalTechniqueAreaEntity parent) {
        double[] offset = OFFSETS[vineIndex()];
        // A fully charged parent spreads the ring by 18%, so offset {-3.25, -1.35} becomes
        // {-3.835, -1.593}.
        double scale = parent.fullyCharged() ? 1.18D : 1.0D;
        double x = parent.m_20185_() + offset[0] * scale;
        double y = parent.m_20186_() + 0.03D;
        double z = parent.m_20189_() + offset[1] * scale;
        // The yaw points the vine along its offset direction; for index 3 with {3.35, 0.55},
        // atan2(-3.35, 0.55) gives about -80.7 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-offset[0], offset[1]));
        m_7678_(x, y, z, yaw, 0.0F);
    }

    public UUID parentId() {
        return f_19804_.m_135370_(DATA_PARENT).orElse(null);
    }

    public boolean belongsTo(UUID parentId) {
        // A null argument always returns false, even when this vine has no parent.
        return parentId != null && parentId.equals(parentId());
    }

    public int vineIndex() {
        // The stored value is wrapped again, so array lookups with this index stay in bounds
        // whatever the synced data holds.
        return Math.floorMod(f_19804_.m_135370_(DATA_VINE_INDEX), VINE_COUNT);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        UUID parent = parentId();
        if (parent != null) tag.m_128362_("Parent", parent);
        tag.m_128405_("VineIndex", vineIndex());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(DATA_PARENT, tag.m_128403_("Parent") ? Optional.of(tag.m_128342_("Parent"))
                : Optional.empty());
        f_19804_.m_135381_(DATA_VINE_INDEX, Math.floorMod(tag.m_128451_("VineIndex"), VINE_COUNT));
        // The movement flags are set again after loading so that a restored vine keeps behaving
        // like one from create.
        m_20242_(true);
        f_19794_ = true;
        f_19811_ = true;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return false; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(SWING_ANIMATIONS[vineIndex()])));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
