// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab (not the real class).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/**
 * This stub keeps only the title, icon, item generator and Forge tab ordering, with none of the
 * game's row, column, type, background or scroll settings. In the game, the item getters only
 * return what the tab rebuild has already filled. Here they run the generator on their first call,
 * with null feature flags and no permissions. Added stacks are not filtered by enabled features,
 * although the game's display builder drops items whose features are off.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore;
    private final List<ResourceLocation> tabsAfter;
    private ItemStack iconItemStack;
    private Collection<ItemStack> displayItems;
    private Set<ItemStack> displaySearchTab;

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
        this.tabsAfter = List.copyOf(builder.tabsAfter);
    }

    /** Forge: a builder with the default row and column. */
    public static Builder builder() {
        return new Builder();
    }

    /** getDisplayName */
    public Component m_40786_() {
        return displayName;
    }

    /** getIconItem */
    public ItemStack m_40787_() {
        if (iconItemStack == null) {
            iconItemStack = iconGenerator.get();
        }
        return iconItemStack;
    }

    /** buildContents: runs the tab's generator and keeps what it adds. */
    public void m_269498_(ItemDisplayParameters parameters) {
        List<ItemStack> tab = new ArrayList<>();
        Set<ItemStack> search = new LinkedHashSet<>();
        Output output = new Output() {
            @Override
            public void m_246267_(ItemStack stack, TabVisibility visibility) {
                if (stack.m_41613_() != 1) {
                    throw new IllegalArgumentException("Stack size must be exactly 1");
                }
                if (visibility != TabVisibility.SEARCH_TAB_ONLY) {
                    tab.add(stack);
                }
                if (visibility != TabVisibility.PARENT_TAB_ONLY) {
                    search.add(stack);
                }
            }
        };
        displayItemsGenerator.m_257865_(parameters, output);
        // Forge lets every mod add to the tab once its own generator has run.
        net.minecraft.resources.ResourceLocation name = net.minecraft.core.registries.BuiltInRegistries.f_279662_.m_7981_(this);
        if (name != null) {
            net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus().post(
                    new net.minecraftforge.event.BuildCreativeModeTabContentsEvent(this,
                            net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_279569_, name),
                            parameters, output));
        }
        this.displayItems = tab;
        this.displaySearchTab = search;
    }

    /** getDisplayItems */
    public Collection<ItemStack> m_260957_() {
        if (displayItems == null) {
            m_269498_(new ItemDisplayParameters(null, false));
        }
        return displayItems;
    }

    /** getSearchTabDisplayItems */
    public Collection<ItemStack> m_261235_() {
        if (displaySearchTab == null) {
            m_269498_(new ItemDisplayParameters(null, false));
        }
        return displaySearchTab;
    }

    /** contains */
    public boolean m_40776_(ItemStack stack) {
        for (ItemStack shown : m_261235_()) {
            if (ItemStack.m_150942_(shown, stack)) {
                return true;
            }
        }
        return false;
    }

    /** Forge: tabs this one is placed after. */
    public List<ResourceLocation> getTabsBefore() {
        return tabsBefore;
    }

    /** Forge: tabs this one is placed before. */
    public List<ResourceLocation> getTabsAfter() {
        return tabsAfter;
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        /** accept(stack, visibility) */
        void m_246267_(ItemStack stack, TabVisibility visibility);

        /** accept(stack) */
        default void m_246342_(ItemStack stack) {
            m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        /** accept(item) */
        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item));
        }
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();
        private final List<ResourceLocation> tabsAfter = new ArrayList<>();

        /** title */
        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        /** Forge: place this tab after the given tabs. */
        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            for (ResourceKey<CreativeModeTab> tab : tabs) {
                tabsBefore.add(tab.m_135782_());
            }
            return this;
        }

        /** Forge: place this tab before the given tabs. */
        @SafeVarargs
        public final Builder withTabsAfter(ResourceKey<CreativeModeTab>... tabs) {
            for (ResourceKey<CreativeModeTab> tab : tabs) {
                tabsAfter.add(tab.m_135782_());
            }
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
