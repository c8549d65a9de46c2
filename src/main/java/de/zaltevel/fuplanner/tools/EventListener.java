/*
 * Keeps listeners by name and calls each one with the same argument on emit. Adding under a name
 * that already exists replaces the earlier listener, and the call order follows HashMap iteration,
 * so it is not defined.
 */
package de.zaltevel.fuplanner.tools;

import java.util.HashMap;

public class EventListener<T> {

    private final HashMap<String, EventFunction<T>> listeners = new HashMap<>();

    public void add(String name, EventFunction<T> listener) {
        listeners.put(name, listener);
    }

    public void emit(T arg) {
        for (EventFunction<T> fun : listeners.values()) {
            fun.apply(arg);
        }
    }

    public void remove(String name) {
        listeners.remove(name);
    }

    @FunctionalInterface
    public interface EventFunction<T> {
        void apply(T arg);
    }

}
