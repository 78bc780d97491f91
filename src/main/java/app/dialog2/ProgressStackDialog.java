/*
 * Lets several callers share one progress view, each identified by its tag, and keeps the view up
 * until the last of them dismisses. Content is inflated with attachment into the dedicated slot,
 * so contentView is the slot view itself. The pending tags therefore live in a LinkedHashMap
 * stored in the slot's tag, which separate instances on the same slot share. show adds this tag
 * with the message displayed at that moment, and dismiss removes it, bringing back the previous
 * message when the newest entry leaves; BaseDialog.dismiss hides the views only once the map is
 * empty.
 */
package app.dialog2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.zero.R;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * タグごとの表示要求をまとめて管理する進捗ダイアログ
 */
public class ProgressStackDialog extends BaseDialog {
    private static final Logger2 LOG = LoggerFactory.getLogger(ProgressStackDialog.class);

    private final TextView messageView;

    public ProgressStackDialog(ViewGroup viewGroup, String tag) {
        super(viewGroup, R.layout.layout_dialog_progress, R.id.dialog_progress_layout, tag);
        messageView = (TextView) findContentView(R.id.id_progress_dialog_message);

        // Not cancelable, so touches on the slot do not close it; only dismiss removes a tag.
        setCancelable(false);
        setAutoDismiss(true);
    }

    @Override
    public void show() {
        Map<String, String> progressDialogList = (LinkedHashMap<String, String>) contentView.getTag();
        String tag = getTag2();
        if (progressDialogList == null) {
            progressDialogList = new LinkedHashMap<>();
        }
        // A second show for a tag already present returns without touching the views.
        if (progressDialogList.containsKey(tag)) {
            LOG.info("already showing tag = " + tag);
            return;
        }

        // A null tag is not recorded, so the dialog is shown but adds nothing for dismiss to wait
        // on.
        if (tag != null) {
            String oldMessage = messageView.getText() == null ? null : messageView.getText().toString();
            if (!progressDialogList.containsKey(tag)) {
                LOG.info("show add tag = " + tag + " message = " + oldMessage);
                progressDialogList.put(tag, oldMessage);
            }
        }
        LOG.info("show ProgressDialogCount = " + progressDialogList.size());
        // Storing the map back is what makes a newly created map visible to later show and dismiss
        // calls.
        contentView.setTag(progressDialogList);
        super.show();
    }

    public ProgressStackDialog setMessage(int messageResId) {
        return setMessage(getString2(messageResId));
    }

    public final ProgressStackDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public void dismiss() {
        Map<String, String> progressDialogList = (LinkedHashMap<String, String>) contentView.getTag();
        if (progressDialogList != null && progressDialogList.size() > 0) {
            List<String> tagList = new ArrayList<>(progressDialogList.keySet());
            int index = tagList.indexOf(getTag2());
            // Only when this tag is the newest entry and not the only one does the previous
            // message return; e.g. with tags [a, b], dismissing b shows a's saved message, while
            // dismissing a leaves the text unchanged.
            if (index > 0 && index == progressDialogList.size() - 1) {
                String message = progressDialogList.get(tagList.get(index - 1));
                if (message != null) {
                    messageView.setText(message);
                }
            }
            // Removal happens before super.dismiss, whose emptiness check then decides whether the
            // views are hidden.
            progressDialogList.remove(getTag2());
            LOG.info("dismiss tag = " + getTag2() + " ProgressDialogCount = " + progressDialogList.size());
        }
        super.dismiss();
    }

    @Override
    protected void onShowing() {
        LOG.debug("Show Progress Dialog.");
    }
}
