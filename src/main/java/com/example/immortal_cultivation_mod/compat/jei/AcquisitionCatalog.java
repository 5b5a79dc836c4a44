/*
 * Builds the JEI acquisition recipes from loot-table JSON bundled on the classpath, plus one
 * recipe for each flame seed item. collect reads an index of resource paths. It keeps files under
 * loot_tables as tables keyed by id and keeps backport_add_table files as modifiers. It then turns
 * each table, and each modifier's bonus table, into recipes through appendTable and visit. visit
 * walks composite entries recursively, carrying readable condition notes built by conditions, and
 * emits one recipe per item entry. Mob recipes whose icon is a beast spawn egg are then split per
 * realm, and the whole list is sorted by id.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.entity.BeastRealmEvents;
import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameSeedItem;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.BeastSpawnEggItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;

public final class AcquisitionCatalog {
    private static final String MOD = "immortal_cultivation_mod";
    private AcquisitionCatalog() {}

    /**
     * The try covers the whole index loop, so a failure in one file is logged and stops the
     * remaining index entries. Tables parsed before that point, and the flame recipes, are still
     * returned. The result is immutable and sorted by id string.
     */
    public static List<AcquisitionRecipe> collect() {
        Map<ResourceLocation, JsonObject> tables = new LinkedHashMap<>();
        List<JsonObject> modifiers = new ArrayList<>();
        // Each index line is a classpath resource path; reader throws IOException when the
        // resource is absent, which the catch below logs.
        try (BufferedReader index = reader("assets/immortal_cultivation_mod/jei/loot_index.txt")) {
            for (String tableFile : index.lines().toList()) {
                try (BufferedReader table = reader(tableFile)) {
                    JsonObject json = JsonParser.parseReader(table).getAsJsonObject();
                    // A path such as data/minecraft/loot_tables/blocks/stone.json becomes table id
                    // minecraft:blocks/stone: the namespace is the segment after data/ and the
                    // .json suffix is cut off.
                    if (tableFile.contains("/loot_tables/")) {
                        String[] parts = tableFile.split("/loot_tables/", 2);
                        String namespace = parts[0].substring("data/".length());
                        tables.put(new ResourceLocation(namespace, parts[1].substring(0, parts[1].length() - ".json".length())), json);
                    } else if ((MOD + ":backport_add_table").equals(string(json, "type", ""))) {
                        modifiers.add(json);
                    }
                }
            }
        } catch (RuntimeException | IOException exception) {
            LogUtils.getLogger().error("Unable to read JEI acquisition loot catalog", exception);
        }
        List<AcquisitionRecipe> recipes = new ArrayList<>();
        // Each plain table acts as both its own source table and its own data table.
        for (Map.Entry<ResourceLocation, JsonObject> entry : tables.entrySet()) {
            appendTable(recipes, entry.getKey(), entry.getKey(), entry.getValue());
        }
        // A modifier adds its bonus table under every table its conditions point at, and keeps the
        // bonus table as the data table. A modifier whose bonus table was not loaded adds nothing.
        for (JsonObject modifier : modifiers) {
            JsonObject bonus = tables.get(new ResourceLocation(modifier.get("table").getAsString()));
            if (bonus != null) {
                for (ResourceLocation source : modifierSources(modifier)) {
                    appendTable(recipes, source, new ResourceLocation(modifier.get("table").getAsString()), bonus);
                }
            }
        }
        // Flame recipes are added before realm expansion, which only touches MOB recipes, so they
        // pass through unchanged.
        recipes.addAll(flames());
        expandBeastRealms(recipes);
        // Sorting by id string makes the display order independent of the index file's order.
        recipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        return List.copyOf(recipes);
    }

    /**
     * Replaces each mob recipe whose source icon is a BeastSpawnEggItem with one recipe per realm
     * variant of that beast. The original is removed even if no realm yields a recipe. Iterating a
     * copy lets the loop remove from and add to the live list. Each variant appends /realm_N to
     * the id, so .../p0_e0 becomes .../p0_e0/realm_2, and its source name is prefixed through
     * BeastRealms.prefix.
     */
    private static void expandBeastRealms(List<AcquisitionRecipe> recipes) {
        for (var recipe : List.copyOf(recipes)) {
            if (recipe.kind() != AcquisitionRecipe.Kind.MOB
                    || !(recipe.sourceIcon().m_41720_() instanceof BeastSpawnEggItem egg)) {
                continue;
            }
            recipes.remove(recipe);
            for (int realm : BeastRealms.variants(egg.m_43228_(recipe.sourceIcon().m_41783_()))) {
                ItemStack result = BeastRealmEvents.realmDrop(recipe.result(), realm);
                if (result.m_41619_()) {
                    continue;
                }
                ItemStack icon = recipe.sourceIcon().m_41777_();
                BeastSpawnEggItem.selectRealm(icon, realm);
                recipes.add(new AcquisitionRecipe(new ResourceLocation(
                        recipe.id().m_135827_(), recipe.id().m_135815_() + "/realm_" + realm),
                        recipe.kind(), BeastRealms.prefix(realm, recipe.sourceName()), icon,
                        result, recipe.details(), recipe.relatedItems()));
            }
        }
    }

    /**
     * Loads through the class loader, so paths are relative to the classpath root, and decodes the
     * content as UTF-8.
     */
    private static BufferedReader reader(String file) throws IOException {
        InputStream in = AcquisitionCatalog.class.getClassLoader().getResourceAsStream(file);
        if (in == null) throw new IOException("Missing acquisition resource " + file);
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Gathers the table ids named by forge:loot_table_id conditions anywhere in the modifier's
     * conditions. Duplicates are removed, keeping first-seen order.
     */
    public static List<ResourceLocation> modifierSources(JsonObject json) {
        List<ResourceLocation> sources = new ArrayList<>();
        findTableIds(json.get("conditions"), sources);
        return sources.stream().distinct().toList();
    }

    /**
     * Arrays are searched element by element. Objects that are not a table-id condition are
     * searched only through their terms key; other nested keys are not followed.
     */
    private static void findTableIds(JsonElement element, List<ResourceLocation> sources) {
        if (element == null) return;
        if (element.isJsonArray()) element.getAsJsonArray().forEach(child -> findTableIds(child, sources));
        else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if ("forge:loot_table_id".equals(string(object, "condition", ""))) sources.add(new ResourceLocation(object.get("loot_table_id").getAsString()));
            else if (object.has("terms")) findTableIds(object.get("terms"), sources);
        }
    }

    /**
     * The source table's path must contain a folder prefix, and the part after it is the source's
     * registry id, so minecraft:entities/zombie yields entity id minecraft:zombie. Entities and
     * blocks missing from their registry give no recipes. So do chest tables ending in _bonus and
     * tables in any other folder.
     */
    public static void appendTable(List<AcquisitionRecipe> out, ResourceLocation sourceTable,
                                   ResourceLocation dataTable, JsonObject table) {
        String path = sourceTable.m_135815_();
        int slash = path.indexOf('/');
        if (slash < 0) return;
        ResourceLocation sourceId = new ResourceLocation(sourceTable.m_135827_(), path.substring(slash + 1));
        Component sourceName;
        ItemStack sourceIcon;
        AcquisitionRecipe.Kind kind;
        if (path.startsWith("entities/")) {
            if (!BuiltInRegistries.f_256780_.m_7804_(sourceId)) return;
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(sourceId);
            sourceName = type.m_20676_();
            // Entities without a Forge spawn egg use a fixed fallback item as their icon.
            SpawnEggItem egg = ForgeSpawnEggItem.fromEntityType(type);
            sourceIcon = new ItemStack(egg == null ? Items.f_42583_ : egg);
            kind = AcquisitionRecipe.Kind.MOB;
        } else if (path.startsWith("blocks/")) {
            if (!BuiltInRegistries.f_256975_.m_7804_(sourceId)) return;
            Block block = BuiltInRegistries.f_256975_.m_7745_(sourceId);
            sourceName = block.m_49954_();
            // A block whose item form equals Items.f_41852_ is shown with a different fixed item
            // instead.
            sourceIcon = new ItemStack(block.m_5456_() == Items.f_41852_ ? Items.f_42385_ : block.m_5456_());
            kind = AcquisitionRecipe.Kind.BLOCK;
        } else if (path.startsWith("chests/") && !path.endsWith("_bonus")) {
            // The chest name wraps a per-table key. For chests/simple_dungeon the path is
            // simple_dungeon, the key ends in source.simple_dungeon, and the readable form is
            // "simple dungeon".
            sourceName = text("chest_source", Component.m_264568_(
                    "jei.immortal_cultivation_mod.source." + sourceId.m_135815_().replace('/', '.'),
                    humanName(sourceId.m_135815_())));
            sourceIcon = new ItemStack(Items.f_42009_);
            kind = AcquisitionRecipe.Kind.CHEST;
        } else {
            return;
        }
        // Pool and entry numbers make up the branch suffix, which keeps recipe ids distinct within
        // one table.
        int poolNumber = 0;
        for (JsonElement poolElement : array(table, "pools")) {
            JsonObject pool = poolElement.getAsJsonObject();
            List<Component> poolNotes = new ArrayList<>();
            // A pool without rolls is reported as 1 roll.
            poolNotes.add(text("rolls", number(pool.get("rolls"), "1")));
            poolNotes.addAll(conditions(pool.get("conditions")));
            JsonArray entries = array(pool, "entries");
            // Entries without a weight count as 1. A pool holding a weight-3 entry and an
            // unweighted one totals 4, so the first shows 3 of 4. Single-entry pools get no weight
            // note.
            int totalWeight = 0;
            for (JsonElement entry : entries) totalWeight += weight(entry.getAsJsonObject());
            int entryNumber = 0;
            for (JsonElement entryElement : entries) {
                // Each entry starts from its own copy of the pool notes, so one entry's notes
                // never leak into a sibling.
                List<Component> entryNotes = new ArrayList<>(poolNotes);
                if (entries.size() > 1) entryNotes.add(text("weight", weight(entryElement.getAsJsonObject()), totalWeight));
                visit(out, sourceTable, dataTable, kind, sourceName, sourceIcon, entryElement.getAsJsonObject(),
                        entryNotes, "p" + poolNumber + "_e" + entryNumber++);
            }
            poolNumber++;
        }
    }

    /**
     * Composite entries recurse into their children with a _cN branch suffix, item entries become
     * one recipe, and every other entry type is dropped. Notes build up from pool to entry to
     * child, so each recipe lists every condition on its path.
     */
    private static void visit(List<AcquisitionRecipe> out, ResourceLocation sourceTable, ResourceLocation dataTable,
                              AcquisitionRecipe.Kind kind, Component sourceName, ItemStack sourceIcon, JsonObject entry,
                              List<Component> inherited, String branch) {
        List<Component> notes = new ArrayList<>(inherited);
        notes.addAll(conditions(entry.get("conditions")));
        String type = string(entry, "type", "");
        if ("minecraft:alternatives".equals(type) || "minecraft:group".equals(type) || "minecraft:sequence".equals(type)) {
            // For alternatives, a later child is reached only when the earlier ones fail. Each
            // earlier child's conditions are therefore added as a negated note to later siblings.
            // Group and sequence children only inherit the parent notes.
            List<Component> previousFailures = new ArrayList<>();
            int child = 0;
            for (JsonElement childElement : array(entry, "children")) {
                List<Component> childNotes = new ArrayList<>(notes);
                childNotes.addAll(previousFailures);
                visit(out, sourceTable, dataTable, kind, sourceName, sourceIcon, childElement.getAsJsonObject(),
                        childNotes, branch + "_c" + child++);
                if ("minecraft:alternatives".equals(type)) {
                    // an unconditional alternative always matches, so later children are unreachable
                    List<Component> childConditions = conditions(childElement.getAsJsonObject().get("conditions"));
                    if (childConditions.isEmpty()) break;
                    previousFailures.add(text("not", join(childConditions, "; ")));
                }
            }
            return;
        }
        if (!"minecraft:item".equals(type)) return;
        // An unparsable name or an item missing from the registry yields no recipe.
        ResourceLocation itemId = ResourceLocation.m_135820_(string(entry, "name", ""));
        if (itemId == null || !BuiltInRegistries.f_257033_.m_7804_(itemId)) return;
        Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
        if (item == Items.f_41852_) return;
        // Count defaults to 1, and a later set_count replaces an earlier one. A min/max range
        // prints as, for example, 1–3 through number.
        String count = "1";
        for (JsonElement functionElement : array(entry, "functions")) {
            JsonObject function = functionElement.getAsJsonObject();
            switch (string(function, "function", "")) {
                case "minecraft:set_count" -> count = number(function.get("count"), "1");
                case "minecraft:apply_bonus" -> notes.add(text("fortune_bonus"));
                case "minecraft:explosion_decay" -> notes.add(text("explosion_decay"));
                // Unrecognised functions are still noted by their function id.
                default -> notes.add(text("function", string(function, "function", "")));
            }
        }
        GameApi.addFirst(notes, text("count", count));
        notes.add(text("shipped_loot"));
        notes.add(text("loot_table", dataTable.toString()));
        // With source and data table minecraft:blocks/stone and branch p0_e0, the id is
        // immortal_cultivation_mod:acquisition/minecraft/blocks/stone/minecraft/blocks/stone/p0_e0.
        // Encoding both tables keeps ids distinct when one bonus table appears under several
        // sources.
        ResourceLocation id = new ResourceLocation(MOD, "acquisition/" + sourceTable.m_135827_()
                + "/" + sourceTable.m_135815_() + "/" + dataTable.m_135827_() + "/"
                + dataTable.m_135815_() + "/" + branch);
        out.add(new AcquisitionRecipe(id, kind, sourceName, sourceIcon, new ItemStack(item), notes, List.of()));
    }

    /**
     * A null element gives an empty list, which visit treats as unconditional. Arrays are
     * flattened. any_of parts are joined with " / ", while all_of and inverted terms are joined
     * with "; ". Unknown conditions show their id.
     */
    public static List<Component> conditions(JsonElement element) {
        List<Component> out = new ArrayList<>();
        if (element == null) return out;
        if (element.isJsonArray()) element.getAsJsonArray().forEach(item -> out.addAll(conditions(item)));
        else if (element.isJsonObject()) {
            JsonObject json = element.getAsJsonObject();
            String condition = string(json, "condition", "");
            switch (condition) {
                case "minecraft:survives_explosion" -> out.add(text("survives_explosion"));
                case "minecraft:random_chance" -> out.add(text("chance", percent(json.get("chance").getAsDouble())));
                case MOD + ":fortune_chance" -> out.add(text("fortune_chance", percent(json.get("chance").getAsDouble())));
                case "minecraft:inverted" -> out.add(text("not", join(conditions(json.get("term")), "; ")));
                case "minecraft:any_of", "minecraft:all_of" -> out.add(join(conditions(json.get("terms")),
                        condition.equals("minecraft:any_of") ? " / " : "; "));
                case "minecraft:match_tool" -> {
                    // The predicate is only searched as text for the shears and silk touch ids;
                    // any other predicate becomes a generic tool note.
                    String predicate = json.get("predicate").toString();
                    boolean shears = predicate.contains("minecraft:shears");
                    boolean silk = predicate.contains("minecraft:silk_touch");
                    out.add(text(shears && silk ? "shears_or_silk" : shears ? "shears" : silk ? "silk" : "tool_condition"));
                }
                case "minecraft:block_state_property" -> out.add(text("block_state", json.get("properties").toString()));
                // Chances of 0.1 and 0.14 print as "10.00% / 14.00%".
                case "minecraft:table_bonus" -> out.add(text("enchantment_chance",
                        string(json, "enchantment", ""), joinPercents(array(json, "chances"))));
                case "minecraft:entity_properties" -> out.add(text("entity_condition", json.get("predicate").toString()));
                case "minecraft:killed_by_player" -> out.add(text("player_kill"));
                default -> out.add(text("condition", condition));
            }
        }
        return out;
    }

    private static String joinPercents(JsonArray values) {
        List<String> strings = new ArrayList<>();
        values.forEach(value -> strings.add(percent(value.getAsDouble())));
        return String.join(" / ", strings);
    }

    /**
     * Converts a fraction to a percentage with two decimals, so 0.025 gives "2.50%". Locale.ROOT
     * keeps the decimal point independent of the user's locale.
     */
    private static String percent(double value) {
        return String.format(Locale.ROOT, "%.2f%%", value * 100.0D);
    }

    /**
     * Replaces slashes and underscores with spaces, so village/plains_house becomes "village
     * plains house".
     */
    private static String humanName(String path) {
        return path.replace('/', ' ').replace('_', ' ');
    }

    private static int weight(JsonObject object) {
        return object.has("weight") ? object.get("weight").getAsInt() : 1;
    }

    /**
     * Constants print without trailing zeros, so 2.0 becomes "2". Objects with both min and max
     * print as a range, and an object with a value key is unwrapped. Any other shape is printed as
     * raw JSON.
     */
    private static String number(JsonElement element, String fallback) {
        if (element == null) return fallback;
        if (element.isJsonPrimitive()) return element.getAsBigDecimal().stripTrailingZeros().toPlainString();
        JsonObject object = element.getAsJsonObject();
        if (object.has("min") && object.has("max")) return number(object.get("min"), "0") + "–" + number(object.get("max"), "0");
        if (object.has("value")) return number(object.get("value"), fallback);
        return element.toString();
    }

    private static JsonArray array(JsonObject object, String key) {
        // An absent key yields a new empty array, so loops over missing pools, entries, children
        // or functions simply do nothing.
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    /**
     * Places the separator between parts; an empty list gives an empty component.
     */
    private static Component join(List<Component> parts, String separator) {
        MutableComponent out = Component.m_237119_();
        for (Component part : parts) {
            if (!out.m_7360_().isEmpty()) out.m_130946_(separator);
            out.m_7220_(part);
        }
        return out;
    }

    /**
     * Every key lives under jei.immortal_cultivation_mod.acquisition., and the arguments fill the
     * translation's placeholders.
     */
    static Component text(String key, Object... arguments) {
        return Component.m_237110_("jei.immortal_cultivation_mod.acquisition." + key, arguments);
    }

    /**
     * Makes one FLAME recipe per registered FlameSeedItem. The seed is the source, and a vessel
     * filled with the seed's kind is the result. The seed is also listed as a related item, so
     * lookups by the seed find the recipe. The UUID is built from the kind's model index, so a
     * given kind always yields the same UUID.
     */
    public static List<AcquisitionRecipe> flames() {
        List<AcquisitionRecipe> recipes = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (!(item instanceof FlameSeedItem seed)) continue;
            FlameKind kind = seed.kind();
            ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
            FlameVesselItem.fill(vessel, kind, new UUID(0, kind.modelIndex()));
            List<Component> details = List.of(
                    text("flame." + kind.name().toLowerCase(Locale.ROOT)),
                    text("capture"), text("essence_not_item"));
            recipes.add(new AcquisitionRecipe(new ResourceLocation(MOD, "acquisition/flame/" + kind.id()),
                    AcquisitionRecipe.Kind.FLAME, kind.displayName(), new ItemStack(item), vessel,
                    details, List.of(new ItemStack(item))));
        }
        return List.copyOf(recipes);
    }
}
