/*
 * Runs the viewer side of a Kinesis Video Streams WebRTC session. startSession resets state, then
 * on a background thread fetches channel and Cognito data, describes the channel, and gathers WSS
 * and HTTPS endpoints and ICE servers. Setup then moves to the UI thread to build ICE servers and
 * the PeerConnectionFactory, and back to a background thread to open a signed WebSocket and send
 * an SDP offer. Answers, offers and ICE candidates arrive through the signaling callback.
 * Candidates that arrive before their sender's connection is registered are queued per client id
 * and flushed once it is.
 */
package app.kvs;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesisvideo.AWSKinesisVideoClient;
import com.amazonaws.services.kinesisvideo.model.ChannelRole;
import com.amazonaws.services.kinesisvideo.model.CreateSignalingChannelRequest;
import com.amazonaws.services.kinesisvideo.model.CreateSignalingChannelResult;
import com.amazonaws.services.kinesisvideo.model.DescribeSignalingChannelRequest;
import com.amazonaws.services.kinesisvideo.model.DescribeSignalingChannelResult;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointRequest;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointResult;
import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideo.model.ResourceNotFoundException;
import com.amazonaws.services.kinesisvideo.model.SingleMasterChannelEndpointConfiguration;
import com.amazonaws.services.kinesisvideosignaling.AWSKinesisVideoSignalingClient;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;

import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;
import jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model.Event;
import jp.co.draratro.promobile.zero.common.returns.awskvs.signaling.model.Message;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

import websocket.SignalingClient;
import app.signaling.callback.SignalingCallback;
import signer.SignedUrlBuilder;
import rtc.PeerConnectionObserver;
import rtc.SdpObserver;
import viewmodel.RemoteStreamViewModel;
import logging.LoggerFactory;
import logging.Logger;

/**
 * WebRtc Signaling Session
 */
public abstract class WebRtcSignalingSession {

    /**
     * static property
     */
    private static final Logger log = LoggerFactory.getLogger(WebRtcSignalingSession.class);
    /**
     * Static, so every session shares one socket: connecting or releasing in any instance replaces
     * or clears it for all, and observer callbacks read it from WebRTC threads.
     */
    private static volatile SignalingClient signalingClient = null;

    /**
     * property
     */
    private final List<ResourceEndpointListItem> endpoints = new ArrayList<>();
    /**
     * ICE servers returned by the service, converted into rtcIceServers by initIceAndFactory.
     */
    private final List<IceServer> iceServers = new ArrayList<>();
    /**
     * List handed to RTCConfiguration: one STUN entry first, then one TURN entry per service ICE
     * server.
     */
    private final List<org.webrtc.PeerConnection.IceServer> rtcIceServers = new ArrayList<>();
    private KvsCredentialsHolder credentials;
    private AwsKvsRepository repository;
    private String channelName;
    private String region;
    private String channelArn;
    private String wssEndpoint;
    /**
     * Snapshot taken in connectSignaling and read by getSignedUri to sign the WebSocket URL.
     */
    private AWSCredentials awsCredentials = null;
    /**
     * New random UUID per initIceAndFactory call. It is sent as X-Amz-ClientId and as the sender
     * of offers and candidates.
     */
    private String localClientId;
    /**
     * Assigned only from the sender of an incoming offer. It is the recipient of answers and
     * outgoing ICE candidates.
     */
    private String remoteClientId;
    private RemoteStreamViewModel viewModel;
    private org.webrtc.PeerConnectionFactory peerConnectionFactory;
    /**
     * Single connection, created lazily by createOffer. Answer handling registers this same object
     * under the remote client id.
     */
    private org.webrtc.PeerConnection peerConnection;
    /**
     * A sender appears here only after its answer is applied or our answer to it is created. This
     * decides whether its candidates are applied at once or queued.
     */
    private final HashMap<String, org.webrtc.PeerConnection> peerConnections = new HashMap<>();
    /**
     * FIFO queues of candidates, keyed by sender id, received before that sender was in
     * peerConnections.
     */
    private final HashMap<String, Queue<org.webrtc.IceCandidate>> pendingIceCandidates = new HashMap<>();
    private Activity activity;

    public WebRtcSignalingSession(final ViewModelStoreOwner viewModelStoreOwner, final Activity activity) {
        // Scoped to the given owner. The view model supplies the EGL context for codecs and
        // receives the remote stream.
        viewModel = new ViewModelProvider(viewModelStoreOwner).get(RemoteStreamViewModel.class);
        this.activity = activity;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private boolean connectSignaling() {

        //　WebSocketによるURI接続
        String uriString = wssEndpoint + "?X-Amz-ChannelARN=" + channelArn + "&X-Amz-ClientId=" + localClientId;

        try {
            // requireNonNull turns an uninitialized holder into an exception. That, or any failure
            // while fetching credentials, ends the attempt with false.
            awsCredentials = Objects.requireNonNull(credentials.getCredentialsProvider()).getCredentials();
        } catch (Exception exception) {
            log.error("Error in connecting to signaling service: ", exception);
            return false;
        }

        URI uri;
        try {
            // Signing needs awsCredentials from the step above, plus wssEndpoint and region set
            // earlier in setup.
            uri = getSignedUri(uriString);
        } catch (Exception exception) {
            log.error("Error in getSignedUri: ", exception);
            return false;
        }

        String uriSigned = uri.toString();
        // Handler for messages received from the signaling service
        SignalingCallback signalingMessageHandler = new SignalingCallback() {

            @Override
            public void onIceCandidate(final Event candidate) {

                log.info("Received IceCandidate from remote ");
                org.webrtc.IceCandidate iceCandidate = Event.parseIceCandidate(candidate);
                if (iceCandidate != null) {
                    queueOrAddIceCandidate(candidate, iceCandidate);
                } else {
                    log.error("Invalid Ice candidate");
                }

            }

            @Override
            public void onSdpOffer(final Event offer) {
                log.info("Received SDP Offer: Setting Remote Description ");

                String sdp = Event.parseOfferEvent(offer);
                peerConnection.setRemoteDescription(new SdpObserver(), new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.OFFER, sdp));
                remoteClientId = offer.getSenderClientId();
                log.info("Received SDP offer for client ID: " + remoteClientId + ".Creating answer");
                createAnswer();
            }

            @Override
            public void onClose(final String status) {
                log.warn("SignalingServiceWebSocket Close Error: " + status);
                if (status != null) {
                    onSignalingClosed();
                }
            }

            @Override
            public void onSdpAnswer(final Event answer) {

                log.info("SDP answer received from signaling");

                String sdp = Event.parseSdpEvent(answer);
                org.webrtc.SessionDescription sessionDescription = new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, sdp);
                peerConnection.setRemoteDescription(new SdpObserver(), sessionDescription);

                log.info("Answer Client ID: " + answer.getSenderClientId());
                peerConnections.put(answer.getSenderClientId(), peerConnection);
                flushPendingIceCandidates(answer.getSenderClientId());

            }

            @Override
            public void onException(final Exception e) {
                log.error("Signaling client returned exception ", e);
            }
        };

        try {
            // The client gets a fixed pool of ten threads. Success is decided by the open check
            // below, not by reaching the end of this block.
            signalingClient = new SignalingClient(uriSigned, signalingMessageHandler, Executors.newFixedThreadPool(10));
            log.info("Client connection " + (signalingClient.isOpen() ? "Successful" : "Failed"));
        } catch (final Exception e) {
            log.error("Failed client connection", e);
        }

        // The offer is created only once the socket is open, because createOffer sends it through
        // signalingClient.
        if (isSignalingConnected()) {
            log.info("Client connected to Signaling service " + signalingClient.isOpen());
            log.info("Signaling service is connected: Sending offer as viewer to remote peer");
            createOffer();
            return true;
        }

        log.error("Error in connecting to signaling service");
        return false;
    }

    private boolean isSignalingConnected() {
        // Reads the static client, so it reflects whichever session connected last.
        return signalingClient != null && signalingClient.isOpen();
    }

    /**
     * Turns a false result from connectSignaling into the onConnectionFailed hook.
     */
    private void startSignalingConnection() {

        if (connectSignaling()) {
            log.info("Signaling Connected");
        } else {
            onConnectionFailed();
        }

    }

    /**
     * Runs on the UI thread. ICE servers and the factory are prepared there, then the connect,
     * which fetches credentials, moves to a fresh single-thread executor.
     */
    private void prepareAndConnect(final EventDetail eventDetail) {
        initIceAndFactory(eventDetail);

        // 通信開始
        Executors.newSingleThreadExecutor().submit(() -> startSignalingConnection());
    }

    /**
     * Runs on a background executor because channel lookup makes network calls. Setup continues on
     * the UI thread only if the lookup succeeds.
     */
    private void initSignalingChannel(final EventDetail eventDetail) {
        // シグナリングチャネル情報を取得
        if (!fetchSignalingChannelInfo(ChannelRole.VIEWER)) {
            log.error("updateSignalingChannelInfo FAILED");
            onConnectionFailed();
            return;
        }

        // 以降の初期化をUIスレッド上で行う
        activity.runOnUiThread(() -> prepareAndConnect(eventDetail));
    }

    /**
     * Depends on endpoints and iceServers filled by fetchSignalingChannelInfo, so it must run
     * after that call.
     */
    private void initIceAndFactory(final EventDetail eventDetail) {

        // If several WSS entries are listed, the last one wins. With none, wssEndpoint keeps its
        // previous value.
        for (ResourceEndpointListItem endpoint : endpoints) {
            if (endpoint.getProtocol().equals("WSS")) {
                wssEndpoint = endpoint.getResourceEndpoint();
            }
        }

        localClientId = UUID.randomUUID().toString();
        // Parallel lists keep index j aligned, so each TURN entry pairs its URIs with its own
        // username and password.
        List<String> username = new ArrayList<>(iceServers.size());
        List<String> password = new ArrayList<>(iceServers.size());
        List<Integer> ttl = new ArrayList<>(iceServers.size());
        List<List<String>> uriList = new ArrayList<>();

        for (IceServer iceServer : iceServers) {
            username.add(iceServer.getUsername());
            password.add(iceServer.getPassword());
            ttl.add(iceServer.getTtl());
            uriList.add(iceServer.getUris());
        }

        // STUNサーバーを追加
        final org.webrtc.PeerConnection.IceServer stunServer = org.webrtc.PeerConnection.IceServer
            .builder(String.format("stun:stun.kinesisvideo.%s.amazonaws.com:443", region))
            .createIceServer();

        // The STUN host is built from region; for example, region ap-northeast-1 gives
        // stun:stun.kinesisvideo.ap-northeast-1.amazonaws.com:443.
        rtcIceServers.add(stunServer);

        // Two service ICE servers, for example, give a final list of three entries together with
        // STUN.
        for (int j = 0; j < uriList.size(); j++) {
            // One TURN server with all the URIs the service listed for it.
            final org.webrtc.PeerConnection.IceServer turnServer = org.webrtc.PeerConnection.IceServer
                .builder(uriList.get(j))
                .setUsername(username.get(j))
                .setPassword(password.get(j))
                .createIceServer();
            log.info("IceServer details (TURN) = " + turnServer.urls);
            rtcIceServers.add(turnServer);
        }

        // PeerConnectionFactoryの初期化
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
            .builder(activity.getApplicationContext())
            .createInitializationOptions());

        // The factory is kept across sessions until release disposes it. Its codec factories share
        // the view model's EGL context.
        if (peerConnectionFactory == null) {
            peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(viewModel.getEglContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(viewModel.getEglContext(), true, true))
                .createPeerConnectionFactory();
        }
    }

    /**
     * Returns true only after every step succeeds: repository fetch, credential setup, channel
     * describe (or creation for MASTER), endpoint lookup and ICE config. Each failure is logged
     * and returns false.
     */
    private boolean fetchSignalingChannelInfo(final ChannelRole role) {

        final Context context = activity.getApplicationContext();

        final AwsKvsRepository.ChannelInfo channelInfo;
        final AwsKvsRepository.CognitoAuth cognitoAuth;

        try {
            // Both repository calls must succeed before any service client is made.
            channelInfo = repository.fetchChannelInfo();
            cognitoAuth = repository.fetchCognitoAuth();

           // Only the first channel name is used; an empty list throws and the catch returns
           // false.
           channelName = channelInfo.getSignalingChannel().getChannelNames().get(0);
           region = channelInfo.getRegion();

        } catch (final Exception e) {
            log.error("AwsKvsRepository failed with ", e);
            return false;
        }

        // Rebuilds the shared credentials provider with this channel's region and identity before
        // any client is created.
        credentials.initialize(context, repository, channelInfo.getRegion(), cognitoAuth.getIdentityId());

        // Create a client and describe the KVS channel
        //noinspection StringBufferMayBeStringBuilder
        StringBuffer sb = new StringBuffer();
        AWSKinesisVideoClient client;

        try {
            // createKinesisVideoClient fetches credentials immediately, so a Cognito failure
            // surfaces here.
            client = createKinesisVideoClient(credentials, region);
        } catch (final Exception e) {
            log.error("Create client failed with ", e);
            return false;
        }

        try {
            DescribeSignalingChannelResult result = client.describeSignalingChannel(
                new DescribeSignalingChannelRequest().withChannelName(channelName));
            sb.append("Channel ARN is ").append(result.getChannelInfo().getChannelARN());
            log.info(sb.toString());
            channelArn = result.getChannelInfo().getChannelARN();

        } catch (final ResourceNotFoundException e) {
            // A missing channel is an error for a viewer; only the MASTER role creates it.
            if (!role.equals(ChannelRole.MASTER)) {
                log.error("Signaling Channel " + channelName + " doesn't exist!");
                return false;
            }
            try {
                CreateSignalingChannelResult res = client.createSignalingChannel(
                    new CreateSignalingChannelRequest().withChannelName(channelName));
                this.channelArn = res.getChannelARN();
            } catch (Exception e2) {
                log.error("Create Signaling Channel failed with Exception ", e2);
                return false;
            }
        } catch (Exception e) {
            log.error("Describe Signaling Channel failed with Exception ", e);
            return false;
        }

        // Get Signaling Channel Endpoints
        try {
            // Requests both protocols for the role: WSS feeds the WebSocket URL, and HTTPS feeds
            // the ICE config call.
            GetSignalingChannelEndpointResult endpointResponse = client.getSignalingChannelEndpoint(new GetSignalingChannelEndpointRequest()
                .withChannelARN(channelArn)
                .withSingleMasterChannelEndpointConfiguration(
                    new SingleMasterChannelEndpointConfiguration()
                        .withProtocols("WSS", "HTTPS")
                        .withRole(role)));

            log.info("Endpoints " + endpointResponse.toString());
            // addAll appends, so stale entries are avoided only because startSession clears the
            // list.
            endpoints.addAll(endpointResponse.getResourceEndpointList());

        } catch (Exception e) {
            log.error("Get Signaling Endpoint failed with Exception ", e);
            return false;
        }

        // Get ICE server configuration
        AWSKinesisVideoSignalingClient kvsSignalingClient;
        String dataEndpoint = null;
        // The last HTTPS entry is used as the data endpoint for the signaling service client.
        for (ResourceEndpointListItem endpoint : endpoints) {
            if (endpoint.getProtocol().equals("HTTPS")) {
                dataEndpoint = endpoint.getResourceEndpoint();
            }
        }

        try {
            kvsSignalingClient = createSignalingServiceClient(credentials, region, dataEndpoint);
            // The role name is sent as the client id for this request, for example VIEWER.
            GetIceServerConfigResult getIceServerConfigResult = kvsSignalingClient.getIceServerConfig(
                new GetIceServerConfigRequest().withChannelARN(channelArn).withClientId(role.name())
            );
            iceServers.addAll(getIceServerConfigResult.getIceServerList());
        } catch (Exception e) {
            log.error("Get Ice Server Config failed with Exception ", e);
            return false;
        }

        return true;
    }

    /**
     * Decides by whether the sender is in peerConnections. An unknown sender's candidate is
     * appended to its FIFO queue, created on first use; a known sender's is applied immediately.
     */
    private void queueOrAddIceCandidate(final Event message, final org.webrtc.IceCandidate iceCandidate) {
        if (!peerConnections.containsKey(message.getSenderClientId())) {
            log.info("SDP exchange is not complete. Ice candidate " + iceCandidate + " + added to pending queue");

            if (pendingIceCandidates.containsKey(message.getSenderClientId())) {
                Queue<org.webrtc.IceCandidate> queue = pendingIceCandidates.get(message.getSenderClientId());
                Objects.requireNonNull(queue).add(iceCandidate);
                pendingIceCandidates.put(message.getSenderClientId(), queue);
            } else {
                Queue<org.webrtc.IceCandidate> queue = new LinkedList<>();
                queue.add(iceCandidate);
                pendingIceCandidates.put(message.getSenderClientId(), queue);
            }
        } else {
            log.info("Peer connection found already");
            org.webrtc.PeerConnection peerConnection = peerConnections.get(message.getSenderClientId());
            // The boolean result is only logged; a rejected candidate is not retried.
            boolean res = Objects.requireNonNull(peerConnection).addIceCandidate(iceCandidate);
            log.info("Added ice candidate " + iceCandidate + " " + (res ? "Successfully" : "Failed"));
        }
    }

    /**
     * Builds the candidate JSON by concatenation and encodes it as URL-safe Base64 without
     * wrapping or padding. For example, sdpMid "0" and index 0 give
     * {"candidate":"…","sdpMid":"0","sdpMLineIndex":0}. It is addressed from localClientId to
     * remoteClientId.
     */
    private Message buildIceCandidateMessage(final org.webrtc.IceCandidate iceCandidate) {
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String jsonString = new String("{\"candidate\":\"" + iceCandidate.sdp + "\",\"sdpMid\":\"" + sdpMid + "\",\"sdpMLineIndex\":" + sdpMLineIndex + "}");
        return new Message(
            "ICE_CANDIDATE",
            remoteClientId,
            localClientId,
            new String(android.util.Base64.encode(jsonString.getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING)));
    }

    private void createPeerConnection() {
        org.webrtc.PeerConnection.RTCConfiguration config = new org.webrtc.PeerConnection.RTCConfiguration(this.rtcIceServers);
        // MAXBUNDLE together with required RTCP mux puts all media and RTCP on one transport.
        config.bundlePolicy = org.webrtc.PeerConnection.BundlePolicy.MAXBUNDLE;
        config.sdpSemantics = org.webrtc.PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Gathering continues after the first candidates, so new candidates keep reaching
        // onIceCandidate below.
        config.continualGatheringPolicy = org.webrtc.PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        config.keyType = org.webrtc.PeerConnection.KeyType.ECDSA;
        config.rtcpMuxPolicy = org.webrtc.PeerConnection.RtcpMuxPolicy.REQUIRE;
        config.tcpCandidatePolicy = org.webrtc.PeerConnection.TcpCandidatePolicy.ENABLED;

        final PeerConnectionObserver peerObserver = new PeerConnectionObserver() {
            // Each locally gathered candidate is sent at once through the shared signaling client.
            @Override
            public void onIceCandidate(org.webrtc.IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                Message message = buildIceCandidateMessage(iceCandidate);
                log.info("Sending IceCandidate to remote peer " + iceCandidate);
                signalingClient.sendIceCandidate(message);
            }

            // Uses postValue because this runs on a WebRTC thread; the subclass hook is then
            // called on that same thread.
            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                log.info("Adding remote video stream (and audio) to the view");
                viewModel.getRemoteStream().postValue(mediaStream);
                onRemoteStreamAdded(mediaStream);
            }

            @Override
            public void onDataChannel(org.webrtc.DataChannel dataChannel) {
                super.onDataChannel(dataChannel);
                dataChannel.registerObserver(new org.webrtc.DataChannel.Observer() {
                    @SuppressWarnings("HardCodedStringLiteral")
                    @Override
                    public void onBufferedAmountChange(long previousAmount) {}

                    @Override
                    public void onStateChange() {
                        log.info("Remote Data Channel onStateChange: state: " + dataChannel.state().toString());
                    }

                    @SuppressWarnings("HardCodedStringLiteral")
                    @Override
                    public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
                        activity.runOnUiThread(() -> {
                            ByteBuffer data = buffer.data;
                            byte[] bytes;
                            if (data.hasArray()) {
                                bytes = data.array();
                            } else {
                                bytes = new byte[data.remaining()];
                                data.get(bytes);
                            }
                            log.info("New message from peer, [{}]", new String(bytes, Charset.defaultCharset()));
                        });
                    }
                });
            }

            // Only FAILED triggers the failure hook; every other state is ignored.
            @Override
            public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState state) {
                super.onIceConnectionChange(state);
                switch (state) {
                    case FAILED:
                        onConnectionFailed();
                        break;
                    default:
                        break;
                }
            }
        };

        peerConnection = peerConnectionFactory.createPeerConnection(config, peerObserver);
    }

    /**
     * On success the local description is set and the answer is sent. The connection is then
     * registered under remoteClientId and that sender's queued candidates are flushed. Failures
     * reach only the base SdpObserver.
     */
    private void createAnswer() {
        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(org.webrtc.SessionDescription sessionDescription) {
                log.info("Creating answer : success");
                super.onCreateSuccess(sessionDescription);
                peerConnection.setLocalDescription(new SdpObserver(), sessionDescription);
                final Message answer = Message.createAnswerMessage(sessionDescription, false, remoteClientId);
                signalingClient.sendSdpAnswer(answer);

                peerConnections.put(remoteClientId, peerConnection);
                flushPendingIceCandidates(remoteClientId);
            }
        }, new MediaConstraints());
    }

    /**
     * Asks to receive both video and audio. The connection is created on first use, and the offer
     * is sent only if the socket is still open when creation succeeds; otherwise failure is
     * reported.
     */
    private void createOffer() {
        final MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        sdpMediaConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        if (null == peerConnection) {
            createPeerConnection();
        }

        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(org.webrtc.SessionDescription sessionDescription) {

                super.onCreateSuccess(sessionDescription);

                peerConnection.setLocalDescription(new SdpObserver(), sessionDescription);
                final Message sdp = Message.createOfferMessage(
                    sessionDescription, localClientId);

                if (isSignalingConnected()) {
                    signalingClient.sendSdpOffer(sdp);
                    onOfferSent();
                } else {
                    onConnectionFailed();
                }

            }

        }, sdpMediaConstraints);

    }

    private AWSKinesisVideoClient createKinesisVideoClient(final KvsCredentialsHolder credentials, final String region) {
        // Credentials are fetched once here. The client signs for service kinesisvideo in the
        // given region.
        final AWSCredentials credentials1 = Objects.requireNonNull(credentials.getCredentialsProvider()).getCredentials();
        AWSKinesisVideoClient client = new AWSKinesisVideoClient(credentials1);
        client.setRegion(Region.getRegion(region));
        client.setSignerRegionOverride(region);
        client.setServiceNameIntern("kinesisvideo");
        return client;
    }

    /**
     * Same setup as the channel client, plus the HTTPS data endpoint that the ICE config request
     * is sent to.
     */
    private AWSKinesisVideoSignalingClient createSignalingServiceClient(final KvsCredentialsHolder creds, final String region, final String endpoint) {
        final AWSCredentials awsCreds = Objects.requireNonNull(creds.getCredentialsProvider()).getCredentials();
        AWSKinesisVideoSignalingClient client = new AWSKinesisVideoSignalingClient(awsCreds);
        client.setRegion(Region.getRegion(region));
        client.setSignerRegionOverride(region);
        client.setServiceNameIntern("kinesisvideo");
        client.setEndpoint(endpoint);
        return client;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private URI getSignedUri(final String uriString) {

        final URI uri = URI.create(uriString);
        return SignedUrlBuilder.sign(
            uri,
            awsCredentials.getAWSAccessKeyId(),
            awsCredentials.getAWSSecretKey(),
            awsCredentials instanceof AWSSessionCredentials ? ((AWSSessionCredentials) awsCredentials).getSessionToken() : "",
            URI.create(wssEndpoint),
            region);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void flushPendingIceCandidates(final String clientId) {

        log.info("Pending ice candidates found? " + pendingIceCandidates.get(clientId));

        Queue<org.webrtc.IceCandidate> iceCandidates = pendingIceCandidates.get(clientId);
        while (iceCandidates != null && !iceCandidates.isEmpty()) {
            org.webrtc.IceCandidate iceCandidate = iceCandidates.peek();
            final org.webrtc.PeerConnection peerConnection = peerConnections.get(clientId);
            boolean res = Objects.requireNonNull(peerConnection).addIceCandidate(iceCandidate);
            log.info("Added ice candidate after SDP exchange " + iceCandidate + " " + (res ? "Successfully" : "Failed"));
            // Removed after the add attempt, whether or not it succeeded, so the loop always
            // shrinks the queue.
            iceCandidates.remove();
        }
        pendingIceCandidates.remove(clientId);

    }

    // ## abstract method ##
    public abstract void onRemoteStreamAdded(MediaStream mediaStream);
    /**
     * Called when the socket closes with a non-null status.
     */
    public abstract void onSignalingClosed();
    /**
     * Called from several threads: on channel lookup or connect failure, on ICE FAILED, or when
     * the socket is closed at the moment an offer is ready.
     */
    public abstract void onConnectionFailed();
    /**
     * Called right after the offer is handed to the socket.
     */
    public abstract void onOfferSent();

    // ## public method ##
    public void startSession(final Tokens tokens, final EventDetail eventDetail) {

        // Returns at once; network work runs on a new single-thread executor.
        credentials = KvsCredentialsHolder.INSTANCE;
        repository = new AwsKvsRepository(eventDetail.getWebrtcUrl(), tokens.getAccessToken());

        // 初期化
       endpoints.clear();
       // Resets lists that fetch and init append to; peerConnections and pendingIceCandidates are
       // cleared only by release.
       iceServers.clear();
       channelArn = null;
       rtcIceServers.clear();

        // 通信開始待ちに進む
        Executors.newSingleThreadExecutor().submit(() -> initSignalingChannel(eventDetail));
    }

    /**
     * True once any client object exists, open or not.
     */
    public boolean isClientCreated() {
        return signalingClient != null;
    }

    /**
     * Disposes the connection before its factory, disconnects the shared socket and clears the
     * maps.
     */
    public void release() {

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }

        if (signalingClient != null) {
            signalingClient.disconnect();
            signalingClient = null;
        }

        peerConnections.clear();
        pendingIceCandidates.clear();

        // setValue requires the main thread, so release must be called from it.
        viewModel.getRemoteStream().setValue(null);
    }
}
