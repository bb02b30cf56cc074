package dev.galvimex.whitecap.foreign;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Splices Whitecap's GLSL apparatus into a host program's shader stages.
///
/// A vertex stage gets a call placed where the host's geometry settles, and a fragment stage has its `main` wrapped
/// so the apparatus runs on its finished colour. The apparatus's globals are prefixed `whitecap_`, so they do not
/// clash with the host's own names.
public final class ForeignPatch {

    /// Marks Whitecap-written text; its presence guards against patching a stage twice.
    public static final String MARK = "/* whitecap:foreign */";

    /**
     * Only a parameterless main matches. A second match anywhere, even in a comment, makes vertex
     * and fragment give up.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");
    private static final Pattern VERT_INIT_CALL = Pattern.compile("\\b_vert_init\\s*\\(\\s*\\)\\s*;");
    private static final Pattern DH_GL_POSITION = Pattern.compile(
            "gl_Position\\s*=\\s*uCombinedMatrix\\s*\\*\\s*vec4\\s*\\(\\s*vertexWorldPos\\s*,\\s*1\\.0\\s*\\)\\s*;");

    private static final Pattern EXTENSION = Pattern.compile("(?m)^\\s*#\\s*extension[^\\n]*\\n");
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*#\\s*version[^\\n]*\\n");
    private static final Pattern OUT0 = Pattern.compile(
            "layout\\s*\\(\\s*location\\s*=\\s*0\\s*\\)\\s*out\\s+(?:highp\\s+|mediump\\s+|lowp\\s+)?vec4\\s+(\\w+)\\s*;");
    private static final Pattern OUT_ANY = Pattern.compile(
            "(?m)^\\s*out\\s+(?:highp\\s+|mediump\\s+|lowp\\s+)?vec4\\s+(\\w+)\\s*;");

    /// GLSL keywords and `main`, never renamed.
    private static final Set<String> RESERVED = Set.of("main", "if", "else", "for", "while", "do", "return", "switch",
            "case", "break", "continue", "discard", "true", "false", "in", "out", "inout", "uniform", "const");

    private ForeignPatch() {
    }

    /// The host programs behind the proxied stages.
    public enum Host {
        IRIS_SODIUM,
        DH
    }

    /// A host vertex stage with the apparatus placed above its `main` and `call` spliced into it; `null` when the
    /// stage is missing, already patched, has no single `main`, or lacks the hook.
    ///
    /// `void main()` is matched with the whitespace allowed between its tokens.
    ///
    /// @param host  the host program this stage runs as
    /// @param block the Whitecap apparatus, defining what `call` calls
    /// @param call  the call made after `_vert_init()`, or for DH before the `gl_Position` line
    public static String vertex(final String src, final Host host, final String block, final String call) {
        // MARK is the guard against patching twice. A stage already carrying it comes back as null
        // rather than being patched again.
        if (src == null || src.contains(MARK)) return null;

        final var m = MAIN.matcher(src);
        if (!m.find()) return null;
        final var mainAt = m.start();
        // More than one main is treated as ambiguous and the stage is left alone.
        if (m.find()) return null;
        final var hook = (host == Host.DH ? DH_GL_POSITION : VERT_INIT_CALL).matcher(src);
        // The hook is searched for only from main onwards, so a matching line before main is
        // ignored.
        if (!hook.find(mainAt)) return null;
        // DH gets the call before its gl_Position line, so the call can still affect what gets
        // projected. Iris/Sodium gets it after _vert_init(), once the vertex is set up.
        final var at = host == Host.DH ? hook.start() : hook.end();

        final var sb = new StringBuilder(src.length() + block.length() + call.length() + 64);
        // The block goes in just above main, so everything it defines is declared before main
        // calls it.
        sb.append(src, 0, mainAt).append('\n').append(MARK).append('\n').append(block).append('\n')
                .append(src, mainAt, at).append(' ').append(call).append(' ').append(src, at, src.length());
        return sb.toString();
    }

    /// A host fragment stage whose finished colour is handed to `after`, with `OUT` standing for the colour output.
    ///
    /// The original `main` is renamed `whitecap_hostMain`, and a fresh `main` calls it and then `after`, so the
    /// apparatus runs last whatever early returns the original has.
    public static String fragment(final String src, final String block, final String after) {
        if (src == null || src.contains(MARK)) return null;

        final var out = colorOutput(src);
        if (out == null) return null;

        final var m = MAIN.matcher(src);
        if (!m.find()) return null;
        final var mainAt = m.start();
        // This is the 'main' inside the match found just above, since indexOf starts searching at
        // the match's start. The +4 further down skips its four letters.
        final var nameAt = src.indexOf("main", mainAt);
        if (m.find()) return null;

        final var sb = new StringBuilder(src.length() + block.length() + after.length() + 128);
        // A new main calls the renamed original and then `after`. An early return in the original
        // therefore cannot skip the apparatus.
        sb.append(src, 0, mainAt).append('\n').append(MARK).append('\n').append(block).append('\n')
                .append(src, mainAt, nameAt).append("whitecap_hostMain").append(src, nameAt + 4, src.length())
                .append("\nvoid main() {\n    whitecap_hostMain();\n    ")
                .append(after.replace("OUT", out)).append("\n}\n");
        return sb.toString();
    }

    /// The identifier of the stage's written colour: its `layout(location = 0)` output, else its first `out vec4`.
    public static String colorOutput(final String src) {
        var m = OUT0.matcher(src);
        // location = 0 wins. Without it, the first `out vec4` in the text is taken, and null means
        // the stage is not patched.
        if (m.find()) return m.group(1);

        m = OUT_ANY.matcher(src);
        return m.find() ? m.group(1) : null;
    }

    /// The apparatus source without its `#version`, `#extension` and `#moj_import` lines, its globals renamed
    /// `whitecap_`.
    ///
    /// Macros are renamed too and `#undef`d at the end, so nothing after the block sees them.
    public static String prefixGlobals(final String glsl) {
        var text = VERSION.matcher(glsl).replaceAll("");
        text = EXTENSION.matcher(text).replaceAll("");
        text = text.replaceAll("(?m)^\\s*#\\s*moj_import[^\\n]*\\n", "");

        final var names = new LinkedHashSet<String>();
        final var macros = new LinkedHashSet<String>();
        // Macro names are gathered twice: into `names` so they get renamed, and into `macros` so
        // they get #undef'd once the block ends.
        collect(text, "(?m)^\\s*#\\s*define\\s+(\\w+)", names);
        collect(text, "(?m)^\\s*#\\s*define\\s+(\\w+)", macros);
        collect(text, "(?m)^\\s*(?:uniform|const)\\s+(?:highp\\s+|mediump\\s+|lowp\\s+)?\\w+\\s+(\\w+)", names);
        collect(text, "(?m)^(?:flat\\s+)?(?:in|out)\\s+\\w+\\s+(\\w+)\\s*;", names);

        // Struct names can head function signatures as return types.
        final var structs = new LinkedHashSet<String>();
        collect(text, "(?m)^\\s*struct\\s+(\\w+)", structs);
        // Struct names are renamed, and they also count as return types in the function scan
        // below.
        names.addAll(structs);

        final var types = "float|int|uint|bool|void|vec[234]|ivec[234]|uvec[234]|bvec[234]|mat[234](?:x[234])?"
                + (structs.isEmpty() ? "" : "|" + String.join("|", structs));
        // Functions are found only when the return type starts the line. Indented or qualified
        // signatures are not renamed.
        collect(text, "(?m)^(?:highp\\s+|mediump\\s+|lowp\\s+)?(?:" + types + ")\\s+(\\w+)\\s*\\(", names);

        names.removeAll(RESERVED);
        for (final var n : names) {
            // Names that already start with whitecap_ are skipped, so running this twice does not
            // give whitecap_whitecap_.
            if (n.startsWith("whitecap_") || n.equals("main")) continue;

            // Renaming uses whole-word matches, so it also rewrites matches inside comments and
            // strings. For example, a global `foo` becomes `whitecap_foo`.
            text = text.replaceAll("\\b" + Pattern.quote(n) + "\\b", "whitecap_" + n);
        }

        final var sb = new StringBuilder(text);
        for (final var macro : macros) {
            final var renamed = macro.startsWith("whitecap_") ? macro : "whitecap_" + macro;
            // Macros come out renamed, matching the rename done above, so the #undef hits the name
            // as it now stands.
            sb.append("\n#undef ").append(renamed);
        }

        return sb.append('\n').toString();
    }

    private static void collect(final String text, final String regex, final Set<String> into) {
        final var m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            into.add(m.group(1));
        }
    }
}
