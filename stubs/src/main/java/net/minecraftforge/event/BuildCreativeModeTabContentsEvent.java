// Stand-in for Forge 47's net.minecraftforge.event.BuildCreativeModeTabContentsEvent (not the real class).
package net.minecraftforge.event;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mod-bus event posted while a creative tab's contents are built; accepted stacks go into that tab. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final CreativeModeTab.Output output;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
        this.output = output;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public CreativeModeTab.ItemDisplayParameters getParameters() {
        return parameters;
    }

    public boolean hasPermissions() {
        return parameters.hasPermissions();
    }

    @Override
    public void m_246267_(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        // Stacks go straight to the wrapped output. Forge instead collects them in an ordered
        // entry map that listeners can reorder or remove from, and this stub does not expose that
        // map.
        output.m_246267_(stack, visibility);
    }

    public void accept(ItemStack stack) {
        m_246342_(stack);
    }

    public void accept(ItemLike item) {
        m_246326_(item);
    }

    public void accept(Supplier<? extends ItemLike> item) {
        m_246326_(item.get());
    }

    public void accept(Supplier<? extends ItemLike> item, CreativeModeTab.TabVisibility visibility) {
        m_246267_(new ItemStack(item.get()), visibility);
    }
}
