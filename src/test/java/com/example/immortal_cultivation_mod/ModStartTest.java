package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import com.example.immortal_cultivation_mod.config.ModClientConfig;
import com.example.immortal_cultivation_mod.config.ModServerConfig;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.Launcher;

class ModStartTest {
    @Test
    void theModStartsThroughTheLauncherWithItsConfigs() throws Exception {
        Launcher launcher = Launcher.load();

        assertInstanceOf(ImmortalCultivationMod.class, launcher.mod());
        Map<ForgeConfigSpec, ModConfig.Type> configs = ModLoadingContext.get().getConfigs().stream()
                .collect(Collectors.toMap(ModConfig::getSpec, ModConfig::getType));
        assertEquals(ModConfig.Type.SERVER, configs.get(ModServerConfig.SPEC));
        assertEquals(ModConfig.Type.CLIENT, configs.get(ModClientConfig.SPEC));
        String written = Files.readString(FMLPaths.CONFIGDIR.get().resolve("immortal_cultivation_mod-server.toml"));
        assertTrue(written.contains("formationPlateQiFirst = false"), written);

        ModClientConfig.setExternalQiSizeMouseWheel(false);
        ModClientConfig.SPEC.setConfigFile(FMLPaths.CONFIGDIR.get().resolve("immortal_cultivation_mod-client.toml"));
        assertEquals(false, ModClientConfig.enableExternalQiSizeMouseWheel());
    }
}
