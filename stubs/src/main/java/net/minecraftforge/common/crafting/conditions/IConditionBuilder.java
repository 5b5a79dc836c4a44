// Stand-in for Forge 47's net.minecraftforge.common.crafting.conditions.IConditionBuilder (not the real class).
package net.minecraftforge.common.crafting.conditions;

/** Mixed into recipe providers for building recipe conditions; the mod's provider uses none. */
public interface IConditionBuilder {
}
