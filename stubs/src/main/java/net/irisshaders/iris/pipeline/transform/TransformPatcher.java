// Stand-in for Iris's TransformPatcher (not served by any registry here): only what Whitecap's checks name, written from them.
package net.irisshaders.iris.pipeline.transform;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.blending.AlphaTest;

import org.jetbrains.annotations.Nullable;

/**
 * Rewrites a pack program, written against the old fixed-function names (gl_Vertex, gl_FragData, ...), into
 * the core stages Sodium draws its terrain with: the vertex stage reads Sodium's vertex attributes through
 * {@code _vert_init()}, which fills {@code _vert_position} (the vertex in its chunk section), its colour,
 * texture and light coordinates and {@code irs_Normal}/{@code irs_Tangent}; {@code getVertexPosition()} gives
 * the vertex relative to the camera. Only the names listed below are rewritten.
 */
public final class TransformPatcher {
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*#\\s*version[^\\n]*\\n");
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)\\s*\\{");

    private static final String[][] VERTEX_NAMES = {
            {"ftransform()", "(iris_ProjMat * iris_ModelViewMat * getVertexPosition())"},
            {"gl_ModelViewProjectionMatrix", "(iris_ProjMat * iris_ModelViewMat)"},
            {"gl_ModelViewMatrix", "iris_ModelViewMat"},
            {"gl_ProjectionMatrix", "iris_ProjMat"},
            {"gl_NormalMatrix", "iris_NormalMat"},
            {"gl_Vertex", "getVertexPosition()"},
            {"gl_Normal", "irs_Normal"},
            {"gl_Color", "_vert_color"},
            {"gl_MultiTexCoord0", "vec4(_vert_tex_diffuse_coord, 0.0, 1.0)"},
            {"gl_MultiTexCoord1", "vec4(_vert_tex_light_coord, 0.0, 1.0)"},
            {"at_tangent", "irs_Tangent"},
    };

    private static final String SODIUM_VERTEX = """
            in vec3 a_Position;
            in vec4 a_Color;
            in vec2 a_TexCoord;
            in ivec2 a_LightCoord;
            in vec3 a_Normal;
            in vec4 a_Tangent;
            uniform vec3 u_RegionOffset;
            uniform mat4 iris_ModelViewMat;
            uniform mat4 iris_ProjMat;
            uniform mat3 iris_NormalMat;
            vec3 _vert_position;
            vec4 _vert_color;
            vec2 _vert_tex_diffuse_coord;
            vec2 _vert_tex_light_coord;
            vec3 irs_Normal;
            vec4 irs_Tangent;
            void _vert_init() {
                _vert_position = a_Position;
                _vert_color = a_Color;
                _vert_tex_diffuse_coord = a_TexCoord;
                _vert_tex_light_coord = vec2(a_LightCoord) / 256.0;
                irs_Normal = a_Normal;
                irs_Tangent = a_Tangent;
            }
            vec4 getVertexPosition() {
                return vec4(_vert_position + u_RegionOffset, 1.0);
            }
            """;

    private TransformPatcher() {}

    /**
     * The program's stages for Sodium, by stage; null when it lacks a vertex or fragment stage. The texture
     * map renames samplers (from → to); a shadow program is transformed alike.
     */
    public static @Nullable Map<PatchShaderType, String> patchSodium(String name, @Nullable String vertex,
            @Nullable String geometry, @Nullable String tessControl, @Nullable String tessEval, @Nullable String fragment,
            AlphaTest alpha, Object2ObjectMap<String, String> textureMap, boolean shadow) {
        if (vertex == null || fragment == null) return null;
        Map<PatchShaderType, String> out = new EnumMap<>(PatchShaderType.class);

        String v = core(vertex, textureMap).replaceAll("\\battribute\\s", "in ").replaceAll("\\bvarying\\s", "out ");
        // Plain text replacement here, so names inside comments or longer identifiers change too
        // (gl_VertexID becomes getVertexPosition()ID); Iris rewrites the parsed shader instead.
        for (String[] n : VERTEX_NAMES) v = v.replace(n[0], n[1]);
        Matcher main = MAIN.matcher(v);
        if (!main.find()) throw new IllegalArgumentException(name + ".vsh has no void main()");
        v = v.substring(0, main.start()) + SODIUM_VERTEX + v.substring(main.start(), main.end())
                + "\n    _vert_init();" + v.substring(main.end());
        out.put(PatchShaderType.VERTEX, v);

        String f = core(fragment, textureMap).replaceAll("\\bvarying\\s", "in ")
                .replace("gl_FragData[0]", "iris_FragData0").replace("gl_FragColor", "iris_FragData0");
        main = MAIN.matcher(f);
        if (!main.find()) throw new IllegalArgumentException(name + ".fsh has no void main()");
        f = f.substring(0, main.start()) + "layout(location = 0) out vec4 iris_FragData0;\n" + f.substring(main.start());
        if (alpha.comparison() != null) {
            f = f.replaceFirst("\\bvoid\\s+main\\s*\\(", "void iris_packMain(")
                    + "\nvoid main() {\n    iris_packMain();\n    " + alpha.discard("iris_FragData0.a") + "\n}\n";
        }
        out.put(PatchShaderType.FRAGMENT, f);

        if (geometry != null) out.put(PatchShaderType.GEOMETRY, core(geometry, textureMap));
        if (tessControl != null) out.put(PatchShaderType.TESS_CONTROL, core(tessControl, textureMap));
        if (tessEval != null) out.put(PatchShaderType.TESS_EVAL, core(tessEval, textureMap));
        return out;
    }

    /** A stage under the core profile: #version 330 core, texture2D as texture, the samplers renamed. */
    private static String core(String stage, Object2ObjectMap<String, String> textureMap) {
        String s = "#version 330 core\n" + VERSION.matcher(stage).replaceAll("");
        s = s.replaceAll("\\btexture2D\\s*\\(", "texture(");
        for (var e : textureMap.object2ObjectEntrySet())
            s = s.replaceAll("\\b" + Pattern.quote(e.getKey()) + "\\b", Matcher.quoteReplacement(e.getValue()));
        return s;
    }
}
