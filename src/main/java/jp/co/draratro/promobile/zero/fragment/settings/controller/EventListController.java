/*
 * Drives the event list page inside a ViewFlipper: it inflates the list layout, fetches events
 * through EventManagerRepository, and every 5000 ms re-fetches them and rechecks the selected
 * event. Fetched events are marked selected from the event ID or detail held in GlobalDataStore,
 * sorted by name with running events first, and handed to the adapter. Tapping an event fetches
 * its detail. A running event is stored as the temporary detail, the timer stops and the flipper
 * goes back a page, while any failure shows an error and refresh reloads the list. A 401 on the
 * list triggers one token refresh and a single retry.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;

import app.eventmanager.EventManagerRepository;

import app.model.ErrorData;
import app.model.Event2;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import appconfig.GlobalDataStore;

import androidx.arch.core.util.Function;

import adapter.EventListAdapter;

import logging.Logger2;
import logging.LoggerFactory;

import settings.SettingsPage;

/**
 * Event list controller.
 */
public final class EventListController implements SettingsPage {

    private static final Logger2 logger = LoggerFactory.getLogger(EventListController.class);

    /**
     * Created in the constructor before the first load; every list, detail and token request goes
     * through it.
     */
    private final EventManagerRepository eventRepository;

    private final RelativeLayout rootLayout;

    /**
     * Also the parent the layout is inflated into; showPrevious on it leaves this page once a
     * running event is chosen.
     */
    private ViewFlipper flipper;

    private EventListAdapter adapter;

    /**
     * Non-null only while refreshing is scheduled; stopRefreshTimer nulls it, which also makes a
     * run already under way return early.
     */
    private Timer refreshTimer;

    private EventListCallback callback;

    /**
     * True until the first successful list load, so the indicator shown in the constructor is
     * hidden once; later timer loads leave the indicator alone.
     */
    private boolean firstLoad = true;

    /**
     * Filled by ButterKnife.bind in the constructor from rootLayout, so these views cannot be used
     * before that call.
     */
    @BindView(R.id.eventlist_listview)
    ListView mEventListView;
    @BindView(R.id.no_event_textview)
    TextView mNoEventView;

    /**
     * Applied to the flipper just before showPrevious when a running event has been selected.
     */
    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * Interface that delegates the event to the related page.
     */
    public interface EventListCallback {

        /**
         * Show loading indicator.
         */
        void showLoading();

        /**
         * Hide loading indicator.
         */
        void hideLoading();

        /**
         * Show error toast.
         * @param message Error message
         */
        void showError(String message);

        /** Clear session */
        void clearSession();
    }

    /**
     * Create a new EventListController.
     *
     * <p>
     *     This method inflates a layout file and registers it to the root layout view.<br>
     *     (root is defined by the callers of this method, not defined inside this method)
     * </p>
     *
     * @param flipper ViewFlipper the event list page belongs to.
     * @param inAnimation Animation for menu transition when the menu comes in
     * @param outAnimation Animation for menu transition when the menu goes out
     * @param callback callback
     */
    public EventListController(ViewFlipper flipper, Animation inAnimation, Animation outAnimation, EventListCallback callback) {
        this.flipper = flipper;
        this.inAnimation = inAnimation;
        this.outAnimation = outAnimation;

        Context context = flipper.getContext();
        // Inflating with the flipper as root attaches the page to the flipper and returns the
        // flipper itself, so the page root is looked up by ID next.
        View layout = View.inflate(context, R.layout.layout_settings_event_list, flipper);

        this.callback = callback;

        rootLayout = layout.findViewById(R.id.settings_menu_event_list_layout);
        // The tag lets code that holds the view get back to this controller.
        rootLayout.setTag(this);

        // Binds the list and empty-text views; the adapter setup below needs mEventListView
        // filled.
        ButterKnife.bind(this, rootLayout);

        // Each selection shows loading first; onEventDetailLoaded or onEventDetailError hides it
        // once the detail request ends.
        adapter = new EventListAdapter(getContext()) {
            @Override
            protected void onSelectChange(Event2 event) {
                logger.info("selectChange");
                callback.showLoading();
                handleSelection(event);
            }
        };
        mEventListView.setAdapter(adapter);
        mEventListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Show Loading Indicator
        callback.showLoading();

        // Assigned before loadEvents, which uses it; being final it is set only here.
        eventRepository = new EventManagerRepository();

        // Initial load; its success hides the indicator shown above through firstLoad, and a 401
        // gets one token refresh.
        loadEvents(false);

        // The first timed run comes 5000 ms later, then one every 5000 ms.
        startRefreshTimer();
    }

    /**
     * A subroutine for selecting an event.
     */
    private void loadSelectedEvent(
            Event2 selectedEvent,
            Function<EventDetail, Void> onSucceeded,
            Function<ErrorData, Void> onFailed) {
        // A null event makes no request; onFailed gets a local ErrorData, which through
        // openSelectedEvent shows the select error and refreshes.
        if (selectedEvent != null) {
            String eventId = selectedEvent.getId();
            fetchEventDetail(eventId, onSucceeded, onFailed);

        } else {
            onFailed.apply(new ErrorData("No event selected."));
        }
    }

    /** Get event detail from event ID */
    private void fetchEventDetail(
            String eventId,
            Function<EventDetail, Void> onSucceeded,
            Function<ErrorData, Void> onFailed) {

        // Wraps the given Functions so their results are dropped and null goes back to the
        // repository.
        eventRepository.fetchEventDetail(
                eventId,
                // onSucceeded
                eventDetail -> forwardDetail(onSucceeded, eventDetail),
                // onFailed
                error -> forwardError(onFailed, error));
    }

    /**
     * retried is false on ordinary loads and true only right after a token refresh, which limits
     * 401 handling to one refresh per load.
     */
    private void loadEvents(boolean retried) {
        eventRepository.fetchEventList(
                // onSucceeded
                events -> onEventsLoaded(events),
                // onFailed
                error -> onEventsError(retried, error));
    }

    private void loadEventsWithRefreshedToken() {
        logger.debug("getEventsWithRefreshToken");

        // On success loadEvents(true) runs again; on failure onTokenRefreshFailed decides whether
        // the session ends.
        eventRepository.refreshAndSaveToken(
                // onSucceeded
                this::onTokenRefreshed,
                // onFailed
                error -> onTokenRefreshFailed(error)
        );
    }

    private Context getContext() {
        return rootLayout.getContext();
    }

    private Void onEventDetailLoaded(EventDetail eventDetail) {
        String status = eventDetail.getStatus();

        // A selected event that is not running is rejected: both temporary keys are cleared so
        // showEvents stops marking it, and refresh reloads the list and restarts the timer.
        if (!EventDetail.RUNNING_STATUS.equals(status)) {
            callback.hideLoading();
            String message = getContext().getString(R.string.error_failed_to_select_event);
            callback.showError(message);
            GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
            GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);

            refresh();
            return null;
        }

        // The detail becomes the selection and the ID key is removed, so readers fall back to
        // TEMPORARY_EVENT_DETAIL for the ID.
        GlobalDataStore.putGlobalData(Key.TEMPORARY_EVENT_DETAIL, eventDetail);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);


        callback.hideLoading();
        // Stopped because the page is being left; nothing here starts it again except refresh or a
        // new controller.
        stopRefreshTimer();

        // back to the previous page
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        flipper.showPrevious();
        return null;
    }

    /**
     * Also reached for a null selection, with the message "No event selected."
     */
    private Void onEventDetailError(ErrorData errorData) {
        // Load Error

        callback.hideLoading();
        String message = getContext().getString(R.string.error_failed_to_select_event);
        callback.showError(message);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);

        refresh();
        return null;
    }

    /**
     * Adapts a Function to the lambda shape the repository takes, discarding the Function's own
     * result.
     */
    private static Void forwardDetail(Function<EventDetail, Void> callback, EventDetail detail) {
        callback.apply(detail);
        return null;
    }
    private static Void forwardError(Function<ErrorData, Void> callback, ErrorData error) {
        callback.apply(error);
        return null;
    }

    /**
     * Runs on every successful load, both the first one and each timer-driven one.
     */
    private Void onEventsLoaded(List<Event2> events) {
        showEvents(events);
        // Hide Loading Indicator (only the first time)
        if (firstLoad) {
            callback.hideLoading();
            firstLoad = false;
        }
        return null;
    }

    /**
     * Example: the first load gets 401 with retried false, so the token is refreshed and
     * loadEvents(true) runs; if that also gets 401, it is logged here and execution falls through
     * to hide both views.
     */
    private Void onEventsError(boolean retried, ErrorData errorData) {
        logger.error("status: " + errorData.getStatus() + ", msg: " + errorData.getMessage());
        // Load Error

        if (errorData.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (retried == false) {
                // retry refresh token
                loadEventsWithRefreshedToken();
                return null;
            } else {
                logger.error("Skip retry RefreshToken. [Error occurred immediately after token refreshed.]");
            }
        }

        // Any other status, or a second 401, hides the indicator and both the list and the empty
        // text, leaving the page blank until a later load succeeds.
        callback.hideLoading();
        mNoEventView.setVisibility(View.GONE);
        mEventListView.setVisibility(View.GONE);
        return null;
    }

    private Void onTokenRefreshed(Tokens tokens) {
        logger.debug("getEventsWithRefreshToken refreshAndSaveToken[SUCCEEDED]");

        loadEvents(true);
        return null;
    }

    private Void onTokenRefreshFailed(ErrorData error) {
        logger.debug("getEventsWithRefreshToken refreshAndSaveToken[FAILED]");

        // With no stored tokens nothing further happens: the indicator stays as it is and the
        // timer keeps running.
        Object oldToken = GlobalDataStore.getGlobalData(Key.TOKENS, null);
        if (oldToken == null) {
            // Do nothing
            return null;
        }
        // A 401 here ends the session and removes the stored tokens. For every failure that
        // reaches this point, the timer is stopped, loading is hidden and an error is shown.
        if (error.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            callback.clearSession();
            GlobalDataStore.removeGlobalData(Key.TOKENS);
        }

        stopRefreshTimer();
        callback.hideLoading();
        showLoadError(error);
        return null;
    }

    /**
     * Run by the timer for the stored selection; once that event stops running both temporary keys
     * go, so the next list load shows nothing selected.
     */
    private static Void checkSelectedEventRunning(EventDetail detail) {
        String status = detail.getStatus();
        if (!EventDetail.RUNNING_STATUS.equals(status)) {
            logger.warn("updateSelectedStateCore [status is not RUNNING.][status:{}]", status); //NON-NLS
            GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
            GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
        }
        return null;
    }

    private static Void logSelectedEventError(ErrorData errorData) {
        logger.error("updateSelectedStateCore getEventInfo [Error]status: " + errorData.getStatus() + ", msg: " + errorData.getMessage());
        return null;
    }

    private void handleSelection(Event2 selectedEvent) {
        openSelectedEvent(selectedEvent);
    }

    /**
     * 401 maps to the logout-expiry message; every other status uses the generic select-error
     * message.
     */
    private void showLoadError(ErrorData errorData) {
        int messageId = R.string.error_failed_to_select_event;
        if (errorData.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            messageId = R.string.info_logout_to_expire;
        }

        String message = getContext().getString(messageId);
        callback.showError(message);
    }

    /**
     * Collections.sort reorders the caller's list in place before it is copied.
     */
    private List<Event2> sortEvents(List<Event2> events) {
        // sort list
        Collections.sort(events, new Comparator<Event2>() {
            @Override
            public int compare(Event2 event1, Event2 event2) {
                return (event1.getName().compareTo(event2.getName()));
            }
        });

        List<Event2> newList = new ArrayList<>();
        newList.addAll(events);

        // move running events to the top, keeping their order
        int ix = 0;
        int topIx = 0;
        for (Event2 event : events) {
            if (EventDetail.RUNNING_STATUS.equals(event.getStatus())) {
                newList.remove(ix);
                newList.add(topIx, event);
                topIx++;
            }
            ix++;
        }

        return newList;
    }

    /**
     * Start timer of refreshing.
     */
    private void startRefreshTimer() {
        // Stopping first keeps at most one timer, so the null check below always passes.
        stopRefreshTimer();

        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A run already under way when stopRefreshTimer nulled the field returns here
                    // without loading.
                    if (refreshTimer == null) {
                        return;
                    }
                    // Runs on the Timer's thread; the stored selection is checked before the list
                    // is reloaded.
                    updateSelectedEventState();

                    // retrieve the latest data
                    loadEvents(false);
                }
            }, 5000L, 5000L);
        }
    }

    /**
     * Stop timer of refreshing.
     */
    private void stopRefreshTimer() {
        // Does nothing when no timer is held, so pause, release, refresh and startRefreshTimer can
        // all call it.
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    private void showEvents(List<Event2> events) {
        // Set the list of events to the layout
        if (events.isEmpty()) {
            // There are no events -> show corresponding page
            mEventListView.setVisibility(View.GONE);
            mNoEventView.setVisibility(View.VISIBLE);
            adapter.setEvents(events);

        } else {
            // There are 1 or more events -> show them on a list
            String selectedId = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_ID,null);
            if (selectedId == null) {
                EventDetail eventDetail = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL,null);
                if (eventDetail != null) {
                    selectedId = eventDetail.getId();
                }
            }

            if (selectedId != null) {
                // Only sets the flag; no event is unselected here, so other events keep whatever
                // flag the repository gave them.
                for (Event2 event : events) {
                    String eventId = event.getId();
                    if (selectedId.equals(eventId)) {
                        event.setSelected(true);
                    }
                }
            }

            mNoEventView.setVisibility(View.GONE);
            mEventListView.setVisibility(View.VISIBLE);
            adapter.setEvents(events);
        }
        // Runs after both branches, so the adapter ends up holding the sorted copy.
        List<Event2> newList = sortEvents(events);
        adapter.setEvents(newList);
    }

    /**
     * Update selected event state.
     */
    private void updateSelectedEventState() {
        String eventId = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_ID, null);
        if (eventId == null) {
            EventDetail eventDetail = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
            if (eventDetail != null) {
                eventId = eventDetail.getId();
            }
        }
        if (eventId == null) {
            // Event is not selected.
            return;
        }
        updateEventStateById(eventId);
    }

    /**
     * Call EM to get Event Detail and update selected event state in Global Data Store.
     * @param eventId Selected event eventId
     */
    private void updateEventStateById(String eventId) {
        // The results only update the store or write a log; nothing on screen changes here.
        fetchEventDetail(
                eventId,
                // onSucceeded
                eventDetail -> checkSelectedEventRunning(eventDetail),
                // onFailed
                error -> logSelectedEventError(error)
        );
    }

    /**
     * Open the selected event page; write its event ID into global data store.
     * @param selectedEvent selected event
     */
    private void openSelectedEvent(Event2 selectedEvent) {
        // Login is disallowed as soon as a selection starts, whatever the fetch outcome.
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, false);

        Key key = Key.EVENT_DETAIL;
        if(GlobalDataStore.hasData(key)) {
            GlobalDataStore.removeGlobalData(key);
        }

        loadSelectedEvent(
                selectedEvent,
                // onSucceeded
                eventDetail -> onEventDetailLoaded(eventDetail),
                // onFailed
                error -> onEventDetailError(error)
        );
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.event);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void setDestination(ConnectParam.Destination destination) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void pause() {
        // Leaving the page stops polling; resume is empty, so only refresh starts it again.
        stopRefreshTimer();
    }

    @Override
    public void release() {
        stopRefreshTimer();
    }

    @Override
    public void refresh() {
        // Stop, load, start restarts the 5000 ms delay from now and keeps a single timer.
        stopRefreshTimer();
        loadEvents(false);
        startRefreshTimer();
    }
}
