package settings;

import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;

/**
 * A page of the settings screen. Each page's root view in the settings flipper carries its page
 * as the view tag, and SettingsFragment tells the page on top what happens to the screen.
 */
public interface SettingsPage {

    /** Title shown in the header while the page is on top. */
    String getTitle();

    /** Reloads the shown values. */
    void refresh();

    /** The page is on top again, or the configuration changed. */
    default void resume() {
    }

    /** The settings screen is paused while the page is on top. */
    default void pause() {
    }

    /** The settings screen is left while the page is on top. */
    default void leave() {
    }

    /** The page is taken off the flipper. */
    default void release() {
    }

    /** The destination chosen in the destination dialog. */
    default void setDestination(ConnectParam.Destination destination) {
    }

    /** A connection to the server was established. */
    default void onConnected() {
    }

    /** The connection ended or could not be made. */
    default void onDisconnected() {
    }

    /** The server refused the login. */
    default void onAuthFailed() {
    }

    // Further hooks that pages declare; no-ops unless a page fills them.

    default void onStart() {
    }

    default void onShow() {
    }

    default void onShown() {
    }

    default void onHide() {
    }

    default void onHidden() {
    }

    default void onPause() {
    }

    default void onDetach() {
    }

    default void onDestinationDeleted(ConnectParam.Destination deletedDestination) {
    }
}
