/*
 * Creates a temporary talisman sword for a player, marks it with an owner UUID and born and expiry
 * readings, and destroys it once it expires or leaves its owner. manifest binds the sword and
 * places it in the player's hands or inventory, then draws a particle blade along the look
 * direction. Each inventory tick on the server compares the tag with the holder and the m_46467_
 * reading. It then shows the forming animation, the dissolving animation or an idle particle. The
 * static hooks tickPlayer, removeAll, recoverDropped and expireFlyingSword catch the copies that
 * are not ticked in the owner's inventory: in open menus, in the inventory, dropped in the world,
 * or thrown as flying swords.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.RenderText;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ManifestedWeaponItem extends FlyingSwordItem {
    private static final String OWNER = "immortal_cultivation_mod:manifest_owner";
    private static final String EXPIRES = "immortal_cultivation_mod:manifest_expires";
    private static final String BORN = "immortal_cultivation_mod:manifest_born";
    /**
     * Light cyan dust (RGB 0.52, 0.92, 1.0) at scale 0.72. Every effect in this class uses it as
     * its main particle.
     */
    private static final DustParticleOptions WEAPON_QI =
            new DustParticleOptions(new Vector3f(0.52F, 0.92F, 1.0F), 0.72F);

    public ManifestedWeaponItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    public static void manifest(ServerLevel level, ServerPlayer player) {
        ItemStack weapon = new ItemStack(ModItems.MANIFESTED_TALISMAN_SWORD.get());
        bindToOwner(weapon, player);
        // If m_21205_().m_41619_() holds, the weapon goes straight into MAIN_HAND. Otherwise the
        // code tries m_36054_, and MAIN_HAND is overwritten only when that returns false.
        if (player.m_21205_().m_41619_()) {
            player.m_21008_(InteractionHand.MAIN_HAND, weapon);
        } else if (!player.m_150109_().m_36054_(weapon)) {
            player.m_21008_(InteractionHand.MAIN_HAND, weapon);
        }
        emitFormation(level, player);
    }

    public static void bindToOwner(ItemStack weapon, ServerPlayer player) {
        // Any stack that is not the manifested item is left untouched, so the call is harmless on
        // other items.
        if (!isManifested(weapon)) return;
        ServerLevel level = player.m_284548_();
        // A new tag holds only these three keys. Example: with m_46467_ at 1000, BORN is 1000 and
        // EXPIRES is 1500, a lifetime of 500.
        CompoundTag root = new CompoundTag();
        root.m_128362_(OWNER, player.m_20148_());
        root.m_128356_(BORN, level.m_46467_());
        root.m_128356_(EXPIRES, level.m_46467_() + 500L);
        StackData.set(weapon, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    private static void emitFormation(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When the player looks straight up or down, the cross product with the up vector is
        // almost zero, so the x axis is used as the sideways direction.
        if (right.m_82556_() < 0.001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.m_82541_();
        Vec3 handle = player.m_146892_()
                .m_82549_(look.m_82490_(0.75D))
                .m_82549_(right.m_82490_(0.22D))
                .m_82520_(0.0D, -0.34D, 0.0D);
        // Point steps by 4 from 0 to 24, giving 7 samples with t from 0 to 0.96. The last sample
        // is about 1.58 blocks along the look vector from the handle.
        for (int point = 0; point < 26; point += 4) {
            double t = point / 25.0D;
            Vec3 sample = handle.m_82549_(look.m_82490_(t * 1.65D));
            level.m_8767_(WEAPON_QI,
                    sample.f_82479_, sample.f_82480_, sample.f_82481_,
                    1, 0.018D, 0.018D, 0.018D, 0.004D);
            // Every sampled point is a multiple of 4, so each sample gets one extra f_123808_
            // particle on top of its WEAPON_QI dust.
            if (point % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123808_,
                        sample.f_82479_, sample.f_82480_, sample.f_82481_,
                        1, 0.015D, 0.015D, 0.015D, 0.000D);
            }
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12516_,
                SoundSource.PLAYERS, 0.7F, 1.65F);
    }

    public static boolean isManifested(ItemStack stack) {
        return stack.m_150930_(ModItems.MANIFESTED_TALISMAN_SWORD.get());
    }

    /**
     * Returns true only when this call removed the sword entity. It returns false for a
     * non-manifested stack, on the client side, or before the EXPIRES reading is reached.
     */
    public static boolean expireFlyingSword(FlyingSwordEntity sword) {
        ItemStack stack = sword.m_7846_();
        if (!isManifested(stack) || !(sword.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag root = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (level.m_46467_() < root.m_128454_(EXPIRES)) return false;
        level.m_8767_(WEAPON_QI, sword.m_20185_(), sword.m_20186_() + 0.25D, sword.m_20189_(),
                28, 0.35D, 0.35D, 0.35D, 0.025D);
        level.m_8767_(ParticleTypes.f_123808_, sword.m_20185_(), sword.m_20186_() + 0.25D, sword.m_20189_(),
                14, 0.3D, 0.3D, 0.3D, 0.02D);
        level.m_5594_(null, sword.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.55F, 0.62F);
        sword.m_20153_();
        sword.m_146870_();
        return true;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.m_6883_(stack, level, entity, slotId, selected);
        // Only the server acts on the item, and only while a Player holds it.
        if (level.f_46443_ || !(entity instanceof Player player)) return;
        CompoundTag root = StackData.getOrDefault(
                stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A tag with no OWNER counts as a wrong owner. So does a stack held by anyone else, so
        // another player's copy dissolves on their first tick.
        boolean wrongOwner = !root.m_128403_(OWNER)
                || !root.m_128342_(OWNER).equals(player.m_20148_());
        long now = level.m_46467_();
        long expires = root.m_128454_(EXPIRES);
        // The expiry check runs before the animation phases, so an expired or foreign stack never
        // shows those animations.
        if (wrongOwner || now >= expires) {
            dissolve((ServerLevel) level, player, stack);
            return;
        }
        // During the first 12 after BORN, the blade forms. Example: 6 after BORN gives progress
        // 0.5. The early return suppresses the idle particle.
        if (now - root.m_128454_(BORN) <= 12L) {
            emitFormationProgress((ServerLevel) level, player,
                    Mth.m_14008_((now - root.m_128454_(BORN)) / 12.0D, 0.0D, 1.0D));
            return;
        }
        // In the last 20 before EXPIRES, the dissolve runs only on even f_19797_ values. Example:
        // 5 left gives progress 0.75. On odd values the code falls through to the idle branch.
        if (expires - now <= 20L && (player.f_19797_ & 1) == 0) {
            emitTipToHiltDissolve((ServerLevel) level, player,
                    Mth.m_14008_(1.0D - (expires - now) / 20.0D, 0.0D, 1.0D));
            return;
        }
        // The idle wisp near the hand appears only while the stack is selected, on every fourth
        // f_19797_.
        if (selected && player.f_19797_ % 4 == 0) {
            Vec3 hand = player.m_146892_()
                    .m_82549_(player.m_20154_().m_82490_(0.65D))
                    .m_82520_(0.0D, -0.42D, 0.0D);
            ((ServerLevel) level).m_8767_(WEAPON_QI,
                    hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    1, 0.04D, 0.04D, 0.04D, 0.002D);
        }
    }

    private static void emitFormationProgress(ServerLevel level, Player player, double progress) {
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 0.001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 handle = player.m_146892_()
                .m_82549_(look.m_82490_(0.75D))
                .m_82549_(right.m_82541_().m_82490_(0.22D))
                .m_82520_(0.0D, -0.34D, 0.0D);
        // Progress is turned into a leading point from 1 to 25, and up to six points trail behind
        // it. Example: progress 0.5 gives ceil(12.5) = 13, so points 8 to 13 are drawn and only
        // point 13 uses f_123808_.
        int filledPoints = Math.max(1, (int) Math.ceil(progress * 25.0D));
        for (int point = Math.max(0, filledPoints - 5); point <= filledPoints; point++) {
            double t = Mth.m_14008_(point / 25.0D, 0.0D, 1.0D);
            Vec3 sample = handle.m_82549_(look.m_82490_(t * 1.65D));
            level.m_8767_(point == filledPoints ? ParticleTypes.f_123808_ : WEAPON_QI,
                    sample.f_82479_, sample.f_82480_, sample.f_82481_,
                    1, 0.012D, 0.012D, 0.012D, 0.002D);
        }
    }

    private static void emitTipToHiltDissolve(ServerLevel level, Player player, double progress) {
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 origin = player.m_146892_()
                .m_82549_(look.m_82490_(0.72D))
                .m_82520_(0.0D, -0.36D, 0.0D);
        // Progress 0 places the burst at the tip, 1.65 along. Progress 1 places it at the origin.
        // Example: progress 0.75 gives about 0.41 along the blade.
        double alongBlade = (1.0D - progress) * 1.65D;
        Vec3 point = origin.m_82549_(look.m_82490_(alongBlade));
        level.m_8767_(WEAPON_QI,
                point.f_82479_, point.f_82480_, point.f_82481_,
                5, 0.08D, 0.08D, 0.08D, 0.028D);
        level.m_8767_(ParticleTypes.f_123808_,
                point.f_82479_, point.f_82480_, point.f_82481_,
                2, 0.05D, 0.05D, 0.05D, 0.010D);
    }

    private static void dissolve(ServerLevel level, LivingEntity holder, ItemStack stack) {
        // The burst is centred at 0.62 of the holder's m_20206_ value above its base.
        level.m_8767_(WEAPON_QI, holder.m_20185_(),
                holder.m_20186_() + holder.m_20206_() * 0.62D, holder.m_20189_(),
                28, 0.35D, 0.55D, 0.35D, 0.025D);
        level.m_8767_(ParticleTypes.f_123808_, holder.m_20185_(),
                holder.m_20186_() + holder.m_20206_() * 0.62D, holder.m_20189_(),
                14, 0.3D, 0.45D, 0.3D, 0.02D);
        level.m_5594_(null, holder.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.55F, 0.62F);
        stack.m_41764_(0);
    }

    public static void tickPlayer(ServerPlayer player) {
        // Pull temporary weapons out of any open menu slot that does not belong
        // to the player's own inventory.
        for (Slot slot : player.f_36096_.f_38839_) {
            ItemStack stack = slot.m_7993_();
            // Slots are compared by identity with the player's own inventory. Only slots backed by
            // another container are emptied.
            if (isManifested(stack) && slot.f_40218_ != player.m_150109_()) {
                // The slot is cleared before the stack is offered to the inventory, so the same
                // stack is never held by both the menu slot and the inventory.
                slot.m_5852_(ItemStack.f_41583_);
                if (!player.m_150109_().m_36054_(stack)) {
                    stack.m_41764_(0);
                }
                // Send the change to the client right away.
                player.f_36096_.m_38946_();
            }
        }
    }

    public static void removeAll(ServerPlayer player) {
        // Scans only the player's inventory container. Copies in other menu slots are handled by
        // tickPlayer.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (isManifested(player.m_150109_().m_8020_(slot))) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    public static void recoverDropped(ItemEntity entity) {
        ItemStack stack = entity.m_32055_();
        if (!isManifested(stack) || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag root = StackData.getOrDefault(
                stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The owner is null when the OWNER key is missing or when the lookup returns no player.
        ServerPlayer owner = root.m_128403_(OWNER)
                ? level.m_7654_().m_6846_().m_11259_(root.m_128342_(OWNER)) : null;
        if (owner != null && level.m_46467_() < root.m_128454_(EXPIRES)) {
            ItemStack returned = stack.m_41777_();
            // The copy goes to the inventory first. If that fails, it goes to the main hand only
            // when m_21205_().m_41619_() holds; otherwise nothing receives it.
            if (!owner.m_150109_().m_36054_(returned) && owner.m_21205_().m_41619_()) {
                owner.m_21008_(InteractionHand.MAIN_HAND, returned);
            }
        }
        // Runs on every path that passes the first check. A manifested item entity never remains
        // in the world, whether or not it was returned.
        entity.m_146870_();
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repairCandidate) { return false; }

    @Override
    public boolean m_142095_() { return false; }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // The temporary notice is coloured 0x86EAF3 and placed before the superclass's tooltip
        // lines.
        tooltip.add(RenderText.withColor(Component.m_237115_(
                "tooltip.immortal_cultivation_mod.manifested_weapon.temporary"), 0x86EAF3));
        super.m_7373_(stack, context, tooltip, flag);
    }
}
