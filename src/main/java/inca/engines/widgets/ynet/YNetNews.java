/*
 * Holds one news entry's title, date and id; toString renders them as "title: date  id".
 */
package inca.engines.widgets.ynet;

public class YNetNews{

	private String m_subtitle;
	private String m_date;
	private String m_guid; // unique id to the news

	public YNetNews(String title,String pubDate, String id){
		m_subtitle = title;
		m_date = pubDate;
		m_guid = id;
	}

	public YNetNews(){
		
	}
	
	public String getGuid() {
		return m_guid;
	}
	
	public String toString(){
		return m_subtitle + ": " + m_date + "  " + m_guid;
	}

}
