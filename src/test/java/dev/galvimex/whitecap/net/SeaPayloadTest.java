/*
 * Round-trips SeaPayload through the registered network codec and checks two things: out-of-range
 * sea settings come back clamped or wrapped, and the flag bits come back unchanged.
 */
package dev.galvimex.whitecap.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.wave.SeaSettings;

import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The whitecap:sea payload as it crosses the wire, and the clamping every sea goes through. */
class SeaPayloadTest {

    @Test
    void aSeaCrossesTheWireWholeAndOutOfRangeValuesArriveClamped() throws Exception {
        TestGame.config("whitecap-server.json", null); // loads the mod, which registers the channel
        SeaPayload sent = new SeaPayload(SeaSettings.DEFAULTS, SeaPayload.EXEMPT | SeaPayload.SHIPS);
        assertEquals(sent, NetworkRegistry.roundTrip(sent));

        SeaSettings wild = new SeaSettings(Float.NaN, 5f, 9, 0f, 7f, 1f, -90f, 2f, -1f, 3f, 0.5f, 40f, 0.2f, Float.POSITIVE_INFINITY);
        SeaPayload got = (SeaPayload) NetworkRegistry.roundTrip(new SeaPayload(wild, 15));
        // Each out-of-range field lands at a bound: NaN becomes 0, 9 becomes 4, infinity becomes
        // 1, and -90 degrees wraps to 270.
        assertEquals(new SeaSettings(0f, 2f, 4, 1f, 3f, 5f, 270f, 1f, 0f, 1f, 0.5f, 18f, 0.2f, 1f), got.sea());
        assertEquals(15, got.flags());
        // Flags 15 sets the four low bits, and INLAND is expected to be among them.
        assertTrue(got.has(SeaPayload.INLAND));
        assertEquals(0f, SeaSettings.wrapDegrees(Float.NaN));
        assertEquals(10f, SeaSettings.wrapDegrees(370f));
    }
}
