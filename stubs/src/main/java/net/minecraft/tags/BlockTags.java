// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags (not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** sand */
    public static final TagKey<Block> f_13029_ = create("sand");
    /** leaves */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** planks */
    public static final TagKey<Block> f_13041_ = create("planks");
    /** ice */
    public static final TagKey<Block> f_13047_ = create("ice");
    /** base_stone_overworld */
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    /** wither_immune */
    public static final TagKey<Block> f_13069_ = create("wither_immune");
    /** crops */
    public static final TagKey<Block> f_13073_ = create("crops");
    /** fire */
    public static final TagKey<Block> f_13076_ = create("fire");
    /** wool */
    public static final TagKey<Block> f_13104_ = create("wool");
    /** logs */
    public static final TagKey<Block> f_13106_ = create("logs");
    /** dirt */
    public static final TagKey<Block> f_144274_ = create("dirt");
    /** dead_bush_may_place_on */
    public static final TagKey<Block> f_198156_ = create("dead_bush_may_place_on");

    static {
        // The stand-in's own vanilla entries, for the vanilla blocks the stand-in has.
        add("sand", "sand", "red_sand");
        // These built-in lists are short, for example leaves holds only oak_leaves and logs only
        // oak_log, whereas vanilla's tags list every wood variant.
        add("leaves", "oak_leaves");
        add("planks", "oak_planks");
        add("ice", "ice", "packed_ice", "blue_ice");
        add("base_stone_overworld", "stone", "tuff", "deepslate");
        add("wither_immune", "bedrock", "end_portal", "end_portal_frame", "end_gateway", "moving_piston", "barrier",
                "structure_block", "jigsaw", "light");
        add("crops", "wheat", "carrots", "potatoes", "beetroots");
        add("fire", "fire", "soul_fire");
        // Empty in this stub, while vanilla's wool block tag holds all sixteen colours.
        add("wool");
        add("logs", "oak_log");
        add("dirt", "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud");
        add("dead_bush_may_place_on", "#minecraft:sand", "#minecraft:dirt");
    }

    private static void add(String tag, String... members) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String member : members) {
            ids.add(member.startsWith("#") ? member : "minecraft:" + member);
        }
        TagLoader.addEntries(Registries.f_256747_, new ResourceLocation(tag), ids);
    }

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }
}
