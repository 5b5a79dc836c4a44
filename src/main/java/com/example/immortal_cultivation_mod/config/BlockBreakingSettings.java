/*
 * Decides per player whether block breaking by mod effects is allowed, category by category, using
 * a bitmask of disabled categories kept in the player's persistent data. `enabled` resolves the
 * acting entity to an owning `ServerPlayer` through `playerOwner`, then tests that player's mask
 * and the outward-qi switch in `QiInfusedWeapon`. `setDisabledMask` and `disabledMask` keep the
 * stored mask and that switch consistent. A thread-local `Source` set by `withSource` or
 * `runWithSource` lets nested code recover the category and actor through `source`. The stored
 * mask is carried to the new player entity when Forge clones a player.
 */
package com.example.immortal_cultivation_mod.config;

import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class BlockBreakingSettings {
    /**
     * Each constant owns one bit, `1 << bitIndex`; index 9 is skipped, so `SPECIAL_ITEMS` is 1024.
     * Setting the `ALL` bit (1) makes `enabled` refuse every category.
     */
    public enum Category {
        ALL("all", 0),
        SPELLS("spells", 1),
        WEAPONS("weapons", 2),
        EXTERNAL_QI("external_qi", 3),
        FLAME_VESSELS("flame_vessels", 4),
        COMBAT_IMPACTS("combat_impacts", 5),
        COMPANIONS("companions", 6),
        TECHNIQUES("techniques", 7),
        UNDEAD_DOMAINS("undead_domains", 8),
        SPECIAL_ITEMS("special_items", 10);

        private final String id;
        private final int bit;

        Category(String id, int bitIndex) {
            this.id = id;
            this.bit = 1 << bitIndex;
        }

        public String id() { return id; }
        public int bit() { return bit; }
    }

    public record Source(Category category, Entity actor) {}

    private static final String TAG = "ImmortalCultivationBlockBreakingDisabled";
    /**
     * Holds a value only while a `withSource` call is running on this thread; nested calls stack
     * because each restores the previous value.
     */
    private static final ThreadLocal<Source> SOURCE = new ThreadLocal<>();

    private BlockBreakingSettings() {}

    /**
     * ORs every category bit: bits 0 to 8 give 511, plus 1024, so the result is 1535. Stored or
     * supplied masks are ANDed with it, which drops unknown bits such as 512.
     */
    public static int validMask() {
        int mask = 0;
        for (Category category : Category.values()) mask |= category.bit();
        return mask;
    }

    public static int disabledMask(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Without a stored mask, the result is 0 or 8 (the `EXTERNAL_QI` bit), taken from the
        // outward-qi switch.
        if (data.m_128441_(TAG)) return data.m_128451_(TAG) & validMask();
        // Preserve the existing external-Qi preference if this setting has
        // never been written for the player.
        return QiInfusedWeapon.outwardQiBlockBreakingEnabled(player) ? 0 : Category.EXTERNAL_QI.bit();
    }

    /**
     * Stores the cleaned mask and mirrors its `EXTERNAL_QI` bit into the outward-qi switch. For
     * example, a mask of 8 turns outward qi off and a mask of 0 turns it on, so both settings
     * agree.
     */
    public static void setDisabledMask(ServerPlayer player, int disabledMask) {
        int clean = disabledMask & validMask();
        player.getPersistentData().m_128405_(TAG, clean);
        QiInfusedWeapon.setOutwardQiBlockBreaking(player, (clean & Category.EXTERNAL_QI.bit()) == 0);
    }

    /**
     * Example: a player's mask is 64 (`COMPANIONS`). An arrow that player shot resolves through
     * `projectileSource` to the player, so it may still break blocks. A tamed animal owned by the
     * player resolves to itself, which differs from the owner, so it is refused.
     */
    public static boolean enabled(Entity actor, Category category) {
        ServerPlayer owner = playerOwner(actor);
        // Without a resolvable player, only actors that name no player owner may break blocks.
        if (owner == null) return !hasPlayerOwner(actor);
        if (owner.m_213877_()) return false;

        int mask = disabledMask(owner);
        if ((mask & (Category.ALL.bit() | category.bit())) != 0) return false;
        // Anything acting on the player's behalf, rather than the player
        // directly, is blocked when companions are disabled.
        if (projectileSource(actor) != owner && (mask & Category.COMPANIONS.bit()) != 0) return false;
        // External qi also honours the player's outward-qi switch.
        return category != Category.EXTERNAL_QI
                || QiInfusedWeapon.outwardQiBlockBreakingEnabled(owner);
    }

    /**
     * Follows at most 8 links, where each link is a projectile's owner or an owner UUID from
     * `ownerId`. The UUID is looked up first in the level and then, only if that finds nothing,
     * through the server. It returns null when no owner is named, the level is not a
     * `ServerLevel`, an entity points to itself, or the 8 steps run out, which also ends longer
     * cycles.
     */
    public static ServerPlayer playerOwner(Entity actor) {
        Entity current = actor;
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (current instanceof ServerPlayer player) return player;
            if (current instanceof Projectile projectile && projectile.m_19749_() != current) {
                current = projectile.m_19749_();
                continue;
            }
            UUID owner = ownerId(current);
            if (owner == null || !(current.m_9236_() instanceof ServerLevel level)) return null;
            Entity next = level.m_8791_(owner);
            if (next == null) next = level.m_7654_().m_6846_().m_11259_(owner);
            if (next == current) return null;
            current = next;
        }
        return null;
    }

    /**
     * The first owner found wins, in this order: a non-free plate, an `OwnableEntity` owner, the
     * two undead and summon keys, then the NPC compound's command owner before its followed
     * player. It returns null when none is present.
     */
    private static UUID ownerId(Entity actor) {
        if (actor instanceof XuanjinZhengEntity plate && !plate.isFree()) return plate.ownerId();
        if (actor instanceof OwnableEntity ownable && ownable.m_21805_() != null) return ownable.m_21805_();
        CompoundTag data = actor.getPersistentData();
        if (data.m_128403_("icmUndeadOwner")) return data.m_128342_("icmUndeadOwner");
        if (data.m_128403_("icmNpcSummonOwner")) return data.m_128342_("icmNpcSummonOwner");
        CompoundTag npc = data.m_128469_("ImmortalCultivationNpc");
        if (npc.m_128403_("CommandOwner")) return npc.m_128342_("CommandOwner");
        if (npc.m_128403_("FollowingPlayer")) return npc.m_128342_("FollowingPlayer");
        return null;
    }

    /**
     * Reports whether an owner UUID is named at all. An actor whose named owner cannot be resolved
     * is therefore refused, rather than treated as ownerless.
     */
    private static boolean hasPlayerOwner(Entity actor) {
        Entity source = projectileSource(actor);
        return source != null && ownerId(source) != null;
    }

    /**
     * Climbs up to 8 projectile-owner links and returns the last entity reached. A projectile with
     * no owner, or that owns itself, is returned as it is; a non-projectile comes back unchanged.
     */
    private static Entity projectileSource(Entity actor) {
        Entity current = actor;
        for (int depth = 0; current instanceof Projectile projectile && depth < 8; depth++) {
            Entity owner = projectile.m_19749_();
            if (owner == null || owner == current) return current;
            current = owner;
        }
        return current;
    }

    /**
     * The active thread-local category always overrides `fallback`, and its actor overrides
     * `actor` unless it is null. For example, inside `withSource(SPELLS, null, ...)`, calling
     * `source(WEAPONS, zombie)` yields `(SPELLS, zombie)`.
     */
    public static Source source(Category fallback, Entity actor) {
        Source current = SOURCE.get();
        return current == null
                ? new Source(fallback, actor)
                : new Source(current.category(), current.actor() == null ? actor : current.actor());
    }

    public static <T> T withSource(Category category, Entity actor, Supplier<T> action) {
        Source previous = SOURCE.get();
        SOURCE.set(new Source(category, actor));
        try {
            return action.get();
        } finally {
            if (previous == null) SOURCE.remove();
            else SOURCE.set(previous);
        }
    }

    public static void runWithSource(Category category, Entity actor, Runnable action) {
        withSource(category, actor, () -> {
            action.run();
            return null;
        });
    }

    /**
     * Copies only a mask that was actually stored. A clone of a player who never saved a mask
     * keeps falling back to the outward-qi switch.
     */
    public static void copy(Player original, Player clone) {
        if (original.getPersistentData().m_128441_(TAG)) {
            clone.getPersistentData().m_128405_(TAG,
                    original.getPersistentData().m_128451_(TAG) & validMask());
        }
    }

    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        copy(event.getOriginal(), event.getEntity());
    }
}
