/*
 * A rotatable stele block that takes its outline from a fixed model shape. It precomputes that
 * shape for four horizontal facings and every size step, then picks one using FACING and the
 * inherited SCALE property. Using it with no item first lets the parent try to change its size.
 * Otherwise, on the server, it reads a spell id from its GeoRockBlockEntity. Players with the
 * debug eye get an editor for that id; other players have their cultivation data checked, and
 * learning is then handed to ModPayloads.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DunwuSteleBlock extends GeoRockBlock {
    /**
     * Horizontal facing of the stele; together with the inherited SCALE it selects the entry in
     * SCALED_SHAPES.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Static fields initialise in textual order, so NORTH_SHAPE has to stay above the rotated
     * shapes and SCALED_SHAPES, which all read it.
     */
    private static final VoxelShape NORTH_SHAPE = createNorthShape();
    private static final VoxelShape EAST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = rotateHorizontal(NORTH_SHAPE, Direction.WEST);
    /**
     * Rows follow the facing index used by shapeFor (north 0, east 1, south 2, west 3); columns
     * are indexed by SCALE minus one.
     */
    private static final VoxelShape[][] SCALED_SHAPES = {
            createScaledVariants(NORTH_SHAPE),
            createScaledVariants(EAST_SHAPE),
            createScaledVariants(SOUTH_SHAPE),
            createScaledVariants(WEST_SHAPE)
    };

    public DunwuSteleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is north at SCALE 1, the smallest value shapeFor can index.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(SCALE, 1));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Starts from the default state, so a freshly placed stele always has SCALE 1; only FACING
        // comes from the placement context's direction.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation derived from the current FACING and applied to the
        // state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call registers SCALE; without it the constructor and shapeFor would read a
        // property the state does not have.
        super.m_7926_(builder);
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state.m_61143_(FACING), state.m_61143_(SCALE));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Same lookup as the other shape query, so both shapes always match for a given facing and
        // scale.
        return shapeFor(state.m_61143_(FACING), state.m_61143_(SCALE));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The parent's scale cycling gets first claim on the click; only when it declines does the
        // stele act as a spell source.
        if (tryCycleScale(state, level, pos, player)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Every check below needs server-side player data and the block entity, so the client just
        // reports success.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        if (!(level.m_7702_(pos) instanceof GeoRockBlockEntity stele)) {
            return InteractionResult.CONSUME;
        }
        // With the debug eye on, the stele opens its spell editor instead of teaching.
        if (ModPayloads.isDebugEyeEnabled(serverPlayer)) {
            // The editor receives the raw stored id, while the learning path below works with the
            // normalised one.
            ModPayloads.openSteleEditor(serverPlayer, pos, stele.steleSpellId());
            return InteractionResult.CONSUME;
        }
        // Normalising once means the lookup, the known-spell check and the learning request all
        // use the same id form.
        String spellId = ModSpells.normalizeId(stele.steleSpellId());
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        // Any id that ModSpells.get cannot resolve is reported to the player as an empty stele.
        if (spell == null) {
            serverPlayer.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.dunwu_stele.empty"), true);
            return InteractionResult.CONSUME;
        }
        var data = ModAttachments.getData(serverPlayer);
        // Spells the player already holds, whether stored in knownSpells or counted as innate, are
        // refused before the level requirement is checked.
        if (data.knownSpells().contains(spellId) || ModSpells.isInnateKnown(spellId, data)) {
            serverPlayer.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.dunwu_stele.already_learned", spell.name()), true);
            return InteractionResult.CONSUME;
        }
        if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
            serverPlayer.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.spell_requirement", CultivationLevels.displayName(spell.requiredLevel())), true);
            return InteractionResult.CONSUME;
        }
        // A false return from beginDunwuSteleLearning is reported as busy; the click is consumed
        // either way.
        if (!ModPayloads.beginDunwuSteleLearning(serverPlayer, spellId)) {
            serverPlayer.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.dunwu_stele.busy"), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Maps facing to a row, with non-horizontal facings falling back to north, and SCALE to a
     * column; e.g. SOUTH at SCALE 2 reads SCALED_SHAPES[2][1]. SCALE must be at least 1 and no
     * larger than the number of variants createScaledVariants produced.
     */
    private static VoxelShape shapeFor(Direction facing, int scale) {
        int direction = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        return SCALED_SHAPES[direction][scale - 1];
    }

    private static VoxelShape createNorthShape() {
        return SteleModelShape.north();
    }

    // Rotates every box of the north-facing shape about the block centre.
    private static VoxelShape rotateHorizontal(VoxelShape source, Direction facing) {
        // North is the source orientation, so it comes back unchanged.
        if (facing == Direction.NORTH) {
            return source;
        }
        // A one-element array lets the lambda replace the running union, since a captured local
        // must be effectively final.
        VoxelShape[] rotated = {Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            VoxelShape box;
            box = switch (facing) {
                // Quarter turn: the old z range becomes the new x range, and the old x range,
                // flipped, becomes z. A box at x 0.0–0.25, z 0.4–0.6 ends at x 0.4–0.6, z
                // 0.75–1.0; height is never changed.
                case EAST -> Shapes.m_83048_(minZ, minY, 1.0 - maxX, maxZ, maxY, 1.0 - minX);
                // Half turn: both x and z are mirrored about the block centre.
                case SOUTH -> Shapes.m_83048_(1.0 - maxX, minY, 1.0 - maxZ, 1.0 - minX, maxY, 1.0 - minZ);
                // Quarter turn the other way: flipped z becomes x and the old x range becomes z.
                case WEST -> Shapes.m_83048_(1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX);
                default -> Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
            };
            rotated[0] = Shapes.m_83110_(rotated[0], box);
        });
        return rotated[0].m_83296_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The hand is not passed on, so the stele behaves the same whatever is held.
        return useWithoutItem(state, level, pos, player, hit);
    }
}
