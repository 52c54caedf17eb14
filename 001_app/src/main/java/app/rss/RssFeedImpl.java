package app.rss;

import dom.Document;

import query.Elements;

import fetch.Fetcher;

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
			String title = rss.getElement(i).getByTag("title").text();
			String description = rss.getElement(i).getByTag("description").text();
			String summary = rss.getElement(i).getByTag("summary").text();
			String link = rss.getElement(i).getByTag("link").text();
			String image = rss.getElement(i).getByTag("img").text();
			String pubDate = rss.getElement(i).getByTag("pubdate").text();
			
			RssItem item = new RssItem(title, description, summary, link, image, pubDate);
			System.out.println(item.toString());
			items.add(item);
		}
	}
	
	public void refresh(){
		try{
			Document doc = Fetcher.connect(url).timeout(5000).get();
            parseItems(doc);
		}catch(IOException e){
			
		}
	}
	
	public ArrayList getItems(){
		return items;
	}
}
