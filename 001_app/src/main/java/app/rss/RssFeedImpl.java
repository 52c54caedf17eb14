/*
 * Holds the items of one RSS document as RssItem objects and can fetch the feed URL again to
 * rebuild them. parseItems replaces the list each time, so a list obtained from getItems before a
 * refresh still holds the old items.
 */
package app.rss;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;

public class RssFeedImpl implements Feed {
	
	String url = "";
	ArrayList items;
	
	public RssFeedImpl(Document doc, String url){
		this.url = url;
		parseItems(doc);
	}
	
	private void parseItems(Document doc){
		items = new ArrayList();
		Elements rss = doc.select("rss").select("item");
		
		for(int i = 0; i < rss.size(); i++){
			String title = rss.get(i).getElementsByTag("title").text();
			String description = rss.get(i).getElementsByTag("description").text();
			String summary = rss.get(i).getElementsByTag("summary").text();
			String link = rss.get(i).getElementsByTag("link").text();
			String image = rss.get(i).getElementsByTag("img").text();
			// Tags missing from an item give empty strings, because text() of an empty selection
			// is empty.
			String pubDate = rss.get(i).getElementsByTag("pubdate").text();
			
			RssItem item = new RssItem(title, description, summary, link, image, pubDate);
			System.out.println(item.toString());
			items.add(item);
		}
	}
	
	public void refresh(){
		try{
			Document doc = Jsoup.connect(url).timeout(5000).get();
            parseItems(doc);
		}catch(IOException e){
			
		}
	}
	
	public ArrayList getItems(){
		return items;
	}
}
