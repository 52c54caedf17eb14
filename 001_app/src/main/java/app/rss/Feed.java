package app.rss;

import java.util.ArrayList;

/**
 * A parsed feed: its items, and a refresh that fetches and parses it again.
 */
public interface Feed {

	void refresh();

	ArrayList getItems();
}
