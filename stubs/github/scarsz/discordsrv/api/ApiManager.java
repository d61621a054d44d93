// Stand-in for DiscordSRV's ApiManager: delivers events to the subscribed listeners.
package github.scarsz.discordsrv.api;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApiManager {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Object listener) {
        listeners.remove(listener);
    }

    /** Calls each subscribed method whose one parameter takes the event, and returns the event. */
    public <E> E callEvent(E event) throws InvocationTargetException, IllegalAccessException {
        for (var listener : listeners) {
            for (var method : listener.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.setAccessible(true);
                    // A listener's exception propagates here; DiscordSRV's ApiManager catches and
                    // logs it.
                    method.invoke(listener, event);
                }
            }
        }
        return event;
    }
}
