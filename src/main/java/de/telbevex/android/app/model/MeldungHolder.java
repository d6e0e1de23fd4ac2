package de.telbevex.android.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the traffic feed: {"meldung":[…]} in JSON, &lt;root&gt;&lt;meldung&gt;…&lt;/meldung&gt;…&lt;/root&gt; in XML.
 */
public class MeldungHolder implements IListHolder<Meldung> {

	@SerializedName("meldung")
	private List<Meldung> list;

	@Override
	public List<Meldung> getList() {
		return list;
	}

	@Override
	public void ensureList() {
		if (list == null) list = new ArrayList<Meldung>();
	}
}
