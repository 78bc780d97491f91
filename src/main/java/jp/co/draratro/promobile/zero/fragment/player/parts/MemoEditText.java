/*
 * A compound input field: a FrameLayout that inflates an inner layout holding an EditText and an
 * under-bar view, and reports focus loss and empty/non-empty changes to one FocusOffListener. It
 * registers itself as the EditText's focus listener and text watcher, recolors the under bar on
 * focus and on enable or disable, and optionally hides the keyboard on focus loss. The inner
 * layout switches between vertical and horizontal, each with its own bottom margin, when attached
 * and on configuration changes. XML attributes must be read before inflation because inflation
 * applies the input type.
 */
package jp.co.draratro.promobile.zero.fragment.player.parts;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.StringUtils;

import jp.co.draratro.promobile.zero.R;

import logging.Logger2;
import logging.LoggerProvider;

public class MemoEditText extends FrameLayout implements View.OnFocusChangeListener, TextWatcher {

    /**
     * LOGGER
     */
    private static final Logger2 log = LoggerProvider.getLogger(MemoEditText.class);

    /**
     * Listener notified when the input field loses focus or its empty state changes
     */
    public interface FocusOffListener {
        /**
         * Called when the input field loses focus.
         */
        void onFocusLost();

        /**
         * input field state change
         * @param isEmpty boolean True if EditText is empty
         */
        void onEmptyChanged(boolean isEmpty);
    }

    /** active color */
    private int activeColor;
    /** non-active color */
    private int inactiveColor;
    /** error state color */
    private int errorColor;
    /** standard text color */
    private int standardTextColor;
    /** disabled text color */
    private int disabledTextColor;
    /** input method type */
    private String inputType;
    /** portrait margin size */
    private int portraitMargin;
    /** landscape margin size */
    private int landscapeMargin;
    /** whether the text was empty at the last change */
    private boolean previouslyEmpty;
    /** Hide the keyboard when the focus is lost */
    private boolean hideKeyboard;

    /**
     * default no-op FocusOffListener
     */
    private FocusOffListener focusOffListener = new FocusOffListener() {
        // The default listener does nothing, so focus and text callbacks can call it before
        // setOnFocusOffListener is used.
        @Override
        public void onFocusLost() {
        }

        @Override
        public void onEmptyChanged(boolean isEmpty) {
        }
    };

    private LinearLayout memoEditTextLayout;
    /**
     * Protected so a subclass that overrides inflateLayout can assign it; every accessor below
     * dereferences it.
     */
    protected EditText editText;
    private View underBar;

    /** constructor */
    public MemoEditText(final Context context, final AttributeSet pAttrs) {
        // Only an AttributeSet constructor exists, so the view is built from XML or with an
        // explicit attribute set.
        super(context, pAttrs);
        init(context, pAttrs);
    }

    /** initialization */
    private void init(final Context context, final AttributeSet pAttrs) {
        // Order matters: inflateLayout reads inputType, which readAttributes sets.
        readAttributes(context, pAttrs);
        inflateLayout(context);
    }

    /** reads the XML attributes */
    private void readAttributes(Context context, AttributeSet pAttrs) {
        // Read through the app's StringUtils helper with "textMultiLine" passed as the default.
        inputType = StringUtils.getAttributeString(context, pAttrs, "inputType", "textMultiLine");
        // Read with a null namespace, so only an unprefixed hideKeyboard attribute matches; with
        // no attribute set the flag stays false.
        hideKeyboard = pAttrs != null && pAttrs.getAttributeBooleanValue(null, "hideKeyboard", false);
    }

    /**
     * Applies the layout for the orientation
     *
     * @param portrait true:portrait false:landscape
     */
    private void applyOrientation(final boolean portrait) {
        if (portrait) {
            setPortraitLayout();
        } else {
            setLandscapeLayout();
        }
    }

    /**
     * landscape layout setting
     */
    private void setLandscapeLayout() {
        memoEditTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The cast relies on the inner layout being a direct child of this FrameLayout;
        // reassigning the params makes the new margin take effect.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) memoEditTextLayout.getLayoutParams();
        layoutParams.bottomMargin = landscapeMargin;
        memoEditTextLayout.setLayoutParams(layoutParams);
    }

    /**
     * portrait layout setting
     */
    private void setPortraitLayout() {
        memoEditTextLayout.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) memoEditTextLayout.getLayoutParams();
        layoutParams.bottomMargin = portraitMargin;
        memoEditTextLayout.setLayoutParams(layoutParams);
    }

    /**
     * inflates the layout and initializes the child views
     */
    protected void inflateLayout(Context context) {
        // Inflated with this view as root, so the children attach here and the lookups search
        // them.
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_memo_edittext, this);
        memoEditTextLayout = view.findViewById(R.id.memo_edittext_layout);
        editText = view.findViewById(R.id.memo_edit);
        editText.setMovementMethod(new ArrowKeyMovementMethod() {
            @Override
            protected boolean handleMovementKey(TextView pWidget, Spannable pBuffer,
                    int pKeyCode, int pMovementMetaState, KeyEvent pEvent) {
                // Default handling runs first so the cursor still moves normally.
                boolean lRet = super.handleMovementKey(pWidget, pBuffer, pKeyCode, pMovementMetaState, pEvent);
                // left/right keys are always consumed here
                if (pKeyCode == KeyEvent.KEYCODE_DPAD_LEFT || pKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Left and right are reported handled even when the default returned false,
                    // for example left with the cursor at position 0, so the key does not go on to
                    // move focus out of the field.
                    return true;
                }
                return lRet;
            }
        });
        underBar = view.findViewById(R.id.text_memo_under_bar);

        // Any value other than textPassword and textMultiLine gets plain text input.
        if ("textPassword".equals(inputType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if ("textMultiLine".equals(inputType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // Seeds previouslyEmpty so the first typed character reports onEmptyChanged(false); if
        // text is already present, the flag stays at its default false.
        if (editText.getText().length() == 0) {
            previouslyEmpty = true;
        }
        // Listeners are registered after the seed so the first text change sees the right previous
        // state.
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        activeColor = ContextCompat.getColor(context, R.color.zero_color_active);
        // inactiveColor and disabledTextColor read the same color resource, so an unfocused under
        // bar and a disabled one look alike.
        inactiveColor = ContextCompat.getColor(context, R.color.zero_color_disabled);
        errorColor = ContextCompat.getColor(context, R.color.zero_color_error);
        standardTextColor = ContextCompat.getColor(context, R.color.zero_color_text_standard);
        disabledTextColor = ContextCompat.getColor(context, R.color.zero_color_disabled);

        final Resources res = this.getResources();
        // Margins are read once here and used by applyOrientation on every attach or configuration
        // change.
        portraitMargin = res.getDimensionPixelSize(R.dimen.login_edittext_portrait_margin);
        landscapeMargin = res.getDimensionPixelSize(R.dimen.login_edittext_landscape_margin);
    }

    @Override
    public void afterTextChanged(Editable edit) {
        // Trace: "" to "a" reports false once; "a" to "ab" reports nothing; "ab" to "" reports
        // true. A change that leaves the field empty reports true every time, even when it was
        // empty before.
        if (edit.length() == 0) {
            focusOffListener.onEmptyChanged(true);
            previouslyEmpty = true;
        } else if (previouslyEmpty) {
            focusOffListener.onEmptyChanged(false);
            previouslyEmpty = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // not used
    }

    /**
     * Returns a String copy of the current text, as shown, with no trimming.
     */
    public String getValue() {
        return editText.getText().toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any orientation other than portrait, including undefined, gets the landscape layout.
        applyOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onFocusChange(View view, final boolean hasFocus) {
        // Ignores focus events from any view other than the inner EditText.
        if (view.getId() != editText.getId()) {
            return;
        }
        log.info("onFocusChange id=" +view.getId());

        underBar.setBackgroundColor(hasFocus ? activeColor : inactiveColor);
        // The keyboard is hidden only when the hideKeyboard attribute was set; HIDE_NOT_ALWAYS
        // leaves a keyboard the user opened explicitly.
        if (hideKeyboard && !hasFocus) {
            final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The listener is told after the under bar and keyboard have been updated.
        if (!hasFocus) {
            focusOffListener.onFocusLost();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // not used
    }

    /**
     * Both focusable flags change together so touch and key navigation are blocked alike; enabling
     * sets the under bar to the inactive color even if the field holds focus.
     */
    public void setInputEnabled(boolean enabled) {
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
        if (enabled) {
            this.editText.setTextColor(standardTextColor);
            this.underBar.setBackgroundColor(inactiveColor);
        } else {
            this.editText.setTextColor(disabledTextColor);
            this.underBar.setBackgroundColor(disabledTextColor);
        }
    }

    /**
     * Replaces every filter already set on the EditText.
     */
    public void setInputFilter(InputFilter[] inputFilters) {
        editText.setFilters(inputFilters);
    }

    /**
     * Sets the EditText.OnEditorActionListener of the input field
     * @param listener
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    /**
     * Sets the FocusOffListener
     * @param listener
     */
    public void setOnFocusOffListener(FocusOffListener listener) {
        // Replaces the current listener; only one listener is held at a time.
        focusOffListener = listener;
    }

    public void setValue(String value) {
        // setText runs through the TextWatcher, so onEmptyChanged may fire from this call.
        editText.setText(value);
    }

    public void setValueFocusable(boolean focusable) {
        editText.setFocusable(focusable);
    }

    public void setValueFocusableInTouchMode(boolean focusable) {
        editText.setFocusableInTouchMode(focusable);
    }

    public void setValueOnClickListener(OnClickListener onClickListener) {
        editText.setOnClickListener(onClickListener);
    }

    public void setValueSelection(final int cursorPosition) {
        // EditText.setSelection throws IndexOutOfBoundsException when the position is past the end
        // of the text.
        editText.setSelection(cursorPosition);
    }
}
