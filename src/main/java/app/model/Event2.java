/*
 * Event list model parsed from a JSON message whose "body" is an array of event objects; each
 * parsed event starts unselected.
 */
package app.model;

import app.net.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

@Data
public class Event2 implements Serializable {

    private String id;
    private String name;
    private boolean isSelected;
    private String status;

    public Event2(String id, String name, boolean isSelected, String status) {
        this.id = id;
        this.name = name;
        this.isSelected = isSelected;
        this.status = status;
    }

    /**
     * Returns null when the message has no body; otherwise returns a list, possibly empty, of only
     * the entries that carry event_id, event_name and status.
     */
    public static List<Event2> parseEvents(String jsonStr) {
        String body = JsonUtils.getJsonString(jsonStr, "body");

        if (body == null) {
            return null;
        }

        ArrayList<Event2> events = new ArrayList<>();
        for (String jsonEvent : JsonUtils.parseStringArray(body)) {
            String eventId = JsonUtils.getJsonString(jsonEvent, "event_id");
            String eventName = JsonUtils.getJsonString(jsonEvent, "event_name");
            String status = JsonUtils.getJsonString(jsonEvent, "status");

            // ignore event if any fields is missing
            List<String> params = Arrays.asList(eventId, eventName, status);
            if (params.contains(null)) {
                continue;
            }

            // isSelected is not read from the JSON; it always starts false here.
            Event2 event = new Event2(eventId, eventName, false, status);
            events.add(event);
        }

        return events;
    }
}
