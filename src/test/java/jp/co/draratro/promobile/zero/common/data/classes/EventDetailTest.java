/*
 * Parses event-service JSON with EventDetail.convertJsonToObjects and checks what it yields: the
 * ccm address and status, input ids looked up by device id, the width taken from a video format
 * string, and the URLs of the named endpoints.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event detail that the event service returns for the live-event destination. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

    /**
     * Two inputs: A1 with type SAV_TX_MOB and id "3", and B2 with type OTHER; and two named
     * endpoints, webrtc_be and switcher.
     */
    private static final String DETAIL = "{\"body\":{\"ccm\":{\"address\":\"127.0.0.1:8443\"},"
            + "\"status\":\"Running\",\"event_id\":\"e1\",\"event_name\":\"Match\","
            + "\"stream_info\":{\"input\":["
            + "{\"streaming_type\":\"SAV_TX_MOB\",\"device_id\":\"A1\",\"id\":\"3\",\"video_format\":\"p/1920x1080/a/b/c\"},"
            + "{\"streaming_type\":\"OTHER\",\"device_id\":\"B2\",\"id\":\"4\"}]},"
            + "\"endpoints\":[{\"name\":\"webrtc_be\",\"url\":\"wss://127.0.0.1/rtc\"},"
            + "{\"name\":\"switcher\",\"url\":\"127.0.0.1:9443\"}]}}";

    @Test
    public void parsesMobileInputsAndEndpoints() {
        EventDetail detail = EventDetail.convertJsonToObjects(DETAIL);

        assertEquals("127.0.0.1:8443", detail.getCcmAddress());
        assertEquals(EventDetail.RUNNING_STATUS, detail.getStatus());
        // The string id "3" comes back as the int 3, while B2, whose type is OTHER, gives -1.
        assertEquals(3, detail.getInputIdFromDeviceId("A1"));
        assertEquals(-1, detail.getInputIdFromDeviceId("B2"));
        assertEquals(1920, EventDetail.getResolutionFromVideoFormat(
                detail.getInputDeviceIdVideoFormatMap().get("A1")).getWidth());
        assertEquals("wss://127.0.0.1/rtc", detail.getWebrtcUrl());
        assertEquals("127.0.0.1:9443", detail.getSwitcherUrl());
    }

    @Test
    public void inputsWithoutTypeAndEndpointsWithoutNameAreSkipped() {
        // The first input has no streaming_type and the first endpoint has no name; the test
        // checks that the later, complete entries are still found.
        EventDetail detail = EventDetail.convertJsonToObjects("{\"body\":{\"ccm\":{\"address\":\"127.0.0.1:8443\"},\"status\":\"Running\","
                + "\"stream_info\":{\"input\":[{\"device_id\":\"B2\",\"id\":\"4\"},"
                + "{\"streaming_type\":\"SAV_TX_MOB\",\"device_id\":\"A1\",\"id\":\"3\"}]},"
                + "\"endpoints\":[{\"url\":\"127.0.0.1:1\"},{\"name\":\"switcher\",\"url\":\"127.0.0.1:9443\"}]}}");

        assertEquals(3, detail.getInputIdFromDeviceId("A1"));
        assertEquals(-1, detail.getInputIdFromDeviceId("B2"));
        assertEquals("127.0.0.1:9443", detail.getSwitcherUrl());
    }

    @Test
    public void missingCcmAddressGivesNoDetail() {
        // Without ccm.address the parser returns null instead of a detail whose address is null.
        assertNull(EventDetail.convertJsonToObjects("{\"body\":{\"status\":\"Running\"}}"));
    }
}
