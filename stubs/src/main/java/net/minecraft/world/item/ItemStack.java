// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack (not the real class).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    private int count;
    private int popTime;
    @Deprecated
    @Nullable
    private final Item item;
    @Nullable
    private CompoundTag tag;
    private boolean emptyCacheFlag;
    @Nullable
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, null);
    }

    /**
     * This stub ignores the capNbt argument, while Forge keeps it to build the stack's
     * capabilities.
     */
    public ItemStack(ItemLike item, int count, @Nullable CompoundTag capNbt) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.m_41465_()) {
            m_41721_(m_41773_());
        }
        updateEmptyCacheFlag();
    }

    private ItemStack(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item found = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        this.item = found == null ? Items.f_41852_ : found;
        this.count = saved.m_128451_("Count");
        if (saved.m_128425_("tag", 10)) {
            this.tag = saved.m_128469_("tag").m_6426_();
        }
        updateEmptyCacheFlag();
    }

    /** of: reads a stack saved by save(). */
    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    private void updateEmptyCacheFlag() {
        emptyCacheFlag = false;
        emptyCacheFlag = m_41619_();
    }

    /** split */
    public ItemStack m_41620_(int amount) {
        // This stub takes the raw count rather than getCount, so an empty stack with a positive
        // count is still shrunk; Minecraft takes getCount, which is 0 for such a stack.
        int taken = Math.min(amount, count);
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** copyAndClear */
    public ItemStack m_278832_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        m_41764_(0);
        return copy;
    }

    /** getItem */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** useOn: the item's hook, as Minecraft calls it when a player uses a stack on a block. */
    public InteractionResult m_41661_(UseOnContext context) {
        // Minecraft refuses the use for a player who may not build unless the adventure-mode
        // CanPlaceOn tag allows the block, awards the item-used stat, and on the server goes
        // through Forge's placement hook; this stub only calls the item.
        return m_41720_().m_6225_(context);
    }

    /** getDestroySpeed */
    public float m_41691_(net.minecraft.world.level.block.state.BlockState state) {
        return m_41720_().m_8102_(this, state);
    }

    /** use */
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /** hurtEnemy: the item's own reaction to a hit it dealt. */
    public void m_41640_(net.minecraft.world.entity.LivingEntity target, Player attacker) {
        m_41720_().m_7579_(this, target, attacker);
    }

    /** finishUsingItem */
    public ItemStack m_41671_(Level level, LivingEntity entity) {
        return m_41720_().m_5922_(this, level, entity);
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Minecraft always writes Count as a byte and, under Forge, also writes and reads
        // ForgeCaps; this stub writes an int when the count leaves byte range and handles no
        // capabilities.
        if (count >= Byte.MIN_VALUE && count <= Byte.MAX_VALUE) {
            out.m_128344_("Count", (byte) count);
        } else {
            // Larger stacks (slots that raise the limit) keep their full count.
            out.m_128405_("Count", count);
        }
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** isStackable */
    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        if (m_41619_() || m_41720_().m_41462_() <= 0) {
            return false;
        }
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    /** isDamaged */
    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /**
     * hurt: adds damage (unbreaking may skip points); true when the damage reached the maximum.
     */
    public boolean m_220157_(int amount, RandomSource random, @Nullable ServerPlayer player) {
        if (!m_41763_()) {
            return false;
        }
        if (amount > 0) {
            int unbreaking = EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.UNBREAKING, this);
            int skipped = 0;
            for (int i = 0; unbreaking > 0 && i < amount; i++) {
                // Each point is skipped with chance level/(level+1), for example 2 in 3 with
                // Unbreaking II. Minecraft first makes armor take each point outright with 60%
                // chance and fires the durability-changed trigger for the player; this stub does
                // neither.
                if (random.m_188503_(unbreaking + 1) > 0) {
                    skipped++;
                }
            }
            amount -= skipped;
            if (amount <= 0) {
                return false;
            }
        }
        int damage = m_41773_() + amount;
        m_41721_(damage);
        return damage >= m_41776_();
    }

    /** hurtAndBreak: damages the stack; when it breaks the callback runs and the stack shrinks by one. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (entity instanceof Player player && player.m_150110_().f_35937_) {
            return;
        }
        // Minecraft first lets Forge's Item.damageItem change the amount and awards the
        // item-broken stat to a player; this stub does neither.
        if (m_41763_() && m_220157_(amount, entity.m_217043_(), entity instanceof ServerPlayer sp ? sp : null)) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    /** isBarVisible */
    public boolean m_150947_() {
        return m_41720_().m_142522_(this);
    }

    /** getBarWidth */
    public int m_150948_() {
        return m_41720_().m_142158_(this);
    }

    /** getBarColor */
    public int m_150949_() {
        return m_41720_().m_142159_(this);
    }

    /** overrideStackedOnOther */
    public boolean m_150926_(Slot slot, ClickAction action, Player player) {
        return m_41720_().m_142207_(this, slot, action, player);
    }

    /** overrideOtherStackedOnMe */
    public boolean m_150932_(ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        return m_41720_().m_142305_(this, other, slot, action, player, access);
    }

    /** interactLivingEntity */
    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.popTime = popTime;
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(newCount);
        return copy;
    }

    /** tagMatches */
    public static boolean m_41658_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        if (a.m_41619_() || b.m_41619_()) {
            return false;
        }
        return java.util.Objects.equals(a.tag, b.tag);
    }

    /** matches: same item, count and tag */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return !a.m_41619_() && !b.m_41619_() && a.count == b.count && a.m_41720_() == b.m_41720_() && m_41658_(a, b);
    }

    /** isSameItem */
    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && m_41658_(a, b);
    }

    /** getDescriptionId */
    public String m_41778_() {
        return m_41720_().m_5671_(this);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    /** inventoryTick */
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (popTime > 0) {
            popTime--;
        }
        if (!m_41619_()) {
            m_41720_().m_6883_(this, level, entity, slot, selected);
        }
    }

    /** getUseDuration */
    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    /** getUseAnimation */
    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    /** releaseUsing */
    public void m_41674_(Level level, LivingEntity entity, int timeLeft) {
        m_41720_().m_5551_(this, level, entity, timeLeft);
    }

    /** onUseTick */
    public void m_41731_(Level level, LivingEntity entity, int remaining) {
        m_41720_().m_5929_(level, entity, this, remaining);
    }

    /** isEdible */
    public boolean m_41614_() {
        return m_41720_().m_41472_();
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) {
            return tag.m_128469_(key);
        }
        CompoundTag element = new CompoundTag();
        m_41700_(key, element);
        return element;
    }

    /** getTagElement */
    @Nullable
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** removeTagKey */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    /** getEnchantmentTags */
    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    /** setTag */
    public void m_41751_(@Nullable CompoundTag newTag) {
        this.tag = newTag;
        // Minecraft also calls the item's verifyTagAfterLoad on a non-null tag, which this stub
        // skips.
        if (m_41720_().m_41465_()) {
            m_41721_(m_41773_());
        }
    }

    /** getHoverName: the custom display name if set, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            // parseName reads only a JSON string or an object's translate or text key, trying
            // translate first, and drops style and arguments. Minecraft parses the full component
            // and deletes a Name it cannot parse, while this stub keeps it.
            Component custom = parseName(display.m_128461_("Name"));
            if (custom != null) {
                return custom;
            }
        }
        return m_41720_().m_7626_(this);
    }

    @Nullable
    private static Component parseName(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonPrimitive()) {
                return Component.m_237113_(element.getAsString());
            }
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("translate")) {
                    return Component.m_237115_(object.get("translate").getAsString());
                }
                if (object.has("text")) {
                    return Component.m_237113_(object.get("text").getAsString());
                }
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** setHoverName: stores the name's text; null clears it. */
    public ItemStack m_41714_(@Nullable Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) {
            JsonObject object = new JsonObject();
            // Only the plain text is stored, so style and translation are lost, unlike Minecraft,
            // which saves the whole component as JSON.
            object.addProperty("text", name.getString());
            display.m_128359_("Name", object.toString());
        } else {
            display.m_128473_("Name");
        }
        return this;
    }

    /** resetHoverName */
    public void m_41787_() {
        CompoundTag display = m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) {
                m_41749_("display");
            }
        }
        if (tag != null && tag.m_128456_()) {
            tag = null;
        }
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /** getTooltipLines: name, the item's own lines, and the advanced id. */
    public List<Component> m_41651_(@Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.m_237119_().m_7220_(m_41786_()).m_130940_(m_41791_().f_43022_);
        lines.add(name);
        // Minecraft also adds enchantments, dye color, lore, attribute modifiers, the unbreakable,
        // can-destroy and can-place lines and the NBT tag count, honours HideFlags and italicises
        // a custom name; this stub builds none of these.
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        if (m_41763_() && flag.m_7050_() && m_41768_()) {
            lines.add(Component.m_237110_("item.durability", m_41776_() - m_41773_(), m_41776_()));
        }
        if (flag.m_7050_()) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
            lines.add(Component.m_237113_(String.valueOf(id)).m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Forge: listeners add to or change the finished lines.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /** hasFoil */
    public boolean m_41790_() {
        return m_41720_().m_5812_(this);
    }

    /** getRarity */
    public Rarity m_41791_() {
        return m_41720_().m_41460_(this);
    }

    /** isEnchantable */
    public boolean m_41792_() {
        return m_41720_().m_41459_() == 1 && m_41720_().m_41465_() && !m_41793_();
    }

    /** enchant */
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_("Enchantments", 9)) {
            root.m_128365_("Enchantments", new ListTag());
        }
        ListTag list = root.m_128437_("Enchantments", 10);
        list.add(EnchantmentHelper.m_182443_(EnchantmentHelper.m_182432_(enchantment), (byte) level));
    }

    /** isEnchanted */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /** addTagElement */
    public void m_41700_(String key, net.minecraft.nbt.Tag value) {
        m_41784_().m_128365_(key, value);
    }

    /**
     * getAttributeModifiers: the stack's own AttributeModifiers tag when it has one (its entries for this
     * slot, or without a slot), otherwise the item's modifiers.
     */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        if (tag == null || !tag.m_128425_("AttributeModifiers", 9)) {
            return m_41720_().getAttributeModifiers(slot, this);
        }
        Multimap<Attribute, AttributeModifier> modifiers = com.google.common.collect.HashMultimap.create();
        ListTag list = tag.m_128437_("AttributeModifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128425_("Slot", 8) && !entry.m_128461_("Slot").equals(slot.m_20751_())) {
                continue;
            }
            Attribute attribute = BuiltInRegistries.f_256951_.m_7745_(ResourceLocation.m_135820_(entry.m_128461_("AttributeName")));
            AttributeModifier modifier = AttributeModifier.m_22212_(entry);
            if (attribute != null && modifier != null && modifier.m_22209_().getLeastSignificantBits() != 0L
                    && modifier.m_22209_().getMostSignificantBits() != 0L) {
                modifiers.put(attribute, modifier);
            }
        }
        // Under Forge, Minecraft passes the result through an attribute-modifier event that can
        // change it; this stub returns it as built.
        return modifiers;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int newCount) {
        this.count = newCount;
        updateEmptyCacheFlag();
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** getPopTime */
    public int m_41612_() {
        return popTime;
    }

    /** setPopTime */
    public void m_41754_(int time) {
        this.popTime = time;
    }

    /** getEntityRepresentation */
    @Nullable
    public Entity m_41795_() {
        return entityRepresentation;
    }

    /** setEntityRepresentation */
    public void m_41636_(@Nullable Entity entity) {
        this.entityRepresentation = entity;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(Holder) */
    public boolean m_220165_(net.minecraft.core.Holder<Item> holder) {
        return holder.m_203334_() == m_41720_();
    }

    /** is(TagKey) */
    public boolean m_204117_(TagKey<Item> tagKey) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        return id != null && tagKey.containsId(id);
    }

    /** Forge: the food this stack gives the entity. */
    @Nullable
    public FoodProperties getFoodProperties(@Nullable LivingEntity entity) {
        return m_41720_().getFoodProperties(this, entity);
    }

    /** Forge: equipment slot of this stack, or null. */
    @Nullable
    public EquipmentSlot getEquipmentSlot() {
        return m_41720_().getEquipmentSlot(this);
    }

    /** Forge: whether the stack may be worn in the slot. */
    public boolean canEquip(EquipmentSlot slot, Entity entity) {
        return m_41720_().canEquip(this, slot, entity);
    }

    /** Forge: enchantments stored on the stack. */
    public Map<Enchantment, Integer> getAllEnchantments() {
        return EnchantmentHelper.m_44831_(this);
    }

    /** Forge: level of one enchantment. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return EnchantmentHelper.m_44843_(enchantment, this);
    }
}
