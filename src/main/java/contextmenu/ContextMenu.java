package contextmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.draratro.promobile.zero.R;

/**
 * The context menu of a screen: a list of items, each with a code, opened over the screen from the
 * header's context-menu button. A tap on an item closes the menu and reports the item's code; a
 * tap outside the menu closes it.
 */
public class ContextMenu {

    /**
     * Decides which items are enabled when the menu opens, and receives the tapped item.
     */
    public interface ItemListener {
        boolean isContextMenuItemEnabled(String code);

        void onContextMenuItemClick(String code);
    }

    /** Covers the screen while the menu is open; holds the menu frame. */
    private final RelativeLayout background;

    /** The items, top to bottom. */
    private final LinearLayout itemsLayout;

    /** Item views by code, in the order they were added. */
    private final Map<String, View> itemsByCode = new LinkedHashMap<>();

    private ItemListener itemListener;

    /**
     * @param menuFrame  the frame the items are shown in
     * @param background the layout covering the screen around the menu
     * @param context    context
     */
    public ContextMenu(FrameLayout menuFrame, RelativeLayout background, Context context) {
        this.background = background;
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        menuFrame.addView(itemsLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        background.setOnClickListener(view -> close());
        close();
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * @param code  the code reported when the item is tapped
     * @param label the text shown
     */
    public void addItem(final String code, String label) {
        TextView item = (TextView) LayoutInflater.from(itemsLayout.getContext())
                .inflate(R.layout.layout_context_menu_item, itemsLayout, false);
        item.setText(label);
        item.setOnClickListener(view -> onItemClick(code));
        itemsLayout.addView(item);
        itemsByCode.put(code, item);
    }

    /**
     * Adds a line between the items added before and after.
     */
    public void addDivider() {
        LayoutInflater.from(itemsLayout.getContext())
                .inflate(R.layout.layout_context_menu_divider, itemsLayout, true);
    }

    /**
     * Opens the menu, each item enabled as the listener says.
     */
    public void open() {
        for (Map.Entry<String, View> entry : itemsByCode.entrySet()) {
            entry.getValue().setEnabled(itemListener.isContextMenuItemEnabled(entry.getKey()));
        }
        background.setVisibility(View.VISIBLE);
    }

    public void close() {
        background.setVisibility(View.GONE);
    }

    public boolean isOpen() {
        return background.getVisibility() == View.VISIBLE;
    }

    private void onItemClick(String code) {
        close();
        itemListener.onContextMenuItemClick(code);
    }
}
