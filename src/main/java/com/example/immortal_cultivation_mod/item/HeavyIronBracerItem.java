/*
 * Turns a main-hand bracer into a two-fisted weapon. While a real bracer or its fist-bone variant
 * is in the main hand, the server-side sync saves the player's own offhand and chest items in
 * persistent player data and equips tagged mirror copies in those slots. Once the bracer leaves
 * the main hand, the saved items are put back. Using the real bracer from the main hand, in the
 * air, on an entity or on a block, swings the offhand on the client; on the server it attacks the
 * targeted entity, if there is one, and then swings the offhand. NPC holders get the same offhand
 * mirror without any stored-item bookkeeping, and rendering goes through a lazily built GeckoLib
 * renderer.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class HeavyIronBracerItem extends AttributeSwordItem implements GeoItem {
    /** 标记放入副手的调试镜像护腕 —— 无拳击行为. */
    private static final String DEBUG_STACK_TAG = "ImmortalCultivationHeavyIronBracerDebug";
    /** 表示我们 *拥有* 副手镜像的标记 – 它的存在意味着副手里那份调试护腕是我们放进去的, 而非玩家自行拥有. */
    private static final String COMPANION_ACTIVE_TAG = "ImmortalCultivationHeavyIronBracerCompanionActive";
    /**
     * Persistent-data key that holds the player's original offhand stack while the mirror occupies
     * that slot; the key is absent when the offhand was empty.
     */
    private static final String STORED_OFFHAND_TAG = "ImmortalCultivationHeavyIronBracerStoredOffhand";
    /** 当玩家手持护腕时, 隐藏的胸甲调试镜像由此跟踪. */
    private static final String CHESTPLATE_ACTIVE_TAG = "ImmortalCultivationHeavyIronBracerChestplateActive";
    /**
     * Plays the same role as the stored-offhand key, for the chest item moved aside to make room
     * for the chestplate mirror.
     */
    private static final String STORED_CHESTPLATE_TAG = "ImmortalCultivationHeavyIronBracerStoredChestplate";

    /**
     * Only the fist-bone variant gets a realm prefix on its name, and a stack with no BeastRealm
     * entry is named as realm 4.
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        if (!stack.m_150930_(ModItems.YAOYUAN_FIST_BONE.get())) return super.m_7626_(stack);
        var tag = com.example.immortal_cultivation_mod.forgecompat.StackData.getOrDefault(stack, com.example.immortal_cultivation_mod.forgecompat.DataComponents.CUSTOM_DATA, com.example.immortal_cultivation_mod.forgecompat.CustomData.EMPTY).copyTag();
        int realm = tag.m_128441_("BeastRealm") ? tag.m_128451_("BeastRealm") : 4;
        return BeastRealms.prefix(realm, super.m_7626_(stack));
    }
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public HeavyIronBracerItem(Properties properties) {
        // The default bracer has durability 2032 and a total attack damage of 9.
        this(properties, 2032, 9.0F);
    }

    public HeavyIronBracerItem(Properties properties, int durability, float totalAttackDamage) {
        // The damage handed to the sword attribute helper is totalAttackDamage minus the netherite
        // tier's bonus, and -2.4 goes in as the speed argument.
        super(Tiers.NETHERITE, AttributeItemProperties.withAttributes(
            properties.m_41503_(durability),
            AttributeItemProperties.sword(Tiers.NETHERITE, totalAttackDamage - Tiers.NETHERITE.m_6631_(), -2.4F)
        ));
    }

    /**
     * A mirror is recognised only by the boolean tag that createDebugStack sets, and only on the
     * two bracer items, so any other item is never a mirror even if it carries the tag.
     */
    public static boolean isDebugStack(ItemStack stack) {
        if (!isBracerItem(stack)) return false;
        var tag = com.example.immortal_cultivation_mod.forgecompat.StackData.getOrDefault(stack, com.example.immortal_cultivation_mod.forgecompat.DataComponents.CUSTOM_DATA, com.example.immortal_cultivation_mod.forgecompat.CustomData.EMPTY).copyTag();
        return tag.m_128471_(DEBUG_STACK_TAG);
    }

    /**
     * A real bracer is either bracer item without the mirror tag, and only real stacks trigger the
     * punch and the mirror sync.
     */
    public static boolean isRealStack(ItemStack stack) {
        return isBracerItem(stack) && !isDebugStack(stack);
    }

    /** 我们的护腕物品变体: 标准护腕与妖猿拳骨. */
    private static boolean isBracerItem(ItemStack stack) {
        return stack != null
            && (stack.m_150930_(ModItems.HEAVY_IRON_BRACER.get())
                || stack.m_150930_(ModItems.YAOYUAN_FIST_BONE.get()));
    }

    /** 任一调试胸甲镜像. */
    public static boolean isDebugChestplate(ItemStack stack) {
        return stack != null
            && (stack.m_150930_(ModItems.HEAVY_IRON_BRACER_CHESTPLATE_DEBUG.get())
                || stack.m_150930_(ModItems.YAOYUAN_FIST_BONE_CHESTPLATE_DEBUG.get()));
    }

    /** 若护腕在主手, 则在副手放置调试镜像; 否则撤回. */
    public static void syncOffhandCompanion(ServerPlayer player) {
        if (!isRealStack(player.m_21205_()))  {
            restoreStoredOffhand(player);
            return;
        }
        syncChestplateCompanion(player);
        var persistent = player.getPersistentData();
        ItemStack off = player.m_21206_();
        if (isDebugStack(off)) {
            if (persistent.m_128471_(COMPANION_ACTIVE_TAG) && off.m_150930_(player.m_21205_().m_41720_())) return;
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            off = ItemStack.f_41583_;
        }
        if (!persistent.m_128471_(COMPANION_ACTIVE_TAG)) {
            // 存放玩家原本的槽位物品, 再挂载我们的镜像.
            persistent.m_128379_(COMPANION_ACTIVE_TAG, true);
            // On first activation the current offhand is only recorded here and is then
            // overwritten by the mirror below, so this saved copy is what later gets restored.
            if (off.m_41619_()) persistent.m_128473_(STORED_OFFHAND_TAG);
            else persistent.m_128365_(STORED_OFFHAND_TAG, com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat.saveOptional(off));
        } else if (!off.m_41619_() && !isDebugStack(off)) {
            // 玩家在持有我们镜像时副手放入了别的东西 – 将其归还, 我们的镜像保留.
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            returnToInventory(player, off);
        }
        // This strips stray mirrors from both scanned inventory lists before checking whether the
        // offhand still needs a new one; passing false leaves the offhand mirror in place.
        removeDebugCopies(player, false);
        if (!isDebugStack(player.m_21206_())) {
            player.m_8061_(EquipmentSlot.OFFHAND, createDebugStack(player.m_21205_().m_41720_()));
        }
    }

    /**
     * No item is saved for NPCs. A mirror is placed only when the offhand is empty or already
     * holds a mirror, so an NPC's own offhand item is never replaced.
     */
    public static void syncNpcOffhandCompanion(PathfinderMob npc) {
        ItemStack off = npc.m_21206_();
        if (isRealStack(npc.m_21205_())) {
            if (off.m_41619_() || isDebugStack(off)) {
                // A mirror of the other bracer variant is replaced, while a matching mirror is
                // kept as is.
                if (!isDebugStack(off) || !off.m_150930_(npc.m_21205_().m_41720_())) {
                    npc.m_8061_(EquipmentSlot.OFFHAND, createDebugStack(npc.m_21205_().m_41720_()));
                }
                npc.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
            }
        } else if (isDebugStack(off)) {
            npc.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
    }

    /**
     * Without the companion flag nothing was saved, so only a stray offhand mirror is cleared.
     * With the flag set, every mirror is purged, any other offhand item goes back to the
     * inventory, and the saved stack (or an empty one) is re-equipped. Both keys are then removed,
     * so a repeated call takes the early branch.
     */
    public static void restoreStoredOffhand(ServerPlayer player) {
        restoreStoredChestplate(player);
        var persistent = player.getPersistentData();
        boolean wasActive = persistent.m_128471_(COMPANION_ACTIVE_TAG);
        if (!wasActive) {
            if (isDebugStack(player.m_21206_())) player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            return;
        }
        removeDebugCopies(player, true);
        ItemStack off = player.m_21206_();
        if (!off.m_41619_()) {
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            returnToInventory(player, off);
        }
        ItemStack stored = persistent.m_128441_(STORED_OFFHAND_TAG)
            ? com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat.parseOptional(persistent.m_128469_(STORED_OFFHAND_TAG))
            : ItemStack.f_41583_;
        player.m_8061_(EquipmentSlot.OFFHAND, stored);
        persistent.m_128473_(STORED_OFFHAND_TAG);
        persistent.m_128473_(COMPANION_ACTIVE_TAG);
    }

    /**
     * Follows the offhand logic for the chest slot, with two differences. On first activation the
     * worn chest item is saved and cleared at once. The mirror item also depends on the main-hand
     * variant: the fist bone gets its own chestplate mirror and anything else gets the bracer one.
     */
    private static void syncChestplateCompanion(ServerPlayer player) {
        var persistent = player.getPersistentData();
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        Item debugChestplateItem = debugChestplateFor(player.m_21205_());
        if (isDebugChestplate(chest)) {
            if (persistent.m_128471_(CHESTPLATE_ACTIVE_TAG)
                && chest.m_150930_(debugChestplateItem)) return;
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            chest = ItemStack.f_41583_;
        }
        if (!persistent.m_128471_(CHESTPLATE_ACTIVE_TAG)) {
            persistent.m_128379_(CHESTPLATE_ACTIVE_TAG, true);
            if (chest.m_41619_()) persistent.m_128473_(STORED_CHESTPLATE_TAG);
            else {
                persistent.m_128365_(STORED_CHESTPLATE_TAG, com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat.saveOptional(chest));
                player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            }
        } else if (!chest.m_41619_()) {
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            returnToInventory(player, chest);
        }
        // Passing false spares the chest mirror that is currently worn, and every other chestplate
        // mirror is purged.
        removeDebugChestplateCopies(player, false);
        if (!player.m_6844_(EquipmentSlot.CHEST).m_150930_(debugChestplateItem)) {
            player.m_8061_(EquipmentSlot.CHEST, createDebugChestplate(debugChestplateItem));
        }
    }

    /**
     * restoreStoredOffhand runs this before restoring the offhand, so the chest slot holds the
     * player's own item again first.
     */
    private static void restoreStoredChestplate(ServerPlayer player) {
        var persistent = player.getPersistentData();
        boolean wasActive = persistent.m_128471_(CHESTPLATE_ACTIVE_TAG);
        if (!wasActive) {
            if (isDebugChestplate(player.m_6844_(EquipmentSlot.CHEST)))
                player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            return;
        }
        removeDebugChestplateCopies(player, true);
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        if (!chest.m_41619_()) {
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            returnToInventory(player, chest);
        }
        ItemStack stored = persistent.m_128441_(STORED_CHESTPLATE_TAG)
            ? com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat.parseOptional(persistent.m_128469_(STORED_CHESTPLATE_TAG))
            : ItemStack.f_41583_;
        player.m_8061_(EquipmentSlot.CHEST, stored);
        persistent.m_128473_(STORED_CHESTPLATE_TAG);
        persistent.m_128473_(CHESTPLATE_ACTIVE_TAG);
    }

    /**
     * Builds a fresh mirror: it takes the new stack's custom data, adds the mirror flag, writes it
     * back and sets a fixed translated name.
     */
    private static ItemStack createDebugStack(Item item) {
        ItemStack debugStack = new ItemStack(item);
        var tag = com.example.immortal_cultivation_mod.forgecompat.StackData.getOrDefault(debugStack, com.example.immortal_cultivation_mod.forgecompat.DataComponents.CUSTOM_DATA, com.example.immortal_cultivation_mod.forgecompat.CustomData.EMPTY).copyTag();
        tag.m_128379_(DEBUG_STACK_TAG, true);
        com.example.immortal_cultivation_mod.forgecompat.StackData.set(debugStack, com.example.immortal_cultivation_mod.forgecompat.DataComponents.CUSTOM_DATA, com.example.immortal_cultivation_mod.forgecompat.CustomData.of(tag));
        com.example.immortal_cultivation_mod.forgecompat.StackData.set(debugStack, com.example.immortal_cultivation_mod.forgecompat.DataComponents.CUSTOM_NAME, Component.m_237115_("item.immortal_cultivation_mod.heavy_iron_bracer_debug"));
        return debugStack;
    }

    private static Item debugChestplateFor(ItemStack main) {
        return main.m_150930_(ModItems.YAOYUAN_FIST_BONE.get())
            ? ModItems.YAOYUAN_FIST_BONE_CHESTPLATE_DEBUG.get()
            : ModItems.HEAVY_IRON_BRACER_CHESTPLATE_DEBUG.get();
    }

    private static ItemStack createDebugChestplate(Item chestItem) {
        ItemStack debug = new ItemStack(chestItem);
        // 设为不可破坏.
        com.example.immortal_cultivation_mod.forgecompat.StackData.set(debug, com.example.immortal_cultivation_mod.forgecompat.DataComponents.UNBREAKABLE, new com.example.immortal_cultivation_mod.forgecompat.Unbreakable(false));
        return debug;
    }

    /**
     * With removeExtraOffhand false the offhand is not touched, which lets syncOffhandCompanion
     * keep a mirror that is already equipped.
     */
    private static void removeDebugCopies(ServerPlayer player, boolean removeExtraOffhand) {
        for (int i = 0; i < player.m_150109_().f_35974_.size(); ++i) {
            if (isDebugStack(player.m_150109_().f_35974_.get(i))) player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
        }
        for (int i = 0; i < player.m_150109_().f_35975_.size(); ++i) {
            if (isDebugStack(player.m_150109_().f_35975_.get(i))) player.m_150109_().f_35975_.set(i, ItemStack.f_41583_);
        }
        if (removeExtraOffhand && isDebugStack(player.m_21206_())) {
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
    }

    /**
     * Chest mirrors are removed from both scanned lists and from the offhand. The worn one
     * survives only when includeChestSlot is false, and that test compares object identity with
     * the equipped stack, so a separate but equal stack is still removed.
     */
    private static void removeDebugChestplateCopies(ServerPlayer player, boolean includeChestSlot) {
        for (int i = 0; i < player.m_150109_().f_35974_.size(); ++i) {
            if (isDebugChestplate(player.m_150109_().f_35974_.get(i)))
                player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
        }
        ItemStack equippedChest = player.m_6844_(EquipmentSlot.CHEST);
        for (int i = 0; i < player.m_150109_().f_35975_.size(); ++i) {
            ItemStack s = player.m_150109_().f_35975_.get(i);
            if (isDebugChestplate(s) && (includeChestSlot || s != equippedChest))
                player.m_150109_().f_35975_.set(i, ItemStack.f_41583_);
        }
        if (isDebugChestplate(player.m_21206_())) {
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
    }

    /**
     * A displaced item is inserted into the inventory, and whatever is still left in the copy
     * afterwards is dropped at the player, so a full inventory doesn't lose it.
     */
    private static void returnToInventory(ServerPlayer player, ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        player.m_150109_().m_36054_(copy);
        if (!copy.m_41619_()) player.m_36176_(copy, false);
    }

    /**
     * Right-click in the air: only the real bracer in the main hand acts. The client swings the
     * offhand, and the server punches whatever entity the ray cast finds. Other hands and mirror
     * stacks pass.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack heldItem = player.m_21120_(usedHand);
        if (usedHand == InteractionHand.MAIN_HAND && isRealStack(heldItem)) {
            if (level.f_46443_) forceClientOffhandSwing(player);
            else if (player instanceof ServerPlayer serverPlayer) leftHandPunch(serverPlayer, findLookTarget(serverPlayer));
            return InteractionResultHolder.m_19092_(heldItem, level.f_46443_);
        }
        return InteractionResultHolder.m_19098_(heldItem);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand usedHand) {
        if (usedHand != InteractionHand.MAIN_HAND || !isRealStack(stack)) return InteractionResult.PASS;
        if (player.m_9236_().f_46443_) forceClientOffhandSwing(player);
        else if (player instanceof ServerPlayer serverPlayer) leftHandPunch(serverPlayer, target);
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null || context.m_43724_() != InteractionHand.MAIN_HAND || !isRealStack(context.m_43722_()))
            return InteractionResult.PASS;
        if (context.m_43725_().f_46443_) forceClientOffhandSwing(player);
        else if (player instanceof ServerPlayer serverPlayer) leftHandPunch(serverPlayer, null);
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    /**
     * Only entities that accept attacks and are not removed are hit. The offhand swing runs in
     * every case, so a miss still animates.
     */
    public static void leftHandPunch(ServerPlayer player, Entity target) {
        if (target != null && target.m_6097_() && !target.m_213877_())
            player.m_5706_(target);
        resetOffhandSwing(player);
        player.m_21011_(InteractionHand.OFF_HAND, true);
    }

    /**
     * The NPC's offhand mirror is synced before any check, so the mirror appears even when the
     * punch is refused. The method returns false for a null target, the attacker itself, a target
     * failing its check, or an NPC without a real bracer. Otherwise a critical punch goes through
     * CombatStateManager's heavy attack and a normal one through the mob's own attack call, and
     * the offhand swings after either.
     */
    public static boolean punchNpc(PathfinderMob attacker, Entity target, boolean critical) {
        syncNpcOffhandCompanion(attacker);
        if (!isRealStack(attacker.m_21205_()) || target == null || target == attacker || !target.m_6084_())
            return false;
        boolean result = critical
            ? CombatStateManager.performNpcHeavyAttack(attacker, target)
            : attacker.m_7327_(target);
        attacker.m_21011_(InteractionHand.OFF_HAND, true);
        return result;
    }

    public static void forceClientOffhandSwing(Player player) {
        resetOffhandSwing(player);
        player.m_6674_(InteractionHand.OFF_HAND);
    }

    /**
     * Resets the swing fields before a new offhand swing is started; both the client path and the
     * server path call this first.
     */
    private static void resetOffhandSwing(Player player) {
        player.f_20911_ = false;
        player.f_20913_ = -1;
        // 强制挥动的手为副手.
        player.f_20912_ = InteractionHand.OFF_HAND;
    }

    /**
     * Casts a ray from the player's start point along its direction vector, scaled to the
     * interaction range. The search box is the player's box stretched along that ray and inflated
     * by 1 on each side. A hit on a model bone part resolves to its parent entity, and no hit
     * returns null, in which case leftHandPunch only swings.
     */
    private static Entity findLookTarget(ServerPlayer player) {
        double range = com.example.immortal_cultivation_mod.forgecompat.GameApi.entityInteractionRange(player);
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(range));
        AABB bounds = player.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(1.0D);
        EntityHitResult hit = ProjectileUtil.m_37304_(player.m_9236_(), player, start, end, bounds, target -> target.m_6087_() && target.m_6097_() && target != player && !target.m_5833_());
        return hit == null ? null : ModelBonePartEntity.resolveParent(hit.m_82443_());
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built on first request and then reused by this extension.
        consumer.accept(new IClientItemExtensions() {
            private HeavyIronBracerItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new HeavyIronBracerItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
