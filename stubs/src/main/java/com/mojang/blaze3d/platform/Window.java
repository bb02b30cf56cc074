// Stand-in for Minecraft 1.21.1's Window (not served by any registry here): a size, and the OpenGL context the
// game's window makes when it opens. There is no real window: the context is a headless one (EGL surfaceless on
// Mesa's llvmpipe), made current on the thread that builds the game, which runs its frames.
package com.mojang.blaze3d.platform;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;

public final class Window {
    /** EGL_PLATFORM_SURFACELESS_MESA: a display with no window system (LWJGL names no constant for it). */
    private static final int SURFACELESS = 0x31DD;
    private static long display;
    private static long context;

    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        makeContextCurrent();
    }

    /** A 3.2 core context, as the game asks its window for, made once and current on the calling thread. */
    private static synchronized void makeContextCurrent() {
        // One context serves every Window here; in Minecraft each Window opens its own GLFW window
        // with its own context.
        if (context == 0) {
            // LWJGL's checks refuse EGL_DEFAULT_DISPLAY (0), so the platform display is asked for directly.
            long getDisplay = EGL10.eglGetProcAddress("eglGetPlatformDisplayEXT");
            display = JNI.invokePPP(SURFACELESS, 0L, 0L, getDisplay);
            if (display == 0 || !EGL10.eglInitialize(display, new int[1], new int[1]))
                throw new IllegalStateException("no EGL display for a headless OpenGL context (EGL error 0x" + Integer.toHexString(EGL10.eglGetError()) + ")");
            EGL14.eglBindAPI(EGL14.EGL_OPENGL_API);
            PointerBuffer config = PointerBuffer.allocateDirect(1);
            int[] found = new int[1];
            int[] wanted = {EGL12.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
            if (!EGL10.eglChooseConfig(display, wanted, config, found) || found[0] == 0)
                throw new IllegalStateException("no EGL config for OpenGL");
            int[] attributes = {EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 2,
                    EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL10.EGL_NONE};
            context = EGL10.eglCreateContext(display, config.get(0), EGL10.EGL_NO_CONTEXT, attributes);
            if (context == 0) throw new IllegalStateException("no OpenGL context (EGL error 0x" + Integer.toHexString(EGL10.eglGetError()) + ")");
        }
        if (!EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context))
            throw new IllegalStateException("the OpenGL context cannot be made current (EGL error 0x" + Integer.toHexString(EGL10.eglGetError()) + ")");
        GL.createCapabilities();
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
