// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (not the real class).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties f_60439_;
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final boolean f_60445_;
    protected final SoundType f_60446_;
    protected final float f_60447_;
    protected final float f_60448_;
    protected final float f_60449_;

    public BlockBehaviour(BlockBehaviour.Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
        this.f_60445_ = properties.isRandomlyTicking;
        this.f_60446_ = properties.soundType;
        this.f_60447_ = properties.friction;
        this.f_60448_ = properties.speedFactor;
        this.f_60449_ = properties.jumpFactor;
    }

    public BlockBehaviour.Properties properties() {
        return this.f_60439_;
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean moving) {
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
    }

    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60838_(level, pos) ? 0.2F : 1.0F;
    }

    public boolean m_180643_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60838_(level, pos);
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public VoxelShape m_6079_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.m_5939_(state, level, pos, context);
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        this.m_213897_(state, level, pos, random);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return state.m_247087_() && (context.m_43722_().m_41619_() || !context.m_43722_().m_150930_(this.m_5456_()));
    }

    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return switch (type) {
            case LAND -> !state.m_60838_(level, pos);
            // Unlike the game, which asks the level whether water is at the position, any fluid in
            // this state makes it pathable here.
            case WATER -> !state.m_60819_().m_76178_();
            case AIR -> !state.m_60838_(level, pos);
        };
    }

    /** Drops from the block's loot table (data/<ns>/loot_tables/blocks/<name>.json) when there is one, else its own item. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        if (this.f_60439_.noLootTable) {
            return drops;
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this.m_7374_());
        if (id != null && params.m_287258_() != null && params.m_287258_().m_7654_() != null) {
            net.minecraft.world.level.storage.loot.LootTable table = params.m_287258_().m_7654_().m_278653_()
                    .m_278676_(new net.minecraft.resources.ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()));
            if (table != net.minecraft.world.level.storage.loot.LootTable.f_79105_) {
                params.m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81461_, state);
                return table.m_287195_(params.build());
            }
        }
        // Unlike the game, which drops nothing when the table is missing, this falls back to one
        // of the block's own item.
        Item item = this.m_5456_();
        if (item != null && item != Items.f_41852_) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }

    public FluidState m_5888_(BlockState state) {
        return FluidState.EMPTY;
    }

    public boolean m_7278_(BlockState state) {
        return false;
    }

    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    public PushReaction getPistonPushReaction(BlockState state) {
        return this.f_60439_.pushReaction;
    }

    public abstract Item m_5456_();

    protected abstract Block m_7374_();

    public static class Properties {
        boolean hasCollision = true;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean requiresCorrectTool;
        boolean noLootTable;
        boolean replaceable;
        boolean air;
        boolean dynamicShape;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        MapColor mapColor = MapColor.f_283808_;
        PushReaction pushReaction = PushReaction.NORMAL;

        protected Properties() {
        }

        public static BlockBehaviour.Properties m_284310_() {
            return new BlockBehaviour.Properties();
        }

        public static BlockBehaviour.Properties m_60926_(BlockBehaviour other) {
            BlockBehaviour.Properties from = other.f_60439_;
            BlockBehaviour.Properties p = new BlockBehaviour.Properties();
            p.hasCollision = from.hasCollision;
            p.destroyTime = from.destroyTime;
            p.explosionResistance = from.explosionResistance;
            p.soundType = from.soundType;
            p.canOcclude = from.canOcclude;
            p.isRandomlyTicking = from.isRandomlyTicking;
            p.requiresCorrectTool = from.requiresCorrectTool;
            p.replaceable = from.replaceable;
            p.friction = from.friction;
            p.speedFactor = from.speedFactor;
            p.jumpFactor = from.jumpFactor;
            p.lightEmission = from.lightEmission;
            p.mapColor = from.mapColor;
            p.pushReaction = from.pushReaction;
            // Unlike the game's copy, the air and dynamic-shape flags are left at their defaults.
            return p;
        }

        public BlockBehaviour.Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public BlockBehaviour.Properties m_60978_(float strength) {
            return this.m_60913_(strength, strength);
        }

        public BlockBehaviour.Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public BlockBehaviour.Properties m_155954_(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public BlockBehaviour.Properties m_155956_(float explosionResistance) {
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public BlockBehaviour.Properties m_60966_() {
            return this.m_60978_(0.0F);
        }

        public BlockBehaviour.Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public BlockBehaviour.Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public BlockBehaviour.Properties m_60977_() {
            this.isRandomlyTicking = true;
            return this;
        }

        public BlockBehaviour.Properties m_60999_() {
            this.requiresCorrectTool = true;
            return this;
        }

        public BlockBehaviour.Properties m_222994_() {
            this.noLootTable = true;
            return this;
        }

        public BlockBehaviour.Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        public BlockBehaviour.Properties air() {
            this.air = true;
            return this;
        }

        public BlockBehaviour.Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public BlockBehaviour.Properties m_60911_(float friction) {
            this.friction = friction;
            return this;
        }

        public BlockBehaviour.Properties m_60956_(float speedFactor) {
            this.speedFactor = speedFactor;
            return this;
        }

        public BlockBehaviour.Properties m_60967_(float jumpFactor) {
            this.jumpFactor = jumpFactor;
            return this;
        }

        public BlockBehaviour.Properties m_60988_() {
            this.dynamicShape = true;
            return this;
        }

        public BlockBehaviour.Properties m_278166_(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState m_7160_();

        public Block m_60734_() {
            return this.f_61112_;
        }

        public boolean m_60713_(Block block) {
            return this.m_60734_() == block;
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return tag.containsId(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this.m_60734_()));
        }

        public java.util.Collection<Property<?>> m_61147_() {
            return this.m_61148_().keySet();
        }

        public boolean m_60795_() {
            return this.m_60734_().f_60439_.air;
        }

        /**
         * Unlike the game, where only the replaceable flag decides, any air block also counts as
         * replaceable here.
         */
        public boolean m_247087_() {
            return this.m_60734_().f_60439_.replaceable || this.m_60795_();
        }

        public boolean m_155947_() {
            return this.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public boolean m_60823_() {
            return this.m_60734_().f_60445_;
        }

        public boolean m_60815_() {
            return this.m_60734_().f_60439_.canOcclude;
        }

        public boolean m_280555_() {
            return this.m_60734_().f_60443_ && !this.m_60795_();
        }

        public boolean m_60779_() {
            return false;
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return this.m_60734_().f_60439_.destroyTime;
        }

        public int m_60791_() {
            return this.m_60734_().f_60439_.lightEmission.applyAsInt(this.m_7160_());
        }

        /**
         * Unlike the game, one colour serves every state; no per-state colour function is applied.
         */
        public MapColor m_284242_(BlockGetter level, BlockPos pos) {
            return this.m_60734_().f_60439_.mapColor;
        }

        public FluidState m_60819_() {
            return this.m_60734_().m_5888_(this.m_7160_());
        }

        public RenderShape m_60799_() {
            return this.m_60734_().m_7514_(this.m_7160_());
        }

        public PushReaction m_60811_() {
            return this.m_60734_().getPistonPushReaction(this.m_7160_());
        }

        public SoundType m_60827_() {
            return this.m_60734_().f_60446_;
        }

        public boolean m_60629_(BlockPlaceContext context) {
            return this.m_60734_().m_6864_(this.m_7160_(), context);
        }

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
            return this.m_60651_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.m_60734_().m_5940_(this.m_7160_(), level, pos, context);
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return this.m_60742_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.m_60734_().m_5939_(this.m_7160_(), level, pos, context);
        }

        public VoxelShape m_60771_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.m_60734_().m_5909_(this.m_7160_(), level, pos, context);
        }

        /**
         * Unlike the game's full-block test, which checks the shape itself, this passes any shape
         * whose bounding box spans the cube, so a stair's shape counts as full.
         */
        public boolean m_60838_(BlockGetter level, BlockPos pos) {
            VoxelShape shape = this.m_60812_(level, pos);
            if (shape.m_83281_()) {
                return false;
            }
            AABB bounds = shape.m_83215_();
            return bounds.f_82288_ <= 0 && bounds.f_82289_ <= 0 && bounds.f_82290_ <= 0
                    && bounds.f_82291_ >= 1 && bounds.f_82292_ >= 1 && bounds.f_82293_ >= 1;
        }

        public boolean m_60804_(BlockGetter level, BlockPos pos) {
            return this.m_60815_() && this.m_60838_(level, pos);
        }

        public boolean m_60828_(BlockGetter level, BlockPos pos) {
            return this.m_60734_().f_60443_ && this.m_60838_(level, pos);
        }

        /**
         * Unlike the game, which tests the union of the boxes on that face, one single box must
         * reach and cover the whole face here, so a face filled only by several boxes together is
         * not sturdy.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape shape = this.m_60812_(level, pos);
            for (AABB box : shape.m_83299_()) {
                boolean touches = switch (face) {
                    case UP -> box.f_82292_ >= 1.0D;
                    case DOWN -> box.f_82289_ <= 0.0D;
                    case NORTH -> box.f_82290_ <= 0.0D;
                    case SOUTH -> box.f_82293_ >= 1.0D;
                    case WEST -> box.f_82288_ <= 0.0D;
                    case EAST -> box.f_82291_ >= 1.0D;
                };
                boolean covers = switch (face.m_122434_()) {
                    case Y -> box.f_82288_ <= 0 && box.f_82291_ >= 1 && box.f_82290_ <= 0 && box.f_82293_ >= 1;
                    case X -> box.f_82289_ <= 0 && box.f_82292_ >= 1 && box.f_82290_ <= 0 && box.f_82293_ >= 1;
                    case Z -> box.f_82288_ <= 0 && box.f_82291_ >= 1 && box.f_82289_ <= 0 && box.f_82292_ >= 1;
                };
                if (touches && covers) {
                    return true;
                }
            }
            return false;
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return this.m_60734_().m_7898_(this.m_7160_(), level, pos);
        }

        public BlockState m_60717_(Rotation rotation) {
            return this.m_60734_().m_6843_(this.m_7160_(), rotation);
        }

        public BlockState m_60715_(Mirror mirror) {
            return this.m_60734_().m_6943_(this.m_7160_(), mirror);
        }

        public BlockState m_60728_(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return this.m_60734_().m_7417_(this.m_7160_(), direction, neighborState, level, pos, neighborPos);
        }

        /** Lets each neighbour reshape itself against this state (the updateShape hook). */
        public void m_60701_(LevelAccessor level, BlockPos pos, int flags, int recursion) {
            if (recursion <= 0) {
                return;
            }
            // Unlike the game, neighbours are visited in Direction.values() order rather than
            // west, east, north, south, down, up.
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.m_121945_(direction);
                BlockState neighbor = level.m_8055_(neighborPos);
                BlockState updated = neighbor.m_60728_(direction.m_122424_(), this.m_7160_(), level, neighborPos, pos);
                if (updated != neighbor) {
                    if (updated.m_60795_() && !neighbor.m_60795_()) {
                        level.m_7740_(neighborPos, (flags & 32) == 0, null, recursion - 1);
                    } else {
                        level.m_6933_(neighborPos, updated, flags & -33, recursion - 1);
                    }
                }
            }
        }

        /**
         * Empty here, while the game hands this to the block's own indirect-neighbour hook.
         */
        public void m_60705_(LevelAccessor level, BlockPos pos, int flags, int recursion) {
        }

        public void m_60762_(LevelAccessor level, BlockPos pos, int flags, int recursion) {
            this.m_60705_(level, pos, flags, recursion);
        }

        public void m_60690_(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean moving) {
            this.m_60734_().m_6861_(this.m_7160_(), level, pos, neighborBlock, neighborPos, moving);
        }

        public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean moving) {
            this.m_60734_().m_6807_(this.m_7160_(), level, pos, oldState, moving);
        }

        public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean moving) {
            this.m_60734_().m_6810_(this.m_7160_(), level, pos, newState, moving);
        }

        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return this.m_60734_().m_6227_(this.m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }

        public void m_60686_(Level level, BlockPos pos, Player player) {
            this.m_60734_().m_6256_(this.m_7160_(), level, pos, player);
        }

        public void m_60682_(Level level, BlockPos pos, Entity entity) {
            this.m_60734_().m_7892_(this.m_7160_(), level, pos, entity);
        }

        public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) {
            this.m_60734_().m_213897_(this.m_7160_(), level, pos, random);
        }

        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) {
            this.m_60734_().m_213898_(this.m_7160_(), level, pos, random);
        }

        public boolean m_60677_(Level level, BlockPos pos, int id, int param) {
            return this.m_60734_().m_8133_(this.m_7160_(), level, pos, id, param);
        }

        public boolean m_60647_(BlockGetter level, BlockPos pos, PathComputationType type) {
            return this.m_60734_().m_7357_(this.m_7160_(), level, pos, type);
        }

        public List<ItemStack> m_287290_(LootParams.Builder params) {
            return this.m_60734_().m_49635_(this.m_7160_(), params);
        }

        public boolean m_60631_(BlockGetter level, BlockPos pos) {
            return this.m_60734_().m_7420_(this.m_7160_(), level, pos);
        }

        public float m_60792_(BlockGetter level, BlockPos pos) {
            return this.m_60734_().m_7749_(this.m_7160_(), level, pos);
        }
    }
}
