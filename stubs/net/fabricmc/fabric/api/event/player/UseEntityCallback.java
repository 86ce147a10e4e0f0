// Stand-in for Fabric API's UseEntityCallback: a player right-clicks an entity; the first result other than PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;

public interface UseEntityCallback {
    Event<UseEntityCallback> EVENT = new Event<>(ls -> (player, world, hand, entity, hit) ->
            Event.firstNotPass(ls, l -> l.interact(player, world, hand, entity, hit)));

    class_1269 interact(class_1657 player, Object world, class_1268 hand, Object entity, Object hit);
}
