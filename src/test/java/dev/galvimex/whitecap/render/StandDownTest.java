/*
 * Checks that the wave sheet is drawn each frame, then reloads resources through a loader that
 * hides the mod's shaders, which leaves the sheet shader null. With no shader the mod stands down,
 * even in forced test mode. It then draws nothing, posts one chat message, and after 200 more
 * ticks has emptied the tile store. The finally block reloads the real packs so the shader is back
 * afterwards.
 */
package dev.galvimex.whitecap.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.Whitecap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.junit.jupiter.api.Test;

/** J10: the sheet drawn each frame, and what happens when its shader breaks. */
class StandDownTest {

    /** Resources without the mod's shaders, as a broken resource pack would leave them. */
    private static final ClassLoader NO_SHADERS = new ClassLoader(StandDownTest.class.getClassLoader()) {
        // Any resource whose name contains whitecap/shaders is hidden, and every other lookup goes
        // to the parent loader.
        @Override public URL getResource(String name) { return name.contains("whitecap/shaders") ? null : super.getResource(name); }
        @Override public Enumeration<URL> getResources(String name) throws IOException {
            return name.contains("whitecap/shaders") ? java.util.Collections.emptyEnumeration() : super.getResources(name);
        }
    };

    @Test
    void aBrokenShaderStandsDownTellsThePlayerOnceAndFreesTheTilesAfterTenSeconds() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            TestGame.tickUntil(server, () -> WhitecapRenderer.INSTANCE.drawnLastFrame() > 0);
            assertTrue(WhitecapRenderer.INSTANCE.drawnLastFrame() > 0, "tiles are built and drawn each frame");
            assertFalse(Whitecap.standingDown());

            ReloadableResourceManager broken = new ReloadableResourceManager(NO_SHADERS);
            // Posting the registration event hands the mod's reload listeners to the broken
            // manager, so the reload below runs them.
            TestGame.MOD_BUS.post(new RegisterClientReloadListenersEvent(broken));
            // Runnable::run for both executors runs the reload on this thread, and join waits for
            // it to finish.
            broken.reload(Runnable::run, Runnable::run).join();
            assertNull(WhitecapShaders.sheet());
            WhitecapRenderer.INSTANCE.forceTest(60_000L);
            assertTrue(Whitecap.standingDown(), "no shader: even test mode stands down");
            WhitecapRenderer.INSTANCE.forceTest(0);

            // Cleared so that only messages sent after the breakage are counted.
            TestGame.CHAT.clear();
            TestGame.tick(server, 2);
            assertEquals(0, WhitecapRenderer.INSTANCE.drawnLastFrame());
            List<String> told = List.copyOf(TestGame.CHAT);
            assertEquals(1, told.size(), told.toString());
            assertTrue(told.get(0).startsWith("[Whitecap] The wave sheet's shader failed to load"), told.get(0));
            // 200 ticks is ten seconds at the game's 20 ticks a second, and the chat must still
            // hold just the one message.
            TestGame.tick(server, 200);
            assertEquals(1, TestGame.CHAT.size(), "told once per breakage");
            assertTrue(WhitecapRenderer.INSTANCE.store().isEmpty(), "ten seconds stood down frees the tiles");
        } finally {
            Minecraft.getInstance().reloadResourcePacks();
            TestGame.quit(server);
        }
        assertTrue(WhitecapShaders.sheet() != null);
    }
}
