/*
 * Shows a determinate progress bar with a "progress / max" counter, an optional message and a
 * cancel button in the dedicated dialog_progress_bar_layout slot. Because it implements
 * ProgressListener, progress reports can update it directly; setProgressMax sets the range and
 * resets the counter to zero. It is not cancelable, so touches on its content never close it, and
 * the cancel button only posts onOpened.
 */
package app.dialog2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.draratro.promobile.zero.R;
import logging.Logger2;
import logging.LoggerFactory;

public class ProgressBarDialog extends BaseDialog  implements View.OnClickListener, ProgressListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(ProgressBarDialog.class);

    private final TextView messageView;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button cancelButton;

    public ProgressBarDialog(ViewGroup viewGroup) {
        super(viewGroup, R.layout.layout_dialog_progress_bar, R.id.dialog_progress_bar_layout);
        setTouchBlocker(0,0); // コンテンツ全体でタッチを受け取る

        messageView = (TextView) findContentView(R.id.id_progress_dialog_message);
        progressBar = (ProgressBar) findContentView(R.id.progress_progress_bar);
        progressText = (TextView) findContentView(R.id.progress_progress_text);
        cancelButton = (Button) findContentView(R.id.progress_cancel_button);
        cancelButton.setOnClickListener(this);

        // With cancelable false, the touch blocker's call to cancel does nothing.
        setCancelable(false);
        setAutoDismiss(true);
    }

    public ProgressBarDialog setMessage(int messageResId) {
        return setMessage(getString2(messageResId));
    }

    public final ProgressBarDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public ProgressBarDialog setProgressMax(int max) {
        progressBar.setMax(max);
        // Resets the counter, e.g. setProgressMax(40) shows 0 / 40 and an empty bar.
        onProgress(null, 0, max);
        return this;
    }

    @Override
    public void onProgress(String status, int progress, int max) {
        // Shows the raw values, e.g. progress 12 with max 40 gives 12 / 40; status is not used. It
        // touches views, so it must run on the main thread.
        progressText.setText(progress + " / " + max);
        progressBar.setProgress(progress);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.progress_cancel_button){
            // Only reports the request, as a negative button does (onOpened). The dialog stays
            // shown until the caller dismisses it.
            postOpened();
        }
    }

    @Override
    protected void onShowing() {
        LOG.debug("Show Progress Dialog.");
    }
}
