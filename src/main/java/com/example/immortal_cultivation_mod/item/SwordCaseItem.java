/*
 * Implements a back-worn case that stores flying weapons in the case stack's custom data as a list
 * of single-item entries. handleAction works on a copy of the first equipped case. It then either
 * rotates the stored weapons through the main hand or moves them all to or from the player's
 * controlled flying swords. The copy is written back to the slot only when something changed.
 * Right-clicking the case in an inventory with a flying weapon on the cursor stores one of it.
 * Once per second, curioTick drives nurturing: it drains qi from the stored weapons and counts
 * time until a stone of the current grade is produced.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class SwordCaseItem extends Item implements GeoItem, ICurioItem {
private static final String BACK_ACCESSORY = "back_accessory"; private static final String STORED_WEAPONS = "immortal_cultivation_mod.sword_case_weapons"; private static final String NURTURE_TICKS = "immortal_cultivation_mod.sword_case_nurture_ticks"; private static final String NURTURE_QI = "immortal_cultivation_mod.sword_case_nurture_qi"; private static final String NURTURE_GRADE = "immortal_cultivation_mod.sword_case_nurture_grade";
/**
 * Arrays are indexed by grade 1–3, and slot 0 is unused. Grade 1 needs 24000 ticks and 100 qi,
 * paid at 1 qi per second.
 */
private static final int[] NURTURE_TIME = {0, 24000, 72000, 168000}; private static final double[] NURTURE_QI_REQUIRED = {0, 100, 2500, 25000}; private static final double[] NURTURE_QI_PER_SECOND = {0, 1, 5, 20}; private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
/**
 * Forces a stack size of 1, so each case carries its own stored list.
 */
public SwordCaseItem(Item.Properties properties) { super(properties.m_41487_(1)); }
/**
 * Returns false when the player has no Curios inventory or no back_accessory slot.
 */
public static boolean isEquipped(Player player) { return CuriosApi.getCuriosInventory(player).resolve().flatMap(handler -> handler.getStacksHandler(BACK_ACCESSORY).map(back -> { for (int i=0;i<back.getStacks().getSlots();i++) if (back.getStacks().getStackInSlot(i).m_150930_(ModItems.SWORD_CASE.get())) return true; return false; })).orElse(false); }
/**
 * Stops at the first case found in a back slot, even if it did not change. Only a changed copy is
 * written back through setEquippedCurio.
 */
public static boolean handleAction(ServerPlayer player, boolean releaseAll) { return CuriosApi.getCuriosInventory(player).resolve().flatMap(handler -> handler.getStacksHandler(BACK_ACCESSORY).map(back -> { for (int i=0;i<back.getStacks().getSlots();i++) { ItemStack sword = back.getStacks().getStackInSlot(i); if (!sword.m_150930_(ModItems.SWORD_CASE.get())) continue; ItemStack equipped = sword.m_41777_(); boolean changed = releaseAll ? releaseOrRecallAll(player, equipped) : cycleWeapon(player, equipped); if (changed) handler.setEquippedCurio(BACK_ACCESSORY, i, equipped); return changed; } return false; })).orElse(false); }
/**
 * Treats the stored list as a queue. With an empty hand, the first stored weapon is drawn.
 * Otherwise the held weapon goes to the back and the front one replaces it. For example, holding C
 * with [A, B] stored leaves A in hand and [B, C] stored. The message reports how many remain
 * stored.
 */
private static boolean cycleWeapon(ServerPlayer player, ItemStack sword) { ItemStack held = player.m_21205_(); if (!held.m_41619_() && !FlyingSwordEntity.isFlyingWeapon(held)) {player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.sword_case_weapon_only"), true); return false;} List<ItemStack> stored = getStoredWeapons(sword, GameApi.registryAccess(player)); if (held.m_41619_()) { if (stored.isEmpty()) {player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.sword_case_empty"), true); return false;} player.m_21008_(InteractionHand.MAIN_HAND, GameApi.removeFirst(stored)); } else { ItemStack next = stored.isEmpty() ? ItemStack.f_41583_ : GameApi.removeFirst(stored); stored.add(held.m_41777_()); player.m_21008_(InteractionHand.MAIN_HAND, next); } setStoredWeapons(sword, stored, GameApi.registryAccess(player)); player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.sword_case_cycled", stored.size()), true); return true;}
/**
 * An empty case recalls the controlled flying swords into itself. Otherwise it releases stored
 * weapons and drops the first `released` entries from the list. If nothing was released, the case
 * is left unchanged and false is returned.
 */
private static boolean releaseOrRecallAll(ServerPlayer player, ItemStack sword) { List<ItemStack> stored = getStoredWeapons(sword, GameApi.registryAccess(player)); if (stored.isEmpty()) { List<ItemStack> in = FlyingSwordEntity.collectControlledForCase(player); if (in.isEmpty()) {player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.sword_case_empty"), true); return false;} setStoredWeapons(sword, in, GameApi.registryAccess(player)); player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.sword_case_recalled", in.size()), true); DaoGuidanceSystem.record(player, "recall_weapon"); return true; } int released = FlyingSwordEntity.releaseControlledFromCase(player, stored); if (released <= 0) return false; stored.subList(0, released).clear(); setStoredWeapons(sword, stored, GameApi.registryAccess(player)); player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.sword_case_released", released), true); return true; }
/**
 * Handles a secondary click with a flying weapon on the cursor: one item is split off into the
 * case, the cursor shrinks by one, and the slot is marked changed. The action-bar message is sent
 * only on the server side. Returning true stops the default click handling.
 */
@Override public boolean m_142305_(ItemStack sword, ItemStack cursor, Slot slot, ClickAction action, Player player, SlotAccess access) { if (action != ClickAction.SECONDARY || !FlyingSwordEntity.isFlyingWeapon(cursor)) return false; List<ItemStack> stored = getStoredWeapons(sword, GameApi.registryAccess(player)); stored.add(cursor.m_255036_(1)); cursor.m_41774_(1); access.m_142104_(cursor); setStoredWeapons(sword, stored, GameApi.registryAccess(player)); slot.m_6654_(); if (!player.m_9236_().f_46443_) player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.sword_case_stored", stored.size()), true); return true; }
/**
 * Counts raw list entries without the flying-weapon filter that getStoredWeapons applies, so the
 * two counts can differ.
 */
public static int storedWeaponCount(ItemStack sword) { CompoundTag t = StackData.getOrDefault(sword, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); return t.m_128425_(STORED_WEAPONS, Tag.TAG_LIST) ? t.m_128437_(STORED_WEAPONS, Tag.TAG_COMPOUND).size() : 0; }
/**
 * Only runs for server players and only every 20 ticks, which is why tickNurturing adds 20 ticks
 * per call.
 */
@Override public void curioTick(SlotContext ctx, ItemStack sword) { if (!(ctx.entity() instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return; tickNurturing(player, sword); }
/**
 * A saved grade is kept until the run completes. The run pauses while the player's available grade
 * is below it. While qi is still owed, each call takes up to the grade's per-second rate from the
 * stored weapons; if none could be drained, time does not advance either. The tag is read again
 * after setStoredWeapons so its rewrite is not lost. Completion needs both the time and the qi.
 * The progress keys are then cleared, and the stone goes to the inventory or is dropped when the
 * inventory is full.
 */
private static void tickNurturing(ServerPlayer player, ItemStack sword) { List<ItemStack> stored = getStoredWeapons(sword, GameApi.registryAccess(player)); if (stored.isEmpty()) return; CompoundTag data = StackData.getOrDefault(sword, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); int grade = Math.max(0, Math.min(3, data.m_128451_(NURTURE_GRADE))); int available = availableNurtureGrade(player, stored); if (grade == 0) grade = available; if (grade <= 0 || available < grade) return; int ticks = Math.max(0, data.m_128451_(NURTURE_TICKS)); double qi = Math.max(0.0D, data.m_128459_(NURTURE_QI)); double remaining = Math.max(0.0D, NURTURE_QI_REQUIRED[grade] - qi); if (remaining > 1.0E-4D) { double spent = consumeStoredWeaponQi(stored, Math.min(NURTURE_QI_PER_SECOND[grade], remaining)); if (spent <= 0.0D) return; qi += spent; setStoredWeapons(sword, stored, GameApi.registryAccess(player)); } ticks += 20; CompoundTag updated = StackData.getOrDefault(sword, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); updated.m_128405_(NURTURE_GRADE, grade); updated.m_128405_(NURTURE_TICKS, ticks); updated.m_128347_(NURTURE_QI, qi); if (ticks < NURTURE_TIME[grade] || qi + 1.0E-4D < NURTURE_QI_REQUIRED[grade]) { StackData.set(sword, DataComponents.CUSTOM_DATA, CustomData.of(updated)); return; } updated.m_128473_(NURTURE_GRADE); updated.m_128473_(NURTURE_TICKS); updated.m_128473_(NURTURE_QI); StackData.set(sword, DataComponents.CUSTOM_DATA, CustomData.of(updated)); ItemStack output = new ItemStack(nurturingStone(grade)); Component name = output.m_41786_(); if (!player.m_150109_().m_36054_(output) && !output.m_41619_()) player.m_36176_(output, false); player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.sword_case_nurturing_complete", name), false); }
/**
 * The grade is the lower of the realm limit and the best weapon's limit. Realm 3 or higher allows
 * grade 3, and realm 2 allows grade 2. Weapon tier 4 or higher allows grade 3, and tiers 2–3 allow
 * grade 2. For example, realm 3 with a best tier of 2 gives grade 2.
 */
private static int availableNurtureGrade(ServerPlayer player, List<ItemStack> stored) { int realm = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()); int byRealm = realm >= 3 ? 3 : realm >= 2 ? 2 : 1; int byWeapon = 1; for (ItemStack weapon : stored) { int tier = WeaponRestrictionSystem.tier(weapon); byWeapon = Math.max(byWeapon, tier >= 4 ? 3 : tier >= 2 ? 2 : 1); } return Math.min(byRealm, byWeapon); }
/**
 * Drains the weapons greedily in list order. For example, wanting 5 from weapons holding 3 and 4
 * qi takes 3 and then 2. The return value can be less than wanted if the weapons run dry.
 */
private static double consumeStoredWeaponQi(List<ItemStack> stored, double wanted) { double remaining = Math.max(0.0D, wanted); double spent = 0.0D; for (ItemStack weapon : stored) { if (remaining <= 1.0E-4D) break; double qi = QiInfusedWeapon.getQi(weapon); double used = Math.min(qi, remaining); if (used > 0.0D) { QiInfusedWeapon.consumeQi(weapon, used); spent += used; remaining -= used; } } return spent; }
private static Item nurturingStone(int grade) { return grade >= 3 ? ModItems.HIGH_YANGJIAN_STONE.get() : grade == 2 ? ModItems.MIDDLE_YANGJIAN_STONE.get() : ModItems.LOW_YANGJIAN_STONE.get(); }
/**
 * Entries that do not parse as a flying weapon are skipped, so the returned list may be shorter
 * than the stored tag list.
 */
private static List<ItemStack> getStoredWeapons(ItemStack sword, HolderLookup.Provider registries) { CompoundTag data = StackData.getOrDefault(sword, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); ListTag list = data.m_128437_(STORED_WEAPONS, Tag.TAG_COMPOUND); List<ItemStack> out = new ArrayList<>(list.size()); for (int i=0;i<list.size();i++) { ItemStack weapon = PersistenceCompat.parseOptional(list.m_128728_(i)); if (FlyingSwordEntity.isFlyingWeapon(weapon)) out.add(weapon); } return out; }
/**
 * Saves a one-item copy of each valid weapon. An empty result removes the key instead of storing
 * an empty list. Other custom-data keys are kept.
 */
private static void setStoredWeapons(ItemStack sword, List<ItemStack> weapons, HolderLookup.Provider registries) { CompoundTag data = StackData.getOrDefault(sword, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); ListTag list = new ListTag(); for (ItemStack weapon : weapons) { if (!weapon.m_41619_() && FlyingSwordEntity.isFlyingWeapon(weapon)) list.add(PersistenceCompat.saveOptional(weapon.m_255036_(1))); } if (list.isEmpty()) data.m_128473_(STORED_WEAPONS); else data.m_128365_(STORED_WEAPONS, list); StackData.set(sword, DataComponents.CUSTOM_DATA, CustomData.of(data)); }
/**
 * Shows time and qi progress as whole percentages capped at 100. For example, grade 1 with 12000
 * ticks and 37.5 qi shows 50 and 37. Grade 0 shows the idle line instead.
 */
@Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.sword_case_count", storedWeaponCount(stack))); CompoundTag data = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); int grade = Math.max(0, Math.min(3, data.m_128451_(NURTURE_GRADE))); if (grade > 0) { int time = Math.min(100, Math.max(0, data.m_128451_(NURTURE_TICKS)) * 100 / NURTURE_TIME[grade]); int qi = Math.min(100, (int)Math.floor(Math.max(0.0D, data.m_128459_(NURTURE_QI)) * 100.0D / NURTURE_QI_REQUIRED[grade])); tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.sword_case_nurturing", new ItemStack(nurturingStone(grade)).m_41786_(), time, qi)); } else { tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.sword_case_nurturing_idle")); } tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.sword_case_nurturing_cost")); tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.sword_case_controls")); }
/**
 * Only the back_accessory slot accepts the case, which is the slot isEquipped and handleAction
 * search.
 */
@Override public boolean canEquip(SlotContext ctx, ItemStack stack) { return BACK_ACCESSORY.equals(ctx.identifier()); }
/**
 * No controllers are registered, so the model renders with no animation.
 */
@Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
@Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
