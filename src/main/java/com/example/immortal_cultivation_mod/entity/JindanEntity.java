package com.example.immortal_cultivation_mod.entity;

import java.util.Set;
import java.util.UUID;

import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A golden core drawn out of its owner. It circles the owner, and every minute it is out it opens
 * one more chunk of the owner's pocket world, up to a 9 by 9 square. Its owner's right-click takes
 * them into that pocket, onto its anchor, and from there back to where they went in; the core goes along.
 * While its owner is dead or offline it stays where it is, and it follows a living owner into any other level.
 */
public class JindanEntity extends Mob {
    /**
     * Both tags live in the owner's persistent data, not on the core, so they outlast any one core
     * entity.
     */
    public static final String CHUNKS_TAG = "ImmortalCultivationJindanChunks";
    /**
     * 81 chunks is the full 9 by 9 square.
     */
    public static final int MAX_CHUNKS = 81;
    public static final String RETURN_TAG = "ImmortalCultivationJindanReturn";
    /**
     * 1200 ticks is one minute at twenty ticks a second. Starting from 1, the pocket reaches 81
     * chunks after 80 of these.
     */
    static final int TICKS_PER_CHUNK = 1200;
    /**
     * Stays null for a core loaded without an Owner tag; such a core removes itself on its next
     * tick.
     */
    private UUID ownerId;

    public JindanEntity(EntityType<? extends JindanEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        m_21557_(true);
    }

    public JindanEntity(Level level, Player owner) {
        this(ModEntities.JINDAN.get(), level);
        this.ownerId = owner.m_20148_();
        Vec3 eye = owner.m_146892_();
        this.m_6034_(eye.f_82479_, eye.f_82480_ + 0.5D, eye.f_82481_);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 40.0D).m_22268_(Attributes.f_22278_, 1.0D);
    }

    /** Pocket chunks this player's core has opened; at least the one the pocket starts with. */
    public static int generatedChunkCount(ServerPlayer player) {
        // Clamped into 1..81. A player whose core has never opened a chunk reads 1: the starting
        // chunk.
        return Math.max(1, Math.min(MAX_CHUNKS, player.getPersistentData().m_128451_(CHUNKS_TAG)));
    }

    @Override
    public boolean m_6785_(double distanceSqr) {
        // Always false, whatever the distance.
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // A core with no owner can never be claimed, so it removes itself instead of lingering.
        if (ownerId == null) {
            this.m_146870_();
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        // An offline or dead owner leaves the core exactly where it is, neither orbiting nor
        // opening chunks.
        if (owner == null || !owner.m_6084_()) return;
        if (owner.m_284548_() != level) {
            // The core joins the owner's level at eye height. The orbit and the chunk count resume
            // on a later tick, once both share a level.
            this.m_264318_(owner.m_284548_(), owner.m_20185_(), owner.m_20188_(), owner.m_20189_(), Set.of(), 0.0F, 0.0F);
            return;
        }
        // At 0.08 radians a tick, one lap takes about 78.5 ticks, just under four seconds, on a
        // 1.2-block radius 0.4 above the eyes.
        double angle = this.f_19797_ * 0.08D;
        Vec3 spot = owner.m_146892_().m_82520_(Math.cos(angle) * 1.2D, 0.4D, Math.sin(angle) * 1.2D);
        this.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        // This step runs only while the owner is online, alive and in the same level, so only that
        // time counts toward the pocket.
        if (this.f_19797_ % TICKS_PER_CHUNK == 0) {
            CompoundTag data = owner.getPersistentData();
            // A stored 0 is read as 1 before adding, so the first minute takes a fresh player
            // straight to 2. The result never goes past MAX_CHUNKS.
            data.m_128405_(CHUNKS_TAG, Math.min(MAX_CHUNKS, Math.max(1, data.m_128451_(CHUNKS_TAG)) + 1));
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the owner, as a ServerPlayer, can use the core; anyone else gets PASS.
        if (!(player instanceof ServerPlayer owner) || !owner.m_20148_().equals(ownerId)) return InteractionResult.PASS;
        ServerLevel target;
        Vec3 spot;
        // Inside the owner's own pocket, a right-click goes back to the place saved on the way in.
        if (JindanPocketWorlds.isOwnersPocket(owner, owner.m_9236_().m_46472_())) {
            CompoundTag back = owner.getPersistentData().m_128469_(RETURN_TAG);
            target = owner.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(back.m_128461_("Dimension"))));
            spot = new Vec3(back.m_128459_("X"), back.m_128459_("Y"), back.m_128459_("Z"));
        } else {
            // The way back is recorded on every entry, overwriting the previous one, so a return
            // always leads to the latest departure point.
            CompoundTag back = new CompoundTag();
            back.m_128359_("Dimension", owner.m_9236_().m_46472_().m_135782_().toString());
            back.m_128347_("X", owner.m_20185_());
            back.m_128347_("Y", owner.m_20186_());
            back.m_128347_("Z", owner.m_20189_());
            owner.getPersistentData().m_128365_(RETURN_TAG, back);
            // Built only after the return point is saved, so the pocket is never entered without
            // one.
            target = JindanPocketWorlds.getOrCreate(owner);
            // The anchor is the pocket's middle, which its opened chunks spiral out from.
            spot = Vec3.m_82539_(target.m_5452_(Heightmap.Types.MOTION_BLOCKING, BlockPos.f_121853_));
        }
        // The player moves first; the core then lands 2 blocks above the same spot, so the core
        // goes along.
        owner.m_8999_(target, spot.f_82479_, spot.f_82480_, spot.f_82481_, owner.m_146908_(), owner.m_146909_());
        this.m_264318_(target, spot.f_82479_, spot.f_82480_ + 2.0D, spot.f_82481_, Set.of(), 0.0F, 0.0F);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Without an Owner tag the loaded core ends up with a null ownerId and removes itself.
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
