package app.dialog2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ClipSortData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * クリップの並び替え条件を選択させるダイアログ
 */
public class SortDialog extends BaseDialog implements View.OnClickListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(SortDialog.class);

    /**
     * Sort targets in the order they are listed. The keys are the ones ClipFileComparator knows.
     */
    private static final String[] SORT_TARGETS = {"Name", "Order Created", "Order Duration", "Order Memo"};
    private static final int[] SORT_TARGET_LABELS = {
            R.string.sort_target_name, R.string.sort_target_created, R.string.sort_target_duration, R.string.sort_target_memo};
    /**
     * ClipSortData treats condition 1 as ascending and any other value as descending.
     */
    private static final int CONDITION_ASCENDING = 1;
    private static final int CONDITION_DESCENDING = 0;

    private final RadioGroup targetGroup;
    private final RadioGroup conditionGroup;

    /**
     * Preselects the stored sort (Key.CLIP_SORT, or ClipSortData.getDefault()). The positive button
     * stores the chosen sort and posts onClosed; a tap outside cancels without storing (onClosing).
     */
    public SortDialog(ViewGroup viewGroup, Context context) {
        super(viewGroup, R.layout.layout_dialog_sort, R.id.dialog_base_layout);
        setTouchBlocker(R.id.dialog_sort_parent_layout, R.id.dialog_sort_base_layout);

        ClipSortData current = (ClipSortData) GlobalDataStore.getGlobalData(Key.CLIP_SORT, ClipSortData.getDefault());

        targetGroup = (RadioGroup) findContentView(R.id.sort_target_group);
        for (int i = 0; i < SORT_TARGETS.length; i++) {
            RadioButton radioButton = new RadioButton(context, null, R.attr.radioButtonStyle);
            radioButton.setText(SORT_TARGET_LABELS[i]);
            radioButton.setTag(SORT_TARGETS[i]); // 表示テキストとは別にソート対象をタグで保持する
            radioButton.setTextAppearance(R.style.radiobutton_text);
            // The group gives the button an id when it is added, so it can be checked afterwards.
            targetGroup.addView(radioButton);
            if (SORT_TARGETS[i].equals(current.getSortTarget())) {
                targetGroup.check(radioButton.getId());
            }
        }

        conditionGroup = (RadioGroup) findContentView(R.id.sort_condition_group);
        conditionGroup.check(current.getSortCondition() == CONDITION_ASCENDING ? R.id.sort_condition_ascending : R.id.sort_condition_descending);

        findContentView(R.id.sort_dialog_positive).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no target checked (a stored target that is not listed), the stored sort is kept.
        RadioButton target = (RadioButton) findContentView(targetGroup.getCheckedRadioButtonId());
        if (target != null) {
            int condition = conditionGroup.getCheckedRadioButtonId() == R.id.sort_condition_ascending
                    ? CONDITION_ASCENDING : CONDITION_DESCENDING;
            ClipSortData data = new ClipSortData((String) target.getTag(), condition);
            LOG.info("onSortSelected " + data);
            GlobalDataStore.putGlobalData(Key.CLIP_SORT, data);
        }
        dismiss();
        postClosed();
    }

    @Override
    protected void onShowing() {
        LOG.debug("Show Sort Dialog.");
    }
}
