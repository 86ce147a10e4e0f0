// Stand-in for Brigadier's IntegerArgumentType: a whole number within a range.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/**
 * Out-of-range or non-numeric words throw IllegalArgumentException; Brigadier throws
 * CommandSyntaxException with different messages.
 */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) { this.min = min; this.max = max; }

    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override
    public Integer parse(String word) {
        int n;
        try { n = Integer.parseInt(word); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("Expected a whole number, found " + word); }
        if (n < min || n > max) throw new IllegalArgumentException("Number must be from " + min + " to " + max + ", found " + n);
        return n;
    }
}
