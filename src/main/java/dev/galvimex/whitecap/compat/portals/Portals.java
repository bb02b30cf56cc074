package dev.galvimex.whitecap.compat.portals;

import dev.galvimex.whitecap.Whitecap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL30;

/// Reflective access to Immersive Portals: whether a portal view is being rendered,
/// its active clipping plane, and which dimension the field of water belongs to.
/// Nothing is linked statically, so a missing or changed Immersive Portals only
/// disables the portal handling.
public final class Portals {
    /**
     * True whenever the Immersive Portals classes resolve, even if binding their members failed;
     * the handles below tell whether portal handling works.
     */
    private static final boolean PRESENT;

    /// Null when Immersive Portals is missing or does not have the expected members.
    @Nullable private static final MethodHandle IS_RENDERING;
    @Nullable private static final MethodHandle ACTIVE_PLANE;
    @Nullable private static final MethodHandle PLANE_POS;
    @Nullable private static final MethodHandle PLANE_NORMAL;
    @Nullable private static final VarHandle CLIPPING_MECHANISM;

    static {
        MethodHandle rendering = null;
        MethodHandle activePlane = null;
        MethodHandle planePos = null;
        MethodHandle planeNormal = null;
        VarHandle mechanism = null;
        boolean present = false;
        // All handles stay null unless every lookup succeeds, so a partial binding is never used.
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> portalRendering = Class.forName(
                    "qouteall.imm_ptl.core.render.context_management.PortalRendering");
            Class<?> plane = Class.forName("qouteall.q_misc_util.my_util.Plane");
            Class<?> global = Class.forName("qouteall.imm_ptl.core.IPGlobal");
            rendering = lookup.findStatic(portalRendering, "isRendering",
                MethodType.methodType(boolean.class));
            // The plane handles are typed to Object so the plane class never appears in
            // this code.
            activePlane = lookup.findStatic(portalRendering, "getActiveClippingPlane",
                MethodType.methodType(plane)).asType(
                    MethodType.methodType(Object.class));
            planePos = lookup.findVirtual(plane, "pos", MethodType.methodType(Vec3.class))
                .asType(MethodType.methodType(Vec3.class, Object.class));
            planeNormal = lookup.findVirtual(plane, "normal", MethodType.methodType(Vec3.class))
                .asType(MethodType.methodType(Vec3.class, Object.class));
            mechanism = lookup.findStaticVarHandle(global, "enableClippingMechanism",
                boolean.class);
            present = true;
            Whitecap.LOGGER.info("[Whitecap] Immersive Portals found: the sea is drawn through portals into this dimension, cut at the portal, and kept out of other dimensions' views.");
        } catch (ClassNotFoundException ignored) {
            // Immersive Portals is not installed.
        } catch (Throwable t) {
            Whitecap.LOGGER.warn("[Whitecap] Immersive Portals is installed but not the shape this Whitecap knows; portal views fall back to plain water.", t);
            rendering = null;
            activePlane = null;
            planePos = null;
            planeNormal = null;
            mechanism = null;
            // The classes exist, so the mod counts as present although every handle is null.
            present = true;
        }
        PRESENT = present;
        IS_RENDERING = rendering;
        ACTIVE_PLANE = activePlane;
        PLANE_POS = planePos;
        PLANE_NORMAL = planeNormal;
        CLIPPING_MECHANISM = mechanism;
    }

    private Portals() {}

    public static boolean present() {
        return PRESENT;
    }

    /// True while Immersive Portals is rendering a portal view.
    public static boolean renderingPortal() {
        if (IS_RENDERING == null) {
            return false;
        }
        try {
            // invokeExact needs the call site type to be exactly ()boolean, which the cast gives;
            // a failure inside the call reads as not rendering.
            return (boolean) IS_RENDERING.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }

    /// The level the field of water belongs to: the player's level when it is a client
    /// level, otherwise the client's current level.
    @Nullable
    public static ClientLevel fieldLevel() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return mc.level;
        }
        Level l = mc.player.level();
        // The player's level may be a non-client level; in that case the client's current level is
        // used instead.
        return l instanceof ClientLevel c ? c : mc.level;
    }

    public static boolean isFieldLevel(@Nullable Object level) {
        // Compares by identity, so another level instance of the same dimension does not count.
        return level != null && level == fieldLevel();
    }

    /// Whether the given level is of the field's dimension; true when there is no field
    /// level, false for a null level.
    public static boolean isFieldDimension(@Nullable Level level) {
        if (level == null) {
            return false;
        }
        ClientLevel field = fieldLevel();
        // With no field level every non-null level is allowed, so nothing is filtered out before a
        // level exists.
        return field == null || level.dimension().equals(field.dimension());
    }

    /// Whether the client's current level is of the field's dimension, so the field
    /// should be drawn now.
    public static boolean drawsHere() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel field = fieldLevel();
        // Unlike isFieldDimension, this is false when there is no field level, so nothing is drawn
        // then.
        return field != null && mc.level != null
                && mc.level.dimension().equals(field.dimension());
    }

    /// How far the clip plane is moved along its normal, so it sits just behind the portal.
    private static final double ADJUSTMENT = -0.01;

    /// The active portal clipping plane, moved by [#ADJUSTMENT] along its normal and made
    /// relative to the camera, packed as the plane equation
    /// `out[0]x + out[1]y + out[2]z + out[3] >= 0`. Returns false and sets `out` to a
    /// plane that rejects nothing when no plane applies.
    public static boolean clipPlane(float[] out, Vec3 camera) {
        // Starts as 0x+0y+0z+1 >= 0, which every point satisfies, so each early return leaves a
        // plane that clips nothing.
        out[0] = 0.0f;
        out[1] = 0.0f;
        out[2] = 0.0f;
        out[3] = 1.0f;
        if (ACTIVE_PLANE == null || PLANE_POS == null || PLANE_NORMAL == null) {
            return false;
        }
        try {
            if (!renderingPortal()) {
                return false;
            }
            // A missing clipping flag does not stop clipping; only a flag that reads false does.
            if (CLIPPING_MECHANISM != null && !(boolean) CLIPPING_MECHANISM.get()) {
                return false;
            }
            Object plane = ACTIVE_PLANE.invokeExact();
            if (plane == null) {
                return false;
            }
            Vec3 normal = (Vec3) PLANE_NORMAL.invokeExact(plane);
            Vec3 point = (Vec3) PLANE_POS.invokeExact(plane);
            // Shifting the point by -0.01 along the normal moves the plane behind the portal;
            // subtracting the camera keeps the numbers small for the float cast.
            Vec3 rel = point.add(normal.scale(ADJUSTMENT)).subtract(camera);
            out[0] = (float) normal.x;
            out[1] = (float) normal.y;
            out[2] = (float) normal.z;
            // d = -n·p gives n·x + d = 0 on the plane; e.g. normal (0,1,0) with rel (0,5,0) gives
            // d = -5, so y >= 5 is kept.
            out[3] = (float) -normal.dot(rel);
            return true;
        } catch (Throwable ignored) {
            // The output may be partly written when the failure occurs, so the neutral plane is
            // written again.
            out[0] = 0.0f;
            out[1] = 0.0f;
            out[2] = 0.0f;
            out[3] = 1.0f;
            return false;
        }
    }

    /// Enables the first clip distance, through which the vertex stage applies the plane
    /// from [#clipPlane].
    public static void beginClip() {
        // Has an effect only if the vertex stage writes gl_ClipDistance[0]; endClip must follow,
        // or later draws stay clipped.
        GL30.glEnable(GL30.GL_CLIP_DISTANCE0);
    }

    public static void endClip() {
        GL30.glDisable(GL30.GL_CLIP_DISTANCE0);
    }

}
