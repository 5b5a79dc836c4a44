/*
 * A helmet-type armor item that also fits a Curios "head_accessory" slot and stores a chosen NPC
 * skin id and a disguise realm in the stack's custom data tag. Static helpers read and write those
 * tag keys. ensureDisguiseSkin replaces any skin id not found in NpcSkinCatalog with a random one,
 * and use, inventory tick, Curios equip and getEquippedMask all call it, so a mask in use ends up
 * with a catalog skin. canQiSenseReveal compares realm indices to decide whether a viewer sees
 * past the disguise, and client rendering goes through a lazily built DisguiseMaskArmorRenderer.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.entity.NpcSkinCatalog;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.DisguiseMaskPayloads;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class DisguiseMaskItem extends ArmorItem implements GeoItem, ICurioItem {
    /**
     * Keys inside the stack's CUSTOM_DATA tag; HELMET_EQUIPPED records whether the previous
     * inventory tick found this exact stack in the head slot.
     */
    private static final String DISGUISE_SKIN = "immortal_cultivation_mod.disguise_skin";
    private static final String HELMET_EQUIPPED = "immortal_cultivation_mod.disguise_helmet_equipped";
    private static final String DISGUISE_REALM = "immortal_cultivation_mod.disguise_realm";

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DisguiseMaskItem(Properties properties) {
        super(ModArmorMaterials.DAOFU, Type.HELMET, properties.m_41487_(1).m_41503_(220));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!player.m_6144_()) return super.m_7203_(level, player, hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            ensureDisguiseSkin(held, player);
            DisguiseMaskPayloads.openSkinPicker(serverPlayer, hand, selectedSkin(held));
        }
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.disguise_mask.choose_skin").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.disguise_mask.realm",
                PhantomVeilFurItem.displayRealm(disguiseRealm(stack))).m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.disguise_mask.qi_sense").m_130940_(ChatFormatting.DARK_GRAY));
        String skin = selectedSkin(stack);
        if (NpcSkinCatalog.contains(skin)) {
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.disguise_mask.selected",
                    Component.m_237115_(skinNameKey(skin))).m_130940_(ChatFormatting.AQUA));
        }
        super.m_7373_(stack, context, tooltip, flag);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if (level.f_46443_ || !(entity instanceof LivingEntity living)) return;

        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Reference equality, so a different mask stack in the head slot does not count as this
        // stack being worn.
        boolean equippedAsHelmet = living.m_6844_(EquipmentSlot.HEAD) == stack;
        boolean wasEquippedAsHelmet = tag.m_128471_(HELMET_EQUIPPED);
        if (equippedAsHelmet && !wasEquippedAsHelmet) {
            ensureDisguiseSkin(stack, living);
            // The tag is read again because ensureDisguiseSkin writes its own copy; writing the
            // older copy back would drop a skin it just assigned.
            tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.m_128379_(HELMET_EQUIPPED, true);
            StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } else if (!equippedAsHelmet && wasEquippedAsHelmet) {
            tag.m_128473_(HELMET_EQUIPPED);
            StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        } else {
            ensureDisguiseSkin(stack, living);
        }
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return "head_accessory".equals(slotContext.identifier());
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack previousStack, ItemStack stack) {
        LivingEntity wearer = slotContext.entity();
        if (!wearer.m_9236_().f_46443_ && "head_accessory".equals(slotContext.identifier())) {
            ensureDisguiseSkin(stack, wearer);
        }
    }

    /**
     * Returns true only when a new random skin was written. It returns false for stacks that are
     * not the mask, when the wearer's level has f_46443_ set, or when the stored id is already in
     * the catalog. An id that is no longer in the catalog is replaced like a missing one.
     */
    public static boolean ensureDisguiseSkin(ItemStack stack, LivingEntity wearer) {
        if (!stack.m_150930_(ModItems.DISGUISE_MASK.get()) || wearer.m_9236_().f_46443_) return false;
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String current = tag.m_128461_(DISGUISE_SKIN);
        if (NpcSkinCatalog.contains(current)) return false;
        tag.m_128359_(DISGUISE_SKIN, NpcSkinCatalog.randomSkinId(wearer.m_217043_()));
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    /**
     * The head slot wins over Curios. Otherwise the first mask found in the "head_accessory"
     * Curios stacks is returned, or ItemStack.f_41583_ if there is none. Any mask found also gets
     * a skin assigned as a side effect.
     */
    public static ItemStack getEquippedMask(LivingEntity entity) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        if (helmet.m_150930_(ModItems.DISGUISE_MASK.get())) {
            ensureDisguiseSkin(helmet, entity);
            return helmet;
        }
        // A one-element array lets the lambda below hand back the stack, since a lambda cannot
        // reassign a captured local.
        final ItemStack[] result = {ItemStack.f_41583_};
        CuriosApi.getCuriosInventory(entity).resolve().ifPresent(handler -> handler.getStacksHandler("head_accessory").ifPresent(slot -> {
            IDynamicStackHandler stacks = slot.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (stack.m_150930_(ModItems.DISGUISE_MASK.get())) {
                    ensureDisguiseSkin(stack, entity);
                    result[0] = stack;
                    // This return leaves only the inner lambda, which ends the loop at the first
                    // matching slot.
                    return;
                }
            }
        }));
        return result[0];
    }

    public static boolean isWearing(LivingEntity entity) {
        return !getEquippedMask(entity).m_41619_();
    }

    /** The realm this mask disguises its wearer as, stored on the item. */
    public static String disguiseRealm(ItemStack stack) {
        // A stack with m_41619_ true gets a fixed default realm string with no tag lookup.
        // Otherwise the stored value, which may be absent, goes through
        // PhantomVeilFurItem.normalizeRealm.
        if (stack.m_41619_()) return "\u5143\u5a74\u4e2d\u671f";
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return PhantomVeilFurItem.normalizeRealm(tag.m_128461_(DISGUISE_REALM));
    }

    public static void setDisguiseRealm(ItemStack stack, String realm) {
        // Stacks that are not the mask are left untouched. The realm is normalized before storing,
        // so the tag holds the same form disguiseRealm returns.
        if (stack.m_41619_() || !stack.m_150930_(ModItems.DISGUISE_MASK.get())) return;
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.m_128359_(DISGUISE_REALM, PhantomVeilFurItem.normalizeRealm(realm));
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** QI perception: a viewer reads the mask wearer only if their own realm is strictly higher. */
    public static boolean canQiSenseReveal(String viewerCultivationLevel, ItemStack mask) {
        // No mask means nothing hides the wearer. Only a strictly higher index reveals: viewer
        // index 5 against disguise 4 returns true, and 4 against 4 returns false.
        if (mask.m_41619_()) return true;
        int viewerIndex = CultivationLevels.getRealmIndex(viewerCultivationLevel);
        int disguiseIndex = CultivationLevels.getRealmIndex(disguiseRealm(mask));
        return viewerIndex > disguiseIndex;
    }

    public static String selectedSkin(ItemStack stack) {
        // Returns the stored id as is, without checking it against the catalog.
        return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().m_128461_(DISGUISE_SKIN);
    }

    public static boolean setDisguiseSkin(ItemStack stack, String skinId) {
        // Returns false for stacks that are not the mask, for ids outside the catalog, and for an
        // id equal to the current one, so true means the tag actually changed.
        if (!stack.m_150930_(ModItems.DISGUISE_MASK.get()) || !NpcSkinCatalog.contains(skinId)) return false;
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (skinId.equals(tag.m_128461_(DISGUISE_SKIN))) return false;
        tag.m_128359_(DISGUISE_SKIN, skinId);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }

    public static String skinNameKey(String skinId) {
        // The translation key is the fixed prefix followed by the raw skin id, e.g. id "x" gives
        // "...disguise_mask_skins.skin.x".
        return "screen.immortal_cultivation_mod.disguise_mask_skins.skin." + skinId;
    }

    public static ResourceLocation disguiseTexture(ItemStack stack) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The stored id goes to NpcSkinCatalog.texture without the catalog check that
        // ensureDisguiseSkin applies.
        String skinId = tag.m_128461_(DISGUISE_SKIN);
        return NpcSkinCatalog.texture(skinId);
    }

    /**
     * No animation controllers are registered; GeckoLib only gets the instance cache below.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built on the first armor-model request and reused afterwards.
        // prepForRender is called each time so it draws the current entity, stack and slot.
        consumer.accept(new IClientItemExtensions() {
            private DisguiseMaskArmorRenderer renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                          EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                if (renderer == null) renderer = new DisguiseMaskArmorRenderer();
                renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
                return renderer;
            }
        });
    }
}
