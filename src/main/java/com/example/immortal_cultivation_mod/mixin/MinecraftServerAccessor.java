package com.example.immortal_cultivation_mod.mixin;

import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Cast a MinecraftServer to this interface to read its executor and storage fields. Neither field
 * has a setter here.
 */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    /** The executor the server's levels run their work on. */
    @Accessor("executor")
    Executor immortalCultivation$getExecutor();

    /** The save folder access the server's levels write to. */
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess immortalCultivation$getStorageSource();
}
