/*
 * Connects EulaFragment to its layout. It resolves the agree button, scroll view and text view by
 * id into the fragment's fields and sends debounced agree clicks to agreeEula with the clicked
 * view. It also fills both button widths, in pixels, from dimension resources. unbind clears those
 * fields and the click listener, and it throws if called a second time.
 */
package jp.co.draratro.promobile.zero.fragment.eula;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class EulaFragment_ViewBinding extends BaseFragment_ViewBinding {
  private EulaFragment target;

  private View agreeButtonView;

  public EulaFragment_ViewBinding(final EulaFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // A missing id throws IllegalStateException with this description at bind time.
    view = Utils.findRequiredView(source, R.id.eula_agree_button, "field 'mAgreeButton' and method 'agreeEula'");
    target.mAgreeButton = Utils.castView(view, R.id.eula_agree_button, "field 'mAgreeButton'", Button.class);
    agreeButtonView = view;
    // Debouncing drops repeat clicks until the view's posted re-enable runs, so a double tap calls
    // agreeEula only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.agreeEula(v);
      }
    });
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.eula_text_layout, "field 'mScrollView'", ScrollView.class);
    target.mEulaText = Utils.findRequiredViewAsType(source, R.id.eula_text, "field 'mEulaText'", TextView.class);

    Context context = source.getContext();
    Resources res = context.getResources();
    target.mPortraitButtonWidth = res.getDimensionPixelSize(R.dimen.connection_button_portrait_width);
    target.mLandscapeButtonWidth = res.getDimensionPixelSize(R.dimen.connection_button_landscape_width);
  }

  @Override
  public void unbind() {
    EulaFragment target = this.target;
    // Guards against a second unbind after target was cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAgreeButton = null;
    target.mScrollView = null;
    target.mEulaText = null;

    // Detaching the listener stops further clicks from reaching a fragment whose fields are now
    // null.
    agreeButtonView.setOnClickListener(null);
    agreeButtonView = null;

    super.unbind();
  }
}
