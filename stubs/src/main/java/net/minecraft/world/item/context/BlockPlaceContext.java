// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.context.BlockPlaceContext (not the real class).
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean f_43628_ = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.m_9236_(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.m_82425_().m_121945_(hitResult.m_82434_());
        // Here and in canPlace the check ignores the item being placed, unlike Minecraft's, so
        // slabs or snow layers cannot be merged into.
        this.f_43628_ = level.m_8055_(hitResult.m_82425_()).m_247087_();
    }

    @Override
    public BlockPos m_8083_() {
        return f_43628_ ? super.m_8083_() : relativePos;
    }

    /** canPlace */
    public boolean m_7059_() {
        return f_43628_ || m_43725_().m_8055_(m_8083_()).m_247087_();
    }

    /** replacingClickedOnBlock */
    public boolean m_7058_() {
        return f_43628_;
    }

    /** getNearestLookingDirection */
    public Direction m_7820_() {
        return m_6232_()[0];
    }

    /** getNearestLookingVerticalDirection */
    public Direction m_151260_() {
        return m_43723_() != null && m_43723_().m_146909_() < 0.0F ? Direction.UP : Direction.DOWN;
    }

    /** getNearestLookingDirections: every direction, the one the player looks along most first. */
    public Direction[] m_6232_() {
        Direction[] all = Direction.values().clone();
        if (m_43723_() == null) {
            return all;
        }
        Vec3 look = m_43723_().m_20154_();
        java.util.Arrays.sort(all, (a, b) -> Double.compare(score(b, look), score(a, look)));
        // Minecraft also puts the direction opposite the clicked face first when not replacing the
        // clicked block; this stub does not.
        return all;
    }

    private static double score(Direction direction, Vec3 look) {
        return direction.m_122429_() * look.f_82479_ + direction.m_122430_() * look.f_82480_ + direction.m_122431_() * look.f_82481_;
    }
}
