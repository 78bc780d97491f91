package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.model.Event2;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.R;

/**
 * Lists the event service's events, one row each with the event's name and status; the selected
 * event's row is checked. Tapping a row selects that event alone and reports it to onSelectChange.
 */
public abstract class EventListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Event2> events = new ArrayList<>();

    /**
     * @param context the context the rows are inflated with.
     */
    protected EventListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Called when a row is tapped, after its event became the only selected one.
     *
     * @param event the tapped event
     */
    protected abstract void onSelectChange(Event2 event);

    /**
     * Shows these events, in this order, with the selection they carry.
     *
     * @param events the events
     */
    public void setEvents(List<Event2> events) {
        this.events.clear();
        this.events.addAll(events);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(context, R.layout.item_event_list, null);
        }
        final Event2 event = events.get(position);
        ((RadioButton) view.findViewById(R.id.event_list_item_check)).setChecked(event.isSelected());
        ((TextView) view.findViewById(R.id.event_list_item_name)).setText(event.getName());
        ((TextView) view.findViewById(R.id.event_list_item_status)).setText(event.getStatus());
        view.setOnClickListener(v -> select(event));
        return view;
    }

    private void select(Event2 event) {
        for (Event2 item : events) {
            item.setSelected(item == event);
        }
        notifyDataSetChanged();
        onSelectChange(event);
    }
}
