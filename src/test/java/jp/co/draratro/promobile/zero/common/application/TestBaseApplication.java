package jp.co.draratro.promobile.zero.common.application;

import jp.co.draratro.promobile.zero.Start;

/**
 * The host's part at the Application's start: Robolectric starts this in place of the manifest's
 * Application (its "Test" prefix), and it gives the device its encoders (Start.addEncoders) before
 * the app lists the encoders as it starts, as a device has them from the start.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        Start.addEncoders();
        super.onCreate();
    }
}
