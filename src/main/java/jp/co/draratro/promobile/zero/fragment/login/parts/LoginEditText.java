/*
 * Builds a login-screen input row as a FrameLayout that inflates a title label, an editable field,
 * a read-only text view, an underbar and an optional arrow, set up from the title, inputType,
 * hideKeyboard and arrow XML attributes. The row listens to its own field for focus and text
 * changes. Focus recolors the title and underbar. Text changes send emptiness reports to an
 * OnFocusOffListener, which also receives submit calls from the IME done and next actions and from
 * the field's back key. On attach and on each configuration change, the title and value are
 * stacked vertically in portrait and placed side by side in landscape.
 */
package jp.co.draratro.promobile.zero.fragment.login.parts;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.StringUtils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.ui.parts.KeyboardEditText;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * EditText, arrow image, under bar.
 * ログイン画面で使用するEditTextです。
 */
public class LoginEditText extends FrameLayout
        implements View.OnFocusChangeListener, TextWatcher {

    private static final Logger2 logger = LoggerFactory.getLogger(LoginEditText.class);

    /**
     * Shown as both label and hint; afterTextChanged compares it with the name string resource to
     * choose the whitespace-only rule, so setTitle can change that rule.
     */
    private String title;
    /**
     * inflateViews recognises only the value textPassword; any other value, including numeric
     * types, yields a plain text field.
     */
    private String inputType;
    /**
     * When true, onFocusChange hides the soft keyboard as the field loses focus; it stays false
     * when attrs is null.
     */
    private boolean hideKeyboard;
    private boolean showArrow;    // 矢印使用フラグ

    /** コンテナレイアウト */
    private LinearLayout containerLayout;

    /** タイトル */
    private TextView titleView;

    /** 値 */
    protected KeyboardEditText editText;

    /** 値（編集不可表示用） */
    private TextView notEditTextView;

    /** アンダーバー */
    private View underbar;

    /** 矢印 */
    private ImageView arrowView;

    private int activeColor;
    private int disabledColor;
    private int errorColor;
    private int standardTextColor;
    /**
     * Loaded from the same color resource as disabledColor, so the inactive and disabled states
     * look the same.
     */
    private int inactiveTextColor;

    /** 前回チェック時に「入力が空欄かどうか」のチェック結果 */
    private boolean wasEmpty;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public LoginEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Attributes must be read before inflation, because inflateViews uses showArrow, inputType and
     * title to set up the child views.
     */
    private void init(final Context context, final AttributeSet attrs) {

        readAttributes(context, attrs);

        inflateViews(context);
    }

    /**
     * Both boolean attributes are read by bare name with a null namespace, and a null attrs leaves
     * both flags false.
     */
    private void readAttributes(final Context context, final AttributeSet attrs) {
        this.title = StringUtils.getStringAttribute(context, attrs, "title", "");
        this.inputType = StringUtils.getStringAttribute(context, attrs, "inputType", "text");

        if (attrs != null) {
            this.hideKeyboard = attrs.getAttributeBooleanValue(null, "hideKeyboard", false);
        }

        this.showArrow = attrs != null && attrs.getAttributeBooleanValue(null, "arrow", false);
    }

    /**
     * Pixel sizes loaded at the end of inflateViews. The layout methods below read them, so they
     * must be filled before applyOrientation runs, and onAttachedToWindow runs only after
     * construction.
     */
    private int portraitMargin;
    private int landscapeMargin;
    private int contentWidth;
    private int titleWidth;
    private int titlePortraitMarginBottom;
    private int titleLandscapeMarginEnd;

    /**
     * Called on attach and on every configuration change, so the arrangement follows the
     * orientation the configuration reports.
     */
    private void applyOrientation(boolean portrait) {
        if (portrait) {
            applyPortraitLayout();
        } else {
            applyLandscapeLayout();
        }
    }

    /**
     * Landscape puts the title beside the value with a fixed title width and an end margin, then
     * lays the container out horizontally.
     */
    private void applyLandscapeLayout() {
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        titleParams.width = titleWidth; // landscape用 固定値
        titleParams.setMargins(0, 0, titleLandscapeMarginEnd, 0);
        titleView.setLayoutParams(titleParams);

        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The cast requires containerLayout's parent to be a FrameLayout.
        FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        bodyParams.bottomMargin = landscapeMargin;
        containerLayout.setLayoutParams(bodyParams);
    }

    /**
     * Portrait stacks the title above the value, giving the title the full content width and a
     * bottom margin instead of an end margin.
     */
    private void applyPortraitLayout() {
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        titleParams.width = contentWidth; // portrait用
        titleParams.setMargins(0, 0, 0, titlePortraitMarginBottom);
        titleView.setLayoutParams(titleParams);

        containerLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        bodyParams.bottomMargin = portraitMargin;
        containerLayout.setLayoutParams(bodyParams);
    }

    /**
     * Starts as a no-op listener, so text, editor and back-key events that arrive before
     * setOnFocusOffListener are dropped.
     */
    private OnFocusOffListener focusOffListener = new OnFocusOffListener() {
        @Override
        public void onSubmit() {
        }

        @Override
        public void onEmptyStateChanged(boolean isEmpty) {
        }
    };

    /**
     * テキスト変更検知
     * editTextの値が変更された時に呼び出されます。
     *
     * @param s 入力値
     */
    @Override
    public void afterTextChanged(final Editable s) {

        // do not allow empty or blank
        if (s.length() == 0) {
            // An empty field is reported every time, even when the previous check already found it
            // empty; the other branches report only transitions.
            this.focusOffListener.onEmptyStateChanged(true);
            this.wasEmpty = true;
        } else {

            // 名前欄のみ、空白文字だけの入力も空欄とみなす
            if (this.title.equals(containerLayout.getContext().getString(R.string.name))) {

                // Copies the Editable's characters into a String so the regex below can run on it.
                char[] charSequence = new char[s.length()];
                s.getChars(0, s.length(), charSequence, 0);
                String userName = new String(charSequence);

                // Strips leading horizontal whitespace. For example, three spaces become an empty
                // string and count as empty, while "  a" becomes "a" and does not.
                boolean isEmpty = userName.replaceFirst("^[\\h]+", "")
                        .isEmpty();
                // Only a change relative to wasEmpty is reported, so typing more spaces into a
                // blank name does not repeat the callback.
                if (this.wasEmpty != isEmpty) {
                    this.focusOffListener.onEmptyStateChanged(isEmpty);
                    this.wasEmpty = isEmpty;
                }
            } else if (this.wasEmpty) {
                // Any other field with text counts as non-empty; this is reported once, when the
                // field leaves the empty state.
                this.focusOffListener.onEmptyStateChanged(false);
                this.wasEmpty = false;
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    /**
     * キーボードを閉じる。
     */
    public void hideKeyboard() {
        // Hides the soft keyboard for the window this row is attached to; HIDE_NOT_ALWAYS leaves
        // it open if it was forced open.
        final InputMethodManager imm = (InputMethodManager) (this.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * レイアウトのインフレートと各種ビューの設定を行う。
     */
    protected void inflateViews(final Context context) {
        // Inflating with this as root attaches the layout's views under the row, so the lookups
        // below search the row's own children.
        final View view = LayoutInflater.from(context).inflate(R.layout.layout_login_edittext, this);

        containerLayout = (LinearLayout) view.findViewById(R.id.login_edittext_layout);
        titleView = (TextView) view.findViewById(R.id.login_edittext_title);
        editText = (KeyboardEditText) view.findViewById(R.id.login_edittext_value);
        notEditTextView = view.findViewById(R.id.login_edittext_value_not_edit);
        editText.setMovementMethod(new ArrowKeyMovementMethod() {
            @Override
            protected boolean handleMovementKey(TextView widget, Spannable buffer, int keyCode, int movementMetaState, KeyEvent event) {
                // The super call still moves the cursor for every movement key.
                boolean handled = super.handleMovementKey(widget, buffer, keyCode, movementMetaState, event);
                // 左右矢印キー押下時にイベントは消費するがscroll自体は抑制しないようにする
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Left and right are reported as handled even at either end of the text, so
                    // the key stays with the field instead of moving focus to a neighbouring view.
                    return true;
                }
                return handled;
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                logger.info("onEditorAction actionId=" + actionId);

                // ImeOption EditorInfo.IME_ACTION_DONE が押されたときのみの処理
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    logger.info("Action Done.");
                    // Done submits, then hides the keyboard and returns true so the default done
                    // handling is skipped.
                    focusOffListener.onSubmit();

                    // ソフトキーボードを隠す
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    logger.info("Action Next.");
                    // Next also submits but falls through to false, which lets the editor's
                    // default next handling move focus on.
                    focusOffListener.onSubmit();
                }
                return false;
            }
        });
        editText.setKeyboardEditTextEventListener(new KeyboardEditText.OnBackKeyListener() {
            @Override
            public void onBackPressed() {
                logger.info("onHideKeyboardBackKey");
                // The back-key event from the field is treated as a submit too, so onSubmit can
                // fire from done, next or back.
                focusOffListener.onSubmit();
            }
        });
        underbar = view.findViewById(R.id.login_edittext_value_underbar);
        arrowView = (ImageView) view.findViewById(R.id.login_edit_arrow);

        // 矢印
        if (showArrow) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }

        if ("textPassword".equals(inputType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Seeds wasEmpty from the initial text so that the first typed character is reported as
        // leaving the empty state; if text is already present, the default false stands.
        if (editText.getText()
                .length() == 0) {
            this.wasEmpty = true;
        }

        // Both listeners are this row itself, so onFocusChange and afterTextChanged receive the
        // field's events.
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);

        titleView.setText(title);
        // The title doubles as the hint shown while the field is empty.
        editText.setHint(title);

        activeColor = ContextCompat.getColor(context, R.color.zero_color_active);
        disabledColor = ContextCompat.getColor(context, R.color.zero_color_disabled);
        errorColor = ContextCompat.getColor(context, R.color.zero_color_error);
        standardTextColor = ContextCompat.getColor(context, R.color.zero_color_text_standard);
        inactiveTextColor = ContextCompat.getColor(context, R.color.zero_color_disabled);

        // レイアウト用
        portraitMargin = getResources().getDimensionPixelSize(R.dimen.login_edittext_portrait_margin);
        landscapeMargin = getResources().getDimensionPixelSize(R.dimen.login_edittext_landscape_margin);
        contentWidth = getResources().getDimensionPixelSize(R.dimen.login_content_width);
        titleWidth = getResources().getDimensionPixelSize(R.dimen.login_edittext_title_width);
        titlePortraitMarginBottom = getResources().getDimensionPixelSize(R.dimen.login_title_portrait_margin_bottom);
        titleLandscapeMarginEnd = getResources().getDimensionPixelSize(R.dimen.login_title_landscape_margin_end);
    }

    /**
     * editTextの値を取得する
     *
     * @return editTextの値
     */
    public String getValue() {
        return editText.getText()
                .toString();
    }

    /**
     * EditTextからフォーカスを外す。
     */
    public void clearEditFocus() {
        // Guarded so that clearFocus is called only while the field actually holds focus.
        if (editText.isFocused()) {
            editText.clearFocus();
        }
    }

    /**
     * 入力エラーの場合に呼び出される。タイトルと下線のカラーを変更する。
     */
    public void showError() {
        // The error colors last until the next focus change, which repaints title and underbar
        // with the active or disabled color.
        titleView.setTextColor(errorColor);
        underbar.setBackgroundColor(errorColor);
    }

    /**
     * 結合時の処理
     *
     * - 画面の向きに応じて、レイアウトを整える
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Orientation is read here as well because configuration-change callbacks do not cover the
        // orientation the row starts in.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        applyOrientation(isPortrait);
    }

    /**
     * 画面の向きの変更を検出する
     *
     * @param newConfig 変更点
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        applyOrientation(isPortrait);
    }

    /**
     * フォーカスが変更された時に呼ばれる
     *
     * - タイトル、入力値下線のカラーを変更する。
     * - キーボードを閉じる。
     *
     * @param v       対象のView
     * @param hasFocus foucus flag
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {

        // Only the inner field is registered with this listener; the id check ignores any other
        // view.
        if (v.getId() == editText.getId()) {

            logger.info("onFocusChange id=" + v.getId());

            // Gaining focus shows activeColor, and losing focus falls back to disabledColor, the
            // same color used for the idle title.
            final int color = hasFocus ? activeColor : disabledColor;
            titleView.setTextColor(color);
            underbar.setBackgroundColor(color);

            if (hideKeyboard && hasFocus == false) {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    /**
     * Arrow（矢印）の表示。
     *
     * @param isShow 矢印を表示するか
     */
    public void setArrow(boolean isShow) {
        if (isShow) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }
    }

    /**
     * 編集不可の表示に切り替える。
     * @param enable 有効無効
     */
    public void setEditDisable(boolean enable) {
        // Switching to the read-only view happens whatever the argument is; enable only picks the
        // text color of the read-only value.
        editText.setVisibility(View.GONE);
        notEditTextView.setVisibility(View.VISIBLE);
        titleView.setTextColor(disabledColor);
        underbar.setVisibility(View.GONE);

        if (enable) {
            notEditTextView.setTextColor(standardTextColor);
        } else {
            // 無効の場合
            notEditTextView.setTextColor(inactiveTextColor);
        }
        // The underbar was hidden above, yet its color is still set, so it shows the disabled
        // color if made visible again.
        underbar.setBackgroundColor(disabledColor);
    }

    /**
     * 有効無効を定義する。
     * @param enable 有効
     */
    public void setInputEnabled(boolean enable) {
        // Disabling stops focus by key and by touch and blocks long-press, but keeps the field
        // visible.
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
        editText.setLongClickable(enable);

        if (enable) {
            // The enabled state uses the idle colors, matching what onFocusChange sets on focus
            // loss.
            titleView.setTextColor(disabledColor);
            editText.setTextColor(standardTextColor);
            underbar.setBackgroundColor(disabledColor);
        } else {
            // 無効の場合
            titleView.setTextColor(inactiveTextColor);
            editText.setTextColor(inactiveTextColor);
            underbar.setBackgroundColor(inactiveTextColor);
        }
    }

    /**
     * 入力文字の制限をかける。
     * @param filters 文字種リスト
     */
    public void setInputFilter(InputFilter[] filters) {
        // Replaces any filters previously set on the field.
        editText.setFilters(filters);
    }

    /**
     * フォーカスが外れたタイミングで実行するリスナを設定する。
     * @param listener リスナ
     */
    public void setOnFocusOffListener(OnFocusOffListener listener) {
        // Replaces the no-op default; the last listener set receives all later submit and
        // emptiness events.
        this.focusOffListener = listener;
    }

    /**
     * title と hint を設定する。
     *
     * @param title 設定値
     */
    public void setTitle(String title) {
        // Also changes which emptiness rule afterTextChanged applies, since that check compares
        // this title with the name string resource.
        this.title = title;
        titleView.setText(title);
        editText.setHint(title);
    }

    /**
     * 入力値を設定する。
     * @param value 値
     */
    public void setValue(String value) {
        // Setting the editable text runs afterTextChanged, so a value set in code can raise an
        // emptiness callback; the read-only view shows the same value.
        editText.setText(value);
        notEditTextView.setText(value);
    }

    /**
     * フォーカスOFFリスナ
     */
    public interface OnFocusOffListener {
        /**
         * Called on IME done, on IME next and on the field's back key.
         */
        public void onSubmit();
        // EditText が empty の状態から empty じゃなくなった時と逆の場合に発火するリスナー
        public void onEmptyStateChanged(boolean isEmpty);
    }
}
