// Stand-in for Iris's AlphaTest (not served by any registry here): only what Whitecap's checks name, written from them.
package net.irisshaders.iris.gl.blending;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The alpha test a program's fragments pass: none, or a comparison of the alpha with a reference. */
public record AlphaTest(@Nullable String comparison, float reference) {
    /** Every fragment passes. */
    public static final AlphaTest ALWAYS = new AlphaTest(null, 0f);

    /** The GLSL statement that discards a fragment whose alpha fails the test; empty when all pass. */
    public String discard(String alpha) {
        return comparison == null ? ""
                : String.format(Locale.ROOT, "if (!(%s %s %s)) discard;", alpha, comparison, reference);
    }
}
