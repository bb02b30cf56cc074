/*
 * Checks that Simple Clouds' clouds, rather than vanilla weather, give the rain and thunder that
 * drive Whitecap's sea. The first test parks a thunderstorm over the player, then compares the
 * client's sky and sea parameters and the server's wave field against the calm swell. The second
 * places clouds one at a time in a bare client level and reads Sky.local, which fills out with
 * rain then thunder and returns false once Simple Clouds hands the sky back to vanilla. Clouds are
 * removed and vanilla weather switched back off in finally, so later tests do not see them.
 */
package dev.galvimex.whitecap.compat.simpleclouds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.SkyState;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.Sky;
import dev.nonamecrackers2.simpleclouds.api.SimpleCloudsAPI;
import dev.nonamecrackers2.simpleclouds.api.common.cloud.ScAPICloudType;
import dev.nonamecrackers2.simpleclouds.api.common.cloud.weather.WeatherType;
import dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** J18: the rain and thunder of Simple Clouds' clouds overhead drive the sea. */
class SimpleCloudsTest {
    private static final ScAPICloudType STORM = new ScAPICloudType("simpleclouds:thunderstorm", WeatherType.THUNDERSTORM);
    private static final ScAPICloudType RAIN = new ScAPICloudType("simpleclouds:rain", WeatherType.RAIN);

    @Test
    void theSeaFollowsAThunderstormOverThePlayer() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        ScAPICloudManager clouds = SimpleCloudsAPI.getApi().getCloudManager(server.overworld());
        // Added before the player joins, so the storm is already overhead on the first client
        // tick.
        ScAPICloudManager.Cloud storm = clouds.addCloud(STORM, -20, 0, 200, 140);
        try {
            TestGame.play(server, -20, 0, false);
            // 120 ticks for the client's sky to reach full rain and thunder.
            TestGame.tick(server, 120);
            ClientLevel level = Minecraft.getInstance().level;
            assertEquals(1F, SkyState.rain(level, 1F));
            assertEquals(1F, SkyState.thunder(level, 1F));
            float calm = WaveServer.INSTANCE.sea().swellHeight();
            // With rain and thunder both at 1, the client's swell is twice the server's calm
            // value.
            assertEquals(calm * 2F, SeaState.params(level, 1F).swellHeight(), 1e-4F, "a storm doubles the swell");
            // The server's field at the same column must agree within 0.05, looser than the
            // client's 1e-4.
            assertEquals(calm * 2F, WaveServer.INSTANCE.field(server.overworld()).params(-20, 0).swellHeight(), 0.05F,
                    "and the host's server follows its sky");
        } finally {
            clouds.removeCloud(storm);
            TestGame.quit(server);
        }
    }

    @Test
    void rainComesFromTheCloudsAtTheSeasHeightAndThunderOnlyWhereAStormCloudRains() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, (x, y, z) -> null);
        ScAPICloudManager clouds = SimpleCloudsAPI.getApi().getCloudManager(level);
        float[] out = new float[2];
        List<ScAPICloudManager.Cloud> placed = new ArrayList<>();
        try {
            ScAPICloudManager.Cloud rain = clouds.addCloud(RAIN, 0, 0, 100, 140);
            // Sky.local returns true while Simple Clouds controls the weather, writing rain to
            // out[0] and thunder to out[1].
            assertTrue(Sky.local(level, 50, 0, out));
            // The rain must be the cloud manager's own level read at sea height, and a rain cloud
            // gives no thunder.
            assertArrayEquals(new float[] {clouds.getRainLevel(50, level.getSeaLevel(), 0), 0F}, out, "Simple Clouds' rain at the sea, no thunder from a rain cloud");
            assertTrue(out[0] > 0F);
            clouds.removeCloud(rain);

            // Storms are kept in placed for removal in finally; the rain cloud has already been
            // removed above.
            placed.add(clouds.addCloud(STORM, 80, 0, 40, 140));
            assertTrue(Sky.local(level, 80, 0, out));
            assertEquals(1F, out[1], "thunder under the thunderstorm that rains there");
            // x 200 is clear of the storm placed at 80.
            assertTrue(Sky.local(level, 200, 0, out));
            assertArrayEquals(new float[] {0F, 0F}, out, "clear sky beside it");

            // A storm set below the sea rains nothing at sea height, and thunder stays 0 because
            // it is only read where rain falls.
            placed.add(clouds.addCloud(STORM, -80, 0, 40, level.getSeaLevel() - 10));
            assertTrue(Sky.local(level, -80, 0, out));
            assertArrayEquals(new float[] {0F, 0F}, out, "a cloud below the sea rains nothing on it, so no thunder is asked");

            // Once Simple Clouds uses vanilla weather, Sky.local returns false and fills nothing.
            clouds.setUseVanillaWeather(true);
            assertFalse(Sky.local(level, 80, 0, out), "Simple Clouds leaves the sky to vanilla");
        } finally {
            // Restored even on failure, as are the storms.
            clouds.setUseVanillaWeather(false);
            placed.forEach(clouds::removeCloud);
        }
    }
}
