// Stand-in for NeoForge 21.1 (not served by any registry here): only what Whitecap calls.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client commands: built once a world is joined; a typed line is tried here before it goes to the server. */
public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ClientCommandHandler() {}

    public static void init() {
        dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    /** Runs the line (no slash) if its first word is a client command; false hands it to the server. */
    public static boolean runCommand(String line) {
        if (dispatcher == null) return false;
        String first = line.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(first) == null) return false;
        Minecraft mc = Minecraft.getInstance();
        CommandSourceStack source = new CommandSourceStack(m -> mc.gui.getChat().addMessage(m),
                mc.player == null ? net.minecraft.world.phys.Vec3.ZERO : mc.player.position(), null, 4, null, mc.player);
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return true;
    }
}
