/*
 * Generates basic item models under the immortal_cultivation_mod namespace for the ritual items,
 * the three spirit stone grades, the spirit map and the magic center block's item form.
 */
package com.example.immortal_cultivation_mod.magicritual.datagen;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.data.PackOutput;
import net.minecraftforge.client.model.generators.ItemModelProvider;
import net.minecraftforge.common.data.ExistingFileHelper;

public class ModItemModelProvider extends ItemModelProvider {
    public ModItemModelProvider(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "immortal_cultivation_mod", existingFileHelper);
    }

    @Override
    protected void registerModels() {
        basicItem(ModItems.RITUAL_DAGGER.get());
        basicItem(ModItems.SPIRIT_STONE.get());
        basicItem(ModItems.MEDIUM_SPIRIT_STONE.get());
        basicItem(ModItems.HIGH_SPIRIT_STONE.get());
        // The block has no item handle here, so its item is taken through m_5456_ on the block.
        basicItem(ModBlocks.MAGIC_CENTER_BLOCK.get().m_5456_());
        basicItem(ModItems.SPIRIT_MAP.get());
    }
}
