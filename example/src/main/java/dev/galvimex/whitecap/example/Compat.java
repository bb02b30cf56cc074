/*
 * Runs Whitecap's integrations one after another against the same server and client, printing what
 * each shows. The ship, storm and texture parts each return at once when their mod is not listed
 * as loaded, while the portal passes always run. Each part moves the world only through
 * Client.tick, so the server, the client and a frame advance together. Later parts see the world
 * earlier ones left: the ship is not removed and the atlas keeps the stitched sprite.
 */
package dev.galvimex.whitecap.example;

import java.util.List;
import java.util.Locale;

import bigwater.BigWater;

import dev.galvimex.whitecap.compat.portals.Portals;
import dev.galvimex.whitecap.compat.sable.SableShipyard;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.SeaState;
import dev.galvimex.whitecap.render.SkyState;
import dev.galvimex.whitecap.render.WhitecapRenderer;
import dev.galvimex.whitecap.render.WhitecapShaders;
import dev.galvimex.whitecap.server.ServerWaveField;
import dev.galvimex.whitecap.server.WaveServer;
import dev.galvimex.whitecap.wave.WaveTime;
import dev.nonamecrackers2.simpleclouds.api.SimpleCloudsAPI;
import dev.nonamecrackers2.simpleclouds.api.common.cloud.ScAPICloudType;
import dev.nonamecrackers2.simpleclouds.api.common.cloud.weather.WeatherType;
import dev.nonamecrackers2.simpleclouds.api.common.world.ScAPICloudManager;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * The other mods Whitecap joins (J17-J19), each when it is listed as loaded: a Sable ship on the swell, a
 * Simple Clouds storm over the player, Big Water's texture on the sheet; and Immersive Portals' passes, whose
 * classes (the stand-in's) are always on this class path, so Whitecap always finds it present.
 */
final class Compat {
    private Compat() {}

    static void run(MinecraftServer server, Minecraft mc) {
        sable(server, mc);
        clouds(server, mc);
        bigWater(server, mc);
        portals(server, mc);
    }

    /** A raft with a rim, built on the sea and made a ship, then left to the physics and the swell. */
    private static void sable(MinecraftServer server, Minecraft mc) {
        if (!ModList.get().isLoaded("sable")) {
            System.out.println("sable is not loaded (add -Dwhitecap.example.mods=sable)");
            return;
        }
        // Attaches Sable's container of sub-levels to the overworld; its assemble turns the blocks
        // placed below into a ship.
        ServerSubLevelContainer ships = ServerSubLevelContainer.attach(server.overworld());
        ServerLevel level = server.overworld();
        // Five by five planks with a rim two high, just above the sea west of the beach.
        int x0 = -46, z0 = -2, y0 = level.getSeaLevel(), planks = 0;
        // Fills a 5 by 5 by 3 box: the whole bottom layer, 25 planks, and the 16-block ring of
        // each of the two upper layers, so planks ends at 25 + 2 × 16 = 57.
        for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 5; z++) for (int y = y0; y < y0 + 3; y++) {
            boolean rim = x == x0 || x == x0 + 4 || z == z0 || z == z0 + 4;
            // Flag 3 updates neighbours and sends the change to clients.
            if (y == y0 || rim) { level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 3); planks++; }
        }
        // Both corners are inclusive, covering x0..x0+4, y0..y0+2 and z0..z0+4, the box just
        // filled.
        ServerSubLevel ship = ships.assemble(new BlockPos(x0, y0, z0), new BlockPos(x0 + 4, y0 + 2, z0 + 4));
        System.out.println("sable: a ship of " + planks + " planks assembled, its centre at "
                + String.format(Locale.ROOT, "%.1f %.1f %.1f", ship.logicalPose().position().x, ship.logicalPose().position().y, ship.logicalPose().position().z));
        // Null when the server keeps no sea for the level; each report then says so in place of
        // sea heights.
        ServerWaveField field = WaveServer.INSTANCE.field(level);
        Vector3d angles = new Vector3d();
        // 121 ticks, reported before ticking at t = 0, 20, …, 120: seven lines, the first showing
        // the ship as assembled.
        for (int t = 0; t <= 120; t++) {
            if (t % 20 == 0) {
                Vector3d p = ship.logicalPose().position();
                // Writes the orientation's XYZ Euler angles, in radians, into the reused vector; x
                // and z are printed in degrees.
                ship.logicalPose().orientation().getEulerAnglesXYZ(angles);
                // Sets the moving surface at the ship's centre, from that point's wave parameters
                // and the level's tick time, against the still surface there.
                String sea = field == null ? "no sea kept" : String.format(Locale.ROOT, "the sea under it %.3f (still %.3f)",
                        field.surfaceY(field.params(p.x, p.z), WaveTime.tickSeconds(level), p.x, p.z), field.baseSurfaceY(p.x, p.z));
                System.out.println(String.format(Locale.ROOT, "tick %d: ship centre y %.3f, tilted %.2f° about x and %.2f° about z, rising %.3f m/s; %s",
                        server.getTickCount(), p.y, Math.toDegrees(angles.x), Math.toDegrees(angles.z), ship.latestLinearVelocity.y, sea));
            }
            Client.tick(server, mc);
        }
        BoundingBox3dc box = ship.boundingBox();
        // The box's minimum corner is the point handed to the client-side shipyard description.
        System.out.println("sable, on the client: " + SableShipyard.describe(new Vec3(box.minX(), box.minY(), box.minZ())));
        System.out.println(Hulls.INSTANCE.describe());
    }

    /** A thunderstorm placed over the player, followed by the sea, then taken away. */
    private static void clouds(MinecraftServer server, Minecraft mc) {
        if (!ModList.get().isLoaded("simpleclouds")) {
            System.out.println("simpleclouds is not loaded (add -Dwhitecap.example.mods=simpleclouds)");
            return;
        }
        ScAPICloudManager clouds = SimpleCloudsAPI.getApi().getCloudManager(mc.level);
        // A reading before the storm, as the baseline for the readings under it.
        weather("simpleclouds: clear sky", server, mc);
        ScAPICloudManager.Cloud storm = clouds.addCloud(new ScAPICloudType("simpleclouds:thunderstorm", WeatherType.THUNDERSTORM),
                (float) mc.player.getX(), (float) mc.player.getZ(), 160F, 140F);
        // Readings at ticks 25, 50, 75 and 100 under the storm.
        for (int t = 1; t <= 100; t++) {
            Client.tick(server, mc);
            if (t % 25 == 0) weather("simpleclouds: " + t + " ticks under a thunderstorm", server, mc);
        }
        // Once the storm is removed, fifty more ticks pass before the last reading.
        clouds.removeCloud(storm);
        for (int t = 1; t <= 50; t++) Client.tick(server, mc);
        weather("simpleclouds: 50 ticks after it passed", server, mc);
    }

    /**
     * Prints the client's rain and thunder and the sheet's swell, all at partial tick 1, beside
     * the server field's swell at the player's x and z, or a note when the server keeps no sea.
     */
    private static void weather(String when, MinecraftServer server, Minecraft mc) {
        ClientLevel level = mc.level;
        ServerWaveField field = WaveServer.INSTANCE.field(server.overworld());
        System.out.println(String.format(Locale.ROOT, "%s: rain %.2f, thunder %.2f, the sheet's swell %.3f; the server's swell there %s",
                when, SkyState.rain(level, 1F), SkyState.thunder(level, 1F), SeaState.params(level, 1F).swellHeight(),
                field == null ? "(no sea kept)" : String.format(Locale.ROOT, "%.3f", field.params(mc.player.getX(), mc.player.getZ()).swellHeight())));
    }

    /** Big Water's pack stitched into the block atlas; the next frame's sheet draws from its sprite. */
    private static void bigWater(MinecraftServer server, Minecraft mc) {
        if (!ModList.get().isLoaded("bigwater")) {
            System.out.println("bigwater is not loaded (add -Dwhitecap.example.mods=bigwater)");
            return;
        }
        // The game stitches every pack's block textures into the atlas; here the host stitches (README): the
        // sprites there were, and Big Water's still water, 64 by 64.
        TextureAtlas blocks = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
        ResourceLocation still = ResourceLocation.withDefaultNamespace("block/water_still");
        ResourceLocation flow = ResourceLocation.withDefaultNamespace("block/water_flow");
        ResourceLocation big = ResourceLocation.fromNamespaceAndPath(BigWater.MOD_ID, "block/water_still");
        // The existing still and flowing water contents are passed again alongside Big Water's new
        // 64 by 64 sprite, so all three are in the stitched list.
        blocks.stitch(List.of(blocks.getSprite(still).contents(), blocks.getSprite(flow).contents(), new SpriteContents(big, 64, 64)));
        // One tick renders a frame; the sheet uniforms read next are the ones that frame set from
        // the atlas.
        Client.tick(server, mc);
        float[] uv = WhitecapShaders.sheet().getUniform("WaterSpriteUV").floatValues();
        int[] scale = WhitecapShaders.sheet().getUniform("SpriteScale").intValues();
        // Prints both sprites' atlas ranges so they can be set against the WaterSpriteUV the sheet
        // was given.
        System.out.println("bigwater: vanilla's still water at " + uv(blocks.getSprite(still)) + ", Big Water's at " + uv(blocks.getSprite(big)));
        System.out.println(String.format(Locale.ROOT, "bigwater: the sheet's WaterSpriteUV %.5f %.5f %.5f %.5f, SpriteScale %d",
                uv[0], uv[1], uv[2], uv[3], scale[0]));
    }

    /**
     * Formats a sprite's atlas rectangle as its u and v ranges to five decimals, in the root
     * locale so the decimal point does not change with the system's.
     */
    private static String uv(TextureAtlasSprite s) {
        return String.format(Locale.ROOT, "u %.5f..%.5f v %.5f..%.5f", s.getU0(), s.getU1(), s.getV0(), s.getV1());
    }

    /** A portal into the Nether, one onto the open sea with its clipping off, and the same with it on. */
    private static void portals(MinecraftServer server, Minecraft mc) {
        System.out.println("portals: Immersive Portals " + (Portals.present() ? "found by its classes (the stand-in's, always on this class path)" : "not found"));
        // A fresh client level of the Nether, with the same biome lookup, as the world seen
        // through the first portal.
        ClientLevel nether = new ClientLevel(Level.NETHER, World::biome);
        // The portal stands at sea level at x -40 on the host's line and faces west (-x), out to
        // sea.
        Vec3 seaPoint = new Vec3(-40, mc.level.getSeaLevel(), Host.Z);
        Vec3 west = new Vec3(-1, 0, 0);
        // renderPortal runs the given frame render for the view; drawnLastFrame then counts that
        // pass's sea tiles.
        PortalRendering.renderPortal(nether, seaPoint, west, () -> mc.gameRenderer.renderLevel(mc.getTimer()));
        System.out.println("portals: a view into the_nether drew " + WhitecapRenderer.INSTANCE.drawnLastFrame() + " sea tiles");

        // The clipping flag is global, so it is set back right after the one pass that needs it
        // off.
        IPGlobal.enableClippingMechanism = false;
        PortalRendering.renderPortal(mc.level, seaPoint, west, () -> mc.gameRenderer.renderLevel(mc.getTimer()));
        IPGlobal.enableClippingMechanism = true;
        // Read after each pass, so it holds the clip plane that pass set.
        float[] pc = WhitecapShaders.sheet().getUniform("PortalClip").floatValues();
        System.out.println(String.format(Locale.ROOT, "portals: a view onto the sea, clipping off, drew %d sea tiles; PortalClip %.2f %.2f %.2f %.2f, HullCount %d",
                WhitecapRenderer.INSTANCE.drawnLastFrame(), pc[0], pc[1], pc[2], pc[3], WhitecapShaders.sheet().getUniform("HullCount").intValues()[0]));

        PortalRendering.renderPortal(mc.level, seaPoint, west, () -> mc.gameRenderer.renderLevel(mc.getTimer()));
        pc = WhitecapShaders.sheet().getUniform("PortalClip").floatValues();
        // The last value prints true when GL_CLIP_DISTANCE0 is disabled once the pass is done.
        System.out.println(String.format(Locale.ROOT, "portals: a view onto the sea, clipping on, drew %d sea tiles, cut at PortalClip %.2f %.2f %.2f %.2f (camera-relative) through GL_CLIP_DISTANCE0, off again after the pass: %s",
                WhitecapRenderer.INSTANCE.drawnLastFrame(), pc[0], pc[1], pc[2], pc[3], !GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0)));
    }
}
