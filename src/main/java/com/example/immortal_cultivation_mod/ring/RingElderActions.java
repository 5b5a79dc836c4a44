/*
 * Limits the elder's proposed action to the few game effects the server allows, and tells the
 * model what those limits currently are. context() packs per-player relationship state into JSON
 * that RingAiService appends to the prompt. canGift() is the shared gift gate used both there and
 * in apply(). apply() carries out a rescue refusal or a spirit stone gift, records the outcome
 * text on the relationship and in lasting memory, and returns it for display.
 */
package com.example.immortal_cultivation_mod.ring;

import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class RingElderActions {
    /**
     * Measured in ticks: 12000 / 20 = 600 seconds, the ten minutes of world time that the prompt
     * promises.
     */
    static final long TEN_MINUTES = 12000L;

    private RingElderActions() {}

    static JsonObject context(RingElderProfiles profiles, UUID ring, UUID player, long tick) {
        CompoundTag bond = profiles.relationship(ring, player);
        JsonObject facts = new JsonObject();
        facts.addProperty("trust", bond.m_128451_("Trust"));
        facts.addProperty("rescueRefusalSecondsRemaining",
                Math.max(0L, bond.m_128454_("RescueRefusedUntil") - tick) / 20L);
        facts.addProperty("giftEligible", canGift(profiles, ring, player, tick));
        facts.addProperty("giftCooldownSecondsRemaining",
                Math.max(0L, bond.m_128454_("NextChatGiftTick") - tick) / 20L);
        facts.addProperty("onlyGiftItem", "immortal_cultivation_mod:spirit_stone");
        facts.addProperty("lastActualOutcome", bond.m_128461_("LastActionOutcome"));
        return facts;
    }

    static boolean canGift(RingElderProfiles profiles, UUID ring, UUID player, long tick) {
        CompoundTag bond = profiles.relationship(ring, player);
        // A gift needs trust of at least 10, an expired chat-gift cooldown, no active rescue
        // refusal, and a positive spirit_stone count in the elder's GiftStock.
        return bond.m_128451_("Trust") >= 10 && tick >= bond.m_128454_("NextChatGiftTick")
                && !profiles.rescueRefused(ring, player, tick)
                && profiles.profile(ring).m_128469_("GiftStock").m_128451_("spirit_stone") > 0;
    }

    static String apply(ServerPlayer player, UUID ring, RingElderDecision.Action action) {
        RingElderProfiles profiles = RingElderProfiles.get(player.f_8924_);
        long tick = player.f_8924_.m_129783_().m_46467_();
        CompoundTag bond = profiles.relationship(ring, player.m_20148_());
        String outcome = "";
        if (action == RingElderDecision.Action.REFUSE_RESCUE) {
            // A repeated refusal while one is active neither extends the deadline nor costs more
            // trust. A first refusal lowers trust by 15, floored at 0 (12 becomes 0, 40 becomes
            // 25), and adds one offense.
            if (!profiles.rescueRefused(ring, player.m_20148_(), tick)) {
                bond.m_128356_("RescueRefusedUntil", tick + TEN_MINUTES);
                bond.m_128405_("Trust", Math.max(0, bond.m_128451_("Trust") - 15));
                bond.m_128405_("Offenses", bond.m_128451_("Offenses") + 1);
                outcome = "老者动怒：十分钟内不再出手救你。";
            } else outcome = "老者仍在生气，拒绝救援的时限未延长。";
        } else if (action == RingElderDecision.Action.GIFT) {
            if (!canGift(profiles, ring, player.m_20148_(), tick)) outcome = "老者此次未赠物，需缓和关系或等候片刻。";
            else if (!hasRoom(player, new ItemStack((ItemLike) ModItems.SPIRIT_STONE.get()), 6)) outcome = "背包已满，此次未领取赠物。";
            else {
                // Stock is reserved before the inventory call. The number passed to delivered()
                // and shown to the player is count minus gift.m_41613_() read after that call. The
                // cooldown and gift counter change only when something was reserved.
                int count = profiles.reserveGift(ring, "spirit_stone", 5);
                if (count > 0) {
                    ItemStack gift = new ItemStack((ItemLike) ModItems.SPIRIT_STONE.get(), count);
                    player.m_150109_().m_36054_(gift);
                    profiles.delivered(ring, "spirit_stone", count - gift.m_41613_());
                    player.f_36095_.m_38946_();
                    bond.m_128356_("NextChatGiftTick", tick + TEN_MINUTES);
                    bond.m_128405_("ChatGifts", bond.m_128451_("ChatGifts") + 1);
                    outcome = "已收到老者赠予的灵石：" + (count - gift.m_41613_()) + "颗。";
                } else outcome = "老者的灵石存量已尽。";
            }
        }
        // For NONE the outcome stays empty, so nothing is recorded and m_77762_ is not called.
        if (!outcome.isEmpty()) {
            bond.m_128359_("LastActionOutcome", outcome);
            profiles.rememberLasting(ring, player.m_20148_(), outcome);
            profiles.m_77762_();
        }
        return outcome;
    }

    private static boolean hasRoom(ServerPlayer player, ItemStack gift, int count) {
        int room = 0;
        // Adds up per-slot capacity for the gift and returns as soon as the total reaches count,
        // so the whole inventory is scanned only when room falls short.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41619_()) room += gift.m_41741_();
            else if (ItemStack.m_150942_(stack, gift)) room += Math.max(0, stack.m_41741_() - stack.m_41613_());
            if (room >= count) return true;
        }
        return false;
    }
}
