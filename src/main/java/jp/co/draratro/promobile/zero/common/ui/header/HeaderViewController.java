/*
 * Drives a header bar whose views ButterKnife injects. bind must run before any other method,
 * since they all read the injected fields, and unbind releases them. Callers add icon buttons to
 * the left or right row at runtime, and each is registered under its tag. Later visibility changes
 * and bulk enable/disable reach the buttons through that tag. Their clicks all reach onClick,
 * which passes the tag to the installed HeaderClickListener, while the camera button calls the
 * subclass hook onMoveToCameraRequested instead.
 */
package jp.co.draratro.promobile.zero.common.ui.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.HashMap;
import java.util.Map;

import app.util.AnimationFactory;

import jp.co.draratro.promobile.zero.R;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * ヘッダ部分の処理をする
 */
public abstract class HeaderViewController implements View.OnClickListener {

    /**
     * ロガー
     */
    private static final Logger2 logger = LoggerFactory.getLogger(HeaderViewController.class);

    /**
     * ベースレイアウト
     */
    @BindView(R.id.header_layout)
    RelativeLayout mBaseLayout;

    /**
     * ヘッダテキスト
     */
    @BindView(R.id.header_text)
    TextView mHeaderText;

    /**
     * ヘッダ接続中表示用ベースアニメーションイメージ
     */
    @BindView(R.id.header_connecting_info_base)
    ImageView mHeaderConnectingInfoBase;

    /**
     * ヘッダ接続中表示用テキストアニメーションイメージ
     */
    @BindView(R.id.header_connecting_info_text)
    ImageView mHeaderConnectingInfoText;

    /**
     * 左側のボタンが並ぶレイアウト
     */
    @BindView(R.id.header_left_buttons_layout)
    LinearLayout mLeftButtons;

    /**
     * 右側のボタンが並ぶレイアウト
     */
    @BindView(R.id.header_right_buttons_layout)
    LinearLayout mRightButtons;

    /**
     * カメラ画面に遷移するボタン
     */
    @BindView(R.id.header_moveto_camera_button)
    ImageButton mMoveToCameraButton;

    /**
     * アンバインダー
     */
    private Unbinder unbinder;

    /**
     * タグをキーにボタンを保持するマップ
     */
    private final Map<String, View> buttonsByTag = new HashMap<>();

    /**
     * The default listener ignores clicks, so onClick can call it without a null check before a
     * caller installs one.
     */
    private HeaderClickListener clickListener = new HeaderClickListener() {
        @Override
        public void onHeaderButtonClick(String sender) {
            // do nothing
        }
    };

    protected HeaderViewController() {
    }

    /**
     * @param parenView 親ビュー
     */
    public final void bind(ViewGroup parenView) {
        // ButterKnife finds the matching ViewBinding for this class and fills the @BindView fields
        // from parenView; the returned Unbinder is kept for unbind.
        unbinder = ButterKnife.bind(this, parenView);
    }

    /**
     * UnBind
     */
    public final void unbind() {
        // Valid only after bind, because unbinder is null until then; a second call fails because
        // the binding has already cleared its target.
        unbinder.unbind();
    }

    /**
     * @param clickListener 操作イベントリスナー
     */
    public void setHeaderClickListener(HeaderClickListener clickListener) {
        // A null argument is ignored, so the current listener (at first the no-op one) stays in
        // place.
        if (clickListener != null) {
            this.clickListener = clickListener;
        }
    }

    /**
     * @param resid リソースID
     */
    public final void setHeaderBackground(@DrawableRes int resid) {
        mBaseLayout.setBackgroundResource(resid);
    }

    /**
     * The tag is both the key in buttonsByTag and the value given to the click listener, and every
     * button built here routes its clicks to this controller's onClick.
     */
    private View createIconButton(Context context, @DrawableRes int iconResId, String tag) {
        ImageButton button = new ImageButton(context, null, R.attr.pxwzero_icon_style);
        button.setImageResource(iconResId);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setTag(tag);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * 左にボタンを追加する
     * @param tag タグ
     * @param iconResId アイコンのリソースID
     */
    public final void addLeftButton(String tag, @DrawableRes int iconResId, boolean visible) {
        View button = createIconButton(mBaseLayout.getContext(), iconResId, tag);

        int size = mBaseLayout.getResources().getDimensionPixelSize(R.dimen.header_icon_size);
        int margin = mBaseLayout.getResources().getDimensionPixelSize(R.dimen.header_button_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = margin;
        // Index 0 puts each new button ahead of those added earlier, so adding A and then B gives
        // the order B, A in the row.
        mLeftButtons.addView(button, 0, params);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);

        // A repeated tag replaces the earlier map entry, but the earlier view stays in the layout
        // and no longer responds to setButtonVisible or setEnabled.
        buttonsByTag.put(tag, button);
    }

    /**
     * 右にボタンを追加する
     * @param tag タグ
     * @param iconResId アイコンのリソースID
     */
    public final void addRightButton(String tag, @DrawableRes int iconResId, boolean visible) {
        View button = createIconButton(mBaseLayout.getContext(), iconResId, tag);

        int size = mBaseLayout.getResources().getDimensionPixelSize(R.dimen.header_icon_size);
        int margin = mBaseLayout.getResources().getDimensionPixelSize(R.dimen.header_button_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Mirrors addLeftButton: the margin sits on the left, and the newest button is also
        // inserted first.
        params.leftMargin = margin;
        mRightButtons.addView(button, 0, params);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);

        buttonsByTag.put(tag, button);
    }

    /**
     * ボタンの表示をセットする
     * @param tag タグ
     * @param visible 表示
     */
    public final void setButtonVisible(String tag, boolean visible) {
        // Unknown tags are ignored.
        View button = buttonsByTag.get(tag);
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * ボタンの有効/無効をセットする
     * @param enabled 有効
     */
    public final void setEnabled(boolean enabled) {
        // Covers only buttons added through addLeftButton or addRightButton, plus the bound camera
        // button; the title and the connecting indicator are untouched.
        for (View button : buttonsByTag.values()) {
            button.setEnabled(enabled);
        }
        mMoveToCameraButton.setEnabled(enabled);
    }

    /**
     * 接続中表示をセットする
     * @param connecting 接続中かどうか
     */
    public void setConnectingInfoVisible(boolean connecting) {
        logger.info("setHeaderConnectingText=" + connecting);
        if (connecting) {
            mHeaderConnectingInfoBase.setVisibility(View.VISIBLE);
            mHeaderConnectingInfoText.setVisibility(View.VISIBLE);
            // The animation starts only when none is attached, so repeated true calls do not
            // restart it.
            if (mHeaderConnectingInfoText.getAnimation() == null) {
                mHeaderConnectingInfoText.startAnimation(AnimationFactory.createConnectingAnimation());
            }
        } else {
            mHeaderConnectingInfoBase.setVisibility(View.GONE);
            mHeaderConnectingInfoText.setVisibility(View.GONE);
            // Clearing detaches the animation, so the next true call passes the null check and
            // starts a fresh one.
            mHeaderConnectingInfoText.clearAnimation();
        }
    }

    /**
     * ヘッダテキストをセットする
     * @param text テキスト
     */
    public final void setHeaderText(String text) {
        mHeaderText.setText(text);
    }

    /**
     * ヘッダテキストの中央寄せをセットする
     * @param center 中央寄せにするかどうか
     */
    public final void setTitleCentered(boolean center) {
        if (!center) {
            // A start-aligned title is placed between the two button rows, so long text cannot run
            // under the buttons.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHeaderText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.END_OF, R.id.header_left_buttons_layout);
            layoutParams.addRule(RelativeLayout.START_OF, R.id.header_right_buttons_layout);
            mHeaderText.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHeaderText.getLayoutParams();
            // Removing both constraints frees the centered text from the space between the button
            // rows.
            layoutParams.removeRule(RelativeLayout.END_OF);
            layoutParams.removeRule(RelativeLayout.START_OF);
            mHeaderText.setLayoutParams(layoutParams);
        }
        mHeaderText.setGravity(center ? Gravity.CENTER : Gravity.START);
    }

    /**
     * カメラボタンの表示をセットする
     * @param visible 表示
     */
    public final void setMoveToCameraVisible(boolean visible) {
        mMoveToCameraButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**-----------------------------------------------
     * Listener
     * -----------------------------------------------*/
    @OnClick(R.id.header_moveto_camera_button)
    public void moveToCamera(View view) {
        // クリックを無効化してから遷移を要求する
        mMoveToCameraButton.setClickable(false);
        // mMoveToCameraButton stays non-clickable after this call; setEnabled changes enabled
        // state, not clickability.
        onMoveToCameraRequested();
    }

    /**
     * カメラボタン押下時のリスナ
     */
    protected abstract void onMoveToCameraRequested();

    @Override
    public void onClick(View v) {
        try {
            // The tag is cast to String; every button made by createIconButton carries the String
            // tag it was added with.
            clickListener.onHeaderButtonClick((String) v.getTag());
        } catch (Exception e) {
            // Any exception from the listener or the cast is logged here instead of propagating
            // into the view's click dispatch.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * ヘッダーボタンのクリックリスナー
     */
    public interface HeaderClickListener {

        /**
         * タッチイベントを伝達する
         * @param tag 送信者
         */
        void onHeaderButtonClick(String tag);
    }
}
