// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (not the real class).
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * This stub keeps only part of the game's Item and of Forge's IForgeItem, and its Properties has
 * no feature flags or no-repair setting. finishUsingItem feeds a player, rolls the food effects on
 * the server and shrinks the stack. Unlike the game's LivingEntity.eat and Player.eat, it plays no
 * eating or burp sound and awards no stat, advancement trigger or game event. canEquip uses only
 * the stack's Forge slot or the Equipable slot, so a plain item gives false for the main hand.
 * Forge falls back to the main hand there and gives true.
 */
public class Item implements ItemLike {
    public static final int MAX_STACK_SIZE = 64;
    public static final int MAX_BAR_WIDTH = 13;

    private final int maxStackSize;
    private final int maxDamage;
    private final boolean isFireResistant;
    @Nullable
    private final Item craftingRemainingItem;
    private final Rarity rarity;
    @Nullable
    private final FoodProperties foodProperties;
    @Nullable
    private String descriptionId;
    /** renderProperties (Forge): filled by initializeClient. */
    private Object renderProperties;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.isFireResistant = properties.isFireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.rarity = properties.rarity;
        this.foodProperties = properties.foodProperties;
    }

    /** byBlock */
    public static Item m_41439_(Block block) {
        return BlockItem.BY_BLOCK.getOrDefault(block, Items.f_41852_);
    }

    /** builtInRegistryHolder: this item's holder in the item registry. */
    @Deprecated
    public net.minecraft.core.Holder.Reference<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.referenceFor(this);
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** onUseTick */
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    /** getDestroySpeed */
    public float m_8102_(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    /** use: eats edible items, otherwise passes. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (m_41472_()) {
            if (player.m_36391_(m_41473_().m_38747_())) {
                player.m_6672_(hand);
                return InteractionResultHolder.m_19096_(stack);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /** useOn */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** finishUsingItem: food feeds a player, applies its effects and is used up (not in creative). */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!m_41472_()) {
            return stack;
        }
        FoodProperties food = stack.getFoodProperties(entity);
        if (food != null) {
            if (entity instanceof Player player) {
                player.m_36324_().eat(food);
            }
            if (!level.f_46443_) {
                for (com.mojang.datafixers.util.Pair<net.minecraft.world.effect.MobEffectInstance, Float> effect : food.m_38749_()) {
                    if (effect.getFirst() != null && level.f_46441_.m_188501_() < effect.getSecond()) {
                        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(effect.getFirst()));
                    }
                }
            }
        }
        if (!(entity instanceof Player player && player.m_150110_().f_35937_)) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getMaxDamage */
    public int m_41462_() {
        return maxDamage;
    }

    /** canBeDepleted */
    public boolean m_41465_() {
        return maxDamage > 0;
    }

    /** isBarVisible */
    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    /** getBarWidth */
    public int m_142158_(ItemStack stack) {
        return Math.round(MAX_BAR_WIDTH - stack.m_41773_() * (float) MAX_BAR_WIDTH / stack.m_41776_());
    }

    /** getBarColor */
    public int m_142159_(ItemStack stack) {
        float max = stack.m_41776_();
        float f = Math.max(0.0F, (max - stack.m_41773_()) / max);
        java.awt.Color color = java.awt.Color.getHSBColor(f / 3.0F, 1.0F, 1.0F);
        return color.getRGB() & 0xFFFFFF;
    }

    /** overrideStackedOnOther */
    public boolean m_142207_(ItemStack stack, Slot slot, ClickAction action, Player player) {
        return false;
    }

    /** overrideOtherStackedOnMe */
    public boolean m_142305_(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        return false;
    }

    /** hurtEnemy */
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    /** mineBlock */
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        return false;
    }

    /** isCorrectToolForDrops */
    public boolean m_8096_(BlockState state) {
        return false;
    }

    /** interactLivingEntity */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** getDescription */
    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? getClass().getSimpleName() : key.m_135815_();
    }

    /** getOrCreateDescriptionId */
    protected String m_41467_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
            descriptionId = key == null ? "item.unregistered_sadface"
                    : "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescriptionId */
    public String m_5524_() {
        return m_41467_();
    }

    /** getDescriptionId(stack) */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getCraftingRemainingItem */
    @Nullable
    public Item m_41469_() {
        return craftingRemainingItem;
    }

    /** hasCraftingRemainingItem */
    public boolean m_41470_() {
        return craftingRemainingItem != null;
    }

    /** inventoryTick */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) {
        return stack.m_41720_().m_41472_() ? UseAnim.EAT : UseAnim.NONE;
    }

    /** getUseDuration */
    public int m_8105_(ItemStack stack) {
        if (stack.m_41720_().m_41472_()) {
            return m_41473_().m_38748_() ? 16 : 32;
        }
        return 0;
    }

    /** releaseUsing */
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    /** appendHoverText */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** getName */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** isFoil: drawn with the enchantment glint. */
    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    /**
     * A no-argument item flag the mod overrides (false for its manifested weapons); nothing in the
     * stand-in reads it.
     */
    public boolean m_142095_() {
        return true;
    }

    /** getRarity */
    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) {
            return rarity;
        }
        return switch (rarity) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> rarity;
        };
    }

    /** isValidRepairItem */
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    /** getDefaultAttributeModifiers */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** isEdible */
    public boolean m_41472_() {
        return foodProperties != null;
    }

    /** getFoodProperties */
    @Nullable
    public FoodProperties m_41473_() {
        return foodProperties;
    }

    /** isFireResistant */
    public boolean m_41475_() {
        return isFireResistant;
    }

    /** canBeHurtBy */
    public boolean m_41386_(DamageSource source) {
        return !isFireResistant || !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_);
    }

    /** canFitInsideContainerItems */
    public boolean m_142391_() {
        return true;
    }

    // Forge additions (IForgeItem).

    /** Forge: the item's food for this stack and entity. */
    @Nullable
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        return m_41473_();
    }

    /** Forge: called when the player drops the item; false keeps it. */
    /** Forge: the entity swings this item; true cancels the swing. */
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity) {
        return false;
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    /** Forge: client-side render extensions. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    /** Forge: the render extensions set by initializeClient. */
    public Object getRenderPropertiesInternal() {
        if (renderProperties == null) {
            Object[] holder = new Object[1];
            initializeClient(props -> holder[0] = props);
            renderProperties = holder[0] == null ? IClientItemExtensions.DEFAULT : holder[0];
        }
        return renderProperties;
    }

    /** Forge: equipment slot this stack goes to, or null for the default rule. */
    @Nullable
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return null;
    }

    /** Forge: whether the stack may be worn in the slot. */
    public boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) {
        EquipmentSlot slot = getEquipmentSlot(stack);
        if (slot == null && this instanceof Equipable equipable) {
            slot = equipable.m_40402_();
        }
        return slot == armorType;
    }

    /** Forge: stack-aware attribute modifiers. */
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return m_7167_(slot);
    }

    public static class Properties {
        int maxStackSize = MAX_STACK_SIZE;
        int maxDamage;
        @Nullable
        Item craftingRemainingItem;
        Rarity rarity = Rarity.COMMON;
        @Nullable
        FoodProperties foodProperties;
        boolean isFireResistant;

        /** food */
        public Item.Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }

        /** stacksTo */
        public Item.Properties m_41487_(int size) {
            if (maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = size;
            return this;
        }

        /** defaultDurability */
        public Item.Properties m_41499_(int durability) {
            return maxDamage == 0 ? m_41503_(durability) : this;
        }

        /** durability */
        public Item.Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        /** craftRemainder */
        public Item.Properties m_41495_(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        /** rarity */
        public Item.Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /** fireResistant */
        public Item.Properties m_41486_() {
            this.isFireResistant = true;
            return this;
        }
    }
}
