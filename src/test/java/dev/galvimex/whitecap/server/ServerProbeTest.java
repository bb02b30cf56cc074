/*
 * Drives ServerProbe's /wcdev on a dedicated test server without the game bus. The test registers
 * the command on the server's dispatcher and calls the probe's tick and logout hooks itself. One
 * test sets the sea, checks that the client receives it, and checks that out-of-range input is
 * refused. The other places and tracks boats, logs a parity grid to CSV files under the game
 * directory, and checks that logout takes the placed boats away.
 */
package dev.galvimex.whitecap.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.SeaState;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/**
 * J24: the dev server probe's /wcdev, typed by a player of a dedicated server through the server's own dispatcher. The
 * probe hears the server's events as the game bus would hand them on (-Dwhitecap.serverprobe=true registers it there).
 */
class ServerProbeTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets a fresh
     * probe.
     */
    private final ServerProbe probe = new ServerProbe();

    private MinecraftServer start() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server(true);
        // The event is built around the running server's dispatcher, so /wcdev is typed into that
        // very server.
        probe.onRegisterCommands(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        TestGame.play(server, -20, 0, true);
        return server;
    }

    /**
     * One step: the server ticks, the probe sees the post-tick event the bus would send, and then
     * the client runs a tick.
     */
    private void tick(MinecraftServer server, int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            probe.onServerTick(new ServerTickEvent.Post(server));
            Minecraft.getInstance().runTick(0.5F);
        }
    }

    private static String say(String line) { return String.join("\n", TestGame.command(line)); }

    @Test
    void wcdevSetsTheSeaTheServerSendsItsPlayersAndReportsIt() throws Exception {
        MinecraftServer server = start();
        try {
            tick(server, 1);
            // As the reply and the checks below read them, the arguments are swellHeight,
            // surfStrength, a third value, and thunderSwell.
            assertTrue(say("wcdev sea 1.5 1.2 1.6 2.5").startsWith("[wcdev] sea SeaSettings[swellHeight=1.5, surfStrength=1.2"));
            // Two ticks let the new sea travel to the client before SeaState is read.
            tick(server, 2);
            assertEquals(1.5f, SeaState.synced().sea().swellHeight(), "the player's sea is the server's new one");
            assertEquals(2.5f, SeaState.synced().sea().thunderSwell());
            assertEquals("[wcdev] exempt wave boats false", say("wcdev exempt false"));
            String status = say("wcdev status");
            assertTrue(status.matches("\\[wcdev] sea SeaSettings\\[swellHeight=1\\.5.*exempt false.*overworld field: \\d+ tiles.*"), status);
            // A swell of 5 is above the argument's maximum of 3.0, so the parser refuses it and
            // the sea stays at 1.5.
            assertTrue(say("wcdev sea 5 1").startsWith("Float must not be more than 3.0, found 5.0"), "a swell out of range is refused");
            assertEquals(1.5f, WaveServer.INSTANCE.sea().swellHeight());
        } finally {
            TestGame.quit(server);
        }
    }

    @Test
    void boatsTrackedAndAParityGridLogTheirTicksAndTheLastLogoutTakesTheBoatsAway() throws Exception {
        MinecraftServer server = start();
        try {
            assertEquals("[wcdev] 3 boats placed around Dev", say("wcdev boats 3"));
            assertEquals("[wcdev] tracking run1", say("wcdev track run1"));
            assertEquals("[wcdev] parity grid logging for 4 ticks", say("wcdev parity -30 0 1 2 4 grid1"));
            tick(server, 5);
            assertTrue(say("wcdev stop").startsWith("[wcdev] run1: 5 ticks;"));
            Path physics = TestGame.GAME_DIR.resolve("physics");
            // One header row plus one row for each of the 5 ticks.
            assertEquals(1 + 5, Files.readAllLines(physics.resolve("server_run1.csv")).size(), "a row a tick for the player");
            // A boat is logged once the server's sea is solved under it.
            assertTrue(Files.readAllLines(physics.resolve("server_run1_boats.csv")).size() > 1, "and the boats");
            // As the reply and this count read them, the parity arguments ask for a 2 by 2 grid
            // over 4 ticks: one header plus 16 rows.
            assertEquals(1 + 4 * 2 * 2, Files.readAllLines(physics.resolve("server_grid1.csv")).size(), "the 2x2 grid for 4 ticks");

            ServerPlayer player = server.getPlayerList().getPlayers().get(0);
            // The logout hook is called directly, and afterwards no live overworld entity may
            // carry the wcdev tag.
            probe.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
            List<Entity> left = new java.util.ArrayList<>();
            server.overworld().getAllEntities().forEach(e -> { if (e.getTags().contains("wcdev") && !e.isRemoved()) left.add(e); });
            assertEquals(List.of(), left);
        } finally {
            TestGame.quit(server);
        }
    }
}
