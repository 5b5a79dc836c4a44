// The stand-in host's Curios driver: what Curios' own event handlers would do each tick, at death and on
// respawn. Not Curios.
package standin;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.CuriosSlotTypes;
import top.theillusivec4.curios.common.capability.CurioInventory;

public final class CuriosHost {
    private CuriosHost() {
    }

    /**
     * Subscribes Curios' own game-bus handlers: each server-side living tick ticks its curios, deaths apply
     * the drop rules (dropped stacks join the death drops), and a cloned player keeps the old curios.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener((LivingEvent.LivingTickEvent event) -> {
            LivingEntity entity = event.getEntity();
            if (entity.m_9236_() != null && !entity.m_9236_().f_46443_) {
                tick(entity);
            }
        });
        gameBus.addListener((LivingDropsEvent event) -> {
            LivingEntity entity = event.getEntity();
            Level level = entity.m_9236_();
            if (level == null || level.f_46443_) {
                return;
            }
            boolean keep = level.m_46469_().m_46207_(GameRules.f_46133_);
            for (ItemStack stack : CurioInventory.existing(entity)
                    .map(inv -> inv.handleDeath(event.getSource(), event.getLootingLevel(), event.isRecentlyHit(), keep))
                    .orElse(List.of())) {
                event.getDrops().add(new ItemEntity(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), stack));
            }
        });
        gameBus.addListener((PlayerEvent.Clone event) -> copy(event.getOriginal(), event.getEntity()));
    }

    /** Reads the Curios slot data on the classpath (once). */
    public static void loadSlotTypes() {
        CuriosSlotTypes.loadOnce();
    }

    /** Call once per server tick of a living entity: equip/unequip callbacks and curioTick. */
    public static void tick(LivingEntity entity) {
        CuriosApi.getCuriosInventory(entity).resolve().ifPresent(h -> ((CurioInventory) h).tick());
    }

    /** Equips like the Curios screen (checks canEquip); true when the stack went in. */
    public static boolean equip(LivingEntity entity, String slotId, int index, ItemStack stack) {
        return CurioInventory.of(entity).tryEquip(slotId, index, stack);
    }

    public static ItemStack unequip(LivingEntity entity, String slotId, int index) {
        return CurioInventory.of(entity).tryUnequip(slotId, index);
    }

    /** At death: applies drop rules and returns the stacks to drop at the body. */
    public static List<ItemStack> onDeath(LivingEntity entity, DamageSource source, boolean keepInventory) {
        return CurioInventory.existing(entity)
                .map(inv -> inv.handleDeath(source, 0, true, keepInventory))
                .orElse(List.of());
    }

    /** When a player entity is replaced (respawn, dimension change): the new one gets the old one's curios. */
    public static void copy(LivingEntity from, LivingEntity to) {
        CurioInventory.existing(from).ifPresent(old -> CurioInventory.of(to).copyFrom(old));
    }

    public static CompoundTag save(LivingEntity entity) {
        return CurioInventory.of(entity).save();
    }

    public static void load(LivingEntity entity, CompoundTag tag) {
        CurioInventory.of(entity).load(tag);
    }
}
