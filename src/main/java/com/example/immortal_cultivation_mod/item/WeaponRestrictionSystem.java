/*
 * Stores layered restriction counts on equipment stacks in their custom data and turns them into
 * combat, durability, qi and tooltip effects. Each tier fills up to 72 layers through
 * addRestrictions. evolve then moves the current counts into a merged sub-tag, bakes sharpness
 * into an attack-damage modifier and raises the tier. Readers such as adjustWeaponDamage,
 * armorDamageMultiplier and wornLayers add current and merged counts, except that sharpness
 * multiplies only its unmerged layers because its merged part is already baked. Every writer edits
 * a copy of the root tag and must store it back, and applyDurability is re-run after any change
 * that can alter sturdy layers.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.BestiaryBeastKind;
import com.example.immortal_cultivation_mod.entity.CultivationBeastFirePatchEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Layered restrictions on weapons and armor, grouped into tiers of up to 72 layers each. */
public final class WeaponRestrictionSystem {
    /**
     * Key of the compound inside the stack's custom data that holds all per-type counts, tier,
     * tier_progress, base_max_damage and the merged sub-tag.
     */
    public static final String TAG_RESTRICTIONS = "immortal_cultivation_mod.weapon_restrictions";
    public static final int MAX_LAYERS_PER_TIER = 72;
    /**
     * Tiers run from 0 to 7. tier() clamps any stored value into that range.
     */
    public static final int MAX_TIER = 7;

    /**
     * Sub-compound holding layers carried over from completed tiers. These are read through
     * mergedCount and are not counted in tier_progress.
     */
    private static final String TAG_MERGED = "merged";
    /**
     * Identifies the single attack-damage modifier that carries all baked sharpness.
     * bakeSharpnessIntoBaseDamage and debugAdjustLayers find and replace it by this id.
     */
    private static final ResourceLocation MERGED_DAMAGE_ID =
            new ResourceLocation("immortal_cultivation_mod", "merged_restriction_damage");

    /**
     * The declaration order matters: ordinals index the additions arrays, and the id strings are
     * the keys inside the restriction compound.
     */
    public enum RestrictionType {
        SHARPNESS("sharpness"), SPIRIT_GATHERING("spirit_gathering"), SPIRIT_DEVOURING("spirit_devouring"),
        SWIFT_FLIGHT("swift_flight"), STURDY("sturdy"), QI_STORAGE("qi_storage"), ARMOR_BREAKING("armor_breaking"),
        PROTECTION("protection"), FIRE_PROTECTION("fire_protection"), BLAST_PROTECTION("blast_protection"),
        PROJECTILE_PROTECTION("projectile_protection"), FEATHER_FALLING("feather_falling");

        private final String id;
        RestrictionType(String id) { this.id = id; }
        public String id() { return id; }
    }

    private WeaponRestrictionSystem() {}

    public static boolean isArmor(ItemStack stack) {
        // True for a non-empty stack that is an ArmorItem, a CultivationGarmentItem, or in the
        // minecraft enchantable/armor item tag.
        return !stack.m_41619_() && (stack.m_41720_() instanceof ArmorItem
                || stack.m_41720_() instanceof CultivationGarmentItem
                || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation("minecraft", "enchantable/armor"))));
    }

    public static boolean isWeapon(ItemStack stack) {
        // Armor is excluded first, so an item matching both the armor and the weapon checks counts
        // only as armor.
        return !stack.m_41619_() && !isArmor(stack)
                && (stack.m_150930_(ModItems.SHIHUNFAN.get()) || QiInfusedWeapon.isWeapon(stack)
                        || stack.m_41720_() instanceof ProjectileWeaponItem
                        || stack.m_41720_() instanceof TridentItem
                        || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_,
                                new ResourceLocation("minecraft", "enchantable/weapon"))));
    }

    public static boolean isEquipment(ItemStack stack) { return isArmor(stack) || isWeapon(stack); }

    /**
     * Sturdy needs a stack that can take damage. Swift flight and qi storage need a qi-infused
     * weapon. Spirit gathering fits any equipment. The remaining types (sharpness, spirit
     * devouring, armor breaking) fall to the default and need a weapon.
     */
    public static boolean canApply(ItemStack stack, RestrictionType type) {
        if (!isEquipment(stack)) return false;
        return switch (type) {
            case SPIRIT_GATHERING -> true;
            case PROTECTION, FIRE_PROTECTION, BLAST_PROTECTION, PROJECTILE_PROTECTION, FEATHER_FALLING -> isArmor(stack);
            case SWIFT_FLIGHT, QI_STORAGE -> isWeapon(stack) && QiInfusedWeapon.isWeapon(stack);
            case STURDY -> stack.m_41763_();
            default -> isWeapon(stack);
        };
    }

    public static List<RestrictionType> availableTypes(ItemStack stack) {
        return Arrays.stream(RestrictionType.values()).filter(type -> canApply(stack, type)).toList();
    }

    /**
     * The array must hold one entry per type in ordinal order, with no negatives and no positive
     * count on an inapplicable type. The sum is kept in a long so that large entries cannot wrap.
     * The total must be positive and fit the current tier, so with progress at 70 at most 2 layers
     * pass.
     */
    public static boolean validAdditions(ItemStack stack, int[] additions) {
        if (WeaponTribulation.active(stack) || !isEquipment(stack)
                || additions == null || additions.length != RestrictionType.values().length) return false;
        long total = 0;
        for (RestrictionType type : RestrictionType.values()) {
            int count = additions[type.ordinal()];
            if (count < 0 || (count > 0 && !canApply(stack, type))) return false;
            total += count;
        }
        return total > 0 && total <= remainingCapacity(stack);
    }

    public static boolean hasRestrictions(ItemStack stack) { return !restrictionData(stack).m_128456_(); }
    /**
     * Unset tiers read as 0.
     */
    public static int tier(ItemStack stack) { return Math.max(0, Math.min(MAX_TIER, restrictionData(stack).m_128451_("tier"))); }

    /**
     * Resets tier_progress to 0 and leaves the per-type and merged counts untouched.
     */
    public static void setTier(ItemStack stack, int tier) {
        if (!isEquipment(stack) || WeaponTribulation.active(stack)) return;
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        data.m_128405_("tier", Math.max(0, Math.min(MAX_TIER, tier)));
        data.m_128405_("tier_progress", 0);
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Layers placed in the current tier, clamped to 0..72.
     */
    public static int tierProgress(ItemStack stack) { return Math.max(0, Math.min(MAX_LAYERS_PER_TIER, restrictionData(stack).m_128451_("tier_progress"))); }
    public static int remainingCapacity(ItemStack stack) { return MAX_LAYERS_PER_TIER - tierProgress(stack); }

    /** Layers of all completed tiers plus the progress in the current tier. */
    public static int totalLayers(ItemStack stack) { return tier(stack) * MAX_LAYERS_PER_TIER + tierProgress(stack); }
    /**
     * Current-tier layers only. effectiveCount adds the merged layers.
     */
    public static int count(ItemStack stack, RestrictionType type) { return Math.max(0, restrictionData(stack).m_128451_(type.id())); }
    public static int mergedCount(ItemStack stack, RestrictionType type) { return Math.max(0, restrictionData(stack).m_128469_(TAG_MERGED).m_128451_(type.id())); }
    public static int effectiveCount(ItemStack stack, RestrictionType type) { return count(stack, type) + mergedCount(stack, type); }

    /**
     * All writes go to a copied tag that is stored back in one step. applyDurability runs last so
     * a sturdy change shows in max damage right away.
     */
    public static boolean addRestrictions(ItemStack stack, int[] additions) {
        if (!validAdditions(stack, additions)) return false;
        int total = Arrays.stream(additions).sum();
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        // Records the unboosted maximum damage before sturdy first applies, so later boosts grow
        // from the original value and do not compound.
        if (data.m_128451_("base_max_damage") <= 0 && additions[RestrictionType.STURDY.ordinal()] > 0 && stack.m_41763_()) {
            data.m_128405_("base_max_damage", stack.m_41776_());
        }
        for (RestrictionType type : RestrictionType.values()) {
            int addition = additions[type.ordinal()];
            if (addition > 0) data.m_128405_(type.id(), data.m_128451_(type.id()) + addition);
        }
        data.m_128405_("tier_progress", tierProgress(stack) + total);
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
        return true;
    }

    /** Completes the current tier, bakes sharpness, permanently merges all layers, and advances. */
    public static boolean evolve(ItemStack stack) {
        if (WeaponTribulation.active(stack) || !isEquipment(stack)
                || tierProgress(stack) < MAX_LAYERS_PER_TIER || tier(stack) >= MAX_TIER) return false;
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        int sharpnessToBake = Math.max(0, data.m_128451_(RestrictionType.SHARPNESS.id()));
        if (sharpnessToBake > 0) bakeSharpnessIntoBaseDamage(stack, sharpnessToBake);
        CompoundTag merged = data.m_128469_(TAG_MERGED);
        for (RestrictionType type : RestrictionType.values()) {
            int current = Math.max(0, data.m_128451_(type.id()));
            if (current > 0) merged.m_128405_(type.id(), merged.m_128451_(type.id()) + current);
            // Clearing the current counts stops merged layers from being added a second time on
            // the next evolve.
            data.m_128473_(type.id());
        }
        data.m_128365_(TAG_MERGED, merged);
        data.m_128405_("tier", tier(stack) + 1);
        data.m_128405_("tier_progress", 0);
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
        return true;
    }

    /**
     * When the tier is full, the stack evolves first so its layers merge and sharpness bakes. The
     * tier is then overwritten, so evolve's own increment is replaced by the requested value.
     */
    public static void debugSetTier(ItemStack stack, int value) {
        if (!isWeapon(stack) || WeaponTribulation.active(stack)) return;
        value = GameApi.clamp(value, 0, MAX_TIER);
        if (value > tier(stack) && tierProgress(stack) == MAX_LAYERS_PER_TIER) evolve(stack);
        // Reads the root again after a possible evolve so that evolve's writes are kept.
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        data.m_128405_("tier", value);
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * A positive delta adds layers up to the remaining capacity. A negative delta removes current
     * layers first and takes the rest from the merged layers.
     */
    public static void debugAdjustLayers(ItemStack stack, RestrictionType type, int delta) {
        if (!isWeapon(stack) || WeaponTribulation.active(stack) || !canApply(stack, type)) return;
        delta = GameApi.clamp(delta, -MAX_LAYERS_PER_TIER, MAX_LAYERS_PER_TIER);
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        int current = count(stack, type);
        int change = delta > 0 ? Math.min(delta, remainingCapacity(stack)) : -Math.min(-delta, current);
        data.m_128405_(type.id(), current + change);
        data.m_128405_("tier_progress", GameApi.clamp(tierProgress(stack) + change, 0, MAX_LAYERS_PER_TIER));
        // With delta -10 and 4 current layers, change is -4, so 6 merged layers are removed.
        int mergedToRemove = delta < 0 ? -delta + change : 0;
        if (mergedToRemove > 0) {
            CompoundTag merged = data.m_128469_(TAG_MERGED);
            int old = mergedCount(stack, type);
            int updated = Math.max(0, old - mergedToRemove);
            merged.m_128405_(type.id(), updated);
            data.m_128365_(TAG_MERGED, merged);
            // The baked damage modifier is scaled down in proportion to the remaining merged
            // sharpness. With old 20, updated 14 and a bonus of 3.0, the new bonus is 2.1. At 0 it
            // is dropped.
            if (type == RestrictionType.SHARPNESS && old > 0) {
                var modifiers = StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
                var builder = ItemAttributeModifiers.builder();
                for (var entry : modifiers.modifiers()) {
                    if (AttributeBridge.resourceId(entry.modifier()).equals(MERGED_DAMAGE_ID)) {
                        if (updated > 0) builder.add(entry.attribute(), AttributeBridge.modifier(MERGED_DAMAGE_ID,
                                entry.modifier().m_22218_() * updated / old, entry.modifier().m_22217_()), entry.slot());
                    }
                    else builder.add(entry.attribute(), entry.modifier(), entry.slot());
                }
                StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
            }
        }
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
    }

    /** Clears the in-progress layers and keeps only the retained layers as merged layers. */
    public static void retainShardLayers(ItemStack stack, CompoundTag retained) {
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        for (RestrictionType type : RestrictionType.values()) data.m_128473_(type.id());
        data.m_128405_("tier_progress", 0);
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        for (RestrictionType type : RestrictionType.values()) {
            int old = mergedCount(stack, type);
            int keep = Math.max(0, retained.m_128451_(type.id()));
            // debugAdjustLayers clamps delta to 72, so removal runs in chunks. With 200 merged and
            // 50 kept, it removes 72, 72 and then 6. For sharpness this also scales the baked
            // damage modifier.
            for (int remove = old - keep; remove > 0; remove -= MAX_LAYERS_PER_TIER) {
                debugAdjustLayers(stack, type, -Math.min(MAX_LAYERS_PER_TIER, remove));
            }
        }
        // Rereads the stored tag and replaces the merged layers with a copy of the retained
        // compound. Any pending inherited sharpness is dropped rather than baked.
        root = rootTag(stack);
        data = root.m_128469_(TAG_RESTRICTIONS);
        for (RestrictionType type : RestrictionType.values()) data.m_128473_(type.id());
        data.m_128405_("tier_progress", 0);
        data.m_128473_("inherited_sharpness_unbaked");
        data.m_128365_(TAG_MERGED, retained.m_6426_());
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
    }

    /**
     * Picks one present type uniformly at random from the current-tier counts only. Merged layers
     * are never chosen.
     */
    public static boolean removeOneRestrictionLayer(ItemStack stack, RandomSource random) {
        if (!isEquipment(stack) || totalLayers(stack) <= 0) return false;
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        List<RestrictionType> present = new ArrayList<>();
        for (RestrictionType type : RestrictionType.values()) if (data.m_128451_(type.id()) > 0) present.add(type);
        if (present.isEmpty()) return false;
        RestrictionType removed = present.get(random.m_188503_(present.size()));
        data.m_128405_(removed.id(), Math.max(0, data.m_128451_(removed.id()) - 1));
        int progress = tierProgress(stack);
        int currentTier = tier(stack);
        // Progress goes down by one. When it is already 0 and the tier is above 0, the stack falls
        // back into the previous tier with 71 progress.
        if (progress > 0) data.m_128405_("tier_progress", progress - 1);
        else if (currentTier > 0) {
            data.m_128405_("tier", currentTier - 1);
            data.m_128405_("tier_progress", MAX_LAYERS_PER_TIER - 1);
        }
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        applyDurability(stack);
        return true;
    }

    /**
     * Only current-tier sharpness multiplies here, because merged sharpness already lives in the
     * damage modifier. With 30 sharpness and 20 armor breaking against an armored target, 10
     * damage becomes 10 × 1.3 × 1.2 = 15.6.
     */
    public static float adjustWeaponDamage(ItemStack stack, LivingEntity target, float damage) {
        int sharpness = count(stack, RestrictionType.SHARPNESS);
        if (sharpness > 0) damage *= 1.0F + sharpness / 100.0F;
        int armorBreaking = effectiveCount(stack, RestrictionType.ARMOR_BREAKING);
        if (armorBreaking > 0 && hasArmor(target)) damage *= 1.0F + armorBreaking / 100.0F;
        return damage;
    }

    /**
     * The percent bonus is the sum of spirit gathering on the main-hand stack, the off-hand stack
     * and every worn armor piece.
     */
    public static int heldQiRegenBonusPercent(Player player) {
        return effectiveCount(player.m_21205_(), RestrictionType.SPIRIT_GATHERING)
                + effectiveCount(player.m_21206_(), RestrictionType.SPIRIT_GATHERING)
                + wornLayers(player, RestrictionType.SPIRIT_GATHERING);
    }

    /**
     * Collects armor from the slots that pass the slot-type check, then from every Curios slot
     * when the entity has a Curios inventory. Non-armor stacks are skipped.
     */
    public static List<ItemStack> wornArmor(LivingEntity entity) {
        List<ItemStack> result = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!slot.m_254934_()) continue;
            ItemStack stack = entity.m_6844_(slot);
            if (isArmor(stack)) result.add(stack);
        }
        CuriosApi.getCuriosInventory(entity).resolve().ifPresent(handler -> {
            for (ICurioStacksHandler slots : handler.getCurios().values()) {
                IDynamicStackHandler stacks = slots.getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (isArmor(stack)) result.add(stack);
                }
            }
        });
        return result;
    }

    public static int wornLayers(LivingEntity entity, RestrictionType type) {
        return wornArmor(entity).stream().mapToInt(stack -> effectiveCount(stack, type)).sum();
    }

    /**
     * Damage carrying either of the first two tags ignores all restriction protection. Each worn
     * piece adds 0.25% per protection layer, plus 0.5% per layer of each matching specialised
     * protection. Two pieces with 40 protection each give 0.2 reduction, so a multiplier of about
     * 0.8. The reduction is capped at 0.8, so the result never drops below 0.2.
     */
    public static float armorDamageMultiplier(LivingEntity entity, DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_) || source.m_269533_(DamageTypeTags.f_268413_)) return 1.0F;
        Entity direct = source.m_7640_();
        // Projectiles and fire from cultivation beasts are not tagged like vanilla damage, so they
        // are detected by the direct entity and then count as projectile or fire damage.
        boolean beastProjectile = direct instanceof CultivationBeastProjectileEntity;
        boolean beastFire = direct instanceof CultivationBeastFirePatchEntity
                || direct instanceof CultivationBeastProjectileEntity projectile
                        && projectile.projectileKind() == CultivationBeastProjectileEntity.Kind.FIRE_FEATHER
                || direct instanceof CultivationBestiaryBeastEntity beast
                        && beast.kind() == BestiaryBeastKind.EMBER_FEATHER_FIRE_OWL
                        && source.m_276093_(DamageTypes.f_268530_);
        float reduction = 0.0F;
        for (ItemStack stack : wornArmor(entity)) {
            reduction += effectiveCount(stack, RestrictionType.PROTECTION) * 0.0025F;
            if (source.m_269533_(DamageTypeTags.f_268745_) || beastFire)
                reduction += effectiveCount(stack, RestrictionType.FIRE_PROTECTION) * 0.005F;
            if (source.m_269533_(DamageTypeTags.f_268415_))
                reduction += effectiveCount(stack, RestrictionType.BLAST_PROTECTION) * 0.005F;
            if (source.m_269533_(DamageTypeTags.f_268524_) || beastProjectile)
                reduction += effectiveCount(stack, RestrictionType.PROJECTILE_PROTECTION) * 0.005F;
            if (source.m_269533_(DamageTypeTags.f_268549_))
                reduction += effectiveCount(stack, RestrictionType.FEATHER_FALLING) * 0.005F;
        }
        return 1.0F - Math.min(0.8F, reduction);
    }

    /**
     * Each qi storage layer adds 1%, and each swift flight layer adds 0.1%.
     */
    public static double qiStorageMultiplier(ItemStack stack) { return 1.0 + effectiveCount(stack, RestrictionType.QI_STORAGE) / 100.0; }
    public static double flyingSpeedMultiplier(ItemStack stack) { return 1.0 + effectiveCount(stack, RestrictionType.SWIFT_FLIGHT) * 0.001; }

    /**
     * Drains qi from the player or cultivation NPC that was hit, at 0.01% of its maximum qi per
     * spirit devouring layer and at least 1. The player's change is synced after it is written.
     */
    public static void applyWeaponHitEffects(ItemStack stack, LivingEntity target) {
        int layers = effectiveCount(stack, RestrictionType.SPIRIT_DEVOURING);
        if (layers <= 0) return;
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // The maximum qi is the level's base maximum plus the player's bonus, floored at 0 so
            // that drainAmount returns 0.
            int maxQi = Math.max(0, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
            int drain = drainAmount(maxQi, layers);
            if (drain > 0) {
                ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - drain)));
                ServerEvents.syncPlayerData(player);
            }
        } else if (target instanceof PathfinderMob mob && target instanceof CultivationNpc npc) {
            int drain = drainAmount(npc.npcMaxQi(), layers);
            if (drain > 0) NpcProfile.drainQi(mob, npc.npcArchetype(), drain);
        }
    }

    /**
     * Sets max damage to base × (1 + sturdy/100), rounded up and never below base. A base of 250
     * with 50 sturdy gives 375. The base is saved on first use. If no sturdy remains, the max
     * falls back to the saved base.
     */
    public static void applyDurability(ItemStack stack) {
        if (!stack.m_41763_()) return;
        CompoundTag data = restrictionData(stack);
        int sturdy = effectiveCount(stack, RestrictionType.STURDY);
        int baseMax = data.m_128451_("base_max_damage");
        if (sturdy <= 0 && baseMax <= 0) return;
        if (baseMax <= 0) {
            baseMax = stack.m_41776_();
            CompoundTag root = rootTag(stack);
            data = root.m_128469_(TAG_RESTRICTIONS);
            data.m_128405_("base_max_damage", baseMax);
            root.m_128365_(TAG_RESTRICTIONS, data);
            StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        int boosted = Math.max(baseMax, (int) Math.ceil(baseMax * (1.0 + sturdy / 100.0)));
        if (stack.m_41776_() != boosted) {
            StackData.set(stack, DataComponents.MAX_DAMAGE, boosted);
            // Keep the existing damage, clamped below the new maximum.
            stack.m_41721_(Math.min(stack.m_41773_(), Math.max(0, boosted - 1)));
        }
    }

    /** Merges inherited layers into the stack and advances its tier by the given number of sets. */
    public static void inheritCompletedLayers(ItemStack stack, int sets, CompoundTag layers) {
        CompoundTag root = rootTag(stack);
        CompoundTag data = root.m_128469_(TAG_RESTRICTIONS);
        if (sets <= 0 || tier(stack) + sets > MAX_TIER) throw new IllegalArgumentException("Too many inherited restriction sets");
        CompoundTag merged = data.m_128469_(TAG_MERGED);
        for (RestrictionType type : RestrictionType.values()) {
            merged.m_128405_(type.id(), merged.m_128451_(type.id()) + layers.m_128451_(type.id()));
        }
        data.m_128365_(TAG_MERGED, merged);
        data.m_128405_("tier", tier(stack) + sets);
        data.m_128405_("inherited_sharpness_unbaked",
                data.m_128451_("inherited_sharpness_unbaked") + layers.m_128451_(RestrictionType.SHARPNESS.id()));
        root.m_128365_(TAG_RESTRICTIONS, data);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        finalizeInheritedLayers(stack);
    }

    /** Bakes pending inherited sharpness into weapon damage and reapplies durability. */
    public static void finalizeInheritedLayers(ItemStack stack) {
        if (!isEquipment(stack)) return;
        CompoundTag data = restrictionData(stack);
        int sharpness = data.m_128451_("inherited_sharpness_unbaked");
        if (sharpness > 0 && isWeapon(stack)) bakeSharpnessIntoBaseDamage(stack, sharpness);
        if (sharpness > 0) {
            CompoundTag root = rootTag(stack);
            data = root.m_128469_(TAG_RESTRICTIONS);
            data.m_128473_("inherited_sharpness_unbaked");
            root.m_128365_(TAG_RESTRICTIONS, data);
            StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        applyDurability(stack);
    }

    /**
     * Folds any existing baked bonus and the new amount into one main-hand addition modifier, and
     * keeps all other modifiers. With base damage 10, 20 sharpness and a coefficient of 1, 2.0 is
     * added. When base damage is 0 or less, nothing is changed.
     */
    private static void bakeSharpnessIntoBaseDamage(ItemStack stack, int sharpness) {
        double currentDamage = QiInfusedWeapon.baseAttackDamage(stack);
        if (currentDamage <= 0.0D || sharpness <= 0) return;
        ItemAttributeModifiers current = StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        double previousMergedBonus = 0.0D;
        for (ItemAttributeModifiers.Entry entry : current.modifiers()) {
            if (AttributeBridge.resourceId(entry.modifier()).equals(MERGED_DAMAGE_ID)) previousMergedBonus += entry.modifier().m_22218_();
            else builder.add(entry.attribute(), entry.modifier(), entry.slot());
        }
        // The raw bonus is divided by the weapon's add coefficient, so the attack damage after
        // QiInfusedWeapon's scaling rises by the intended percentage.
        double addedDamage = (currentDamage * sharpness / 100.0D) / QiInfusedWeapon.attackDamageAddCoefficient(stack);
        builder.add(Attributes.f_22281_, AttributeBridge.modifier(MERGED_DAMAGE_ID,
                previousMergedBonus + addedDamage, AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND);
        StackData.set(stack, DataComponents.ATTRIBUTE_MODIFIERS, builder.build());
    }

    /**
     * Weapons always show the tier and progress lines, even without layers. Other stacks show them
     * only when restriction data exists. Entry lines list current-tier counts only.
     */
    public static List<Component> tooltips(ItemStack stack) {
        if (!hasRestrictions(stack) && !isWeapon(stack)) return List.of();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.restriction.tier", Component.m_237115_("weapon_tier.immortal_cultivation_mod." + tier(stack))).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.restriction.progress", tierProgress(stack), MAX_LAYERS_PER_TIER).m_130940_(ChatFormatting.AQUA));
        for (RestrictionType type : RestrictionType.values()) {
            int count = count(stack, type);
            if (count <= 0) continue;
            String amount = switch (type) {
                // The percentages match the effect rates: 0.1% per swift flight layer, 0.25% per
                // protection layer, 0.5% per specialised protection layer and 0.01% per spirit
                // devouring layer. All other types show 1% per layer.
                case SWIFT_FLIGHT -> format(count * 0.1) + "%";
                case PROTECTION -> format(count * 0.25) + "%";
                case FIRE_PROTECTION, BLAST_PROTECTION, PROJECTILE_PROTECTION, FEATHER_FALLING -> format(count * 0.5) + "%";
                case SPIRIT_DEVOURING -> format(count * 0.01) + "%";
                default -> count + "%";
            };
            lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.restriction.entry." + type.id(),
                    Component.m_237115_("restriction.immortal_cultivation_mod." + type.id()), count, amount).m_130940_(ChatFormatting.DARK_GREEN));
        }
        return lines;
    }

    /**
     * Rounds up with a floor of 1: 20000 max qi with 30 layers drains 60, and 1000 with 5 layers
     * drains 1.
     */
    private static int drainAmount(int maxQi, int layers) {
        return maxQi <= 0 ? 0 : Math.max(1, (int) Math.ceil(maxQi * layers * 0.0001));
    }

    /**
     * True when any armor slot of the target holds a non-empty stack, whatever the item is.
     */
    private static boolean hasArmor(LivingEntity target) {
        for (ItemStack armor : target.m_6168_()) if (!armor.m_41619_()) return true;
        return false;
    }

    /**
     * Returns a detached tag. Edits to it are not stored, so writers go through rootTag and store
     * the result.
     */
    private static CompoundTag restrictionData(ItemStack stack) { return stack.m_41619_() ? new CompoundTag() : rootTag(stack).m_128469_(TAG_RESTRICTIONS); }
    /**
     * Works on a copy of the custom data, so every write must finish by storing the root back into
     * the stack.
     */
    private static CompoundTag rootTag(ItemStack stack) { return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); }
    /**
     * Whole values print without decimals, so 2.0 gives "2". Other values keep up to two decimals
     * with trailing zeros removed, so 0.50 gives "0.5".
     */
    private static String format(double value) {
        return Math.abs(value - Math.rint(value)) < 0.0001D ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
