// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's messages go. */
public interface CommandSource {
    CommandSource NULL = m -> {};

    void sendSystemMessage(Component message);
}
