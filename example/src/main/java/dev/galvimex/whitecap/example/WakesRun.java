package dev.galvimex.whitecap.example;

import com.leclowndu93150.wakes.mixin.WakeSpawnerMixin;
import com.leclowndu93150.wakes.particle.custom.SplashCloudParticle;
import com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle;
import com.leclowndu93150.wakes.render.WakeRenderer;
import com.leclowndu93150.wakes.render.WakeTexture;
import com.leclowndu93150.wakes.simulation.Brick;
import com.leclowndu93150.wakes.simulation.WakeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;
import dev.galvimex.whitecap.compat.wakes.WakeSpawning;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Wakes (J20), when it is listed as loaded. The loader handed Wakes' jar (here the stand-in's classes) to
 * WakesMixinPlugin, which picked the hooks of {@code whitecap.wakes.mixins.json} that fit it. Then the player
 * paddles a boat out over the swell while Wakes (the stand-in) lays its trail, draws it and throws up splashes.
 */
final class WakesRun {
    /** Ticks the boat is paddled for, and every how many ticks a line is printed and a splash thrown up. */
    private static final int TICKS = 60, EVERY = 10;

    private static final WakeHandler WAKES = new WakeHandler();
    private static final List<SplashPlaneParticle> PLANES = new ArrayList<>();
    private static final List<SplashCloudParticle> CLOUDS = new ArrayList<>();
    private static WakeTexture texture;
    /** Wakes draws in the level stages only while this part runs. */
    private static boolean drawing;
    /** What the last frame drew: bricks on the sheet and their lowest and highest knot, bricks left to Wakes and their height. */
    private static int onSheet, toWakes;
    private static float knotLow, knotHigh, flatAt;
    /** The last frame's splash plane and cloud heights. */
    private static float planeAt, cloudAt;

    private WakesRun() {}

    static void run(MinecraftServer server, Minecraft mc) throws InterruptedException {
        if (!ModList.get().isLoaded("wakes")) {
            System.out.println("wakes is not loaded (add -Dwhitecap.example.mods=wakes)");
            return;
        }
        ride(server, mc);
    }

    /** The player paddles a boat west from the beach over the swell; every few ticks, what Wakes did. */
    private static void ride(MinecraftServer server, Minecraft mc) throws InterruptedException {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        Vec3 home = player.position();
        Boat boat = new Boat(EntityType.BOAT, level);
        boat.moveTo(-12.5, 62.5, 0.5, 90, 0);
        level.addEntity(boat);
        player.startRiding(boat);
        Input paddle = new Input();
        paddle.up = true;
        WakeSpawnerMixin spawner = new WakeSpawnerMixin(boat, WAKES);
        texture = new WakeTexture(WakeHandler.BRICK_DIM);
        NeoForge.EVENT_BUS.addListener(WakesRun::onStage);
        drawing = true;
        Client.tickUntil(server, mc, () -> !Float.isNaN(WakeSpawning.planeUnder(boat)));
        player.input = paddle;
        int laid = 0, upOnTheSwell = 0;
        for (int t = 1; t <= TICKS; t++) {
            Client.tick(server, mc);
            // Wakes' spawner, merged into Entity, runs after the entity's tick; then its trails and splashes tick.
            spawner.tick();
            float laidAt = laidUnder(boat);
            WAKES.tick();
            PLANES.forEach(SplashPlaneParticle::tick);
            CLOUDS.forEach(SplashCloudParticle::tick);
            PLANES.removeIf(p -> !p.isAlive());
            CLOUDS.removeIf(c -> !c.isAlive());
            float still = WakeSpawning.planeUnder(boat);
            boolean up = boat.getBoundingBox().minY > still;
            if (!Float.isNaN(laidAt)) { laid++; if (up) upOnTheSwell++; }
            if (t % EVERY == 0) {
                System.out.println(String.format(Locale.ROOT,
                        "wakes: tick %d: the boat at x %.1f, its bottom %.3f over the sheet's still water %.3f; trail laid %s; %d bricks",
                        t, boat.getX(), boat.getBoundingBox().minY, still, Float.isNaN(laidAt) ? "nowhere" : String.format(Locale.ROOT, "at %.3f", laidAt),
                        WAKES.bricks().size()));
                System.out.println(String.format(Locale.ROOT, "wakes:   last frame %d bricks drawn on the moving sheet (knots from %.3f to %.3f), %d left to Wakes%s",
                        onSheet, knotLow, knotHigh, toWakes, toWakes > 0 ? String.format(Locale.ROOT, " (flat at %.3f)", flatAt) : ""));
                if (!PLANES.isEmpty()) {
                    Vec3 at = PLANES.get(PLANES.size() - 1).getPos();
                    System.out.println(String.format(Locale.ROOT, "wakes:   splash plane drawn at %.3f, cloud at %.3f: the sheet's lift there %.3f over the trail's %.3f",
                            planeAt, cloudAt, WakeDecals.surfaceLift(at.x, at.y, at.z), at.y));
                }
                splash(mc, boat, laidAt);
            }
        }
        System.out.println(String.format(Locale.ROOT, "wakes: over %d ticks paddling, the boat laid its trail on %d, on %d of them with its bottom up on the swell, above the still water",
                TICKS, laid, upOnTheSwell));
        drawing = false;
        player.input = new KeyboardInput(mc.options);
        player.stopRiding();
        boat.discard();
        player.moveTo(home.x, home.y, home.z, player.getYRot(), player.getXRot());
    }

    /** The height of the trail Wakes laid under the boat this tick (its newest mark), or NaN when it laid none there. */
    private static float laidUnder(Boat boat) {
        for (Brick brick : WAKES.bricks()) {
            int i = Mth.floor(boat.getX() - brick.pos.x), j = Mth.floor(boat.getZ() - brick.pos.z);
            if (i >= 0 && j >= 0 && i < brick.dim && j < brick.dim && brick.trail(i, j) == 1.0F) return (float) brick.pos.y;
        }
        return Float.NaN;
    }

    /** Wakes throws up a splash plane and a cloud at a moving boat's bow, on the level it lays the trail at. */
    private static void splash(Minecraft mc, Boat boat, float surface) {
        if (Float.isNaN(surface)) return;
        Vec3 bow = boat.position().add(boat.getLookAngle().multiply(1, 0, 1).scale(1.0));
        PLANES.add(new SplashPlaneParticle(mc.level, bow.x, surface, bow.z));
        TextureAtlas particles = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
        CLOUDS.add(new SplashCloudParticle(mc.level, bow.x, surface, bow.z, particles.getSprite(ResourceLocation.fromNamespaceAndPath("wakes", "splash_cloud_0"))));
    }

    /**
     * Wakes' own drawing, in a level stage: each brick through its renderer, then the splashes. It comes after the
     * entities, ahead of the sheet's pass.
     */
    private static void onStage(RenderLevelStageEvent event) {
        if (!drawing || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Camera camera = event.getCamera();
        double camY = camera.getPosition().y;
        onSheet = toWakes = 0;
        knotLow = Float.MAX_VALUE;
        knotHigh = -Float.MAX_VALUE;
        for (Brick brick : WAKES.bricks()) {
            Traced pose = new Traced();
            if (!brick.hasPopulatedPixels()) continue;
            WakeRenderer.render(pose, camera, brick, texture);
            // Whitecap draws a brick on the sheet as a grid of knots; Wakes draws its own as one flat quad.
            if (pose.heights.size() > 4) {
                onSheet++;
                for (float y : pose.heights) {
                    knotLow = (float) Math.min(knotLow, y + camY);
                    knotHigh = (float) Math.max(knotHigh, y + camY);
                }
            } else {
                toWakes++;
                flatAt = (float) (pose.heights.get(0) + camY);
            }
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (SplashPlaneParticle plane : PLANES) {
            PoseStack matrices = new PoseStack();
            plane.translateMatrix(event, matrices);
            planeAt = (float) (matrices.last().pose().m31() + camY);
        }
        for (SplashCloudParticle cloud : CLOUDS) {
            Traced quad = new Traced();
            cloud.render(quad, camera, partialTick);
            cloudAt = (float) (quad.heights.stream().mapToDouble(Float::doubleValue).average().orElse(Double.NaN) + camY);
        }
    }

    /** The pose Wakes hands the renderer; since nothing is drawn here, it also notes the height of each vertex put through it. */
    private static final class Traced extends Matrix4f implements VertexConsumer {
        final List<Float> heights = new ArrayList<>();

        @Override
        public Vector3f transformPosition(float x, float y, float z, Vector3f dest) {
            heights.add(y);
            return super.transformPosition(x, y, z, dest);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { heights.add(y); return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
