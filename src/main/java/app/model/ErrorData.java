/*
 * Model of a server error parsed from a JSON string whose "error" object carries status, code,
 * message and params. parseError builds it through the four-field constructor on success. Any
 * failure falls back to the message-only constructor, so callers always get a non-null ErrorData.
 */
package app.model;

import app.net.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;

@Data
public class ErrorData {

    private int status;
    private String code;
    private String message;
    private List<String> params;

    public static ErrorData parseError(String errorJson) {
        try {
            // A missing error, status, code or message field, or a non-numeric status, throws and
            // lands in the catch below.
            String error = Optional.ofNullable(JsonUtils.getJsonString(errorJson, "error"))
                    .orElseThrow(ErrorData::errorMissing);
            int status = Optional.ofNullable(JsonUtils.getJsonString(error, "status"))
                    .map(Integer::parseInt)
                    .orElseThrow(ErrorData::statusMissing);
            String code = Optional.ofNullable(JsonUtils.getJsonString(error, "code"))
                    .orElseThrow(ErrorData::codeMissing);
            String message = Optional.ofNullable(JsonUtils.getJsonString(error, "message"))
                    .orElseThrow(ErrorData::messageMissing);
            // Params are optional: an absent field is parsed as an empty string instead of
            // failing.
            List<String> params = JsonUtils.parseStringArray(
                    Optional.ofNullable(JsonUtils.getJsonString(error, "params")).orElse(""));

            return new ErrorData(status, code, message, params);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            String message = "errorMessage: " + throwable.getMessage() + "errorJson: " + errorJson;
            return new ErrorData(message);
        }
    }

    public ErrorData(int status, String code, String message, List<String> params) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.params = params;
    }

    /**
     * Fallback used by parseError: sets status -1, an empty code and an empty mutable params list,
     * and keeps the failure text and raw JSON in message.
     */
    public ErrorData(String message) {
        this.status = -1;
        this.code = "";
        this.message = message;
        this.params = new ArrayList<>();
    }

    private static Throwable errorMissing() {
        return null;
    }

    private static Throwable statusMissing() {
        return null;
    }

    private static Throwable codeMissing() {
        return null;
    }

    private static Throwable messageMissing() {
        return null;
    }
}
