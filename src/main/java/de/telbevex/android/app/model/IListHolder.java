package de.telbevex.android.app.model;

import java.util.List;

/**
 * The root of a parsed feed: the list of its items.
 */
public interface IListHolder<T> {

	/**
	 * @return the items, or null before ensureList when the feed had none
	 */
	List<T> getList();

	/**
	 * Makes getList return an empty list instead of null.
	 */
	void ensureList();
}
