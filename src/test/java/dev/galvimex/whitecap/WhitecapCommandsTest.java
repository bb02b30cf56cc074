/*
 * Tests drive the /whitecap client command through TestGame against one shared client. Each test
 * starts a server, joins the flying player at (4, 0), ticks, types commands, and checks both the
 * chat reply and the renderer, config or sea state behind it. Each test quits in a finally block.
 * The client and its config last for the whole test JVM, so the last test puts the client config
 * and test mode back for the tests that follow.
 */
package dev.galvimex.whitecap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** J3, J5–J8: the /whitecap client command against a running client, and a server's sea on the client. */
class WhitecapCommandsTest {

    /**
     * Joins the reply into one string so a single contains or regex can check it; the (?s) flag in
     * the drawing check lets the pattern span these newlines.
     */
    private static String all(List<String> lines) { return String.join("\n", lines); }

    @Test
    void statusReportsTheLoadedShaderAndTheTilesDrawnOverTheOcean() throws Exception {
        // A null text deletes any server config an earlier test wrote, such as the 2.5 swell, so
        // the host's sliders are the sea source.
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            // Tiles are built off the game thread in real time, so this waits on a condition
            // instead of a fixed number of ticks.
            TestGame.tickUntil(server, () -> WhitecapRenderer.INSTANCE.drawnLastFrame() > 0);
            String status = all(TestGame.command("whitecap status"));
            assertTrue(status.contains("gates: shader=loaded"), status);
            assertTrue(status.matches("(?s).*drawing [1-9]\\d* tiles; nothing is blocking the draw\\..*"), status);
            assertTrue(status.contains("sea source: your sliders"), status);
        } finally {
            TestGame.quit(server);
        }
        // After quit, the same command only reports that no world is joined.
        assertEquals(List.of("[Whitecap] not in a world."), TestGame.command("whitecap status"));
    }

    @Test
    void aRemoteServersSeaReplacesTheSlidersUntilDisconnect() throws Exception {
        TestGame.config("whitecap-server.json", "{\"swellHeight\": 2.5}");
        // A dedicated server, joined remotely below, makes the client take its sea from the server
        // instead of from the local sliders.
        MinecraftServer server = TestGame.server(true);
        try {
            TestGame.play(server, 4, 0, true);
            TestGame.tick(server, 2);
            assertTrue(SeaState.serverSea());
            assertEquals(2.5f, SeaState.synced().sea().swellHeight());
            assertTrue(all(TestGame.command("whitecap status")).contains("SERVER-SYNCED"));
        } finally {
            TestGame.quit(server);
        }
        assertNull(SeaState.synced(), "a disconnect forgets the server's sea");
    }

    @Test
    void debugTogglesTestBypassesTheConfigAndReloadRereadsTheFile() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            TestGame.play(server, 4, 0, false);
            TestGame.tick(server, 2);
            // Debug modes map to numbers: flat is 1 and d is 2, and typing the current mode again
            // turns debug off, which is 0.
            TestGame.command("whitecap debug flat");
            assertEquals(1, WhitecapConfig.get().debugMode);
            TestGame.command("whitecap debug d");
            assertEquals(2, WhitecapConfig.get().debugMode, "another mode replaces the current one");
            assertEquals(List.of("[Whitecap] debug off."), TestGame.command("whitecap debug d"));
            assertEquals(0, WhitecapConfig.get().debugMode);

            // The file is written behind the config's back, so only reload can make 1.7 visible.
            Files.writeString(TestGame.GAME_DIR.resolve("config/whitecap.json"), "{\"configVersion\": 2, \"enabled\": false, \"swellHeight\": 1.7}");
            assertTrue(all(TestGame.command("whitecap reload")).contains("config re-read from disk"));
            assertEquals(1.7f, WhitecapConfig.get().swellHeight);
            TestGame.tick(server, 2);
            assertEquals(1.7f, dev.galvimex.whitecap.server.WaveServer.INSTANCE.sea().swellHeight(), "the host's sliders are its server's sea");
            assertTrue(Whitecap.standingDown(), "disabled: the sheet stands down");
            TestGame.command("whitecap test");
            assertTrue(WhitecapRenderer.INSTANCE.testing());
            assertFalse(Whitecap.standingDown(), "test mode bypasses the config toggle");

            TestGame.tick(server, 20);
            assertTrue(all(TestGame.command("whitecap rebuild")).contains("rescanning every tile"));
            assertTrue(WhitecapRenderer.INSTANCE.store().pendingCount() > 0, "every tile is queued again");
        } finally {
            // Undoes test mode and reloads the default client config, because this state outlives
            // the test in the shared JVM.
            WhitecapRenderer.INSTANCE.forceTest(0);
            TestGame.config("whitecap.json", TestGame.CLIENT_CONFIG);
            WhitecapConfig.reload();
            TestGame.quit(server);
        }
    }
}
