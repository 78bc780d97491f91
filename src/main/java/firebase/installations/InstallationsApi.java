package firebase.installations;

import com.google.firebase.installations.g_2;

import r3.i_2;

/**
 * The object used to interface with Firebase Installations.
 */
public interface InstallationsApi {

    /**
     * @return The Firebase Installations ID.
     */
    i_2<String> getId();

    /**
     * Returns a Firebase Installations auth token.
     *
     * @param forceRefresh If the token should be refreshed.
     * @return The Firebase Installations Auth Token.
     */
    i_2<g_2> requestToken(boolean forceRefresh);

}
