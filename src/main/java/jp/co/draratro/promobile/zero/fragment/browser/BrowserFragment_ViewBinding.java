/*
 * Binds the list and grid views to BrowserFragment's fields and routes item clicks from both views
 * to onFileClick. unbind reverses this and may be called only once.
 */
package jp.co.draratro.promobile.zero.fragment.browser;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment_ViewBinding;

public class BrowserFragment_ViewBinding extends BaseFragment_ViewBinding {
    private BrowserFragment target;

    /**
     * The bound views are kept so that unbind can detach their click listeners.
     */
    private View listView;
    private View gridView;

    public  BrowserFragment_ViewBinding(BrowserFragment target, View view) {
        super(target, view);
        this.target = target;

        // findRequiredView and castView look up the view by id and check its type; the string
        // names the field and method in any error raised.
        View view2 = Utils.findRequiredView(view, R.id.listview_movie_files, "field 'mFileList' and method 'onFileClick'");
        target.mFileList = (ListView) Utils.castView(view2, R.id.listview_movie_files, "field 'mFileList'", ListView.class);
        listView = view2;
        ((AdapterView) view2).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                target.onFileClick(parent, itemView, position, id);
            }
        });

        view2 = Utils.findRequiredView(view, R.id.gridview_movie_files, "field 'mFileGrid' and method 'onFileClick'");
        target.mFileGrid = (GridView)Utils.castView(view2, R.id.gridview_movie_files, "field 'mFileGrid'", GridView.class);
        gridView = view2;
        ((AdapterView)view2).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                target.onFileClick(parent, itemView, position, id);
            }
        });
    }

    /**
     * A second call throws IllegalStateException because target is already null. Fields and
     * listeners are cleared before the superclass unbinds its own views.
     */
    public void unbind() {
        BrowserFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.mFileList = null;
            target.mFileGrid = null;

            ((AdapterView)this.listView).setOnItemClickListener((AdapterView.OnItemClickListener)null);
            this.listView = null;
            ((AdapterView)this.gridView).setOnItemClickListener((AdapterView.OnItemClickListener)null);
            this.gridView = null;
            super.unbind();
        }
    }

}
