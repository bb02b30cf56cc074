// Stand-in for Wakes Reforged's mod entry (not served by any registry here): what Wakes does when NeoForge starts it.
package com.leclowndu93150.wakes;

import com.leclowndu93150.wakes.mixin.WakeSpawnerMixin;
import com.leclowndu93150.wakes.particle.custom.SplashCloudParticle;
import com.leclowndu93150.wakes.particle.custom.SplashPlaneParticle;
import com.leclowndu93150.wakes.render.WakeRenderer;
import com.leclowndu93150.wakes.render.WakeTexture;
import com.leclowndu93150.wakes.simulation.Brick;
import com.leclowndu93150.wakes.simulation.WakeHandler;
import com.leclowndu93150.wakes.utils.WakesUtils;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Wakes' part of the game, on the client: at the start of each tick the trails fade and the splashes age; after it
 * every entity of the level lays its trail where it moved on the water's surface, and a moving boat throws up a
 * splash plane and a cloud at its bow every {@value #SPLASH_EVERY} ticks; in each frame, after the entities, the
 * trails and splashes are drawn.
 */
@Mod(value = "wakes", dist = Dist.CLIENT)
public final class WakesMod {
    /** Every how many ticks a moving boat throws up a splash. */
    private static final int SPLASH_EVERY = 10;

    private static final WakeHandler WAKES = new WakeHandler();
    private static final Map<Entity, WakeSpawnerMixin> SPAWNERS = new WeakHashMap<>();
    private static final List<SplashPlaneParticle> PLANES = new ArrayList<>();
    private static final List<SplashCloudParticle> CLOUDS = new ArrayList<>();
    private static WakeTexture texture;

    public WakesMod(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, event -> age());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> lay());
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, WakesMod::render);
    }

    /** The trails laid in the client's level. */
    public static WakeHandler wakes() { return WAKES; }

    /** The splash planes in the air, the newest last. */
    public static List<SplashPlaneParticle> splashes() { return List.copyOf(PLANES); }

    /** At the start of a tick the trails fade and the splashes age. */
    private static void age() {
        WAKES.tick();
        PLANES.forEach(SplashPlaneParticle::tick);
        CLOUDS.forEach(SplashCloudParticle::tick);
        PLANES.removeIf(p -> !p.isAlive());
        CLOUDS.removeIf(c -> !c.isAlive());
    }

    /** After the entities moved, each lays its trail, and a moving boat throws up its splash. */
    private static void lay() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Entity entity : mc.level.entitiesForRendering()) {
            SPAWNERS.computeIfAbsent(entity, e -> new WakeSpawnerMixin(e, WAKES)).tick();
            if (entity instanceof Boat boat && boat.tickCount % SPLASH_EVERY == 0 && boat.getDeltaMovement().horizontalDistanceSqr() > 1.0E-3
                    && boat.onFluidSurface()) splash(mc, boat);
        }
    }

    /** A splash plane and a cloud at the boat's bow, on the level its trail is laid at. */
    private static void splash(Minecraft mc, Boat boat) {
        float surface = WakesUtils.getFluidLevel(mc.level, boat);
        if (Float.isNaN(surface)) return;
        Vec3 bow = boat.position().add(boat.getLookAngle().multiply(1, 0, 1).scale(1.0));
        PLANES.add(new SplashPlaneParticle(mc.level, bow.x, surface, bow.z));
        TextureAtlas particles = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
        CLOUDS.add(new SplashCloudParticle(mc.level, bow.x, surface, bow.z, particles.getSprite(ResourceLocation.fromNamespaceAndPath("wakes", "splash_cloud_0"))));
    }

    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (texture == null) texture = new WakeTexture(WakeHandler.BRICK_DIM);
        Matrix4f pose = event.getPoseStack().last().pose();
        for (Brick brick : WAKES.bricks()) WakeRenderer.render(pose, event.getCamera(), brick, texture);
        for (SplashPlaneParticle plane : PLANES) {
            PoseStack matrices = new PoseStack();
            plane.translateMatrix(event, matrices);
            BufferBuilder quad = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int corner = 0; corner < 4; corner++) {
                quad.addVertex(matrices.last().pose(), corner < 2 ? -0.5F : 0.5F, 0.0F, corner % 3 == 0 ? -0.5F : 0.5F)
                        .setUv(corner < 2 ? 0.0F : 1.0F, corner % 3 == 0 ? 0.0F : 1.0F).setColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
            BufferUploader.drawWithShader(quad.buildOrThrow());
        }
        if (CLOUDS.isEmpty()) return;
        BufferBuilder clouds = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (SplashCloudParticle cloud : CLOUDS) cloud.render(clouds, event.getCamera(), partialTick);
        BufferUploader.drawWithShader(clouds.buildOrThrow());
    }
}
