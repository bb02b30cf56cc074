/*
 * Checks the text transforms that splice Whitecap's GLSL into a host's shader stages.
 * prefixGlobals puts a whitecap_ prefix on a block's globals. vertex inserts a call at a
 * host-specific hook, and fragment wraps the host's main so Whitecap's code runs after it; both
 * return null when they cannot place the code or the stage is already patched. The last test runs
 * the full ForeignGlsl patches and checks that each whitecap_ name in them is declared exactly
 * once.
 */
package dev.galvimex.whitecap.foreign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J21: how Whitecap's GLSL goes into a host's program stages. */
class ForeignPatchTest {
    private static final String BLOCK = "void whitecap_hostVertex() {}";
    private static final String CALL = "whitecap_hostVertex();";

    @Test
    void prefixingRenamesTheBlocksGlobalsAndDropsWhatTheHostStageAlreadyHas() {
        // Directives the host stage already has are dropped, and each global declared at a line
        // start (define, uniform, const, struct or function) gets the prefix both in its
        // declaration and at each use.
        String out = ForeignPatch.prefixGlobals("""
                #version 150
                #extension GL_ARB_shading_language_420pack : enable
                #moj_import <whitecap:x.glsl>
                #define SCALE 2.0
                uniform vec4 Tuning;
                const float TAU = 6.28;
                struct Wave { float h; };
                Wave wave(float x) { return Wave(x * SCALE * TAU * Tuning.x); }
                float whitecap_kept(float x) { return wave(x).h; }
                    float indented(float x) { return x; }
                """);
        assertFalse(out.contains("#version") || out.contains("#extension") || out.contains("#moj_import"), out);
        assertTrue(out.contains("#define whitecap_SCALE 2.0") && out.endsWith("#undef whitecap_SCALE\n"), out);
        assertTrue(out.contains("uniform vec4 whitecap_Tuning;") && out.contains("const float whitecap_TAU"), out);
        assertTrue(out.contains("struct whitecap_Wave") && out.contains("whitecap_Wave whitecap_wave(float x)"), out);
        assertTrue(out.contains("return whitecap_Wave(x * whitecap_SCALE * whitecap_TAU * whitecap_Tuning.x);"), out);
        // A name that already starts with whitecap_ keeps a single prefix, while the wave call
        // inside it is still renamed.
        assertTrue(out.contains("float whitecap_kept(float x) { return whitecap_wave(x).h; }"), out);
        assertTrue(out.contains("    float indented(float x)"), "only signatures at the start of a line are renamed");
    }

    @Test
    void theVertexCallGoesAfterSodiumsInitOrBeforeDistantHorizonsPosition() {
        String iris = "void _vert_init() {}\nvoid main() {\n    _vert_init();\n    gl_Position = vec4(0.0);\n}\n";
        String out = ForeignPatch.vertex(iris, ForeignPatch.Host.IRIS_SODIUM, BLOCK, CALL);
        // The call lands on the same line, right after the hook call and before gl_Position is
        // written.
        assertTrue(out.contains("    _vert_init(); whitecap_hostVertex(); \n    gl_Position"), out);
        int block = out.indexOf(ForeignPatch.MARK);
        assertTrue(out.indexOf("void _vert_init") < block && block < out.indexOf("void main"), "the block sits above main");
        assertNull(ForeignPatch.vertex(out, ForeignPatch.Host.IRIS_SODIUM, BLOCK, CALL), "never twice");

        String dh = "void main() {\n    gl_Position = uCombinedMatrix * vec4(vertexWorldPos, 1.0);\n}\n";
        // The Distant Horizons stage has no init hook, so the call goes just before the
        // gl_Position assignment on that line.
        assertTrue(ForeignPatch.vertex(dh, ForeignPatch.Host.DH, BLOCK, CALL)
                .contains(" whitecap_hostVertex(); gl_Position = uCombinedMatrix"));

        assertNull(ForeignPatch.vertex(dh, ForeignPatch.Host.IRIS_SODIUM, BLOCK, CALL), "no hook");
        assertNull(ForeignPatch.vertex("void f() { _vert_init(); }\nvoid main() {}\n", ForeignPatch.Host.IRIS_SODIUM, BLOCK, CALL),
                "a hook before main does not count");
        // A main with a space before its parenthesis still counts as a second main.
        assertNull(ForeignPatch.vertex(iris + "void main () {}\n", ForeignPatch.Host.IRIS_SODIUM, BLOCK, CALL), "two mains");
    }

    @Test
    void theFragmentsMainIsWrappedSoTheApparatusRunsLastOnItsColourOutput() {
        // The location-0 output is declared second, yet it is the one expected to get the foam
        // call. The early return shows why main is wrapped: code appended inside the host's main
        // would be skipped by that return.
        String src = "out vec4 other;\nlayout(location = 0) out vec4 color;\nvoid main() {\n    color = vec4(1.0);\n"
                + "    if (color.a < 0.5) return;\n}\n";
        String out = ForeignPatch.fragment(src, "void whitecap_foam(inout vec4 c) {}", "whitecap_foam(OUT);");
        assertTrue(out.contains("void whitecap_hostMain() {\n    color = vec4(1.0);"), out);
        // OUT in the call is replaced by the colour output's name, and the new main runs the
        // renamed host main first.
        assertTrue(out.endsWith("void main() {\n    whitecap_hostMain();\n    whitecap_foam(color);\n}\n"), out);
        // Without a layout, the first out declaration is taken as the colour output and the in
        // declaration is skipped.
        assertEquals("fragColor", ForeignPatch.colorOutput("in vec4 c;\nout vec4 fragColor;\nout vec4 other;\n"));

        assertNull(ForeignPatch.fragment("void main() {}\n", "", "whitecap_foam(OUT);"), "no colour output");
        assertNull(ForeignPatch.fragment(out, "", "whitecap_foam(OUT);"), "never twice");
        assertNull(ForeignPatch.fragment(src + "void main(void) {}\n", "", "whitecap_foam(OUT);"), "two mains");
    }

    /** Sodium's vertex and fragment stages, as Iris hands them over (the names Whitecap's patch relies on). */
    private static final String SODIUM_VERTEX = """
            #version 330 core
            in vec3 a_Position;
            vec3 _vert_position;
            vec3 irs_Normal;
            vec4 irs_Tangent;
            void _vert_init() { _vert_position = a_Position; irs_Normal = vec3(0.0, 1.0, 0.0); irs_Tangent = vec4(1.0); }
            vec4 getVertexPosition() { return vec4(_vert_position, 1.0); }
            void main() {
                _vert_init();
                gl_Position = getVertexPosition();
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            layout(location = 0) out vec4 color;
            void main() {
                color = vec4(1.0);
            }
            """;
    /**
     * Matches a whitecap_ name where it is declared: after uniform, const, in, out or struct with
     * an optional type word, after a word at a line start, or after #define. The name must then be
     * followed by ; ( [ { = or whitespace.
     */
    private static final Pattern DECLARED = Pattern.compile(
            "(?m)(?:^|\\b(?:uniform|const|in|out|struct)\\s+(?:\\w+\\s+)?|^\\w+\\s+|#define\\s+)(whitecap_\\w+)\\s*[;(\\[{=\\s]");

    @Test
    void everyWhitecapNameThePatchesUseIsDeclaredInThemOnce() {
        String dhVertex = "in uvec2 irisData;\nvoid main() {\n    gl_Position = uCombinedMatrix * vec4(vertexWorldPos, 1.0);\n}\n";
        // Covers both boolean variants of the Sodium vertex patch, the packed, ground and DH
        // fragment stages, and the ground and DH vertex stages; the DH fragment first gets a
        // vertexWorldPos input declared before main.
        List<String> patched = List.of(
                ForeignGlsl.vertex(ForeignPatch.Host.IRIS_SODIUM, SODIUM_VERTEX, true),
                ForeignGlsl.vertex(ForeignPatch.Host.IRIS_SODIUM, SODIUM_VERTEX, false),
                ForeignGlsl.packFragment(FRAGMENT), ForeignGlsl.groundVertex(SODIUM_VERTEX),
                ForeignGlsl.groundFragment(FRAGMENT), ForeignGlsl.vertex(ForeignPatch.Host.DH, dhVertex),
                ForeignGlsl.dhFragment(FRAGMENT.replace("void main", "in vec3 vertexWorldPos;\nvoid main")));
        for (String stage : patched) {
            // Comments are stripped first, so a name that only appears in a comment counts neither
            // as a declaration nor as a use.
            String code = stage.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
            Map<String, Integer> declared = new HashMap<>();
            Matcher d = DECLARED.matcher(code);
            while (d.find()) declared.merge(d.group(1), 1, Integer::sum);
            // Each whitecap_ token, declarations included, must have matched DECLARED somewhere in
            // the same stage.
            Matcher used = Pattern.compile("\\bwhitecap_\\w+").matcher(code);
            while (used.find()) assertTrue(declared.containsKey(used.group()), used.group() + " is not declared in\n" + stage);
            // A count above one would mean a duplicate definition within one GLSL stage.
            declared.forEach((name, n) -> assertEquals(1, n, name + " is declared " + n + " times in\n" + stage));
        }
    }
}
