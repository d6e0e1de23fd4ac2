/*
 * Gson-bound holder for the "event" array that hands it out as a list of IEvent; ensureList puts
 * an empty list in place of a null one.
 */
package de.telbevex.android.app.model.json;

import com.google.gson.annotations.SerializedName;

import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.IListHolder;

import java.util.ArrayList;
import java.util.List;

public class EventHolderJson implements IListHolder<IEvent>{

    @SerializedName("event")
	private List<EventJson> list;
	
	public EventHolderJson(){}
	@Override
	public List<IEvent> getList() {
		// The cast through raw List hands back this same list object typed as List<IEvent>. It is
		// null until Gson fills it or ensureList runs.
		return (List<IEvent>) (List) list;
	}
	
	@Override
	public void ensureList(){
		if(list == null) list = new ArrayList<EventJson>();
	}
	
}
