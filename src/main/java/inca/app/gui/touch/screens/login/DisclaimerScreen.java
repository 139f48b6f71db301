/*
 * Shows the login disclaimer text with buttons whose ids and labels come from LoginHandler's
 * disclaimer data. show(DisclaimerProcessor) must be called to build the content. It puts
 * scrollable text in the centre and the button panes in the south. Buttons with action 2 go into
 * the right pane and all others into the left, and setButtonsLayout splits each pane's width
 * evenly again after every resize. Pressing a button saves the action in AppSettings under its
 * lock, opens a login dialog and sends login request type 7 through the processor's handler.
 */
package inca.app.gui.touch.screens.login;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.layouts.BorderLayout;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.touch.ExTouchButton;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.shared.login.LoginDialog;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.DisclaimerProcessor;
import inca.app.handlers.LoginHandler;
import inca.app.storage.AppSettings;

public class DisclaimerScreen extends BaseScreen
{
    private ScrollableContainer m_mainCont;
    private DisclaimerProcessor m_disclaimerProcessor;
    /**
     * Index 0 holds left (non-2 action) buttons and index 1 holds right (action 2) buttons; a slot
     * stays null until a button goes into it.
     */
    private Container[] m_actionsPane;
    /**
     * Null until the buttons are built, so setButtonsLayout skips the padding deduction before
     * then.
     */
    private Container m_buttonsPane = null;

	public DisclaimerScreen()
	{
		super(Polaris.m_app, 525);
		
	    //Do not add the back-to-home command.
	    m_bAddBackToHomeCommand = false;
		
	    setUIID("DisclaimerScreen");
		// The header created in onShowScreen uses the same label and id 100077.
		setBackCommand(new Command(Translator.getText(1164), 100077));
	}
	
    public void onShowScreen()
    {
        super.onShowScreen();
    
        // A new header with a new back command is built on every show.
        setHeader(getHeader(Translator.getText(63), new Command(Translator.getText(1164), 100077), true, true, this, false, "TopBarBackBtnClose"));
    }

    public void show(DisclaimerProcessor disclaimerProcessor)
    {
    	m_disclaimerProcessor = disclaimerProcessor;
        Container contentPane = getContentPane();
        // BorderLayout puts the text in the centre and the button panes in the south.
        contentPane.setLayout(new BorderLayout());
    
        String contentText = m_disclaimerProcessor.m_loginHandler.m_disclaimerData.m_disclaimerText;

        TMTextArea m_disclaimerTextArea = new TMTextArea(contentText);
        m_disclaimerTextArea.setUIID("DisclaimerTextArea");
        m_disclaimerTextArea.setEditable(false);
        // Up and left focus moves point back to the text area, so those keys keep focus on it.
        m_disclaimerTextArea.setNextFocusUp(m_disclaimerTextArea);
        m_disclaimerTextArea.setNextFocusLeft(m_disclaimerTextArea);

        m_mainCont = new ScrollableContainer(m_disclaimerTextArea, true);
     
        contentPane.addComponent(BorderLayout.CENTER, m_mainCont);
        
        initMenuCommandsFromLoginResponse();
        m_disclaimerTextArea.setDrawingCache(true);
     
        contentPane.revalidate();
        setFocused(m_mainCont);
        super.show();
	}

    public boolean onKeyPressed(int keyCode)
    {
        // The whole form is repainted on up and down arrows before the base handling runs.
        if (keyCode == AScreen.TM_DOWN_ARROW || keyCode == AScreen.TM_UP_ARROW)
        {
            getComponentForm().repaint();
        }
        return super.onKeyPressed(keyCode);
    }
     
    private void initMenuCommandsFromLoginResponse()
    {
        // A new two-slot array is made on each call, with both slots null.
        m_actionsPane = new Container[2];
    
        ExTouchButton tmpButton;
        int tmpActionId;
        String disclaimerString;

        LoginHandler.DisclaimerData disclaimerData = m_disclaimerProcessor.m_loginHandler.m_disclaimerData;
 
        //create Right and Left button containers
        int i;
        // Button ids and labels are read by index from the same disclaimer data, so the action
        // array and the text vector are expected to line up.
        for (i = 0; i < disclaimerData.m_numberOfDisclaimerButtons; i++)
        {
            tmpActionId = disclaimerData.m_disclaimerActions[i];

            tmpButton = new ExTouchButton(new Command(null , tmpActionId),this, "DisclaimerScreenBtn");
            
            disclaimerString = (String)disclaimerData.m_disclaimerButtonTexts.elementAt(i);
            
            tmpButton.setText(2,disclaimerString,1);
            
            int paneIndex = (tmpActionId == 2 ? 1 : 0); // 1 - right, 0 - left 
        
            if (m_actionsPane[paneIndex] == null)
            {
                m_actionsPane[paneIndex] = new Container(new BoxLayout(BoxLayout.X_AXIS));
                m_actionsPane[paneIndex].setUIID("DisclaimerButtonsContainer");
            }
            
            m_actionsPane[paneIndex].addComponent(tmpButton);
        }

        m_buttonsPane = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        m_buttonsPane.setUIID("DisclaimerButtonsPane");
        setUIID("DisclaimerScreenBG");
        // m_buttonsPane already exists at this point, so its padding is subtracted from the
        // screen's preferred width.
        setButtonsLayout(getPreferredW());

        // The left pane is added before the right, so in the vertical layout it appears above it.
        for (i = 0; i < m_actionsPane.length; i++)
        {
            if (m_actionsPane[i] != null)
            {
                m_buttonsPane.addComponent(m_actionsPane[i]);
            }
        }
    
        getContentPane().addComponent(BorderLayout.SOUTH, m_buttonsPane);
	} 

	public void actionPerformed(ActionEvent evt)
	{
        super.actionPerformed(evt);

        if (evt.isConsumed() == false)
        {
            int cmdId = evt.getCommand().getId();
            // The int id is cast to a byte, so only its low 8 bits reach onDisclaimerReply and
            // storage.
            byte disclaimerAction = (byte)cmdId;      
            onDisclaimerReply(disclaimerAction);

            evt.consume();
        }
    }
        
public void onDisclaimerReply(byte reply)
    {
        //RMS save.  
        synchronized(AppSettings.m_rmsLock)
        {
            // The action and the save flag are set and saved under m_rmsLock, so no other holder
            // of the lock sees them half-updated.
            AppSettings.s_disclaimerAction = reply;
            
            AppSettings.m_bNeedSave = true;
            AppSettings.rmsSave();
        }

       
        // The login dialog is shown before the request is sent.
        LoginDialog dialog = new LoginDialog(m_disclaimerProcessor.m_loginHandler);
        dialog.show();

        //Init purchaseTrigger
        m_disclaimerProcessor.m_loginHandler.setPurchaseTrigger((byte) 0, "");
        
        //Send login request to server
        m_disclaimerProcessor.m_loginHandler.sendLoginRequest((byte) 7, m_disclaimerProcessor);
    }

    public void showDialog(String message)
    {
        TMDialog.show(message, false);
    }

    public void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);

        // Before the buttons exist, a resize only runs the base handling.
        if (m_actionsPane != null)
        {
            setButtonsLayout(w);

            getContentPane().invalidate();
        }
    }

    /**
     * Each pane's width is reduced by the buttons-pane padding and each button's side margins,
     * then split evenly. For example, 320 - 10 padding - 2×4 margins = 302, giving 151 per button.
     * Each pane starts again from the full width. Count is never zero, because a pane exists
     * only once it holds a button.
     */
    private void setButtonsLayout(int preferredWidth)
    {
        for (int i = 0; i < m_actionsPane.length; i++)
        {
            if (m_actionsPane[i] != null)
            {
                //  divide the available width by the number of buttons in this pane
                int count = m_actionsPane[i].getComponentCount();
                int j;
                int paneWidth = preferredWidth;

                // The padding is subtracted once per pane, and only after the buttons pane exists.
                if (m_buttonsPane != null)
                {
                    int padding = m_buttonsPane.getStyle().getPadding(Component.LEFT) + m_buttonsPane.getStyle().getPadding(Component.RIGHT);
                    paneWidth = paneWidth - padding;
                }

                for (j = 0; j < count; j++)
                {
                    int margin = m_actionsPane[i].getComponentAt(j).getStyle().getMargin(Component.LEFT) + m_actionsPane[i].getComponentAt(j).getStyle().getMargin(Component.RIGHT);
                    paneWidth = paneWidth - margin;
                }

                for (j = 0; j < count; j++)
                {
                    // Integer division drops any remainder; for example, 301 split between 2
                    // buttons gives 150 each.
                    m_actionsPane[i].getComponentAt(j).setPreferredW(paneWidth / count);
                }
            }
        }
    }
}
