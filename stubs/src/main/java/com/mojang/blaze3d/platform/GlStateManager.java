// Stand-in for Minecraft 1.21.1's GlStateManager (not served by any registry here): only what Whitecap and the
// other stand-ins call. Each call goes to OpenGL, in the context the window made current (Window).
package com.mojang.blaze3d.platform;

import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    private static int activeTexture = GL13.GL_TEXTURE0;

    // ---- textures ----
    public static int _genTexture() { return GL11.glGenTextures(); }
    public static void _deleteTexture(int texture) { GL11.glDeleteTextures(texture); }
    public static void _bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }

    /**
     * This always calls GL; Minecraft's skips the call when that unit is already active.
     */
    public static void _activeTexture(int texture) {
        activeTexture = texture;
        GL13.glActiveTexture(texture);
    }

    public static int _getActiveTexture() { return activeTexture; }
    public static void _texParameter(int target, int name, int value) { GL11.glTexParameteri(target, name, value); }
    public static void _pixelStore(int name, int value) { GL11.glPixelStorei(name, value); }

    // ---- framebuffers ----
    public static int glGenFramebuffers() { return GL30.glGenFramebuffers(); }
    public static void _glDeleteFramebuffers(int framebuffer) { GL30.glDeleteFramebuffers(framebuffer); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1,
                                          int dstY1, int mask, int filter) {
        GL30.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }

    // ---- programs ----
    public static int glCreateProgram() { return GL20.glCreateProgram(); }
    public static void glDeleteProgram(int program) { GL20.glDeleteProgram(program); }
    public static void _glUseProgram(int program) { GL20.glUseProgram(program); }
    public static int glGetProgrami(int program, int pname) { return GL20.glGetProgrami(program, pname); }
    public static String glGetProgramInfoLog(int program, int maxLength) { return GL20.glGetProgramInfoLog(program, maxLength); }

    /**
     * Compiles each stage (by its GL shader type) and links them into the program, each vertex attribute bound to
     * its index first. A stage that does not compile throws with the compiler's log; a failed link leaves the
     * program unlinked, as GL does (its info log says why). The stand-ins of the game's, Iris's and Distant
     * Horizons' program builders share this.
     */
    public static void compileAndLink(int program, Map<Integer, String> stages, String... attributes) {
        int[] shaders = new int[stages.size()];
        int n = 0;
        try {
            for (Map.Entry<Integer, String> stage : stages.entrySet()) {
                int shader = shaders[n++] = GL20.glCreateShader(stage.getKey());
                GL20.glShaderSource(shader, stage.getValue());
                GL20.glCompileShader(shader);
                if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
                    throw new IllegalArgumentException((stage.getKey() == GL20.GL_VERTEX_SHADER ? "vertex" : stage.getKey() == GL20.GL_FRAGMENT_SHADER
                            ? "fragment" : "0x" + Integer.toHexString(stage.getKey())) + " stage: " + GL20.glGetShaderInfoLog(shader, 32768).trim());
                GL20.glAttachShader(program, shader);
            }
            for (int i = 0; i < attributes.length; i++) GL20.glBindAttribLocation(program, i, attributes[i]);
            GL20.glLinkProgram(program);
        } finally {
            for (int i = 0; i < n; i++) GL20.glDeleteShader(shaders[i]);
        }
    }

    // ---- fixed-function state ----
    public static void _enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    /**
     * Each state call here always reaches GL, unlike Minecraft's GlStateManager, which remembers
     * the state and skips a call that changes nothing.
     */
    public static void _disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
    public static void _enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void _depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void _depthMask(boolean mask) { GL11.glDepthMask(mask); }
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { GL11.glColorMask(r, g, b, a); }
    public static void _enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void _disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void _enablePolygonOffset() { GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void _disablePolygonOffset() { GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL); }
    public static void _polygonOffset(float factor, float units) { GL11.glPolygonOffset(factor, units); }
}
