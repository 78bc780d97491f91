package jp.co.draratro.promobile.streamingsdk.streaming.extream;

/**
 * Declares no methods, so implementing it adds no obligations to a class.
 */
public interface IExtreamJniListener {
}
