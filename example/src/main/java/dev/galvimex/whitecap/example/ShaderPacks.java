package dev.galvimex.whitecap.example;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.foreign.ForeignWaves;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.ClientCommandHandler;

import org.lwjgl.opengl.GL20;

/**
 * Shader packs (J21), when Iris or Distant Horizons is listed as loaded. The loader handed Iris's jar (here the
 * stand-in's classes) to IrisMixinPlugin, which armed the hooks of {@code whitecap.iris.mixins.json} for an Iris of
 * the shape they graft onto. A small pack (its water, terrain and shadow programs below) is switched on: Iris
 * builds its Sodium programs through Whitecap's hooks, and this shows the patched sources (written where
 * {@code -Dwhitecap.dumpForeign} says), the pack's samplers, the notice the player gets and what
 * {@code /whitecap status} then says. Distant Horizons' far-water program goes through its hooks the same way.
 *
 * <p>Whitecap test-builds each patch in a throwaway OpenGL program (TrialCompile) before its host gets it; the host
 * then builds its programs from what it was handed.
 */
final class ShaderPacks {
    /** The water of a small shader pack: its texture tinted and lit by the lightmap, and its own haze with distance. */
    private static final String WATER_VSH = """
            #version 120
            varying vec2 texcoord;
            varying vec2 lmcoord;
            varying vec4 tint;
            varying vec3 normal;
            varying float haze;

            void main() {
                vec4 position = gl_ModelViewMatrix * gl_Vertex;
                gl_Position = gl_ProjectionMatrix * position;
                texcoord = gl_MultiTexCoord0.xy;
                lmcoord = gl_MultiTexCoord1.xy;
                tint = gl_Color;
                normal = gl_Normal;
                haze = smoothstep(48.0, 160.0, length(position.xyz));
            }
            """;
    /**
     * The light is scaled by 0.7 + 0.3·max(normal.y, 0): 1.0 on upward faces and 0.7 on vertical
     * ones. The haze from the vertex shader is 0 within 48 blocks and 1 from 160 on, and blends
     * toward a fixed pale blue.
     */
    private static final String WATER_FSH = """
            #version 120
            uniform sampler2D tex;
            uniform sampler2D lightmap;
            varying vec2 texcoord;
            varying vec2 lmcoord;
            varying vec4 tint;
            varying vec3 normal;
            varying float haze;

            void main() {
                vec4 color = texture2D(tex, texcoord) * tint;
                color.rgb *= texture2D(lightmap, lmcoord).rgb * (0.7 + 0.3 * max(normal.y, 0.0));
                color.rgb = mix(color.rgb, vec3(0.62, 0.74, 0.9), haze);
                gl_FragData[0] = color;
            }
            """;
    /** Its shadow: the position alone. */
    private static final String SHADOW_VSH = """
            #version 120
            void main() {
                gl_Position = ftransform();
            }
            """;
    /**
     * The shadow pass writes plain white wherever the geometry lands.
     */
    private static final String SHADOW_FSH = """
            #version 120
            void main() {
                gl_FragData[0] = vec4(1.0);
            }
            """;
    /** The pack's files by name; its terrain is drawn as its water is. */
    private static final Map<String, String> PACK = Map.of(
            "gbuffers_water.vsh", WATER_VSH, "gbuffers_water.fsh", WATER_FSH,
            "gbuffers_terrain.vsh", WATER_VSH, "gbuffers_terrain.fsh", WATER_FSH,
            "shadow.vsh", SHADOW_VSH, "shadow.fsh", SHADOW_FSH);

    /** The dumped files already shown. */
    private static final Set<Path> DUMPED = new HashSet<>();

    private ShaderPacks() {}

    static void run(MinecraftServer server, Minecraft mc) {
        if (!ModList.get().isLoaded("iris")) {
            System.out.println("iris is not loaded (add -Dwhitecap.example.mods=iris)");
        } else {
            pack(server, mc);
        }
        // The two checks are independent, so both hosts may run in one pass.
        if (!ModList.get().isLoaded("distanthorizons")) {
            System.out.println("distanthorizons is not loaded (add -Dwhitecap.example.mods=distanthorizons)");
        } else {
            distantHorizons();
        }
    }

    /** The pack is switched on; Iris builds it, Whitecap patches it; then a few seconds of play, and the status. */
    private static void pack(MinecraftServer server, Minecraft mc) {
        IrisRenderingPipeline pipeline = new IrisRenderingPipeline(PACK);
        SodiumPrograms programs = pipeline.getSodiumPrograms();
        System.out.println("iris: the pack is switched on; Iris builds its Sodium programs for the passes " + programs.passes());
        // Before the samplers are listed, so the files written while Iris built its programs are
        // shown first.
        dumped();
        for (String pass : programs.passes()) {
            Map<String, Integer> units = new TreeMap<>();
            // Sorted by sampler name.
            programs.samplers(pass).bindings().forEach((name, binding) -> units.put(name, binding.unit()));
            // Only names starting with whitecap_ count as Whitecap's.
            System.out.println("iris: " + pass + " samplers, after IrisWaves.addSamplers: " + units
                    + (units.keySet().stream().anyMatch(n -> n.startsWith("whitecap_")) ? "" : " (none of Whitecap's: the program kept the pack's own sources)"));
        }
        // Iris is polled once a second; the notice comes when the pack has not taken the waves after five.
        for (int i = 0; i < 120; i++) Client.tick(server, mc);
        System.out.println("iris: " + (IrisApi.getInstance().isShaderPackInUse() ? "a shader pack is in use" : "no pack")
                + "; the pack's water " + (ForeignWaves.packReady() ? "carries" : "does not carry") + " the waves; Whitecap "
                + (Whitecap.standingDown() ? "stands down" : "draws") + ", its sheet " + (Whitecap.sheetHidden() ? "hidden" : "shown")
                + "; tiles drawn in the last frame: " + WhitecapRenderer.INSTANCE.drawnLastFrame());
        System.out.println("> /whitecap status");
        ClientCommandHandler.runCommand("whitecap status");
    }

    /**
     * Distant Horizons builds its LOD terrain program from its shader files, which Whitecap patches as they are read;
     * then the program fills its uniforms, and what it holds of Whitecap's is read back from OpenGL.
     */
    private static void distantHorizons() {
        GlDhTerrainShaderProgram program = new GlDhTerrainShaderProgram_neoforge();
        System.out.println("distanthorizons: its terrain program " + program.id + " is built from its shader files");
        // DUMPED skips files already shown, so only those written for Distant Horizons appear
        // here.
        dumped();
        program.fillUniformData(new DhApiRenderParam());
        // OpenGL returns −1 when the name is not an active uniform of the program.
        int location = GL20.glGetUniformLocation(program.id, "whitecap_SeaFar");
        if (location < 0) {
            System.out.println("distanthorizons: after fillUniformData its terrain program " + program.id
                    + " holds none of Whitecap's uniforms (no whitecap_SeaFar on it)");
            return;
        }
        // whitecap_SeaFar is read back as four floats.
        float[] seaFar = new float[4];
        GL20.glGetUniformfv(program.id, location, seaFar);
        System.out.println(String.format(Locale.ROOT,
                "distanthorizons: after fillUniformData its terrain program %d holds whitecap_SeaFar (location %d) = (%.2f, %.2f, %.2f, %.2f)",
                program.id, location, seaFar[0], seaFar[1], seaFar[2], seaFar[3]));
    }

    /** The patched sources ForeignWaves wrote to -Dwhitecap.dumpForeign (each test build's, as it began), and their seams. */
    private static void dumped() {
        String dir = System.getProperty("whitecap.dumpForeign", "");
        // With no directory named, nothing is listed.
        if (dir.isEmpty()) {
            System.out.println("(run with -Dwhitecap.dumpForeign=DIR to have the patched sources written there)");
            return;
        }
        try (var files = Files.list(Path.of(dir))) {
            // Sorted so the listing order is stable, and files shown on an earlier call are
            // skipped.
            for (Path file : files.sorted().toList()) {
                if (DUMPED.contains(file)) continue;
                DUMPED.add(file);
                String glsl = Files.readString(file);
                // A file holding whitecap_hostMain is shown by its last four non-blank lines. Any
                // other is shown by its line calling whitecap_hostVertex(). With neither, the seam
                // is empty and the file counts as the pass's own.
                String seam = glsl.contains("void whitecap_hostMain(") ? String.join(" ", tail(glsl, 4))
                        : lineWith(glsl, "whitecap_hostVertex();");
                System.out.println("  " + file + " (" + lines(glsl) + " lines): " + (seam.isEmpty() ? "the pass's own" : "`" + seam + "`"));
            }
        } catch (IOException e) {
            // A missing directory or an unreadable file ends the whole listing at that point.
            System.out.println("  nothing was written to " + dir + " (" + e + ")");
        }
    }

    private static int lines(String glsl) { return (int) glsl.lines().count(); }

    private static String lineWith(String glsl, String text) {
        return glsl.lines().filter(l -> l.contains(text)).findFirst().orElse("").strip();
    }

    private static List<String> tail(String glsl, int n) {
        List<String> all = glsl.lines().map(String::strip).filter(l -> !l.isEmpty()).toList();
        // The max(0, …) keeps short files whole: three lines asked for four gives all three.
        return all.subList(Math.max(0, all.size() - n), all.size());
    }
}
