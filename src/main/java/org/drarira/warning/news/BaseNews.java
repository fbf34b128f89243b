/*
 * Keeps its own copy of one batch of news items, so the caller can clear its list afterwards; item
 * 0 is the title item.
 */
package org.drarira.warning.news;

import java.util.ArrayList;

import org.drarira.Bean.News;

public class BaseNews {

	
	private ArrayList<News> mlist=new ArrayList<News>();
	
	public BaseNews(ArrayList<News> list){
		
		for(News news:list){
			
			mlist.add(news);
		}
		
		
	}


	public int getNum(){
		
		return mlist.size();
	}
	
	
	/**
	 * This needs a non-empty batch.
	 */
	public News titleNew(){
		
		return mlist.get(0);
		
	}
	
	public News getNews(int size){
		
		return mlist.get(size);
		
	}
	
	
	
	
}
