package jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.webrtc.SessionDescription;

/**
 * A message sent to the signaling channel: the action (SDP_OFFER, SDP_ANSWER, ICE_CANDIDATE),
 * the recipient and sender client ids, and the payload, a Base64 encoded JSON object.
 */
public class Message {
    private String action;
    private String recipientClientId;
    private String senderClientId;
    private String messagePayload;

    public Message(final String action, final String recipientClientId, final String senderClientId,
                   final String messagePayload) {
        this.action = action;
        this.recipientClientId = recipientClientId;
        this.senderClientId = senderClientId;
        this.messagePayload = messagePayload;
    }

    public String getAction() {
        return action;
    }

    public String getRecipientClientId() {
        return recipientClientId;
    }

    public String getSenderClientId() {
        return senderClientId;
    }

    public String getMessagePayload() {
        return messagePayload;
    }

    /**
     * An offer sent by the viewer clientId; a viewer's messages go to the channel's master.
     */
    public static Message createOfferMessage(final SessionDescription sessionDescription, final String clientId) {
        return new Message("SDP_OFFER", "", clientId, encodeSdp("offer", sessionDescription));
    }

    /**
     * An answer; only a master addresses it to the client that made the offer.
     */
    public static Message createAnswerMessage(final SessionDescription sessionDescription, final boolean master,
                                              final String recipientClientId) {
        return new Message("SDP_ANSWER", master ? recipientClientId : "", "", encodeSdp("answer", sessionDescription));
    }

    private static String encodeSdp(final String type, final SessionDescription sessionDescription) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("sdp", sessionDescription.description);
        return new String(Base64.encode(payload.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
    }
}
