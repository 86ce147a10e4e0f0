// Stand-in for Minecraft's ItemStack (class_1799): empty when it holds no item.
package net.minecraft;

public class class_1799 {
    private final class_1792 item;

    public class_1799(class_1792 item) { this.item = item; }

    public boolean method_7960() { return item == null; }

    public class_1792 method_7909() { return item; }
}
