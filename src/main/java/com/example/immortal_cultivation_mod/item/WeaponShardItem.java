/*
 * Builds a weapon shard's tooltip from its shard tag: source weapon, tier, part number, fixed
 * layer capacity, stats, any restriction layers, and reforge hints.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class WeaponShardItem extends Item {
    /**
     * Shards never stack. The reforge check also depends on this, since it requires each shard
     * stack to hold exactly one item.
     */
    public WeaponShardItem(Item.Properties properties) { super(properties.m_41487_(1)); }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> lines,
            TooltipFlag flag) {
        CompoundTag data = WeaponShardSystem.data(stack);
        // A shard without shard data gets only the empty notice and none of the lines below.
        if (data.m_128456_()) {
            lines.add(Component.m_237115_("tooltip.immortal_cultivation_mod.weapon_shard.empty")
                    .m_130940_(ChatFormatting.GRAY)); return;
        }
        // A renamed weapon shows its stored display text as written. Otherwise the stored item
        // translation key is translated.
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.weapon_shard.source",
                data.m_128471_("custom_name")
                        ? Component.m_237113_(data.m_128461_("display_name"))
                        : Component.m_237115_(data.m_128461_("name")))
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237113_(data.m_128461_("item")).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("weapon_tier.immortal_cultivation_mod." + data.m_128451_("tier"))
                .m_130940_(ChatFormatting.YELLOW));
        // The stored index is zero-based, so index 0 of 3 parts reads as part 1 of 3.
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.weapon_shard.part",
                data.m_128451_("index") + 1, data.m_128451_("parts"))
                .m_130940_(ChatFormatting.AQUA));
        // The capacity shown is always the fixed 72 layers per shard.
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.weapon_shard.layers",
                72)
                .m_130940_(ChatFormatting.DARK_AQUA));
        // Locale.ROOT keeps a dot as the decimal separator, so an attack of 7 shows as 7.0.
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.weapon_shard.stats",
                String.format(Locale.ROOT, "%.1f", data.m_128459_("attack")),
                data.m_128451_("max_durability")).m_130940_(ChatFormatting.GRAY));
        // Missing entries read as zero, so only restriction types with at least one layer get a
        // line.
        CompoundTag restrictions = data.m_128469_("layers");
        for (WeaponRestrictionSystem.RestrictionType type :
                WeaponRestrictionSystem.RestrictionType.values()) {
            if (restrictions.m_128451_(type.id()) > 0)
                lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod." +
                                "weapon_shard.restriction",
                        Component.m_237115_("restriction.immortal_cultivation_mod."
                                + type.id()), restrictions.m_128451_(type.id()))
                        .m_130940_(ChatFormatting.BLUE));
        }
        lines.add(Component.m_237115_("tooltip.immortal_cultivation_mod.weapon_shard.reforge")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.immortal_cultivation_mod.weapon_shard.additive")
                .m_130940_(ChatFormatting.GRAY));

    }
}
