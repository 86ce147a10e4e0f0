// Stand-in for Minecraft's BlockUpdateS2CPacket (class_2626): tells a client the block at a position.
package net.minecraft;

public class class_2626 implements class_2596 {
    private final class_2338 pos;

    public class_2626(Object world, class_2338 pos) { this.pos = pos; }

    @Override
    public String toString() { return "block update " + pos; }
}
