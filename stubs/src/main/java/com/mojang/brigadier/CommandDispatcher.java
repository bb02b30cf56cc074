// Stand-in for Brigadier (not served by any registry here): only what Whitecap calls, written from its callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the command tree and runs command lines against it: the line is walked token by token from the
 * root (tokens are separated by single spaces; a literal wins over arguments at the same place; nodes whose
 * requirement fails for the source are invisible), and the command of the node where the line ends is run.
 */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /** Adds a top-level command; a second registration of the same literal merges into the first. Returns the node in the tree. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node held in the tree after any merge, while Brigadier returns the freshly
        // built node, which a merge leaves out of the tree.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses and runs one command line (without a leading '/'), returning the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Walk<S> walk = walk(root, new StringReader(input), source, new HashMap<>());
        if (walk.cursor < input.length()) {
            if (walk.error != null) throw walk.error;
            throw new CommandSyntaxException(walk.node == root ? "Unknown command" : "Incorrect argument for command",
                    input, walk.cursor);
        }
        Command<S> command = walk.node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, walk.cursor);
        return command.run(new CommandContext<>(source, input, walk.arguments, command));
    }

    /** Where a walk stopped: the last node reached, the arguments read so far, the cursor after it, and why it stopped early (if known). */
    private static final class Walk<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;
        final int cursor;
        final CommandSyntaxException error;

        Walk(CommandNode<S> node, Map<String, Object> arguments, int cursor, CommandSyntaxException error) {
            this.node = node;
            this.arguments = arguments;
            this.cursor = cursor;
            this.error = error;
        }
    }

    /** Descends from a node whose token ends at the reader's cursor, as far as the input allows. */
    private Walk<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int cursor = reader.getCursor();
        if (!reader.canRead()) return new Walk<>(node, arguments, cursor, null);
        StringReader next = new StringReader(reader);
        if (node != root) {
            if (next.peek() != ARGUMENT_SEPARATOR_CHAR) {
                return new Walk<>(node, arguments, cursor, CommandSyntaxException.at(next,
                        "Expected whitespace to end one argument, but found trailing data"));
            }
            next.skip();
        }
        Walk<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(next)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(next);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(r, args);
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            }
            Walk<S> sub = walk(child, r, source, args);
            if (sub.cursor == reader.getTotalLength()) return sub;
            if (best == null || sub.cursor > best.cursor) best = sub;
        }
        return best != null ? best : new Walk<>(node, arguments, cursor, error);
    }
}
