package jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.webrtc.IceCandidate;

/**
 * A message received from the signaling channel: the sender's client id, the message type
 * (SDP_OFFER, SDP_ANSWER, ICE_CANDIDATE...) and the payload, a Base64 encoded JSON object.
 */
public class Event {
    private String senderClientId;
    private String messageType;
    private String messagePayload;

    public Event() {
    }

    public Event(final String senderClientId, final String messageType, final String messagePayload) {
        this.senderClientId = senderClientId;
        this.messageType = messageType;
        this.messagePayload = messagePayload;
    }

    public String getSenderClientId() {
        return senderClientId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessagePayload() {
        return messagePayload;
    }

    /**
     * The candidate of an ICE_CANDIDATE event, or null when its payload holds no candidate.
     */
    public static IceCandidate parseIceCandidate(final Event event) {
        try {
            JsonObject payload = decodePayload(event);
            if (!payload.has("candidate") || !payload.has("sdpMid") || !payload.has("sdpMLineIndex")) {
                return null;
            }
            return new IceCandidate(payload.get("sdpMid").getAsString(),
                payload.get("sdpMLineIndex").getAsInt(), payload.get("candidate").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The session description of an SDP_OFFER event.
     */
    public static String parseOfferEvent(final Event offerEvent) {
        return parseSdpEvent(offerEvent);
    }

    /**
     * The session description of an SDP_OFFER or SDP_ANSWER event.
     */
    public static String parseSdpEvent(final Event sdpEvent) {
        return decodePayload(sdpEvent).get("sdp").getAsString();
    }

    private static JsonObject decodePayload(final Event event) {
        // Senders use the standard or the URL-safe alphabet, with or without padding.
        String base64 = event.getMessagePayload().replace('-', '+').replace('_', '/');
        String json = new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
