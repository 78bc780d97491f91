/*
 * Keeps a WebSocket connection to a switcher status service and publishes its program and preview
 * input sources, master audio levels, video layouts and errors as LiveData. connect clears any
 * earlier session, stores the host and token, requests video layouts for a temporary event from
 * global data, then starts an IO coroutine that builds the socket client. Incoming messages reach
 * the inner listener, which routes each status element by its "node" field to tally or mixer
 * parsing and posts results from the socket thread. The connection and its job are guarded by
 * locking on the ViewModel instance, which disconnect also locks.
 */
package switcher

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.layout.VideoLayoutUtil
import app.model.VideoLayout
import app.net.HttpClient
import app.net.OneTimeEvent
import app.tally.CpsSwitcherApi
import appconfig.GlobalDataStore
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail
import jp.co.draratro.promobile.zero.common.data.classes.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import tally.data.CpsSwitcherStatus
import tally.data.CpsSwitcherStatus.Tally
import yd.LoggerFactory
import java.util.Locale

class SwitcherStatusViewModel(application: Application) : AndroidViewModel(application) {

    enum class InputSource(private val label: String) {
        NONE("none"),
        CAM1("cam1"),
        CAM2("cam2"),
        CAM3("cam3"),
        CAM4("cam4"),
        CAM5("cam5"),
        CAM6("cam6"),
        VTR1("vtr1"),
        VTR2("vtr2");

        companion object {
            /**
             * Upper-cases with Locale.ROOT and matches constant names, not labels, so "cam3" and
             * "Cam3" both give CAM3. Any unknown name, such as "vtr3", falls back to NONE instead
             * of throwing.
             */
            fun parse(str: String): InputSource {
                return try {
                    valueOf(str.uppercase(Locale.ROOT))
                } catch (ex: IllegalArgumentException) {
                    NONE
                }
            }
        }
    }

    /**
     * Set by connect before listenSwitcherStatus reads them inside its coroutine.
     */
    private var hostAndPort: String = ""
    private var accessToken: String = ""

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds only this ViewModel type; any other requested class throws.
            if (modelClass.isAssignableFrom(SwitcherStatusViewModel::class.java)) {
                return SwitcherStatusViewModel(application) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    private val mutableErrors = MutableLiveData<OneTimeEvent<Exception>>()
    private val statusLiveData: MutableLiveData<VideoLayout> by lazy {
        MutableLiveData<VideoLayout>()
    }
    val programSources by lazy { MutableLiveData<List<InputSource>>() }
    val previewSources by lazy { MutableLiveData<List<InputSource>>() }
    val levels by lazy {
        MutableLiveData<Pair<Double, Double>>()
    }

    private val apiLazy = lazy {
        CpsSwitcherApi(
            getApplication(),
            HttpClient()
        )
    }
    private var connection: CpsSwitcherApi.SocketClient? = null
    private var connectJob: Job? = null
    val errors: MutableLiveData<OneTimeEvent<Exception>> = mutableErrors
    val status: MutableLiveData<VideoLayout>
        get() = statusLiveData

    /**
     * Seeds every stream so observers get a value before the first message: empty source lists and
     * -100.0 for both level channels.
     */
    init {
        programSources.value = emptyList<InputSource>()
        previewSources.value = emptyList<InputSource>()
        levels.value = Pair(-100.0, -100.0)
    }

    private fun getApiClient() = apiLazy.value

    private val json = Json {
        ignoreUnknownKeys = true
    }

    private inner class SwitcherApiListener : CpsSwitcherApi.Listener {
        override fun onOpen() {}
        override fun onClose(code: Int, reason: String, remote: Boolean) {
            // 1000 is the WebSocket normal-closure code; any other code is posted as an error
            // whose message is the numeric code.
            if (code != 1000) {
                logger.warn("SwitcherApi onClose Error[{}][{}][{}]", code, reason, remote)
                mutableErrors.postValue(OneTimeEvent(Exception(code.toString())))
            }
        }

        override fun onMessage(message: String) {
            try {
                // ignoreUnknownKeys lets extra fields through. Elements whose node is missing or
                // is neither "tally" nor "advanced_audio_mixer" are skipped. Only
                // SerializationException is turned into an error event here.
                val messageList = json.decodeFromString<CpsSwitcherStatus>(message).statusList
                for (elem in messageList) {
                    val node = elem.jsonObject["node"]?.jsonPrimitive?.content
                    if (node == "tally") {
                        parseSourcesMessage(elem)
                    } else if (node == "advanced_audio_mixer") {
                        parseMixerMessage(elem)
                    }
                }
            } catch (e: SerializationException) {
                logger.error("SwitcherApi SerializationError", e)
                mutableErrors.postValue(OneTimeEvent(e))
            }
        }

        override fun onError(ex: Exception) {
            logger.error("SwitcherApi onError", ex)
            mutableErrors.postValue(OneTimeEvent(ex))
        }
    }


    /**
     * False until a client has been stored, and again after disconnect clears it.
     */
    fun isConnected() = connection?.isOpen() ?: false

    private fun listenSwitcherStatus() {
        connectJob = CoroutineScope(Dispatchers.IO).launch {
            val api = getApiClient()
            // NonCancellable: a cancel while connecting must still hand back the socket, so it is closed below.
            val client = withContext(NonCancellable) {
                api.switcherStatusWebSocketClient(hostAndPort, accessToken, SwitcherApiListener())
            }
            // Shares the lock with disconnect. If disconnect already cancelled this job, isActive
            // is false and the new client is closed at once. Otherwise it is stored, so a later
            // disconnect can close it.
            synchronized(this@SwitcherStatusViewModel) {
                if (isActive) connection = client else client.close()
            }
        }
    }

    /**
     * Reads "master" as an array of exactly two numbers; other sizes are ignored. For example,
     * [-12.5, -13.0] posts Pair(-12.5, -13.0).
     */
    private fun parseLevels(h: JsonElement) {
        h.jsonObject["master"]?.let {
            val master = it.jsonArray
            if (master.size == 2) {
                levels.postValue(Pair(master[0].jsonPrimitive.double, master[1].jsonPrimitive.double))
            }
        }
    }

    /**
     * Path "/" carries the whole mixer state with levels nested under "levels", while "/levels"
     * carries the levels object itself. Any other path, or a missing path or state, is dropped.
     */
    private fun parseMixerMessage(h: JsonElement) {
        val path = h.jsonObject["path"]?.jsonPrimitive?.content ?: return
        val state = h.jsonObject["state"] ?: return
        if (path == "/") {
            parseLevels(state.jsonObject["levels"] ?: return)
        } else if (path == "/levels") {
            parseLevels(state)
        }
    }

    /**
     * Path "/" is a full snapshot decoded through Tally and replaces both lists. The other two
     * paths replace only one list. For example, a state of ["cam1", "vtr2"] posts [CAM1, VTR2].
     */
    private fun parseSourcesMessage(h: JsonElement) {
        fun parseSourcesString(h: JsonElement): List<InputSource>? {
            val state = h.jsonObject["state"]?.jsonArray ?: return null
            return state.map { elem ->
                InputSource.parse(elem.jsonPrimitive.content)
            }
        }

        val path = h.jsonObject["path"]?.jsonPrimitive?.content ?: return
        when (path) {
            "/" -> {
                val tallyList = json.decodeFromJsonElement<Tally>(h)
                val programInputs = tallyList.state.programSources.map { InputSource.parse(it) }
                programSources.postValue(programInputs)
                val previewInputs = tallyList.state.previewSources.map { InputSource.parse(it) }
                previewSources.postValue(previewInputs)
                logger.debug("parseTallyStatus programSources={}, previewSources={}", programInputs, previewInputs)
            }
            "/program_sources" -> {
                val list = parseSourcesString(h) ?: return
                programSources.postValue(list)
            }
            "/preview_sources" -> {
                val list = parseSourcesString(h) ?: return
                previewSources.postValue(list)
            }
        }
    }

    /**
     * Nothing is requested when no temporary event detail is stored. Layouts returned by the
     * request are posted to status.
     */
    private fun loadTemporaryEvent() {
        val eventDetail = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) as EventDetail?
        if (eventDetail != null) {
            VideoLayoutUtil.requestVideoLayouts(
                eventDetail,
                { status.postValue(it); null }) {
                null
            }
        }
    }

    /**
     * Disconnects first so the old job and socket are dropped before the stored credentials are
     * replaced. Always returns true, because the socket is opened later in the background.
     */
    fun connect(hostAndPort: String, accessToken: String): Boolean {
        disconnect()
        this.hostAndPort = hostAndPort
        this.accessToken = accessToken
        loadTemporaryEvent()
        listenSwitcherStatus()
        return true
    }

    /**
     * Cancelling the job before closing makes a still-connecting coroutine close its own client.
     * Repeated calls are harmless because both fields end up null.
     */
    fun disconnect() = synchronized(this) {
        connectJob?.cancel()
        connectJob = null
        connection?.close()
        connection = null
    }

    /**
     * Closes the socket and cancels the pending connect when the ViewModel is destroyed.
     */
    override fun onCleared() {
        disconnect()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(this::class.java)
    }
}
