// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.predicates.LootItemConditionType (not the real class).
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemConditionType {
    private final net.minecraft.world.level.storage.loot.Serializer<? extends LootItemCondition> serializer;

    public LootItemConditionType(net.minecraft.world.level.storage.loot.Serializer<? extends LootItemCondition> serializer) {
        this.serializer = serializer;
    }

    public net.minecraft.world.level.storage.loot.Serializer<? extends LootItemCondition> m_79352_() {
        return this.serializer;
    }
}
