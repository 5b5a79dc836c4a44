/*
 * Items of three kinds: two mirrors that inspect luck and a coin worn as a charm. Using a mirror
 * on the server inspects the living entity the player looks at within 16 blocks, or the player if
 * there is none, and passes a precise flag for PRECISE_MIRROR before starting a 20-tick cooldown.
 * The coin does nothing on use and is the only kind allowed in the "charm" Curios slot. Any mirror
 * found in a curio slot during its tick is removed and placed back in the player's inventory.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.fate.FateTechniques;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class FortuneArtifactItem extends Item implements ICurioItem {
    public enum Kind { MIRROR, PRECISE_MIRROR, COIN }
    private final Kind kind;
    public FortuneArtifactItem(Properties properties, Kind kind) { super(properties); this.kind = kind; }
    /**
     * Mirrors are refused for every slot, and the coin is refused outside "charm".
     */
    @Override public boolean canEquip(SlotContext context, ItemStack stack) { return kind == Kind.COIN && "charm".equals(context.identifier()); }
    @Override public void curioTick(SlotContext context, ItemStack stack) {
        // Only the coin may stay equipped; mirrors are moved back into the inventory.
        if (kind == Kind.COIN || !(context.entity() instanceof ServerPlayer player)) return;
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(inventory -> {
            ICurioStacksHandler slot = inventory.getCurios().get(context.identifier());
            if (slot == null) return;
            // Picks the cosmetic or the regular stack handler to match where this tick came from.
            IDynamicStackHandler stacks = context.cosmetic() ? slot.getCosmeticStacks() : slot.getStacks();
            // An index outside the handler's range is ignored instead of being read.
            if (context.index() < 0 || context.index() >= stacks.getSlots()) return;
            ItemStack equipped = stacks.getStackInSlot(context.index());
            // Acts only if the slot still holds this item, so a stack that has already been moved
            // is not touched again.
            if (equipped.m_41720_() != this) return;
            // The copy is taken before the slot is emptied, so the returned stack keeps its
            // contents.
            ItemStack returned = equipped.m_41777_();
            stacks.setStackInSlot(context.index(), ItemStack.f_41583_);
            player.m_150109_().m_150079_(returned);
        });
    }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The coin passes on use, letting other handling take over.
        if (kind == Kind.COIN) return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        if (player instanceof ServerPlayer serverPlayer) {
            // A null result from lookedAt falls back to the player, so a mirror inspects its user
            // when nothing is targeted.
            LivingEntity target = FateTechniques.lookedAt(serverPlayer, 16.0); LuckSystem.inspect(serverPlayer, target == null ? player : target, kind == Kind.PRECISE_MIRROR);
            player.m_36335_().m_41524_(this, 20);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
    /**
     * The key comes from the lowercased kind name; for example, PRECISE_MIRROR gives
     * …artifact.precise_mirror, and Locale.ROOT keeps the lowercasing independent of the system
     * locale.
     */
    @Override public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237115_("luck.immortal_cultivation_mod.artifact." + kind.name().toLowerCase(Locale.ROOT)).m_130940_(ChatFormatting.GRAY)); }
}
