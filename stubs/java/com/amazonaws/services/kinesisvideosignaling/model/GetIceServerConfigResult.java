// Stand-in for the Kinesis Video Signaling SDK's GetIceServerConfigResult (not served here): the
// "IceServerList" of the service's JSON answer.
package com.amazonaws.services.kinesisvideosignaling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetIceServerConfigResult {
    @SerializedName("IceServerList")
    private List<IceServer> iceServerList = new ArrayList<>();

    public List<IceServer> getIceServerList() {
        return iceServerList;
    }
}
