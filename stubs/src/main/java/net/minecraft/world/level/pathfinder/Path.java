// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Path (not the real class).
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public boolean m_77392_() {
        return this.nextNodeIndex >= this.nodes.size();
    }

    public BlockPos m_77406_() {
        return this.target;
    }

    public boolean m_77403_() {
        return this.reached;
    }

    public int m_77398_() {
        return this.nodes.size();
    }

    public Node m_77375_(int index) {
        return this.nodes.get(index);
    }

    /** Where the entity stands when centred on the node at index. */
    public net.minecraft.world.phys.Vec3 m_77382_(net.minecraft.world.entity.Entity entity, int index) {
        Node node = this.nodes.get(index);
        double offset = (int) (entity.m_20205_() + 1.0F) * 0.5D;
        return new net.minecraft.world.phys.Vec3(node.f_77271_ + offset, node.f_77272_, node.f_77273_ + offset);
    }

    public int m_77399_() {
        return this.nextNodeIndex;
    }

    public void m_77374_() {
        this.nextNodeIndex++;
    }
}
