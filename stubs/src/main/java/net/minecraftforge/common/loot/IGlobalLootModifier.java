// Stand-in for Forge 47's net.minecraftforge.common.loot.IGlobalLootModifier (not the real class).
package net.minecraftforge.common.loot;

public interface IGlobalLootModifier {
}
