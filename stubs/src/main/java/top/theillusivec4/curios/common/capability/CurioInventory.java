// Stand-in for Curios' top.theillusivec4.curios.common.capability.CurioInventory (not the real class).
package top.theillusivec4.curios.common.capability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;
import top.theillusivec4.curios.common.CuriosSlotTypes;

/** The Curios inventory of one wearer, kept per entity object. */
public class CurioInventory implements ICuriosItemHandler {
    /**
     * Inventories are kept in a static weak map keyed by the entity object, so each new entity
     * object gets a fresh, empty inventory and copyFrom has to carry the items over. Curios
     * instead attaches the inventory to the entity as a Forge capability.
     */
    private static final Map<LivingEntity, CurioInventory> INVENTORIES = new WeakHashMap<>();

    private final LivingEntity wearer;
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
    private final Map<String, Integer> baseSizes = new LinkedHashMap<>();
    private final Multimap<String, AttributeModifier> permanentModifiers = LinkedHashMultimap.create();
    private final Multimap<String, AttributeModifier> transientModifiers = LinkedHashMultimap.create();

    public CurioInventory(LivingEntity wearer, List<CuriosSlotTypes.SlotType> slotTypes) {
        this.wearer = wearer;
        for (CuriosSlotTypes.SlotType type : slotTypes) {
            curios.put(type.identifier(), new CurioStacksHandler(type.identifier(), type.size(), type.cosmetic()));
            baseSizes.put(type.identifier(), type.size());
        }
    }

    /** The inventory of a wearer, made with the player slot types on first use. */
    public static synchronized CurioInventory of(LivingEntity wearer) {
        return INVENTORIES.computeIfAbsent(wearer, e -> new CurioInventory(e, CuriosSlotTypes.forPlayers()));
    }

    public static synchronized Optional<CurioInventory> existing(LivingEntity wearer) {
        return Optional.ofNullable(INVENTORIES.get(wearer));
    }

    public static synchronized void remove(LivingEntity wearer) {
        INVENTORIES.remove(wearer);
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override
    public LivingEntity getWearer() {
        return wearer;
    }

    @Override
    public int getSlots() {
        int total = 0;
        for (ICurioStacksHandler handler : curios.values()) {
            total += handler.getSlots();
        }
        return total;
    }

    @Override
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler != null && index >= 0 && index < handler.getSlots()) {
            handler.getStacks().setStackInSlot(index, stack);
        }
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Item item) {
        return findFirstCurio(stack -> stack.m_41720_() == item);
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
        List<SlotResult> found = findCurios(filter);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    @Override
    public List<SlotResult> findCurios(Item item) {
        return findCurios(stack -> stack.m_41720_() == item);
    }

    @Override
    public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        List<SlotResult> found = new ArrayList<>();
        for (ICurioStacksHandler handler : curios.values()) {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_() && filter.test(stack)) {
                    found.add(new SlotResult(context(handler, i), stack));
                }
            }
        }
        return found;
    }

    @Override
    public boolean isEquipped(Item item) {
        return findFirstCurio(item).isPresent();
    }

    @Override
    public boolean isEquipped(Predicate<ItemStack> filter) {
        return findFirstCurio(filter).isPresent();
    }

    @Override
    public Multimap<String, AttributeModifier> getModifiers() {
        Multimap<String, AttributeModifier> all = LinkedHashMultimap.create(permanentModifiers);
        all.putAll(transientModifiers);
        return Multimaps.unmodifiableMultimap(all);
    }

    @Override
    public void addPermanentSlotModifier(String slot, UUID uuid, String name, double amount,
                                         AttributeModifier.Operation operation) {
        removeSlotModifier(slot, uuid);
        permanentModifiers.put(slot, new AttributeModifier(uuid, name, amount, operation));
    }

    @Override
    public void addTransientSlotModifier(String slot, UUID uuid, String name, double amount,
                                         AttributeModifier.Operation operation) {
        removeSlotModifier(slot, uuid);
        transientModifiers.put(slot, new AttributeModifier(uuid, name, amount, operation));
    }

    @Override
    public void removeSlotModifier(String slot, UUID uuid) {
        permanentModifiers.get(slot).removeIf(m -> m.m_22209_().equals(uuid));
        transientModifiers.get(slot).removeIf(m -> m.m_22209_().equals(uuid));
    }

    /**
     * Size = (base + additions) * (1 + sum of base multipliers) * product of (1 + total multipliers). A
     * slot type that shrinks gives the stacks that no longer fit back to the wearer.
     */
    @Override
    public void processSlots() {
        Multimap<String, AttributeModifier> all = getModifiers();
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.entrySet()) {
            double size = baseSizes.getOrDefault(entry.getKey(), entry.getValue().getSlots());
            double multiplyBase = 0;
            double multiplyTotal = 1;
            for (AttributeModifier modifier : all.get(entry.getKey())) {
                switch (modifier.m_22217_()) {
                    case ADDITION -> size += modifier.m_22218_();
                    case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                    case MULTIPLY_TOTAL -> multiplyTotal *= 1 + modifier.m_22218_();
                }
            }
            int newSize = Math.max(0, (int) Math.floor(size * (1 + multiplyBase) * multiplyTotal));
            ICurioStacksHandler handler = entry.getValue();
            if (newSize == handler.getSlots() || !(handler instanceof CurioStacksHandler resizable)) {
                continue;
            }
            List<ItemStack> overflow = new ArrayList<>();
            for (int i = newSize; i < handler.getSlots(); i++) {
                overflow.add(handler.getStacks().getStackInSlot(i));
                overflow.add(handler.getCosmeticStacks().getStackInSlot(i));
            }
            resizable.resize(newSize);
            for (ItemStack stack : overflow) {
                if (!stack.m_41619_() && wearer instanceof Player player) {
                    player.m_36356_(stack);
                }
            }
        }
    }

    public SlotContext context(ICurioStacksHandler handler, int index) {
        boolean visible = index < handler.getRenders().size() && handler.getRenders().get(index);
        // The cosmetic flag is always false here, even when handleDeath passes an index into the
        // cosmetic stacks. Curios sets that flag for cosmetic slots.
        return new SlotContext(handler.getIdentifier(), wearer, index, false, visible);
    }

    /**
     * Puts a stack into a slot the way the Curios screen would: only when the slot exists, is free and the
     * item (if a curio) accepts it. Returns whether it was equipped.
     */
    public boolean tryEquip(String identifier, int index, ItemStack stack) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler == null || index < 0 || index >= handler.getSlots()
                || !handler.getStacks().getStackInSlot(index).m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof ICurioItem curio && !curio.canEquip(context(handler, index), stack)) {
            return false;
        }
        handler.getStacks().setStackInSlot(index, stack);
        return true;
    }

    /** Takes a stack out of a slot if its item allows it; returns what was taken (empty if nothing). */
    public ItemStack tryUnequip(String identifier, int index) {
        ICurioStacksHandler handler = curios.get(identifier);
        if (handler == null || index < 0 || index >= handler.getSlots()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = handler.getStacks().getStackInSlot(index);
        if (stack.m_41720_() instanceof ICurioItem curio && !curio.canUnequip(context(handler, index), stack)) {
            return ItemStack.f_41583_;
        }
        handler.getStacks().setStackInSlot(index, ItemStack.f_41583_);
        return stack;
    }

    /**
     * One tick of the wearer: stacks that changed since the last tick get onUnequip / onEquip, then every
     * equipped curio gets curioTick.
     */
    public void tick() {
        // Only onUnequip, onEquip and curioTick are called here. This stub does not apply or
        // remove the changed stacks' attribute modifiers on the wearer, which Curios does whenever
        // an equipped stack changes.
        for (ICurioStacksHandler handler : new ArrayList<>(curios.values())) {
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                ItemStack previous = stacks.getPreviousStackInSlot(i);
                SlotContext context = context(handler, i);
                if (!ItemStack.m_41728_(stack, previous)) {
                    if (!previous.m_41619_() && previous.m_41720_() instanceof ICurioItem old) {
                        old.onUnequip(context, stack, previous);
                    }
                    if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio) {
                        curio.onEquip(context, previous, stack);
                    }
                    stacks.setPreviousStackInSlot(i, stack.m_41777_());
                }
                if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio) {
                    curio.curioTick(context, stack);
                }
            }
        }
    }

    /**
     * The wearer died: applies each stack's drop rule. Kept stacks stay, destroyed ones vanish, and the
     * dropped ones are removed and returned for the caller to spawn.
     */
    public List<ItemStack> handleDeath(DamageSource source, int lootingLevel, boolean recentlyHit, boolean keepInventory) {
        List<ItemStack> drops = new ArrayList<>();
        for (ICurioStacksHandler handler : curios.values()) {
            for (IDynamicStackHandler stacks : List.of(handler.getStacks(), handler.getCosmeticStacks())) {
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (stack.m_41619_()) {
                        continue;
                    }
                    ICurio.DropRule rule = stack.m_41720_() instanceof ICurioItem curio
                            ? curio.getDropRule(context(handler, i), source, lootingLevel, recentlyHit, stack)
                            : ICurio.DropRule.DEFAULT;
                    // Under DEFAULT, a stack is kept only when keepInventory is set; nothing else
                    // is checked. Curios also destroys DEFAULT stacks that carry the curse of
                    // vanishing.
                    if (rule == ICurio.DropRule.ALWAYS_KEEP || rule == ICurio.DropRule.DEFAULT && keepInventory) {
                        continue;
                    }
                    stacks.setStackInSlot(i, ItemStack.f_41583_);
                    if (rule != ICurio.DropRule.DESTROY) {
                        drops.add(stack);
                    }
                }
            }
        }
        return drops;
    }

    /** Copies every slot's stacks and render toggles from another inventory (respawn). */
    public void copyFrom(CurioInventory other) {
        for (Map.Entry<String, ICurioStacksHandler> entry : other.curios.entrySet()) {
            ICurioStacksHandler mine = curios.get(entry.getKey());
            if (mine == null) {
                continue;
            }
            ICurioStacksHandler theirs = entry.getValue();
            for (int i = 0; i < Math.min(mine.getSlots(), theirs.getSlots()); i++) {
                mine.getStacks().setStackInSlot(i, theirs.getStacks().getStackInSlot(i).m_41777_());
                mine.getCosmeticStacks().setStackInSlot(i, theirs.getCosmeticStacks().getStackInSlot(i).m_41777_());
                mine.getRenders().set(i, theirs.getRenders().get(i));
            }
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (ICurioStacksHandler handler : curios.values()) {
            CompoundTag slot = new CompoundTag();
            if (handler.getStacks() instanceof net.minecraftforge.items.ItemStackHandler stacks) {
                slot.m_128365_("Stacks", stacks.serializeNBT());
            }
            if (handler.getCosmeticStacks() instanceof net.minecraftforge.items.ItemStackHandler cosmetic) {
                slot.m_128365_("Cosmetics", cosmetic.serializeNBT());
            }
            for (int i = 0; i < handler.getRenders().size(); i++) {
                slot.m_128379_("Render" + i, handler.getRenders().get(i));
            }
            ListTag modifiers = new ListTag();
            for (AttributeModifier modifier : permanentModifiers.get(handler.getIdentifier())) {
                modifiers.add(modifier.m_22219_());
            }
            slot.m_128365_("Modifiers", modifiers);
            tag.m_128365_(handler.getIdentifier(), slot);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        for (ICurioStacksHandler handler : curios.values()) {
            if (!tag.m_128441_(handler.getIdentifier())) {
                continue;
            }
            CompoundTag slot = tag.m_128469_(handler.getIdentifier());
            permanentModifiers.removeAll(handler.getIdentifier());
            ListTag modifiers = slot.m_128437_("Modifiers", 10);
            for (int i = 0; i < modifiers.size(); i++) {
                permanentModifiers.put(handler.getIdentifier(), AttributeModifier.m_22212_(modifiers.m_128728_(i)));
            }
            processSlots();
            if (handler.getStacks() instanceof net.minecraftforge.items.ItemStackHandler stacks && slot.m_128441_("Stacks")) {
                stacks.deserializeNBT(slot.m_128469_("Stacks"));
            }
            if (handler.getCosmeticStacks() instanceof net.minecraftforge.items.ItemStackHandler cosmetic
                    && slot.m_128441_("Cosmetics")) {
                cosmetic.deserializeNBT(slot.m_128469_("Cosmetics"));
            }
            for (int i = 0; i < handler.getRenders().size(); i++) {
                if (slot.m_128441_("Render" + i)) {
                    handler.getRenders().set(i, slot.m_128471_("Render" + i));
                }
            }
        }
    }
}
