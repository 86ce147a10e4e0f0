// Stand-in for Minecraft's BlockPos (class_2338).
package net.minecraft;

/**
 * No equals or hashCode, unlike BlockPos.
 */
public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public class_2338 method_10093(class_2350 d) { return new class_2338(x + d.dx, y + d.dy, z + d.dz); }

    @Override
    public String toString() { return x + " " + y + " " + z; }
}
