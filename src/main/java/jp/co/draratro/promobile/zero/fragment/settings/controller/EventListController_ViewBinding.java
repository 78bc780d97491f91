/*
 * Fills the two view fields of EventListController from the given view and throws when either view
 * is absent or of another type; unbind clears them, and a second unbind throws
 * IllegalStateException because target was nulled by the first.
 */
package jp.co.draratro.promobile.zero.fragment.settings.controller;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.co.draratro.promobile.zero.R;

public final class EventListController_ViewBinding implements Unbinder {
  private EventListController target;

  public EventListController_ViewBinding(EventListController target, View source) {
    this.target = target;

    // The description string appears in the exception text when this view cannot be bound.
    target.mEventListView = Utils.findRequiredViewAsType(source, R.id.eventlist_listview, "field 'mEventListView'", ListView.class);
    target.mNoEventView = Utils.findRequiredViewAsType(source, R.id.no_event_textview, "field 'mNoEventView'", TextView.class);
  }

  @Override
  public void unbind() {
    EventListController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEventListView = null;
    target.mNoEventView = null;
  }
}
