/*
 * Token source offering a synchronous getter, an asynchronous fetch and listener registration.
 */
package app.auth2;

import async.AsyncResult;

public interface TokenProvider {

    interface TokenListener {
    }

    void addListener(TokenListener listener);

    String getToken();

    AsyncResult<String> fetchToken();
}
