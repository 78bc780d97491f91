/*
 * Shows a message with an icon, a positive button and a negative button, using the shared
 * dialog_base_layout slot. setDefaultCancel labels the negative button with the cancel string,
 * makes it visible and moves it away from the end edge. Clicking either button dismisses the
 * dialog; the positive one then posts onClosed and the negative one posts onOpened, so a listener
 * tells the two answers apart by which callback arrives. When CodecSupport.useLegacyLayout() is
 * true, the buttons get extra margins and the negative button is placed left of the positive one.
 */
package app.dialog2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.CodecSupport;

import jp.co.draratro.promobile.zero.R;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * アプリの通知用ダイアログ
 */
public class NotifyDialog extends BaseDialog implements View.OnClickListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(NotifyDialog.class);

    /**
     * Pixel sizes read once from dd_30 and dd_16 and used only in the legacy layout.
     */
    private final int cancelMargin;
    private final int positiveMargin;
    private final TextView messageView;
    private final ImageView iconView;
    private final Button positiveButton;
    private final Button negativeButton;

    public NotifyDialog(ViewGroup viewGroup) {
        super(viewGroup, R.layout.layout_dialog_notify, R.id.dialog_base_layout);
        // Touches on the parent layout cancel the dialog, while touches on the notify body are
        // swallowed.
        setTouchBlocker(R.id.dialog_notify_parent_layout, R.id.dialog_notify_base_layout);

        iconView = (ImageView) findContentView(R.id.id_notify_dialog_icon);
        messageView = (TextView) findContentView(R.id.id_notify_dialog_text);

        positiveButton = (Button) findContentView(R.id.id_notify_dialog_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = (Button) findContentView(R.id.id_notify_dialog_negative);
        negativeButton.setOnClickListener(this);
        cancelMargin = viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.dd_30);
        positiveMargin = viewGroup.getContext().getResources().getDimensionPixelSize(R.dimen.dd_16);

        if (CodecSupport.useLegacyLayout()) {
            // In the legacy layout the positive button gets positiveMargin on its right.
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) positiveButton.getLayoutParams();
            layoutParams.rightMargin = positiveMargin;
            positiveButton.setLayoutParams(layoutParams);
        }
    }

    private NotifyDialog setCancelText(int resId) {
        return setCancelText(getString2(resId));
    }

    private NotifyDialog setCancelText(String cancelText) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) negativeButton.getLayoutParams();
        // ALIGN_PARENT_END is removed so the negative button no longer sits at the end edge; in
        // the legacy layout it is instead vertically uncentred and placed left of the positive
        // button with cancelMargin between them.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        if (CodecSupport.useLegacyLayout()) {
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.rightMargin = cancelMargin;
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.id_notify_dialog_positive);
        }
        // The changed params are set back so the layout rule changes take effect.
        negativeButton.setLayoutParams(layoutParams);
        negativeButton.setText(cancelText);
        negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    public NotifyDialog setDefaultCancel() {
        return setCancelText(R.string.cancel);
    }

    public NotifyDialog setIcon(int resId) {
        iconView.setImageResource(resId);
        return this;
    }

    public NotifyDialog setMessage(int messageResId) {
        return setMessage(getString2(messageResId));
    }

    public NotifyDialog setFormattedMessage(int messageResId, Object... format) {
        // format fills the placeholders of the string resource, as Context.getString with
        // arguments does.
        return setMessage(getFormattedString(messageResId, format));
    }

    public NotifyDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    @Override
    public void onClick(View view) {
        // dismiss runs before the result is posted, so the listener sees the dialog already
        // removed.
        dismiss();
        int id = view.getId();
        if (R.id.id_notify_dialog_positive == id) {
            postClosed();
        } else if (R.id.id_notify_dialog_negative == id) {
            postOpened();
        }
    }

    @Override
    protected void onShowing() {
        LOG.debug("Show Notify Dialog." + "=" + messageView.getText());
    }
}
