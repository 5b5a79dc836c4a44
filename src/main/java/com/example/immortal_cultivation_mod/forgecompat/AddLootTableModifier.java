/*
 * Global loot modifier that, once its conditions pass, resolves the loot table named in its data
 * and adds every stack that table yields to the drops already being generated. A static codec
 * reads the inherited conditions plus a "table" field and builds instances through the private
 * constructor. A static block queues that codec in a deferred register under "backport_add_table".
 * register must be given an event bus so the queued entry is actually registered and the modifier
 * can be decoded from data.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class AddLootTableModifier extends LootModifier {
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> REGISTRY = DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "immortal_cultivation_mod");
    /**
     * codecStart supplies the conditions array and "table" is decoded as a resource location;
     * apply passes them to the constructor in that order, and forGetter lets the same codec encode
     * an instance back out.
     */
    private static final Codec<AddLootTableModifier> CODEC = RecordCodecBuilder.create(instance -> codecStart(instance).and(ResourceLocation.f_135803_.fieldOf("table").forGetter(value -> value.table)).apply(instance, AddLootTableModifier::new));

    static {
        // Runs on class load, which calling register(bus) triggers, so the entry is queued before
        // the deferred register is attached to the bus.
        REGISTRY.register("backport_add_table", () -> CODEC);
    }

    private final ResourceLocation table;

    private AddLootTableModifier(LootItemCondition[] conditions, ResourceLocation table) {
        super(conditions);
        this.table = table;
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // Results go through loot::add, so new stacks are appended after the existing drops, which
        // are all kept.
        context.m_78952_().m_7654_().m_278653_().m_278676_(table).m_79131_(context, loot::add);
        return loot;
    }
}
