package de.zaltevel.fuplanner.tools;

import java.util.HashMap;

/**
 * Named listeners; adding under an existing name replaces the previous one. HashMap order decides
 * the call order, not insertion order.
 */
public class EventListener<T> {

    private final HashMap<String, EventFunction<T>> list = new HashMap<>();

    public void add(String name, EventFunction<T> listener) {
        list.put(name, listener);
    }

    /**
     * Adding or removing a listener from inside a listener may throw
     * ConcurrentModificationException.
     */
    public void emit(T arg) {
        for (EventFunction<T> fun : list.values()) {
            fun.apply(arg);
        }
    }

    public void remove(String name) {
        list.remove(name);
    }

    @FunctionalInterface
    public interface EventFunction<T> {
        void apply(T arg);
    }

}
