/*
 * Drives the recording overlay of the camera screen: it shows or hides the record button, elapsed
 * time, status icon, clip name, external mic icon, last-clip thumbnail and a blinking low-storage
 * notice. Its view fields are filled by RecordingViewController_ViewBinding, after which init must
 * run so the storage animator exists and the base status-area margin is captured. The host then
 * steps it through preStartRecording, startRecording and stopRecording, and pushes other state
 * through the update and setter methods. Taps on the record button and thumbnail go to a
 * ClipListener set with setListener, which starts out with empty callbacks.
 */
package jp.co.draratro.promobile.zero.fragment.camera.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import app.audio.ExternalDeviceType;
import app.camera.listener.ClipListener;
import app.util.AppConfig;
import appconfig.GlobalDataStore;
import storage.StorageManager;

import java.util.Objects;
import java.util.Set;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.FragmentPart;
import jp.co.draratro.promobile.zero.common.ui.parts.MovieImageView;

import logging.Logger;
import logging.LoggerFactory;

public class RecordingViewController extends FragmentPart {

    @BindView(R.id.status_area)
    RelativeLayout mStatusAreaLayout;
    @BindView(R.id.ext_mic)
    ImageView mExternalMicImage;
    @BindView(R.id.recording_status)
    ImageView mRecordingStatusIcon;
    @BindView(R.id.recording_time)
    TextView mTimeText;
    @BindView(R.id.recording_button)
    ImageButton mRecordingButton;
    @BindView(R.id.recording_clip_name)
    TextView mRecordingClipName;
    @BindView(R.id.rec_review_thumbnail)
    MovieImageView mLastRecClipThumbnail;
    @BindView(R.id.recording_storage_status)
    TextView mRecordingStorageStatus;
    @BindView(R.id.debug_rec_size)
    TextView mDebugRecSizeText;

    private static final Logger logger = LoggerFactory.getLogger(RecordingViewController.class);
    /**
     * Created in init; updateNearFullMessage uses it without a check, so init must come first.
     */
    private StorageStatusAnimator storageStatusAnimator;
    /**
     * Last finished clip behind the thumbnail; updateLastRecClipThumbnail drops it once it fails
     * isValid, so a later thumbnail tap does nothing.
     */
    private ClipFileData lastRecClip;
    /**
     * Text written into the clip-name view each time its visibility is set, so setClipName stores
     * it before applying visibility.
     */
    private String clipName = "";
    /**
     * Start margin of the status area as first laid out, read once in init and used as the fixed
     * base for updateStatusAreaMargin.
     */
    private int statusAreaMargin;
    /**
     * Held for StorageStatusAnimator, which reads it through getContext to load its animation
     * resources.
     */
    private Context context;

    /**
     * Default with empty callbacks, so taps before setListener have no effect.
     */
    private ClipListener listener = new ClipListener() {
        @Override
        public void onClipClicked(ClipFileData attachClip, View imageView) {
        }

        @Override
        public void onClipLongClick() {
        }
    };

    @OnClick(R.id.rec_review_thumbnail)
    public void onClickLastRecClipThumbnail(View view) {
        // With no last clip, whether never set or dropped as invalid, the tap is ignored.
        if (lastRecClip != null) {
            listener.onClipClicked(lastRecClip, view);
        }
    }

    @OnClick(R.id.recording_button)
    public void onClickRecordingButton() {
        logger.info("onClickRecordingButton ");
        // The record-button tap is forwarded to the listener's onClipLongClick callback.
        if (listener != null) {
            listener.onClipLongClick();
        }
    }

    /**
     * ExternalMIC表示設定
     *
     * @param opusDevices   接続済みデバイス
     * @param isHeadSetDevice HedaSet接続有無
     * @param isDisplay      trueの場合は非表示
     */
    public void updateExternalMic(Set<ExternalDeviceType> opusDevices, boolean isHeadSetDevice, boolean isDisplay) {
        // A headset alone counts as connected even with an empty device set; for example an empty
        // set, isHeadSetDevice true and isDisplay false shows the icon.
        if ((opusDevices.size() > 0) || isHeadSetDevice) {
            // connect
            if (isDisplay) {
                mExternalMicImage.setVisibility(View.GONE);
            } else {
                mExternalMicImage.setVisibility(View.VISIBLE);
            }
        } else {
            // disconnect
            mExternalMicImage.setVisibility(View.GONE);
        }
        mExternalMicImage.invalidate();
    }

    public void init(Context context) {
        this.context = context;
        storageStatusAnimator = new StorageStatusAnimator(mRecordingStorageStatus);
        // The cast requires the status area's parent to be a RelativeLayout; keeping the unscaled
        // margin here stops later 1.5x scaling from compounding.
        statusAreaMargin = ((RelativeLayout.LayoutParams) mStatusAreaLayout.getLayoutParams()).getMarginStart();
    }

    public void updateRecordingState(boolean isRecording, boolean takingPhoto) {
        if (isRecording) {
            mRecordingButton.setVisibility(View.INVISIBLE);
        } else {
            mRecordingButton.setVisibility(View.VISIBLE);
        }
        // isRecording is passed as the hide flag, so the clip name is gone while recording and
        // shown otherwise.
        setClipNameVisible(isRecording);
        // The thumbnail is hidden while recording or taking a photo and refreshed otherwise.
        updateLastRecClipThumbnail(isRecording, takingPhoto);
    }

    /**
     * クリップ名Visibility処理.
     *
     * @param visible trueの場合は非表示
     */
    private void setClipNameVisible(boolean visible) {
        // The null check covers calls after unbind, when the bound views are cleared.
        if (mRecordingClipName != null) {
            mRecordingClipName.setText(clipName);
            if (visible) {
                mRecordingClipName.setVisibility(View.GONE);
            } else {
                mRecordingClipName.setVisibility(View.VISIBLE);
            }
        }
    }

    public void preStartRecording(boolean isRecording, boolean takingPhoto) {
        logger.info("preStartRecording");
        // Shows the stop face disabled and not clickable, so it cannot be tapped until
        // startRecording enables it.
        setRecordingButtonState(false, true);
        updateLastRecClipThumbnail(isRecording, takingPhoto);
    }

    public void resetStartButton() {
        setRecordingStartButton(false);
    }

    public void startRecording() {
        logger.info("startRecording");
        mRecordingStatusIcon.setVisibility(View.VISIBLE);
        mTimeText.setVisibility(View.VISIBLE);

        // The recording size text appears only at log level debug; stopRecording hides it under
        // the same check.
        if ("debug".equals(AppConfig.getInstance().getLogLevel())) {
            logger.info("startRecording debug");
            mDebugRecSizeText.setText(getRecordingSizeText());
            mDebugRecSizeText.setVisibility(View.VISIBLE);
        }

        setRecordingButtonState(true, true);
    }

    public void stopRecording() {
        mRecordingStatusIcon.setVisibility(View.GONE);
        mTimeText.setVisibility(View.GONE);

        if ("debug".equals(AppConfig.getInstance().getLogLevel())) {
            mDebugRecSizeText.setVisibility(View.GONE);
        }

        // Returns to the start face, enabled; its image may still look disabled when storage is
        // small.
        setRecordingButtonState(true, false);
    }

    public void setClipName(String clipName, boolean visible) {
        this.clipName = clipName;
        setClipNameVisible(visible);
    }

    public void setLastRecClip(ClipFileData last) {
        this.lastRecClip = last;
    }

    public void updateLastRecClipThumbnail(boolean isRecording, boolean takingPhoto) {
        // Example: idle and not taking a photo with a valid last clip shows that clip's thumbnail;
        // any other idle case clears the image.
        if (!isRecording && !takingPhoto) {
            mLastRecClipThumbnail.setVisibility(View.VISIBLE);
            // getActivity can return null when the part is detached; the valid-clip branch is then
            // skipped and the image cleared.
            Context context = getActivity();
            if (Objects.nonNull(context)) {
                if (lastRecClip != null && lastRecClip.isValid(context.getApplicationContext())) {
                    logger.info("updateLastRecClipThumbnail VISIBLE :ThumbnailData");
                    mLastRecClipThumbnail.setMovieThumbnail(lastRecClip);
                    return;
                }
            }
            //ファイル削除 or ファイルがない場合は imageSourceをクリア
            logger.info("updateLastRecClipThumbnail VISIBLE :delete ,ThumbnailData=" +
                    (lastRecClip != null ? "not null" : "null"));
            // Clearing the drawable and the clip reference together makes a thumbnail tap a no-op
            // until setLastRecClip supplies a new clip.
            mLastRecClipThumbnail.setImageDrawable(null);
            if (lastRecClip != null) {
                lastRecClip = null;
            }
        } else {
            logger.info("updateLastRecClipThumbnail GONE");
            mLastRecClipThumbnail.setVisibility(View.GONE);
        }
    }

    public void setTimeText(String timeText) {
        if (mTimeText != null) {
            mTimeText.setText(timeText);
        }
    }

    public void setListener(ClipListener listener) {
        this.listener = listener;
    }

    /**
     * isRecording picks the face, stop or start, and enable is handed to it unchanged.
     */
    public void setRecordingButtonState(boolean enable, boolean isRecording) {
        if (isRecording) {
            setRecordingStopButton(enable);
        } else {
            setRecordingStartButton(enable);
        }
    }

    /**
     * REC START ボタン設定.
     *
     * @param enable on/off
     */
    private void setRecordingStartButton(boolean enable) {
        logger.info("setRecordingStartButton " + enable);
        if (mRecordingButton != null) {
            // The disabled image also appears when StorageManager rates the available space as
            // small, even with enable true; clickability follows enable alone.
            if (!enable || StorageManager.isSmall(StorageManager.getAvailableSpace())) {
                // 非活性の画像設定
                mRecordingButton.setImageResource(R.drawable.ic_img_recording_disable);
            } else {
                // 活性の画像設定
                mRecordingButton.setImageResource(R.drawable.selector_img_recording);
            }
            mRecordingButton.setClickable(enable);
        }

    }

    /**
     * REC STOP ボタン設定.
     *
     * @param enable on/off
     */
    private void setRecordingStopButton(boolean enable) {
        logger.info("setRecordingStopButton " + enable);
        if (enable) {
            // 活性の画像設定
            mRecordingButton.setImageResource(R.drawable.selector_img_recording_stop);
        } else {
            // 非活性の画像設定
            mRecordingButton.setImageResource(R.drawable.ic_img_recording_stop_disable);
        }
        mRecordingButton.setClickable(enable);
    }

    /**
     * 容量不足メッセージの表示制御.
     * 容量に注意レベルに達すると表示
     * ただしREC中は表示しない
     *
     * @param isRecording REC中はtrue
     */
    public void updateNearFullMessage(boolean isRecording) {
        // The notice runs only when idle and storage is at the medium level; while recording it is
        // always stopped.
        if (isRecording || !StorageManager.isMedium(StorageManager.getAvailableSpace())) {
            logger.info("NearFull Message OFF");
            storageStatusAnimator.stop();
        } else {
            logger.info("NearFull Message ON");
            storageStatusAnimator.start();
        }
    }

    /**
     * mStatusAreaLayout setMarginStart
     *
     * @param isStreaming trueでマージンを1.5倍にする
     */
    public void updateStatusAreaMargin(boolean isStreaming) {
        ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) mStatusAreaLayout.getLayoutParams();
        // Computed from the stored base, so a base of 20 gives 30 while streaming and 20
        // otherwise, however often it is called; the int cast truncates any fraction.
        params.setMarginStart((int) (isStreaming ? statusAreaMargin * 1.5f : statusAreaMargin));
        mStatusAreaLayout.setLayoutParams(params);
    }

    private String getRecordingSizeText() {
        // Falls back to the 1920x1080 entry when nothing is stored, and any value matching neither
        // smaller entry also yields 1920 x 1080.
        String size = (String) GlobalDataStore.getGlobalData(Key.RECORDING_SIZE, "1920x1080 (12Mbps)");

        String sizeString;
        if (size.equals("1280x720 (9Mbps)")) {
            sizeString = "1280 x 720";
        } else if (size.equals("640x360 (3Mbps)")) {
            sizeString = "640 x 360";
        } else {
            sizeString = "1920 x 1080";
        }
        logger.info("getSizeValueString size=" + sizeString);
        return sizeString;
    }

    /**
     * Static accessor used by StorageStatusAnimator; returns null before init has run.
     */
    static Context getContext(RecordingViewController recordingViewController) {
        return recordingViewController.context;
    }

    /**
     * Loops two text animations on the storage-status view, starting each next one from
     * onAnimationEnd; the view's tag marks which animator owns the loop.
     */
    private final class StorageStatusAnimator implements Animation.AnimationListener {

        private int frameIndex;
        private final View view;
        private final int[] animationIds = new int[]{
                R.anim.storage_status_text_anim_1,
                R.anim.storage_status_text_anim_2,
        };

        private StorageStatusAnimator(View view) {
            this.view = view;
            this.frameIndex = 0;
        }

        private void animateNext() {
            // frameIndex 0, 1, 2, 3 maps to entries 0, 1, 0, 1, alternating the two animations.
            int animationId = animationIds[frameIndex++ % animationIds.length];
            Animation animation = AnimationUtils.loadAnimation(getContext(RecordingViewController.this), animationId);
            animation.setAnimationListener(this);
            view.startAnimation(animation);
        }

        public void start() {
            // The tag is set before the first animation so onAnimationEnd recognizes this animator
            // and keeps chaining.
            view.setTag(this);
            view.setVisibility(View.VISIBLE);
            animateNext();
        }

        public void stop() {
            view.setVisibility(View.INVISIBLE);
            Animation animation = view.getAnimation();
            if (animation != null) {
                // The tag is cleared before cancel, because ending the animation can reach
                // onAnimationEnd, which would otherwise start the next frame.
                view.setTag(null);
                animation.cancel();
                view.clearAnimation();
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // nothing to do
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Continues only while the tag still names this animator; stop clearing it ends the
            // loop.
            if (this.equals(view.getTag())) {
                animateNext();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing to do
        }
    }
}
