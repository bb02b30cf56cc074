// Stand-in for NeoForge 21.1's RegisterClientReloadListenersEvent (not served by any registry here): posted on
// each mod's bus while the client starts; listeners go to the client's resource manager.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final ReloadableResourceManager resourceManager;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void registerReloadListener(PreparableReloadListener reloadListener) { resourceManager.registerReloadListener(reloadListener); }
}
