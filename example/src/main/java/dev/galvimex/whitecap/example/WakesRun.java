package dev.galvimex.whitecap.example;

import com.leclowndu93150.wakes.WakesMod;
import com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle;
import com.leclowndu93150.wakes.simulation.Brick;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;
import dev.galvimex.whitecap.compat.wakes.WakeSpawning;
import dev.galvimex.whitecap.render.WaveSurface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Wakes (J20), when it is listed as loaded. The loader handed Wakes' jar (here the stand-in's classes) to
 * WakesMixinPlugin, which picked the hooks of {@code whitecap.wakes.mixins.json} that fit it, and NeoForge started
 * Wakes (the stand-in): it lays the trails, draws them and throws up splashes. The player paddles a boat out over
 * the swell, and every few ticks this shows where Wakes laid the trail, how Whitecap drew its patches, and where
 * Wakes' frame drew the newest splash plane against the trail height it was thrown up at and the sheet under it.
 */
final class WakesRun {
    /** Ticks the boat is paddled for, and every how many ticks a line is printed. */
    private static final int TICKS = 60, EVERY = 10;

    /** The newest splash plane in the last frame: the height it was thrown up at, where it was drawn, the sheet under it. */
    private static float thrownAt = Float.NaN, drawnAt, sheetUnder;

    private WakesRun() {}

    static void run(MinecraftServer server, Minecraft mc) throws InterruptedException {
        if (!ModList.get().isLoaded("wakes")) {
            System.out.println("wakes is not loaded (add -Dwhitecap.example.mods=wakes)");
            return;
        }
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        Vec3 home = player.position();
        Boat boat = new Boat(EntityType.BOAT, level);
        // In the shallows at x -12.5, facing yaw 90, which is toward -x, so paddling forward heads
        // out over the deep sea and its swell.
        boat.moveTo(-12.5, 62.5, 0.5, 90, 0);
        level.addEntity(boat);
        player.startRiding(boat);
        // Waits until Wakes' still-water plane under the boat is known; before that planeUnder
        // gives NaN.
        Client.tickUntil(server, mc, () -> !Float.isNaN(WakeSpawning.planeUnder(boat)));
        // From here each frame writes its readings to the static fields, which the tick loop below
        // prints.
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, WakesRun::drawn);
        // A bare Input that nothing else updates, so forward stays held on every tick until the
        // keyboard input is put back.
        Input paddle = new Input();
        paddle.up = true;
        player.input = paddle;
        int laid = 0, upOnTheSwell = 0;
        for (int t = 1; t <= TICKS; t++) {
            Client.tick(server, mc);
            float laidAt = laidUnder(boat), still = WakeSpawning.planeUnder(boat);
            // A tick counts as up on the swell only when a trail was laid under the boat and its
            // bottom sits above the still-water plane.
            if (!Float.isNaN(laidAt)) { laid++; if (boat.getBoundingBox().minY > still) upOnTheSwell++; }
            if (t % EVERY != 0) continue;
            System.out.println(String.format(Locale.ROOT,
                    "wakes: tick %d: the boat at x %.1f, its bottom %.3f over the sheet's still water %.3f; trail laid %s; %d bricks",
                    t, boat.getX(), boat.getBoundingBox().minY, still, Float.isNaN(laidAt) ? "nowhere" : String.format(Locale.ROOT, "at %.3f", laidAt),
                    WakesMod.wakes().bricks().size()));
            System.out.println("wakes:   " + WakeDecals.status());
            // NaN until a frame has drawn a splash plane.
            if (!Float.isNaN(thrownAt)) {
                System.out.println(String.format(Locale.ROOT, "wakes:   the newest splash, thrown up at the trail's %.3f, is drawn at %.3f; the sheet under it at %.3f",
                        thrownAt, drawnAt, sheetUnder));
            }
        }
        System.out.println(String.format(Locale.ROOT, "wakes: over %d ticks paddling, the boat laid its trail on %d, on %d of them with its bottom up on the swell, above the still water",
                TICKS, laid, upOnTheSwell));
        // Back to keyboard input before dismounting, so the player does not keep moving forward.
        player.input = new KeyboardInput(mc.options);
        player.stopRiding();
        boat.discard();
        // Home position restored, keeping the current view angles.
        player.moveTo(home.x, home.y, home.z, player.getYRot(), player.getXRot());
    }

    /** In Wakes' stage of each frame: where Wakes' frame puts the newest splash plane, through its woven translateMatrix. */
    private static void drawn(RenderLevelStageEvent event) {
        List<SplashPlaneParticle> splashes = WakesMod.splashes();
        // Only the AFTER_ENTITIES stage is read; the list is taken as ordered oldest first, so its
        // last entry is the newest.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || splashes.isEmpty()) return;
        SplashPlaneParticle newest = splashes.get(splashes.size() - 1);
        PoseStack matrices = new PoseStack();
        newest.translateMatrix(event, matrices);
        Vec3 at = newest.getPos();
        thrownAt = (float) at.y;
        // translateMatrix leaves a camera-relative translation; m31 is its y, so adding the
        // camera's y gives the world height the plane was drawn at.
        drawnAt = (float) (matrices.last().pose().m31() + event.getCamera().getPosition().y);
        sheetUnder = WaveSurface.surfaceY(Minecraft.getInstance().level, event.getPartialTick().getGameTimeDeltaPartialTick(false), at.x, at.z);
    }

    /** The height of the trail Wakes laid under the boat this tick (its newest mark), or NaN when it laid none there. */
    private static float laidUnder(Boat boat) {
        for (Brick brick : WakesMod.wakes().bricks()) {
            // Mth.floor, not a cast, so an offset just below a brick's edge gives -1 and is
            // rejected instead of truncating to cell 0.
            int i = Mth.floor(boat.getX() - brick.pos.x), j = Mth.floor(boat.getZ() - brick.pos.z);
            // A cell value of 1.0 is the newest mark; the first brick with one under the boat
            // gives the height.
            if (i >= 0 && j >= 0 && i < brick.dim && j < brick.dim && brick.trail(i, j) == 1.0F) return (float) brick.pos.y;
        }
        return Float.NaN;
    }
}
