/*
 * Declares one callback that carries an exposure compensation value as a float.
 */
package app.camera.listener;

public interface FloatListener {
    void onExposureCompensation(float value);
}
