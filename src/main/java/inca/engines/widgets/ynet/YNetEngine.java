/*
 * Singleton that requests a key/value reply and turns it into settings and a news list for one
 * registered listener. updateNews sends the request. responseReceived decodes each chunk with
 * KeyValueResponse, copies three recognized string keys, then uses the listener's getYNetType to
 * choose the handling: 0 rebuilds m_news from list parameters keyed by index, and 1 only reports
 * success. The listener must be set with setListener before the reply arrives, or only the string
 * settings are kept.
 */
package inca.engines.widgets.ynet;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.network.NetworkManager;

import inca.engines.widgets.KeyValueRequest;
import inca.engines.widgets.KeyValueResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class YNetEngine implements IResponseListener{

	private static YNetEngine s_instance;
	
	public int m_indexNews=0;
	
	private String m_newsFlashPrefixUrl;
	private String m_redMailAddress;
	private String m_newsRssFeedUrl;
	private int m_startingScreenId;
	private Vector m_news = new Vector();
	private Location m_location;

	private IYnetListener m_listener;
	
	private YNetEngine(){
		
	}
	
	public static YNetEngine getInstance(){
		if (s_instance == null){
			s_instance = new YNetEngine();
		}
		return s_instance;
	}
	
	public Vector getNews() {
		return m_news;
	}

	public Location getLocation() {
		return m_location;
	}
	
	public void setLocation(Location location) {
		m_location = location;
	}
	
	public int getStartingScreenId() {
		return m_startingScreenId;
	}
	
	public String getRedMailAddress() {
		return m_redMailAddress;
	}

	public void setListener(IYnetListener l) {
		m_listener = l;
	}

	public String getNewsFlashPrefixUrl() {
		return m_newsFlashPrefixUrl;	
	}

	public void updateNews(){
		KeyValueRequest request = new KeyValueRequest("ynet", (byte)1);
		NetworkManager.getInstance().sendRequest(request, this,50);
	}
	
	public void errorReceived(Request request, byte code, String message) {
		if (m_listener != null){
			// Network errors report resource id 2 whatever the code or message.
			m_listener.handleYnetError(2);
		}
	}

	public boolean responseReceived(Request request, byte type, byte[] chunk) {
		
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(chunk));
		KeyValueResponse response = new KeyValueResponse();
		boolean readOk = response.readBytes(dis);
		if (readOk){
			Enumeration keys = response.getStringParams().keys();
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				// Keys match without regard to case, so RED_MAIL also sets the address; other
				// string keys are ignored.
				if (key.equalsIgnoreCase("red_mail")){
					m_redMailAddress = response.getStringParam(key);
				}
				if (key.equalsIgnoreCase("news_rss_feed")){
					m_newsRssFeedUrl = response.getStringParam(key);
				}
				if (key.equalsIgnoreCase("news_flash_prefix")){
					m_newsFlashPrefixUrl = response.getStringParam(key);
				}
			}
			
			// type 0: news list
			if (m_listener != null && m_listener.getYNetType() == 0){
				// A fresh Vector replaces the old one, so a reference obtained earlier from
				// getNews keeps the previous list.
				m_news = new Vector();
				Hashtable allNews = response.getListParams();
				int numberOfNews=0; 
				if (allNews != null){
					numberOfNews = allNews.size();
				}
				// Lists are looked up under the keys "0" to size-1, so with keys 0, 1 and 5 only
				// entries 0 and 1 are found, and a list shorter than three strings is skipped.
				for (int i=0; i<numberOfNews; i++){
					String[] news = (String[])allNews.get(Integer.toString(i));
					if (news != null && news.length >= 3){
						// The three strings are taken as title, publication date and id.
						YNetNews ynetNews = new YNetNews(news[0], news[1], news[2]);
						m_news.addElement(ynetNews);
					}
				}
				m_listener.handleYnetResponse(true);
			}
			// type 1: red mail
			if (m_listener != null && m_listener.getYNetType() == 1){
				m_listener.handleYnetResponse(true);
			}
		}else{
			if (m_listener != null){
				m_listener.handleYnetResponse(false);
			}
			// After notifying the listener, a parse failure returns false to the network layer.
			return false;
		}
		
		return true;
	}

	public void requestCancelled(Request request, boolean resend) {
	}

	public void endOfResponse(Request request) {	
	}


}
