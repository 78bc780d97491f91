/*
 * Declares one argument-free callback that signals a dismissal.
 */
package app.camera.listener;

public interface SimpleListener {
    void onDismiss();
}
