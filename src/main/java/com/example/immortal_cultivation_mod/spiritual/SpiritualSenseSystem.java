/*
 * Runs the server side of a toggled spiritual sense, keeping one SenseState per player UUID in
 * ACTIVE for as long as the sense is on. At the end of each tick of an active player, a scan runs
 * at most every ENTITY_SCAN_INTERVAL ticks. A scan derives a SenseProfile from the cultivation
 * level, a focus value that rises with time since activation, a sense radius and a base detection
 * power. It then gathers living entities, distant talisman-marked targets, dropped mod items and a
 * cached environment list of formations, veins, treasure blocks and clay dolls. Each candidate's
 * power-to-concealment ratio picks a tier from 0 to 3, and higher tiers reveal more. Results are
 * sorted by score, capped, and sent in one payload; turning off, changing dimension or respawning
 * removes the state and sends an inactive payload, while logging out only removes it.
 */
package com.example.immortal_cultivation_mod.spiritual;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.compat.UltramarineClayDollCompat;
import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.EscapedYuanyingCoreEntity;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.entity.RealmBeast;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.SpiritVeinCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.poi.ModPoiTypes;
import com.example.immortal_cultivation_mod.network.SpiritualSensePayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritualSenseSystem {

    /** Marks a display name that the client should translate as a translation key. */
    public static final String TRANSLATED_NAME_PREFIX = "@translation:";

    /**
     * Signature kinds sent to the client. livingKind assigns the living, hostile, cultivator and
     * soul kinds to entities; the environment and item scans use the treasure, vein, formation and
     * formation-node kinds. scoreFor gives each kind a different priority.
     */
    public static final int KIND_LIVING = 0;
    public static final int KIND_HOSTILE = 1;
    public static final int KIND_CULTIVATOR = 2;
    public static final int KIND_TREASURE = 3;
    public static final int KIND_VEIN = 4;
    public static final int KIND_FORMATION = 5;
    public static final int KIND_SOUL = 6;
    public static final int KIND_FORMATION_NODE = 7;

    /**
     * Detection tiers as returned by detectionTier; 0, which has no constant, means the target is
     * not sensed at all. Each higher tier reveals more: an approximate position, then the coarse
     * realm, then exact position, name and percentages.
     */
    public static final int TIER_PRESENCE = 1;
    public static final int TIER_IDENTIFICATION = 2;
    public static final int TIER_INSIGHT = 3;

    /**
     * Each flag is a distinct bit from bit 0 to bit 13, so several can be OR-ed into a single
     * Signature.flags value sent to the client.
     */
    public static final int FLAG_HOSTILE = 1;
    public static final int FLAG_MOVING = 1 << 1;
    public static final int FLAG_INJURED = 1 << 2;
    public static final int FLAG_CONCEALED = 1 << 3;
    public static final int FLAG_ACTIVE = 1 << 4;
    public static final int FLAG_CASTING = 1 << 5;
    public static final int FLAG_INTERFERENCE = 1 << 6;
    public static final int FLAG_DENSE_INTERFERENCE = 1 << 7;
    public static final int FLAG_PRESSURE = 1 << 8;
    public static final int FLAG_SENSE_ACTIVE = 1 << 9;
    public static final int FLAG_COUNTER_PRESSURE = 1 << 10;
    public static final int FLAG_QI_FLOW = 1 << 11;
    public static final int FLAG_SUPPRESSED_QI_PARTICLES = 1 << 12;
    public static final int FLAG_TALISMAN_MARK = 1 << 13;

    /**
     * Measured in game ticks. Living entities and items are rescanned every 4 ticks. The
     * environment list is cached and rebuilt every 20 ticks, or sooner if the radius grows past
     * the cached radius by more than 6 blocks.
     */
    private static final int ENTITY_SCAN_INTERVAL = 4;
    private static final int ENVIRONMENT_SCAN_INTERVAL = 20;
    /**
     * Caps the block-entity and POI search radius for the environment scan, even though profile
     * maxRange can reach 900 at the highest realm.
     */
    private static final int MAX_ENVIRONMENT_RADIUS = 256;
    /**
     * Both tags are read as doubles from persistent data and act as percentage bonuses: a value of
     * 20 multiplies by 1.2, and the factor never drops below 0.1, so -100 or less gives ×0.1
     * rather than zero or a negative.
     */
    private static final String CONCEALMENT_BONUS_TAG = "ImmortalCultivationSpiritualConcealment";
    private static final String SENSE_BONUS_TAG = "ImmortalCultivationSpiritualSenseBonus";

    /**
     * A player counts as having the sense active exactly when their UUID is a key here. isActive
     * and the FLAG_SENSE_ACTIVE check on other players both rely on this.
     */
    private static final Map<UUID, SenseState> ACTIVE = new ConcurrentHashMap<>();

    private SpiritualSenseSystem() {}

    /**
     * Turning off goes through stop with unavailable=false. Turning on re-uses any existing state
     * and forces an immediate full scan, including the environment, before recording guidance
     * progress.
     */
    public static void setActive(ServerPlayer player, boolean active, boolean directionalFocus) {
        if (!active) {
            stop(player, false);
            return;
        }
        // A player who fails this eligibility check gets any existing state removed and an
        // inactive payload marked unavailable, so the client can tell a refusal apart from a
        // normal toggle-off.
        if (!player.m_6084_() || player.m_5833_()
                || CultivationLevels.isMortal(ModAttachments.getData(player).cultivationLevel())) {
            ACTIVE.remove(player.m_20148_());
            sendInactive(player, true);
            return;
        }
        // computeIfAbsent keeps the original startedAt for a player who is already active. Calling
        // again therefore only updates directionalFocus and forces a rescan; it does not restart
        // the radius expansion from 3 blocks.
        ACTIVE.computeIfAbsent(player.m_20148_(), ignored -> new SenseState(player.m_284548_().m_46467_()));
        SenseState state = ACTIVE.get(player.m_20148_());
        if (state != null) {
            state.directionalFocus = directionalFocus;
            // Resetting both timestamps makes the sendScan call below rebuild the environment
            // cache even if it was built less than 20 ticks ago.
            state.lastEntityScan = Long.MIN_VALUE;
            state.lastEnvironmentScan = Long.MIN_VALUE;
            sendScan(player, state);
            DaoGuidanceSystem.record(player, "activate_sense");
            // The extra jindan_sense record is made only when the player's stage index is at or
            // above that of the level string compared here.
            if (CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel())
                    >= CultivationLevels.getStageIndex("金丹前期")) {
                DaoGuidanceSystem.record(player, "jindan_sense");
            }
        }
    }

    /**
     * Removes the state first and then sends an inactive payload; the unavailable flag is passed
     * straight into the payload's second field.
     */
    public static void stop(ServerPlayer player, boolean unavailable) {
        ACTIVE.remove(player.m_20148_());
        sendInactive(player, unavailable);
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.m_20148_());
    }

    /**
     * All numbers are zero and the signature list is empty, so the client receives no detections
     * alongside the inactive state.
     */
    private static void sendInactive(ServerPlayer player, boolean unavailable) {
        PacketDistributor.sendToPlayer(player, new SpiritualSensePayloads.ClientboundSpiritualSensePayload(
                false, unavailable, 0.0F, 0.0F, 0.0F, false, 0.0F, 0, false, List.of()));
    }

    /**
     * Only the END phase of server players with an active state does any work. Eligibility is
     * re-checked on every tick, so a player who stops qualifying while the sense is on is stopped
     * with unavailable=true. lastEntityScan is always a real time here, because setActive scans
     * immediately and each scan stamps it.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        SenseState state = ACTIVE.get(player.m_20148_());
        if (state == null) return;
        if (!player.m_6084_() || player.m_5833_()
                || CultivationLevels.isMortal(ModAttachments.getData(player).cultivationLevel())) {
            stop(player, true);
            return;
        }
        long now = player.m_284548_().m_46467_();
        if (now - state.lastEntityScan >= ENTITY_SCAN_INTERVAL) {
            sendScan(player, state);
        }
    }

    /**
     * Drops the state without sending any packet.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    /**
     * The guidance record for entering the owner's pocket world is made whether or not the sense
     * is on. The sense itself is turned off on any dimension change, and an inactive payload is
     * sent only if a state was actually removed.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer entered && JindanPocketWorlds.isOwnersPocket(entered, event.getTo())) DaoGuidanceSystem.record(entered, "enter_inner_space");
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE.remove(player.m_20148_()) != null) {
            sendInactive(player, false);
        }
    }

    /**
     * As with a dimension change, a respawn ends the sense, and the inactive payload is sent only
     * when a state existed.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && ACTIVE.remove(player.m_20148_()) != null) {
            sendInactive(player, false);
        }
    }

    /**
     * Builds and sends one full scan. Focus comes from smoothStep of age divided by
     * profile.expansionTicks(). For example, with 30 expansion ticks, an age of 6 gives 0.2 and
     * then 0.104, while an age of 15 gives 0.5 and then 0.5. Focus drives the radius, whose bounds
     * are 3 and profile.maxRange(), and it also scales the base power.
     */
    private static void sendScan(ServerPlayer viewer, SenseState state) {
        ServerLevel level = viewer.m_284548_();
        long now = level.m_46467_();
        ModAttachments.CultivationData data = ModAttachments.getData(viewer);
        SenseProfile profile = profile(data.cultivationLevel());
        // Holds age at zero or above, so focus never goes negative.
        float age = Math.max(0.0F, now - state.startedAt);
        float focus = smoothStep(Mth.m_14036_(age / profile.expansionTicks(), 0.0F, 1.0F));
        float radius = Mth.m_14179_(focus, 3.0F, profile.maxRange());
        double basePower = baseDetectionPower(viewer, data, focus);

        List<Detected> detections = new ArrayList<>();
        scanLivingSignatures(viewer, data, profile, radius, focus, state.directionalFocus, basePower, detections);
        scanDistantTalismanMarks(viewer, radius, detections);
        scanDroppedTreasure(viewer, radius, focus, state.directionalFocus, basePower, detections);
        // The explicit MIN_VALUE test is needed because now minus Long.MIN_VALUE overflows, so the
        // interval test alone would not trigger a rebuild after activation. The radius test
        // refreshes the cache while the sense is still expanding, so newly reached blocks appear
        // without waiting 20 ticks.
        if (state.lastEnvironmentScan == Long.MIN_VALUE
                || now - state.lastEnvironmentScan >= ENVIRONMENT_SCAN_INTERVAL
                || radius > state.environmentRadius + 6.0F) {
            state.environment = scanEnvironment(viewer, profile, radius, focus, state.directionalFocus, basePower);
            state.environmentRadius = radius;
            state.lastEnvironmentScan = now;
        }
        // Cached environment detections keep the positions and scores from the scan that built
        // them until the next rebuild.
        detections.addAll(state.environment);
        // Sorts by descending score so the cap below keeps the most important detections. Tier
        // contributes 10,000 per step, and talisman-marked targets sit far above everything else.
        detections.sort(Comparator.<Detected>comparingDouble(Detected::score).reversed());

        // profile.maxTargets() is already at most 160, so the outer min is an extra bound on the
        // payload size.
        int limit = Math.min(160, profile.maxTargets());
        List<SpiritualSensePayloads.Signature> signatures = detections.stream()
                .limit(limit)
                .map(Detected::signature)
                .toList();
        // The payload carries the current radius, the profile maximum, focus, directional mode,
        // base power, the viewer's ambient qi value and whether the viewer is drawing or using qi,
        // together with the capped signatures.
        PacketDistributor.sendToPlayer(viewer, new SpiritualSensePayloads.ClientboundSpiritualSensePayload(
                true, false, radius, profile.maxRange(), focus, state.directionalFocus, (float) basePower,
                ServerEvents.ambientQiValue(viewer), ServerEvents.isDrawingOrUsingQi(viewer), signatures));
        // Stamped after sending; onPlayerTick compares against this value to space scans 4 ticks
        // apart.
        state.lastEntityScan = now;
    }

    /**
     * For each candidate, detection is computed as distance-scaled power times the kind, realm,
     * interference and direction multipliers. It is then divided by the target's concealment to
     * give a ratio, and the tier derived from that ratio controls which details are revealed.
     */
    private static void scanLivingSignatures(ServerPlayer viewer, ModAttachments.CultivationData viewerData,
                                             SenseProfile profile, float radius, float focus,
                                             boolean directionalFocus, double basePower, List<Detected> output) {
        AABB bounds = viewer.m_20191_().m_82400_(radius);
        for (LivingEntity target : viewer.m_284548_().m_6443_(LivingEntity.class, bounds,
                living -> living != viewer && living.m_6084_() && !(living instanceof ArmorStand))) {
            double distance = viewer.m_20270_(target);
            // The search box is a cube around the viewer, so entities in its corners beyond the
            // spherical radius are dropped here.
            if (distance > radius) continue;
            boolean talismanMarked = TalismanMarkSystem.isMarkedBy(viewer, target);

            TargetInfo info = targetInfo(target);
            int kind = livingKind(target, info);
            int viewerStage = CultivationLevels.getStageIndex(viewerData.cultivationLevel());
            int targetStage = CultivationLevels.getStageIndex(info.realm());
            boolean hasCultivatorQiFlow = kind == KIND_CULTIVATOR && targetStage > 0;
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            double concealment = livingConcealment(viewer, target, info, kind);
            Interference interference = materialInterference(viewer, targetCenter);
            // Worked example: with power 75.7 at this distance, a kind multiplier of 1, a realm
            // multiplier of 1, no interference and no directional mode, detection is 75.7. Against
            // a concealment of 76.2, the ratio is about 0.99, which gives TIER_PRESENCE.
            double detection = powerAtDistance(basePower, focus, distance, radius)
                    * detectionTargetMultiplier(kind)
                    * detectionRealmMultiplier(viewerStage, targetStage, info.realm())
                    * interference.multiplier()
                    * directionalFocusMultiplier(viewer, targetCenter, directionalFocus);
            // Concealment is floored at 1 so a tiny or zero value cannot blow up the ratio.
            double ratio = detection / Math.max(1.0D, concealment);
            int tier = detectionTier(ratio);
            // A cultivator with a stage above 0 that is within two stages of the viewer is always
            // felt at least as a presence through its qi flow, unless a dense block lies in
            // between. A talisman mark also guarantees presence.
            boolean comparableQiFlow = hasCultivatorQiFlow
                    && Math.abs(viewerStage - targetStage) <= 2
                    && (interference.flags() & FLAG_DENSE_INTERFERENCE) == 0;
            if (tier == 0 && comparableQiFlow) tier = TIER_PRESENCE;
            if (tier == 0 && talismanMarked) tier = TIER_PRESENCE;
            if (tier == 0) {
                // The sense_resisted hint is given only for near misses (a ratio of at least 0.45)
                // where one of these two target or line checks holds; everything below tier 1 is
                // skipped afterwards.
                if (ratio >= 0.45D && (target.m_20145_() || !viewer.m_142582_(target))) {
                    DaoGuidanceSystem.hint(viewer, "sense_resisted");
                }
                continue;
            }
            // Progress for sensing hidden living things is recorded only when this check between
            // viewer and target fails.
            if (!viewer.m_142582_(target)) {
                DaoGuidanceSystem.record(viewer, "detect_hidden_living");
            }

            // Marked targets are shown at their true center. Others get an error that depends on
            // tier, and the UUID hash keeps that error the same from one scan to the next.
            Vec3 perceived = talismanMarked ? targetCenter
                    : perceivedPosition(viewer, targetCenter, target.m_20148_().hashCode(), tier, distance);
            int flags = livingFlags(viewer, target, kind) | interference.flags();
            if (talismanMarked) flags |= FLAG_TALISMAN_MARK;
            if (hasCultivatorQiFlow) flags |= FLAG_QI_FLOW;
            // Pressure is shown when the viewer barely overcomes the concealment (a ratio under
            // 1.18) or when the target's stage is higher.
            if (ratio < 1.18D || targetStage > viewerStage) flags |= FLAG_PRESSURE;
            // Counter-pressure comes from a player whose sense is also active and who is at the
            // viewer's stage or above, or whose mental attack is at least as high. It also comes
            // from a mob targeting the viewer at an equal or higher stage.
            if (target instanceof ServerPlayer targetPlayer && ACTIVE.containsKey(targetPlayer.m_20148_())) {
                flags |= FLAG_SENSE_ACTIVE;
                ModAttachments.CultivationData targetData = ModAttachments.getData(targetPlayer);
                if (CultivationLevels.getStageIndex(targetData.cultivationLevel()) >= viewerStage
                        || targetData.mentalAttack() >= viewerData.mentalAttack()) {
                    flags |= FLAG_COUNTER_PRESSURE;
                }
            } else if (target instanceof Mob mob && mob.m_5448_() == viewer && targetStage >= viewerStage) {
                flags |= FLAG_COUNTER_PRESSURE;
            }

            // Identification reveals only the coarse realm. Insight reveals the full realm, qi
            // rounded to 10%, health rounded to 5%, the name, elements and method. The held
            // artifact additionally needs a ratio of at least 2.1.
            String realm = tier >= TIER_IDENTIFICATION ? approximateRealm(info.realm(), tier) : "";
            int qiPercent = tier >= TIER_INSIGHT ? percentage(info.qi(), info.maxQi(), 10) : -1;
            int healthPercent = tier >= TIER_INSIGHT
                    ? percentage(Math.round(target.m_21223_()), Math.max(1, Math.round(target.m_21233_())), 5)
                    : -1;
            String artifact = tier >= TIER_INSIGHT && ratio >= 2.1D ? sensedArtifact(target) : "";
            // Living signatures use the entity id as the signature id and group 0; block-based
            // signatures use negative ids from blockId, so the two never collide.
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    target.m_19879_(), 0, kind, tier,
                    perceived.f_82479_, perceived.f_82480_, perceived.f_82481_,
                    approximateDistance(distance, tier), spiritualIntensity(target, info, kind),
                    flags, tier >= TIER_INSIGHT ? sensedEntityName(viewer, target) : "", realm, qiPercent, healthPercent,
                    tier >= TIER_INSIGHT ? info.elements() : "", tier >= TIER_INSIGHT ? info.method() : "", artifact);
            output.add(new Detected(signature, scoreFor(signature, ratio, distance)));
        }
    }

    /**
     * Marked targets farther than the normal radius but within 300 blocks are shown at tier 1 with
     * their exact center and no detection roll. Targets inside the radius are skipped here because
     * scanLivingSignatures already handled them; the two tests meet exactly at the radius, so
     * nothing is counted twice.
     */
    private static void scanDistantTalismanMarks(ServerPlayer viewer, float normalRadius, List<Detected> output) {
        ServerLevel level = viewer.m_284548_();
        double maximumDistanceSqr = 300.0D * 300.0D;
        for (UUID targetUuid : TalismanMarkSystem.targetsMarkedBy(viewer)) {
            Entity entity = level.m_8791_(targetUuid);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()
                    || target == viewer || !TalismanMarkSystem.isMarkedBy(viewer, target)) continue;
            double distanceSqr = viewer.m_20280_(target);
            if (distanceSqr <= normalRadius * normalRadius || distanceSqr > maximumDistanceSqr) continue;
            double distance = Math.sqrt(distanceSqr);
            TargetInfo info = targetInfo(target);
            int kind = livingKind(target, info);
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            Interference interference = materialInterference(viewer, targetCenter);
            int flags = livingFlags(viewer, target, kind) | interference.flags() | FLAG_TALISMAN_MARK;
            if (kind == KIND_CULTIVATOR && CultivationLevels.getStageIndex(info.realm()) > 0) {
                flags |= FLAG_QI_FLOW;
            }
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    target.m_19879_(), 0, kind, TIER_PRESENCE,
                    targetCenter.f_82479_, targetCenter.f_82480_, targetCenter.f_82481_,
                    approximateDistance(distance, TIER_PRESENCE), spiritualIntensity(target, info, kind),
                    flags, "", "", -1, -1, "", "", "");
            // The score 250,000 minus distance keeps distant marks far above unmarked detections,
            // with nearer marks first. These signatures do not go through scoreFor.
            output.add(new Detected(signature, 250_000.0D - distance));
        }
    }

    /**
     * Only stacks whose registry namespace is this mod count as treasure, and any item path ending
     * in spawn_egg is excluded. Items have a fixed concealment of 55.
     */
    private static void scanDroppedTreasure(ServerPlayer viewer, float radius, float focus,
                                            boolean directionalFocus, double basePower, List<Detected> output) {
        AABB bounds = viewer.m_20191_().m_82400_(radius);
        for (ItemEntity itemEntity : viewer.m_284548_().m_6443_(ItemEntity.class, bounds, Entity::m_6084_)) {
            ItemStack stack = itemEntity.m_32055_();
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            // The registry id is looked up before the empty-stack test; either one alone is enough
            // to skip the entity.
            if (stack.m_41619_() || itemId == null
                    || !"immortal_cultivation_mod".equals(itemId.m_135827_())
                    || itemId.m_135815_().endsWith("spawn_egg")) {
                continue;
            }
            double distance = viewer.m_20270_(itemEntity);
            if (distance > radius) continue;
            Vec3 targetCenter = itemEntity.m_20182_().m_82520_(0.0D, 0.25D, 0.0D);
            Interference interference = materialInterference(viewer, targetCenter);
            double detection = powerAtDistance(basePower, focus, distance, radius)
                    * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.DROPPED_TREASURE)
                    * interference.multiplier()
                    * directionalFocusMultiplier(viewer, targetCenter, directionalFocus);
            // Example: a detection of 66 gives 66 / 55 = 1.2, which is TIER_IDENTIFICATION, so the
            // item name stays hidden until the ratio reaches 1.65.
            double ratio = detection / 55.0D;
            int tier = detectionTier(ratio);
            if (tier == 0) continue;
            Vec3 perceived = perceivedPosition(viewer, targetCenter, itemEntity.m_20148_().hashCode(), tier, distance);
            // Intensity rises by 0.025 per item in the stack within 0.65 to 1.6; a stack of 16
            // gives 0.65 + 0.4 = 1.05.
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    itemEntity.m_19879_(), 0, KIND_TREASURE, tier,
                    perceived.f_82479_, perceived.f_82480_, perceived.f_82481_,
                    approximateDistance(distance, tier),
                    Mth.m_14036_(0.65F + stack.m_41613_() * 0.025F, 0.65F, 1.6F),
                    interference.flags(),
                    tier >= TIER_INSIGHT ? stack.m_41786_().getString() : "",
                    "", -1, -1, "", "", "");
            output.add(new Detected(signature, scoreFor(signature, ratio, distance)));
        }
    }

    /**
     * Runs in three parts. The first loop emits formation centers and, at high ratios, their
     * circle nodes. The second loop emits vein centers and treasure blocks. A POI lookup then adds
     * vein centers that the block-entity list did not contain, and clay dolls are appended last.
     */
    private static List<Detected> scanEnvironment(ServerPlayer viewer, SenseProfile profile,
                                                  float radius, float focus, boolean directionalFocus,
                                                  double basePower) {
        ServerLevel level = viewer.m_284548_();
        // The sense radius is turned into an int search radius and kept between 4 and
        // MAX_ENVIRONMENT_RADIUS, so a 900-block sense radius still searches only 256 blocks.
        int environmentRadius = Math.min(MAX_ENVIRONMENT_RADIUS, Math.max(4, Mth.m_14167_(radius)));
        List<BlockEntity> blockEntities = MagicCenterBlockEntity.getLoadedBlockEntitiesNear(
                level, viewer.m_20183_(), environmentRadius);
        List<Detected> result = new ArrayList<>();
        Set<Long> veinPositions = new HashSet<>();

        for (BlockEntity blockEntity : blockEntities) {
            if (!(blockEntity instanceof MagicCenterBlockEntity center)) continue;
            double distance = Vec3.m_82512_(center.m_58899_()).m_82554_(viewer.m_20182_());
            if (distance > radius) continue;
            // Inactive formations hide better. With radius 10, an active center has concealment 82
            // + 7 = 89 and an inactive one has 118 + 11 = 129.
            double concealment = (center.isActive() ? 82.0D : 118.0D)
                    + center.getRadius() * (center.isActive() ? 0.7D : 1.1D);
            Vec3 targetCenter = Vec3.m_82512_(center.m_58899_());
            Interference interference = materialInterference(viewer, targetCenter);
            double detection = powerAtDistance(basePower, focus, distance, radius)
                    * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.FORMATION)
                    * interference.multiplier()
                    * directionalFocusMultiplier(viewer, targetCenter, directionalFocus);
            double ratio = detection / concealment;
            int tier = detectionTier(ratio);
            if (tier == 0) continue;
            BlockPos centerPos = center.m_58899_();
            // The position hash is used as the group for the center and for all of its nodes, so
            // the client can tie the nodes to their formation.
            int group = centerPos.hashCode();
            Vec3 perceived = perceivedPosition(viewer, targetCenter, group, tier, distance);
            int flags = (center.isActive() ? FLAG_ACTIVE : 0) | interference.flags();
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    blockId(centerPos), group, KIND_FORMATION, tier,
                    perceived.f_82479_, perceived.f_82480_, perceived.f_82481_,
                    approximateDistance(distance, tier),
                    Mth.m_14036_(0.75F + center.getRadius() / 30.0F, 0.75F, 2.4F), flags,
                    tier >= TIER_INSIGHT ? center.getCenterTypeId().m_135815_() : "", "", -1, -1, "", "", "");
            // The 420 bonus on top of scoreFor places a formation above other detections of the
            // same tier with similar ratio and distance.
            double score = scoreFor(signature, ratio, distance) + 420.0D;
            result.add(new Detected(signature, score));
            // Rescales the formation ratio by the node-to-formation multiplier ratio; the divisor
            // is floored at 0.01 so a zero formation multiplier cannot divide by zero.
            double nodeRatio = ratio
                    * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.FORMATION_NODE)
                    / Math.max(0.01D,
                    SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.FORMATION));
            // Nodes are emitted only when the rescaled ratio reaches insight. Only circle blocks
            // within the center's radius, measured from the middle of the center block, are
            // included. Nodes are always shown at TIER_INSIGHT with exact positions and exact
            // distances.
            if (detectionTier(nodeRatio) >= TIER_INSIGHT) {
                int nodes = 0;
                double centerRadiusSquared = (double) center.getRadius() * center.getRadius();
                for (BlockEntity candidate : blockEntities) {
                    if (!(candidate instanceof MagicCircleBlockEntity)) continue;
                    BlockPos nodePos = candidate.m_58899_();
                    if (nodePos.m_203198_(centerPos.m_123341_() + 0.5D, centerPos.m_123342_() + 0.5D,
                            centerPos.m_123343_() + 0.5D) > centerRadiusSquared) continue;
                    // The counter is incremented before the test, so at most 28 nodes are emitted
                    // and the 29th stops the loop.
                    if (++nodes > 28) break;
                    Vec3 node = Vec3.m_82512_(nodePos);
                    SpiritualSensePayloads.Signature nodeSignature = new SpiritualSensePayloads.Signature(
                            blockId(nodePos), group, KIND_FORMATION_NODE, TIER_INSIGHT,
                            node.f_82479_, node.f_82480_, node.f_82481_, (float) node.m_82554_(viewer.m_20182_()),
                            0.62F, flags, "", "", -1, -1, "", "", "");
                    // Each node scores just below its center and a little lower than the one
                    // before, so the sort keeps them together in discovery order.
                    result.add(new Detected(nodeSignature, score - 8.0D - nodes));
                }
            }
        }

        // Formation centers and circles are skipped here because the loop above already handled
        // them. Vein positions are remembered as packed longs so that the POI pass below cannot
        // emit the same vein twice.
        for (BlockEntity blockEntity : blockEntities) {
            BlockPos position = blockEntity.m_58899_();
            double distance = Vec3.m_82512_(position).m_82554_(viewer.m_20182_());
            if (distance > radius) continue;
            if (blockEntity instanceof SpiritVeinCenterBlockEntity) {
                veinPositions.add(position.m_121878_());
                addVeinSignature(viewer, position, distance, radius, focus, directionalFocus, basePower, result);
            } else if (blockEntity instanceof MagicCenterBlockEntity) {
                // Already emitted by the formation pass above.
            } else if (blockEntity instanceof MagicCircleBlockEntity) {
                // Formation nodes are only emitted beneath their central formation.
            } else if (isSpiritualTreasure(blockEntity)) {
                addTreasureBlockSignature(viewer, blockEntity, distance, radius, focus, directionalFocus, basePower, result);
            }
        }

        // POI records also find vein centers that were not among the loaded block entities.
        level.m_8904_().m_27181_(holder -> holder.m_203334_() == ModPoiTypes.SPIRIT_VEIN_CENTER_POI.get(),
                        viewer.m_20183_(), environmentRadius, PoiManager.Occupancy.ANY)
                .limit(Math.max(8L, profile.maxTargets() / 3L))
                .forEach(record -> {
                    BlockPos position = record.m_27257_();
                    // The add call returns false for a position already emitted from the
                    // block-entity list, and that position is skipped.
                    if (!veinPositions.add(position.m_121878_())) return;
                    double distance = Vec3.m_82512_(position).m_82554_(viewer.m_20182_());
                    if (distance <= radius) {
                        addVeinSignature(viewer, position, distance, radius, focus, directionalFocus, basePower, result);
                    }
                });
        // The dolls use the full search radius for lookup, but the sense radius for the distance
        // cut-off.
        addEnchantedClayDollSignatures(viewer, environmentRadius, radius, result);
        return result;
    }

    /**
     * Enchanted clay dolls skip the detection roll. Each is shown at TIER_IDENTIFICATION at its
     * exact center, flagged active, named by its block's translation key, and scored at 100,000
     * minus distance.
     */
    private static void addEnchantedClayDollSignatures(ServerPlayer viewer, int environmentRadius,
                                                       float senseRadius, List<Detected> output) {
        ServerLevel level = viewer.m_284548_();
        for (BlockPos position : UltramarineClayDollCompat.enchantedDollsNear(level, viewer.m_20183_(), environmentRadius)) {
            Vec3 center = Vec3.m_82512_(position);
            double distance = center.m_82554_(viewer.m_20182_());
            if (distance > senseRadius) continue;
            BlockState state = level.m_8055_(position);
            SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                    blockId(position), 0, KIND_TREASURE, TIER_IDENTIFICATION,
                    center.f_82479_, center.f_82480_, center.f_82481_, approximateDistance(distance, TIER_IDENTIFICATION),
                    1.15F, FLAG_ACTIVE, TRANSLATED_NAME_PREFIX + state.m_60734_().m_7705_(), "", -1, -1,
                    "", "", "");
            output.add(new Detected(signature, 100_000.0D - distance));
        }
    }

    /**
     * Veins have a fixed concealment of 42, get a 360 score bonus, and are always shown at their
     * true center whatever the tier. Every vein detected during an environment rebuild records
     * detect_vein again.
     */
    private static void addVeinSignature(ServerPlayer viewer, BlockPos position, double distance,
                                         float radius, float focus, boolean directionalFocus,
                                         double basePower, List<Detected> output) {
        Vec3 targetCenter = Vec3.m_82512_(position);
        Interference interference = materialInterference(viewer, targetCenter);
        double detection = powerAtDistance(basePower, focus, distance, radius)
                * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.SPIRIT_VEIN)
                * interference.multiplier()
                * directionalFocusMultiplier(viewer, targetCenter, directionalFocus);
        double ratio = detection / 42.0D;
        int tier = detectionTier(ratio);
        if (tier == 0) return;
        DaoGuidanceSystem.record(viewer, "detect_vein");
        SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                blockId(position), position.hashCode(), KIND_VEIN, tier,
                targetCenter.f_82479_, targetCenter.f_82480_, targetCenter.f_82481_,
                approximateDistance(distance, tier), 1.65F, FLAG_ACTIVE | interference.flags(),
                tier >= TIER_INSIGHT ? "spirit_vein_center" : "", "", -1, -1, "", "", "");
        output.add(new Detected(signature, scoreFor(signature, ratio, distance) + 360.0D));
    }

    /**
     * Treasure blocks have a concealment of 68 and a 170 score bonus; at insight they reveal the
     * block's name.
     */
    private static void addTreasureBlockSignature(ServerPlayer viewer, BlockEntity blockEntity, double distance,
                                                  float radius, float focus, boolean directionalFocus,
                                                  double basePower, List<Detected> output) {
        Vec3 targetCenter = Vec3.m_82512_(blockEntity.m_58899_());
        Interference interference = materialInterference(viewer, targetCenter);
        double detection = powerAtDistance(basePower, focus, distance, radius)
                * SpiritualSenseMultipliers.detection(SpiritualSenseMultipliers.DetectionTarget.SPIRITUAL_TREASURE_BLOCK)
                * interference.multiplier()
                * directionalFocusMultiplier(viewer, targetCenter, directionalFocus);
        double ratio = detection / 68.0D;
        int tier = detectionTier(ratio);
        if (tier == 0) return;
        BlockPos position = blockEntity.m_58899_();
        Vec3 perceived = perceivedPosition(viewer, targetCenter, position.hashCode(), tier, distance);
        SpiritualSensePayloads.Signature signature = new SpiritualSensePayloads.Signature(
                blockId(position), 0, KIND_TREASURE, tier,
                perceived.f_82479_, perceived.f_82480_, perceived.f_82481_,
                approximateDistance(distance, tier), 1.05F, interference.flags(),
                tier >= TIER_INSIGHT ? blockEntity.m_58900_().m_60734_().m_49954_().getString() : "",
                "", -1, -1, "", "", "");
        output.add(new Detected(signature, scoreFor(signature, ratio, distance) + 170.0D));
    }

    /**
     * The test matches substrings of this mod's block paths, so any path that merely contains one
     * of these fragments counts, including longer words that contain "ore" or "jade".
     */
    private static boolean isSpiritualTreasure(BlockEntity blockEntity) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(blockEntity.m_58900_().m_60734_());
        if (id == null || !"immortal_cultivation_mod".equals(id.m_135827_())) return false;
        String path = id.m_135815_();
        return path.contains("ding") || path.contains("restriction") || path.contains("stele")
                || path.contains("motherstone") || path.contains("crystal") || path.contains("jade")
                || path.contains("ore") || path.contains("spirit") || path.contains("heart");
    }

    /**
     * For players, maximum qi is the level's maxQi plus the bonus, floored at 1, and mental attack
     * serves as resistance. NPCs report their own values. Beasts and similar entities get only a
     * realm string and a qi of -1, so percentage later returns -1 for them.
     */
    private static TargetInfo targetInfo(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi()
                    + data.maxQiBonus());
            return new TargetInfo(data.cultivationLevel(), data.qi(), maxQi,
                    String.join("/", data.spiritRoots()), data.activeCultivationMethod(), data.mentalAttack());
        }
        if (target instanceof CultivationNpc npc) {
            return new TargetInfo(npc.npcRealm(), npc.npcQi(), npc.npcMaxQi(),
                    npc.npcSpiritRoots(), npc.npcCultivationMethod(), 0);
        }
        String beastRealm = target instanceof RealmBeast beast ? beast.beastCultivationLevel()
                : target instanceof EscapedYuanyingCoreEntity core ? BeastRealms.level(core.coreRealm())
                : target instanceof JindanEntity ? "金丹前期"
                : target instanceof VaultGuardianEntity guardian ? guardian.cultivationRealm()
                : "";
        return new TargetInfo(beastRealm, -1, -1, "", "", 0);
    }

    /**
     * The order of tests matters: soul-like entities are checked before anything else, and Player
     * is checked before Enemy, so a hostile player is still reported as a cultivator.
     */
    private static int livingKind(LivingEntity target, TargetInfo info) {
        if (target instanceof SoulEntity || target instanceof EscapedYuanyingCoreEntity || target instanceof JindanEntity) {
            return KIND_SOUL;
        }
        if (target instanceof Player || target instanceof CultivationNpc) return KIND_CULTIVATOR;
        if (target instanceof Enemy) return KIND_HOSTILE;
        return KIND_LIVING;
    }

    /**
     * Players are always reported by the first name call. Other entities use a custom name when
     * one exists and is not null; otherwise they use the prefixed translation key, which the
     * client translates.
     */
    private static String sensedEntityName(ServerPlayer viewer, LivingEntity target) {
        if (target instanceof Player) return target.m_7755_().getString();
        return target.m_8077_() && target.m_7770_() != null
                ? target.m_7770_().getString()
                : TRANSLATED_NAME_PREFIX + target.m_6095_().m_20675_();
    }

    /**
     * Players are handed off to playerHidingValue. For others the base depends on kind: a stage-2
     * cultivator with resistance 1 gets 58 + 60 + 15 = 133, and a hostile with 20 maximum health
     * gets 58 + 1.30 × 14 ≈ 76.2. Situational multipliers and the persistent bonus are then
     * applied. Unlike the player path there is no floor of 1 here; the caller supplies that.
     */
    private static double livingConcealment(ServerPlayer viewer, LivingEntity target,
                                            TargetInfo info, int kind) {
        if (target instanceof ServerPlayer hidingPlayer) return playerHidingValue(viewer, hidingPlayer);
        int stage = CultivationLevels.getStageIndex(info.realm());
        double concealment = switch (kind) {
            case KIND_CULTIVATOR -> 58.0D + stage * 30.0D + info.mentalResistance() * 15.0D;
            case KIND_SOUL -> 76.0D + stage * 26.0D;
            case KIND_HOSTILE -> 58.0D + Math.log10(Math.max(2.0D, target.m_21233_())) * 14.0D;
            default -> 36.0D + Math.log10(Math.max(2.0D, target.m_21233_())) * 5.0D;
        };
        if (target.m_20145_()) concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.INVISIBLE);
        if (target.m_6047_()) concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.SNEAKING);
        if (!target.m_9236_().m_45527_(target.m_20183_())) concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.UNDER_COVER);
        if (target.m_20069_()) concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.IN_WATER);
        if (disguiseMaskConcealsFrom(viewer, target)) {
            concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.DISGUISE_MASK);
        }
        if (ServerEvents.isDrawingOrUsingQi(target)) concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.ACTIVELY_USING_QI);
        if (target.m_20184_().m_82556_() > 0.08D || target.f_20911_
                || target.m_6117_() || target.m_21188_() == viewer) {
            concealment *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.EXPOSED_BY_ACTION);
        }
        double persistentBonus = target.getPersistentData().m_128459_(CONCEALMENT_BONUS_TAG);
        // For example, a persistent bonus of 50 scales concealment by 1.5.
        return concealment * Math.max(0.1D, 1.0D + persistentBonus * 0.01D);
    }

    /**
     * Uses full focus (1.0), so the result is the power at a fully expanded sense.
     */
    public static double playerDetectionValue(ServerPlayer player) {
        return baseDetectionPower(player, ModAttachments.getData(player), 1.0F);
    }

    /**
     * Starts at 58 plus 15 per point of mental attack and is scaled by the realm gap, counted as
     * hider minus detector, and by the hider's luck. The multipliers are the same as for other
     * living targets, plus the muffle talisman, which applies only to players. The result is
     * floored at 1.
     */
    public static double playerHidingValue(ServerPlayer detector, ServerPlayer hidingPlayer) {
        ModAttachments.CultivationData detectorData = ModAttachments.getData(detector);
        ModAttachments.CultivationData hidingData = ModAttachments.getData(hidingPlayer);
        double hiding = 58.0D + Math.max(0, hidingData.mentalAttack()) * 15.0D;
        int detectorStage = CultivationLevels.getStageIndex(detectorData.cultivationLevel());
        int hidingStage = CultivationLevels.getStageIndex(hidingData.cultivationLevel());
        hiding *= SpiritualSenseMultipliers.realmMultiplier(hidingStage - detectorStage, 1.12D);
        hiding *= SpiritualSenseMultipliers.luckMultiplier(hidingData.luck());
        if (hidingPlayer.m_20145_()) hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.INVISIBLE);
        if (hidingPlayer.m_6047_()) hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.SNEAKING);
        if (!hidingPlayer.m_9236_().m_45527_(hidingPlayer.m_20183_())) hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.UNDER_COVER);
        if (hidingPlayer.m_20069_()) hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.IN_WATER);
        if (disguiseMaskConcealsFrom(detector, hidingPlayer)) {
            hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.DISGUISE_MASK);
        }
        if (UtilityTalismanItem.isMuffleActive(hidingPlayer)) {
            hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.MUFFLE_TALISMAN);
        }
        if (ServerEvents.isDrawingOrUsingQi(hidingPlayer)) hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.ACTIVELY_USING_QI);
        if (hidingPlayer.m_20184_().m_82556_() > 0.08D || hidingPlayer.f_20911_
                || hidingPlayer.m_6117_() || hidingPlayer.m_21188_() == detector) {
            hiding *= SpiritualSenseMultipliers.hiding(SpiritualSenseMultipliers.HidingSource.EXPOSED_BY_ACTION);
        }
        double persistentBonus = hidingPlayer.getPersistentData().m_128459_(CONCEALMENT_BONUS_TAG);
        return Math.max(1.0D, hiding * Math.max(0.1D, 1.0D + persistentBonus * 0.01D));
    }

    /**
     * Any kind not listed here, including KIND_LIVING, uses the NORMAL_LIVING multiplier.
     */
    private static double detectionTargetMultiplier(int kind) {
        SpiritualSenseMultipliers.DetectionTarget target = switch (kind) {
            case KIND_CULTIVATOR -> SpiritualSenseMultipliers.DetectionTarget.CULTIVATOR;
            case KIND_HOSTILE -> SpiritualSenseMultipliers.DetectionTarget.HOSTILE;
            case KIND_SOUL -> SpiritualSenseMultipliers.DetectionTarget.SOUL;
            default -> SpiritualSenseMultipliers.DetectionTarget.NORMAL_LIVING;
        };
        return SpiritualSenseMultipliers.detection(target);
    }

    /**
     * Targets with no realm string get a neutral 1.0, so ordinary mobs are not affected by the
     * realm gap. For the rest, the gap is counted as detector minus target.
     */
    private static double detectionRealmMultiplier(int detectorStage, int targetStage, String targetRealm) {
        if (targetRealm == null || targetRealm.isBlank()) return 1.0D;
        return SpiritualSenseMultipliers.realmMultiplier(detectorStage - targetStage, 1.12D);
    }

    /**
     * Example: mental attack 2 gives 96. A proficiency of 99 gives log10(100) × 0.055 = 0.11, so
     * the result is ×1.11 = 106.56; the proficiency bonus can never exceed 24%. clear_heart adds
     * 10%, and focus then scales by a factor from 0.76 to 1.0, for example 0.88 at a focus of 0.5.
     */
    private static double baseDetectionPower(ServerPlayer player, ModAttachments.CultivationData data, float focus) {
        double power = 66.0D + Math.max(0, data.mentalAttack()) * 15.0D;
        String methodId = data.activeCultivationMethod();
        if (CultivationMethods.get(methodId) != null) {
            int proficiency = Math.max(0, data.methodProficiency(methodId));
            power *= 1.0D + Math.min(0.24D, Math.log10(proficiency + 1.0D) * 0.055D);
        }
        if ("clear_heart".equals(methodId)) power *= 1.10D;
        power *= 0.76D + focus * 0.24D;
        double persistentBonus = player.getPersistentData().m_128459_(SENSE_BONUS_TAG);
        return power * Math.max(0.1D, 1.0D + persistentBonus * 0.01D);
    }

    /**
     * In directional mode, targets inside a narrow cone ahead (an alignment of at least 0.94) get
     * ×1.55, and a wider cone (at least 0.80) gets ×1.16. Everything else drops to ×0.58, so
     * focusing forward costs sight to the sides. A target at the eye position itself gets ×1.45.
     */
    private static double directionalFocusMultiplier(ServerPlayer viewer, Vec3 target, boolean directionalFocus) {
        if (!directionalFocus) return 1.0D;
        Vec3 direction = target.m_82546_(viewer.m_146892_());
        if (direction.m_82556_() < 1.0E-6D) return 1.45D;
        double alignment = viewer.m_20154_().m_82526_(direction.m_82541_());
        if (alignment >= 0.94D) return 1.55D;
        if (alignment >= 0.80D) return 1.16D;
        return 0.58D;
    }

    /**
     * Only the first block hit by a collider ray from the viewer's eye toward the target counts;
     * fluids are ignored. Mod blocks with restriction, force field or magic circle/center names
     * cut power to ×0.32. Other dense blocks (resistance of 6 or more, or a negative destroy
     * speed) give ×0.62, and any other block gives ×0.82.
     */
    private static Interference materialInterference(ServerPlayer viewer, Vec3 target) {
        Vec3 origin = viewer.m_146892_();
        if (origin.m_82557_(target) < 1.0D) return Interference.NONE;
        BlockHitResult hit = viewer.m_284548_().m_45547_(new ClipContext(origin, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        // A squared distance of 0.36 means a hit within 0.6 blocks of the target, so the block the
        // target itself sits in does not count as interference.
        if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82450_().m_82557_(target) < 0.36D) {
            return Interference.NONE;
        }
        BlockPos position = hit.m_82425_();
        BlockState state = viewer.m_284548_().m_8055_(position);
        if (state.m_60795_()) return Interference.NONE;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String path = id == null ? "" : id.m_135815_();
        boolean spiritBlocking = id != null && "immortal_cultivation_mod".equals(id.m_135827_())
                && (path.contains("restriction") || path.contains("forcefield")
                || path.contains("force_field") || path.contains("magic_circle") || path.contains("magic_center"));
        float resistance = state.m_60734_().m_7325_();
        float destroySpeed = state.m_60800_(viewer.m_284548_(), position);
        boolean dense = spiritBlocking || destroySpeed < 0.0F || resistance >= 6.0F;
        int flags = FLAG_INTERFERENCE | (dense ? FLAG_DENSE_INTERFERENCE : 0);
        return new Interference(spiritBlocking ? 0.32D : (dense ? 0.62D : 0.82D), flags);
    }

    /**
     * Efficiency falls from 1.0 at the viewer to 0.38 at the edge; the radius is floored at 1 for
     * the division. Example: with base 100, focus 1 and half the radius, 0.5^1.35 ≈ 0.392, so
     * efficiency is 0.38 + 0.62 × 0.608 ≈ 0.757 and power is about 75.7.
     */
    private static double powerAtDistance(double basePower, float focus, double distance, float radius) {
        double normalized = Mth.m_14008_(distance / Math.max(1.0F, radius), 0.0D, 1.0D);
        double efficiency = 0.38D + 0.62D * (1.0D - Math.pow(normalized, 1.35D));
        double focusMultiplier = 0.82D + focus * 0.18D;
        return basePower * efficiency * focusMultiplier;
    }

    /**
     * For example, a ratio of 0.70 gives 0, a ratio of 1.2 gives TIER_IDENTIFICATION, and a ratio
     * of 1.65 or more gives TIER_INSIGHT.
     */
    private static int detectionTier(double ratio) {
        if (ratio < 0.72D) return 0;
        if (ratio < 1.05D) return TIER_PRESENCE;
        return ratio < 1.65D ? TIER_IDENTIFICATION : TIER_INSIGHT;
    }

    /**
     * At presence the direction is snapped to the nearest 45° and the point is placed at the full
     * 3D distance horizontally, with the height offset bounded between -4 and 4. At identification
     * a fixed offset is derived from the seed, so the marker does not jitter between scans. At
     * insight the true position is returned.
     */
    private static Vec3 perceivedPosition(ServerPlayer viewer, Vec3 target, int seed, int tier, double distance) {
        Vec3 origin = viewer.m_146892_();
        if (tier == TIER_PRESENCE) {
            Vec3 delta = target.m_82546_(origin);
            double horizontal = Math.max(1.0E-3D, Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_));
            double angle = Math.atan2(delta.f_82481_, delta.f_82479_);
            double snapped = Math.round(angle / (Math.PI / 4.0D)) * (Math.PI / 4.0D);
            return origin.m_82520_(Math.cos(snapped) * distance,
                    Mth.m_14008_(delta.f_82480_, -4.0D, 4.0D), Math.sin(snapped) * distance)
                    .m_82520_(0.0D, horizontal * 0.0D, 0.0D);
        }
        if (tier == TIER_IDENTIFICATION) {
            // The seed selects an angle in steps of a tenth of a degree. The error radius is 4.5%
            // of the distance within 0.65 to 3.25 (for example 0.9 at 20 blocks), and the height
            // shifts by up to ±0.48.
            double angle = Math.floorMod(seed * 1103515245L + 12345L, 3600L) * Math.PI / 1800.0D;
            double error = Mth.m_14008_(distance * 0.045D, 0.65D, 3.25D);
            double vertical = (Math.floorMod(seed >>> 5, 9) - 4) * 0.12D;
            return target.m_82520_(Math.cos(angle) * error, vertical, Math.sin(angle) * error);
        }
        return target;
    }

    /**
     * Rounds to 5 blocks at presence, 2 at identification and 0.5 at insight, and never reports
     * less than one step. For example, 12.3 at presence becomes 10, and 1.2 becomes 5.
     */
    private static float approximateDistance(double distance, int tier) {
        double step = tier == TIER_PRESENCE ? 5.0D : tier == TIER_IDENTIFICATION ? 2.0D : 0.5D;
        return (float) Math.max(step, Math.round(distance / step) * step);
    }

    /**
     * A mask conceals only when one is equipped and the viewer's cultivation level cannot see
     * through it.
     */
    private static boolean disguiseMaskConcealsFrom(ServerPlayer viewer, LivingEntity target) {
        ItemStack mask = DisguiseMaskItem.getEquippedMask(target);
        return !mask.m_41619_()
                && !DisguiseMaskItem.canQiSenseReveal(ModAttachments.getData(viewer).cultivationLevel(), mask);
    }

    /**
     * The speed test compares a squared length against 0.012. A target is flagged injured below
     * 72% of its maximum health. Suppressed qi particles are flagged only for players who are
     * using qi with their particles hidden.
     */
    private static int livingFlags(ServerPlayer viewer, LivingEntity target, int kind) {
        int flags = kind == KIND_HOSTILE ? FLAG_HOSTILE : 0;
        if (target.m_20184_().m_82556_() > 0.012D) flags |= FLAG_MOVING;
        if (target.m_21223_() < target.m_21233_() * 0.72F) flags |= FLAG_INJURED;
        if (target.m_20145_() || target.m_6047_()
                || disguiseMaskConcealsFrom(viewer, target)) flags |= FLAG_CONCEALED;
        if (target.m_6117_() || (target instanceof ServerPlayer player && CombatStateManager.isPreparingSpell(player))
                || (target instanceof CultivationNpc npc && npc.npcCastingTicks() > 0)) flags |= FLAG_CASTING;
        if (ServerEvents.isDrawingOrUsingQi(target)) {
            flags |= FLAG_ACTIVE;
            if (target instanceof ServerPlayer player && !MethodQiParticleEffects.showQiUseParticles(player)) {
                flags |= FLAG_SUPPRESSED_QI_PARTICLES;
            }
        }
        return flags;
    }

    /**
     * Example: a realm-3 cultivator with 20 maximum health gets 0.55 + 0.182 + 0.51 ≈ 1.24.
     * Hostiles get a flat 0.25 kind weight, and the result stays between 0.55 and 2.8.
     */
    private static float spiritualIntensity(LivingEntity target, TargetInfo info, int kind) {
        int realm = CultivationLevels.getRealmIndex(info.realm());
        float healthWeight = (float) Math.log10(Math.max(2.0D, target.m_21233_())) * 0.14F;
        float kindWeight = kind == KIND_CULTIVATOR || kind == KIND_SOUL ? realm * 0.17F
                : kind == KIND_HOSTILE ? 0.25F : 0.0F;
        return Mth.m_14036_(0.55F + healthWeight + kindWeight, 0.55F, 2.8F);
    }

    /**
     * Uses the first held stack if it is not empty, otherwise the second; an empty second stack
     * yields an empty name.
     */
    private static String sensedArtifact(LivingEntity target) {
        ItemStack stack = !target.m_21205_().m_41619_()
                ? target.m_21205_() : target.m_21206_();
        return stack.m_41619_() ? "" : stack.m_41786_().getString();
    }

    /**
     * Below insight, only the realm part of the level definition is exposed, not the full level
     * string.
     */
    private static String approximateRealm(String fullRealm, int tier) {
        if (fullRealm == null || fullRealm.isBlank()) return "";
        return tier >= TIER_INSIGHT ? fullRealm : CultivationLevels.getLevelDef(fullRealm).realm();
    }

    /**
     * Example: 37 out of 100 with step 10 gives 37, then round(3.7) × 10 = 40. A negative value or
     * a non-positive maximum gives -1, which means unknown.
     */
    private static int percentage(int value, int maximum, int step) {
        if (value < 0 || maximum <= 0) return -1;
        int percent = Mth.m_14045_(Math.round(value * 100.0F / maximum), 0, 100);
        return Mth.m_14045_(Math.round(percent / (float) step) * step, 0, 100);
    }

    /**
     * Tier dominates at 10,000 per step, then kind priority, then up to 400 for the ratio (capped
     * at 4), minus distance. Example: a tier-2 cultivator who is casting, with ratio 1.5 at 12
     * blocks, scores 20,000 + 520 + 220 + 150 − 12 = 20,878.
     */
    private static double scoreFor(SpiritualSensePayloads.Signature signature, double ratio, double distance) {
        double kindPriority = switch (signature.kind()) {
            case KIND_CULTIVATOR -> 520.0D;
            case KIND_HOSTILE -> 480.0D;
            case KIND_SOUL -> 450.0D;
            case KIND_FORMATION -> 410.0D;
            case KIND_VEIN -> 380.0D;
            case KIND_TREASURE -> 260.0D;
            default -> 80.0D;
        };
        if ((signature.flags() & FLAG_CASTING) != 0) kindPriority += 220.0D;
        if ((signature.flags() & FLAG_TALISMAN_MARK) != 0) kindPriority += 200_000.0D;
        return signature.tier() * 10_000.0D + kindPriority + Math.min(4.0D, ratio) * 100.0D - distance;
    }

    /** Keeps block signatures disjoint from the positive Integer space used by entity IDs. */
    private static int blockId(BlockPos position) {
        // Math.abs of Integer.MIN_VALUE stays negative, so that hash is handled separately. A hash
        // of 0 becomes -1, so every block id is strictly negative.
        int hash = position.hashCode();
        return hash == Integer.MIN_VALUE ? Integer.MIN_VALUE + 1 : -Math.max(1, Math.abs(hash));
    }

    /**
     * The realm selects a range table, and the stage within the realm (0 to 2) is taken from the
     * stage index, which counts three per realm from 1. Example: realm 2 at stage index 5 gives
     * stage 1 and a range of 28, with expansion max(7, 34 − 8 − 2) = 24 ticks and 8 + 20 + 4 = 32
     * targets. Realms outside 1 to 9 get a range of 0.
     */
    private static SenseProfile profile(String cultivationLevel) {
        int realm = CultivationLevels.getRealmIndex(cultivationLevel);
        int stageIndex = CultivationLevels.getStageIndex(cultivationLevel);
        int stage = stageIndex <= 0 ? 0 : (stageIndex - 1) % 3;
        float maxRange = switch (realm) {
            case 1 -> (new float[]{8.0F, 12.0F, 15.0F})[stage];
            case 2 -> (new float[]{20.0F, 28.0F, 35.0F})[stage];
            case 3 -> (new float[]{40.0F, 52.0F, 65.0F})[stage];
            case 4 -> (new float[]{80.0F, 100.0F, 120.0F})[stage];
            case 5 -> (new float[]{150.0F, 180.0F, 210.0F})[stage];
            case 6 -> (new float[]{240.0F, 270.0F, 300.0F})[stage];
            case 7 -> (new float[]{340.0F, 380.0F, 420.0F})[stage];
            case 8 -> (new float[]{480.0F, 540.0F, 600.0F})[stage];
            case 9 -> (new float[]{700.0F, 800.0F, 900.0F})[stage];
            default -> 0.0F;
        };
        int expansionTicks = Math.max(7, 34 - realm * 4 - stage * 2);
        int maxTargets = Math.min(160, 8 + realm * 10 + stage * 4);
        return new SenseProfile(maxRange, expansionTicks, maxTargets);
    }

    /**
     * Computes 3t² − 2t³ on the clamped input, which eases focus in and out: 0.5 maps to 0.5 and
     * 0.2 maps to 0.104.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * startedAt is fixed when the sense is first turned on; the other fields are updated by
     * setActive and sendScan. environment caches the last environment scan together with the
     * radius it was built for.
     */
    private static final class SenseState {
        private final long startedAt;
        private boolean directionalFocus;
        private long lastEntityScan = Long.MIN_VALUE;
        private long lastEnvironmentScan = Long.MIN_VALUE;
        private float environmentRadius;
        private List<Detected> environment = List.of();

        private SenseState(long startedAt) {
            this.startedAt = startedAt;
        }
    }

    /**
     * maxRange caps the radius, expansionTicks is the time to full focus, and maxTargets caps how
     * many signatures are sent.
     */
    private record SenseProfile(float maxRange, int expansionTicks, int maxTargets) {}

    /**
     * qi and maxQi are -1 when unknown. mentalResistance is filled only for players, where it
     * holds mental attack; it is 0 for everyone else.
     */
    private record TargetInfo(String realm, int qi, int maxQi, String elements,
                              String method, int mentalResistance) {}

    /**
     * multiplier scales detection power; flags carries the interference bits. NONE means nothing
     * lies in between.
     */
    private record Interference(double multiplier, int flags) {
        private static final Interference NONE = new Interference(1.0D, 0);
    }

    /**
     * Pairs a signature with the score used only for server-side sorting and capping.
     */
    private record Detected(SpiritualSensePayloads.Signature signature, double score) {}
}
