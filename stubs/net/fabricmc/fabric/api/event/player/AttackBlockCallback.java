// Stand-in for Fabric API's AttackBlockCallback: a player hits a block; the first result other than PASS wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2338;

public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = new Event<>(ls -> (player, world, hand, pos, direction) ->
            Event.firstNotPass(ls, l -> l.interact(player, world, hand, pos, direction)));

    class_1269 interact(class_1657 player, Object world, class_1268 hand, class_2338 pos, Object direction);
}
