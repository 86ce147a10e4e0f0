// Stand-in for Fabric API's UseBlockCallback: a player right-clicks a block; the first result other than PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_3965;

public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(ls -> (player, world, hand, hit) ->
            Event.firstNotPass(ls, l -> l.interact(player, world, hand, hit)));

    class_1269 interact(class_1657 player, Object world, class_1268 hand, class_3965 hit);
}
