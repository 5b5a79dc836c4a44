/*
 * Ties the mod's player attachment data to entity serialization. ModAttachments.flushForSave runs
 * at the start of saveWithoutId, and ModAttachments.invalidateLoadedData runs at the end of load.
 * Both fire only for Player instances, so other entities save and load as in vanilla.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class CultivationSaveMixin {
    /**
     * Runs at method entry, before vanilla writes any field into the tag.
     */
    @Inject(method = "saveWithoutId", at = @At("HEAD"))
    private void cultivation$save(CompoundTag tag, CallbackInfoReturnable<CompoundTag> ci) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player) {
            ModAttachments.flushForSave(player);
        }
    }

    /**
     * Runs at the end of load, after vanilla has read the whole tag.
     */
    @Inject(method = "load", at = @At("TAIL"))
    private void cultivation$load(CompoundTag tag, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player) {
            ModAttachments.invalidateLoadedData(player);
        }
    }
}
