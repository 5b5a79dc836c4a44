// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.SpawnEggItem (not the real class).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** getColor */
    public int m_43211_(int layer) {
        return layer == 0 ? backgroundColor : highlightColor;
    }

    /** getType: the EntityTag id in the tag if it names an entity type, else this egg's own type. */
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id"));
                if (id != null && BuiltInRegistries.f_256780_.m_7804_(id)) {
                    return BuiltInRegistries.f_256780_.m_7745_(id);
                }
            }
        }
        return getDefaultType();
    }

    /**
     * useOn: on the server the egg's entity spawns in the clicked block (a block with a collision shape:
     * the one beside the clicked face) and one egg is used; the client answers SUCCESS.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Unlike Minecraft, which sets a clicked spawner's entity type to the egg's and uses up
        // the egg, this stub spawns the mob beside a spawner like any other block.
        Level level = context.m_43725_();
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        Direction face = context.m_43719_();
        BlockState state = level.m_8055_(clicked);
        BlockPos at = state.m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(face);
        EntityType<?> type = m_43228_(stack.m_41783_());
        if (type.m_20592_(serverLevel, stack, context.m_43723_(), at, MobSpawnType.SPAWN_EGG, true,
                !clicked.equals(at) && face == Direction.UP) != null) {
            stack.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    /** Forge: the egg's own entity type. */
    protected EntityType<?> getDefaultType() {
        return defaultType;
    }
}
