/*
 * Keeps a per-player companion beast bound to a seal item, storing all of its progress (bond id,
 * trust, freedom, seal level, health, energy, cooldowns and timers) in one compound tag inside the
 * player's persistent data. Players drive it through the /xuanjin subcommands, which all funnel
 * into execute. Execute first requires a living, non-spectator player who carries a matching seal
 * and has not freed the beast, then checks seal level, cooldown and a random refusal roll before
 * acting. Timed states such as manifestation, possession, recovery and vortex are stored as
 * absolute game times and are expired by the end-of-tick handler, which also regenerates energy.
 * Respawn copies the tag without its live body and timers, and logout recalls any body.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge registers the static handlers for commands, player ticks, cloning and logout on the event
 * bus.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinCompanion {
    /**
     * Key of the companion compound inside the player's persistent data; clone reads it directly
     * from the old player.
     */
    public static final String KEY = "ImmortalXuanjinPassenger";
    /**
     * Id of the armor and speed modifiers added while possessing, so they can be looked up and
     * removed by id and are not added twice.
     */
    private static final ResourceLocation POSSESSION = new ResourceLocation("immortal_cultivation_mod", "xuanjin_possession");
    /**
     * Every subcommand registered under /xuanjin; names not given a level in execute's switch need
     * seal 6.
     */
    public static final List<String> COMMANDS = List.of("status", "manifest", "recall", "eyes", "claw", "reach", "voice", "feed", "unlock", "devour", "tails", "vortex", "swallow", "return", "refine", "possess", "dash", "free", "free_confirm");

    private XuanjinCompanion() {
    }

    /**
     * Creates the companion tag on first use and returns the stored compound, so changes made to
     * the result are kept in the player's data.
     */
    public static CompoundTag state(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY)) {
            data.m_128365_(KEY, new CompoundTag());
        }
        return data.m_128469_(KEY);
    }

    /**
     * Starting state for a first bond: a new random Bond id, which invalidates seals stamped for
     * any earlier bond, plus trust 20, freedom 0, health 120 and energy 100. Seal is absent and so
     * reads as 0.
     */
    public static CompoundTag fresh() {
        CompoundTag state = new CompoundTag();
        state.m_128362_("Bond", UUID.randomUUID());
        state.m_128405_("Trust", 20);
        state.m_128405_("Freedom", 0);
        state.m_128350_("Health", 120);
        state.m_128405_("Energy", 100);
        return state;
    }

    /**
     * Possession lasts while the stored end time is still ahead of the level's game time; a freed
     * companion never counts as possessing, even if that time remains.
     */
    public static boolean possessing(Player player) {
        return state(player).m_128454_("PossessUntil") > player.m_9236_().m_46467_() && !state(player).m_128471_("Freed");
    }

    /**
     * A seal is this player's token only if its owner id equals the player's UUID and its bond id
     * equals the Bond in the current state; a seal from an earlier bond or from another player
     * fails.
     */
    public static boolean isToken(ItemStack stack, Player player) {
        if (!stack.m_150930_(ModItems.XUANJIN_SEAL.get())) {
            return false;
        }
        // Reads a copy of the item's custom data; with no component an empty tag is used, so the
        // UUID checks below fail.
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag state = state(player);
        return tag.m_128403_("XuanjinOwner") && tag.m_128342_("XuanjinOwner").equals(player.m_20148_()) && tag.m_128403_("XuanjinBond") && state.m_128403_("Bond") && tag.m_128342_("XuanjinBond").equals(state.m_128342_("Bond"));
    }

    /**
     * Scans the main inventory list and the offhand list; armor slots are not searched.
     */
    public static boolean carrying(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) if (isToken(stack, player)) return true;
        for (ItemStack stack : player.m_150109_().f_35976_) if (isToken(stack, player)) return true;
        return false;
    }

    /**
     * Called with a seal the player uses; returns true when the seal is, or has just become, this
     * player's token. Stamped seals are only validated, while blank seals become a token either
     * for a first bond or as a replacement for a lost one.
     */
    public static boolean bind(ServerPlayer player, ItemStack stack) {
        CompoundTag token = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A seal owned by another player or an older bond is refused; if the companion was freed,
        // the seal is consumed and swapped for another item.
        if (token.m_128403_("XuanjinOwner")) {
            if (!isToken(stack, player)) { tell(player, "foreign"); return false; }
            if (state(player).m_128471_("Freed")) { inert(player, stack); tell(player, "gone"); return false; }
            return true;
        }
        // A stored Bond means the player bonded before, so this blank seal replaces the token and
        // the existing state is kept.
        boolean rebinding = state(player).m_128403_("Bond");
        // Replacement is refused while a valid token is carried, after freeing, during possession,
        // or while a manifestation timer is running.
        if (rebinding && (carrying(player) || state(player).m_128471_("Freed") || possessing(player) || state(player).m_128454_("ManifestUntil") > player.m_9236_().m_46467_())) { tell(player, "already_bound"); return false; }
        // A first bond needs a cultivation stage index of 3 or higher.
        if (!rebinding && CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel()) < 3) { tell(player, "first_realm"); return false; }
        // Overwrites any previous tag with fresh state so that the new Bond id is the one stamped
        // into the seal below.
        if (!rebinding) player.getPersistentData().m_128365_(KEY, fresh());
        // Stamps the owner and bond ids, then writes the tag back as the item's custom data, since
        // the tag read above was a copy.
        token.m_128362_("XuanjinOwner", player.m_20148_());
        token.m_128362_("XuanjinBond", state(player).m_128342_("Bond"));
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(token));
        // A replacement reports rebound, while a first bond shows the opening lore entry lore.0.
        tell(player, rebinding ? "rebound" : "lore.0");
        return true;
    }

    /**
     * Removes one seal from the stack and gives one replacement item, dropping it at the player
     * when the inventory cannot take it.
     */
    private static void inert(ServerPlayer player, ItemStack stack) {
        stack.m_41774_(1);
        ItemStack lantern = new ItemStack(Items.f_42778_);
        if (!player.m_150109_().m_36054_(lantern)) player.m_36176_(lantern, false);
    }
    /**
     * Sends the translated text under the xuanjin. prefix to the companion interface, and shows it
     * above the hotbar when the interface does not take it.
     */
    public static void tell(ServerPlayer player, String key, Object... args) { Component text = Component.m_237110_("xuanjin." + key, args); if (!XuanjinInterface.feedback(player, text)) player.m_5661_(text, true); }
    public static void menu(ServerPlayer player) { XuanjinInterface.open(player); }

    /**
     * Registers /xuanjin, which on its own runs status, plus one literal child per COMMANDS entry;
     * each lambda captures its own command string. The source must be a player, so other sources
     * fail before execute runs.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("xuanjin").executes(ctx -> execute(ctx.getSource().m_81375_(), "status"));
        for (String command : COMMANDS) root.then(Commands.m_82127_(command).executes(ctx -> execute(ctx.getSource().m_81375_(), command)));
        event.getDispatcher().register(root);
    }

    /**
     * Looks up the stored Body UUID in every server level and returns the entity only while it is
     * a companion that is not free. Returns null when no id is stored, the entity is not loaded,
     * or it has been freed.
     */
    public static XuanjinZhengEntity body(ServerPlayer player) { CompoundTag state = state(player); if (!state.m_128403_("Body")) return null; for (ServerLevel level : player.f_8924_.m_129785_()) { Entity body = level.m_8791_(state.m_128342_("Body")); if (body instanceof XuanjinZhengEntity beast && !beast.isFree()) return beast; } return null; }

    /**
     * The entity that carries out combat skills: the player during possession, otherwise the
     * manifested body, which may be null.
     */
    public static LivingEntity actor(ServerPlayer player) {
        return possessing(player) ? player : body(player);
    }
    /**
     * Each skill's cooldown is stored as the absolute game time when it becomes usable again; a
     * missing entry reads as 0 and so is ready.
     */
    public static boolean ready(CompoundTag state, String skill, long now) { return state.m_128454_("Cooldown." + skill) <= now; }
    public static void cooldown(CompoundTag state, String skill, long now) { state.m_128356_("Cooldown." + skill, now + XuanjinRules.cooldownTicks(skill)); }
    /**
     * Deducts energy only when enough is available; on failure the stored value is left unchanged.
     */
    public static boolean spend(CompoundTag state, int amount) { if (state.m_128451_("Energy") < amount) return false; state.m_128405_("Energy", state.m_128451_("Energy") - amount); return true; }
    /**
     * Adds or removes energy and clamps the result between 0 and the current seal stage's energy
     * cap.
     */
    public static void energy(CompoundTag state, int amount) { state.m_128405_("Energy", GameApi.clamp(state.m_128451_("Energy") + amount, 0, XuanjinRules.stage(state.m_128451_("Seal")).energy())); }
    /**
     * Raises freedom, capped at 100; freedom feeds the refusal chance in obeys and gates the
     * agenda and advice messages.
     */
    public static void release(CompoundTag state, int amount) { state.m_128405_("Freedom", Math.min(100, state.m_128451_("Freedom") + amount)); }

    /**
     * Returns 1 on success and 0 on failure as the command result. The guard needs a living
     * non-spectator who carries a token and has not freed the companion.
     */
    public static int execute(ServerPlayer player, String command) { if (!player.m_6084_() || player.m_5833_() || !carrying(player) || state(player).m_128471_("Freed")) { tell(player, "need_lantern"); return 0; } CompoundTag state = state(player); long now = player.m_9236_().m_46467_(); int seal = state.m_128451_("Seal");
        // status, recall, feed and unlock skip the seal, cooldown and obedience checks that
        // follow.
        if (command.equals("status")) { menu(player); return 1; }
        if (command.equals("recall")) { recall(player); return 1; }
        if (command.equals("feed")) return feed(player);
        if (command.equals("unlock")) return unlock(player);
        // Freeing needs seal 6 and opens a 200-tick (10-second) window in which free_confirm must
        // follow.
        if (command.equals("free")) { if (seal < 6) { tell(player, "locked"); return 0; } state.m_128356_("FreeConfirmUntil", now + 200); menu(player); tell(player, "free_warning"); return 1; }
        // Confirmation fails after the window, while recovering or at zero health, or while a body
        // is recorded and manifested but is not found loaded. Otherwise it uses the existing body
        // or spawns a non-temporary one, ends possession, gives the beast a copy of the state,
        // marks the companion freed, and replaces every token in the main inventory and offhand
        // with a plain item.
        if (command.equals("free_confirm")) { if (seal < 6 || state.m_128454_("FreeConfirmUntil") <= now) { tell(player, "confirm_expired"); return 0; } if (state.m_128454_("RecoverUntil") > now || state.m_128457_("Health") <= 0) { tell(player, "recovering"); return 0; } if (state.m_128403_("Body") && body(player) == null && state.m_128454_("ManifestUntil") > now) { tell(player, "active"); return 0; } XuanjinZhengEntity beast = body(player); if (beast == null) { beast = spawn(player, false); if (beast == null) return 0; } endPossession(player); beast.free(state.m_6426_()); state.m_128379_("Freed", true); state.m_128473_("Body"); state.m_128473_("FreeConfirmUntil"); for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) if (isToken(player.m_150109_().f_35974_.get(i), player)) player.m_150109_().f_35974_.set(i, new ItemStack(Items.f_42778_)); for (int i = 0; i < player.m_150109_().f_35976_.size(); i++) if (isToken(player.m_150109_().f_35976_.get(i), player)) player.m_150109_().f_35976_.set(i, new ItemStack(Items.f_42778_)); tell(player, "freed"); return 1; }
        // Manifest is refused while on cooldown, possessing or already manifested, and while
        // recovering or at zero health, before obedience is rolled. A successful temporary
        // manifestation raises freedom by 8 at seal 6 and by 2 below it.
        if (command.equals("manifest")) { if (!ready(state, command, now) || possessing(player) || state.m_128454_("ManifestUntil") > now) { tell(player, "active"); return 0; } if (state.m_128454_("RecoverUntil") > now || state.m_128457_("Health") <= 0) { tell(player, "recovering"); return 0; } if (!obeys(player)) return 0; XuanjinZhengEntity beast = spawn(player, true); if (beast == null) return 0; release(state, seal == 6 ? 8 : 2); cooldown(state, command, now); return 1; }
        // Possession needs seal 6 and 1000 energy, lasts 6000 ticks (five minutes) and records the
        // dimension, so tick ends it if the player leaves that dimension. Freedom rises by 10.
        if (command.equals("possess")) { if (seal < 6) { tell(player, "locked"); return 0; } if (possessing(player) || state.m_128454_("ManifestUntil") > now || !ready(state, command, now) || state.m_128454_("RecoverUntil") > now) { tell(player, "active"); return 0; } if (!obeys(player)) return 0; if (!spend(state, 1000)) { tell(player, "energy_low"); return 0; } state.m_128356_("PossessUntil", now + 6000); cooldown(state, command, now); release(state, 10); state.m_128359_("PossessDimension", player.m_9236_().m_46472_().m_135782_().toString()); applyPossession(player); tell(player, "possessed"); return 1; }
        // Minimum seal for each remaining skill: eyes 1, claw and reach 2, voice 4, devour 5;
        // tails, vortex, swallow, return, refine and dash fall to 6.
        int need = switch (command) { case "eyes" -> 1; case "claw", "reach" -> 2; case "voice" -> 4; case "devour" -> 5; default -> 6; };
        if (seal < need) { tell(player, "locked"); return 0; }
        // The remaining cooldown is shown in whole seconds, rounded up: 21 ticks left gives (21 +
        // 19) / 20 = 2, and less than one second shows 1.
        if (!ready(state, command, now)) { tell(player, "cooldown", Math.max(1L, (state.m_128454_("Cooldown." + command) - now + 19) / 20)); return 0; }
        // Obedience is rolled only after the seal and cooldown checks pass, so commands that would
        // fail anyway never start a refusal lockout.
        if (!obeys(player)) return 0;
        // Sight needs no manifested body; it scans around the player.
        if (command.equals("eyes")) { eyes(player); XuanjinVisuals.emit(player, XuanjinPayloads.EffectKind.SIGHT, 24); cooldown(state, command, now); release(state, 1); return 1; }
        // Reach uses the main-hand item on the block hit within 6 blocks along the player's view.
        // It succeeds only if the player may interact there and the use consumes the action;
        // otherwise no cooldown is set and reach_failed is shown.
        if (command.equals("reach")) { if (player.m_19907_(6, 0, false) instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK && player.m_9236_().m_7966_(player, hit.m_82425_())) { InteractionResult result = player.f_8941_.m_7179_(player, player.m_284548_(), player.m_21205_(), InteractionHand.MAIN_HAND, hit); if (result.m_19077_()) { XuanjinVisuals.emit(player, XuanjinPayloads.EffectKind.DASH, hit.m_82450_(), 12); cooldown(state, command, now); release(state, 1); return 1; } } tell(player, "reach_failed"); return 0; }
        // Without possession or a body, claw and voice are done by the player directly; every
        // other combat skill needs a manifested body.
        LivingEntity actor = actor(player); if (actor == null && (command.equals("claw") || command.equals("voice"))) actor = player; if (actor == null) { tell(player, "manifest_first"); return 0; }
        // Freedom rises by 1 only when the combat handler reports success; no cooldown is set here
        // for these skills.
        boolean done = XuanjinCombat.command(actor, state, command, player); if (done) release(state, 1); else tell(player, "unavailable"); return done ? 1 : 0; }

    /**
     * Refuses during a stored refusal lockout, or when a random float in [0, 1) falls below the
     * refusal chance derived from trust and freedom. A new refusal starts a 100-tick (5-second)
     * lockout, and no energy or cooldown is spent.
     */
    private static boolean obeys(ServerPlayer player) {
        CompoundTag state = state(player); long now = player.m_9236_().m_46467_();
        if (state.m_128454_("RefusedUntil") > now) { tell(player, "refusal"); return false; }
        if (player.m_217043_().m_188501_() < XuanjinRules.refusal(state.m_128451_("Trust"), state.m_128451_("Freedom"))) { state.m_128356_("RefusedUntil", now + 100); tell(player, "refusal"); return false; }
        return true;
    }

    /**
     * Raises the seal by one, up to 6. The companion must be fully recalled, and the player's
     * cultivation stage must reach the next seal's required realm. Trust is checked before energy,
     * so energy is not deducted when trust is too low. Success sets health to the new stage's
     * maximum, adds 12 freedom and shows that seal's lore entry.
     */
    private static int unlock(ServerPlayer player) { CompoundTag state = state(player); int next = state.m_128451_("Seal") + 1; if (next > 6) { tell(player, "all_seals"); return 0; } if (body(player) != null || possessing(player) || state.m_128454_("ManifestUntil") > player.m_9236_().m_46467_()) { tell(player, "recall_first"); return 0; } if (CultivationLevels.getStageIndex(ModAttachments.getData(player).cultivationLevel()) < XuanjinRules.stage(next).realmStage()) { tell(player, "realm_required", Component.m_237115_("xuanjin.realm." + next)); return 0; } int trust = XuanjinRules.unlockTrust(next); int energy = XuanjinRules.unlockEnergy(next); if (state.m_128451_("Trust") < trust || !spend(state, energy)) { tell(player, "unlock_cost", trust, energy); return 0; } state.m_128405_("Seal", next); state.m_128350_("Health", XuanjinRules.stage(next).health()); release(state, 12); tell(player, "lore." + next); menu(player); return 1; }

    /**
     * Converts player qi into companion energy at two energy per qi, adds 5 trust up to 100, and
     * heals the companion unless it is recovering.
     */
    private static int feed(ServerPlayer player) {
        CompoundTag state = state(player); long now = player.m_9236_().m_46467_();
        if (!ready(state, "feed", now)) { tell(player, "cooldown", (state.m_128454_("Cooldown.feed") - now + 19) / 20); return 0; }
        // The qi cost is a tenth of the stage's energy cap with a floor of 20: a cap of 100 gives
        // 10, which is raised to 20 and restores 40 energy.
        ModAttachments.CultivationData data = ModAttachments.getData(player); int qi = Math.max(20, XuanjinRules.stage(state.m_128451_("Seal")).energy() / 10);
        if (data.qi() < qi) { tell(player, "feed_qi", qi); return 0; }
        // Syncs the reduced qi to the client right after storing it.
        ModAttachments.setData(player, data.withQi(data.qi() - qi)); ServerEvents.syncPlayerData(player); energy(state, qi * 2); state.m_128405_("Trust", Math.min(100, state.m_128451_("Trust") + 5));
        // Heals 20% of the stage's maximum health; a live body is healed directly, otherwise
        // stored health is raised up to that maximum.
        if (state.m_128454_("RecoverUntil") <= now) { float heal = XuanjinRules.stage(state.m_128451_("Seal")).health() * 0.2F; XuanjinZhengEntity beast = body(player); if (beast != null) beast.m_5634_(heal); else state.m_128350_("Health", Math.min(XuanjinRules.stage(state.m_128451_("Seal")).health(), state.m_128457_("Health") + heal)); }
        cooldown(state, "feed", now); tell(player, "fed"); return 1; }

    // Tries eight directions around the player, each at up to four heights, for a free spot.
    private static XuanjinZhengEntity spawn(ServerPlayer player, boolean temporary) { CompoundTag state = state(player); XuanjinZhengEntity beast = ModEntities.XUANJIN_ZHENG.get().m_20615_(player.m_284548_()); if (beast == null) return null; beast.bind(player, state.m_128451_("Seal")); Vec3 facing = player.m_20154_().m_82542_(1, 0, 1).m_82541_(); boolean placed = false; for (int turn = 0; turn < 8 && !placed; turn++) { Vec3 side = facing.m_82524_((float)(turn * Math.PI / 4)).m_82490_(3 + beast.m_20205_()); for (int dy = 0; dy <= 3 && !placed; dy++) { beast.m_7678_(player.m_20185_() + side.f_82479_, player.m_20186_() + dy, player.m_20189_() + side.f_82481_, player.m_146908_(), 0); if (player.m_9236_().m_45786_(beast) && player.m_9236_().m_6857_().m_61935_(beast.m_20191_())) placed = true; } }
        // Reports lack of space when none of the 32 tried positions is free of collisions and
        // inside the world border.
        if (!placed) { tell(player, "space"); return null; }
        // Once the entity is added, its health is set from stored health with a floor of 1, and
        // its UUID is stored as Body. A temporary manifestation expires after 300 ticks (15
        // seconds); otherwise the timer is set just one tick ahead.
        if (!player.m_284548_().m_7967_(beast)) return null; XuanjinVisuals.emit(beast, XuanjinPayloads.EffectKind.MANIFEST, 30); beast.m_21153_(Math.max(1, state.m_128457_("Health"))); state.m_128362_("Body", beast.m_20148_()); state.m_128356_("ManifestUntil", player.m_9236_().m_46467_() + (temporary ? 300 : 1)); tell(player, "manifested"); return beast; }

    /**
     * Saves the body's current health into the state before discarding it, so the next
     * manifestation resumes at that health; the body id and timer are then cleared and possession
     * ends. Freedom drops by 1, not below 0, only if something was actually active.
     */
    public static void recall(ServerPlayer player) { CompoundTag state = state(player); XuanjinZhengEntity beast = body(player); boolean was = beast != null || possessing(player) || state.m_128454_("ManifestUntil") > player.m_9236_().m_46467_(); if (beast != null) { state.m_128350_("Health", beast.m_21223_()); beast.m_146870_(); } state.m_128473_("Body"); state.m_128356_("ManifestUntil", 0); endPossession(player);
        if (was) state.m_128405_("Freedom", Math.max(0, state.m_128451_("Freedom") - 1)); tell(player, "recalled"); }

    /**
     * Zeroes the possession end time, removes the possession modifiers from armor and movement
     * speed, and clears combat bonuses; tick calls this on every tick when the player is not
     * possessing.
     */
    public static void endPossession(ServerPlayer player) {
        state(player).m_128356_("PossessUntil", 0);
        for (Attribute attribute : List.of(Attributes.f_22284_, Attributes.f_22279_)) { AttributeInstance instance = player.m_21051_(attribute); if (instance != null) AttributeBridge.removeModifier(instance, POSSESSION); }
        XuanjinCombat.clearFullBonuses(player);
    }

    /**
     * Adds +350 armor and scales movement speed by 1.5 (a 0.5 total multiplier), each only when
     * the modifier is not already present; tick calls this on every possessed tick, which restores
     * modifiers that were lost.
     */
    private static void applyPossession(ServerPlayer player) {
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (armor != null && !AttributeBridge.hasModifier(armor, POSSESSION)) armor.m_22118_(AttributeBridge.modifier(POSSESSION, 350, AttributeModifier.Operation.ADDITION));
        if (speed != null && !AttributeBridge.hasModifier(speed, POSSESSION)) speed.m_22118_(AttributeBridge.modifier(POSSESSION, 0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Applies a 200-tick effect to enemies; the box query is trimmed to a 24-block sphere by
     * comparing squared distance with 576 (24 squared). Only the first three get a detail message
     * with name, health, armor and a count of non-beneficial effects.
     */
    public static void eyes(ServerPlayer player) { int visible = 0; for (LivingEntity foe : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(24), candidate -> XuanjinCombat.enemy(player, candidate))) { if (player.m_20280_(foe) > 576) continue; foe.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200)); if (++visible <= 3) tell(player, "weakness", foe.m_5446_(), (int) foe.m_21223_(), (int) foe.m_21133_(Attributes.f_22284_), foe.m_21220_().stream().filter(effect -> !effect.m_19544_().m_19486_()).count()); }
        // Scans loaded blocks in a 17 by 9 by 17 cube for loot containers, ritual centers, or
        // blocks whose id path contains one of the listed words. Every hit gets particles sent
        // only to this player, but only the first eight coordinates are reported. Freedom of 40 or
        // more adds an agenda message.
        BlockPos origin = player.m_20183_(); int spaces = 0; for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-8, -4, -8), origin.m_7918_(8, 4, 8))) { if (!player.m_9236_().m_46805_(pos)) continue; BlockState state = player.m_9236_().m_8055_(pos); String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_(); boolean poi = player.m_9236_().m_7702_(pos) instanceof RandomizableContainerBlockEntity || player.m_9236_().m_7702_(pos) instanceof MagicCenterBlockEntity || id.contains("formation") || id.contains("restriction") || id.contains("trap") || id.contains("curse") || id.contains("tripwire") || id.contains("spawner"); if (poi) { if (spaces++ < 8) tell(player, "trace", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); player.m_284548_().m_8624_(player, ParticleTypes.f_123746_, true, pos.m_123341_() + .5, pos.m_123342_() + 1, pos.m_123343_() + .5, 3, .1, .1, .1, 0); } } tell(player, "sight", visible, spaces); if (state(player).m_128451_("Freedom") >= 40) tell(player, "agenda"); }

    /**
     * Runs at the end of each server player tick, only for bonded players whose companion is not
     * freed.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !state(player).m_128403_("Bond")) return;
        CompoundTag state = state(player); long now = player.m_9236_().m_46467_(); if (state.m_128471_("Freed")) return;
        // Possession continues only while the player is alive, carries a token and stays in the
        // recorded dimension; anything else ends it.
        if (possessing(player)) { if (player.m_6084_() && carrying(player) && player.m_9236_().m_46472_().m_135782_().toString().equals(state.m_128461_("PossessDimension"))) { applyPossession(player); XuanjinCombat.tick(player, state); if (now % 4 == 0) player.m_284548_().m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 3, .4, .6, .4, 0); } else endPossession(player); } else endPossession(player);
        // The rest runs once every 20 game ticks. Vortex, manifestation and recovery end times are
        // 0 when inactive, which the greater-than-zero checks skip.
        if (now % 20 != 0) return; regenerate(player); if (state.m_128454_("VortexUntil") > 0 && state.m_128454_("VortexUntil") <= now) XuanjinCombat.finishVortex(state);
        // Recalls the body when its timer ends, when the player is dead, or when no token is
        // carried.
        if (state.m_128454_("ManifestUntil") > 0 && (state.m_128454_("ManifestUntil") <= now || !player.m_6084_() || !carrying(player))) recall(player);
        // When recovery ends, the timer is removed and health restarts at 25% of the stage
        // maximum.
        if (state.m_128454_("RecoverUntil") > 0 && state.m_128454_("RecoverUntil") <= now) { state.m_128473_("RecoverUntil"); state.m_128350_("Health", XuanjinRules.stage(state.m_128451_("Seal")).health() * 0.25F); }
        // Advice comes due every 2400 ticks (two minutes) while a token is carried, but is shown
        // only at freedom 35 or more; trust of 60 or more picks advice over agenda.
        if (carrying(player) && now >= state.m_128454_("AdviceAt")) { state.m_128356_("AdviceAt", now + 2400); if (state.m_128451_("Freedom") >= 35) tell(player, state.m_128451_("Trust") >= 60 ? "advice" : "agenda"); }
    }

    /**
     * Adds the seal stage's regeneration amount to energy, clamped to the cap, while the player is
     * alive, not spectating, unfreed and carrying a token.
     */
    public static void regenerate(ServerPlayer player) {
        CompoundTag state = state(player); long now = player.m_9236_().m_46467_();
        if (player.m_6084_() && !player.m_5833_() && !state.m_128471_("Freed") && carrying(player)) {
            // At most once per second of game time
            if (state.m_128441_("RegenAt") && now - state.m_128454_("RegenAt") < 20 && now >= state.m_128454_("RegenAt")) return;
            // The guard above also lets through a time earlier than the stored one, so
            // regeneration resumes if game time has gone backwards.
            state.m_128356_("RegenAt", now);
            energy(state, XuanjinRules.regeneration(state.m_128451_("Seal")));
        }
    }

    /**
     * When the player entity is replaced, the companion tag is copied to the new player with the
     * body id removed and manifestation and possession ended.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getOriginal().getPersistentData().m_128441_(KEY)) { CompoundTag kept = event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_(); kept.m_128473_("Body"); kept.m_128356_("ManifestUntil", 0); kept.m_128356_("PossessUntil", 0); event.getEntity().getPersistentData().m_128365_(KEY, kept); } }
    /**
     * Recalls any body when a bonded, unfreed player leaves, saving its health and removing it
     * from the world.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player && state(player).m_128403_("Bond") && !state(player).m_128471_("Freed")) recall(player); }
}
