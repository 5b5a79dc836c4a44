/*
 * Holds a special flame as a floating entity that stays still and that a player collects by using
 * a FlameVesselItem on it. Its kind is kept in synched entity data as a string id that defaults to
 * CRIMSON. The id is saved under FlameKind and reset to CRIMSON on load when the stored kind is
 * not special. spawn creates an entity only for a special kind at a finite position that the level
 * accepts.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A collectable spirit flame floating in the world. */
public final class SpiritFlameEntity extends Entity {
    /**
     * String id of the flame kind, kept in the synched entity data.
     */
    private static final EntityDataAccessor<String> KIND = SynchedEntityData.m_135353_(
            SpiritFlameEntity.class, EntityDataSerializers.f_135030_);

    public SpiritFlameEntity(EntityType<? extends SpiritFlameEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
    }

    public FlameKind kind() {
        return FlameKind.fromId(f_19804_.m_135370_(KIND));
    }

    public void setKind(FlameKind kind) {
        f_19804_.m_135381_(KIND, kind.id());
    }

    public static SpiritFlameEntity spawn(ServerLevel level, Vec3 position, FlameKind kind) {
        // Rejects null or mortal kinds, NaN or infinite coordinates, and positions that fail the
        // level's m_46739_ check or the m_61937_ check on m_6857_.
        if (kind == null || !kind.special()
                || !Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)
                || !level.m_46739_(BlockPos.m_274446_(position))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(position))) return null;
        SpiritFlameEntity flame = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), level);
        flame.setKind(kind);
        flame.m_146884_(position);
        // Returns null when m_7967_ refuses to add the entity.
        return level.m_7967_(flame) ? flame : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Motion is zeroed every tick, so any velocity set elsewhere is discarded before m_20095_
        // runs.
        m_20256_(Vec3.f_82478_);
        m_20095_();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Items other than a FlameVesselItem pass. The client reports success without acting,
        // while the server hands off to FlameVesselItem.capture and answers CONSUME or FAIL.
        if (!(player.m_21120_(hand).m_41720_() instanceof FlameVesselItem)) return InteractionResult.PASS;
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        return player instanceof ServerPlayer server
                && FlameVesselItem.capture(server, player.m_21120_(hand), this)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Never accepts damage, m_6673_ reports true for every source, and m_5997_ does nothing, so
     * calls to it leave the entity's motion unchanged.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6673_(DamageSource source) { return true; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_6087_() { return true; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_5997_(double x, double y, double z) {}

    @Override protected void m_8097_() {
        f_19804_.m_135372_(KIND, FlameKind.CRIMSON.id());
    }

    @Override protected void m_7380_(CompoundTag tag) { tag.m_128359_("FlameKind", kind().id()); }

    @Override protected void m_7378_(CompoundTag tag) {
        FlameKind saved = FlameKind.fromId(tag.m_128461_("FlameKind"));
        // Any id that fromId maps to a non-special kind falls back to CRIMSON, the same default
        // that m_8097_ sets.
        setKind(saved.special() ? saved : FlameKind.CRIMSON);
    }
}
