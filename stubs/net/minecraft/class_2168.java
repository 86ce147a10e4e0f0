// Stand-in for Minecraft's ServerCommandSource (class_2168): a player, or the console (player null).
package net.minecraft;

import java.util.function.Supplier;

/**
 * Feedback ignores broadcastToOps; Minecraft also sends it to other ops when true.
 */
public class class_2168 {
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3222 player, int permissionLevel) { this.player = player; this.permissionLevel = permissionLevel; }

    public class_3222 method_44023() { return player; }

    public boolean method_9259(int level) { return permissionLevel >= level; }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (player != null) player.method_43496(feedback.get());
        else System.out.println("[console] " + feedback.get());
    }
}
