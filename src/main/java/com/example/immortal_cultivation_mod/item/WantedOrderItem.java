/*
 * Builds wanted-order items whose custom data holds a target's name, skin, realm and reward, and
 * opens the order screen when one is used. On the server the stored tag is read first. If any
 * field is blank or the count is not positive, the tag is refilled from the closest wanted NPC
 * nearby and written back onto the held stack. The reward id is then resolved with a spirit-stone
 * fallback, blank display fields get defaults, and a payload tells the client to open the screen.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class WantedOrderItem extends Item {

    /**
     * Keys in the stack's custom-data tag. create writes them, and the use handler and
     * isIncomplete read them back.
     */
    private static final String NAME = "WantedName", SKIN = "WantedSkin", REALM = "WantedRealm",
            REWARD_ITEM = "RewardItem", REWARD_COUNT = "RewardCount";
    public WantedOrderItem(Item.Properties properties) { super(properties); }

    /**
     * A reward count below one is stored as one, so a count of 0 becomes 1 and isIncomplete
     * accepts it.
     */
    public static ItemStack create(String name, String skin, String realm, String rewardItem, int rewardCount) {
        ItemStack stack = new ItemStack(ModItems.WANTED_ORDER.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(NAME, name); tag.m_128359_(SKIN, skin); tag.m_128359_(REALM, realm);
        tag.m_128359_(REWARD_ITEM, rewardItem); tag.m_128405_(REWARD_COUNT, Math.max(1, rewardCount));
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server resolves the order and sends the payload. The client just returns the
        // held stack.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Recovery replaces the whole tag, not only the blank fields. If no wanted NPC is in
            // range, the incomplete tag is kept and the defaults below fill the gaps.
            if (isIncomplete(tag)) {
                Optional<ItemStack> recovered = nearestWantedOrder(serverPlayer);
                if (recovered.isPresent()) {
                    tag = StackData.getOrDefault(recovered.get(), DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                    StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
            }
            String rewardId = tag.m_128461_(REWARD_ITEM);
            ResourceLocation rewardLocation = ResourceLocation.m_135820_(rewardId);
            // An id that cannot be parsed gives air directly, and an unregistered id resolves to
            // air in the item registry, so both fall through to the spirit stone.
            Item reward = rewardLocation == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(rewardLocation);
            if (reward == Items.f_41852_) reward = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", "spirit_stone"));
            String rewardKey = reward.m_5524_();
            String skin = tag.m_128461_(SKIN), name = tag.m_128461_(NAME), realm = tag.m_128461_(REALM);
            // The client gets the reward's translation key, not the item itself, plus a count
            // floored at one.
            PacketDistributor.sendToPlayer(serverPlayer, new ModPayloads.ClientboundOpenWantedOrderPayload(
                    skin.isBlank() ? "zhuji1" : skin,
                    name.isBlank() ? Component.m_237115_("screen.immortal_cultivation_mod.wanted_unknown").getString() : name,
                    realm.isBlank() ? "练气前期" : realm, rewardKey, Math.max(1, tag.m_128451_(REWARD_COUNT))));
        }
        // The same stack is returned on both sides; only the result type depends on the
        // client-side flag.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private static boolean isIncomplete(CompoundTag tag) {
        return tag.m_128461_(NAME).isBlank() || tag.m_128461_(SKIN).isBlank() || tag.m_128461_(REALM).isBlank()
                || tag.m_128461_(REWARD_ITEM).isBlank() || tag.m_128451_(REWARD_COUNT) <= 0;
    }

    /**
     * Searches path-finding mobs within the player's bounding box grown by 32 blocks. It keeps
     * cultivation NPCs whose identity is "wanted", takes the one with the smallest squared
     * distance, and has the profile build an order from it. The result is empty when nothing
     * matches.
     */
    private static Optional<ItemStack> nearestWantedOrder(ServerPlayer player) {
        return player.m_9236_().m_6443_(PathfinderMob.class, player.m_20191_().m_82400_(32.0),
                mob -> mob instanceof CultivationNpc npc && "wanted".equals(NpcProfile.identity(mob, npc.npcArchetype())))
                .stream().min(Comparator.comparingDouble(player::m_20280_)).map(NpcProfile::createWantedOrder);
    }
}
