// Stand-in for the Kinesis Video Signaling SDK's IceServer (not served here): one TURN server of
// a GetIceServerConfig answer, with its URIs, credentials and time to live in seconds.
package com.amazonaws.services.kinesisvideosignaling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class IceServer {
    @SerializedName("Uris")
    private List<String> uris = new ArrayList<>();
    @SerializedName("Username")
    private String username;
    @SerializedName("Password")
    private String password;
    @SerializedName("Ttl")
    private Integer ttl;

    public List<String> getUris() {
        return uris;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Integer getTtl() {
        return ttl;
    }
}
