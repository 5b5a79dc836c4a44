// Stand-in for Forge 47's net.minecraftforge.common.loot.LootModifierManager (not the real class).
package net.minecraftforge.common.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * The global loot modifiers in effect. Loaded from data: the "entries" of
 * forge:loot_modifiers/global_loot_modifiers name modifier files (loot_modifiers/&lt;path&gt;), each
 * read by the codec registered under its "type".
 */
public class LootModifierManager {
    public static final ResourceLocation GLOBAL_LIST = new ResourceLocation("forge", "loot_modifiers/global_loot_modifiers");
    private static volatile List<IGlobalLootModifier> modifiers = List.of();

    private LootModifierManager() {
    }

    /** Reads the modifiers from the data files, keyed by id without extension (e.g. forge:loot_modifiers/global_loot_modifiers). */
    public static void load(Map<ResourceLocation, JsonElement> files) {
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        JsonElement list = files.get(GLOBAL_LIST);
        if (list != null && list.isJsonObject() && list.getAsJsonObject().has("entries")) {
            ForgeRegistry<Codec<? extends IGlobalLootModifier>> codecs = ForgeRegistries.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
            // Only this one map value is read. Forge merges the entries list across data packs and
            // honours its "replace" flag, which is ignored here.
            for (JsonElement entry : list.getAsJsonObject().getAsJsonArray("entries")) {
                ResourceLocation name = new ResourceLocation(entry.getAsString());
                JsonElement file = files.get(new ResourceLocation(name.m_135827_(), "loot_modifiers/" + name.m_135815_()));
                if (file == null || !file.isJsonObject()) {
                    // A missing, unknown or unparsable modifier throws here and aborts the whole
                    // load. Forge instead logs the error and skips that modifier.
                    throw new IllegalStateException("Missing loot modifier " + name);
                }
                JsonObject json = file.getAsJsonObject();
                ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
                Codec<? extends IGlobalLootModifier> codec = codecs.getValue(type);
                if (codec == null) {
                    throw new IllegalStateException("Unknown loot modifier type " + type + " in " + name);
                }
                loaded.add(codec.parse(JsonOps.INSTANCE, json).getOrThrow(false, message -> {
                    throw new IllegalStateException("Bad loot modifier " + name + ": " + message);
                }));
            }
        }
        modifiers = List.copyOf(loaded);
    }

    public static List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }

    /** Runs every modifier over freshly rolled loot, in list order. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ObjectArrayList<ItemStack> loot = generatedLoot;
        for (IGlobalLootModifier modifier : modifiers) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }
}
