/*
 * Shows clip details (title, name, type, creation date) together with a memo that can be edited in
 * place. The memo is displayed in memoEditText; startMemoEdit reveals an overlay holding editArea,
 * copies the memo into it and opens the soft keyboard, and finishMemoEdit copies the edited text
 * back, hides the overlay and passes the text to MemoEditListener.onMemoSave. Editing ends on a
 * touch on the overlay, the back key or the IME Done action. setListener must be called before the
 * memo is edited, because both edit steps call the listener unconditionally. The positive button
 * dismisses the dialog and posts onClosed.
 */
package app.dialog2;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.InputFilters;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.KeyboardEditText;
import jp.co.draratro.promobile.zero.fragment.player.parts.MemoEditText;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * 情報表示ダイアログ
 */
public class InformationDialog extends BaseDialog implements View.OnClickListener {
    private static final Logger2 LOG = LoggerFactory.getLogger(InformationDialog.class);

    private final TextView clipNameView;
    private final TextView clipTypeView;
    private final TextView createDateView;
    private final TextView titleView;
    private final ImageView iconView;
    private final Button positiveButton;

    private final MemoEditText memoEditText;
    private MemoEditListener memoListener;

    View memoLayoutArea;
    KeyboardEditText editArea;


    /**
     * onMemoStart fires when editing begins, before the memo is copied into editArea; onMemoSave
     * receives the text committed by finishMemoEdit.
     */
    public interface MemoEditListener {
        void onMemoStart();

        void onMemoSave(String value);
    }

    /**
     *
     * @param viewGroup 再生情報ダイアログを親に持つViewGroup
     */
    public InformationDialog(ViewGroup viewGroup) {
        // Content goes into the shared dialog_base_layout; touches on the parent layout cancel the
        // dialog, while touches on the info body are swallowed.
        super(viewGroup, R.layout.player_info_dialog, R.id.dialog_base_layout);
        setTouchBlocker(R.id.dialog_info_parent_layout, R.id.dialog_info_base_layout);

        iconView = (ImageView) findContentView(R.id.information_icon);

        titleView = (TextView) findContentView(R.id.information_title);

        positiveButton = (Button) findContentView(R.id.information_dialog_positive);
        positiveButton.setOnClickListener(this);

        clipNameView = (TextView) findContentView(R.id.clip_name);
        clipTypeView = (TextView) findContentView(R.id.clip_type);
        createDateView = (TextView) findContentView(R.id.clip_create_date);

        memoLayoutArea = findContentView(R.id.memo_layout_area);
        // Every event on the overlay, starting with the first down, ends editing and is consumed,
        // because finishMemoEdit returns true.
        memoLayoutArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return finishMemoEdit();
            }
        });
        editArea = (KeyboardEditText) findContentView(R.id.edit_area);
        editArea.setKeyboardEditTextEventListener(new KeyboardEditText.OnBackKeyListener() {
            @Override
            public void onBackPressed() {
               finishMemoEdit();
            }
        });
        // Hides the soft keyboard whenever editArea loses focus, which also happens when
        // finishMemoEdit makes it unfocusable.
        editArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) editArea.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Uses the same printableText and maxByteLength(2047) filters as memoEditText, so both
        // fields accept the same input.
        editArea.setFilters(new InputFilter[]{ InputFilters.printableText(), InputFilters.maxByteLength(2047) });
        editArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                // メモ編集終了時処理
                if (actionID == EditorInfo.IME_ACTION_DONE) {
                    finishMemoEdit();
                }
                // Returning false leaves the IME's default handling of the action in place.
                return false;
            }

        });

        memoEditText = (MemoEditText) findContentView(R.id.memo_edit_text);
        memoEditText.setInputFilter(new InputFilter[]{ InputFilters.printableText(), InputFilters.maxByteLength(2047) });
        memoEditText.setValueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMemoEdit();
            }
        });
        // The displayed memo itself cannot take focus; editing happens in editArea, reached
        // through the click listener set above.
        memoEditText.setValueFocusable(false);
        memoEditText.setValueFocusableInTouchMode(false);
    }

    /**
     * メモ編集中であれば編集を終了し、入力内容を反映する
     * @return 常に true（タッチイベントを消費する）
     */
    private boolean finishMemoEdit() {
        LOG.info("onTouchMemoLayout");
        // Acts only while editArea is visible, so a later touch or back key after editing has
        // ended changes nothing; both paths return true so the overlay still consumes the touch.
        if(editArea != null && editArea.getVisibility() == View.VISIBLE) {
            String value = editArea.getText().toString();
            memoEditText.setValue(value);
            memoLayoutArea.setVisibility(View.GONE);
            editArea.setVisibility(View.GONE);
            editArea.setFocusable(false);
            // The listener is called only after the memo view is updated and the overlay is
            // hidden.
            memoListener.onMemoSave(value);
            return true;
        }
        return true;
    }

    public String getMemoText() {
        // While editing, returns the uncommitted text in editArea; otherwise it returns the
        // committed memo.
        if(editArea != null && editArea.getVisibility() == View.VISIBLE) {
            return editArea.getText().toString();
        } else {
            return memoEditText.getValue();
        }
    }

    public void startMemoEdit() {
        memoLayoutArea.setVisibility(View.VISIBLE);
        editArea.setVisibility(View.VISIBLE);
        // onMemoStart runs before the current memo is copied into editArea.
        memoListener.onMemoStart();
        editArea.setText(memoEditText.getValue());
        // Places the cursor at the end, e.g. after the fifth character of a 5-character memo, and
        // at 0 when the text is null.
        editArea.setSelection(editArea.getText() != null ?  editArea.getText().length() : 0);
        editArea.setFocusable(true);
        editArea.setFocusableInTouchMode(true);
        // Focus is requested before showSoftInput so the keyboard attaches to editArea.
        editArea.requestFocus();
        InputMethodManager imm = (InputMethodManager) editArea.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editArea, InputMethodManager.SHOW_IMPLICIT);
    }

    public InformationDialog setCreateDate(String createDate) {
        this.createDateView.setText(createDate);
        return this;
    }

    public InformationDialog setMemoText(String memoText){
        memoEditText.setValue(memoText);
        // Puts the cursor at the end of the new text; a null memo puts it at 0.
        memoEditText.setValueSelection(memoText != null ? memoText.length() : 0);
        return this;
    }

    public InformationDialog setClipName(String clipName) {
        clipNameView.setText(clipName);
        return this;
    }

    public InformationDialog setClipType(String clipType) {
        clipTypeView.setText(clipType);
        return this;
    }

    /**
     * メモ編集状態を通知するリスナー
     * @param listener 通知先のリスナー
     * @return このインスタンス
     */
    public InformationDialog setListener(MemoEditListener listener) {
        this.memoListener = listener;
        return this;
    }

    public InformationDialog setTitle(int titleResId) {
        return setTitle(getString2(titleResId));
    }

    public InformationDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    @Override
    public void onClick(View view) {
        // Only the positive button registers this listener; dismiss runs first, so the posted
        // onClosed arrives after the views are gone.
        dismiss();
        if (R.id.information_dialog_positive == view.getId()) {
            postClosed();
        }
    }

    @Override
    protected void onShowing() {
        LOG.debug("Show information Dialog." + "=" + titleView.getText());
    }
}
