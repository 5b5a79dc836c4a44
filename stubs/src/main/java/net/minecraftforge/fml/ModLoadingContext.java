// Stand-in for Forge 47's net.minecraftforge.fml.ModLoadingContext (not the real class).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    /**
     * One instance is shared by every thread in this stub, unlike Forge, which keeps a separate
     * context per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public String getActiveNamespace() {
        return activeModId;
    }

    public void setActiveModId(String modId) {
        this.activeModId = modId;
    }

    /** Registers a config and loads its values from config/MODID-TYPE.toml under the run folder. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, activeModId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, activeModId, fileName);
        configs.add(config);
        spec.setConfigFile(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
