/*
 * Turns a fetched HtmlPage into a list of FeedItem objects and can refetch its URL to rebuild that
 * list. Each parse replaces the list with a new one.
 */
package feed;

import dom.HtmlPage;

import selection.ElementList;

import http.HttpFetcher;

import com.norvodex.videochat.StringDecoder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * HtmlFeedSource parses an html feed page into feed items
 * 
 * 
 */
public class HtmlFeedSource implements FeedSource {
	
	String url = ""; //$NON-NLS-1$
	ArrayList items;
	
	public HtmlFeedSource(HtmlPage doc, String url) {
		this.url = url;
		parse(doc);
	}
	
	/**
	 * The items field is replaced with a new list before parsing, so any list handed out earlier
	 * by getItems keeps the old items. Each entry supplies six child texts in the order the
	 * FeedItem constructor takes them, and every item is also printed to standard output.
	 */
	private void parse(HtmlPage doc) {
		this.items = new ArrayList();
		
		ElementList entries = doc.select(StringDecoder.decode("cmRz", "d36c3ff4e3bc73405963507b8da62a17", "M3M2")).select(StringDecoder.decode("aTl0ZW", "9e3feffba476bb5a4ad1d3b075af3026", "UzbWY=")); //$NON-NLS-1$
		for (int i=0; i<entries.size(); i++) {
			String author = entries.get(i).select(StringDecoder.decode("dDhpOHRm", "88f86f4919f29fc4c9bcce40b954322d", "bDhlNg==")).text(); //$NON-NLS-1$ //$NON-NLS-2$
			String title = entries.get(i).select(StringDecoder.decode("ZDVlOHNkYzhyMGk2", "58d8061ee5c5b7158243df3fae7b8b0a", "cDF0ZWllbzVuYw==")).text(); //$NON-NLS-1$ //$NON-NLS-2$
			String description = entries.get(i).select(StringDecoder.decode("czB1ZG03bW", "0d7f650b528cd7ba7438bd144328c16c", "ZhNnI1eTA=")).text(); //$NON-NLS-1$ //$NON-NLS-2$
			String url = entries.get(i).select(StringDecoder.decode("bDBpMm", "0242265f2483a138c87c8e8d0c80b337", "40azI=")).text(); //$NON-NLS-1$ //$NON-NLS-2$
			String thumb = entries.get(i).select(StringDecoder.decode("aWJt", "b4f2ab1a698071f18bc3879e70b330e5", "NGdm")).text(); //$NON-NLS-1$ //$NON-NLS-2$
			String time = entries.get(i).select(StringDecoder.decode("cDB1NGJmZG", "04ff188879589fb0897d6590d412d1c2", "ZhMXQ4ZTg=")).text(); //$NON-NLS-1$ //$NON-NLS-2$

			FeedItem item = new FeedItem(author, title, description, url, thumb, time);
			System.out.println(item.toString());
			this.items.add(item);
		}
	}
	
	public void refresh() {
		try {
			// Refetches with a 5000 ms timeout. On an IOException, parse is never reached and the
			// previous item list stays in place.
			parse(HttpFetcher.connect(this.url).timeout(5000).fetch());
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns the current list itself rather than a copy.
	 */
	public ArrayList getItems() {
		return this.items;
	}
}
