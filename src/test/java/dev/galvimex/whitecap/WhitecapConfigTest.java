/*
 * Exercises how WhitecapConfig loads config/whitecap.json: a version 1 file is migrated to version
 * 2 and written back, and a file that fails to parse is replaced by defaults and rewritten. Each
 * test writes a file, reloads, and checks both the live config and the file, then restores the
 * shared client config.
 */
package dev.galvimex.whitecap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J4: config/whitecap.json read, written and re-read. */
class WhitecapConfigTest {

    @AfterEach
    void restore() throws Exception {
        TestGame.config("whitecap.json", TestGame.CLIENT_CONFIG);
        WhitecapConfig.reload();
    }

    @Test
    void anOldFileIsMigratedAndRewrittenKeepingTheUsersValuesAndTheGettersClamp() throws Exception {
        // Version 1 values: the old 0.7 swellHeight becomes 0.9 and whitecaps becomes 0, while
        // surfStrength 5 and swellDirection -90 are kept, and sea() reads them as 2 and 270.
        Path file = TestGame.config("whitecap.json", "{\"configVersion\": 1, \"swellHeight\": 0.7, \"whitecaps\": 0.3, \"surfStrength\": 5, \"swellDirection\": -90}");
        WhitecapConfig.reload();
        WhitecapConfig cfg = WhitecapConfig.get();
        assertEquals(0.9f, cfg.swellHeight, "an old default is replaced");
        assertEquals(0f, cfg.whitecaps);
        assertEquals(2f, cfg.sea().surfStrength(), "a user's value is kept, and clamped where it is read");
        assertEquals(270f, cfg.sea().swellDirection());
        assertTrue(Files.readString(file).contains("\"configVersion\": 2"), "the migrated file is written back");
    }

    @Test
    void anUnreadableFileIsReplacedByTheDefaults() throws Exception {
        // Truncated JSON that cannot be parsed.
        Path file = TestGame.config("whitecap.json", "{ \"swellHeight\": ");
        WhitecapConfig.reload();
        assertEquals(0.9f, WhitecapConfig.get().swellHeight);
        assertTrue(Files.readString(file).contains("\"swellHeight\": 0.9"));
    }
}
