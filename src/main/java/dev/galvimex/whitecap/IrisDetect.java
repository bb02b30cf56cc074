package dev.galvimex.whitecap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Detects whether an Iris shader pack is in use.
 *
 * <p>Iris is an optional dependency, so its {@code IrisApi} is looked up reflectively. When it is
 * missing, or a call into it fails, the answer is false and no exception reaches the caller.
 */
public final class IrisDetect {

    /** Cached: true while a shader pack is in use. */
    private static volatile boolean shaderPackActive;

    /**
     * Only ever set after resolve succeeds; cleared when an invoke throws, so a null here with
     * present TRUE means re-resolve on the next query.
     */
    private static MethodHandle isShaderPackInUse;
    /** Whether Iris was found at all; null until the first lookup. */
    private static Boolean present;

    private IrisDetect() {}

    /** Last value sampled by {@link #poll}; read each frame instead of re-querying Iris. */
    public static boolean shaderPackActive() {
        return shaderPackActive;
    }

    /**
     * Samples Iris and latches the result, logging the transition.
     *
     * @return true when the state changed on this call.
     */
    public static boolean poll() {
        boolean now = query();
        // Unchanged state returns early, so the log line fires once per transition rather than
        // every frame.
        if (now == shaderPackActive) return false;
        shaderPackActive = now;
        Whitecap.LOGGER.info("[Whitecap] Shader pack {} — {}.", now ? "activated" : "deactivated",
                now ? "the pack draws the water and Whitecap moves it" : "Whitecap draws the water again");
        return true;
    }

    private static boolean query() {
        // Once Iris is known absent it costs nothing; once found, its flag is read through a
        // resolved MethodHandle rather than reflecting each time.
        if (Boolean.FALSE.equals(present)) return false;

        MethodHandle mh = isShaderPackInUse;
        if (mh == null) {
            mh = resolve();
            if (mh == null) {
                // Not found on the first lookup: Iris is treated as absent from then on.
                if (present == null) present = Boolean.FALSE;
                return false;
            }
            isShaderPackInUse = mh;
            present = Boolean.TRUE;
        }
        try {
            // The handle is bound to the IrisApi instance, so it takes no arguments; a non-boolean
            // result would throw and fall into the catch below.
            return (boolean) mh.invoke();
        } catch (Throwable t) {
            // Drop the handle so the next query resolves it again.
            isShaderPackInUse = null;
            return false;
        }
    }

    private static MethodHandle resolve() {
        try {
            // Looked up by name so the class loads without Iris on the classpath.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            MethodHandle mh = MethodHandles.publicLookup()
                    .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(inst);
            Whitecap.LOGGER.info("[Whitecap] Iris API found — with a pack on, the pack draws the water and Whitecap moves it.");
            return mh;
        } catch (Throwable ignored) {
            // Iris not installed, or its API has another shape.
            return null;
        }
    }
}
