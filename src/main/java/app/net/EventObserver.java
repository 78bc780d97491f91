package app.net;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

/**
 * A observer that will only trigger it's handler when a {@link OneTimeEvent} has not been consumed.
 */
public final class EventObserver<T> implements Observer<OneTimeEvent<? extends T>> {

    private final Function1<T, kotlin.Unit> handler;
    private final String key;

    /**
     * Sets the handler which will be triggered only when the {@link OneTimeEvent}
     * has not been consumed.
     *
     * @param onEventUnhandledContent the handler which will be triggered only when the
     *                                {@link OneTimeEvent} has not been consumed.
     */
    public EventObserver(String key,Function1<? super T, kotlin.Unit> onEventUnhandledContent) {
        this.key = key;
        // The unchecked cast holds, because a handler accepting a supertype of T accepts every T.
        this.handler = (Function1<T, kotlin.Unit>)onEventUnhandledContent;
    }

    @Override
    public void onChanged(OneTimeEvent<? extends T> value) {
        // Consuming records this key on the event, so each key sees an event once. Observers that
        // share a key, or both pass null, get it only for the first.
        kotlin.Pair<Boolean, ? extends T> data = value.tryConsume(key);
        if (data.getFirst()) {
            handler.invoke(data.getSecond());
        }
    }
}
