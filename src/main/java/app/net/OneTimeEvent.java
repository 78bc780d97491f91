package app.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used as a wrapper for data that is exposed via a LiveData that represents an event.
 */
public class OneTimeEvent<T> {
    /**
     * Used only for null keys. Keyed consumers are tracked in handledKeys, and the two never
     * affect each other.
     */
    private boolean handled;
    private final Map<String, Boolean> handledKeys;
    private final T content;

    /**
     * @param content The content of the event.
     */
    public OneTimeEvent(T content) {
        this.content = content;
        this.handledKeys = new LinkedHashMap<>();
    }

    /**
     * It will return the content of the event only if it has not been handled.
     *
     * @param key a key which identifies a observer.
     * @return If it has not been handled, a Pair with the first element as true, and the
     *     content as the second element. false, null otherwise
     */
    public final kotlin.Pair<Boolean, T> tryConsume(String key) {
        // A null key gets the content once overall. Each distinct non-null key also gets it once,
        // and any repeat gets (false, null).
        if (key == null) {
            if (handled) {
                return new kotlin.Pair<>(false, null);
            }
            handled = true;
            return new kotlin.Pair<>(true, content);
        } else if (handledKeys.get(key) == null) {
            handledKeys.put(key, true);
            return new kotlin.Pair<>(true, content);
        } else {
            return new kotlin.Pair<>(false, null);
        }
    }

}
