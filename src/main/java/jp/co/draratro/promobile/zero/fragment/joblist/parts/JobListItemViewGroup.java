/*
 * Shows one transfer job as a row with a check box, thumbnail, file name, destination, status text
 * and progress bar. Child views and colors are looked up in onFinishInflate, so bind can only work
 * on an inflated row. Tapping the check box flips the checked flag and reports the job and the new
 * state to the callback, which does nothing until setCallBack replaces it. Progress is the sent
 * share of the total size: it animates upward, and it jumps straight to the value when it drops or
 * when the row is reused for another job.
 */
package jp.co.draratro.promobile.zero.fragment.joblist.parts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import filetransfer.TransferNotifyData;
import filetransfer.TransferStatus;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.MovieImageView;

public class JobListItemViewGroup extends ConstraintLayout implements View.OnClickListener {

    private static final logging.Logger2 logger = logging.LoggerFactory.getLogger(JobListItemViewGroup.class);

    public interface CheckCallback {
        void onCheckChanged(TransferNotifyData jobItem, boolean checked);
    }

    private boolean checked = false;

    private ImageView checkBox;
    private MovieImageView thumbnail;
    private TextView filenameText;
    private TextView statusText;
    private TextView destinationText;
    private ProgressBar progressBar;

    private int normalTextColor;
    private int errorTextColor;

    private TransferNotifyData jobItem;

    /**
     * A no-op default lets onClick call the callback without a null check until one is set.
     */
    private CheckCallback callBack = JobListItemViewGroup::noOpCallback;

    public JobListItemViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(TransferNotifyData item, boolean isSelected) {
        // A null item is ignored, so the row keeps what it showed before.
        if (item == null) { return; }
        // Runs before jobItem is replaced, so updateProgress compares the new item with the job
        // this row showed before.
        updateProgress(item);

        jobItem = item;
        setChecked(isSelected);
        thumbnail.setThumbnailFromMeta(jobItem.getSourceFilePaths(), jobItem.getThumbnailCashKey());
        filenameText.setText(jobItem.getDestFileName());
        destinationText.setText(getContext().getString(R.string.to, jobItem.getDestinationName()));
        updateStatus();
    }

    /**
     * Reads the job bound last, so it needs bind to have run once.
     */
    public String getJobId() {
        return jobItem.getId();
    }

    private void setChecked(boolean enabled) {
        checked = enabled;
        checkBox.setImageResource(checked ? R.drawable.ic_parts_check_box_on : R.drawable.ic_parts_check_box_off);
    }

    private void setTextColor(boolean error) {
        filenameText.setTextColor(error ? errorTextColor : normalTextColor);
        statusText.setTextColor(error ? errorTextColor : normalTextColor);
        destinationText.setTextColor(error ? errorTextColor : normalTextColor);
    }

    private void updateStatus() {

        // An error status turns all three texts to the error color; every other status uses the
        // normal color.
        setTextColor(jobItem.getStatus() == TransferStatus.ERROR);

        switch (jobItem.getStatus()) {
            case WAITING:
                statusText.setText(R.string.waiting);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_in_progress));
                break;
            case TRANSFERRING:
                statusText.setText(R.string.uploading);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_in_progress));
                break;
            case COMPLETED:
                statusText.setText(R.string.completed);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_complete));
                break;
            case ABORTED:
                statusText.setText(R.string.aborted);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_cancelled));
                break;
            case ERROR:
                statusText.setText(R.string.failed);
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_error));
                break;
            // Any other status only swaps the progress drawable and leaves the status text as it
            // was.
            default:
                progressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_not_ready));
        }
    }

    @Override
    public void onClick(View view) {
        setChecked(!checked);
        callBack.onCheckChanged(jobItem, checked);
    }

    private static void noOpCallback(TransferNotifyData item, boolean check) { }

    public void setCallBack(CheckCallback callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        checkBox = findViewById(R.id.upload_checkbox);
        // Only the check box listens for taps, so a tap elsewhere on the row does not toggle the
        // selection.
        checkBox.setOnClickListener(this);

        thumbnail = findViewById(R.id.upload_thumbnail);
        filenameText = findViewById(R.id.upload_filename);
        statusText = findViewById(R.id.upload_status);
        destinationText = findViewById(R.id.upload_destination);
        progressBar = findViewById(R.id.upload_progress_bar);

        normalTextColor = ContextCompat.getColor(getContext(), R.color.zero_color_text_standard);
        errorTextColor = ContextCompat.getColor(getContext(), R.color.zero_color_job_list_error_bar);
    }

    /**
     * A lower value is set at once, while an equal or higher one animates over 500 ms and slows
     * down near the end. For example, with the bar at 40, a value of 25 jumps straight to 25 and a
     * value of 60 animates from 40 up to 60.
     */
    private void animateProgress(int percent) {
        if (progressBar.getProgress() > percent) {
            progressBar.setProgress(percent);
        }
        else {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", percent);
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }
    }

    private void updateProgress(TransferNotifyData item) {
        // Calculated in long with integer division: 750 sent of 2000 gives 75000 / 2000 = 37. A
        // total of zero or less gives 0.
        int percent = (int)((0L < item.getTotalSize()) ? item.getSentSize() * 100L / item.getTotalSize() : 0L);

        // A recycled view showing another job jumps to the new value before animating.
        if ((jobItem != null) && !jobItem.getId().equals(item.getId())) {
            progressBar.setProgress(percent);
        }

        animateProgress(percent);
    }
}
