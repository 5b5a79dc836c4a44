// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.VineBlock (not the real class).
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Vine with one flag per face and a box per set face; unlike the game's vine it has no spreading
 * random tick, rotation or loss of unsupported faces, which all fall to the base behaviour.
 */
public class VineBlock extends Block {
    public static final BooleanProperty f_57833_ = BlockStateProperties.f_61366_;
    public static final BooleanProperty f_57834_ = BlockStateProperties.f_61368_;
    public static final BooleanProperty f_57835_ = BlockStateProperties.f_61369_;
    public static final BooleanProperty f_57836_ = BlockStateProperties.f_61370_;
    public static final BooleanProperty f_57837_ = BlockStateProperties.f_61371_;
    private static final Map<Direction, BooleanProperty> FACES = Map.of(Direction.UP, f_57833_, Direction.NORTH, f_57834_,
            Direction.EAST, f_57835_, Direction.SOUTH, f_57836_, Direction.WEST, f_57837_);

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_57833_, false).m_61124_(f_57834_, false)
                .m_61124_(f_57835_, false).m_61124_(f_57836_, false).m_61124_(f_57837_, false));
    }

    public static BooleanProperty m_57883_(Direction direction) {
        return FACES.get(direction);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.m_83040_();
        if (state.m_61143_(f_57833_)) {
            shape = Shapes.m_83110_(shape, Block.m_49796_(0, 15, 0, 16, 16, 16));
        }
        if (state.m_61143_(f_57834_)) {
            shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, 16, 16, 1));
        }
        if (state.m_61143_(f_57835_)) {
            shape = Shapes.m_83110_(shape, Block.m_49796_(15, 0, 0, 16, 16, 16));
        }
        if (state.m_61143_(f_57836_)) {
            shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 15, 16, 16, 16));
        }
        if (state.m_61143_(f_57837_)) {
            shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, 1, 16, 16));
        }
        return shape.m_83281_() ? Shapes.m_83144_() : shape;
    }

    /**
     * Unlike the game, a side face is not kept up by a vine above that has the same face.
     */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        for (Map.Entry<Direction, BooleanProperty> face : FACES.entrySet()) {
            if (state.m_61143_(face.getValue())) {
                BlockPos support = pos.m_121945_(face.getKey());
                if (level.m_8055_(support).m_60783_(level, support, face.getKey().m_122424_())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_57833_, f_57834_, f_57835_, f_57836_, f_57837_);
    }
}
