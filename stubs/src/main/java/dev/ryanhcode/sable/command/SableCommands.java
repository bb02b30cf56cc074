// Stand-in for Sable (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.ryanhcode.sable.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Sable's server command {@code /sable} (permission level 2), acting on the ships of the source's
 * level (its container is attached if it has none yet):
 * <ul>
 * <li>{@code sable assemble area <x0> <y0> <z0> <x1> <y1> <z1>}: makes a ship of the blocks between
 * the two corners ({@link ServerSubLevelContainer#assemble});</li>
 * <li>{@code sable paused [true|false]}: tells, or sets, whether the level's physics is paused;</li>
 * <li>{@code sable physics translation @l set <x> <y> <z>}: puts the latest ship made in the level
 * (the last one listed) with its pose's position, i.e. its centre of mass, at (x, y, z); its
 * orientation and velocities are kept.</li>
 * </ul>
 * The host registers it on the server's dispatcher: {@code SableCommands.register(dispatcher)}, or
 * {@code NeoForge.EVENT_BUS.addListener(SableCommands::onRegisterCommands)} before it posts the
 * {@link RegisterCommandsEvent}.
 */
public final class SableCommands {
    private SableCommands() {}

    /** Listener form of {@link #register}. */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sable")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("assemble")
                        .then(Commands.literal("area")
                                .then(Commands.argument("x0", IntegerArgumentType.integer())
                                        .then(Commands.argument("y0", IntegerArgumentType.integer())
                                                .then(Commands.argument("z0", IntegerArgumentType.integer())
                                                        .then(Commands.argument("x1", IntegerArgumentType.integer())
                                                                .then(Commands.argument("y1", IntegerArgumentType.integer())
                                                                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                                                                                .executes(SableCommands::assemble)))))))))
                .then(Commands.literal("paused")
                        .executes(SableCommands::paused)
                        .then(Commands.argument("paused", BoolArgumentType.bool())
                                .executes(SableCommands::setPaused)))
                .then(Commands.literal("physics")
                        .then(Commands.literal("translation")
                                .then(Commands.literal("@l")
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                                        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                                        .executes(SableCommands::translate)))))))));
    }

    @Nullable
    private static ServerSubLevelContainer container(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        if (level == null) {
            source.sendFailure(Component.literal("This command needs a level"));
            return null;
        }
        return ServerSubLevelContainer.attach(level);
    }

    private static int assemble(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerSubLevelContainer c = container(source);
        if (c == null) {
            return 0;
        }
        BlockPos a = new BlockPos(IntegerArgumentType.getInteger(ctx, "x0"), IntegerArgumentType.getInteger(ctx, "y0"),
                IntegerArgumentType.getInteger(ctx, "z0"));
        BlockPos b = new BlockPos(IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "y1"),
                IntegerArgumentType.getInteger(ctx, "z1"));
        ServerSubLevel ship;
        try {
            ship = c.assemble(a, b);
        } catch (IllegalArgumentException | IllegalStateException e) {
            source.sendFailure(Component.literal("Could not assemble: " + e.getMessage()));
            return 0;
        }
        if (ship == null) {
            source.sendFailure(Component.literal("There are no blocks to assemble in that area"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Assembled %s, its centre at %.3f %.3f %.3f",
                ship, ship.logicalPose().position().x, ship.logicalPose().position().y, ship.logicalPose().position().z)), true);
        return 1;
    }

    private static int paused(CommandContext<CommandSourceStack> ctx) {
        ServerSubLevelContainer c = container(ctx.getSource());
        if (c == null) {
            return 0;
        }
        boolean paused = c.getPhysicsSystem().isPaused();
        ctx.getSource().sendSuccess(() -> Component.literal("Physics is " + (paused ? "paused" : "running")), false);
        return paused ? 1 : 0;
    }

    private static int setPaused(CommandContext<CommandSourceStack> ctx) {
        ServerSubLevelContainer c = container(ctx.getSource());
        if (c == null) {
            return 0;
        }
        boolean paused = BoolArgumentType.getBool(ctx, "paused");
        c.getPhysicsSystem().setPaused(paused);
        ctx.getSource().sendSuccess(() -> Component.literal(paused ? "Paused physics" : "Resumed physics"), true);
        return 1;
    }

    private static int translate(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ServerSubLevelContainer c = container(source);
        if (c == null) {
            return 0;
        }
        List<ServerSubLevel> all = c.getAllSubLevels();
        if (all.isEmpty()) {
            source.sendFailure(Component.literal("No sub-level was found"));
            return 0;
        }
        ServerSubLevel ship = all.get(all.size() - 1);
        double x = DoubleArgumentType.getDouble(ctx, "x"), y = DoubleArgumentType.getDouble(ctx, "y"),
                z = DoubleArgumentType.getDouble(ctx, "z");
        ship.logicalPose().position().set(x, y, z);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Set the translation of %s to %.3f %.3f %.3f",
                ship, x, y, z)), true);
        return 1;
    }
}
