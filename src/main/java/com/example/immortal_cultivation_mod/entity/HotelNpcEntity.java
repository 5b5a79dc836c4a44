/*
 * A villager-style NPC confined to a hotel's bounding box. bindToHotel records the hotel's
 * instance key, home block and box corners, then sets a home restriction centred on the box. On
 * each server tick the NPC makes sure it has a hotelkeeper profile and enforces the box: paths
 * that leave it are redirected toward home, and an NPC found outside is teleported back. The
 * binding is saved only while bound, and loading reapplies the restriction.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class HotelNpcEntity extends FanrenNpcEntity {
    private static final String HOTEL_BOUND_TAG = "HotelStructureBound";
    private static final String HOTEL_KEY_TAG = "HotelStructureKey";

    /**
     * Never null: bindToHotel stores a null key as "", so the equals call in isBoundToHotel is
     * always safe to make.
     */
    private String hotelInstanceKey = "";
    private BlockPos hotelHome = BlockPos.f_121853_;
    private int hotelMinX;
    private int hotelMinY;
    private int hotelMinZ;
    private int hotelMaxX;
    private int hotelMaxY;
    private int hotelMaxZ;
    private boolean hotelBound;

    public HotelNpcEntity(EntityType<? extends HotelNpcEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().f_46443_) {
            NpcProfile.ensureHotelkeeper(this);
            this.maintainHotelBoundary();
        }
    }

    public void bindToHotel(String instanceKey, BoundingBox bounds, BlockPos home) {
        this.hotelInstanceKey = instanceKey == null ? "" : instanceKey;
        this.hotelHome = home.m_7949_();
        this.hotelMinX = bounds.m_162395_();
        this.hotelMinY = bounds.m_162396_();
        this.hotelMinZ = bounds.m_162398_();
        this.hotelMaxX = bounds.m_162399_();
        this.hotelMaxY = bounds.m_162400_();
        this.hotelMaxZ = bounds.m_162401_();
        this.hotelBound = true;
        this.applyHotelRestriction();
        this.m_21530_();
    }

    public boolean isHotelBound() {
        return this.hotelBound;
    }

    public boolean isBoundToHotel(String instanceKey) {
        return this.hotelBound && this.hotelInstanceKey.equals(instanceKey);
    }

    private void applyHotelRestriction() {
        if (!this.hotelBound) {
            return;
        }
        // Restriction radius is half the smaller horizontal side minus 2, at least 2: a 15 by 21
        // box gives 15/2 - 2 = 5, and a 7 by 7 box gives 1, raised to 2. The centre is the integer
        // X/Z midpoint of the box at the home block's Y.
        int width = this.hotelMaxX - this.hotelMinX + 1;
        int depth = this.hotelMaxZ - this.hotelMinZ + 1;
        int radius = Math.max(2, Math.min(width, depth) / 2 - 2);
        BlockPos center = new BlockPos((this.hotelMinX + this.hotelMaxX) / 2, this.hotelHome.m_123342_(), (this.hotelMinZ + this.hotelMaxZ) / 2);
        this.m_21446_(center, radius);
    }

    private void maintainHotelBoundary() {
        if (!this.hotelBound) {
            return;
        }
        // Reapplies the restriction whenever the NPC has none, for example after other code clears
        // it.
        if (!this.m_21536_()) {
            this.applyHotelRestriction();
        }

        // Destinations are checked with an inset of 1, so the outer ring counts as outside: for X
        // from 10 to 20 only 11 to 19 are accepted. An outside target stops the path and heads for
        // the home block's centre at speed 0.8.
        BlockPos destination = this.m_21573_().m_26567_();
        if (destination != null && !this.insideHotel(destination, 1)) {
            this.m_21573_().m_26573_();
            this.m_21573_().m_26519_(this.hotelHome.m_123341_() + 0.5, this.hotelHome.m_123342_(), this.hotelHome.m_123343_() + 0.5, 0.8);
        }

        // Horizontal position is checked with no inset, and height is allowed to go one block
        // below the minimum or above the maximum. The teleport target is the home block's centre
        // clamped into the box, with motion and pathing stopped first.
        if (!this.insideHotel(this.m_20183_(), 0) || this.m_20186_() < this.hotelMinY - 1 || this.m_20186_() > this.hotelMaxY + 1) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            this.m_6021_(
                    Mth.m_14008_(this.hotelHome.m_123341_() + 0.5, this.hotelMinX + 0.5, this.hotelMaxX + 0.5),
                    this.hotelHome.m_123342_(),
                    Mth.m_14008_(this.hotelHome.m_123343_() + 0.5, this.hotelMinZ + 0.5, this.hotelMaxZ + 0.5)
            );
        }
    }

    private boolean insideHotel(BlockPos pos, int inset) {
        // The inset shrinks the box on every horizontal side, and the min/max clamps keep each
        // bound within the box. Y is not checked here.
        int minX = Math.min(this.hotelMaxX, this.hotelMinX + inset);
        int minZ = Math.min(this.hotelMaxZ, this.hotelMinZ + inset);
        int maxX = Math.max(this.hotelMinX, this.hotelMaxX - inset);
        int maxZ = Math.max(this.hotelMinZ, this.hotelMaxZ - inset);
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Nothing extra is written for unbound NPCs; on load the missing HotelStructureBound key
        // reads as false and the remaining keys are skipped.
        if (!this.hotelBound) {
            return;
        }
        tag.m_128379_(HOTEL_BOUND_TAG, true);
        tag.m_128359_(HOTEL_KEY_TAG, this.hotelInstanceKey);
        tag.m_128356_("HotelHome", this.hotelHome.m_121878_());
        tag.m_128405_("HotelMinX", this.hotelMinX);
        tag.m_128405_("HotelMinY", this.hotelMinY);
        tag.m_128405_("HotelMinZ", this.hotelMinZ);
        tag.m_128405_("HotelMaxX", this.hotelMaxX);
        tag.m_128405_("HotelMaxY", this.hotelMaxY);
        tag.m_128405_("HotelMaxZ", this.hotelMaxZ);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.hotelBound = tag.m_128471_(HOTEL_BOUND_TAG);
        if (!this.hotelBound) {
            return;
        }
        this.hotelInstanceKey = tag.m_128461_(HOTEL_KEY_TAG);
        // The home position is stored as a single packed long and unpacked here.
        this.hotelHome = BlockPos.m_122022_(tag.m_128454_("HotelHome"));
        this.hotelMinX = tag.m_128451_("HotelMinX");
        this.hotelMinY = tag.m_128451_("HotelMinY");
        this.hotelMinZ = tag.m_128451_("HotelMinZ");
        this.hotelMaxX = tag.m_128451_("HotelMaxX");
        this.hotelMaxY = tag.m_128451_("HotelMaxY");
        this.hotelMaxZ = tag.m_128451_("HotelMaxZ");
        this.applyHotelRestriction();
    }
}
