// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the player's connection; a sent packet is printed.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) { field_14140 = player; }

    public void send(class_2596 packet) { System.out.println("[" + field_14140.name + "] " + packet); }
}
