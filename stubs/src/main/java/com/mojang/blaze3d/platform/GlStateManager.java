// Stand-in for Minecraft 1.21.1's GlStateManager (not served by any registry here): only what Whitecap calls.
// No GL context exists: every call records the state it would set and hands out object ids from counters; a
// program id is answered as linked when the stand-in ShaderInstance registered it so.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private GlStateManager() {}

    private record Program(boolean linked, String log) {}

    private static int nextId = 1;
    private static final Set<Integer> TEXTURES = new HashSet<>();
    private static final Set<Integer> FRAMEBUFFERS = new HashSet<>();
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    private static final Map<Integer, Integer> TEXTURE_PARAMETERS = new HashMap<>();
    private static final Map<Integer, Integer> PIXEL_STORE = new HashMap<>();
    private static final int[] BOUND_TEXTURE = new int[32];

    private static int activeTexture = GL13.GL_TEXTURE0;
    private static int readFramebuffer, drawFramebuffer;
    private static int currentProgram;
    private static int blits;

    // ---- recorded fixed-function state (RenderSystem sets it through here) ----
    private static boolean blend, depthTest, depthMask = true, cull = true, polygonOffset;
    private static boolean colorR = true, colorG = true, colorB = true, colorA = true;
    private static int srcRgb = GL11.GL_ONE, dstRgb = GL11.GL_ZERO, srcAlpha = GL11.GL_ONE, dstAlpha = GL11.GL_ZERO;
    private static int depthFunc = GL11.GL_LESS;
    private static float offsetFactor, offsetUnits;

    private static synchronized int newId() { return nextId++; }

    // ---- textures ----
    public static int _genTexture() {
        int id = newId();
        TEXTURES.add(id);
        return id;
    }

    public static void _deleteTexture(int texture) {
        TEXTURES.remove(texture);
        for (int i = 0; i < BOUND_TEXTURE.length; i++) if (BOUND_TEXTURE[i] == texture) BOUND_TEXTURE[i] = 0;
    }

    public static void _bindTexture(int texture) { BOUND_TEXTURE[activeTexture - GL13.GL_TEXTURE0] = texture; }
    public static int _getTextureId(int unit) { return BOUND_TEXTURE[unit]; }
    public static void _activeTexture(int texture) { activeTexture = texture; }
    public static int _getActiveTexture() { return activeTexture; }
    public static void _texParameter(int target, int name, int value) { TEXTURE_PARAMETERS.put(name, value); }
    public static void _texParameter(int target, int name, float value) { TEXTURE_PARAMETERS.put(name, (int) value); }
    public static void _pixelStore(int name, int value) { PIXEL_STORE.put(name, value); }

    /** Whether a texture id is live (made and not deleted). */
    public static boolean isTexture(int texture) { return TEXTURES.contains(texture); }
    public static int liveTextures() { return TEXTURES.size(); }
    /** The last value set for a texture parameter name, or -1. */
    public static int textureParameter(int name) { return TEXTURE_PARAMETERS.getOrDefault(name, -1); }
    /** The last value set for a pixel-store name, or -1. */
    public static int pixelStore(int name) { return PIXEL_STORE.getOrDefault(name, -1); }

    // ---- framebuffers ----
    public static int glGenFramebuffers() {
        int id = newId();
        FRAMEBUFFERS.add(id);
        return id;
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        FRAMEBUFFERS.remove(framebuffer);
        if (readFramebuffer == framebuffer) readFramebuffer = 0;
        if (drawFramebuffer == framebuffer) drawFramebuffer = 0;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == GL30.GL_READ_FRAMEBUFFER || target == GL30.GL_FRAMEBUFFER) readFramebuffer = framebuffer;
        if (target == GL30.GL_DRAW_FRAMEBUFFER || target == GL30.GL_FRAMEBUFFER) drawFramebuffer = framebuffer;
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1,
                                          int dstY1, int mask, int filter) {
        blits++;
    }

    public static int readFramebuffer() { return readFramebuffer; }
    public static int drawFramebuffer() { return drawFramebuffer; }
    public static int blits() { return blits; }
    public static int liveFramebuffers() { return FRAMEBUFFERS.size(); }

    // ---- programs ----
    /** Registers a program the stand-in ShaderInstance built; {@code log} is its info log. */
    public static int glCreateProgram(boolean linked, String log) {
        int id = newId();
        PROGRAMS.put(id, new Program(linked, log));
        return id;
    }

    public static void glDeleteProgram(int program) {
        PROGRAMS.remove(program);
        if (currentProgram == program) currentProgram = 0;
    }

    public static void _glUseProgram(int program) { currentProgram = program; }
    public static int currentProgram() { return currentProgram; }
    public static boolean isProgram(int program) { return PROGRAMS.containsKey(program); }

    /** GL_LINK_STATUS: GL_TRUE for a program registered as linked, GL_FALSE for one that failed or is unknown. */
    public static int glGetProgrami(int program, int pname) {
        Program p = PROGRAMS.get(program);
        if (pname == GL20.GL_LINK_STATUS) return p != null && p.linked() ? GL11.GL_TRUE : GL11.GL_FALSE;
        if (pname == GL20.GL_DELETE_STATUS) return p == null ? GL11.GL_TRUE : GL11.GL_FALSE;
        return 0;
    }

    public static String glGetProgramInfoLog(int program, int maxLength) {
        Program p = PROGRAMS.get(program);
        String log = p == null ? "no program " + program : p.log();
        return log.length() > maxLength ? log.substring(0, maxLength) : log;
    }

    // ---- fixed-function state ----
    public static void _enableBlend() { blend = true; }
    public static void _disableBlend() { blend = false; }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager.srcRgb = srcRgb; GlStateManager.dstRgb = dstRgb;
        GlStateManager.srcAlpha = srcAlpha; GlStateManager.dstAlpha = dstAlpha;
    }
    public static void _enableDepthTest() { depthTest = true; }
    public static void _disableDepthTest() { depthTest = false; }
    public static void _depthFunc(int func) { depthFunc = func; }
    public static void _depthMask(boolean mask) { depthMask = mask; }
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { colorR = r; colorG = g; colorB = b; colorA = a; }
    public static void _enableCull() { cull = true; }
    public static void _disableCull() { cull = false; }
    public static void _enablePolygonOffset() { polygonOffset = true; }
    public static void _disablePolygonOffset() { polygonOffset = false; }
    public static void _polygonOffset(float factor, float units) { offsetFactor = factor; offsetUnits = units; }

    // ---- what was recorded ----
    public static boolean blendEnabled() { return blend; }
    /** srcRgb, dstRgb, srcAlpha, dstAlpha. */
    public static int[] blendFunc() { return new int[] {srcRgb, dstRgb, srcAlpha, dstAlpha}; }
    public static boolean depthTestEnabled() { return depthTest; }
    public static int depthFunc() { return depthFunc; }
    public static boolean depthMask() { return depthMask; }
    /** r, g, b, a. */
    public static boolean[] colorMask() { return new boolean[] {colorR, colorG, colorB, colorA}; }
    public static boolean cullEnabled() { return cull; }
    public static boolean polygonOffsetEnabled() { return polygonOffset; }
    /** factor, units. */
    public static float[] polygonOffset() { return new float[] {offsetFactor, offsetUnits}; }
}
