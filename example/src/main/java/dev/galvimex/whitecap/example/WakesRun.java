package dev.galvimex.whitecap.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.leclowndu93150.wakes.mixin.WakeSpawnerMixin;
import com.leclowndu93150.wakes.particle.custom.SplashCloudParticle;
import com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle;
import com.leclowndu93150.wakes.render.WakeRenderer;
import com.leclowndu93150.wakes.render.WakeTexture;
import com.leclowndu93150.wakes.simulation.Brick;
import com.leclowndu93150.wakes.simulation.WakeHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dev.galvimex.whitecap.compat.wakes.WakeDecals;
import dev.galvimex.whitecap.compat.wakes.WakeSpawning;
import dev.galvimex.whitecap.compat.wakes.WakesMixinPlugin;
import dev.galvimex.whitecap.render.SheetCorners;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Wakes (J20), when it is listed as loaded. The loader hands Wakes' jar (here the stand-in's classes) to
 * WakesMixinPlugin, which picks the hooks of {@code whitecap.wakes.mixins.json} that fit it. Then the player
 * paddles a boat out over the swell while Wakes (the stand-in) lays its trail, draws it and throws up splashes.
 * Nothing weaves mixins here: where the game would run a hook the plugin applied, this host calls the project
 * method the hook hands on to, at the point the hook names (each place says so).
 */
final class WakesRun {
    private static final String MIXINS = "whitecap.wakes.mixins.json";
    /** Ticks the boat is paddled for, and every how many ticks a line is printed and a splash thrown up. */
    private static final int TICKS = 60, EVERY = 10;

    /** The hooks the plugin applied, by mixin name. */
    private static final Map<String, Boolean> APPLIED = new LinkedHashMap<>();
    private static final WakeHandler WAKES = new WakeHandler();
    private static final WakeTexture TEXTURE = new WakeTexture(WakeHandler.BRICK_DIM);
    private static final List<SplashPlaneParticle> PLANES = new ArrayList<>();
    private static final List<SplashCloudParticle> CLOUDS = new ArrayList<>();
    /** Wakes draws in the level stages only while this part runs. */
    private static boolean drawing;
    /** What the last frame drew: bricks on the sheet and their lowest and highest knot, bricks left to Wakes and their height. */
    private static int onSheet, toWakes;
    private static float knotLow, knotHigh, flatAt;
    /** The last frame's splash plane and cloud heights, and the sheet's lift under them. */
    private static float planeAt, cloudAt, splashLift;

    private WakesRun() {}

    static void run(MinecraftServer server, Minecraft mc) throws InterruptedException {
        if (!ModList.get().isLoaded("wakes")) {
            System.out.println("wakes is not loaded (add -Dwhitecap.example.mods=wakes)");
            return;
        }
        hooks();
        ride(server, mc);
    }

    /** As the loader would at start: Wakes' file is listed, and the plugin reads it and decides each hook of the config. */
    private static void hooks() {
        String version = ModList.get().getModContainerById("wakes").orElseThrow().getModInfo().getVersion().toString();
        try {
            LoadingModList.get().add("wakes", version, Path.of(WakeRenderer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        JsonObject config;
        try (Reader in = new InputStreamReader(WakesRun.class.getResourceAsStream("/" + MIXINS), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        WakesMixinPlugin plugin = new WakesMixinPlugin();
        plugin.onLoad(config.get("package").getAsString());
        for (JsonElement name : config.getAsJsonArray("client")) {
            APPLIED.put(name.getAsString(), plugin.shouldApplyMixin("", config.get("package").getAsString() + "." + name.getAsString()));
        }
        System.out.println("wakes: " + MIXINS + " (plugin " + config.get("plugin").getAsString().replaceAll(".*\\.", "") + "): " + APPLIED);
    }

    private static boolean applied(String mixin) { return APPLIED.getOrDefault(mixin, false); }

    /** The player paddles a boat west from the beach over the swell; every few ticks, what Wakes did. */
    private static void ride(MinecraftServer server, Minecraft mc) throws InterruptedException {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        Vec3 home = player.position();
        Boat boat = new Woven.WavedBoat(EntityType.BOAT, level);
        boat.moveTo(-12.5, 62.5, 0.5, 90, 0);
        level.addEntity(boat);
        player.startRiding(boat);
        Input paddle = new Input();
        paddle.up = true;
        WovenSpawner spawner = new WovenSpawner(boat);
        NeoForge.EVENT_BUS.addListener(WakesRun::onStage);
        drawing = true;
        // The sheet under the boat is built by the tile worker, in real time.
        for (long end = System.currentTimeMillis() + 15_000; !sheetUnder(mc, boat) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            Client.tick(server, mc);
        }
        player.input = paddle;
        int laid = 0, byWakesAlone = 0;
        for (int t = 1; t <= TICKS; t++) {
            Client.tick(server, mc);
            // Wakes' spawner, merged into Entity, runs after the entity's tick; then its trails and splashes tick.
            spawner.tick();
            WAKES.tick();
            PLANES.forEach(SplashPlaneParticle::tick);
            CLOUDS.forEach(SplashCloudParticle::tick);
            PLANES.removeIf(p -> !p.isAlive());
            CLOUDS.removeIf(c -> !c.isAlive());
            laid += spawner.surfaced ? 1 : 0;
            byWakesAlone += spawner.wakesAlone ? 1 : 0;
            if (t % EVERY == 0) {
                float level0 = spawner.laidAt;
                System.out.println(String.format(Locale.ROOT,
                        "wakes: tick %d: the boat at x %.1f, its bottom %.3f over the sheet's still water %.3f: on the surface by Wakes' own test %s, with Whitecap's plane %s; trail laid at %.3f; %d bricks",
                        t, boat.getX(), boat.getBoundingBox().minY, WakeSpawning.planeUnder(boat), spawner.wakesAlone ? "yes" : "no",
                        spawner.surfaced ? "yes" : "no", level0, WAKES.bricks().size()));
                System.out.println(String.format(Locale.ROOT, "wakes:   last frame %d bricks drawn on the moving sheet (knots from %.3f to %.3f), %d left to Wakes%s",
                        onSheet, knotLow, knotHigh, toWakes, toWakes > 0 ? String.format(Locale.ROOT, " (flat at %.3f)", flatAt) : ""));
                if (!PLANES.isEmpty()) {
                    System.out.println(String.format(Locale.ROOT,
                            "wakes:   splash plane drawn at %.3f, cloud at %.3f: the sheet's lift there %.3f over the trail's %.3f",
                            planeAt, cloudAt, splashLift, level0));
                }
                splash(mc, boat, spawner.laidAt);
            }
        }
        System.out.println(String.format(Locale.ROOT, "wakes: over %d ticks paddling, the boat laid its trail on %d; Wakes alone would have on %d (the others it rode up on the swell)",
                TICKS, laid, byWakesAlone));
        System.out.println("wakes: /whitecap status looks for Reforged10Mixin's method merged into Wakes' renderer; nothing weaves here, so it will say the trails are not drawn on the sheet");
        drawing = false;
        player.input = new KeyboardInput(mc.options);
        player.stopRiding();
        boat.discard();
        player.moveTo(home.x, home.y, home.z, player.getYRot(), player.getXRot());
    }

    /** Whether the sheet has corners around the boat yet. */
    private static boolean sheetUnder(Minecraft mc, Boat boat) {
        return SheetCorners.begin(mc.gameRenderer.getMainCamera().getPosition())
                && !Float.isNaN(SheetCorners.lift(Mth.floor(boat.getX()) - 8, Mth.floor(boat.getZ()), 62, 62.889F));
    }

    /** Wakes throws up a splash plane and a cloud at a moving boat's bow, on the level it lays the trail at. */
    private static void splash(Minecraft mc, Boat boat, float surface) {
        if (Float.isNaN(surface)) return;
        Vec3 bow = boat.position().add(boat.getLookAngle().multiply(1, 0, 1).scale(1.0));
        PLANES.add(new WovenPlane(mc.level, bow.x, surface, bow.z));
        TextureAtlas particles = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
        CLOUDS.add(new WovenCloud(mc.level, bow.x, surface, bow.z, particles.getSprite(ResourceLocation.fromNamespaceAndPath("wakes", "splash_cloud_0"))));
    }

    /**
     * Wakes' own drawing, in a level stage: each brick through its renderer, then the splashes. It comes after the
     * entities, ahead of the sheet's pass, which with a boat in view calls OpenGL directly and so ends the frame here.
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
            // Reforged10Mixin, at INVOKE Tesselator.getInstance in WakeRenderer.render (after the texture is
            // loaded): the decal draws the brick on the sheet, and Wakes' own draw is cancelled when it did.
            if (applied("Reforged10Mixin") && WakeDecals.draw(pose, camera, brick.pos, brick.dim)) {
                onSheet++;
                for (float y : pose.heights) {
                    knotLow = (float) Math.min(knotLow, y + camY);
                    knotHigh = (float) Math.max(knotHigh, y + camY);
                }
            } else {
                WakeRenderer.render(pose, camera, brick, TEXTURE);
                toWakes++;
                flatAt = (float) (pose.heights.get(0) + camY);
            }
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (SplashPlaneParticle plane : PLANES) {
            PoseStack matrices = new PoseStack();
            plane.translateMatrix(event, matrices);
            planeAt = (float) (matrices.last().pose().m31() + camY);
            splashLift = WakeDecals.surfaceLift(plane.getPos());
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

    /** Wakes' spawner with Whitecap's two spawner hooks woven in, where the plugin applied them. */
    private static final class WovenSpawner extends WakeSpawnerMixin {
        boolean surfaced, wakesAlone;
        float laidAt = Float.NaN;

        WovenSpawner(Entity entity) { super(entity, WAKES); }

        @Override
        public void tick() {
            surfaced = wakesAlone = false;
            laidAt = Float.NaN;
            super.tick();
        }

        @Override
        protected boolean surfaced() {
            wakesAlone = super.surfaced();
            surfaced = wakesAlone;
            // ReforgedSpawnerMixin, at RETURN of onFluidSurface: a no turns yes where Whitecap has a plane under the entity.
            if (applied("ReforgedSpawnerMixin") && !surfaced && !Float.isNaN(WakeSpawning.planeUnder(entity))) surfaced = true;
            return surfaced;
        }

        @Override
        protected float fluidLevel() {
            // ReforgedFluidLevelMixin, at HEAD of WakesUtils.getFluidLevel: Whitecap's plane, where it has one.
            float plane = applied("ReforgedFluidLevelMixin") ? WakeSpawning.planeUnder(entity) : Float.NaN;
            laidAt = Float.isNaN(plane) ? super.fluidLevel() : plane;
            return laidAt;
        }
    }

    /** Wakes' splash plane with ReforgedSplashMixin woven in. */
    private static final class WovenPlane extends SplashPlaneParticle {
        WovenPlane(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }

        @Override
        public void translateMatrix(RenderLevelStageEvent event, PoseStack matrices) {
            super.translateMatrix(event, matrices);
            if (!applied("ReforgedSplashMixin")) return;
            // ReforgedSplashMixin, at TAIL of translateMatrix: the plane rises by the sheet's lift under it.
            Vec3 at = getPos();
            float lift = WakeDecals.surfaceLift(at.x, at.y, at.z);
            if (lift > 0F) matrices.translate(0F, lift, 0F);
        }
    }

    /** Wakes' splash cloud with ReforgedCloudMixin's override merged in. */
    private static final class WovenCloud extends SplashCloudParticle {
        WovenCloud(ClientLevel level, double x, double y, double z, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
            super(level, x, y, z, sprite);
        }

        @Override
        protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float partialTicks) {
            if (!applied("ReforgedCloudMixin")) {
                super.renderRotatedQuad(buffer, rotation, x, y, z, partialTicks);
                return;
            }
            // ReforgedCloudMixin's renderRotatedQuad: the quad rises by the sheet's lift where the cloud is this frame.
            float lift = WakeDecals.surfaceLift(Mth.lerp(partialTicks, xo, this.x), Mth.lerp(partialTicks, yo, this.y), Mth.lerp(partialTicks, zo, this.z));
            super.renderRotatedQuad(buffer, rotation, x, y + lift, z, partialTicks);
        }
    }
}
