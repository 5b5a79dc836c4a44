// The stand-in host's game, run by the launcher after the mod's setup: the integrated server with its levels,
// one logged-in player, the tick loop, commands and chat. Not Minecraft's or Forge's code.
package standin;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Tests and the launcher use it alike:
 * {@code IntegratedGame game = IntegratedGame.start(); game.player(); game.tick(20); game.runCommand("/kill"); game.chat("hi"); game.stop();}
 */
public final class IntegratedGame {
    /** What the game starts with. */
    public static final class Options {
        public long seed = 20260101L;
        public String playerName = "Dev";
        public int permissionLevel = 4;
        public boolean printMessages = true;
        public PrintStream out = System.out;
        /** Dimensions added to the vanilla three and to those found in data/<namespace>/dimension/*.json. */
        public final Set<ResourceLocation> extraDimensions = new LinkedHashSet<>();
    }

    private static IntegratedGame current;

    private final Options options;
    private final IntegratedServer server;
    private final List<Component> messages = new ArrayList<>();
    private ServerPlayer player;
    private boolean stopped;

    private IntegratedGame(Options options) {
        this.options = options;
        this.server = new IntegratedServer(options.seed);
    }

    public static IntegratedGame start() {
        return start(new Options());
    }

    /** Loads the mod (once per JVM) and starts a fresh server; a game still running is stopped first. */
    public static synchronized IntegratedGame start(Options options) {
        Launcher.load();
        if (current != null && !current.stopped) {
            current.stop();
        }
        IntegratedGame game = new IntegratedGame(options);
        current = game;
        game.boot();
        return game;
    }

    /** The running game, or null. */
    public static IntegratedGame current() {
        return current;
    }

    private void boot() {
        server.setServerThread(Thread.currentThread());
        Minecraft.m_91087_().setSingleplayerServer(server);
        ServerLifecycleHooks.handleServerAboutToStart(server);

        // Data: reload listeners the mod adds get the server's resources, as on a data-pack load.
        ResourceManager resources = new ClasspathResourceManager("data");
        server.setResourceManager(resources);
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        reloadAll(reload.getListeners(), resources);

        // Levels: overworld, nether, end, then the dimensions the data declares and those asked for.
        for (ResourceKey<Level> key : dimensions(resources)) {
            ServerLevel level = server.createLevel(key);
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        // The stand-in's world is always new (a fresh world folder), so the overworld picks its spawn:
        // Forge asks listeners first; the spawn itself stays the level's own (0, ground, 0).
        MinecraftForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(server.m_129783_()));

        // Commands: the vanilla ones, then the mod's.
        Commands commands = new Commands();
        server.setCommands(commands);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));

        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        server.runAllTasks();

        logIn(options.playerName);
        connectClient();
    }

    private void reloadAll(List<PreparableReloadListener> listeners, ResourceManager resources) {
        ProfilerFiller profiler = ProfilerFiller.f_18554_;
        // Each listener runs to its end before the next starts, and the barrier never waits.
        // Minecraft starts all listeners together and holds each at the barrier until all have
        // prepared.
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : listeners) {
            CompletableFuture<Void> done = listener.m_5540_(barrier, resources, profiler, profiler, Runnable::run, server);
            // The game executor is the server's task queue: run it until the listener has finished.
            while (!done.isDone()) {
                server.runAllTasks();
                Thread.onSpinWait();
            }
            done.join();
        }
    }

    private List<ResourceKey<Level>> dimensions(ResourceManager resources) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        ids.add(Level.f_46428_.m_135782_());
        ids.add(Level.f_46429_.m_135782_());
        ids.add(Level.f_46430_.m_135782_());
        for (Map.Entry<ResourceLocation, Resource> entry : resources.m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = entry.getKey().m_135815_();
            ids.add(new ResourceLocation(entry.getKey().m_135827_(), path.substring("dimension/".length(), path.length() - ".json".length())));
        }
        ids.addAll(options.extraDimensions);
        List<ResourceKey<Level>> keys = new ArrayList<>();
        for (ResourceLocation id : ids) {
            keys.add(ResourceKey.m_135785_(Registries.f_256858_, id));
        }
        return keys;
    }

    private void logIn(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Component refused = server.m_6846_().m_6418_(null, profile);
        if (refused != null) {
            throw new IllegalStateException("Login refused: " + refused.getString());
        }
        // The single-player owner is an operator at the cheats level (4 with cheats on).
        server.setOperator(profile, options.permissionLevel);
        ServerLevel overworld = overworld();
        ServerPlayer joined = new ServerPlayer(server, overworld, profile);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, joined);
        joined.f_8906_ = connection;
        connection.addMessageListener(this::received);
        server.m_6846_().addPlayer(joined);
        // The player stands at the centre of block (0, 0) on the motion-blocking top, without
        // vanilla's random spread around the world spawn.
        joined.m_6034_(0.5, overworld.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        // Forge's join event comes first for a player too; the player list has it whether or not a listener objects.
        if (!MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(joined, overworld))) {
            overworld.m_8834_(joined);
        }
        this.player = joined;
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), joined));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        server.runAllTasks();
    }

    private void received(Component message) {
        messages.add(message);
        if (options.printMessages) {
            options.out.println(message.getString());
            options.out.flush();
        }
    }

    // The client of the same JVM: its level and local player for the player that logged in; packets the
    // server sends to that player reach the client's packet listener.
    private void connectClient() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer joined = player;
        ServerGamePacketListenerImpl serverSide = joined.f_8906_;
        Connection toServer = new Connection(packet -> server.execute(() -> handleOnServer(packet, serverSide)));
        ClientPacketListener listener = new ClientPacketListener(minecraft, toServer, joined.m_36316_());
        ClientLevel clientLevel = new ClientLevel(joined.m_9236_().m_46472_(), options.seed, server.m_206579_());
        listener.setLevel(clientLevel);
        LocalPlayer local = new LocalPlayer(minecraft, clientLevel, joined.m_36316_(), listener);
        local.m_6034_(joined.m_20185_(), joined.m_20186_(), joined.m_20189_());
        minecraft.setConnection(listener);
        minecraft.f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode(minecraft, listener);
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = local;
        joined.f_8906_.addPacketListener(IntegratedGame::deliverToClient);
        // The client is shown the player (its id and state) and the level's entities, as on joining.
        serverSide.sendChanges();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.f_91072_, local));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliverToClient(Packet<?> packet) {
        // The packet is handled at once on the sending thread, whereas Minecraft hands client
        // packets to the client's main thread.
        if (Minecraft.m_91087_().m_91403_() instanceof ClientGamePacketListener listener) {
            ((Packet) packet).m_5797_(listener);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handleOnServer(Packet<?> packet, ServerGamePacketListenerImpl listener) {
        ((Packet) packet).m_5797_(listener);
    }

    private void disconnectClient() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91072_, minecraft.f_91074_));
        }
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        minecraft.f_91072_ = null;
        minecraft.setConnection(null);
    }

    public IntegratedServer server() {
        return server;
    }

    public ServerLevel overworld() {
        return server.m_129783_();
    }

    public ServerLevel level(ResourceKey<Level> key) {
        return server.m_129880_(key);
    }

    /** The logged-in player (after a respawn or dimension change: the player list's current one). */
    public ServerPlayer player() {
        ServerPlayer listed = server.m_6846_().m_11259_(player.m_20148_());
        return listed != null ? listed : player;
    }

    /** Every message the player was sent, in order. */
    public List<Component> messages() {
        return messages;
    }

    /** Messages as text, for assertions. */
    public List<String> messageTexts() {
        List<String> texts = new ArrayList<>();
        for (Component message : messages) {
            texts.add(message.getString());
        }
        return texts;
    }

    /** One game tick: the server tick (its levels, their entities and players), then the client tick. */
    public void tick() {
        // Server and client tick in turn on this one thread, whereas Minecraft's integrated server
        // runs on its own thread.
        server.tickServer();
        // The client's player is where the server has it and looks where it looks (the stand-in's client
        // does not move or turn on its own).
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer current = player();
        if (minecraft.f_91074_ != null && current != null) {
            minecraft.f_91074_.m_6034_(current.m_20185_(), current.m_20186_(), current.m_20189_());
            minecraft.f_91074_.m_146922_(current.m_146908_());
            minecraft.f_91074_.m_146926_(current.m_146909_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        minecraft.m_91398_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // One frame per client tick (the stand-in draws nothing, but the frame's events are posted).
        minecraft.renderFrame();
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Runs a command as the player typed it ("/kill" or "kill"); returns the command's result, 0 on failure. */
    public int runCommand(String command) {
        CommandSourceStack source = CommandSourceStack.forPlayer(player(), options.permissionLevel);
        int result = server.commands().performPrefixedCommand(source, command);
        server.runAllTasks();
        return result;
    }

    /** The player says a chat line: ServerChatEvent first; unless cancelled it goes to every player. */
    public void chat(String text) {
        ServerPlayer sender = player();
        // The line is broadcast as a system message, so unlike Minecraft's player chat it carries
        // no signature or chat type.
        Component message = Component.m_237113_("<").m_7220_(sender.m_5446_()).m_130946_("> " + text);
        ServerChatEvent event = new ServerChatEvent(sender, text, message);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            server.m_6846_().broadcastSystemMessage(event.getMessage(), false);
        }
        server.runAllTasks();
    }

    /**
     * The client first gets what the next tick would bring it (the player's inventory, the level's changes), as it
     * has in play before the player clicks; tests change the server's side and use at once.
     */
    private LocalPlayer updatedClient() {
        ServerPlayer user = player();
        user.f_36096_.m_38946_();
        user.f_8906_.sendChanges();
        return Minecraft.m_91087_().f_91074_;
    }

    /** The player right-clicks an entity with a hand, through the client's game mode: the server's interaction, then the client's. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand) {
        LocalPlayer local = updatedClient();
        Minecraft minecraft = Minecraft.m_91087_();
        net.minecraft.world.InteractionResult result = minecraft.f_91072_.m_105226_(local, minecraft.f_91073_.m_6815_(target.m_19879_()), hand);
        server.runAllTasks();
        return result;
    }

    /**
     * The player right-clicks the air with a hand holding something, through the client's game mode: the
     * client's use of its stack, then the server's.
     */
    public net.minecraft.world.InteractionResult useItem(net.minecraft.world.InteractionHand hand) {
        LocalPlayer local = updatedClient();
        if (local.m_21120_(hand).m_41619_()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraft.world.InteractionResult result = Minecraft.m_91087_().f_91072_.m_233721_(local, hand);
        server.runAllTasks();
        return result;
    }

    /**
     * The player right-clicks a block face with a hand, through the client's game mode: the client's use of the
     * block and stack, then the server's.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.InteractionHand hand) {
        LocalPlayer local = updatedClient();
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(pos), face, pos, false);
        net.minecraft.world.InteractionResult result = Minecraft.m_91087_().f_91072_.m_233732_(local, hand, hit);
        server.runAllTasks();
        return result;
    }

    /** The player left-clicks a block until it breaks: Forge's LeftClickBlock, then BreakEvent; true when it broke. */
    public boolean breakBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        boolean broken = player().f_8941_.handleBlockBreakAction(pos, face);
        server.runAllTasks();
        return broken;
    }

    /** Clicks "Respawn": a dead player comes back at the spawn as a new ServerPlayer; returns it. */
    public ServerPlayer respawn() {
        ServerPlayer dead = player();
        ServerPlayer fresh = server.m_6846_().respawn(dead, false);
        this.player = fresh;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6034_(fresh.m_20185_(), fresh.m_20186_(), fresh.m_20189_());
        }
        // The client gets its new player at once, as on the respawn packet.
        fresh.f_8906_.sendChanges();
        return fresh;
    }

    /** A line as typed at the prompt: a /command or chat. */
    public void input(String line) {
        if (line.isBlank()) {
            return;
        }
        if (line.startsWith("/")) {
            runCommand(line);
        } else {
            chat(line);
        }
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        disconnectClient();
        ServerLifecycleHooks.handleServerStopping(server);
        for (ServerPlayer online : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(online));
            server.m_6846_().removePlayer(online);
        }
        server.runAllTasks();
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        server.stopRunning();
        ServerLifecycleHooks.handleServerStopped(server);
        if (Minecraft.m_91087_().m_91092_() == server) {
            Minecraft.m_91087_().setSingleplayerServer(null);
        }
        if (current == this) {
            current = null;
        }
    }

    /**
     * The launcher's main after setup: starts the game, then ticks at 20 per second while lines from
     * standard input are run as the player's commands or chat. Stops after --ticks N ticks, or (without
     * --ticks) 100 ticks after standard input ends.
     */
    public static void run(String[] args) {
        Options options = new Options();
        // -Dstandin.ticks=N does what --ticks N does (for runs whose arguments are fixed, as under Maven).
        long limit = Long.getLong("standin.ticks", -1L);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--ticks" -> limit = Long.parseLong(args[++i]);
                case "--seed" -> options.seed = Long.parseLong(args[++i]);
                case "--name" -> options.playerName = args[++i];
                case "--dimension" -> options.extraDimensions.add(new ResourceLocation(args[++i]));
                default -> System.err.println("[game] unknown option " + args[i]);
            }
        }
        IntegratedGame game = start(options);
        ServerPlayer player = game.player();
        System.out.println("[game] " + player.m_36316_().getName() + " joined " + game.overworld().m_46472_().m_135782_()
                + " (levels: " + game.server.levelKeys().size() + "); type /commands or chat");
        System.out.flush();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        boolean[] ended = {false};
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println("[game] input: " + e);
            }
            synchronized (ended) {
                ended[0] = true;
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long ticks = 0;
        long afterEnd = 0;
        int deadTicks = 0;
        long next = System.nanoTime();
        while (limit < 0 || ticks < limit) {
            String line;
            while ((line = lines.poll()) != null) {
                game.input(line);
            }
            game.tick();
            ticks++;
            // As the death screen's button would, 20 ticks after dying.
            if (game.player().m_21224_() || game.player().m_213877_()) {
                if (++deadTicks >= 20) {
                    deadTicks = 0;
                    game.respawn();
                    System.out.println("[game] respawned");
                }
            } else {
                deadTicks = 0;
            }
            boolean inputOver;
            synchronized (ended) {
                inputOver = ended[0] && lines.isEmpty();
            }
            if (limit < 0 && inputOver && ++afterEnd >= 100) {
                break;
            }
            // A late tick is made up by running the next ones without sleeping, however far
            // behind. Minecraft's server skips ahead once it falls more than two seconds behind.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        game.stop();
        System.out.println("[game] stopped after " + ticks + " ticks");
        System.out.flush();
    }
}
