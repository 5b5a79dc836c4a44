/*
 * Collects per-player debug diagnostics for players whose debug eye is enabled and sends them to
 * that client as a snapshot of six line lists. note and roll write into a per-player Session,
 * which holds a capped history and per-kind roll counters. tick calls sync once every 20 ticks,
 * and sync builds snapshot from the player's persistent fate tags, cultivation data, attributes,
 * effects, the entity being looked at and the session. Sessions are dropped on logout or once the
 * debug eye is off, and every list is capped before sending.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DebugEyeDiagnostics {
    /**
     * Keys are weak, so a session goes away with its player object; entries are created lazily by
     * note, roll and sync, and removed by logout, by sync when disabled, and by tick.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    private DebugEyeDiagnostics() {}

    public static Component text(String key, Object... args) {
        // Any argument that is not already a Component or String becomes text through
        // String.valueOf, so numbers, booleans and even null ("null") can be passed directly.
        Object[] safe = java.util.Arrays.stream(args).map(arg -> arg instanceof Component || arg instanceof String ? arg : String.valueOf(arg)).toArray();
        return Component.m_237110_("debug.immortal_cultivation_mod." + key, safe);
    }
    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, e.g. 3.14159
     * gives "3.14", and percent(0.0512) gives "5.12%".
     */
    public static String number(double value) { return String.format(Locale.ROOT, "%.2f", value); }
    public static String percent(double value) { return number(value * 100.0D) + "%"; }

    public static void note(LivingEntity entity, String key, Object... args) {
        // Non-players and players without the debug eye are ignored silently, so gameplay code can
        // call this unconditionally.
        if (!(entity instanceof ServerPlayer player) || !ModPayloads.isDebugEyeEnabled(player)) return;
        Deque<Component> history = SESSIONS.computeIfAbsent(player, ignored -> new Session()).history;
        // Entries are stamped with the level time in brackets and pushed at the front, so the
        // deque runs newest-first, which snapshot relies on when it shows GameApi.getFirst; the
        // loop then trims the oldest entries to keep at most 64.
        GameApi.addFirst(history, Component.m_237113_("[" + player.m_9236_().m_46467_() + "] ").m_7220_(text(key, args)));
        while (history.size() > 64) GameApi.removeLast(history);
    }

    /**
     * The outcome is always sample < after and does not depend on debug state. before is only used
     * to count how often the modified chance changed the result, e.g. before 0.10, after 0.15,
     * sample 0.12 passes but would have missed, so counts[3] rises.
     */
    public static boolean roll(LivingEntity owner, String kind, double before, double after, double sample) {
        boolean success = sample < after;
        if (owner instanceof ServerPlayer player && ModPayloads.isDebugEyeEnabled(player)) {
            // counts holds total rolls, passes under before, actual passes, and rolls whose
            // outcome differed; the TreeMap keeps kinds alphabetical in the events list.
            int[] counts = SESSIONS.computeIfAbsent(player, ignored -> new Session()).rolls.computeIfAbsent(kind, ignored -> new int[4]);
            counts[0]++;
            if (sample < before) counts[1]++;
            if (success) counts[2]++;
            boolean differs = (sample < before) != success;
            if (differs) counts[3]++;
            note(player, "roll", text("roll." + kind), percent(before), percent(after), percent(sample), text(success ? "pass" : "miss"), text(differs ? "changed" : "same"));
        }
        return success;
    }

    public static void sync(ServerPlayer player) {
        // When disabled, the session is discarded and nothing is sent; otherwise a session is
        // ensured before snapshot reads it.
        if (!ModPayloads.isDebugEyeEnabled(player)) { SESSIONS.remove(player); return; }
        SESSIONS.computeIfAbsent(player, ignored -> new Session());
        PacketDistributor.sendToPlayer(player, snapshot(player));
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only at END phase, only for server players, and only when player.f_19797_ is a
        // multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        if (!ModPayloads.isDebugEyeEnabled(player)) {
            // The state sync is sent only when a session actually existed, so switching off is
            // reported once rather than every 20 ticks.
            if (SESSIONS.remove(player) != null) ModPayloads.syncDebugEyeState(player);
            return;
        }
        sync(player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SESSIONS.remove(event.getEntity()); }

    /**
     * Checks run in a fixed order and the first match wins: the dead, spectator and creative keys,
     * then movement under 32 blocks from LastExplore, then a missing NextCheck, then a pending
     * timer, else ready.
     */
    public static Component explorationGate(ServerPlayer player) {
        CompoundTag fate = player.getPersistentData().m_128469_("icmFate");
        if (!player.m_6084_()) return text("gate.dead");
        if (player.m_5833_()) return text("gate.spectator");
        if (player.m_7500_()) return text("gate.creative");
        if (fate.m_128441_("LastExplore")) {
            // LastExplore holds a packed long turned back into a BlockPos; the square root of the
            // squared distance gives blocks moved, e.g. 20 blocks away yields gate.movement with
            // "20.00".
            double moved = Math.sqrt(player.m_20183_().m_123331_(net.minecraft.core.BlockPos.m_122022_(fate.m_128454_("LastExplore"))));
            if (moved < 32.0D) return text("gate.movement", number(moved));
        }
        if (!fate.m_128441_("NextCheck")) return text("gate.initializing");
        return fate.m_128454_("NextCheck") > player.m_9236_().m_46467_() ? text("gate.timer", remaining(fate, "NextCheck", player)) : text("gate.ready");
    }

    /**
     * Shows "—" when the key is absent; otherwise the ticks left, clamped at zero, divided by 20,
     * e.g. stored 1300 with now 1000 gives "15.00s", and a past deadline gives "0.00s".
     */
    private static String remaining(CompoundTag tag, String key, LivingEntity entity) {
        if (!tag.m_128441_(key)) return "—";
        return number(Math.max(0L, tag.m_128454_(key) - entity.m_9236_().m_46467_()) / 20.0D) + "s";
    }
    private static Component header(String key) { return text(key).m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD); }

    public static DebugEyePayloads.Snapshot snapshot(ServerPlayer player) {
        CompoundTag fate = player.getPersistentData().m_128469_("icmFate");
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int luck = data.luck();
        int equipmentBonus = com.example.immortal_cultivation_mod.item.UtilityTalismanItem.activeLuckBonus(player);
        double rare = LuckRules.rareMultiplier(luck);
        double misfortune = LuckRules.misfortuneChance(luck);
        long now = player.m_9236_().m_46467_();
        boolean avoidance = fate.m_128454_("AvoidUntil") > now;
        List<Component> overview = new ArrayList<>(), fortune = new ArrayList<>(), stats = new ArrayList<>();
        // luck already includes the talisman bonus, so luck minus equipmentBonus is shown as the
        // base value.
        overview.add(text("luck", luck, LuckSystem.state(luck), equipmentBonus, luck - equipmentBonus, LuckSystem.karma(player)));
        overview.add(text("chances", number(rare), percent(LuckRules.opportunityChance(luck)), percent(misfortune)));
        overview.add(explorationGate(player));
        overview.add(text("next_check", remaining(fate, "NextCheck", player)));
        overview.add(text("active_encounter", fate.m_128441_("Encounter") ? fate.m_128469_("Encounter").m_128461_("Kind") : "—"));
        // fortune copies overview as it is here; the history line added to overview near the end
        // does not appear in fortune.
        fortune.addAll(overview);
        fortune.add(text("probability_note"));
        fortune.add(text("loot_scope"));
        // The second value uses integer division, so luck 73 shows 2 and luck 42 shows 0, since
        // the result truncates toward zero.
        fortune.add(text("example_drop", percent(LuckRules.rareChance(0.05D, luck)), (luck - 50) / 10));
        fortune.add(text("craft_chances", percent(0.035D * rare), percent(0.008D * rare)));
        fortune.add(text("pill_chances", percent(0.035D * rare), percent(0.012D * rare), percent(0.002D * rare)));
        // Success is 0.8 plus 0.005 per proficiency point, capped at 1.0, e.g. proficiency 20
        // gives "90.00%", and 40 or more shows "100.00%".
        fortune.add(text("alchemy_skill", data.methodProficiency("craft_alchemy"), percent(Math.min(1.0D, 0.8D + data.methodProficiency("craft_alchemy") * 0.005D))));
        // Without active avoidance all three columns repeat the raw misfortune chance; with it
        // they show avoidanceChance at levels 0, 1 and 2.
        fortune.add(text("avoidance", avoidance, remaining(fate, "AvoidUntil", player), percent(avoidance ? LuckRules.avoidanceChance(misfortune, 0) : misfortune), percent(avoidance ? LuckRules.avoidanceChance(misfortune, 1) : misfortune), percent(avoidance ? LuckRules.avoidanceChance(misfortune, 2) : misfortune)));
        // Trend is shown only while TrendUntil is still in the future, otherwise 0.
        fortune.add(text("drift", remaining(fate, "NextDrift", player), remaining(fate, "ScarUntil", player), fate.m_128454_("TrendUntil") > now ? fate.m_128451_("Trend") : 0));
        fortune.add(text("lamp", remaining(fate, "LampAnchorUntil", player), remaining(fate, "NextLampGain", player)));
        fortune.add(text("rescue"));
        fortune.add(text("reckoning", LuckSystem.karma(player) >= 100, remaining(fate, "NextReckoning", player)));
        for (String spell : List.of("jietian_duoyun_shu", "bijie_shu", "guanyun_shu")) fortune.add(text("cooldown", Component.m_237115_("spell.immortal_cultivation_mod." + spell), remaining(fate, "Cooldown_" + spell, player)));
        // Reports true only if the Curios inventory resolves and holds a fortune guard coin; a
        // missing inventory reads as false.
        fortune.add(text("coin", CuriosApi.getCuriosInventory(player).resolve().flatMap(handler -> handler.findFirstCurio(ModItems.FORTUNE_GUARD_COIN.get())).isPresent()));
        fortune.add(header("state_detail"));
        // Each of the three fate sub-tags is listed under its name, or followed by a "none" line
        // when absent.
        for (String key : List.of("Channel", "Alchemy", "Encounter")) {
            fortune.add(Component.m_237113_(key));
            if (fate.m_128441_(key)) flatten(fortune, "", fate.m_128423_(key), 0); else fortune.add(text("none"));
        }
        fortune.add(Component.m_237115_("debug.immortal_cultivation_mod.five_mountains"));
        Tag mountains = player.getPersistentData().m_128423_("immortal_cultivation_mod:five_mountains_luck");
        if (mountains != null) flatten(fortune, "", mountains, 0); else fortune.add(text("none"));

        // Maximum qi is the level definition's maxQi plus the player's bonus.
        stats.add(text("vitals", number(player.m_21223_()), number(player.m_21233_()), data.qi(), CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus(), number(PlayerShieldManager.totalAmount(player))));
        stats.add(text("posture", number(CombatStateManager.peekPosture(player)), number(CombatStateManager.maxPosture(player)), CombatStateManager.isPostureBroken(player)));
        stats.add(text("location", player.m_9236_().m_46472_().m_135782_(), player.m_20183_().m_123344_(), player.f_8941_.m_9290_().m_46405_(), now));
        stats.add(header("cultivation"));
        ModPayloads.ModPayloadsHandler.debugSpellCooldowns(player).forEach((id, ticks) -> stats.add(text("cooldown", id, number(ticks / 20.0D) + "s")));
        // Cultivation data is encoded to NBT through its codec; if encoding fails nothing is
        // added.
        ModAttachments.CultivationData.CODEC.encodeStart(net.minecraft.nbt.NbtOps.f_128958_, data).result().ifPresent(tag -> flatten(stats, "", tag, 0));
        stats.add(header("attributes"));
        // Every registered attribute is tried, but only those the player has an instance for
        // produce a line.
        for (var holder : BuiltInRegistries.f_256951_.m_203611_().toList()) { AttributeInstance a = player.m_21051_(holder.m_203334_()); if (a != null) stats.add(Component.m_237113_(holder.m_205785_().m_135782_() + ": " + number(a.m_22135_()) + " (base " + number(a.m_22115_()) + ")")); }
        stats.add(header("effects"));
        // The amplifier is shown plus one, so amplifier 0 reads "x1".
        for (MobEffectInstance e : player.m_21220_()) stats.add(Component.m_237113_(BuiltInRegistries.f_256974_.m_7981_(e.m_19544_()) + " x" + (e.m_19564_() + 1) + " " + e.m_19557_() + " ticks"));

        List<Component> target = new ArrayList<>();
        // No target within 32 blocks leaves the tab with a single target_none line.
        LivingEntity found = FateTechniques.lookedAt(player, 32.0D);
        if (found == null) target.add(text("target_none"));
        else {
        target.add(found.m_5446_());
        target.add(Component.m_237113_(BuiltInRegistries.f_256780_.m_7981_(found.m_6095_()) + " | " + found.m_20148_()));
        int targetLuck = LuckSystem.luck(found);
        target.add(text("target_stats", number(player.m_20270_(found)), number(found.m_21223_()), number(found.m_21233_()), targetLuck, LuckSystem.karma(found)));
        // Shows the luck gap, rescue eligibility in both directions, and the amount theft would
        // take given the boss flag.
        target.add(text("target_fate", luck - targetLuck, LuckRules.rescueEligible(luck, targetLuck), LuckRules.rescueEligible(targetLuck, luck), LuckRules.theftAmount(luck, targetLuck, LuckSystem.boss(found))));
        target.add(text("target_note"));
        target.add(text("target_flags", Component.m_237115_(LuckSystem.boss(found) ? "gui.yes" : "gui.no"), Component.m_237115_(LuckSystem.scarred(found) ? "gui.yes" : "gui.no"), found.m_19880_()));
        // Extra NPC lines are added only for entities that are both a PathfinderMob and a
        // CultivationNpc.
        if (found instanceof PathfinderMob monster && monster instanceof com.example.immortal_cultivation_mod.entity.CultivationNpc) target.addAll(com.example.immortal_cultivation_mod.entity.NpcCultivation.debugLines(monster));
        flatten(target, "fate", found.getPersistentData().m_128469_("icmFate"), 0);
        }

        List<Component> events = new ArrayList<>(), raw = new ArrayList<>();
        // get is used rather than computeIfAbsent, so without a session the events tab shows only
        // its note.
        Session session = SESSIONS.get(player);
        events.add(text("history_note"));
        if (session != null) {
            session.rolls.forEach((kind, counts) -> events.add(text("roll_counts", text("roll." + kind), counts[0], counts[1], counts[2], counts[3])));
            events.addAll(session.history);
        }
        raw.add(text("raw_note"));
        flatten(raw, "fate", fate, 0);
        raw.add(header("held_item"));
        raw.add(player.m_21205_().m_41786_());
        flatten(raw, "item", FateCrafting.tags(player.m_21205_()), 0);
        raw.add(header("persistent"));
        CompoundTag persistent = player.getPersistentData().m_6426_();
        // The fate compound is removed from the tag being dumped because it is already listed
        // above under the fate prefix.
        persistent.m_128473_("icmFate");
        flatten(raw, "player", persistent, 0);

        // The newest history entry goes last in the overview, after fortune has been copied from
        // it.
        if (session != null && !session.history.isEmpty()) overview.add(GameApi.getFirst(session.history));
        return new DebugEyePayloads.Snapshot(now, bounded(overview), bounded(fortune), bounded(stats), bounded(target), bounded(events), bounded(raw));
    }
    /**
     * Keeps at most the first 240 lines and returns an unmodifiable list.
     */
    private static List<Component> bounded(List<Component> lines) { return List.copyOf(lines.subList(0, Math.min(240, lines.size()))); }
    /**
     * Compounds are walked with sorted keys and dotted paths, e.g. {a:{b:1}} under "fate" becomes
     * "fate.a.b = 1". Lines stop once the list reaches 230, compounds at depth 5 print whole, and
     * any value longer than 512 characters is cut with an ellipsis.
     */
    private static void flatten(List<Component> lines, String path, Tag tag, int depth) {
        if (tag == null || lines.size() >= 230) return;
        if (tag instanceof CompoundTag compound && depth < 5) {
            for (String key : new TreeSet<>(compound.m_128431_())) flatten(lines, path.isEmpty() ? key : path + "." + key, compound.m_128423_(key), depth + 1);
        } else {
            String value = tag.toString();
            if (value.length() > 512) value = value.substring(0, 512) + " …";
            lines.add(Component.m_237113_(path + " = " + value));
        }
    }

    /**
     * Per-player state that lives between syncs: history newest-first, capped at 64 by note, and
     * roll counters of four ints keyed by roll kind.
     */
    private static final class Session {
        final Deque<Component> history = new ArrayDeque<>();
        final Map<String, int[]> rolls = new TreeMap<>();
    }
}
