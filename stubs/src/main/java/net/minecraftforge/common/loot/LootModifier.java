// Stand-in for Forge 47's net.minecraftforge.common.loot.LootModifier (not the real class).
package net.minecraftforge.common.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.Serializer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/** A global loot modifier that applies only when all its loot conditions pass. */
public abstract class LootModifier implements IGlobalLootModifier {
    private static final ResourceKey<Registry<LootItemConditionType>> CONDITION_TYPES =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "loot_condition_type"));

    /**
     * The "conditions" list: each entry is a JSON object whose "condition" names a registered
     * loot condition type, read and written by that type's serializer.
     */
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(LootItemCondition[] input, DynamicOps<T> ops, T prefix) {
            ForgeRegistry<LootItemConditionType> types = ForgeRegistries.registry(CONDITION_TYPES);
            JsonArray array = new JsonArray();
            for (LootItemCondition condition : input) {
                ResourceLocation id = types.getKey(condition.m_7940_());
                if (id == null) {
                    return DataResult.error(() -> "Unregistered loot condition type " + condition.m_7940_());
                }
                JsonObject json = new JsonObject();
                json.addProperty("condition", id.toString());
                ((Serializer) condition.m_7940_().m_79352_()).m_6170_(json, condition, null);
                array.add(json);
            }
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, array));
        }

        @Override
        public <T> DataResult<Pair<LootItemCondition[], T>> decode(DynamicOps<T> ops, T input) {
            JsonElement element = ops.convertTo(JsonOps.INSTANCE, input);
            if (!element.isJsonArray()) {
                return DataResult.error(() -> "Loot conditions must be a list: " + element);
            }
            ForgeRegistry<LootItemConditionType> types = ForgeRegistries.registry(CONDITION_TYPES);
            List<LootItemCondition> out = new ArrayList<>();
            for (JsonElement entry : element.getAsJsonArray()) {
                if (!entry.isJsonObject() || !entry.getAsJsonObject().has("condition")) {
                    return DataResult.error(() -> "Loot condition without a type: " + entry);
                }
                JsonObject json = entry.getAsJsonObject();
                ResourceLocation id = new ResourceLocation(json.get("condition").getAsString());
                LootItemConditionType type = types.getValue(id);
                if (type == null) {
                    return DataResult.error(() -> "Unknown loot condition type " + id);
                }
                // The deserialization context is null too, so conditions that read nested
                // conditions through it fail here, unlike Forge's GSON decoding.
                out.add(type.m_79352_().m_7561_(json, null));
            }
            return DataResult.success(Pair.of(out.toArray(new LootItemCondition[0]), ops.empty()));
        }
    };

    protected final LootItemCondition[] conditions;
    private final Predicate<LootContext> combinedConditions;

    protected LootModifier(LootItemCondition[] conditionsIn) {
        this.conditions = conditionsIn;
        this.combinedConditions = context -> {
            for (LootItemCondition condition : conditionsIn) {
                if (!condition.test(context)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The shared first field of every loot modifier codec: its conditions. */
    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(lm -> lm.conditions));
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        return combinedConditions.test(context) ? doApply(generatedLoot, context) : generatedLoot;
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
