package dev.galvimex.whitecap.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.compat.dh.DhWaves;
import dev.galvimex.whitecap.compat.iris.IrisMixinPlugin;
import dev.galvimex.whitecap.compat.iris.IrisWaves;
import dev.galvimex.whitecap.foreign.ForeignWaves;
import dev.galvimex.whitecap.render.WhitecapRenderer;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.ClientCommandHandler;

/**
 * Shader packs (J21), when Iris or Distant Horizons is listed as loaded. The loader hands Iris's jar (here the
 * stand-in's classes) to IrisMixinPlugin, which arms the hooks of {@code whitecap.iris.mixins.json} when Iris has
 * the shape they graft onto. A small pack (its water, terrain and shadow programs below) is switched on: Iris
 * builds its Sodium programs through Whitecap's hooks, and this shows the patched sources (written where
 * {@code -Dwhitecap.dumpForeign} says), the pack's samplers, the notice the player gets and what
 * {@code /whitecap status} then says. Distant Horizons' far-water program (below) goes through its hooks the same
 * way. Nothing weaves mixins here: where the game would run a hook, this host calls the project method the hook
 * hands on to, at the point the hook names (each place says so).
 *
 * <p>Whitecap test-builds each patch in a throwaway OpenGL program (TrialCompile) before its host gets it; the host
 * then builds its programs from what it was handed.
 */
final class ShaderPacks {
    private static final String IRIS_MIXINS = "whitecap.iris.mixins.json";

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

    /** Distant Horizons' LOD terrain, in its shape: each vertex placed from its LOD position; irisData (12, 1) is water. */
    private static final String DH_VERTEX = """
            #version 330 core
            in vec3 vPosition;
            in vec4 color;
            in uvec2 irisData;
            uniform mat4 uCombinedMatrix;
            uniform vec3 uModelOffset;
            out vec4 vertexColor;
            out vec3 vertexWorldPos;

            void main() {
                vertexWorldPos = vPosition + uModelOffset;
                vertexColor = color;
                gl_Position = uCombinedMatrix * vec4(vertexWorldPos, 1.0);
            }
            """;
    private static final String DH_FRAGMENT = """
            #version 330 core
            in vec4 vertexColor;
            in vec3 vertexWorldPos;
            uniform float uFogEnd;
            out vec4 fragColor;

            void main() {
                float fog = smoothstep(0.0, uFogEnd, length(vertexWorldPos));
                fragColor = vec4(mix(vertexColor.rgb, vec3(0.62, 0.74, 0.9), fog), vertexColor.a);
            }
            """;

    /** The hooks the plugin applied, by mixin name. */
    private static final Map<String, Boolean> APPLIED = new LinkedHashMap<>();
    /** The dumped files already shown. */
    private static final Set<Path> DUMPED = new HashSet<>();

    private ShaderPacks() {}

    static void run(MinecraftServer server, Minecraft mc) {
        if (!ModList.get().isLoaded("iris")) {
            System.out.println("iris is not loaded (add -Dwhitecap.example.mods=iris)");
        } else {
            hooks();
            pack(server, mc);
        }
        if (!ModList.get().isLoaded("distanthorizons")) {
            System.out.println("distanthorizons is not loaded (add -Dwhitecap.example.mods=distanthorizons)");
        } else {
            distantHorizons();
        }
    }

    /** As the loader would at start: Iris's file is listed, and the plugin reads it and decides the config's hooks. */
    private static void hooks() {
        String version = ModList.get().getModContainerById("iris").orElseThrow().getModInfo().getVersion().toString();
        try {
            LoadingModList.get().add("iris", version, Path.of(IrisApi.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        JsonObject config;
        try (Reader in = new InputStreamReader(ShaderPacks.class.getResourceAsStream("/" + IRIS_MIXINS), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        IrisMixinPlugin plugin = new IrisMixinPlugin();
        plugin.onLoad(config.get("package").getAsString());
        for (JsonElement name : config.getAsJsonArray("client")) {
            APPLIED.put(name.getAsString(), plugin.shouldApplyMixin("", config.get("package").getAsString() + "." + name.getAsString()));
        }
        System.out.println("iris: " + IRIS_MIXINS + " (plugin " + config.get("plugin").getAsString().replaceAll(".*\\.", "") + "): " + APPLIED);
    }

    /** The pack is switched on; Iris builds it, Whitecap patches it; then a few seconds of play, and the status. */
    private static void pack(MinecraftServer server, Minecraft mc) {
        IrisRenderingPipeline pipeline = new WovenPipeline(PACK);
        SodiumPrograms programs = pipeline.getSodiumPrograms();
        System.out.println("iris: the pack is switched on; Iris builds its Sodium programs for the passes " + programs.passes());
        dumped();
        for (String pass : programs.passes()) {
            Map<String, Integer> units = new TreeMap<>();
            programs.samplers(pass).bindings().forEach((name, binding) -> units.put(name, binding.unit()));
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

    /** Distant Horizons reads its LOD terrain shaders; Whitecap patches them; then its terrain program fills its uniforms. */
    private static void distantHorizons() {
        // DhShaderSourceMixin, at the RETURN of GlShader.loadFile (here returning the sources above): the source DH
        // compiles is the one DhWaves hands back.
        String vertex = DhWaves.load("assets/distanthorizons/shaders/terrain/gl/vert.vert", DH_VERTEX);
        System.out.println("distanthorizons: terrain/gl/vert.vert: " + (vertex.equals(DH_VERTEX) ? "DH's own" : "patched"));
        String fragment = DhWaves.load("assets/distanthorizons/shaders/terrain/gl/frag.frag", DH_FRAGMENT);
        System.out.println("distanthorizons: terrain/gl/frag.frag: " + (fragment.equals(DH_FRAGMENT)
                ? "DH's own (DhWaves.load patches it only after its vertex shader has taken the waves)" : "patched"));
        dumped();
        GlDhTerrainShaderProgram program = new GlDhTerrainShaderProgram_neoforge(vertex, fragment) {
            /** DhTerrainProgramMixin, at the TAIL of fillUniformData. */
            @Override
            public void fillUniformData(DhApiRenderParam param) {
                super.fillUniformData(param);
                DhWaves.bound(id);
            }
        };
        program.fillUniformData(new DhApiRenderParam());
        System.out.println("distanthorizons: its terrain program " + program.id + " fills its uniforms; DhWaves.bound "
                + (ForeignWaves.dhVertexPatched() == null ? "binds none of Whitecap's: the program was built from DH's own vertex shader"
                : "binds the sea to it"));
    }

    /** The patched sources ForeignWaves wrote to -Dwhitecap.dumpForeign (each test build's, as it began), and their seams. */
    private static void dumped() {
        String dir = System.getProperty("whitecap.dumpForeign", "");
        if (dir.isEmpty()) {
            System.out.println("(run with -Dwhitecap.dumpForeign=DIR to have the patched sources written there)");
            return;
        }
        try (var files = Files.list(Path.of(dir))) {
            for (Path file : files.sorted().toList()) {
                if (DUMPED.contains(file)) continue;
                DUMPED.add(file);
                String glsl = Files.readString(file);
                String seam = glsl.contains("void whitecap_hostMain(") ? String.join(" ", tail(glsl, 4))
                        : lineWith(glsl, "whitecap_hostVertex();");
                System.out.println("  " + file + " (" + lines(glsl) + " lines): " + (seam.isEmpty() ? "the pass's own" : "`" + seam + "`"));
            }
        } catch (IOException e) {
            System.out.println("  nothing was written to " + dir + " (" + e + ")");
        }
    }

    /** Iris, as Whitecap's hooks leave it (IrisSodiumProgramsMixin, IrisPipelineMixin). */
    private static final class WovenPipeline extends IrisRenderingPipeline {
        WovenPipeline(Map<String, String> pack) { super(pack); }

        @Override
        protected SodiumPrograms createSodiumPrograms(Map<String, String> pack) {
            return new SodiumPrograms(this, pack) {
                {
                    // IrisSodiumProgramsMixin, at the RETURN of <init>.
                    if (APPLIED.get("IrisSodiumProgramsMixin")) IrisWaves.pipelineBuilt();
                }

                /** IrisSodiumProgramsMixin, at HEAD: the program is built from the sources IrisWaves hands back. */
                @Override
                protected int createGlShaders(String passName, Map<PatchShaderType, String> transformed) {
                    if (APPLIED.get("IrisSodiumProgramsMixin")) transformed = IrisWaves.terrain(passName, transformed);
                    return super.createGlShaders(passName, transformed);
                }
            };
        }

        /** IrisPipelineMixin, at the TAIL of addGbufferOrShadowSamplers. */
        @Override
        public void addGbufferOrShadowSamplers(SamplerHolder samplers, ImageHolder images, java.util.function.Supplier<?> flipped,
                boolean isShadowPass, boolean hasTexture, boolean hasLightmap, boolean hasOverlay) {
            super.addGbufferOrShadowSamplers(samplers, images, flipped, isShadowPass, hasTexture, hasLightmap, hasOverlay);
            if (APPLIED.get("IrisPipelineMixin")) IrisWaves.addSamplers(samplers);
        }
    }

    private static int lines(String glsl) { return (int) glsl.lines().count(); }

    private static String lineWith(String glsl, String text) {
        return glsl.lines().filter(l -> l.contains(text)).findFirst().orElse("").strip();
    }

    private static List<String> tail(String glsl, int n) {
        List<String> all = glsl.lines().map(String::strip).filter(l -> !l.isEmpty()).toList();
        return all.subList(Math.max(0, all.size() - n), all.size());
    }
}
