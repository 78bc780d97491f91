/*
 * Turns a VideoLayout into a map of on-screen rectangles for each camera input, and fetches an
 * event's layout asynchronously. getVideoLayouts asks the layout for the position rect of the
 * program output and of six cameras through putVideoLayout. putVideoLayout logs and skips any
 * input that has no rect, so the map can hold fewer than seven entries or none at all.
 * requestVideoLayouts starts a fetch on a new EventManagerRepository keyed by the event id and
 * sends the outcome to one of two callbacks. On the error path the status and message are logged
 * before the ErrorData is handed on.
 */
package app.layout;

import android.graphics.Rect;

import app.eventmanager.EventManagerRepository;

import app.model.ErrorData;
import app.model.VideoLayout;

import camera.CameraInput;

import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;

import androidx.arch.core.util.Function;

import logging.Logger2;
import logging.LoggerFactory;

public class VideoLayoutUtil {

    private static final Logger2 log = LoggerFactory.getLogger(VideoLayoutUtil.class);
    
    /**
     * Never returns null: a null layout gives an empty map after an error is logged, so callers
     * can iterate the result without a null check.
     */
    public static Map<CameraInput, Rect> getVideoLayouts(VideoLayout layout) {
        Map<CameraInput, Rect> videoLayouts = new HashMap<>();
        if(layout != null) {
            putVideoLayout(videoLayouts, layout, CameraInput.Pgm);
            putVideoLayout(videoLayouts, layout, CameraInput.Cam1);
            putVideoLayout(videoLayouts, layout, CameraInput.Cam2);
            putVideoLayout(videoLayouts, layout, CameraInput.Cam3);
            putVideoLayout(videoLayouts, layout, CameraInput.Cam4);
            putVideoLayout(videoLayouts, layout, CameraInput.Cam5);
            putVideoLayout(videoLayouts, layout, CameraInput.Cam6);
        } else {
            log.error("get videoLayout error Occurred. ");
        }
        
        return videoLayouts;
    }
    
    /**
     * Requests the video layout of the event and passes the result or the error to the callbacks.
     *
     * @param eventDetail
     * @param callback
     * @param errorCallback
     */
    public static void requestVideoLayouts(EventDetail eventDetail, Function<VideoLayout, Void> callback,Function<ErrorData, Void> errorCallback) {
        // eventDetail must be non-null, because its id is read here before any fetch starts.
        EventManagerRepository repo = new EventManagerRepository();
        repo.fetchHandlerInfoAsync(eventDetail.getId(),
            (layout) -> { // success
                return invokeLayoutCallback(callback, layout);
            },(error) -> { // error
                return applyErrorResult(errorCallback,error);
            }
        );

    }    
    
    
    /**
     * Adapts the caller's Function to the success lambda's return type; the callback's own result
     * is discarded and null is returned.
     */
    private static Void invokeLayoutCallback(Function<VideoLayout, Void> callback, VideoLayout layout) {
        callback.apply(layout);
        return null;
    }    
    
    private static Void applyErrorResult(Function<ErrorData, Void> callback, ErrorData error) {
        log.error("status: " + error.getStatus() + ", msg: " + error.getMessage());
        callback.apply(error);
        return null;
    }

    private static void putVideoLayout(Map<CameraInput, Rect> videoLayouts, VideoLayout layout, CameraInput camera) {
        // The layout is looked up by the camera's host source value, not by the CameraInput
        // itself, while the map is keyed by CameraInput.
        Rect videoLayout = layout.getPositionRect(camera.toHostSource());
        if(videoLayout != null) {
            videoLayouts.put(camera, videoLayout);
        } else {
            log.error("get videoLayout[{}] error Occurred. ", camera);
        }
    }
    
}
