package app.eventmanager;

import app.model.ErrorData;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger;
import logging.LoggerFactory;

/**
 * Checks the event selected for this device (TEMPORARY_EVENT_DETAIL) against the event manager.
 * An event that is no longer "Running" is dropped from the selection, as the event list does, and
 * the caller is told so it can refresh its contents. Results arrive on the main thread.
 */
public final class DeviceIdentity {
    private static final Logger logger = LoggerFactory.getLogger(DeviceIdentity.class);

    public interface Callback {
        /** Called on the main thread after the selection was changed by the check. */
        void onFinished();

        /** Asked before the request and again when its result arrives. */
        boolean isEnabled();
    }

    public interface CheckCallback {
        /** Called on the main thread after the selection was changed by the check. */
        void onChanged();

        /** Asked before the request and again when its result arrives. */
        boolean isCheckEnabled();
    }

    private DeviceIdentity() {
    }

    /**
     * Same check as {@link #watchSelectedEvent(CheckCallback)}, for callers using {@link Callback}.
     */
    public static void prepare(final Callback callback) {
        watchSelectedEvent(new CheckCallback() {
            @Override
            public void onChanged() {
                callback.onFinished();
            }

            @Override
            public boolean isCheckEnabled() {
                return callback.isEnabled();
            }
        });
    }

    /**
     * Fetches the selected event again. Without a selected event, or while the check is disabled,
     * nothing is requested. Errors are only logged and leave the selection as it is.
     */
    public static void watchSelectedEvent(final CheckCallback callback) {
        final EventDetail selected = (EventDetail) GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        if (selected == null || !callback.isCheckEnabled()) {
            return;
        }
        new EventManagerRepository().fetchEventDetail(
                selected.getId(),
                detail -> onEventDetailLoaded(selected, detail, callback),
                error -> onEventDetailError(error));
    }

    private static Void onEventDetailLoaded(EventDetail selected, EventDetail detail, CheckCallback callback) {
        if (!callback.isCheckEnabled() || EventDetail.RUNNING_STATUS.equals(detail.getStatus())) {
            return null;
        }
        // Another event may have been selected while the request ran; only the checked one is dropped.
        EventDetail current = (EventDetail) GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        if (current == null || !selected.getId().equals(current.getId())) {
            return null;
        }
        logger.warn("watchSelectedEvent [status is not RUNNING.][status:" + detail.getStatus() + "]");
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
        callback.onChanged();
        return null;
    }

    private static Void onEventDetailError(ErrorData error) {
        logger.error("watchSelectedEvent getEventInfo [Error]status: " + error.getStatus() + ", msg: " + error.getMessage());
        return null;
    }
}
