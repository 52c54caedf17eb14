package app.rss;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * One item of an RSS 2.0 feed, with the texts RssFeedImpl reads from the item's child elements.
 */
@AllArgsConstructor
@ToString
public class RssItem {
	private final String title;
	private final String description;
	private final String summary;
	private final String link;
	private final String image;
	private final String pubDate;
}
