/*
 * Stand-in for the engine library's observable value: holds one value and calls its change
 * listeners with the new value when set() changes it (an equal value is kept without a call).
 * Served as get/set, getValue/setValue and the `value` property. Listener objects (addListener)
 * are called after the change functions.
 */
package rs.core.event;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ObservableValue<T> {
    private T value;
    private final ArrayList<Function1<? super T, Unit>> listeners = new ArrayList<>();
    private final ArrayList<EventListener<T>> eventListeners = new ArrayList<>();

    public ObservableValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // An equal value is still kept (a list is held by reference), but calls no listener.
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        if (!changed) return;
        for (Function1<? super T, Unit> listener : new ArrayList<>(listeners)) {
            listener.invoke(value);
        }
        for (EventListener<T> listener : new ArrayList<>(eventListeners)) {
            listener.onEvent(value);
        }
    }

    public T getValue() {
        return get();
    }

    public void setValue(T value) {
        set(value);
    }

    public void onChange(Function1<? super T, Unit> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void offChange(Function1<? super T, Unit> listener) {
        listeners.remove(listener);
    }

    public boolean hasOnChange(Function1<? super T, Unit> listener) {
        return listeners.contains(listener);
    }

    public void add(Function1<? super T, Unit> listener) {
        onChange(listener);
    }

    public void remove(Function1<? super T, Unit> listener) {
        offChange(listener);
    }

    public void addListener(EventListener<T> listener) {
        if (!eventListeners.contains(listener)) eventListeners.add(listener);
    }

    public void removeListener(EventListener<T> listener) {
        eventListeners.remove(listener);
    }

    public void removeAll() {
        eventListeners.clear();
    }

    public void dispose() {
        eventListeners.clear();
        listeners.clear();
    }
}
