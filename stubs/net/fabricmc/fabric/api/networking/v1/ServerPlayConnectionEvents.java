// Stand-in for Fabric API's ServerPlayConnectionEvents: a player joins, a player disconnects.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Has JOIN and DISCONNECT only; Fabric also fires INIT before JOIN.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(ls -> (handler, sender, server) -> ls.forEach(l -> l.onPlayReady(handler, sender, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, server) -> ls.forEach(l -> l.onPlayDisconnect(handler, server)));

    public interface Join { void onPlayReady(class_3244 handler, Object sender, MinecraftServer server); }

    public interface Disconnect { void onPlayDisconnect(class_3244 handler, MinecraftServer server); }
}
