/*
 * Gives the GeckoLib rock, stele, scroll and ding blocks one block entity. It reports a model name
 * taken from the block's registry id, stores an optional stele spell id, and runs a single idle
 * animation controller. The spell id goes from setSteleSpellId into the saved tag. The same save
 * method also fills the client update tag and packet, so disk and client sync read it through one
 * code path. The animation predicate asks hasIdleAnimation on every evaluation, so a subclass
 * changes the behaviour only by overriding that method.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Block entity of the GeckoLib rocks, steles, scroll blocks and dings. The model is named after
 * the block's registry path; a stele also keeps the id of the spell it teaches.
 */
public class GeoRockBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Written only when the spell id is non-empty, so entities without a spell save no extra key.
     */
    private static final String STELE_SPELL_TAG = "stele_spell_id";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The empty string means no spell. The setter turns null into the empty string.
     */
    private String steleSpellId = "";

    public GeoRockBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.GEO_ROCK.get(), pos, state);
    }

    /**
     * Lets a subclass reuse this behaviour under a different block entity type. The public
     * constructor always uses GEO_ROCK.
     */
    protected GeoRockBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public String modelName() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(m_58900_().m_60734_());
        // A block with no registry id yields an empty model name instead of null.
        return id == null ? "" : id.m_135815_();
    }

    public String steleSpellId() {
        return steleSpellId;
    }

    public void setSteleSpellId(String spellId) {
        // Null is stored as the empty string, so saving and the getter need no null checks. The
        // entity is then flagged as changed and the new id is pushed to clients.
        steleSpellId = spellId == null ? "" : spellId;
        m_6596_();
        syncToClients();
    }

    protected void syncToClients() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Passes the current state as both old and new, so the block itself is unchanged and
            // only the entity data is resent. This is skipped when there is no level or when the
            // level's f_46443_ flag is set.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!steleSpellId.isEmpty()) {
            tag.m_128359_(STELE_SPELL_TAG, steleSpellId);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // An absent key reads back as the empty string, which matches the default for entities
        // that never had a spell.
        steleSpellId = tag.m_128461_(STELE_SPELL_TAG);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Reuses the save method, so clients receive exactly the fields written to disk, including
        // the spell id.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller uses zero transition ticks. When hasIdleAnimation returns false it stops,
        // so the model stays in its base pose.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> hasIdleAnimation()
                ? state.setAndContinue(IDLE) : PlayState.STOP));
    }

    /** Only the three dings loop an idle animation; rocks, steles and scrolls keep their pose. */
    protected boolean hasIdleAnimation() {
        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
