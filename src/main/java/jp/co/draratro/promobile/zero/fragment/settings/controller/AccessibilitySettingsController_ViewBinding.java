/*
 * Binds the accessibility link TextView of an AccessibilitySettingsController and routes its
 * clicks, with debouncing, to onClickAccessibilityLink. unbind reverses this exactly once by
 * clearing the field, removing the listener and dropping both references.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;

public final class AccessibilitySettingsController_ViewBinding implements Unbinder {
  private AccessibilitySettingsController target;

  /**
   * Kept only so unbind can remove the click listener.
   */
  private View view2131230771;

  public AccessibilitySettingsController_ViewBinding(final AccessibilitySettingsController target,
      View source) {
    this.target = target;

    View view;
    // Fails when the link id is missing from source; the text names the field and handler for that
    // error.
    view = Utils.findRequiredView(source, R.id.accessibility_link, "field 'accessibilityLink' and method 'onClickAccessibilityLink'");
    target.accessibilityLink = Utils.castView(view, R.id.accessibility_link, "field 'accessibilityLink'", TextView.class);
    view2131230771 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAccessibilityLink(v);
      }
    });
  }

  @Override
  public void unbind() {
    AccessibilitySettingsController target = this.target;
    // Calling unbind a second time throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.accessibilityLink = null;

    view2131230771.setOnClickListener(null);
    view2131230771 = null;
  }
}
