package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.ui.parts.MovieImageView;

/**
 * Shows the clips of one directory in their sorted order, each with its thumbnail, name, date,
 * duration and a check mark. The selection lives in the ClipDirData: tapping the check mark
 * selects or deselects that clip and reports the new count to onSelectionChanged; a tap on the
 * item itself (handleItemClick) hands the clip to onPlayClip.
 */
public abstract class ClipAdapter extends BaseAdapter {

    private final Context context;
    private final int itemLayoutId;
    private ClipDirData dirData;

    /**
     * @param context      the context the items are inflated with
     * @param itemLayoutId the layout of one item
     */
    protected ClipAdapter(Context context, int itemLayoutId) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
    }

    /**
     * Called when an item is tapped.
     *
     * @param data the tapped clip
     */
    protected abstract void onPlayClip(ClipFileData data);

    /**
     * Called after the selection changed.
     *
     * @param selectedItemCount the number of selected clips
     */
    protected abstract void onSelectionChanged(int selectedItemCount);

    /**
     * Shows the clips of this directory, with the selection it carries.
     */
    public void setDirData(ClipDirData dirData) {
        this.dirData = dirData;
        notifyDataSetChanged();
    }

    /**
     * The selected clips in the order they were selected; empty before any directory is set.
     */
    public List<ClipFileData> getSelectedClips() {
        if (dirData == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(dirData.getSelectedItems().values());
    }

    public int getClipCount() {
        return (dirData == null) ? 0 : dirData.getFileNum();
    }

    public void selectAll() {
        dirData.setSelected(true);
        refreshSelection();
    }

    public void deselectAll() {
        dirData.setSelected(false);
        refreshSelection();
    }

    /**
     * Redraws the items with the current selection and reports the selected count.
     */
    public void refreshSelection() {
        notifyDataSetChanged();
        onSelectionChanged(getSelectedClips().size());
    }

    /**
     * Hands the clip at this position to onPlayClip; a position without a clip does nothing.
     */
    public void handleItemClick(int position) {
        final ClipFileData clip = (ClipFileData) getItem(position);
        if (clip != null) {
            onPlayClip(clip);
        }
    }

    @Override
    public int getCount() {
        return (dirData == null) ? 0 : dirData.getClipSortList().size();
    }

    @Override
    public Object getItem(int position) {
        return (dirData == null) ? null : dirData.getFileItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(context, itemLayoutId, null);
        }
        final ClipFileData clip = dirData.getFileItem(position);
        final MovieImageView thumbnail = view.findViewById(R.id.browser_movie_thumbnail);
        thumbnail.setMovieThumbnail(clip);
        // The player's image takes the same name, for the shared element transition.
        thumbnail.setTransitionName(clip.getThumbnailCashKey());
        ((TextView) view.findViewById(R.id.browser_movie_name)).setText(clip.getClipName());
        ((TextView) view.findViewById(R.id.browser_movie_date)).setText(clip.getCreationForBrowser());
        ((TextView) view.findViewById(R.id.browser_movie_duration)).setText(clip.getClipDuration());
        final ImageView check = view.findViewById(R.id.browser_movie_check);
        check.setImageResource(clip.isSelected() ? R.drawable.ic_parts_check_box_on : R.drawable.ic_parts_check_box_off);
        check.setOnClickListener(v -> {
            dirData.setSelected(clip, !clip.isSelected());
            refreshSelection();
        });
        return view;
    }
}
