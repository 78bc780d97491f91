/*
 * Binds ClipAdapter to the list row layout; subclasses still supply onPlayClip and
 * onSelectionChanged.
 */
package adapter;

import android.content.Context;

import jp.co.draratro.promobile.zero.R;

/**
 * The clips as list rows.
 */
public abstract class ClipListAdapter extends ClipAdapter {

    public ClipListAdapter(Context context) {
        super(context, R.layout.item_browser_list);
    }
}
