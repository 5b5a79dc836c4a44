/*
 * Every 20 ticks, scans the center's column. The owner and excluded players get spirit sight,
 * every other affected entity gets a 50-tick effect, and cultivator identities, enemies, souls and
 * corpses are marked with colored dust. Affected players form a presence set per center, which is
 * compared with the previous pulse's set. Each newly arrived player triggers a chat message to the
 * owner naming them and their realm. The owner is found by UUID, so while the owner is offline the
 * marking still runs but no alerts are sent.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public final class DetectionCenterBehavior implements MagicCenterBehavior {
    private static final DustParticleOptions SOUL_MARK = new DustParticleOptions(new Vector3f(0.35f, 0.85f, 1.0f), 0.9f);
    private static final DustParticleOptions EVIL_MARK = new DustParticleOptions(new Vector3f(0.65f, 0.08f, 0.7f), 0.9f);
    private static final DustParticleOptions CORPSE_MARK = new DustParticleOptions(new Vector3f(0.35f, 0.80f, 0.28f), 0.9f);
    private static final DustParticleOptions DEMONIC_MARK = new DustParticleOptions(new Vector3f(0.70f, 0.05f, 0.12f), 0.9f);
    /**
     * Player UUIDs seen at each center on its last pulse, keyed by level and then by the center's
     * packed block position. The weak level key lets an entry be dropped once nothing else holds
     * that level.
     */
    private final Map<ServerLevel, Map<Long, Set<UUID>>> presentByCenter = new WeakHashMap<>();

    @Override
    public void serverTick(CenterContext context) {
        if (!context.center().shouldTriggerEvery(context.level().m_46467_(), 20)) {
            return;
        }
        AABB bounds = CenterBehaviorUtil.effectColumn(context);
        Set<UUID> nowPresent = new HashSet<>();
        // Null when the center has no owner or the owner is not in the server's player list.
        ServerPlayer owner = context.center().getOwnerUuid() == null ? null : context.level().m_7654_().m_6846_().m_11259_(context.center().getOwnerUuid());
        for (LivingEntity living : CenterBehaviorUtil.livingEntities(context)) {
            // Owner and excluded players are never marked or recorded, so they never trigger an
            // alert.
            if (living instanceof ServerPlayer player && (context.center().isOwner(player) || context.center().isPlayerExcluded(player))) {
                player.m_7292_(new MobEffectInstance(ModEffects.SPIRIT_SIGHT.get(), 50, 0, true, false, true));
                continue;
            }
            if (!context.center().isAffectedByCircle(living)) {
                continue;
            }
            if (living instanceof ServerPlayer candidate) {
                // 隐身玩家的境界高出阵主两阶及以上时不会被显形。
                if (candidate.m_20145_() && owner != null) {
                    int t = CultivationLevels.getRealmIndex(CenterEffectSupport.realmName(candidate));
                    int c = CultivationLevels.getRealmIndex(CenterEffectSupport.realmName(owner));
                    // Realms are compared by index. With the owner at index 3, an invisible player
                    // at 5 stays hidden and untracked, while one at 4 is revealed.
                    if (t >= c + 2) {
                        continue;
                    }
                }
            }
            living.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 50, 0, true, false, true));
            if (living instanceof ServerPlayer player) {
                nowPresent.add(player.m_20148_());
            }
            DustParticleOptions marker = identityMarker(living);
            // Entities with no listed identity get dust only if they implement Enemy, and then in
            // the EVIL_MARK color.
            if (marker == null && !(living instanceof Enemy)) {
                continue;
            }
            context.level().m_8767_(marker == null ? EVIL_MARK : marker, living.m_20185_(), living.m_20186_() + living.m_20206_(), living.m_20189_(), 4, 0.2, 0.2, 0.2, 0.01);
        }
        // A separate query, because souls and corpses are matched by their own types; each is
        // marked just above its feet in its type's color.
        for (Entity entity : context.level().m_6249_((Entity) null, bounds, candidate -> (candidate instanceof SoulEntity || candidate instanceof CultivatorCorpseEntity) && CenterBehaviorUtil.insideEffectColumn(context, candidate))) {
            context.level().m_8767_(entity instanceof SoulEntity ? SOUL_MARK : CORPSE_MARK, entity.m_20185_(), entity.m_20186_() + 0.6, entity.m_20189_(), 4, 0.2, 0.25, 0.2, 0.01);
        }
        Map<Long, Set<UUID>> levelPresence = presentByCenter.computeIfAbsent(context.level(), ignored -> new HashMap<>());
        // On a center's first pulse there is no previous set, so every player already present is
        // announced.
        Set<UUID> previous = levelPresence.getOrDefault(context.pos().m_121878_(), Set.of());
        if (owner != null) {
            for (UUID id : nowPresent) {
                if (previous.contains(id)) {
                    continue;
                }
                ServerPlayer player = context.level().m_7654_().m_6846_().m_11259_(id);
                if (player != null) {
                    owner.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.center_intruder", player.m_7755_(), CultivationLevels.displayName(CenterEffectSupport.realmName(player))), false);
                }
            }
        }
        // The set is stored even while the owner is offline, so players who arrived in that time
        // are not announced later. A player who leaves and comes back is announced again.
        levelPresence.put(context.pos().m_121878_(), nowPresent);
    }

    /**
     * Players get their identity from ensurePlayerIdentity and cultivation NPCs from npcIdentity.
     * Any other entity, or an identity not listed in the switch, yields null and so gets no
     * identity mark. Evil and demonic cultivators share DEMONIC_MARK.
     */
    private static DustParticleOptions identityMarker(LivingEntity living) {
        String identity = "";
        if (living instanceof ServerPlayer player) {
            identity = IdentityItems.ensurePlayerIdentity(player);
        } else if (living instanceof CultivationNpc cultivation) {
            identity = cultivation.npcIdentity();
        }
        return switch (identity) {
            case "evil_cultivator" -> DEMONIC_MARK;
            case "corpse_cultivator" -> CORPSE_MARK;
            case "demonic_cultivator" -> DEMONIC_MARK;
            default -> null;
        };
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // Twice the base radius cost.
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 2;
    }

    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }
}
