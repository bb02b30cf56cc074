/*
 * Checks how Whitecap grafts its waves into a shader pack's water when Iris draws through Sodium.
 * arm registers an Iris location with the loader and asks a freshly loaded IrisMixinPlugin whether
 * its SodiumPrograms hook applies. The pipeline tests build IrisRenderingPipeline from the small
 * pack in PACK, then inspect each pass's sources and sampler bindings and whether the sheet hides
 * or stands down. Tests change the loader's mod list and WhitecapConfig, so each restores them in
 * finally: the last arm re-registers the real jar, and shaderPackWaves goes back to true.
 */
package dev.galvimex.whitecap.compat.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dev.galvimex.whitecap.IrisDetect;
import dev.galvimex.whitecap.TestGame;
import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.foreign.ForeignGlsl;
import dev.galvimex.whitecap.foreign.ForeignPatch;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.SodiumPrograms;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;

/** J21: a shader pack's water under Whitecap, through the Iris hooks IrisMixinPlugin arms. */
class IrisWavesTest {
    /** A pack's water and terrain, in the old names Iris rewrites for Sodium. */
    private static final String VSH = """
            #version 120
            varying vec4 tint;
            void main() {
                gl_Position = gl_ProjectionMatrix * gl_ModelViewMatrix * gl_Vertex;
                tint = gl_Color;
            }
            """;
    private static final String FSH = """
            #version 120
            varying vec4 tint;
            void main() {
                gl_FragData[0] = tint;
            }
            """;
    /**
     * Water and terrain use the same pair of sources, so any difference between their built passes
     * comes from the patch alone.
     */
    private static final Map<String, String> PACK = Map.of("gbuffers_water.vsh", VSH, "gbuffers_water.fsh", FSH,
            "gbuffers_terrain.vsh", VSH, "gbuffers_terrain.fsh", FSH);

    /** The loader lists Iris's file (folder or jar); the plugin reads it: whether the hooks are armed. */
    private static boolean arm(Path iris) {
        // A new plugin is made and loaded for each check, so its answer depends only on the
        // location just registered.
        LoadingModList.get().add("iris", "1.8.1", iris);
        IrisMixinPlugin plugin = new IrisMixinPlugin();
        plugin.onLoad("dev.galvimex.whitecap.compat.iris.mixin");
        return plugin.shouldApplyMixin("net.irisshaders.iris.pipeline.programs.SodiumPrograms",
                "dev.galvimex.whitecap.compat.iris.mixin.IrisSodiumProgramsMixin");
    }

    private static Path irisJar() throws Exception {
        // Where Iris's API class was loaded from: the jar the third test opens as a zip file
        // system.
        return Path.of(IrisApi.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    void aPacksPatchedPassesBuildItsWaterCarriesTheWavesAndAPatchThatWillNotCompileLeavesThePassItsOwn() throws Exception {
        assertTrue(arm(irisJar()));
        MinecraftServer server = TestGame.server();
        IrisRenderingPipeline pipeline = null;
        try {
            TestGame.play(server, 4, 0, false);
            // A global of the name Whitecap's wave function takes: the pack builds alone, its patch does not.
            pipeline = new IrisRenderingPipeline(Map.of("gbuffers_water.vsh", VSH.replace("varying vec4 tint;", "varying vec4 tint;\nfloat whitecap_Lift;"),
                    "gbuffers_water.fsh", FSH));
            // The pipeline still builds, but the translucent pass lacks the patch mark: the
            // patched source would not compile, so the pack's own vertex source was kept.
            assertFalse(pipeline.getSodiumPrograms().sources("translucent").get(PatchShaderType.VERTEX).contains(ForeignPatch.MARK),
                    "refused by the compiler: the pass keeps the pack's own sources");
            // Destroyed before the next pipeline is built, so only one is live at a time.
            pipeline.destroy();

            pipeline = new IrisRenderingPipeline(PACK);
            SodiumPrograms programs = pipeline.getSodiumPrograms();
            assertTrue(programs.sources("translucent").get(PatchShaderType.VERTEX).contains(ForeignPatch.MARK), "the water pass is built from the patch");
            // The patched water pass binds exactly Whitecap's two samplers.
            assertEquals(Set.of("whitecap_SeaMap", "whitecap_FoamTex"), programs.samplers("translucent").bindings().keySet());
            // Twenty ticks let the client see the pack before the sheet flags are read.
            TestGame.tick(server, 20);
            // The sheet is hidden but Whitecap does not stand down: the pack's own water is the
            // one displaced.
            assertTrue(Whitecap.sheetHidden() && !Whitecap.standingDown(), "the pack draws the water and Whitecap moves it");
            assertTrue(TestGame.command("whitecap status").contains("[Whitecap] shader pack: its water carries the waves"
                    + " (the pack draws the water, Whitecap moves it; the sheet steps aside)"));
        } finally {
            // Destroy, then tick, so the client sees no pack before the server quits.
            if (pipeline != null) pipeline.destroy();
            TestGame.tick(server, 20);
            TestGame.quit(server);
        }
    }

    @Test
    void aPackWithWavesOffKeepsItsWaterAndWhitecapStandsDownUnderIt() throws Exception {
        assertTrue(arm(irisJar()), "the hooks are armed for an Iris of the shape they graft onto");
        // Set on the live config object rather than through a file, so it must be set back in
        // finally.
        WhitecapConfig.get().shaderPackWaves = false;
        MinecraftServer server = TestGame.server();
        IrisRenderingPipeline pipeline = null;
        try {
            TestGame.play(server, 4, 0, false);
            pipeline = new IrisRenderingPipeline(PACK);
            SodiumPrograms programs = pipeline.getSodiumPrograms();
            // Both passes still build; with waves off, neither carries the patch mark nor any of
            // Whitecap's samplers.
            assertEquals(Set.of("terrain", "translucent"), programs.passes());
            for (String pass : programs.passes()) {
                assertFalse(programs.sources(pass).get(PatchShaderType.VERTEX).contains(ForeignPatch.MARK), pass);
                assertEquals(Set.of(), programs.samplers(pass).bindings().keySet(), "none of Whitecap's samplers in " + pass);
            }
            TestGame.tick(server, 20);
            assertTrue(Whitecap.sheetHidden() && Whitecap.standingDown(), "the pack draws the water, flat");
            List<String> status = TestGame.command("whitecap status");
            assertTrue(status.contains("[Whitecap] shader pack: its water lies flat, because Waves under shader packs is off"
                    + " (switched back on, it takes effect when the pack is next loaded)"), status.toString());
            // The reason nothing is drawn comes as the last status line.
            assertTrue(status.get(status.size() - 1).startsWith("[Whitecap] DRAWING NOTHING because: a shader pack is active"
                    + " and its water does not carry the waves"), status.toString());
        } finally {
            if (pipeline != null) pipeline.destroy();
            WhitecapConfig.get().shaderPackWaves = true;
            TestGame.tick(server, 20);
            TestGame.quit(server);
        }
        // After the destroy and the ticks, no pack is reported active, so later tests start
        // without one.
        assertFalse(IrisDetect.shaderPackActive());
    }

    @Test
    void anIrisOfAnotherShapeArmsNoHook() throws Exception {
        // A temporary folder that first holds exactly the classes IrisShape.CLASSES names, copied
        // from the real jar, so arm accepts it.
        Path other = Files.createTempDirectory("iris");
        try (FileSystem jar = FileSystems.newFileSystem(irisJar())) {
            for (String c : IrisShape.CLASSES) {
                Files.createDirectories(other.resolve(c).getParent());
                Files.copy(jar.getPath(c), other.resolve(c));
            }
            assertTrue(arm(other));
            // An ExtendedShader without iris$setupState.
            Files.copy(jar.getPath(IrisShape.HOLDER), other.resolve(IrisShape.SHADER), StandardCopyOption.REPLACE_EXISTING);
            assertFalse(arm(other));
            // With the key class gone as well, the plugin still refuses.
            Files.delete(other.resolve(IrisShape.KEY));
            assertFalse(arm(other), "its classes are elsewhere");
        } finally {
            // Re-registers the real jar so later tests find Iris armed again.
            arm(irisJar());
        }
    }

    @Test
    void aPatchedProgramTakesTheSeaMapAndFoamAndKeepsWhatFitsWhenUnitsRunOut() {
        // The pack's water sources, built as Iris would build them, patched without any pipeline:
        // the vertex source for the IRIS_SODIUM host, the fragment source through packFragment.
        Map<PatchShaderType, String> water = ShaderCreator.create(ShaderKey.SODIUM_TERRAIN_TRANSLUCENT, PACK);
        List<String> patched = List.of(ForeignGlsl.vertex(ForeignPatch.Host.IRIS_SODIUM, water.get(PatchShaderType.VERTEX), true),
                ForeignGlsl.packFragment(water.get(PatchShaderType.FRAGMENT)));
        // Sixteen texture units leave room for both samplers.
        SamplerHolder samplers = new SamplerHolder(patched, 16);
        IrisWaves.addSamplers(samplers);
        assertEquals(Set.of("whitecap_SeaMap", "whitecap_FoamTex"), samplers.bindings().keySet());

        // With a single free unit the sea map is bound and the foam texture dropped, rather than
        // the call failing.
        SamplerHolder full = new SamplerHolder(patched, 1);
        IrisWaves.addSamplers(full);
        assertEquals(Set.of("whitecap_SeaMap"), full.bindings().keySet());
        assertNull(full.binding("whitecap_FoamTex"));
    }
}
