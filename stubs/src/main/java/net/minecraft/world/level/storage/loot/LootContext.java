// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootContext (not the real class).
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    public LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public <T> T m_78953_(LootContextParam<T> param) {
        return this.params.m_287159_(param);
    }

    public RandomSource m_230907_() {
        return this.random;
    }

    public ServerLevel m_78952_() {
        return this.params.m_287182_();
    }

    public float m_78945_() {
        return this.params.m_287214_();
    }
}
