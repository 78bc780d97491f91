package async;

/**
 * A result of type T that is delivered later (TokenProvider.fetchToken).
 */
public interface AsyncResult<T> {
}
