/*
 * Renders each tweet row of a list from a Location item, using two prebuilt center layouts: slot 0
 * for the selected row and slot 1 for the unselected row. createSelectedCenterComponent and
 * createCenterComponent build the image, user, text and time components of their slot into the
 * shared arrays. setListItem then overwrites those components' contents for the current item.
 * setListItem therefore needs the create method for the same slot to have run first, or it
 * dereferences a null array entry.
 */
package inca.app.gui.touch.screens.social;

import bradavik.common.location.Location;
import bradavik.common.util.GuiUtil;

import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ShkCellRenderer;
import com.welrevia.dalranor.touch.TouchButton;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.Polaris;
import inca.app.handlers.TwitterHandler;

public class SocialListCellRenderer extends ShkCellRenderer
{
    /**
     * Each of these arrays is indexed 0 for the selected layout and 1 for the unselected layout;
     * createCenterComponent fills an index and setListItem writes into it.
     */
    private TMLabel[] m_imageContainer = new TMLabel[2]; 
    private TMLabel[] m_twitterUserLabel = new TMLabel[2]; 
    private TMTextArea[] m_twitterTextLabel = new TMTextArea[2]; 
    private TMLabel[] m_twitterCreationTimeLabel = new TMLabel[2]; 
    
    public SocialListCellRenderer(SocialShowMoreTweetsScreen screen)
    {
        super(screen, screen.tweetListGui, -1,-1);
    }
    
    @Override
    protected void setListItem(TMList list, Container center, Object item, int index, boolean isSelected)
    {
        int i;
        
        // Selection picks the slot: selected rows update index 0 (built by
        // createSelectedCenterComponent), all other rows update index 1 (built by
        // createCenterComponent).
        if(isSelected)
        {
            i = 0;
        }
        else
        {
            i = 1;
        }
        
        // Any item that is not a Location fails here with a ClassCastException.
        Location locationtweet = (Location)item;
        
        //set image
        Image img = TwitterHandler.getInstance().checkImageSize(locationtweet.getIcon(false, (byte) 1));
        m_imageContainer[i].setIcon(img);
        
        // User, text and time are looked up by key in the location's params hash and cast to
        // String; a missing key yields null.
        m_twitterUserLabel[i].setText((String)locationtweet.m_locationParamsHash.get("TWEET_LOCATION_USER"));
        m_twitterTextLabel[i].setText((String)locationtweet.m_locationParamsHash.get("TWEET_LOCATION_TEXT"));
        
        // The stored creation time is turned into relative text by comparing it with the current
        // device time.
        m_twitterCreationTimeLabel[i].setText(GuiUtil.formatTimeAgo((String) locationtweet.m_locationParamsHash.get("TWEET_LOCATION_TIME"), Polaris.m_app.m_sysServices.getDeviceTime()));      
    }

    @Override
    protected Container createCenterComponent(TMList list, Object item)
    {
        return createCenterComponent(1);
    }

    @Override
    protected Container createSelectedCenterComponent(TMList list, Object item)
    {
        return createCenterComponent(0);
    }

    /**
     * Lays out the icon in the west and the user, tweet text and time stacked vertically in the
     * center. Each call replaces the components stored at this slot, so later setListItem calls
     * fill the layout built most recently for that slot.
     */
    protected Container createCenterComponent(final int selected)
    {
        m_imageContainer[selected] = new TMLabel();
        m_imageContainer[selected].setUIID("TwitterTweetListText");
        
        //set user name label
        m_twitterUserLabel[selected] = new TMLabel();
        m_twitterUserLabel[selected].setUIID("TwitterTweetListTextUser");
        //set post text 
        m_twitterTextLabel[selected] = new TMTextArea();
        m_twitterTextLabel[selected].setUIID("TwitterTweetListText"); 
        // Lets the tweet text area take as many rows as its content needs, with no gap between
        // rows.
        m_twitterTextLabel[selected].setGrowByContent(true);
        m_twitterTextLabel[selected].setRowsGap(0);
        
        //time of creation
        m_twitterCreationTimeLabel[selected] = new TMLabel();
        m_twitterCreationTimeLabel[selected].setUIID("TwitterTweetListTextCreationTime");
        
        Container centerContainer = new Container(new BorderLayout());
        Container textArea = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        textArea.addComponent(m_twitterUserLabel[selected]);
        textArea.addComponent(m_twitterTextLabel[selected]);  
        textArea.addComponent(m_twitterCreationTimeLabel[selected]);
        
        centerContainer.addComponent(BorderLayout.CENTER, textArea);         
        
        Container imageCont = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        imageCont.addComponent(m_imageContainer[selected]);
        centerContainer.addComponent(BorderLayout.WEST, imageCont);  
        
        return centerContainer;
    }

    @Override
    protected boolean isNextVisible(TMList list, Object item, int index, boolean isSelected)
    {
        return false;
    }

    @Override
    protected void setListItemStyle(TouchButton listItemButton, Object item)
    {
        listItemButton.setUIID("TwitterShkListItem");        
    }

}
