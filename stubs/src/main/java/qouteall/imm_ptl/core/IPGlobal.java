// Stand-in for Immersive Portals (not served by any registry here): only what Whitecap calls, written from its callers.
package qouteall.imm_ptl.core;

/** Immersive Portals' global switches. */
public final class IPGlobal {
    /** Whether a portal's view is cut at the portal's plane, so nothing between the far side's camera and the portal shows. */
    public static boolean enableClippingMechanism = true;

    private IPGlobal() {}
}
