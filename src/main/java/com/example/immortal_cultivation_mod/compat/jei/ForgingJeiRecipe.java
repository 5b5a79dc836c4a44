package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** One forging recipe as JEI shows it: the jade slip that teaches it and the stack it yields. */
public record ForgingJeiRecipe(ResourceLocation id, ItemStack jadeSlip, ForgingSystem.ForgingRecipe forgingRecipe,
                               ItemStack result) {
}
