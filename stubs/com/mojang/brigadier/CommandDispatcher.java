// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs one line of input through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /**
     * Walks the tree word by word, a literal before an argument, skipping nodes whose requirement
     * fails for the source, and runs the command of the node where the input ends. An unknown or
     * incomplete command, or a bad argument, throws IllegalArgumentException with the message for
     * the sender.
     */
    public int execute(String input, S source) {
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> c : level)
                if (c instanceof LiteralArgumentBuilder && ((LiteralArgumentBuilder<S>) c).literal.equals(word)
                        && c.requirement.test(source)) next = c;
            for (ArgumentBuilder<S, ?> c : level)
                if (next == null && c instanceof RequiredArgumentBuilder && c.requirement.test(source)) {
                    RequiredArgumentBuilder<S, ?> a = (RequiredArgumentBuilder<S, ?>) c;
                    arguments.put(a.name, a.type.parse(word));
                    next = c;
                }
            if (next == null) throw new IllegalArgumentException("Unknown command: " + input);
            node = next;
            level = next.children;
        }
        if (node == null || node.command == null) throw new IllegalArgumentException("Incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
