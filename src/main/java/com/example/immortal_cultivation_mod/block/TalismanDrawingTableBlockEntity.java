/*
 * Server-side logic for a four-slot table where a player turns paper and ink into a talisman by
 * tracing a recipe pattern. A normal draw takes two calls. beginDrawing checks the formula,
 * materials, proficiency, output slot and qi, takes one paper and one ink, and stores their
 * qualities in a per-player DrawingAttempt. draw then scores the submitted trace against that
 * stored attempt, charges qi and places the result. An instant draw, allowed only for mastered
 * recipes, skips beginDrawing and does every check and consumption itself. Each outcome goes
 * through finishAttempt into four fields that the menu reads through data(index).
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.TalismanDrawingPatterns;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.TalismanMaterialItem;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;
import com.example.immortal_cultivation_mod.screen.TalismanDrawingMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Slot indices, result codes and score weights are public so the menu and client can interpret the
 * values exposed by data(index).
 */
public final class TalismanDrawingTableBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {
    public static final int PAPER_SLOT = 0;
    public static final int INK_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;
    public static final int FORMULA_SLOT = 3;
    public static final int SLOT_COUNT = 4;
    /**
     * Cap on how many talismans the output slot may hold, enforced only by the two output checks
     * in draw.
     */
    public static final int OUTPUT_STACK_LIMIT = 16;

    /**
     * Result codes stored in lastResult and exposed as data(1); RESULT_NONE is the field's value
     * before any attempt has finished.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_INVALID_FORMULA = 2;
    public static final int RESULT_NOT_LEARNED = 3;
    public static final int RESULT_PAPER_TOO_WEAK = 4;
    public static final int RESULT_INK_TOO_WEAK = 5;
    public static final int RESULT_PROFICIENCY_TOO_LOW = 6;
    public static final int RESULT_NOT_ENOUGH_QI = 7;
    public static final int RESULT_INACCURATE_DRAWING = 8;
    public static final int RESULT_OUTPUT_BLOCKED = 9;
    public static final int RESULT_NOT_MASTERED = 10;
    public static final int RESULT_DRAWING_NOT_STARTED = 11;

    /**
     * Weights for the final score in draw; they add up to 1.0, so inputs that are all 100 give a
     * score of 100.
     */
    private static final float DRAWING_QUALITY_WEIGHT = 0.60F;
    private static final float PAPER_QUALITY_WEIGHT = 0.15F;
    private static final float INK_QUALITY_WEIGHT = 0.15F;
    private static final float QI_CONTROL_WEIGHT = 0.10F;

    private static final String DRAW_CONTROLLER = "drawing";
    private static final String DRAW_TRIGGER = "draw";
    private static final RawAnimation DRAW_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.talisman_drawing_table.draw");

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    /**
     * Holds at most one pending attempt per player, keyed by UUID. An entry exists only between a
     * successful beginDrawing and the next draw, cancel or clear, and it is not written to NBT.
     */
    private final Map<UUID, DrawingAttempt> activeDrawings = new HashMap<>();
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * resultNonce rises on every finishAttempt, so the menu can tell a new result from a repeat
     * with the same code, accuracy and quality.
     */
    private int resultNonce;
    private int lastResult;
    private int lastAccuracy;
    private int lastQuality;

    public TalismanDrawingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TALISMAN_DRAWING_TABLE.get(), pos, state);
    }

    public void beginDrawing(ServerPlayer player, String recipeId) {
        // Calls are ignored on the client, with no level, or from a player who fails the m_6542_
        // reach check below; nothing is reported back in that case.
        if (f_58857_ == null || f_58857_.f_46443_ || !m_6542_(player)) {
            return;
        }
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            rejectBeginning(player, RESULT_INVALID_FORMULA);
            return;
        }
        UUID playerId = player.m_20148_();
        DrawingAttempt current = activeDrawings.get(playerId);
        // Asking again for the recipe already in progress does nothing, so a repeated request does
        // not take a second paper and ink.
        if (current != null && current.recipeId().equals(recipe.id())) {
            return;
        }
        // Any attempt for a different recipe is dropped before the checks, so a failed check
        // leaves the player with no pending attempt.
        activeDrawings.remove(playerId);
        if (!recipe.id().equals(TalismanFormulaItem.recipeId(m_8020_(FORMULA_SLOT)))) {
            rejectBeginning(player, RESULT_NOT_LEARNED);
            return;
        }
        ItemStack paper = m_8020_(PAPER_SLOT);
        ItemStack ink = m_8020_(INK_SLOT);
        if (!TalismanRecipes.acceptsPaper(recipe, paper)) {
            rejectBeginning(player, RESULT_PAPER_TOO_WEAK);
            return;
        }
        if (!TalismanRecipes.acceptsInk(recipe, ink)) {
            rejectBeginning(player, RESULT_INK_TOO_WEAK);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Players with the f_35937_ ability flag skip the proficiency and qi checks and keep their
        // materials.
        if (!player.m_150110_().f_35937_
                && TalismanRecipes.masterTier(data) < recipe.masterTier()) {
            rejectBeginning(player, RESULT_PROFICIENCY_TOO_LOW);
            return;
        }
        if (!m_8020_(OUTPUT_SLOT).m_41619_()) {
            rejectBeginning(player, RESULT_OUTPUT_BLOCKED);
            return;
        }
        // Qi is only checked here; it is deducted later, in draw.
        if (!player.m_150110_().f_35937_ && data.qi() < recipe.qiCost()) {
            rejectBeginning(player, RESULT_NOT_ENOUGH_QI);
            return;
        }

        // The seed mixes the player, the position, the low 32 bits of game time and the recipe.
        // Ink gets the seed rotated by 13 bits, so the two ensurePurity calls receive different
        // seeds.
        int seed = playerId.hashCode()
                ^ f_58858_.hashCode()
                ^ (int) f_58857_.m_46467_()
                ^ recipe.id().hashCode();
        ForgingSystem.ensurePurity(paper, seed);
        ForgingSystem.ensurePurity(ink, Integer.rotateLeft(seed, 13));
        // Qualities are read after ensurePurity and stored in the attempt, so draw uses these
        // values even if the slots change before the trace arrives.
        int paperQuality = effectiveMaterialQuality(paper, recipe.minPaperTier());
        int inkQuality = effectiveMaterialQuality(ink, recipe.minInkTier());
        if (!player.m_150110_().f_35937_) {
            paper.m_41774_(1);
            ink.m_41774_(1);
        }
        // The attempt is stored only after every check has passed and the materials have been
        // taken.
        activeDrawings.put(playerId, new DrawingAttempt(recipe.id(), paperQuality, inkQuality));
        triggerAnim(DRAW_CONTROLLER, DRAW_TRIGGER);
        m_6596_();
        player.f_36096_.m_38946_();
    }

    public void cancelDrawing(ServerPlayer player) {
        activeDrawings.remove(player.m_20148_());
    }

    /**
     * Handles every beginDrawing failure: clears the pending attempt and reports the code with
     * zero accuracy and quality.
     */
    private void rejectBeginning(ServerPlayer player, int result) {
        activeDrawings.remove(player.m_20148_());
        finishAttempt(result, 0, 0, player);
    }

    /**
     * encodedTrace is scored only on the normal path, and qiControl is clamped to 0..100; an
     * instant draw forces both accuracy and control to 100. Every failure after the reach check is
     * reported through finishAttempt.
     */
    public void draw(ServerPlayer player, String recipeId, List<Integer> encodedTrace, int qiControl, boolean instant) {
        if (f_58857_ == null || f_58857_.f_46443_ || !m_6542_(player)) {
            return;
        }
        TalismanRecipes.Def recipe = TalismanRecipes.byId(recipeId);
        if (recipe == null) {
            activeDrawings.remove(player.m_20148_());
            finishAttempt(RESULT_INVALID_FORMULA, 0, 0, player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean mastered = TalismanRecipes.isMastered(data, recipe.id());
        // Instant draws are refused for recipes the player has not mastered, and any pending
        // attempt is left in place.
        if (instant && !mastered) {
            finishAttempt(RESULT_NOT_MASTERED, 0, 0, player);
            return;
        }
        DrawingAttempt drawingAttempt = null;
        ItemStack paper = ItemStack.f_41583_;
        ItemStack ink = ItemStack.f_41583_;
        // The instant path reads the slots directly and needs neither a formula item nor a prior
        // beginDrawing.
        if (instant) {
            paper = m_8020_(PAPER_SLOT);
            ink = m_8020_(INK_SLOT);
            if (!TalismanRecipes.acceptsPaper(recipe, paper)) {
                finishAttempt(RESULT_PAPER_TOO_WEAK, 0, 0, player);
                return;
            }
            if (!TalismanRecipes.acceptsInk(recipe, ink)) {
                finishAttempt(RESULT_INK_TOO_WEAK, 0, 0, player);
                return;
            }
        } else {
            if (!recipe.id().equals(TalismanFormulaItem.recipeId(m_8020_(FORMULA_SLOT)))) {
                activeDrawings.remove(player.m_20148_());
                finishAttempt(RESULT_NOT_LEARNED, 0, 0, player);
                return;
            }
            // The attempt is removed before it is validated, so each beginDrawing serves at most
            // one draw call, whatever its outcome. An absent or mismatched attempt reports
            // RESULT_DRAWING_NOT_STARTED.
            drawingAttempt = activeDrawings.remove(player.m_20148_());
            if (drawingAttempt == null || !drawingAttempt.recipeId().equals(recipe.id())) {
                finishAttempt(RESULT_DRAWING_NOT_STARTED, 0, 0, player);
                return;
            }
        }
        if (!player.m_150110_().f_35937_
                && TalismanRecipes.masterTier(data) < recipe.masterTier()) {
            finishAttempt(RESULT_PROFICIENCY_TOO_LOW, 0, 0, player);
            return;
        }
        int accuracy = instant ? 100 : TalismanDrawingPatterns.score(recipe.id(), encodedTrace);
        // Example: a strength-tier 3 recipe needs accuracy 55, so a trace scoring 54 fails here
        // and reports its accuracy with quality 0.
        if (accuracy < minimumDrawingAccuracy(recipe.strengthTier())) {
            finishAttempt(RESULT_INACCURATE_DRAWING, accuracy, 0, player);
            return;
        }
        ItemStack currentOutput = m_8020_(OUTPUT_SLOT);
        // A normal draw needs an empty output slot. An instant draw may add to an occupied one,
        // but is stopped once the slot holds OUTPUT_STACK_LIMIT items.
        if (!currentOutput.m_41619_() && (!instant || currentOutput.m_41613_() >= OUTPUT_STACK_LIMIT)) {
            finishAttempt(RESULT_OUTPUT_BLOCKED, accuracy, 0, player);
            return;
        }
        // Qi is checked again because the check in beginDrawing did not set any aside.
        if (!player.m_150110_().f_35937_ && data.qi() < recipe.qiCost()) {
            finishAttempt(RESULT_NOT_ENOUGH_QI, accuracy, 0, player);
            return;
        }

        int paperQuality;
        int inkPurity;
        if (instant) {
            // Uses the same seed formula as beginDrawing, computed now because the instant path
            // has no stored attempt.
            int seed = player.m_20148_().hashCode()
                    ^ f_58858_.hashCode()
                    ^ (int) f_58857_.m_46467_()
                    ^ recipe.id().hashCode();
            ForgingSystem.ensurePurity(paper, seed);
            ForgingSystem.ensurePurity(ink, Integer.rotateLeft(seed, 13));
            paperQuality = effectiveMaterialQuality(paper, recipe.minPaperTier());
            inkPurity = effectiveMaterialQuality(ink, recipe.minInkTier());
        } else {
            paperQuality = drawingAttempt.paperQuality();
            inkPurity = drawingAttempt.inkQuality();
        }
        int control = instant ? 100 : Mth.m_14045_(qiControl, 0, 100);
        // Worked example: accuracy 80, paper 60, ink 50 and control 70 give 48 + 9 + 7.5 + 7 =
        // 71.5. That rounds to 72, which qualityFor maps to HIGH; the clamp keeps the score within
        // 1..100.
        int score = Mth.m_14045_(Math.round(accuracy * DRAWING_QUALITY_WEIGHT
                + paperQuality * PAPER_QUALITY_WEIGHT
                + inkPurity * INK_QUALITY_WEIGHT
                + control * QI_CONTROL_WEIGHT), 1, 100);
        TalismanItem.Quality quality = qualityFor(score);
        ItemStack result = recipe.result();
        TalismanItem.setQuality(result, quality);
        TalismanItem.setDrawingData(result, recipe.id(), paperQuality, inkPurity, accuracy, control, score);
        // Second output check, made once the result exists. An occupied slot must hold a stack
        // that ItemStack.m_150942_ accepts with the result, and the combined count must stay
        // within 16; for example, 15 held plus a result of 2 is blocked. It runs before any qi or
        // material is taken.
        if (!currentOutput.m_41619_()
                && (!ItemStack.m_150942_(currentOutput, result)
                || currentOutput.m_41613_() + result.m_41613_() > OUTPUT_STACK_LIMIT)) {
            finishAttempt(RESULT_OUTPUT_BLOCKED, accuracy, 0, player);
            return;
        }

        ModAttachments.CultivationData updated = data;
        if (!player.m_150110_().f_35937_) {
            if (instant) {
                paper.m_41774_(1);
                ink.m_41774_(1);
            }
            // Proficiency gain for craft_talisman is max(1, strengthTier * 4 + accuracy / 20)
            // times the accessory multiplier; for example, tier 2 at accuracy 85 gives 8 + 4 = 12
            // before the multiplier.
            updated = updated.withQi(data.qi() - recipe.qiCost())
                    .withAddedMethodProficiency("craft_talisman",
                            Math.max(1, recipe.strengthTier() * 4 + accuracy / 20)
                                    * CultivationAccessoryItem.proficiencyMultiplier(player));
        }
        // The success count is read from the data as it was before this draw, so the mastery check
        // below sees the value before the increment.
        int successesBefore = TalismanRecipes.successCount(data, recipe.id());
        int masterySuccesses = TalismanRecipes.masterySuccesses(recipe);
        // Only normal draws count toward mastery, including those by players with the f_35937_
        // flag; instant draws add nothing to the recipe's success key.
        if (!instant) {
            updated = updated.withAddedMethodProficiency(
                    TalismanRecipes.successKey(recipe.id()), 1);
        }
        // Data is saved and synced only when a new object was produced; an instant draw by a
        // player with the f_35937_ flag leaves it untouched.
        if (updated != data) {
            ModAttachments.setData(player, updated);
            ServerEvents.syncPlayerData(player);
        }
        // The unlock message fires only on the draw that reaches the threshold: with
        // masterySuccesses 5, a count of 4 before this draw triggers it, and 5 or more does not.
        if (!instant && successesBefore < masterySuccesses
                && successesBefore + 1 >= masterySuccesses) {
            player.m_5661_(Component.m_237110_(
                            "message.immortal_cultivation_mod.talisman_mastery.unlocked",
                            recipe.result().m_41786_()),
                    true);
        }
        // placeResult relies on the earlier checks that the output slot is empty or holds a
        // compatible stack with room left.
        placeResult(result);
        if (instant) {
            triggerAnim(DRAW_CONTROLLER, DRAW_TRIGGER);
        }
        m_6596_();
        playSuccessEffects(quality);
        finishAttempt(RESULT_SUCCESS, accuracy, quality.id(), player);
    }

    /**
     * An empty slot takes the result stack itself. Otherwise the existing stack grows by the
     * result's count and the result stack is not stored.
     */
    private void placeResult(ItemStack result) {
        ItemStack current = items.get(OUTPUT_SLOT);
        if (current.m_41619_()) {
            items.set(OUTPUT_SLOT, result);
        } else {
            current.m_41769_(result.m_41613_());
        }
    }

    /**
     * Purity plus 8 per tier above the recipe's minimum, clamped to 1..100. For example, purity 70
     * at tier 3 against minimum 1 gives 86, while purity 10 at tier 1 against minimum 3 gives -6,
     * which is raised to 1.
     */
    private static int effectiveMaterialQuality(ItemStack stack, int minimumTier) {
        return Mth.m_14045_(ForgingSystem.purity(stack) + (TalismanMaterialItem.tier(stack) - minimumTier) * 8,
                1, 100);
    }

    /**
     * Out-of-range tiers are clamped first, so tier 0 needs 45 and any tier from 6 up needs 70.
     */
    private static int minimumDrawingAccuracy(int strengthTier) {
        return switch (Mth.m_14045_(strengthTier, 1, 6)) {
            case 1 -> 45;
            case 2 -> 50;
            case 3 -> 55;
            case 4 -> 60;
            case 5 -> 65;
            default -> 70;
        };
    }

    /**
     * Score bands: 1-49 LOW, 50-69 MID, 70-87 HIGH, 88-100 SUPREME.
     */
    private static TalismanItem.Quality qualityFor(int score) {
        if (score < 50) return TalismanItem.Quality.LOW;
        if (score < 70) return TalismanItem.Quality.MID;
        if (score < 88) return TalismanItem.Quality.HIGH;
        return TalismanItem.Quality.SUPREME;
    }

    /**
     * Single reporting point for the outcomes of both beginDrawing and draw. The clamps keep
     * accuracy in 0..100 and quality in 0..3, whatever the caller passed.
     */
    private void finishAttempt(int result, int accuracy, int quality, ServerPlayer player) {
        lastResult = result;
        lastAccuracy = Mth.m_14045_(accuracy, 0, 100);
        lastQuality = Mth.m_14045_(quality, 0, 3);
        resultNonce++;
        m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Particle count grows with the quality id as 14 + 7 * id, so id 3 gives 35; the sound pitch
     * rises by 0.08 per id step.
     */
    private void playSuccessEffects(TalismanItem.Quality quality) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }
        double x = f_58858_.m_123341_() + 0.5;
        double y = f_58858_.m_123342_() + 1.05;
        double z = f_58858_.m_123343_() + 0.5;
        int count = 14 + quality.id() * 7;
        serverLevel.m_8767_(ParticleTypes.f_123809_, x, y, z, count, 0.38, 0.18, 0.38, 0.04);
        serverLevel.m_8767_(ParticleTypes.f_123744_, x, y + 0.12, z,
                6 + quality.id() * 2, 0.18, 0.12, 0.18, 0.01);
        serverLevel.m_5594_(null, f_58858_, SoundEvents.f_11887_,
                SoundSource.BLOCKS, 0.8F, 1.15F + quality.id() * 0.08F);
    }

    /**
     * Exposes the four result fields by index: 0 nonce, 1 result, 2 accuracy, 3 quality; any other
     * index returns 0.
     */
    public int data(int index) {
        return switch (index) {
            case 0 -> resultNonce;
            case 1 -> lastResult;
            case 2 -> lastAccuracy;
            case 3 -> lastQuality;
            default -> 0;
        };
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.immortal_cultivation_mod.talisman_drawing_table");
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new TalismanDrawingMenu(containerId, inventory, this);
    }

    @Override public int m_6643_() { return SLOT_COUNT; }
    @Override public boolean m_7983_() { for (ItemStack stack : items) if (!stack.m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack removed = ContainerHelper.m_18969_(items, slot, amount);
        if (!removed.m_41619_()) m_6596_();
        return removed;
    }

    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is stored first and then trimmed in place to the smaller of the container
        // limit and the item's own limit.
        if (stack.m_41613_() > Math.min(m_6893_(), stack.m_41741_())) stack.m_41764_(Math.min(m_6893_(), stack.m_41741_()));
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Usable only while this entity is still the one at its position, and only by a player
        // within squared distance 64 (8 blocks) of the block center, unless QiPouchWorld reports a
        // remote interaction.
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
                && (player.m_20275_(f_58858_.m_123341_() + 0.5,
                f_58858_.m_123342_() + 0.5,
                f_58858_.m_123343_() + 0.5) <= 64.0
                || QiPouchWorld.isRemoteInteraction(player, f_58857_, f_58858_));
    }

    /**
     * Clearing also drops every pending attempt, so no draw can follow a begin made before the
     * clear.
     */
    @Override public void m_6211_() { activeDrawings.clear(); items.clear(); m_6596_(); }

    /**
     * Only the slots are saved; pending attempts and the last-result fields are not, so they reset
     * when the entity is reloaded.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Slots are cleared first, so a slot missing from the tag loads as empty instead of
        // keeping an old stack.
        items.clear();
        ContainerHelper.m_18980_(tag, items);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller's handler always returns STOP, so the draw animation plays only when
        // triggerAnim fires it.
        controllers.add(new AnimationController<>(this, DRAW_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim(DRAW_TRIGGER, DRAW_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The render box is the block's own box grown by 0.25 on each side.
        return new AABB(m_58899_()).m_82400_(0.25);
    }

    /**
     * Material qualities captured by beginDrawing and read by the next draw for the same player.
     */
    private record DrawingAttempt(String recipeId, int paperQuality, int inkQuality) {
    }
}
