package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.event.EventServer;

/**
 * The event service's token rule: when the service refuses the stored access token (401), the app refreshes the
 * tokens with the refresh token, stores the new ones and loads the event list again.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTokenRefreshTest {

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheListStillLoads() throws Exception {
        try (EventServer server = Start.startEventService(Start.serverTls())) {
            GlobalDataStore.putGlobalData(Key.TOKENS, new Tokens(LoginMode.SONY_ID, server.getAccessToken(),
                    System.currentTimeMillis() + 3_600_000L, "refresh-0"));
            server.expireAccessToken();

            Activity page = EventServiceTest.connectionPage();
            Activity screen = Start.tap(page, page.getString(R.string.select_event_from_here));
            EventServiceTest.await("the event list", () -> Start.findByText(screen.getWindow().getDecorView(), "Rehearsal") != null);
            Tokens tokens = GlobalDataStore.getGlobalData(Key.TOKENS, null);
            assertEquals(server.getAccessToken(), tokens.getAccessToken());
            assertNotEquals("refresh-0", tokens.getRefreshToken());
        }
    }
}
