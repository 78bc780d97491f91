package jp.co.draratro.promobile.zero.common.application;

import android.content.Context;

import jp.co.draratro.promobile.zero.Start;

/**
 * The host's part at the Application's start: Robolectric starts this in place of the manifest's
 * Application (its "Test" prefix), and it gives the device its encoders (Start.addEncoders) before
 * the app lists the encoders as it starts, as a device has them from the start, and its log buffer
 * (Start.keepLog), which the app's lines reach from its start.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    protected void attachBaseContext(Context base) {
        Start.keepLog();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        Start.addEncoders();
        super.onCreate();
    }
}
