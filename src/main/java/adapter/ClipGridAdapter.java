/*
 * Binds ClipAdapter to the grid cell layout; subclasses still supply onPlayClip and
 * onSelectionChanged.
 */
package adapter;

import android.content.Context;

import jp.co.draratro.promobile.zero.R;

/**
 * The clips as grid cells.
 */
public abstract class ClipGridAdapter extends ClipAdapter {

    public ClipGridAdapter(Context context) {
        super(context, R.layout.item_browser_grid);
    }
}
