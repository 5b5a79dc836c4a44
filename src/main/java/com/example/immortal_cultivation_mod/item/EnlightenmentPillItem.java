package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The enlightenment pill: a mortal who takes it has spirit roots, their grade and a body type
 * rolled and is offered them (the spirit root and gender screens); the answer completes the
 * enlightenment.
 */
public class EnlightenmentPillItem extends LegacyPillItem {
    /** Chance in 100 to be born a 天外之魔 instead of 凡体. */
    private static final int OUTER_DEMON_CHANCE = 1;
    /** Weights of one to five roots: fewer roots are rarer. */
    private static final int[] ROOT_COUNT_WEIGHTS = {5, 15, 30, 30, 20};

    public EnlightenmentPillItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Like the other pills: taken on the server, and used up only by a mortal, who is offered the roll.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                && CultivationLevels.isMortal(ModAttachments.getData(serverPlayer).cultivationLevel())) {
            RandomSource random = serverPlayer.m_217043_();
            List<String> roots = rollRoots(random);
            // The body type is rolled once per pill taken: a roll of 0 out of 0 to 99 gives
            // OUTER_DEMON.
            ModPayloads.openEnlightenment(serverPlayer, roots, grade(roots),
                    random.m_188503_(100) < OUTER_DEMON_CHANCE ? BodyTypes.OUTER_DEMON : BodyTypes.DEFAULT);
            FateCrafting.consumedPill(serverPlayer, stack);
            stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** One to five different elements out of SpiritRoots.ALL_ELEMENTS. */
    private static List<String> rollRoots(RandomSource random) {
        // The weights sum to 100. Rolls 0 to 4 give one root, 5 to 19 two, 20 to 49 three, 50 to
        // 79 four, and 80 to 99 five.
        int roll = random.m_188503_(100);
        int count = 1;
        for (int weight : ROOT_COUNT_WEIGHTS) {
            if (roll < weight) break;
            roll -= weight;
            count++;
        }
        // Drawing without replacement from a copy keeps the roots distinct and leaves ALL_ELEMENTS
        // as it is. It needs at least five elements, or the random bound reaches 0 and throws.
        List<String> pool = new ArrayList<>(SpiritRoots.ALL_ELEMENTS);
        List<String> roots = new ArrayList<>();
        while (roots.size() < count) roots.add(pool.remove(random.m_188503_(pool.size())));
        return roots;
    }

    /**
     * One of the five common elements (金木水火土) alone is a 天灵根; one or two of the rarer
     * elements (风雷冰阴阳) alone an 异灵根; otherwise up to three roots are a 真灵根 and more a 伪灵根.
     */
    private static String grade(List<String> roots) {
        // Elements at index 5 and up are the rarer ones. rare holds only when every root is one of
        // them.
        boolean rare = roots.stream().allMatch(root -> SpiritRoots.ALL_ELEMENTS.indexOf(root) >= 5);
        if (roots.size() == 1 && !rare) return SpiritRoots.GRADES.get(0);
        // One or two roots that are all rare. A mix such as fire and wind falls through to a 真灵根.
        if (roots.size() <= 2 && rare) return SpiritRoots.GRADES.get(1);
        return SpiritRoots.GRADES.get(roots.size() <= 3 ? 2 : 3);
    }
}
