// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Plain navigation: the path is the straight line to the target; the move control walks it. */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    protected int f_26498_;
    private BlockPos targetPos;
    private int reachRange;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public BlockPos m_26567_() {
        return targetPos;
    }

    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean m_26576_() {
        return canFloat;
    }

    public void m_26517_(double speed) {
        this.f_26497_ = speed;
    }

    public Path m_26524_(double x, double y, double z, int accuracy) {
        return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    public Path m_7864_(BlockPos pos, int accuracy) {
        if (pos == null) return null;
        targetPos = pos;
        reachRange = accuracy;
        // No path search: one node at the block, so a non-null position always gets a path,
        // whereas Minecraft can fail for unreachable or far targets.
        return new Path(List.of(new Node(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())), pos, true);
    }

    public Path m_6570_(Entity entity, int accuracy) {
        return m_7864_(entity.m_20183_(), accuracy);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        Path path = m_6570_(entity, 1);
        return path != null && m_26536_(path, speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        if (m_26571_()) return false;
        f_26497_ = speed;
        f_26498_ = f_26494_.f_19797_;
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public void m_7638_() {
        if (m_26571_()) return;
        Node node = f_26496_.m_77375_(f_26496_.m_77399_());
        Vec3 target = new Vec3(node.f_77271_ + 0.5D, node.f_77272_, node.f_77273_ + 0.5D);
        Vec3 pos = f_26494_.m_20182_();
        double dx = target.f_82479_ - pos.f_82479_;
        double dz = target.f_82481_ - pos.f_82481_;
        double reach = Math.max(0.5D, f_26494_.m_20205_() * 0.75D) + reachRange;
        if (dx * dx + dz * dz < reach * reach && Math.abs(target.f_82480_ - pos.f_82480_) < 1.5D + reachRange) {
            f_26496_.m_77374_();
            if (m_26571_()) {
                m_26573_();
                return;
            }
        }
        // Steers straight at the node with no stuck detection, unlike Minecraft, which stops a mob
        // that makes no progress.
        f_26494_.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, f_26497_);
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public boolean m_26572_() {
        return !m_26571_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    public boolean m_6342_(BlockPos pos) {
        return !f_26495_.m_8055_(pos.m_7495_()).m_60795_();
    }

    public boolean m_26575_(BlockPos pos) {
        return true;
    }
}
