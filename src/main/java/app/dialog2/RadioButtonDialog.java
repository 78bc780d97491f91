/*
 * Builds one radio button per map entry, labelled with the pair's string and carrying the map key
 * as its tag, which is the value reported on selection. Entries whose Boolean is true become
 * normal buttons; the others are greyed, not clickable, and placed in a clickable row with a
 * warning icon. Checking a normal button posts its key to the selection listener and dismisses,
 * while tapping a warning row only posts its key and leaves the dialog open. Buttons appear in the
 * map's iteration order, and the one whose key equals select starts checked.
 */
package app.dialog2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.MarginUtils;

import java.io.Serializable;
import java.util.Map;

import jp.co.draratro.promobile.zero.R;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * ラジオボタンでアイテムを選択させるダイアログ
 */
public class RadioButtonDialog extends BaseDialog {
    private static final Logger2 LOG = LoggerFactory.getLogger(RadioButtonDialog.class);

    private final RadioGroup radioGroup;

    /**
     * select must be non-null whenever items is non-empty, since equals is called on it for every
     * entry.
     */
    public RadioButtonDialog(ViewGroup viewGroup, Context context, Map<? extends Serializable, Pair<String, Boolean>> items, Object select, String title) {
        super(viewGroup, R.layout.layout_dialog_radio_button, R.id.dialog_base_layout);
        // Touches on the parent layout cancel the dialog, while touches on the list area are
        // swallowed.
        setTouchBlocker(R.id.dialog_radio_button_parent_layout, R.id.layout_radio_button_dialog);

        radioGroup = (RadioGroup) findContentView(R.id.radiogroup_radio_button_dialog_connect_to_target);
        TextView textView = (TextView) findContentView(R.id.radiogroup_title_radio_button_dialog);
        textView.setText(title);
        RadioButton selectButton = null;
        for (Map.Entry<? extends Serializable, Pair<String, Boolean>> item : items.entrySet()) {
            // Each button uses the theme's radioButtonStyle attribute as its default style.
            RadioButton radioButton = new RadioButton(context, null, R.attr.radioButtonStyle);
            radioButton.setText(item.getValue().first);
            radioButton.setTag(item.getKey()); // 表示テキストとは別に選択値をタグで保持する

            radioButton.setClickable(true);

            radioButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            radioButton.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.radio_button_padding_left),
                    context.getResources().getDimensionPixelSize(R.dimen.radio_button_margin_vertical),
                    radioButton.getPaddingRight(),
                    context.getResources().getDimensionPixelSize(R.dimen.radio_button_margin_vertical));

            radioButton.setSingleLine();
            // Long labels stay on one line, with the middle replaced by an ellipsis.
            radioButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            radioButton.setTextAppearance(R.style.radiobutton_text);
            if (item.getValue().second) {
                //通常の項目
                radioGroup.addView(radioButton);
                MarginUtils.setMargins2(radioButton,0,0,0,context.getResources().getDimensionPixelSize(R.dimen.radio_button_margin_bottom));

            } else {
                //警告アイコン付きで表示する項目
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setClickable(true);
                radioButton.setClickable(false); // radioボタンを非活性
                radioButton.setTextColor(ContextCompat.getColor(context,R.color.zero_color_button_weakalt_text_disabled));

                // Nested in a LinearLayout, this button is not a direct RadioGroup child, so the
                // group never checks it or reports it.
                linearLayout.addView(radioButton);

                ImageView warningImage = new ImageView(context);
                LinearLayout.LayoutParams warningLayoutParams = new LinearLayout.LayoutParams(
                        context.getResources().getDimensionPixelSize(R.dimen.login_link_and_connect_icon_warning_size), context.getResources().getDimensionPixelSize(R.dimen.login_link_and_connect_icon_warning_size));
                warningLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                warningImage.setLayoutParams(warningLayoutParams);
                warningImage.setImageResource(R.drawable.ic_img_warning_dialog);
                linearLayout.addView(warningImage);

                // The row, not the button, takes the click and passes the button on so its tag can
                // be reported.
                linearLayout.setOnClickListener(v -> onWarningClick(radioButton, v));
                radioGroup.addView(linearLayout);

                MarginUtils.setMargins2(warningImage, context.getResources().getDimensionPixelSize(R.dimen.dd_10),0,0,0);
                MarginUtils.setMargins2(linearLayout,0,0,0,context.getResources().getDimensionPixelSize(R.dimen.radio_button_margin_bottom));
            }

            // Matching uses the select object's equals, e.g. an Integer 2 matches an Integer key 2
            // but not a Long key 2L.
            if (select.equals(item.getKey())) {
                selectButton = radioButton;
            }
        }

        // The listener is attached only after the initial check, so the preselection posts nothing
        // and does not dismiss. If no key matches select, nothing is checked at first.
        if (selectButton != null) {
            radioGroup.check(selectButton.getId());
        }
        radioGroup.setOnCheckedChangeListener((radioGroup, selectedId) -> onCheckChanged(radioGroup, selectedId));
    }

    /**
     * 警告付き項目の押下時の処理
     */
    private void onWarningClick(RadioButton radioButton,View v) {
        // Posts the key without checking anything or dismissing, so the dialog stays visible.
        postSelected((Serializable) radioButton.getTag());
    }

    /**
     * 選択変更時の処理
     */
    private void onCheckChanged(RadioGroup radioGroup, int selectedId) {
        LOG.info("onCheckedChanged id=" + selectedId);
        // Finds the newly checked button by id within the content; its tag is the map key for that
        // item.
        RadioButton radioButton = (RadioButton) findContentView(selectedId);
        Serializable param = (Serializable) radioButton.getTag();
        LOG.info("onCheckedChanged param=" + param);
        postSelected(param);
        // dismiss runs at once, while the selection reaches the listener later on the main looper.
        dismiss();
    }
}
