/*
 * Checks Whitecap's hooks into the Wakes mod. The first test paddles a boat over the swell and
 * follows, tick by tick, the trail brick Wakes marks under it, and frame by frame, where the
 * newest splash plane is drawn against the sheet; it then renders one brick's decal through
 * Heights to see its vertices follow the moving sheet. The second test checks the cases the hooks
 * leave to Wakes, and the third reads the mixin config and checks WakesMixinPlugin and
 * ReforgedShape against the Wakes jar and a folder that is not it.
 */
package dev.galvimex.whitecap.compat.wakes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leclowndu93150.wakes.WakesMod;
import com.leclowndu93150.wakes.mixin.WakeSpawnerMixin;
import com.leclowndu93150.wakes.render.WakeRenderer;
import com.leclowndu93150.wakes.render.WakeTexture;
import com.leclowndu93150.wakes.simulation.Brick;
import com.leclowndu93150.wakes.simulation.WakeHandler;
import com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.render.WaveSurface;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** J20: Wakes' trails on the moving sheet, laid by boats up on the swell, and its splashes drawn raised with it. */
class WakesTest {
    /**
     * 62 + 128/144, about 62.889: the still-water plane the trail must lie on.
     */
    private static final float STILL = 62 + 128F / 144F;

    @Test
    void aBoatPaddledOverTheSwellLaysItsTrailAtTheSheetsPlaneAndTheDecalAndItsSplashesRideTheMovingSheet() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            LocalPlayer player = TestGame.play(server, -20, 0, false);
            Boat boat = EntityType.BOAT.create(player.level());
            // Centred on block -20, 0 with yaw 90 and added to the client level only; the player
            // then rides it, so this client drives it.
            boat.moveTo(-20.5, 62.5, 0.5, 90, 0);
            ((ClientLevel) player.level()).addEntity(boat);
            player.startRiding(boat);
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            // NaN means no sheet surface yet, so wait until there is one under the boat.
            TestGame.tickUntil(server, () -> !Float.isNaN(WaveSurface.surfaceY(player.level(), 0.5F, boat.getX(), boat.getZ())));
            // In each frame, where Wakes' frame puts the newest splash plane (its woven translateMatrix): the trail height
            // it was thrown up at, the height it is drawn at, and the sheet under it.
            List<float[]> splashes = new ArrayList<>();
            // Each AFTER_ENTITIES frame records three heights for the newest splash: its own y,
            // where translateMatrix draws it (the pose's y translation m31 plus the camera's y),
            // and the sheet's surface there.
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
                List<SplashPlaneParticle> planes = WakesMod.splashes();
                if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || planes.isEmpty()) return;
                SplashPlaneParticle newest = planes.get(planes.size() - 1);
                PoseStack matrices = new PoseStack();
                newest.translateMatrix(e, matrices);
                Vec3 at = newest.getPos();
                splashes.add(new float[] {(float) at.y, (float) (matrices.last().pose().m31() + e.getCamera().getPosition().y),
                        WaveSurface.surfaceY(player.level(), e.getPartialTick().getGameTimeDeltaPartialTick(false), at.x, at.z)});
            });
            // A fresh Input with forward held paddles the boat every tick.
            player.input = new Input();
            player.input.up = true;
            int laid = 0, upOnTheSwell = 0;
            for (int t = 0; t < 40; t++) {
                TestGame.tick(server, 1);
                Brick fresh = null; // the brick Wakes marked under the boat this tick
                for (Brick b : WakesMod.wakes().bricks()) {
                    // The boat's cell within brick b; a brick is b.dim cells on a side, and a
                    // trail of exactly 1 marks the cell set this tick.
                    int i = Mth.floor(boat.getX() - b.pos.x), j = Mth.floor(boat.getZ() - b.pos.z);
                    if (i >= 0 && j >= 0 && i < b.dim && j < b.dim && b.trail(i, j) == 1F) fresh = b;
                }
                if (fresh == null) continue;
                laid++;
                // The brick's y must be the still plane even while the boat rides above it.
                assertEquals(STILL, fresh.pos.y, 1e-4, "the trail lies on the sheet's still water");
                // Wakes' own test finds no surface under a bottom above the water's top.
                if (boat.getBoundingBox().minY > STILL) upOnTheSwell++;
            }
            // Forty ticks give 39 fresh trails, one tick laying none.
            assertEquals(39, laid, "laid every tick it moved");
            assertTrue(upOnTheSwell > 0, "some of them up on the swell, where Wakes alone lays none");
            // Frames where the sheet stood more than 0.05 above the splash's trail height show the
            // raise; each of them must be drawn within 0.05 of the sheet.
            List<float[]> sheetUp = splashes.stream().filter(s -> s[2] > s[0] + 0.05F).toList();
            assertFalse(sheetUp.isEmpty(), "splashes thrown up where the sheet then rose");
            for (float[] s : sheetUp) assertEquals(s[2], s[1], 0.05F, "drawn on the sheet, above the trail's " + s[0]);

            Brick brick = WakesMod.wakes().bricks().iterator().next();
            // The texture is sized to the handler's brick dimension.
            WakeTexture texture = new WakeTexture(WakeHandler.BRICK_DIM);
            Heights before = new Heights();
            WakeRenderer.render(before, camera, brick, texture);
            // Every cell of a dim by dim brick sends four vertices through Heights.
            assertEquals(brick.dim * brick.dim * 4, before.y.size(), "the brick is drawn on the sheet, a grid of knots");
            TestGame.tick(server, 10);
            Heights after = new Heights();
            WakeRenderer.render(after, camera, brick, texture);
            // Ten ticks later the same brick's vertex heights have changed.
            assertFalse(before.y.equals(after.y), "the decal's knots move with the sheet");
            assertTrue(before.y.stream().distinct().count() > 1, "and follow its shape, not a plane");

            // Standing down, the next frame's newest splash must be drawn at its own y.
            WhitecapConfig.get().enabled = false;
            TestGame.tick(server, 1);
            float[] last = splashes.get(splashes.size() - 1);
            assertEquals(last[0], last[1], 1e-3F, "standing down, Wakes draws its splash where it threw it up");
        } finally {
            WhitecapConfig.get().enabled = true;
            TestGame.quit(server);
        }
    }

    @Test
    void theHooksLeaveWakesItsOwnWhereWhitecapHasNoSea() throws Exception {
        TestGame.config("whitecap-server.json", null);
        MinecraftServer server = TestGame.server();
        try {
            LocalPlayer player = TestGame.play(server, -20, 0, false);
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            TestGame.tickUntil(server, () -> !Float.isNaN(WaveSurface.surfaceY(player.level(), 0.5F, -20.5, 0.5)));
            // The player on foot gets NaN: no plane is supplied.
            assertTrue(Float.isNaN(WakeSpawning.planeUnder(player)), "only boats get the sheet's plane");
            Boat drifting = EntityType.BOAT.create(player.level());
            drifting.moveTo(-20.5, 62.5, 0.5, 0, 0);
            assertTrue(Float.isNaN(WakeSpawning.planeUnder(drifting)), "a boat this client does not drive keeps Wakes' level");
            // A brick at x 28 lies over land, so draw returns false and Wakes draws it itself.
            assertFalse(WakeDecals.draw(new Heights(), camera, new Vec3(28, 66.5, 0), 4), "a brick over land is Wakes' to draw");
            WhitecapConfig.get().enabled = false;
            assertFalse(WakeDecals.draw(new Heights(), camera, new Vec3(-24, STILL, 0), 4), "standing down, every brick is Wakes'");
        } finally {
            WhitecapConfig.get().enabled = true;
            TestGame.quit(server);
        }
    }

    @Test
    void thePluginAppliesTheConfigsHooksToWakesReforgedAndNoneToAnotherJar() throws Exception {
        JsonObject config;
        // Read from the classpath: package prefixes every hook name, and plugin must name
        // WakesMixinPlugin.
        try (var in = new InputStreamReader(WakesTest.class.getResourceAsStream("/whitecap.wakes.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        assertEquals(WakesMixinPlugin.class.getName(), config.get("plugin").getAsString());
        // An empty temporary folder registered as wakes: none of the client hooks may apply to it.
        Path other = Files.createTempDirectory("not-reforged");
        LoadingModList.get().add("wakes", "1.0.0", other);
        WakesMixinPlugin plugin = new WakesMixinPlugin();
        plugin.onLoad(pkg);
        for (JsonElement name : config.getAsJsonArray("client")) assertFalse(plugin.shouldApplyMixin("", pkg + "." + name.getAsString()));

        // The real Wakes jar, found from WakeRenderer's code source, under which every client hook
        // applies.
        LoadingModList.get().add("wakes", "1.0.0", Path.of(WakeRenderer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        plugin = new WakesMixinPlugin();
        plugin.onLoad(pkg);
        for (JsonElement name : config.getAsJsonArray("client")) {
            assertTrue(plugin.shouldApplyMixin("", pkg + "." + name.getAsString()), name.getAsString());
        }
        // Neither of these two extra hooks applies by default.
        assertFalse(plugin.shouldApplyMixin("", pkg + ".Reforged14Mixin") || plugin.shouldApplyMixin("", pkg + ".ReforgedProbeMixin"),
                "one decal hook, and the probe only when asked for");

        // ReforgedShape works on raw class bytes; with WakeTexture's bytes in the brick's place,
        // hookFor returns null.
        byte[] renderer = bytes(WakeRenderer.class);
        assertNull(ReforgedShape.hookFor(renderer, bytes(WakeTexture.class)), "a brick without pos and dim arms no decal hook");
        // With null in place of a second class, spawnerFits returns false.
        assertFalse(ReforgedShape.spawnerFits(bytes(WakeSpawnerMixin.class), null));
        assertFalse(ReforgedShape.splashFits(bytes(com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle.class), resource("/dev/galvimex/whitecap/compat/wakes/mixin/ReforgedCloudMixin.class")),
                "a cloud with its own renderRotatedQuad does not take the cloud hook");
    }

    private static byte[] bytes(Class<?> type) throws java.io.IOException {
        // Turns a class name into its resource path, e.g. a.b.C into /a/b/C.class.
        return resource("/" + type.getName().replace('.', '/') + ".class");
    }

    /** A class file's bytes: a mixin class is woven into its target, never loaded. */
    private static byte[] resource(String path) throws java.io.IOException {
        // Reads the whole class file; try-with-resources closes the stream.
        try (var in = WakesTest.class.getResourceAsStream(path)) { return in.readAllBytes(); }
    }

    /** The pose handed to the decal; it notes each vertex's height, since nothing is drawn here. */
    private static final class Heights extends Matrix4f {
        /**
         * Each vertex's y, in the order the renderer transforms them, compared as a whole list
         * between two renders.
         */
        final List<Float> y = new ArrayList<>();

        @Override
        public Vector3f transformPosition(float x, float y, float z, Vector3f dest) {
            // this.y is the list; the bare y is the vertex coordinate that shadows it.
            this.y.add(y);
            // The transform still runs, so the renderer gets a real position back.
            return super.transformPosition(x, y, z, dest);
        }
    }
}
