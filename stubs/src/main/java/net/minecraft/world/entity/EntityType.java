// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType (not the real class).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = register("player", new EntityType<>(null, MobCategory.MISC, EntityDimensions.m_20395_(0.6F, 1.8F)));
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", new EntityType<>(LightningBolt::new, MobCategory.MISC, EntityDimensions.m_20398_(0.0F, 0.0F)));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item", new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, EntityDimensions.m_20395_(0.25F, 0.25F)));
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = register("arrow", new EntityType<>(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F)));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = register("zombie", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F)));
    public static final EntityType<net.minecraft.world.entity.animal.Fox> f_20452_ = register("fox", new EntityType<>(net.minecraft.world.entity.animal.Fox::new, MobCategory.CREATURE, EntityDimensions.m_20395_(0.6F, 0.7F)));
    /**
     * Pillager, skeleton, husk, drowned and zombie villager types all construct a Zombie in this
     * stub, unlike the game, where each of these types has its own entity class.
     */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20494_ = register("pillager", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F)));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20524_ = register("skeleton", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.99F)));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20530_ = register("husk", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F)));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20458_ = register("drowned", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F)));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20562_ = register("zombie_villager", new EntityType<>(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER, EntityDimensions.m_20395_(0.6F, 1.95F)));
    /**
     * This stub builds the glow item frame type with the plain ItemFrame constructor, unlike the
     * game, where this type makes a GlowItemFrame.
     */
    public static final EntityType<net.minecraft.world.entity.decoration.ItemFrame> f_147033_ = register("glow_item_frame", new EntityType<>(net.minecraft.world.entity.decoration.ItemFrame::new, MobCategory.MISC, EntityDimensions.m_20395_(0.5F, 0.5F)));
    public static final EntityType<Display.ItemDisplay> f_268643_ = register("item_display", new EntityType<>(Display.ItemDisplay::new, MobCategory.MISC, EntityDimensions.m_20395_(0.0F, 0.0F)));

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.f_256780_,
                new net.minecraft.resources.ResourceLocation(name), type);
    }

    private final EntityFactory<T> factory;
    private String descriptionId;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /**
     * spawn (from an item such as a spawn egg): the entity is made at the position (centred on the block),
     * a mob finalizes its spawn, the stack's custom name and EntityTag are applied, then it joins the level.
     */
    public T m_20592_(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos, MobSpawnType reason,
            boolean alignPosition, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        // alignPosition and invertY are ignored here, so the entity always stands at the block's
        // own y. The game instead lifts the entity by an offset worked out from the block's
        // collision shape when alignPosition is set.
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                net.minecraft.util.Mth.m_14177_(level.f_46441_.m_188501_() * 360.0F), 0.0F);
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        if (entity instanceof Mob mob) {
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
            mob.m_6518_(level, new net.minecraft.world.DifficultyInstance(level.m_46791_(), level.m_46468_(), 0L, 0.0F), reason, null,
                    tag == null ? null : tag.m_128469_("EntityTag"));
        }
        if (stack != null && stack.m_41788_()) {
            entity.m_6593_(stack.m_41786_());
        }
        m_20620_(level, player, entity, tag);
        level.m_47205_(entity);
        return entity;
    }

    /** updateCustomEntityTag: the stack's EntityTag is merged over the entity's saved data (the id and UUID stay). */
    public static void m_20620_(Level level, net.minecraft.world.entity.player.Player player, Entity entity, CompoundTag tag) {
        // The player argument is never read, so this stub makes no operator check. The game skips
        // the merge for entities whose data only operators may set when the player is not an
        // operator.
        if (tag == null || !tag.m_128425_("EntityTag", 10) || level.m_7654_() == null || entity == null) {
            return;
        }
        CompoundTag data = entity.m_20240_(new CompoundTag());
        java.util.UUID id = entity.m_20148_();
        data.m_128391_(tag.m_128469_("EntityTag"));
        entity.m_20084_(id);
        entity.m_20258_(data);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public float m_20678_() {
        return dimensions.f_20377_;
    }

    public float m_20679_() {
        return dimensions.f_20378_;
    }

    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(this);
        return id != null && tag.containsId(id);
    }

    public boolean m_20584_() {
        return factory != null;
    }

    public String m_20675_() {
        if (descriptionId == null) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDefaultLootTable: entities/<name> in the type's namespace. */
    public net.minecraft.resources.ResourceLocation m_20677_() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? new net.minecraft.resources.ResourceLocation("empty") : new net.minecraft.resources.ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    public net.minecraft.network.chat.Component m_20676_() {
        return net.minecraft.network.chat.Component.m_237115_(m_20675_());
    }

    public AABB m_20585_(double x, double y, double z) {
        return dimensions.m_20384_(x, y, z);
    }

    @Override
    public String toString() {
        return m_20675_();
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /**
         * This stub returns the builder with nothing recorded, unlike the game's builder, which
         * stores a setting for the built type.
         */
        public Builder<T> m_20719_() {
            return this;
        }

        /**
         * The tracking range is ignored in this stub, whereas the game's builder stores it on the
         * built type.
         */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /**
         * The update interval is ignored in this stub, whereas the game's builder stores it on the
         * built type.
         */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions);
        }
    }
}
