/*
 * A decorative scroll block that turns into one random spell scroll from its configured realm.
 * Both right-click and loot drops go through randomReward, which scans the item registry for
 * SpellScrollItem instances whose spell's required level starts with the realm's name. On the
 * server, open drops that stack, plays a sound and destroys the block, while the loot override
 * returns the stack as the block's drop. The block's shape follows FACING: the north shape is
 * built once and rotated into three cached variants.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/* 境界卷轴方块：右键或被破坏时，按境界随机掉落一张对应的法术卷轴。 */
public class RealmSpellScrollBlock extends Block implements EntityBlock {
    /**
     * This is the block's only state property; placement, rotation, mirroring and shape lookup all
     * read or write it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * The three boxes are merged and simplified into one shape. It must be declared above the
     * rotated variants because static fields initialise in order, and those variants read
     * NORTH_SHAPE at class load.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.m_83124_(
            Block.m_49796_(9.6, 0.0, 2.25, 12.6, 2.55, 13.75),
            Block.m_49796_(7.5, 2.55, 2.25, 10.5, 5.55, 13.75),
            Block.m_49796_(5.4, 0.0, 2.25, 8.4, 2.55, 13.75)
    ).m_83296_();
    private static final VoxelShape EAST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.WEST);

    /**
     * This is fixed for each block instance and decides which scroll pool randomReward draws from.
     */
    private final Realm realm;

    public RealmSpellScrollBlock(Realm realm, BlockBehaviour.Properties properties) {
        super(properties);
        this.realm = realm;
        // The default state faces NORTH, so a state created without a placement context uses
        // NORTH_SHAPE.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    /* 境界：以法术所需境界的名称前缀判断卷轴归属。 */
    public enum Realm {
        LIANQI("练气"),
        ZHUJI("筑基"),
        JINDAN("金丹"),
        YUANYING("元婴"),
        HUASHEN("化神"),
        LIANXU("炼虚"),
        HETI("合体"),
        DACHENG("大乘"),
        DUJIE("渡劫");

        private final String realmName;

        Realm(String realmName) {
            this.realmName = realmName;
        }

        /* 阶段卷轴池：按 ModSpells 中的所需境界决定某境界是否可掉某卷轴。 */
        private boolean matches(String spellId) {
            ModSpells.SpellDef spell = ModSpells.get(spellId);
            // An unknown spell id gives false, so its scroll belongs to no pool. No two realm
            // names start with the same character, so a spell matches at most one realm; for
            // example, a level beginning with 金丹 matches only JINDAN.
            return spell != null && spell.requiredLevel().startsWith(this.realmName);
        }
    }

    /* 方块实体：由 GeoRockBlockEntity 负责渲染模型。 */
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GeoRockBlockEntity(pos, state);
    }

    /* 隐藏普通方块模型，只由方块实体渲染。 */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is set to the opposite of the direction taken from the placement context.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // The stored direction is rotated so that the block's orientation and its per-facing shape
        // stay in step when the block is rotated.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // This derives a rotation from the mirror and the current FACING, then applies it to the
        // state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // This runs inside the super constructor, before the constructor sets the default state.
        // That step can only set FACING once FACING has been registered here.
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision and outline both use the same per-facing shape, so what the player can target
        // matches what blocks movement.
        return shapeFor(state.m_61143_(FACING));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.m_61143_(FACING));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return open(level, pos, player);
    }

    /**
     * The result of open is ignored here. This method returns a value based only on the
     * client-side flag, so it never returns PASS, and m_6227_ therefore never falls through to
     * useWithoutItem. The held item has no effect on what drops.
     */
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        open(level, pos, player);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /* 打开逻辑：掉落一张对应境界的随机卷轴，播放音效并移除方块（不再额外掉落）。 */
    private InteractionResult open(Level level, BlockPos pos, Player player) {
        // The client only reports success. The reward roll, sound and removal run on the server,
        // so each happens once.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        ItemStack reward = randomReward(level);
        if (!reward.m_41619_()) {
            m_49840_(level, pos, reward);
            // The pitch is 0.9 plus up to 0.2 random; for example, a roll of 0.5 gives 0.9 + 0.1 =
            // 1.0.
            level.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.BLOCKS, 0.9F, 0.9F + level.m_213780_().m_188501_() * 0.2F);
        }
        // The block is removed even when the pool is empty, so opening always consumes the block.
        level.m_46953_(pos, false, player);
        return InteractionResult.CONSUME;
    }

    /* 掉落重定向：方块按战利品表掉落时同样随机生成一张本境界的卷轴。 */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Each call rolls again on its own, so this drop is unrelated to any earlier roll; an
        // empty pool gives an empty list.
        ItemStack reward = randomReward(params.m_287258_());
        return reward.m_41619_() ? List.of() : List.of(reward);
    }

    /* 境界掉落池：从物品注册表中挑出属于本境界的卷轴随机取一张，没有则返回空物品。 */
    private ItemStack randomReward(Level level) {
        // The whole item registry is scanned on every call. Candidates keep the registry's
        // iteration order, which the random index then selects from.
        List<Item> candidates = BuiltInRegistries.f_257033_.m_123024_()
                .filter(item -> item instanceof ModItems.SpellScrollItem scroll && this.realm.matches(scroll.spellId()))
                .toList();
        if (candidates.isEmpty()) {
            return ItemStack.f_41583_;
        }
        // The random index falls in the range 0 to size−1. For example, with three candidates a
        // roll of 2 picks the third, and a new stack of that item is returned.
        return candidates.get(level.m_213780_().m_188503_(candidates.size())).m_7968_();
    }

    /* 按朝向取对应的碰撞箱与轮廓。 */
    private static VoxelShape shapeFor(Direction facing) {
        // NORTH_SHAPE is the starting value, so NORTH and any direction not listed below fall back
        // to it.
        VoxelShape shape = NORTH_SHAPE;
        switch (facing) {
            case EAST:
                shape = EAST_SHAPE;
                break;
            case SOUTH:
                shape = SOUTH_SHAPE;
                break;
            case WEST:
                shape = WEST_SHAPE;
                break;
            default:
                break;
        }
        return shape;
    }

    /* 把朝北的形状逐个方框绕方块中心水平旋转到指定朝向。 */
    private static VoxelShape rotateHorizontal(VoxelShape source, Direction facing) {
        // A one-element array lets the box callback replace the running shape, which a captured
        // local variable could not do. The running shape starts empty.
        VoxelShape[] rotated = new VoxelShape[]{Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape next = switch (facing) {
                // Each box turns about the block centre. For EAST, a box with x 0.1–0.3 and z
                // 0.2–0.9 becomes x 0.1–0.8 and z 0.1–0.3. SOUTH flips both axes, giving x 0.7–0.9
                // and z 0.1–0.8. WEST gives x 0.2–0.9 and z 0.7–0.9.
                case EAST -> Shapes.m_83048_(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX);
                case SOUTH -> Shapes.m_83048_(1.0 - maxX, minY, 1.0 - maxZ, 1.0 - minX, maxY, 1.0 - minZ);
                case WEST -> Shapes.m_83048_(minZ, minY, 1.0 - maxX, maxZ, maxY, 1.0 - minX);
                default -> Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
            };
            // Each rotated box is joined onto the running shape; simplifying once at the end
            // merges the result.
            rotated[0] = Shapes.m_83110_(rotated[0], next);
        });
        return rotated[0].m_83296_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The held-item path is tried first, and only a PASS result falls through to the
        // empty-hand path.
        InteractionResult result = useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (result != InteractionResult.PASS) {
            return result;
        }
        return useWithoutItem(state, level, pos, player, hit);
    }
}
