package inca.app.interfaces;

import bradavik.common.location.Location;

import com.sun.lwuit.Image;

import inca.app.handlers.AbstractSocialHandler;

/**
 * 
 * <p>Description: Interface,used by abstract social post screen to render specific social post reply messages possibilities 
 */
public interface ISocialPostReplyScreen {
	
	public void setButtonText(String text);
    public void setUserIcon(Image userIcon);
	public void setPostHintText(String text);
	public void setShowLocAsAddress(boolean show);
	/**
	 * limit caps the length of the text the user can post.
	 */
	public void setCharLimit(int limit);	
	public void setReplyUserName(String userName);
	public void setTitleText(String title);				
	public void setPostText(String text);          
	/**
	 * screenType and mainId are passed through with the location and the social handler used for
	 * the reply.
	 */
	public void show(int screenType,int mainId,Location loc,AbstractSocialHandler socialMediaHandler);
}
