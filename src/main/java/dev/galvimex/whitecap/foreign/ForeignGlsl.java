/*
 * Builds the GLSL text that the host's shader stages get. The first call to common() reads three
 * bundled include files, renames their globals through ForeignPatch.prefixGlobals and caches the
 * result; most stage methods put that block ahead of a small stage-specific function. Each public
 * method returns null for a null source and otherwise hands its block and a call to
 * ForeignPatch.vertex or ForeignPatch.fragment. The stages come in pairs that share varyings:
 * vertex with foam set writes what packFragment reads, groundVertex feeds groundFragment, and the
 * DH vertex's water flag feeds dhFragment.
 */
package dev.galvimex.whitecap.foreign;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/// The `whitecap_` GLSL apparatus and the Whitecap rewrite of each proxied stage.
public final class ForeignGlsl {

    /**
     * These are read in this order and joined with newlines, and GLSL needs a name declared before
     * it is used, so a later file may use what an earlier one defines but not the other way round.
     */
    private static final String[] SOURCES = {
            "/assets/whitecap/shaders/include/whitecap_wave.glsl",
            "/assets/whitecap/shaders/include/whitecap_displace.glsl",
            "/assets/whitecap/shaders/include/whitecap_foreign.glsl"
    };

    /**
     * Stays null until common() first builds the block, and then holds it for every later stage.
     */
    @Nullable
    private static String common;

    private ForeignGlsl() {
    }

    /// Wave + displacement + foreign sources with their globals renamed, as one block.
    private static String common() {
        var c = common;
        if (c == null) {
            var sb = new StringBuilder();
            for (var path : SOURCES) {
                try (var in = ForeignGlsl.class.getResourceAsStream(path)) {
                    // getResourceAsStream gives null for an absent resource; turning that into an
                    // IOException lets one catch handle both a missing file and a failed read.
                    if (in == null) throw new IOException("missing " + path);
                    sb.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                } catch (IOException e) {
                    // A failed read throws instead of returning null, so the patch itself fails
                    // rather than quietly leaving the stage unpatched.
                    throw new IllegalStateException("[Whitecap] cannot read " + path, e);
                }
            }
            // The renaming runs on the joined text, so a name declared in one file and used in
            // another gets the same prefix in both.
            c = ForeignPatch.prefixGlobals(sb.toString());
            // The cache is set only after all three files have been read and renamed.
            common = c;
        }

        return c;
    }

    /// The host's `void whitecap_hostVertex()`: lifts the vertex on the waves for Iris/Sodium (tilting its normal
    /// when the host writes one), or flags DH water vertices.
    private static String hostFunction(ForeignPatch.Host host, String src, boolean foam) {
        // The placeholders are replaced in order, and FOAM comes last because FOAM_INIT and
        // FOAM_OUT contain it; replacing it first would leave text like "true_INIT". With foam
        // false, both foam placeholders become empty, the foam varyings are not declared, and
        // whitecap_Lift gets false for its foam argument.
        return switch (host) {
            case IRIS_SODIUM -> (foam
                    ? "out vec4 whitecap_vLook;\n"
                    + "out vec4 whitecap_vRec;\n"
                    + "out vec3 whitecap_vRel;\n"
                    : "")
                    + """
                    void whitecap_hostVertex() {
                        float h;
                        vec2 s;
                        vec4 look;
                        vec3 rec;
                        vec3 rel = getVertexPosition().xyz;
                        FOAM_INIT
                        if (whitecap_Lift(rel, true, false, FOAM, h, s, look, rec)) {
                            _vert_position.y += h;
                            NORMALS
                            FOAM_OUT
                        }
                    }
                    """
                    .replace("NORMALS",
                            src.contains("irs_Normal = ")
                                    ? """
                                    irs_Normal = whitecap_TiltNormal(irs_Normal, s * whitecap_PackLook.x);
                                                irs_Tangent = whitecap_TiltTangent(irs_Tangent, irs_Normal);""" : "")
                    .replace("FOAM_INIT", foam ? """
                            whitecap_vLook = vec4(0.0);
                                    whitecap_vRec = vec4(0.0);
                                    whitecap_vRel = rel;""" : "")
                    .replace("FOAM_OUT", foam ? """
                            whitecap_vLook = look;
                                        whitecap_vRec = vec4(rec, 1.0);""" : "")
                    .replace("FOAM", foam ? "true" : "false");
            // Writes a 1.0 or 0.0 flag that dhFragment tests against 0.5. Nothing here uses the
            // shared block.
            case DH -> """
                    out float whitecap_vDhWater;
                    void whitecap_hostVertex() {
                        whitecap_vDhWater = irisData.x == 12u && irisData.y == 1u ? 1.0 : 0.0;
                    }
                    """;
        };
    }

    /// Whitecap's vertex apparatus rewritten into a host vertex stage; `null` when it does not fit.
    public static @Nullable String vertex(ForeignPatch.Host host, @Nullable String src) {
        // Foam is off, so the stage declares no foam varyings.
        return vertex(host, src, false);
    }

    /// Its vertex apparatus rewritten into a host vertex stage, passing the foam varyings on when `foam` is set.
    public static @Nullable String vertex(ForeignPatch.Host host, @Nullable String src, boolean foam) {
        if (src == null) return null;

        // The DH function calls nothing from the shared block, so the block is not added for it.
        var block = (host == ForeignPatch.Host.DH ? "" : common()) + hostFunction(host, src, foam);
        // The call goes after _vert_init() for Iris/Sodium and in front of the gl_Position line
        // for DH.
        return ForeignPatch.vertex(src, host, block, "whitecap_hostVertex();");
    }

    /// Its fragment stage with foam painted over the pack's final water colour.
    public static @Nullable String packFragment(@Nullable String src) {
        if (src == null) return null;

        // It reads the foam varyings, so it only fits a pack whose vertex stage was patched with
        // foam set. In the vertex stage, whitecap_vRec.w becomes 1.0 only where the lift succeeds.
        // The near factor is 1 out to 96 blocks and 0 from 192; at 144 it is 0.5. Brightness: if
        // the brightest channel is 0.5, the foam is scaled by 1.3, and any channel above about
        // 1.15 reaches the 3.0 cap.
        var block = common() + """
                in vec4 whitecap_vLook;
                in vec4 whitecap_vRec;
                in vec3 whitecap_vRel;
                void whitecap_foam(inout vec4 c) {
                    if (whitecap_vRec.w < 0.5) return;
                    // A pack fogs its water where it lights it, and the foam goes on after: it thins out with distance
                    // instead of standing bright against fogged water.
                    float near = 1.0 - smoothstep(96.0, 192.0, length(whitecap_vRel.xz));
                    if (near <= 0.0) return;
                    vec2 xz = mod(vec2(whitecap_SeaCamMod.xy & 63) + whitecap_SeaCamFrac.xz + whitecap_vRel.xz, 64.0);
                    vec3 col;
                    float f = whitecap_Foam(whitecap_vLook, whitecap_vRec.x, whitecap_vRec.y, whitecap_vRec.z, xz, col)
                            * near;
                    // White on the pack's own scale: a good deal brighter than the water the pack has just lit here,
                    // whatever units that is in and however dark its night is. Capped, so a sun glint under the foam
                    // does not set it on fire.
                    col *= clamp(max(c.r, max(c.g, c.b)) * 2.6, 0.0, 3.0);
                    c.rgb = mix(c.rgb, col, f);
                    c.a = max(c.a, f);
                }
                """;
        // OUT becomes the name of the stage's colour output, as found by ForeignPatch.colorOutput.
        return ForeignPatch.fragment(src, block, "whitecap_foam(OUT);");
    }

    /// Its terrain vertex stage carrying the vertex's relative position on to the fragment stage.
    public static @Nullable String groundVertex(@Nullable String src) {
        if (src == null) return null;

        // This only copies the position, so it needs no shared block.
        var block = """
                out vec3 whitecap_vRel;
                void whitecap_hostVertex() {
                    whitecap_vRel = getVertexPosition().xyz;
                }
                """;
        return ForeignPatch.vertex(src, ForeignPatch.Host.IRIS_SODIUM, block, "whitecap_hostVertex();");
    }

    /// Its terrain fragment stage with the shore wash painted over the final colour.
    public static @Nullable String groundFragment(@Nullable String src) {
        if (src == null) return null;

        // The top-face test keeps faces whose normal is within about 26.6 degrees of up, since
        // n.y² ≥ 0.8·|n|² means cos² ≥ 0.8. Foam is scaled from the lit colour before the wet
        // factor darkens it. At full wet and near, the colour is multiplied by (0.70, 0.67, 0.62).
        var block = common() + """
                in vec3 whitecap_vRel;
                void whitecap_wash(inout vec4 c) {
                    if (whitecap_SeaCamFrac.w < 0.5) return;
                    // As the foam on the pack's water: it thins out with distance instead of standing bright in the fog.
                    float near = 1.0 - smoothstep(96.0, 192.0, length(whitecap_vRel.xz));
                    if (near <= 0.0) return;
                    // Top faces only: the face's own normal, whatever the pack did with the one it was given.
                    vec3 n = cross(dFdx(whitecap_vRel), dFdy(whitecap_vRel));
                    if (n.y <= 0.0 || n.y * n.y < 0.8 * dot(n, n)) return;
                    float foam;
                    float film;
                    float wet;
                    vec3 foamCol;
                    if (!whitecap_Wash(whitecap_vRel, foam, foamCol, film, wet)) return;
                    // White on the pack's own scale (see the water's foam): a little brighter than the sand the
                    // pack has just lit here, taken before the wet darkens it.
                    foamCol *= max(c.r, max(c.g, c.b)) * 1.22;
                    // Wet ground is darker and a little richer, not bluer; the film over it is the sea's, thin and clear:
                    // cooler and a shade darker than the sand it runs over.
                    c.rgb *= mix(vec3(1.0), vec3(0.70, 0.67, 0.62), wet * near);
                    c.rgb = mix(c.rgb, c.rgb * vec3(0.66, 0.84, 0.95), film * near);
                    c.rgb = mix(c.rgb, foamCol, foam * near);
                }
                """;
        return ForeignPatch.fragment(src, block, "whitecap_wash(OUT);");
    }

    /// Its DH fragment stage with the far water shaded from the swell's slope: sun light and shade, and a fresnel
    /// tint toward the sky colour.
    public static @Nullable String dhFragment(@Nullable String src) {
        if (src == null) return null;

        // A zero sun direction would make normalize undefined, and the tiny z offset avoids that.
        // Sun strength reaches full once l.y is 0.25. Both lit and fres subtract their value for
        // flat water, so water with zero slope keeps its colour, and only the slope brightens,
        // darkens or tints it. Brightness stays between 0.7 and 1.35. When whitecap_DebugMode is
        // 7, the slopes are shown around 0.5 and the height in blue.
        var block = common() + """
                in float whitecap_vDhWater;
                uniform vec3 whitecap_SunDir;
                uniform vec3 whitecap_SkyColor;
                uniform int whitecap_DebugMode;
                void whitecap_shadeDh(inout vec4 c) {
                    if (whitecap_vDhWater < 0.5) return;
                    float fade;
                    float height;
                    // A swell's slope is a few hundredths; on water that is a flat colour, tens of blocks a pixel, that
                    // reads as nothing. Steepened for the light alone, the way distant water always looks steeper
                    // than it is: the shape stays the swell's, the light and shade of it become visible.
                    vec2 s = whitecap_FarSlope(vertexWorldPos, fade, height) * 6.0;
                    if (fade <= 0.0) return;
                    if (whitecap_DebugMode == 7) {
                        c.rgb = vec3(0.5 + 2.0 * s.x, 0.5 + 2.0 * s.y, height);
                        return;
                    }
                    vec3 n = normalize(vec3(-s.x, 1.0, -s.y));
                    vec3 v = normalize(-vertexWorldPos);
                    vec3 l = normalize(whitecap_SunDir + vec3(0.0, 0.0, 0.0001));
                    float sun = clamp(l.y * 4.0, 0.0, 1.0);
                    float lit = dot(n, l) - l.y;
                    float fres = pow(1.0 - clamp(dot(n, v), 0.0, 1.0), 5.0) - pow(1.0 - clamp(v.y, 0.0, 1.0), 5.0);
                    c.rgb *= clamp(1.0 + 1.2 * lit * sun + 0.12 * (height - 0.5), 0.7, 1.35);
                    c.rgb = mix(c.rgb, whitecap_SkyColor * (0.4 + 0.6 * sun), clamp(fres * 0.9, -0.25, 0.4) * fade);
                }
                """;
        return ForeignPatch.fragment(src, block, "whitecap_shadeDh(OUT);");
    }
}
