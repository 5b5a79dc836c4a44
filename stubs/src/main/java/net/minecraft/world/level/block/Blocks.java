// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_222994_().air()));
    /**
     * Most plain blocks here, including this one, get the same strength of 1.5 hardness and 6.0
     * resistance, which are the vanilla stone values; in Minecraft, blocks such as dirt, sand,
     * gravel and obsidian have their own values (obsidian is 50 and 1200), so this stub gives no
     * real hardness or blast resistance for them.
     */
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50493_ = register("dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /** bedrock: unbreakable (the flat layers of the data's dimensions use it) */
    public static final Block f_50752_ = register("bedrock", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50599_ = register("podzol", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50652_ = register("cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * This stub's StairBlock constructor takes only the properties, while Minecraft's StairBlock
     * also takes the base block state whose look and behaviour the stairs copy.
     */
    public static final Block f_50157_ = register("cobblestone_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50705_ = register("oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49990_ = register("water", new LiquidBlock(() -> net.minecraft.world.level.material.Fluids.f_76193_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(() -> net.minecraft.world.level.material.Fluids.f_76195_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_49992_ = register("sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49993_ = register("red_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_49994_ = register("gravel", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    /**
     * Here oak log, ladder, cactus, grass block and other blocks are plain Block instances, while
     * Minecraft uses dedicated subclasses for them (for example RotatedPillarBlock for logs,
     * LadderBlock and CactusBlock), so they lack those classes' behaviour and state properties.
     */
    public static final Block f_49999_ = register("oak_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_()));
    public static final Block f_50074_ = register("gold_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50075_ = register("iron_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50080_ = register("obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50083_ = register("fire", new FireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    /**
     * Soul fire is a FireBlock in this stub, while Minecraft makes it a SoulFireBlock.
     */
    public static final Block f_50084_ = register("soul_fire", new FireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50087_ = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)));
    public static final Block f_50093_ = register("farmland", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50094_ = register("furnace", new FurnaceBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.5F)));
    public static final Block f_50110_ = register("ladder", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50111_ = register("dandelion", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50112_ = register("poppy", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.1F).m_222994_()));
    public static final Block f_50126_ = register("ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50127_ = register("snow_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50128_ = register("cactus", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50129_ = register("clay", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50134_ = register("netherrack", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50135_ = register("soul_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50136_ = register("soul_soil", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50137_ = register("basalt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    // Blocks of the mod's structure templates.
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50387_ = register("polished_andesite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50742_ = register("spruce_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block f_50132_ = register("oak_fence", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 3.0F)));
    public static final Block f_50091_ = register("crafting_table", new CraftingTableBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.5F, 2.5F)));
    public static final Block f_50034_ = register("grass", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50035_ = register("fern", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50032_ = register("cobweb", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.5F)));
    public static final Block f_50039_ = register("dead_bush", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50040_ = register("seagrass", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.5F)));
    public static final Block f_50325_ = register("kelp", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.5F)));
    public static final Block f_50333_ = register("end_stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50354_ = register("packed_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50359_ = register("tall_grass", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50360_ = register("large_fern", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50449_ = register("nether_wart_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50450_ = register("magma_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50568_ = register("blue_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50571_ = register("bubble_column", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.5F)));
    public static final Block f_50683_ = register("sweet_berry_bush", new BushBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_()));
    public static final Block f_50684_ = register("campfire", new CampfireBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    public static final Block f_50685_ = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)));
    public static final Block f_50706_ = register("blackstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50723_ = register("crying_obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50730_ = register("gilded_blackstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152480_ = register("light", new LightBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_222994_().m_280170_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_))));
    public static final Block f_152481_ = register("dirt_path", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152490_ = register("amethyst_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152496_ = register("tuff", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152497_ = register("calcite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152499_ = register("pointed_dripstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152504_ = register("copper_ore", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152537_ = register("dripstone_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152544_ = register("rooted_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152549_ = register("moss_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152550_ = register("deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152555_ = register("polished_deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152559_ = register("deepslate_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152588_ = register("small_amethyst_bud", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_152589_ = register("mossy_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220855_ = register("mud_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    public static final Block f_220864_ = register("mud", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));

    private Blocks() {
    }

    /**
     * Unlike Minecraft's register, which always puts the block into the block registry, this stub
     * puts it in only when the registry field is a MappedRegistry; otherwise it returns the block
     * without registering it and raises no error.
     */
    private static Block register(String name, Block block) {
        if (BuiltInRegistries.f_256975_ instanceof MappedRegistry<Block> registry) {
            registry.put(new ResourceLocation("minecraft", name), block);
        }
        return block;
    }
}
