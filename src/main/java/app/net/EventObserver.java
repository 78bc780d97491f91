package app.net;

import androidx.lifecycle.s_2;

import j9.l_2;

/**
 * A observer that will only trigger it's handler when a {@link OneTimeEvent} has not been consumed.
 */
public final class EventObserver<T> implements s_2<OneTimeEvent<? extends T>> {

    private final l_2<T, y8.z_2> handler;
    private final String key;

    /**
     * Sets the handler which will be triggered only when the {@link OneTimeEvent}
     * has not been consumed.
     *
     * @param onEventUnhandledContent the handler which will be triggered only when the
     *                                {@link OneTimeEvent} has not been consumed.
     */
    public EventObserver(String key,l_2<? super T, y8.z_2> onEventUnhandledContent) {
        this.key = key;
        // The unchecked cast holds, because a handler accepting a supertype of T accepts every T.
        this.handler = (l_2<T, y8.z_2>)onEventUnhandledContent;
    }

    @Override
    public void a(OneTimeEvent<? extends T> value) {
        // Consuming records this key on the event, so each key sees an event once. Observers that
        // share a key, or both pass null, get it only for the first.
        y8.q_2<Boolean, ? extends T> data = value.tryConsume(key);
        if (data.c()) {
            handler.h(data.d());
        }
    }
}
