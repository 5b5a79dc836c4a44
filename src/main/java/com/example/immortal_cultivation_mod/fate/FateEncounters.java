/*
 * Runs luck-driven random events for server players. A timed check in tick either creates an
 * opportunity or a misfortune. An opportunity is a marked site holding a herb, a mob or a chest,
 * which pays a luck reward when claimed; a misfortune is a brief effect or hostile spawns. All
 * state lives in the player's compound from LuckSystem.data: the pending Encounter, NextCheck,
 * LastExplore, NextReckoning and the AvoidUntil window, which is read here. Both outcomes pick a
 * location through site. An encounter is claimed by opening or breaking the block at its stored
 * position, or by feeding a tagged fox in helpBeast.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateEncounters {
    /**
     * Index order matters. opportunity treats 1 as the herb, 2 and 3 as spawned mobs, 4 as the
     * kind a major opportunity becomes, 5 as the stone chest, and 4, 6 and 7 as guarded chests.
     * Each string is also the stored Kind and the end of the chat message key.
     */
    private static final String[] OPPORTUNITIES = {"lost_pouch", "rare_herb", "wounded_beast", "merchant", "inheritance", "ore_deposit", "ancient_corpse", "forgotten_ruins"};

    private FateEncounters() {}

    public static void tick(ServerPlayer player) {
        // Runs once every 20 ticks, and skips spectators, creative players and dead players.
        if (player.m_5833_() || player.m_7500_() || !player.m_6084_() || player.f_19797_ % 20 != 0) return;
        CompoundTag fate = LuckSystem.data(player);
        long now = player.m_284548_().m_46467_();
        if (fate.m_128441_("Encounter")) {
            CompoundTag encounter = fate.m_128469_("Encounter");
            // An encounter is dropped once its 24000-tick lifetime passes. Otherwise, in the same
            // dimension, particles mark the site while the player is within 40 blocks (squared
            // distance under 1600) and its chunk is loaded.
            if (now > encounter.m_128454_("Expires")) fate.m_128473_("Encounter");
            else if (encounter.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) {
                BlockPos p = BlockPos.m_122022_(encounter.m_128454_("Pos"));
                if (player.m_20275_(p.m_123341_(), p.m_123342_(), p.m_123343_()) < 1600 && player.m_284548_().m_46805_(p)) player.m_284548_().m_8767_(ParticleTypes.f_123810_, p.m_123341_() + .5, p.m_123342_() + 1.3, p.m_123343_() + .5, 2, .2, .4, .2, .01);
            }
        }
        // The first call only schedules a check 2400 ticks ahead.
        if (!fate.m_128441_("NextCheck")) { fate.m_128356_("NextCheck", now + 2400); return; }
        if (now < fate.m_128454_("NextCheck")) return;
        // Rescheduled before any outcome, so every check, even a skipped one, waits 2400 to 3599
        // more ticks.
        fate.m_128356_("NextCheck", now + 2400 + player.m_217043_().m_188503_(1200));
        BlockPos current = player.m_20183_();
        // Fate only stirs once the player has moved away from the last checked spot
        if (fate.m_128441_("LastExplore") && current.m_123331_(BlockPos.m_122022_(fate.m_128454_("LastExplore"))) < 1024) {
            DebugEyeDiagnostics.note(player, "check_skipped", DebugEyeDiagnostics.explorationGate(player));
            return;
        }
        // Reached only after moving at least 32 blocks (squared distance 1024) from the last spot.
        // The next check measures from this new spot.
        fate.m_128356_("LastExplore", current.m_121878_());
        // With karma at least 100 and the reckoning time reached, a severity-2 misfortune replaces
        // the normal roll. Karma drops by 25 and the next reckoning waits 24000 ticks only when a
        // site was found; otherwise the next check retries.
        if (LuckSystem.karma(player) >= 100 && now >= fate.m_128454_("NextReckoning")) {
            if (misfortune(player, 2)) { LuckSystem.addKarma(player, -25); fate.m_128356_("NextReckoning", now + 24_000); }
            return;
        }
        int luck = LuckSystem.luck(player);
        double roll = player.m_217043_().m_188500_();
        // Only rolled while no encounter is pending, so at most one is stored. A successful roll
        // ends the check even if opportunity then fails to place anything.
        if (!fate.m_128441_("Encounter") && DebugEyeDiagnostics.roll(player, "opportunity", LuckRules.opportunityChance(50), LuckRules.opportunityChance(luck), roll)) { opportunity(player); return; }
        if (fate.m_128441_("Encounter")) DebugEyeDiagnostics.note(player, "pending_encounter");
        // Luck at or below 10 gets a 10% draw for severity 2. If that misses, luck at or below 25
        // gets a separate 25% draw for 1; otherwise 0. For example, luck 8 can still land on 1.
        int severity = luck <= 10 && player.m_217043_().m_188501_() < .10f ? 2 : luck <= 25 && player.m_217043_().m_188501_() < .25f ? 1 : 0;
        double base = LuckRules.misfortuneChance(luck);
        // badRoll is drawn once and reused for the ward report, the misfortune test and the
        // avoidance test, so all three judge the same number.
        double guardedBase = FateTechniques.applyMisfortuneWard(player, base);
        double badRoll = player.m_217043_().m_188500_();
        if (FateTechniques.hasMisfortuneWard(player)) DebugEyeDiagnostics.roll(player, "misfortune_ward", base, guardedBase, badRoll);
        if (!DebugEyeDiagnostics.roll(player, "misfortune", LuckRules.misfortuneChance(50), guardedBase, badRoll)) return;
        DebugEyeDiagnostics.note(player, "severity", severity);
        if (fate.m_128454_("AvoidUntil") > now) DebugEyeDiagnostics.roll(player, "avoidance", guardedBase, LuckRules.avoidanceChance(guardedBase, severity), badRoll);
        // While the AvoidUntil window is open, a roll at or above the avoidance threshold is
        // dodged and only a dark red ring appears.
        if (fate.m_128454_("AvoidUntil") > now && badRoll >= LuckRules.avoidanceChance(guardedBase, severity)) { FateTechniques.ring(player, new DustParticleOptions(new Vector3f(.5f, .04f, .04f), .6f), 1, 0); return; }
        // Only severity 1 or 2 can be absorbed by a coin, which ends the check with no misfortune.
        if (severity > 0 && consumeCoin(player)) { DebugEyeDiagnostics.note(player, "coin_used"); return; }
        misfortune(player, severity);
    }

    /**
     * Shrinks the first Fortune Guard Coin found in the Curios slots by one and announces the
     * break. Returns false when there is no coin or the Curios inventory does not resolve.
     */
    private static boolean consumeCoin(ServerPlayer player) {
        Optional<SlotResult> coin = CuriosApi.getCuriosInventory(player).resolve().flatMap(h -> h.findFirstCurio(ModItems.FORTUNE_GUARD_COIN.get()));
        if (coin.isEmpty()) return false; coin.get().stack().m_41774_(1); DaoGuidanceSystem.notice(player, "accessory_triggered", ModItems.FORTUNE_GUARD_COIN.get().m_41466_());
        player.m_284548_().m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 24, .4, .5, .4, .1);
        player.m_5661_(Component.m_237115_("luck.immortal_cultivation_mod.coin_breaks"), true); return true;
    }

    /**
     * Tries up to 24 random columns in a 65-by-65 square around the player. It rejects columns
     * closer than Manhattan distance 16; for example, offset (10, 5) sums to 15 and is skipped.
     * Returns null if every try fails.
     */
    private static BlockPos site(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < 24; i++) {
            int x = player.m_146903_() + player.m_217043_().m_188503_(65) - 32, z = player.m_146907_() + player.m_217043_().m_188503_(65) - 32;
            if (Math.abs(x - player.m_146903_()) + Math.abs(z - player.m_146907_()) < 16) continue;
            BlockPos column = new BlockPos(x, player.m_146904_(), z);
            if (!level.m_46805_(column)) continue;
            // Uses the surface height ignoring leaves, not the player's own height.
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Needs a spot inside the world border with two empty blocks of headroom, no fluid
            // below, and a floor with a sturdy top face.
            if (level.m_6857_().m_61937_(pos) && level.m_46859_(pos) && level.m_46859_(pos.m_7494_()) && level.m_6425_(pos.m_7495_()).m_76178_() && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) return pos;
        }
        return null;
    }

    private static void opportunity(ServerPlayer player) {
        // Without a site, nothing is spent or stored.
        ServerLevel level = player.m_284548_(); BlockPos pos = site(player); if (pos == null) { DebugEyeDiagnostics.note(player, "site_failed"); return; }
        // A major opportunity needs luck of at least 90 plus a 12% draw, and always becomes kind
        // 4.
        int kind = player.m_217043_().m_188503_(OPPORTUNITIES.length); boolean major = LuckSystem.luck(player) >= 90 && player.m_217043_().m_188501_() < .12f; if (major) kind = 4;
        // Luck cost is 15 for a major opportunity, 7 for a non-major kind 4 or 7, and 3 otherwise;
        // the reward is 5 or 2. The random Key ties reward ids and tagged mobs to this exact
        // encounter.
        int cost = major ? 15 : kind == 4 || kind == 7 ? 7 : 3; CompoundTag encounter = new CompoundTag(); encounter.m_128356_("Pos", pos.m_121878_()); encounter.m_128359_("Dimension", level.m_46472_().m_135782_().toString()); encounter.m_128356_("Expires", level.m_46467_() + 24_000); encounter.m_128359_("Kind", OPPORTUNITIES[kind]); encounter.m_128359_("Key", UUID.randomUUID().toString()); encounter.m_128405_("Reward", major ? 5 : 2);
        // The herb is placed only if it can survive there. This failure, like every failed spawn
        // in the chest and mob branches, returns before the encounter is saved or luck is charged.
        if (kind == 1) { if (!ModBlocks.JIUYE_XIANLAN.get().m_49966_().m_60710_(level, pos)) { DebugEyeDiagnostics.note(player, "spawn_failed", "herb cannot survive here"); return; } level.m_7731_(pos, ModBlocks.JIUYE_XIANLAN.get().m_49966_(), 3); }
        else if (kind == 2 || kind == 3) { var mob = kind == 2 ? EntityType.f_20452_.m_20615_(level) : EntityType.f_20494_.m_20615_(level); if (mob == null) return; mob.m_7678_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5,0,0); if (kind == 2) mob.m_21153_(mob.m_21233_()*.25f); LuckSystem.data(mob).m_128362_("EncounterOwner", player.m_20148_()); LuckSystem.data(mob).m_128359_("EncounterKey", encounter.m_128461_("Key")); if (!level.m_7967_(mob)) return; }
        else { if (!level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3) || !(level.m_7702_(pos) instanceof ChestBlockEntity chest)) return; Item treasure = kind == 5 ? ModItems.KONGMING_STONE.get() : major ? ModItems.JINDAN_YAODAN.get() : ModItems.RESTRICTION_INSIGHT.get(); chest.m_6836_(13, new ItemStack(treasure)); chest.m_6836_(9, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 8 + player.m_217043_().m_188503_(17))); chest.m_6596_();
            // The chest already holds the treasure in slot 13 and 8 to 24 spirit stones in slot 9.
            // Guarded kinds add one guard, or three for a major opportunity, each persistent,
            // targeting the player and tagged icm_fate_guard. A guard that fails to spawn does not
            // stop the encounter.
            if (kind == 4 || kind == 6 || kind == 7) for (int i = 0; i < (major ? 3 : 1); i++) { var guard = EntityType.f_20501_.m_20615_(level); if (guard != null) { guard.m_7678_(pos.m_123341_()+.5, pos.m_123342_(), pos.m_123343_()+.5,0,0); guard.m_21530_(); guard.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_)); guard.m_6710_(player); guard.m_20049_("icm_fate_guard"); level.m_7967_(guard); } } }
        // Saved and charged only after the site contents were placed.
        LuckSystem.data(player).m_128365_("Encounter", encounter); LuckSystem.change(player, -cost); DebugEyeDiagnostics.note(player, "encounter_created", OPPORTUNITIES[kind], pos.m_123344_(), cost);
        player.m_213846_(Component.m_237115_("luck.immortal_cultivation_mod.opportunity." + OPPORTUNITIES[kind]));
    }

    /**
     * With no site, nothing happens and the result is false, so a reckoning in tick retries.
     * Otherwise it returns true even if enemies fail to spawn. Severity 0 gives a 100-tick effect
     * at amplifier 0; severity 1 spawns one armed enemy and 2 spawns three, each targeting the
     * player.
     */
    private static boolean misfortune(ServerPlayer player, int severity) {
        BlockPos pos = site(player); if (pos == null) { DebugEyeDiagnostics.note(player, "site_failed"); return false; }
        if (severity == 0) player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0));
        else for (int i=0; i<(severity==2?3:1); i++) { var enemy = EntityType.f_20524_.m_20615_(player.m_284548_()); if (enemy != null) { enemy.m_7678_(pos.m_123341_()+.5, pos.m_123342_(), pos.m_123343_()+.5,0,0); enemy.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_)); enemy.m_6710_(player); player.m_284548_().m_7967_(enemy); } }
        player.m_213846_(Component.m_237115_("luck.immortal_cultivation_mod.misfortune." + severity)); DebugEyeDiagnostics.note(player, "misfortune_created", severity, pos.m_123344_()); return true;
    }

    /**
     * Pays only when both the packed block position and the dimension match the pending encounter,
     * then clears it. The reward id carries the encounter Key, so it is the same id on every claim
     * of that encounter.
     */
    private static void resolve(ServerPlayer player, BlockPos pos) {
        CompoundTag tag = LuckSystem.data(player); if (!tag.m_128441_("Encounter")) return; CompoundTag encounter = tag.m_128469_("Encounter"); if (encounter.m_128454_("Pos") != pos.m_121878_() || !encounter.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) return; LuckSystem.rewardOnce(player, "encounter_" + encounter.m_128461_("Key"), encounter.m_128451_("Reward")); tag.m_128473_("Encounter");
    }

    /**
     * Runs at lowest priority and only for chests, so opening any chest at the stored position
     * claims the encounter.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void open(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getLevel().m_7702_(event.getPos()) instanceof ChestBlockEntity) resolve(player, event.getPos());
    }
    /**
     * Breaking the encounter block also claims it. Breaking any block in the fate_sacred tag costs
     * 2 luck and adds 5 karma.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) { resolve(player, event.getPos()); TagKey<Block> sacred = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("immortal_cultivation_mod","fate_sacred")); if (event.getState().m_204336_(sacred)) { LuckSystem.change(player, -2); LuckSystem.addKarma(player,5); } }
    }
    /**
     * Only the owning player holding the required item can help the fox. It heals to full, the
     * item is consumed outside creative mode, and a 3-point reward is keyed by the encounter.
     * Removing EncounterOwner stops repeats. The player's pending encounter is cleared whatever
     * its kind, and cancelling with SUCCESS replaces the normal interaction.
     */
    @SubscribeEvent public static void helpBeast(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof Fox fox) || !event.getItemStack().m_150930_(Items.f_42780_)) return; CompoundTag tag = LuckSystem.data(fox); if (!tag.m_128403_("EncounterOwner") || !tag.m_128342_("EncounterOwner").equals(player.m_20148_())) return; fox.m_5634_(fox.m_21233_()); if (!player.m_7500_()) event.getItemStack().m_41774_(1); LuckSystem.rewardOnce(player, "beast_" + tag.m_128461_("EncounterKey"), 3); tag.m_128473_("EncounterOwner"); LuckSystem.data(player).m_128473_("Encounter"); event.setCancellationResult(InteractionResult.SUCCESS); event.setCanceled(true);
    }
}
