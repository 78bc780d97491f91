/*
 * Connects RecordingViewController to its layout for ButterKnife: the constructor looks up each
 * required view in source by id, stores it in the controller's fields, and attaches debounced
 * click listeners that call onClickRecordingButton and onClickLastRecClipThumbnail. The two
 * clickable views are also held here so unbind can detach their listeners. unbind may succeed
 * once; it nulls every bound field and listener reference, and a second call throws.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.MovieImageView;

public class RecordingViewController_ViewBinding implements Unbinder {

    private RecordingViewController target;
    private View recordingButtonView;
    private View thumbnailView;

    /**
     * Each required lookup fails when its id is absent from source, so the layout must contain all
     * nine views.
     */
    public RecordingViewController_ViewBinding(final RecordingViewController target, View source) {
        this.target = target;

        target.mStatusAreaLayout = Utils.findRequiredViewAsType(source, R.id.status_area, "field 'mStatusAreaLayout'", RelativeLayout.class);
        target.mExternalMicImage = Utils.findRequiredViewAsType(source, R.id.ext_mic, "field 'mExternalMicImage'", ImageView.class);
        target.mRecordingStatusIcon = Utils.findRequiredViewAsType(source, R.id.recording_status, "field 'mRecordingStatusIcon'", ImageView.class);
        target.mTimeText = Utils.findRequiredViewAsType(source, R.id.recording_time, "field 'mTimeText'", TextView.class);
        // One lookup serves both the field and the click handler, which is why its description
        // names both.
        View view = Utils.findRequiredView(source, R.id.recording_button, "field 'mRecordingButton' and method 'onClickRecordingButton'");
        target.mRecordingButton = Utils.castView(view, R.id.recording_button, "field 'mRecordingButton'", ImageButton.class);
        // Kept so unbind can remove this view's listener.
        recordingButtonView = view;
        // The debouncing listener suppresses rapid repeat clicks before the controller method
        // runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickRecordingButton();
            }
        });
        target.mRecordingClipName = Utils.findRequiredViewAsType(source, R.id.recording_clip_name, "field 'mRecordingClipName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.rec_review_thumbnail, "field 'mLastRecClipThumbnail' and method 'onClickLastRecClipThumbnail'");
        target.mLastRecClipThumbnail = Utils.castView(view, R.id.rec_review_thumbnail, "field 'mLastRecClipThumbnail'", MovieImageView.class);
        thumbnailView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The clicked view is passed on, and the controller hands it to
                // ClipListener.onClipClicked.
                target.onClickLastRecClipThumbnail(v);
            }
        });
        target.mRecordingStorageStatus = Utils.findRequiredViewAsType(source, R.id.recording_storage_status, "field 'mRecordingStorageStatus'", TextView.class);
        target.mDebugRecSizeText = Utils.findRequiredViewAsType(source, R.id.debug_rec_size, "field 'mDebugRecSizeText'", TextView.class);
    }

    @Override
    public void unbind() {
        RecordingViewController target = this.target;
        // A second unbind finds target null and throws here.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared first so any later unbind hits the check above.
        this.target = null;

        // Once these are null, controller methods that check their views skip their work.
        target.mStatusAreaLayout = null;
        target.mExternalMicImage = null;
        target.mRecordingStatusIcon = null;
        target.mTimeText = null;
        target.mRecordingButton = null;
        target.mRecordingClipName = null;
        target.mLastRecClipThumbnail = null;
        target.mRecordingStorageStatus = null;
        target.mDebugRecSizeText = null;

        // Listeners are detached before the references are dropped so the views stop calling into
        // the controller.
        recordingButtonView.setOnClickListener(null);
        recordingButtonView = null;
        thumbnailView.setOnClickListener(null);
        thumbnailView = null;
    }
}
