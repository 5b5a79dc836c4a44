// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.BooleanOp (not the real class).
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp f_82681_ = (a, b) -> false;
    BooleanOp f_82685_ = (a, b) -> a && !b;
    BooleanOp f_82683_ = (a, b) -> b && !a;
    BooleanOp f_82687_ = (a, b) -> a != b;
    BooleanOp f_82689_ = (a, b) -> a && b;
    BooleanOp f_82695_ = (a, b) -> a || b;
    BooleanOp f_82696_ = (a, b) -> true;

    boolean m_82701_(boolean a, boolean b);
}
