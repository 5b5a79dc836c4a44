/*
 * Cheats a player's death by spending an equipped doll charm, healing and moving the player, and
 * leaving a short-lived doll effigy where they stood. A highest-priority death listener calls
 * trySubstitute. It checks the damage, finds the charm in the Curios inventory and searches for a
 * landing spot with safeDestination, and only then spends the charm and changes the player. Each
 * success appends a Substitution to a static list, which the end-of-tick handler animates and
 * drops after 20 game ticks. The server-stopped handler discards any remaining effigies and
 * empties the list.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class TribulationDollItem extends Item implements ICurioItem {
    /**
     * Red dust used for the burst at the effigy and for the thread drawn each tick from the
     * effigy's spot to the player's chest.
     */
    private static final DustParticleOptions THREAD = new DustParticleOptions(new Vector3f(0.85F, 0.035F, 0.08F), 0.65F);
    /**
     * trySubstitute appends to this shared list, tickEffects prunes it and stop clears it; an
     * entry lives until one of the last two removes it.
     */
    private static final List<Substitution> EFFECTS = new ArrayList<>();
    /**
     * When true, a substitution also strips one harmful effect from the player.
     */
    private final boolean purified;

    /**
     * Highest priority lets the death be cancelled before lower-priority listeners react; an event
     * that something else already cancelled is left alone and spends no charm.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventDeath(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player
                && trySubstitute(player, event.getSource())) {
            event.setCanceled(true);
        }
    }

    public TribulationDollItem(Properties properties, boolean purified) {
        super(properties);
        this.purified = purified;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Restricts the charm to the Curios slot whose identifier is "charm".
        return "charm".equals(slotContext.identifier());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds a grey description line, plus a second grey line for the purified variant.
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.tribulation_doll")
                .m_130940_(ChatFormatting.GRAY));
        if (purified) {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.tribulation_doll.cleanse")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Returns true only after the charm is spent and the player is healed, moved and given the
     * effigy effect; every false return happens before anything changes, so the death goes ahead
     * untouched.
     */
    public static boolean trySubstitute(ServerPlayer player, DamageSource source) {
        // Damage with no causing entity, any of the listed damage types, or anything in the tag is
        // never substituted.
        if (source.m_7639_() == null || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268546_) || source.m_276093_(DamageTypes.f_268468_)
                || source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        // Takes the first equipped stack whose item is any doll, purified or not; an absent Curios
        // inventory counts as no charm.
        Optional<SlotResult> slot = CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.findFirstCurio(
                        stack -> stack.m_41720_() instanceof TribulationDollItem));
        if (slot.isEmpty()) {
            return false;
        }
        // Searched before the charm is spent, so having no room to land keeps the charm and lets
        // the player die.
        Vec3 destination = safeDestination(player);
        if (destination == null) {
            return false;
        }

        ItemStack dollStack = slot.get().stack();
        TribulationDollItem item = (TribulationDollItem) dollStack.m_41720_();
        // The one-item copy is taken before shrinking, because shrinking a one-item stack empties
        // it and a later copy would give the effigy nothing to show.
        ItemStack charmCopy = dollStack.m_255036_(1);
        Vec3 origin = player.m_20182_();
        dollStack.m_41774_(1);
        // Dismounts the player and clears the listed control effects, the fuchen binding and the
        // combat state, so nothing from the fatal fight still holds the player after the move.
        player.m_8127_();
        player.m_21195_(ModEffects.DAZE.get());
        player.m_21195_(ModEffects.DINGSHEN.get());
        player.m_21195_(ModEffects.FROZEN.get());
        player.m_21195_(ModEffects.TECHNIQUE_SLOW.get());
        player.m_21195_(MobEffects.f_19597_);
        FuchenItem.releaseBoundTarget(player);
        CombatStateManager.clear(player);
        if (item.purified) {
            // Iterates a copy because removing an effect changes the player's live effect
            // collection; the break means only the first harmful effect found is removed.
            for (MobEffectInstance effect : List.copyOf(player.m_21220_())) {
                if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                    player.m_21195_(effect.m_19544_());
                    break;
                }
            }
        }
        // Revives at one eighth of maximum health, e.g. 2.5 for a 20-health player, then zeroes
        // fall distance and velocity and marks the velocity change for sending to the client.
        player.m_21153_(player.m_21233_() * 0.125F);
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        // Grants 20 ticks of hit invulnerability before the teleport.
        player.f_19802_ = 20;
        player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);

        ServerLevel level = player.m_284548_();
        Display.ItemDisplay doll = new Display.ItemDisplay(EntityType.f_268643_, level) {
            @Override
            public boolean m_142391_() {
                return false;
            }
        };
        // Builds the display's NBT from the saved charm copy and the fixed display mode, then
        // loads it into the entity.
        CompoundTag display = new CompoundTag();
        display.m_128365_("item", charmCopy.m_41739_(new CompoundTag()));
        display.m_128359_("item_display", "fixed");
        doll.m_20258_(display);
        // Placed 0.9 above where the player stood, facing the player's yaw, without gravity so it
        // hangs in place until tickEffects removes it at age 6.
        doll.m_146884_(origin.m_82520_(0, 0.9, 0));
        doll.m_146922_(player.m_146908_());
        doll.m_20242_(true);
        level.m_7967_(doll);
        // The burst and sound play at the old position, not at the destination.
        level.m_8767_(THREAD, origin.f_82479_, origin.f_82480_ + 0.9, origin.f_82481_,
                90, 0.4, 0.8, 0.4, 0.08);
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_,
                new ItemStack(ModItems.RED_WOOL_STRIP.get())), origin.f_82479_, origin.f_82480_ + 0.9,
                origin.f_82481_, 48, 0.3, 0.7, 0.3, 0.14);
        level.m_5594_(null, BlockPos.m_274446_(origin), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8F, 1.3F);
        // The stored origin is the same raised point as the effigy, so later particles and the
        // thread start from the effigy's centre; start is the game time used to age the entry.
        EFFECTS.add(new Substitution(player, doll, charmCopy, origin.m_82520_(0, 0.9, 0),
                level.m_46467_()));
        return true;
    }

    // Searches rings 3 to 6 blocks around the player for a standable spot clear of hazardous blocks.
    private static Vec3 safeDestination(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        // A random starting angle keeps repeated saves from always favouring the same direction.
        double start = player.m_217043_().m_188500_() * Math.PI * 2.0D;
        // Rings at 3, 4, 5 and 6 blocks are each sampled at 24 angles 15 degrees apart, with
        // vertical offsets tried as 0, +1, -1, +2, -2; the first acceptable spot wins, so nearer
        // rings and smaller height changes come first.
        for (int ring = 0; ring < 4; ring++) {
            double distance = 3.0D + ring;
            for (int step = 0; step < 24; step++) {
                double angle = start + step * Math.PI / 12.0D;
                for (int yOffset : new int[]{0, 1, -1, 2, -2}) {
                    Vec3 target = new Vec3(origin.f_82479_ + Math.cos(angle) * distance,
                            Math.floor(origin.f_82480_) + yOffset,
                            origin.f_82481_ + Math.sin(angle) * distance);
                    double travelDistance = target.m_82557_(origin);
                    // Squared distance must be 9 to 36, so 3 to 6 blocks counting the vertical
                    // change; on the 6-block ring even offset 0 passes only when the player's y is
                    // a whole number, since 36 plus any vertical difference exceeds 36.
                    if (travelDistance < 9.0D || travelDistance > 36.0D) {
                        continue;
                    }
                    BlockPos feet = BlockPos.m_274446_(target);
                    // The feet block and the block below must both be loaded, the feet must be
                    // inside the world border, and the block below needs a sturdy top face.
                    if (!level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())
                            || !level.m_6857_().m_61937_(feet)
                            || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
                        continue;
                    }
                    // The player's current bounding box moved to the target must lie inside the
                    // border, collide with nothing, hold no liquid, and, grown by 0.1 each way,
                    // touch none of the listed blocks.
                    AABB box = player.m_20191_().m_82383_(target.m_82546_(origin));
                    if (level.m_6857_().m_61935_(box) && level.m_45756_(player, box) && !level.m_46855_(box)
                            && BlockPos.m_121921_(box.m_82377_(0.1D, 0.1D, 0.1D)).noneMatch(position -> {
                        var state = level.m_8055_(position);
                        return state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                                || state.m_60713_(Blocks.f_50128_) || state.m_60713_(Blocks.f_50450_)
                                || state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_)
                                || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_152499_);
                    })) {
                        return target;
                    }
                }
            }
        }
        // Null makes trySubstitute decline the save.
        return null;
    }

    @SubscribeEvent
    public static void tickEffects(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Returning true drops an entry; its age counts game ticks in the effigy's level since
        // start.
        EFFECTS.removeIf(effect -> {
            ServerLevel level = (ServerLevel) effect.doll.m_9236_();
            long age = level.m_46467_() - effect.start;
            // An entry ends and its effigy is discarded when the player has disconnected, is in
            // another level, or 20 ticks have passed.
            if (effect.player.m_9232_() || effect.player.m_9236_() != level || age >= 20L) {
                effect.doll.m_146870_();
                return true;
            }
            // At age 6 the effigy vanishes with a burst of its own charm item and a sound; two
            // kinds of particles continue from then on, and a third only for ages 6 to 11.
            if (age == 6) {
                effect.doll.m_146870_();
                level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, effect.visual),
                        effect.origin.f_82479_, effect.origin.f_82480_, effect.origin.f_82481_,
                        35, 0.2, 0.3, 0.2, 0.15);
                level.m_5594_(null, BlockPos.m_274446_(effect.origin), SoundEvents.f_12630_,
                        SoundSource.PLAYERS, 1.0F, 0.8F);
            }
            if (age >= 6) {
                level.m_8767_(ParticleTypes.f_123762_, effect.origin.f_82479_, effect.origin.f_82480_,
                        effect.origin.f_82481_, 5, 0.2, 0.25, 0.2, 0.02);
                level.m_8767_(ParticleTypes.f_123783_, effect.origin.f_82479_, effect.origin.f_82480_,
                        effect.origin.f_82481_, 7, 0.3, 0.3, 0.3, 0.02);
                if (age < 12) {
                    level.m_8767_(ParticleTypes.f_123744_, effect.origin.f_82479_,
                            effect.origin.f_82480_, effect.origin.f_82481_, 4, 0.2, 0.2, 0.2, 0.01);
                }
            }
            // Every tick while alive, 25 dust points spaced evenly from the origin (i=0) to 0.8
            // above the player's feet (i=24) draw the thread, which follows the player as they
            // move.
            Vec3 chest = effect.player.m_20182_().m_82520_(0, 0.8, 0);
            for (int i = 0; i <= 24; i++) {
                Vec3 point = effect.origin.m_165921_(chest, i / 24.0D);
                level.m_8767_(THREAD, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Discards effigies still present when the server stops and empties the list, so a later
        // server in the same process starts with none.
        EFFECTS.forEach(effect -> effect.doll.m_146870_());
        EFFECTS.clear();
    }

    /**
     * One substitution: the player, the effigy entity, the charm copy used for burst particles,
     * the raised origin point and the start game time.
     */
    private record Substitution(ServerPlayer player, Display.ItemDisplay doll, ItemStack visual,
                                Vec3 origin, long start) {
    }
}
