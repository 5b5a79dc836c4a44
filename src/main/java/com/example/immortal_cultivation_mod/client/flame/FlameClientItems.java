/*
 * Registers two model properties for the flame vessel item during client setup. "filled" reads 1
 * when the vessel holds a flame and 0 otherwise. "flame_kind" reports the held kind's model index,
 * or 0 when empty, so that model overrides can select a per-kind appearance.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlameClientItems {
    private FlameClientItems() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration runs through enqueueWork so it happens on the main thread rather than
        // during parallel setup dispatch.
        event.enqueueWork(() -> {
            ItemProperties.register(ModItems.FLAME_VESSEL.get(),
                    new ResourceLocation("immortal_cultivation_mod", "filled"),
                    (stack, level, holder, seed) -> FlameVesselItem.flame(stack) == null ? 0.0F : 1.0F);
            ItemProperties.register(ModItems.FLAME_VESSEL.get(),
                    new ResourceLocation("immortal_cultivation_mod", "flame_kind"),
                    new ClampedItemPropertyFunction() {
                        @Override
                        public float m_142187_(ItemStack stack, ClientLevel level, LivingEntity holder, int seed) {
                            FlameKind kind = FlameVesselItem.flame(stack);
                            return kind == null ? 0.0F : kind.modelIndex();
                        }

                        // Model overrides match each kind's index, so the value is not clamped to 0..1.
                        @Override
                        public float m_141951_(ItemStack stack, ClientLevel level, LivingEntity holder, int seed) {
                            // Both entry points return the same unclamped index, so whichever one
                            // the renderer calls sees the full value.
                            return m_142187_(stack, level, holder, seed);
                        }
                    });
        });
    }
}
