package app.rss;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import lombok.SneakyThrows;

public class RssFeed {
	
    private Feed feed = null;
    private String url = "";
    private int index = -1;
    
    @SneakyThrows
    public RssFeed(String url) { 
        this.index = -1;
        this.url = url;
        try{
             Document doc = Jsoup.connect(url).timeout(5000).get();
             if (doc.select("rss") != null){
             	if (doc.select("rss").first().attr("version").equals("2.0")){
             		this.feed = new RssFeedImpl(doc, url);
             	}
             }
        }catch(Exception e){
        	throw new Exception("Invalid RSS feed.", e);
        	
        }
        if (this.feed == null){
        	throw new Exception("Invalid RSS feed.");
        }
    }

   	/*
   	 * Return the URL of the feed
   	 */
    public String getUrl() {
        return this.url;
    }

    /*
	 * Update feed if necessary and
	 * return the next feed item
	 * in the feed.
	 * This allows you to process the 
	 * feed items sequentially.
	 */
    public RssItem nextItem() {
        if(this.feed == null){
            return null;
        }
        this.index++;
        if (this.index >= this.feed.getItems().size()) {
            // start again at the first item of the refreshed feed
            this.index = 0;
            this.feed.refresh();
        }
        if (this.feed.getItems().size() == 0) {
            return null;
        }
        return (RssItem) this.feed.getItems().get(this.index);
    }
    
    public Feed getFeed(){
    	return feed;
    }
}
