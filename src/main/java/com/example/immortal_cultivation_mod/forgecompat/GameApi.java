/*
 * Static helpers that give combat, inventory, UI and networking code one call shape for game
 * operations. They cover registry lookups, sound holders, ordered collection access, bounded
 * clamps, Vec3 packet encoding, burning, reach, item damage, and fire and explosion fields reached
 * through mixin accessor interfaces. No method keeps state; each call reads or changes only the
 * objects passed in. The collection helpers try List, then Deque, then a plain iterator walk, so a
 * type that is both, such as LinkedList, takes the List branch.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.example.immortal_cultivation_mod.forgecompat.mixin.ExplosionAccess;
import com.example.immortal_cultivation_mod.forgecompat.mixin.FireBlockAccess;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ProtectionEnchantment;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Compatibility facade for game APIs whose signatures differ between targets,
 * so combat, inventory and UI code can call one shape.
 */
public final class GameApi
{
    private GameApi() {}

    public static SoundEvent soundValue(SoundEvent sound) {
        return sound;
    }

    /**
     * Both overloads exist so a caller compiles whether it holds a bare SoundEvent or a Holder;
     * the Holder form unwraps with m_203334_.
     */
    public static SoundEvent soundValue(Holder<SoundEvent> sound) {
        return sound.m_203334_();
    }

    public static RegistryAccess registryAccess(Entity entity) {
        return entity.m_9236_().m_9598_();
    }

    public static RegistryAccess registryAccess(Level level) {
        return level.m_9598_();
    }

    public static RegistryAccess registryAccess(MinecraftServer server) {
        return server.m_206579_();
    }

    public static RegistryAccess registryAccess(BlockEntity entity) {
        // A block entity whose m_58904_ is null fails here with IllegalStateException, before any
        // registry call is made on it.
        if (entity.m_58904_() == null) {
            throw new IllegalStateException("Block entity is not attached to a level");
        }
        return entity.m_58904_().m_9598_();
    }

    /**
     * Entity type tag key for minecraft:undead, built once when GameApi is initialised.
     */
    public static final TagKey<EntityType<?>> UNDEAD = TagKey.m_203882_(
        Registries.f_256939_,
        new net.minecraft.resources.ResourceLocation("minecraft", "undead")
    );

    /**
     * On an empty collection iterator().next() throws NoSuchElementException. For an unordered
     * collection, "first" is whatever iteration yields first.
     */
    public static <T> T getFirst(Collection<T> values) {
        return values.iterator().next();
    }

    /**
     * A List gets index 0 and its existing elements shift right. A Deque uses its own head insert.
     * Other collections, such as sets, are rejected because they have no front position.
     */
    public static <T> void addFirst(Collection<T> values, T value) {
        if (values instanceof List<T> list)
        {
            list.add(0, value);
        }
        else if (values instanceof java.util.Deque<T> deque)
        {
            deque.addFirst(value);
        }
        else
        {
            throw new UnsupportedOperationException("Collection has no first insertion position");
        }
    }

    public static <T> T getLast(Collection<T> values) {
        // Emptiness is checked first, so every branch reports an empty collection with
        // NoSuchElementException. The fallback loop walks every element and returns the last in
        // iteration order, which is null if that element is null.
        if (values.isEmpty())
        {
            throw new NoSuchElementException();
        }
        if (values instanceof List<T> list)
        {
            return list.get(list.size() - 1);
        }
        if (values instanceof java.util.Deque<T> deque)
        {
            return deque.getLast();
        }

        T last = null;
        for (T value : values)
        {
            last = value;
        }
        return last;
    }

    /**
     * An empty collection throws from next() before anything is removed. The iterator must support
     * remove.
     */
    public static <T> T removeFirst(Collection<T> values) {
        Iterator<T> iterator = values.iterator();
        T first = iterator.next();
        iterator.remove();
        return first;
    }

    public static <T> T removeLast(Collection<T> values) {
        if (values.isEmpty())
        {
            throw new NoSuchElementException();
        }
        if (values instanceof List<T> list)
        {
            return list.remove(list.size() - 1);
        }
        if (values instanceof java.util.Deque<T> deque)
        {
            return deque.removeLast();
        }

        // next() can run once without a hasNext check because the empty case already returned. The
        // loop stops on the final element, and the iterator then removes exactly that one.
        Iterator<T> iterator = values.iterator();
        T last;
        do
        {
            last = iterator.next();
        }
        while (iterator.hasNext());
        iterator.remove();
        return last;
    }

    public static int clamp(int value, int min, int max) {
        if (min > max)
        {
            throw new IllegalArgumentException("min > max");
        }
        return Math.min(max, Math.max(min, value));
    }

    public static int clamp(long value, int min, int max) {
        if (min > max)
        {
            throw new IllegalArgumentException("min > max");
        }
        // The result already lies between two int bounds, so the cast cannot overflow:
        // clamp(5_000_000_000L, 0, 100) gives 100.
        return (int) Math.min(max, Math.max(min, value));
    }

    public static long clamp(long value, long min, long max) {
        if (min > max)
        {
            throw new IllegalArgumentException("min > max");
        }
        return Math.min(max, Math.max(min, value));
    }

    public static double clamp(double value, double min, double max) {
        // Written as !(min <= max) so that a NaN bound also throws. A NaN value passes through
        // Math.max and Math.min and comes back as NaN.
        if (!(min <= max))
        {
            throw new IllegalArgumentException("Invalid bounds");
        }
        return Math.min(max, Math.max(min, value));
    }

    public static float clamp(float value, float min, float max) {
        if (!(min <= max))
        {
            throw new IllegalArgumentException("Invalid bounds");
        }
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Must mirror writeVec3: three doubles, 24 bytes, read in the order f_82479_, f_82480_,
     * f_82481_ were written, and passed to the Vec3 constructor in that same order.
     */
    public static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * Applies Protection and converts the seconds value to ticks without
     * letting shorter durations overwrite a longer active burn.
     */
    public static void igniteForSeconds(Entity target, float seconds) {
        // Seconds become ticks at 20 per second before m_14143_, so 2.5 seconds passes 50.0f.
        int ticks = net.minecraft.util.Mth.m_14143_(seconds * 20.0f);
        if (target instanceof LivingEntity living)
        {
            ticks = ProtectionEnchantment.m_45138_(living, ticks);
        }
        // The comparison is strict, so a current value equal to the new one is also left alone.
        if (target.m_20094_() < ticks)
        {
            target.m_7311_(ticks);
        }
    }

    public static double blockInteractionRange(Player player) {
        return player.getBlockReach();
    }

    public static double entityInteractionRange(Player player) {
        return player.getEntityReach();
    }

    public static EquipmentSlot slotForHand(InteractionHand hand) {
        // Any hand other than MAIN_HAND maps to OFFHAND.
        return hand == InteractionHand.MAIN_HAND
            ? EquipmentSlot.MAINHAND
            : EquipmentSlot.OFFHAND;
    }

    public static Direction nearest(Vec3 vector) {
        return Direction.m_122366_(vector.f_82479_, vector.f_82480_, vector.f_82481_);
    }

    public static boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return stack.m_41720_().m_41386_(source);
    }

    public static void consume(ItemStack stack, int amount, LivingEntity entity) {
        // The stack shrinks unless the entity is a Player whose m_150110_().f_35937_ is true;
        // non-player entities always shrink it.
        if (!(entity instanceof Player player) || !player.m_150110_().f_35937_)
        {
            stack.m_41774_(amount);
        }
    }

    public static boolean canBeHurtBy(Item item, DamageSource source) {
        return item.m_41386_(source);
    }

    /**
     * The cast needs the FireBlock instance to implement FireBlockAccess, or Java throws
     * ClassCastException; the ExplosionAccess casts below follow the same rule.
     */
    public static void setFlammable(
        FireBlock fire,
        Block block,
        int encouragement,
        int flammability
    ) {
        ((FireBlockAccess) fire).cultivation$setFlammable(
            block,
            encouragement,
            flammability
        );
    }

    public static float explosionRadius(Explosion explosion) {
        return ((ExplosionAccess) explosion).cultivation$getRadius();
    }

    public static Explosion.BlockInteraction blockInteraction(Explosion explosion) {
        return ((ExplosionAccess) explosion).cultivation$getBlockInteraction();
    }

    /**
     * Damages the stack and plays the break effect for the given slot when it
     * breaks.
     */
    public static <T extends LivingEntity> void hurtAndBreak(
        ItemStack stack,
        int amount,
        T entity,
        EquipmentSlot slot
    ) {
        // The lambda calls m_21166_ with the slot given here on the entity that m_41622_ hands it.
        stack.m_41622_(amount, entity, broken -> broken.m_21166_(slot));
    }

    public static <T extends LivingEntity> void hurtAndBreak(
        ItemStack stack,
        int amount,
        T entity,
        Consumer<T> onBroken
    ) {
        stack.m_41622_(amount, entity, onBroken);
    }
}
