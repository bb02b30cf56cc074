// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.neoforge.network.handling;

/**
 * Empty here; NeoForge's has player() and enqueueWork().
 */
public interface IPayloadContext {
}
