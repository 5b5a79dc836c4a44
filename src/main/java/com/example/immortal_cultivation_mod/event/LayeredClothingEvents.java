/*
 * Treats clothing worn in curio slots as a layer of armor for server-side players. The
 * incoming-damage handler stores a fallback durability cost for each player in
 * PENDING_ARMOR_DAMAGE. The armor-hurt handler that follows removes it and settles the final cost,
 * then spends it on head and boot garments and on one chest layer: a cloak, outer clothes, or
 * inner clothes, depending on what is worn and whether the chestplate takes the hit. At the end of
 * each player tick, the armor and toughness of worn outer and inner clothes are added to the
 * player's attributes through fixed-id modifiers, and a worn disguise mask is refreshed.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.forgecompat.ArmorHurtEvent;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.item.CultivationGarmentItem;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LayeredClothingEvents {
    /**
     * Fixed modifier ids: updateAttribute finds, compares and removes the layered modifiers by
     * these ids, so each tick updates the same modifier rather than stacking new ones.
     */
    private static final ResourceLocation LAYERED_ARMOR =
            new ResourceLocation("immortal_cultivation_mod", "layered_clothing_armor");
    private static final ResourceLocation LAYERED_TOUGHNESS =
            new ResourceLocation("immortal_cultivation_mod", "layered_clothing_toughness");
    // Durability damage derived from the incoming hit, consumed when the armor hurt event follows
    private static final Map<UUID, Integer> PENDING_ARMOR_DAMAGE = new ConcurrentHashMap<>();

    private LayeredClothingEvents() {}

    /**
     * Must run before the armor-hurt event for the same hit. It stores a fallback cost of a
     * quarter of the damage, at least 1, truncated to int. For 10 damage, 10 / 4 = 2.5 becomes 2;
     * for 2 damage, 0.5 is raised to 1. A later hit overwrites the stored value.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        int durabilityDamage = (int) Math.max(1.0F, event.getAmount() / 4.0F);
        PENDING_ARMOR_DAMAGE.put(player.m_20148_(), durabilityDamage);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArmorHurt(ArmorHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The pending value is removed before any early return below, so it is consumed even when
        // no clothing gets damaged. The cost is the largest original damage across the event's
        // armor entries, with negatives clamped to 0. Only when that is 0, including an empty map,
        // does the pending value apply, otherwise 1. Entries 0 and 3 give 3; all zero with pending
        // 2 gives 2; no entries and nothing pending gives 1.
        Integer pending = PENDING_ARMOR_DAMAGE.remove(player.m_20148_());
        int durabilityDamage = event.getArmorMap().values().stream()
                .mapToInt(damage -> Math.max(0, (int) damage.originalDamage))
                .max()
                .orElse(0);
        if (durabilityDamage <= 0) {
            durabilityDamage = pending == null ? 1 : Math.max(1, pending);
        }

        DamageSource source = event.getDamageSource();
        // No clothing is damaged when either check here holds, and by this point the pending entry
        // is already gone.
        if (player.m_150110_().f_35937_ || source.m_269533_(DamageTypeTags.f_268490_)) {
            return;
        }

        // Head accessory and boot garments are damaged on each qualifying hit, independently of
        // the chest-layer choice below, but only when the found item is a CultivationGarmentItem.
        for (String garmentSlot : new String[] { "head_accessory", "boots" }) {
            EquippedCurio garment = findDamageableClothing(player, garmentSlot, source);
            if (garment != null && garment.stack().m_41720_() instanceof CultivationGarmentItem) {
                damageCurio(player, garment, durabilityDamage);
            }
        }

        // A cloak or outer clothes absorb the hit instead of the chestplate
        EquippedCurio cloak = findDamageableClothing(player, "cloak", source);
        // Only a CultivationGarmentItem cloak qualifies; zeroing CHEST and returning leaves outer
        // and inner clothes untouched.
        if (cloak != null && cloak.stack().m_41720_() instanceof CultivationGarmentItem) {
            event.setNewDamage(EquipmentSlot.CHEST, 0);
            damageCurio(player, cloak, durabilityDamage);
            return;
        }

        // Outer clothes of any item type take the chest role when no qualifying cloak is found.
        EquippedCurio outer = findDamageableClothing(player, "outer_clothes", source);
        if (outer != null) {
            event.setNewDamage(EquipmentSlot.CHEST, 0);
            damageCurio(player, outer, durabilityDamage);
            return;
        }

        ItemStack chestplate = event.getArmorItemStack(EquipmentSlot.CHEST);
        // The chestplate counts as taking the hit only if the CHEST stack passes the first check,
        // is an ArmorItem, can be hurt by this source, and still has new damage above 0.
        boolean chestplateTakesDamage = !chestplate.m_41619_()
                && chestplate.m_41720_() instanceof ArmorItem
                && GameApi.canBeHurtBy(chestplate, source)
                && event.getNewDamage(EquipmentSlot.CHEST) > 0;
        if (chestplateTakesDamage) {
            return;
        }

        // Reached only when nothing absorbed the hit: no qualifying cloak, no damageable outer
        // clothes, and no chestplate taking damage.
        EquippedCurio inner = findDamageableClothing(player, "inner_clothes", source);
        if (inner != null) {
            damageCurio(player, inner, durabilityDamage);
        }
    }

    /**
     * Recomputes layered armor and toughness once per tick, in the END phase and on the server
     * only. Outer clothes whose ArmorItem reports 3, with inner clothes that are not ArmorItems,
     * give armor 3 + 0 = 3.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        ItemStack outer = getFirstEquipped(player, "outer_clothes");
        ItemStack inner = getFirstEquipped(player, "inner_clothes");

        double armor = armorValue(outer) + armorValue(inner);
        double toughness = toughnessValue(outer) + toughnessValue(inner);

        updateAttribute(player.m_21051_(Attributes.f_22284_), LAYERED_ARMOR, armor);
        updateAttribute(player.m_21051_(Attributes.f_22285_), LAYERED_TOUGHNESS, toughness);
        ensureCurioMaskSkin(player);
    }

    /**
     * Scans the head_accessory slots for the first disguise mask and passes a working stack to
     * DisguiseMaskItem.ensureDisguiseSkin. The stack is written back to the same index only when
     * that call returns true, and the return stops the scan after the first mask either way.
     */
    private static void ensureCurioMaskSkin(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
                handler.getStacksHandler("head_accessory").ifPresent(stacksHandler -> {
                    var stacks = stacksHandler.getStacks();
                    for (int index = 0; index < stacks.getSlots(); index++) {
                        ItemStack equipped = stacks.getStackInSlot(index);
                        if (!equipped.m_150930_(ModItems.DISGUISE_MASK.get())) {
                            continue;
                        }

                        ItemStack updated = equipped.m_41777_();
                        if (DisguiseMaskItem.ensureDisguiseSkin(updated, player)) {
                            handler.setEquippedCurio("head_accessory", index, updated);
                        }
                        return;
                    }
                })
        );
    }

    /**
     * Keeps the modifier for id in step with amount. A null attribute is ignored, and zero or a
     * negative amount removes any existing modifier. An equal value is left alone, so the per-tick
     * call does nothing in the steady state; a different value is replaced by removal followed by
     * adding a new ADDITION modifier.
     */
    private static void updateAttribute(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) {
            return;
        }

        AttributeModifier current = AttributeBridge.getModifier(attribute, id);
        if (amount <= 0.0D) {
            if (current != null) {
                AttributeBridge.removeModifier(attribute, id);
            }
            return;
        }

        // Double.compare tests exact equality, so 3.0 against 3.0 skips, while any difference
        // rebuilds the modifier.
        if (current != null && Double.compare(current.m_22218_(), amount) == 0) {
            return;
        }

        if (current != null) {
            AttributeBridge.removeModifier(attribute, id);
        }
        attribute.m_22118_(AttributeBridge.modifier(id, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Returns the figure the ArmorItem reports, or 0 for any other item, so non-armor clothing
     * adds nothing to the sum.
     */
    private static double armorValue(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armorItem) {
            return armorItem.m_40404_();
        }
        return 0.0D;
    }

    /**
     * Same shape as armorValue, reading the second ArmorItem figure used for the toughness sum.
     */
    private static double toughnessValue(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armorItem) {
            return armorItem.m_40405_();
        }
        return 0.0D;
    }

    /**
     * Returns the first stack in the named slot group that passes the check in the loop. It falls
     * back to the default constant when there is no curios inventory, the group is missing, or no
     * slot qualifies. The one-element array lets the lambda hand back its result.
     */
    private static ItemStack getFirstEquipped(ServerPlayer player, String identifier) {
        ItemStack[] result = new ItemStack[] { ItemStack.f_41583_ };
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
                handler.getStacksHandler(identifier).ifPresent(stacks -> {
                    var stackHandler = stacks.getStacks();
                    for (int i = 0; i < stackHandler.getSlots(); i++) {
                        ItemStack stack = stackHandler.getStackInSlot(i);
                        if (!stack.m_41619_()) {
                            result[0] = stack;
                            return;
                        }
                    }
                })
        );
        return result[0];
    }

    /**
     * Returns the first slot in the named group whose stack passes all three checks, the last
     * being GameApi.canBeHurtBy for this source, along with the handler and index needed to write
     * it back. It returns null when there is no inventory, group or qualifying stack, and each
     * caller checks for that.
     */
    private static EquippedCurio findDamageableClothing(ServerPlayer player, String identifier, DamageSource source) {
        EquippedCurio[] result = new EquippedCurio[1];
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler ->
                handler.getStacksHandler(identifier).ifPresent(stacks -> {
                    var stackHandler = stacks.getStacks();
                    for (int i = 0; i < stackHandler.getSlots(); i++) {
                        ItemStack stack = stackHandler.getStackInSlot(i);
                        if (stack.m_41619_() || !stack.m_41763_() || !GameApi.canBeHurtBy(stack, source)) {
                            continue;
                        }

                        result[0] = new EquippedCurio(handler, identifier, i, stack);
                        return;
                    }
                })
        );
        return result[0];
    }

    /**
     * The damaged stack is always written back through the handler at the recorded slot id and
     * index. The callback maps head_accessory to HEAD and boots to FEET, and every other slot id,
     * including cloak, outer_clothes and inner_clothes, to CHEST.
     */
    private static void damageCurio(ServerPlayer player, EquippedCurio curio, int damage) {
        ItemStack damaged = curio.stack().m_41777_();
        damaged.m_41622_(damage, player, wearer -> {
            EquipmentSlot slot = switch (curio.slotId()) {
                case "head_accessory" -> EquipmentSlot.HEAD;
                case "boots" -> EquipmentSlot.FEET;
                default -> EquipmentSlot.CHEST;
            };
            wearer.m_21166_(slot);
        });
        curio.handler().setEquippedCurio(curio.slotId(), curio.index(), damaged);
    }

    /**
     * Carries what damageCurio needs to write a changed stack back: the curios handler, the slot
     * group id, the index within that group, and the stack found there.
     */
    private record EquippedCurio(ICuriosItemHandler handler, String slotId, int index, ItemStack stack) {
    }
}
