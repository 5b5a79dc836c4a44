/*
 * Keeps each player's guidance state (discovered and completed chapters, the current objective
 * index and progress per chapter, rewards given, tracking, and a tutorial cave target) in one
 * compound under the player's persistent data. Every change follows the same path: read a copy,
 * change it, write it back, then sync the whole picture to the client. Forge handlers feed it:
 * login initializes, migrates and syncs. Each server tick compares cultivation data with an
 * in-memory snapshot to turn changes into recorded actions. Every 20 ticks it refreshes which
 * chapters are available, advances the cave search and checks open menus. Hint cooldowns and
 * snapshots live in static maps that are cleared on logout.
 */
package com.example.immortal_cultivation_mod.guidance;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Static-only class whose event methods are registered on the Forge bus for this mod id; it cannot
 * be instantiated.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DaoGuidanceSystem {
	/**
	 * Public so other code can address the same compound; onClone copies it to the new player
	 * entity so guidance survives the entity being replaced.
	 */
	public static final String ROOT_TAG = "ImmortalCultivationDaoGuidance";

	/**
	 * Keys inside the root compound; DISCOVERED, COMPLETED, OBJECTIVE_INDEX and PROGRESS are
	 * sub-compounds keyed by chapter id.
	 */
	private static final String INITIALIZED = "Initialized";
	private static final String DISCOVERED = "Discovered";
	private static final String COMPLETED = "Completed";
	private static final String OBJECTIVE_INDEX = "ObjectiveIndex";
	private static final String PROGRESS = "Progress";
	private static final String REWARDS = "Rewards";
	private static final String TRACKED = "Tracked";
	private static final String TRACKING_ENABLED = "TrackingEnabled";
	private static final String CHAPTER_ZERO_MIGRATED = "ChapterZeroMigrated";
	private static final String CAVE_TARGET_DIMENSION = "CaveTargetDimension";
	private static final String CAVE_TARGET_X = "CaveTargetX";
	private static final String CAVE_TARGET_Z = "CaveTargetZ";
	private static final String CAVE_SEARCH_AFTER = "CaveSearchAfter";
	private static final String CAVE_SEARCH_ATTEMPT = "CaveSearchAttempt";
	private static final String CAVE_SEARCH_ORIGIN_X = "CaveSearchOriginX";
	private static final String CAVE_SEARCH_ORIGIN_Z = "CaveSearchOriginZ";
	/**
	 * The structure search covers 256 chunks (4096 blocks) around each origin, and origins are
	 * 8192 blocks apart, so neighbouring search areas just touch.
	 */
	private static final int CAVE_SEARCH_RADIUS_CHUNKS = 256;
	private static final int CAVE_SEARCH_STRIDE_BLOCKS = 8192;
	/**
	 * Also reused as the cooldown length for hint and notice, so a given hint id repeats at most
	 * once per 200 game ticks.
	 */
	private static final long CAVE_SEARCH_RETRY_TICKS = 200L;
	/**
	 * Tag of structures that can serve as the tutorial cave target sent to the client.
	 */
	private static final TagKey<Structure> TUTORIAL_CAVES = TagKey.m_203882_(Registries.f_256944_,
			new ResourceLocation("immortal_cultivation_mod", "tutorial_cave"));

	private static final ResourceLocation PATCHOULI_GUIDE_ITEM_ID =
			new ResourceLocation("patchouli", "guide_book");
	private static final ResourceLocation PATCHOULI_BOOK_COMPONENT_ID =
			new ResourceLocation("patchouli", "book");
	/**
	 * Compared against the book id stored on a Patchouli guide item to recognise this mod's ritual
	 * guide.
	 */
	private static final ResourceLocation MAGIC_RITUAL_GUIDE_ID =
			new ResourceLocation("immortal_cultivation_mod", "guide_book");

	/**
	 * Per-player snapshot of last-tick values, used to turn state changes into actions; in memory
	 * only and removed on logout.
	 */
	private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();
	/**
	 * Maps each "guide_" observation action to the largest target of any objective using it; the
	 * Math::max merge resolves duplicates, so actions used with targets 3 and 5 both count up to
	 * 5.
	 */
	private static final Map<String, Integer> ACTION_TARGETS = DaoGuidanceContent.chapters().stream()
			.flatMap(chapter -> chapter.objectives().stream())
			.filter(objective -> objective.action().startsWith("guide_"))
			.collect(Collectors.toUnmodifiableMap(DaoGuidanceContent.Objective::action, DaoGuidanceContent.Objective::target, Math::max));
	/**
	 * Per player, per hint id, the game time before which that hint is suppressed; shared by hint
	 * and notice.
	 */
	private static final Map<UUID, Map<String, Long>> HINT_COOLDOWNS = new HashMap<>();
	/**
	 * Curios slot ids whose contents count as worn equipment in hasRelevantEquipment.
	 */
	private static final List<String> EQUIPMENT_CURIO_SLOTS = List.of(
			"hair", "hair_accessory", "head_accessory", "neck_accessory",
			"inner_clothes", "outer_clothes", "cloak", "back_accessory", "waist_accessory", "ring");

	private DaoGuidanceSystem() {
	}

	/**
	 * Records one occurrence of the action.
	 */
	public static void record(ServerPlayer player, String action) {
		record(player, action, 1);
	}

	/**
	 * Applies an action to the saved state. Observation actions update a capped counter, the
	 * action may unlock a chapter, and then two passes advance objectives. The first pass advances
	 * only current objectives that match the action. The second skips forward past every current
	 * objective already satisfied by observations or by facts about the player. Any change is
	 * written, synced and passed to the observation notices.
	 */
	public static void record(ServerPlayer player, String action, int amount) {
		// Null players or actions, blank actions and non-positive amounts are ignored before
		// anything is read.
		if (player == null || action == null || action.isBlank() || amount <= 0) {
			return;
		}
		CompoundTag state = read(player);
		boolean changed = initialize(state);
		// "guide_" actions are counters stored under "Observed". An action with no target in
		// ACTION_TARGETS, or one already at its target, returns here without writing anything,
		// even if initialize changed the state.
		if (action.startsWith("guide_")) {
			int target = ACTION_TARGETS.getOrDefault(action, 0);
			if (target == 0) {
				return;
			}
			CompoundTag observations = state.m_128469_("Observed").m_6426_();
			if (observations.m_128451_(action) >= target) {
				return;
			}
			// The counter is capped at the target: with target 3, stored 2 and amount 5, it
			// becomes 3.
			observations.m_128405_(action, Math.min(target, observations.m_128451_(action) + amount));
			state.m_128365_("Observed", observations);
			changed = true;
		}
		// Runs before the sub-compounds are copied below, so a chapter discovered by this action
		// can already advance in this same call.
		changed |= discoverForAction(player, state, action);
		boolean progressChanged = false;
		String completedChapter = "";
		String unlockedChapter = "";
		// Working copies; they are put back into state only if progressChanged, while REWARDS is
		// written into state directly by grantChapterStarter.
		CompoundTag discovered = state.m_128469_(DISCOVERED).m_6426_();
		CompoundTag completed = state.m_128469_(COMPLETED).m_6426_();
		CompoundTag indices = state.m_128469_(OBJECTIVE_INDEX).m_6426_();
		CompoundTag progress = state.m_128469_(PROGRESS).m_6426_();
		// Only the objective at the chapter's current index can take the action, so objectives are
		// completed in order; several chapters can advance from one action.
		for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
			if (!discovered.m_128471_(chapter.id()) || completed.m_128471_(chapter.id())) {
				continue;
			}
			// A negative stored index is treated as 0.
			int index = Math.max(0, indices.m_128451_(chapter.id()));
			if (index >= chapter.objectives().size()) {
				continue;
			}
			DaoGuidanceContent.Objective objective = chapter.objectives().get(index);
			if (!objective.action().equals(action)) {
				continue;
			}
			// Progress is clamped to the target; with target 10, progress 8 and amount 5, it
			// stores 10 and the objective is done.
			int nextProgress = Math.min(objective.target(), progress.m_128451_(chapter.id()) + amount);
			progress.m_128405_(chapter.id(), nextProgress);
			progressChanged = true;
			if (nextProgress >= objective.target()) {
				// Advancing moves to the next objective and resets its progress to 0.
				indices.m_128405_(chapter.id(), ++index);
				progress.m_128405_(chapter.id(), 0);
				// Finishing the last objective completes the chapter, unlocks its fixed successor
				// (if any) with its starter item, and moves tracking on if this chapter was
				// tracked.
				if (index >= chapter.objectives().size()) {
					completed.m_128379_(chapter.id(), true);
					// If several chapters complete in one call, only the last one's id is kept for
					// the notice.
					completedChapter = chapter.id();
					DaoGuidanceContent.Chapter next = automaticNextChapter(chapter.id());
					if (next != null && !discovered.m_128471_(next.id())) {
						discovered.m_128379_(next.id(), true);
						unlockedChapter = next.id();
						grantChapterStarter(player, state, next.id());
					}
					if (chapter.id().equals(state.m_128461_(TRACKED))) {
						state.m_128359_(TRACKED, next == null ? "" : next.id());
					}
				}
			}
		}
		// The second pass catches objectives met without a matching event. With objectives
		// [find_enlightenment_pill, enter_lianqi], a player who already holds the pill and is past
		// mortal moves from index 0 to 2 and completes the chapter. Because it reads the same
		// discovered copy, a chapter unlocked earlier in this pass is also checked when it comes
		// later in the list.
		ModAttachments.CultivationData currentData = ModAttachments.getData(player);
		for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
			if (!discovered.m_128471_(chapter.id()) || completed.m_128471_(chapter.id())) {
				continue;
			}
			int index = Math.max(0, indices.m_128451_(chapter.id()));
			while (index < chapter.objectives().size()
					&& (DaoGuidanceObservations.observed(state, chapter.objectives().get(index).action(),
					chapter.objectives().get(index).target()) || durableFactSatisfied(player, currentData, chapter.objectives().get(index).action()))) {
				indices.m_128405_(chapter.id(), ++index);
				progress.m_128405_(chapter.id(), 0);
				progressChanged = true;
			}
			if (index >= chapter.objectives().size()) {
				completed.m_128379_(chapter.id(), true);
				completedChapter = chapter.id();
				DaoGuidanceContent.Chapter next = automaticNextChapter(chapter.id());
				if (next != null && !discovered.m_128471_(next.id())) {
					discovered.m_128379_(next.id(), true);
					unlockedChapter = next.id();
					grantChapterStarter(player, state, next.id());
				}
				if (chapter.id().equals(state.m_128461_(TRACKED))) {
					state.m_128359_(TRACKED, next == null ? "" : next.id());
				}
			}
		}
		// The copies go back into the state only when some index or progress moved.
		if (progressChanged) {
			state.m_128365_(OBJECTIVE_INDEX, indices);
			state.m_128365_(PROGRESS, progress);
			state.m_128365_(COMPLETED, completed);
			state.m_128365_(DISCOVERED, discovered);
			changed = true;
		}
		// The write and sync happen only when something changed; the completion notice is sent
		// only while tracking is enabled.
		if (changed) {
			write(player, state);
			sync(player);
			DaoGuidanceObservations.notice(player, action);
			if (!completedChapter.isBlank() && state.m_128471_(TRACKING_ENABLED)) {
				PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload(
						"complete", completedChapter, unlockedChapter));
			}
		}
	}

	/**
	 * Unknown chapter ids are ignored. A newly discovered chapter always gets its starter item
	 * checked, and an unlock notice if tracking is on.
	 */
	public static void discover(ServerPlayer player, String chapterId) {
		if (DaoGuidanceContent.chapter(chapterId) == null) {
			return;
		}
		CompoundTag state = read(player);
		boolean changed = initialize(state);
		if (markDiscovered(state, chapterId)) {
			changed = true;
			grantChapterStarter(player, state, chapterId);
			if (state.m_128471_(TRACKING_ENABLED)) {
				PacketDistributor.sendToPlayer(player,
						new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("unlock", chapterId, ""));
			}
		}
		if (changed) {
			write(player, state);
			sync(player);
		}
	}

	/**
	 * A blank id turns tracking off and clears the tracked chapter. Any other id is accepted only
	 * if it is a known, discovered and not yet completed chapter, which also turns tracking on.
	 * Other ids change nothing.
	 */
	public static void track(ServerPlayer player, String chapterId) {
		CompoundTag state = read(player);
		boolean changed = initialize(state);
		if (chapterId.isBlank()) {
			if (state.m_128471_(TRACKING_ENABLED)) {
				state.m_128379_(TRACKING_ENABLED, false);
				changed = true;
			}
			if (!state.m_128461_(TRACKED).isBlank()) {
				state.m_128359_(TRACKED, "");
				changed = true;
			}
		} else if (DaoGuidanceContent.chapter(chapterId) != null
				&& state.m_128469_(DISCOVERED).m_128471_(chapterId)
				&& !state.m_128469_(COMPLETED).m_128471_(chapterId)) {
			if (!state.m_128471_(TRACKING_ENABLED)) {
				state.m_128379_(TRACKING_ENABLED, true);
				changed = true;
			}
			if (!state.m_128461_(TRACKED).equals(chapterId)) {
				state.m_128359_(TRACKED, chapterId);
				changed = true;
			}
		}
		if (changed) {
			write(player, state);
			sync(player);
		}
	}

	/**
	 * Read-only check: true when any discovered, incomplete chapter has this action at its current
	 * index. Callers use it to avoid costly checks for actions that would not advance anything.
	 */
	public static boolean isCurrentObjective(ServerPlayer player, String action) {
		CompoundTag state = read(player);
		for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
			if (!state.m_128469_(DISCOVERED).m_128471_(chapter.id())
					|| state.m_128469_(COMPLETED).m_128471_(chapter.id())) {
				continue;
			}
			int index = state.m_128469_(OBJECTIVE_INDEX).m_128451_(chapter.id());
			if (index >= 0 && index < chapter.objectives().size()
					&& chapter.objectives().get(index).action().equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a hint to the client only while tracking is enabled, and at most once per 200 game
	 * ticks per hint id. A hint sent at time 1000 can repeat from time 1200, because only a stored
	 * time greater than now blocks it.
	 */
	public static void hint(ServerPlayer player, String hintId) {
		if (player == null || hintId == null || hintId.isBlank()) {
			return;
		}
		CompoundTag state = read(player);
		if (!state.m_128471_(TRACKING_ENABLED)) {
			return;
		}
		long now = player.m_284548_().m_46467_();
		// Cooldowns are kept per player, so one player's hint does not suppress another's.
		Map<String, Long> cooldowns = HINT_COOLDOWNS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
		if (cooldowns.getOrDefault(hintId, 0L) > now) {
			return;
		}
		cooldowns.put(hintId, now + CAVE_SEARCH_RETRY_TICKS);
		PacketDistributor.sendToPlayer(player,
				new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("hint", hintId, ""));
	}

	/**
	 * Like hint, but shows a translatable message built from the hint id with the given arguments.
	 * It shares the same cooldown map, so hint and notice calls with the same id throttle each
	 * other.
	 */
	public static void notice(ServerPlayer player, String hintId, Object... arguments) {
		if (player == null || !read(player).m_128471_(TRACKING_ENABLED)) {
			return;
		}
		long now = player.m_284548_().m_46467_();
		Map<String, Long> cooldowns = HINT_COOLDOWNS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
		if (cooldowns.getOrDefault(hintId, 0L) > now) {
			return;
		}
		cooldowns.put(hintId, now + CAVE_SEARCH_RETRY_TICKS);
		player.m_5661_(Component.m_237110_(
				"guidance.immortal_cultivation_mod.hint." + hintId, arguments), true);
	}

	/**
	 * Sends one ChapterState per chapter, in content order, together with the tracked id and cave
	 * target. initialize runs only on this local copy to fill defaults; nothing is written back
	 * here.
	 */
	public static void sync(ServerPlayer player) {
		CompoundTag state = read(player);
		initialize(state);
		List<DaoGuidancePayloads.ChapterState> chapters = DaoGuidanceContent.chapters().stream()
				.map(chapter -> new DaoGuidancePayloads.ChapterState(
						chapter.id(),
						state.m_128469_(DISCOVERED).m_128471_(chapter.id()),
						state.m_128469_(COMPLETED).m_128471_(chapter.id()),
						state.m_128469_(OBJECTIVE_INDEX).m_128451_(chapter.id()),
						state.m_128469_(PROGRESS).m_128451_(chapter.id())))
				.toList();
		PacketDistributor.sendToPlayer(player, new DaoGuidancePayloads.ClientboundDaoGuidanceSyncPayload(
				state.m_128461_(TRACKED), chapters, state.m_128461_(CAVE_TARGET_DIMENSION),
				state.m_128451_(CAVE_TARGET_X), state.m_128451_(CAVE_TARGET_Z)));
	}

	/**
	 * The first-join flag is read before initialize sets INITIALIZED. The state is written
	 * unconditionally. The snapshot is taken before any tick so deltas start from login values.
	 * The enlightenment unlock notice goes out on first join whatever the tracking flag.
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		CompoundTag state = read(player);
		// True only for a player whose compound has never been initialized.
		boolean firstJoin = !state.m_128471_(INITIALIZED);
		boolean changed = initialize(state);
		changed |= migrateChapterZero(player, state);
		changed |= ensureCaveTarget(player, state);
		// notify is false at login, so chapters found available here give no unlock notices.
		changed |= refreshAvailability(player, state, false);
		write(player, state);
		RUNTIME.put(player.m_20148_(), RuntimeState.capture(player));
		sync(player);
		if (firstJoin) {
			PacketDistributor.sendToPlayer(player,
					new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("unlock", "enlightenment", ""));
		}
	}

	/**
	 * Copies the guidance compound from the old player entity to the new one, because persistent
	 * data belongs to the entity object.
	 */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal().getPersistentData().m_128441_(ROOT_TAG)) {
			event.getEntity().getPersistentData().m_128365_(ROOT_TAG,
					event.getOriginal().getPersistentData().m_128469_(ROOT_TAG).m_6426_());
		}
	}

	/**
	 * Drops the in-memory snapshot and cooldowns; the persistent compound is unaffected.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		RUNTIME.remove(id);
		HINT_COOLDOWNS.remove(id);
	}

	/**
	 * Runs on the server at the end of each player tick. It compares current cultivation data with
	 * the snapshot and records an action for each change, then updates the snapshot at the end so
	 * each change is reported once.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (!(event.player instanceof ServerPlayer player)) {
			return;
		}
		// Creates the snapshot if the tick arrives with none stored, so the first tick sees no
		// deltas.
		RuntimeState runtime = RUNTIME.computeIfAbsent(player.m_20148_(), ignored -> RuntimeState.capture(player));
		ModAttachments.CultivationData data = ModAttachments.getData(player);
		// Only qi gained while meditating counts, by the amount gained: qi 40 to 55 records
		// meditate_qi with 15.
		if (data.isMeditating() && data.qi() > runtime.qi) {
			record(player, "meditate_qi", data.qi() - runtime.qi);
		}
		// Level changes are compared by stage index. The realm checks below fire on every level
		// change at or above that realm, and record caps any repeats.
		if (!data.cultivationLevel().equals(runtime.level)) {
			int oldStage = CultivationLevels.getStageIndex(runtime.level);
			int newStage = CultivationLevels.getStageIndex(data.cultivationLevel());
			if (CultivationLevels.isMortal(runtime.level) && !CultivationLevels.isMortal(data.cultivationLevel())) {
				record(player, "enter_lianqi");
			}
			if (newStage > oldStage) {
				record(player, "breakthrough_success");
			}
			if (newStage >= stage("筑基")) {
				discover(player, "foundation");
				record(player, "reach_zhuji");
			}
			if (newStage >= stage("金丹")) {
				discover(player, "jindan");
				record(player, "reach_jindan");
			}
		}
		// Records the number of newly known spells since the last tick.
		if (data.knownSpells().size() > runtime.knownSpells) {
			record(player, "learn_spell", data.knownSpells().size() - runtime.knownSpells);
		}
		// Records only a switch to a method that CultivationMethods resolves.
		if (!data.activeCultivationMethod().equals(runtime.activeMethod)
				&& CultivationMethods.get(data.activeCultivationMethod()) != null) {
			record(player, "activate_method");
		}
		// Edge-triggered: fires only when equipment goes from none to some.
		boolean equipped = hasRelevantEquipment(player);
		if (equipped && !runtime.equipped) {
			record(player, "equip_item");
		}
		// Cultivation flight counts only while the player is off the ground.
		boolean flying = JindanCreativeFlight.isCultivationFlightActive(player) && !player.m_20096_();
		if (flying && !runtime.flying) {
			record(player, "start_flight");
		}
		// Every 20 consecutive flying ticks records one flight_tick; landing resets the count.
		if (flying) {
			runtime.flightTicks++;
			if (runtime.flightTicks % 20 == 0) {
				record(player, "flight_tick");
			}
		} else {
			runtime.flightTicks = 0;
		}
		// foundation_control needs 1200 consecutive ticks in combat, at the "筑基" realm or above,
		// with qi at least a fifth of max. With max 500, qi must stay at or above 100 (100*5 >=
		// 500). Any tick that breaks a condition restarts the count.
		if (CombatStateManager.isInCombat(player) && atLeast(data.cultivationLevel(), "筑基")) {
			// Clamped to at least 1 so a zero or negative max still gives a usable threshold.
			int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
			if (data.qi() * 5 >= maxQi) {
				runtime.foundationControlTicks++;
				if (runtime.foundationControlTicks >= 1_200) {
					record(player, "foundation_control");
					runtime.foundationControlTicks = 0;
				}
			} else {
				runtime.foundationControlTicks = 0;
			}
		} else {
			runtime.foundationControlTicks = 0;
		}
		// Heavier checks run once every 20 ticks of the player's tick counter.
		if (player.f_19797_ % 20 == 0) {
			DaoGuidanceObservations.tick(player);
			// The inventory scan for the pill happens only while it is someone's current
			// objective.
			if (isCurrentObjective(player, "find_enlightenment_pill")
					&& hasItem(player, ModItems.ENLIGHTENMENT_PILL.get())) {
				record(player, "find_enlightenment_pill");
			}
			CompoundTag state = read(player);
			boolean changed = initialize(state);
			changed |= migrateChapterZero(player, state);
			changed |= ensureCaveTarget(player, state);
			// notify is true here, unlike at login, so chapters becoming available during play
			// announce themselves if tracking is on.
			changed |= refreshAvailability(player, state, true);
			if (changed) {
				write(player, state);
				sync(player);
			}
			// Menus are sampled only at this rate, so a menu opened and closed between samples is
			// not seen.
			observeOpenMenu(player, runtime);
			if (isBreakthroughReady(data)) {
				record(player, "breakthrough_ready");
			}
			// Scans the 9x9x9 cube around the player only while reach_vein is current.
			if (isCurrentObjective(player, "reach_vein") && isNearSpiritVein(player)) {
				record(player, "reach_vein");
			}
		}
		// thought_restored is recorded only after guide_thought_spent has been observed at least
		// once.
		if (data.thoughts() > runtime.thoughts
				&& read(player).m_128469_("Observed").m_128451_("guide_thought_spent") > 0) {
			DaoGuidanceObservations.record(player, "thought_restored");
		}
		// The snapshot is refreshed last, so next tick's deltas are measured from this tick's
		// values.
		runtime.thoughts = data.thoughts();
		runtime.qi = data.qi();
		runtime.level = data.cultivationLevel();
		runtime.knownSpells = data.knownSpells().size();
		runtime.activeMethod = data.activeCultivationMethod();
		runtime.flying = flying;
		runtime.equipped = equipped;
	}

	/**
	 * Right-clicking a CultivationNpc discovers the npc_world chapter.
	 */
	@SubscribeEvent
	public static void onNpcInteraction(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof CultivationNpc) {
			discover(player, "npc_world");
		}
	}

	/**
	 * Two cases. When a player deals damage directly (both source entities are the player, so
	 * their projectiles do not count) with a heavy attack or a combat weapon, weapon_attack is
	 * recorded, and weapon_technique too for heavy attacks. When a player takes a projectile hit
	 * or blocks damage, recognize_attack is recorded.
	 */
	@SubscribeEvent
	public static void onDamageApplied(LivingDamageEvent.Post event) {
		if (event.getNewDamage() > 0 && event.getSource().m_7639_() instanceof ServerPlayer player
				&& event.getSource().m_7640_() == player) {
			boolean heavy = CombatStateManager.isHeavyAttack(event.getSource());
			if (heavy || CombatStateManager.isCombatWeapon(player.m_21205_())) {
				discover(player, "cultivator_combat");
				record(player, "weapon_attack");
			}
			if (heavy) {
				record(player, "weapon_technique");
			}
		}
		if (event.getEntity() instanceof ServerPlayer player
				&& (event.getSource().m_7640_() instanceof Projectile
				|| event.getBlockedDamage() > 0.0F)) {
			record(player, "recognize_attack");
		}
	}

	/**
	 * Acts only when the open menu's class name differs from the last one seen, so each new
	 * opening of a pouch or ding after another menu records again.
	 */
	private static void observeOpenMenu(ServerPlayer player, RuntimeState runtime) {
		String current = player.f_36096_.getClass().getName();
		if (current.equals(runtime.menuClass)) {
			return;
		}
		runtime.menuClass = current;
		if (player.f_36096_ instanceof QiPouchMenu) {
			discover(player, "storage_equipment");
			record(player, "open_pouch");
		} else if (player.f_36096_ instanceof DingMenu) {
			discover(player, "forging");
			record(player, "open_ding");
		}
	}

	/**
	 * Derives chapter availability from lasting facts: level, known spells, and mod items matched
	 * by registry path. Only qi_entry and first_spells also grant starter items; the others are
	 * only marked. Afterwards, if tracking is on but nothing is tracked, it tracks the first
	 * discovered, incomplete chapter in content order.
	 */
	private static boolean refreshAvailability(ServerPlayer player, CompoundTag state, boolean notify) {
		boolean changed = false;
		ModAttachments.CultivationData data = ModAttachments.getData(player);
		if (!CultivationLevels.isMortal(data.cultivationLevel())) {
			changed |= markAndGrant(player, state, "qi_entry", notify);
		}
		if (!data.knownSpells().isEmpty()) {
			changed |= markAndGrant(player, state, "first_spells", notify);
		}
		if (hasRelevantEquipment(player) || hasItemPath(player, "qi_pouch")) {
			changed |= markAvailable(player, state, "storage_equipment", notify);
		}
		// Substring match on this mod's item paths, so any path containing "ding" or "mold"
		// qualifies.
		if (hasItemContaining(player, "ding") || hasItemContaining(player, "mold")) {
			changed |= markAvailable(player, state, "forging", notify);
		}
		if (hasItemContaining(player, "yujian")) {
			changed |= markAvailable(player, state, "jade_slips", notify);
		}
		if (hasMagicRitualGuide(player) || hasItemPath(player, "magic_center_block")
				|| hasItemPath(player, "ritual_dagger")) {
			changed |= markAvailable(player, state, "formations", notify);
		}
		// Any inventory item recognised as a formation flag unlocks the flags chapter.
		if (inventoryStacks(player).stream().anyMatch(stack -> com.example.immortal_cultivation_mod.magicritual.item.ModItems.isFormationFlag(stack.m_41720_()))) {
			changed |= markAvailable(player, state, "flags", notify);
		}
		if (isBreakthroughReady(data)) {
			changed |= markAvailable(player, state, "breakthrough", notify);
		}
		if (atLeast(data.cultivationLevel(), "筑基")) {
			changed |= markAvailable(player, state, "foundation", notify);
		}
		if (atLeast(data.cultivationLevel(), "金丹")) {
			changed |= markAvailable(player, state, "flight", notify);
			changed |= markAvailable(player, state, "jindan", notify);
		}
		if (hasItemContaining(player, "coffin") || hasItemContaining(player, "corpse")
				|| hasItemContaining(player, "shihun")) {
			changed |= markAvailable(player, state, "corpse_path", notify);
		}
		if (state.m_128471_(TRACKING_ENABLED) && state.m_128461_(TRACKED).isBlank()) {
			for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
				if (state.m_128469_(DISCOVERED).m_128471_(chapter.id())
						&& !state.m_128469_(COMPLETED).m_128471_(chapter.id())) {
					state.m_128359_(TRACKED, chapter.id());
					changed = true;
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * Discovers the chapter and, only when it was newly discovered, grants its starter and sends
	 * the notice.
	 */
	private static boolean markAndGrant(ServerPlayer player, CompoundTag state, String chapterId, boolean notify) {
		boolean changed = markDiscovered(state, chapterId);
		if (changed) {
			grantChapterStarter(player, state, chapterId);
			sendUnlockNotice(player, state, chapterId, notify);
		}
		return changed;
	}

	/**
	 * Same as markAndGrant but without the starter item.
	 */
	private static boolean markAvailable(ServerPlayer player, CompoundTag state, String chapterId, boolean notify) {
		boolean changed = markDiscovered(state, chapterId);
		if (changed) {
			sendUnlockNotice(player, state, chapterId, notify);
		}
		return changed;
	}

	/**
	 * Sent only when the caller allows it and the player has tracking enabled.
	 */
	private static void sendUnlockNotice(ServerPlayer player, CompoundTag state, String chapterId, boolean notify) {
		if (notify && state.m_128471_(TRACKING_ENABLED)) {
			PacketDistributor.sendToPlayer(player,
					new DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload("unlock", chapterId, ""));
		}
	}

	/**
	 * Maps actions to the chapter they belong to. An action with no entry instead discovers every
	 * expansion chapter whose objectives list it; those get unlock notices but no starter grant.
	 * Notices here are always requested, so they depend only on the tracking flag.
	 */
	private static boolean discoverForAction(ServerPlayer player, CompoundTag state, String action) {
		String chapterId = switch (action) {
			case "find_enlightenment_pill" -> "enlightenment";
			case "enter_lianqi", "open_stats" -> "initial_path";
			case "meditate_qi", "activate_method" -> "qi_entry";
			case "learn_spell", "equip_spell", "cast_spell", "charged_spell" -> "first_spells";
			case "activate_sense", "detect_hidden_living" -> "spiritual_sense";
			case "weapon_attack", "weapon_technique", "manage_qi", "recognize_attack" -> "cultivator_combat";
			case "open_pouch", "pouch_place", "pouch_remove", "equip_item" -> "storage_equipment";
			case "detect_vein", "reach_vein" -> "spirit_vein";
			case "open_ding", "forge_material", "forge_mold", "forge_heat", "forge_melt", "forge_complete" -> "forging";
			case "read_recipe_slip" -> "jade_slips";
			case "place_center", "build_pattern", "activate_formation" -> "formations";
			case "open_flag_gui", "insert_flag" -> "flags";
			case "talk_npc", "trade_npc", "accept_quest" -> "npc_world";
			case "breakthrough_ready", "breakthrough_attempt", "breakthrough_success" -> "breakthrough";
			case "reach_zhuji", "external_qi", "foundation_control" -> "foundation";
			case "start_flight", "flight_tick", "recall_weapon" -> "flight";
			case "reach_jindan", "jindan_sense", "enter_inner_space" -> "jindan";
			case "discover_corpse_path" -> "corpse_path";
			default -> "";
		};
		if (chapterId.isBlank()) {
			boolean changed = false;
			for (DaoGuidanceContent.Chapter chapter : DaoGuidanceExpansion.chapters()) {
				if (chapter.objectives().stream().anyMatch(o -> o.action().equals(action))) {
					boolean added = markDiscovered(state, chapter.id());
					changed |= added;
					if (added) {
						sendUnlockNotice(player, state, chapter.id(), true);
					}
				}
			}
			return changed;
		}
		boolean changed = markDiscovered(state, chapterId);
		if (changed) {
			grantChapterStarter(player, state, chapterId);
			sendUnlockNotice(player, state, chapterId, true);
		}
		return changed;
	}

	/**
	 * Fixed chain of automatic successors through cultivator_combat. Other chapters, and ids
	 * missing from the content, yield null.
	 */
	private static DaoGuidanceContent.Chapter automaticNextChapter(String completedChapter) {
		String nextId = switch (completedChapter) {
			case "enlightenment" -> "initial_path";
			case "initial_path" -> "qi_entry";
			case "qi_entry" -> "first_spells";
			case "first_spells" -> "spiritual_sense";
			case "spiritual_sense" -> "cultivator_combat";
			default -> "";
		};
		return nextId.isBlank() ? null : DaoGuidanceContent.chapter(nextId);
	}

	/**
	 * Returns whether the state changed. An existing state gets the expansion migration and a
	 * TrackingEnabled default if that key is absent. A new state starts with enlightenment
	 * discovered and tracked, empty sub-compounds, and both migration markers already set, so new
	 * players never run them.
	 */
	private static boolean initialize(CompoundTag state) {
		if (state.m_128471_(INITIALIZED)) {
			boolean migrated = migrateExpansion(state);
			if (!state.m_128441_(TRACKING_ENABLED)) {
				state.m_128379_(TRACKING_ENABLED, true);
				return true;
			}
			return migrated;
		}
		state.m_128379_(INITIALIZED, true);
		CompoundTag discovered = new CompoundTag();
		discovered.m_128379_("enlightenment", true);
		state.m_128365_(DISCOVERED, discovered);
		state.m_128365_(COMPLETED, new CompoundTag());
		state.m_128365_(OBJECTIVE_INDEX, new CompoundTag());
		state.m_128365_(PROGRESS, new CompoundTag());
		state.m_128365_(REWARDS, new CompoundTag());
		state.m_128359_(TRACKED, "enlightenment");
		state.m_128379_(TRACKING_ENABLED, true);
		state.m_128379_(CHAPTER_ZERO_MIGRATED, true);
		state.m_128405_("ExpansionVersion", 1);
		return true;
	}

	/**
	 * Runs once for states below ExpansionVersion 1. For chapters not yet completed, it shifts
	 * storage_equipment indices of 1 or more by one, and forging indices of 3 or more by two
	 * (forging 3 becomes 5).
	 */
	private static boolean migrateExpansion(CompoundTag state) {
		if (state.m_128451_("ExpansionVersion") >= 1) {
			return false;
		}
		CompoundTag indices = state.m_128469_(OBJECTIVE_INDEX).m_6426_();
		if (!state.m_128469_(COMPLETED).m_128471_("storage_equipment") && indices.m_128451_("storage_equipment") >= 1) {
			indices.m_128405_("storage_equipment", indices.m_128451_("storage_equipment") + 1);
		}
		if (!state.m_128469_(COMPLETED).m_128471_("forging") && indices.m_128451_("forging") >= 3) {
			indices.m_128405_("forging", indices.m_128451_("forging") + 2);
		}
		state.m_128365_(OBJECTIVE_INDEX, indices);
		state.m_128405_("ExpansionVersion", 1);
		return true;
	}

	/**
	 * Only actions the expansion classes treat as reading are accepted, and only while they are a
	 * current objective.
	 */
	public static void acknowledge(ServerPlayer player, String action) {
		if (DaoGuidanceExpansion.isReading(action) && isCurrentObjective(player, action)) {
			record(player, action);
		}
	}

	/**
	 * Runs once for states saved without the marker. It makes sure enlightenment is discovered and
	 * completes it for players already past the opening: not mortal, initial_path completed, or
	 * holding the pill. Otherwise it re-tracks enlightenment if tracking is on.
	 */
	private static boolean migrateChapterZero(ServerPlayer player, CompoundTag state) {
		if (state.m_128471_(CHAPTER_ZERO_MIGRATED)) {
			return false;
		}
		CompoundTag discovered = state.m_128469_(DISCOVERED).m_6426_();
		CompoundTag completed = state.m_128469_(COMPLETED).m_6426_();
		discovered.m_128379_("enlightenment", true);
		ModAttachments.CultivationData data = ModAttachments.getData(player);
		boolean alreadyFoundPill = hasItem(player, ModItems.ENLIGHTENMENT_PILL.get());
		boolean alreadyPastOpening = !CultivationLevels.isMortal(data.cultivationLevel())
				|| completed.m_128471_("initial_path") || alreadyFoundPill;
		if (alreadyPastOpening) {
			completed.m_128379_("enlightenment", true);
		} else if (state.m_128471_(TRACKING_ENABLED)) {
			state.m_128359_(TRACKED, "enlightenment");
		}
		state.m_128365_(DISCOVERED, discovered);
		state.m_128365_(COMPLETED, completed);
		state.m_128379_(CHAPTER_ZERO_MIGRATED, true);
		return true;
	}

	/**
	 * Looks for a tutorial cave only while enlightenment is discovered and incomplete and no
	 * target is stored. It makes at most one structure search per 200 overworld ticks; each
	 * failure moves the search origin one step along the spiral. It returns true whenever search
	 * bookkeeping or the target changed.
	 */
	private static boolean ensureCaveTarget(ServerPlayer player, CompoundTag state) {
		if (!state.m_128469_(DISCOVERED).m_128471_("enlightenment")
				|| state.m_128469_(COMPLETED).m_128471_("enlightenment")
				|| !state.m_128461_(CAVE_TARGET_DIMENSION).isBlank()) {
			return false;
		}
		ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
		if (overworld == null) {
			return false;
		}
		long now = overworld.m_46467_();
		// The player's own position is used when in the overworld; otherwise a position taken from
		// the overworld itself.
		BlockPos currentOrigin = player.m_284548_() == overworld ? player.m_20183_() : overworld.m_220360_();
		boolean changed = false;
		// The first call fixes the spiral's anchor x/z and makes the search due at once.
		if (!state.m_128441_(CAVE_SEARCH_ATTEMPT)) {
			state.m_128405_(CAVE_SEARCH_ATTEMPT, 0);
			state.m_128405_(CAVE_SEARCH_ORIGIN_X, currentOrigin.m_123341_());
			state.m_128405_(CAVE_SEARCH_ORIGIN_Z, currentOrigin.m_123343_());
			state.m_128356_(CAVE_SEARCH_AFTER, now);
			changed = true;
		}
		long searchAfter = state.m_128454_(CAVE_SEARCH_AFTER);
		// A stored search time more than 200 ticks ahead is pulled back to now, so the search
		// cannot stay blocked: with now 100 and a stored 5000 it becomes 100.
		if (searchAfter - now > CAVE_SEARCH_RETRY_TICKS) {
			state.m_128356_(CAVE_SEARCH_AFTER, now);
			searchAfter = now;
			changed = true;
		}
		if (now < searchAfter) {
			return changed;
		}
		int attempt = Math.max(0, state.m_128451_(CAVE_SEARCH_ATTEMPT));
		// x and z come from the fixed anchor; y follows the current origin on each call.
		BlockPos anchor = new BlockPos(state.m_128451_(CAVE_SEARCH_ORIGIN_X), currentOrigin.m_123342_(),
				state.m_128451_(CAVE_SEARCH_ORIGIN_Z));
		BlockPos origin = caveSearchOrigin(anchor, attempt);
		// Searches for the nearest structure in the tutorial cave tag within 256 chunks of the
		// spiral origin.
		BlockPos target = overworld.m_215011_(TUTORIAL_CAVES, origin, CAVE_SEARCH_RADIUS_CHUNKS, false);
		state.m_128356_(CAVE_SEARCH_AFTER, now + CAVE_SEARCH_RETRY_TICKS);
		// The next attempt is scheduled before the result is known. The counter wraps to 0 instead
		// of overflowing.
		state.m_128405_(CAVE_SEARCH_ATTEMPT, attempt == Integer.MAX_VALUE ? 0 : attempt + 1);
		// A miss still returns true, because the attempt count and next search time changed.
		if (target == null) {
			return true;
		}
		// Storing a non-blank dimension ends all further searches for this player.
		state.m_128359_(CAVE_TARGET_DIMENSION, Level.f_46428_.m_135782_().toString());
		state.m_128405_(CAVE_TARGET_X, target.m_123341_());
		state.m_128405_(CAVE_TARGET_Z, target.m_123343_());
		return true;
	}

	// Each attempt moves one grid cell further along an outward square spiral around the anchor.
	private static BlockPos caveSearchOrigin(BlockPos anchor, int attempt) {
		if (attempt <= 0) {
			return anchor;
		}
		long ring = (long) Math.ceil((Math.sqrt(attempt + 1.0D) - 1.0D) / 2.0D);
		long side = ring * 2L;
		long diameter = side + 1L;
		long offset = diameter * diameter - 1L - attempt;
		long gridX;
		long gridZ;
		if (offset < side) {
			gridX = ring - offset;
			gridZ = -ring;
		} else if (offset < side * 2L) {
			gridX = -ring;
			gridZ = -ring + (offset - side);
		} else if (offset < side * 3L) {
			gridX = -ring + (offset - side * 2L);
			gridZ = ring;
		} else {
			gridX = ring;
			gridZ = ring - (offset - side * 3L);
		}
		// Grid cells are scaled by 8192 blocks, and toIntExact throws rather than wrap if the
		// product left int range.
		return anchor.m_7918_(Math.toIntExact(gridX * CAVE_SEARCH_STRIDE_BLOCKS), 0,
				Math.toIntExact(gridZ * CAVE_SEARCH_STRIDE_BLOCKS));
	}

	/**
	 * Returns true only when a known chapter goes from undiscovered to discovered.
	 */
	private static boolean markDiscovered(CompoundTag state, String chapterId) {
		if (DaoGuidanceContent.chapter(chapterId) == null) {
			return false;
		}
		CompoundTag discovered = state.m_128469_(DISCOVERED).m_6426_();
		if (discovered.m_128471_(chapterId)) {
			return false;
		}
		discovered.m_128379_(chapterId, true);
		state.m_128365_(DISCOVERED, discovered);
		return true;
	}

	/**
	 * Only qi_entry (the basic breathing method) and first_spells (the wind blade scroll) have
	 * starter items. Each is skipped if the player already has an active method or basic_breathing
	 * proficiency, or already knows wind_blade under its normalized id.
	 */
	private static void grantChapterStarter(ServerPlayer player, CompoundTag state, String chapterId) {
		if ("qi_entry".equals(chapterId)) {
			ModAttachments.CultivationData data = ModAttachments.getData(player);
			boolean alreadyHasMethod = CultivationMethods.get(data.activeCultivationMethod()) != null
					|| data.methodProficiencies().containsKey("basic_breathing");
			grantOnce(player, state, "basic_method", ModItems.BASIC_BREATHING_METHOD.get(), alreadyHasMethod);
		} else if ("first_spells".equals(chapterId)) {
			boolean knowsWindBlade = ModAttachments.getData(player).knownSpells().stream()
					.map(ModSpells::normalizeId)
					.anyMatch("wind_blade"::equals);
			grantOnce(player, state, "wind_blade_scroll", ModItems.WIND_BLADE_SCROLL.get(), knowsWindBlade);
		}
	}

	/**
	 * Gives each reward at most once. The flag is set even when nothing is handed out because the
	 * player already learned it or holds the item, so it is never given later. If inserting into
	 * the inventory fails, the fallback call hands the stack over instead.
	 */
	private static void grantOnce(ServerPlayer player, CompoundTag state, String rewardId, Item item,
			boolean alreadyLearned) {
		CompoundTag rewards = state.m_128469_(REWARDS).m_6426_();
		if (rewards.m_128471_(rewardId)) {
			return;
		}
		if (!alreadyLearned && !hasItem(player, item)) {
			ItemStack stack = new ItemStack(item);
			if (!player.m_150109_().m_36054_(stack)) {
				player.m_36176_(stack, false);
			}
		}
		rewards.m_128379_(rewardId, true);
		state.m_128365_(REWARDS, rewards);
	}

	/**
	 * Scans the same two inventory lists that inventoryStacks combines.
	 */
	private static boolean hasItem(ServerPlayer player, Item item) {
		return player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(item))
				|| player.m_150109_().f_35976_.stream().anyMatch(stack -> stack.m_150930_(item));
	}

	/**
	 * Exact match on an item path in this mod's namespace.
	 */
	private static boolean hasItemPath(ServerPlayer player, String path) {
		return inventoryStacks(player).stream().anyMatch(stack -> {
			ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
			return id != null && "immortal_cultivation_mod".equals(id.m_135827_()) && id.m_135815_().equals(path);
		});
	}

	/**
	 * Substring match on item paths in this mod's namespace only.
	 */
	private static boolean hasItemContaining(ServerPlayer player, String fragment) {
		return inventoryStacks(player).stream().anyMatch(stack -> {
			ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
			return id != null && "immortal_cultivation_mod".equals(id.m_135827_()) && id.m_135815_().contains(fragment);
		});
	}

	private static boolean hasMagicRitualGuide(ServerPlayer player) {
		return inventoryStacks(player).stream().anyMatch(DaoGuidanceSystem::isMagicRitualGuide);
	}

	/**
	 * A Patchouli guide item counts only if its tag names this mod's guide book under the
	 * "patchouli:book" key; items without a tag are rejected before the tag is read.
	 */
	private static boolean isMagicRitualGuide(ItemStack stack) {
		if (!PATCHOULI_GUIDE_ITEM_ID.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
			return false;
		}
		return stack.m_41782_() && MAGIC_RITUAL_GUIDE_ID.toString().equals(stack.m_41783_().m_128461_("patchouli:book"));
	}

	/**
	 * Non-empty stacks from both inventory lists as one list.
	 */
	private static List<ItemStack> inventoryStacks(ServerPlayer player) {
		return Stream.concat(player.m_150109_().f_35974_.stream(), player.m_150109_().f_35976_.stream())
				.filter(stack -> !stack.m_41619_())
				.toList();
	}

	/**
	 * Any of the four armor slots, or any stack in the listed Curios slots, counts. A player
	 * without a Curios inventory, or a slot id that does not exist, counts as no equipment.
	 */
	private static boolean hasRelevantEquipment(ServerPlayer player) {
		boolean vanillaArmor = !player.m_6844_(EquipmentSlot.HEAD).m_41619_()
				|| !player.m_6844_(EquipmentSlot.CHEST).m_41619_()
				|| !player.m_6844_(EquipmentSlot.LEGS).m_41619_()
				|| !player.m_6844_(EquipmentSlot.FEET).m_41619_();
		if (vanillaArmor) {
			return true;
		}
		return CuriosApi.getCuriosInventory(player).resolve()
				.map(handler -> EQUIPMENT_CURIO_SLOTS.stream().anyMatch(slotId ->
						handler.getStacksHandler(slotId).map(stacksHandler -> {
							IDynamicStackHandler stacks = stacksHandler.getStacks();
							for (int slot = 0; slot < stacks.getSlots(); slot++) {
								if (!stacks.getStackInSlot(slot).m_41619_()) {
									return true;
								}
							}
							return false;
						}).orElse(false)))
				.orElse(false);
	}

	/**
	 * Ready means a next stage exists, cultivation progress has reached the total the level needs,
	 * and qi is full. With max 300 plus a bonus of 20, qi must be at least 320.
	 */
	private static boolean isBreakthroughReady(ModAttachments.CultivationData data) {
		String next = CultivationLevels.getNextStage(data.cultivationLevel());
		if (next == null) {
			return false;
		}
		long required = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
		int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
		return data.cultivationProgress() >= required && data.qi() >= maxQi;
	}

	/**
	 * Actions whose completion can be read from the player's current state. Other actions advance
	 * only through recorded events or observation counters.
	 */
	private static boolean durableFactSatisfied(ServerPlayer player, ModAttachments.CultivationData data, String action) {
		return switch (action) {
			case "find_enlightenment_pill" -> hasItem(player, ModItems.ENLIGHTENMENT_PILL.get());
			case "enter_lianqi" -> !CultivationLevels.isMortal(data.cultivationLevel());
			case "activate_method" -> CultivationMethods.get(data.activeCultivationMethod()) != null;
			case "learn_spell" -> !data.knownSpells().isEmpty();
			case "equip_item" -> hasRelevantEquipment(player);
			case "breakthrough_ready" -> isBreakthroughReady(data);
			case "reach_zhuji" -> atLeast(data.cultivationLevel(), "筑基");
			case "reach_jindan" -> atLeast(data.cultivationLevel(), "金丹");
			default -> false;
		};
	}

	/**
	 * Checks all 729 positions of the cube reaching 4 blocks each way from the player.
	 */
	private static boolean isNearSpiritVein(ServerPlayer player) {
		BlockPos center = player.m_20183_();
		for (BlockPos position : BlockPos.m_121940_(center.m_7918_(-4, -4, -4), center.m_7918_(4, 4, 4))) {
			if (player.m_284548_().m_8055_(position).m_60713_(ModBlocks.SPIRIT_VEIN_CENTER.get())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stage index of the level named by the realm followed by "前期".
	 */
	private static int stage(String realm) {
		return CultivationLevels.getStageIndex(realm + "前期");
	}

	/**
	 * True when the level's stage index is at or above that realm's "前期" stage.
	 */
	private static boolean atLeast(String level, String realm) {
		return CultivationLevels.getStageIndex(level) >= stage(realm);
	}

	/**
	 * Returns a copy, or a new empty compound, so changes persist only through write.
	 */
	private static CompoundTag read(ServerPlayer player) {
		return player.getPersistentData().m_128441_(ROOT_TAG)
				? player.getPersistentData().m_128469_(ROOT_TAG).m_6426_()
				: new CompoundTag();
	}

	/**
	 * Stores a copy, so later edits to the caller's compound do not reach the saved data.
	 */
	private static void write(ServerPlayer player, CompoundTag state) {
		player.getPersistentData().m_128365_(ROOT_TAG, state.m_6426_());
	}

	/**
	 * Values from the previous tick that onPlayerTick compares against; they are updated at the
	 * end of each tick.
	 */
	private static final class RuntimeState {
		private int qi;
		private int thoughts;
		private String level;
		private int knownSpells;
		private String activeMethod;
		private boolean flying;
		/**
		 * Consecutive flying ticks; onPlayerTick resets it on landing.
		 */
		private int flightTicks;
		/**
		 * Consecutive qualifying combat ticks toward foundation_control.
		 */
		private int foundationControlTicks;
		/**
		 * Class name of the last menu seen by observeOpenMenu.
		 */
		private String menuClass;
		private boolean equipped;

		/**
		 * Fills the snapshot from current data, so the first comparison after capture reports no
		 * change. Both tick counters start at 0.
		 */
		private RuntimeState(ServerPlayer player) {
			ModAttachments.CultivationData data = ModAttachments.getData(player);
			this.qi = data.qi();
			this.thoughts = data.thoughts();
			this.level = data.cultivationLevel();
			this.knownSpells = data.knownSpells().size();
			this.activeMethod = data.activeCultivationMethod();
			this.flying = JindanCreativeFlight.isCultivationFlightActive(player) && !player.m_20096_();
			this.menuClass = player.f_36096_.getClass().getName();
			this.equipped = hasRelevantEquipment(player);
		}

		private static RuntimeState capture(ServerPlayer player) {
			return new RuntimeState(player);
		}
	}
}
