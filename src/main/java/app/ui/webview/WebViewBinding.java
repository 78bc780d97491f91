/*
 * Data-binding class for a layout whose only bound view is one WebView and which has no variables,
 * so binding work is just a dirty flag: markAllDirty sets it and requests a rebind, and
 * executeBindings clears it.
 */
package app.ui.webview;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class WebViewBinding extends BaseWebViewBinding {
    private static final SparseIntArray sViewsWithIds = null;
    private long dirtyFlags = -1L;

    public WebViewBinding(DataBindingComponent component, View root) {
        this(component, root, ViewDataBinding.mapBindings(component, root, 1, null, sViewsWithIds));
    }

    private WebViewBinding(DataBindingComponent component, View root, Object[] bindings) {
        // mapBindings was asked for one slot, and bindings[0] is the WebView; its layout tag is
        // then cleared.
        super(component, root, 0, (WebView) bindings[0]);
        webView.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags == 0L) return false;
        }
        return true;
    }

    public void markAllDirty() {
        synchronized (this) {
            dirtyFlags = 1L;
        }
        requestRebind();
    }
}
