// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) { EventBus.cancel(this, canceled); }
    default boolean isCanceled() { return EventBus.canceled(this); }
}
