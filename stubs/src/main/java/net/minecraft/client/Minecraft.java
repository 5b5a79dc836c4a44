// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_;
    public final Font f_91062_;
    public final GameRenderer f_91063_;
    public final ParticleEngine f_91061_;
    public final MouseHandler f_91067_;
    public final KeyboardHandler f_91068_;
    public final File f_91069_;
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public final Gui f_91065_;
    public final net.minecraft.client.renderer.LevelRenderer f_91060_ = new net.minecraft.client.renderer.LevelRenderer();
    public Entity f_91075_;

    private final Window window = new Window(1920, 1080);
    private final RenderTarget mainRenderTarget = new MainTarget(1920, 1080);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final SkinManager skinManager = new SkinManager();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemInHandRenderer itemInHandRenderer;
    private ClientPacketListener connection;
    private ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private float partialTick;
    private float deltaFrameTime = 1.0F;
    private boolean paused;
    /** The stand-in's window is headless, so it never has the focus (and the mouse is never grabbed). */
    private boolean windowActive;
    private int rightClickDelay;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options(this, gameDirectory);
        this.f_91062_ = new Font();
        this.f_91061_ = new ParticleEngine(this);
        this.f_91067_ = new MouseHandler(this);
        this.f_91068_ = new KeyboardHandler(this);
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, textureManager, f_91062_, f_91066_, entityModels);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(f_91062_, entityModels);
        this.itemRenderer = new ItemRenderer(this, textureManager, modelManager);
        this.itemInHandRenderer = new ItemInHandRenderer(this, entityRenderDispatcher, itemRenderer);
        this.f_91063_ = new GameRenderer(this, itemInHandRenderer, resourceManager, renderBuffers);
        this.f_91065_ = new Gui(this, itemRenderer);
    }

    /** Whether the Fabulous graphics mode (its own transparency targets) is on. */
    public static boolean m_91085_() {
        return instance != null && instance.f_91066_.fabulousGraphics().m_231551_();
    }

    /** Runs the task now on the game thread, otherwise at the start of the next client tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public static Minecraft m_91087_() {
        // Unlike Minecraft, whose getInstance returns the game built at startup, this stub builds
        // one in the working directory on first call.
        if (instance == null) {
            new Minecraft(new File("."));
        }
        return instance;
    }

    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        // Minecraft turns a null screen into the title screen when no level is loaded, or the
        // death screen for a dead player; in this stub, null just closes the screen.
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) {
                return;
            }
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            KeyMapping.m_90847_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        } else {
            f_91067_.m_91601_();
        }
    }

    /**
     * Draws one frame (drawing does nothing) between Forge's RenderTickEvent START and END: the level, the
     * hands and the HUD through the game renderer, then the open screen with Forge's screen render events.
     */
    public void renderFrame() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.RenderTickEvent(net.minecraftforge.event.TickEvent.Phase.START, partialTick));
        f_91063_.m_109093_(partialTick, System.nanoTime(), true);
        if (f_91080_ != null) {
            renderScreen();
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.TickEvent.RenderTickEvent(net.minecraftforge.event.TickEvent.Phase.END, partialTick));
    }

    private void renderScreen() {
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.m_110104_());
        double scale = window.m_85449_();
        int mouseX = (int) (f_91067_.m_91589_() / scale);
        int mouseY = (int) (f_91067_.m_91594_() / scale);
        Screen screen = f_91080_;
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partialTick))) {
            screen.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick));
        graphics.m_280262_();
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public Entity m_91288_() {
        return f_91075_ != null ? f_91075_ : f_91074_;
    }

    public void m_91118_(Entity entity) {
        this.f_91075_ = entity;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public ItemInHandRenderer m_91292_() {
        return itemInHandRenderer;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public SkinManager m_91109_() {
        return skinManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    public float m_91296_() {
        return partialTick;
    }

    public float m_91297_() {
        return deltaFrameTime;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    /** Paused as single-player is: a pause screen is open over the integrated server (or a test paused it). */
    public boolean m_91104_() {
        // Minecraft also stays unpaused once the single-player world is opened to LAN; this stub
        // does not check that.
        return paused || singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean m_91302_() {
        return windowActive;
    }

    public void setWindowActive(boolean active) {
        this.windowActive = active;
    }

    /**
     * A number key selects its hotbar slot. While the player uses an item, letting go of the use key releases
     * it and clicks are dropped; otherwise attack clicks attack, use clicks use, and pick clicks post Forge's
     * interaction event. A held use key uses again once the right-click delay has run out.
     */
    private void m_91277_() {
        // Minecraft also handles perspective, inventory, drop, chat, swap-hand and held-attack
        // binds here; this stub handles only hotbar, attack, use and pick.
        for (int slot = 0; slot < 9; slot++) {
            if (f_91066_.f_92056_[slot].m_90859_()) {
                f_91074_.m_150109_().f_35977_ = slot;
            }
        }
        if (f_91074_.m_6117_()) {
            if (!f_91066_.f_92095_.m_90857_()) {
                f_91072_.m_105277_(f_91074_);
            }
            while (f_91066_.f_92096_.m_90859_()) {
            }
            while (f_91066_.f_92095_.m_90859_()) {
            }
            while (f_91066_.f_92097_.m_90859_()) {
            }
        } else {
            while (f_91066_.f_92096_.m_90859_()) {
                startAttack();
            }
            while (f_91066_.f_92095_.m_90859_()) {
                startUseItem();
            }
            while (f_91066_.f_92097_.m_90859_()) {
                net.minecraftforge.client.ForgeHooksClient.onClickInput(2, f_91066_.f_92097_,
                        net.minecraft.world.InteractionHand.MAIN_HAND);
            }
        }
        if (f_91066_.f_92095_.m_90857_() && rightClickDelay == 0 && !f_91074_.m_6117_()) {
            startUseItem();
        }
    }

    /**
     * startUseItem: each hand in turn gets Forge's click event (a cancelled one may swing the hand and ends the
     * click); otherwise the entity in the crosshair is interacted with (at the point hit, then as a whole), or
     * the block in it is used, and failing those a held item is used, all through the game mode. The first use
     * that consumes the click ends it, swinging the hand when its result says so.
     */
    private void startUseItem() {
        rightClickDelay = 4;
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event =
                    net.minecraftforge.client.ForgeHooksClient.onClickInput(1, f_91066_.f_92095_, hand);
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) {
                    f_91074_.m_6674_(hand);
                }
                return;
            }
            net.minecraft.world.item.ItemStack stack = f_91074_.m_21120_(hand);
            net.minecraft.world.InteractionResult result = net.minecraft.world.InteractionResult.PASS;
            if (f_91077_ instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
                result = f_91072_.m_105230_(f_91074_, entityHit.m_82443_(), entityHit, hand);
                if (!result.m_19077_()) {
                    result = f_91072_.m_105226_(f_91074_, entityHit.m_82443_(), hand);
                }
            } else if (f_91077_ instanceof net.minecraft.world.phys.BlockHitResult blockHit && blockHit.m_6662_() == HitResult.Type.BLOCK) {
                result = f_91072_.m_233732_(f_91074_, hand, blockHit);
                if (result == net.minecraft.world.InteractionResult.FAIL) {
                    return;
                }
            }
            if (!result.m_19077_() && !stack.m_41619_()) {
                result = f_91072_.m_233721_(f_91074_, hand);
            }
            // When an item use consumes the click, Minecraft also resets the hand's equip
            // animation; this stub only swings.
            if (result.m_19077_()) {
                if (result.m_19080_() && event.shouldSwingHand()) {
                    f_91074_.m_6674_(hand);
                }
                return;
            }
        }
    }

    /**
     * startAttack: Forge's click event first; unless a listener cancels it, the entity in the crosshair is
     * attacked through the game mode (a click at nothing resets the attack strength); then the main hand
     * swings, unless a listener said not to.
     */
    private void startAttack() {
        if (f_91077_ == null) {
            return;
        }
        net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event = net.minecraftforge.client.ForgeHooksClient
                .onClickInput(0, f_91066_.f_92096_, net.minecraft.world.InteractionHand.MAIN_HAND);
        // Minecraft also skips the attack during its miss cooldown and starts breaking a block
        // that is hit; this stub does neither.
        if (!event.isCanceled()) {
            if (f_91077_ instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
                f_91072_.m_105223_(f_91074_, entityHit.m_82443_());
            } else if (f_91077_.m_6662_() == HitResult.Type.MISS) {
                f_91074_.m_36334_();
            }
        }
        if (event.shouldSwingHand()) {
            f_91074_.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }

    /** One client tick: the screen, the level's particles and the key state, as the game loop does after the server tick. */
    public void m_91398_() {
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91074_ != null && f_91074_.f_108618_ != null) {
            f_91074_.f_108618_.m_214106_(false, 0.3F);
            net.minecraftforge.client.ForgeHooksClient.onMovementInputUpdate(f_91074_, f_91074_.f_108618_);
        }
        f_91063_.m_109087_(1.0F);
        if (f_91080_ == null && f_91074_ != null) {
            m_91277_();
        }
        boolean pausedNow = m_91104_();
        if (!pausedNow) {
            // After the key binds, so a hotbar slot picked this tick reaches the server before the next use.
            if (f_91072_ != null && f_91074_ != null) {
                f_91072_.tick();
            }
            if (f_91073_ != null) {
                f_91073_.clientTick();
                f_91060_.m_109823_();
            }
            f_91061_.m_107388_();
        }
        f_91065_.m_93066_(pausedNow);
        Entity cameraEntity = m_91288_();
        if (f_91073_ != null && cameraEntity != null) {
            f_91063_.m_109153_().m_90575_(cameraEntity, !f_91066_.m_92176_().m_90612_(), partialTick);
            entityRenderDispatcher.m_114408_(f_91073_, f_91063_.m_109153_(), cameraEntity);
        }
    }
}
