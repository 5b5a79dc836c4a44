/*
 * Stores up to CAPACITY souls in the stack's custom data and fills up by removing SoulEntity
 * instances from the world. Using the item on the server takes either every live soul near the
 * player, nearest first, or the one soul the player's view ray reaches first, depending on
 * m_6084_... no, on m_6144_. Each soul taken goes through absorbSoul, which adds its value, draws
 * a particle trail and removes the entity. The per-tick hook drains the bottle into a
 * SoulStorageWeapon, and all reads and writes of the amount here go through getSoulAmount and
 * setSoulAmount, which clamp it to 0..CAPACITY.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class YuanhunBottleItem extends Item {

    /**
     * Upper bound on stored souls. Both accessors clamp to it, and the tooltip shows it as the
     * maximum.
     */
    public static final double CAPACITY = 100.0D;

    /**
     * Length of the view ray used for single-target absorption, before a block hit shortens it.
     */
    private static final double TARGET_RANGE = 32.0D;
    /**
     * Amount the player's bounding box grows on every side when absorbing in area mode.
     */
    private static final double AREA_RANGE = 15.0D;
    /**
     * Key of the soul amount inside the stack's custom-data tag. setSoulAmount removes the key
     * when the bottle is empty.
     */
    private static final String SOUL_AMOUNT = "immortal_cultivation_mod.yuanhun_bottle_souls";
    /**
     * Dust particle used by both the absorb trail and the weapon-transfer burst.
     */
    private static final DustParticleOptions BOTTLE_DUST =
            new DustParticleOptions(new Vector3f(0.15F, 0.75F, 0.68F), 0.9F);

    public YuanhunBottleItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client the stack is returned unchanged. Absorption and the status messages only
        // run on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        // Picks area mode or single-target mode from m_6144_. Both modes return the count of souls
        // taken.
        int absorbed = player.m_6144_() ? absorbArea(serverPlayer, stack) : absorbLookedAt(serverPlayer, stack);
        if (absorbed > 0) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Reports full when nothing was taken and no room is left, since absorbSoul refuses then.
        // Any other failure is reported as no target.
        if (getSoulAmount(stack) >= CAPACITY) {
            player.m_5661_(Component.m_237115_(
                    "message.immortal_cultivation_mod.yuanhun_bottle.full"), true);
        } else {
            player.m_5661_(Component.m_237115_(
                    "message.immortal_cultivation_mod.yuanhun_bottle.no_target"), true);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    private static int absorbLookedAt(ServerPlayer player, ItemStack stack) {
        SoulEntity soul = findLookedAtSoul(player);
        // Returns 1 only when a soul was found and absorbSoul accepted it.
        return soul != null && absorbSoul(player, stack, soul) ? 1 : 0;
    }

    private static int absorbArea(ServerPlayer player, ItemStack stack) {
        List<SoulEntity> souls = player.m_284548_().m_6443_(
                SoulEntity.class, player.m_20191_().m_82400_(AREA_RANGE), Entity::m_6084_);
        // Sorting by m_20280_ from the player means a nearly full bottle takes the closest souls
        // first.
        souls.sort(Comparator.comparingDouble(player::m_20280_));

        int absorbed = 0;
        for (SoulEntity soul : souls) {
            // Stops once full, so the remaining souls stay in the world.
            if (getSoulAmount(stack) >= CAPACITY) {
                break;
            }
            if (absorbSoul(player, stack, soul)) {
                absorbed++;
            }
        }
        return absorbed;
    }

    private static SoulEntity findLookedAtSoul(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_146892_();
        // Farthest reachable point: the eye position plus the view vector scaled to TARGET_RANGE.
        Vec3 maximumEnd = start.m_82549_(player.m_20154_().m_82490_(TARGET_RANGE));

        // Fluids are ignored, but a block collision ends the ray early, so souls behind a wall are
        // never chosen. On MISS the full-length end is kept.
        HitResult blockHit = level.m_45547_(new ClipContext(
                start, maximumEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? maximumEnd : blockHit.m_82450_();

        SoulEntity best = null;
        // Starting from the ray end's distance means only intersections strictly before that end
        // can win.
        double bestDistance = start.m_82557_(end);
        // The search box is the player's box stretched along the view ray and padded by one block,
        // so it covers the whole segment.
        for (SoulEntity soul : level.m_6443_(
                SoulEntity.class,
                player.m_20191_().m_82369_(player.m_20154_().m_82490_(TARGET_RANGE)).m_82400_(1.0D),
                Entity::m_6084_)) {
            // Each soul's box is grown by 0.55, which makes it easier to hit. Souls the segment
            // misses are skipped.
            Optional<Vec3> intersection = soul.m_20191_().m_82400_(0.55D).m_82371_(start, end);
            if (intersection.isEmpty()) {
                continue;
            }
            double distance = start.m_82557_(intersection.get());
            // Keeps the nearest intersection, so the first soul along the ray wins over the ones
            // behind it.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = soul;
            }
        }
        return best;
    }

    private static boolean absorbSoul(ServerPlayer player, ItemStack stack, SoulEntity soul) {
        double current = getSoulAmount(stack);
        double room = CAPACITY - current;
        // Refuses when less than a tiny epsilon of room is left or when m_6084_ is false for the
        // soul.
        if (room <= 0.000001D || !soul.m_6084_()) {
            return false;
        }

        // Fills only up to the remaining room. For example, with 90 stored and a soul worth 25,
        // only 10 is added, yet the soul is still removed below.
        double absorbed = Math.min(room, soul.soulValue());
        setSoulAmount(stack, current + absorbed);
        // The trail starts 0.9 above the point given by m_20182_.
        renderSoulTrail(player.m_284548_(), soul.m_20182_().m_82520_(0.0D, 0.9D, 0.0D), player);
        soul.m_146870_();
        return true;
    }

    private static void renderSoulTrail(ServerLevel level, Vec3 start, ServerPlayer player) {
        // The trail ends 0.35 forward along the view and 0.35 below the eye.
        Vec3 end = player.m_146892_()
                .m_82549_(player.m_20154_().m_82490_(0.35D))
                .m_82520_(0.0D, -0.35D, 0.0D);
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        // A near-zero length would make the normalising division below blow up, so the method
        // returns early instead.
        if (length < 0.0001D) {
            return;
        }

        Vec3 direction = delta.m_82490_(1.0D / length);
        // Spawns one particle pair every 0.4 blocks, starting at 0. A 1.0-long trail gets points
        // at 0, 0.4 and 0.8.
        for (double distance = 0.0D; distance <= length; distance += 0.4D) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            level.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.01D);
            level.m_8767_(BOTTLE_DUST, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // Every 5 ticks, an off-hand bottle feeds its souls into a soul-storing main-hand weapon.
        if (!(level instanceof ServerLevel serverLevel)
                || !(entity instanceof ServerPlayer player)
                || player.m_21206_() != stack
                || player.f_19797_ % 5 != 0) {
            return;
        }

        // Any main-hand item that is not a SoulStorageWeapon leaves the bottle untouched.
        ItemStack weapon = player.m_21205_();
        if (!(weapon.m_41720_() instanceof SoulStorageWeapon storage)) {
            return;
        }

        double bottleSouls = getSoulAmount(stack);
        double weaponSouls = storage.storedSouls(weapon);
        // Moves the smaller of the bottle's contents and the weapon's free room. For example, a
        // bottle with 40 and a weapon holding 80 of 100 moves 20. The max stops a weapon already
        // over capacity from giving a negative room.
        double transfer = Math.min(bottleSouls, Math.max(0.0D, storage.soulCapacity(weapon) - weaponSouls));
        // A negligible transfer returns before any write or particle.
        if (transfer <= 0.000001D) {
            return;
        }

        // The bottle is debited and the weapon credited with the same amount in the same tick, so
        // no souls are created or lost.
        setSoulAmount(stack, bottleSouls - transfer);
        storage.setStoredSouls(weapon, weaponSouls + transfer);
        Vec3 point = player.m_146892_()
                .m_82549_(player.m_20154_().m_82490_(0.35D))
                .m_82520_(0.0D, -0.45D, 0.0D);
        serverLevel.m_8767_(BOTTLE_DUST, point.f_82479_, point.f_82480_, point.f_82481_, 8, 0.25D, 0.20D, 0.25D, 0.03D);
        serverLevel.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_, 3, 0.20D, 0.15D, 0.20D, 0.02D);
    }

    public static double getSoulAmount(ItemStack stack) {
        // Works on a copy of the custom-data tag, with an empty default when the stack has none.
        // The result is clamped to 0..CAPACITY whatever the stored value is.
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.min(CAPACITY, Math.max(0.0D, tag.m_128459_(SOUL_AMOUNT)));
    }

    public static void setSoulAmount(ItemStack stack, double amount) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The amount is clamped first. Anything at or below the epsilon removes the key instead of
        // storing a near-zero value.
        amount = Math.min(CAPACITY, Math.max(0.0D, amount));
        if (amount <= 0.000001D) {
            tag.m_128473_(SOUL_AMOUNT);
        } else {
            tag.m_128347_(SOUL_AMOUNT, amount);
        }
        // Writes the edited copy back as the stack's custom data, so other keys already in the tag
        // are kept.
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // Shows the current and maximum amounts through ShihunfanItem's formatter.
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.yuanhun_bottle.souls",
                ShihunfanItem.formatSoulAmount(getSoulAmount(stack)),
                ShihunfanItem.formatSoulAmount(CAPACITY)));
    }
}
