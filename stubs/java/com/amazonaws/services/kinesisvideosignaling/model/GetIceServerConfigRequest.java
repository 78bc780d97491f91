// Stand-in for the Kinesis Video Signaling SDK's GetIceServerConfigRequest (not served here):
// the channel ARN and client id of a GetIceServerConfig call.
package com.amazonaws.services.kinesisvideosignaling.model;

public class GetIceServerConfigRequest {
    private String channelARN;
    private String clientId;

    public String getChannelARN() {
        return channelARN;
    }

    public String getClientId() {
        return clientId;
    }

    public GetIceServerConfigRequest withChannelARN(String channelARN) {
        this.channelARN = channelARN;
        return this;
    }

    public GetIceServerConfigRequest withClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
}
