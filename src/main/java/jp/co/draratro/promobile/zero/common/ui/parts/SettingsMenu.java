/*
 * Builds one settings row by inflating layout_settings_menu into this horizontal LinearLayout,
 * then applies the XML attributes once in the constructor. After that, each public method only
 * sets or reads the text, visibility, enabled, checked or selected state of one of the six child
 * views found at construction.
 */
package jp.co.draratro.promobile.zero.common.ui.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.draratro.promobile.zero.R;

/**
 * 設定画面のメニュー1行分。タイトル、値、矢印、チェックボックス、ラジオボタン、上下矢印を持つ。
 * 行のクリックは行自身が受け取り、チェックボックスとラジオボタンは状態の表示だけを行う。
 * XML の属性 menuTitle / menuValue で文字列を、menuArrow / menuCheckBox / menuRadioButton /
 * menuVerticalArrow で表示する部品を、menuSingleTitle でタイトルのみの表示を指定する。
 */
public class SettingsMenu extends LinearLayout {
    private final TextView titleView;
    private final TextView valueView;
    private final ImageView arrowView;
    private final ImageView verticalArrowView;
    private final CheckBox checkBox;
    private final RadioButton radioButton;

    public SettingsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The layout has to be inflated before the findViewById calls below, or they would find
        // nothing.
        inflate(context, R.layout.layout_settings_menu, this);

        titleView = findViewById(R.id.settings_menu_row_title);
        valueView = findViewById(R.id.settings_menu_row_value);
        arrowView = findViewById(R.id.settings_menu_row_arrow);
        verticalArrowView = findViewById(R.id.settings_menu_row_vertical_arrow);
        checkBox = findViewById(R.id.settings_menu_row_check_box);
        radioButton = findViewById(R.id.settings_menu_row_radio_button);

        // Missing attributes give empty text and hide every optional part, with the value shown.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsMenu);
        titleView.setText(a.getString(R.styleable.SettingsMenu_menuTitle));
        valueView.setText(a.getString(R.styleable.SettingsMenu_menuValue));
        setArrow(a.getBoolean(R.styleable.SettingsMenu_menuArrow, false));
        setCheckBox(a.getBoolean(R.styleable.SettingsMenu_menuCheckBox, false));
        // No method changes the radio button's or the vertical arrow's visibility later, so only
        // the XML decides whether they appear.
        radioButton.setVisibility(a.getBoolean(R.styleable.SettingsMenu_menuRadioButton, false) ? View.VISIBLE : View.GONE);
        verticalArrowView.setVisibility(a.getBoolean(R.styleable.SettingsMenu_menuVerticalArrow, false) ? View.VISIBLE : View.GONE);
        // Applied after menuValue, so a single-title row hides the value even when one is given.
        setSingleTitle(a.getBoolean(R.styleable.SettingsMenu_menuSingleTitle, false));
        // The TypedArray has to be recycled once every attribute is read.
        a.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /**
     * Only the title view changes; the row's own click handling is untouched.
     */
    public void setTitleEnabled(boolean enabled) {
        titleView.setEnabled(enabled);
    }

    public void setValueEnabled(boolean enabled) {
        valueView.setEnabled(enabled);
    }

    /**
     * @param singleTitle true shows the title alone, without the value
     */
    public void setSingleTitle(boolean singleTitle) {
        // GONE rather than INVISIBLE takes the value out of the layout.
        valueView.setVisibility(singleTitle ? View.GONE : View.VISIBLE);
    }

    /**
     * @param shown true shows the arrow that leads to a sub page
     */
    public void setArrow(boolean shown) {
        arrowView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setArrowEnable(boolean enabled) {
        arrowView.setEnabled(enabled);
    }

    /**
     * @param shown true shows the check box
     */
    public void setCheckBox(boolean shown) {
        checkBox.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        // Sets the box's checked state directly; the row itself handles the click.
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * @param checked true checks this row's radio button
     */
    public void setRadioButton(boolean checked) {
        radioButton.setChecked(checked);
    }

    public boolean isRadioButtonChecked() {
        return radioButton.isChecked();
    }

    /**
     * @param up true points the arrow up (open), false down (closed)
     */
    public void setVerticalArrowDirection(boolean up) {
        // The direction is kept as the view's selected state, which getVerticalArrowDirection
        // reads back.
        verticalArrowView.setSelected(up);
    }

    public boolean getVerticalArrowDirection() {
        return verticalArrowView.isSelected();
    }

    public void setVerticalArrowEnabled(boolean enabled) {
        verticalArrowView.setEnabled(enabled);
    }
}
