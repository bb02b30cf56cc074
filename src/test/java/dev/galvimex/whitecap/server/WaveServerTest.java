/*
 * Checks what the server sends a joining player from config/whitecap-server.json. It covers the
 * file's values and their clamping, and the payload flags for exemptWaveBoats, oceanOnly and
 * server boats. It also covers sending nothing to a player without the channel or while disabled,
 * and falling back to defaults when the file is missing or not JSON. joinWith starts a fresh
 * server for each file, so every case reads the file anew.
 */
package dev.galvimex.whitecap.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.net.SeaPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** J2: the server's sea, read from config/whitecap-server.json and sent to each joining player. */
class WaveServerTest {

    private static final String FILE = "whitecap-server.json";

    /** The sea a player with the mod is sent on joining a server started with the given file. */
    private static SeaPayload joinWith(String json) throws Exception {
        TestGame.config(FILE, json);
        MinecraftServer server = TestGame.server();
        try {
            // The last argument says whether the player has the mod's channel, and the list
            // gathers the payloads that player is sent.
            List<CustomPacketPayload> got = TestGame.join(server, "P", true);
            // A tick after joining must add nothing to the list.
            server.tickServer();
            assertEquals(1, got.size(), "one sea on joining, none on a steady tick");
            return (SeaPayload) got.get(0);
        } finally {
            server.stop();
        }
    }

    @Test
    void aJoiningPlayerGetsTheFilesSeaAndAChangedFileChangesIt() throws Exception {
        SeaPayload first = joinWith("{\"swellHeight\": 2.5, \"surfStrength\": 0.5, \"exemptWaveBoats\": false}");
        assertEquals(2.5f, first.sea().swellHeight());
        assertEquals(0.5f, first.sea().surfStrength());
        // exemptWaveBoats false leaves EXEMPT unset, while the second file omits the key and gets
        // EXEMPT set.
        assertFalse(first.has(SeaPayload.EXEMPT));
        assertTrue(first.has(SeaPayload.SERVER_BOATS));
        assertFalse(first.has(SeaPayload.INLAND));

        SeaPayload second = joinWith("{\"swellHeight\": 9, \"oceanOnly\": false}");
        // A swell of 9 arrives as 3.0.
        assertEquals(3.0f, second.sea().swellHeight(), "out-of-range values are clamped before they are sent");
        assertTrue(second.has(SeaPayload.EXEMPT));
        // oceanOnly false sets INLAND.
        assertTrue(second.has(SeaPayload.INLAND));
    }

    @Test
    void aPlayerWithoutTheChannelAndADisabledServerSendNothing() throws Exception {
        TestGame.config(FILE, null);
        MinecraftServer server = TestGame.server();
        List<CustomPacketPayload> vanilla = TestGame.join(server, "V", false);
        server.tickServer();
        server.stop();
        assertTrue(vanilla.isEmpty());
        // A null body leaves no file in place, and starting the server writes one with the
        // defaults.
        assertTrue(Files.readString(TestGame.GAME_DIR.resolve("config").resolve(FILE)).contains("\"swellHeight\""),
                "a missing file is written with the defaults");

        TestGame.config(FILE, "{\"enabled\": false}");
        server = TestGame.server();
        List<CustomPacketPayload> got = TestGame.join(server, "P", true);
        server.tickServer();
        // With enabled false the overworld keeps no field, and the joining player is sent nothing.
        assertNull(WaveServer.INSTANCE.field(server.overworld()), "no sea is kept while disabled");
        server.stop();
        assertTrue(got.isEmpty());
    }

    @Test
    void anUnreadableFileGivesTheDefaultsAndIsLeftInPlace() throws Exception {
        Path file = TestGame.config(FILE, "{ not json");
        // joinWith writes the same broken text again, so the server falls back to a swell of 0.9
        // and leaves the file as it was.
        SeaPayload sea = joinWith("{ not json");
        assertEquals(0.9f, sea.sea().swellHeight());
        assertEquals("{ not json", Files.readString(file));
    }
}
