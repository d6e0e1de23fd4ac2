package de.telbevex.android.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the XML speed-camera feed, &lt;root&gt;&lt;event&gt;…&lt;/event&gt;…&lt;/root&gt;; EventHolderJson is
 * its JSON counterpart.
 */
public class EventHolder implements IListHolder<IEvent> {

	@SerializedName("event")
	private List<Event> list;

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<IEvent> getList() {
		return (List<IEvent>) (List) list;
	}

	@Override
	public void ensureList() {
		if (list == null) list = new ArrayList<Event>();
	}
}
