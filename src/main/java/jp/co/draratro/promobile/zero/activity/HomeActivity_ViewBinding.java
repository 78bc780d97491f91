/*
 * Binds the activity's pager and tab layout by view id into its mViewPager and mTabLayout fields
 * after the base bindings, failing if either view is missing or of another type. unbind clears
 * both fields before the base unbind. A second unbind throws IllegalStateException, because the
 * first one nulls the target reference.
 */
package jp.co.draratro.promobile.zero.activity;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity_ViewBinding;

public class HomeActivity_ViewBinding extends BaseActivity_ViewBinding {
  private HomeActivity target2;

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    super(target, source);

    this.target2 = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.layout_view_pager, "field 'mViewPager'", ViewPager2.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target2;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target2 = null;

    target.mViewPager = null;
    target.mTabLayout = null;

    super.unbind();
  }
}
