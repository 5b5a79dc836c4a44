// The stand-in host's launcher: does for the mod what Forge's loader and Minecraft's start would, and
// no more. Not Forge or Minecraft.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Steps: read META-INF/mods.toml, construct the @Mod class, register the @Mod.EventBusSubscriber
 * classes, fire the mod-bus events in Forge's order; then the game (server, player, ticks).
 */
public final class Launcher {
    /** Registries are filled in this order first (attributes, sounds, effects and blocks before the items that use them), then the rest. */
    private static final List<String> REGISTRY_ORDER = List.of("attribute", "sound_event", "mob_effect", "block", "fluid",
            "item", "potion", "enchantment", "entity_type", "block_entity_type", "particle_type", "menu", "recipe_type",
            "recipe_serializer");

    private static Launcher instance;
    private static RuntimeException failure;

    private final String modId;
    private final Object mod;
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final Map<ResourceLocation, Integer> registered = new LinkedHashMap<>();

    private Launcher(String modId, Object mod) {
        this.modId = modId;
        this.mod = mod;
    }

    /** Loads the mod once per JVM (the game's buses and registries are global) and returns it. */
    public static synchronized Launcher load() {
        if (failure != null) {
            throw failure;
        }
        if (instance == null) {
            try {
                instance = boot();
            } catch (RuntimeException e) {
                // The buses and registries are half filled now; a second boot would only add to them.
                failure = e;
                throw e;
            }
        }
        return instance;
    }

    public String modId() {
        return modId;
    }

    public Object mod() {
        return mod;
    }

    public List<Class<?>> subscribers() {
        return List.copyOf(subscribers);
    }

    /** How many of the mod's payload classes registered their payloads (listeners of its payload registration event). */
    public int payloadRegistrations() {
        net.minecraftforge.eventbus.EventBus bus = (net.minecraftforge.eventbus.EventBus) FMLJavaModLoadingContext.get().getModEventBus();
        try {
            return bus.deliveries(Class.forName(mod.getClass().getPackageName() + ".forgecompat.RegisterPayloadHandlersEvent", false, mod.getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
            return 0;
        }
    }

    /** For each registry the mod put entries in: how many of its names the mod registered. */
    public Map<ResourceLocation, Integer> registeredCounts() {
        return Map.copyOf(registered);
    }

    private static Launcher boot() {
        try {
            URL toml = Launcher.class.getClassLoader().getResource("META-INF/mods.toml");
            if (toml == null) {
                throw new IllegalStateException("No META-INF/mods.toml on the class path");
            }
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the first modId line is read, so a mods.toml that declares several mods loads
            // just the first. Forge loads every [[mods]] entry.
            Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
            if (!m.find()) {
                throw new IllegalStateException("mods.toml names no modId");
            }
            String modId = m.group(1);
            Path root = rootOf(toml);
            List<String> modClasses = new ArrayList<>();
            List<String> subscriberClasses = new ArrayList<>();
            List<String> jeiPluginClasses = new ArrayList<>();
            scan(root, modId, modClasses, subscriberClasses, jeiPluginClasses);
            if (modClasses.size() != 1) {
                throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + modClasses);
            }
            ClassLoader loader = Launcher.class.getClassLoader();
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            ModLoadingContext.get().setActiveModId(modId);

            // 3. the mod's mixins, applied by the agent as their targets load: load every target now
            appliedMixinCount = applyMixins(loader);

            // 1. construct the mod
            Object mod = Class.forName(modClasses.get(0), true, loader).getConstructor().newInstance();
            Launcher launcher = new Launcher(modId, mod);

            // 2. the static subscribers, on the bus each names (the launcher is client and server at once)
            for (String name : subscriberClasses) {
                // Subscribers are registered whatever modid their annotation names. Forge
                // registers one only for the mod it names.
                Class<?> cls = Class.forName(name, true, loader);
                Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
                if (!Arrays.asList(sub.value()).contains(Dist.CLIENT) && !Arrays.asList(sub.value()).contains(Dist.DEDICATED_SERVER)) {
                    continue;
                }
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
                launcher.subscribers.add(cls);
            }

            // 4. mod-bus events in Forge's order: registries, attributes and spawn rules, common setup,
            // client setup and the client's registrations, creative tab contents
            net.minecraftforge.common.ForgeMod.register(modBus);
            for (ForgeRegistry<?> registry : registryOrder()) {
                int before = registry.size();
                modBus.post(new RegisterEvent(registry.m_123023_(), registry));
                int added = (int) registry.m_6566_().stream().filter(k -> k.m_135827_().equals(modId)).count();
                if (registry.size() > before && added > 0) {
                    launcher.registered.put(registry.getRegistryName(), added);
                }
            }
            modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent(
                    net.minecraft.world.entity.ai.attributes.DefaultAttributes.suppliers()));
            modBus.post(new net.minecraftforge.event.entity.EntityAttributeModificationEvent(
                    net.minecraft.world.entity.ai.attributes.DefaultAttributes.suppliers()));
            net.minecraftforge.event.entity.SpawnPlacementRegisterEvent spawns = new net.minecraftforge.event.entity.SpawnPlacementRegisterEvent();
            modBus.post(spawns);
            spawns.getRegistrations().values().forEach(Launcher::applySpawnPlacement);
            postSetup(modBus, new FMLCommonSetupEvent());
            // Client setup and the client's registrations run in the same load as common setup.
            // Forge fires them only on a physical client.
            postSetup(modBus, new FMLClientSetupEvent());
            ClientSetup.run(modBus, net.minecraft.client.Minecraft.m_91087_());
            for (net.minecraft.world.item.CreativeModeTab tab : net.minecraft.core.registries.BuiltInRegistries.f_279662_) {
                tab.m_269498_(new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(null, false));
            }
            CuriosHost.register(MinecraftForge.EVENT_BUS);
            GeckoLibHost.register(MinecraftForge.EVENT_BUS);
            PlayerAnimatorHost.register(MinecraftForge.EVENT_BUS);
            List<Class<?>> jeiPlugins = new ArrayList<>();
            for (String name : jeiPluginClasses) {
                jeiPlugins.add(Class.forName(name, true, loader));
            }
            JeiRunner.run(jeiPlugins);
            return launcher;
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("The mod failed to load", e);
        }
    }

    private static int appliedMixinCount;

    /** How many of the mixin configs' mixins were applied (0 when the mixin agent does not run). */
    public int appliedMixins() {
        return appliedMixinCount;
    }

    private static int applyMixins(ClassLoader loader) throws IOException {
        if (!standin.mixin.MixinAgent.isActive()) {
            return 0;
        }
        int applied = 0;
        for (String config : standin.mixin.MixinAgent.configs()) {
            com.google.gson.JsonObject json;
            try (InputStream in = loader.getResourceAsStream(config)) {
                json = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String pkg = json.get("package").getAsString();
            for (String list : List.of("mixins", "client", "server")) {
                if (!json.has(list)) {
                    continue;
                }
                for (com.google.gson.JsonElement e : json.getAsJsonArray(list)) {
                    String mixin = pkg + "." + e.getAsString();
                    for (String target : mixinTargets(loader, mixin)) {
                        try {
                            Class.forName(target, false, loader);
                        } catch (ClassNotFoundException | LinkageError ex) {
                            throw new IllegalStateException("Mixin " + mixin + ": target " + target + " cannot load", ex);
                        }
                    }
                    applied++;
                }
            }
        }
        List<Throwable> failures = standin.mixin.MixinAgent.failures();
        if (!failures.isEmpty()) {
            IllegalStateException error = new IllegalStateException(failures.size() + " mixin(s) failed to apply: " + failures.get(0));
            failures.forEach(error::addSuppressed);
            throw error;
        }
        return applied;
    }

    /** The classes a mixin names in its @Mixin annotation (value classes and target names). */
    private static List<String> mixinTargets(ClassLoader loader, String mixin) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IllegalStateException("Mixin class " + mixin + " is missing");
            }
            new ClassReader(in.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    if (value instanceof org.objectweb.asm.Type type) {
                                        targets.add(type.getClassName());
                                    } else if (value instanceof String str && "targets".equals(name)) {
                                        targets.add(str.replace('/', '.'));
                                    }
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
        return targets;
    }

    /** Forge's AND / OR / REPLACE operations fold each type's registrations into one spawn rule. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void applySpawnPlacement(List<net.minecraftforge.event.entity.SpawnPlacementRegisterEvent.Registration<?>> registrations) {
        net.minecraft.world.entity.SpawnPlacements.SpawnPredicate combined = null;
        net.minecraftforge.event.entity.SpawnPlacementRegisterEvent.Registration<?> last = null;
        for (var registration : registrations) {
            net.minecraft.world.entity.SpawnPlacements.SpawnPredicate next = registration.predicate();
            net.minecraft.world.entity.SpawnPlacements.SpawnPredicate previous = combined;
            // The first registration's predicate is taken as is, whatever its operation, and the
            // placement type and heightmap come from the last one. In Forge, AND and OR combine
            // with the rule the entity type already has, which this code never consults.
            combined = previous == null ? next : switch (registration.operation()) {
                case AND -> (type, level, reason, pos, random) -> previous.m_217080_(type, level, reason, pos, random) && next.m_217080_(type, level, reason, pos, random);
                case OR -> (type, level, reason, pos, random) -> previous.m_217080_(type, level, reason, pos, random) || next.m_217080_(type, level, reason, pos, random);
                case REPLACE -> next;
            };
            last = registration;
        }
        if (last != null) {
            net.minecraft.world.entity.SpawnPlacements.m_21754_((net.minecraft.world.entity.EntityType) last.type(), last.placementType(), last.heightmap(), combined);
        }
    }

    /**
     * Forge posts these events to mods on worker threads and runs enqueueWork tasks afterwards on
     * the main thread. Here the event and its queued work both run at once on the calling thread.
     */
    private static void postSetup(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        event.runQueuedWork();
    }

    /** Posts one more mod-bus event, as the launcher's later steps do. */
    public static boolean postModBus(Event event) {
        return FMLJavaModLoadingContext.get().getModEventBus().post(event);
    }

    private static List<ForgeRegistry<?>> registryOrder() {
        List<ForgeRegistry<?>> all = ForgeRegistries.all();
        List<ForgeRegistry<?>> ordered = new ArrayList<>();
        for (String name : REGISTRY_ORDER) {
            all.stream().filter(r -> r.getRegistryName().equals(new ResourceLocation("minecraft", name))).forEach(ordered::add);
        }
        all.stream().filter(r -> !ordered.contains(r)).forEach(ordered::add);
        return ordered;
    }

    private static Path rootOf(URL toml) throws URISyntaxException, IOException {
        if ("jar".equals(toml.getProtocol())) {
            String file = toml.getPath();
            return Paths.get(new URL(file.substring(0, file.indexOf("!/"))).toURI());
        }
        return Paths.get(toml.toURI()).getParent().getParent();
    }

    /** Reads class files' annotations with ASM, so no class is loaded before its turn. */
    private static void scan(Path root, String modId, List<String> modClasses, List<String> subscribers, List<String> jeiPlugins) throws IOException {
        List<byte[]> classes = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                    classes.add(Files.readAllBytes(p));
                }
            }
        } else {
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(root.toFile())) {
                for (java.util.zip.ZipEntry e : java.util.Collections.list(zip.entries())) {
                    if (e.getName().endsWith(".class")) {
                        classes.add(zip.getInputStream(e).readAllBytes());
                    }
                }
            }
        }
        for (byte[] bytes : classes) {
            ClassReader reader = new ClassReader(bytes);
            String name = reader.getClassName().replace('/', '.');
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if ("value".equals(key) && modId.equals(value)) {
                                    modClasses.add(name);
                                }
                            }
                        };
                    }
                    if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")) {
                        subscribers.add(name);
                    }
                    if (descriptor.equals("Lmezz/jei/api/JeiPlugin;")) {
                        jeiPlugins.add(name);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
    }

    public static void main(String[] args) {
        Launcher launcher = load();
        System.out.println("[launcher] " + launcher.modId + ": constructed " + launcher.mod.getClass().getName()
                + ", " + launcher.subscribers.size() + " event subscriber classes registered, "
                + launcher.appliedMixins() + " mixins applied" + (standin.mixin.MixinAgent.isActive() ? "" : " (mixin agent not running)"));
        launcher.registered.forEach((registry, count) -> System.out.println("[launcher] registry " + registry + ": " + count + " entries"));
        System.out.println("[launcher] payload registration listeners run: " + launcher.payloadRegistrations());
        // 4 (the game) and 5: server, player, ticks; standard input as the player's commands and chat (--ticks N)
        IntegratedGame.run(args);
    }
}
