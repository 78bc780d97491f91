/*
 * Opens a TLS WebSocket to a switcher's status endpoint and hands every socket event to a
 * caller-supplied Listener. switcherStatusWebSocketClient builds the URI, arms the lost-connection
 * check and starts connecting on the IO dispatcher. SocketClient logs each callback and forwards
 * it unchanged, turning binary frames into UTF-8 text so the listener only sees strings. TLS
 * settings are applied per connection.
 */
package app.tally

import android.content.Context
import android.util.Log

import app.net.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.java_websocket.client.WebSocketClient

import org.java_websocket.handshake.ServerHandshake

import java.net.URI
import java.nio.ByteBuffer

import javax.net.ssl.SSLParameters

class CpsSwitcherApi(private val appContext: Context, private val http: HttpClient) {
    interface Listener {
        fun onOpen()
        fun onClose(code: Int, reason: String, remote: Boolean)
        fun onMessage(message: String)
        fun onError(ex: Exception)
    }

    /**
     * Returns once connect() has been called, which does not wait for the handshake; readiness
     * arrives later through Listener.onOpen.
     */
    suspend fun switcherStatusWebSocketClient(host: String, accessToken: String, listener: Listener) : SocketClient {
        val uri = URI("wss://$host/api/v1/switcher_status?nodes=tally,advanced_audio_mixer&access_token=$accessToken")
        val response = SocketClient(uri, listener)
        // Seconds between pings; if no pong comes back within that span the library closes the
        // socket and onClose fires.
        response.setConnectionLostTimeout(30)

        withContext(Dispatchers.IO) {
            Log.d("CpsSwitcherApi", "WebSocket try to connect to $host")
            response.connect()
        }
        return response
    }

    inner class SocketClient(uri: URI?, private val listener: Listener) : WebSocketClient(uri) {

        override fun onOpen(handshakedata: ServerHandshake) {
            Log.d("CpsSwitcherApi", "new connection opened")
            // if you have this log in logcat → TLS handshake succeeded
            listener.onOpen()
        }
        override fun onMessage(message: String) {
            Log.d("CpsSwitcherApi", "received message: $message")
            listener.onMessage(message)

        }
        override fun onMessage(buffer: ByteBuffer) {
            Log.d("CpsSwitcherApi", "received ByteBuffer")
            // Decoding consumes the buffer's remaining bytes, so a binary frame holding the bytes
            // of "abc" reaches the listener exactly as a text frame "abc" would.
            listener.onMessage(Charsets.UTF_8.decode(buffer).toString())

        }
        override fun onClose(code: Int, reason: String, remote: Boolean) {
            Log.d("CpsSwitcherApi", "closed with exit code $code additional info: $reason")
            listener.onClose(code, reason,remote)
        }
        override fun onError(ex: Exception) {
            Log.e("CpsSwitcherApi", "an error occurred:$ex")
            listener.onError(ex)
        }
        override fun onSetSSLParameters(sslParameters: SSLParameters) {
            sslParameters.apply {
                // turn on hostname verification
                endpointIdentificationAlgorithm = "HTTPS"
                // allow only TLS 1.2 + TLS 1.3
                protocols = arrayOf("TLSv1.2", "TLSv1.3")
            }
        }
    }

    companion object
}
