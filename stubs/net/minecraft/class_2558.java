// Stand-in for Minecraft's ClickEvent (class_2558), in its newer form: class_10608 runs a command.
package net.minecraft;

public interface class_2558 {
    String command();

    record class_10608(String command) implements class_2558 { }
}
