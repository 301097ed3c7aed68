// Stand-in for the host's com.mojang.brigadier.CommandDispatcher: holds only what this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Holds the command tree; parses an input string along it and runs the command of the deepest node reached. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} (without a leading slash) for {@code source} and runs the command found. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source, root));
        if (parsed.cursor < input.length()) {
            if (parsed.error != null) {
                throw parsed.error;
            }
            if (parsed.context.getNodes().isEmpty()) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parsed.cursor);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, parsed.cursor);
        }
        Command<S> command = parsed.context.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parsed.cursor);
        }
        return command.run(parsed.context.build(input));
    }

    private Parsed<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        int start = original.getCursor();
        Parsed<S> best = null;
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(start);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                best = better(best, new Parsed<>(contextSoFar, reader, start, e));
                continue;
            }
            context.withNode(child).withCommand(child.getCommand());
            Parsed<S> result;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                // After a redirect this stub keeps parsing into the same context builder, so
                // earlier arguments stay and the target's command replaces the earlier one;
                // Brigadier parses the rest into a child context rooted at the target.
                result = parseNodes(next, reader, context);
            } else {
                result = new Parsed<>(context, reader, reader.getCursor(), null);
            }
            best = better(best, result);
        }
        return best != null ? best : new Parsed<>(contextSoFar, original, start, null);
    }

    /** A literal child matching the next word wins alone; otherwise every argument child is tried. */
    private Collection<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String input = reader.getString();
        int start = reader.getCursor();
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private Parsed<S> better(Parsed<S> a, Parsed<S> b) {
        if (a == null) {
            return b;
        }
        // Brigadier leaves failed children out of its candidates, sorts the rest by whether they
        // read all input and takes the first on a tie; this stub keeps failures as the lowest
        // rank, puts a path with a command above one without, and on a tie keeps the further
        // cursor.
        return b.rank() > a.rank() || (b.rank() == a.rank() && b.cursor > a.cursor) ? b : a;
    }

    private static final class Parsed<S> {
        final CommandContextBuilder<S> context;
        final int cursor;
        final CommandSyntaxException error;
        final boolean complete;

        Parsed(CommandContextBuilder<S> context, StringReader reader, int cursor, CommandSyntaxException error) {
            this.context = context;
            this.cursor = cursor;
            this.error = error;
            this.complete = error == null && cursor >= reader.getString().length();
        }

        /** Whole input read with a command, whole input read, no error, error. */
        int rank() {
            if (complete && context.getCommand() != null) {
                return 3;
            }
            if (complete) {
                return 2;
            }
            return error == null ? 1 : 0;
        }
    }
}
