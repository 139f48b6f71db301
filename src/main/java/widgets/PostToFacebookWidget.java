package widgets;

import bradavik.common.util.Logger;

import inca.app.handlers.FacebookHandler;

import java.util.Hashtable;

public class PostToFacebookWidget extends BaseWidget {
    String m_message;
    /**
     * Init method
     * @param app  a pointer to the application.
     * @param properties the hash table that received from the menu item
     * @return true if success, otherwise false
     */
    public boolean init(Object app, Hashtable properties){
        Logger.info("FacebookWidget: Initializing facebook widget");
	boolean result = false;
	// The message is read only when the base init succeeds; otherwise init returns false and
	// m_message stays null.
	if(super.init(app, properties)){
	    m_message = (String)properties.get("MESSAGE");
	    result = true;
	}
	return result;
    }
    
    /**
     * Executes the widget by opening the post screen.
     * @return Returns a bool that indicates whether the carousel
     * needs to be populated again. 
     */
    public boolean execute(){
	// m_message is null when MESSAGE is absent and is passed on unchanged.
	FacebookHandler.getInstance().openPostScreen(false, null, 6, 2, false, m_message);
        return false;
    }    
}
