/*
 * Tracks and grants a player's cultivator identity, and runs several item effects. The identity is
 * a string in the player's persistent data that defaults to wandering_cultivator. Swing tracking
 * each tick, a skill check once per second, NPC kills and forging all count progress there, and
 * each can switch the identity once its threshold is met. Every one of these paths first requires
 * the wandering identity, so only the first identity earned sticks. Other static helpers handle
 * the protective pendant's death save, poisoning held food, timed qi recovery from pills, and
 * stone repair or sharpening, whose charge state lives in each weapon's custom data. The nested
 * item classes route their use actions into this shared player and stack data.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class IdentityItems {
    /**
     * Keys for the pill recovery timer and its per-second rate in player persistent data; both are
     * removed together when cleanup runs.
     */
    private static final String RECOVERY_TICKS = "immortal_cultivation_mod.qi_recovery_ticks";
    private static final String RECOVERY_RATE = "immortal_cultivation_mod.qi_recovery_rate";
    /**
     * Keys in a weapon's custom data for a sharpening buff: the bonus percent, the remaining
     * charged hits, and the game time when the last charge was spent.
     */
    private static final String BUFF_PERCENT = "immortal_cultivation_mod.sharpen_percent";
    private static final String BUFF_HITS = "immortal_cultivation_mod.sharpen_hits";
    private static final String BUFF_LAST_HIT = "immortal_cultivation_mod.sharpen_last_hit";
    /**
     * Public keys: the identity string in player persistent data, and the method-proficiency name
     * that forging adds to.
     */
    public static final String PLAYER_IDENTITY = "ImmortalCultivationPlayerIdentity";
    public static final String FORGING_PROFICIENCY = "craft_forging";
    /**
     * Progress counters in player persistent data. The four counted ones are carried over by
     * copyPlayerIdentity, while the swing-state pair is not.
     */
    private static final String SWORD_SWINGS = "ImmortalCultivationSwordSwings";
    private static final String SABER_SWINGS = "ImmortalCultivationSaberSwings";
    private static final String MELEE_SWINGS = "ImmortalCultivationMeleeSwings";
    private static final String NPC_KILLS = "ImmortalCultivationNpcKills";
    private static final String WAS_SWINGING = "ImmortalCultivationWasSwinging";
    private static final String LAST_SWING_TIME = "ImmortalCultivationLastSwingTime";
    /**
     * Each threshold is compared with >=, so the 1000th counted swing, the 50th kill or a
     * proficiency of 10 is enough.
     */
    private static final int WEAPON_SWINGS_REQUIRED = 1000;
    private static final int NPC_KILLS_REQUIRED = 50;
    private static final int CRAFT_PROFICIENCY_REQUIRED = 10;
    private static final String POISONED_FOOD = "immortal_cultivation_mod.lethal_poison";

    private IdentityItems() {
    }

    /**
     * Carries the identity and the four progress counters over to a replacement player object. A
     * key absent on the original is left untouched on the copy rather than zeroed.
     */
    public static void copyPlayerIdentity(Player original, Player copy) {
        if (original.getPersistentData().m_128441_(PLAYER_IDENTITY)) {
            copy.getPersistentData().m_128359_(
                    PLAYER_IDENTITY,
                    original.getPersistentData().m_128461_(PLAYER_IDENTITY)
            );
        }
        copyIntProgress(original, copy, SWORD_SWINGS);
        copyIntProgress(original, copy, SABER_SWINGS);
        copyIntProgress(original, copy, MELEE_SWINGS);
        copyIntProgress(original, copy, NPC_KILLS);
    }

    /**
     * Reads, normalizes and writes the identity back, so even a missing key ends up stored; a
     * blank result becomes wandering_cultivator. Every wandering check in this class goes through
     * here.
     */
    public static String ensurePlayerIdentity(Player player) {
        CompoundTag tag = player.getPersistentData();
        String identity = NpcProfile.normalizeIdentity(tag.m_128461_(PLAYER_IDENTITY));
        if (identity.isBlank()) {
            identity = "wandering_cultivator";
        }
        tag.m_128359_(PLAYER_IDENTITY, identity);
        return identity;
    }

    /**
     * The swing check runs every call. The skill check runs only when no swing changed the
     * identity and the tick count is a multiple of 20. One sync covers either change.
     */
    public static void tickIdentityProgress(ServerPlayer player) {
        boolean identityChanged = trackWeaponSwing(player);
        if (!identityChanged && player.f_19797_ % 20 == 0) {
            identityChanged = tryEarnSkillIdentity(player);
        }
        if (identityChanged) {
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * Kills are counted only while the identity is still wandering, so kills made after another
     * identity is earned are never stored.
     */
    public static void recordNpcKill(ServerPlayer player) {
        if (!isWanderingCultivator(player)) {
            return;
        }
        int kills = increment(player.getPersistentData(), NPC_KILLS);
        if (kills >= NPC_KILLS_REQUIRED && setEarnedIdentity(player, "demonic_cultivator")) {
            ServerEvents.syncPlayerData(player);
        }
    }

    /**
     * Proficiency grows by the accessory multiplier whatever the identity is; the skill check then
     * applies its own wandering test, and the sync is sent every time.
     */
    public static void recordSuccessfulForging(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player)
                .withAddedMethodProficiency(FORGING_PROFICIENCY, CultivationAccessoryItem.proficiencyMultiplier(player));
        ModAttachments.setData(player, data);
        tryEarnSkillIdentity(player);
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Returns true only when this call switched the identity. The swing state is saved before any
     * early return, so the next tick compares against this one.
     */
    private static boolean trackWeaponSwing(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        boolean swinging = player.f_20911_;
        int swingTime = player.f_20913_;
        // A new swing starts when swinging begins or the swing timer has restarted
        boolean startedSwing = swinging
                && (!tag.m_128471_(WAS_SWINGING) || swingTime < tag.m_128451_(LAST_SWING_TIME));
        tag.m_128379_(WAS_SWINGING, swinging);
        tag.m_128405_(LAST_SWING_TIME, swingTime);
        // The identity test comes after the state is saved, so players with another identity still
        // keep their swing state current.
        if (!startedSwing || !isWanderingCultivator(player)) {
            return false;
        }
        // Falls back to the main hand when no swinging arm is recorded.
        InteractionHand hand = player.f_20912_ == null ? InteractionHand.MAIN_HAND : player.f_20912_;
        ItemStack weapon = player.m_21120_(hand);
        if (!QiInfusedWeapon.isWeapon(weapon)) {
            return false;
        }
        // Every weapon swing counts as melee, and a sword or saber swing also counts toward its
        // own total. Saber is tested first, so an item matching both patterns counts only as
        // saber.
        int meleeSwings = increment(tag, MELEE_SWINGS);
        if (isSaberWeapon(weapon)) {
            int saberSwings = increment(tag, SABER_SWINGS);
            if (saberSwings >= WEAPON_SWINGS_REQUIRED && setEarnedIdentity(player, "saber_cultivator")) {
                return true;
            }
        } else if (isSwordWeapon(weapon)) {
            int swordSwings = increment(tag, SWORD_SWINGS);
            if (swordSwings >= WEAPON_SWINGS_REQUIRED && setEarnedIdentity(player, "sword_cultivator")) {
                return true;
            }
        }
        // Reached when no sword or saber identity was set on this swing. Example: with 999 melee
        // and 998 sword, the next sword swing makes melee 1000 and sword 999, so body_cultivator
        // is set.
        return meleeSwings >= WEAPON_SWINGS_REQUIRED && setEarnedIdentity(player, "body_cultivator");
    }

    /**
     * Forging is checked before the kongshi_shu spell, so a player meeting both becomes
     * artifact_cultivator.
     */
    private static boolean tryEarnSkillIdentity(ServerPlayer player) {
        if (!isWanderingCultivator(player)) {
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.methodProficiency(FORGING_PROFICIENCY) >= CRAFT_PROFICIENCY_REQUIRED) {
            return setEarnedIdentity(player, "artifact_cultivator");
        }
        if (data.spellProficiency("kongshi_shu") >= CRAFT_PROFICIENCY_REQUIRED) {
            return setEarnedIdentity(player, "corpse_cultivator");
        }
        return false;
    }

    /**
     * Re-checks the wandering identity so a later call cannot overwrite an earned one. On success
     * it shows the translated identity name as an action-bar message.
     */
    private static boolean setEarnedIdentity(ServerPlayer player, String identity) {
        if (!isWanderingCultivator(player)) {
            return false;
        }
        player.getPersistentData().m_128359_(PLAYER_IDENTITY, identity);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.identity_set",
                Component.m_237115_("screen.immortal_cultivation_mod.npc.identity." + identity)
        ), true);
        return true;
    }

    private static boolean isWanderingCultivator(Player player) {
        return "wandering_cultivator".equals(ensurePlayerIdentity(player));
    }

    /**
     * Used only for identity counting, and broader than isSword: it also accepts an item tag and
     * paths named jian or ending in _jian.
     */
    private static boolean isSwordWeapon(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        return stack.m_204117_(ItemTags.f_271388_) || path.contains("sword") || path.equals("jian") || path.endsWith("_jian");
    }

    /**
     * Saber match for identity counting: dao as the whole path, a prefix or a suffix, or saber
     * anywhere in the path.
     */
    private static boolean isSaberWeapon(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        return path.equals("dao") || path.startsWith("dao_") || path.endsWith("_dao") || path.contains("saber");
    }

    /**
     * Adds one and stores the result, but stops at Integer.MAX_VALUE instead of wrapping to
     * negative. A missing key reads as 0, so the first call stores and returns 1.
     */
    private static int increment(CompoundTag tag, String key) {
        int value = tag.m_128451_(key);
        if (value < Integer.MAX_VALUE) {
            tag.m_128405_(key, ++value);
        }
        return value;
    }

    private static void copyIntProgress(Player original, Player copy, String key) {
        if (original.getPersistentData().m_128441_(key)) {
            copy.getPersistentData().m_128405_(key, original.getPersistentData().m_128451_(key));
        }
    }

    /**
     * Searches the main inventory first, then the Curios inventory, where only a pendant in the
     * waist_accessory slot counts. On a find it uses up one pendant unless the player has the
     * instant-build ability. It then sets health to 1, clears effects, grants a 200-tick effect at
     * amplifier 4, and tells the client to play the activation. A false return means nothing
     * changed.
     */
    public static boolean tryUseProtectivePendant(ServerPlayer player) {
        ItemStack pendant = ItemStack.f_41583_;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate.m_150930_(ModItems.PROTECTIVE_JADE_PENDANT.get())) {
                pendant = candidate;
                break;
            }
        }
        if (pendant.m_41619_()) {
            pendant = CuriosApi.getCuriosInventory(player)
                    .resolve()
                    .flatMap(handler -> handler.findFirstCurio(ModItems.PROTECTIVE_JADE_PENDANT.get()))
                    .filter(result -> "waist_accessory".equals(result.slotContext().identifier()))
                    .map(SlotResult::stack)
                    .orElse(ItemStack.f_41583_);
        }
        if (pendant.m_41619_()) {
            return false;
        }
        if (!player.m_150110_().f_35937_) {
            pendant.m_41774_(1);
        }
        player.m_21153_(1.0f);
        // Effects are cleared before the new one is added, so the granted effect survives the
        // clear.
        player.m_21219_();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 200, 4, false, true, true));
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundProtectivePendantActivationPayload());
        return true;
    }

    /**
     * The main hand must hold food and the off hand a lethal poison. One food item is split off
     * and tagged; an item already tagged is refused before anything changes, so no poison is
     * spent.
     */
    public static boolean poisonHeldFood(ServerPlayer player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return false;
        }
        ItemStack food = player.m_21205_();
        ItemStack poison = player.m_21206_();
        if (StackData.get(food, DataComponents.FOOD) == null || !poison.m_150930_(ModItems.LETHAL_POISON.get())) {
            return false;
        }
        // The tag check runs on a one-item copy, so the held stack is not touched until the poison
        // is known to be new.
        ItemStack poisonedFood = food.m_255036_(1);
        CompoundTag root = StackData.getOrDefault(poisonedFood, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.m_128471_(POISONED_FOOD)) {
            return false;
        }
        root.m_128379_(POISONED_FOOD, true);
        StackData.set(poisonedFood, DataComponents.CUSTOM_DATA, CustomData.of(root));
        // With a stack of 8 food, the hand gets the single poisoned item and the other 7 go back
        // into the inventory. With 1 food, the hand simply gets the tagged copy.
        if (food.m_41613_() > 1) {
            ItemStack remainder = food.m_41777_();
            remainder.m_41774_(1);
            player.m_21008_(InteractionHand.MAIN_HAND, poisonedFood);
            player.m_150109_().m_150079_(remainder);
        } else {
            player.m_21008_(InteractionHand.MAIN_HAND, poisonedFood);
        }
        // The poison is spent last, after the food is replaced, and is kept by players with the
        // instant-build ability.
        consumeOne(player, poison);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.food_poisoned"), true);
        return true;
    }

    /**
     * Takes the eaten stack; a tagged item gives the eater a 60-tick shidu effect at amplifier 4,
     * and an untagged one does nothing.
     */
    public static void applyPoisonedFoodEffect(LivingEntity entity, ItemStack consumed) {
        CompoundTag root = StackData.getOrDefault(consumed, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.m_128471_(POISONED_FOOD)) {
            entity.m_7292_(new MobEffectInstance(ModEffects.SHIDU.get(), 60, 4, false, true, true));
        }
    }

    /**
     * While the timer is positive it counts down on every call, but adds qi only on ticks whose
     * count is a multiple of 20. Called every tick with a 100-tick timer and a rate of 3, it makes
     * exactly five payments of 3 qi, each capped at max qi.
     */
    public static void tickQiRecovery(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        int ticks = tag.m_128451_(RECOVERY_TICKS);
        if (ticks <= 0) {
            return;
        }
        tag.m_128405_(RECOVERY_TICKS, ticks - 1);
        if (player.f_19797_ % 20 != 0) {
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Max qi is the level's base plus the bonus, floored at 0. A maximum of 0 skips both the
        // qi change and the sync.
        int maxQi = Math.max(0,
                CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        if (maxQi > 0) {
            ModAttachments.setData(
                    player,
                    data.withQi(Math.min(maxQi, data.qi() + tag.m_128451_(RECOVERY_RATE)))
            );
            ServerEvents.syncPlayerData(player);
        }
        // Cleanup runs only when the final tick also falls on a payment tick. Otherwise the timer
        // is left at 0, which the first check already treats as idle.
        if (ticks <= 1) {
            tag.m_128473_(RECOVERY_TICKS);
            tag.m_128473_(RECOVERY_RATE);
        }
    }

    /**
     * The main hand holds the weapon and the off hand the stone. Repair stones restore a percent
     * of max durability. Grindstones write a 20-hit damage buff of that percent, replacing any
     * earlier buff. Either way the stone then takes one point of wear.
     */
    public static boolean useWeaponCareStone(ServerPlayer player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return false;
        }
        ItemStack weapon = player.m_21205_();
        ItemStack stone = player.m_21206_();
        if (!QiInfusedWeapon.isWeapon(weapon) || stone.m_41619_()) {
            return false;
        }
        StoneAction action = stoneAction(stone);
        // Grindstones use the narrower isSword and isSaber tests, not the ones used for identity
        // counting.
        if (action == null || (action.swordOnly() && !isSword(weapon)) || (action.saberOnly() && !isSaber(weapon))) {
            return false;
        }
        if (action.repair()) {
            if (!weapon.m_41763_() || !weapon.m_41768_()) {
                return false;
            }
            // The repair is a percent of max durability using integer division, but never less
            // than 1. For example, max 250 at 1% gives 2, and max 59 at 1% gives 0, raised to 1.
            int repair = Math.max(1, weapon.m_41776_() * action.percent() / 100);
            weapon.m_41721_(Math.max(0, weapon.m_41773_() - repair));
        } else {
            CompoundTag tag = StackData.getOrDefault(weapon, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.m_128405_(BUFF_PERCENT, action.percent());
            tag.m_128405_(BUFF_HITS, 20);
            // Clearing the last-hit time lets the very first hit spend a charge.
            tag.m_128473_(BUFF_LAST_HIT);
            StackData.set(weapon, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        damageStone(stone);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod." + (action.repair() ? "weapon_repaired" : "weapon_sharpened"),
                action.percent()
        ), true);
        return true;
    }

    /**
     * Multiplies damage while charges remain, so a 10% buff turns 8 into 8.8. Each call on a new
     * game tick spends one charge. The charge that brings the hits to 0 still gets the bonus on
     * that hit, and then all three keys are removed.
     */
    public static float adjustSharpenedDamage(ItemStack weapon, LivingEntity target, float damage) {
        CompoundTag tag = StackData.getOrDefault(weapon, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int percent = tag.m_128451_(BUFF_PERCENT);
        int hits = tag.m_128451_(BUFF_HITS);
        if (percent <= 0 || hits <= 0) {
            return damage;
        }
        long gameTime = target.m_9236_().m_46467_();
        // Only one charge is used per game tick, however many targets are hit
        if (!tag.m_128441_(BUFF_LAST_HIT) || tag.m_128454_(BUFF_LAST_HIT) != gameTime) {
            hits--;
            if (hits <= 0) {
                tag.m_128473_(BUFF_PERCENT);
                tag.m_128473_(BUFF_HITS);
                tag.m_128473_(BUFF_LAST_HIT);
            } else {
                tag.m_128405_(BUFF_HITS, hits);
                tag.m_128356_(BUFF_LAST_HIT, gameTime);
            }
            StackData.set(weapon, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return damage * (1.0f + percent / 100.0f);
    }

    /**
     * Returns an empty component when no buff is active; otherwise it shows the percent and the
     * remaining hits.
     */
    public static Component weaponBuffTooltip(ItemStack stack) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int hits = tag.m_128451_(BUFF_HITS);
        int percent = tag.m_128451_(BUFF_PERCENT);
        return hits > 0 && percent > 0 ? Component.m_237110_("tooltip.immortal_cultivation_mod.sharpened", percent, hits) : Component.m_237119_();
    }

    /**
     * Maps each stone to its percent (1, 5 or 10 for low, middle and high) and its kind. Any other
     * item gives null, which the caller rejects.
     */
    private static StoneAction stoneAction(ItemStack stack) {
        if (stack.m_150930_(ModItems.LOW_YANGJIAN_STONE.get())) {
            return new StoneAction(1, true, false, false);
        }
        if (stack.m_150930_(ModItems.MIDDLE_YANGJIAN_STONE.get())) {
            return new StoneAction(5, true, false, false);
        }
        if (stack.m_150930_(ModItems.HIGH_YANGJIAN_STONE.get())) {
            return new StoneAction(10, true, false, false);
        }
        if (stack.m_150930_(ModItems.LOW_SWORD_GRINDSTONE.get())) {
            return new StoneAction(1, false, true, false);
        }
        if (stack.m_150930_(ModItems.MIDDLE_SWORD_GRINDSTONE.get())) {
            return new StoneAction(5, false, true, false);
        }
        if (stack.m_150930_(ModItems.HIGH_SWORD_GRINDSTONE.get())) {
            return new StoneAction(10, false, true, false);
        }
        if (stack.m_150930_(ModItems.LOW_SABER_GRINDSTONE.get())) {
            return new StoneAction(1, false, false, true);
        }
        if (stack.m_150930_(ModItems.MIDDLE_SABER_GRINDSTONE.get())) {
            return new StoneAction(5, false, false, true);
        }
        if (stack.m_150930_(ModItems.HIGH_SABER_GRINDSTONE.get())) {
            return new StoneAction(10, false, false, true);
        }
        return null;
    }

    /**
     * Sword test for grindstones: only a path containing sword matches.
     */
    private static boolean isSword(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        return path.contains("sword") || "taomu_sword".equals(path) || "copper_coin_sword".equals(path);
    }

    /**
     * Saber test for grindstones: the exact path dao, or any path containing saber. Paths with a
     * dao_ prefix or a _dao suffix do not match here.
     */
    private static boolean isSaber(ItemStack stack) {
        String path = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        return "dao".equals(path) || path.contains("saber");
    }

    /**
     * Adds one wear point. When that would reach max durability, the stack shrinks by one instead,
     * so a stone with a max of 0 or 1 is used up on its first use.
     */
    private static void damageStone(ItemStack stone) {
        int next = stone.m_41773_() + 1;
        if (next >= stone.m_41776_()) {
            stone.m_41774_(1);
        } else {
            stone.m_41721_(next);
        }
    }

    /**
     * Players with the instant-build ability keep the item.
     */
    private static void consumeOne(Player player, ItemStack stack) {
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
    }

    /**
     * Sets the identity given at construction directly, without the wandering check or the
     * progress counters, and does not consume the token. The change happens on the server only,
     * and the result reports sided success.
     */
    public static final class IdentityTokenItem extends Item {
        private final String identity;

        public IdentityTokenItem(Properties properties, String identity) {
            super(properties);
            this.identity = identity;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (!level.f_46443_) {
                player.getPersistentData().m_128359_(PLAYER_IDENTITY, identity);
                player.m_5661_(Component.m_237110_(
                        "message.immortal_cultivation_mod.identity_set",
                        Component.m_237115_("screen.immortal_cultivation_mod.npc.identity." + identity)
                ), true);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }

    /**
     * Starts a 100-tick recovery that overwrites any running one, using a rate FateCrafting
     * derives from the stack and the base rate; tickQiRecovery pays it out. FateCrafting reads the
     * stack before consumeOne shrinks it. The message shows the base rate, not the derived one.
     */
    public static final class QiRecoveryPillItem extends Item {
        private final int qiPerSecond;

        public QiRecoveryPillItem(Properties properties, int qiPerSecond) {
            super(properties);
            this.qiPerSecond = qiPerSecond;
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                serverPlayer.getPersistentData().m_128405_(RECOVERY_TICKS, 20 * 5);
                serverPlayer.getPersistentData().m_128405_(RECOVERY_RATE, FateCrafting.pillRate(stack, qiPerSecond));
                FateCrafting.consumedPill(serverPlayer, stack);
                consumeOne(player, stack);
                serverPlayer.m_5661_(Component.m_237110_(
                        "message.immortal_cultivation_mod.qi_recovery_started",
                        qiPerSecond
                ), true);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }

    /**
     * On the server it reports the pill to FateCrafting while the stack is still unshrunk, sets
     * food level and saturation to 20, and consumes one pill.
     */
    public static final class BiguPillItem extends LegacyPillItem {
        public BiguPillItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (!level.f_46443_) {
                if (player instanceof ServerPlayer sp) {
                    FateCrafting.consumedPill(sp, stack);
                }
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_38717_(20.0f);
                consumeOne(player, stack);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }

    /**
     * Adds a fixed warning line to the tooltip; putting it on food is handled by poisonHeldFood.
     */
    public static final class LethalPoisonItem extends Item {
        public LethalPoisonItem(Properties properties) {
            super(properties);
        }

        @Override
        public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.lethal_poison"));
        }
    }

    /**
     * Pendant item animated through GeckoLib, with a renderer created on demand and no animation
     * controllers. Curios only lets it into the waist_accessory slot, the same slot
     * tryUseProtectivePendant searches.
     */
    public static final class ProtectivePendantItem extends Item implements GeoItem, ICurioItem {
        /**
         * Animation cache that GeoItem requires, returned unchanged by getAnimatableInstanceCache.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        public ProtectivePendantItem(Properties properties) {
            super(properties);
        }

        @Override
        public void initializeClient(Consumer<IClientItemExtensions> consumer) {
            consumer.accept(new IClientItemExtensions() {
                private ProtectiveJadePendantItemRenderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    // The renderer is built on the first request and reused after that.
                    if (renderer == null) {
                        renderer = new ProtectiveJadePendantItemRenderer();
                    }
                    return renderer;
                }
            });
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public boolean canEquip(SlotContext slotContext, ItemStack stack) {
            return "waist_accessory".equals(slotContext.identifier());
        }
    }

    /**
     * percent is the durability percent for repair stones and the damage bonus for grindstones.
     * Every instance built in stoneAction sets at most one of swordOnly and saberOnly.
     */
    private record StoneAction(int percent, boolean repair, boolean swordOnly, boolean saberOnly) {
    }
}
