// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.sublevel.storage;

/** Why a sub-level leaves its container. */
public enum SubLevelRemovalReason {
    /** Taken away for good: its blocks go with it. */
    REMOVED
}
