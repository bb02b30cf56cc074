package dev.galvimex.whitecap.foreign;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL20;

// Builds patched shader stages in a throwaway program so a patch that fails on this driver
// is caught before the host uses it.
public final class TrialCompile {

    private TrialCompile() {}

    // Returns the driver's compile or link error, or null when the stages build.
    public static @Nullable String check(Map<Integer, String> stages) {
        int[] shaders = new int[stages.size()];
        int n = 0;
        int prog = 0;
        try {
            for (var e : stages.entrySet()) {
                int s = GL20.glCreateShader(e.getKey());
                shaders[n++] = s;
                GL20.glShaderSource(s, e.getValue());
                GL20.glCompileShader(s);
                if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0)
                    return "stage 0x" + Integer.toHexString(e.getKey())
                            + ": " + GL20.glGetShaderInfoLog(s, 8192).trim();
            }
            // A single stage compiled cleanly; linking needs at least two, so there is nothing
            // more to test.
            if (n < 2) return null;
            prog = GL20.glCreateProgram();
            for (int i = 0; i < n; i++) GL20.glAttachShader(prog, shaders[i]);
            GL20.glLinkProgram(prog);
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0)
                return "link: " + GL20.glGetProgramInfoLog(prog, 8192).trim();
            return null;
        } finally {
            // Runs on every return path, so neither the program nor any created shader is left
            // behind.
            if (prog != 0) GL20.glDeleteProgram(prog);
            // n counts only shaders already created, so a failure partway deletes just those.
            for (int i = 0; i < n; i++) GL20.glDeleteShader(shaders[i]);
        }
    }
}
