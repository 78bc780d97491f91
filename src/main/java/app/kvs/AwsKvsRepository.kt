/*
 * Fetches signaling channel details and an identity token from a configured host, sending the
 * bearer token as an Authorization header. Each fetch builds its own client, blocks the calling
 * thread until its JSON reply is decoded, and shares no state with the other, so they can be
 * called in any order.
 */
package app.kvs

import app.http.DefaultHttpRequester
import app.net.HttpClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class AwsKvsRepository(
    private val devEndPoint: String,
    private val devBearerToken: String,
) {
    @Serializable
    data class Pgm(
        @SerialName("pgm") val channelNames: List<String>,
    )

    @Serializable
    data class ChannelInfo(
        @SerialName("region") val region: String,
        @SerialName("signaling_channel") val signalingChannel: Pgm,
    )

    @Serializable
    data class CognitoAuth(
        @SerialName("identity_id") val identityId: String,
        @SerialName("token") val token: String,
    )

    /**
     * runBlocking holds the caller's thread until the request and decoding finish.
     */
    fun fetchChannelInfo(): ChannelInfo = runBlocking {
        val client = HttpClient()
        val requester = DefaultHttpRequester(client)
        val response = requester.get(
            "https://$devEndPoint/webrtc-info",
            hashMapOf("Authorization" to "Bearer $devBearerToken"),
        )
        /**
         * Default Json throws if the reply has undeclared keys or lacks a field.
         */
        Json.decodeFromString<ChannelInfo>(response)
    }

    fun fetchCognitoAuth(): CognitoAuth = runBlocking {
        val client = HttpClient()
        val requester = DefaultHttpRequester(client)
        val response = requester.get(
            "https://$devEndPoint/webrtc-token",
            hashMapOf("Authorization" to "Bearer $devBearerToken"),
        )
        // The same strict decoding applies to CognitoAuth.
        Json.decodeFromString<CognitoAuth>(response)
    }
}
