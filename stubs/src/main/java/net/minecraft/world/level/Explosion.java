// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion (not the real class).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** Rays out from the centre pick the blocks to break; entities in twice the radius are hurt and pushed. */
public class Explosion {
    private final boolean f_46009_;
    private final Explosion.BlockInteraction f_46010_;
    private final Level f_46012_;
    private final double f_46013_;
    private final double f_46014_;
    private final double f_46015_;
    private final Entity f_46016_;
    private final float f_46017_;
    private final DamageSource f_46018_;
    private final ExplosionDamageCalculator f_46019_;
    private final List<BlockPos> f_46020_ = new ArrayList<>();
    private final Map<Player, Vec3> f_46021_ = new HashMap<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, Explosion.BlockInteraction interaction) {
        this.f_46012_ = level;
        this.f_46016_ = source;
        this.f_46017_ = radius;
        this.f_46013_ = x;
        this.f_46014_ = y;
        this.f_46015_ = z;
        this.f_46009_ = fire;
        this.f_46010_ = interaction;
        this.f_46018_ = damageSource == null ? level.m_269111_().m_269093_(source, source instanceof LivingEntity ? source : null) : damageSource;
        this.f_46019_ = calculator == null
                ? (source == null ? new ExplosionDamageCalculator() : new EntityBasedExplosionDamageCalculator(source))
                : calculator;
    }

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, List<BlockPos> toBlow) {
        this(level, source, null, null, x, y, z, radius, false, Explosion.BlockInteraction.DESTROY_WITH_DECAY);
        this.f_46020_.addAll(toBlow);
    }

    /** How much of the entity's box the centre can see, from 0 to 1. */
    public static float m_46064_(Vec3 center, Entity entity) {
        AABB box = entity.m_20191_();
        double sx = 1.0D / ((box.f_82291_ - box.f_82288_) * 2.0D + 1.0D);
        double sy = 1.0D / ((box.f_82292_ - box.f_82289_) * 2.0D + 1.0D);
        double sz = 1.0D / ((box.f_82293_ - box.f_82290_) * 2.0D + 1.0D);
        if (sx < 0.0D || sy < 0.0D || sz < 0.0D) {
            return 0.0F;
        }
        int seen = 0;
        int total = 0;
        for (double a = 0.0D; a <= 1.0D; a += sx) {
            for (double b = 0.0D; b <= 1.0D; b += sy) {
                for (double c = 0.0D; c <= 1.0D; c += sz) {
                    // Minecraft shifts each sample point on x and z by half the leftover of the
                    // grid step so the grid sits centred; this stub samples from the box's minimum
                    // corner without that shift.
                    Vec3 point = new Vec3(Mth.m_14139_(a, box.f_82288_, box.f_82291_), Mth.m_14139_(b, box.f_82289_, box.f_82292_),
                            Mth.m_14139_(c, box.f_82290_, box.f_82293_));
                    if (entity.m_9236_().m_45547_(new ClipContext(point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                            .m_6662_() == HitResult.Type.MISS) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return total == 0 ? 0.0F : (float) seen / total;
    }

    /** First half: picks the blocks and hurts and pushes the entities. */
    public void m_46061_() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                        continue;
                    }
                    double dx = i / 15.0F * 2.0F - 1.0F;
                    double dy = j / 15.0F * 2.0F - 1.0F;
                    double dz = k / 15.0F * 2.0F - 1.0F;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float power = this.f_46017_ * (0.7F + this.f_46012_.f_46441_.m_188501_() * 0.6F);
                    double x = this.f_46013_;
                    double y = this.f_46014_;
                    double z = this.f_46015_;
                    for (; power > 0.0F; power -= 0.22500001F) {
                        BlockPos pos = BlockPos.m_274561_(x, y, z);
                        if (!this.f_46012_.m_46739_(pos)) {
                            break;
                        }
                        BlockState state = this.f_46012_.m_8055_(pos);
                        FluidState fluid = this.f_46012_.m_6425_(pos);
                        Optional<Float> resistance = this.f_46019_.m_6617_(this, this.f_46012_, pos, state, fluid);
                        if (resistance.isPresent()) {
                            power -= (resistance.get() + 0.3F) * 0.3F;
                        }
                        if (power > 0.0F && this.f_46019_.m_6714_(this, this.f_46012_, pos, state, power)) {
                            blocks.add(pos);
                        }
                        x += dx * 0.3D;
                        y += dy * 0.3D;
                        z += dz * 0.3D;
                    }
                }
            }
        }
        this.f_46020_.addAll(blocks);
        float diameter = this.f_46017_ * 2.0F;
        AABB area = new AABB(Math.floor(this.f_46013_ - diameter - 1.0D), Math.floor(this.f_46014_ - diameter - 1.0D),
                Math.floor(this.f_46015_ - diameter - 1.0D), Math.floor(this.f_46013_ + diameter + 1.0D),
                Math.floor(this.f_46014_ + diameter + 1.0D), Math.floor(this.f_46015_ + diameter + 1.0D));
        List<Entity> entities = this.f_46012_.m_45933_(this.f_46016_, area);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this.f_46012_, this, entities));
        Vec3 center = new Vec3(this.f_46013_, this.f_46014_, this.f_46015_);
        // Minecraft skips entities that ignore explosions; this stub does not.
        for (Entity entity : entities) {
            double dist = Math.sqrt(entity.m_20238_(center)) / diameter;
            if (dist > 1.0D) {
                continue;
            }
            double dx = entity.m_20185_() - this.f_46013_;
            // This stub always aims from the eye height; Minecraft uses the feet height for primed
            // TNT.
            double dy = entity.m_20188_() - this.f_46014_;
            double dz = entity.m_20189_() - this.f_46015_;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len == 0.0D) {
                continue;
            }
            dx /= len;
            dy /= len;
            dz /= len;
            double seen = m_46064_(center, entity);
            double impact = (1.0D - dist) * seen;
            entity.m_6469_(this.f_46018_, (float) ((int) ((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D)));
            // Minecraft lowers this for living entities by their blast protection; this stub
            // applies the raw impact to every entity.
            double knockback = impact;
            Vec3 push = new Vec3(dx * knockback, dy * knockback, dz * knockback);
            entity.m_20256_(entity.m_20184_().m_82549_(push));
            if (entity instanceof Player player) {
                // Every player hit is recorded here; Minecraft skips spectators and flying
                // creative players.
                this.f_46021_.put(player, push);
            }
        }
    }

    /** Second half: breaks the picked blocks (dropping them) and lights fires when asked. */
    public void m_46075_(boolean particles) {
        // The particles flag is ignored and no sound plays; Minecraft also shuffles the blocks
        // first, breaks each through the block's explosion hook, and lets loot tables roll decay
        // per drop, where this stub decides it once per block.
        if (this.f_46010_ != Explosion.BlockInteraction.KEEP) {
            for (BlockPos pos : this.f_46020_) {
                BlockState state = this.f_46012_.m_8055_(pos);
                if (state.m_60795_()) {
                    continue;
                }
                if (this.f_46012_ instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                    BlockEntity blockEntity = state.m_155947_() ? this.f_46012_.m_7702_(pos) : null;
                    boolean drop = this.f_46010_ != Explosion.BlockInteraction.DESTROY_WITH_DECAY
                            || this.f_46012_.f_46441_.m_188501_() <= 1.0F / this.f_46017_;
                    if (drop) {
                        for (ItemStack stack : Block.m_49874_(state, serverLevel, pos, blockEntity, this.f_46016_, ItemStack.f_41583_)) {
                            Block.m_49840_(this.f_46012_, pos, stack);
                        }
                    }
                }
                this.f_46012_.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        if (this.f_46009_) {
            for (BlockPos pos : this.f_46020_) {
                if (this.f_46012_.f_46441_.m_188503_(3) == 0 && this.f_46012_.m_8055_(pos).m_60795_()
                        && this.f_46012_.m_8055_(pos.m_7495_()).m_60804_(this.f_46012_, pos.m_7495_())) {
                    this.f_46012_.m_46597_(pos, BaseFireBlock.m_49245_(this.f_46012_, pos));
                }
            }
        }
    }

    public boolean m_254884_() {
        return this.f_46010_ != Explosion.BlockInteraction.KEEP;
    }

    public List<BlockPos> m_46081_() {
        return this.f_46020_;
    }

    public void m_46080_() {
        this.f_46020_.clear();
    }

    public Map<Player, Vec3> m_46078_() {
        return this.f_46021_;
    }

    public DamageSource m_46077_() {
        return this.f_46018_;
    }

    public Entity m_253049_() {
        return this.f_46016_;
    }

    public LivingEntity m_252906_() {
        if (this.f_46016_ instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    // Forge's addition.
    public Vec3 getPosition() {
        return new Vec3(this.f_46013_, this.f_46014_, this.f_46015_);
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY
    }
}
