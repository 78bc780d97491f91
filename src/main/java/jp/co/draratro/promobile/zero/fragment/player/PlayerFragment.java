/*
 * Plays one recorded clip file on a screen that shows its name, type, date and memo, with controls
 * for play/pause, seeking, memo editing, FTP upload and deletion. The clip comes from the "clip
 * data" parameter. Once its metadata file validates, the controls are filled in, and an ExoPlayer
 * is built when the TextureView surface becomes available. A custom video renderer passes each
 * rendered position to onPositionChanged, which moves the 2048-step slider and refreshes the time
 * label. Memo edits, from the inline editor or the information dialog, go through saveMemo into a
 * background save task, and the shared task field gates the delete and upload buttons. Leaving the
 * screen goes through handleBackButton, which pops this fragment once and tells the parent whether
 * the memo changed.
 */
package jp.co.draratro.promobile.zero.fragment.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog2.BaseDialog;
import app.dialog2.EmptyLifecycleListener;
import app.dialog2.InformationDialog;
import app.dialog2.NotifyDialog;
import app.dialog2.ProgressStackDialog;
import app.task.BaseTaskContract;
import app.task.ClipMetaSaveTask;
import app.task.DeleteClipFilesTask;
import app.task.FtpUploadTask;
import app.util.CodecSupport;
import app.util.DisplayUtils;
import app.util.InputFilters;
import app.util.StringUtils;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;
import butterknife.OnTouch;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.ui.parts.CustomTextureView;
import jp.co.draratro.promobile.zero.common.ui.parts.KeyboardEditText;
import jp.co.draratro.promobile.zero.common.ui.parts.MovieImageView;
import jp.co.draratro.promobile.zero.fragment.player.parts.MemoEditText;

public class PlayerFragment extends BaseFragment implements VideoRendererEventListener, Player.Listener {

    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(PlayerFragment.class);
    /**
     * Positions map linearly onto slider steps 0..2048, so a 10,000,000 µs clip gets about 4,883
     * µs per step.
     */
    private final int maxProgress = 2 * 1024; // スライダーの最大値。2048分解能とする。

    /**
     * Views bound by ButterKnife ids. mMemoTextShowButton displays the saved memo and opens the
     * inline editor; mMemoEditText is that editor.
     */
    @BindView(R.id.clip_name) TextView mClipName;
    @BindView(R.id.clip_type) TextView mClipType;
    @BindView(R.id.clip_create_date) TextView mClipCreationDate;
    @BindView(R.id.clip_memo_edit) MemoEditText mMemoTextShowButton;
    @BindView(R.id.edit_area) KeyboardEditText mMemoEditText;
    @BindView(R.id.player_surfaceview) CustomTextureView mTextureView;
    @BindView(R.id.player_image_view) MovieImageView mClipImageView;
    @BindView(R.id.player_seekbar) SeekBar mSeekBar;
    @BindView(R.id.player_screen_layout) View mScreenView;
    @BindView(R.id.information_area) ViewGroup mInformationArea;
    @BindView(R.id.memo_layout_area) View mMemoLayout;
    @BindView(R.id.player_duration) TextView mPlayerDuration;
    @BindView(R.id.player_toggle_play) ImageButton mTogglePlay;
    @BindView(R.id.player_back) ImageButton mPlayerBack;
    @BindView(R.id.player_upload) ImageButton mPlayerUpload;
    @BindView(R.id.player_clip_delete) ImageButton mPlayerClipDelete;
    @BindView(R.id.player_info) ImageButton mPlayerInfoButton;
    @BindView(R.id.player_seekbar_layout) View mSeekBarLayout;
    @BindView(R.id.player_fits_window_layout) View mFitsSystemWindowLayout;

    /**
     * Current player. startPlayer builds it, the surface-destroyed callback releases it and sets
     * it to null, and onDestroyView releases it. Callers check for null before using it.
     */
    private ExoPlayer player;

    /**
     * Clip length in microseconds, taken from the metadata in initPlayerControls. onViewCreated
     * sets it to -1 first, so if metadata fails to load it stays -1 and onPositionChanged never
     * moves the slider.
     */
    private long durationUs = 0L;
    /**
     * Formatted total length, shown as the right-hand half of the time label.
     */
    private String durationText;
    /**
     * Set when the slider is dragged to its last step. The next onPlayerStateChanged seeks to the
     * exact end and clears it, and togglePlay treats it as a request to restart from 0.
     */
    private boolean seekToEnd;
    /**
     * Whole second last shown in the time label, so onPositionChanged posts a label refresh only
     * when the second changes.
     */
    private long lastSecond;

    /**
     * Background task currently owned by this screen, or null. Delete and upload start only while
     * it is null; the task result callbacks and the upload's own end reset it.
     */
    private BaseTaskContract task;

    /**
     * Clip being shown, read from the "clip data" parameter in onViewCreated. loadMeta fills its
     * meta before any control uses it.
     */
    private ClipFileData clipData;
    /**
     * Holds the description as first loaded. saveMemo compares its presence with the new text to
     * decide memoChanged.
     */
    String originalMemo = null; // メモチェックに利用する

    /**
     * Information dialog while it is open. A non-null value also blocks onClickPlayerInfo from
     * opening a second one.
     */
    private InformationDialog infoDialog; // 再生画面情報ダイアログ

    /**
     * Progress dialog handle. Null means this fragment is not tracking an open progress dialog.
     */
    private ProgressStackDialog progressDialog;

    /**
     * Set by togglePlay when it restarts from 0. The next onPlayerStateChanged that reaches its
     * resume branch starts playback and clears it.
     */
    private boolean resumeOnReady = false;

    /**
     * Single listener instance, so togglePlay, clipDeleteButton and onPositionChanged can all read
     * isTracking.
     */
    private final SeekListener seekListener = new SeekListener();

    /**
     * Fragment, container and manager that onItemChanged uses to replace this screen after a
     * successful delete; all three come from setTargetFragment.
     */
    private Fragment targetFragment;
    private int targetContainerId;
    private FragmentManager targetFragmentManager;

    /**
     * Video renderer built by ExtensionRenderersFactory for the current player.
     */
    MediaCodecVideoRenderer videoRenderer;
    /**
     * Set once by initPlayerControls. onSurfaceTextureAvailable starts a player only after that.
     */
    private boolean initialized = false;
    /**
     * Created on the first error and kept, so later errors do not open a second dialog.
     */
    private NotifyDialog errorDialog;

    /**
     * Player duration in microseconds (getDuration() in ms × 1000). render pauses at the metadata
     * duration only when this value exceeds durationUs.
     */
    private long playbackOffsetUs = 0;
    /**
     * Set by onVideoDecoderInitialized. Until then, delete, upload, info and memo editing do
     * nothing.
     */
    private boolean decoderInitialized = false;
    private boolean memoChanged = false; // 表示したクリップのメモが編集されたかどうかチェック
    /**
     * Cleared on the first handleBackButton call, so the back stack is popped at most once.
     */
    private boolean backEnabled = true;

    /**
     * Also used by render to hold a paused renderer at this position, and by togglePlay to detect
     * the end of the clip.
     */
    private long currentPositionUs = 0; // シークバーの位置と再生位置表示を更新するための位置。
    /**
     * Whether the playback controls are shown. Only landscape toggles them.
     */
    private boolean controlsVisible = true;

    /**
     * Receives onPrepare when the view is created, and onClose when the screen closes.
     */
    private FragmentCallback callback;

    /**
     * Makes the device rotation crossfade between orientations instead of using the default
     * rotation animation. Does nothing when no activity is attached.
     */
    private void setWindowRotationAnimation() {
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            window.setAttributes(params);
        }
    }

    /**
     * Shows the playback error notice once, closing any progress dialog first. Either closing path
     * leaves the screen through handleBackButton; because of its backEnabled guard, a second call
     * only repeats callback.onClose.
     */
    private void showErrorDialog() {
        dismissProgressDialog();
        if (Objects.isNull(errorDialog)) {
            errorDialog = getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_error_dialog)
                    .setMessage(R.string.error_failed_to_play_movie_file);
            errorDialog.setLifecycleListener(new EmptyLifecycleListener() {
                @Override
                public void onClosing(BaseDialog dialog) {
                    LOG.info("onOutsideClick");
                    handleBackButton();
                    progressDialog = null;
                }

                @Override
                public void onClosed(BaseDialog dialog) {
                    LOG.info("onPositiveClick");
                    handleBackButton();
                    progressDialog = null;
                }
            });
            errorDialog.show();
        }
    }

    /**
     * At most one progress dialog is open at a time. The onRepeatModeChanged callback reopens it
     * when none is showing.
     */
    private void showProgressDialog() {
        if (Objects.isNull(progressDialog)) {
            progressDialog = getStreamingSession().showProgress("Player Progress Tag");
            progressDialog.show();
            LOG.info("showPlayerProgressDialog");
        }
    }

    /**
     * Any earlier instance is detached with removeListener(this) and released before it is
     * replaced, so only one instance reports to this fragment. Failures are only logged, and the progress dialog is
     * dismissed in every case.
     */
    private void startPlayer() {
        try {
            if (Objects.nonNull(player)) {
                player.removeListener(this);
                player.release();
            }
            // Takes the library's app-wide bandwidth meter singleton and hands it to the data
            // source factory below.
            DefaultBandwidthMeter allocator1 = DefaultBandwidthMeter.getSingletonInstance(requireContext());
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext(), trackSelectionFactory);
            // Renderers come from ExtensionRenderersFactory, so video goes through
            // PlayerVideoRenderer, which drives the slider and label.
            player = new ExoPlayer.Builder(requireContext(), new ExtensionRenderersFactory(requireContext()))
                    .setTrackSelector(trackSelector).build();
            // Exact seeks, so a slider position lands on that frame rather than on a nearby sync
            // frame.
            player.setSeekParameters(SeekParameters.EXACT);

            Activity activity = getActivity();
            // Package name for the user agent string; empty when no activity is attached.
            String packageName = Objects.nonNull(activity) ? activity.getApplication().getPackageName() : "";
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), packageName), allocator1);
            // The clip is read as a local file through a progressive media source.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(clipData.getMovieFilePath()))));

            // Video output goes to the bound TextureView.
            player.setVideoTextureView(mTextureView);
            player.prepare(mediaSource);

            // playbackOffsetUs is taken as getDuration() × 1000. It is captured here, again when the
            // decoder is initialised, and on an onPlayerStateChanged callback with state 3 while it
            // is still 0.
            playbackOffsetUs = player.getDuration() * 1000L;
            player.setPlayWhenReady(true);
            player.addListener(this);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            dismissProgressDialog();
            LOG.info("startPlayer");
        }
    }

    /**
     * Writes "position / total" into the label, with the position truncated to whole seconds by
     * toSeconds. Skipped when the label view is gone.
     */
    private void updateDurationText(long currentTimeUs) {
        String duration = (StringUtils.formatTime(toSeconds(currentTimeUs)));
        if (Objects.nonNull(mPlayerDuration)) {
            mPlayerDuration.setText(duration + " / " + durationText);
        }
    }

    /**
     * Only the first call pops the back stack, and only when this fragment is last in the
     * getFragments() list. The parent from getParentFragment() receives request 1001 with the
     * memoChanged flag under the same key used for the saved state. callback.onClose runs on every call.
     */
    private void handleBackButton() {
        if (backEnabled) {
            backEnabled = false;
            FragmentManager fragmentManager = getParentFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            if (!fragments.isEmpty()) {
                // Only the top fragment of the parent manager may be popped. If another fragment
                // sits above this one, nothing is popped, and backEnabled stays false, so later
                // calls will not pop either.
                Fragment curFragment = fragments.get(fragments.size() - 1);
                if (curFragment == this) {
                    LOG.info("backButton. PlayerFragment popBackStack");
                    fragmentManager.popBackStack();
                    if (Objects.nonNull(this.getParentFragment())) {
                        Intent intent = new Intent();
                        intent.putExtra("change memo exists", memoChanged);
                        Fragment fragment = this.getParentFragment();
                        if (fragment instanceof BaseFragment) {
                            ((BaseFragment) fragment).onNotifyRequest(1001, intent);
                        } else {
                            LOG.error("backButton. ParentFragment not inheriting from BaseFragment.");
                        }
                    }
                } else {
                    LOG.warn("backButton. top fragment is not Player Fragment.");
                }
            } else {
                LOG.warn("backButton. current fragment is not found.");
            }
        }
        if (callback != null) callback.onClose();
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise. Any exception is only
     * logged.
     */
    private void updatePlayButton(boolean playWhenReady) {
        try {
            mTogglePlay.setImageResource(playWhenReady ? R.drawable.selector_img_pause : R.drawable.selector_img_playback);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Called from PlayerVideoRenderer with the clip position in microseconds. It moves the slider
     * unless the user is dragging or the duration is unknown. It stores the position for the label
     * and for the paused renderer, and posts a label refresh at most once per whole second.
     */
    private void onPositionChanged(long positionUs) {
        try {
            if (0 < durationUs && !seekListener.isTracking() && Objects.nonNull(mSeekBar)) {
                // Example: 2,500,000 µs of a 10,000,000 µs clip gives 0.25 × 2048 = 512. The
                // double division keeps the fraction from truncating to 0.
                mSeekBar.setProgress((int) ((double) positionUs / durationUs * maxProgress));
            }
            currentPositionUs = positionUs;
            // Example: 1,999,999 µs gives second 1 and 2,000,000 µs gives second 2, so only the
            // second position posts a refresh.
            long tempSec = positionUs / 1000000;
            if (tempSec != lastSecond) {
                lastSecond = tempSec;
                // The label is updated through the fragment handler rather than on the calling
                // thread. With no handler, the refresh is skipped.
                Handler handler = getHandler();
                if (Objects.nonNull(handler)) {
                    handler.post(() -> refreshDurationText());
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Integer division truncates, so 2,999,999 µs gives 2.
     */
    private long toSeconds(long microSecond) {
        return microSecond / 1000000;
    }

    /**
     * Does nothing when no dialog is tracked. Clearing the handle lets showProgressDialog open a
     * new one.
     */
    private void dismissProgressDialog() {
        if (Objects.nonNull(progressDialog)) {
            progressDialog.dismiss();
            progressDialog = null;
            LOG.info("dismissPlayerProgressDialog");
        }
    }

    /**
     * Fills the controls once from clipData's loaded metadata; later calls do nothing. Requires
     * loadMeta to have succeeded, since every value comes from getMeta(). Also closes the progress
     * dialog that onViewCreated opened.
     */
    private void initPlayerControls() {
        if (!initialized) {
            dismissProgressDialog();
            mSeekBar.setThumb(ContextCompat.getDrawable(requireContext(),
                    (CodecSupport.isTablet() ? R.drawable.seek_thumb_image_tablet : R.drawable.seek_thumb_image)));
            // Replaces the -1 placeholder set in onViewCreated.
            durationUs = clipData.getMeta().getDurationUs();
            mSeekBar.setMax(maxProgress);
            mSeekBar.setProgress(0);
            mSeekBar.setOnSeekBarChangeListener(seekListener);

            mMemoTextShowButton.setValue(clipData.getMeta().getDescription());
            // Kept for saveMemo's memoChanged check.
            originalMemo = clipData.getMeta().getDescription();

            mClipName.setText(clipData.getClipName());
            mClipType.setText(clipData.getClipType());

            mClipCreationDate.setText(clipData.getCreationForPlayer());
            durationText = StringUtils.formatTime(clipData.getMeta().getDurationSec());
            // Shows position 0 against the total before playback starts.
            updateDurationText(0);

            //make sure player is initialized.
            initialized = true;
        }
    }

    /**
     * Only portrait and landscape are handled. Any other orientation value leaves the layout as it
     * is.
     */
    private void applyOrientation(int orientation) {
        LOG.info("initLayout orientation = " + orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutPortrait();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutLandscape();
        }
    }

    /**
     * Runs on the handler post from onPositionChanged and reads the latest stored position, not
     * the one that triggered the post.
     */
    private void refreshDurationText() {
        updateDurationText(currentPositionUs);
    }

    /**
     * Loads the clip's metadata file into clipData only when XDCAMPocketMeta.isValid accepts it.
     * Otherwise it returns false and leaves meta unset, and onViewCreated then shows the error
     * dialog.
     */
    private boolean loadMeta(ClipFileData clipData) {
        boolean clipValidated = false;
        if (XDCAMPocketMeta.isValid(requireContext(), clipData.getMetaFilePath())) {
            clipData.setMeta(new XDCAMPocketMeta(clipData.getMetaFilePath()));
            clipValidated = true;
        }
        return clipValidated;
    }

    /**
     * Stores the memo in the metadata and starts a ClipMetaSaveTask, whose outcome arrives in
     * onRecordingChanged. With no metadata, an error notice is shown instead.
     */
    private void saveMemo(String memo) {
        LOG.info("saveClipMemo");
        if (clipData.getMeta() == null) {
            getStreamingSession().getNotifyDialog().setIcon(R.drawable.ic_img_error_dialog)
                    .setMessage(R.string.error_failed_to_save).show();
        } else {
            // Saves when the text differs from the stored description, or when no task is running
            // and the stored description is null. Example: stored "abc", memo "abc" and a task
            // running means nothing is saved.
            if ((Objects.isNull(task) && Objects.isNull(clipData.getMeta().getDescription())) || !Objects.equals(clipData.getMeta().getDescription(), memo)) {
                // memoChanged records only a change in whether a memo exists. Example: original
                // "abc" cleared to "" sets it, while "abc" edited to "abd" leaves it unchanged.
                if ((Objects.nonNull(originalMemo) && memo.isEmpty()) || (Objects.isNull(originalMemo) && !memo.isEmpty())) {
                    // メモカラのメモの状態が異なる場合。 空のメモ⇒空のメモは、変更とみなさない。
                    memoChanged = true;
                }
                clipData.getMeta().setDescription(memo);
                // task now holds the save task, so delete and upload wait until onRecordingChanged
                // clears it.
                task = createTask(ClipMetaSaveTask.class);
                task.execute(clipData);
            }
        }
    }

    /**
     * Landscape layout: full-screen status bar, and video and thumbnail filling the screen with no
     * margins. The slider is pinned to the bottom over a black background, and the information
     * area is hidden.
     */
    private void layoutLandscape() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (Objects.nonNull(activity)) {
            activity.setFullscreenStatusBar(true);
        }

        RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        videoLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoLayoutParams.setMargins(0, 0, 0, 0);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureView.setLayoutParams(videoLayoutParams);
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) mClipImageView.getLayoutParams();
        imageLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        imageLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        imageLayoutParams.setMargins(0, 0, 0, 0);
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mClipImageView.setLayoutParams(imageLayoutParams);

        RelativeLayout.LayoutParams sliderLayoutParams = (RelativeLayout.LayoutParams) mSeekBarLayout.getLayoutParams();
        sliderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sliderLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        sliderLayoutParams.setMargins(0, 0, 0, 0);
        mSeekBarLayout.setLayoutParams(sliderLayoutParams);
        mScreenView.setClickable(true);
        mSeekBarLayout.setClickable(true);
        mInformationArea.setVisibility(View.GONE);

        // controlsVisible is forced to false so the playerScreenLayout call below takes its show
        // branch. All controls, including the info button, become visible and the flag ends true.
        controlsVisible = false;
        playerScreenLayout(mScreenView);
        mScreenView.setBackground(requireContext().getDrawable(R.color.zero_color_black));
        if (Objects.nonNull(activity)) {
            activity.setupWindowInsets();
        }
        // Releases the enter transition postponed in onCreateView, now that the layout is in
        // place.
        startPostponedEnterTransition();
    }

    /**
     * Portrait layout: the video sits under a header margin, and the thumbnail and slider area are
     * sized for a 16:9 frame across the screen width. The information area shows and the info
     * button is hidden.
     */
    private void layoutPortrait() {
        mFitsSystemWindowLayout.setPadding(0, 0, 0, 0);
        // setup video player size
        double layoutHeight = DisplayUtils.getScreenSize(getActivity()).x * (9.0 / 16.0);
        int headerMargin = (int) requireContext().getResources().getDimension(R.dimen.player_portrait_header_margin);

        RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
        // Unlike the thumbnail, the video height is left to the view rather than fixed at 16:9.
        videoLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        videoLayoutParams.setMargins(0, headerMargin, 0, 0);
        videoLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureView.setLayoutParams(videoLayoutParams);
        mTextureView.requestLayout();

        // set image view size
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) mClipImageView.getLayoutParams();
        imageLayoutParams.height = (int) layoutHeight;
        imageLayoutParams.setMargins(0, headerMargin, 0, 0);
        imageLayoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        mClipImageView.setLayoutParams(imageLayoutParams);
        mClipImageView.requestLayout();

        // parent view sliderLayout
        RelativeLayout.LayoutParams sliderLayoutParams = (RelativeLayout.LayoutParams) mSeekBarLayout.getLayoutParams();
        sliderLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sliderLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        sliderLayoutParams.setMargins(0, (int) layoutHeight + headerMargin, 0, 0);
        mSeekBarLayout.setLayoutParams(sliderLayoutParams);
        mSeekBarLayout.requestLayout();

        mScreenView.setBackground(requireContext().getDrawable(R.color.zero_color_contents_background));
        mScreenView.setClickable(false);
        mSeekBarLayout.setClickable(false);

        // Every control except the info button is made visible here, undoing any hiding done by
        // playerScreenLayout in landscape.
        mInformationArea.setVisibility(View.VISIBLE);
        mSeekBar.setVisibility(View.VISIBLE);
        mPlayerDuration.setVisibility(View.VISIBLE);
        mTogglePlay.setVisibility(View.VISIBLE);
        mPlayerBack.setVisibility(View.VISIBLE);
        mPlayerUpload.setVisibility(View.VISIBLE);
        mPlayerClipDelete.setVisibility(View.VISIBLE);
        mPlayerInfoButton.setVisibility(View.GONE);
        // Starts the postponed enter transition, as layoutLandscape does.
        startPostponedEnterTransition();
        BaseActivity activity = (BaseActivity) getActivity();
        if (Objects.nonNull(activity)) {
            activity.setFullscreenStatusBar(false);
            activity.setupWindowInsets();
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_player;
    }

    @Override
    protected BaseFragment.FragmentOption[] getRequiredOptions() {
        return new BaseFragment.FragmentOption[]{BaseFragment.FragmentOption.CONTENTS_WITH_CONNECT};
    }

    /**
     * Notifies the callback, sets the rotation crossfade, and postpones the enter transition until
     * applyOrientation lays out the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (callback != null) callback.onPrepare();
        setWindowRotationAnimation();
        postponeEnterTransition();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Rechecks the clip each time the screen resumes, so a clip that became invalid while away
     * closes the screen through the error dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        LOG.info("onResume");
        if (Objects.nonNull(clipData) && !clipData.isValid(requireContext())) {
            LOG.error("not clip data Valid");
            showErrorDialog();
        }
    }

    /**
     * Saves memoChanged so it survives recreation; onViewCreated reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOG.info("onSaveInstanceState");
        outState.putBoolean("change memo exists", memoChanged);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the screen in this order: layout for the current orientation, restored memo flag,
     * progress dialog, memo editor, then clip loading. A missing clip or invalid metadata shows
     * the error dialog. Otherwise the controls are filled and the player starts once the
     * TextureView surface is available.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        applyOrientation(requireContext().getResources().getConfiguration().orientation);

        // This restores the flag saved by onSaveInstanceState under the same key, so a recreated
        // fragment still reports the edit to its parent.
        if (savedInstanceState != null) {
            memoChanged = savedInstanceState.getBoolean("change memo exists");
        }

        // The memo display opens the editor through its click listener, not by taking focus.
        mMemoTextShowButton.setFocusable(false);
        showProgressDialog();

        // メモ編集のEditTextを設定。テキスト制限処理、エディタ終了ステータス。
        mMemoEditText.setFilters(new InputFilter[]{InputFilters.printableText(), // 利用できる文字に変換
                InputFilters.maxByteLength(2047)}); // 最大バイト数
        // The keyboard back key closes the editor and saves, the same as tapping outside it.
        mMemoEditText.setKeyboardEditTextEventListener(new KeyboardEditText.OnBackKeyListener() {
            @Override
            public void onBackPressed() {
                onTouchMemoLayout();
            }
        });

        mMemoTextShowButton.setValueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemoEditor();
            }
        });
        mMemoTextShowButton.setValueFocusable(false);
        mMemoTextShowButton.setValueFocusableInTouchMode(false);
        durationUs = -1L; // set to init

        // Parameters passed by the opener, read through BaseFragment's getParam.
        clipData = (ClipFileData) getParam("clip data");
        String transitionName = (String) getParam("TRANSITION_NAME");
        if (transitionName != null) {
            // Gives the thumbnail the shared-element transition name passed in, if any.
            mClipImageView.setTransitionName(transitionName);
        }
        if (clipData == null) {
            LOG.error("not clip data");
            showErrorDialog();
        } else {
            if (loadMeta(clipData)) {
                initPlayerControls();
                // Shows the clip's thumbnail in the image view.
                mClipImageView.setMovieThumbnail(clipData);
                mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        LOG.info("onSurfaceTextureAvailable");
                        // Starts a player only when none exists and only after initPlayerControls.
                        // A surface that is recreated later gets a fresh player, because the
                        // destroyed callback cleared the old one.
                        if (Objects.isNull(player) && initialized) {
                            startPlayer();
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        LOG.info("onSurfaceTextureDestroyed");
                        // The player is released along with its surface and set to null, so the
                        // next available surface starts a new one.
                        if (Objects.nonNull(player)) {
                            player.release();
                            player = null;
                        }
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });

                mSeekBar.setThumb(ContextCompat.getDrawable(requireContext(),
                        (CodecSupport.isTablet() ? R.drawable.seek_thumb_image_tablet : R.drawable.seek_thumb_image)));
            } else {
                LOG.error("not clip data Valid");
                showErrorDialog();
            }
        }
    }

    /**
     * Releases any player when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Objects.nonNull(this.player)) {
            this.player.release();
        }
    }

    /**
     * The player is rebuilt only when one exists and getPlayWhenReady() reports false. A paused task
     * is resumed.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Objects.nonNull(player) && !player.getPlayWhenReady()) {
            LOG.info("Player clip restart");
            startPlayer();
        }
        if (Objects.nonNull(this.task)) {
            this.task.checkFinished();
        }
    }

    /**
     * The player gets setPlayWhenReady(false) and seekTo(0). Any open memo editor or info dialog is
     * closed, and its text is saved first.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Objects.nonNull(player)) {
            player.setPlayWhenReady(false);
            player.seekTo(0);
        }
        // Closes the inline memo editor, saving its text, if it is open.
        onTouchMemoLayout();

        if (Objects.nonNull(infoDialog)) {
            saveMemo(infoDialog.getMemoText());
            mMemoTextShowButton.setValue(infoDialog.getMemoText());
            infoDialog.dismiss();
            infoDialog = null;
        }
    }

    /**
     * Back button in the player controls.
     */
    @OnClick(R.id.player_back)
    public void backButton(View view) {
        handleBackButton();
    }

    /**
     * Asks for confirmation, first pausing playback unless the user is dragging. When the dialog
     * closes through onClosed, it starts a DeleteClipFilesTask for this clip, and the result
     * arrives in onItemChanged. Does nothing while a task runs or before the decoder is up.
     */
    @OnClick({R.id.player_clip_delete})
    public void clipDeleteButton() {
        // 防止ハンドリングチェック
        if (Objects.isNull(this.task) && decoderInitialized) {
            if (Objects.nonNull(player)) {
                if (!this.seekListener.isTracking() && this.player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                }
            }

            // Show dialog to check if the clip should be deleted.
            getStreamingSession().getNotifyDialog().setIcon(R.drawable.ic_img_confirmation_dialog)
                    .setMessage(R.string.question_delete)
                    .setDefaultCancel()
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosed(BaseDialog dialog) {
                            task = createTask(DeleteClipFilesTask.class);
                            List<ClipFileData> delList = new ArrayList<>();
                            delList.add(clipData);
                            task.execute(delList);
                        }
                    }).show();
            this.task = null;
        }
    }

    /**
     * Queues this clip for FTP upload with the current FTP settings. The task runs synchronously
     * and its result chooses between a snackbar and an error notice. task is cleared afterwards,
     * so it blocks re-entry only for the length of the call.
     */
    @OnClick(R.id.player_upload)
    public void fileUploadButton() {
        // 防止ハンドリングチェック
        if (Objects.isNull(this.task) && decoderInitialized && Objects.nonNull(clipData)) {
            List<ClipFileData> addClips = new ArrayList<>();
            addClips.add(clipData);
            task = createTask(FtpUploadTask.class);
            StmtFtpSetting ftpSettings = getFtpSetting();
            Pair<List<ClipFileData>, StmtFtpSetting> uploadDatas = new Pair<>(addClips, ftpSettings);
            // getResult() is cast to boolean, so this task's result must be a Boolean.
            if ((boolean) task.executeSync(uploadDatas).getResult()) {
                showSnackbar(getString(R.string.info_added_to_joblist), Gravity.CENTER);
            } else {
                getStreamingSession().getNotifyDialog().setIcon(R.drawable.ic_img_error_dialog)
                        .setMessage(R.string.error_failed_to_add_jobs_for_full).show();
                LOG.warn("notifyHeaderEvent : Upload failed.");
            }
            this.task = null;
        }
    }

    /**
     * Tap handler for the screen and slider areas, also called by layoutLandscape. In portrait it
     * does nothing. In landscape, a screen tap toggles the controls, while a slider-area tap only
     * shows them when they are hidden.
     */
    @OnClick({R.id.player_screen_layout, R.id.player_seekbar_layout})
    public void playerScreenLayout(View view) {
        if (!controlsVisible || view.getId() == R.id.player_screen_layout) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                return;
            }
            if (controlsVisible) {
                mSeekBar.setVisibility(View.GONE);
                mPlayerDuration.setVisibility(View.GONE);
                mTogglePlay.setVisibility(View.GONE);
                mPlayerBack.setVisibility(View.GONE);
                mPlayerUpload.setVisibility(View.GONE);
                mPlayerClipDelete.setVisibility(View.GONE);
                mPlayerInfoButton.setVisibility(View.GONE);
                controlsVisible = false;
            } else {
                mSeekBar.setVisibility(View.VISIBLE);
                mPlayerDuration.setVisibility(View.VISIBLE);
                mTogglePlay.setVisibility(View.VISIBLE);
                mPlayerBack.setVisibility(View.VISIBLE);
                mPlayerUpload.setVisibility(View.VISIBLE);
                mPlayerClipDelete.setVisibility(View.VISIBLE);
                mPlayerInfoButton.setVisibility(View.VISIBLE);
                controlsVisible = true;
            }
        }
    }

    /**
     * Closes the inline memo editor when it is open, copying its text to the display and saving
     * it. Always returns true, consuming the touch. Also called directly from onStop,
     * configuration changes, the editor's back key and the done action.
     */
    @OnTouch(R.id.memo_layout_area)
    public boolean onTouchMemoLayout() {
        LOG.info("onTouchMemoLayout");
        // Acts only while the editor is visible, so repeated calls save once per edit.
        if (Objects.nonNull(mMemoEditText) && mMemoEditText.getVisibility() == View.VISIBLE) {
            String memoStr = mMemoEditText.getText().toString();
            // 表示を更新
            mMemoTextShowButton.setValue(memoStr);
            mMemoLayout.setVisibility(View.GONE);
            mMemoEditText.setVisibility(View.GONE);
            mMemoEditText.setFocusable(false);
            saveMemo(memoStr);
        }
        return true;
    }

    /**
     * The keyboard's Done action closes and saves the editor. Returning false leaves the event to
     * default handling.
     */
    @OnEditorAction({R.id.edit_area})
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onTouchMemoLayout();
        }
        return false;
    }

    /**
     * Hides the soft keyboard when the editor loses focus.
     */
    @OnFocusChange({R.id.edit_area})
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            Context context = getActivity();
            if (Objects.nonNull(context)) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Ignored while the user drags the slider, so it cannot conflict with SeekListener's pause and
     * resume.
     */
    @OnClick(R.id.player_toggle_play)
    public void togglePlay(View view) {
        // Toggle playing
        if (Objects.nonNull(player) && !seekListener.isTracking()) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else {
                // Playback resumes in place only when no end seek is pending, getPlaybackState() is
                // not 4 and the position is still before the duration. Otherwise resumeOnReady is
                // set and seekTo(0) is called, and the next onPlayerStateChanged callback then calls
                // setPlayWhenReady(true) and shows the pause icon.
                if (!seekToEnd && 4 != player.getPlaybackState() && currentPositionUs < durationUs) {
                    player.setPlayWhenReady(true);
                } else {
                    resumeOnReady = true;
                    seekToEnd = false;
                    player.seekTo(0);
                }
            }
        }
    }

    /**
     * Pauses and opens the information dialog with the clip details and an editable memo. Memo
     * saves from the dialog go through saveMemo. Closing it saves the final text, copies it to the
     * memo display and clears infoDialog.
     */
    @OnClick(R.id.player_info)
    public void onClickPlayerInfo() {
        // 防止ハンドリングチェック
        if (Objects.isNull(infoDialog) && decoderInitialized) {
            player.setPlayWhenReady(false);
            infoDialog = getStreamingSession().getInformationDialog()
                    .setClipName(clipData.getClipName())
                    .setCreateDate(clipData.getCreationForPlayer())
                    .setMemoText(clipData.getMeta().getDescription())
                    .setClipType(clipData.getClipType())
                    .setTitle(R.string.information)
                    .setListener(new InformationDialog.MemoEditListener() {
                        @Override
                        public void onMemoStart() {
                            BaseActivity activity = (BaseActivity) getActivity();
                            if (Objects.nonNull(activity)) {
                                activity.setupWindowInsets();
                            }
                        }

                        @Override
                        public void onMemoSave(String memoText) {
                            saveMemo(memoText);
                        }
                    });
            infoDialog.setLifecycleListener(new BaseDialog.DialogLifecycleListener() {
                @Override
                public void onOpened(BaseDialog dialog) {
                }

                @Override
                public void onClosing(BaseDialog dialog) {
                    saveMemo(infoDialog.getMemoText());
                    mMemoTextShowButton.setValue(infoDialog.getMemoText());
                    infoDialog.dismiss();
                    infoDialog = null;
                }

                @Override
                public void onClosed(BaseDialog dialog) {
                    saveMemo(infoDialog.getMemoText());
                    mMemoTextShowButton.setValue(infoDialog.getMemoText());
                    infoDialog = null;
                }
            });
            infoDialog.show();
        }
    }

    /**
     * Opens the inline memo editor with the displayed memo text and the cursor at the end, then
     * raises the keyboard. Playback is paused first. Acts only after the decoder is up.
     */
    public void showMemoEditor() {
        LOG.info("onClickMemoButton");
        if (decoderInitialized) {
            player.setPlayWhenReady(false);
            mMemoLayout.setVisibility(View.VISIBLE);
            mMemoEditText.setVisibility(View.VISIBLE);
            mMemoEditText.setText(mMemoTextShowButton.getValue(), TextView.BufferType.EDITABLE);
            mMemoEditText.setSelection(Objects.nonNull(mMemoEditText.getText()) ? mMemoEditText.getText().length() : 0);
            mMemoEditText.setFocusable(true);
            mMemoEditText.setFocusableInTouchMode(true);
            mMemoEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(mMemoEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sets where onItemChanged navigates after a successful delete. A container id of 0 disables
     * that navigation.
     */
    public void setTargetFragment(Fragment targetFragment, int targetContainerId, FragmentManager targetFragmentManager) {
        this.targetFragment = targetFragment;
        this.targetContainerId = targetContainerId;
        this.targetFragmentManager = targetFragmentManager;
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        LOG.info("onVideoDisabled");
    }

    /**
     * Once the decoder is up, delete, upload, info and memo editing are enabled, and the player
     * duration is captured in microseconds.
     */
    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        LOG.info("onVideoDecoderInitialized decoderName = " + decoderName + " initializedTimestampMs = " + initializedTimestampMs + " initializationDurationMs = " + initializationDurationMs);
        decoderInitialized = true;
        playbackOffsetUs = player.getDuration() * 1000L;
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        showProgressDialog();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        LOG.info(" onTracksChanged tracks " + tracks);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        LOG.info("onVideoInputFormatChanged");
    }

    @Override
    public void onStreamEnded() {
        LOG.info("onStartClipMetaSave");
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        LOG.info("onVideoEnabled");
    }

    /**
     * Passes the display aspect ratio, width × pixel ratio ÷ height, to the TextureView. Example:
     * 1440 × 1080 with a pixel ratio of 1.333 gives about 1920 / 1080 ≈ 1.78.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        int width = videoSize.width;
        int height = videoSize.height;
        int unappliedRotationDegrees = videoSize.unappliedRotationDegrees;
        float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;
        LOG.debug("onVideoSizeChanged " + width + "," + height + "," + unappliedRotationDegrees + "," + pixelWidthHeightRatio);
        if (Objects.nonNull(this.mTextureView)) {
            float w = width * pixelWidthHeightRatio;
            this.mTextureView.setVideoWidthHeightRatio(w / height);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        LOG.info(" onPlaybackParametersChanged " + playbackParameters);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        LOG.info("onDroppedFrames");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        LOG.info(" onLoadingChanged " + isLoading);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        LOG.info(" onPositionDiscontinuity " + reason);
    }

    /**
     * Any playback error shows the error dialog, which leaves the screen when closed.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        showErrorDialog();
    }

    /**
     * Handles the DeleteClipFilesTask result. A non-empty getDeletedFiles() array shows an error
     * naming the first clip and leaves the screen when the notice closes. An empty array replaces
     * the screen with the target fragment when one was set, then calls callback.onClose. task is
     * cleared either way.
     */
    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult result) {
        dismissProgressDialog();
        ClipFileData[] clipFileDatas = result.getDeletedFiles();
        if (clipFileDatas.length > 0) {
            // Some files could not be deleted; show failed message for the first one.
            String fileName = clipFileDatas[0].getClipName();
            getStreamingSession().getNotifyDialog().setIcon(R.drawable.ic_img_error_dialog)
                    .setFormattedMessage(R.string.error_failed_to_delete_item, fileName)
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosing(BaseDialog dialog) {
                            handleBackButton();
                            getStreamingSession().getNotifyDialog().dismiss();
                        }

                        @Override
                        public void onClosed(BaseDialog dialog) {
                            handleBackButton();
                            getStreamingSession().getNotifyDialog().dismiss();
                        }
                    }).show();
        } else {
            // delete is success
            if (targetFragmentManager != null && targetFragment != null && targetContainerId != 0) {
                // The exit runs a scale-down animation; there is no enter animation.
                targetFragmentManager.beginTransaction()
                        .setCustomAnimations(0, R.anim.activity_scale_down)
                        .replace(targetContainerId, targetFragment)
                        .commit();
            }
            if (callback != null) callback.onClose();
        }
        this.task = null;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        LOG.info(" onTimelineChanged ");
    }

    /**
     * Runs any pending end seek first, then takes one branch. Ended playback stops and shows the
     * play icon; the first ready state captures the player duration; a pending resumeOnReady
     * starts playback; otherwise the icon follows playWhenReady. The branches exclude each other,
     * so a ready callback that captures the duration leaves resumeOnReady for a later callback.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        LOG.debug("Player playWhenReady=" + playWhenReady + " status=" + playbackState);
        if (seekToEnd) {
            // A pending seekToEnd is handled once, on the next onPlayerStateChanged callback. The
            // µs duration is converted to ms here, so 10,000,000 µs becomes 10000, and the flag is
            // then cleared so this runs only once.
            player.seekTo((long) (durationUs / 1000.0));
            seekToEnd = false;
        }
        // The ended check reads the player's current state, not the playbackState argument. 4 is
        // Player.STATE_ENDED and 3 is Player.STATE_READY.
        if (4 == player.getPlaybackState()) {
            player.setPlayWhenReady(false);
            updatePlayButton(false);
        } else if (3 == playbackState && playbackOffsetUs == 0) {
            playbackOffsetUs = player.getDuration() * 1000L;
        } else if (resumeOnReady) {
            player.setPlayWhenReady(true);
            updatePlayButton(true);
            resumeOnReady = false;
        } else {
            updatePlayButton(playWhenReady);
        }
    }

    /**
     * Result of the ClipMetaSaveTask started by saveMemo. A failure shows an error notice, and
     * task is cleared in both cases so delete and upload work again.
     */
    @Override
    public void onRecordingChanged(boolean isSuccessful) {
        LOG.info("onFinishClipMetaSave = " + isSuccessful);
        if (!isSuccessful) {
            getStreamingSession().getNotifyDialog().setIcon(R.drawable.ic_img_error_dialog)
                    .setMessage(R.string.error_failed_to_save).show();
        }
        this.task = null;
    }

    @Override
    public void onRenderedFirstFrame(Object output, long renderTimeMs) {
        LOG.info("onRenderedFirstFrame currentPosition msec = " + this.player.getCurrentPosition());
    }

    /**
     * Every given transition shares one set with a 250 ms duration, and that set is passed to both
     * setSharedElementEnterTransition and setSharedElementReturnTransition.
     */
    public void setSharedTransitions(Transition... transitions) {
        TransitionSet transitionSet = new TransitionSet();
        for (Transition transition : transitions) transitionSet.addTransition(transition);
        transitionSet.setDuration(250L);
        setSharedElementEnterTransition(transitionSet);
        setSharedElementReturnTransition(transitionSet);
    }

    /**
     * Lays out the screen for the new orientation, then closes the info dialog and the inline
     * editor, saving their memo text, so neither stays open across the layout change.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.info("onConfigurationChanged " + newConfig.orientation);
        applyOrientation(requireContext().getResources().getConfiguration().orientation);
        if (Objects.nonNull(infoDialog)) {
            saveMemo(infoDialog.getMemoText());
            mMemoTextShowButton.setValue(infoDialog.getMemoText());
            infoDialog.dismiss();
            infoDialog = null;
        }
        onTouchMemoLayout();
    }

    /**
     * Handles back itself: it saves and closes the info dialog or the inline editor, then leaves
     * through handleBackButton. Returns false in every case.
     */
    @Override
    public boolean isBackAllowed() {
        if (Objects.nonNull(infoDialog)) {
            saveMemo(infoDialog.getMemoText());
            infoDialog.dismiss();
        } else {
            onTouchMemoLayout();
        }
        handleBackButton();
        return false;
    }

    /**
     * tracking stops position updates from moving the slider and blocks togglePlay while the user
     * drags. The drag pauses playback, and its end resumes it when it was playing before.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * True between onStartTrackingTouch and onStopTrackingTouch.
         */
        private boolean tracking = false;
        /**
         * Play state before the drag, restored when the drag ends.
         */
        private boolean wasPlaying = false;

        public boolean isTracking() {
            return tracking;
        }

        /**
         * Maps a user-moved slider step to milliseconds and seeks there; changes made by code are
         * ignored, so onPositionChanged's setProgress does not seek. Example: step 1024 of a
         * 10,000,000 µs clip gives 0.5 × 10,000 = 5,000 ms. At step 2048 with 30 fps, one frame is
         * ceil(33.3) = 34 ms, so it seeks to 9,966 ms and sets seekToEnd.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && player != null) {
                long positionMs = (long) (progress / (double) maxProgress * (durationUs / 1000.0));
                if (progress == maxProgress) {
                    // Step back one frame so the last frame stays visible.
                    positionMs = (long) (positionMs - Math.ceil(1000.0 / clipData.getMeta().getFormatFpsDoubleValue()));
                    seekToEnd = true;
                } else {
                    seekToEnd = false;
                }
                player.seekTo(positionMs);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Without a player, the drag is not tracked, and onStopTrackingTouch also does
            // nothing.
            if (player != null) {
                tracking = true;
                wasPlaying = player.getPlayWhenReady();
                player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (player != null) {
                tracking = false;
                player.setPlayWhenReady(wasPlaying);
            }
        }
    }

    /**
     * Lets the host follow the screen: onPrepare comes from onCreateView, and onClose from
     * handleBackButton and from a successful delete.
     */
    public interface FragmentCallback {
        void onPrepare();

        void onClose();
    }

    /**
     * Supplies the renderers for startPlayer's player. Video goes to a PlayerVideoRenderer, kept
     * in videoRenderer, which reports to this fragment and uses MediaCodecSelector.DEFAULT, no
     * decoder fallback and 50 as its dropped-frame notify threshold. The other renderer kinds come
     * from DefaultRenderersFactory.
     */
    public class ExtensionRenderersFactory extends DefaultRenderersFactory {
        public ExtensionRenderersFactory(Context context) {
            super(context);
        }

        @Override
        protected void buildVideoRenderers(Context context, int extensionMode, MediaCodecSelector mediaCodecSelector,
                boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
                long joiningTimeMs, ArrayList<Renderer> renderers) {
            videoRenderer = new PlayerVideoRenderer(context, MediaCodecSelector.DEFAULT, joiningTimeMs, false,
                    eventHandler, PlayerFragment.this, 50);
            renderers.add(videoRenderer);
            // Mode 0 turns extensions off, so only the MediaCodec renderer above is added.
            if (extensionMode == 0) {
                return;
            }
            int size = renderers.size();
            // Mode 2 inserts the extension just before the renderer added above, so it comes
            // earlier in the list; other modes append it after. Example: with one renderer in the
            // list, mode 2 gives index 0 and other modes give index 1. The extension reports to
            // the factory's eventListener, not to this fragment.
            int insertIndex = extensionMode == 2 ? size - 1 : size;
            try {
                // Optional VP9 extension renderer, loaded only when present.
                renderers.add(insertIndex,
                        (Renderer) Class.forName("com.google.android.exoplayer2.ext.vp9.LibvpxVideoRenderer")
                                .getConstructor(long.class, Handler.class, VideoRendererEventListener.class, int.class)
                                .newInstance(Long.valueOf(joiningTimeMs), eventHandler, eventListener, Integer.valueOf(50)));
            } catch (ClassNotFoundException e) {
                // extension not available
            } catch (Exception e) {
                // Any other failure while building the extension is rethrown. This stops player
                // creation, and startPlayer's catch only logs it.
                throw new RuntimeException("Error instantiating VP9 extension", e);
            }
        }
    }

    /**
     * MediaCodec renderer that feeds each rendered and reset position back to onPositionChanged,
     * and can stop playback at the metadata duration.
     */
    private class PlayerVideoRenderer extends MediaCodecVideoRenderer {
        PlayerVideoRenderer(Context context, MediaCodecSelector codecSelector, long joiningTimeMs,
                boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrames) {
            super(context, codecSelector, joiningTimeMs, enableDecoderFallback, eventHandler, eventListener, maxDroppedFrames);
        }

        /**
         * Posted to the fragment handler from render, not called on the playback thread.
         */
        private void pausePlayer() {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }

        /**
         * Every onPositionReset call also passes its position to onPositionChanged, so the slider
         * and label follow it. The renderer's positions include the stream offset; the clip
         * position is the renderer position without it.
         */
        @Override
        protected void onPositionReset(long rendererPositionUs, boolean joining) throws ExoPlaybackException {
            super.onPositionReset(rendererPositionUs, joining);
            onPositionChanged(rendererPositionUs - getOutputStreamOffsetUs());
        }

        @Override
        public void render(long rendererPositionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
            // Clip position: the renderer position minus the stream offset.
            final long positionUs = rendererPositionUs - getOutputStreamOffsetUs();
            try {
                // When the renderer is not started (paused), it is driven with currentPositionUs,
                // the last position stored by onPositionChanged, and not with the position passed
                // in. This runs on the playback thread, where the player itself may not be asked.
                if (getState() == STATE_STARTED) {
                    super.render(rendererPositionUs, elapsedRealtimeUs);
                } else {
                    super.render(currentPositionUs + getOutputStreamOffsetUs(), elapsedRealtimeUs);
                }
            } catch (ExoPlaybackException e) {
                LOG.error(e.getMessage());
                throw e;
            }
            // Stops playback once the clip reaches the metadata duration, but only when the player
            // duration is longer. Example: durationUs 10,000,000 and playbackOffsetUs 10,033,000
            // pause at 10,000,000 µs. While the condition holds, each render call posts another
            // pause.
            if (playbackOffsetUs > durationUs && positionUs >= durationUs) {
                Handler handler = PlayerFragment.this.getHandler();
                if (Objects.nonNull(handler)) {
                    handler.post(() -> pausePlayer());
                }
            }
            // Reported after rendering on every call, whether the renderer is started or paused.
            onPositionChanged(positionUs);
        }
    }
}
