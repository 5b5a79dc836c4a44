// The stand-in host's JEI runner: finds @JeiPlugin classes, calls them the way JEI does at client start
// and keeps what they register so it can be listed. Not JEI.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.placement.HorizontalAlignment;
import mezz.jei.api.gui.placement.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.IScrollBoxWidget;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IExtraIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class JeiRunner {
    private static volatile JeiRunner current;

    private final List<IModPlugin> plugins = new ArrayList<>();
    private final Map<ResourceLocation, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<ItemLike>> catalysts = new LinkedHashMap<>();
    private final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    private final List<ItemStack> extraItemStacks = new ArrayList<>();
    private final IGuiHelper guiHelper = new GuiHelper();

    private JeiRunner() {
    }

    /** Constructs the classes marked @JeiPlugin among the candidates and runs their registrations. */
    public static JeiRunner run(Collection<Class<?>> candidates) {
        JeiRunner runner = new JeiRunner();
        for (Class<?> type : candidates) {
            if (type.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                try {
                    var constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    runner.plugins.add((IModPlugin) constructor.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("JEI plugin " + type.getName() + " could not be made", e);
                }
            }
        }
        runner.register();
        current = runner;
        return runner;
    }

    /** The runner of the last {@link #run}, or null before JEI ran. */
    public static JeiRunner current() {
        return current;
    }

    /**
     * Calls five of the plugin hooks, in the same relative order JEI uses. JEI also calls other
     * hooks, such as registerRecipeTransferHandlers, registerGuiHandlers, registerRuntime and
     * onRuntimeAvailable, which no plugin receives here.
     */
    private void register() {
        for (IModPlugin plugin : plugins) {
            plugin.registerItemSubtypes((item, interpreter) -> subtypes.put(item, interpreter));
        }
        for (IModPlugin plugin : plugins) {
            plugin.registerExtraIngredients(stacks -> extraItemStacks.addAll(stacks));
        }
        IJeiHelpers helpers = () -> guiHelper;
        for (IModPlugin plugin : plugins) {
            plugin.registerCategories(new IRecipeCategoryRegistration() {
                @Override
                public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
                    for (IRecipeCategory<?> category : recipeCategories) {
                        ResourceLocation uid = category.getRecipeType().getUid();
                        if (categories.containsKey(uid)) {
                            throw new IllegalArgumentException("Duplicate JEI category " + uid);
                        }
                        categories.put(uid, category);
                    }
                }

                @Override
                public IJeiHelpers getJeiHelpers() {
                    return helpers;
                }
            });
        }
        for (IModPlugin plugin : plugins) {
            plugin.registerRecipes(new IRecipeRegistration() {
                @Override
                public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
                    recipes.computeIfAbsent(recipeType.getUid(), k -> new ArrayList<>()).addAll(list);
                }
            });
        }
        for (IModPlugin plugin : plugins) {
            plugin.registerRecipeCatalysts((type, ingredients) ->
                    catalysts.computeIfAbsent(type.getUid(), k -> new ArrayList<>()).addAll(List.of(ingredients)));
        }
    }

    public List<IModPlugin> plugins() {
        return Collections.unmodifiableList(plugins);
    }

    public Map<ResourceLocation, IRecipeCategory<?>> categories() {
        return Collections.unmodifiableMap(categories);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(RecipeType<T> type) {
        return (List<T>) Collections.unmodifiableList(recipes.getOrDefault(type.getUid(), List.of()));
    }

    /** Recipe types that received recipes (including types without a category of this mod, e.g. crafting). */
    public Map<ResourceLocation, List<Object>> allRecipes() {
        return Collections.unmodifiableMap(recipes);
    }

    public List<ItemLike> catalysts(RecipeType<?> type) {
        return Collections.unmodifiableList(catalysts.getOrDefault(type.getUid(), List.of()));
    }

    public List<ItemStack> extraItemStacks() {
        return Collections.unmodifiableList(extraItemStacks);
    }

    /** JEI's subtype key of a stack: "" when the item has no interpreter. */
    public Object subtypeData(ItemStack stack, UidContext context) {
        ISubtypeInterpreter<ItemStack> interpreter = subtypes.get(stack.m_41720_());
        return interpreter == null ? "" : interpreter.getSubtypeData(stack, context);
    }

    public boolean hasSubtypes(Item item) {
        return subtypes.containsKey(item);
    }

    /** Lays out one recipe with its category, as JEI does when the recipe is shown. */
    @SuppressWarnings("unchecked")
    public <T> Layout layout(RecipeType<T> type, T recipe) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type.getUid());
        if (category == null) {
            throw new IllegalArgumentException("No JEI category for " + type.getUid());
        }
        Layout layout = new Layout();
        // Every layout gets the same fixed focus group answering true. JEI instead passes the
        // focuses of the lookup the player made, so a category that lays out differently for a
        // focus shows only one form here.
        IFocusGroup noFocus = () -> true;
        category.setRecipe(layout, recipe, noFocus);
        category.createRecipeExtras(layout.extras, recipe, noFocus);
        return layout;
    }

    /** A laid-out recipe: its slots (visible and invisible) and extra widgets. */
    public static final class Layout implements IRecipeLayoutBuilder {
        private final List<Slot> slots = new ArrayList<>();
        private final Extras extras = new Extras();

        @Override
        public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
            Slot slot = new Slot(role, x, y, false);
            slots.add(slot);
            return slot;
        }

        @Override
        public IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role) {
            Slot slot = new Slot(role, 0, 0, true);
            slots.add(slot);
            return slot;
        }

        public List<Slot> slots() {
            return Collections.unmodifiableList(slots);
        }

        public Optional<Slot> slot(String name) {
            return slots.stream().filter(s -> name.equals(s.name)).findFirst();
        }

        public List<Widget> widgets() {
            return Collections.unmodifiableList(extras.widgets);
        }
    }

    /** One slot of a layout. */
    public static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final int x;
        private final int y;
        private final boolean invisible;
        private final List<ItemStack> stacks = new ArrayList<>();
        private final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        private String name;
        private String background;

        Slot(RecipeIngredientRole role, int x, int y, boolean invisible) {
            this.role = role;
            this.x = x;
            this.y = y;
            this.invisible = invisible;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
            stacks.add(itemStack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            stacks.addAll(itemStacks);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemLike(ItemLike itemLike) {
            stacks.add(new ItemStack(itemLike));
            return this;
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            background = "standard";
            return this;
        }

        @Override
        public IRecipeSlotBuilder setOutputSlotBackground() {
            background = "output";
            return this;
        }

        @Override
        public IRecipeSlotBuilder setSlotName(String slotName) {
            name = slotName;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback tooltipCallback) {
            tooltips.add(tooltipCallback);
            return this;
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public Optional<String> getSlotName() {
            return Optional.ofNullable(name);
        }

        @Override
        public List<ItemStack> getItemStacks() {
            return Collections.unmodifiableList(stacks);
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public boolean invisible() {
            return invisible;
        }

        public String background() {
            return background;
        }

        /** The extra tooltip lines the slot's callbacks add. */
        public List<FormattedText> tooltip() {
            List<FormattedText> lines = new ArrayList<>();
            ITooltipBuilder builder = lines::add;
            for (IRecipeSlotRichTooltipCallback callback : tooltips) {
                callback.onRichTooltip(this, builder);
            }
            return lines;
        }
    }

    /** A widget of a layout: kind ("arrow", "flame", "text", "scroll_box"), position and content. */
    public static final class Widget implements ITextWidget, IScrollBoxWidget {
        private final String kind;
        private final int width;
        private final int height;
        private final List<FormattedText> text = new ArrayList<>();
        private int x;
        private int y;
        private HorizontalAlignment alignment = HorizontalAlignment.LEFT;

        Widget(String kind, int width, int height) {
            this.kind = kind;
            this.width = width;
            this.height = height;
        }

        @Override
        public Widget setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        @Override
        public ITextWidget setTextAlignment(HorizontalAlignment horizontalAlignment) {
            alignment = horizontalAlignment;
            return this;
        }

        @Override
        public IScrollBoxWidget setContents(List<FormattedText> contents) {
            text.clear();
            text.addAll(contents);
            return this;
        }

        public String kind() {
            return kind;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public HorizontalAlignment alignment() {
            return alignment;
        }

        public List<FormattedText> text() {
            return Collections.unmodifiableList(text);
        }
    }

    private static final class Extras implements IRecipeExtrasBuilder {
        private final List<Widget> widgets = new ArrayList<>();

        private Widget add(Widget widget) {
            widgets.add(widget);
            return widget;
        }

        @Override
        public IPlaceable<?> addRecipeArrow() {
            return add(new Widget("arrow", 24, 17));
        }

        @Override
        public IPlaceable<?> addAnimatedRecipeFlame(int cookTime) {
            // The cook time is ignored and the flame only records a fixed size. JEI uses the cook
            // time to pace the flame's animation.
            return add(new Widget("flame", 14, 14));
        }

        @Override
        public ITextWidget addText(FormattedText text, int maxWidth, int maxHeight) {
            Widget widget = add(new Widget("text", maxWidth, maxHeight));
            widget.text.add(text);
            return widget;
        }

        @Override
        public IScrollBoxWidget addScrollBoxWidget(int width, int height, int xPos, int yPos) {
            return add(new Widget("scroll_box", width, height)).setPosition(xPos, yPos);
        }
    }

    /** Drawables of a given size; an item icon is 16 by 16. */
    private record Drawable(int getWidth, int getHeight, ItemStack icon) implements IDrawable {
    }

    private static final class GuiHelper implements IGuiHelper {
        @Override
        public IDrawable createDrawableItemStack(ItemStack ingredient) {
            return new Drawable(16, 16, ingredient);
        }

        @Override
        public IDrawable createDrawableItemLike(ItemLike itemLike) {
            return new Drawable(16, 16, new ItemStack(itemLike));
        }
    }
}
