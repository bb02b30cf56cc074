/*
 * Carries Whitecap's waves into shader programs owned by other renderers: an Iris/Sodium shader
 * pack's water and Distant Horizons' terrain. Sources are patched through ForeignGlsl, then built
 * in a throwaway program by tryCompile, and only a successful build sets patchedAny, which gates
 * bind. A pack reload calls packRebuilding first, which clears the patched flag and every cached
 * uniform location, and then packWater with the result. Each frame, bind writes the clock, camera,
 * sea-map and range uniforms into whichever patched program the host is about to draw with. bind
 * and packRebuilding are synchronized because the rebuild can run off the render thread.
 */
package dev.galvimex.whitecap.foreign;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.galvimex.whitecap.WaveConstants;
import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.compat.portals.Portals;
import dev.galvimex.whitecap.render.SeaMap;
import dev.galvimex.whitecap.render.WhitecapRenderTypes;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class ForeignWaves {

    /**
     * Texture unit that bind attaches the sea map to for Distant Horizons; the SeaMap sampler
     * uniform is set to this same index.
     */
    private static final int DH_MAP_UNIT = 6;

    /**
     * Per-program uniform state, looked up by program id in bind and emptied in packRebuilding.
     */
    private static final ForeignUniforms UNIFORMS = new ForeignUniforms();

    /**
     * Volatile because packRebuilding may write it off the render thread while packReady reads it
     * on the render thread.
     */
    private static volatile boolean packPatched;
    /**
     * Becomes true on the first successful trial build and nothing here clears it; until then bind
     * returns at once.
     */
    private static boolean patchedAny;

    @Nullable private static String dhVertex;

    private ForeignWaves() {}

    /**
     * Both the pack patch must have taken and the player's shaderPackWaves toggle must be on.
     */
    public static boolean packReady() {
        return packPatched && WhitecapConfig.get().shaderPackWaves;
    }

    public static @Nullable String vertex(ForeignPatch.Host host, @Nullable String src) {
        return ForeignGlsl.vertex(host, src);
    }

    public static @Nullable String dhFragment(@Nullable String src) {
        return ForeignGlsl.dhFragment(src);
    }

    /**
     * The dump runs before the check, so sources that fail to build are written too; a false
     * return leaves the host on its unpatched water.
     */
    public static boolean tryCompile(String what, Map<Integer, String> stages) {
        dump(what, stages);
        String problem = TrialCompile.check(stages);
        if (problem == null) {
            patchedAny = true;
            return true;
        }
        Whitecap.LOGGER.warn("[Whitecap] {} would not take the waves, so it keeps its own water: {}", what, problem);
        return false;
    }

    // Writes the patched sources to the directory named by -Dwhitecap.dumpForeign, if set.
    private static void dump(String what, Map<Integer, String> stages) {
        // An empty default means the property is absent, and nothing is written.
        String dir = System.getProperty("whitecap.dumpForeign", "");
        if (dir.isEmpty()) return;
        try {
            Path d = Path.of(dir);
            Files.createDirectories(d);
            // Each run of other characters becomes one underscore, so "Iris terrain/water" gives
            // "Iris_terrain_water".
            String base = what.replaceAll("[^A-Za-z0-9]+", "_");
            for (var e : stages.entrySet()) {
                String ext = e.getKey() == GL20.GL_VERTEX_SHADER ? "vert"
                        : e.getKey() == GL20.GL_FRAGMENT_SHADER ? "frag" : "stage" + e.getKey();
                Files.writeString(d.resolve(base + "." + ext), e.getValue());
            }
        } catch (IOException | RuntimeException e) {
            Whitecap.LOGGER.warn("[Whitecap] could not dump {}", what, e);
        }
    }

    /**
     * LinkedHashMap keeps the vertex stage ahead of the fragment stage; a null stage is left out,
     * and TrialCompile then only compiles the single stage without linking.
     */
    public static Map<Integer, String> stages(@Nullable String vertex, @Nullable String fragment) {
        Map<Integer, String> m = new LinkedHashMap<>();
        if (vertex != null) m.put(GL20.GL_VERTEX_SHADER, vertex);
        if (fragment != null) m.put(GL20.GL_FRAGMENT_SHADER, fragment);
        return m;
    }

    /**
     * Uniform locations belong to the old programs, so they are dropped along with the patched
     * flag; synchronized with bind(), since the rebuild can run off the render thread.
     */
    public static synchronized void packRebuilding() {
        packPatched = false;
        UNIFORMS.forgetAll();
    }

    public static void packWater(boolean ok) {
        packPatched = ok;
        if (ok) Whitecap.LOGGER.info("[Whitecap] The shader pack's water carries Whitecap's waves; the pack keeps its own look and reflections.");
    }

    public static void dhVertexPatched(@Nullable String patched) {
        dhVertex = patched;
    }

    public static @Nullable String dhVertexPatched() {
        return dhVertex;
    }

    // Feeds a patched foreign program this frame's wave uniforms.
    public static synchronized void bind(ForeignPatch.Host host, int program) {
        // Program 0 is no program at all.
        if (program == 0 || !patchedAny) return;

        Minecraft mc = Minecraft.getInstance();
        ForeignUniforms u = UNIFORMS.at(program);

        WhitecapConfig cfg = WhitecapConfig.get();
        boolean up = !Whitecap.standingDown() && Portals.drawsHere();
        // on means waves should show for this host: the pack path also needs packReady, and
        // Distant Horizons needs the distantWaves setting.
        boolean on = switch (host) {
            case IRIS_SODIUM -> up && packReady();
            case DH              -> up && cfg.distantWaves;
        };

        WhitecapRenderer renderer = WhitecapRenderer.INSTANCE;
        SeaMap map = SeaMap.INSTANCE;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // floor rather than a cast keeps negative coordinates correct: cam.x = −3.2 gives bx = −4
        // and a fraction of 0.8, where a cast would give −3 and −0.2.
        int bx = (int) Math.floor(cam.x), by = (int) Math.floor(cam.y), bz = (int) Math.floor(cam.z);
        // far ignores standing down and portals; it depends only on the config and on Distant
        // Horizons being loaded.
        boolean far = cfg.distantWaves && dhPresent();

        renderer.clock().writeFrame(u, renderer.store().effectiveRadius());
        // The w slot carries the sea map's log2 only while the map is live, and 0 otherwise.
        u.setInt4("SeaCam",  bx, by, bz, map.live() ? map.log2() : 0);
        // The on flag rides in w, so the shader still receives every uniform when waves are
        // switched off.
        u.set4("SeaCamFrac", (float) (cam.x - bx), (float) (cam.y - by), (float) (cam.z - bz), on ? 1f : 0f);
        // floorMod keeps each residue within 0..period−1 for negative block coordinates, where %
        // would go negative.
        u.setInt4("SeaCamMod", Math.floorMod(bx, WaveConstants.SPEC_PERIOD), Math.floorMod(bz, WaveConstants.SPEC_PERIOD),
                Math.floorMod(bx, WaveConstants.REGION_PERIOD), Math.floorMod(bz, WaveConstants.REGION_PERIOD));

        // Falls back to 63 when no level is loaded.
        float seaY = mc.level != null ? mc.level.getSeaLevel() : 63f;
        float range = cfg.distantWaveRange();
        // Layout: far flag, three quarters of the range, the full range, then sea level.
        u.set4("SeaFar", far ? 1f : 0f, range * 0.75f, range, seaY);

        if (host == ForeignPatch.Host.IRIS_SODIUM)
            u.set4("PackLook", cfg.shaderPackShading(), 0f, 0f, 0f);

        // Distant Horizons' shader reads the sea map from its own texture unit.
        if (host == ForeignPatch.Host.DH) {
            // The active unit is saved and put back so that the host's texture state changes only
            // in the sea-map unit.
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + DH_MAP_UNIT);
            GlStateManager._bindTexture(map.texture());
            GlStateManager._activeTexture(active);
            u.setInt("SeaMap", DH_MAP_UNIT);
        }
    }

    /**
     * Checked once at class load; initialize=false loads the class without running its static
     * setup, and a LinkageError also counts as absent.
     */
    private static final boolean DH_PRESENT = classPresent("com.seibel.distanthorizons.api.DhApi");

    private static boolean classPresent(String name) {
        try {
            Class.forName(name, false, ForeignWaves.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static boolean dhPresent() { return DH_PRESENT; }

    public static int seaMapTexture() { return SeaMap.INSTANCE.texture(); }

    public static int foamTexture() {
        return Minecraft.getInstance().getTextureManager().getTexture(WhitecapRenderTypes.FOAM_TEX).getId();
    }

    public static int noiseTexture() {
        return Minecraft.getInstance().getTextureManager().getTexture(WhitecapRenderTypes.NOISE_TEX).getId();
    }
}
