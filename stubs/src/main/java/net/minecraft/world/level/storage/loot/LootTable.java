// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootTable (not the real class).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

/**
 * A loot table read from its JSON: pools roll a number of times and pick weighted item entries;
 * conditions (random_chance and the registered condition types) and set_count are applied.
 */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of());
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement element : json.getAsJsonArray("pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                if (pool.has("entries")) {
                    for (JsonElement e : pool.getAsJsonArray("entries")) {
                        JsonObject entry = e.getAsJsonObject();
                        String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                        Item item = null;
                        // Only item-type entries yield anything; tag, loot_table and composite
                        // entries give nothing here, unlike Minecraft.
                        if (type.endsWith("item") && entry.has("name")) {
                            item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(entry.get("name").getAsString()));
                        }
                        int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                        JsonElement count = null;
                        if (entry.has("functions")) {
                            for (JsonElement f : entry.getAsJsonArray("functions")) {
                                JsonObject function = f.getAsJsonObject();
                                // Only set_count is applied; Minecraft applies every function of
                                // an entry, pool and table.
                                if (function.get("function").getAsString().endsWith("set_count")) {
                                    count = function.get("count");
                                }
                            }
                        }
                        entries.add(new Entry(item, weight, count, conditions(entry)));
                    }
                }
                // Bonus rolls and entry quality are ignored, so luck never changes rolls or
                // weights as it does in Minecraft.
                JsonElement rolls = pool.has("rolls") ? pool.get("rolls") : null;
                pools.add(new Pool(rolls, entries, conditions(pool)));
            }
        }
        return new LootTable(pools);
    }

    private static List<JsonObject> conditions(JsonObject owner) {
        List<JsonObject> out = new ArrayList<>();
        if (owner.has("conditions")) {
            JsonArray array = owner.getAsJsonArray("conditions");
            for (JsonElement c : array) {
                out.add(c.getAsJsonObject());
            }
        }
        return out;
    }

    static int number(JsonElement value, RandomSource random, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value.isJsonPrimitive()) {
            return (int) Math.floor(value.getAsFloat());
        }
        JsonObject range = value.getAsJsonObject();
        if (range.has("min") && range.has("max")) {
            float min = range.get("min").getAsFloat();
            float max = range.get("max").getAsFloat();
            return Math.round(min + random.m_188501_() * (max - min));
        }
        if (range.has("n") && range.has("p")) {
            int n = range.get("n").getAsInt();
            float p = range.get("p").getAsFloat();
            int hits = 0;
            for (int i = 0; i < n; i++) {
                if (random.m_188501_() < p) {
                    hits++;
                }
            }
            return hits;
        }
        return fallback;
    }

    @SuppressWarnings("unchecked")
    static boolean passes(List<JsonObject> conditions, LootContext context) {
        for (JsonObject condition : conditions) {
            String id = condition.get("condition").getAsString();
            if (id.endsWith("random_chance")) {
                if (context.m_230907_().m_188501_() >= condition.get("chance").getAsFloat()) {
                    return false;
                }
                continue;
            }
            LootItemConditionType type = BuiltInRegistries.shared(Registries.f_256976_).m_7745_(new ResourceLocation(id));
            // An unregistered condition id is skipped as passing; Minecraft rejects unknown
            // condition types when loading the table.
            if (type == null) {
                continue;
            }
            LootItemCondition parsed = (LootItemCondition) type.m_79352_().m_7561_(condition, null);
            if (!parsed.test(context)) {
                return false;
            }
        }
        return true;
    }

    public void m_79131_(LootContext context, Consumer<ItemStack> output) {
        for (Pool pool : this.pools) {
            if (!passes(pool.conditions, context)) {
                continue;
            }
            int rolls = number(pool.rolls, context.m_230907_(), 1);
            for (int i = 0; i < rolls; i++) {
                List<Entry> usable = new ArrayList<>();
                int total = 0;
                for (Entry entry : pool.entries) {
                    if (passes(entry.conditions, context)) {
                        usable.add(entry);
                        total += Math.max(0, entry.weight);
                    }
                }
                if (total <= 0) {
                    continue;
                }
                int pick = context.m_230907_().m_188503_(total);
                for (Entry entry : usable) {
                    pick -= Math.max(0, entry.weight);
                    if (pick < 0) {
                        if (entry.item != null) {
                            int count = number(entry.count, context.m_230907_(), 1);
                            if (count > 0) {
                                // Counts above the stack limit stay one stack here; Minecraft
                                // splits them.
                                output.accept(new ItemStack(entry.item, count));
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    public List<ItemStack> m_287195_(LootParams params) {
        List<ItemStack> out = new ArrayList<>();
        this.m_79131_(new LootContext(params, params.m_287182_().f_46441_), out::add);
        return out;
    }

    private record Pool(JsonElement rolls, List<Entry> entries, List<JsonObject> conditions) {
    }

    private record Entry(Item item, int weight, JsonElement count, List<JsonObject> conditions) {
    }
}
