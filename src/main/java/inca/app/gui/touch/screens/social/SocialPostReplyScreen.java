/*
 * Screen for writing a post, set up by an integer screen type, an audit type, a location and a
 * handler that are passed to show(). The GUI is built only once, on the first onShowScreen. The
 * setters for title, button text, post text, hint, icon, char limit, reply name and address mode
 * only affect the layout if they are called before that first build. init assembles a
 * type-dependent top area, the post text field, an optional map checkbox and the post and cancel
 * buttons. Typing re-evaluates the post button through onCommitChange; pressing post validates the
 * text and passes type, text, map flag, audit type and location to the handler. Size changes
 * re-place the buttons and change the text field's row count.
 */
package inca.app.gui.touch.screens.social;

import bradavik.common.location.Location;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Container;
import com.sun.lwuit.Image;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.ExtBorderLayout;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.controls.TMTextField;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.controls.CheckBoxTouch;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.gui.touch.screens.facebook.FacebookChooseLocationScreen;
import inca.app.handlers.AbstractSocialHandler;
import inca.app.interfaces.IChooseLocationListener;
import inca.app.interfaces.ISocialPostReplyScreen;

/**
 * Twitter dialog screen.
 * Used for POSTING a tweet or for REPLYING on a tweet.
 *
 */
public class SocialPostReplyScreen  extends BaseScreen implements CommitChangeListener, IChooseLocationListener, ISocialPostReplyScreen
{

    private ScrollableContainer m_centralComponent;
    /**
     * Defaults to 140. It is read only in init, both as the text field's limit and as the number
     * shown in the limit message for types 3 to 5.
     */
    private int m_charLimit;
    private Container m_topContainer;
    private Container m_buttonsContainer;
    private Container m_bottomContainer;
    private Container m_buttonsLayoutContainer;
    private TMTextArea m_limitedText;
    private Container m_postContainer;
    private Container m_postTextContainer;
    private Container allContainer;
    private Container m_waitingForGpsContainer;
    private ExTouchButton m_chancel_Btn;
    private ExTouchButton m_postTouchBtn;
    private ExTouchButton m_locationButton;
    private TMTextArea m_addressText;
    private String m_replyUsername;
    private TMLabel m_profileImageLabel;
    private CheckBoxTouch m_sendMap;
    private TMLabel m_dummyLable;

    private AbstractSocialHandler m_handler;
    
    /**
     * Selects both the layout and the post behavior; the code handles the values 0 to 6.
     */
    private int m_screenType;
    private Location m_location;
    private TMLabel m_usernameLabel;

    private String m_postHintText;
    private String m_buttonText;
    private Image m_userIcon;
    private String m_postText;
    private String m_titleText;
    private int m_postAuditType;
    /**
     * When true, types 1 to 3 show the location's actual address; when false they show its full
     * description.
     */
    private boolean m_showAsAddress = false;
    private TMTextArea m_geoTagAreaTitle;
    private TMTextArea m_geoTagAreaText;
    private TMTextField m_postTextField;
    /**
     * Set on the first onShowScreen and never cleared, so later shows reuse the first layout even
     * if show() passes a different screen type.
     */
    private boolean m_screenWasBuild = false;
 
    public SocialPostReplyScreen()
    {
        super(Polaris.m_app, 567);
        setDefaultValues();
    }

    private void setDefaultValues()
    {
       m_replyUsername = "";
       m_buttonText ="";
       m_postText ="";
       m_postHintText = Translator.getText(1765); 
       m_titleText = "";
       // 140 is only the starting value; setCharLimit replaces it before init reads it.
       m_charLimit = 140;
    }
    
    private void init()
    {
        // The back command uses id 1007, the same id that actionPerformed handles by popping the
        // screen.
        Command backCmd = new Command(null, 1007);
        // m_titleText is passed to Translator.getText; with the default it is the empty string.
        setTitle(Translator.getText(m_titleText), backCmd);
        
        //central component for all twitter screen
        m_centralComponent = new ScrollableContainer(new BorderLayout(),true);
        setContentPane(m_centralComponent);


        setUIID("TwitterScreen");
        m_centralComponent.setUIID("TwitterBodyContainer");
        m_centralComponent.setScrollable(true);
        m_centralComponent.setIsScrollVisible(true);
        m_centralComponent.setSmoothScrolling(true);
        // The content scrolls vertically only.
        m_centralComponent.setScrollableX(false);
             

        m_topContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        

        // The dummy label stays first in the top container so that sizeChanged can scroll it into
        // view and bring the top of the screen back in portrait.
        m_dummyLable = new TMLabel();
        m_topContainer.addComponent(m_dummyLable);

        //main middle text container
        m_postTextContainer = new Container(new BorderLayout());
        m_postTextContainer.setUIID("TwitterPostTextAreaContainer");
        
        buildTopContainer(m_topContainer);
        
        allContainer = new Container(new BorderLayout());
        allContainer.setUIID("TwitterPostReplyScreenBodyContainer");

        // Must exist before BuildMapCheckBox runs, because the checkbox is added to its south.
        m_postContainer = new Container(new BorderLayout());
        
        m_postContainer.setUIID("TwitterBodyContainer");

        //Profile image container and image
        Container imageContainer = new Container(new BorderLayout());
        imageContainer.setUIID("TwitterPostImageContainer");
        m_profileImageLabel = new TMLabel();
        m_profileImageLabel.setUIID("TwitterImageLabel");
        m_profileImageLabel.setAlignment(Component.LEFT);
        m_profileImageLabel.setVerticalAlignment(Component.TOP);
        m_profileImageLabel.setIcon(m_userIcon);
        
        imageContainer.addComponent(BorderLayout.NORTH, m_profileImageLabel);
        m_postContainer.addComponent(BorderLayout.WEST, imageContainer);
        
        //Text area for Post text
        m_postTextField = new TMTextField();
        m_postTextField.setUseEllipsisAttEndOfText(false);
        m_postTextField.setDisplayInputMode(false);
        m_postTextField.setCommitChangeListener(this);
        m_postTextField.setGrowByContent(false);
        m_postTextField.setCharLimit(m_charLimit);
        m_postTextField.setIsScrollVisible(true);
        m_postTextField.setEditable(true);
        
        m_postTextField.scrollableY(true);
        // Type 6 prefills the field with m_postText; every other type shows the hint instead. The
        // two rows set here are later overridden by resetButtons (9 rows in portrait, 4 in
        // landscape), which runs inside buildButtonContainer.
        if(m_screenType == 6)
        {
            if(m_postText != null)
            {
                m_postTextField.setRows(2);
                m_postTextField.setText(m_postText);
            }
        }
        else
        {
            m_postTextField.setHint(m_postHintText);
        }
        m_postTextContainer.addComponent(BorderLayout.CENTER, m_postTextField);
        
        
        // Types 3, 4 and 5 show a limit message with <tweet_no_char> replaced by the limit, for
        // example "140" with the default.
        if(m_screenType == 3 || m_screenType == 4 || m_screenType == 5)
        {
            String limitText = Translator.getText(666, "<tweet_no_char>", Integer.toString(m_charLimit));
            
            m_limitedText = new TMTextArea(limitText);
            m_limitedText.setUIID("TwitterLimitedTextLabel");
            m_limitedText.setAlignment(Component.LEFT);
            m_postTextContainer.addComponent(BorderLayout.SOUTH, m_limitedText);
        }

        BuildMapCheckBox();

        m_postContainer.addComponent(BorderLayout.CENTER, m_postTextContainer);
        
        allContainer.addComponent(BorderLayout.CENTER, m_postContainer);
        
        // Must run after m_postTextField and allContainer exist, because resetButtons sets the
        // field's rows and the buttons are added to allContainer's south.
        buildButtonContainer();
        
        m_bottomContainer = new Container(new BorderLayout());
        m_bottomContainer.addComponent(BorderLayout.CENTER, allContainer);
        
        m_centralComponent.addComponent(BorderLayout.NORTH, m_topContainer);
        
        m_centralComponent.addComponent(BorderLayout.CENTER, m_bottomContainer);
    }

    private void BuildMapCheckBox()
    {
        // Only types 0 and 1 get the map checkbox, checked by default. For the other types
        // m_sendMap stays null and a post sends sendMap as false.
        if(m_screenType == 1 || m_screenType == 0)
        {
            m_sendMap = new CheckBoxTouch("TwitterProfileScreenCheckbox");
            m_sendMap.setText(Translator.getText(1001), 2);
            m_sendMap.setChecked(true);

            m_postContainer.addComponent(BorderLayout.SOUTH, m_sendMap);
        }
    }

    private void buildButtonContainer()
    {
        m_buttonsContainer = new Container(new BorderLayout());
        m_buttonsContainer.setUIID("TwitterPostButtonsContainer");
        
        
        // Type 2 gets a single, always enabled post button in the center. Every other type gets
        // post plus cancel, and its post button starts enabled only for type 6, whose text is
        // prefilled.
        if(m_screenType == 2)
        {
            //Post button
            m_postTouchBtn = new ExTouchButton(new Command(null, 1008), this,"TwitterButton");
            m_postTouchBtn.setText(2, m_buttonText, 1, 4);
            m_postTouchBtn.setEnabled(true);
            m_postTouchBtn.setUIID("TwitterButton");
            //Center
            m_buttonsContainer.addComponent(BorderLayout.CENTER, m_postTouchBtn);
        }
        else
        {
            //Post button
            m_postTouchBtn = new ExTouchButton(new Command(null, 1008), this,"TwitterButton");
            m_postTouchBtn.setText(2, m_buttonText, 1, 4);
            m_postTouchBtn.setEnabled(m_screenType == 6);
            m_postTouchBtn.setUIID(m_screenType == 6 ? "TwitterButton" : "TwitterButtonDisabled");
            
            //"Cancel" button
            m_chancel_Btn = new ExTouchButton(new Command(null, 1007), this,"TwitterButtonR");
            m_chancel_Btn.setText(2, Translator.getText(1444), 1, 4);
            m_chancel_Btn.setEnabled(true);

            //West
            m_buttonsContainer.addComponent(BorderLayout.WEST, m_postTouchBtn);
            //East
            m_buttonsContainer.addComponent(BorderLayout.EAST, m_chancel_Btn);
        }
        
        
        // resetButtons places m_buttonsContainer in this container under the "Center" or
        // "CenterNoStretch" constraint, depending on orientation.
        m_buttonsLayoutContainer = new Container(new ExtBorderLayout());
        
        //buttons container
        resetButtons();
        
        allContainer.addComponent(BorderLayout.SOUTH, m_buttonsLayoutContainer);
    }

    private void buildTopContainer(Container mTopContainer)
    {
        // init passes m_topContainer as mTopContainer, so both names refer to the same container.
        // Type 6 adds nothing here, leaving only the dummy label.
        switch (m_screenType)
        {
            case 0:
            {
                //GPS container
                String buttonText =  Translator.getText(1459);
                // Without a location, type 0 shows a waiting-for-GPS header and message above the
                // location button. The button keeps its default text unless the location has a
                // non-empty description.
                if(m_location == null)
                {
                    //waitingForGpsHeader
                    TMLabel waitingForGpsHeader = new TMLabel(Translator.getText(178));
                    waitingForGpsHeader.setUIID("RoutePlannerWaitingForGpsHeader");
                    
                    //waitingForGpsMgs
                    TMLabel waitingForGpsMgs = new TMLabel(Translator.getText(656));
                    waitingForGpsMgs.setUIID("RoutePlannerWaitingForGpsMgs");
                    
                    //waitingForGpsContainer
                    m_waitingForGpsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
                    m_waitingForGpsContainer.setUIID("TwitterWaitingForGpsTxtContainer");
                    m_waitingForGpsContainer.addComponent(waitingForGpsHeader);
                    m_waitingForGpsContainer.addComponent(waitingForGpsMgs);
                    
                    m_topContainer.addComponent(m_waitingForGpsContainer);
                    
                }
                else
                {
                    String locDescription = m_location.getFullDescription();
                    if(locDescription != null && locDescription.length() > 0)
                    {
                        buttonText = locDescription;
                    }
                }

                //"Choose location" button
                m_locationButton = new ExTouchButton(new Command(null, 1009), this,"TwitterFromLocationCommand");
                m_locationButton.setText(2, buttonText, 1, 1);
                m_locationButton.setContentFromStyle(4);
                
                mTopContainer.addComponent(m_locationButton);
                break;
            }
            case 1:
            case 2:
            case 3:
            {
                //Address container
                String locDesc = "";
                // With no location, locDesc stays empty. The text area's constructor text is
                // replaced immediately by setText, so an empty address is shown.
                if(m_location != null)
                {
                    // Chooses between the actual address and the full description. The flag is
                    // also read when the location is updated.
                    if(m_showAsAddress)
                    {
                        locDesc = m_location.getActualAddress();   
                    }
                    else
                    {
                       locDesc = m_location.getFullDescription();
                    }
                }

                //Address text
                m_addressText = new TMTextArea(Translator.getText(1098));
                m_addressText.setUIID("TwitterAddressTextLabel");
                m_addressText.setAlignment(Component.CENTER);
                m_addressText.setConstraint(6);
                m_addressText.setText(locDesc);
            
                mTopContainer.addComponent(m_addressText);
                
                break;
            }
            case 4:
            {
                
                m_geoTagAreaTitle = new TMTextArea(Translator.getText(43));
                m_geoTagAreaTitle.setEditable(false);
                m_geoTagAreaTitle.setEnabled(false);
                m_geoTagAreaTitle.setGrowByContent(true);
                m_geoTagAreaTitle.setAlignment(Component.CENTER);
                m_geoTagAreaTitle.setUIID("TwitterDisclaimerTextArea"); 
                m_geoTagAreaTitle.setConstraint(6);
                
                
                m_geoTagAreaText = new TMTextArea(Translator.getText(1732));
                m_geoTagAreaText.setEditable(false);
                m_geoTagAreaText.setEnabled(false);
                m_geoTagAreaText.setGrowByContent(true);
                m_geoTagAreaText.setAlignment(Component.CENTER);
                m_geoTagAreaText.setUIID("TwitterDisclaimerTextArea2");  
                m_geoTagAreaText.setConstraint(6);
                
                m_topContainer.addComponent(m_geoTagAreaTitle);
                m_topContainer.addComponent(m_geoTagAreaText);
                break;
            }
            case 5:
            {
                TMLabel dummyLabel = new TMLabel("");
                dummyLabel.setUIID("TwitterBoldTextLabel");
                m_topContainer.addComponent(dummyLabel);
                // m_usernameLabel is created only by setReplyUserName, which must therefore be
                // called before the first build for type 5.
                m_postTextContainer.addComponent(BorderLayout.NORTH, m_usernameLabel);
                break;
            }
        }
    }
    
    /**
     * Detaches the buttons container from its current parent so that resetButtons can add it again
     * under the constraint for the new orientation.
     */
    private void setScreenLayout()
    {
        //if button container already exist , it is in some container , and need to be removed ;
        if(m_buttonsContainer != null)
        {
            Container cont = m_buttonsContainer.getParent();
            if(cont != null)
            {
                cont.removeComponent(m_buttonsContainer);
            }
        }
        
        resetButtons();
    }

    /**
     * In portrait, the buttons stretch across the center and the text field gets 9 rows. In
     * landscape, the buttons are centered without stretching and the field gets 4 rows.
     */
    private void resetButtons()
    {
        // placing the buttons component in its layout
        if(isPortraitDisplay())
        {
            m_buttonsLayoutContainer.addComponent("Center", m_buttonsContainer);                    
            //set rows
            m_postTextField.setRows(9);                 
        }
        else
        {
            m_buttonsLayoutContainer.addComponent("CenterNoStretch", m_buttonsContainer);
            //set rows
            m_postTextField.setRows(4);
        }
    }

    @Override
    public void onShowScreen()
    {
        if(!m_screenWasBuild)
        {
            m_screenWasBuild = true;
            /** inits the gui */
            init();
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        if (!evt.isConsumed())
        {
            // Ids: 1009 opens the location chooser, 1007 goes back, 1008 posts.
            int cmdId = evt.getCommand().getId();
    
            switch (cmdId)
            {
                case 1009:
                {
                    // Screen 590 is cast to the chooser and gets this screen as its listener, so
                    // it can hand a location back through setLocation.
                    FacebookChooseLocationScreen chooseFromLocation = (FacebookChooseLocationScreen)m_app.getScreen(590);
                    chooseFromLocation.setListener(this);
                    chooseFromLocation.show();
                    
                }   break;
                
                case 1007:
                {
                    //go back on back command
                    ScreenManager.pop(true);
                }   break;
                case 1008:
                {
        
                    String postText = m_postTextField.getText();
                    // Empty text blocks the post for every type except 2. Types 0 and 1 show
                    // dialog 1599, the others show dialog 553, and the method returns without
                    // calling the handler.
                    boolean hasText = postText.length() > 0;
                    boolean sendMap = false;
                    if(!hasText && m_screenType != 2)
                    {
                        if(m_screenType == 0 || m_screenType == 1)
                        {
                            new TMDialog(Translator.getText(1599), false).show(); 
                        }
                        else
                        {
                            new TMDialog(Translator.getText(553), false).show(); 
                        }
                        return;
                    }
                    if(m_sendMap != null)
                    {
                        sendMap = m_sendMap.isChecked();
                    }
                    // Replies prefix the label text and a space. For example, label "@someone" and
                    // text "hello" become "@someone hello". A label left empty because the name
                    // was null gives " hello".
                    if(m_screenType == 5 && m_usernameLabel != null)
                    {
                        postText = m_usernameLabel.getText() + " " + postText; 
                    }
                    
                    // Type 6 replaces the stored location with a newly constructed Location, so
                    // the handler never receives the one given to show().
                    if(m_screenType == 6)
                    {
                        m_location = new Location();
                        
                    }
                    
                    //send post to the social network
                    m_handler.postMessageToSocialNetwork(m_screenType, postText, sendMap, m_postAuditType, m_location);     
                }  break;
            }
        
        }
    }

    @Override
    public void setButtonText(String string)
    {
        m_buttonText = string;
    }

    @Override
    public void setPostText(String string)
    {
        m_postText = string; 
    }

    @Override
    public void setPostHintText(String string)
    {
        m_postHintText = string; 
    }

    @Override
    public void setTitleText(String txtPostTitleText)
    {
        m_titleText = txtPostTitleText;
    }

    @Override
    public void setUserIcon(Image userIcon)
    {
        m_userIcon = userIcon;
    }
    
    @Override
    public void setCharLimit(int charLimit)
    {
        m_charLimit = charLimit;
    }

    @Override
    public void sizeChanged(int w, int h)
    {
        // The buttons are re-placed for the new orientation first. Then, when the height exceeds
        // the width (for example 480x800), the screen scrolls back to its top.
        super.sizeChanged(w, h);
        
        setScreenLayout();
        
        if(h > w)
        {
            scrollComponentToVisible(m_dummyLable);
        }
    }


    @Override
    public void onCommitChange(TextArea ta)
    {
        // Type 2 is skipped because its post button is always enabled. The state only changes when
        // it differs from whether there is text, and only once a location is set or for type 6.
        // Without a location, a non-6 post button stays disabled while text is typed. The ta
        // argument is not used; setLocation passes null.
        if(m_postTextField != null && m_screenType != 2)
        {
            boolean hasText = m_postTextField.getText().length() > 0;
            if((m_postTouchBtn != null) && (m_postTouchBtn.isEnabled() != hasText))
            {
                if(m_location != null || m_screenType == 6)
                {
                    m_postTouchBtn.setEnabled(hasText);
                    if(hasText)
                    {
                        m_postTouchBtn.setUIID("TwitterButton");
                    }
                    else
                    {
                        m_postTouchBtn.setUIID("TwitterButtonDisabled");
                    }
                }
            }
        }
        
    }

    @Override
    public void setLocation(Location location, boolean updateGui)
    {
        // Keeps the current audit type.
        setLocation(location, m_postAuditType, updateGui);
    }
    /**
     * The audit type is always stored. The location and visible text change only when updateGui is
     * true. The post button is re-evaluated afterwards because a newly set location can now enable
     * it.
     */
    public void setLocation(Location location, int locAuditType, boolean updateGui)
    {
        m_postAuditType = locAuditType;
        if(updateGui)
        {
            m_location = location;
            updateGuiImpl(m_location);
        }
        onCommitChange(null);
    }

    private void updateGuiImpl(Location loc)
    {
        // Falls back to the translated placeholder when the location has no description. Only type
        // 0 uses this value; types 1 and 2 show m_location's address or description as is.
        String address = loc.getFullDescription();
        
        if(address == null || address.length() == 0)
        {
            address = Translator.getText(1098);
        }

        switch (m_screenType)
        {
            case 0:
            {
                // m_locationButton is created in init, so this update needs the screen to have
                // been built first.
                m_locationButton.setText(2, address, 1, 1);
                m_locationButton.repaint();
                
            }   break;
    
            case 1:
            case 2:
            {
                //update address text
                if(m_location != null)
                {
                    // Reads m_location rather than loc; the two are the same object because
                    // setLocation assigns the field just before calling this method.
                    m_addressText.setText(m_showAsAddress ? m_location.getActualAddress() : m_location.getFullDescription());
                }
                
                
            }  break;
            case 4:
            {
                m_geoTagAreaTitle = new TMTextArea(Translator.getText(43));
                m_geoTagAreaTitle.setEditable(false);
                m_geoTagAreaTitle.setEnabled(false);
                m_geoTagAreaTitle.setGrowByContent(true);
                m_geoTagAreaTitle.setAlignment(Component.CENTER);
                m_geoTagAreaTitle.setUIID("TwitterDisclaimerTextArea"); 
                m_geoTagAreaTitle.setConstraint(6);
                
                
                m_geoTagAreaText = new TMTextArea(Translator.getText(1732));
                m_geoTagAreaText.setEditable(false);
                m_geoTagAreaText.setEnabled(false);
                m_geoTagAreaText.setGrowByContent(true);
                m_geoTagAreaText.setAlignment(Component.CENTER);
                m_geoTagAreaText.setUIID("TwitterDisclaimerTextArea2");  
                m_geoTagAreaText.setConstraint(6);
            }
        }
        
        
    }

    @Override
    public void show(int screenType, int auditType, Location loc, AbstractSocialHandler handler)
    {
        // All four values must be stored before super.show(), because the first build reads them
        // and later builds do not happen.
        m_handler = handler;
        m_location = loc;
        m_screenType = screenType;
        m_postAuditType = auditType;
        super.show();
    }

    @Override
    public void setShowLocAsAddress(boolean showAsAdrres)
    {
        // Read when the top container is built and again on each location update for types 1 and
        // 2.
        m_showAsAddress = showAsAdrres;
    }

    @Override
    public void setReplyUserName(String replayUsrName)
    {
        // Each call creates a new label with the name prefixed by "@". A null name leaves the
        // label text empty.
        this.m_replyUsername = replayUsrName;
        m_usernameLabel = new TMLabel("");
        m_usernameLabel.setUIID("TwitterReplyBoldTextLabel");
        if(replayUsrName != null)
        {
            m_usernameLabel.setText("@" + replayUsrName);
        }
        m_usernameLabel.setAlignment(Component.LEFT);
    }
}
