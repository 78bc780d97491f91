// Stand-in for androidx.databinding.DataBindingUtil of the data binding runtime (not served here),
// together with the mapper the data binding compiler generates for the app
// (androidx.databinding.DataBinderMapperImpl, which merges the app's mapper with the mappers it
// depends on). It inflates a layout and hands the inflated view to the first mapper that knows
// the layout. Only the members the app calls.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {

    /** The app's mapper and, after it, every mapper it depends on, each class once. */
    private static final List<DataBinderMapper> MAPPERS = new ArrayList<>();

    static {
        addMapper(new jp.co.draratro.promobile.zero.DataBinderMapperImpl());
    }

    private DataBindingUtil() {
    }

    private static void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper existing : MAPPERS) {
            if (existing.getClass() == mapper.getClass()) {
                return;
            }
        }
        MAPPERS.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    /**
     * Inflates layoutId and returns its binding. With attachToParent the layout's view is added to
     * parent, and the binding is made for that added view.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (parent != null && attachToParent) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) bind(null, view, layoutId);
    }

    private static ViewDataBinding bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        for (DataBinderMapper mapper : MAPPERS) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, root, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }
}
