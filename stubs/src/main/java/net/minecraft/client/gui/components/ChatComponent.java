// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** The chat box: each message goes to whoever the host has listening. */
public class ChatComponent {
    private Consumer<Component> listener = m -> {};

    public void setListener(Consumer<Component> listener) { this.listener = listener; }
    /**
     * Nothing is stored, unlike vanilla's chat history.
     */
    public void addMessage(Component message) { listener.accept(message); }
}
