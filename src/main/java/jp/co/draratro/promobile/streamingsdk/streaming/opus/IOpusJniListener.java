/*
 * Declares no methods, so implementing it requires nothing.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.opus;

public interface IOpusJniListener {
}
