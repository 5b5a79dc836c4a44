/*
 * An item entity that carries a long blood amount in synced entity data and displays a single
 * blood item whose maximum stack size is set to 1. Picking it up moves the amount into the
 * player's inventory in chunks the size of a blood stack, firing a Forge pickup event for each
 * chunk. The entity is then removed if everything was taken, or keeps the remainder. The amount is
 * saved under BloodAmount, and copy, which m_32066_ also uses, carries the amount along.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.ForgeEventFactory;

public final class BloodDropEntity extends ItemEntity {
    private static final String TAG_AMOUNT = "BloodAmount";
    /**
     * Holds the real amount; the displayed stack never encodes it.
     */
    private static final EntityDataAccessor<Long> DATA_AMOUNT =
            SynchedEntityData.m_135353_(BloodDropEntity.class, EntityDataSerializers.f_244073_);

    public BloodDropEntity(EntityType<? extends BloodDropEntity> entityType, Level level) {
        super((EntityType<? extends ItemEntity>) entityType, level);
        // Each new instance gets the blood display stack, including one created through this
        // constructor while loading.
        refreshVisualStack();
    }

    public BloodDropEntity(Level level, double x, double y, double z, long amount) {
        this(ModEntities.BLOOD_DROP.get(), level);
        m_6034_(x, y, z);
        setAmount(amount);
        // Gives each drop a random push between -0.1 and 0.1 on the outer two components and 0.2
        // on the middle one.
        m_20334_(f_19796_.m_188500_() * 0.2D - 0.1D, 0.2D, f_19796_.m_188500_() * 0.2D - 0.1D);
        m_32060_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // A drop starts with an amount of 1 until setAmount or loading replaces it.
        f_19804_.m_135372_(DATA_AMOUNT, 1L);
    }

    public long getAmount() {
        return f_19804_.m_135370_(DATA_AMOUNT);
    }

    public void setAmount(long amount) {
        // Negative amounts are clamped to 0. The display stack is rebuilt on every change, so it
        // always stays a single blood item.
        f_19804_.m_135381_(DATA_AMOUNT, Math.max(0L, amount));
        refreshVisualStack();
    }

    private void refreshVisualStack() {
        ItemStack visualStack = new ItemStack((ItemLike) ModItems.BLOOD.get());
        StackData.set(visualStack, DataComponents.MAX_STACK_SIZE, 1);
        super.m_32045_(visualStack);
    }

    @Override
    public void m_6123_(Player player) {
        // Does nothing when the level's f_46443_ flag is set or the drop is already empty.
        if (m_9236_().f_46443_ || getAmount() <= 0L) {
            return;
        }
        int pickupResult = ForgeEventFactory.onItemPickup(this, player);
        // A negative Forge result vetoes the pickup. A zero result still falls back to m_32063_,
        // while a positive result skips that check.
        if (pickupResult < 0 || pickupResult == 0 && m_32063_()) {
            return;
        }
        long remaining = getAmount();
        long pickedUp = 0L;
        int maxStackSize = ModItems.BLOOD.get().m_41459_();
        // Hand the stored amount over in stack-sized chunks until the inventory stops accepting.
        while (remaining > 0L) {
            // With a stack size of 64 and an amount of 150, the offers are 64, 64 and then 22.
            int offeredCount = (int) Math.min(maxStackSize, remaining);
            ItemStack offered = new ItemStack((ItemLike) ModItems.BLOOD.get(), offeredCount);
            // The untouched copy is kept because adding to the inventory shrinks offered; the
            // difference between the two gives the amount transferred, and the copy, resized to
            // that amount, is what the pickup event reports.
            ItemStack original = offered.m_41777_();
            player.m_150109_().m_36054_(offered);
            int transferred = offeredCount - offered.m_41613_();
            // The inventory took nothing, so the remainder stays on the ground.
            if (transferred <= 0) {
                break;
            }
            original.m_41764_(transferred);
            ForgeEventFactory.firePlayerItemPickupEvent(player, this, original);
            remaining -= transferred;
            pickedUp += transferred;
            // A creative inventory voids what it cannot hold, so once it is full the rest is taken
            // at once.
            if (player.m_150110_().f_35937_ && player.m_150109_().m_36062_() < 0
                    && player.m_150109_().m_36050_(original) < 0) {
                pickedUp += remaining;
                remaining = 0L;
            }
            // Anything left in the offer means the inventory is full, so the loop stops.
            if (!offered.m_41619_()) {
                break;
            }
        }
        // If nothing moved, no pickup animation, statistic or removal happens.
        if (pickedUp <= 0L) {
            return;
        }
        // Totals above the int range are reported as Integer.MAX_VALUE; an amount of 3,000,000,000
        // is reported as 2,147,483,647.
        int reportedCount = (int) Math.min(Integer.MAX_VALUE, pickedUp);
        player.m_7938_(this, reportedCount);
        player.m_6278_(Stats.f_12984_.m_12902_(ModItems.BLOOD.get()), reportedCount);
        player.m_21053_(this);
        // If 150 was held and 100 fit, the drop stays with 50.
        if (remaining <= 0L) {
            m_146870_();
        } else {
            setAmount(remaining);
        }
    }

    public BloodDropEntity copy() {
        BloodDropEntity copy = new BloodDropEntity(ModEntities.BLOOD_DROP.get(), m_9236_());
        // Copies the entity's state first, then sets the amount explicitly so the duplicate
        // carries the same total.
        copy.m_20361_(this);
        copy.setAmount(getAmount());
        return copy;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_(TAG_AMOUNT, getAmount());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A save without BloodAmount falls back to the stored stack's count. The result is raised
        // to at least 1, so a saved 0 loads as 1.
        long loadedAmount = tag.m_128441_(TAG_AMOUNT)
                ? tag.m_128454_(TAG_AMOUNT)
                : Math.max(1, m_32055_().m_41613_());
        setAmount(Math.max(1L, loadedAmount));
    }

    @Override
    public ItemEntity m_32066_() {
        // Duplicating the drop this way keeps its amount instead of producing a plain item entity.
        return copy();
    }
}
