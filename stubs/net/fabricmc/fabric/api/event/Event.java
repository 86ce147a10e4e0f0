// Stand-in for Fabric API's Event: listeners in the order registered, and one invoker that calls them.
package net.fabricmc.fabric.api.event;

import net.minecraft.class_1269;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** invokerFactory builds the invoker over the live list of listeners. */
    public Event(Function<List<T>, T> invokerFactory) { invoker = invokerFactory.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }

    /** The invoker's rule for ActionResult callbacks: the first result other than PASS wins, else PASS. */
    public static <T> class_1269 firstNotPass(List<T> listeners, Function<T, class_1269> call) {
        for (T l : listeners) {
            class_1269 r = call.apply(l);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    }
}
