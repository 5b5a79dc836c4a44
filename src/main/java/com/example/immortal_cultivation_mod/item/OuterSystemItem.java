/*
 * Defines an item that carries an outer-system type id in its custom data and binds that system to
 * a player on right-click. Use is refused while the player already has a system equipped. The
 * client side returns without binding, and the server side delegates to
 * OuterSystemManager.bindFromItem, whose result decides success. The type is read and written
 * through StackData on CUSTOM_DATA, and the display name switches to a bound form once the type
 * key exists. Curios hooks restrict the item to the SLOT slot, allow unequipping only for players
 * with the f_35937_ ability flag, block dropping, and keep it on death.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.system.OuterSystemData;
import com.example.immortal_cultivation_mod.system.OuterSystemManager;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * 外部系统物品。
 * <p>
 * {@link OuterSystemType 类型} 记录在 NBT 中；右键时由
 * {@link OuterSystemManager#bindFromItem} 绑定给玩家，装备在 Curios 的系统槽中。
 */
public class OuterSystemItem extends Item implements ICurioItem {

    /** Curios 槽位 id。 */
    public static final String SLOT = "system";

    /**
     * This custom-data key is shared by getType, setType and m_7626_, so renaming it orphans the
     * types on existing stacks.
     */
    private static final String TYPE_TAG = "OuterSystemType";

    public OuterSystemItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // 一个角色只能拥有一份系统
        if (OuterSystemData.equipped(player).isPresent()) {
            // The equipped check comes before the side check, so client and server reject the same
            // way and no second system can be bound.
            return InteractionResultHolder.m_19098_(stack);
        }

        if (level.f_46443_) {
            // The client returns here without binding; only the server path below changes player
            // state.
            return InteractionResultHolder.m_19092_(stack, true);
        }

        // A non-ServerPlayer, or a false result from bindFromItem, falls through to the failing
        // result below.
        if (player instanceof ServerPlayer serverPlayer && OuterSystemManager.bindFromItem(serverPlayer, stack)) {
            return InteractionResultHolder.m_19092_(stack, false);
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    // --- NBT 读写 -------------------------------------------------------------------

    public static ItemStack create(OuterSystemType type) {
        // Builds a fresh SYSTEM stack and tags it, so the returned stack already carries a type.
        ItemStack stack = new ItemStack(ModItems.SYSTEM.get());
        setType(stack, type);
        return stack;
    }

    public static OuterSystemType getType(ItemStack stack) {
        // If the key is absent, what getType returns depends on how byId treats the value
        // m_128461_ gives for a missing key.
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return OuterSystemType.byId(tag.m_128461_(TYPE_TAG));
    }

    public static void setType(ItemStack stack, OuterSystemType type) {
        // Reads the current custom data, adds the type id and stores the tag back, so other keys
        // already in that tag stay on the stack.
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.m_128359_(TYPE_TAG, type.id());
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** 带有类型的系统显示其类型名，否则使用默认名称。 */
    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Testing for the key's presence, rather than calling getType, means untagged stacks keep
        // the default item name.
        if (!tag.m_128441_(TYPE_TAG)) {
            return super.m_7626_(stack);
        }
        // The type's own translation key is passed as an argument to the bound-name translation.
        return Component.m_237110_("item.immortal_cultivation_mod.system.bound",
                Component.m_237115_(getType(stack).translationKey()));
    }

    // --- Curios：独立系统槽，死后留存 ---------------------------------------------

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Any slot id other than SLOT is refused, so the item cannot sit in ordinary Curios slots.
        return SLOT.equals(slotContext.identifier());
    }

    /** 只有创造模式玩家可以手动换下。 */
    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        // Any wearer that is not a Player can never unequip the item.
        return slotContext.entity() instanceof Player player && player.m_150110_().f_35937_;
    }

    /** 不允许从背包扔出。 */
    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return false;
    }

    /** 系统永不掉落，主人死后留在系统槽中。 */
    @Override
    public ICurio.DropRule getDropRule(SlotContext slotContext, DamageSource source,
                                       int lootingLevel, boolean recentlyHit, ItemStack stack) {
        return ICurio.DropRule.ALWAYS_KEEP;
    }
}
