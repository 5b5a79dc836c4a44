/*
 * Loot condition that passes with a probability scaled by the luck of the entity involved. Its
 * chance field is read from data and registered as fortune_chance through the TYPES deferred
 * register.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.forgecompat.CodecLootSerializer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.registries.DeferredRegister;

public record FateLootCondition(float chance) implements LootItemCondition {
    /**
     * Values outside 0 to 1 fail to decode.
     */
    public static final MapCodec<FateLootCondition> CODEC = Codec.floatRange(0, 1).fieldOf("chance").xmap(FateLootCondition::new, FateLootCondition::chance);
    public static final DeferredRegister<LootItemConditionType> TYPES = DeferredRegister.create(Registries.f_256976_, "immortal_cultivation_mod");
    public static final Supplier<LootItemConditionType> TYPE = TYPES.register("fortune_chance", () -> new LootItemConditionType(new CodecLootSerializer<>(CODEC)));

    @Override public LootItemConditionType m_7940_() { return TYPE.get(); }
    @Override public boolean test(LootContext context) {
        // Takes the first living entity from two context parameters in turn, then accepts a third
        // only if it is a player. With none found, luck defaults to 50 and the diagnostic roll
        // receives null. LuckRules.rareChance adjusts chance by that luck, and a float from the
        // loot context's random decides the result.
        Entity owner = context.m_78953_(LootContextParams.f_81458_); if (!(owner instanceof LivingEntity)) owner = context.m_78953_(LootContextParams.f_81456_);
        if (!(owner instanceof LivingEntity)) { Entity opener = context.m_78953_(LootContextParams.f_81455_); owner = opener instanceof Player ? opener : null; }
        int fortune = owner instanceof LivingEntity living ? LuckSystem.luck(living) : 50;
        return DebugEyeDiagnostics.roll(owner instanceof LivingEntity livingOwner ? livingOwner : null, "loot", chance, LuckRules.rareChance(chance, fortune), context.m_230907_().m_188501_());
    }
}
