/*
 * Defines a fur material whose realm is stored as a string in the stack's custom data. Reads and
 * writes both pass through normalizeRealm, so the value seen is always one of three mid-stage
 * names, with DEFAULT_REALM covering any other realm. realmIndex feeds the name prefix from
 * BeastRealms, and the tooltip shows displayRealm in light purple. Empty stacks read as the
 * default realm and are never written.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 幻雾狐毛皮素材。
 *
 * <p>名称前缀显示素材的境界，由 {@link BeastRealms#prefix} 拼装。
 *
 * <p>境界记录在堆叠的 {@code custom_data}：
 * <ul>
 *   <li>{@code immortal_cultivation_mod.phantom_veil_fur_realm} — 素材境界</li>
 * </ul>
 */
public final class PhantomVeilFurItem extends Item {

    /** 无记录时的默认境界（元婴中期）。 */
    public static final String DEFAULT_REALM = "\u5143\u5a74\u4e2d\u671f";

    /**
     * Holds the custom-data key under which the realm string is stored.
     */
    private static final String FUR_REALM = "immortal_cultivation_mod.phantom_veil_fur_realm";

    public PhantomVeilFurItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A stack with no stored realm still gets a prefix, taken from the default realm's index.
        return BeastRealms.prefix(realmIndex(stack), super.m_7626_(stack));
    }

    // --- 境界 --------------------------------------------------------------------

    public static String realm(ItemStack stack) {
        // Empty stacks skip the data lookup and report the default realm.
        if (stack.m_41619_()) {
            return DEFAULT_REALM;
        }
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Normalising on read means a value stored without normalising still comes back as one of
        // the three allowed names.
        return normalizeRealm(tag.m_128461_(FUR_REALM));
    }

    public static int realmIndex(ItemStack stack) {
        return CultivationLevels.getRealmIndex(realm(stack));
    }

    /** 写定素材的境界。 */
    public static void setRealm(ItemStack stack, String realm) {
        if (stack.m_41619_()) {
            // Writes to an empty stack are dropped silently.
            return;
        }
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.m_128359_(FUR_REALM, normalizeRealm(realm));
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static String displayRealm(String realm) {
        // The realm is normalised first, so any input string resolves to the level definition of
        // an allowed realm.
        return CultivationLevels.getLevelDef(normalizeRealm(realm)).realm();
    }

    /** 归一到筑基/金丹/元婴的中期；其他大境界一律按默认境界。 */
    public static String normalizeRealm(String realm) {
        // DEFAULT_REALM is the same string as the index-4 case. For example, a realm at index 1 or
        // 5 normalises to the index-4 value, while index 3 keeps its own mid-stage name.
        return switch (CultivationLevels.getRealmIndex(realm)) {
            case 2 -> "\u7b51\u57fa\u4e2d\u671f";
            case 3 -> "\u91d1\u4e39\u4e2d\u671f";
            case 4 -> "\u5143\u5a74\u4e2d\u671f";
            default -> DEFAULT_REALM;
        };
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // The realm line is added before super's lines, so it appears first among the lines added
        // by this call.
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.phantom_veil_fur.realm",
                        displayRealm(realm(stack)))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        super.m_7373_(stack, context, tooltip, flag);
    }
}
