// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (not the real class).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

// Holds the levels by dimension key, the player list, the commands and the resources; tickServer runs one tick.
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final long seed;
    private final WorldData worldData = new WorldData() {
        private final ServerLevelData overworldData = new ServerLevelData() {
        };

        @Override
        public ServerLevelData m_5996_() {
            return overworldData;
        }

        @Override
        public boolean m_7513_() {
            // Always false in this stub; the real world data reports the world's own hardcore
            // setting.
            return false;
        }

        @Override
        public WorldOptions m_246337_() {
            return new WorldOptions(seed);
        }
    };
    private boolean pvp = true;
    private final Map<java.util.UUID, Integer> operators = new java.util.HashMap<>();
    private PlayerList playerList;
    private Commands commands = new Commands();
    private ResourceManager resourceManager = new ClasspathResourceManager("data");
    private final MappedRegistry<Registry<?>> dataRegistries = new MappedRegistry<>(ResourceKey.<Registry<?>>m_135788_(new ResourceLocation("root")));
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.m_206165_(dataRegistries);
    private Path worldDirectory;
    /** executor: where the levels' background work runs; here the server's own task queue (read by the mod's accessor mixin). */
    private final Executor f_129738_ = this;
    /** storageSource: save-folder access for the world directory, set with it (read by the mod's accessor mixin). */
    private net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess f_129744_;
    private Thread serverThread = Thread.currentThread();
    private boolean running = true;
    private boolean worldsDirty;
    private int tickCount;

    public MinecraftServer(long seed) {
        this.seed = seed;
        this.playerList = new PlayerList(this);
    }

    public long seed() {
        return seed;
    }

    // Levels are created by the stand-in's game (standin.IntegratedGame) or by the mod through forgeGetWorldMap.
    public ServerLevel createLevel(ResourceKey<Level> key) {
        ServerLevel level = levels.get(key);
        if (level == null) {
            // The level is built from its LevelStem: the data's dimension, else the stand-in's overworld terrain.
            net.minecraft.core.Registry<net.minecraft.world.level.dimension.LevelStem> stems = dataRegistries.m_7804_(net.minecraft.core.registries.Registries.f_256862_.m_135782_())
                    ? registryAccess.m_175515_(net.minecraft.core.registries.Registries.f_256862_) : null;
            net.minecraft.world.level.dimension.LevelStem stem = stems != null ? stems.m_7745_(key.m_135782_()) : null;
            if (stem == null) {
                stem = new net.minecraft.world.level.dimension.LevelStem(null, new net.minecraft.world.level.chunk.ChunkGenerator());
            }
            level = new ServerLevel(this, f_129738_, f_129744_, worldData.m_5996_(), key, stem, null, false, seed, java.util.List.of(), true,
                    new net.minecraft.world.RandomSequences(seed));
            levels.put(key, level);
            worldsDirty = true;
        }
        return level;
    }

    /** getProfilePermissions: an operator's level (the single-player owner with cheats on is one), else 0. */
    public int m_129944_(com.mojang.authlib.GameProfile profile) {
        return operators.getOrDefault(profile.getId(), 0);
    }

    /** Makes the profile an operator at the given level (0 takes it back), as /op and the cheats setting do. */
    public void setOperator(com.mojang.authlib.GameProfile profile, int level) {
        if (level > 0) {
            operators.put(profile.getId(), level);
        } else {
            operators.remove(profile.getId());
        }
    }

    public void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    // Registries that data packs fill (dimensions...) first, then the game's shared ones.
    public RegistryAccess.Frozen m_206579_() {
        return registryAccess;
    }

    /** getLootData: the loot tables of this server (added by the level helper). */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() {
        return net.minecraft.world.level.storage.loot.LootDataManager.forServer(this);
    }

    public MappedRegistry<Registry<?>> dataRegistries() {
        return dataRegistries;
    }

    /**
     * Resolves under worldDirectory, which is a fresh temporary folder unless setWorldDirectory
     * ran first; the real server resolves inside its save through the storage source.
     */
    public Path m_129843_(LevelResource resource) {
        return worldDirectory().resolve(resource.m_78187_()).normalize();
    }

    public synchronized Path worldDirectory() {
        if (worldDirectory == null) {
            try {
                worldDirectory = Files.createTempDirectory("standin-world");
                f_129744_ = new net.minecraft.world.level.storage.LevelStorageSource().new LevelStorageAccess(worldDirectory);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return worldDirectory;
    }

    public void setWorldDirectory(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
        this.f_129744_ = new net.minecraft.world.level.storage.LevelStorageSource().new LevelStorageAccess(worldDirectory);
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public boolean m_129799_() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> m_129785_() {
        // Returns a copy, unlike the real server's live values view, so a level added during
        // tickServer is not ticked until the next tick.
        return new ArrayList<>(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    public void markWorldsDirty() {
        worldsDirty = true;
    }

    public boolean worldsDirty() {
        boolean dirty = worldsDirty;
        worldsDirty = false;
        return dirty;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public Commands commands() {
        return commands;
    }

    public void setCommands(Commands commands) {
        this.commands = commands;
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        advancements.reload(resourceManager);
        loadDamageTypes(resourceManager);
        net.minecraft.resources.RegistryDataLoader.load(resourceManager, dataRegistries);
    }

    // The damage_type data-pack registry: the vanilla types, then data/<namespace>/damage_type/*.json.
    private void loadDamageTypes(ResourceManager resources) {
        ResourceLocation id = net.minecraft.core.registries.Registries.f_268580_.m_135782_();
        if (dataRegistries.m_7804_(id)) {
            return;
        }
        Map<ResourceLocation, net.minecraft.world.damagesource.DamageType> types = new LinkedHashMap<>();
        net.minecraft.world.damagesource.DamageTypes.Defaults.vanilla().forEach((key, type) -> types.put(key.m_135782_(), type));
        resources.m_214159_("damage_type", file -> file.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation name = new ResourceLocation(file.m_135827_(), path.substring("damage_type/".length(), path.length() - ".json".length()));
            try (java.io.Reader reader = resource.m_215508_()) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
                types.put(name, new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(), exhaustion));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Bad damage type " + file, e);
            }
        });
        MappedRegistry<net.minecraft.world.damagesource.DamageType> damageTypes = new MappedRegistry<>(net.minecraft.core.registries.Registries.f_268580_);
        types.forEach(damageTypes::put);
        dataRegistries.put(id, damageTypes);
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_130010_() {
        return running;
    }

    public void stopRunning() {
        running = false;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    @Override
    public void execute(Runnable task) {
        // Always queues, even on the server thread, where the real server runs the task at once;
        // queued work runs only in runAllTasks, which tickServer calls before and after the
        // levels.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    // One server tick, with Forge's tick events: queued tasks, every level (which ticks its entities), the players' connections.
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        // Only tasks, levels and player connections tick here; the real tick also autosaves and
        // runs the player list's own tick.
        tickCount++;
        runAllTasks();
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            tickLevel(level);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            if (player.f_8906_ != null) {
                player.f_8906_.tick();
            }
        }
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    protected void tickLevel(ServerLevel level) {
        level.m_8793_(() -> true);
    }

    private net.minecraft.world.item.crafting.RecipeManager standinRecipeManager;

    /** getRecipeManager: the recipes read from the data files on the class path (loaded once). */
    public synchronized net.minecraft.world.item.crafting.RecipeManager m_129894_() {
        // Loaded once from the class path and never reloaded, so setResourceManager leaves the
        // recipes unchanged; the real server takes them from the data packs on each reload.
        if (standinRecipeManager == null) {
            standinRecipeManager = new net.minecraft.world.item.crafting.RecipeManager();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            standinRecipeManager.loadFromClasspath(loader != null ? loader : MinecraftServer.class.getClassLoader());
        }
        return standinRecipeManager;
    }
}
