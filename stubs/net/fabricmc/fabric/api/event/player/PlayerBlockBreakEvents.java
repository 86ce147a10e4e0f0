// Stand-in for Fabric API's PlayerBlockBreakEvents: before a player breaks a block; false as soon as one listener says false.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1657;
import net.minecraft.class_2338;

public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(ls -> (world, player, pos, state, blockEntity) -> {
        for (Before l : ls) if (!l.beforeBlockBreak(world, player, pos, state, blockEntity)) return false;
        return true;
    });

    public interface Before {
        boolean beforeBlockBreak(Object world, class_1657 player, class_2338 pos, Object state, Object blockEntity);
    }
}
