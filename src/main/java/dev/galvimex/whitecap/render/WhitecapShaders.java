package dev.galvimex.whitecap.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.whitecap.Whitecap;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Owns the {@code whitecap_sheet} shader, loaded on every resource reload.
 *
 * <p>The renderer asks {@link #sheet()} and draws nothing while it is null.
 */
public final class WhitecapShaders {

    private static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("whitecap", "whitecap_sheet");

    @Nullable private static ShaderInstance sheetShader;

    /**
     * Why the sheet is not in use, or {@code null} when it is.
     *
     * <p>Starts as "has not loaded" until the first reload has run.
     */
    @Nullable private static String problem = "has not loaded yet (the first resource reload has not finished)";

    /** How many times the sheet has gone from working to failing. */
    private static int breakages;

    /** Whether the most recent load failed. */
    private static boolean broken;

    private WhitecapShaders() {}

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RegisterClientReloadListenersEvent.class,
                event -> event.registerReloadListener(new Loader()));
    }

    /** The sheet program, or {@code null} when there is none. */
    @Nullable
    public static ShaderInstance sheet() {
        return sheetShader;
    }

    /** Why the sheet is not in use, or {@code null} when it has a program. */
    @Nullable
    public static String problem() {
        return problem;
    }

    /** Times the sheet has failed to load or link. */
    public static int breakages() {
        return breakages;
    }

    private static void load(ResourceManager resources) {
        // The GL program calls below need the render thread.
        RenderSystem.assertOnRenderThread();
        if (sheetShader != null) {
            ShaderInstance old = sheetShader;
            // Cleared before close so sheet() never returns a closed program, even if loading
            // below fails.
            sheetShader = null;
            old.close();
        }
        ShaderInstance shader;
        try {
            shader = new ShaderInstance(resources, SHEET, WhitecapVertexFormats.WAVE);
        } catch (Exception e) {
            fail("failed to load: " + e.getMessage(), e);
            return;
        }
        // A program that fails to link does not make the constructor throw, so check the link status here.
        if (GlStateManager.glGetProgrami(shader.getId(), GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            // The log is capped at 32768 characters and collapsed onto one line for the error
            // message.
            String log = GlStateManager.glGetProgramInfoLog(shader.getId(), 32768).trim().replaceAll("\\s+", " ");
            shader.close();
            fail("compiled but failed to link: " + log, null);
            return;
        }
        sheetShader = shader;
        // Success clears the problem and re-arms the breakage counter for the next failure.
        problem = null;
        broken = false;
    }

    private static void fail(String what, @Nullable Exception cause) {
        // Count the transition into broken, not every failure.
        if (!broken) {
            broken = true;
            breakages++;
        }
        problem = what;
        // The cause is null for link failures; only the joined log describes them.
        Whitecap.LOGGER.error("[Whitecap] sheet shader {} — Whitecap is switched off until a resource reload loads it", what, cause);
    }

    /** Reload listener that loads the sheet shader. */
    private static final class Loader implements ResourceManagerReloadListener {

        @Override
        public void onResourceManagerReload(ResourceManager resources) {
            load(resources);
        }

        @Override
        public String getName() {
            return "Whitecap shader loader";
        }
    }
}
