package feed;

import dom.HtmlPage;

import http.HttpFetcher;

import com.norvodex.videochat.StringDecoder;

import lombok.SneakyThrows;

/**
 * Creates a new instance of the right feed source
 * 
 * 
 */
public class Feed {

	private FeedSource source = null;
	private String url = ""; //$NON-NLS-1$
	private int index = -1;

	@SneakyThrows
	public Feed(String url) {
		this.index = -1;
		this.url = url;
		
		// try: html feed
		try {
			HtmlPage doc = HttpFetcher.connect(url).timeout(5000).fetch();
			if (doc.select(StringDecoder.decode("", "", "")) != null && doc.select(StringDecoder.decode("", "", "")).first().attr(StringDecoder.decode("", "", "")).equals(StringDecoder.decode("", "", ""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.source = new HtmlFeedSource(doc, url);
			}
		} catch (Exception e) {
		}
		
		// otherwise, throw exception
		if (this.source == null) {
			throw new Exception(StringDecoder.decode("", "", "")); //$NON-NLS-1$
		}
	}

	public String getUrl() {
		return this.url;
	}
	
	public FeedItem nextItem() {
		if (this.source == null) {
			return null;
		}
		
		this.index++;
		if (this.index >= this.source.getItems().size()) {
			// start over at the first item of the reloaded list
			this.index = 0;
			this.source.refresh();
		}
		if (this.source.getItems().size() == 0) {
			return null;
		}
		return (FeedItem) this.source.getItems().get(this.index);
	}

	public FeedSource getSource() {
		return this.source;
	}
}
