package jp.co.draratro.promobile.zero.fragment.settings.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.util.ClipNameGenerator;

import jp.co.draratro.promobile.zero.fragment.login.parts.LoginEditText;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Controls behavior of Clip Name field
 */
public class ClipNameEditText extends LoginEditText {
    private static final Logger2 LOG = LoggerFactory.getLogger(ClipNameEditText.class);
    private boolean mNumericOnly = false;
    private int mMaxDigits = 0;
    private ValidationListener mListener = new ValidationListener() {
        @Override
        public void onValid() {
        }

        @Override
        public void onInvalid() {
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onLeadingSeparator() {
        }
    };

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public ClipNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets current state to numeric only
     */
    public void setNumericOnly() {
        mNumericOnly = true;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
        if (view.getId() == editText.getId()) {
            String text = getValue();
            LOG.info("onFocusChange text=" + text);
            if (text.isEmpty()) {
                mListener.onEmpty();
                return;
            }
            if (mNumericOnly) {
                int val;
                try {
                    val = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    LOG.warn("invalid! text=" + text);
                    mListener.onInvalid();
                    return;
                }
                if (!ClipNameGenerator.isValidNumber(val)) {
                    LOG.warn("invalid! val=" + val);
                    mListener.onInvalid();
                    return;
                }
                int valLength = text.length();
                LOG.info("onFocusChange valLength=" + valLength);
                if (mMaxDigits > valLength) {
                    StringBuilder zeros = new StringBuilder();
                    for (int i = 0; i < mMaxDigits - valLength; i++) {
                        zeros.append("0");
                    }
                    String temp = zeros.toString() + text;
                    LOG.info("onFocusChange temp=" + temp);
                    setValue(temp);
                }
            } else if (text.matches("^[ \\.].*$")) {
                mListener.onLeadingSeparator();
                return;
            }
            mListener.onValid();
        }
    }

    /**
     * Sets the number of digits that numeric values are padded to with leading zeros
     *
     * @param digits The number of digits to use for numbers
     */
    public void setMaxNumberOfDigits(int digits) {
        mMaxDigits = digits;
    }

    /**
     * @see #setOnFocusChangeListener(View.OnFocusChangeListener)
     * @param listener ValidationListener
     */
    public void setOnFocusChangeListener(ValidationListener listener) {
        mListener = listener;
    }

    /**
     * Callback class for value validation
     */
    public interface ValidationListener {

        /**
         * Called when the entered value is valid
         */
        void onValid();

        /**
         * Called when the entered value is invalid
         */
        void onInvalid();

        /**
         * Called when nothing has yet been entered
         */
        void onEmpty();

        /**
         * Called when the entered value starts with a space or a period
         */
        void onLeadingSeparator();
    }

}
