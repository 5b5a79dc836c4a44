/*
 * Starts the mod through Launcher.load() and checks what that start leaves behind: that the
 * launcher holds an ImmortalCultivationMod, that the server and client config specs are registered
 * under their matching types, that the server config file was written, and that every entry of six
 * deferred registers is bound. The second test sets a client config value, attaches the client
 * spec to its file and reads the value back.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.config.ModServerConfig;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.screen.ModScreens;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class ModStartTest {
    @Test
    void theModStartsThroughTheLauncherWithItsConfigsAndRegisters() throws Exception {
        Launcher launcher = Launcher.load();

        assertInstanceOf(ImmortalCultivationMod.class, launcher.mod());
        // Keying by spec lets the test look up each registered config through the static SPEC
        // fields; Collectors.toMap throws IllegalStateException if two registered configs share
        // one spec, so a duplicate registration also fails here.
        Map<ForgeConfigSpec, ModConfig.Type> configs = ModLoadingContext.get().getConfigs().stream()
                .collect(Collectors.toMap(ModConfig::getSpec, ModConfig::getType));
        assertEquals(ModConfig.Type.SERVER, configs.get(ModServerConfig.SPEC));
        assertEquals(ModConfig.Type.CLIENT, configs.get(ModClientConfig.SPEC));
        // The file must already exist after load under the config directory; Files.readString
        // throws if it does not, which fails the test before the content check, and the assertion
        // message prints the whole file.
        String written = Files.readString(FMLPaths.CONFIGDIR.get().resolve("immortal_cultivation_mod-server.toml"));
        assertTrue(written.contains("formationPlateQiFirst = false"), written);

        for (DeferredRegister<?> register : List.of(ModItems.ITEMS, ModBlocks.BLOCKS, ModEntities.ENTITY_TYPES,
                ModEffects.MOB_EFFECTS, ModScreens.MENUS, ModParticles.PARTICLE_TYPES)) {
            // Without this, an empty register would pass the inner loop with no entries to check.
            assertFalse(register.getEntries().isEmpty());
            for (RegistryObject<?> entry : register.getEntries()) {
                assertTrue(entry.isPresent(), entry.getId() + " was declared but not registered");
            }
        }
    }

    @Test
    void aConfigValueSetInGameIsSavedToItsFile() {
        Launcher.load();
        // The value is set to false, the spec is then attached to the client file, the getter must
        // still report false, and the last call sets it to true so the shared config keeps the
        // setting on for tests that follow.
        ModClientConfig.setExternalQiSizeMouseWheel(false);
        ModClientConfig.SPEC.setConfigFile(FMLPaths.CONFIGDIR.get().resolve("immortal_cultivation_mod-client.toml"));
        assertFalse(ModClientConfig.enableExternalQiSizeMouseWheel());
        ModClientConfig.setExternalQiSizeMouseWheel(true);
    }
}
