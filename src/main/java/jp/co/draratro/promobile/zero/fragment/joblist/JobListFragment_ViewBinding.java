/*
 * Binds the fragment's job ListView: the constructor finds the view by its id and stores it in the
 * fragment's field. unbind clears that field and the stored target, then calls the base unbind.
 */
package jp.co.draratro.promobile.zero.fragment.joblist;

import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class JobListFragment_ViewBinding extends BaseFragment_ViewBinding {
  private JobListFragment target;

  public JobListFragment_ViewBinding(JobListFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mJobListView = Utils.findRequiredViewAsType(source, R.id.joblist_listview, "field 'mJobListView'", ListView.class);
  }

  @Override
  public void unbind() {
    JobListFragment target = this.target;
    // A second unbind call throws, because the target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mJobListView = null;

    super.unbind();
  }
}
