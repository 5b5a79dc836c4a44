/*
 * Gives an NPC its starting pill stock once per profile. ensure seeds a Random from the NPC's
 * UUID, so the same NPC always gets the same rolls. It then finishes any pre-placed pills with
 * randomBatch or a quality roll, and places freshly brewed batches in open inventory slots.
 * randomBatch first looks for a working ingredient mix through AlchemyChemistry.brew, then jitters
 * each effect dose. A VERSION marker written to the profile keeps later calls from running again.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.fate.FateCrafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

final class NpcPillStock {
    static final String VERSION = "AlchemyStockVersion";
    private NpcPillStock() {}

    static void ensure(PathfinderMob npc, CompoundTag profile, String archetype) {
        // The marker is written only after the inventory has been saved, so a profile at version 1
        // or above already holds its stock.
        if (profile.m_128451_(VERSION) >= 1) return;
        // XOR-ing both UUID halves with a fixed constant gives each NPC a stable seed, so a rerun
        // on an unmarked profile produces the same stock.
        Random random = new Random(npc.m_20148_().getMostSignificantBits() ^ npc.m_20148_().getLeastSignificantBits() ^ 0x50494c4c42415443L);
        List<ItemStack> inventory = NpcProfile.inventory(npc);
        for (ItemStack stack : inventory) randomizeUncrafted(stack, random);
        // Any other archetype gets target 0, which still allows one batch because the loop below
        // runs while created <= target.
        int target = "jindan".equals(archetype) ? 3 : "zhuji".equals(archetype) ? 2 : "lianqi".equals(archetype) ? 1 : 0;
        List<AlchemyChemistry.Formula> recipes = new ArrayList<>(AlchemyChemistry.FORMULAS);
        // The huiling formula is removed from the pool before shuffling, so NPCs never receive it
        // as a generated batch.
        recipes.removeIf(formula -> formula.id().equals("huiling"));
        Collections.shuffle(recipes, random);
        int created = 0;
        // Up to target + 1 batches are made: jindan can gain four, each holding 1 to target + 2
        // pills (1 to 5). Only slots passing the same m_41619_ check that randomizeUncrafted skips
        // are replaced.
        for (int i = 0; i < inventory.size() && created <= target; i++) {
            if (!inventory.get(i).m_41619_()) continue;
            inventory.set(i, randomBatch(recipes.get(created++), 1 + random.nextInt(target + 2), random));
        }
        NpcProfile.writeInventory(npc, profile, inventory); profile.m_128405_(VERSION, 1);
    }

    private static void randomizeUncrafted(ItemStack stack, Random random) {
        if (stack.m_41619_()) return;
        if (stack.m_41720_() instanceof AlchemyPillItem alchemyPill) {
            // Only pills whose raw PillData tag passes m_128456_ are regenerated, so pills that
            // already carry data keep it.
            if (!PillData.raw(stack).m_128456_()) return;
            ItemStack generated = randomBatch(AlchemyChemistry.formula(alchemyPill.formula), stack.m_41613_(), random);
            CompoundTag tag = FateCrafting.tags(stack); tag.m_128365_("CultivationPill", PillData.raw(generated)); FateCrafting.save(stack, tag);
        } else if (FateCrafting.pill(stack)) {
            CompoundTag tag = FateCrafting.tags(stack);
            // Roll 0–59 gives quality 0 (60%), 60–84 gives 1 (25%), 85–96 gives 2 (12%) and 97–99
            // gives 3 (3%). The roll is skipped when an icmPillQuality value is already present.
            if (!tag.m_128441_("icmPillQuality")) { int roll = random.nextInt(100); tag.m_128405_("icmPillQuality", roll < 60 ? 0 : roll < 85 ? 1 : roll < 97 ? 2 : 3); FateCrafting.save(stack, tag); }
        }
    }

    static ItemStack randomBatch(AlchemyChemistry.Formula formula, int count, Random random) {
        // The plain required mix is the fallback result if none of the 12 random trials brews
        // successfully.
        AlchemyChemistry.Batch best = AlchemyChemistry.brew(formula, formula.required());
        List<String> herbs = new ArrayList<>(AlchemyChemistry.PLANTS.keySet());
        for (int attempt = 0; attempt < 12; attempt++) {
            TreeMap<String, Integer> ingredients = new TreeMap<>(formula.required());
            // Each trial adds 1–3 harmonizing_herb plus 1–2 of one random plant to the required
            // ingredients. The first trial that does not fail is used.
            ingredients.merge("harmonizing_herb", 1 + random.nextInt(3), Integer::sum);
            ingredients.merge(herbs.get(random.nextInt(herbs.size())), 1 + random.nextInt(2), Integer::sum);
            AlchemyChemistry.Batch trial = AlchemyChemistry.brew(formula, ingredients);
            if (!trial.failed()) { best = trial; break; }
        }
        if (best.failed()) throw new IllegalStateException("Invalid NPC pill recipe: " + formula.id());
        EnumMap<AlchemyChemistry.Effect, AlchemyChemistry.Dose> doses = new EnumMap<>(AlchemyChemistry.Effect.class);
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            AlchemyChemistry.Dose base = best.effects().get(effect); if (base == null) continue;
            // These effects keep their brewed amount unchanged; all other effects are scaled by a
            // factor in [0.8, 1.2) and then passed through AlchemyChemistry.round.
            boolean exactAmount = switch (effect) { case CLEAR_FIRE, NIGHT_VISION, MIND_SHIELD, WATER_BREATHING, IRON_BONES, WITHER_SHIELD -> true; default -> false; };
            double amount = exactAmount ? base.amount() : AlchemyChemistry.round(base.amount() * (0.8D + random.nextDouble() * 0.4D));
            // A zero duration stays zero, and any other duration is scaled and clamped to 20–72000
            // ticks. For example, 600 × 1.1 gives 660, while 10 × 0.8 gives 8, which is raised to
            // 20.
            int ticks = base.ticks() == 0 ? 0 : Math.max(20, Math.min(72000, (int) Math.round(base.ticks() * (0.8D + random.nextDouble() * 0.4D))));
            doses.put(effect, new AlchemyChemistry.Dose(amount, ticks));
        }
        // Elements, stability, conflict and quality come from the chosen brew, while the count and
        // the jittered doses are this call's own.
        return PillData.create(new AlchemyChemistry.Batch(formula.id(), count, best.elements(), doses, best.stability(), best.conflict(), best.quality(), false));
    }
}
