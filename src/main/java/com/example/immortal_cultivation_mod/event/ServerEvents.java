/*
 * Forge event subscriber that ties the cultivation systems into server play and keeps each
 * player's client in step with their cultivation data. The payment helpers take qi first and then
 * blood for blood-demon cultivators. Each payment stamps the time of use and calls syncPlayerData,
 * which also fixes max health and records the casting flag and shield total it sent. The player
 * tick runs every system's tick, resyncs only when those recorded values drift, and runs
 * regenerate once a second. Damage passes through onIncomingDamage, where attacker modifiers,
 * target reductions and player shields are chained in a fixed order, and then through
 * onDamageApplied for after-effects. Death handling is split over three priorities, so a rescue at
 * one priority stops the later ones.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.achievement.NoobAchievement;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.forgecompat.DamageContainer;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.BlackTortoiseHeartguardMirrorItem;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HeavyIronBracerItem;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.ManifestedWeaponItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.RestrictionInsightItem;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenpanItem;
import com.example.immortal_cultivation_mod.spell.BloodQiShield;
import com.example.immortal_cultivation_mod.spell.BodyCultivation;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.CultivationShieldSpells;
import com.example.immortal_cultivation_mod.spell.DariBatiJue;
import com.example.immortal_cultivation_mod.spell.GangtingXiaokongLu;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;
import com.example.immortal_cultivation_mod.spell.ShixuChiliu;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;
import com.example.immortal_cultivation_mod.spell.XuanyueSuifengJue;
import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;
import com.example.immortal_cultivation_mod.worldgen.HotelStructureManager;
import com.example.immortal_cultivation_mod.world.YinQiField;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The player-facing server hub: qi and blood payment, thoughts, cultivation data sync, and the
 * per-tick, damage, death and login hooks of the cultivation systems.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ServerEvents {
    /**
     * Key in the player's persistent data that holds the core quality. setJindanQuality writes it,
     * and onClone carries it over to the respawned copy.
     */
    public static final String JINDAN_QUALITY_TAG = "ImmortalCultivationJindanQuality";
    private static final String NAMESPACE = "immortal_cultivation_mod";
    /** Qi use counts as "drawing or using qi" for this many ticks after the last payment. */
    private static final long QI_USE_WINDOW_TICKS = 40L;
    /**
     * Natural regeneration runs every 20 ticks, that is, once a second.
     */
    private static final int REGEN_INTERVAL = 20;
    /**
     * Game time of each player's last qi or blood payment, read by isDrawingOrUsingQi. All three
     * per-player maps are cleared on logout.
     */
    private static final Map<UUID, Long> LAST_QI_USE = new ConcurrentHashMap<>();
    /**
     * Casting flag and shield total as last sent by syncPlayerData. The player tick compares
     * against them so it resyncs only on a change.
     */
    private static final Map<UUID, Boolean> LAST_CASTING = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> LAST_SHIELD = new ConcurrentHashMap<>();

    private ServerEvents() {}

    // ---- helpers the rest of the mod calls ----

    /**
     * Sends the player's cultivation data to its own client and its meditating state to watchers;
     * the player's max health follows the level's maxHp plus the body tempering bonus.
     */
    public static void syncPlayerData(ServerPlayer player) {
        // Max health is applied before sending. The shield and casting values sent are recorded,
        // so onPlayerTick does not send them again on the next tick.
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        applyMaxHealth(player, data);
        float shield = PlayerShieldManager.totalAmount(player);
        LAST_SHIELD.put(player.m_20148_(), shield);
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundSyncPlayerDataPayload(data.save(),
                CultivationAccessoryItem.isLivingCorpse(player), shield));
        boolean casting = CombatStateManager.isPreparingSpell(player);
        LAST_CASTING.put(player.m_20148_(), casting);
        // Meditating and casting state go to every client tracking the player as well as to the
        // player. The full data payload goes only to the player's own client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new ModPayloads.ClientboundPlayerStatePayload(
                player.m_20148_(), data.isMeditating(), casting));
    }

    private static void applyMaxHealth(ServerPlayer player, ModAttachments.CultivationData data) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        // Level maxHp plus bonus, floored at 1; for example, maxHp 20 with a bonus of -25 gives 1.
        // An unchanged base value returns early without touching health.
        double value = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxHp() + data.maxHpBonus());
        if (maxHealth == null || maxHealth.m_22115_() == value) return;
        maxHealth.m_22100_(value);
        // When the new maximum is lower, current health is trimmed down to it.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    public static int getMaxQi(ModAttachments.CultivationData data) {
        // Level maxQi plus bonus, floored at 0; for example, 100 with a bonus of -150 gives 0.
        return Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
    }

    /** Blood-demon cultivators hold as much blood as their level holds qi. */
    public static int getMaxBlood(ServerPlayer player) {
        return getMaxQi(ModAttachments.getData(player));
    }

    /** Qi pays first; a blood-demon cultivator covers what qi cannot with blood. */
    public static boolean canAffordQiOrBlood(ModAttachments.CultivationData data, int cost) {
        // Zero or negative costs are always affordable.
        if (cost <= 0) return true;
        long available = data.qi();
        // Blood counts only under a blood-demon method. With qi 30, blood 50 and cost 60, the cost
        // is affordable only for such a cultivator.
        if (CultivationMethods.isBloodDemon(data.activeCultivationMethod())) available += data.blood();
        return available >= cost;
    }

    public static boolean spendQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data, int cost) {
        // Players with the instant-build ability and zero or negative costs pay nothing but still
        // count as having used qi. There is no sync, since their data is unchanged.
        if (cost <= 0 || player.m_150110_().f_35937_) {
            markQiUse(player);
            return true;
        }
        if (!canAffordQiOrBlood(data, cost)) return false;
        // Qi pays first and blood covers the rest: qi 30 and cost 60 take 30 qi and 30 blood.
        // Because canAffordQiOrBlood passed, fromBlood is 0 for anyone not on a blood-demon
        // method.
        int fromQi = Math.min(cost, data.qi());
        int fromBlood = cost - fromQi;
        ModAttachments.setData(player, data.withQi(data.qi() - fromQi).withBlood(data.blood() - fromBlood));
        markQiUse(player);
        // The data is written before the sync, so the client receives the reduced values.
        syncPlayerData(player);
        return true;
    }

    /** A spell's qi price, with the spirit seal's surcharge. */
    public static boolean spendSpellQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data, int cost) {
        // The discount fraction is applied and rounded up: cost 25 at 0.3 becomes ceil(17.5) = 18.
        // The ritual-center adjustment then works on the discounted cost, and the seal surcharge
        // on that result.
        double discount = cost > 0 ? AlchemyEffects.spellDiscount(player) : 0.0D;
        int discounted = discount > 0.0D ? (int) Math.ceil(cost * (1.0D - discount)) : cost;
        int adjusted = SpiritSealSystem.adjustSpellQiCost(player, CenterEffectSupport.adjustSpellQiCost(player, discounted));
        if (!spendQiOrBlood(player, data, adjusted)) return false;
        // The alchemy discount is used up only after a successful payment, so an unaffordable
        // spell keeps it.
        if (discount > 0.0D) AlchemyEffects.spendSpellDiscount(player);
        // The seal is told the final adjusted amount, which is the amount actually charged.
        SpiritSealSystem.onQiSpent(player, adjusted);
        return true;
    }

    /** One step of an upkeep cost (shields, flight, channels), with the spirit seal's surcharge. */
    public static boolean spendSustainedQiOrBlood(ServerPlayer player, ModAttachments.CultivationData data, int cost) {
        // Upkeep skips the alchemy discount and the ritual-center adjustment; only the seal's
        // sustain adjustment applies.
        int adjusted = SpiritSealSystem.adjustSustainQiCost(player, cost);
        if (!spendQiOrBlood(player, data, adjusted)) return false;
        SpiritSealSystem.onQiSpent(player, adjusted);
        return true;
    }

    private static void markQiUse(ServerPlayer player) {
        // Stamped with the game time of the player's level, the same clock isDrawingOrUsingQi
        // reads.
        LAST_QI_USE.put(player.m_20148_(), player.m_284548_().m_46467_());
    }

    /** Meditating, preparing a spell, or having paid qi in the last two seconds. */
    public static boolean isDrawingOrUsingQi(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return false;
        // Meditating or preparing a spell counts at once, whatever the stamp says.
        if (ModAttachments.getData(player).isMeditating() || CombatStateManager.isPreparingSpell(player)) return true;
        Long last = LAST_QI_USE.get(player.m_20148_());
        // Paid at game time 1000, this stays true through 1040. Non-players and players with no
        // stamp give false.
        return last != null && player.m_284548_().m_46467_() - last <= QI_USE_WINDOW_TICKS;
    }

    /** Raises or lowers thoughts, kept between 0 and the player's maximum. */
    public static void adjustThoughts(Player player, int delta) {
        // Zero deltas and client-side players are ignored.
        if (delta == 0 || player.m_9236_().f_46443_) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Clamped to the range 0 to maxThoughts: thoughts 95, max 100 and delta +10 give 100.
        int next = Math.max(0, Math.min(data.maxThoughts(), data.thoughts() + delta));
        // No write and no sync when clamping leaves the value unchanged.
        if (next == data.thoughts()) return;
        ModAttachments.setData(player, data.withThoughts(next));
        if (player instanceof ServerPlayer serverPlayer) syncPlayerData(serverPlayer);
    }

    /** The qi richness of the place the player stands, 0 to 100. */
    public static int ambientQiValue(ServerPlayer player) {
        // Delegates to the Yin qi field's sample at the player's block position in their level.
        return YinQiField.sampleQi(player.m_284548_(), player.m_20183_());
    }

    public static void setJindanQuality(ServerPlayer player, String quality) {
        // Null is stored as an empty string, so the key exists afterwards and onClone copies it.
        player.getPersistentData().m_128359_(JINDAN_QUALITY_TAG, quality == null ? "" : quality);
        syncPlayerData(player);
    }

    /** The Patchouli guide book naming this mod's ritual guide, or empty when Patchouli is absent. */
    public static ItemStack createMagicRitualGuide() {
        // Looks the item up by id in the item registry. Without Patchouli the lookup gives air or
        // null, and the method returns the empty stack.
        net.minecraft.world.item.Item book = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("patchouli", "guide_book"));
        if (book == null || book == Items.f_41852_) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(book);
        CompoundTag tag = new CompoundTag();
        // The patchouli:book tag tells the guide item which book to open: this mod's guide_book.
        tag.m_128359_("patchouli:book", new ResourceLocation(NAMESPACE, "guide_book").toString());
        stack.m_41751_(tag);
        return stack;
    }

    /** Qi one spirit stone gives back at the ritual table: the tiers step by ten. */
    public static int magicRitualSpiritStoneRestoreAmount(ResourceLocation id) {
        // Null ids, ids from other namespaces and unknown paths all give 0.
        if (id == null || !NAMESPACE.equals(id.m_135827_())) return 0;
        return switch (id.m_135815_()) {
            case "spirit_stone" -> 10;
            case "medium_spirit_stone" -> 100;
            case "high_spirit_stone" -> 1000;
            // The infinite stone reports Integer.MAX_VALUE. isInfiniteMagicRitualSpiritStone lets
            // callers recognize it without comparing against that number.
            case "infinite_spirit_stone" -> Integer.MAX_VALUE;
            default -> 0;
        };
    }

    public static boolean isInfiniteMagicRitualSpiritStone(ResourceLocation id) {
        return id != null && NAMESPACE.equals(id.m_135827_()) && "infinite_spirit_stone".equals(id.m_135815_());
    }

    // ---- player tick ----

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the end phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CombatStateManager.tick(player);
        DariBatiJue.tick(player);
        GangtingXiaokongLu.tick(player);
        XuanyueSuifengJue.tick(player);
        ChangqingJue.tick(player);
        CultivationShieldSpells.tick(player);
        QiInfusedWeapon.tickAutoChannel(player);
        QiInfusedWeapon.tickOverflow(player);
        QiPouchWorld.tickPlayer(player);
        IdentityItems.tickIdentityProgress(player);
        IdentityItems.tickQiRecovery(player);
        MysteriousRingItem.tick(player);
        BlackTortoiseHeartguardMirrorItem.tick(player);
        CultivationAccessoryItem.tickPlayer(player);
        NoobAchievement.tick(player);
        JindanCreativeFlight.tick(player);
        JindanTribulation.tick(player);
        ShixuChiliu.tick(player);
        HeavyIronBracerItem.syncOffhandCompanion(player);
        ManifestedWeaponItem.tickPlayer(player);
        UtilityTalismanItem.tickPlayer(player);
        MethodQiParticleEffects.tick(player);
        // Movement locking runs after every system tick above, so it sees the state they leave
        // this tick.
        CombatStateManager.lockMovement(player);
        // Once a second, ruin protection and the hotelkeeper are checked near the player.
        if (player.f_19797_ % 20 == 0) {
            DeadRuinProtection.ensureNear(player);
            HotelStructureManager.ensureHotelkeeperNear(player);
        }
        // Resyncs when the casting flag differs from the last one sent, or when the shield total
        // has moved more than 0.01 from the last total sent. A change from 10.0 to 10.005 sends
        // nothing.
        if (CombatStateManager.isPreparingSpell(player) != LAST_CASTING.getOrDefault(player.m_20148_(), false)
                || Math.abs(PlayerShieldManager.totalAmount(player) - LAST_SHIELD.getOrDefault(player.m_20148_(), 0.0F)) > 0.01F) {
            syncPlayerData(player);
        }
        // Regeneration runs only for living players, every REGEN_INTERVAL ticks.
        if (player.f_19797_ % REGEN_INTERVAL == 0 && player.m_6084_()) {
            regenerate(player);
        }
    }

    /**
     * Once a second: qi refills toward the level's maximum (five times as fast while meditating,
     * more in qi-rich places), thoughts recover by one (two while meditating), and a meditating
     * cultivator with an active method gathers the qi taken in as cultivation progress.
     */
    private static void regenerate(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // next gathers changes through with-calls, while data keeps the values read at the start.
        // Every check below reads data, not next.
        ModAttachments.CultivationData next = data;
        int maxQi = getMaxQi(data);
        int ambient = ambientQiValue(player);
        int regen = 0;
        if (data.qi() < maxQi) {
            // The base is 1% of max qi (at least 1) plus ambient/25. With max 500 and ambient 60
            // that gives 5 + 2 = 7; meditating makes it 35, and a 20% weapon bonus adds 7 for 42,
            // before the adjusters below.
            regen = Math.max(1, maxQi / 100) + ambient / 25;
            if (data.isMeditating()) regen *= 5;
            regen += regen * WeaponRestrictionSystem.heldQiRegenBonusPercent(player) / 100;
            regen = ChangqingJue.adjustQiRegen(player, regen);
            regen = UndeadAbilitySystem.adjustQiRegen(player, regen);
            regen = SpiritSealSystem.adjustNaturalQiRegen(player, regen);
            regen = CenterEffectSupport.adjustNaturalQiRegen(player, regen);
            regen = CultivationBestiaryBeastEntity.adjustQiRegeneration(player, regen);
            // A blocking shield spell stops natural regeneration after all adjusters have run.
            if (CultivationShieldSpells.blocksNaturalQiRegen(player)) regen = 0;
            // Clamped to the missing qi and never negative: at 480 of 500, at most 20 is added.
            // The clamped value also feeds the progress gain below.
            regen = Math.max(0, Math.min(regen, maxQi - data.qi()));
            if (regen > 0) next = next.withQi(data.qi() + regen);
        }
        if (data.thoughts() < data.maxThoughts()) {
            // Thoughts rise by 1, or by 2 while meditating, capped at the maximum.
            int thoughts = data.isMeditating() ? 2 : 1;
            next = next.withThoughts(Math.min(data.maxThoughts(), data.thoughts() + thoughts));
        }
        if (data.isMeditating()) {
            long needed = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
            // Mortals always gain progress. Everyone else gains only while their active method
            // allows progress at this level.
            boolean canGain = CultivationLevels.isMortal(data.cultivationLevel())
                    || CultivationMethods.canGainProgress(data.activeCultivationMethod(), data.cultivationLevel());
            // Levels that need 0 progress, and progress that is already full, gain nothing.
            if (canGain && needed > 0 && data.cultivationProgress() < needed) {
                // The gain is the qi just regenerated (at least 1) plus ambient/10, passed through
                // the alchemy modifier. At full qi with ambient 60 that is 1 + 6 = 7 before the
                // modifier, and the result is capped at the amount needed.
                long gain = AlchemyEffects.cultivationGain(player, Math.max(1, regen) + ambient / 10);
                next = next.withCultivationProgress(Math.min(needed, data.cultivationProgress() + gain));
            }
        }
        // The record equality check avoids a write and a sync on ticks that changed nothing.
        if (!next.equals(data)) {
            ModAttachments.setData(player, next);
            syncPlayerData(player);
        }
    }

    /** Starts or stops meditation; a player cannot meditate while in combat or during tribulation. */
    public static void setMeditating(ServerPlayer player, boolean meditating) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // A request to meditate during combat or tribulation becomes a request to stop, so it also
        // ends any meditation already running.
        if (meditating && (CombatStateManager.isInCombat(player) || JindanTribulation.isActive(player))) {
            meditating = false;
        }
        // When the state is already as requested, nothing is written and nothing is synced.
        if (data.isMeditating() == meditating) return;
        ModAttachments.setData(player, data.withMeditating(meditating));
        syncPlayerData(player);
    }

    // ---- other entity ticks ----

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Living tick hooks run on the server only.
        if (entity.m_9236_().f_46443_) return;
        SpiritSealSystem.tick(entity);
        UndeadAbilitySystem.tickEntityState(entity);
        UndeadAbilitySystem.tickUndead(entity);
        HanlanNingyuanJing.tickDampVfx(entity);
        FireballTalismanProjectileEntity.tickTalismanEffects(entity);
        FuchenItem.tick(entity);
        WhipItem.tickWallImpact(entity);
        if (entity instanceof PathfinderMob mob) {
            XuanyueSuifengJue.tickNpc(mob);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // The projectile hooks run on the server only, while the item-entity hook below runs on
        // both sides.
        if (event.getEntity() instanceof Projectile projectile && !projectile.m_9236_().f_46443_) {
            CultivationShieldSpells.interceptProjectile(projectile);
            ShixuChiliu.holdIfFrozen(projectile);
        }
        if (event.getEntity() instanceof ItemEntity item) {
            QiPouchStorage.tickLinkedItemEntity(item);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item && !event.getLevel().f_46443_) {
            ManifestedWeaponItem.recoverDropped(item);
            // If recovery removed the dropped item, the join is cancelled, so the item is not
            // added to the level.
            if (item.m_213877_()) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            IdentityItems.applyPoisonedFoodEffect(event.getEntity(), event.getItem());
        }
    }

    // ---- damage ----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        Entity attackerEntity = source.m_7639_();
        // Order matters here. Reflection comes first, then attacker-side boosts, then the target's
        // reductions, and for players, blocking and shields in turn; each stage receives the
        // previous stage's result.
        float amount = CultivationShieldSpells.reflectedDamage(source, event.getAmount());
        if (attackerEntity instanceof LivingEntity attacker) {
            amount = UndeadAbilitySystem.adjustOutgoingDamage(attacker, target, source, amount);
            // Sharpening applies only when the direct source is the attacker itself, as in a melee
            // hit, not to its projectiles.
            if (source.m_7640_() == attacker) {
                amount = IdentityItems.adjustSharpenedDamage(attacker.m_21205_(), target, amount);
            }
            float penetration = XuanyueSuifengJue.armorPenetration(attacker);
            if (penetration > 0F) {
                // Penetration scales armor's reduction: a penetration of 0.25 turns an 8-point
                // armor reduction into 6.
                event.addReductionModifier(DamageContainer.Reduction.ARMOR,
                        (container, reduction) -> reduction * (1.0F - penetration));
            }
        }
        amount = DariBatiJue.adjustIncomingDamage(target, source, amount);
        amount = GangtingXiaokongLu.adjustIncomingDamage(target, source, amount);
        amount = XuanyueSuifengJue.adjustIncomingDamage(target, source, amount);
        amount = UndeadAbilitySystem.adjustIncomingDamage(target, source, amount);
        amount = CultivationShieldSpells.absorbDomain(target, source, amount);
        if (target instanceof ServerPlayer player) {
            // A block cancels the whole hit before any shield is drained.
            if (CombatStateManager.blockIncomingAttack(player, source, amount)) {
                MysteriousRingItem.onBlockedAttack(player, amount);
                event.setAmount(0F);
                event.setCanceled(true);
                return;
            }
            amount = CultivationShieldSpells.absorbPersonal(player, source, amount);
            amount = UtilityTalismanItem.absorbTalismanShields(player, amount);
            amount = BloodQiShield.absorb(player, source, amount);
            amount = BlackTortoiseHeartguardMirrorItem.protectFromIncomingDamage(player, source, amount);
            amount = ChangqingJue.absorbWithLifeForce(player, amount);
            // The emergency teleport is judged on the damage left after every shield.
            if (MysteriousRingItem.tryEmergencyTeleport(player, source, amount)) {
                event.setAmount(0F);
                event.setCanceled(true);
                return;
            }
        }
        // The amount is floored at 0, and a hit reduced to nothing is cancelled.
        event.setAmount(Math.max(0F, amount));
        if (amount <= 0F) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDamageApplied(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        float damage = event.getNewDamage();
        if (target instanceof ServerPlayer player) {
            // Any damage above zero breaks meditation.
            if (damage > 0F) setMeditating(player, false);
            CombatStateManager.applyPostDamage(player, source, damage, event.getBlockedDamage());
            MysteriousRingItem.onPlayerDamaged(player,
                    source.m_7639_() instanceof LivingEntity attacker ? attacker : null, source, damage);
        }
        // Attacker hooks run only when the attacker is a living entity other than the target, so
        // self-inflicted damage records no hostility.
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != target) {
            CombatStateManager.recordHostileAction(attacker, target);
            XuanyueSuifengJue.onMeleeDamageApplied(attacker, target, source, damage);
            if (attacker instanceof ServerPlayer player) {
                DariBatiJue.onMeleeDamageApplied(player, target, source, damage);
                GangtingXiaokongLu.onDamageApplied(player, target, source, damage);
                MysteriousRingItem.onPlayerDamagedEnemy(player, target, damage);
            }
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            QiInfusedWeapon.strike(player, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        UndeadAbilitySystem.adjustKnockback(entity, event);
        if (entity instanceof ServerPlayer player) {
            // Shield spells scale a player's knockback strength by their multiplier.
            event.setStrength(event.getStrength() * CultivationShieldSpells.knockbackMultiplier(player));
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // A healing block cancels the heal outright. Otherwise the undead multiplier scales the
        // amount on the server.
        if (event.getEntity() instanceof ServerPlayer player && CultivationAccessoryItem.blocksHealing(player)) {
            event.setCanceled(true);
            return;
        }
        if (!event.getEntity().m_9236_().f_46443_) {
            event.setAmount(event.getAmount() * UndeadAbilitySystem.healingMultiplier(event.getEntity()));
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Cancelling the event stops the entity's drops from spawning.
        if (UndeadAbilitySystem.suppressDrops(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // ---- item and block use ----

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // This is a short-circuit chain: the first handler that reports a use wins, and later
        // handlers are not tried. Blood passes 1 and a blood crystal passes BLOOD_CRYSTAL_GRUDGE
        // to consumeBloodItem, with the sneaking state as the last argument.
        if (event.getEntity() instanceof ServerPlayer player
                && (CombatStateManager.interceptTeleportUse(player, event.getHand(), event.getItemStack())
                || IdentityItems.poisonHeldFood(player, event.getHand())
                || IdentityItems.useWeaponCareStone(player, event.getHand())
                || event.getItemStack().m_150930_(ModItems.BLOOD.get())
                && CultivationAccessoryItem.consumeBloodItem(player, event.getItemStack(), 1, player.m_6144_())
                || event.getItemStack().m_150930_(ModItems.BLOOD_CRYSTAL.get())
                && CultivationAccessoryItem.consumeBloodItem(player, event.getItemStack(), CultivationAccessoryItem.BLOOD_CRYSTAL_GRUDGE, player.m_6144_()))) {
            // The CONSUME result together with cancelling stops the item's normal use.
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Interaction at positions protected by ruin protection is refused on the server.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player
                && DeadRuinProtection.preventProtectedInteraction(level, event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ServerPlayer player
                && DeadRuinProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player
                && DeadRuinProtection.preventBreaking(level, event.getPos(), player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Lowest priority plus the cancelled check means only placements that every other listener
        // let through are recorded.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiPlace) {
            // A multi-block placement records each replaced position.
            multiPlace.getReplacedBlockSnapshots().forEach(snapshot -> DeadRuinProtection.recordPlacedBlock(level, snapshot.getPos()));
        } else {
            DeadRuinProtection.recordPlacedBlock(level, event.getPos());
        }
    }

    // ---- server start, death, login, logout, respawn ----

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Saved pocket worlds load once the server has started.
        JindanPocketWorlds.loadSavedPockets(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // High priority runs before the soul-anchor and remains handlers. Those handlers do not
        // receive cancelled events, so a pendant save here stops them.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (entity instanceof ServerPlayer player) {
            if (IdentityItems.tryUseProtectivePendant(player)) {
                event.setCanceled(true);
                return;
            }
            // This cleanup runs even when the soul anchor later cancels the death.
            NoobAchievement.recordDeath(player);
            CultivationShieldSpells.clear(player);
            BlackTortoiseHeartguardMirrorItem.clear(player);
            setMeditating(player, false);
        }
        // Kill credit is given only to a player who kills another entity.
        if (event.getSource().m_7639_() instanceof ServerPlayer killer && killer != entity) {
            MysteriousRingItem.onEntityKilled(killer, entity);
            if (entity instanceof CultivationNpc) {
                IdentityItems.recordNpcKill(killer);
            }
        }
    }

    /** After the other rescues: a soul anchor pearl worn at death turns the player into a living corpse. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeathSoulAnchor(LivingDeathEvent event) {
        // Players who are already living corpses are skipped. A successful conversion cancels the
        // death, so onDeathRemains does not run.
        if (event.getEntity() instanceof ServerPlayer player && !CultivationAccessoryItem.isLivingCorpse(player)
                && CultivationAccessoryItem.hasSoulAnchorPearl(player) && CultivationAccessoryItem.tryBecomeLivingCorpse(player)) {
            DaoGuidanceSystem.record(player, "discover_corpse_path");
            event.setCanceled(true);
        }
    }

    /** A player or NPC that really dies leaves its corpse, and its soul unless the soul banner took it. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeathRemains(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Only server-side deaths of players and cultivation NPCs leave remains.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !(entity instanceof ServerPlayer || entity instanceof CultivationNpc)) return;
        // A soul is spawned unless the captured-soul flag is set in the entity's persistent data.
        if (!entity.getPersistentData().m_128471_(com.example.immortal_cultivation_mod.item.ShihunfanItem.CAPTURED_SOUL_TAG)) {
            com.example.immortal_cultivation_mod.entity.SoulEntity soul =
                    com.example.immortal_cultivation_mod.entity.ModEntities.SOUL.get().m_20615_(level);
            // When creating the soul entity gives null, only the corpse is spawned.
            if (soul != null) {
                if (entity instanceof ServerPlayer player) {
                    soul.copyFrom(player);
                } else {
                    soul.copyFromNpc(entity, com.example.immortal_cultivation_mod.entity.NpcProfile.skinTexture(entity,
                            ((CultivationNpc) entity).npcArchetype()));
                }
                level.m_7967_(soul);
            }
        }
        // The corpse is spawned whether or not a soul was.
        com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity.spawnFrom(level, entity);
        // A living corpse that dies again loses that state here.
        if (entity instanceof ServerPlayer player && CultivationAccessoryItem.isLivingCorpse(player)) {
            CultivationAccessoryItem.clearLivingCorpse(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login and respawn both re-check the reward, reset the flight control sync and push
            // the full data. Only login also syncs the debug eye state.
            NoobAchievement.ensureReward(player);
            JindanCreativeFlight.resetControlSync(player);
            syncPlayerData(player);
            ModPayloads.syncDebugEyeState(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NoobAchievement.ensureReward(player);
            JindanCreativeFlight.resetControlSync(player);
            syncPlayerData(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CombatStateManager.onLogout(player);
            ModPayloads.onLogout(player);
            // Per-player cache entries are dropped, so the maps do not keep logged-out players.
            LAST_QI_USE.remove(player.m_20148_());
            LAST_CASTING.remove(player.m_20148_());
            LAST_SHIELD.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player copy = event.getEntity();
        // Each system's persistent player data is copied from the old player entity to the new
        // one.
        IdentityItems.copyPlayerIdentity(original, copy);
        NoobAchievement.copyPersistentData(original, copy);
        QiInfusedWeapon.copyPersistentData(original, copy);
        JindanCreativeFlight.copyPersistentData(original, copy);
        BodyCultivation.copyPersistentData(original, copy);
        ZhenpanItem.copyPersistentData(original, copy);
        RestrictionInsightItem.copyHints(original, copy);
        // The core-quality tag is copied only when present, so a player without one still has none
        // after cloning.
        if (original.getPersistentData().m_128441_(JINDAN_QUALITY_TAG)) {
            copy.getPersistentData().m_128359_(JINDAN_QUALITY_TAG,
                    original.getPersistentData().m_128461_(JINDAN_QUALITY_TAG));
        }
    }
}
