package tally.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * One message of the switcher status socket: the status elements, each a node with a path and a
 * state (decoded one by one by the reader), and the message's timestamp. Both fields are required.
 */
@Serializable
data class CpsSwitcherStatus(
    @SerialName("status") val statusList: JsonArray,
    @SerialName("timestamp") val timestamp: Long,
) {
    /**
     * The full state of the "tally" node (path "/"): the sources on preview and on program.
     */
    @Serializable
    data class TallyState(
        @SerialName("preview_sources") val previewSources: List<String>,
        @SerialName("program_sources") val programSources: List<String>,
    )

    /**
     * A status element of the "tally" node. All three fields are required.
     */
    @Serializable
    data class Tally(
        @SerialName("node") val node: String,
        @SerialName("path") val path: String,
        @SerialName("state") val state: TallyState,
    )
}
