// Stand-in for Minecraft 1.21.1 (not served by any registry here): the game client, plainly: a level and
// its player, options, chat, sounds, the renderer objects; the host drives its ticks and frames.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /**
     * Fixed at false in this stub, whatever the host system; Minecraft sets it from the operating
     * system it runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable Screen screen;
    public @Nullable net.minecraft.world.phys.HitResult hitResult;
    private final SoundManager soundManager = new SoundManager();
    private final net.minecraft.server.packs.resources.ReloadableResourceManager resourceManager = new net.minecraft.server.packs.resources.ReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window(854, 480);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private @Nullable MinecraftServer singleplayerServer;
    private @Nullable Entity cameraEntity;
    private boolean pause;
    private boolean running = true;

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher;

    public Minecraft(File gameDirectory) { this(gameDirectory, new net.minecraft.client.renderer.entity.EntityRenderDispatcher()); }

    /** With the entity renderers the host built (the game builds its own when the renderers register). */
    public Minecraft(File gameDirectory, net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
        com.mojang.blaze3d.systems.RenderSystem.initRenderThread();
        instance = this;
        this.gameDirectory = gameDirectory;
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
    }

    public static Minecraft getInstance() { return instance; }

    /** Fabulous graphics draw translucency through the shader pipeline. */
    public static boolean useShaderTransparency() { return instance.options.graphicsMode().get() == GraphicsStatus.FABULOUS; }

    public boolean isPaused() { return pause; }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public net.minecraft.server.packs.resources.ReloadableResourceManager getResourceManager() { return resourceManager; }
    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }
    public com.mojang.blaze3d.platform.Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public DeltaTracker getTimer() { return timer; }
    public @Nullable Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public @Nullable MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public boolean isLocalServer() { return singleplayerServer != null; }

    /** A pause screen pauses a single-player game. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        // Pause is worked out here only when a screen is set, from the screen alone; Minecraft
        // works it out each frame and also counts overlays and a single-player world opened to
        // LAN.
        pause = screen != null && screen.isPauseScreen() && hasSingleplayerServer();
    }

    /** Joins a level as the given player, on the given integrated server (or none, for a remote one). */
    public void joinLevel(ClientLevel level, LocalPlayer player, @Nullable MinecraftServer integrated) {
        this.level = level;
        this.player = player;
        this.singleplayerServer = integrated;
        this.gameMode = new MultiPlayerGameMode(player.connection);
        levelRenderer.setLevel(level);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        net.neoforged.neoforge.client.ClientCommandHandler.init();
    }

    /** The player goes to another level (of another dimension): the old one unloads. */
    public void setLevel(ClientLevel newLevel) {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        level.entityList().remove(player);
        player.setLevel(newLevel);
        level = newLevel;
        levelRenderer.setLevel(newLevel);
        newLevel.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(newLevel));
    }

    /** Leaves the level: logging out, the connection closes, then the level unloads. */
    public void disconnect() {
        if (level == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        level.disconnect();
        player.connection.disconnect();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        levelRenderer.setLevel(null);
        level = null;
        player = null;
        gameMode = null;
        singleplayerServer = null;
        cameraEntity = null;
    }

    /** Stitches the game's block atlas (its water sprites) and runs every registered reload listener. */
    public void reloadResourcePacks() {
        // Only the two water sprites are stitched, and the reload listeners run at once on the
        // calling thread, which blocks until they finish; Minecraft stitches every block sprite
        // and reloads in the background, returning a future.
        net.minecraft.client.renderer.texture.TextureAtlas blocks = new net.minecraft.client.renderer.texture.TextureAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        blocks.stitch(java.util.List.of(
                new net.minecraft.client.renderer.texture.SpriteContents(net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/water_still"), 16, 16),
                new net.minecraft.client.renderer.texture.SpriteContents(net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/water_flow"), 32, 32)));
        textureManager.register(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, blocks);
        modelManager.addAtlas(blocks);
        resourceManager.reload(Runnable::run, Runnable::run).join();
        java.util.List<String> namespaces = new java.util.ArrayList<>(java.util.List.of("minecraft"));
        net.neoforged.fml.ModList.get().forEach(c -> namespaces.add(c.getModId()));
        soundManager.reload(resourceManager, namespaces);
    }

    /** One tick, then one frame drawn at the given partial tick. */
    public void runTick(float partialTick) {
        // Exactly one tick runs before each frame, at whatever partial tick the host passes;
        // Minecraft's timer decides how many ticks, possibly none, come before each frame.
        tick();
        timer.setPartialTick(partialTick);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Pre(timer));
        if (level != null) gameRenderer.renderLevel(timer);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderFrameEvent.Post(timer));
    }

    /** One client tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null && !pause) { level.tick(); levelRenderer.tick(); }
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
