// Stand-in for Minecraft's Style (class_2583): here only the click event.
package net.minecraft;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);
    final class_2558 click;

    private class_2583(class_2558 click) { this.click = click; }

    public class_2583 method_10958(class_2558 click) { return new class_2583(click); }
}
