// Stand-in for the AWS Android SDK's Kinesis Video Signaling client
// (aws-android-sdk-kinesisvideo-signaling, not served here), with only the members
// app.kvs.WebRtcSignalingSession calls. Built on the served SDK core: it signs the
// GetIceServerConfig call (POST {endpoint}/v1/get-ice-server-config, JSON) with SigV4 and sends it
// to the channel's HTTPS endpoint given by setEndpoint, which the Kinesis Video service (or its
// stand-in, stubs.kvs.KvsServer) returned for the channel.
package com.amazonaws.services.kinesisvideosignaling;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

public class AWSKinesisVideoSignalingClient extends AmazonWebServiceClient {
    private final AWSCredentials credentials;

    public AWSKinesisVideoSignalingClient(AWSCredentials credentials) {
        super(new ClientConfiguration());
        this.credentials = credentials;
    }

    public GetIceServerConfigResult getIceServerConfig(GetIceServerConfigRequest getIceServerConfigRequest) {
        JsonObject body = new JsonObject();
        body.addProperty("ChannelARN", getIceServerConfigRequest.getChannelARN());
        body.addProperty("ClientId", getIceServerConfigRequest.getClientId());
        body.addProperty("Service", "TURN");
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);

        DefaultRequest<GetIceServerConfigRequest> request = new DefaultRequest<>("kinesisvideo");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(endpoint);
        request.setResourcePath("/v1/get-ice-server-config");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Content-Length", Integer.toString(content.length));
        request.setContent(new ByteArrayInputStream(content));
        getSignerByURI(endpoint).sign(request, credentials);

        try {
            // Sends the request once over HttpURLConnection, whereas the SDK's client sends it
            // through its own HTTP layer and retries under the configuration's retry policy.
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/v1/get-ice-server-config").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                // Any status other than 200 becomes a plain AmazonServiceException whose message
                // is the raw response body; the SDK instead unmarshals the error JSON into its
                // error code and modeled exception types.
                AmazonServiceException e = new AmazonServiceException(read(connection.getErrorStream()));
                e.setStatusCode(status);
                throw e;
            }
            return new Gson().fromJson(read(connection.getInputStream()), GetIceServerConfigResult.class);
        } catch (IOException e) {
            throw new AmazonClientException("GetIceServerConfig failed", e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
