/*
 * Wraps Level.guardEntityTick so each guarded entity tick posts EntityTickEvent.Pre before the
 * tick and EntityTickEvent.Post after it on the Forge bus. The ticker given to the original is
 * replaced by a lambda around the real ticker, so the original's guarding still encloses the
 * events.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
public abstract class EntityTickMixin {
    @WrapMethod(method = "guardEntityTick")
    private <T extends Entity> void cultivation$tick(Consumer<T> ticker, T entity,
            Operation<Void> original) {
        original.call((Consumer<Entity>) i -> {
            // When post reports the Pre event as cancelled, both the tick and the Post event are
            // skipped.
            if (MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(i))) return;
            ((Consumer<Entity>) ticker).accept(i);
            MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(i));
        }, entity);
    }
}
