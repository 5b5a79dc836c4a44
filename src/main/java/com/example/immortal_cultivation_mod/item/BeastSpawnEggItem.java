/*
 * Spawn egg for a realm beast whose display name shows the realm stored in its EntityTag, if one
 * is stored. selectRealm writes that realm after clamping it against the egg's entity type.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.BeastRealms;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * Spawn egg of a realm beast. A chosen realm is kept in the egg's "EntityTag", which spawning copies
 * onto the beast, so the beast loads at that realm.
 */
public class BeastSpawnEggItem extends ForgeSpawnEggItem {
    public BeastSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight,
                             Properties properties) {
        super(type, background, highlight, properties);
    }

    public static void selectRealm(ItemStack stack, int realm) {
        // Stacks of other items are left untouched.
        if (!(stack.m_41720_() instanceof BeastSpawnEggItem egg)) return;
        CompoundTag tag = stack.m_41784_();
        // An absent EntityTag comes back as a fresh compound that is not attached to the stack, so
        // the put two lines down is what stores it.
        CompoundTag entityTag = tag.m_128469_("EntityTag");
        // The requested realm is clamped by BeastRealms.clamp against the entity type this egg
        // resolves from the tag, so an out-of-range realm is never stored.
        entityTag.m_128405_(BeastRealms.NBT_KEY, BeastRealms.clamp(egg.m_43228_(tag), realm));
        tag.m_128365_("EntityTag", entityTag);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Eggs with no tag, or with an EntityTag lacking the realm key, keep the plain egg name.
        if (tag == null || !tag.m_128469_("EntityTag").m_128441_(BeastRealms.NBT_KEY)) return super.m_7626_(stack);
        return BeastRealms.prefix(tag.m_128469_("EntityTag").m_128451_(BeastRealms.NBT_KEY), super.m_7626_(stack));
    }
}
