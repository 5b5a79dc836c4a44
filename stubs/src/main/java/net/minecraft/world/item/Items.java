// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (not the real class).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items the mod names, registered into the item registry under their vanilla ids. */
public class Items {
    /** air */
    public static final Item f_41852_ = register("air", new AirItem(new Item.Properties()));
    /** piston */
    public static final Item f_41869_ = register("piston", new Item(new Item.Properties()));
    /** white_wool */
    public static final Item f_41870_ = register("white_wool", new Item(new Item.Properties()));
    /** orange_wool */
    public static final Item f_41871_ = register("orange_wool", new Item(new Item.Properties()));
    /** magenta_wool */
    public static final Item f_41872_ = register("magenta_wool", new Item(new Item.Properties()));
    /** light_blue_wool */
    public static final Item f_41873_ = register("light_blue_wool", new Item(new Item.Properties()));
    /** yellow_wool */
    public static final Item f_41874_ = register("yellow_wool", new Item(new Item.Properties()));
    /** lime_wool */
    public static final Item f_41875_ = register("lime_wool", new Item(new Item.Properties()));
    /** pink_wool */
    public static final Item f_41876_ = register("pink_wool", new Item(new Item.Properties()));
    /** gray_wool */
    public static final Item f_41877_ = register("gray_wool", new Item(new Item.Properties()));
    /** light_gray_wool */
    public static final Item f_41878_ = register("light_gray_wool", new Item(new Item.Properties()));
    /** cyan_wool */
    public static final Item f_41932_ = register("cyan_wool", new Item(new Item.Properties()));
    /** purple_wool */
    public static final Item f_41933_ = register("purple_wool", new Item(new Item.Properties()));
    /** blue_wool */
    public static final Item f_41934_ = register("blue_wool", new Item(new Item.Properties()));
    /** brown_wool */
    public static final Item f_41935_ = register("brown_wool", new Item(new Item.Properties()));
    /** green_wool */
    public static final Item f_41936_ = register("green_wool", new Item(new Item.Properties()));
    /** red_wool */
    public static final Item f_41937_ = register("red_wool", new Item(new Item.Properties()));
    /** black_wool */
    public static final Item f_41938_ = register("black_wool", new Item(new Item.Properties()));
    /** chest */
    public static final Item f_42009_ = register("chest", new Item(new Item.Properties()));
    /** chain */
    public static final Item f_42026_ = register("chain", new Item(new Item.Properties()));
    /** feather */
    public static final Item f_42383_ = register("feather", new Item(new Item.Properties()));
    /** iron_pickaxe */
    public static final Item f_42385_ = register("iron_pickaxe", new Item(new Item.Properties().m_41503_(250)));
    /** bowl */
    public static final Item f_42399_ = register("bowl", new Item(new Item.Properties()));
    /** string */
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    /** slime_ball */
    public static final Item f_42402_ = register("slime_ball", new Item(new Item.Properties()));
    /** gunpowder */
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    /** bone */
    public static final Item f_42406_ = register("bone", new Item(new Item.Properties()));
    /** iron_sword */
    public static final Item f_42411_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /** water_bucket */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** snowball */
    public static final Item f_42452_ = register("snowball", new Item(new Item.Properties().m_41487_(16)));
    /** leather */
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    /** iron_helmet */
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    /** shears */
    public static final Item f_42574_ = register("shears", new Item(new Item.Properties().m_41503_(238)));
    /** egg */
    public static final Item f_42583_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    /** gold_nugget */
    public static final Item f_42587_ = register("gold_nugget", new Item(new Item.Properties()));
    /** glass_bottle */
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    /** blaze_powder */
    public static final Item f_42593_ = register("blaze_powder", new Item(new Item.Properties()));
    /** fire_charge */
    public static final Item f_42613_ = register("fire_charge", new Item(new Item.Properties()));
    /** glowstone_dust */
    public static final Item f_42616_ = register("glowstone_dust", new Item(new Item.Properties()));
    /** lantern */
    public static final Item f_42778_ = register("lantern", new Item(new Item.Properties()));
    /** sweet_berries */
    public static final Item f_42780_ = register("sweet_berries", new Item(new Item.Properties()));
    /** echo_shard */
    public static final Item f_220224_ = register("echo_shard", new Item(new Item.Properties()));

    static {
        // Minecraft gives each dye its own field in Items; here dyes have no field and can be
        // reached only through the item registry.
        for (DyeColor color : DyeColor.values()) {
            register(color.m_41065_() + "_dye", new DyeItem(color, new Item.Properties()));
        }
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        // Minecraft registers wool, piston, chest, chain, lantern and sweet berries as block
        // items, and gives the pickaxe, shears, buckets, snowball, egg, bottle and fire charge
        // their own classes; the plain Items here lack that placing, throwing and eating
        // behaviour.
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", name), item);
    }

    /** The empty item: stacks of it are empty. */
    private static final class AirItem extends Item {
        /**
         * Minecraft's AirItem is tied to the air block and takes its description id; this stub's
         * AirItem adds nothing to Item.
         */
        AirItem(Item.Properties properties) {
            super(properties);
        }
    }
}
