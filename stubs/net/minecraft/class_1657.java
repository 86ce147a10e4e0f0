// Stand-in for Minecraft's player (class_1657): name, UUID, permission level, the stack in hand, and chat.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The UUID comes from the name here; Minecraft takes it from the player's game profile.
 */
public class class_1657 {
    public final String name;
    public final int permissionLevel;
    public class_1799 stack = new class_1799(null);
    private final UUID uuid;

    public class_1657(String name, int permissionLevel) {
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID method_5667() { return uuid; }

    public String method_5820() { return name; }

    public boolean method_5687(int level) { return permissionLevel >= level; }

    public class_1799 method_5998(class_1268 hand) { return stack; }

    public void method_43496(class_2561 message) { System.out.println("[" + name + "] " + message); }
}
