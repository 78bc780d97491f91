/*
 * Resolves a layout resource id plus its inflated root view to a generated binding object, and
 * names the base-adapters mapper as its dependency. The static table maps the fragment_auth_dialog
 * layout to index 1. The single-view getDataBinder looks up that index, requires a tag on the root
 * view, and builds a WebViewBinding only when the tag equals the expected layout tag string. The
 * multi-view variant only checks the first view's tag and then returns null.
 */
package jp.co.draratro.promobile.zero;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import app.ui.webview.WebViewBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 for a key it does not hold, so any layout not registered below
    // gives 0 and falls through to null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      if (localizedLayoutId == 1) {
        if ("layout/fragment_auth_dialog_0".equals(tag)) {
          return new WebViewBinding(bindingComponent, view);
        }
        // A registered layout whose root carries any other tag is an error, not a null result.
        throw new IllegalArgumentException("The tag for fragment_auth_dialog is invalid. Received: " + tag);
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  // Maps layout resource ids to internal binding indices.
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    // Index 1 is the value the single-view getDataBinder tests for, so a new layout needs both an
    // entry here and a matching branch there.
    INTERNAL_LAYOUT_ID_LOOKUP.put(jp.co.draratro.promobile.zero.R.layout.fragment_auth_dialog, 1);
  }
}
