/*
 * Base data-binding type exposing the layout's WebView as a public final field set by subclasses.
 */
package app.ui.webview;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

public abstract class BaseWebViewBinding extends ViewDataBinding {
    public final WebView webView;

    protected BaseWebViewBinding(Object from, View _view, int v, WebView webView) {
        super(from, _view, v);
        this.webView = webView;
    }
}
