/*
 * Registers the ritual items and shares ITEMS with the magicritual ModBlocks helpers, which add
 * their block items to it. The two helper methods compare an item by identity against the
 * registered instances. This lets fuel slots and the flag grid test membership without tags. Both
 * helpers call get(), so they only work once item registration has finished.
 */
package com.example.immortal_cultivation_mod.magicritual.item;

import com.example.immortal_cultivation_mod.magicritual.item.custom.AmplifierFlagItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.DurationFlagItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.RitualDaggerItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.SpiritMapItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.SpiritSilkwormSilkItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenpanItem;
import com.example.immortal_cultivation_mod.magicritual.item.custom.ZhenwenJadeItem;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Items of the magic ritual part: spirit stones (fuel), formation flags, materials and tools. */
public final class ModItems {
    /**
     * Receives both these items and the block items added by ModBlocks; all share one namespace,
     * so names must be unique across both files.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "immortal_cultivation_mod");

    /**
     * The dagger is built on the iron tool tier.
     */
    public static final RegistryObject<Item> RITUAL_DAGGER = ITEMS.register("ritual_dagger",
            () -> new RitualDaggerItem(Tiers.IRON, new Item.Properties()));
    public static final RegistryObject<Item> SPIRIT_STONE = ITEMS.register("spirit_stone",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MEDIUM_SPIRIT_STONE = ITEMS.register("medium_spirit_stone",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * The stone grades differ in rarity, rising from the default to UNCOMMON, RARE and EPIC.
     */
    public static final RegistryObject<Item> HIGH_SPIRIT_STONE = ITEMS.register("high_spirit_stone",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> INFINITE_SPIRIT_STONE = ITEMS.register("infinite_spirit_stone",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> SPIRIT_MAP = ITEMS.register("spirit_map",
            () -> new SpiritMapItem(new Item.Properties()));
    public static final RegistryObject<Item> ZHENPAN = ITEMS.register("zhenpan",
            () -> new ZhenpanItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ZHENWEN_JADE = ITEMS.register("zhenwen_jade",
            () -> new ZhenwenJadeItem(new Item.Properties()));
    public static final RegistryObject<Item> PATTERNED_CLOTH = ITEMS.register("patterned_cloth",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPIRIT_SILKWORM_SILK = ITEMS.register("spirit_silkworm_silk",
            () -> new SpiritSilkwormSilkItem(new Item.Properties()));
    public static final RegistryObject<Item> SPIRIT_GUIDING_THREAD = ITEMS.register("spirit_guiding_thread",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SPIRIT_STORAGE_CRYSTAL = ITEMS.register("spirit_storage_crystal",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> FLOWING_SPIRIT_CRYSTAL = ITEMS.register("flowing_spirit_crystal",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LINGMU_FLAGPOLE = ITEMS.register("lingmu_flagpole",
            () -> new Item(new Item.Properties()));
    /**
     * The blank flag reuses DurationFlagItem with its own name strings and gray color, but
     * isFormationFlag rejects it. A check on the item class alone would therefore treat it as a
     * formation flag.
     */
    public static final RegistryObject<Item> BLANK_FORMATION_FLAG = ITEMS.register("blank_formation_flag",
            () -> new DurationFlagItem(new Item.Properties(), "blank_formation_flag", "blank_formation_flag", ChatFormatting.GRAY));
    /**
     * The one-argument constructor uses DurationFlagItem's own defaults instead of explicit names
     * and a color.
     */
    public static final RegistryObject<Item> DURATION_FLAG = ITEMS.register("duration_flag",
            () -> new DurationFlagItem(new Item.Properties()));
    public static final RegistryObject<Item> AMPLIFIER_FLAG = ITEMS.register("amplifier_flag",
            () -> new AmplifierFlagItem(new Item.Properties()));
    /**
     * The gathering, haste and qi-return flags share the DurationFlagItem class. Their constructor
     * arguments differ only in the two name strings and the chat color, so the registered item
     * instance is what tells them apart.
     */
    public static final RegistryObject<Item> SPIRIT_GATHERING_FLAG = ITEMS.register("spirit_gathering_flag",
            () -> new DurationFlagItem(new Item.Properties(), "spirit_gathering_flag", "spirit_gathering_flag", ChatFormatting.AQUA));
    public static final RegistryObject<Item> HASTE_FLAG = ITEMS.register("haste_flag",
            () -> new DurationFlagItem(new Item.Properties(), "haste_flag", "haste_flag", ChatFormatting.YELLOW));
    public static final RegistryObject<Item> QI_RETURN_FLAG = ITEMS.register("qi_return_flag",
            () -> new DurationFlagItem(new Item.Properties(), "qi_return_flag", "qi_return_flag", ChatFormatting.GREEN));

    private ModItems() {
    }

    /** The four spirit stone grades are the only fuel a center accepts. */
    public static boolean isSpiritStone(Item item) {
        // Items are compared by identity with the registered instances. Each call resolves four
        // registry objects. A null item matches none of them and gives false.
        return item == SPIRIT_STONE.get() || item == MEDIUM_SPIRIT_STONE.get()
                || item == HIGH_SPIRIT_STONE.get() || item == INFINITE_SPIRIT_STONE.get();
    }

    /** Flags that go into a center's octagon grid; the blank flag is only a crafting stage. */
    public static boolean isFormationFlag(Item item) {
        // Exactly five flag items pass. For example, BLANK_FORMATION_FLAG fails even though it has
        // the same class as DURATION_FLAG.
        return item == DURATION_FLAG.get() || item == AMPLIFIER_FLAG.get() || item == SPIRIT_GATHERING_FLAG.get()
                || item == HASTE_FLAG.get() || item == QI_RETURN_FLAG.get();
    }
}
