/*
 * Keeps per-stack state for qi pouches and for the flying-sword artifacts linked to them, all
 * stored in each stack's custom data component. ensureIdentity gives a pouch an id, which is kept
 * if present and otherwise random, and records its current holder as owner. ensurePurity reveals
 * purity once, from a latent value, forging data or a hash fallback. linkArtifact stamps an
 * artifact with a pouch id and an owner. The recall paths for flying-sword entities and dropped
 * item entities read that link and look up the owner, who must be online, in the same level and in
 * range. They then insert a single copy either into the open pouch screen or into the pouch found
 * in the inventory.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;

public final class QiPouchStorage {
    public static final int LEGACY_SLOTS = 108;
    /**
     * Compared against squared entity distance as RECALL_RANGE * RECALL_RANGE, so 50 blocks
     * becomes a check against 2500.
     */
    public static final double RECALL_RANGE = 50.0D;
    /**
     * Dropped linked items are not recalled until their entity counter reaches this value.
     */
    public static final int RECALL_DELAY_TICKS = 200;

    private static final String POUCH_ID_TAG = "immortal_cultivation_mod:qi_pouch_id";
    private static final String POUCH_OWNER_TAG = "immortal_cultivation_mod:qi_pouch_owner";
    private static final String LATENT_PURITY_TAG = "immortal_cultivation_mod:qi_pouch_latent_purity";
    private static final String LAST_CHEST_TAB_TAG = "immortal_cultivation_mod:qi_pouch_last_chest_tab";
    /**
     * The link is a nested compound on the artifact holding the Pouch and Owner UUIDs.
     */
    private static final String LINK_TAG = "immortal_cultivation_mod:qi_pouch_link";
    private static final String LINK_POUCH_TAG = "Pouch";
    private static final String LINK_OWNER_TAG = "Owner";

    private QiPouchStorage() {
    }

    /**
     * Returns null for empty or non-pouch stacks. Reuses an existing id or mints a random one, and
     * always records the given holder as owner. The component is rewritten only when the id is
     * absent or the owner is missing or different, so repeated calls leave an unchanged stack
     * untouched.
     */
    public static UUID ensureIdentity(ItemStack pouch, ServerPlayer holder) {
        if (pouch.m_41619_() || !pouch.m_150930_(ModItems.QI_POUCH.get())) {
            return null;
        }

        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID pouchId = tag.m_128403_(POUCH_ID_TAG) ? tag.m_128342_(POUCH_ID_TAG) : UUID.randomUUID();
        // Short-circuiting means the stored owner UUID is read only after both keys are known to
        // be present.
        boolean changed = !tag.m_128403_(POUCH_ID_TAG) || !tag.m_128403_(POUCH_OWNER_TAG) || !holder.m_20148_().equals(tag.m_128342_(POUCH_OWNER_TAG));
        tag.m_128362_(POUCH_ID_TAG, pouchId);
        tag.m_128362_(POUCH_OWNER_TAG, holder.m_20148_());
        if (changed) {
            StackData.set(pouch, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return pouchId;
    }

    /**
     * Read-only counterpart to ensureIdentity: returns null for non-pouches and for pouches that
     * were never given an id.
     */
    public static UUID pouchId(ItemStack pouch) {
        if (pouch.m_41619_() || !pouch.m_150930_(ModItems.QI_POUCH.get())) {
            return null;
        }
        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.m_128403_(POUCH_ID_TAG) ? tag.m_128342_(POUCH_ID_TAG) : null;
    }

    public static boolean playerHasPouch(ServerPlayer player, UUID requestedPouchId) {
        // Null ids are rejected before findPouch, whose equals call needs a non-null id.
        return requestedPouchId != null && !findPouch(player, requestedPouchId).m_41619_();
    }

    public static boolean opensOnChestTab(ItemStack pouch) {
        if (pouch.m_41619_() || !pouch.m_150930_(ModItems.QI_POUCH.get())) {
            return false;
        }
        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.m_128471_(LAST_CHEST_TAB_TAG);
    }

    /**
     * Only true is stored; false removes the key, so a missing key and false both read back as not
     * opening on the chest tab.
     */
    public static void setOpensOnChestTab(ItemStack pouch, boolean chestTab) {
        if (pouch.m_41619_() || !pouch.m_150930_(ModItems.QI_POUCH.get())) {
            return;
        }
        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (chestTab) {
            tag.m_128379_(LAST_CHEST_TAB_TAG, true);
        } else {
            tag.m_128473_(LAST_CHEST_TAB_TAG);
        }
        StackData.set(pouch, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Purity counts as revealed only when the key holds an int tag; a stored latent purity does
     * not count.
     */
    public static boolean hasPurity(ItemStack pouch) {
        if (pouch.m_41619_() || !pouch.m_150930_(ModItems.QI_POUCH.get())) {
            return false;
        }
        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.m_128425_("immortal_cultivation_mod.purity", 3);
    }

    /**
     * No pouch check is made here. A missing key reads as 0 and is clamped up, so 0 gives 1 and
     * 150 gives 100.
     */
    public static int purity(ItemStack pouch) {
        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.max(1, Math.min(100, tag.m_128451_("immortal_cultivation_mod.purity")));
    }

    /**
     * Establishes identity first, which also writes the holder as owner, then reveals purity only
     * if none is stored yet. The sources are tried in order: latent purity, then the forging
     * average, then a hash of pouch id and holder. The latent key is removed once purity is
     * revealed. Returns 1 for non-pouch stacks.
     */
    public static int ensurePurity(ItemStack pouch, ServerPlayer holder) {
        UUID pouchId = ensureIdentity(pouch, holder);
        if (pouchId == null) {
            return 1;
        }

        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.m_128425_("immortal_cultivation_mod.purity", 3)) {
            var forging = tag.m_128469_("immortal_cultivation_mod.forging");
            // Any numeric average is rounded and clamped, e.g. 42.6 becomes 43. A missing average
            // yields 0, which the branches below treat as no forged value.
            int forgedPurity = forging.m_128425_("average_purity", 99)
                    ? Mth.m_14045_((int) Math.round(forging.m_128459_("average_purity")), 1, 100)
                    : 0;
            int revealedPurity;
            if (tag.m_128425_(LATENT_PURITY_TAG, 3)) {
                revealedPurity = tag.m_128451_(LATENT_PURITY_TAG);
            } else if (forgedPurity > 0) {
                revealedPurity = forgedPurity;
            } else {
                // Deterministic fallback derived from the pouch and its holder
                revealedPurity = 1 + Math.floorMod(pouchId.hashCode() * 31 + holder.m_20148_().hashCode() * 17, 100);
            }
            // Clamped again so that a latent value stored outside 1..100 still lands in range.
            tag.m_128405_("immortal_cultivation_mod.purity", Math.max(1, Math.min(100, revealedPurity)));
            tag.m_128473_(LATENT_PURITY_TAG);
            StackData.set(pouch, DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return purity(pouch);
    }

    /**
     * Does nothing once purity is revealed, so a revealed value is never overwritten. Values are
     * clamped to 1..100 before storing, e.g. 0 is stored as 1.
     */
    public static void setLatentPurity(ItemStack pouch, int purity) {
        if (pouch.m_41619_() || !pouch.m_150930_(ModItems.QI_POUCH.get())) {
            return;
        }
        var tag = StackData.getOrDefault(pouch, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (tag.m_128425_("immortal_cultivation_mod.purity", 3)) {
            return;
        }
        tag.m_128405_(LATENT_PURITY_TAG, Math.max(1, Math.min(100, purity)));
        StackData.set(pouch, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * True for non-empty, non-pouch stacks that are block items, GeckoLib animated items or flying
     * weapons.
     */
    public static boolean isFloorItem(ItemStack stack) {
        return !stack.m_41619_()
                && !stack.m_150930_(ModItems.QI_POUCH.get())
                && (stack.m_41720_() instanceof BlockItem
                || stack.m_41720_() instanceof GeoItem
                || FlyingSwordEntity.isFlyingWeapon(stack));
    }

    /**
     * Does nothing unless the pouch already has an id (pouchId never creates one), an owner is
     * given and the artifact is a flying weapon. Any earlier link on the artifact is replaced.
     */
    public static void linkArtifact(ItemStack pouch, ItemStack artifact, UUID ownerId) {
        UUID pouchId = pouchId(pouch);
        if (pouchId == null || ownerId == null || artifact.m_41619_() || !FlyingSwordEntity.isFlyingWeapon(artifact)) {
            return;
        }
        var tag = StackData.getOrDefault(artifact, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var link = new CompoundTag();
        link.m_128362_(LINK_POUCH_TAG, pouchId);
        link.m_128362_(LINK_OWNER_TAG, ownerId);
        tag.m_128365_(LINK_TAG, link);
        StackData.set(artifact, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns null for empty stacks, for stacks without a link compound and for links lacking
     * either UUID; callers treat null as unlinked.
     */
    public static Link linkedPouch(ItemStack artifact) {
        if (artifact.m_41619_()) {
            return null;
        }
        var tag = StackData.getOrDefault(artifact, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.m_128441_(LINK_TAG)) {
            return null;
        }
        var link = tag.m_128469_(LINK_TAG);
        if (!link.m_128403_(LINK_POUCH_TAG) || !link.m_128403_(LINK_OWNER_TAG)) {
            return null;
        }
        return new Link(link.m_128342_(LINK_POUCH_TAG), link.m_128342_(LINK_OWNER_TAG));
    }

    /**
     * Both paths insert a single-count copy, leaving callers to shrink their own stack only when
     * this returns true.
     */
    public static boolean insertRecalled(ServerPlayer owner, UUID requestedPouchId, ItemStack artifact) {
        if (requestedPouchId == null || artifact.m_41619_() || !FlyingSwordEntity.isFlyingWeapon(artifact)) {
            return false;
        }
        // An open pouch screen takes the artifact directly
        if (owner.f_36096_ instanceof OpenPouchAccess openPouchAccess && requestedPouchId.equals(openPouchAccess.pouchId())) {
            return openPouchAccess.insertRecalled(artifact.m_255036_(1), owner);
        }

        ItemStack pouch = findPouch(owner, requestedPouchId);
        if (pouch.m_41619_()) {
            return false;
        }
        ItemStack recalled = artifact.m_255036_(1);
        // The copy is relinked to the found pouch and to this owner before it is inserted.
        linkArtifact(pouch, recalled, owner.m_20148_());
        return QiPouchWorld.insertArtifact(pouch, owner, recalled);
    }

    /**
     * Server side only. The sword's recall stack must carry a link whose owner matches the sword's
     * owner. That player must be online, in the same level and within RECALL_RANGE. Returns true
     * after insertion and effects; the sword entity itself is not changed here.
     */
    public static boolean tryRecallFlyingSword(FlyingSwordEntity sword) {
        if (!(sword.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        ItemStack stack = sword.pouchRecallStack();
        Link link = linkedPouch(stack);
        if (link == null || sword.getOwnerUuid() == null || !link.ownerId().equals(sword.getOwnerUuid())) {
            return false;
        }
        // The owner is looked up by UUID in the server's player list; a player who is not online
        // yields null.
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(link.ownerId());
        if (owner == null || owner.m_9236_() != serverLevel || sword.m_20280_(owner) > RECALL_RANGE * RECALL_RANGE) {
            return false;
        }
        if (!insertRecalled(owner, link.pouchId(), stack)) {
            return false;
        }
        recallVfx(serverLevel, sword.m_20185_(), sword.m_20186_(), sword.m_20189_());
        return true;
    }

    public static boolean tickLinkedItemEntity(ItemEntity itemEntity) {
        // Recall is attempted at most once every 20 ticks, and only once the entity counter
        // reaches RECALL_DELAY_TICKS; a counter of 150, for example, returns false.
        if (!(itemEntity.m_9236_() instanceof ServerLevel serverLevel) || itemEntity.m_32059_() < RECALL_DELAY_TICKS || itemEntity.f_19797_ % 20 != 0) {
            return false;
        }
        ItemStack stack = itemEntity.m_32055_();
        Link link = linkedPouch(stack);
        if (link == null) {
            return false;
        }
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(link.ownerId());
        if (owner == null || owner.m_9236_() != serverLevel || itemEntity.m_20280_(owner) > RECALL_RANGE * RECALL_RANGE) {
            return false;
        }
        if (!insertRecalled(owner, link.pouchId(), stack)) {
            return false;
        }
        // The inserted copy had count 1, so the entity's stack drops by one. An emptied entity is
        // discarded; otherwise the shrunken stack is set back on the entity.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(stack);
        }
        recallVfx(serverLevel, itemEntity.m_20185_(), itemEntity.m_20186_(), itemEntity.m_20189_());
        return true;
    }

    /**
     * Scans the inventory slots in order and returns the first pouch with the id, as the live
     * inventory stack, so writes to it change the inventory. Returns the empty stack when nothing
     * matches; requestedPouchId must be non-null.
     */
    public static ItemStack findPouch(ServerPlayer player, UUID requestedPouchId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack candidate = player.m_150109_().m_8020_(i);
            if (candidate.m_150930_(ModItems.QI_POUCH.get()) && requestedPouchId.equals(pouchId(candidate))) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Works on a copy so the caller's stack is unchanged. Adding to the inventory shrinks the copy
     * by the amount that fit, and any leftover is dropped at the player.
     */
    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        ItemStack remaining = stack.m_41777_();
        player.m_150109_().m_36054_(remaining);
        if (!remaining.m_41619_()) {
            player.m_36176_(remaining, false);
        }
    }

    /**
     * Spawns a burst of 24 particles slightly above the position and plays a sound for nearby
     * players.
     */
    private static void recallVfx(ServerLevel level, double x, double y, double z) {
        level.m_8767_(ParticleTypes.f_123760_, x, y + 0.3D, z, 24, 0.32D, 0.35D, 0.32D, 0.22D);
        level.m_6263_(null, x, y, z, SoundEvents.f_11888_, SoundSource.PLAYERS, 0.65F, 1.45F);
    }

    /**
     * Pouch id and owner read from an artifact's link compound.
     */
    public record Link(UUID pouchId, UUID ownerId) {
    }

    /**
     * Implemented by an open pouch menu so that recalled artifacts can go straight into it while
     * it is shown.
     */
    public interface OpenPouchAccess {
        UUID pouchId();

        boolean insertRecalled(ItemStack stack, ServerPlayer player);
    }
}
